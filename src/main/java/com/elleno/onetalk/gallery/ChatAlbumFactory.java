/*
 * Supplies the Matisse picker and preview with images and videos from one chat's history instead
 * of device media. loadAll fetches messages of ctype 1 and 10 once and caches them, and both
 * loaders receive that same list. checkCache turns a message into a local cache path; for a cached
 * thumbnail it can append size, url (full url) and src (full cache path) as query parameters. The
 * preview callbacks read these back from Item.uri to offer the original image, play videos and
 * save files. Downloads go through TaskDispatcher as pairs of named methods, where the first
 * method's returned array matches the second one's parameters.
 */
package com.elleno.onetalk.gallery;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.view.AuxiZoomPage;
import com.elleno.onetalk.view.WatermarkDrawable;
import com.elleno.social.CommonUtil;
import com.elleno.social.chat.ChatUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.loader.AlbumFactory;
import com.zhihu.matisse.internal.ui.adapter.PreviewPagerAdapter;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 聊天记录中的图片和视频相册
 */
public class ChatAlbumFactory implements AlbumFactory {

    /**
     * The chat being browsed; reset sets it to null, and the download start methods then return
     * null instead of their result array.
     */
    private String chatId;
    private JsonModal list;
    /**
     * Items whose full-size image is being downloaded; onUpdatePreview shows "下载中" for them
     * instead of a clickable label.
     */
    private Set<Item> mDownloadingItems;

    public ChatAlbumFactory(String chatId) {
        this.chatId = chatId;
        mDownloadingItems = new HashSet<>();
    }

    /**
     * The first call queries at most 300 messages of ctype 1 or 10 from 0L for the settings uid of
     * activity 0. Later calls return the cached list until reset clears it.
     */
    private JsonModal loadAll() {
        if (list != null) return list;
        CoreActivity core = CoreActivity.getActivity(0);
        CoreInfo user = core.getSetting();
        // 只取图片和视频消息
        return list = ChatUtil.list(user.getUid(), chatId, 0L, new int[]{
            1, 10}, 300);
    }

    @Override
    public Loader<Cursor> newInstance(Context context) {
        return new ChatAlbumLoader(context, loadAll());
    }

    @Override
    public Loader<Cursor> newInstance(Context context, Album album, boolean capture) {
        return new ChatAlbumMediaLoader(context, album, capture, loadAll());
    }

    // 返回图片的缓存文件，优先返回高清缓存，其次低清缓存
    public static String checkCache(Context core, JsonModal info, int ctype, boolean download) {
        // Tries sources in order. For ctype 1, an existing cache of "url" (full size) is returned
        // as is. Otherwise it uses the "s_url" cache; if it exists and download is true, the
        // result is "<thumb path>?size=2048&url=<url>&src=<url cache path>" when size is 2048.
        // Without download, it returns the plain thumbnail path.
        File cache = null;
        if (ctype == 1) {
            String url = info.optString("url");
            if (LangUtil.hasLength(url)) {
                cache = new File(CdnUploadTask.getCachePath(core, url));
                if (cache.exists()) {
                    return cache.getAbsolutePath();
                }
            }
        }
        String url = info.optString("s_url");
        if (LangUtil.hasLength(url)) {
            cache = new File(CdnUploadTask.getCachePath(core, url));
            if (cache.exists()) {
                if (download) {
                    String full = info.optString("url");
                    String fill = CdnUploadTask.getCachePath(core, full);
                    return String.format(Locale.US,
                        "%s?size=%d&url=%s&src=%s",
                            cache.getAbsolutePath(), info.optInt("size"), full, fill);
                }
                return cache.getAbsolutePath();
            }
        }
        // No cached file was found: returns the last path built even though it does not exist, or
        // "" when neither url nor s_url had a value.
        return cache != null ? cache.getAbsolutePath() : "";
    }

    /**
     * Item on the preview page currently shown, set by onUpdatePreview; save, openVideo and both
     * completion methods compare against it.
     */
    private Item mCurItem;
    @Override
    public void onCreateMatisse(final View matisse) {
    }

