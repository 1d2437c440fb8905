/*
 * Turns a chat message into a quoted-message reference and shows that reference in chat views.
 * getRef packs a ChatInfo into a JsonModal with sender, id, type, text, an optional image URL and
 * the origin object. merge turns that JSON into quoted reply text, and render fills a title,
 * content, icon and image view from it. An image missing from the cache is queued through
 * TaskDispatcher, which names onImageDownload for the download thread and onImageRender for the UI
 * thread. The URL hash stored as the image view's tag links the two steps, so a recycled row is
 * not given another message's image.
 */
package com.elleno.onetalk.fix.chat;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.ImageCacheManager;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;

public class MessageRef {

    /**
     * Image type 1 prefers the "s_url" extra and falls back to "url" when it is empty, while type
     * 10 takes "s_url" even if it is empty; "origin" is added only when non-null.
     */
    public static JsonModal getRef(ChatInfo chatInfo) {
        JsonModal json = new JsonModal(false);
        json.put("from", chatInfo.getFrom_uid());
        json.put("cid", chatInfo.getCid());
        json.put("ctype", chatInfo.getCtype());
        json.put("msg", ChatHandler.getBestContent(new JsonModal(chatInfo)));

        if (chatInfo.getCtype() == 1) {
            JsonModal extra = chatInfo.getExtras();
            String url = extra.optString("s_url");
            json.put("img", TextUtils.isEmpty(url)? extra.optString("url"): url);
        } else if (chatInfo.getCtype() == 10) {
            JsonModal extra = chatInfo.getExtras();
            json.put("img", extra.optString("s_url"));
        }

        // 原始对象数据
        if (chatInfo.getOrigin() != null) {
            json.put("origin", chatInfo.getOrigin());
        }
        return json;
    }

    /**
     * Builds a quoted header, a separator line and then the reply, e.g. ctype 0, name "Ann", msg
     * "hi", content "ok" gives "\"Ann:\nhi\"\n------\nok".
     */
    public static String merge(JsonModal json, String name, String content) {
        StringBuilder buff = new StringBuilder();
        buff.append('"');

        buff.append(name);
        buff.append(":\n");

        int render = 0;
        int ctype = json.optInt("ctype");
        switch (ctype) {
            case 1:
            case 10:
                // An image type without an "img" key is quoted as text (render 1), so the best
                // content is written before msg.
                render = json.exist("img") ? 2 : 1; break;      // 图片有可能是文本
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                render = 1; break;
            default:
        }
        String title = json.optString("msg");
        // The msg text is appended only when non-null; the closing quote and separator are written
        // either way.
        if (title != null) {
            if (render == 1) {
                buff.append(ChatHandler.getBestContent(json));
            }
            buff.append(title);
        }
        buff.append('"');
        buff.append("\n------\n");
        buff.append(content);

        return buff.toString();
    }

    /**
     * 在统一的下载线程调用
     */
    public static Object onImageDownload(ImageView ivImg, String cdnUrl) {
        boolean loaded = cdnUrl.indexOf("://") != -1 ? CdnDownloadTask.downloadAbsolute(
                CoreActivity.getActivity(0), cdnUrl) != null : CdnDownloadTask.download(
                CoreActivity.getActivity(0), cdnUrl) != null;
        if (loaded && ivImg.isShown()) {
            Integer hash = cdnUrl.hashCode();
            // render sets this tag and clear sets it to null, so a view rebound or cleared during
            // the download fails this check.
            if (hash.equals(ivImg.getTag())) {
                return new Object[]{ivImg, cdnUrl};
            }
        }
        return null;
    }

    /**
     * 在UI线程调用
     */
    public static void onImageRender(ImageView ivImg, String cdnUrl) {
        Bitmap small = ImageCacheManager.getBitmapFromCache(cdnUrl); //尝试从缓存取
        if (small != null) {
            ivImg.setImageBitmap(small);
        }
    }

