/*
 * Lets the user choose and order topics in two four-column grids: selected topics, reordered by
 * drag and removed in edit mode, and the rest, added with a tap. Loading runs as a chain: the
 * "loaded" message reads the user's list from settings, onLoadUserTopic fills the selected grid
 * and calls loadTopic, and onLoadTopics fills the other grid with each fetched topic not already
 * selected. Adding, removing or leaving edit mode calls saveUserTopic, and onSaveUserTopic writes
 * the selected list back to settings when the server returns zero. Fixed topics cannot be dragged
 * or removed, and a drag does not pass over them.
 */
package com.elleno.onetalk.view;

import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TopicInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AuxiTopicPage implements AuxiPort, AuxiPost, BaseQuickAdapter.OnItemClickListener,
		BaseQuickAdapter.OnItemChildClickListener {
	private FixCoreView core; private CoreModal modal; private CoreActivity main;
	private TextView tvEditMode, tvSelectedHint; private String topic;
	private SelectedTopicAdapter mSelectedTopicAdapter;
	private UnselectedTopicAdapter mUnselectedTopicAdapter;
	/**
	 * isLock is true while a save request is outstanding; needShowToast decides whether a
	 * successful save shows a toast, and only leaving edit mode sets it.
	 */
	private boolean isLock, needShowToast;

	@Override
	public View onLoad(final Object hand, int w, int h, JsonModal data) {
		modal = new CoreModal(hand); main = modal.getMain(); core = new FixCoreView(main);
		topic = data.optString("topic"); LinearLayout root = (LinearLayout)
			core.getScaledLayout(R.layout.auxi_topic_page);
		core.setLinear(root); core.setAgency(this);
		core.getScroll().setFillViewport(true); initView(); return core;
	}

	private void initView(){
		tvEditMode = (TextView) core.findViewById(R.id.tv_edit);
		tvSelectedHint = (TextView) core.findViewById(R.id.tv_selected_hint);
		final RecyclerView rvSelected = (RecyclerView) core.findViewById(R.id.rv_selected);
		RecyclerView rvUnselected = (RecyclerView) core.findViewById(R.id.rv_unselected);
		rvSelected.setNestedScrollingEnabled(false);
		rvSelected.addItemDecoration(new GridSpacesItemDecoration(core.getScaledSize(10), 4, true));
		rvSelected.setLayoutManager(new GridLayoutManager(main, 4));
		mSelectedTopicAdapter = new SelectedTopicAdapter(false);
		// 开启拖拽事件
		ItemDragAndSwipeCallback callback = new ItemDragAndSwipeCallback(mSelectedTopicAdapter) {
			@Override
			public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
				int position = current.getAdapterPosition();
				TopicInfo item = mSelectedTopicAdapter.getItem(position);
				if (item == null) return super.canDropOver(recyclerView, current, target);
				return !item.isFixed();
			}
		};
		final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
		itemTouchHelper.attachToRecyclerView(rvSelected);
		mSelectedTopicAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int pos) {
				// Dragging starts only in edit mode and never for a fixed item; returning false
				// lets a normal long click through.
				if (mSelectedTopicAdapter.isEdit()) {
					TopicInfo item = mSelectedTopicAdapter.getItem(pos);
					if (item != null && !item.isFixed()) {
						itemTouchHelper.startDrag(rvSelected.getChildViewHolder(view));
						return true;
					}
				} return false;
			}
		});
		mSelectedTopicAdapter.setOnItemClickListener(this);
		mSelectedTopicAdapter.setOnItemChildClickListener(this);
		rvSelected.setAdapter(mSelectedTopicAdapter);
		rvUnselected.setNestedScrollingEnabled(false);
		rvUnselected.addItemDecoration(new GridSpacesItemDecoration(core.getScaledSize(10), 4, true));
		rvUnselected.setLayoutManager(new GridLayoutManager(main, 4));
		mUnselectedTopicAdapter = new UnselectedTopicAdapter();
		mUnselectedTopicAdapter.setOnItemClickListener(this);
		rvUnselected.setAdapter(mUnselectedTopicAdapter);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			// setZ exists from API 21; it raises the selected grid above sibling views in drawing
			// order.
			rvSelected.setZ(5);
		} tvEditMode.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Passes the current state and changeMode flips it, so a tap while editing saves
				// and a tap otherwise enters edit mode.
				changeMode(mSelectedTopicAdapter.isEdit());
			}
		});
	}

	private void changeMode(boolean isEdit) {
		isEdit = !isEdit; String editText, hintText;
		if(isEdit) { editText = main.getString(R.string.save);
			hintText = main.getString(R.string.topic_selected_hint_edit);
		} else { editText = main.getString(R.string.edit);
			hintText = main.getString(R.string.topic_selected_hint);
			// Drag reordering calls no save of its own, so the new order is sent here, when edit
			// mode ends.
			needShowToast = true; saveUserTopic();
		} tvEditMode.setText(editText); tvSelectedHint.setText(hintText);
		mSelectedTopicAdapter.changeEditMode(isEdit);
	}

	@Override
	public void onMessage(View child, String data, String msg) {
		if(TextUtils.equals(msg, "loaded")) {
			// The highlighted topic is set before the list loads so the first bind colors it.
			mSelectedTopicAdapter.setTopic(topic); loadUserTopic();
		} else if(TextUtils.equals(msg, "save_topic")) saveUserTopic();
	}

	@Override
	public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
		if(adapter instanceof SelectedTopicAdapter){
			if(!mSelectedTopicAdapter.isEdit()){
				// Outside edit mode, tapping a selected topic stores its position as the active
				// pager and closes the page.
				CoreInfo info = main.getSetting();
				info.setActivePager(position); main.finish(); }
		} else if(adapter instanceof UnselectedTopicAdapter){
			needShowToast = false;
			TopicInfo item = (TopicInfo) adapter.getItem(position);
			// The move between grids happens before saving, so getSelectedIds reads the updated
			// list.
			if(item == null) return; adapter.remove(position);
			mSelectedTopicAdapter.addData(item);
			saveUserTopic(); }
	}

	@Override
	public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
		TopicInfo item = (TopicInfo) adapter.getItem(position); if(item == null) return;
		if(item.isFixed()) return;
		adapter.remove(position);
		// Only the delete icon registered in convert reaches here; the removed topic goes to the
		// front of the unselected grid.
		mUnselectedTopicAdapter.addData(0, item);
		needShowToast = false; saveUserTopic();
	}

	private void loadTopic() {
		// Requests topics from 0 with a count of 999 in a single call.
		JsonModal data = new JsonModal(false); data.put("from", 0); data.put("count", 999);
		AjwxUtil.runAjwxTask(modal.getWeb(), "onLoadTopics@notice.topics", data, this);
	}

	private void loadUserTopic() {
		CoreInfo info = main.getSetting(); JsonModal page = info.getPager();
		if(page == null) page = info.getDefaultPager();
		onLoadUserTopic(page);
	}

	private void saveUserTopic() {
		// While a save is in flight further calls return without sending; onSaveUserTopic clears
		// isLock on every outcome.
		if(isLock) return; isLock = true;
		JsonModal data = new JsonModal(false);
		// Example: selected ids "3","7","12" are sent as "3,7,12", in grid order, which carries
		// the drag order.
		data.put("topicIds", TextUtils.join(",", getSelectedIds()));
		AjwxUtil.runAjwxTask(main, "onSaveUserTopic@user.setTopic", data, this);
	}

	private String[] getSelectedIds() {
		List<TopicInfo> selected = mSelectedTopicAdapter.getData();
		String[] selectedIds = new String[selected.size()];
		for(int i = 0; i < selectedIds.length; i ++){
			selectedIds[i] = selected.get(i).getId();
		} return selectedIds;
	}

	public void onLoadTopics(Object data){
		if(data != null) { JsonModal root = (JsonModal)data;
			// Each ofModal(i) is paired with pop(), and the pop() after the loop pairs with
			// asModal("topic").
			if(root.asModal("topic") != null) {
				List<TopicInfo> topics = new ArrayList<>();
				for(int i = 0, c = root.length(); i < c; i ++) {
					root.ofModal(i);
					topics.add((TopicInfo) root.toClass(TopicInfo.class));
					root.pop();
				} root.pop();
				// drop topics that are already selected
				String[] selectedIds = getSelectedIds();
				for(Iterator<TopicInfo> it = topics.iterator(); it.hasNext();){
					TopicInfo item = it.next(); boolean contains = false;
					for (String id : selectedIds) {
						if (TextUtils.equals(id, item.getId())) { contains = true; break; }
					} if (contains) it.remove();
				}  mUnselectedTopicAdapter.setNewData(topics);
			}
		}
	}

	public void onLoadUserTopic(Object data){
		if(data != null) { JsonModal root = (JsonModal) data;
			List<TopicInfo> topics = new ArrayList<>();
			for(int i = 0, c = root.length(); i < c; i ++) {
				root.ofModal(i);
				topics.add((TopicInfo) root.toClass(TopicInfo.class));
				root.pop();
			} mSelectedTopicAdapter.setNewData(topics); loadTopic();
		} else CommonUtil.toast("网络异常，请稍后再试");
	}

	public void onSaveUserTopic(Object data) {
		// A result of 0 means success; any other count shows the failure toast and leaves settings
		// unchanged.
		if(data != null) { int count = (Integer) data;
			if(count == 0) {
				if(needShowToast) CommonUtil.toast("保存成功");
				CoreInfo info = main.getSetting();
				List<TopicInfo> selected = mSelectedTopicAdapter.getData();
				// The stored list is what loadUserTopic reads next time.
				info.setPager(new JsonModal(selected));
			} else CommonUtil.toast("保存失败");
		} else CommonUtil.toast("网络异常，请稍后再试"); isLock = false;
	}

	private static class UnselectedTopicAdapter extends BaseQuickAdapter<TopicInfo, BaseViewHolder> {
		UnselectedTopicAdapter() { super(R.layout.item_topic_unselected, null); }
		@Override
		protected void convert(BaseViewHolder helper, TopicInfo item) { helper.setText(R.id.tv_title, item.getTitle()); }
	}

	private static class SelectedTopicAdapter extends BaseItemDraggableAdapter<TopicInfo, BaseViewHolder> {
		private boolean isEdit; private String topic;
		SelectedTopicAdapter() { super(R.layout.item_topic_selected, null); }
		SelectedTopicAdapter(boolean isEdit) { super(R.layout.item_topic_selected, null); this.isEdit = isEdit; }
		public boolean isEdit(){ return isEdit; }
		public void setTopic(String topic){ this.topic = topic; }

		public void changeEditMode(boolean isEdit){
			// Rebinding every cell shows or hides the delete icons after a mode change.
			this.isEdit = isEdit; notifyDataSetChanged();
		}

		@Override
		protected void convert(BaseViewHolder helper, TopicInfo item) {
			// The title whose id equals the "topic" value is drawn red; the delete icon shows only
			// in edit mode and never for a fixed item.
			helper.addOnClickListener(R.id.iv_delete).setText(R.id.tv_title, item.getTitle())
					.setTextColor(R.id.tv_title, ContextCompat.getColor(mContext, TextUtils.equals(item.getId(), topic) ? com.elleno.imageeditor.R.color.image_color_red : R.color.page_cell_value))
					.setGone(R.id.iv_delete, isEdit && !item.isFixed());
		}

		@Override
		public void onItemDragMoving(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
			int position = getViewHolderPosition(target);
			// A move whose target is fixed is ignored, so fixed topics keep their places.
			TopicInfo item = getItem(position); if (item != null && item.isFixed()) return;
			super.onItemDragMoving(source, target);
		}
	}
}