    /**
     * Adds overlay controls to the preview's RelativeLayout parent. The ids iv_save and
     * tv_original let onUpdatePreview find the save button and the original-size label later.
     */
    @Override
    public void onCreatePreview(final View preview) {
        Context core = preview.getContext();
        RelativeLayout rela = (RelativeLayout) preview.getParent();
        int margin = core.getResources().getDimensionPixelOffset(R.dimen.page_content_margin_vertical);
        int size = core.getResources().getDimensionPixelOffset(R.dimen.zoom_icon_size);

        // The "more" button is added only when the hosting activity's intent lacks
        // "extra_default_bundle".
        boolean isShared = false;
        if (core instanceof Activity) {
            isShared = ((Activity) core).getIntent().hasExtra("extra_default_bundle");
        }
        if (!isShared) {
            RelativeLayout.LayoutParams prop = new RelativeLayout.LayoutParams(size, size);
            prop.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            prop.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            prop.rightMargin = margin;
            prop.topMargin = margin;

            ImageView more = new ImageView(core);
            more.setImageResource(R.drawable.zoom_more);
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks "chat_matisse" as TRUE on activity 0 before closing the preview.
                    CoreActivity core = CoreActivity.getActivity(0);
                    core.setShared("chat_matisse", Boolean.TRUE);
                    ((Activity) v.getContext()).finish();
                }
            });
            rela.addView(more, prop);
        }
        {
            RelativeLayout.LayoutParams prop = new RelativeLayout.LayoutParams(size, size);
            prop.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            prop.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            prop.leftMargin = margin;
            prop.bottomMargin = margin;

            ImageView back = new ImageView(core);
            back.setImageResource(R.drawable.zoom_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context zoom = v.getContext();
                    if (zoom instanceof Activity) {
                        ((Activity) zoom).finish();
                    }
                }
            });
            rela.addView(back, prop);
        }
        {
            RelativeLayout.LayoutParams prop = new RelativeLayout.LayoutParams(size, size);
            prop.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            prop.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            prop.rightMargin = margin;
            prop.bottomMargin = margin;

            ImageView save = new ImageView(core);
            save.setId(R.id.iv_save);
            save.setImageResource(R.drawable.zoom_save);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
            rela.addView(save, prop);
        }
        {
            // The label starts empty; onUpdatePreview fills it, shows it or hides it for each
            // page.
            RelativeLayout.LayoutParams prop = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            prop.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            prop.addRule(RelativeLayout.CENTER_HORIZONTAL);
            prop.bottomMargin = margin;

            TextView orig = new TextView(core);
            orig.setId(R.id.tv_original);
            orig.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    core.getResources().getDimensionPixelSize(R.dimen.page_content_text_size));
            orig.setTextColor(0xFFFFFFFF);
            AppUtil.setBackgroundDrawable(orig,
                    AppUtil.getResDrawable(core, R.drawable.round_stroke_gray));
            orig.setPadding(margin, margin / 2, margin, margin / 2);
            rela.addView(orig, prop);
        }
        WatermarkDrawable.setView(rela, 1);
    }

    /**
     * Video pages show save and hide the label. Image pages show the label only when the uri has a
     * size parameter, which checkCache adds only for a cached thumbnail with download set. Pages
     * that are neither image nor video leave the controls as they were.
     */
    @Override
    public void onUpdatePreview(final View pager, final Item item) {
        mCurItem = item;
        final View preview = (View) pager.getParent();
        final TextView orig = (TextView) preview.findViewById(R.id.tv_original);
        final ImageView save = (ImageView) preview.findViewById(R.id.iv_save);

        if (mCurItem.isVideo()) {
            save.setVisibility(View.VISIBLE);
            orig.setVisibility(View.INVISIBLE);
        } else if (mCurItem.isImage()) {
            save.setVisibility(View.VISIBLE);
            Uri uri = mCurItem.uri;
            String size = uri.getQueryParameter("size");
            if (size == null) {
                orig.setVisibility(View.INVISIBLE);
            } else {
                orig.setVisibility(View.VISIBLE);
                if (mDownloadingItems.contains(item)) {
                    orig.setText("下载中");
                    orig.setOnClickListener(null);
                } else {
                    String text = pager.getResources().getString(R.string.info_zoom_original);
                    // Size "0" shows only the label text; otherwise the size is appended, e.g.
                    // size=2048 gives text followed by toByteUnit(2048.0) in brackets.
                    if (size.equals("0")) {
                        orig.setText(text);
                    } else {
                        double size2 = Double.valueOf(size);
                        orig.setText(String.format("%s(%s)", text, AssistUtil.toByteUnit(size2)));
                    }
                    orig.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            download(pager);
                        }
                    });
                }
            }
        }
    }

    /**
     * Plays the first "url" query parameter of the item; with none, nothing is played. Both paths
     * return true.
     */
    @Override
    public boolean onPlayVideo(View video, Item item) {
        Uri uri = item.uri;
        List<String> list = uri.getQueryParameters("url");
        if (list == null || list.size() <= 0) {
            return true;
        }
        openVideo((VideoView) video, item, list.get(0));
        return true;
    }

    /**
     * After this, chatId is null, so downloads still in flight return null from their start
     * methods.
     */
    @Override
    public void reset() {
        chatId = null;
        list = null;
        mCurItem = null;
        mDownloadingItems.clear();
        mDownloadingItems = null;
    }

    /**
     * Plays the cached file at once if it exists and the item is still current. Otherwise it
     * queues onDownloadStart/onDownloadEnd and shows a toast that closes when the download
     * returns.
     */
    private void openVideo(VideoView video, Item item, String url) {
        CoreActivity core = CoreActivity.getActivity(-1);
        String path = CdnUploadTask.getCachePath(core, url);
        File file = new File(path);
        if (!file.exists() || !mCurItem.equals(item)) {
            TaskSafeRef task = new TaskSafeRef(this,
                "onDownloadStart", new Class[]{
                    CoreActivity.class, VideoView.class, Item.class, String.class},
                new Object[]{core, video, item, url},
                "onDownloadEnd", new Class[]{
                    VideoView.class, Item.class, File.class});
            TaskDispatcher.push(task);
            CommonUtil.toast("文件正在下载");
        } else {
            video.setVideoPath("file://" + path);
            video.start();
        }
    }

    /**
     * Returns the argument array for onDownloadEnd, or null when the download gave no file or
     * reset has run.
     */
    public Object onDownloadStart(CoreActivity core, VideoView video, Item item, String url) {
        File file = CdnDownloadTask.download(core, url);
        CommonUtil.cancelToast();
        return file != null && chatId != null ? new Object[]{video, item, file} : null;
    }

    /**
     * Starts playback only if the user is still on the same item.
     */
    public void onDownloadEnd(VideoView video, Item item, File file) {
        if (file.exists() && mCurItem.equals(item)) {
            video.setVideoPath("file://" + file.getAbsolutePath());
            video.start();
        }
    }

    // 保存图片或视频
    private void save() {
        // Images are saved from the uri path, which leaves out the query parameters. Videos are
        // saved from the src parameter, the full-size cache path checkCache appended.
        if (mCurItem == null) return;
        // 保存小图时，需要去掉预览参数
        int type = mCurItem.isImage() ? 0 : 1;
        String path;
        if (type == 0) {
            path = mCurItem.uri.getPath();
        } else {
            path = mCurItem.uri.getQueryParameter("src");
        }
        if (path == null) return;

        File fromFile = new File(path);
        // A missing source file gives a toast naming image or video, and nothing is copied.
        if (!fromFile.exists()) {
            String warn = type == 0 ? "图片" : "视频";
            CommonUtil.toast(warn + "无法找到");
            return;
        }
        CoreActivity core = CoreActivity.getActivity(0);
        AuxiZoomPage.copy(core, fromFile, type);
    }

    /**
     * Marks the current item as downloading and turns the label into an unclickable "下载中" before
     * queuing the download.
     */
    private void download(View pager) {
        mDownloadingItems.add(mCurItem);

        View preview = (View) pager.getParent();
        TextView orig = (TextView) preview.findViewById(R.id.tv_original);
        orig.setText("下载中");
        orig.setOnClickListener(null);
        TaskDispatcher.push(new TaskSafeRef(this,
                "onStartDownload", new Class[]{View.class, Item.class}, new Object[]{pager, mCurItem},
                "onCompleteDownload", new Class[]{View.class, Item.class, File.class}));
    }

    /**
     * The file may be null on failure and is still passed on so the completion method can report
     * it; returns null once reset has cleared chatId.
     */
    public Object[] onStartDownload(View pager, Item item) {
        String url = item.uri.getQueryParameter("url");
        CoreActivity core = CoreActivity.getActivity(0);
        File file = CdnDownloadTask.download(core, url);
        return chatId != null ? new Object[]{pager, item, file} : null;
    }

    public void onCompleteDownload(View pager, Item item, File file) {
        View preview = (View) pager.getParent();
        TextView orig = (TextView) preview.findViewById(R.id.tv_original);

        // Success means the file exists and decodes as a bitmap.
        boolean ok = file != null && AssistUtil.decodeBigBitmap(file.getAbsolutePath()) != null;
        // The label is updated only when the shown page has the same uri path as the downloaded
        // item; otherwise the label belongs to another page.
        if (TextUtils.equals(item.uri.getPath(), mCurItem.uri.getPath())) {
            if (file == null) {
                orig.setText("下载失败");
            } else if (!ok) {
                orig.setText("加载失败");
            } else {
                orig.setVisibility(View.GONE);
            }
        }
        ViewPager viewPager = (ViewPager) pager;
        PreviewPagerAdapter adapter = (PreviewPagerAdapter) viewPager.getAdapter();
        // The page is switched to the full-size cache path from src only when the file decoded,
        // and the item leaves the downloading set whether or not the download succeeded.
        if (ok) {
            Item newItem = new Item("file://" + item.uri.getQueryParameter("src"),
                    item.mimeType, item.size, item.duration);
            adapter.updateItem(item, newItem);
        }
        mDownloadingItems.remove(item);
    }

}
