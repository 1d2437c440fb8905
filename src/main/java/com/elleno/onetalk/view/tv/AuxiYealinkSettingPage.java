/*
 * Builds a form for five text settings and a home-entry switch, and stores them in the app's main
 * preferences under the KEY_ constants. onLoad reads "entry" and the starting switch state from
 * the extra model, then builds a centered panel 60% of the screen wide. Each row's EditText is
 * prefilled from the preferences and registered in mEtMap under its key, which is how save reads
 * the values back. Save checks the fields only when the switch is on, then commits, posts the
 * switch state to entry and finishes the activity, while cancel finishes without saving.
 */
package com.elleno.onetalk.view.tv;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.WebCoreMock;

import java.util.HashMap;
import java.util.Map;

public class AuxiYealinkSettingPage implements AuxiPort {

    /**
     * These names are also the preference keys that createItem reads and save writes.
     */
    public static final String KEY_APP_ID = "yealink_app_id";
    public static final String KEY_APP_SECRET = "yealink_app_secret";
    public static final String KEY_STATUS = "yealink_status";
    public static final String KEY_SERVER = "yealink_server";
    public static final String KEY_ACCOUNT = "yealink_account";
    public static final String KEY_PASSWORD = "yealink_password";

    private AuxiLayout mRoot;
    private SharedPreferences spf;

    private CoreActivity main;
    /**
     * The starting value comes from the extra model, not from KEY_STATUS. The switch flips it, and
     * it decides whether save requires every field.
     */
    private boolean status;

    private String entry;

    /**
     * Maps each preference key to its input, so the map is filled by createItem and read by
     * getEditText.
     */
    private Map<String, EditText> mEtMap;

    @Override
    public View onLoad(Object object, int width, int height, JsonModal extra) {
        CoreModal modal = new CoreModal(object);
        this.main = modal.getMain();

        this.entry = extra.optString("entry");
        this.status = extra.optBoolean("status");

        // The map and preferences are set up before initView because createItem writes to the map
        // and reads the preferences.
        mEtMap = new HashMap<>();

        this.spf = CoreActivity.getAppMainPref(this.main);
        mRoot = new AuxiLayout(this.main);
        View view = initView();
        // The form is 60% of the screen width, for example 1152 px on a 1920 px screen, and
        // centered.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (0.6 * this.main.getScreenWidth()), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL);
        mRoot.addView(view, params);

        mRoot.setAgency(this);
        return mRoot;
    }

