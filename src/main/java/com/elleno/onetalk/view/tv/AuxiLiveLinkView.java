/*
 * Shows a live-stream link dialog whose layout depends on talkMode: 0 offers to apply for a link,
 * 1 shows a pending application that can be cancelled, and 2 shows an invitation to accept or
 * decline. Button clicks push a TaskSafeRef to TaskDispatcher that names a start method, which
 * sends the HTTP request, and an end method, which receives the result code. isLock blocks further
 * clicks until that end method clears it. Outcomes go out through modal.post, either under
 * "liveBack" to close the dialog or under the entry name with "1", "0" or "-1".
 */
package com.elleno.onetalk.view.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.util.AvatarLoader;
import com.elleno.onetalk.util.BitmapCache;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.PressTextView;

public class AuxiLiveLinkView implements AuxiPort, AuxiPost, CoreFree,
        View.OnClickListener {
    private AuxiLayout auxi;
    /**
     * Set on a tv_name, tv_comment or tv_book_detail click; cleared first thing in every end
     * method, so only one request runs at a time.
     */
    private boolean isLock;

    private CoreActivity main;
    private CoreModal modal;

    private String inviterUid;
    private String inviteeUid;
    private BitmapCache bitmapCache;

    /**
     * 0 means not applied, 1 means an application is pending, 2 means invited; onLinkEnd moves 0
     * to 1 on success.
     */
    private int talkMode;
    private String desc;
    /**
     * Name under which link-state results ("1", "0", "-1") are posted through the modal.
     */
    private String entry;

    @Override
    public View onLoad(Object handle, int high, int root,JsonModal extras) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        bitmapCache = new BitmapCache();
        // The reads below go through extras, not model, and the pop after them is paired with this
        // asModal call.
        JsonModal model = extras.asModal("extras");
        if(model != null) {
            // If there is no "extras" object, talkMode stays 0 (the apply layout) and the uids,
            // desc and entry stay null.
            talkMode = extras.optInt("talkMode");
            inviterUid = extras.optString("inviter");
            inviteeUid = extras.optString("invitee");
            desc = extras.optString("desc");
            entry = extras.optString("entry");
            extras.pop();
        }
        // The layout is inflated only after the fields are read, because initView branches on
        // talkMode.
        auxi = (AuxiLayout) modal.getScaledLayout(R.layout.live_lianxian_dia);
        auxi.setOnClickListener(this);
        initView();
        auxi.setAgency(this);
        return auxi;
    }

    private PressTextView tvOperator;
    private TextView tvDesc;
    private void initView() {
        LinearLayout linear = (LinearLayout) auxi.findViewById(R.id.tv_create_org);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) linear.getLayoutParams();
        // The panel is 35% of the screen width, for example (int)(1920 * 0.35) = 672.
        params.width = (int) (main.getScreenWidth() * 0.35);
        linear.setLayoutParams(params);
        TextView tvTitle = (TextView) auxi.findViewById(R.id.dark_menu_title);
        // Apply mode: the operator button starts a request, and loadingView plus the iv_link_close
        // toggle are shown.
        if (talkMode == 0) {
            ImageView imageView = (ImageView) auxi.findViewById(R.id.auth_license_tip);
            imageView.setImageResource(R.drawable.live_mic_on);
            tvTitle.setText("申请连线");
            tvOperator = (PressTextView) auxi.findViewById(R.id.tv_name);
            tvOperator.setBackgroundResource(R.drawable.round_button_bg);
            tvOperator.setText("申请连线");
            tvOperator.setVisibility(View.VISIBLE);
            tvOperator.setOnClickListener(this);

            View cancelText = auxi.findViewById(R.id.loadingView);
            cancelText.setVisibility(View.VISIBLE);
            View closeIcon = auxi.findViewById(R.id.iv_link_close);
            closeIcon.setOnClickListener(this);
        } else if (talkMode == 1) {
            ImageView imageView = (ImageView) auxi.findViewById(R.id.auth_license_tip);
            imageView.setImageResource(R.drawable.live_mic_active_s);
            tvTitle.setText("申请连线");
            setDesc("等待连线");
            tvOperator = (PressTextView) auxi.findViewById(R.id.tv_name);
            tvOperator.setBackgroundResource(R.drawable.round_button_bg_gray);
            tvOperator.setText("取消申请");
            tvOperator.setVisibility(View.VISIBLE);
            tvOperator.setOnClickListener(this);
        } else if (talkMode == 2) {
            ImageView imageView = (ImageView) auxi.findViewById(R.id.auth_license_tip);
            imageView.setImageResource(R.drawable.live_mic);
            tvTitle.setText("邀请连线");
            setDesc(desc);
            View layout = auxi.findViewById(R.id.tv_avatar1);
            layout.setVisibility(View.VISIBLE);
            View cancel = auxi.findViewById(R.id.tv_book_detail);
            cancel.setOnClickListener(this);
            View accept = auxi.findViewById(R.id.tv_comment);
            accept.setOnClickListener(this);
        }

        // Both avatars load in every mode, including any talkMode outside 0 to 2.
        ImageView invitor = (ImageView) auxi.findViewById(R.id.list_right_image2);
        getAvatar(invitor, inviterUid);
        ImageView avatar = (ImageView) auxi.findViewById(R.id.list_right_image1);
        getAvatar(avatar, inviteeUid);
    }

    private void getAvatar(final ImageView iv, String uid) {
        // The placeholder is decoded again on each call and handed to the loader as the image
        // shown before the real one arrives.
        Bitmap user = BitmapFactory.decodeResource(main.getResources(), R.drawable.notice_avatar);

        AvatarLoader.load(uid, user, new AvatarLoader.Callback<Bitmap>() {
            @Override
            public Bitmap onLoadImage(String uid) {
                return bitmapCache.getAvatar(uid, true, 1);
            }
            @Override
            public void onAvailableImage(Bitmap bm) {
                // Nothing is drawn once the activity is finishing, since its views are going away.
                if (main.isFinishing()) return;
                if (iv != null) {
                    iv.setImageBitmap(bm);
                }
            }
        });
    }

    /**
     * Finds the view on first use; null or empty text hides it instead of showing a blank line.
     */
    private void setDesc(String text) {
        if (tvDesc == null) {
            tvDesc = (TextView) auxi.findViewById(R.id.align_top);
        }
        if (TextUtils.isEmpty(text)) {
            tvDesc.setVisibility(View.GONE);
        } else {
            tvDesc.setText(text);
            tvDesc.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only "liveBack" is forwarded to the modal; every other message name is ignored.
     */
    public void onMessage(View host, String data, String name) {
        if (TextUtils.equals(name, "liveBack")) {
            modal.post(null, name);
        }
    }

    /**
     * Nulling the cache makes a second call do nothing.
     */
    public void destroy() {
        if (bitmapCache != null) {
            bitmapCache.clear();
            bitmapCache = null;
        }
    }

    /**
     * POSTs to the event's "/link" path with the mode as a query parameter; onClick always passes
     * 0.
     */
    public Object onLinkStart(int model) {
        JsonModal req = new JsonModal(false);
        req.put("mode", model);
        String uri = LiveUtil.getEid() + "/link?";
        uri = NetA2Mapper.formatUrl(uri, LangUtil.toParams(req.toGeneric()));
        Object thd = main.getMainHttp().reqCode("live",
                new String[]{uri}, new NetReqParam("POST", null), 2);
        return new Object[]{thd};
    }

    /**
     * Codes 0 and 3 count as a successful application. The dialog stays open in pending mode, so
     * the next tv_name click cancels. Code 4 is a refusal, and the dialog closes.
     */
    public void onLinkEnd(int code) {
        isLock = false;
        switch (code) {
            case 0:
            case 3:
                talkMode = 1;
                setDesc("等待连线");
                // The apply-only toggle row is hidden once the application is pending.
                auxi.findViewById(R.id.loadingView).setVisibility(View.GONE);
                tvOperator.setText("取消申请");
                tvOperator.setBackgroundResource(R.drawable.round_button_bg_gray);
                modal.post("1", entry);
                return;
            case 4:
                CommonUtil.toast("主播或管理员已拒绝您的申请");
                modal.post(null, "liveBack");
                return;
        }
        // Every other code is a failure and closes the dialog: 2 means the stream has not started,
        // and anything else gets a generic message.
        switch (code) {
            case 2:
                // 尚未开始
                CommonUtil.toast("尚未开播");
                modal.post(null, "liveBack");
                break;
            default:
                CommonUtil.toast("申请连线失败");
                modal.post(null, "liveBack");
                break;
        }
    }

    // 取消连线
    public Object onCancelLinkStart() {
        // The cancel request is a DELETE on the same path, with no query parameters.
        String uri = LiveUtil.getEid() + "/link";
        Object thd = main.getMainHttp().reqCode("live",
                new String[]{uri}, new NetReqParam("DELETE", null), 2);
        return new Object[]{thd};
    }

    /**
     * Codes 0 and 2 both mean the application is gone: the dialog closes and entry gets "0". On
     * other codes the dialog stays open and, with isLock cleared, the user can retry.
     */
    public void onCancelLinkEnd(int code) {
        isLock = false;
        switch (code) {
            case 0:
            case 2:
                modal.post(null, "liveBack");
                modal.post("0", entry);
                break;
            default:
                CommonUtil.toast("网络好像有问题，请稍后再试");
                break;
        }
    }

    /**
     * Sends the reply to an invitation as a PUT with "status" in the query. The model goes back
     * with the request handle, matching the extra short parameter that onInviteEnd declares.
     */
    public Object onInviteStart(short model) {
        JsonModal req = new JsonModal(false);
        req.put("status", model);
        String uri = LiveUtil.getEid() + "/link?";
        uri = NetA2Mapper.formatUrl(uri, LangUtil.toParams(req.toGeneric()));
        Object thd = main.getMainHttp().reqCode("live",
                new String[]{uri}, new NetReqBody("PUT", null), 2);
        return new Object[]{thd, model};
    }

    /**
     * Model 1 (accept): code 0 just closes. Codes 2 and 3 mean the invitation expired, so entry
     * gets "0". Other codes only show a toast. Model 2 (decline) runs whatever the code. Any other
     * model does nothing beyond unlocking.
     */
    public void onInviteEnd(int code, short model) {
        isLock = false;
        String reply = "0";
        switch (model) {
            case 1:
                switch (code) {
                    case 0:
                        modal.post(null, "liveBack");
                        break;
                    case 2:
                    case 3:
                        modal.post(null, "liveBack");
                        modal.post("0", entry);
                        CommonUtil.toast("邀请已过期");
                        break;
                    default:
                        CommonUtil.toast("网络好像有问题，请稍后再试");
                        break;
                }
                break;
            case 2:
                // The session belongs to the LiveUtil stored as the tag of modal.getFix().
                // Declining drops the stored initiatorName.
                LiveUtil liveUtil = (LiveUtil) modal.getFix().getTag();
                liveUtil.getSession().remove("initiatorName");
                modal.post(null, "liveBack");
                int linkFlag = liveUtil.getSession().optInt("linkFlag");
                // linkFlag 1 keeps reply "0"; any other value, including a missing one, sends
                // "-1".
                switch (linkFlag) {
                    case 1:
                        break;
                    default:
                        reply = "-1";
                        break;
                }
                modal.post(reply, entry);
                break;
        }
    }

    public void onClick(View view) {
        // Toggles locally: a null tag becomes 1 with switch_off, and 1 becomes null with
        // switch_on. isLock is never touched.
        if (view.getId() == R.id.iv_link_close) {
            if (view.getTag() == null) {
                view.setTag(1);
                ((ImageView)view).setImageResource(R.drawable.switch_off);
            } else {
                view.setTag(null);
                ((ImageView)view).setImageResource(R.drawable.switch_on);
            }
            return;
        }

        if (view.getId() == R.id.tv_name) {
            if (isLock) return;
            isLock = true;
            // Only modes 0 and 1 push a task. In any other mode the lock is released at once,
            // because no end method will run to clear it.
            if (talkMode == 0) {
                TaskSafeRef tref = new TaskSafeRef(this,
                        "onLinkStart", new Class[]{int.class}, new Object[] {0},
                        "onLinkEnd", new Class[]{int.class});
                TaskDispatcher.push(tref);
            } else if (talkMode == 1) {
                TaskSafeRef tref = new TaskSafeRef(this,
                        "onCancelLinkStart", null, null,
                        "onCancelLinkEnd", new Class[]{int.class});
                TaskDispatcher.push(tref);
            } else {
                isLock = false;
            }
        } else if (view.getId() == R.id.tv_comment) {
            if (isLock) return;
            isLock = true;
            TaskSafeRef tref = new TaskSafeRef(this,
                    "onInviteStart", new Class[]{short.class},  new Object[] {(short)1},
                    "onInviteEnd", new Class[]{int.class, short.class});
            TaskDispatcher.push(tref);
        } else if (view.getId() == R.id.tv_book_detail) {
            if (isLock) return;
            isLock = true;
            TaskSafeRef tref = new TaskSafeRef(this,
                    "onInviteStart", new Class[]{short.class}, new Object[] {(short)2},
                    "onInviteEnd", new Class[]{int.class, short.class});
            TaskDispatcher.push(tref);
        } else {
            // Any other click, including the background that auxi routes here, closes the dialog.
            modal.post(null, "liveBack");
        }
    }
}
