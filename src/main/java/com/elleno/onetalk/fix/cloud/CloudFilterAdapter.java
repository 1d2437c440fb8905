/*
 * Shows cloud folders and files in a list, with each StorageInfo's type picking a layout. Types
 * are folder, generic file, document, image, video or audio. Image rows (type 3) hold only a
 * preview loaded from the CDN and keep their layout's background. Every other row gets a white
 * background, name and date text, and a click on the more button. File rows also show size and
 * sender, formatted by convertStorage.
 */
package com.elleno.onetalk.fix.cloud;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.util.AppUtil;
import com.elleno.view.ButtonColor;

import java.util.List;
import java.util.Locale;

/**
 * 空间文件夹适配器
 */
public class CloudFilterAdapter extends BaseMultiItemQuickAdapter<StorageInfo, BaseViewHolder> {

    /**
     * CDN root with a trailing slash, prefixed to each thumbnail or preview path.
     */
    private String baseUrl;
    private CoreActivity main;

    public CloudFilterAdapter(CoreActivity main, List<StorageInfo> data) {
        super( data);
        this.main = main;
        this.baseUrl = ((CoreInfo) main.getSetting()).getCdnUrl() + "/";

        // Only type 3 has its own layout; the other file types share item_cloud_file and differ in
        // icon and in what convert fills.
        addItemType(0, R.layout.item_cloud_folder);
        addItemType(1, R.layout.item_cloud_file);
        addItemType(2, R.layout.item_cloud_file);
        addItemType(3, R.layout.item_cloud_image);
        addItemType(4, R.layout.item_cloud_file);
        addItemType(5, R.layout.item_cloud_file);
    }

    @Override
    protected void convert(BaseViewHolder helper, StorageInfo item) {
        // 图片条目不设置背景色
        if (item.getItemType() != 3) setBackground(helper.itemView);
        // The view type here and item.getItemType() above give the same value, so the background
        // check and the switch agree on type 3.
        switch (helper.getItemViewType()) {
            // Folder rows show only name, date and icon; they have no size or sender fields.
            case 0:
                helper.setText(R.id.tv_file_name, item.getTitle())
                        .setText(R.id.tv_file_modified, String.format(Locale.getDefault(), "%tY-%<tm-%<td %<tH:%<tM", item.getModified()))
                        .setImageResource(R.id.iv_icon, R.drawable.cloud_folder)
                        .addOnClickListener(R.id.iv_more);
                break;
            case 2:
                helper.setText(R.id.tv_file_name, item.getTitle())
                        .setText(R.id.tv_file_size, convertStorage(item.getSize()))
                        .setText(R.id.tv_file_sender, item.getCreatorName())
                        .setText(R.id.tv_file_modified, String.format(Locale.getDefault(), "%tY-%<tm-%<td %<tH:%<tM", item.getModified()))
                        .setImageResource(R.id.iv_icon, R.drawable.cloud_file_doc)
                        .addOnClickListener(R.id.iv_more);
                break;
            case 4:
                helper.setText(R.id.tv_file_name, item.getTitle())
                        .setText(R.id.tv_file_size, convertStorage(item.getSize()))
                        .setText(R.id.tv_file_sender, item.getCreatorName())
                        .setText(R.id.tv_file_modified, String.format(Locale.getDefault(), "%tY-%<tm-%<td %<tH:%<tM", item.getModified()))
                        .addOnClickListener(R.id.iv_more);
                // Video rows load the "surl" thumbnail when it is not null and fall back to the
                // full url. The video icon serves as both placeholder and error image.
                Glide.with(main)
                        .load(baseUrl + (item.getSurl() == null ? item.getUrl() : item.getSurl()))
                        .centerCrop()
                        .placeholder(R.drawable.cloud_file_video)
                        .error(R.drawable.cloud_file_video)
                        .dontAnimate()
                        .into(((ImageView) helper.getView(R.id.iv_icon)));
                break;
            case 5:
                helper.setText(R.id.tv_file_name, item.getTitle())
                        .setText(R.id.tv_file_size, convertStorage(item.getSize()))
                        .setText(R.id.tv_file_sender, item.getCreatorName())
                        .setText(R.id.tv_file_modified, String.format(Locale.getDefault(), "%tY-%<tm-%<td %<tH:%<tM", item.getModified()))
                        .setImageResource(R.id.iv_icon, R.drawable.cloud_file_audio)
                        .addOnClickListener(R.id.iv_more);
                break;
            case 3:
                // Image previews go into iv_img uncropped, and no text or more-button click is set
                // for them.
                Glide.with(main)
                        .load(baseUrl + (item.getSurl() == null ? item.getUrl() : item.getSurl()))
                        .placeholder(R.drawable.cloud_file_image_preview)
                        .error(R.drawable.cloud_file_image_preview)
                        .dontAnimate()
                        .into((ImageView) helper.getView(R.id.iv_img));
                break;
            case 1:
                helper.setText(R.id.tv_file_name, item.getTitle())
                        .setText(R.id.tv_file_size, convertStorage(item.getSize()))
                        .setText(R.id.tv_file_sender, item.getCreatorName())
                        .setText(R.id.tv_file_modified, String.format(Locale.getDefault(), "%tY-%<tm-%<td %<tH:%<tM", item.getModified()))
                        .setImageResource(R.id.iv_icon, R.drawable.cloud_file)
                        .addOnClickListener(R.id.iv_more);
        }
    }

    /**
     * 设置背景色
     */
    private void setBackground(View v) {
        // Both side paddings are saved before the background swap and restored afterwards, while
        // top and bottom become zero.
        int left = v.getPaddingLeft();
        int right = v.getPaddingRight();
        AppUtil.setBackgroundDrawable(v, new ButtonColor(Color.WHITE));
        v.setPadding(left, 0, right, 0);
    }

    /**
     * 换算大小
     */
    private static String convertStorage(long size){
        // Same conversion as in CloudExplorerAdapter: for example, 5 * 1024 * 1024 * 1024 bytes
        // gives "5.0 GB" and 512 bytes gives "512 B".
        if (size >= 1024*1024*1024){//如果当前Byte的值大于等于1GB
            return String.format(Locale.US, "%.1f GB", (float)size/(1024*1024*1024));
        } else if (size >= 1024*1024){//如果当前Byte的值大于等于1MB
            float value = (float)size/(1024*1024);
            return String.format( value > 100 ? "%.0f MB" : "%.1f MB", value);
        } else if(size >= 1024){//如果当前Byte的值大于等于1KB
            float value = (float)size/1024;
            return String.format( value > 100 ? "%.0f KB" : "%.1f KB", value);
        } else{
            return String.format(Locale.US, "%d B", size);
        }
    }
}
