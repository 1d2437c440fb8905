/*
 * Handles dialogue-bot results in the chat. processCmd reads the intent name and slot word from a
 * dialogue modal. It answers at once for the settings command or an unsupported one, and otherwise
 * queues a handler with a clone of the message item. The handlers query the server for people or
 * applets, then open the match or a search screen. They write a short reply into the item and post
 * it to the chat adapter's update event. setContentLayout separately restyles a row's text view to
 * carry bot replies.
 */
package com.elleno.onetalk.fix.chat;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ChatActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;
import com.elleno.util.CallRef;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebCoreView;

/**
 * 对话机器人的消息处理
 */
public class MessageBot {

    /**
     * 将通用布局中的 tv_content 控件调整为机器人消息的载体
     */
    public static void setContentLayout(View itemView) {
        TextView tvAction = (TextView) itemView.findViewById(R.id.tv_content);
        // Background, minimum height and padding are cleared so the text sits flush in the bot
        // panel instead of a bubble.
        AppUtil.setBackgroundDrawable(tvAction, null);
        tvAction.setMinimumHeight(0);
        tvAction.setMinHeight(0);
        tvAction.setPadding(0, 0, 0, 0);

        tvAction.setGravity(Gravity.LEFT);
        // The width starts from the bubble limit and grows by however much the base layout exceeds
        // 330dp; for example, a 1200px layout at density 3 gives 1200 - 990 = 210px extra. The
        // panel gets the same width only when it has layout params.
        int maxBubble = AppUtil.getResDimensionPixelSize(tvAction.getResources(), R.dimen.chat_max_bubble_width);

        CoreActivity main = CoreActivity.getActivity(-1);
        if (main.getBaseLayout() != null) {
            int delta = (int) (main.getBaseLayout().getWidth() - CoreActivity.DEVICE_DENSITY * 330);
            if (delta > 0) {
                View view = itemView.findViewById(R.id.ll_bot_panel);
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp != null) {
                    maxBubble += delta;
                    lp.width = maxBubble;
                }
            }
        }
        tvAction.setWidth(maxBubble);
    }

    /**
     * Returns the first word of the slot whose name equals name, or null when there are no slots,
     * no slot matches, or the matching slot's word list is empty.
     */
    private static String getWord(JsonModal item, String name) {
        String text = null;
        // Each successful asModal and each ofModal is matched by exactly one pop on every path, so
        // the modal ends at the level it started on; any edit here must keep that balance.
        JsonModal slots = item.asModal("slots");
        if (slots != null) {
            // length is read after entering slots, so the loop runs over the slot entries.
            int count = item.length();
            for (int i = 0; i < count; i++) {
                item.ofModal(i);
                if (name.equals(item.opt("name"))) {
                    JsonModal words = item.asModal("words");
                    if (words != null) {
                        int len = item.length();
                        if (len > 0) {
                            text = item.optString(0);
                        }
                        item.pop();
                    }
                    item.pop();
                    break;
                }
                item.pop();
            }
            // 退出 slots
            item.pop();
        }
        return text;
    }
    /**
     * Acts on a resolved uid: CallSomeone starts a call, OpenProfile opens the person page, and
     * any other command, such as SendMessage or OpenMessage, opens a chat. Nothing happens without
     * a web parent.
     */
    public static void onProcessSomeone(CoreActivity main, final String cmd, final String uid) {
        WebCoreView webView = null;
        if (main.baseLayout != null) {
            webView = main.baseLayout.getWebParent();
        }
        if (webView != null) {
            if ("CallSomeone".equals(cmd)) {
                AssistUtil.openExtUrl(webView, main, "rtc:call?invitees=" + uid);
            } else if ("OpenProfile".equals(cmd)) {
                FixUtil.openPerson(webView, uid, true, false);
            } else {
                FixUtil.openChatting(webView, uid, null, 0);
            }
        }
    }
    /**
     * This overload differs from the uid version only in its first parameter type, which is what
     * the reflective calls use to pick between them.
     */
    public static void onProcessSomeone(JsonModal item, final String cmd, final String word) {
        boolean success = false;
        CoreActivity main = CoreActivity.getActivity(-1);

        // Asking for two results is enough to tell a single match from several.
        JsonModal data = main.getMainHttp().reqModal("corp.search", null,
                new String[]{"count", "2", "format", "1", "keywords", word});
        if (data != null && data.asModal("items") != null) {
            int count = data.length();
            // Several matches open a search screen prefilled with the word, and its callback
            // targets the uid overload with the activity and command already bound.
            if (count > 1) {
                JsonModal quick = new JsonModal(false);
                quick.put("quick", word);
                CallRef callback = new CallRef(MessageBot.class, "onProcessSomeone",
                        new Class[]{CoreActivity.class, String.class, String.class},
                        new Object[]{main, cmd, null});
                quick.putNotCast("callback", callback);
                TaskDispatcher.postReflex(FixUtil.class, "openSearch",
                        new Class[]{CoreActivity.class, int.class, String.class, String.class, String.class, JsonModal.class},
                        new Object[]{main, 2, "process_someone", "搜索", null, quick});
                AuxiPost frontPort = null;
                if (main.baseLayout != null) {
                    frontPort = (AuxiPost) main.baseLayout.getFrontPort();
                }
                if (frontPort instanceof FixCoreView) {
                    FixCoreView fixCoreView = (FixCoreView) frontPort;
                    fixCoreView.pushBack(frontPort, null, "process_someone");
                }
                success = true;
            } else if (count > 0) { // 此时搜索结果数为 1 个人
                data.ofModal(0);
                onProcessSomeone(main, cmd, data.optString("uid"));
                success = true;
                data.pop();
            }
            data.pop();
        }
        // The reply depends only on success; it replaces the item's content and is posted with the
        // item's cid.
        if (main instanceof ChatActivity) {
            ChatAdapter chatAdapter = ((ChatActivity) main).getChatAdapter();
            if (chatAdapter != null) {
                String value = success ? "好的" : "没有找到名字为“"+word+"”的人员";
                item.put("content", value);
                TaskDispatcher.postReflex(chatAdapter.getEvent(),
                        "update", new Class[]{JsonModal.class, Object.class},
                        new Object[]{item, item.getString("cid")});
            }
        }
    }
    /**
     * Opens the first applet whose title contains word as a substring; for example, the word
     * "report" matches the title "Daily report".
     */
    public static void onProcessApplet(JsonModal item, String word) {
        boolean success = false;
        CoreActivity main = CoreActivity.getActivity(-1);

        JsonModal data = main.getMainHttp().reqModal("notice.apps", null, null);
        if (data != null && data.asModal("app") != null) {
            int count = data.length();
            for (int i = 0; i < count; i++) {
                data.ofModal(i);
                String title = data.optString("title");
                if (title != null && title.contains(word)) {
                    String openUrl = data.optString("url");
                    if (openUrl != null && main.baseLayout != null) {
                        // Success is recorded even when the missing url or base layout means
                        // nothing opens, so the reply still says it worked.
                        AssistUtil.openExtApp(main, data.clone());
                    }
                    success = true;
                    data.pop();
                    break;
                }
                data.pop();
            }
            data.pop();
        }
        if (main instanceof ChatActivity) {
            ChatAdapter chatAdapter = ((ChatActivity) main).getChatAdapter();
            if (chatAdapter != null) {
                String value = success ? "好的" : "没有找到名字为“"+word+"”的小程序";
                item.put("content", value);
                TaskDispatcher.postReflex(chatAdapter.getEvent(),
                        "update", new Class[]{JsonModal.class, Object.class},
                        new Object[]{item, item.getString("cid")});
            }
        }
    }
    /**
     * Commands about people or applets need a slot word and a server search, so they are queued
     * with a clone of item and reply later; OpenSetting and unsupported commands set the reply on
     * item right away.
     */
    public static void processCmd(JsonModal item, JsonModal diag) {
        String cmd = diag.optString("name");
        // All five commands read the "someone" slot, and onProcessSomeone chooses the final action
        // by cmd.
        if ("CallSomeone".equals(cmd) || "OpenProfile".equals(cmd)
                || "SendMessage".equals(cmd) || "SendMessage_02".equals(cmd)
                || "OpenMessage".equals(cmd)) {
            String word = getWord(diag, "someone");
            if (word != null) {
                TaskDispatcher.pushReflex(MessageBot.class, "onProcessSomeone",
                        new Class[]{JsonModal.class, String.class, String.class},
                        new Object[]{item.clone(), cmd, word});
            } else {
                item.put("content", "暂不支持此操作");
            }
        } else if ("OpenApplet".equals(cmd)) {
            String word = getWord(diag, "applet");
            if (word != null) {
                TaskDispatcher.pushReflex(MessageBot.class, "onProcessApplet",
                        new Class[]{JsonModal.class, String.class},
                        new Object[]{item.clone(), word});
            } else {
                item.put("content", "暂不支持此操作");
            }
        } else if ("OpenSetting".equals(cmd)) {
            CoreActivity main = CoreActivity.getActivity(-1);
            // Opens the settings page resolved against the home URL, then confirms in the reply at
            // once.
            FixUtil.openWebPage(main, AssistUtil.getAbsUrlWithHome("setting.html?my=0"), "设置", null);
            item.put("content", "好的");
        } else {
            item.put("content", "暂不支持此操作");
        }
    }
}
