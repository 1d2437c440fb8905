/*
 * Shows a modal status page that drives an external authorization, share or payment flow and
 * reports the outcome to the parent activity. onLoad reads the "port" settings, sets a status text
 * and picks a pending message: start the request, handle a returned intent, or close on a timer.
 * onShow dispatches this object as a task according to that message. run then either finishes the
 * activity or builds a WXAuthPort, which launches the request or reads the intent and calls post
 * with the result. post decodes the result, updates the text per type on a posted runnable, passes
 * values back through setResult and queues the close when autoClose is positive.
 */
package com.elleno.onetalk.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.WXAuthPort;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.ButtonColor;
import com.elleno.view.OnShowEvent;

public class AuxiSharePage implements AuxiPort, AjwxTask, OnShowEvent, View.OnClickListener {
    private static final int MSG_REQ = 0;
    private static final int MSG_CLOSE = 1;
    private static final int MSG_HANDLE = 2;
    /**
     * Pending action read by onShow and run; -1 leaves onShow doing nothing.
     */
    private int msg = -1;
    private AuxiModal modal;
    private String entry;
    /**
     * A positive value removes the buttons and queues a close after the outcome is shown. onClick
     * zeroes it so that a close already queued does not finish the activity a second time.
     */
    private int autoClose;
    private JsonModal port;
    /**
     * type selects the flow. In onLoad, 0, 1 and 5 show authorizing text, 2 and 3 sharing text, 4
     * paying text, and other values a thank-you text. In post, 0 goes to respBind, 1 to respLogin,
     * 4 and 5 to respData, and the rest to respShare.
     */
    private int type, layer;
    private TextView text;
    /**
     * When set, the status panel is hidden while the flow runs, and the resp methods make it
     * visible again.
     */
    private boolean noVerbose;
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new AuxiModal(handle);
        AuxiLayout base = (AuxiLayout) modal.getScaledLayout(R.layout.auxi_share_page);
        base.setAgency(this);
        TextView btn = (TextView) base.findViewById(R.id.share_page_ok);
        btn.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(btn, new ButtonColor());
        int color = modal.getMain().getResColor(R.color.alert_shadow);
        modal.getBase().setBackgroundColor(color);
        modal.getBase().setTintShadow(color);

