/*
 * Shows storage entry rows grouped under section headers. convertHead writes the header title.
 * convert gives each item an icon from its entry type, a title and a last-modified time. It also
 * resets each row's background to plain white while keeping its horizontal padding.
 */
package com.elleno.onetalk.fix.cloud;

import android.graphics.Color;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.onetalk.app.R;
import com.elleno.util.AppUtil;
import com.elleno.view.ButtonColor;

import java.util.List;
import java.util.Locale;

/**
 * 空间入口适配器
 */
public class CloudEntryAdapter extends BaseSectionQuickAdapter<EntrySection,BaseViewHolder> {

    public CloudEntryAdapter(int layoutResId, int sectionHeadResId, List<EntrySection> data) {
        super(layoutResId, sectionHeadResId, data);
    }

    @Override
    protected void convertHead(BaseViewHolder helper, EntrySection item) {
        helper.setText(R.id.tv_section, item.header);

    }

    @Override
    protected void convert(BaseViewHolder helper, EntrySection item) {
        // Types 0 to 7 each map to one folder icon. Any other type sets no icon, so a recycled row
        // keeps the previous one.
        switch (item.t.getEntryType()) {
            case 0 :
                helper.setImageResource(R.id.iv_entry, R.drawable.cloud_folder_personal);
                break;
            case 1 :
                helper.setImageResource(R.id.iv_entry, R.drawable.cloud_folder_share);
                break;
            case 2 :
                helper.setImageResource(R.id.iv_entry, R.drawable.cloud_folder_org);
                break;
            case 3 :
                helper.setImageResource(R.id.iv_entry, R.drawable.cloud_folder_doc);
                break;
            case 4 :
                helper.setImageResource(R.id.iv_entry, R.drawable.cloud_folder_image);
                break;
            case 5 :
                helper.setImageResource(R.id.iv_entry, R.drawable.cloud_folder_video);
                break;
            case 6 :
                helper.setImageResource(R.id.iv_entry, R.drawable.cloud_folder_audio);
                break;
            case 7 :
                helper.setImageResource(R.id.iv_entry, R.drawable.cloud_folder_other);
                break;
        }
        // 最后修改时间
        String time;

        // A modified value of 0 means no time is known, so the empty_value string is shown instead
        // of a date.
        if (item.t.getModified() == 0) {
            time = helper.itemView.getResources().getString(R.string.empty_value);
        } else {
            // Each <-flagged conversion reuses the same timestamp argument, producing a
            // "year-month-day hour:minute" text with zero-padded fields.
            time = String.format(Locale.US, "%tY-%<tm-%<td %<tH:%<tM", item.t.getModified());
        }

        helper.setText(R.id.tv_entry_name, item.t.getTitle())
                .setText(R.id.tv_modified, time)
                // 仅类型 0 和 2 显示修改时间
                .setGone(R.id.tv_modified, item.t.getEntryType() == 0
                        || item.t.getEntryType() == 2);
        // 重设背景，保留左侧内边距
        int padding = helper.itemView.getPaddingLeft();
        AppUtil.setBackgroundDrawable(helper.itemView, new ButtonColor(Color.WHITE));
        // Right padding is given the left value and top and bottom are zeroed, so the row keeps
        // the same padding whatever the new background carries.
        helper.itemView.setPadding(padding, 0, padding, 0);
    }
}
