/*
 * Runs a one-shot authorization prompt for a web page and reports its outcome to an AjwxTask as
 * JSON holding code, optional message and optional data. run() checks the options, starts the
 * timeout and hands onLoadAppStart/onLoadAppEnd to TaskDispatcher, which fetches app info and then
 * shows a bottom dialog. Allow pushes onConfirmStart/onConfirmEnd in the same way, while reject,
 * cancel, timeout, page detach and errors each call postTask directly. postTask is the single
 * exit: the isEnd flag makes only its first call take effect, and it clears the timer, listener
 * and dialog before posting. Codes used are 0 for success, 1 for rejection, 2 for timeout and -1
 * for local failures, with server codes 1 and 2 remapped.
 */
package com.elleno.onetalk.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.WebCoreView;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Instances are single-use: once isEnd is set, no later callback or request result changes the
 * posted outcome.
 */
public class UserAuthRequest implements Runnable, View.OnAttachStateChangeListener {

    private static final String TAG = "UserAuthRequest";
    private final CoreActivity main;
    private final WebCoreView core;
    /**
     * Bound to the main looper and used only for the timeout runnable, so postTask can cancel it
     * with removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Taken at construction so the timeout counts from creation rather than from when run()
     * executes.
     */
    private final long started = SystemClock.uptimeMillis();

    private final JsonModal options;
    private AjwxTask task;
    private String appId;
    private String title;
    private String content;
    private JsonModal extras;
    /**
     * Read by onLoadAppStart and onConfirmStart to skip their network calls once the request has
     * already finished.
     */
    private volatile boolean isEnd;
    /**
     * Set on the first allow tap and never cleared, because the confirm result always ends the
     * request through postTask.
     */
    private boolean isLock;
    private Dialog dialog;
    private TextView reject;
    private TextView allow;

    public UserAuthRequest(CoreActivity main, WebCoreView core, JsonModal options, AjwxTask task) {
        this.main = main;
        this.core = core;
        // Null options become an empty modal, so run() then fails the appId check and posts -1.
        this.options = options != null ? options.clone(true) : new JsonModal(false);
        this.task = task;
    }

