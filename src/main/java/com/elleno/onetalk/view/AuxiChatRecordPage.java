/*
 * Shows a read-only list of chat messages passed in through the page config, and opens each
 * message's content when its bubble is tapped. onLoad builds the list view and adapter from the
 * config's "list" entry, and keeps the chat id so it can be handed on to any pages opened from
 * here. Taps are dispatched by message type in onItemChildClick. Files, videos and images not yet
 * in the local CDN cache are queued for download, and onMessage opens them when a "cdn_download"
 * message comes back. A long press on a text message shows one floating copy button, which is
 * hidden again on the next touch down.
 */
package com.elleno.onetalk.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.StorageEntryShareInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.fix.chat.ChatRecordAdapter;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.BitmapCache;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * AuxiChatRecordPage
 * 聊天记录列表页面
 */
public class AuxiChatRecordPage extends GestureDetector.SimpleOnGestureListener implements AuxiPort, AuxiPost, BaseQuickAdapter.OnItemChildClickListener, CoreFree, View.OnTouchListener {
    private CoreActivity main;
    private FixCoreView core;
    private RecyclerView recyclerView;
    private ChatRecordAdapter adapter;
    /**
     * Created per page and handed to the adapter, so list item images share this cache until
     * destroy clears it.
     */
    private BitmapCache mBitmapCache;
    private GestureDetector gestureDetector;
    /**
     * Lazily created copy button, reused for every long press; only its tag (the text to copy) and
     * its position change.
     */
    private View copyView;
    /**
     * Read from config and passed to the chat, record and nested record pages opened from this
     * list.
     */
    private String chatId;

    /**
     * 界面被加载
     *
     * @param modal  模式信息
     * @param width  宽度
     * @param height 高度
     * @param config 配置信息
     * @return View 页面
     */
    public View onLoad(Object modal, int width, int height, JsonModal config) {
        AuxiModal aux = new AuxiModal(modal);
        mBitmapCache = new BitmapCache();
        main = aux.getMain();
        core = new FixCoreView(main);
        core.setQuickGestureMode(1);
        core.parent = aux.getParent();
        core.setAgency(this);
        WatermarkDrawable.setView(core);
        chatId = config.optString("chat_id");
        // Without a "list" entry no RecyclerView or adapter is built, and so no touch listener is
        // attached either.
        if (config.asModal("list") != null) {
            ChatInfo[] infos = (ChatInfo[]) config.toArray(ChatInfo.class);
            initView(new ArrayList<>(Arrays.asList(infos)));
            config.pop();
        }
        gestureDetector = new GestureDetector(main, this);
        return core;
    }

    private void initView(List<ChatInfo> list) {
        recyclerView = new RecyclerView(main);
        core.addView(recyclerView);
        CoreInfo setting = main.getSetting();
        recyclerView.setLayoutManager(new LinearLayoutManager(main));
        recyclerView.setNestedScrollingEnabled(false);
        ItemDividerDecoration divider = new ItemDividerDecoration(main, 1);
        // Indents the divider by the avatar width plus two horizontal margins, so it starts where
        // the message text column begins rather than at the screen edge.
        divider.setPaddingLeft(
            core.getResources().getDimensionPixelOffset(R.dimen.chat_avatar_side) +
                core.getResources().getDimensionPixelOffset(R.dimen.page_content_margin_horizontal) * 2);
        recyclerView.addItemDecoration(divider);
        adapter = new ChatRecordAdapter(list);
        adapter.setBaseUrl(setting.getCdnUrl() + "/");
        adapter.setBitmapCache(mBitmapCache);
        // Caps inline images at two thirds of the widest bubble, e.g. a 300 px bubble limit gives
        // 200 px.
        adapter.setImageMaxSize(main.getResources().getDimensionPixelSize(R.dimen.chat_max_bubble_width) * 2 / 3);
        adapter.setOnItemChildClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnTouchListener(this);
    }

    @Override
    public void destroy() {
        // Releases the bitmaps shared with the adapter; the adapter still holds the same cache
        // object.
        mBitmapCache.clear();
    }

