/*
 * Drives a phone-number sign-up page: the user asks for an SMS verification code, enters the code
 * and a password, ticks the agreement box and submits. Clicks arrive in onClick, which checks the
 * input locally and starts background requests. The isLock flag blocks a second request until
 * onAuthCode or onRegister handles the reply and clears it. A successful code request starts a
 * 60-second countdown on the send button, and rightPhone remembers which number got the code so an
 * edited number is caught before submitting. Each password edit recomputes a 0–3 strength score
 * that recolors and resizes a bar, and the same score gates registration.
 */
package com.elleno.onetalk.view;

import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.view.DialogReflex;

import java.util.Locale;
import java.util.regex.Pattern;

public class AuxiRegisterPage implements AuxiPort, CoreFree, View.OnClickListener, TextWatcher {
    /**
     * Shown both when the local strength check fails and when the server answers register with
     * code 3.
     */
    private static final String PWD_STRENGTH_ALERT = "1、密码长度最少为8位；\n"
            + "2、密码包含大写字母、小写字母、数字、特殊符号。";
    /**
     * Bar colors for strength levels 0 to 3, picked in afterTextChanged.
     */
    private static final int STRENGTH0 = 0xffeeeeee;
    private static final int STRENGTH1 = 0xffee0000;
    private static final int STRENGTH2 = 0xffeeee00;
    private static final int STRENGTH3 = 0xff4caf50;
    /**
     * Registration needs the full score of 3 from calcPwdStrength: length 8 or more, a digit, both
     * letter cases and one other character.
     */
    private static final int DEFAULT_PWD_STRENGTH = 3;     // 密码默认强度等级

    private EditText mEtPhone;          // 手机号码
    private EditText mEtAuthCode;    // 验证码
    private EditText mEtPassword;    // 密码
    private CheckedTextView mTvCheck;

    private CoreActivity main;
    private CountDownTimer mCountDownTimer;

    private boolean isShowPassword;     // 标記密码是否可见
    /**
     * Phone number the last verification code was requested for; it is null before any request and
     * after a failed one, so submitting then fails the match check.
     */
    private String rightPhone;
    /**
     * True while a code or register request is in flight; both click paths return early while it
     * is set.
     */
    private boolean isLock;

    private View levelView;
    private GradientDrawable levelBg;

    /**
     * Compiled once in initView and reused on every keystroke by the instance calcPwdStrength.
     */
    private Pattern patDigit, patLetterLower, patLetterUpper, patCharacter;

    private CoreModal modal;

    @Override
    public View onLoad(Object helpObj, int param1, int param2, JsonModal data) {
        modal = new CoreModal(helpObj);
        main = modal.getMain();

        // The inflated layout must contain every id that initView looks up, or those lookups
        // return null and later calls fail.
        AuxiLinear rootView = (AuxiLinear) modal.getScaledLayout(R.layout.auxi_register_page);
        rootView.setAgency(this);
        initView(rootView);
        return rootView;
    }