    @Override
    public void run() {
        try {
            // 初始化请求参数
            Object object = options.opt("appId");
            // appId must be a String with non-blank content; for example "  " trims to length 0
            // and is reported as -1.
            if (!(object instanceof String) || ((String) object).trim().length() == 0) {
                postTask(-1, "appId必须是非空字符串", null);
                return;
            }
            appId = (String) object;
            title = getStringOption("title", "申请获取用户信息");
            content = getStringOption("content", "用于注册和登录");
            // Default timeout of 60000 ms; an explicit 0 keeps this value at 0, which skips the
            // timer below.
            long timeout = 60000;
            if (options.exist("timeout")) {
                object = options.opt("timeout");
                // Rejects non-numbers, negatives, values above Integer.MAX_VALUE and fractions;
                // for example 1.5 fails because its doubleValue 1.5 differs from its longValue 1.
                if (!(object instanceof Number)
                        || ((Number) object).doubleValue() < 0
                        || ((Number) object).doubleValue() > Integer.MAX_VALUE
                        || ((Number) object).doubleValue() != ((Number) object).longValue()) {
                    // Exceptions thrown here and in getStringOption are caught at the end of run()
                    // and posted as code -1 with their message.
                    throw new IllegalArgumentException("timeout必须是非负整数");
                }
                timeout = ((Number) object).longValue();
            }

            // 收集自定义参数（不含scope）和授权范围
            extras = new JsonModal(false);
            object = options.opt("customProps");
            if (object != null && object != JSONObject.NULL) {
                if (!(object instanceof JSONObject)) {
                    throw new IllegalArgumentException("customProps必须是对象");
                }
                JSONObject json = (JSONObject) object;
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A scope inside customProps is dropped; scope reaches extras only from the
                    // top-level option, and a non-string scope there throws.
                    if (!"scope".equals(key)) {
                        extras.putNotCast(key, json.opt(key));
                    }
                }
            }
            if (options.exist("scope")) {
                extras.put("scope", getStringOption("scope", null));
            }

            // 绑定页面，启动超时计时器，并启动应用信息加载任务
            if (main.isFinishing() || core.getWindowToken() == null) {
                postTask(-1, "授权页面已关闭", null);
                return;
            }
            // Lets onViewDetachedFromWindow end the request when the page view leaves its window.
            core.addOnAttachStateChangeListener(this);
            if (timeout > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        postTask(2, "授权超时", null);
                    }
                }, Math.max(0, timeout - (SystemClock.uptimeMillis() - started)));
            }
            // The Object[] returned by onLoadAppStart is matched against the (int, JsonModal)
            // parameter types given here and passed to onLoadAppEnd.
            TaskDispatcher.push(new TaskSafeRef(
                    this, "onLoadAppStart", null, null, "onLoadAppEnd",
                    new Class[]{Integer.TYPE, JsonModal.class}
            ));

        } catch (Exception e) {
            postTask(-1, e.getMessage(), null);
        }
    }

    /**
     * An absent property yields the default, while a present value that is not a String, including
     * a JSON null, throws.
     */
    private String getStringOption(String property, String defaultValue) {
        if (!options.exist(property)) {
            return defaultValue;
        }
        Object value = options.opt(property);
        if (!(value instanceof String)) {
            throw new IllegalArgumentException(property + "必须是字符串");
        }
        return (String) value;
    }

    public Object onLoadAppStart() {
        JsonModal result = new JsonModal(false);
        int resultCode = -1;
        try {
            // When the request has already ended, the call is skipped and -1 with an empty result
            // is returned.
            if (!isEnd) {
                resultCode = main.getMainHttp().reqData("app.info",
                        new String[]{Uri.encode(appId)}, null, result);
                Logger.t(TAG, "app.info result code=" + resultCode,
                        resultCode == 0 ? Logger.LEVEL_INFO : Logger.LEVEL_WARN);
            }
        } catch (Exception e) {
            main.log.d("load authorization app error", e);
            Logger.t(TAG, "app.info request error", e);
        }
        // On an exception resultCode stays -1, so onLoadAppEnd reports a failure.
        return new Object[]{resultCode, result};
    }

    public void onLoadAppEnd(int resultCode, JsonModal result) {
        if (isEnd) {
            return;
        }
        if (resultCode != 0) {
            // A non-zero server code is passed through getResultCode, so 1 or 2 cannot be mistaken
            // for rejection or timeout.
            postTask(getResultCode(resultCode), "获取应用信息失败", null);
            return;
        }
        // Checked again because the activity can finish while app info is loading.
        if (main.isFinishing()) {
            postTask(-1, "授权页面已关闭", null);
            return;
        }
        try {
            showDialog(result);
        } catch (Exception e) {
            postTask(-1, "打开授权弹窗失败", null);
        }
    }

    private void showDialog(JsonModal app) {
        // 创建弹窗，主体容器为线性布局
        dialog = new Dialog(main);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(main);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(core.getScaledSize(22), core.getScaledSize(24),
                core.getScaledSize(22), core.getScaledSize(48));
        // Passing true rounds only the top corners, matching the dialog's placement at the bottom
        // of the screen.
        layout.setBackgroundDrawable(createBackground(0xFFFFFFFF, true));

        // 1. 应用信息行（图标 + 名称）
        LinearLayout appInfoLayout = new LinearLayout(main);
        appInfoLayout.setGravity(Gravity.CENTER_VERTICAL);
        ImageView iconView = new ImageView(main);
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // setClipToOutline needs API 21, so on older versions the icon is shown without rounded
        // clipping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0xFFFFFFFF);
            drawable.setCornerRadius(core.getScaledSize(4));
            iconView.setBackgroundDrawable(drawable);
            iconView.setClipToOutline(true);
        }
        appInfoLayout.addView(iconView, new LinearLayout.LayoutParams(
                core.getScaledSize(32), core.getScaledSize(32)));

        // 应用名称
        TextView appName = createTextView(app.optString("title", appId), 16, 0xFF000000);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = core.getScaledSize(12);
        appInfoLayout.addView(appName, params);
        layout.addView(appInfoLayout);

        // 加载应用图标
        String iconUrl = ((CoreInfo) main.getSetting()).getCdnUrl()
                + "/imgs/avatar/m/" + Uri.encode(appId) + ".png";
        // avatarModified is appended as a query value so a changed avatar gets a new URL rather
        // than a cached image.
        if (app.exist("avatarModified")) {
            iconUrl += "?t=" + Uri.encode(app.optString("avatarModified"));
        }
        Glide.with(main).load(iconUrl)
                .placeholder(R.drawable.app).error(R.drawable.app).into(iconView);

        // 2. 请求信息行
        ScrollView contentScrollView = new ScrollView(main);
        LinearLayout contentLayout = new LinearLayout(main);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(0, core.getScaledSize(20), 0, core.getScaledSize(40));
        contentLayout.addView(createTextView(title, 16, 0xFF000000));

        // 内容文本
        TextView contentView = new TextView(main);
        contentView.setTextColor(0xFF5D6063);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, core.getScaledSize(14));
        contentView.setPadding(0, core.getScaledSize(8), 0, 0);
        contentView.setText(Html.fromHtml(content));
        contentLayout.addView(contentView);
        contentScrollView.addView(contentLayout);

        // 计算内容滚动区域高度（最大为屏幕高度的1/3）
        int maxHeight = main.getResources().getDisplayMetrics().heightPixels / 3;
        // Measures the content at the screen width minus 44 scaled units (the dialog's 22 + 22
        // side padding) with unbounded height. The scroll area then takes the smaller of that
        // height and a third of the screen; for example on a 2400 px screen the cap is 800, so 300
        // px of content stays 300.
        contentLayout.measure(View.MeasureSpec.makeMeasureSpec(
                main.getResources().getDisplayMetrics().widthPixels - core.getScaledSize(44),
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
                0, View.MeasureSpec.UNSPECIFIED
        ));
        layout.addView(contentScrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.min(contentLayout.getMeasuredHeight(), maxHeight)));

        // 3. 按钮行（拒绝 + 允许授权）
        LinearLayout buttonLayout = new LinearLayout(main);
        buttonLayout.setPadding(core.getScaledSize(36), 0, core.getScaledSize(36), 0);

        // 拒绝按钮（左侧）
        reject = createTextView("拒绝", 16, 0xFF000000);
        allow = createTextView("允许", 16, 0xFFFFFFFF);
        reject.setGravity(Gravity.CENTER);
        allow.setGravity(Gravity.CENTER);
        reject.setBackgroundDrawable(createBackground(0xFFF5F6F7, false));
        allow.setBackgroundDrawable(createBackground(0xFF287AF5, false));
        // Weight 1 on both buttons with width 0 splits the row equally after the 16-unit gap.
        params = new LinearLayout.LayoutParams(0, core.getScaledSize(48), 1);
        params.rightMargin = core.getScaledSize(16);
        buttonLayout.addView(reject, params);
        buttonLayout.addView(allow, new LinearLayout.LayoutParams(0, core.getScaledSize(48), 1));
        layout.addView(buttonLayout);

        // 设置按钮点击事件
        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postTask(1, "用户拒绝", null);
            }
        });
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against repeated taps and taps that arrive after the request has already
                // ended.
                if (isEnd || isLock) {
                    return;
                }
                isLock = true;
                allow.setEnabled(false);
                reject.setEnabled(false);
                allow.setText("授权中…");
                // Stops the back key from triggering onCancel, and with it a rejection, while the
                // confirm request is in flight.
                dialog.setCancelable(false);
                TaskDispatcher.push(new TaskSafeRef(
                        UserAuthRequest.this, "onConfirmStart", null, null,
                        "onConfirmEnd", new Class[]{Integer.TYPE, JsonModal.class}
                ));
            }
        });

        // 显示弹窗
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);
        // Back-key cancellation is treated the same as tapping reject and posts code 1.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                postTask(1, "用户拒绝", null);
            }
        });
        Window window = dialog.getWindow();
        // A transparent window background lets the layout's rounded top corners show over the
        // dimmed screen.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.dimAmount = 0.5f;
        window.setAttributes(lp);
        dialog.show();
        // Applied after show() so the dialog window spans the full screen width.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public Object onConfirmStart() {
        JsonModal requestData = new JsonModal(false);
        // The reason sent is the title, a newline, then the content with its HTML markup reduced
        // to plain text.
        requestData.put("reason", title + "\n" + Html.fromHtml(content).toString());
        requestData.put("extras", extras);
        JsonModal result = new JsonModal(false);
        NetReqBody reqBody = new NetReqBody("POST", requestData);
        int resultCode = -1;
        try {
            if (!isEnd) {
                resultCode = main.getMainHttp().reqData("auth.confirm",
                        new String[]{"appId", appId}, reqBody, result);
                Logger.t(TAG, "auth.confirm result code=" + resultCode,
                        resultCode == 0 ? Logger.LEVEL_INFO : Logger.LEVEL_WARN);
            }
        } catch (Exception e) {
            main.log.d("confirm authorization error", e);
            Logger.t(TAG, "auth.confirm request error", e);
        }
        return new Object[]{resultCode, result};
    }

    /**
     * Success posts code 0 with the server result as data and no message; failure posts the
     * remapped code with a message and no data.
     */
    public void onConfirmEnd(int resultCode, JsonModal result) {
        if (isEnd) {
            return;
        }
        postTask(getResultCode(resultCode), resultCode == 0 ? null : "授权失败",
                resultCode != 0 ? null : result);
    }

    /**
     * The first call wins: later calls from timeout, cancel, detach or request callbacks return
     * here without posting.
     */
    private void postTask(int code, String message, JsonModal data) {
        if (isEnd) {
            return;
        }
        isEnd = true;
        // Cancels the pending timeout, which is the only thing posted to this handler.
        handler.removeCallbacksAndMessages(null);
        core.removeOnAttachStateChangeListener(this);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        JsonModal taskData = new JsonModal(false);
        taskData.put("code", code);
        if (message != null) {
            taskData.put("message", message);
        }
        if (data != null) {
            taskData.put("data", data);
        }
        Logger.t(TAG, "authorization finished: code=" + code + (message != null ? ", message="
                + message : ""), Logger.LEVEL_INFO);
        // Posts a JSON string such as {"code":1,"message":…}, then drops the task reference.
        task.post(taskData.toString());
        task = null;
    }

    private TextView createTextView(String text, int textSize, int textColor) {
        TextView textView = new TextView(main);
        textView.setText(text);
        // This size is in sp, whereas the content text uses a pixel size derived from
        // getScaledSize.
        textView.setTextSize(textSize);
        textView.setTextColor(textColor);
        return textView;
    }

    private GradientDrawable createBackground(int color, boolean isTop) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        float radius = core.getScaledSize(12);
        if (isTop) {
            // Radii come in x/y pairs ordered top-left, top-right, bottom-right, bottom-left, so
            // only the first four values round the top corners.
            drawable.setCornerRadii(new float[]{radius, radius, radius, radius, 0f, 0f, 0f, 0f});
        } else {
            drawable.setCornerRadius(core.getScaledSize(8));
        }
        return drawable;
    }

    @Override
    public void onViewAttachedToWindow(View v) {

    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Detaching the page view ends a still-pending request with -1.
        postTask(-1, "授权页面已关闭", null);
    }

    // 请求结果码1和2映射为-1001和-1002，避免与用户拒绝、超时混淆
    private int getResultCode(int result) {
        // Maps 1 to -1001 and 2 to -1002 and leaves every other code unchanged; for example -1
        // stays -1.
        return result == 1 || result == 2 ? -1000 - result : result;
    }
}