    private View initView() {
        FrameLayout fl = new FrameLayout(main);
        LinearLayout ll = new LinearLayout(main);
        ll.setOrientation(LinearLayout.VERTICAL);
        // Rows are 58 scaled units tall and the dividers 1 unit tall.
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WebCoreMock.getGlobalSize(58));
        // item 之间的线
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WebCoreMock.getGlobalSize(1));

        // Rows appear in this order, and every row, including the last one, is followed by a
        // divider.
        addItem(ll, createItem(KEY_SERVER, "服务器", "请输入服务器地址"), itemParams, lineParams);
        addItem(ll, createItem(KEY_APP_ID, "appId", "请输入appId"), itemParams, lineParams);
        addItem(ll, createItem(KEY_APP_SECRET, "appSecret", "请输入appSecret"), itemParams, lineParams);
        addItem(ll, createItem(KEY_ACCOUNT, "账号", "请输入账号"), itemParams, lineParams);
        addItem(ll, createItem(KEY_PASSWORD, "密码", "请输入密码", true), itemParams, lineParams);

        fl.addView(ll);

        View bottom = initBottom();
        // The buttons are anchored to the bottom of the FrameLayout, 20 units up, and are laid out
        // over the same frame as the rows.
        FrameLayout.LayoutParams bottomPl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        bottomPl.bottomMargin = WebCoreMock.getGlobalSize(20);
        fl.addView(bottom, bottomPl);
        return fl;
    }

    /**
     * Adds the row and then a divider below it, using the shared params.
     */
    private void addItem(LinearLayout ll, View item, LinearLayout.LayoutParams itemPl, LinearLayout.LayoutParams linePl) {
        ll.addView(item, itemPl);
        ll.addView(createDivider(), linePl);
    }

    private View createItem(String key, String title, String hint) {
        return createItem(key, title, hint, false);
    }

    private View createItem(String key, String title, String hint, boolean isPassword) {
        LinearLayout linear = new LinearLayout(main);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        // title文字
        TextView tvTitle = new TextView(main);
        tvTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tvTitle.setTextColor(Color.parseColor("#8A9CAF"));
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        tvTitle.setText(title);
        linear.addView(tvTitle, new LinearLayout.LayoutParams(WebCoreMock.getGlobalSize(150), ViewGroup.LayoutParams.MATCH_PARENT));
        // input
        EditText etInput = new EditText(main);
        etInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // The tag holds the preference key this input edits.
        etInput.setTag(key);
        // 去除EditText的边框
        etInput.setBackground(null);
        if (isPassword) {
            // Only the password row masks its text, and the other rows keep the default input
            // type.
            etInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // An unset key shows an empty field, so the hint appears instead.
        etInput.setText(spf.getString(key, ""));
        etInput.setTextColor(Color.WHITE);
        etInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        etInput.setHint(hint);
        etInput.setHintTextColor(Color.parseColor("#455463"));
        etInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        // A weight of 1 lets the input take all the width left after the 150-unit title.
        linear.addView(etInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        mEtMap.put(key, etInput);

        return linear;
    }

    private View createDivider() {
        View view = new View(main);
        view.setBackground(main.getResDrawable(R.color.plus_divider));
        return view;
    }

    private View initBottom() {
        LinearLayout bottom = new LinearLayout(main);
        bottom.setOrientation(LinearLayout.VERTICAL);
        LinearLayout linearSwitch = new LinearLayout(main);
        linearSwitch.setOrientation(LinearLayout.HORIZONTAL);
        linearSwitch.setGravity(Gravity.CENTER_VERTICAL);
        // The listener relies on the switch icon being the first child, added at index 0 below.
        linearSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView view = (ImageView) linearSwitch.getChildAt(0);
                // Toggling only changes the field and the icon, and nothing is stored until save
                // runs.
                status = !status;
                setHomeStyle(view, status);
            }
        });

        ImageView ivSwitch = new ImageView(main);
        setHomeStyle(ivSwitch, status);
        ivSwitch.setColorFilter(Color.WHITE);
        int pad = WebCoreMock.getGlobalSize(3);
        ivSwitch.setPadding(pad, pad, pad, pad);
        int size = WebCoreMock.getGlobalSize(22);
        linearSwitch.addView(ivSwitch, new LinearLayout.LayoutParams(size, size));

        TextView tvSwitch = new TextView(main);
        tvSwitch.setText("开启首页入口");
        tvSwitch.setTextColor(Color.WHITE);
        tvSwitch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = WebCoreMock.getGlobalSize(12);
        linearSwitch.addView(tvSwitch, params);

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.bottomMargin = WebCoreMock.getGlobalSize(12);
        bottom.addView(linearSwitch, params1);

        int height = WebCoreMock.getGlobalSize(48);
        int margin = WebCoreMock.getGlobalSize(8);

        LinearLayout linear = new LinearLayout(main);
        // The two buttons have weight 1 each, so they split the row equally, with an 8-unit margin
        // on the facing side of each (16 units apart in total).
        View tvSave = createButton("保存", Color.parseColor("#3093FF"));
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height, 1f);
        pl.rightMargin = margin;
        linear.addView(tvSave, pl);

        View tvCan = createButton("取消", Color.parseColor("#3A5470"));
        tvCan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the activity without writing preferences or posting anything.
                main.finish();
            }
        });
        pl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height, 1f);
        pl.leftMargin = margin;
        linear.addView(tvCan, pl);

        bottom.addView(linear);

        return bottom;

    }

    /**
     * Builds a flat button from a TextView with a rounded background of the given color and a 6 px
     * corner radius.
     */
    private View createButton(String text, int color) {
        TextView tv = new TextView(main);
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(6);
        gd.setColor(color);
        tv.setBackground(gd);
        tv.setGravity(Gravity.CENTER);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        return tv;
    }

    private void setHomeStyle(ImageView ivSwitch, boolean status) {
        ivSwitch.setBackgroundColor(Color.parseColor(status ? "#3093FF" : "#3A5470"));
        // Resource 0 clears the check image when the switch is off.
        ivSwitch.setImageResource(status ? R.drawable.switch_check : 0);
    }

    private void save() {
        String appId = getEditText(KEY_APP_ID), appSecret = getEditText(KEY_APP_SECRET), server = getEditText(KEY_SERVER), account = getEditText(KEY_ACCOUNT), password = getEditText(KEY_PASSWORD);
        // When the switch is off, the form is saved without any checks. When it is on, the first
        // empty field in screen order raises its toast and blocks the save. For example, with the
        // server filled in and appId empty, only the appId toast appears.
        boolean can = !status;
        if (status) {
            if (TextUtils.isEmpty(server)) {
                CommonUtil.toast("请填写服务器地址");
            } else if (TextUtils.isEmpty(appId)) {
                CommonUtil.toast("请填写appId");
            } else if (TextUtils.isEmpty(appSecret)) {
                CommonUtil.toast("请填写appSecret");
            } else if (TextUtils.isEmpty(account)) {
                CommonUtil.toast("请填写账号");
            } else if (TextUtils.isEmpty(password)) {
                CommonUtil.toast("请填写密码");
            } else {
                can = true;
            }
        }
        if (can) {
            SharedPreferences.Editor editor = spf.edit();
            editor.putString(KEY_APP_ID, appId);
            editor.putString(KEY_APP_SECRET, appSecret);
            editor.putString(KEY_SERVER, server);
            editor.putString(KEY_ACCOUNT, account);
            editor.putString(KEY_PASSWORD, password);
            // This is the only place the switch state is written to the preferences.
            editor.putBoolean(KEY_STATUS, status);
            // commit writes synchronously, so the values are stored before the activity finishes.
            editor.commit();
            // Posts "true" or "false" to entry, followed by closing the activity.
            main.setFreePost(true, String.valueOf(this.status), this.entry);
            main.finish();
        }
    }

    private String getEditText(String key) {
        // The key must be one of the five created by initView, because any other key has no
        // EditText in the map.
        return mEtMap.get(key).getText().toString();
    }

}