    private void initView(View rootView) {
        mEtPhone = rootView.findViewById(R.id.et_phone);
        mEtAuthCode = rootView.findViewById(R.id.et_auth_code);
        mEtPassword = rootView.findViewById(R.id.et_password);
        mTvCheck = rootView.findViewById(R.id.tv_check);
        FrameLayout levelOut = rootView.findViewById(R.id.fl_level);
        // The bar is the first child of the frame; the frame's width is the full-length reference
        // used in afterTextChanged.
        levelView = levelOut.getChildAt(0);
        TextView tvAgreement = rootView.findViewById(R.id.tv_reg_agreement);

        patDigit = Pattern.compile("[0-9]");
        patLetterLower = Pattern.compile("[a-z]");
        patLetterUpper = Pattern.compile("[A-Z]");
        // Any character that is not an ASCII digit or letter counts as special, including spaces
        // and Chinese characters.
        patCharacter = Pattern.compile("[^0-9a-zA-Z]");

        levelBg = new GradientDrawable();
        levelBg.setColor(STRENGTH0);
        levelBg.setCornerRadius(modal.getScaledSize(15));
        AppUtil.setBackgroundDrawable(levelView, levelBg);

        rootView.findViewById(R.id.tv_auth_code).setOnClickListener(this);
        rootView.findViewById(R.id.iv_pwd_mask).setOnClickListener(this);
        rootView.findViewById(R.id.btn_register).setOnClickListener(this);
        mTvCheck.setOnClickListener(this);
        mEtPassword.addTextChangedListener(this);

        SpannableStringBuilder spb = new SpannableStringBuilder();

        spb.append("同意 用户");
        // Span bounds follow the appended text: "同意 用户" is 5 chars, so the first link covers 5–9,
        // "和" sits at 9, and the second link covers 10–14.
        int pos1 = spb.length();
        spb.append("注册协议");
        int pos2 = spb.length();
        spb.setSpan(new UnderlineSpan(), pos1, pos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                FixUtil.openWebPage(modal.getWeb(), AssistUtil.getAgreeUrl(1), "注册协议", null);
            }
        }, pos1, pos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spb.setSpan(new ForegroundColorSpan(main.getResColor(R.color.title_wrap)), pos1, pos2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spb.append("和");
        int pos3 = spb.length();
        spb.append("隐私协议");
        int pos4 = spb.length();

        spb.setSpan(new UnderlineSpan(), pos3, pos4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                FixUtil.openWebPage(modal.getWeb(), AssistUtil.getAgreeUrl(3), "隐私协议", null);
            }
        }, pos3, pos4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spb.setSpan(new ForegroundColorSpan(main.getResColor(R.color.title_wrap)), pos3, pos4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvAgreement.setText(spb);
        // Without LinkMovementMethod the ClickableSpans would be drawn but taps on them would do
        // nothing.
        tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_auth_code:     // 发送验证码或重新发送
                if (isLock) return; // 锁住，请等待
                rightPhone = mEtPhone.getText().toString();
                // The old code is cleared because it belongs to whatever number was used before.
                mEtAuthCode.setText("");
                if (checkPhone(rightPhone)) {
                    // Lock is set before the request; onAuthCode clears it on both success and
                    // failure.
                    isLock = true;
                    JsonModal argu = new JsonModal(false);
                    argu.put("svcCode", "bind");
                    argu.put("authType", 1);
                    argu.put("address", rightPhone);
                    AjwxUtil.runAjwxTask(modal.getWeb(), "onAuthCode@user.authcode", argu, this);
                } else {
                    showAlert("手机号码格式错误");
                }
                break;
            case R.id.iv_pwd_mask:
                isShowPassword = !isShowPassword;
                ((ImageView) view).setImageResource(isShowPassword ? R.drawable.pwd_on : R.drawable.pwd_off);
                if (isShowPassword) {
                    mEtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Keeps the cursor at the end of the text after the input type changes.
                mEtPassword.setSelection(mEtPassword.length());
                break;
            case R.id.tv_check:
                mTvCheck.setChecked(!mTvCheck.isChecked());
                break;
            case R.id.btn_register:    // 提交注册账号信息
                if (isLock) return; // 锁住，请等待
                if (!mTvCheck.isChecked()) {
                    DialogReflex.build(main)
                            .setMessage("请先同意用户注册协议和隐私协议")
                            .setPositiveButton(android.R.string.ok, null).show();
                    // Returns before any field check, so unticked agreement is reported first.
                    break;
                }
                String phone = mEtPhone.getText().toString();
                String authCode = mEtAuthCode.getText().toString();
                String password = mEtPassword.getText().toString();
                if (!checkPhone(phone)) {
                    showAlert("手机号码格式错误");
                } else if (!checkAuthCode(authCode)) {
                    showAlert("验证码格式错误");
                    mEtAuthCode.setText("");
                } else if (!TextUtils.equals(rightPhone, phone)) {
                    showAlert("手机号码已改变，请重新获取验证码");
                    mEtAuthCode.setText("");
                    stopTimer();
                } else if (calcPwdStrength(password) < DEFAULT_PWD_STRENGTH) {
                    showAlert(PWD_STRENGTH_ALERT);
                    mEtPassword.setText("");
                } else {
                    isLock = true;
                    JsonModal argu = new JsonModal(false);
                    argu.put("idt", 2);
                    // Sends rightPhone, which the check above has shown equals the typed number.
                    argu.put("id", rightPhone);
                    argu.put("authCode", authCode);
                    argu.put("pswd", password);
                    AjwxUtil.runAjwxTask(main, "onRegister@user.register", argu, this);
                }
                break;
        }
    }

