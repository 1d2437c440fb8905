/*
 * Shows the members of one organization or department in a draggable list and handles adding and
 * reordering them. loadPer reads members from online data or the local per map, builds Items and
 * sorts them with compare. Tapping a row opens AuxiContactMgrMemPage; dragging a row or tapping
 * its stick icon enters reorder mode, which snapshots the current order into mCache so that cancel
 * can restore it. Confirming sends the uid order; adding members writes options under the shared
 * "select_user" key and opens a selection page, whose result comes back through onMessage. Each
 * request holds isLock until its callback runs, and successful results reload the list through
 * sync.
 */
package com.elleno.onetalk.view;

import android.content.DialogInterface;
import android.graphics.Bitmap;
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
import com.elleno.onetalk.util.BitmapCache;
import com.elleno.onetalk.util.OrgUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AuxiContactPage implements AuxiPort, AuxiPost, CoreFree, OnItemDragListener, BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemChildClickListener, View.OnClickListener,Comparator<AuxiContactPage.Item> {
    @Override
    public void destroy() {
        // Releases the avatar bitmaps that loadPer fetched through this cache.
        cache.clear();
    }
    static class Item {
        /** 头像 */
        Bitmap head;
        /** 姓名 */
        String name;
        /** 描述 */
        String desc;
        /** 自定义顺序 */
        int show_order;
        /**
         * Secondary sort key, compared as a string; null values sort last.
         */
        String cns;

        /**
         * Taken from rel_uid; identifies the member in every request and in the members list
         * passed to the selection pages.
         */
        String uid;
    }

    static class ItemAdapter extends BaseItemDraggableAdapter<Item, BaseViewHolder> {
        public ItemAdapter(List<Item> data) {
            super(R.layout.item_contact_user, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Item item) {
            helper.setText(R.id.tv_name, item.name);
            helper.setText(R.id.tv_description, item.desc);
            if (item.head != null) {
                helper.setImageBitmap(R.id.iv_avatar, item.head);
            } else {
                helper.setImageResource(R.id.iv_avatar, R.drawable.default_avatar_40dp);
            }
            // Taps on the stick icon reach onItemChildClick rather than onItemClick.
            helper.addOnClickListener(R.id.iv_stick);
        }

        /**
         * Joins uids in the current on-screen order, e.g. items a, b, c give "a,b,c"; an empty
         * list gives "".
         */
        String getUids() {
            int count = getItemCount();
            String[] arr = new String[getItemCount()];
            for (int i = 0; i < count; i++) {
                arr[i] = getItem(i).uid;
            }
            return TextUtils.join(",", arr);
        }

        // 显示为置顶
        void swapToTop(int position) {
            // Moves the row to the front rather than swapping, so [A,B,C,D] with position 2
            // becomes [C,A,B,D]; position 0 is left alone.
            if (position > 0) {
                mData.add(0, mData.remove(position));
                notifyItemMoved(position, 0);
            }
        }
    }

    /**
     * Copy of the list taken when reorder mode opens; cancel restores it, and confirm clears it so
     * the new order stays.
     */
    private List<Item>   mCache;
    /**
     * Inflated lazily from a ViewStub the first time reorder mode opens; null until then.
     */
    private View         mOrderPanel;
    private ItemAdapter  mAdapter;
    private AuxiModal    modal;
    private AuxiLinear   mRoot;
    private CoreActivity main;
    private BitmapCache  cache;
    /**
     * Set while an add or reorder request is outstanding; the callbacks clear it.
     */
    private boolean      isLock;
    private String       orgId;

    @Override
    public View onLoad(Object agent, int counter, int maxCount, JsonModal extra) {
        modal = new AuxiModal(agent);
        main = modal.getMain();
        cache = new BitmapCache();

        int xmlId = R.layout.auxi_contact_page;
        mRoot = (AuxiLinear) modal.getScaledLayout(xmlId);
        mRoot.setAgency(this);

        View linkOfAdd = mRoot.findViewById(R.id.contact_add_mem);
        // Clears every sibling of the add link from its container, leaving the add link as its
        // only child.
        ViewGroup holder = (ViewGroup) linkOfAdd.getParent();
        holder.removeAllViews();
        holder.addView(linkOfAdd);
        linkOfAdd.setOnClickListener(this);

        RecyclerView list = (RecyclerView) mRoot.findViewById(R.id.contact_list);
        list.setLayoutManager(new LinearLayoutManager(main));
        orgId = extra.optString("orgId");
        mAdapter = new ItemAdapter(loadPer(orgId));
        ItemDragAndSwipeCallback callback = new ItemDragAndSwipeCallback(mAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(list);
        // Dragging starts from the iv_drag handle, with long-press dragging turned off.
        mAdapter.enableDragItem(touchHelper, R.id.iv_drag, false);
        mAdapter.setOnItemDragListener(this);
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemChildClickListener(this);
        list.setAdapter(mAdapter);
        list.addItemDecoration(new ItemDividerDecoration(main, 1));
        return mRoot;
    }

    private List<Item> loadPer(String orgId) {
        List<Item> items = new ArrayList<>();
        CoreInfo info = main.getSetting();
        JsonModal orgPerList;
        // Online organizations read the "per" entry of their online data; others read the local
        // per map keyed by orgId.
        if (OrgUtil.isOnline(info, orgId)) {
            orgPerList = OrgUtil.getOnline(main, info, orgId).asModal("per");
        } else {
            orgPerList = info.getPerMap().asModal(orgId);
        }
        if (orgPerList != null) {
            int size = orgPerList.length();
            Item item;
            String aka;
            for (int i = 0; i < size; i ++) {
                // ofModal(i) steps into the i-th entry so the opt calls read that entry, and each
                // pop steps back out; the pop after the loop balances the earlier asModal.
                orgPerList.ofModal(i);
                item = new Item();
                aka = orgPerList.optString("alias");
                // Display name is the alias, or the nickname when the alias is empty.
                if (LangUtil.isEmpty(aka)) aka = orgPerList.optString("nickname");
                item.name = aka;
                String orgTitle = orgPerList.optString("org_title");
                // Description is "org title-job title" when both are present, e.g. "Sales-Lead",
                // otherwise whichever one exists, otherwise a fixed placeholder.
                if (LangUtil.hasLength(orgTitle)) {
                    if (orgPerList.exist("job_title")) {
                        item.desc = orgTitle + "-" + orgPerList.opt("job_title");
                    } else {
                        item.desc = orgTitle;
                    }
                } else {
                    String jobTitle = orgPerList.optString("job_title");
                    if (LangUtil.hasLength(jobTitle)) {
                        item.desc = jobTitle;
                    } else {
                        item.desc = "暂时没有职位信息";
                    }
                }
                item.cns = orgPerList.optString("cns");
                item.show_order = orgPerList.optInt("show_order", -1);
                item.uid = orgPerList.optString("rel_uid");
                item.head = cache.getAvatar(item.uid, orgPerList, 0);
                items.add(item);
                orgPerList.pop();
            }
            orgPerList.pop();
        }
        // Sorting is skipped for zero or one item, since there is nothing to order.
        if (items.size() > 1) Collections.sort(items, this);
        return items;
    }

    @Override
    public int compare(Item a, Item b) {
        // When either side has a positive order, -1 sorts after any set order and set orders sort
        // ascending, e.g. 2 before 5; equal orders, or no positive order on either side, fall back
        // to cns.
        if (a.show_order > 0 || b.show_order > 0) {
            if (a.show_order == -1) return 1;
            if (b.show_order == -1) return -1;
            if (b.show_order != a.show_order) return a.show_order - b.show_order;
        }
        if (a.cns == null) return 1;
        if (b.cns == null) return -1;
        return a.cns.compareTo(b.cns);
    }

    @Override
    public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
        // Drag start fires before any move, so the snapshot taken here still holds the order from
        // before the drag.
        showOrderPanel();
    }

    @Override
    public void onItemDragMoving(RecyclerView.ViewHolder source, int from,
                                 RecyclerView.ViewHolder target, int to) {
    }

    @Override
    public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {}

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View v, int pos) {
        // While reorder mode is showing, row taps do not open the member page.
        if (mOrderPanel != null && mOrderPanel.getVisibility() == View.VISIBLE) return;
        Item item = mAdapter.getItem(pos);
        open(AuxiContactMgrMemPage.class, item.name, item.uid);
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View v, int pos) {
        // The first row is already at the top. The panel opens before the move so that mCache
        // keeps the order from before the move.
        if (pos != 0) {
            showOrderPanel();
            mAdapter.swapToTop(pos);
        }
    }

    private void showOrderPanel() {
        if (mOrderPanel == null) {
            ViewStub vsOrder = (ViewStub) mRoot.findViewById(R.id.vs_contact_op);
            vsOrder.inflate();
            mOrderPanel = mRoot.findViewById(R.id.ll_order);
            mOrderPanel.findViewById(R.id.contact_order_ok).setOnClickListener(this);
            mOrderPanel.findViewById(R.id.contact_order_cancel).setOnClickListener(this);
        } else if (mOrderPanel.getVisibility() == View.VISIBLE) {
            return;
        }
        mOrderPanel.setVisibility(View.VISIBLE);
        mRoot.findViewById(R.id.ll_bottom_op).setVisibility(View.GONE);

        // Copies the list into a new ArrayList so that later moves in the adapter do not change
        // the snapshot.
        mCache = new ArrayList<>(mAdapter.getData());
    }

    /**
     * Builds the open request: extra carries orgId, the optional uid and a nested head object
     * whose "onClickHead" entry is the one AuxiContactMgrMemPage.onMessage acts on. push(name,
     * false) opens a nested object and pop closes it.
     */
    private void open(Class<?> cls, String title, String uid) {
        JsonModal json = new JsonModal(false);
        json.put("key", cls.getSimpleName());
        json.put("intent", "AuxiActivity");
        json.push("extra", false);
        json.put("orgId", orgId);
        if (uid != null) json.put("uid", uid);
        json.push("head", false);
        json.put("key", "AuxiTitleBarT5");
        json.put("entry", "onClickHead");
        json.put("text", title);
        json.pop();
        json.pop();
        AjwxUtil.runAjwxTask(modal.getParent(), "open", json, null);
    }

    /**
     * Options go under the shared "select_user" key before the page opens. The chosen result comes
     * back to onMessage as "select_user", and the jump link returns "input_user".
     */
    private void selectUser() {
        JsonModal json = new JsonModal(false);
        json.put("mode", 1);
        json.put("entry", "select_user");  // see onMessage(...)
        List<Item> m = mAdapter.getData();
        if (m.size() > 0) {
            // push with true opens a list, and put with only a value appends each current uid, so
            // the selection page receives the existing members.
            json.push("members", true);
            int i = 0;
            for (int c = m.size(); i < c; i += 1) {
                json.put(m.get(i).uid);
            }
            json.pop();
        }
        json.put("allowMe", true);
        json.put("noJump", "好友不存在，立即<font color=\"#2b95eb\">添加用户</font>");
        json.put("jumpEntry", "input_user");
        main.setShared("select_user", json);
        JsonModal open = new JsonModal(false);
        open.put("url", "select-user-d.html");
        open.put("intent", "AuxiActivity");
        open.push("extra", false);
        open.push("head", false);
        open.put("key", "AuxiTitleBarT1");
        open.put("text", "选择好友");
        open.pop();
        open.pop();
        AjwxUtil.runAjwxTask(modal.getParent(), "open", open, null);
    }

    /**
     * Uses the local org map entry when there is one, otherwise the department record; returns
     * null when neither exists.
     */
    private String getOrgTitle() {
        CoreInfo info = main.getSetting();
        JsonModal orgMap = info.getOrgMap();
        if (orgMap.asModal(orgId) == null) {
            // 本地没有记录时改用部门信息
            orgMap = OrgUtil.getDept(orgId);
            if (orgMap == null) return null;
        }
        String orgTitle = orgMap.optString("org_title");
        orgMap.pop();
        return orgTitle;
    }

    /**
     * Opens the phone-number entry page with the department title, the current member uids and,
     * when given, prefilled text.
     */
    private void inputUser(String text) {
        JsonModal props = new JsonModal(false);
        props.put("entry", "select_user");
        props.put("tip_selected", "用户已在部门");
        props.put("tip_wanted", "添加到部门");
        props.put("org_title", getOrgTitle());
        List<Item> members = mAdapter.getData();
        if (members.size() > 0) {
            props.push("members", true);
            int i = 0;
            for (int c = members.size(); i < c; i += 1) {
                props.put(members.get(i).uid);
            }
            props.pop();
        }
        if (text != null) {
            props.put("text", text);
        }
        main.setShared("select_user", props);
        JsonModal json = new JsonModal(false);
        json.put("url", "select-user-e.html");
        json.put("intent", "AuxiActivity");
        json.push("extra", false);
        json.push("head", false);
        json.put("key", "AuxiTitleBarT8");
        json.put("text", "输入手机号码");
        json.put("entry", "onClickHead");
        json.pop();
        json.pop();
        AjwxUtil.runAjwxTask(modal.getParent(), "open", json, null);
    }

    /**
     * Rebuilds the list from stored data and then asks the parent layout to refresh its contact
     * list.
     */
    private void sync() {
        mAdapter.setNewData(loadPer(orgId));
        updateTopList(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contact_add_mem:
                selectUser();
                break;
            case R.id.contact_order_ok: {
                // When locked or empty, nothing is sent and mCache stays set, so the fall-through
                // below restores the old order just as cancel does.
                if (!isLock && mAdapter.getItemCount() > 0) {
                    isLock = true;
                    // Cleared before the fall-through so the cancel branch keeps the confirmed
                    // order instead of restoring the snapshot.
                    mCache = null;
                    JsonModal json = new JsonModal(false);
                    json.put("orgOrDeptId", orgId);
                    // The order sent to the server is the current adapter order, taken from
                    // getUids.
                    String uids = mAdapter.getUids();
                    json.put("memberUids", uids);
                    AjwxUtil.runAjwxTask(main, "onRearrange@contact.corpMemberOrder", json, this);
                }
            }
            // 继续执行：关闭排序面板
            case R.id.contact_order_cancel:
                mOrderPanel.setVisibility(View.GONE);
                mRoot.findViewById(R.id.ll_bottom_op).setVisibility(View.VISIBLE);
                // Restores the order saved when reorder mode opened, undoing any drags and stick
                // taps.
                if (mCache != null) {
                    mAdapter.setNewData(mCache);
                    mCache = null;
                }
        }
    }

    @Override
    public void onMessage(View view, String payload, String entry) {
        if ("select_user".equals(entry)) {
            // Empty results are ignored and take no lock, so closing the selection page does
            // nothing.
            if (TextUtils.isEmpty(payload)) return;
            if (isLock) return;
            isLock = true;
            // A payload starting with '{' is read as a JSON object and sent to create a new
            // member; any other payload is sent as an existing member's uid.
            if (payload.charAt(0) == '{') {
                JsonModal args = new JsonModal(payload);
                args.put("orgOrDeptId", orgId);
                AjwxUtil.runAjwxTask(main, "onAddMember@contact.corpCreateMember", args, this);
            } else {
                JsonModal args = new JsonModal(false);
                args.put("memberUid", payload);
                args.put("orgOrDeptId", orgId);
                AjwxUtil.runAjwxTask(main, "onAddMember@contact.corpAddMember", args, this);
            }
        } else if ("input_user".equals(entry)) {
            // The phone-input link on the selection page ends up here, and its payload prefills
            // the input page.
            inputUser(payload);
        } else if (TextUtils.equals(entry, "sync_contact_refresh")) {
            sync();
        }
    }

    private void updateTopList(String person) {
        // The call is skipped unless this activity has a base layout and its parent activity has
        // one too.
        if (main.baseLayout == null || main.parent == null
                || main.parent.baseLayout == null) {
            return;
        }
        if (person == null) {
            main.parent.baseLayout.postToFront("onUpdateContact()", null);
        } else {
            // Builds a call string for the parent layout, e.g. person "u1" gives
            // "onUpdateContact('u1')"; null sends the call without an argument.
            String call = "onUpdateContact('" + person + "')";
            main.parent.baseLayout.postToFront(call, null);
        }
    }

    private void syncContact(final boolean reorder) {
        // Only a reorder triggers the parent refresh; the list on screen already shows the saved
        // order.
        if (reorder) {
            updateTopList(null);
        }
    }

    public void onAddMember(Object obj) {
        if (obj == null) {
            CommonUtil.toast("网络异常，请稍后再试");
        } else {
            int status = ((Integer) obj).intValue();
            switch (status) {
                case 0:
                    CommonUtil.toast("添加成功");
                    sync();
                    break;
                case 1:
                    CommonUtil.toast("没有权限执行该操作");
                    break;
                case 2:
                    CommonUtil.toast("部门不存在");
                    break;
                case 3:
                    // Status 3 still reloads the list, because only some of the selected members
                    // already existed.
                    CommonUtil.toast("部分成员已存在");
                    sync();
                    break;
                default:
                    CommonUtil.toast("添加失败");
            }
        }
        // Cleared on every outcome, so the user can add again after a failure.
        isLock = false;
    }

    /**
     * Status 0 refreshes the parent list; on failure the new order stays on screen and is not
     * reloaded.
     */
    public void onRearrange(Object obj) {
        if (obj == null) {
            CommonUtil.toast("网络异常，请稍后再试");
        } else {
            int status = ((Integer) obj).intValue();
            switch (status) {
                case 0:
                    CommonUtil.toast("保存成功");
                    syncContact(true);
                    break;
                case 1:
                    CommonUtil.toast("没有权限执行该操作");
                    break;
                case 2:
                    CommonUtil.toast("部门不存在");
                    break;
                default:
                    CommonUtil.toast("保存失败");
            }
        }
        isLock = false;
    }

    /**
     * Dialog choice 0 opens member selection and 1 opens phone-number input; any other choice does
     * nothing.
     */
    public void onSelectAdd(DialogInterface dialog, int which) {
        if (which == 0) {
            selectUser();
        } else if (which == 1) {
            inputUser(null);
        }
    }
}
