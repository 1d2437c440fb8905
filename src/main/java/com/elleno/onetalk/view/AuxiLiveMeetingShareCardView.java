/*
 * Builds a share card for a live stream or a meeting from the incoming JsonModal, shows a QR code
 * of the current link, and shares it as text, to chosen chat users, or as a cached JPEG for the
 * WeChat share page or the album. The mode flag isLive starts true when no code is given. It is
 * flipped by the two mode buttons, by a finished live-link request, or by "update-live" messages,
 * and changeShareMode then redraws the mode-dependent views. Image shares go through
 * createShareCard, which renders mCard once per cache name and then calls onWxShare or onSaveAlbum
 * by name. destroy recycles the three bitmaps.
 */
package com.elleno.onetalk.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * One instance is the click listener for every button on the card, and onClick tells them apart by
 * view id.
 */
public class AuxiLiveMeetingShareCardView implements AuxiPort, AuxiPost, CoreFree, View.OnClickListener {

    /**
     * The card layout that is drawn into a bitmap for image shares; it must already be laid out
     * with a nonzero size when createShareCard runs.
     */
    private View mCard;
    private RelativeLayout rlCode;
    private ImageView ivQrcode, ivCopy;
    private TextView tvTime, tvDesc;

    /**
     * Taken from the fix tag; the liveFlag of its session decides which mode-switch buttons are
     * shown.
     */
    private LiveUtil mLive;
    private CoreActivity main;
    private CoreModal modal;
    private AuxiLayout auxi;

    /**
     * datetime must be a digit string of at least 12 chars: year at 0-4, month 4-6, day 6-8, hour
     * 8-10, minute 10-12; shorter values throw in initView and createShareText.
     */
    private String title, name, eid, datetime, code, liveUrl, meetingUrl;

    /**
     * liveFlag is only the flag read from the input, and isLive is the current mode; isLock is
     * true while a live-link request is pending.
     */
    private boolean liveFlag, isLock, isLive;

    /**
     * Both QR bitmaps are kept so a mode switch only swaps images; liveBitmap stays null in
     * meeting mode until a link has been fetched.
     */
    private Bitmap liveBitmap, meetingBitmap, logoBitmap;


    @Override
    public View onLoad(Object factor, int viewId, int index, JsonModal modal) {
        this.modal = new CoreModal(factor);
        this.main = this.modal.getMain();
        mLive = (LiveUtil)this.modal.getFix().getTag();
        name = modal.optString("name");
        title = modal.optString("title");
        code = modal.optString("code");
        // An empty meeting code means the card starts in live mode.
        isLive = TextUtils.isEmpty(code);
        datetime = modal.optString("datetime");
        // "surl" fills only the URL of the starting mode, and the other stays null;
        // onCreateLinkEnd fills liveUrl later.
        if (isLive) {
            liveUrl = modal.optString("surl");
        }else {
            meetingUrl = modal.optString("surl");
        }
        eid = modal.optString("eid");
        liveFlag = modal.optBoolean("liveFlag");

        AuxiLayout linear = (AuxiLayout)this.modal.getScaledLayout(R.layout.auxi_live_meeting_share_card_view);
        initView(linear);
        this.auxi = linear;
        linear.setAgency(this);
        return linear;
    }

