/*
 * Shows a full-screen consent page for turning on the HwMdm feature. onLoad fills the statement
 * and license text from HTML string resources and styles the two buttons. It also presets the
 * "don't show again" box from the stored setting. Agree first makes sure device admin is active,
 * which may wait for an "onAdminActive" message that clicks agree again, and then tries
 * hwMdm.enable(). If enabling fails, the `failure` flag switches the page to a manual mode, where
 * the next agree press creates an AppLifecycle and closes. Cancel, the back key and a successful
 * enable all close the activity with the fade flag set.
 */
package com.elleno.onetalk.view;

import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.task.GrantDozeTask;
import com.elleno.onetalk.util.AppLifecycle;
import com.elleno.onetalk.util.HwMdm;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonDrawable;
import com.elleno.view.OnShowEvent;

public class AuxiHwMdmPage implements AuxiPort, AuxiPost,
        OnShowEvent, View.OnTouchListener, View.OnClickListener, View.OnKeyListener {
    private AuxiModal modal;
    private HwMdm hwMdm;

    private Button mBtnAgree;
    private TextView mTvContent;
    private CheckedTextView mTvCheck;

    /**
     * Set once enabling fails, and from then on the agree button takes the manual path.
     */
    private boolean failure;

    @Override
    public View onLoad(Object host, int kind, int ui, JsonModal attr) {
        modal = new AuxiModal(host);
        AuxiLayout view = (AuxiLayout) modal.getScaledLayout(R.layout.auxi_hw_mdm_page);
        view.setAgency(this);
        // onTouch returns true, so every touch on the page is consumed and nothing underneath
        // receives it.
        view.setOnTouchListener(this);
        // The back key reaches this listener only while the page has focus, which onShow requests.
        view.setOnKeyListener(this);

        Resources resources = modal.getMain().getResources();
        modal.getBase().setTintShadow(AppUtil.getResColor(resources, R.color.alert_shadow));

        MainRootRender.setTitleColor(modal.getMain());

        Button btnCancel = view.findViewById(R.id.btn_cancel);
        Button btnAgree = view.findViewById(R.id.btn_agree);

        AppUtil.setBackgroundDrawable(btnCancel, new ButtonDrawable(
                AppUtil.getResDrawable(resources, R.drawable.round_button_bg_gray)));
        AppUtil.setBackgroundDrawable(btnAgree, new ButtonDrawable(
                AppUtil.getResDrawable(resources, R.drawable.round_button_bg)));

        btnCancel.setOnClickListener(this);
        btnAgree.setOnClickListener(this);
        mBtnAgree = btnAgree;

        Spanned html = Html.fromHtml(resources.getString(R.string.hw_mdm_read_statement));
        TextView text = view.findViewById(R.id.tv_content);
        text.setText(html);
        mTvContent = text;

        html = Html.fromHtml(resources.getString(R.string.hw_mdm_read_license));
        text = view.findViewById(R.id.tv_reg_agreement);
        text.setText(html);
        text.setOnClickListener(this);

        CheckedTextView box = view.findViewById(R.id.tv_check);
        box.setOnClickListener(this);
        mTvCheck = box;
        // When the page is suppressed, the box starts checked, matching the inverse value onClick
        // stores with setShow.
        if (!HwMdm.canShow(modal.getMain(), 0)) {
            mTvCheck.setChecked(true);
        }

        hwMdm = new HwMdm(modal.getMain());
        return view;
    }

    private void finish() {
        // Sets the static fade flag before finishing, so every exit from this page goes through
        // this method.
        CoreActivity.TRANSITION_FINISH_FADE = true;
        modal.getMain().finish();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back closes the page; other keys return false and continue normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_agree) {
            if (failure) {
                new AppLifecycle(modal.getMain());
                finish();
            }else{
                if (!HwMdm.isAdminActive(modal.getMain())) {
                    // When waiting starts, the click ends here, and the later "onAdminActive"
                    // message re-runs this branch through performClick. If waiting cannot start,
                    // enabling is tried anyway.
                    if (HwMdm.waitAdminActive(modal.getMain(), "onAdminActive")) {
                        return;
                    }
                }
                if (hwMdm.enable()) {
                    CommonUtil.toast(R.string.hw_mdm_enable);
                    HwMdm.setEnable(modal.getMain(), true);
                    finish();
                }else{
                    Spanned spanned = Html.fromHtml(modal.getMain().getString(R.string.hw_mdm_unavailable));
                    mTvContent.setText(spanned);
                    mBtnAgree.setText(modal.getMain().getString(R.string.hw_mdm_manual));
                    // Switches the text and button label to manual mode, and records the feature
                    // as disabled.
                    failure = true;
                    HwMdm.setEnable(modal.getMain(), false);
                }
            }
        }
        else if (id == R.id.btn_cancel) {
            finish();
        }
        // These checks sit outside the else-if chain, but the ids differ, so at most one branch
        // acts per click.
        if (id == R.id.tv_check) {
            mTvCheck.setChecked(!mTvCheck.isChecked());
            // The stored flag is the inverse of the box, so checked means the page should not show
            // again.
            HwMdm.setShow(modal.getMain(), !mTvCheck.isChecked());
            return;
        }
        if (id == R.id.tv_reg_agreement) {
            HwMdm.showAgreement(modal.getMain());
        }
    }

    @Override
    public void onShow(View agent) {
        agent.setFocusable(true);
        agent.setFocusableInTouchMode(true);
        agent.requestFocus();
    }

    @Override
    public void onMessage(View agent, String value, String type) {
        if ("onActivityStopped".equals(type)) {
            // When the activity stops, the doze task is posted with the main activity's parent.
            TaskDispatcher.post(new GrantDozeTask(modal.getMain().parent));
        }else if ("onAdminActive".equals(type)) {
            mBtnAgree.performClick();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