    // ------------------------- 定时器的开启和结束，按钮的颜色改变 ------------------------- //
    private void startTimer() {
        // Only one countdown runs at a time; a new one can start only after onFinish or stopTimer
        // nulls the field.
        if (mCountDownTimer != null) return;
        // The button is found through the activity rather than rootView, so the page must already
        // be attached; if it is not, no countdown starts.
        final TextView tvAuthCode = main.findViewById(R.id.tv_auth_code);
        if (tvAuthCode == null) return;
        mCountDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                tvAuthCode.setEnabled(false);
                tvAuthCode.setTextColor(ContextCompat.getColor(main, R.color.page_cell_value_light));
                // Integer division truncates, so 59,999 ms left shows as 59.
                tvAuthCode.setText(String.format(Locale.getDefault(), "重新发送(%d)", millisUntilFinished / 1000));
            }

            public void onFinish() {
                // Cleared first so the next successful code request can start a fresh countdown.
                mCountDownTimer = null;
                tvAuthCode.setEnabled(true);
                tvAuthCode.setTextColor(ContextCompat.getColor(main, R.color.title_wrap));
                tvAuthCode.setText(R.string.register_auth_code);
            }
        };
        mCountDownTimer.start();
    }

    private void stopTimer() {
        if (mCountDownTimer == null) return;
        mCountDownTimer.cancel();
        // The field is nulled before the view lookup, so even if the button is gone the timer is
        // released.
        mCountDownTimer = null;
        TextView tvAuthCode = main.findViewById(R.id.tv_auth_code);
        if (tvAuthCode == null) return;
        tvAuthCode.setEnabled(true);
        tvAuthCode.setTextColor(ContextCompat.getColor(main, R.color.title_wrap));
        tvAuthCode.setText(R.string.register_auth_code);
    }

    private void showAlert(String message) {
        DialogReflex.build(main).setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false).show();
    }

    public static boolean checkPhone(String phone) {
        if (TextUtils.isEmpty(phone)) return false;
        // Accepts exactly 11 digits; any other length or any non-digit fails.
        if (phone.length() != 11) return false;
        return phone.matches("^\\d+$");
    }

    public static boolean checkPassword(String password) {
        if (TextUtils.isEmpty(password)) return false;
        return password.length() >= 3;
    }

    public static boolean checkAuthCode(String authCode) {
        if (TextUtils.isEmpty(authCode)) return false;
        // Requires 3 or more digits, with no upper limit on length.
        if (authCode.length() < 3) return false;
        return authCode.matches("^\\d+$");
    }

    // ------------------------------------- 服务响应 ------------------------------------- //
    public void onAuthCode(Object rlt) {
        if (rlt instanceof String) {
            String rr = (String) rlt;
            // "[0]" means sent: unlock and start the countdown while rightPhone stays set for the
            // register check; "[1]" and anything else fall through to clearing rightPhone.
            if ("[0]".equals(rr)) {
                isLock = false;
                startTimer();
                CommonUtil.toast("发送成功");
                return;
            } else if ("[1]".equals(rr)) {
                CommonUtil.toast("发送失败，请核对再试");
            } else
                CommonUtil.toast("网络好像有问题，请稍后再试");
        } else
            CommonUtil.toast("网络好像有问题，请稍后再试");
        // Clearing rightPhone makes a submit fail the number match until a code is sent
        // successfully.
        rightPhone = null;
        isLock = false;
    }

    public void onRegister(Object rlt) {
        if (rlt instanceof Integer) {
            switch ((Integer) rlt) {
                case 0:
                    // On success the countdown is stopped before the next page opens, so it no
                    // longer updates this page's button.
                    stopTimer();
                    AssistUtil.openRegNext(main);
                    break;
                case 1:
                    showAlert("无效的验证码");
                    break;
                case 2:
                    showAlert("验证码已过期");
                    break;
                case 3:
                    showAlert(PWD_STRENGTH_ALERT);
                    break;
                case 4:
                    showAlert("手机号码已经被注册");
                    break;
                case 5:
                    showAlert("手机号码无效");
                    break;
                case 6:
                    showAlert("手机号码已被绑定");
                    break;
                case 7:
                    showAlert("系统不开放注册，请联系管理员获取账号");
                    break;
                case -2:
                    showAlert("系统异常，请关闭再试");
                    break;
                default:
                    CommonUtil.toast("网络好像有问题，请稍后再试");
            }
        } else
            CommonUtil.toast("网络好像有问题，请稍后再试");
        // Reached on every branch, so any reply, even an unknown one, unlocks the page.
        isLock = false;
    }

    // ------------------------------------- 密码强度 ------------------------------------- //
    private static int calcPwdStrength(Pattern patDigit, Pattern patLetterLower, Pattern patLetterUpper, Pattern patCharacter, String password) {
        int level = 0;
        int len = password.length();
        if (len == 0)
            return 0;
        if (password.length() < 8)
            return 1;
        boolean isMatch = patDigit.matcher(password).find();
        if (isMatch) level++;
        isMatch = patLetterLower.matcher(password).find();
        boolean isContain2 = patLetterUpper.matcher(password).find();
        if (isMatch && isContain2) level++;
        isMatch = patCharacter.matcher(password).find();
        if (isMatch) level++;
        return level;
    }

    private int calcPwdStrength(String password) {
        return calcPwdStrength(patDigit, patLetterLower, patLetterUpper, patCharacter, password);
    }

    /**
     * Builds its own patterns, so callers can use it without an instance; true means the score is
     * below 3.
     */
    public static boolean isPwdUnsafe(String password) {
        Pattern patDigit = Pattern.compile("[0-9]");
        Pattern patLetterLower = Pattern.compile("[a-z]");
        Pattern patLetterUpper = Pattern.compile("[A-Z]");
        Pattern patCharacter = Pattern.compile("[^0-9a-zA-Z]");
        int pwdStrength = calcPwdStrength(patDigit, patLetterLower, patLetterUpper, patCharacter, password);
        return pwdStrength < DEFAULT_PWD_STRENGTH;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit, including the setText("") calls in onClick that clear the field.
        int level = calcPwdStrength(s.toString());
        ViewGroup.LayoutParams layoutParams = levelView.getLayoutParams();
        View levelOut = (View) levelView.getParent();
        // If the frame has not been laid out yet this width is 0, and the bar is set to zero
        // width.
        int outWidth = levelOut.getWidth();

        // Levels 0 and 3 both fill the full width and differ only in color; levels 1 and 2 fill
        // one third and two thirds, e.g. 300 px gives 100 and 200.
        if (level == 0) {
            levelBg.setColor(STRENGTH0);
            layoutParams.width = outWidth;
        } else if (level == 1) {
            levelBg.setColor(STRENGTH1);
            layoutParams.width = outWidth / 3;
        } else if (level == 2) {
            levelBg.setColor(STRENGTH2);
            layoutParams.width = outWidth * 2 / 3;
        } else if (level == 3) {
            levelBg.setColor(STRENGTH3);
            layoutParams.width = outWidth;
        }
        levelView.setLayoutParams(layoutParams);
    }

    @Override
    public void destroy() {
        // Cancels the countdown so its callbacks stop updating the button after the page is freed.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }
}