        MainRootRender.setTitleColor(modal.getMain());
        text = (TextView) base.findViewById(R.id.share_page_text);
        // True when the page is opened to process a returned intent rather than start a new
        // request.
        boolean handle2 = data.optBoolean("handle");
        port = data.getModal("port");
        type = port.getInt("type");
        autoClose = port.optInt("autoClose");
        noVerbose = port.optBoolean("noVerbose");
        entry = port.optString("entry");
        layer = port.optInt("layer");
        // Keeps only the status text, so the page can close only by itself.
        if (autoClose > 0) removeButtons();
        if (type == 0 || type == 1 || type == 5) {
            if (noVerbose) setShown(false);
            text.setText("微信授权中");
            msg = handle2 ? MSG_HANDLE : MSG_REQ;
        } else if (type == 2 || type == 3) {
            if (noVerbose) setShown(false);
            text.setText("微信分享中");
            msg = handle2 ? MSG_HANDLE : MSG_REQ;
        } else if (type == 4) {
            if (noVerbose) setShown(false);
            text.setText("微信支付中");
            msg = handle2 ? MSG_HANDLE : MSG_REQ;
        } else {
            // No external call is made here; msg stays -1 unless autoClose queues a timed close.
            text.setText("感谢您的支持");
            if (autoClose > 0) msg = MSG_CLOSE;
        }
        return base;
    }
    @Override
    public void onShow(View using) {
        if (msg == MSG_REQ) {
            TaskDispatcher.push(this);
        } else if (msg == MSG_CLOSE) {
            // MSG_REQ uses push while the other messages use post; MSG_CLOSE also passes autoClose
            // as the second argument.
            TaskDispatcher.post(this, autoClose);
        } else if (msg == MSG_HANDLE) {
            TaskDispatcher.post(this);
        }
    }
    @Override
    public void run() {
        if (msg == MSG_CLOSE) {
            // autoClose is checked again because onClick may have zeroed it and already finished
            // the activity.
            if (autoClose > 0) modal.getMain().finish();
            return;
        }
        if (msg != MSG_REQ && msg != MSG_HANDLE) return;
        WXAuthPort wxAuth = new WXAuthPort(modal.getMain(), port, this);
        if (wxAuth.validate()) {
            if (msg == MSG_REQ) wxAuth.launch();
            else wxAuth.response(modal.getMain().getIntent());
        } else {
            // An invalid port is reported as a null result, which post decodes as status -1 and
            // code -1, so the type's failure text is shown.
            post(null);
        }
    }
    @Override
    public void post(final Object result) {
        // The result is read as a JSON array: element 0 is the status and element 1 is an optional
        // code defaulting to -1. For example, [2,4] on type 0 shows the already-bound text.
        int tmp = -1, code = -1;
        if (result != null) {
            JsonModal data = new JsonModal(result);
            tmp = data.getInt(0);
            code = data.optInt(1, -1);
        }
        // Status 1 skips the per-type text and closes right away with autoClose forced to 1; code
        // 8 is still reported to the parent.
        if (tmp == 1) {
            if (code == 8) setResult("" + code);
            msg = MSG_CLOSE; autoClose = 1;
            TaskDispatcher.post(this); return;
        }
        // Final copies are needed for the anonymous runnable below.
        final int code1 = tmp;
        final int code2 = code;
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (type == 0) {
                    respBind(code1, code2);
                } else if (type == 1) {
                    respLogin(code1, code2);
                } else if (type == 4 || type == 5) {
                    // Payment and type 5 pass the raw result string instead of the decoded pair.
                    respData(result == null ? null : result.toString());
                } else {
                    respShare(code1);
                }
            }
        });
        // The close is queued after the text update, so the outcome is shown before the activity
        // finishes.
        if (autoClose > 0) {
            msg = MSG_CLOSE;
            TaskDispatcher.post(this, autoClose);
        }
    }
    @Override
    public void onClick(View v) {
        // Zeroed first so a queued close run skips its own finish.
        autoClose = 0;
        modal.getMain().finish();
    }
    /**
     * Only status 0 reports "0" to the parent. Status 2 with code 4 shows the already-bound text,
     * and any other status shows failure.
     */
    private void respBind(int tmp, int code) {
        if (noVerbose) setShown(true);
        if (tmp == 0) {
            text.setText("微信绑定成功");
            setResult("0");
        } else if (tmp == 1) {
            text.setText("微信授权取消");
        } else if (tmp == 2 && code == 4) {
            text.setText("微信已被绑定");
        } else {
            text.setText("微信授权失败");
        }
    }
    private void respLogin(int tmp, int code) {
        // The panel reappears only on non-success, so a silent login stays hidden when it
        // succeeds.
        if (noVerbose && tmp != 0) setShown(true);
        if (tmp == 0) {
            text.setText("微信登录成功");
            setResult("0");
        } else if (tmp == 1) {
            text.setText("微信授权取消");
        } else if (tmp == 2) {
            if (code == 1) {
                text.setText("微信登录失败");
            } else if (code == 8){
                text.setText("微信注册失败");
            } else if (code == -2) {
                text.setText("系统异常，请关闭再试");
            } else {
                text.setText("微信授权失败");
            }
        } else {
            text.setText("微信授权失败");
        }
    }
    /**
     * Shows the share outcome only; nothing is reported to the parent.
     */
    private void respShare(int tmp) {
        if (noVerbose) setShown(true);
        if (tmp == 0) {
            text.setText("微信分享成功");
        } else if (tmp == 1) {
            text.setText("微信分享取消");
        }else {
            text.setText("微信分享失败");
        }
    }
    private void respData(String tmp) {
        // Strips the first 3 characters and the last one from strings of at least 8 characters, so
        // "abcdefghij" becomes "defghi". A null or shorter string reports null.
        setResult(tmp != null && tmp.length() >= 8 ? tmp.substring(3, tmp.length() - 1) : null);
    }
    private void setShown(boolean shown) {
        // Hides the text's grandparent rather than the text itself; INVISIBLE keeps its layout
        // space.
        View parent = (View)text.getParent().getParent();
        parent.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }
    private void removeButtons() {
        ViewGroup parent = (ViewGroup)text.getParent();
        // Keeps only the first child of the text's parent and removes everything after it.
        parent.removeViews(1, parent.getChildCount() - 1);
    }
    private void setResult(String res) {
        // Nothing is reported without an entry name or a parent activity.
        if (entry == null) return;
        CoreActivity main = modal.getMain();
        CoreActivity parent = main.parent;
        if (parent == null) return;
        // Builds a call string such as "onAuth(0)" from entry "onAuth" and res "0".
        parent.setPost(String.format("%s(%s)", entry, res), null);
        // A nonzero layer switches the parent's active layer after posting.
        if (layer != 0) parent.setActiveLayer(layer);
    }
}
