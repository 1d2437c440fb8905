/*
 * Shows the organisations the user has joined and lets them switch the current one. When the page
 * reports "loaded", it requests user info, and onLoadInfo fills the adapter and marks the entry
 * whose id equals orgId. Tapping an entry asks for confirmation and then sends the chosen id,
 * after which onChanged posts a changeOrg call to the activity and closes the page. The shared
 * fields mDepInfo and isLock hold the chosen entry and block new taps between the request and its
 * reply. The overflow menu opens either the applications page or the join page.
 */
package com.elleno.onetalk.view;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.view.AuxiDepEditPage.DepInfo;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import org.json.JSONObject;

import java.util.List;

/** 单位选择页面 */
@SuppressWarnings("WeakerAccess")
public class AuxiDepReadPage implements AuxiPort, AuxiPost, BaseQuickAdapter.OnItemClickListener {
    private CoreModal modal; // 框架操作相关
    private CoreActivity main; // 组件所属 Activity
    private FixCoreView core; // 当前页内容

    private TextView mTipsTv;
    private DepAdapter mDepAdapter;

    private DepInfo mDepInfo; // 当前选择的组织
    /**
     * Set when a switch request is sent and cleared in onChanged, so taps are ignored while a
     * request is pending.
     */
    private boolean isLock;

    private AlertDialog.Builder confirmBuilder; // 切换单位确认弹窗

    @Override
    public View onLoad(Object handle, int pWidth, int pHeight, JsonModal attr) {
        modal = new CoreModal(handle);
        main = modal.getMain();

        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_dep_read_page);
        core.setAgency(this);
        initView();
        return core;
    }

    private void initView() {
        RecyclerView rv_list = (RecyclerView) core.findViewById(R.id.rv_list);
        mDepAdapter = new DepAdapter();
        mDepAdapter.setOnItemClickListener(this);

        // The adapter shows this view when it has no items, and onLoadInfo replaces its hint text
        // when no organisations come back.
        View emptyView = modal.getScaledLayout(R.layout.view_empty_list);
        mTipsTv = (TextView) emptyView.findViewById(R.id.tv_hint);
        mDepAdapter.setEmptyView(emptyView);
        rv_list.setAdapter(mDepAdapter);
        // With item animations off, the check mark moves without a change animation when
        // setCheckedPos refreshes two rows.
        rv_list.setItemAnimator(null);
        rv_list.addItemDecoration(new ItemDividerDecoration(main, 1));
    }

    @SuppressWarnings("ConstantConditions")
    public void onLoadInfo(Object result) {
        List<DepInfo> list = null;
        if (result instanceof JsonModal) {
            JsonModal modal = (JsonModal) result;
            // Each asModal that succeeds is matched by a pop, so once both blocks are done the
            // orgId lookup reads the same level that holds "attrs".
            if (modal.asModal("attrs") != null) {
                if (modal.asModal("myOrgs") != null) {
                    list = modal.toList(DepInfo.class);
                    mDepAdapter.setNewData(list);
                    modal.pop();
                }
                modal.pop();
            }
            String orgId = modal.optString("orgId"); // 当前加入的公司
            if (list != null) {
                // With no orgId there is nothing to mark, and the method returns before the
                // empty-list check.
                if (orgId == null) return;
                int len = list.size();
                // For example, ids [a, b, c] with orgId b marks position 1, and with no match the
                // checked position stays as it was.
                for (int i = 0; i < len; i++) {
                    if (TextUtils.equals(orgId, list.get(i).getId())) {
                        mDepAdapter.setCheckedPos(i);
                        break;
                    }
                }
            }
            // This is also reached when the result lacked "attrs" or "myOrgs"; the data is cleared
            // so the empty view shows the join hint.
            if (list == null || list.size() == 0) {
                mDepAdapter.setNewData(null);
                mTipsTv.setText("您还没有加入单位\n点击右上角可申请加入单位~~");
            }
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onItemClick(final BaseQuickAdapter adapter, View view, final int position) {
        // While a switch is pending, taps are dropped.
        if (isLock) return;
        mDepInfo = (DepInfo) adapter.getItem(position);
        // 确认是否切换当前单位
        if (confirmBuilder == null) {
            confirmBuilder = AssistUtil.buildDialog(main);
            confirmBuilder.setTitle("");
        }
        String msg = "设置\"" + mDepInfo.getTitle() + "\"为当前单位?";
        confirmBuilder.setMessage(msg);
        confirmBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        confirmBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mDepInfo == null) return;
                // Confirming the organisation that is already current only closes the page and
                // sends no request.
                if (position == mDepAdapter.checkedPos) { // 相同无需切换
                    main.finish();
                    return;
                }
                isLock = true;
                JsonModal args = new JsonModal(false);
                args.put("orgId", mDepInfo.getId());
                // The task string names onChanged, the handler below, and the request carries only
                // orgId.
                AjwxUtil.runAjwxTask(modal.getWeb(), "onChanged@user.checkApps", args, AuxiDepReadPage.this);
            }
        });
        confirmBuilder.show();
    }

    /** 切换单位结果 */
    public void onChanged(Object result) {
        if (result instanceof String) { // 切换成功加载应用组
            // A String result goes unquoted into the first argument of changeOrg, while the id and
            // title pass through JSONObject.quote and become quoted, escaped string literals; for
            // id 7 and title A the call reads changeOrg(<result>,"7","A").
            main.setFreePost(true, String.format("changeOrg(%s,%s,%s)", result,
                    JSONObject.quote(mDepInfo.getId()), JSONObject.quote(mDepInfo.getTitle())), null);
            main.finish();
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
        // Cleared on both success and failure, so the list accepts taps again.
        isLock = false;
    }

    @Override
    public void onMessage(View view, String type, String entry) {
        if (TextUtils.equals(entry, "loaded")) {
            AjwxUtil.runAjwxTask(modal.getWeb(), "onLoadInfo@user.info", null, this);
        } else if (TextUtils.equals(entry, "menu")) {
            FixUtil.closeTop(main); // 关闭菜单浮层
            // Types "0" and "1" follow the order of the two entries opened under "more": my
            // applications, then joining an organisation.
            if (TextUtils.equals(type, "0")) {
                FixUtil.openPage(modal.getWeb(), AuxiDepApplyPage.class, "我的申请", null);
            } else if (TextUtils.equals(type, "1")) {
                JsonModal obj = new JsonModal(false);
                obj.put("hideSkip", true);
                FixUtil.openPage(modal.getWeb(), AuxiDepEditPage.class, TaskActivity.class,
                        "个人信息", obj);
            }
        } else if (TextUtils.equals(entry, "more")) {
            FixUtil.openMenu(main, "menu", new String[]{
                    "我的申请", "加入单位"
            });
        }
    }

    private static class DepAdapter extends BaseQuickAdapter<DepInfo, BaseViewHolder> {
        private int checkedPos = -1; // 未找到当前单位时无选中项

        DepAdapter() {
            super(R.layout.item_dep_read);
        }

        @Override
        protected void convert(BaseViewHolder helper, DepInfo item) {
            // The check mark is visible only on the row whose adapter position equals checkedPos.
            helper.setText(R.id.tv_org, item.getTitle())
                    .setVisible(R.id.iv_selected, helper.getAdapterPosition() == checkedPos);
        }

        void setCheckedPos(int checkedPos) {
            int oldPos = this.checkedPos;
            this.checkedPos = checkedPos;
            // Both the new row and the previous row are refreshed so the mark moves; going from 2
            // to 4 rebinds rows 4 and 2.
            notifyItemChanged(checkedPos);
            notifyItemChanged(oldPos);
        }
    }
}
