/*
 * Shows a three-column grid of report reasons; on confirm it closes itself and posts the selected
 * position to a channel named by the caller. onLoad reads the reason list and the entry name from
 * the extras of data and builds the grid with AuxiLiveReportView.ReportAdapter. Item clicks move
 * that adapter's selection.
 */
package com.elleno.onetalk.view.tv;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

import java.util.List;

public class AuxiLiveCommentReportView implements AuxiPort, View.OnClickListener, BaseQuickAdapter.OnItemClickListener {

    private CoreModal modal;
    private List<String> reportList;
    private AuxiLiveReportView.ReportAdapter mAdapter;
    private String entry;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        CoreModal mod = new CoreModal(handle);
        modal = mod;
        // items and entry are read only inside extras; without extras both fields stay null, and
        // the adapter is built from a null list.
        if (data.asModal("extras") != null) {
            if (data.asModal("items") != null) {
                reportList = (List) data.toList(String.class);
                data.pop();
            }
            entry = data.optString("entry");
        }
        View loader = modal.getScaledLayout(R.layout.tv_live_comment_report);
        RecyclerView list = (RecyclerView) loader.findViewById(R.id.rv_comment_report);
        GridLayoutManager gManager = new GridLayoutManager(list.getContext(), 3);
        list.setLayoutManager(gManager);
        int spacing = modal.getScaledSize(8);
        // Eight scaled units of spacing across three columns, with the boolean passed through to
        // GridSpacesItemDecoration.
        list.addItemDecoration(new GridSpacesItemDecoration(spacing, 3, true));
        RecyclerView.ItemAnimator itemAnimator = list.getItemAnimator();
        itemAnimator.setChangeDuration(0);
        mAdapter = new AuxiLiveReportView.ReportAdapter(reportList);
        mAdapter.setOnItemClickListener(this);
        list.setAdapter(mAdapter);
        loader.findViewById(R.id.iv_close).setOnClickListener(this);
        loader.findViewById(R.id.tv_report_confirm).setOnClickListener(this);
        return loader;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_close) {
            modal.post(null, "liveBack");
        } else if (id == R.id.tv_report_confirm) {
            modal.post(null, "liveBack");
            modal.post(String.valueOf(mAdapter.getSelected()), entry);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The cast holds because only the grid's ReportAdapter registers this listener.
        AuxiLiveReportView.ReportAdapter reportAdapter = (AuxiLiveReportView.ReportAdapter) adapter;
        reportAdapter.selectItem(position);
    }
}
