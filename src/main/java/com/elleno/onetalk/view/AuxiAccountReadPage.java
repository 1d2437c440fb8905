/*
 * Shows the user's bound phone accounts in a list. Tapping a row toggles its work-number flag, and
 * the swipe-menu delete button unbinds the account. onLoad only builds the view; the host's
 * "loaded" event triggers loadInfo. Server replies arrive in onLoadInfo, onChange and onUnbind,
 * the names that prefix each AjwxUtil task string. mLock and mPosition are shared between
 * onItemChildClick and those replies: a click records the row and sets the lock, and the reply
 * clears it, so only one change or unbind request is in flight at a time.
 */
package com.elleno.onetalk.view;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.EasySwipeMenuLayout;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.List;

public class AuxiAccountReadPage implements AuxiPort, AuxiPost, BaseQuickAdapter.OnItemChildClickListener {

    /**
     * Result codes of the flag-change request. onChange parses the reply into one of these, and
     * any other value falls to the network-error toast.
     */
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_INVALID = 1;          //无效的用户标识
    private static final int CODE_NOT_BELONG = 2;       //标识不属于该用户

    private CoreModal modal;
    private CoreActivity main;
    private FixCoreView core;
    private TextView mTipsTv;
    private TextView mFootView;
    private AccAdapter mAccAdapter;

    /**
     * Set by onItemChildClick when it sends a request and cleared by the matching reply; clicks
     * that arrive in between are dropped.
     */
    private boolean mLock;
    /**
     * Value read at load from the shared key user_phone, and written back under the same key
     * before the bind page opens.
     */
    private Object userPhone;
    /**
     * Row that the pending request is about; onChange flips this item and onUnbind removes it.
     */
    private int mPosition;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {

        this.modal = new CoreModal(handle);
        this.main = this.modal.getMain();
        this.core = (FixCoreView) this.modal.getScaledLayout(R.layout.auxi_dep_read_page);
        this.core.setAgency(this);
        this.userPhone = this.main.getShared("user_phone", true);

        this.initView();

        return this.core;
    }

    private void initView() {
        RecyclerView rv = (RecyclerView) this.core.findViewById(R.id.rv_list);

        // The footer hint is built once. onLoadInfo attaches it only when there are two or more
        // accounts, and onUnbind detaches it when fewer than two remain.
        this.mFootView = new TextView(this.main);
        this.mFootView.setText("点击可设置/取消工作号码，用于接受任务通知短信，默认第一个为工作号码");
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int mgs = this.core.getScaledSize(8);
        rp.setMargins(mgs, mgs, mgs, mgs);
        this.mFootView.setLayoutParams(rp);
        this.mFootView.setTextColor(ContextCompat.getColor(this.main, R.color.title_edit_hint));

        this.mAccAdapter = new AccAdapter();
        this.mAccAdapter.setOnItemChildClickListener(this);
        View l = this.modal.getScaledLayout(R.layout.view_empty_list);
        this.mTipsTv = (TextView) l.findViewById(R.id.tv_hint);
        this.mAccAdapter.setEmptyView(l);
        rv.setAdapter(this.mAccAdapter);
        // With the animator cleared, notifyItemChanged in onChange redraws the toggled row without
        // a change animation.
        rv.setItemAnimator(null);
        rv.addItemDecoration(new ItemDividerDecoration(this.main, LinearLayoutManager.VERTICAL));
    }