    /**
     * chatBy 1 picks the "send" icons and any other value the "receive" ones; render 0 shows only
     * text, 1 shows an icon with text, and 2 shows only the image.
     */
    public static void render(int chatBy, JsonModal json, String name,
        final TextView tvTitle, final TextView tvContent,
        final ImageView ivIcon, final ImageView ivImg) {

        tvTitle.setText(name + ":");

        int render = 0;     // 默认只有内容文字，是文本
        int ctype = json.optInt("ctype");
        switch (ctype) {
            case 1:
            case 10:
                if (json.exist("img")) {
                    render = 2; break;
                }
                render = 1;
                ivIcon.setImageResource(chatBy == 1?R.drawable.chat_content_img_send:R.drawable.chat_content_img_receive);
                break;
            case 2: render = 1;          // 文件下载（显示标题）
                ivIcon.setImageResource(chatBy == 1?R.drawable.chat_content_file_send:R.drawable.chat_content_file_receive);
                break;
            case 3: render = 1;          // 谁的名片
                ivIcon.setImageResource(chatBy == 1?R.drawable.chat_content_cv_send:R.drawable.chat_content_cv_receive);
                break;
            case 4: render = 1;
                ivIcon.setImageResource(chatBy == 1?R.drawable.chat_content_location_send:R.drawable.chat_content_location_receive);
                break;
            case 5: render = 1;
                ivIcon.setImageResource(chatBy == 1?R.drawable.chat_content_audio_send:R.drawable.chat_content_audio_receive);
                break;
            case 6: render = 1;
                ivIcon.setImageResource(chatBy == 1?R.drawable.chat_content_calendar_send:R.drawable.chat_content_calendar_receive);
                break;
            default:
        }

        tvContent.setVisibility(render == 2 ? View.GONE : View.VISIBLE);
        ivIcon.setVisibility(render == 1 ? View.VISIBLE : View.GONE);
        ivImg.setVisibility(render == 2 ? View.VISIBLE : View.GONE);
        String title = json.optString("msg");

        //底部被回复小图标引用消息，清除(上下文中在调用时去除)[MSG_TITLE]
        if (chatBy == 0 && render == 1 && title != null) {
            int begin = title.indexOf(']');
            if (begin != -1) {
                title = title.substring(begin + 1);
                json.put("msg", title);
            }
        }
        if (render == 2) {
            String cdnUrl = json.optString("img");
            // The hash tag is what onImageDownload compares against before returning anything for
            // this view.
            Integer hash = cdnUrl.hashCode();
            ivImg.setTag(hash);                                 // 图片渲染

            Bitmap small = ImageCacheManager.getBitmapFromCache(cdnUrl); //尝试从缓存取
            if (small != null) {
                ivImg.setImageBitmap(small);
            }
            else if (ImageCacheManager.isNotLock(cdnUrl)) {      // 未设置锁定
                //仅仅创建并添加一个异步任务不会有任何耗时操作
                TaskDispatcher.pushSafeRef(MessageRef.class, "onImageDownload",
                    new Class[]{ImageView.class, String.class},
                    new Object[]{ivImg, cdnUrl},
                    "onImageRender",
                    new Class[] {ImageView.class, String.class});
            }
        } else {
            tvContent.setText(title);
        }
    }

    /**
     * Clearing the tag makes any pending download for this view return null; the icon and view
     * visibility are left as they are.
     */
    public static void clear(TextView tvTitle, TextView tvContent,
        ImageView ivIcon, ImageView ivImg) {
        tvTitle.setText(null);
        tvContent.setText(null);
        ivImg.setImageDrawable(null);
        ivImg.setTag(null);
    }

    /**
     * Returns silently when the row is not currently found or has no container view.
     */
    public static void onBlink(ChatContentAdapter adapter, int pos) {
        View view = adapter.findViewByPos(pos);
        if (view == null) {
            return;
        }
        final View container = view.findViewById(R.id.container);
        if (container == null) {
            return;
        }

        AlphaAnimation animAlpha = new AlphaAnimation(1.0f, 0.5f);
        animAlpha.setDuration(350L);                       // ms
        // REVERSE with 5 repeats gives six 350 ms passes (about 2.1 s), fading between 1.0 and 0.5
        // and ending on the 1.0 pass.
        animAlpha.setRepeatCount(5);
        animAlpha.setRepeatMode(Animation.REVERSE);
        animAlpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                container.clearAnimation();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        container.startAnimation(animAlpha);
    }
    /**
     * 闪烁效果
     * @param pos
     */
    public static void blink(ChatContentAdapter adapter, int pos) {
        TaskDispatcher.post(new TaskReflex(MessageRef.class, "onBlink",
            new Class[]{ChatContentAdapter.class, int.class},
            new Object[] {adapter, pos}), 100L);
    }

    /**
     * Removes the bubble's background, minimum height and padding, aligns text left and fixes its
     * width to the chat_max_bubble_width dimension.
     */
    public static void setContentLayout(TextView contentLayout) {
        AppUtil.setBackgroundDrawable(contentLayout, null);
        contentLayout.setMinimumHeight(0);
        contentLayout.setMinHeight(0);
        contentLayout.setPadding(0, 0, 0, 0);
        contentLayout.setGravity(Gravity.LEFT);
        int maxTextWidth = AppUtil.getResDimensionPixelSize(contentLayout.getResources(), R.dimen.chat_max_bubble_width);
        contentLayout.setWidth(maxTextWidth);
    }
}
