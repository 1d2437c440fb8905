/*
 * Shows a modal captcha dialog and blocks the calling thread until it is answered. forbid fetches
 * the current activity and runs the task. It runs on a worker when there is no image yet, and is
 * posted to the main thread when image bytes are given. Then forbid waits on a latch. On a worker
 * thread, run fetches a new captcha (id and base64 image) and reposts itself to the main thread.
 * There it decodes the image and either builds the dialog or swaps the picture in the open one.
 * Tapping the image fetches a new one. Either dialog button stores the answer, releases the latch
 * and frees the views and bitmap.
 */
package com.elleno.onetalk.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CaptchaTask implements Runnable, DialogInterface.OnClickListener, View.OnClickListener {
    private CoreActivity main;
    private CountDownLatch latch;

    private byte[] data;
    private String id, result;

    public String getId() { return id; }
    public String getResult() { return result; }

    public CaptchaTask(CoreActivity main, byte[] data, CountDownLatch latch) {
        this.main = main;
        this.data = data;
        this.latch = latch;
    }

    private Bitmap bitmap;
    private LinearLayout linear;

    /**
     * Replaces data and id from the "captcha" request; a response that is missing or has no "id"
     * leaves both unchanged.
     */
    private boolean update() {
        JsonModal model = main.getMainHttp().reqModal("captcha", null, null);
        if(model == null || !model.exist("id")) return false;
        try {
            data = Base64.decode(model.optString("data"), Base64.DEFAULT);
            id = model.optString("id");
            return true;
        }catch (Exception ex) {
            main.log.d("captcha error", ex); return false;
        }
    }

    @Override public void run() {
        // Off the main thread, fetches first and then reposts to the UI thread, unless the
        // activity is finishing or destroyed. Even when the fetch fails, the repost shows the
        // previous image, or a blank one.
        if(!TaskDispatcher.isMainLooper()) {
            update();
            if(main.isFinishing() || main.isDestroyed()) return;
            TaskDispatcher.post(this);
            return;
        }

        // The old bitmap is kept so it can be recycled only after the view shows the new one.
        Bitmap obitmap = bitmap;
        bitmap = data != null? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
        // An undecodable or absent image becomes a blank 130x48 bitmap, so the dialog can still be
        // built and sized.
        if(bitmap == null) bitmap = Bitmap.createBitmap(130, 48, Bitmap.Config.ALPHA_8);

        // On a refresh the dialog already exists; child 1 is the image view, between the prompt
        // text and the input.
        if(linear != null) {
            ImageView iv = (ImageView)linear.getChildAt(1);
            iv.setImageBitmap(bitmap);
            if(obitmap != null) obitmap.recycle();
            return;
        }
        final Context context = AssistUtil.newCompactTheme(main);
        linear = new LinearLayout(context); linear.setOrientation(LinearLayout.VERTICAL);

        int pMargin = main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical);
        TextView textTv = new TextView(context);
        textTv.setText("您访问过于频繁，请输入图像验证码！");
        float textSize = main.getResDimension(R.dimen.page_content_text_size_big);
        textTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        LinearLayout.LayoutParams txparam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txparam.rightMargin = pMargin;
        txparam.leftMargin = pMargin;
        txparam.topMargin = pMargin;
        linear.addView(textTv, txparam);

        ImageView imagev = new ImageView(context);
        imagev.setImageBitmap(bitmap);
        imagev.setOnClickListener(this);
        // The image view is the bitmap's pixel size scaled by the device density.
        LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(
                (int)(bitmap.getWidth() * CoreActivity.DEVICE_DENSITY), (int)(bitmap.getHeight() * CoreActivity.DEVICE_DENSITY));
        imageParam.gravity = Gravity.CENTER_HORIZONTAL;
        imageParam.rightMargin = pMargin;
        imageParam.leftMargin = pMargin;
        imageParam.topMargin = pMargin;
        linear.addView(imagev, imageParam);

        final EditText edit = new EditText(context);
        edit.setHint("图像验证码");
        // Input is limited to 10 characters.
        edit.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(10) });
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        LinearLayout.LayoutParams edParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        edParam.rightMargin = pMargin;
        edParam.leftMargin = pMargin;
        edParam.topMargin = pMargin;
        linear.addView(edit, edParam);

        // The dialog cannot be cancelled, so only OK or Cancel close it, and each of them counts
        // down the latch.
        AlertDialog.Builder builder = AssistUtil.newCompactBuilder(context)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .setCancelable(false).setView(linear);
        edit.setFocusable(true);
        edit.setFocusableInTouchMode(true);
        edit.requestFocus();
        Dialog dialog = builder.create();

        Window window = dialog.getWindow();
        // Clearing these flags lets the dialog window take focus and show the soft keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        dialog.show();
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            // Child 2 is the input field.
            EditText edit = (EditText)linear.getChildAt(2);
            String text = edit.getText().toString();
            // An empty answer leaves result null; otherwise it is URL-encoded.
            if(text.length() > 0) result = NetA2Mapper.encodeUrl(text);
        }
        // Both buttons release the waiting caller; destroy then clears linear, so later refreshes
        // cannot reuse the views.
        latch.countDown();
        destroy();
    }

    /**
     * Tapping the image reruns the task on a worker, which fetches a fresh captcha.
     */
    @Override public void onClick(View v) { TaskDispatcher.start(this); }

    private void destroy() {
        if(linear != null) {
            linear.removeAllViews();
            linear = null;
        }
        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        data = null;
    }

    public static String forbid(byte[] data) {
        CoreActivity main = CoreActivity.getActivity(-1);
        if(main == null || main.isFinishing()) return null;

        CountDownLatch latch = new CountDownLatch(1);
        CaptchaTask creator = new CaptchaTask(main, data, latch);
        // Without image bytes, the task starts on a worker so it fetches a captcha first. With
        // bytes, it is shown directly on the main thread, and id stays null until a refresh.
        if(data == null) {
            TaskDispatcher.start(creator);
        }else{
            TaskDispatcher.post(creator);
        }

        try {
            // Waits at most 1800000 ms (30 minutes); after a timeout or interruption, whatever
            // result exists is used.
            latch.await(1800000, TimeUnit.MILLISECONDS);
        }catch (Exception ex) {
            main.log.d("captcha error", ex);
        }
        // Without both parts, only the result (possibly null) is returned. For example, an answer
        // given to caller-supplied bytes that were never refreshed returns the bare encoded text.
        // With both parts the result is "id\nresult".
        if(creator.getId() == null || creator.getResult() == null) {
            return creator.getResult();
        }
        return creator.getId() + "\n" + creator.getResult();
    }
}
