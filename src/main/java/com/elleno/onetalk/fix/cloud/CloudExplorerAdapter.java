/*
 * Lists cloud folders and files for browsing. Each StorageInfo's view type picks either a folder
 * layout or a shared file layout with a delete button. convert fills a row from the adapter's
 * flags: in multi-select mode, check boxes replace the more button and left swipe is off.
 * Selection lives in mSelected, which setNewData, setMultiSelect and triggerSelect change. Rows
 * draw their check marks through selectedContains, which matches by id. convertStorage turns byte
 * counts into B, KB, MB or GB text.
 */
package com.elleno.onetalk.fix.cloud;

import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.onetalk.fix.EasySwipeMenuLayout;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 空间文件夹适配器(文件浏览用)
 */
public class CloudExplorerAdapter extends BaseMultiItemQuickAdapter<StorageInfo, BaseViewHolder> {

    /**
     * CDN root with a trailing slash, used as the prefix of every thumbnail path loaded here.
     */
    private String baseUrl;
    private CoreActivity main;

    /**
     * Selected items. triggerSelect adds and removes through the set's own contains, while drawing
     * uses selectedContains, which compares ids.
     */
    private Set<StorageInfo> mSelected; // 被选中的条目
    private boolean isMultiSelect; // 是否为多选模式
    private boolean isAllowFolderChecked = true; // 文件夹是否允许选中
    private boolean isAllowSwipe = false; // 是否允许侧滑

    public CloudExplorerAdapter(CoreActivity main, List<StorageInfo> data) {
        super( data);
        this.main = main;
        this.baseUrl = ((CoreInfo) main.getSetting()).getCdnUrl() + "/";
        this.mSelected = new HashSet<>();

        // Type 0 is a folder. Types 1 to 5 share one file layout and differ only in the icon that
        // convert sets.
        addItemType(0, R.layout.item_cloud_folder_with_delete);
        addItemType(1, R.layout.item_cloud_file_with_delete);
        addItemType(2, R.layout.item_cloud_file_with_delete);
        addItemType(3, R.layout.item_cloud_file_with_delete);
        addItemType(4, R.layout.item_cloud_file_with_delete);
        addItemType(5, R.layout.item_cloud_file_with_delete);
    }

    @Override
    protected void convert(final BaseViewHolder helper, StorageInfo item) {
        switch (helper.getItemViewType()) {
            case 0:
                helper.setText(R.id.tv_file_name, item.getTitle())
                        .setText(R.id.tv_file_modified, String.format(Locale.getDefault(), "%tY-%<tm-%<td %<tH:%<tM", item.getModified()))
                        .setGone(R.id.iv_more, !isMultiSelect)
                        .setGone(R.id.iv_check_box, isMultiSelect && isAllowFolderChecked)
                        .setImageResource(R.id.iv_icon, R.drawable.cloud_folder)
                        .setImageResource(R.id.iv_check_box, selectedContains(item) ? R.drawable.check_on : R.drawable.check_off)
                        .addOnClickListener(R.id.iv_more)
                        .addOnClickListener(R.id.content)
                        .addOnClickListener(R.id.btn_delete)
                        .addOnLongClickListener(R.id.content);
                break;
            case 2:
                helper.setImageResource(R.id.iv_icon, R.drawable.cloud_file_doc);
                break;
            case 4:
                // Video rows load the "surl" thumbnail when it is not null and the full url
                // otherwise. The video icon serves as both placeholder and error image.
                Glide.with(main)
                        .load(baseUrl + (item.getSurl() == null ? item.getUrl() : item.getSurl()))
                        .centerCrop()
                        .placeholder(R.drawable.cloud_file_video)
                        .error(R.drawable.cloud_file_video)
                        .dontAnimate()
                        .into(((ImageView) helper.getView(R.id.iv_icon)));
                break;
            case 5:
                helper.setImageResource(R.id.iv_icon, R.drawable.cloud_file_audio);
                break;
            case 3:
                Glide.with(main)
                        .load(baseUrl + (item.getSurl() == null ? item.getUrl() : item.getSurl()))
                        .centerCrop()
                        .placeholder(R.drawable.cloud_file_image)
                        .error(R.drawable.cloud_file_image)
                        .dontAnimate()
                        .into(((ImageView) helper.getView(R.id.iv_icon)));
                break;
            case 1:
                helper.setImageResource(R.id.iv_icon, R.drawable.cloud_file);
        }
        // 文件夹不需要更新文件大小
        if (helper.getItemViewType() != 0) {
            // File check boxes show in every multi-select mode, while isAllowFolderChecked only
            // affects folder rows.
            helper.setText(R.id.tv_file_name, item.getTitle())
                    .setText(R.id.tv_file_size, convertStorage(item.getSize()))
                    .setText(R.id.tv_file_sender, item.getCreatorName())
                    .setText(R.id.tv_file_modified, String.format(Locale.getDefault(), "%tY-%<tm-%<td %<tH:%<tM", item.getModified()))
                    .setGone(R.id.iv_more, !isMultiSelect)
                    .setGone(R.id.iv_check_box, isMultiSelect)
                    .setImageResource(R.id.iv_check_box, selectedContains(item) ? R.drawable.check_on : R.drawable.check_off)
                    .addOnClickListener(R.id.iv_more)
                    .addOnClickListener(R.id.content)
                    .addOnClickListener(R.id.btn_delete)
                    .addOnLongClickListener(R.id.content);
        }
        // 是否允许侧滑
        ((EasySwipeMenuLayout) helper.itemView).setCanLeftSwipe(isAllowSwipe && !isMultiSelect);
    }

