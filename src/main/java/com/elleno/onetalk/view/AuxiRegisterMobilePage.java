/*
 * Binds a phone number to the registration info that WXAuthPort.getWxReg returns, using an
 * SMS-style code check. Requesting a code checks the number, stores it in rightPhone and runs a
 * user.authcode task, and onAuthCode starts a 60-second countdown when the code is sent. Binding
 * checks the number and code again and requires the number to match rightPhone. It then writes
 * them into mRegInfo and runs WXAuthPort.register through TaskDispatcher, from onRegisterStart to
 * onRegisterEnd. isLock blocks a second request while either one is pending, and a result code of
 * 0 opens the profile page.
 */
package com.elleno.onetalk.view;

import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.app.TaskActivity;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.WXAuthPort;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.view.DialogReflex;

import java.util.Locale;

public class AuxiRegisterMobilePage implements AuxiPort, CoreFree, View.OnClickListener {
    private CoreActivity main;
    private CoreModal modal;
    /**
     * Set while a code request or a register call is running; onAuthCode and onRegisterEnd clear
     * it for every result.
     */
    private boolean isLock;

    private JsonModal mRegInfo;
    private CountDownTimer mCountDownTimer;
    private EditText mEtPhone, mEtAuthCode;
    /**
     * The number a code was last requested for; onAuthCode sets it to null on failure so the bind
     * step asks for a new code.
     */
    private String rightPhone;

    @Override
    public View onLoad(Object source, int sw, int sh, JsonModal args) {
        modal = new CoreModal(source);
        main = modal.getMain();
        mRegInfo = WXAuthPort.getWxReg(main);

        AuxiLinear view = (AuxiLinear) modal.getScaledLayout(R.layout.auxi_register_mobile_page);
        view.setAgency(this);
        // With no registration info, no listeners are attached and the page's buttons do nothing.
        if (null != mRegInfo) initView(view);
        return view;
    }