    /**
     * 页面收到消息
     *
     * @param source 源界面
     * @param data   附带数据
     * @param name   消息名称
     */
    public void onMessage(View source, String data, String name) {
        // Only download results are handled; any other message name is ignored.
        if (TextUtils.equals(name, "cdn_download")) {
            if (TextUtils.isEmpty(data)) {
                core.showTextToast("文件下载失败");
            } else {
                // The data is a local path, optionally followed by a tab and more tab-separated
                // fields: a type, and for images the original URL and size. These match the
                // strings openImage and the video case pass to CdnDownloadTask. For example
                // "p\t1\tu\t2048" gives path "p", type 1, URL "u" and size 2048.
                int pos = data.indexOf("\t");
                if (pos == -1) {
                    openFile(data);
                } else {
                    String[] array = data.substring(pos + 1).split("\t");
                    String path = data.substring(0, pos);
                    int type = Integer.parseInt(array[0]);
                    // Type 1 with extra fields means a thumbnail was fetched, so the viewer also
                    // gets the original's URL and size. Type 10 is a video, and any other type
                    // opens as a plain file.
                    if (type == 1) {
                        if (array.length > 1) {
                            FixUtil.openImage(core, path, array[1], Long.parseLong(array[2]), "matisse");
                        } else {
                            FixUtil.openImage(core, path, null, 0, "matisse");
                        }
                    } else if (type == 10) {
                        openVideo(path);
                    } else {
                        openFile(path);
                    }
                }
            }
        }
    }

