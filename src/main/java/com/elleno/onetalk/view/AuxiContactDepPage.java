/*
 * Shows the sub-departments of the department given by "orgId" as a draggable list. The user can
 * reorder them by dragging or by pinning an item to the top, and the new order is saved with a
 * remote task. loadPer builds the sorted Item list that feeds ItemAdapter. Any drag or pin first
 * calls showOrderPanel, which snapshots the current order into mCache; onClick then either sends
 * the adapter's uid list (OK) or restores that snapshot (cancel). Tapping a row opens
 * AuxiContactMgrDepPage for it, and onMessage reacts to posted commands by reloading the list or
 * asking the parent page to refresh.
 */
package com.elleno.onetalk.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.util.OrgUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The page is its own drag, click and child-click listener and its own comparator, so all of these
 * share the fields below.
 */
public class AuxiContactDepPage implements AuxiPort, AuxiPost, OnItemDragListener,
        BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemChildClickListener, View.OnClickListener, Comparator<AuxiContactDepPage.Item> {
    private CoreActivity main;
    private AuxiModal modal;
    private AuxiLinear mRoot;
    private ItemAdapter mAdapter;
    /**
     * Copy of the list order taken when the order panel opens. Cancel restores it, and a sent save
     * nulls it so the shared close path keeps the new order.
     */
    private List<Item> mCache;
    private View mOrderPanel;
    /**
     * Set while a reorder request is pending and cleared in onRearrange whatever the result, so
     * only one reorder is in flight at a time.
     */
    private boolean isLock;
    private String orgId;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        this.modal = new AuxiModal(handle);
        this.main = this.modal.getMain();
        this.mRoot = (AuxiLinear) this.modal.getScaledLayout(R.layout.auxi_contact_page);
        this.mRoot.setAgency(this);

        // Every sibling in the add-department view's parent is removed, leaving that view as the
        // container's only child.
        final View addDepView = mRoot.findViewById(R.id.contact_add_dep);
        ViewGroup parent = (ViewGroup) addDepView.getParent();
        parent.removeAllViews();
        parent.addView(addDepView);
        addDepView.setOnClickListener(this);

        RecyclerView contactListView = (RecyclerView) mRoot.findViewById(R.id.contact_list);
        contactListView.setLayoutManager(new LinearLayoutManager(main));

        this.orgId = data.optString("orgId");
        this.mAdapter = new ItemAdapter(loadPer(this.orgId));

        ItemDragAndSwipeCallback callback = new ItemDragAndSwipeCallback(this.mAdapter);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(contactListView);
        // With the last argument false, a touch on the iv_drag handle starts a drag rather than a
        // long press on the row.
        this.mAdapter.enableDragItem(helper, R.id.iv_drag, false);
        this.mAdapter.setOnItemDragListener(this);
        this.mAdapter.setOnItemClickListener(this);
        this.mAdapter.setOnItemChildClickListener(this);

        contactListView.setAdapter(this.mAdapter);
        contactListView.addItemDecoration(new ItemDividerDecoration(this.main, LinearLayoutManager.VERTICAL));

        return this.mRoot;
    }

    static class ItemAdapter extends BaseItemDraggableAdapter<Item, BaseViewHolder> {
        public ItemAdapter(List<Item> data) {
            super(R.layout.item_contact_user, data);
        }
        @Override
        protected void convert(BaseViewHolder item, Item data) {
            item.setText(R.id.tv_name, data.name)
                .setText(R.id.tv_description, data.desc)
                .setGone(R.id.tv_description, !TextUtils.isEmpty(data.desc))
                .setImageResource(R.id.iv_avatar, R.drawable.contact_org)
            ;
            // Pin-icon clicks are routed to onItemChildClick.
            item.addOnClickListener(R.id.iv_stick);
        }
        /**
         * Joins each item's uid in the current display order with commas, e.g. items with uids a,
         * b, c give "a,b,c". This string is the new order sent to the server.
         */
        String getUids() {
            int n = this.getItemCount();
            String[] items = new String[this.getItemCount()];
            for(int i = 0; i < n; ++i) {
                items[i] = this.getItem(i).uid;
            }
            return  TextUtils.join(",", items);
        }
        /**
         * Moves the item at pos to index 0 rather than swapping it, e.g. A,B,C,D with pos 2
         * becomes C,A,B,D. A pos of 0 or below is a no-op.
         */
        void swapToTop(int pos) {
            if(pos > 0) {
                Item data = this.mData.remove(pos);
                this.mData.add(0, data);
                this.notifyItemMoved(pos, 0);
            }
        }
    }
    /**
     * Reads the child departments of deptId into Items and sorts them with compare. Returns an
     * empty list when there is no "org" data.
     */
    private List<Item> loadPer(String deptId) {
        List<Item> list = new ArrayList<Item>();
        CoreInfo setting = this.main.getSetting();
        JsonModal data = OrgUtil.getContacts(this.main, setting, deptId, false);
        if(data != null && data.asModal("org") != null) {
            for (int i = 0, s = data.length(); i < s; ++i) {
                // Each ofModal(i) selects row i and is matched by the pop at the end of the loop
                // body.
                data.ofModal(i);
                Item item = new Item();
                item.name = data.optString("org_title");
                // A missing show_order becomes -1, which compare places after any ordered item.
                item.show_order = data.optInt("show_order", -1);
                item.uid = data.optString("org_id");

                item.cns = item.name;

                // The member summary is built only for uids that OrgUtil.isOnline rejects;
                // otherwise desc stays null. For example, org_count 3 and per_count 5 give
                // "3个子部门，5位成员", org_count 0 and per_count 5 give "5位成员", and both zero give an
                // empty string.
                if (!OrgUtil.isOnline(setting, item.uid)) {
                    StringBuilder builder = new StringBuilder();
                    if (data.optInt("org_count") > 0) {
                        builder.append(data.optString("org_count"));
                        builder.append("个子部门");
                        if (data.optInt("per_count") > 0) {
                            builder.append("，");
                            builder.append(data.optString("per_count"));
                            builder.append("位成员");
                        }
                    } else if (data.optInt("per_count") > 0) {
                        builder.append(data.optString("per_count"));
                        builder.append("位成员");
                    }
                    item.desc = builder.toString();
                }
                list.add(item);
                data.pop();
            }
            data.pop();
            data.pop();
        }
        // Sorting is skipped for lists with fewer than two items.
        if(list.size() > 1) Collections.sort(list, this);
        return  list;
    }
    static class Item {
        String name;
        String cns;
        String desc;
        String uid;
        int show_order;
    }
    @Override
    public int compare(Item a, Item b) {
        if(a.show_order > 0 || b.show_order > 0) {
            if (a.show_order == -1) return  1;
            if (b.show_order == -1) return -1;
            if (b.show_order != a.show_order)
                return a.show_order - b.show_order;
        }
        if(a.cns == null) return  1;
        if(b.cns == null) return -1;
        return a.cns.compareTo(b.cns);
    }
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Row taps are ignored while the order panel is open.
        if(this.mOrderPanel != null && this.mOrderPanel.getVisibility() == View.VISIBLE) return;
        Item item = this.mAdapter.getItem(position);
        JsonModal task = new JsonModal(false);
        // Opens AuxiContactMgrDepPage as a child page for this department. Its title bar's
        // "onClickHead" entry is what that page's onMessage treats as save.
        task.put("key", AuxiContactMgrDepPage.class.getSimpleName());
        task.put("intent", "AuxiActivity");
        task.push("extra", false);
        task.put("orgId", item.uid);
        task.put("child", true);
        task.push("head", false);
        task.put("key", "AuxiTitleBarT5");
        task.put("entry", "onClickHead");
        task.put("text", this.main.getString(R.string.contact_mgr_dep));
        task.pop();
        task.pop();
        AjwxUtil.runAjwxTask(this.modal.getParent(), "open", task, null);
    }
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Position 0 is already at the top, so pinning it does nothing and the panel stays closed.
        if(position == 0) return; // 第一个无法固定
        // The panel is shown before the move so that mCache captures the order as it was before
        // the move.
        this.showOrderPanel();
        this.mAdapter.swapToTop(position);
    }
    @Override
    public void onItemDragStart(RecyclerView.ViewHolder vh, int pos) {
        // As with pinning, the snapshot is taken at drag start, before any item moves.
        this.showOrderPanel();
    }
    @Override
    public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {
    }
    @Override
    public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
    }

    private void showOrderPanel() {
        // A ViewStub can be inflated only once, so the panel is inflated and wired on first use
        // and reused after that.
        if(this.mOrderPanel == null) {
            ViewStub vs_contact_op = (ViewStub) this.mRoot.findViewById(R.id.vs_contact_op);
            vs_contact_op.inflate();
            this.mOrderPanel = this.mRoot.findViewById(R.id.ll_order);
            this.mOrderPanel.findViewById(R.id.contact_order_ok).setOnClickListener(this);
            this.mOrderPanel.findViewById(R.id.contact_order_cancel).setOnClickListener(this);
        } else if(this.mOrderPanel.getVisibility() == View.VISIBLE) return;
        this.mOrderPanel.setVisibility(View.VISIBLE);
        View view = this.mRoot.findViewById(R.id.ll_bottom_op);
        view.setVisibility(View.GONE);

        this.mCache = new ArrayList<Item>(this.mAdapter.getData());
    }
    /**
     * Opens the page class cls for the current department, using resId as its title.
     */
    private void open(Class<?> cls, int resId) {
        JsonModal task = new JsonModal(false);
        task.put("key", cls.getSimpleName());
        task.put("intent", "AuxiActivity");
        task.push("extra", false);
        task.put("orgId", this.orgId);
        task.push("head", false);
        task.put("key", "AuxiTitleBarT1");
        task.put("text", this.main.getString(resId));
        task.pop();
        task.pop();
        AjwxUtil.runAjwxTask(this.modal.getParent(), "open", task, null);
    }

    /**
     * Reloads the list from the contact data and asks the parent page for an argument-free
     * refresh.
     */
    private void sync() {
        this.mAdapter.setNewData(this.loadPer(this.orgId));
        this.updateTopList(null);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.contact_add_dep:
                this.open(AuxiContactAddDepPage.class, R.string.contact_add_dep);
                break;
            case R.id.contact_order_ok:
                // When the save is skipped (one already pending, or the list is empty), mCache
                // survives and the fall-through restores the old order.
                if(!this.isLock && this.mAdapter.getItemCount() > 0) {
                    this.isLock = true;
                    // Clearing the snapshot before falling through keeps the edited order on
                    // screen.
                    this.mCache = null;

                    JsonModal body = new JsonModal(false);
                    body.put("deptId", this.orgId);
                    body.put("deptIds", this.mAdapter.getUids());
                    AjwxUtil.runAjwxTask(this.main, "onRearrange@contact.corpDepOrder", body, this);
                }
                // falls through: the order panel is closed in both cases
            case R.id.contact_order_cancel:
                this.mOrderPanel.setVisibility(View.GONE);
                View view = this.mRoot.findViewById(R.id.ll_bottom_op);
                view.setVisibility(View.VISIBLE);
                if(this.mCache != null) {
                    this.mAdapter.setNewData(this.mCache);
                    this.mCache = null;
                }
                break;
        }
    }
    //-------------------------- 同步数据 --------------------------------
    @Override
    public void onMessage(View view, String message, String command) {
        // "sync_contact" carries a new department name or null. "sync_contact_refresh" reloads
        // this list, and "delete_dep" closes the page.
        if(TextUtils.equals(command, "sync_contact")) {
            if(message != null) {
                this.main.baseLayout.postToBehind(message, null);
                this.updateTopList(message);
            }
            // A non-null name was already passed on above, so only a null message triggers the
            // argument-free refresh.
            this.syncContact(message == null);
        } else if(TextUtils.equals(command, "sync_contact_refresh")) {
            this.sync();
        } else if(TextUtils.equals(command, "delete_dep")) {
            this.deleteContact();
        }
    }
    private void updateTopList(String message) {
        // Without the parent page's layout there is nowhere to post, so the call does nothing.
        if(this.main.baseLayout == null
                || this.main.parent == null
                || this.main.parent.baseLayout == null)
            return;
        if(message == null) {
            this.main.parent.baseLayout.postToFront("onUpdateContact()", null);
        } else {
            // escape the value for the single-quoted script literal
            String arg = message.replace("\\", "\\\\").replace("'", "\\'");
            this.main.parent.baseLayout.postToFront("onUpdateContact('" + arg + "')", null);
        }
    }
    private void syncContact(final boolean isCreate) {
        // False does nothing; true asks the parent page for an argument-free refresh.
        if(isCreate) {
            this.updateTopList(null);
        }
    }
    private void deleteContact() {
        // Asks for "onRemoveContact()" to be posted, then closes this page.
        this.main.setFreePost(true, "onRemoveContact()", null);
        this.main.finish();
    }
    /**
     * Result handler for the corpDepOrder task started in onClick. 0 means saved, 1 no permission
     * and 2 department not found; any other code is a failure, and null is a network error.
     */
    public void onRearrange(Object data) {
        if(data != null) {
            switch ((int)data) {
                case 0:
                    CommonUtil.toast("保存成功");
                    this.syncContact(true);
                    break;
                case 1:
                    CommonUtil.toast("没有权限执行该操作");
                    break;
                case 2:
                    CommonUtil.toast("部门不存在");
                    break;
                default:
                    CommonUtil.toast("保存失败");
                    break;
            }
        } else {
            CommonUtil.toast("网络异常，请稍后再试");
        }
        // Unlocked on every path so the user can retry.
        this.isLock = false;
    }
}
