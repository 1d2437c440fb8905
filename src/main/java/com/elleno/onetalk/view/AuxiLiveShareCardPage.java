/*
 * Builds a share card for a live stream or meeting from the load data: title, date, time, an
 * optional meeting code, and a QR code of the share URL with the launcher icon at its centre. The
 * share menu's choices arrive in onMessage, and the copy and save buttons arrive in onClick. Any
 * action that needs an image goes through createShareCard. It reuses a JPEG cached in the cache
 * directory's "image" folder, or draws mCard into a bitmap and saves it first, then calls the
 * action method named by a string through TaskDispatcher.postReflex. Cache names come from eid,
 * title, datetime and code, so the same event maps to the same files. The share text is built once
 * and kept in mCopyText.
 */
package com.elleno.onetalk.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class AuxiLiveShareCardPage implements AuxiPort, AuxiPost, CoreFree, View.OnClickListener { // 直播分享卡片页面

    private CoreActivity main;
    private FixCoreView core;
    private View mCard;
    /**
     * eid, title, datetime and code also feed createFileName, so the cache lookups depend on them
     * staying as set in onLoad.
     */
    private String title, name, url, eid, code, datetime, mCopyText;
    @Override //加载完成
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        AuxiModal modal = new AuxiModal(handle); main = modal.getMain();
        // The "surl" value is both encoded in the QR code and placed in the share text.
        name = data.optString("name"); title = data.optString("title"); url = data.optString("surl");
        eid = data.optString("eid");
        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_live_share_card_page);
        core.parent = modal.getParent(); //访问关联同级的组件
        core.setQuickGestureMode(1);
        mCard = core.findViewById(R.id.ll_card);
        TextView tvTitle = (TextView) core.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        // A non-empty code marks a meeting: it shows the code and switches the description, the
        // copy label and the share text to meeting wording.
        code = data.optString("code");
        if (!TextUtils.isEmpty(code)) {
            TextView tvCode = (TextView) core.findViewById(R.id.tv_code);
            tvCode.setText(code); tvCode.setVisibility(View.VISIBLE);
        }
        // datetime is read as at least twelve digits in year, month, day, hour, minute order; a
        // value ending in 1430 shows the time 14:30.
        datetime = data.optString("datetime");
        TextView tvTime = (TextView) core.findViewById(R.id.tv_time);
        tvTime.setText(String.format("%s:%s", datetime.substring(8,10), datetime.substring(10,12)));
        TextView tvDate = (TextView) core.findViewById(R.id.tv_date);
        tvDate.setText(String.format("%s-%s-%s", datetime.substring(0,4), datetime.substring(4,6), datetime.substring(6,8)));
        TextView tvDesc = (TextView) core.findViewById(R.id.tv_desc);
        tvDesc.setText(String.format("推荐使用⌈%sApp⌋扫码%s",
                main.getString(R.string.app_name), TextUtils.isEmpty(code) ? "加入直播" : "入会"));
        Bitmap qrIcon = BitmapFactory.decodeResource(main.getResources(), R.drawable.ic_launcher);
        int logoWidth = main.getResDimensionPixelSize(R.dimen.logo_width);
        // The launcher icon is drawn into the QR code at the width given by the logo_width
        // dimension.
        Bitmap qrBitmap = AssistUtil.createQRCodeWithLogo(main.getResources(), url, logoWidth, qrIcon);
        ImageView ivQR = (ImageView) core.findViewById(R.id.iv_qrcode);
        ivQR.setImageBitmap(qrBitmap);
        TextView tvCopy = (TextView) core.findViewById(R.id.tv_copy);
        tvCopy.setText(String.format("复制%s信息", TextUtils.isEmpty(code) ? "直播" : "会议"));
        // Both buttons are handled by onClick below.
        core.findViewById(R.id.tv_copy).setOnClickListener(this);
        core.findViewById(R.id.tv_save).setOnClickListener(this);
        core.setAgency(this); //设置代理项
        return core;
    }

    @Override //消息传递
    public void onMessage(View self, String message, String method) {
        int position;
        // Opens the AuxiShareView layout with entry "share_live", the same name as the branch
        // below that handles the chosen index.
        if (TextUtils.equals(method, "onClickHead")) {
            JsonModal abs = new JsonModal(false);
            abs.put("type", "$t"); abs.put("key", AuxiShareView.class.getSimpleName()); abs.put("entry", "share_live");
            AjwxUtil.runAjwxTask(core, "fix.layout", abs, null);
        } else if (TextUtils.equals(method, "share_live")) {
            FixUtil.closeTop(core);
            // The message carries the chosen index as text, and -1 ends without any action.
            position = Integer.parseInt(message);
            if (position == -1) return;
            if (position == 0 || position == 1) {
                JsonModal param = new JsonModal(false);
                // The added "position" key leaves the modal non-empty once createShareCard removes
                // "method", and that selects the half-size image.
                param.put("method", "onWxShare"); param.put("position", position + 2);
                createShareCard(param);
            } else if (position == 2) {
                JsonModal param = new JsonModal(false);
                // The entry name matches the "send_to_user" branch below, which receives the
                // selected recipients.
                param.put("entry", "send_to_user");
                main.setShared("select_user", param);
                FixUtil.openWebPage(core, "select-user-c.html", "选择聊天", null);
            } else if (position == 3) {
                ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(null, createShareText()));
                    CommonUtil.toast("复制成功");
                }
            } else {
                // Any index above 3 shares the link, using the full-size card.
                createShareCard("onShareLink");
            }
        } else if (TextUtils.equals(method, "send_to_user") && (message != null)) {
            JsonModal content = new JsonModal(false); //新建消息实体类
            String generic = null;
            content.put("ctype", 0);
            content.put("content", createShareText());
            // The message is a JSON array of recipients, each read for "uid" and "type".
            JsonModal array = new JsonModal(message); // 选择的接收者列表
            int size = array.length();
            // Each send is passed the same content object, so with several recipients a copy is
            // rebuilt after each send from the string captured before the first one.
            if (size > 1) { // 需要保留原始数据以便复用
                generic = content.toGeneric().toString();
            }
            for (int index=0; index < size; index++) {
                array.ofModal(index); //切换到第index个子表
                ChatHandler.sendToChat(main, array.optString("uid"), array.optInt("type"), content);
                if (generic != null) {
                    content = new JsonModal(generic); //生成复用的拷贝
                }
                array.pop();  //释放子表
            }
            CommonUtil.toast("分享成功"); // 发送到聊天
        }
    }

    /**
     * Wraps a bare method name, so once "method" is removed the modal is empty and the full-size
     * image is used.
     */
    private void createShareCard(String method) {
        JsonModal data = new JsonModal(false);
        data.put("method", method); createShareCard(data);
    }
    private void createShareCard(final JsonModal data) {
        // Removing "method" first means any key left over, such as "position", marks a
        // thumbnail-size request.
        final String method = String.valueOf(data.remove("method"));
        final boolean isSmall = (data.length() > 0);
        if (isSmall) { //分享类
            // When the matching cached file already exists, rendering is skipped and the action is
            // called at once.
            if (getImageUri(true) != null) {
                TaskDispatcher.postReflex(this, method, new Class[]{JsonModal.class}, new Object[]{data});
                return;
            }
        } else if (getImageUri(false) != null) {
            TaskDispatcher.postReflex(this, method);
            return;
        }

        // mCard must already be laid out, since Bitmap.createBitmap needs a width and height above
        // zero.
        TaskDispatcher.push(new Runnable() { //生成卡片
            @Override
            public void run() {
                ByteArrayOutputStream localBAOS = new ByteArrayOutputStream();
                Bitmap localBitmap = Bitmap.createBitmap(mCard.getWidth(), mCard.getHeight(), Bitmap.Config.ARGB_8888); //创建一个bitmap
                Canvas localCanvas = new Canvas(localBitmap); //画布
                mCard.draw(localCanvas); //把卡片画在画布上面
                // The card is compressed to JPEG in memory so that the small variant can be
                // decoded back from those bytes.
                if (!localBitmap.compress(Bitmap.CompressFormat.JPEG, 100, localBAOS)) {
                    CommonUtil.toast("生成分享卡片失败");
                } else {
                    if (isSmall) {
                        BitmapFactory.Options localOptions = new BitmapFactory.Options();
                        // inSampleSize 2 halves each side, so a 600×900 card becomes 300×450.
                        localOptions.inSampleSize = 2;
                        java.io.InputStream localBAIS = new ByteArrayInputStream(localBAOS.toByteArray());
                        localBitmap = BitmapFactory.decodeStream(localBAIS, null, localOptions);
                    }
                    // The action runs only after the file is written, because it reads the file
                    // back through getImageUri or onSaveAlbum.
                    if (saveImage(localBitmap, isSmall)) {
                        if (isSmall) {
                            TaskDispatcher.postReflex(AuxiLiveShareCardPage.this, method, new Class[]{JsonModal.class}, new Object[]{data});
                        } else {
                            TaskDispatcher.postReflex(AuxiLiveShareCardPage.this, method);
                        }
                    }
                }
                if ((localBitmap != null) && (!localBitmap.isRecycled()))
                    localBitmap.recycle();
            }
        });
    }

    /**
     * Joins the hash codes of eid, title, datetime and code (only when code is non-empty) with
     * underscores; hash codes can be negative, giving parts such as "-1234". The bytes are then
     * hashed by LangUtil.toMD5.
     */
    private byte[] createFileName() {
        StringBuilder sb = new StringBuilder();
        sb.append(eid.hashCode()); sb.append("_");
        sb.append(title.hashCode()); sb.append("_");
        sb.append(datetime.hashCode());
        if (!TextUtils.isEmpty(code)) {
            sb.append("_"); sb.append(code.hashCode());
        }
        return sb.toString().getBytes();
    }

    private boolean saveImage(Bitmap bm, boolean isSmall) //保存图片缓存
    {
        FileOutputStream localFOS = null;
        boolean success;
        try
        {
            File localFile = new File(main.getCacheDir(), "image");
            // Creates the "image" folder on first use and gives up if it cannot be made.
            if ((!localFile.exists()) && (!localFile.mkdirs()) ) {
                CommonUtil.toast("生成分享卡片失败");
                return false;
            }
            // The name is <md5>.jpg for the full card or <md5>_s.jpg for the small one, and must
            // match getImageUri and onSaveAlbum.
            localFOS = new FileOutputStream(localFile + String.format(isSmall ? "/%s_s.jpg" : "/%s.jpg", LangUtil.toMD5(createFileName())));
            bm.compress(Bitmap.CompressFormat.JPEG, 100, localFOS); //压缩图片到路径
            success = true;
        }
        catch (Exception localException)
        {
            main.log.d("live share card cache image error", localException);
            CommonUtil.toast("生成分享卡片失败"); success = false;
        }
        finally
        {
            // Close errors are ignored, so the result reflects only the write step.
            if (localFOS != null)
                try {
                    localFOS.close(); } catch (Exception localIOException) {}
        }
        return success;
    }

    /**
     * Returns a FileProvider content URI for the cached image, or null when none exists;
     * createShareCard uses the null result to decide whether to render.
     */
    private Uri getImageUri(boolean isSmall) {
        File tempCacheDir = new File(main.getCacheDir(), "image");
        File tempCacheImage = new File(tempCacheDir, String.format(isSmall ? "%s_s.jpg" : "%s.jpg", LangUtil.toMD5(createFileName())));
        if (tempCacheImage.exists())
            return FileProvider.getUriForFile(main, "com.elleno.onetalk.app.fileProvider", tempCacheImage);
        else
            return null;
    }

    //////////////////////////////////////////////////////////////////////////////////

    public void onSaveAlbum() { //保存截图
        TaskDispatcher.post(new Runnable() {
            public void run() {
                File tempDir = new File(main.getCacheDir(), "image");
                // Looks only for the full-size file, which createShareCard("onSaveAlbum") writes
                // before posting this.
                File tempFile = new File(tempDir, String.format("%s.jpg", LangUtil.toMD5(createFileName())));
                if (!tempFile.exists()) {
                    CommonUtil.toast("保存失败"); return;
                }
                AuxiZoomPage.copy(main, tempFile, 0);
            }
        });
    }

    public void onShareLink() { //分享链接
        // This is reached through createShareCard with no extra keys, which ensures the full-size
        // file exists first.
        AppUtil.shareLink(main, "分享到", getImageUri(false).toString());
    }

    public void onWxShare(JsonModal data) {
        JsonModal abs = new JsonModal(false);
        // The entries up to pop go into the "port" child that push opens.
        abs.push("port", false);
        abs.put("type", data.optInt("position"));
        // The thumbnail is the half-size "_s" image written for this request.
        abs.put("thumb", getImageUri(true));
        abs.put("media", 0);
        abs.put("autoClose", 1000); // 延时关闭
        abs.put("noVerbose", true);
        abs.pop(); //取消子表
        FixUtil.openFadePage(core, AuxiSharePage.class,
                "wxapi.WXEntryActivity", null, abs);
    }

    public void onClick(View target) {
        String shareText;
        ClipboardManager clipboard;
        switch (target.getId()) {
            case R.id.tv_copy:
                shareText = createShareText();
                if (!TextUtils.isEmpty(shareText)) {
                    clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(ClipData.newPlainText(null, shareText));
                        CommonUtil.toast("复制成功");
                    }
                }
                break;
            case R.id.tv_save:
                // Nothing is rendered or saved unless the storage permission check passes.
                if (!GrantPermission.checkStorage(main, false)) return;
                createShareCard("onSaveAlbum");
                break;
        }
    }

    private String createShareText() {
        // Built on the first call only, from the fields set in onLoad.
        if (mCopyText == null) {
            boolean isMeeting = !TextUtils.isEmpty(code);
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("%s 邀请您%s", name, isMeeting ? "参加会议" : "观看直播"));
            sb.append("\n");
            sb.append(String.format("%s主题：%s", isMeeting ? "会议" : "直播", title));
            sb.append("\n");
            // Uses the same datetime slicing as onLoad, shown as year/month/day hour:minute.
            sb.append(String.format("%s时间：%s", isMeeting ? "会议" : "直播", String.format("%s/%s/%s %s:%s",
                    datetime.substring(0, 4), datetime.substring(4, 6), datetime.substring(6, 8),
                    datetime.substring(8, 10), datetime.substring(10, 12))));
            sb.append("\n\n");
            sb.append(String.format("点击链接直接%s：\n%s", isMeeting ? "加入会议" : "加入直播", url));
            // The meeting ID line is appended only when code is non-empty.
            if (isMeeting) {
                sb.append("\n\n");
                sb.append(String.format("会议 ID：%s", code));
            }
            sb.append("\n");
            mCopyText = sb.toString();
        }
        return mCopyText;
    }

    public void destroy() { //释放内存
        main.setFreePost(true, null, "close_share");
    }

}