    /**
     * 读取登录账号列表(手机号码)
     * */
    private void loadInfo() {
        // Asks user.party for the accounts of identity type 2; the reply is delivered to
        // onLoadInfo.
        JsonModal data = new JsonModal(false);
        data.put("idt", 2);
        AjwxUtil.runAjwxTask(this.main, "onLoadInfo@user.party", data, this);
    }
    public void onLoadInfo(Object result) {
        if (result instanceof JsonModal) {
            List<AccInfo> accList = null;
            JsonModal map = (JsonModal) result;
            // Rows are parsed only if asModal finds an id node. Otherwise accList stays null and
            // the empty-state hint below is shown.
            JsonModal node = map.asModal("id");
            if (node != null) {
                accList = map.toList(AccInfo.class);
                this.mAccAdapter.setNewData(accList);
                // A single account gets no footer; for example, two accounts attach it.
                if (accList.size() > 1) {
                    this.mAccAdapter.setFooterView(this.mFootView);
                }
                map.pop();
            }
            // Covers both a missing id node and an empty list: clearing the adapter shows its
            // empty view with the bind prompt.
            if (accList == null || accList.isEmpty()) {
                this.mAccAdapter.setNewData(null);
                this.mTipsTv.setText("您还没有绑定手机\n点击右上角可绑定手机~~");
            }
        } else {
            // Any reply that is not a JsonModal is treated as a network failure.
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }

    /**
     * 设置/取消工作号码
     * */
    public void onChange(Object result) {
        // The lock is released before the code is checked, so a failed or malformed reply does not
        // leave clicks blocked.
        this.mLock = false;
        int code;
        try {
            // The reply is turned into text and parsed. For example, "0" flips the flag and "2"
            // shows the not-belong toast; non-numeric text becomes -1 and gets the network toast.
            code = Integer.parseInt(String.valueOf(result));
        } catch (NumberFormatException e) {
            code = -1;
        }
        switch (code) {
            case CODE_SUCCESS: {
                AccInfo info = this.mAccAdapter.getItem(this.mPosition);
                // The local flag is flipped to match what onItemChildClick sent (1 becomes 0, 0
                // becomes 1), so the list is not reloaded.
                if (info.getFlag() == 1) {
                    info.setFlag(0);
                } else {
                    info.setFlag(1);
                }
                this.mAccAdapter.notifyItemChanged(this.mPosition);
                break;
            }
            case CODE_INVALID: {
                CommonUtil.toast("无效的用户标识");
                break;
            }
            case CODE_NOT_BELONG: {
                CommonUtil.toast("标识不属于该用户");
                break;
            }
            default:  {
                CommonUtil.toast("网络好像有问题，请稍后再试");
                break;
            }
        }
    }

    public void onUnbind(Object result) {
        this.mLock = false;
        // Unbind replies are compared as exact strings such as "[0]", unlike the integer parse in
        // onChange.
        if ("[0]".equals(result)) {
            // Removes the stored row. For example, going from two accounts to one drops the
            // footer, matching the more-than-one rule in onLoadInfo.
            this.mAccAdapter.remove(this.mPosition);
            if (this.mAccAdapter.getData().size() < 2) {
                this.mAccAdapter.removeFooterView(this.mFootView);
            }
        } else if ("[1]".equals(result)) {
            this.core.showTextToast("没有绑定该手机");
        } else if ("[2]".equals(result)) {
            this.core.showTextToast("唯一登录账号，不能解绑");
        } else {
            this.core.showTextToast("网络好像有问题，请稍后再试");
        }
    }

    @Override
    public void onMessage(View sender, String message, String event) {
        // The first fetch starts here rather than in onLoad.
        boolean isLoaded = TextUtils.equals(event, "loaded");
        if (isLoaded) {
            this.loadInfo();
            return;
        }
        if (TextUtils.equals(event, "bind")) {
            if (null != this.userPhone) {
                this.main.setShared("user_phone", this.userPhone);
            }
            FixUtil.openWebPage(this.modal.getWeb(), "user-set-phone.html", "绑定手机", null);
            return;
        }
        // A message starting with setPhone counts as a finished binding: it is passed to the
        // parent activity when one exists, and the list is fetched again.
        if (message != null) {
            boolean $isSuccess = message.startsWith("setPhone");
            if ($isSuccess) {
                if (this.main.parent != null) {
                    this.main.parent.setPost(message, event);
                }
                this.loadInfo();
            }
        }
    }
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // While EasySwipeMenuLayout holds a cached view, the click is handled as swipe-menu input.
        // Only the delete button sends an unbind request, the cached menu is reset in every case,
        // and no flag change is sent.
        EasySwipeMenuLayout evl = EasySwipeMenuLayout.getViewCache();
        if (null != evl) {
            if (view.getId() == R.id.btn_delete) {
                if (this.mLock) {
                    return;
                }
                this.mLock = true;
                this.mPosition = position;

                AccInfo info = this.mAccAdapter.getItem(position);
                JsonModal data = new JsonModal(false);
                data.put("idt", 2);
                data.put("id", info.getId());
                AjwxUtil.runAjwxTask(this.modal.getWeb(), "onUnbind@user.unbind", data, this);
            }
            EasySwipeMenuLayout.getViewCache().resetStatus();
            return;
        }
        // A list with one item never sends a flag change.
        if (this.mAccAdapter.getItemCount() == 1) {
            return;
        }
        if (this.mLock) {
            return;
        }
        this.mLock = true;
        this.mPosition = position;

        AccInfo info = this.mAccAdapter.getItem(position);
        JsonModal data = new JsonModal(false);
        data.put("idt", 2);
        data.put("id", info.getId());
        // Sends the opposite of the current flag (for example, 0 sends 1). onChange flips the
        // local copy only after a success code.
        data.put("flag", (info.getFlag() == 0 ? 1 : 0));
        AjwxUtil.runAjwxTask(this.main, "onChange@user.type", data, this);
    }


    /**
     * Shows each account id and shows the check mark only for flag 1. Clicks on the row content
     * and on the delete button both reach onItemChildClick.
     */
    private static class AccAdapter extends BaseQuickAdapter<AccInfo, BaseViewHolder> {
        public AccAdapter () {
            super(R.layout.item_acc_read);
        }
        @Override
        protected void convert(BaseViewHolder helper, AccInfo item) {

            helper.setText(R.id.tv_acc, item.getId());

            if (item.flag == 1) {
                helper.setVisible(R.id.iv_selected, true);
            } else {
                helper.setVisible(R.id.iv_selected, false);
            }
            helper.addOnClickListener(R.id.content);
            helper.addOnClickListener(R.id.btn_delete);
        }
    }

    /**
     * Row model filled by JsonModal.toList from the account reply. This page reads only id and
     * flag.
     */
    public static class AccInfo extends JsonClass {
        private int idt;
        /**标识*/
        private String id;
        private String platform;
        private String nickname;
        private Long time;
        /**1-选为工作号码*/
        private int flag;

        public int getIdt() {
            return idt;
        }
        public void setIdt(int idt) {
            this.idt = idt;
        }
        public String getId() {
            return id;
        }
        public void setId(String id) {
            this.id = id;
        }
        public String getPlatform() {
            return platform;
        }
        public void setPlatform(String platform) {
            this.platform = platform;
        }
        public String getNickname() {
            return nickname;
        }
        public void setNickname(String nickname) {
            this.nickname = nickname;
        }
        public Long getTime() {
            return time;
        }
        public void setTime(Long time) {
            this.time = time;
        }
        public int getFlag() {
            return flag;
        }
        public void setFlag(int flag) {
            this.flag = flag;
        }

    }
}
