/*
 * Shows the cloud storage home page: a built-in list of entries for personal files, file sharing
 * and five file-type filters. When the page reports "loaded" it asks storage.listEntry for
 * entries, and onUpdateEntry replaces the whole list with the reply. Tapping an entry opens an
 * explorer, share or filter page depending on its entry type, and "search" opens the search page.
 * It runs inside its own FixCoreView, which is returned as the page view.
 */
package com.elleno.onetalk.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.data.CloudEntryInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.cloud.CloudEntryAdapter;
import com.elleno.onetalk.fix.cloud.EntrySection;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.List;

public class AuxiCloudEntryPage implements AuxiPort, AuxiPost,
        BaseQuickAdapter.OnItemClickListener {

    private CoreActivity main;
    private FixCoreView core;
    private CloudEntryAdapter mAdapter;

    @Override
    public View onLoad(Object parent, int width, int height, JsonModal in) {
        AuxiModal auxi = new AuxiModal(parent);
        main = auxi.getMain();
        core = new FixCoreView(main);
        // The new FixCoreView is attached to the host's parent so pages opened from it have
        // somewhere to go back to.
        core.parent = auxi.getParent();
        core.getScaledLayout(R.layout.auxi_cloud_entry_page, core, true);
        core.setAgency(this);
        core.setQuickGestureMode(1);

        initView();

        return core;
    }

    private void initView() {
        RecyclerView rv_entry = (RecyclerView)core.findViewById(R.id.rv_entry);
        rv_entry.addItemDecoration(new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL));
        rv_entry.setNestedScrollingEnabled(false);

        mAdapter = new CloudEntryAdapter(R.layout.item_cloud_entry, R.layout.item_cloud_entry_section,
                new ArrayList<EntrySection>());
        mAdapter.setOnItemClickListener(this);

        // Built-in entries shown until the server reply arrives. The last constructor argument is
        // the entry type that onItemClick switches on.
        mAdapter.addData(new EntrySection(new CloudEntryInfo("我的文件", 0L, 0, null, 0)));
        mAdapter.addData(new EntrySection(new CloudEntryInfo("文件分享", 0L, -1, null, 1)));

        mAdapter.addData(new EntrySection(true, "文件分类"));
        // For the category rows, the fourth argument is read back through getOrgId as the filter
        // category id.
        mAdapter.addData(new EntrySection(new CloudEntryInfo(main.getString(R.string.cloud_filter_doc), 0L, 0, "doc", 3)));
        mAdapter.addData(new EntrySection(new CloudEntryInfo(main.getString(R.string.cloud_filter_image), 0L, 0, "image", 4)));
        mAdapter.addData(new EntrySection(new CloudEntryInfo(main.getString(R.string.cloud_filter_video), 0L, 0, "video", 5)));
        mAdapter.addData(new EntrySection(new CloudEntryInfo(main.getString(R.string.cloud_filter_audio), 0L, 0, "audio", 6)));
        mAdapter.addData(new EntrySection(new CloudEntryInfo(main.getString(R.string.cloud_filter_other), 0L, 0, "other", 7)));

        rv_entry.setAdapter(mAdapter);
    }

    public void onMessage(View page, String value, String entry) {
        if (TextUtils.equals(entry, "loaded")) {
            // The request goes out with no parameters, and the reply arrives in onUpdateEntry.
            AjwxUtil.runAjwxTask(main, "onUpdateEntry@storage.listEntry", null, this);
        } else if (TextUtils.equals(entry, "search")) {
            JsonModal in = new JsonModal(false);
            // Parameters for the search page's title bar; the "search" entry is the one its events
            // are reported under.
            in.put("key", "AuxiTitleBarT9");
            in.put("entry", "search");
            in.put("text", "搜索");

            //打开搜索界面
            FixUtil.openPage(core, AuxiCloudSearchPage.class, in, null);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        EntrySection section = (EntrySection) adapter.getItem(position);
        // Section headers and null items are not selectable.
        if (section == null || section.isHeader) return;

        JsonModal in = new JsonModal(false);

        // Types 0 and 2 open a drive explorer and 1 opens sharing; types 3 to 7 open a category
        // filter, and any other type is ignored.
        switch(section.t.getEntryType()) {
            case 0:
            case 2:
                in.put("driverType", section.t.getDriverType());
                in.put("driverId", section.t.getOrgId());
                in.put("title", section.t.getTitle());
                FixUtil.openPage(core, AuxiCloudExplorerPage.class, TaskActivity.class,
                        section.t.getTitle(), "search", "home_edit3", in);
                break;
            case 1:
                //文件分享
                FixUtil.openPage(core, AuxiCloudSharePage.class, "文件分享", null);
                break;
            case 3://DOC
            case 4://IMAGE
            case 5://VIDEO
            case 6://AUDIO
            case 7://OTHER
                in.put("driverType", section.t.getDriverType());
                in.put("ctype", section.t.getOrgId());//org_id存放文件分类id
                FixUtil.openPage(core, AuxiCloudFilterPage.class, TaskActivity.class,
                        section.t.getTitle(), "search", "home_edit3", in);
                break;
        }
    }

    public void onUpdateEntry(Object out) {
        // setNewData replaces the built-in entries entirely; a null reply keeps what is shown.
        if (out != null) {
            mAdapter.setNewData((List<EntrySection>)out);
        }
    }

}
