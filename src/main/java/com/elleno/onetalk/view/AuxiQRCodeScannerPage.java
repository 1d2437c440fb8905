/*
 * Runs a camera barcode scanner page that can also decode a picture picked from the gallery, then
 * routes the decoded text according to the bit flags in analyse. onLoad builds the view and the
 * shared decode hints, and initView wires the scanner and the optional continuous-scan controls.
 * The host drives the page through onMessage: "loaded" starts the camera, and "gallery" either
 * resumes the preview or decodes a file path. Camera hits reach handleResult directly, while image
 * hits come back to it through decodeQRImage, syncDecodeQRCode and syncHandleResult. Depending on
 * the flags, results are either streamed to page JavaScript while scanning goes on, or stored as
 * shared data before the activity finishes.
 */
package com.elleno.onetalk.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixGrantPort;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ChatGallery;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

public class AuxiQRCodeScannerPage implements AuxiPort, AuxiPost,
        CoreFree, ZXingScannerView.ResultHandler, View.OnClickListener {

    /**
     * Decode hints shared by the camera's reader and by syncDecodeQRCode, so both accept the same
     * four formats and UTF-8 text.
     */
    private Map<DecodeHintType, Object> mHints;
    /**
     * Texts already reported in continuous mode. It is created only when initView shows the
     * continuous-scan controls, and that branch always runs when analyse is positive with 0x08
     * set.
     */
    private ArrayList<String> mList;

    /**
     * Bit flags read in handleResult: 0x08 means continuous scanning, 0x04 shows the switch
     * unchecked, and 0x02 opens external links. Zero or below selects the user-card or plain-text
     * routing.
     */
    private int analyse;
    /**
     * Key under which a single-scan result is shared with the caller.
     */
    private String entry;

    private FixCoreView core;
    private ZXingScannerView mScannerView;
    private CoreActivity main;

    @Override
    public View onLoad(Object handle, int inWidth, int inHeight, JsonModal param) {
        AuxiModal modal = new AuxiModal(handle);
        this.main = modal.getMain();
        this.analyse = param.optInt("analyse");
        this.entry = param.optString("entry");

        View content = modal.getScaledLayout(R.layout.auxi_qrcode_scanner_page);

        this.core = new FixCoreView(this.main);
        this.core.setAgency(this);
        this.core.addView(content);

        this.mHints = new EnumMap<>(DecodeHintType.class);
        this.mHints.put(DecodeHintType.TRY_HARDER, BarcodeFormat.QR_CODE);
        this.mHints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE,
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.EAN_13));
        this.mHints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        this.initView();

        // Black tint while the scanner is shown; destroy sets it back to 0.
        this.main.getBaseLayout().setTintShadow(Color.BLACK);
        FixGrantPort.forCamera(false).to(this.core);
        return this.core;
    }

    private void initView() {
        this.mScannerView = this.core.findViewById(R.id.scanner);
        try {
            // Pass the decode hints to the scanner's private reader
            Class<?> scanner = this.mScannerView.getClass();
            Field field = scanner.getDeclaredField("mMultiFormatReader");
            field.setAccessible(true);
            MultiFormatReader reader = (MultiFormatReader) field.get(this.mScannerView);
            reader.setHints(this.mHints);
        } catch (Exception ignored) {
            // If the private field cannot be read, only the format list is applied, so the camera
            // scan goes without the TRY_HARDER and character-set hints.
            this.mScannerView.setFormats(Arrays.asList(BarcodeFormat.QR_CODE,
                    BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.EAN_13));
        }
        this.mScannerView.setAutoFocus(true);
        this.mScannerView.setSquareViewFinder(true);
        this.mScannerView.setShouldScaleToFill(false);
        this.mScannerView.setAspectTolerance(0.5f);
        this.mScannerView.setResultHandler(this);

        this.core.findViewById(R.id.ll_choose).setOnClickListener(this);
        this.core.findViewById(R.id.iv_close).setOnClickListener(this);
        // The continuous-scan controls appear only when analyse is positive and has 0x04 or 0x08
        // set. For example, 0x02 alone returns here and leaves mList null.
        if (this.analyse <= 0 || (this.analyse & 0x0C) == 0) return;

        // The result panel is attached into the scanner's own parent container.
        this.core.getScaledLayout(R.layout.content_qr_result,
                (ViewGroup) this.mScannerView.getParent(), true);
        this.core.findViewById(R.id.ll_switch).setOnClickListener(this);
        if ((this.analyse & 0x08) != 0) {
            ImageView check = this.core.findViewById(R.id.iv_check);
            check.setImageResource(R.drawable.radio_check_bg);
            // The Boolean tag holds the switch state that onClick flips.
            check.setTag(true);
        }
        this.mList = new ArrayList<>();
    }

    @Override
    public void onMessage(View root, final String data, String target) {
        if (TextUtils.equals(target, "loaded")) {
            // The camera starts only once the host reports "loaded", not during onLoad.
            this.mScannerView.startCamera();
        } else if (TextUtils.equals(target, "gallery")) {
            // An empty path just resumes the preview; otherwise the picture at that path is
            // decoded.
            if (TextUtils.isEmpty(data))
                this.mScannerView.resumeCameraPreview(this);
            else this.decodeQRImage(data);
        }
    }

    @Override
    public void destroy() {
        this.mScannerView.stopCamera();
        this.main.getBaseLayout().setTintShadow(0);
    }

    @Override
    public void handleResult(Result result) {
        // A missing base layout means the page is gone, so the result is dropped.
        if (this.main.getBaseLayout() == null) return;
        // The scanner stops reporting after each result, so every path that keeps scanning must
        // call resumeCameraPreview.
        if (TextUtils.isEmpty(result.getText())) {
            this.mScannerView.resumeCameraPreview(this);
            return;
        }

        if (this.analyse > 0) {
            String content = result.getText();
            if ((this.analyse & 0x08) != 0) {
                // Duplicates are ignored, but the preview still resumes below. For example,
                // scanning A, A, B shows a count of 2 and makes two JavaScript calls.
                if (!this.mList.contains(content)) {
                    this.mList.add(content);
                    TextView tvCheck = this.core.findViewById(R.id.tv_check);
                    tvCheck.setText(String.format("连续扫码(%d)", this.mList.size()));
                    TextView tvContent = this.core.findViewById(R.id.tv_content);
                    if (this.mList.size() == 1) {
                        tvContent.setVisibility(View.VISIBLE);
                    }
                    tvContent.setText(String.format("上次扫码为：%s", content));
                    String fmt = "_ot_continuous_scan_result(%s)";
                    this.main.getBaseLayout().getWebParent()
                            .evalJavascript(String.format(fmt, JSONObject.quote(content)));
                }
                this.mScannerView.resumeCameraPreview(this);
                return;
            }

            boolean open = false;
            // Only text that AssistUtil.isExtUrl accepts is opened; the text is still returned,
            // with open set to true.
            if ((this.analyse & 0x02) == 0x02 && AssistUtil.isExtUrl(content)) {
                AssistUtil.openExtUrl(this.main.getBaseLayout().getWebParent(), this.main, content);
                open = true;
            }
            JsonModal res = new JsonModal(false);
            res.put("open", open);
            res.put("text", content);
            this.main.setShared(this.entry, res);
            this.main.setFreePost(true, null, this.entry);
            this.main.finish();
            return;
        }

        String dataUid = null;
        if (result.getText().contains("://")) {
            Uri uri = Uri.parse(result.getText());
            try {
                dataUid = uri.getQueryParameter("id");
                if (dataUid != null && (dataUid.length() == 0 || uri.getPath() == null
                        || !uri.getPath().contains("user-info"))) {
                    dataUid = null;
                }
            } catch (Exception ignore) {
            }
        }

        if (dataUid != null) {
            JsonModal param = new JsonModal(false);
            CoreInfo setting = this.main.getSetting();
            param.put("uid", dataUid);
            param.put("addIfNecessary", Boolean.valueOf(
                    !TextUtils.equals(setting.getUid(), dataUid)));
            // A user card posts onClickHead(-15) to the parent; any other text posts
            // onClickHead(-16) and shares the raw text under qr_text.
            this.main.parent.setPost("onClickHead(-15)", null);
            this.main.setShared("user_detail", param);
            this.main.finish();
        } else {
            this.main.parent.setFreePost(true, "onClickHead(-16)", null);
            this.main.setShared("qr_text", result.getText());
            this.main.finish();
        }
    }

    private void decodeQRImage(final String path) {
        final AuxiQRCodeScannerPage self = this;
        // Decoding is queued through TaskDispatcher.push, and the outcome is handed back through
        // TaskDispatcher.post before any view is touched.
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                Bitmap image = self.getDecodeAbleBitmap(path);
                Result result = self.syncDecodeQRCode(image);
                self.syncHandleResult(result);
            }
        });
    }

    private void syncHandleResult(final Result result) {
        final AuxiQRCodeScannerPage self = this;
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // A null result covers both an unreadable file and an image with no code; the user
                // gets a toast and the camera resumes.
                if (result == null) {
                    self.core.showTextToast("无法识别图片中的二维码");
                    self.mScannerView.resumeCameraPreview(self);
                } else {
                    self.handleResult(result);
                }
            }
        });
    }

    /**
     * Decodes once with HybridBinarizer and, if that throws, retries the same luminance source
     * with GlobalHistogramBinarizer. It returns null when both fail or the bitmap is null.
     */
    private Result syncDecodeQRCode(Bitmap image) {
        Result result = null;
        MultiFormatReader multiFormatReader = null;
        RGBLuminanceSource source = null;
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = new int[width * height];
            image.getPixels(pixels, 0, width, 0, 0, width, height);
            // The bitmap is recycled right after its pixels are copied, so it cannot be drawn or
            // read afterwards.
            image.recycle();

            source = new RGBLuminanceSource(width, height, pixels);
            multiFormatReader = new MultiFormatReader();
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            result = multiFormatReader.decode(bitmap, this.mHints);

        } catch (Exception e) {
            this.core.log.d(e.getMessage(), e);
            // Retry with the global histogram binarizer
            if (source != null && multiFormatReader != null) {
                try {
                    BinaryBitmap bitmap2 = new BinaryBitmap(new GlobalHistogramBinarizer(source));
                    result = multiFormatReader.decode(bitmap2, this.mHints);
                } catch (Throwable e2) {
                    this.core.log.d(e2.getMessage(), e2);
                }
            }
        }
        if (multiFormatReader != null) {
            // The reader is reset whether or not decoding succeeded.
            multiFormatReader.reset();
        }
        return result;
    }

    /**
     * Loads the picture scaled down to roughly 400 pixels tall and returns null if it cannot be
     * read.
     */
    private Bitmap getDecodeAbleBitmap(String picturePath) {
        Bitmap result = null;
        try {
            int readHeight = 400;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picturePath, options);
            // Integer division gives the subsample factor. For example, an image 1800 px tall
            // gives 4 and about 450 rows, while anything under 400 px tall gives 0, which is
            // raised to 1.
            int sampleSize = options.outHeight / readHeight;
            if (sampleSize <= 0) {
                sampleSize = 1;
            }
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            result = BitmapFactory.decodeFile(picturePath, options);
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ll_choose) {
            ChatGallery.launch(this.main);
        } else if (id == R.id.iv_close) {
            this.main.finish();
        } else if (id == R.id.ll_switch) {
            ImageView check = this.core.findViewById(R.id.iv_check);
            boolean select = !Boolean.TRUE.equals(check.getTag());
            check.setImageResource(select ?
                    R.drawable.radio_check_bg : R.drawable.radio_uncheck_bg);
            check.setTag(select);
            // Keeps bits 0x01 and 0x02 and sets exactly one of 0x08 or 0x04. For example, 0x0A
            // toggled off becomes 0x06, which keeps analyse positive so handleResult stays on the
            // flag path.
            this.analyse = (this.analyse & 0x03) + (select ? 0x08 : 0x04);
        }
    }

}
