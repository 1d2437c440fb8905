/*
 * Runs a pop-up form for creating a calendar event with a title, start time, advance alert,
 * invitees and attachments, and submits it to notice.createEvent. Click handlers and dialogs store
 * the chosen values in fields (mDate, alertAdvance, mInvitees, mAttaches), and createEvent reads
 * them to build the request. Invitee picks and chosen files arrive later through onMessage. File
 * uploads run one at a time on TaskDispatcher, alternating onUploadStart and onUploadEnd. onLoad
 * must run before anything else because it sets main, modal, the title field and both lists.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.net.Uri;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.codbking.widget.DatePickDialog;
import com.codbking.widget.OnSureLisener;
import com.codbking.widget.bean.DateType;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.CdnInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.chat.ActorInfo;
import com.elleno.onetalk.fix.chat.ChatConfig;
import com.elleno.onetalk.util.AdjustResize;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ChatFileChooser;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnSizeEvent;

import java.io.File;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AuxiRecentT2Page implements AuxiPort, AuxiPost, OnSizeEvent, CoreFree, View.OnClickListener {
    private CoreActivity main;
    private AuxiModal modal;
    /**
     * Shared key passed in by the opener; it is set to true only after the event is created.
     */
    private String entry;
    /**
     * Last location returned by the file chooser, handed back to it on the next attach click; it
     * is null when the chooser reported "/" or nothing.
     */
    private Uri lastUri;
    private EditText mEtTitle;
    /**
     * Chosen start as 14 digits in yyyyMMddHHmmss form, or null if no start was picked.
     */
    private String mDate;
    /**
     * Minutes of advance alert taken from ChatConfig.CALENDAR_ALERT_ADVANCE_VALUE; a negative
     * value means no alert.
     */
    private int alertAdvance = -1;
    private List<String> mAlertAdvanceList;
    private PopupMenu mPopupMenu;
    private List<ActorInfo> mInvitees;
    private List<CdnInfo> mAttaches;
    /**
     * True while an upload chain or the create request is pending, so createEvent does nothing.
     */
    private boolean isLock;

    @Override
    @SuppressWarnings("ConstantConditions")
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new AuxiModal(handle);
        main = modal.getMain();
        entry = data.optString("entry");
        View layout = modal.getScaledLayout(R.layout.auxi_recent_meet);
        if (layout instanceof AuxiLayout) {
            AuxiLayout auxiLayout = (AuxiLayout) layout;
            auxiLayout.setAgency(this);
            main.baseLayout.setTintShadow(main.getResColor(R.color.alert_shadow));
        }
        layout.setId(R.id.container);
        // The root is the dimmed backdrop; a tap on it closes the page through the R.id.container
        // case in onClick.
        layout.setOnClickListener(this);
        ((ViewGroup)layout).getChildAt(0).setOnClickListener(this);
        layout.findViewById(R.id.btn_cancel).setOnClickListener(this);
        layout.findViewById(R.id.btn_ok).setOnClickListener(this);
        layout.findViewById(R.id.ll_date).setOnClickListener(this);
        layout.findViewById(R.id.ll_alert_advance).setOnClickListener(this);
        layout.findViewById(R.id.ll_attach).setOnClickListener(this);
        layout.findViewById(R.id.ll_invite_partner).setOnClickListener(this);

        mEtTitle = (EditText) layout.findViewById(R.id.et_title);
        mInvitees = new ArrayList<>();
        mAttaches = new ArrayList<>();
        return layout;
    }

    /**
     * Hides the keyboard that onSizeChanged forced open for the title field; onClick calls it
     * before handling any tap.
     */
    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEtTitle.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        hideSoftInput();
        switch (v.getId()) {
            case R.id.container:
                main.finish();
                break;
            case R.id.ll_date:
                openDate();
                break;
            case R.id.ll_alert_advance:
                openAlert(v);
                break;
            case R.id.ll_invite_partner:
                selectUser();
                break;
            case R.id.ll_attach:
                ChatFileChooser.charles(main, 10, lastUri);
                break;
            case R.id.btn_cancel:
                main.finish();
                break;
            case R.id.btn_ok:
                createEvent();
                break;
        }
    }

    /**
     * Stores the picker arguments under the shared key "select_user", with the current user's uid
     * in the members array, and then opens the friend picker page. The selection returns through
     * onMessage with type "select_user".
     */
    private void selectUser() {
        JsonModal params = new JsonModal(false);
        params.put("mode", 2);
        params.put("entry", "select_user");
        params.push("members", true);
        params.put(((CoreInfo) main.getSetting()).getUid());
        params.pop();
        main.setShared("select_user", params);
        FixUtil.openWebPage(modal.getParent(), "select-user-d.html", "选择好友", null);
    }

    private void showDatePickDialog(Date d) {
        DatePickDialog dialog = new DatePickDialog(main);
        dialog.setYearLimt(5);
        dialog.setTitle("提醒时间");
        dialog.setType(DateType.TYPE_ALL);
        dialog.setMessageFormat("yyyy-MM-dd HH:mm");
        dialog.setStartDate(d);
        dialog.setOnChangeLisener(null);
        dialog.setOnSureLisener(new OnSureLisener() {
            @Override
            public void onSure(Date date) {
                TextView tvDate = (TextView) main.baseLayout.findViewById(R.id.tv_date);
                // A null date clears an earlier choice and restores the placeholder text and grey
                // colour; if nothing was chosen before, it does nothing.
                if (date == null) {
                    if (!TextUtils.isEmpty(mDate)) {
                        tvDate.setText(R.string.calendar_begin);
                        tvDate.setTextColor(main.getResColor(R.color.page_cell_value));
                        mDate = null;
                    }
                } else {
                    // Builds the 14-digit stored form. The label below cuts it by position: 0-4
                    // year, 4-6 month, 6-8 day, 8-10 hour and 10-12 minute, so the seconds are not
                    // shown.
                    String value = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", date);
                    // If the same value is picked again, the label is not rewritten.
                    if (!TextUtils.equals(mDate, value)) {
                        String text = String.format(Locale.US, "%s：%s-%s-%s %s:%s", main.getString(R.string.calendar_begin), value.substring(0, 4),
                                value.substring(4, 6), value.substring(6, 8), value.substring(8, 10), value.substring(10, 12));
                        tvDate.setText(text);
                        tvDate.setTextColor(main.getResColor(R.color.page_cell_value_blue));
                        mDate = value;
                    }
                }
            }
        }, true);
        dialog.show();
    }

    /**
     * Opens the picker at the stored start if mDate parses; otherwise, including on a parse
     * failure, it opens one hour from now.
     */
    private void openDate() {
        Date date = null;
        if (mDate != null) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                date = format.parse(mDate);
            } catch (Exception e) { /* Ignore*/
            }
        }
        if (date == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            date = calendar.getTime();
        }
        showDatePickDialog(date);
    }

    private void openAlert(final View anchor) {
        // The menu is built only once and stays attached to the first anchor view, so its items
        // follow the order of ChatConfig.CALENDAR_ALERT_ADVANCE.
        if (mPopupMenu == null) {
            mPopupMenu = new PopupMenu(new ContextThemeWrapper(main, R.style.AppTheme_AppCompat), anchor);
            mAlertAdvanceList = Arrays.asList(ChatConfig.CALENDAR_ALERT_ADVANCE);
            for (String str : mAlertAdvanceList) {
                mPopupMenu.getMenu().add(str);
            }
            mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Maps the tapped title back to its position and reads the minutes at the same
                    // index of the value array. The bounds check guards against the two arrays
                    // having different lengths.
                    int index = mAlertAdvanceList.indexOf(item.getTitle());
                    if (index == -1 || index >= ChatConfig.CALENDAR_ALERT_ADVANCE_VALUE.length) {
                        return false;
                    }
                    alertAdvance = ChatConfig.CALENDAR_ALERT_ADVANCE_VALUE[index];
                    String text = main.getString(R.string.calendar_alert_time) + ChatConfig.CALENDAR_ALERT_ADVANCE[index];
                    TextView tvAlertAdvance = (TextView) anchor.findViewById(R.id.tv_alert_advance);
                    tvAlertAdvance.setText(text);
                    // A negative choice is the no-alert option, so it is shown in the neutral
                    // colour.
                    if (alertAdvance < 0) {
                        tvAlertAdvance.setTextColor(main.getResColor(R.color.page_cell_value));
                    } else {
                        tvAlertAdvance.setTextColor(main.getResColor(R.color.page_cell_value_blue));
                    }
                    return true;
                }
            });
        }
        mPopupMenu.show();
    }

    @Override
    public void onMessage(View source, String data, String type) {
        if (TextUtils.equals(type, "select_user")) {
            // Empty data leaves the earlier invitee list as it is. Any other reply replaces the
            // list entirely.
            if (!TextUtils.isEmpty(data)) {
                String[] split = data.split("\t");
                mInvitees.clear();
                // The data is read as tab-separated id/name pairs; for example, "u1\tAnn\tu2\tBo"
                // gives two invitees, and an unpaired trailing field is skipped.
                for (int i = 1; i < split.length; i += 2) {
                    mInvitees.add(new ActorInfo(split[i - 1], split[i], 0));
                }
                TextView tvInvitees = (TextView) main.baseLayout.findViewById(R.id.tv_invitees);
                if (mInvitees.isEmpty()) {
                    tvInvitees.setText(R.string.calendar_involved);
                    tvInvitees.setTextColor(main.getResColor(R.color.page_cell_value));
                    ((TextView)main.findViewById(R.id.tv_invitees_count)).setVisibility(View.GONE);
                } else {
                    String[] userList = new String[mInvitees.size()];
                    for (int i = 0; i < userList.length; i++) {
                        userList[i] = mInvitees.get(i).getActorName();
                    }
                    String value;
                    value = TextUtils.join(",", userList);
                    value = String.format("%s：%s", main.getString(R.string.calendar_involved), value);
                    tvInvitees.setText(value);
                    tvInvitees.setTextColor(main.getResColor(R.color.page_cell_value_blue));
                    TextView tvInviteesCount = (TextView) main.findViewById(R.id.tv_invitees_count);
                    tvInviteesCount.setVisibility(View.VISIBLE);
                    tvInviteesCount.setText(String.format(Locale.getDefault(), "共%d人", userList.length));
                }
            }
        } else if (TextUtils.equals(type, "file_charles")) {
            // The first tab field is the chooser location. Any later fields are file paths to
            // upload.
            if (TextUtils.isEmpty(data)) {
                lastUri = null;
            } else {
                String[] parts = data.split("\t");
                lastUri = parts[0].equals("/") ? null : Uri.parse(parts[0]);
                // The upload chain starts at index 1, the first path. isLock is set first so that
                // OK cannot submit while the attachments are incomplete.
                if (parts.length > 1) {
                    isLock = true;
                    TaskDispatcher.push(new TaskSafeRef(this, "onUploadStart", new Class<?>[]{String[].class, int.class}, new Object[]{parts, 1},
                            "onUploadEnd", new Class<?>[]{String[].class, int.class, Object.class}));
                    CommonUtil.toast(main.getString(R.string.uploading_multi, 1, parts.length - 1));
                }
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The old size is 0x0 only on the first layout pass. The bottom fit and the forced
        // keyboard therefore happen once, not on every resize.
        if (oldw == 0 && oldh == 0) {
            int bottomPadding = 0;
            if (main.baseLayout.getTintManager() != null && main.baseLayout.getTintManager().getConfig().hasNavigtionBar()) {
                bottomPadding = main.baseLayout.getTintManager().getConfig().getNavigationBarHeight();
            }
            new AdjustResize(main).fitBottom(bottomPadding);
            mEtTitle.requestFocus();
            ((InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mEtTitle, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    public void destroy() {
        // Removes the backdrop shadow tint that onLoad set.
        main.baseLayout.setTintShadow(0);
    }

    /**
     * Rejects a start, or the alert moment when an alert is set, that is not strictly after the
     * current minute. "now" is truncated to whole minutes. Example: with alertAdvance 15 and a
     * start of 10:30, the alert falls at 10:15, which fails at 10:15 and passes at 10:14.
     */
    private boolean checkAlertTime(String data) {
        long time, now;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            time = format.parse(data).getTime();
        } catch (ParseException e) {
            return false;
        }
        Calendar c = Calendar.getInstance();
        c.clear(Calendar.MILLISECOND);
        c.clear(Calendar.SECOND);
        if (alertAdvance < 0) {
            now = c.getTimeInMillis();
            if (time <= now) {
                CommonUtil.toast("开始时间不能早于当前时间");
                return false;
            }
        } else {
            time -= alertAdvance * 60 * 1000;
            now = c.getTimeInMillis();
            if (time <= now) {
                CommonUtil.toast("提醒时间不能早于当前时间");
                return false;
            }
        }
        return true;
    }

    private void createEvent() {
        // Ignores the tap while an upload or an earlier submit is still pending, which stops a
        // second request from being sent.
        if (isLock) return;
        String title = mEtTitle.getText().toString();
        if (TextUtils.isEmpty(title)) {
            CommonUtil.toast("标题不能为空");
            return;
        }
        String begin;
        // With no picked start, begin is formatted from the current clock, and the alert check is
        // skipped.
        if (mDate == null) {
            begin = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", System.currentTimeMillis() + 10 * 60);
        } else {
            if (!checkAlertTime(mDate)) return;
            begin = mDate;
        }
        // Locked before the request is sent; only a failed reply in onCreateEvent unlocks it.
        isLock = true;
        JsonModal params = new JsonModal(false);
        params.put("begin", begin);
        params.put("title", title);
        // The alert is sent only together with a picked start, so an alert chosen without a date
        // is dropped as -1.
        params.put("alertAdvance", mDate == null ? -1 : alertAdvance);
        params.put("ackType", 2);
        if (!mInvitees.isEmpty()) {
            String[] idArray = new String[mInvitees.size()];
            for (int i = 0; i < idArray.length; i++) {
                idArray[i] = mInvitees.get(i).getActorId();
            }
            params.put("invitees", TextUtils.join(",", idArray));
        }
        // Attachments go into a nested "params" object under "extras.files". The pop calls must
        // match the push calls for the JSON nesting to close correctly.
        params.push("params", false);
        if (!mAttaches.isEmpty()) {
            params.push("extras", false);
            params.put("files", mAttaches);
            params.pop();
        }
        params.pop();
        // The part before '@' names the callback method onCreateEvent, which receives the reply.
        AjwxUtil.runAjwxTask(main, "onCreateEvent@notice.createEvent", params, this);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onCreateEvent(Object data) {
        if (data != null) {
            if (entry != null) {
                main.setShared(entry, true);
            }
            main.finish();
            return;
        }
        CommonUtil.toast(R.string.error_network);
        isLock = false;
    }

    @SuppressWarnings("UnusedDeclaration")
    public Object onUploadStart(String[] ctx, int ext) {
        File file = new File(ctx[ext]);
        String digest = AssistUtil.toSHA1(file);
        if (digest == null) {
            return new Object[]{ctx, -1, null};
        } else {
            JsonModal reply = main.getMainHttp().reqModal(
                    "cdn", new String[]{"digest", digest.toUpperCase()}, null);
            if (reply == null) {
                reply = main.getMainHttp().reqModal(
                        "cdn", new String[]{"digest", digest.toUpperCase()},
                        new NetReqBody("POST", file, URLConnection.guessContentTypeFromName(file.getName())));
            }
            // Stops the chain if the page was torn down while the network call was running.
            if (main == null) return null;
            if (reply == null || !(reply instanceof JsonModal)) {
                return new Object[]{ctx, -1, reply};
            } else {
                return new Object[]{ctx, ext + 1, reply};
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public Object onUploadEnd(String[] ctx, int ext, Object data) {
        // Any failed upload ends the whole chain and unlocks the form. Attachments added before
        // the failure stay in mAttaches.
        if (ext == -1) {
            CommonUtil.toast(R.string.uploading_error);
            isLock = false;
            return null;
        } else {
            CdnInfo attach = ((JsonModal) data).toClass(CdnInfo.class);
            // ext was already advanced, so the file just uploaded is ctx[ext - 1].
            String filename = ctx[ext - 1];
            int index = filename.lastIndexOf("/");
            filename = filename.substring(index + 1);
            attach.setTitle(filename);
            mAttaches.add(attach);
            // ext == 2 marks the first file of this batch, so the list view is cleared before that
            // file is added.
            updateAttachFiles(filename, ext == 2);
            // Example with three parts (location, a, b): a returns ext 2, and 2 < 3 hands (ctx, 2)
            // back to upload b; b returns ext 3, which equals the length, so the chain ends and
            // the form unlocks.
            if (ext < ctx.length) {
                CommonUtil.toast(main.getString(R.string.uploading_multi, ext, ctx.length - 1));
                return new Object[]{ctx, ext};
            } else {
                CommonUtil.toast("上传成功");
                isLock = false;
                return null;
            }
        }
    }

    /**
     * Adds one single-line filename row, ellipsized in the middle, to the attachment list. When
     * flush is true, the rows shown so far are removed first.
     */
    private void updateAttachFiles(String filename, boolean flush) {
        ViewGroup llAttachFiles = (ViewGroup) main.baseLayout.findViewById(R.id.ll_attach_files);
        if (flush) llAttachFiles.removeAllViews();
        TextView textView = new TextView(main);
        textView.setTextColor(main.getResColor(R.color.page_cell_value_blue));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, main.getResources().getDimensionPixelOffset(R.dimen.page_content_text_size));
        textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        textView.setSingleLine();
        textView.setText(filename);
        llAttachFiles.addView(textView);
    }

}
