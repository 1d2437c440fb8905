/*
 * Edits an existing news entry: title, creation time, summary, three editable tag lists (location,
 * projects, disaster) and a list of channels to select. A "loaded" message fetches the entry;
 * onLoadNews fills the fields and then fetches topics, and onLoadTopics merges those into the
 * channel grid. A "save" message locks out repeat saves and queues onSaveNews by name. onSaveNews
 * gathers the fields and flagged tags into JSON, sends it as a PUT to notice.entry, and releases
 * the lock. Tags with mode 0 are editable entries, where a trailing unflagged "+" tag acts as the
 * add button; tags with mode 1 are channels whose flag means selected.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.codbking.widget.DatePickDialog;
import com.codbking.widget.OnSureLisener;
import com.codbking.widget.bean.DateType;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AuxiEditNewsPage implements AuxiPort, AuxiPost, View.OnClickListener, BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemChildClickListener {

	private EditableTagAdapter mLocationAdapter;
	private EditableTagAdapter mProjectsAdapter;
	private EditableTagAdapter mDisasterAdapter;
	private ChoiceTagAdapter mChannelsAdapter;

	private EditText mTitle;
	private TextView mCreate;
	private EditText mSummary;
	private FixCoreView core;
	private String mId, mDoctype;
	@Override
	public View onLoad(Object env, int mapW, int mapH, JsonModal param) {
		// The entry id is kept for both loading and saving.
		mId = param.optString("id");
		CoreModal coreModal = new CoreModal(env);
		core = new FixCoreView(coreModal.getMain());
		// The web parent is the target of the load requests sent by loadNews and loadTopic.
		core.parent = coreModal.getWeb();
		NestedScrollView layout = new NestedScrollView(core.main);
		View view = core.getScaledLayout(R.layout.auxi_news_edit_page, layout, true);
		core.addView(view);
		core.setAgency(this);
		initView();
		return core;
	}
	private void initView(){
		mTitle = core.findViewById(R.id.et_title);
		mCreate = core.findViewById(R.id.tv_created);
		mSummary = core.findViewById(R.id.et_summary);
		mLocationAdapter = initEditable(R.id.rv_location);
		mProjectsAdapter = initEditable(R.id.rv_projects);
		mDisasterAdapter = initEditable(R.id.rv_disaster);
		mChannelsAdapter = initChoice(R.id.rv_channels);

		mCreate.setOnClickListener(this);
	}

	/**
	 * Four-column grid; nested scrolling is off so the outer NestedScrollView does the scrolling.
	 * It starts with only the unflagged "+" tag, which opens editTag to add a new entry.
	 */
	private EditableTagAdapter initEditable(int id){
		RecyclerView recyclerView = core.findViewById(id);
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.addItemDecoration(new GridSpacesItemDecoration(
				core.getScaledSize(10), 4, true));
		recyclerView.setLayoutManager(new GridLayoutManager(core.main, 4));

		EditableTagAdapter adapter = new EditableTagAdapter();
		adapter.setOnItemClickListener(this);
		adapter.setOnItemChildClickListener(this);
		adapter.addData(new Tag("+", 0, false));
		recyclerView.setAdapter(adapter);
		return adapter;
	}
	/**
	 * Two-column channel grid, seeded with unselected channels from the settings' pager; if the
	 * pager is missing or empty, the grid stays empty.
	 */
	private ChoiceTagAdapter initChoice(int id){
		RecyclerView recyclerView = core.findViewById(id);
		recyclerView.setNestedScrollingEnabled(false);
		recyclerView.addItemDecoration(new GridSpacesItemDecoration(
				core.getScaledSize(10), 2, true));
		recyclerView.setLayoutManager(new GridLayoutManager(core.main, 2));

		ChoiceTagAdapter adapter = new ChoiceTagAdapter();
		adapter.setOnItemClickListener(this);
		JsonModal pre = ((CoreInfo) core.main.getSetting()).getPager();
		if(pre != null){
			List<Tag> list = wrapTagList(pre, false);
			if (list.size() > 0) adapter.setNewData(list);
		}
		recyclerView.setAdapter(adapter);
		return adapter;
	}
	// 防止重复保存
	private boolean isLock;
	@Override
	public void onMessage(View source, String msg, String entry) {
		if (TextUtils.equals(entry, "loaded")){
			loadNews();
		}else if(TextUtils.equals(entry, "save")){
			saveNews();
		}
	}

	@Override
	public void onClick(View v) {
		editDate();
	}

	@Override
	public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
		// Channel tags (mode 1) toggle their selection; editable tags, including "+", open the
		// edit dialog.
		Tag tag = (Tag) adapter.getItem(position);
		if(tag.mode == 1){
			tag.flag = !tag.flag;
			adapter.notifyItemChanged(position);
		}else{
			editTag(adapter, tag, position);
		}
	}

	@Override
	public void onItemChildClick(BaseQuickAdapter adapter, View v, int position) {
		// Child clicks are registered only for the delete icon in EditableTagAdapter.
		adapter.remove(position);
	}

	private void loadNews(){
		JsonModal args = new JsonModal(false);
		args.put("id", mId);
		// The reply is handled by onLoadNews, which is named in the task string.
		AjwxUtil.runAjwxTask(core.parent, "onLoadNews@notice.entry", args, this);
	}
	private void loadTopic(){
		JsonModal args = new JsonModal(false);
		args.put("from", 0);
		// Requests up to 999 topics from the start; onLoadTopics handles the reply.
		args.put("count", 999);
		AjwxUtil.runAjwxTask(core.parent, "onLoadTopics@notice.topics", args, this);
	}
	private void saveNews(){
		if(isLock) return;
		isLock = true;
		// onSaveNews runs later through the dispatcher, called reflectively by its name.
		TaskDispatcher.push(new TaskReflex(this, "onSaveNews"));
	}
	/// 解析字串数组作为文章地点,专题等
	private void wrapTagList(JsonModal doc, String node, BaseQuickAdapter<Tag, BaseViewHolder> adapter,
							 int mode) {
		if(doc.asModal(node) == null) return;
		int len = doc.length();
		if(len > 0) {
			List<Tag> list = new ArrayList<>();
			for(int i=0; i<len; i++) {
				list.add(new Tag(doc.optString(i), mode,true));
			}
			if(mode == 0){ list.add(new Tag("+", 0, false));}
			adapter.setNewData(list);
		}
		doc.pop();
	}
	/// 加载文章属性结束，开始读取专题属性
	public void onLoadNews(Object any) {
		if (any == null) {
			CommonUtil.toast("网络异常，请稍后再试");
		} else {
			JsonModal doc = (JsonModal)any;
			mDoctype = doc.optString("doctype");
			mTitle.setText(doc.optString("title"));
			String tmp = doc.optString("created"); // yyyy-MM-ddTHH:mm:ssZ
			// Keeps characters 0–9 (date) and 11–18 (time), turning yyyy-MM-ddTHH:mm:ssZ into
			// yyyy-MM-dd HH:mm:ss; a string shorter than 19 characters throws.
			mCreate.setText(tmp.substring(0, 10) + " " + tmp.substring(11, 19));
			// The summary and tag lists are read inside "props"; the pop returns to the root.
			if(doc.asModal("props") != null){
				mSummary.setText(doc.optString("summary"));
				wrapTagList(doc, "location", mLocationAdapter, 0);
				wrapTagList(doc, "tag_projects", mProjectsAdapter, 0);
				wrapTagList(doc, "tag_disaster", mDisasterAdapter, 0);
				wrapTagList(doc, "ch_news", mChannelsAdapter, 1);
				doc.pop();
			}
			// Topics are fetched only after a successful entry load.
			loadTopic();
		}
	}
	/// 解析对象数组作为频道专题，跳过id为RE的项
	private List<Tag> wrapTagList(JsonModal doc, boolean flag) {
		List<Tag> list = new ArrayList<>();
		int len = doc.length();
        for(int i=0; i<len; i++) {
            doc.ofModal(i);
            if(!"RE".equals(doc.opt("id"))) {
                list.add(new Tag(doc.optString("title"), 1, flag));
            }
			doc.pop();
        }
		return list;
	}
	/// 加载专题属性结束，将已有频道合入并保留其选中状态
	public void onLoadTopics(Object any){
		if (any == null) return;
		JsonModal doc = (JsonModal)any;
		if(doc.asModal("topic") == null) return;
		// Tag.equals compares titles, so an existing channel with the same title replaces the
		// fetched one and keeps its selection, and unmatched existing channels are appended. For
		// example, fetched [A,B] with existing [B*,C*] gives [A,B*,C*].
		List<Tag> newsList = wrapTagList(doc, false);
		if(newsList.size() > 0){
			List<Tag> oldList = mChannelsAdapter.getData();
			if(oldList.size() > 0){
				for(int i=0; i<oldList.size(); i++){
					int pos = newsList.indexOf(oldList.get(i));
					if(pos == -1){
						newsList.add(oldList.get(i));
					}else{
						newsList.set(pos, oldList.get(i));
					}
				}
			}
			mChannelsAdapter.setNewData(newsList);
		}
		doc.pop();
	}

	private void editTag(final BaseQuickAdapter<Tag, BaseViewHolder> adapter,
						 final Tag tag, final int position){
		String msg;
		// The dialog message is picked by adapter identity; the location adapter falls through to
		// the else branch.
		if(adapter == mProjectsAdapter){
			msg = core.main.getString(R.string.news_tag_projects);
		}else if(adapter == mDisasterAdapter){
			msg = core.main.getString(R.string.news_tag_disaster);
		}else{
			msg = core.main.getString(R.string.news_location);
		}
		Context wrap = AssistUtil.newCompactTheme(core.main);
		int margin = core.main.getResDimensionPixelSize(R.dimen.page_button_margin_horizontal);
		final EditText et = new EditText(wrap);
		if(tag.flag) et.setText(tag.title);
		AssistUtil.focueEditText(AssistUtil.newCompactBuilder(wrap)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String txt = et.getText().toString();
						if (TextUtils.isEmpty(txt)) return;
						// An existing tag is renamed in place; for "+" a new tag is inserted at
						// its position, which pushes "+" one slot to the right. Empty input is
						// ignored.
						if(tag.flag){
							tag.title = txt;
							adapter.notifyItemChanged(position);
						}else{
							adapter.addData(position, new Tag(txt, 0, true));
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setView(et, margin, 0, margin, 0)
				.create(), et);
	}
	private void editDate(){
		// Uses the displayed time if it parses with the same pattern the picker writes; otherwise
		// it uses the current time.
		String time = mCreate.getText().toString();
		Date date = null;
		if(!TextUtils.isEmpty(time)) {
			try {
				date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time);
			} catch (Exception e) {
				date = null;
			}
		}
		if(date == null){
			date = Calendar.getInstance().getTime();
		}
		showDatePickDialog(date);
	}
	private void showDatePickDialog(Date date){
		DatePickDialog dialog = new DatePickDialog(core.main);
		//设置上下年分限制
		dialog.setYearLimt(5);
		//设置标题
		dialog.setTitle("创建时间");
		//设置类型
		dialog.setType(DateType.TYPE_ALL);
		//设置消息体的显示格式，日期格式
		dialog.setMessageFormat("yyyy-MM-dd HH:mm");
		//设置起始日期
		dialog.setStartDate(date);
		dialog.setOnChangeLisener(null);
		//设置点击确定按钮回调
		dialog.setOnSureLisener(new OnSureLisener() {
			@Override
			public void onSure(Date date) {
				if(date != null){
					// %< reuses the same argument, giving yyyy-MM-dd HH:mm:ss, the format editDate
					// parses and onSaveNews slices.
					String text = String.format(Locale.US, "%tY-%<tm-%<td %<tH:%<tM:%<tS", date);
					mCreate.setText(text);
				}
			}
		}, true);
		dialog.show();
	}
	/**
	 * Writes only flagged tags, so "+" and unselected channels are left out of the array.
	 */
	private void getTagList(JsonModal doc, String node, BaseQuickAdapter<Tag, BaseViewHolder> adapter) {
		doc.push(node, true);
		List<Tag> list = adapter.getData();
		for(int i = 0; i < list.size(); i++) {
			if(list.get(i).flag){
				doc.put(list.get(i).title);
			}
		}
		doc.pop();
	}
	public void onSaveNews(){
		String id = mId;
		// The doctype from the load, if any, is appended as a query to the id.
		if(mDoctype != null) id += "?doctype=" + mDoctype;
		JsonModal doc = new JsonModal(false);
		doc.put("title", mTitle.getText().toString());
		String tmp = mCreate.getText().toString();
		if(tmp.length() > 0){
			// Turns the displayed time back into yyyy-MM-ddTHH:mm:ssZ; an empty field omits
			// "created".
			doc.put("created", tmp.substring(0, 10) + "T" + tmp.substring(11, 19) + "Z");
		} // Z是UTC时间
		doc.put("summary", mSummary.getText().toString());
		getTagList(doc, "location", mLocationAdapter);
		getTagList(doc, "tag_projects", mProjectsAdapter);
		getTagList(doc, "tag_disaster", mDisasterAdapter);
		getTagList(doc, "ch_news", mChannelsAdapter);
		NetReqBody body = new NetReqBody("PUT", doc);
		// A code of 0 counts as success; the toast is skipped if the activity is finishing.
		int code = core.main.getMainHttp().reqCode("notice.entry", new Object[]{id}, body, NetClient.AUXI_TEXT);
		if(!core.main.isFinishing()){
			CommonUtil.toast("新闻修改" + (code == 0 ? "成功" : "失败"));
		}
		isLock = false;
	}
	/**
	 * mode is 0 for editable tags and 1 for channels. flag marks a real entry or a selected
	 * channel. equals matches another Tag or a plain String by title, which indexOf relies on in
	 * onLoadTopics.
	 */
	private static class Tag{
		String title; int mode; boolean flag;
		Tag(String s, int mode, boolean flag){title = s; this.mode = mode; this.flag = flag;}
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof Tag){
				return title.equals(((Tag)obj).title);
			}else if(obj instanceof String){
				return title.equals(obj);
			}
			return false;
		}
	}
	private class EditableTagAdapter extends BaseQuickAdapter<Tag, BaseViewHolder> {
		EditableTagAdapter() {
			super(R.layout.item_topic_selected, null);
		}

		@Override
		protected void convert(BaseViewHolder helper, Tag item) {
			// The delete icon shows only on flagged tags, so the "+" tag shows none; its clicks
			// reach onItemChildClick.
			helper.setText(R.id.tv_title, item.title).setVisible(R.id.iv_delete, item.flag)
			.addOnClickListener(R.id.iv_delete);
		}
	}
	private class ChoiceTagAdapter extends BaseQuickAdapter<Tag, BaseViewHolder> {
		ChoiceTagAdapter() {
			super(R.layout.item_news_tag, null);
		}

		@Override
		protected void convert(BaseViewHolder helper, Tag item) {
			// Background and text color follow the selection flag.
			helper.itemView.setBackgroundResource(item.flag ? R.drawable.news_tag_selected : R.drawable.news_tag_normal);
			helper.setTextColor(R.id.tv_title, core.main.getResColor(item.flag ? R.color.alert_wrap : R.color.page_cell_value_light));
			helper.setText(R.id.tv_title, item.title);
		}
	}
}
