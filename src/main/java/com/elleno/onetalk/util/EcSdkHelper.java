/*
 * Connects an RTC conference session to the talk screen. Static helpers turn extras and dial
 * strings into login and call JsonModals. An instance built from a talk presenter drives the
 * in-call menus: menu choices become rtcThird.callAck("cmd", ...) requests, and results come back
 * through onStatusOfOthers as numeric statuses. Those statuses show a toast, update the chairman
 * flag or open an attendee dialog. Data for these round trips moves through the activity's shared
 * "payload" slot, so a list request must first store its follow-up code there. A cached bottom
 * dialog shows the meeting number and password, read once from the session extras.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.rtc.third.RtcThird;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

public class EcSdkHelper implements View.OnLongClickListener, View.OnClickListener, DialogInterface.OnClickListener {
    private CoreActivity main;
    /**
     * chairman is set only by status replies 1002, 1003 and 3002. It decides which control menu is
     * shown and whether menu item 1 requests or releases the chairman role.
     */
    private boolean chairman, isAudio;
    private String meetingNum, meetingPwd;// 会议号、密码
    /**
     * Built on the first showMeetingInfo call and reused after that, so its texts show meetingNum
     * and meetingPwd as they were at that moment.
     */
    private AlertDialog meetInfoDialog;
    private RtcThird rtcThird;
    /**
     * Tracks whether the bottom toolbar is shown and picks the hide/show label in the click menu.
     * It changes only when getToolBar finds a view.
     */
    private boolean toolBarVisibility = true;

    /**
     * Copies the activity and the audio flag from the presenter. rtcThird is taken only from the
     * two presenter subclasses checked here and stays null for any other TalkBasePresenter; every
     * callAck below goes through it.
     */
    public EcSdkHelper(TalkBasePresenter talk) {
        this.main = talk.main;
        this.isAudio = talk.isAudio;
        if (talk instanceof TalkSingl3Presenter)
            this.rtcThird = ((TalkSingl3Presenter) talk).rtcThird;
        else if (talk instanceof TalkMultipl3Presenter)
            this.rtcThird = ((TalkMultipl3Presenter) talk).rtcThird;
        // Reads the meeting number and password once here, so the info dialog shows the values
        // from construction time.
        this.getMeetingInfo(talk);
    }

    /**
     * Fills the nested "config" object of loginData from the "extras" object of extras. An smc of
     * "host:5070" gives serverUrl "host" and serverPort 5070. Without a colon, the whole string is
     * the host and the port stays 5060. A non-numeric port after the colon makes Integer.parseInt
     * throw.
     */
    public static void joinLoginData(JsonModal extras, JsonModal loginData) {
        extras.ofModal("extras");
        String smc = extras.optString("smc");
        int port = 5060;
        final boolean isVPN = false;
        // When extras carry no smc, a fixed default server host is used with port 5060.
        if (smc == null)
            smc = "203.0.113.1";
        else {
            int idx = smc.indexOf(':');
            if (idx != -1) {
                port = Integer.parseInt(smc.substring(idx + 1));
                smc = smc.substring(0, idx);
            }
        }
        String user = extras.optString("userId", "YOUR_USER_ID");
        String pass = extras.optString("userPswd", "YOUR_PASSWORD");
        // This pop closes the ofModal("extras") step before loginData is written, and the
        // push("config") below is likewise closed by the final pop.
        extras.pop();

        loginData.push("config", false);
        loginData.put("isVPN", isVPN);
        // The numeric userId field is always 1, while the account read from extras goes into
        // userName.
        loginData.put("userId", 1);
        loginData.put("userName", user);
        loginData.put("password", pass);
        loginData.put("serverUrl", smc);
        loginData.put("serverPort", port);
        loginData.pop();
    }

    /**
     * Reads the number stored under ecsdk_number in app-shared data. A value there that is not a
     * String makes the cast throw.
     */
    public static String getLoginNumber() {
        return (String) CoreActivity.getAppShared("ecsdk_number", false);
    }

    public static Object getCallData(String callNum, boolean book) {
        JsonModal callData = null;
        if (callNum.charAt(0) == '+') {
            callData = new JsonModal(true);
            callData.push(false);
            callData.put("number", EcSdkHelper.getLoginNumber());
            callData.pop();
            // Each comma-separated piece becomes its own entry, including an empty middle piece;
            // split drops only trailing empty pieces.
            String[] users = callNum.substring(1).split(",");
            for (String user : users) {
                callData.push(false);
                callData.put("number", user);
                callData.pop();
            }
        } else if (callNum.charAt(0) == '@') {
            callData = new JsonModal(false);
            callData.put("number", EcSdkHelper.getLoginNumber());
            if (callNum.length() > 1) {
                String[] data = callNum.substring(1).split(",");
                callData.put("accessNumber", data[0]);
                if (data.length > 1) callData.put("confId", data[1]);
                if (data.length > 2) callData.put("confPassword", data[2]);
            }
        } else if (book) {
            callData = new JsonModal(true);
            callData.push(false);
            callData.put("number", EcSdkHelper.getLoginNumber());
            callData.pop();
            callData.push(false);
            callData.put("number", callNum);
            callData.pop();
        } else
            return callNum;
        return callData;
    }

    /**
     * Builds the join-conference object from the session's extras. accessCode becomes
     * accessNumber, which is put even when null; password is added only when present.
     */
    public static Object getCallData(JsonModal session) {
        session.ofModal("extras");
        String confId = session.optString("accessCode");
        String pass = session.optString("password");
        session.pop();
        JsonModal callData = new JsonModal(false);
        callData.put("number", EcSdkHelper.getLoginNumber());
        callData.put("accessNumber", confId);
        if (pass != null)
            callData.put("confPassword", pass);
        return callData;
    }

    /**
     * For statuses 1002 to 1008, param "0" means success, and any other value is shown as the
     * failure reason; 1002 and 1003 also set or clear chairman. Statuses 1000, 2003 and 2004 read
     * the attendee list from the shared payload and open the watch, remove or mute dialog. Status
     * 3001 forwards param to the page as mute_changed, and 3002 sets chairman only when param is
     * "1".
     */
    public void onStatusOfOthers(int status, String param) {
        switch (status) {
            case 1002:
                if ("0".equals(param)) {
                    CommonUtil.toast("主席申请成功");
                    chairman = true;
                } else
                    CommonUtil.toast("主席申请失败：" + param);
                break;
            case 1003:
                if ("0".equals(param)) {
                    CommonUtil.toast("主席取消成功");
                    chairman = false;
                } else
                    CommonUtil.toast("主席取消失败：" + param);
                break;
            case 1004:
                if ("0".equals(param))
                    CommonUtil.toast("邀请成员成功");
                else
                    CommonUtil.toast("邀请成员失败：" + param);
                break;
            case 1005:
                if ("0".equals(param))
                    CommonUtil.toast("移除成员成功");
                else
                    CommonUtil.toast("移除成员失败：" + param);
                break;
            case 1006:
                if ("0".equals(param))
                    CommonUtil.toast("静音成员成功");
                else
                    CommonUtil.toast("静音成员失败：" + param);
                break;
            case 1007:
                if ("0".equals(param))
                    CommonUtil.toast("移除静音成功");
                else
                    CommonUtil.toast("移除静音失败：" + param);
                break;
            case 1008:
                if ("0".equals(param))
                    CommonUtil.toast("结束会议成功");
                else
                    CommonUtil.toast("结束会议失败：" + param);
                break;
            case 1000:
                // The list comes from the same shared payload slot that the control menu and the
                // attendee dialogs write to.
                JsonModal payload = (JsonModal) this.main.getShared("payload", true);
                this.showWatchAttendee(payload);
                break;
            case 2003:
                payload = (JsonModal) this.main.getShared("payload", true);
                this.showRemoveAttendee(payload);
                break;
            case 2004:
                payload = (JsonModal) this.main.getShared("payload", true);
                this.showMuteAttendee(payload);
                break;
            case 3001:
                this.postToFront(param, "mute_changed");
                break;
            case 3002:
                this.chairman = "1".equals(param);
                break;
            default:
                break;
        }
    }

    /**
     * Calls postToFront(String, String) on the activity's baseLayout by reflection through
     * TaskDispatcher. Nothing is sent while baseLayout is null.
     */
    private void postToFront(String data, String action) {
        if (this.main.baseLayout == null)
            return;
        TaskDispatcher.postReflex(this.main.baseLayout, "postToFront",
                new Class[]{String.class, String.class},
                new Object[]{data, action});
    }

    /**
     * Returning true consumes the long press, so no normal click follows it.
     */
    @Override
    public boolean onLongClick(View v) {
        this.showCtrlMenu(v);
        return true;
    }

    /**
     * Item positions must match onClick(DialogInterface, int). Position 1 reads "cancel chairman"
     * here and "apply chairman" for others, and onClick picks release or request from the same
     * flag. Positions 2 to 5 exist only in the chairman menu. v is not used, so showCtrlMenu(null)
     * is a valid call.
     */
    private void showCtrlMenu(View v) {
        if (this.chairman)
            AssistUtil.buildDialog(this.main)
                    .setItems(new String[]{"查看成员", "取消主席", "邀请成员",
                            "移除成员", "切换静音", "结束会议"}, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        else
            AssistUtil.buildDialog(this.main)
                    .setItems(new String[]{"查看成员", "申请主席"}, this)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
    }

    /**
     * Shows each attendee as "number / state / isMute", followed by "(me)" or the display name,
     * with a leading "*" when role is 1. For cmd "watch" one extra slot is added. With 3
     * attendees, items has 4 entries: entry 3 is the overall-layout choice, and an entry with an
     * empty number is appended to list so that which=3 still finds a record. A null cmd makes the
     * dialog view-only.
     */
    private void showAttendeeList(String title, final JsonModal list, final String cmd) {
        this.main.log.d(list);
        String[] items;
        if ("watch".equals(cmd))
            items = new String[list.length() + 1];
        else
            items = new String[list.length()];
        for (int idx = 0; idx < list.length(); idx++) {
            list.ofModal(idx);
            items[idx] = list.optString("number");
            if (list.optInt("role") == 1)
                items[idx] = "*" + items[idx];
            items[idx] += " / " + list.optInt("state");
            items[idx] += " / " + list.optInt("isMute");
            if (list.optInt("isSelf") != 0)
                items[idx] += " (me)";
            else
                items[idx] += " (" + list.opt("displayName") + ")";
            list.pop();
        }
        int last = items.length - 1;
        // Only the watch case leaves the last slot null, so this branch runs only there. With an
        // empty list it still yields the single layout entry.
        if(last >= 0 && items[last] == null) {
            items[last] = "整体布局";
            list.push(false);
            list.put("number", "");
            list.pop();
        }
        AssistUtil.buildDialog(this.main).setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cmd == null) return;
                        // A fresh list-style payload is stored before the command, so rtcThird can
                        // read the chosen attendee from the shared slot.
                        JsonModal payload = new JsonModal(true);
                        main.setShared("payload", payload);
                        // When ecsdk_smc3 is present in shared data, the attendee is identified by
                        // userId; otherwise by number.
                        boolean useUserId = main.getShared("ecsdk_smc3", false) != null;
                        list.ofModal(which);
                        payload.put(list.opt(useUserId ? "userId" : "number"));
                        if ("mute".equals(cmd)) {
                            // The mute command toggles: an attendee whose isMute is non-zero gets
                            // unmute_attendee, and any other gets mute_attendee.
                            String act = (list.optInt("isMute") != 0) ? "unmute_attendee" : "mute_attendee";
                            rtcThird.callAck("cmd", act);
                        } else
                            rtcThird.callAck("cmd", cmd);
                        list.pop();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showWatchAttendee(JsonModal list) {
        // Audio calls pass a null cmd, so picking an attendee there sends nothing.
        this.showAttendeeList("查看成员", list, this.isAudio ? null : "watch");
    }

    private void showAddAttendee() {
        Context theme = AssistUtil.newCompactTheme(this.main);
        Resources r = this.main.getResources();
        int unit = r.getDimensionPixelOffset(R.dimen.page_button_margin_horizontal);
        final EditText editText = new EditText(theme);
        editText.setHint("请输入号码");
        // The entered text is split on commas into the add_attendee payload, so "1001,1002"
        // invites two numbers. Empty input sends nothing.
        AssistUtil.newCompactBuilder(theme)
                .setTitle("邀请成员")
                .setView(editText, unit, 0, unit, 0)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String number = editText.getText().toString();
                        if (number.length() > 0) {
                            JsonModal payload = new JsonModal(number.split(","));
                            main.setShared("payload", payload);
                            rtcThird.callAck("cmd", "add_attendee");
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showRemoveAttendee(JsonModal list) {
        this.showAttendeeList("移除成员", list, "remove_attendee");
    }

    private void showMuteAttendee(JsonModal list) {
        this.showAttendeeList("切换静音", list, "mute");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Removing and muting take two steps. The follow-up status 2003 or 2004 is stored in the
        // shared payload before the list is requested, and the list reply then opens the matching
        // attendee dialog.
        switch (which) {
            case 0:
                this.rtcThird.callAck("cmd", "list");
                break;
            case 1:
                this.rtcThird.callAck("cmd", this.chairman
                        ? "release_chairman" : "request_chairman");
                break;
            case 2:
                this.showAddAttendee();
                break;
            case 3:
                this.main.setShared("payload", 2003);
                this.rtcThird.callAck("cmd", "list");
                break;
            case 4:
                this.main.setShared("payload", 2004);
                this.rtcThird.callAck("cmd", "list");
                break;
            case 5:
                this.rtcThird.callAck("cmd", "end_conf");
                break;
            default:
                break;
        }
    }

    private void getMeetingInfo(TalkBasePresenter session) {
        // Without a session, both values stay null and the dialog shows "***" for them.
        if (session.session != null) {
            JsonModal extras = session.session;
            extras.ofModal("extras");
            meetingNum = extras.optString("accessCode");
            meetingPwd = extras.optString("password");
            extras.pop();
        }
    }

    private void showMeetingInfo() {
        // The layout is trimmed by removing layout_talk_net_level and every child after it,
        // leaving the rows above it. The window is then bottom-aligned, full width and unpadded.
        if (meetInfoDialog == null) {
            ViewGroup infoView = (ViewGroup) View.inflate(main, R.layout.content_talk_meeting_info, null);
            TextView tvMeetNum = infoView.findViewById(R.id.tv_talk_meeting_num);
            TextView tvMeetPass = infoView.findViewById(R.id.tv_talk_meeting_password);
            ImageView btnMeetNum = infoView.findViewById(R.id.iv_talk_meeting_num);
            ImageView btnMeetPass = infoView.findViewById(R.id.iv_talk_meeting_password);
            tvMeetNum.setText(TextUtils.isEmpty(meetingNum) ? "***" : meetingNum);
            tvMeetPass.setText(TextUtils.isEmpty(meetingPwd) ? "***" : meetingPwd);
            View body = infoView.findViewById(R.id.layout_talk_net_level);
            int unbindTo = infoView.indexOfChild(body);
            infoView.removeViews(unbindTo, infoView.getChildCount() - unbindTo);
            btnMeetNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the stored value, not the shown text, so an empty number is never
                    // copied as "***".
                    AssistUtil.clipboard(main, meetingNum);
                    CommonUtil.toast("复制成功");
                }
            });
            btnMeetPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AssistUtil.clipboard(main, meetingPwd);
                    CommonUtil.toast("复制成功");
                }
            });
            meetInfoDialog = AssistUtil.buildDialog(this.main).setView(infoView).create();
            Window win = meetInfoDialog.getWindow();
            win.setGravity(Gravity.BOTTOM);
            win.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = win.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            win.setAttributes(lp);
            win.getDecorView().setBackgroundResource(R.drawable.round_button_bg_white);
        }
        meetInfoDialog.show();
    }

    private View getToolBar() {
        // Looks under the baseLayout's behind port for fl_video_bottom, or else the parent of
        // tv_time. Returns null when neither view exists.
        View root = this.main.baseLayout.getBehindPort();
        View toolBar = root.findViewById(R.id.fl_video_bottom);
        if (toolBar == null) {
            View clock = root.findViewById(R.id.tv_time);
            if (clock == null)
                return null;
            toolBar = (View) clock.getParent();
        }
        return toolBar;
    }

    private void hideToolBar() {
        View toolBar = this.getToolBar();
        // The flag changes only when a toolbar was found, which keeps the menu label in step with
        // what is on screen.
        if (toolBar != null) {
            toolBar.setVisibility(View.INVISIBLE);
            this.toolBarVisibility = false;
        }
    }

    private void showToolBar() {
        View toolBar = this.getToolBar();
        if (toolBar != null) {
            toolBar.setVisibility(View.VISIBLE);
            this.toolBarVisibility = true;
        }
    }

    @Override
    public void onClick(View v) {
        // A short click opens the top menu: meeting info, a toolbar toggle whose label follows
        // toolBarVisibility, and "manage meeting", which opens the same control menu as a long
        // press.
        AssistUtil.buildDialog(this.main)
                .setItems(new String[]{this.main.getString(R.string.talk_meeting_info),
                        this.toolBarVisibility ? "隐藏按钮" : "显示按钮", "管理会议"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                showMeetingInfo();
                                break;
                            case 1:
                                if (toolBarVisibility)
                                    hideToolBar();
                                else
                                    showToolBar();
                                break;
                            case 2:
                                showCtrlMenu(null);
                                break;
                            default:
                                break;
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

}