    private void initView(View v){
        mCard = v.findViewById(R.id.ll_card);
        rlCode = v.findViewById(R.id.rl_code);
        tvTime = v.findViewById(R.id.tv_time);
        tvDesc = v.findViewById(R.id.tv_desc);
        ivQrcode = v.findViewById(R.id.iv_qrcode);
        ivCopy = v.findViewById(R.id.iv_copy);
        TextView tvTitle = v.findViewById(R.id.tv_title);
        tvTitle.setText(title);
        if (isLive) {
            // Live cards hide the meeting-code block, so there is nothing to copy.
            rlCode.setVisibility(View.GONE);
        }else {
            TextView tvCode = v.findViewById(R.id.tv_code);
            tvCode.setText(code);
        }
        // Characters 8-12 become the time, e.g. "1430" shows as "14:30".
        tvTime.setText(String.format("%s:%s", datetime.substring(8, 10), datetime.substring(10, 12)));
        TextView tvDate = v.findViewById(R.id.tv_date);
        tvDate.setText(String.format("%s-%s-%s", datetime.substring(0, 4), datetime.substring(4, 6), datetime.substring(6, 8)));
        // The %s is filled with the app name, and the suffix depends on mode; changeShareMode
        // rebuilds the same text after a switch.
        String temp = "推荐使用⌈%sApp⌋扫码";
        temp += isLive ? "加入直播" : "入会";
        tvDesc.setText(String.format(temp, main.getString(R.string.app_name)));
        // 生成二维码
        logoBitmap = BitmapFactory.decodeResource(main.getResources(), R.drawable.ic_launcher);
        if (isLive) {
            liveBitmap = AssistUtil.createQRCodeWithLogo(main.getResources(), liveUrl, main.getResDimensionPixelSize(R.dimen.logo_width), logoBitmap);
            ivQrcode.setImageBitmap(liveBitmap);
        }else {
            meetingBitmap = AssistUtil.createQRCodeWithLogo(main.getResources(), meetingUrl, main.getResDimensionPixelSize(R.dimen.logo_width), logoBitmap);
            ivQrcode.setImageBitmap(meetingBitmap);
        }
        // The live switch button starts hidden unless the input flag is set.
        if (liveFlag) {
            v.findViewById(R.id.tv_live).setVisibility(View.VISIBLE);
        }
        ivCopy.setOnClickListener(this);
        v.findViewById(R.id.ll_send).setOnClickListener(this);
        v.findViewById(R.id.ll_weixin).setOnClickListener(this);
        v.findViewById(R.id.ll_link).setOnClickListener(this);
        v.findViewById(R.id.ll_save).setOnClickListener(this);
        v.findViewById(R.id.tv_meeting).setOnClickListener(this);
        v.findViewById(R.id.tv_live).setOnClickListener(this);
        v.findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    /**
     * The text has an inviter line, the subject, the time as year/month/day hour:minute cut from
     * datetime, and the link of the current mode; meetings also get the code line, and the text
     * ends with a newline.
     */
    private String createShareText(){
        StringBuilder text = new StringBuilder();
        text.append(String.format("%s 邀请您%s", name, isLive ? "观看直播" : "参加会议"));
        text.append("\n");
        text.append(String.format("%s主题：%s", isLive ? "直播" : "会议", title));
        text.append("\n");
        text.append(String.format("%s时间：%s", isLive ? "直播" : "会议", String.format("%s/%s/%s %s:%s", datetime.substring(0, 4),
                datetime.substring(4, 6), datetime.substring(6, 8), datetime.substring(8, 10), datetime.substring(10, 12))));
        text.append("\n\n");
        text.append(String.format("点击链接直接%s：\n%s", isLive ? "加入直播" : "加入会议", isLive ? liveUrl : meetingUrl));
        if (!isLive) {
            text.append("\n\n");
            text.append(String.format("会议 ID：%s", code));
        }
        text.append("\n");
        return text.toString();
    }

    /**
     * Returns a FileProvider content URI for the cached card image, with the "_s" name for the
     * half-size copy, or null when that file has not been written yet; callers use null to mean
     * "not cached".
     */
    private Uri getImageUri(boolean smallFlag){
        File dir = new File(main.getCacheDir(), "image");
        File file = new File(dir, smallFlag ? String.format("%s_s.jpg", LangUtil.toMD5(createFileName())) :
                String.format("%s.jpg",LangUtil.toMD5(createFileName())));
        if (file.exists()) {
            return FileProvider.getUriForFile(main, "com.elleno.onetalk.app.fileProvider", file);
        }
        return null;
    }

    /**
     * The cache key joins the hash codes of eid, title and datetime, plus "@" and the code hash in
     * meeting mode, so the live and meeting cards of the same item get separate files.
     */
    private byte[] createFileName(){
        StringBuilder builder = new StringBuilder();
        builder.append(eid.hashCode());
        builder.append("_");
        builder.append(title.hashCode());
        builder.append("_");
        builder.append(datetime.hashCode());
        if (!isLive) {
            builder.append("@");
            builder.append(code.hashCode());
        }
        return builder.toString().getBytes();
    }

    /**
     * Writes the bitmap as a quality-100 JPEG under the same name getImageUri looks for. It
     * returns false with a failure toast when the folder cannot be created or the write throws.
     */
    private boolean saveImage(Bitmap bitmap, boolean smallFlag){
        FileOutputStream fos = null;
        try {
            File dir = new File(main.getCacheDir(), "image");
            if (!dir.exists() && !dir.mkdirs()) {
                CommonUtil.toast("生成分享卡片失败");
                return false;
            }
            // The leading slash is needed because the name is joined to the folder by plain string
            // concatenation.
            String fileName = String.format(smallFlag ? "/%s_s.jpg" : "/%s.jpg",LangUtil.toMD5(createFileName()));
            fos = new FileOutputStream(dir + fileName);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            return true;
        }catch (Exception e){
            main.log.d("live share card cache image error", e);
            CommonUtil.toast("生成分享卡片失败");
        }finally {
            if (fos != null) {
                try {fos.close();}catch (Exception ignore){}
            }
        }
        return false;
    }

    /**
     * parameter must hold "method", which is removed so only that method's arguments remain, and
     * anything left selects the half-size image. The WeChat tap sends method and position, leaving
     * 1 entry, so the image is small and onWxShare gets position; the save tap leaves 0 entries,
     * so the image is full size and onSaveAlbum gets no arguments.
     */
    private void createShareCard(final JsonModal parameter){
        final String method = String.valueOf(parameter.remove("method"));
        final boolean smallFlag = parameter.length() > 0;
        // An existing file for this key is reused without rendering the card again.
        if (smallFlag ? getImageUri(true) != null :  getImageUri(false) != null) {
            // 存在缓存，直接分享
            if (smallFlag) {
                TaskDispatcher.postReflex(this, method, new Class[]{JsonModal.class}, new Object[]{parameter});
            }else {
                TaskDispatcher.postReflex(this, method);
            }
            return;
        }
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Uses the card's current size; createBitmap throws on a zero width or height, so
                // this needs a laid-out card.
                Bitmap originalBitmap = Bitmap.createBitmap(mCard.getWidth(),
                        mCard.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(originalBitmap);
                mCard.draw(canvas);
                // The JPEG round trip feeds the small path, where inSampleSize 2 halves both
                // sides, e.g. 720x1280 becomes 360x640.
                if (originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)) {
                    Bitmap saveBitmap;
                    if (smallFlag) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 2;
                        saveBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, options);
                    }else {
                        saveBitmap = originalBitmap;
                    }
                    // The target method runs only after the file is on disk, because it reads the
                    // file back by the same name.
                    if (saveImage(saveBitmap, smallFlag)) {
                        if (smallFlag) {
                            TaskDispatcher.postReflex(AuxiLiveMeetingShareCardView.this, method, new Class[]{JsonModal.class}, new Object[]{parameter});
                        }else {
                            TaskDispatcher.postReflex(AuxiLiveMeetingShareCardView.this, method);
                        }
                    }
                }else {
                    CommonUtil.toast("生成分享卡片失败");
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public void onWxShare(JsonModal parameter){
        JsonModal param = new JsonModal(false);
        param.push("port", false);
        param.put("type", parameter.optInt("position"));
        param.put("thumb", getImageUri(true));
        param.put("media", 0);
        param.put("autoClose", 1000);
        param.put("noVerbose", true);
        param.pop();
        FixUtil.openFadePage(modal.getWeb(), AuxiSharePage.class, "wxapi.WXEntryActivity", null, param);
    }

    @SuppressWarnings("unused")
    public void onSaveAlbum(){
        if (!GrantPermission.checkStorage(main, false)) return;
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                File dir = new File(main.getCacheDir(), "image");
                File file = new File(dir, String.format("%s.jpg", LangUtil.toMD5(createFileName())));
                if (!file.exists()) {
                    CommonUtil.toast("保存失败");
                    return;
                }
                AuxiZoomPage.copy(main, file, 0);
            }
        });
    }

    /**
     * Reapplies every mode-dependent view after isLive changes. The meeting button shows only in
     * live mode when the session liveFlag is 2, and the live button only in meeting mode when
     * liveFlag is nonzero.
     */
    private void changeShareMode(){
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                JsonModal session = mLive.getSession();
                int liveFlag = session.optInt("liveFlag");
                auxi.findViewById(R.id.tv_meeting).setVisibility(isLive && liveFlag == 2 ? View.VISIBLE : View.INVISIBLE);
                auxi.findViewById(R.id.tv_live).setVisibility(!isLive && liveFlag != 0 ? View.VISIBLE : View.INVISIBLE);
                // The height is read before the visibility change; the time label moves up by that
                // height when the code block hides and down when it shows, so two switches bring
                // it back.
                int h = rlCode.getMeasuredHeight();
                rlCode.setVisibility(isLive ? View.INVISIBLE : View.VISIBLE);
                float y = tvTime.getY();
                tvTime.setY(y + (isLive ? -h : h));
                tvDesc.setText(String.format("推荐使用⌈%sApp⌋扫码%s",
                        main.getString(R.string.app_name), isLive ? "加入直播" : "入会"));
                ivQrcode.setImageBitmap(isLive ? liveBitmap : meetingBitmap);
            }
        });
    }

    /**
     * Run by TaskSafeRef, it posts the encoded live URL with eid as the "link" request and returns
     * the result with the filled vo, which are handed to onCreateLinkEnd.
     */
    public Object onCreateLinkStart(String eid){
        JsonModal vo = new JsonModal(false);
        String params = NetA2Mapper.encodeUrl(String.format("%s?eid=%s", FixUtil.getLiveUrl(), eid));
        Object result = main.getMainHttp().reqData("link", new String[]{params} , new NetReqParam("POST", null), vo);
        return new Object[]{result, vo};
    }

    /**
     * A state of 0 means success; isLock is cleared in both branches so a failed request can be
     * tried again.
     */
    public void onCreateLinkEnd(int state, JsonModal vo){
        isLock = false;
        if (state == 0) {
            liveUrl = vo.optString("surl");
            liveBitmap = AssistUtil.createQRCodeWithLogo(main.getResources(), liveUrl, main.getResDimensionPixelSize(R.dimen.logo_width), logoBitmap);
            isLive = true;
            changeShareMode();
        }else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The chosen users come back through onMessage with entry "share_to_user".
        if (id == R.id.ll_send) {
            // 分享到用户
            JsonModal parameter = new JsonModal(false);
            parameter.put("entry", "share_to_user");
            main.setShared("select_user", parameter);
            CoreInfo setting = main.getSetting();
            FixUtil.openWebPage(modal.getWeb(), setting.getAbsUrlWithHome("select-user-c.html"), "选择聊天", null);
        } else if (id == R.id.ll_weixin) {
            JsonModal parameter = new JsonModal(false);
            parameter.put("method", "onWxShare");
            parameter.put("position", 2);
            createShareCard(parameter);
        } else if (id == R.id.ll_link) {
            AssistUtil.clipboard(main, createShareText());
            CommonUtil.toast("复制成功");
        } else if (id == R.id.iv_copy) {
            AssistUtil.clipboard(main, code);
            CommonUtil.toast("复制成功");
        } else if  (id == R.id.ll_save) {
            JsonModal parameter = new JsonModal(false);
            parameter.put("method", "onSaveAlbum");
            createShareCard(parameter);
        } else if (id == R.id.tv_meeting) {
            // Tapping the mode already shown does nothing.
            if (!isLive) return;
            isLive = false;
            changeShareMode();
        } else if (id == R.id.tv_live) {
            if (isLive) return;
            // The first switch to live needs a link first, and isLock stops further taps from
            // starting a second request until onCreateLinkEnd runs.
            if (liveBitmap == null) {
                if (isLock) return;
                isLock = true;
                TaskSafeRef task = new TaskSafeRef(this, "onCreateLinkStart", new Class[]{String.class}, new Object[]{LiveUtil.getEid()},
                        "onCreateLinkEnd", new Class[]{int.class, JsonModal.class});
                TaskDispatcher.push(task);
            }else {
                isLive = true;
                changeShareMode();
            }
        }else if (id == R.id.tv_cancel) {
            modal.post(null, "liveBack");
        }
    }

    @Override
    public void onMessage(View view, String selected, String entry) {
        if (TextUtils.equals(entry, "share_to_user")) {
            if (selected == null) return;
            JsonModal data = new JsonModal(false);
            data.put("ctype", 0);
            data.put("content", createShareText());
            JsonModal selects = new JsonModal(selected);
            // With more than one user the message is serialized once, and each later send gets a
            // fresh JsonModal rebuilt from it, not the instance passed to the previous send; one
            // user gets the original.
            String serial = selects.length() > 1 ? data.toGeneric().toString() : null;
            for (int i = 0, length = selects.length() ; i < length; i++) {
                // ofModal(i) moves into element i, and the pop below steps back out so the next
                // index reads from the array.
                selects.ofModal(i);
                String uid = selects.optString("uid");
                int type = selects.optInt("type");
                ChatHandler.sendToChat(main, uid, type, data);
                data = serial == null ? data : new JsonModal(serial);
                selects.pop();
            }
            CommonUtil.toast("分享成功");
        }else if (TextUtils.equals(entry, "update-live")) {
            // A session liveFlag of 0 forces meeting mode and hides the live button, and 2 shows
            // it only in meeting mode; other values change nothing.
            JsonModal session = mLive.getSession();
            int liveFlag = session.optInt("liveFlag");
            if (liveFlag == 0) {
                if (isLive) {
                    isLive = false;
                    changeShareMode();
                }
                auxi.findViewById(R.id.tv_live).setVisibility(View.GONE);
            }else if (liveFlag == 2 && !isLive) {
                auxi.findViewById(R.id.tv_live).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The null and isRecycled checks let destroy run when a bitmap was never made or was already
     * recycled.
     */
    private void recycleBitmap(Bitmap bitmap){
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    public void destroy() {
        recycleBitmap(logoBitmap);
        recycleBitmap(meetingBitmap);
        recycleBitmap(liveBitmap);
    }
}