    private void initView(View view) {
        view.findViewById(R.id.btn_bind).setOnClickListener(this);
        view.findViewById(R.id.tv_auth_code).setOnClickListener(this);
        mEtPhone = (EditText) view.findViewById(R.id.et_phone);
        mEtAuthCode = (EditText) view.findViewById(R.id.et_auth_code);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_auth_code: // 验证码
                if (isLock) return;
                rightPhone = mEtPhone.getText().toString();
                // Clears any old code so it cannot be sent along with the newly requested number.
                mEtAuthCode.setText("");
                if (AuxiRegisterPage.checkPhone(rightPhone)) {
                    isLock = true;
                    JsonModal args = new JsonModal(false);
                    args.put("svcCode", "bind");
                    args.put("authType", 1);
                    args.put("address", rightPhone);
                    AjwxUtil.runAjwxTask(modal.getWeb(), "onAuthCode@user.authcode", args, this);
                }
                else {
                    showAlert("手机号码格式错误");
                }
                break;

            case R.id.btn_bind: // 确定
                // 再次验证手机号和验证码
                if (isLock) return;
                // The number is checked again because it may have been edited after the code was
                // sent, and a changed number also stops the countdown so a new code can be
                // requested at once.
                String phone = mEtPhone.getText().toString();
                String authCode = mEtAuthCode.getText().toString();
                if (!AuxiRegisterPage.checkPhone(phone)) {
                    showAlert("手机号码格式错误");
                }
                else if (!AuxiRegisterPage.checkAuthCode(authCode)) {
                    showAlert("验证码格式错误");
                    mEtAuthCode.setText("");
                }
                else if (!TextUtils.equals(rightPhone, phone)) {
                    showAlert("手机号码已改变，请重新获取验证码");
                    mEtAuthCode.setText("");
                    stopTimer();
                }
                else {
                    isLock = true;
                    // The fields are written into the stored registration object itself, so a
                    // retry after a failed bind overwrites them.
                    mRegInfo.put("idt", 2);
                    mRegInfo.put("id", phone);
                    mRegInfo.put("authCode", authCode);
                    TaskDispatcher.push(new TaskSafeRef(this, "onRegisterStart", new Class[]{JsonModal.class}, new Object[]{mRegInfo},
                            "onRegisterEnd", new Class[]{Integer.TYPE}));
                }
                break;
        }
    }
    /**
     * Runs through TaskDispatcher; the int result is wrapped in a one-element array to match the
     * single int parameter declared for onRegisterEnd.
     */
    public Object onRegisterStart(JsonModal args) {
        return new Object[]{WXAuthPort.register(main, args)};
    }
    /**
     * Maps register result codes to messages, with 4 and 6 sharing one; any code not listed, such
     * as -1, is treated as a network error.
     */
    public void onRegisterEnd(int ret) {
        switch (ret) {
            case 0:
                stopTimer();
                main.getAppActivity().setPost("ajwx('user.home')", null);
                FixUtil.openPage(modal.getWeb(), AuxiDepEditPage.class, TaskActivity.class, "个人信息", null);
                break;

            case 1:
                showAlert("无效的验证码");
                break;
            case 2:
                showAlert("验证码已过期");
                break;
            case 3:
                showAlert("密码不符合安全要求");
                break;

            case 4:
            case 6:
                showAlert("手机号码已被绑定");
                break;
            case 5:
                showAlert("手机号码无效");
                break;
            case 7:
                showAlert("系统不开放注册，请联系管理员获取账号");
                break;
            case -2:
                showAlert("系统异常，请关闭再试");
                break;

            default:
                CommonUtil.toast("网络好像有问题，请稍后再试");
                break;
        }
        isLock = false;
    }

    /**
     * Does nothing if a countdown is already running, so repeated successes cannot start two
     * timers on the same label.
     */
    private void startTimer() {
        if (mCountDownTimer != null) return;
        final TextView tv = (TextView) main.findViewById(R.id.tv_auth_code);
        mCountDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tv.setEnabled(false);
                tv.setTextColor(ContextCompat.getColor(main, R.color.page_cell_value_light));
                // Shows whole seconds left, for example 59999 ms shows 59, and keeps the label
                // disabled while it counts down.
                tv.setText(String.format(Locale.getDefault(), "重新发送(%d)", millisUntilFinished / 1000));
            }
            @Override
            public void onFinish() {
                // Clearing the field here lets the next successful code request start a new timer.
                mCountDownTimer = null;
                tv.setEnabled(true);
                tv.setTextColor(ContextCompat.getColor(main, R.color.title_wrap));
                tv.setText(R.string.register_auth_code);
            }
        };
        mCountDownTimer.start();
    }
    /**
     * Cancels early and restores the label at once, instead of waiting for onFinish.
     */
    private void stopTimer() {
        if (mCountDownTimer == null) return;
        mCountDownTimer.cancel();
        mCountDownTimer = null;
        TextView tv = (TextView) main.findViewById(R.id.tv_auth_code);
        tv.setEnabled(true);
        tv.setTextColor(ContextCompat.getColor(main, R.color.title_wrap));
        tv.setText(R.string.register_auth_code);
    }

    private void showAlert(String msg) {
        DialogReflex.build(main).setMessage(msg)
                .setPositiveButton(android.R.string.ok, null).setCancelable(false).show();
    }

    /**
     * Only the string "[0]" counts as sent and keeps rightPhone; "[1]" and any other result show a
     * failure toast.
     */
    public void onAuthCode(Object ret) {
        if (ret instanceof String) {
            String str = (String) ret;
            if ("[0]".equals(str)) {
                isLock = false;
                startTimer();
                CommonUtil.toast("发送成功");
                return;
            }
            if ("[1]".equals(str)) {
                CommonUtil.toast("发送失败，请核对再试");
            }
            else {
                CommonUtil.toast("网络好像有问题，请稍后再试");
            }
        }
        else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
        rightPhone = null;
        isLock = false;
    }

    @Override
    public void destroy() {
        // Cancelling here stops further ticks from updating the label after the page is gone.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }
}