    @Override
    public void setNewData(List<StorageInfo> data) {
        // Any wholesale data replacement drops the previous selection.
        super.setNewData(data);

        mSelected.clear();
    }

    /**
     * 设置数据并保留指定的选中条目
     */
    public void setNewData(List<StorageInfo> data, Set<StorageInfo> selected) {
        // The selection is restored before super.setNewData refreshes the list, so the first rows
        // drawn for the new data already show the kept check marks.
        mSelected.clear();
        mSelected.addAll(selected);

        super.setNewData(data);
    }

    public void setAllowFolderChecked(boolean allowFolderChecked) {
        isAllowFolderChecked = allowFolderChecked;
    }

    /**
     * 允许侧滑
     */
    public void setAllowSwipe(boolean allowSwipe) {
        isAllowSwipe = allowSwipe;
    }

    /**
     * 通过id获取条目
     */
    public StorageInfo getItemById(String id) {
        // A null or empty id returns null without scanning. Otherwise it returns the first item
        // whose id matches, in list order.
        if (TextUtils.isEmpty(id)) return null;
        for (StorageInfo info : getData()) {
            if (TextUtils.equals(id, info.getId())) {
                return info;
            }
        }
        return null;
    }

    /**
     * 设置是否为多选模式
     */
    public void setMultiSelect(boolean multiSelect) {
        // Entering or leaving multi-select clears the selection and redraws every row to update
        // check boxes, more buttons and swipe.
        isMultiSelect = multiSelect;
        // 多选模式清除上次选择
        mSelected.clear();
        notifyDataSetChanged();
    }

    /**
     * 判断item是否被选中
     */
    private boolean selectedContains(StorageInfo target) {
        // Linear scan by id, so an item from a freshly loaded list shows as checked when a kept
        // object has the same id.
        for (StorageInfo info : mSelected) {
            if (TextUtils.equals(info.getId(), target.getId())) return true;
        }
        return false;
    }

    /**
     * 获取所有被选中的条目
     */
    public Set<StorageInfo> getSelected() {
        // Returns the live set itself, so changes made by callers show up the next time rows are
        // bound.
        return mSelected;
    }

    /**
     * 选中/取消选中条目
     *
     * @return 是否被全部取消
     */
    public boolean triggerSelect(StorageInfo target) {
        // With no data this reports "all cleared" and leaves the set untouched.
        if (getData().size() == 0) return true;
        
        // Position of target in the data, used to redraw only that row after the toggle.
        int start = getData().indexOf(target);
        if (mSelected.contains(target)) {
            mSelected.remove(target);
        } else {
            mSelected.add(target);
        }

        // 刷新条目
        notifyItemChanged(start);
        // True when the toggle left nothing selected, for example after deselecting the only
        // selected item.
        return mSelected.size() == 0;
    }

    /**
     * 换算大小
     */
    public static String convertStorage(long size){
        // Example: 1536 bytes gives "1.5 KB", and 150 * 1024 * 1024 bytes gives "150 MB", because
        // values above 100 drop the decimal. The 1024 * 1024 * 1024 threshold still fits in an
        // int.
        if (size >= 1024*1024*1024){//如果当前Byte的值大于等于1GB
            return String.format(Locale.US, "%.1f GB", (float)size/(1024*1024*1024));
        } else if (size >= 1024*1024){//如果当前Byte的值大于等于1MB
            float value = (float)size/(1024*1024);
            // The MB and KB branches format with the default locale, so their decimal separator
            // follows the device, while the GB and B branches use Locale.US.
            return String.format( value > 100 ? "%.0f MB" : "%.1f MB", value);
        } else if(size >= 1024){//如果当前Byte的值大于等于1KB
            float value = (float)size/1024;
            return String.format( value > 100 ? "%.0f KB" : "%.1f KB", value);
        } else{
            // Sizes below 1024, including zero and negative values, are shown as whole bytes.
            return String.format(Locale.US, "%d B", size);
        }
    }
}