    /**
     * item:控件点击事件
     *
     * @param adapter  adapter
     * @param view     view
     * @param position position
     */
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        ChatInfo item = (ChatInfo) adapter.getItem(position);
        if (item == null) return;
        JsonModal extras = item.getExtras();
        // Only taps on the bubble content view are handled; other child views with click listeners
        // do nothing here.
        if (view.getId() == R.id.content) {
            switch (item.getCtype()) {
                case 2:
                case 5:
                    if (extras != null) {
                        String url = extras.optString("url");
                        // openFile returns true whenever the cached file exists, even if no app
                        // could open it, so a download is queued only when nothing is cached yet.
                        if (url != null && !openFile(CdnUploadTask.getCachePath(main, url))) {
                            TaskDispatcher.push(new CdnDownloadTask(main, url));
                            core.showTextToast("文件正在下载");
                        }
                    }
                    break;
                case 1:
                    openImage(item);
                    break;
                case 10:
                    if (extras != null) {
                        String url = extras.optString("url");
                        if (url != null && !openVideo(CdnUploadTask.getCachePath(main, url))) {
                            // Tagging the download with type 10 makes the later "cdn_download"
                            // message route to openVideo instead of openFile.
                            String data = String.valueOf(10);
                            TaskDispatcher.push(new CdnDownloadTask(main, url, data));
                            core.showTextToast("文件正在下载");
                        }
                    }
                    break;
                case 7:
                    if (extras != null) {
                        String newsId = extras.optString("id");
                        // Falls back to the "url" extra when there is no "id".
                        if (newsId == null) newsId = extras.optString("url");
                        FixUtil.openNewsPage(core, newsId, item.getTitle());
                    }
                    break;
                case 8:
                case 14:
                case 15:
                    if (chatId != null) {
                        JsonModal modal = new JsonModal(item);
                        modal.put("chat_id", chatId);
                        // The message is handed to the chat page through shared state under
                        // "display_chat_info". The page itself only receives the chat id and a
                        // display flag.
                        main.setShared("display_chat_info", item.toString());
                        modal = new JsonModal(false);
                        modal.put("chat_id", chatId);
                        modal.put("display", true);
                        // Type 8 gets the task-card title; types 14 and 15 get the image-text
                        // title.
                        String title = (item.getCtype() == 8 ? "任务卡" : "图文") + "消息";
                        FixUtil.openPage(core, AuxiChattingPage.class, title, modal);
                    }
                    break;
                case 6:
                    openCalendar(item);
                    break;
                case 4:
                    openLocation(item);
                    break;
                case 3:
                    openCV(item);
                    break;
                case 12:
                    openRecord(item);
                    break;
                case 11:
                    openCloudShare(item);
                    break;
            }
        }
    }

    /**
     * 触摸事件回调
     *
     * @param v     view
     * @param event event
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any new touch hides an open copy button before the gesture detector sees the event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            removeTextMenu();
        }
        gestureDetector.onTouchEvent(event);
        // Returning false leaves the event to the RecyclerView, so scrolling and item clicks still
        // work while the detector watches for long presses.
        return false;
    }

    /**
     * 长按事件回调
     *
     * @param event event
     */
    @Override
    public void onLongPress(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // x and y are relative to the RecyclerView, because this listener is attached to it. The
        // same values are later used to place the copy button.
        View view = recyclerView.findChildViewUnder(x, y);
        int position = recyclerView.getChildLayoutPosition(view);
        ChatInfo item = adapter.getItem(position);
        if (item == null) return;
        // Only type 0 messages, which carry plain text, offer the copy menu.
        if (item.getCtype() == 0) {
            View content = view.findViewById(R.id.tv_content);
            if (content != null) {
                int[] arr = new int[2];
                content.getLocationOnScreen(arr);
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                // Only the top-left corner of the text view is tested, so any press below and to
                // the right of it opens the menu.
                if (rawX > arr[0] && rawY > arr[1]) {
                    showTextMenu(item.getContent(), (int) x, (int) y);
                }
            }
        }
    }

    private void openLocation(ChatInfo item) {
        JsonModal extras = item.getExtras();
        if (extras != null) {
            // Two key pairs are accepted. If "latitude" is missing or 0, "lat" is used, and "lon"
            // supplies the longitude. With "latitude" present, longitude comes from "longitude".
            double latitude = extras.optDouble("latitude");
            double longitude = 0;
            if (latitude == 0) {
                latitude = extras.optDouble("lat");
                if (latitude == 0) return;
                longitude = extras.optDouble("lon");
            }
            if (longitude == 0) longitude = extras.optDouble("longitude");
            // A zero in either coordinate is treated as missing, and no map is opened.
            if (latitude != 0 && longitude != 0) {
                JsonModal extra = new JsonModal(false);
                extra.put("latitude", latitude);
                extra.put("longitude", longitude);
                extra.put("title", item.getContent());
                FixUtil.openAmap(core, "查看位置", extra);
            }
        }
    }

    private void openCV(ChatInfo item) {
        JsonModal extras = item.getExtras();
        if (extras != null) {
            String uid = extras.optString("uid");
            if (!TextUtils.isEmpty(uid)) {
                FixUtil.openPerson(core, uid, true, true);
            }
        }
    }

    private void openCalendar(ChatInfo item) {
        JsonModal extras = item.getExtras();
        if (extras != null) {
            String eid = extras.optString("eid");
            if (!TextUtils.isEmpty(eid)) {
                JsonModal modal = new JsonModal(false);
                modal.put("eid", eid);
                modal.put("sendChat", true);
                FixUtil.openPage(core, AuxiCalendarPage.class, "日程详情", modal);
            }
        }
    }

    private void openRecord(ChatInfo item) {
        JsonModal modal = new JsonModal(false);
        // Opens this same page class again for a nested record, passing its inner message list on
        // as "list".
        modal.put("list", item.getExtras().opt("list"));
        modal.put("chat_id", chatId);
        FixUtil.openPage(core, AuxiChatRecordPage.class, item.getTitle(), modal);
    }

    private void openCloudShare(ChatInfo item) {
        JsonModal extras = item.getExtras();
        if (extras != null) {
            StorageEntryShareInfo shareInfo = extras.toClass(StorageEntryShareInfo.class);
            // The extraction page receives the share entry through shared state under "share", not
            // through its config.
            main.setShared("share", shareInfo);
            FixUtil.openPage(core, AuxiCloudExtractPage.class, "提取文件", null);
        }
    }

    private boolean openFile(String cachePath) {
        File file = new File(cachePath);
        if (file.exists()) {
            try {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                AppUtil.openBrowser(main, "file://" + file.getAbsolutePath(), type);
            } catch (Exception e) {
                // A failure to open is shown as a toast, and the method still reports the file as
                // handled.
                core.showTextToast("找不到打开此文件的应用");
            }
            return true;
        }
        return false;
    }

    private boolean openVideo(String cachePath) {
        File file = new File(cachePath);
        if (file.exists()) {
            FixUtil.openVideo(core, cachePath, "matisse");
            return true;
        }
        return false;
    }

    private void openImage(ChatInfo item) {
        JsonModal extras = item.getExtras();
        if (extras == null) return;
        String url = extras.optString("url");
        if (url == null) return;
        String sUrl = extras.optString("s_url");
        long size = extras.optLong("size");
        File file = new File(CdnUploadTask.getCachePath(main, url));
        // Tries three steps in order: the cached original, then the cached thumbnail (with the
        // original's URL and size so the viewer can fetch it), and otherwise a download.
        if (file.exists()) {
            FixUtil.openImage(core, file.getAbsolutePath(), null, 0, "matisse");
        } else if (sUrl != null && new File(CdnUploadTask.getCachePath(main, sUrl)).exists()) {
            file = new File(CdnUploadTask.getCachePath(main, sUrl));
            FixUtil.openImage(core, file.getAbsolutePath(), url, size, "matisse");
        } else {
            String data;
            // With no thumbnail URL, the original itself is downloaded with type 1 and no extra
            // fields, so onMessage opens it as a plain image.
            if (sUrl == null) {
                sUrl = url;
                data = String.valueOf(1);
            } else {
                // 先下载缩略图，附带原图地址和大小
                data = String.format(Locale.US, "%d%s%s%s%d", 1, "\t", url, "\t", size);
            }
            TaskDispatcher.push(new CdnDownloadTask(main, sUrl, data));
            core.showTextToast("文件正在下载");
        }
    }

    private void showTextMenu(String content, final int x, final int y) {
        if (copyView == null) {
            TextView textView = new TextView(main);
            textView.setVisibility(View.INVISIBLE);
            textView.setText("复制");
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setTag(content);
            // The bubble bitmap is rotated 270 degrees to serve as the copy button's background.
            Bitmap drawable = BitmapFactory.decodeResource(main.getResources(), R.drawable.chat_bubble_read);
            Matrix matrix = new Matrix();
            matrix.postRotate(270);
            drawable = Bitmap.createBitmap(drawable, 0, 0, drawable.getWidth(), drawable.getHeight(), matrix, true);
            textView.setBackground(new BitmapDrawable(drawable));
            int pad = core.getScaledSize(8);
            // The bottom padding is 1.5 times the others, e.g. 8 scaled units on three sides and
            // 12 at the bottom.
            textView.setPadding(pad, pad, pad, (int) (pad * 1.5D));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null) {
                        AssistUtil.clipboard(main, v.getTag().toString());
                        CommonUtil.toast("复制成功");
                        removeTextMenu();
                    }
                }
            });
            core.addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            copyView = textView;
        }
        // The tag is set again here because the button is reused, so a click always copies the
        // most recently pressed message.
        copyView.setTag(content);
        // Positioning is posted so the button has been measured. Its measured width and height are
        // 0 before the first layout pass.
        copyView.post(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) copyView.getLayoutParams();
                // Centres the button horizontally on the press, e.g. x 100 and width 80 give a
                // left margin of 60. Negative margins are clamped to 0.
                params.leftMargin = x - copyView.getMeasuredWidth() / 2;
                if (params.leftMargin < 0) params.leftMargin = 0;
                // Places the button above the press with a 32-unit scaled gap, e.g. y 200, height
                // 50 and a gap of 32 give a top margin of 118. The value is clamped to 0 near the
                // top.
                params.topMargin = y - copyView.getMeasuredHeight() - core.getScaledSize(32);
                if (params.topMargin < 0) params.topMargin = 0;
                copyView.setLayoutParams(params);
                copyView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void removeTextMenu() {
        if (copyView != null) {
            // The button is only hidden, not removed, so it can be shown again without rebuilding
            // it.
            copyView.setVisibility(View.INVISIBLE);
        }
    }
}
