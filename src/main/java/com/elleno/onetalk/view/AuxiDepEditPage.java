/*
 * Collects a request to join an organization (a name, a job title, an existing or newly described
 * organization, and badge and licence images) and sends it as the AjwxUtil task
 * "user.applyForJoining", whose integer result code reaches onSubmit. onLoad builds the
 * FixCoreView root and registers this object as its agency, so onMessage receives the "loaded" and
 * "back" events and the results of the organization search, area search, camera and gallery pages.
 * mOrgId decides the path: a non-null id means an existing organization was picked, null means the
 * new-organization form must be filled. mSelectFile must be set before an image is picked, because
 * previewImg reads it to choose the slot. isLock blocks a second submit until onSubmit runs.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ChatCamera;
import com.elleno.onetalk.util.ChatGallery;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.onetalk.util.ProgressBuilder;
import com.elleno.social.AccountUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.io.File;

/**
 * Each listener interface is implemented here and registered on this page's own views, so onClick,
 * afterTextChanged, filter and onEditorAction tell views apart by id or by field.
 */
public class AuxiDepEditPage implements AuxiPort, AuxiPost, View.OnClickListener,
        TextWatcher, InputFilter, TextView.OnEditorActionListener{

    /**
     * Wraps the holder passed to onLoad and supplies the activity and the web object used to open
     * other pages.
     */
    private CoreModal modal;
    private CoreActivity main;
    private FixCoreView core;

    /**
     * Read from the "hideSkip" load option; when true the skip link is hidden and gets no click
     * listener.
     */
    private boolean hideSkip;
    private EditText mEtName;
    private ProgressBuilder mPbTips;
    private EditText mEtJob;
    private EditText mEtComment;
    private TextView mTvAddOrg;
    private EditText mEtOrg;
    private ImageView mIvAddOrg;
    private EditText mEtNewOrgName;
    private EditText mEtNewOrgType;
    /**
     * 1 targets the licence image (iv_img, stored in mLicFile) and 0 the badge image (iv_add,
     * stored in mCerFile); onClick sets it just before selectImg.
     */
    private int mSelectFile;
    /**
     * Absolute path of the cached copy of the badge or card image; submit refuses to run while it
     * is null.
     */
    private String mCerFile;
    private EditText mEtNewOrgAd;
    private ImageView mIvAddOrgType;
    private EditText mEtAddOrgType;
    /**
     * Id of the organization chosen on the search page; null while the new-organization form is
     * used or after initNewOrgView clears it.
     */
    private String mOrgId;
    /**
     * Set when a request is sent and cleared at the end of onSubmit, so taps in between only show
     * a toast.
     */
    private boolean isLock;
    private LinearLayout mllOrgType;
    /**
     * Cached licence image path; required for a new organization, or when the job title contains
     * "法人".
     */
    private String mLicFile;
    /**
     * Registration link read from the user's app settings; when present the page skips its own
     * form.
     */
    private String orgRegUrl;

    @Override
    public View onLoad(Object holder, int width, int height, JsonModal options) {
        // Runs only when the page opens: build the root, attach listeners and agency, optionally
        // schedule a user reload, then either return early for the registration link or inflate
        // the form.
        modal = new CoreModal(holder);
        main = modal.getMain();
        core = new FixCoreView(main);
        core.setQuickGestureMode(0);
        core.pushBack(this);
        core.setAgency(this);
        CoreInfo info = main.getSetting();
        // Without user info, a task pushed with a 15000 ms argument reloads the app list and the
        // user; the name field may then stay empty because initView fills it only if info is
        // already there.
        if(info.getUserInfo() == null) { // 重试载入用户信息
            TaskDispatcher.pushLatch(new Runnable() {
                @Override public void run() {
                    AccountUtil.loadApps(core.main);
                    AccountUtil.loadUser(core.main, "4,5");
                }
            }, 15000L);
        }
        JsonModal apps = info.getUserApps();
        if(apps != null) {
            orgRegUrl = apps.optString("orgRegUrl");
            // Returning before inflating leaves the root empty; the "loaded" branch of onMessage
            // then opens orgRegUrl instead of showing the form.
            if (orgRegUrl != null) return core; // 由loaded切换到创建页面
        }
        hideSkip = options.optBoolean("hideSkip");
        // hideSkip must be read before initView, which uses it to show or hide the skip link.
        View layout = core.getScaledLayout(R.layout.auxi_dep_edit_page);
        core.setLinear((LinearLayout)layout);
        initView(); return core;
    }

    /**
     * Binds every form view to a field and routes clicks, text changes and the space filter back
     * to this object.
     */
    private void initView() {
        core.findViewById(R.id.btn_submit).setOnClickListener(this);
        mEtName = (EditText) core.findViewById(R.id.et_name);
        mPbTips = new ProgressBuilder(main);
        mEtJob = (EditText) core.findViewById(R.id.et_job);
        mEtComment = (EditText) core.findViewById(R.id.et_comment);
        mTvAddOrg = (TextView) core.findViewById(R.id.tv_add);
        mEtOrg = (EditText) core.findViewById(R.id.et_org);
        mIvAddOrg = (ImageView) core.findViewById(R.id.iv_org);

        mEtAddOrgType = (EditText)core.findViewById(R.id.et_org_type1);
        mIvAddOrgType = (ImageView)core.findViewById(R.id.iv_org_type);
        mllOrgType = core.findViewById(R.id.ll_org_type);

        mEtName.addTextChangedListener(this);
        mEtJob.addTextChangedListener(this);
        // The job field gets this object as its only filter, so typed single spaces are dropped.
        mEtJob.setFilters(new InputFilter[]{this});

        mEtOrg.setOnClickListener(this);
        mIvAddOrg.setOnClickListener(this);
        mEtAddOrgType.setOnClickListener(this);
        mIvAddOrgType.setOnClickListener(this);
        mEtJob.setOnClickListener(this);
        mTvAddOrg.setOnClickListener(this);
        core.findViewById(R.id.ll_choose1).setOnClickListener(this);
        core.findViewById(R.id.ll_choose2).setOnClickListener(this);
        core.findViewById(R.id.ll_choose3).setOnClickListener(this);

        core.findViewById(R.id.iv_add).setOnClickListener(this);
        if(hideSkip) {
            core.findViewById(R.id.tv_skip).setVisibility(View.GONE);
        }else{
            core.findViewById(R.id.tv_skip).setOnClickListener(this);
        }

        // Prefills the name from the account nickname when user info was already loaded.
        CoreInfo info = main.getSetting();
        if(info.getUserInfo() != null) {
            String name = info.getUserInfo().optString("nickname");
            mEtName.setText(name);
        }
    }

    /**
     * Follows the parent chain from the current activity, finishing each one until the app's root
     * activity is reached; the root itself stays open, and if main is the root nothing is
     * finished.
     */
    private void reLaunch() {
        CoreActivity root = main.getAppActivity();
        CoreActivity take = main;
        while(take != root) {
            take.finish();
            take = take.parent;
        }
    }

    ////////////TAG: Agency
    @Override
    public void onMessage(View view, String msg, String dat) {
        // Events are told apart by dat; msg carries a payload only for camera and gallery results,
        // where it is the picked file path.
        if(TextUtils.equals(dat, "loaded")) {
            // 载入成功时可以处理后继行为
            main.baseLayout.postToBehind("back", "entry");
            // Only set when onLoad returned early, so this branch runs in registration-link mode.
            if(orgRegUrl != null) { // 打开注册链接
                AssistUtil.openExtUrl(modal.getWeb(), main, orgRegUrl);
                main.setPost(null, "back");
            }
        }else if (TextUtils.equals(dat, "back")) {
            reLaunch();
        }else if(TextUtils.equals(dat, "searchOrg")) { // 搜索单位返回
            // The search page leaves the chosen organization in shared storage under "org"; a null
            // value means nothing was chosen and the form stays as it was.
            DepInfo dep = (DepInfo)main.getShared("org", true);
            if (dep == null) return;
            mEtOrg.setText(dep.getTitle());
            mOrgId = dep.getId();
            // A new organization invalidates the previous job choice, so any selected job rows are
            // cleared.
            removeChoose();
        }else if(TextUtils.equals(dat, "createOrg")) { // 创建单位
            createOrg();
        }else if(TextUtils.equals(dat, "searchAd")) { // 搜索行政区域
            DepInfo dep = (DepInfo)main.getShared("ad", true);
            if(dep == null) return;
            // The area id starts with a separator that is stripped for display; submit and
            // openSearchAd put a "/" back in front, so "/110000" shows as "110000" and is sent as
            // "/110000".
            mEtNewOrgAd.setText(dep.getId().substring(1));
        }else if(TextUtils.equals(dat, "camera") || TextUtils.equals(dat, "gallery")) {
            if(msg != null) previewImg(msg);
        }
    }

    /**
     * Shows or hides the licence-upload card. The card comes from a ViewStub, so the first show
     * inflates it and hooks the image click, and later shows just make the image's grandparent
     * visible again.
     */
    private void setOrgCard(boolean show) {
        if(show) {
            View tv = core.findViewById(R.id.iv_img);
            if(tv != null) {
                ((View)tv.getParent().getParent()).setVisibility(View.VISIBLE);
            }else{
                ViewStub vs = (ViewStub) core.findViewById(R.id.vs_more);
                vs.inflate();
                core.findViewById(R.id.iv_img).setOnClickListener(this);
            }
        }else{
            ImageView iv = (ImageView)core.findViewById(R.id.iv_img);
            if(iv != null) {
                ((View) iv.getParent().getParent()).setVisibility(View.GONE);
                // Hiding also drops the chosen licence and restores the placeholder image and
                // hint, so a hidden card never sends a licence.
                if(mLicFile != null) {
                    mLicFile = null;
                    iv.setImageResource(R.drawable.audit_ex2);
                    ViewGroup parent = (ViewGroup) iv.getParent();
                    // Relies on the card layout: the image's parent holds the hint TextView as its
                    // second child.
                    TextView textView = (TextView)parent.getChildAt(1);
                    textView.setText(R.string.audit_ex_card_hint);
                }
            }
        }
    }

    /**
     * Switches the form to describing a new organization. It clears the job choice and the
     * organization-type row, drops mOrgId so submit takes the new-organization branch, shows the
     * licence card and inflates the new-organization stub.
     */
    private void initNewOrgView(View v) {
        removeChoose();
        mllOrgType.setVisibility(View.GONE);
        if(mOrgId != null) mOrgId = null;
        setOrgCard(true);

        ViewStub vs;
        vs = (ViewStub) core.findViewById(R.id.vs_new_org);
        vs.inflate();

        ViewGroup vg;
        vg = (ViewGroup) v.getParent();
        ViewGroup parent = (ViewGroup) vg.getParent();
        // The tapped view's parent and the two siblings placed before it in the layout are hidden;
        // this needs at least two views before that parent.
        int position = parent.indexOfChild(vg);
        vg.setVisibility(View.GONE);
        parent.getChildAt(position - 1).setVisibility(View.GONE);
        parent.getChildAt(position - 2).setVisibility(View.GONE);

        core.findViewById(R.id.iv_expand_type).setOnClickListener(this);
        core.findViewById(R.id.iv_expand_ad).setOnClickListener(this);
        mEtNewOrgName = (EditText)core.findViewById(R.id.et_org_name);
        mEtNewOrgType = (EditText)core.findViewById(R.id.et_org_type);
        mEtNewOrgType.setOnClickListener(this);
        mEtNewOrgAd = (EditText)core.findViewById(R.id.et_org_ad);
        mEtNewOrgAd.setOnClickListener(this);
        mEtNewOrgName.requestFocus();

        mEtNewOrgName.setOnEditorActionListener(this);
        InputMethodManager imm = (InputMethodManager) modal.getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the keyboard on the new name field so typing can start right away.
        imm.showSoftInput(mEtNewOrgName, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Simulates a tap on the add link, so a "createOrg" message goes through the same
     * initNewOrgView path as a user tap.
     */
    private void createOrg() {
        mTvAddOrg.performClick();
    }

    /**
     * Toggles one of the first two job rows. A non-null tag marks a row as selected, and the job
     * title is rebuilt from the labels of the selected rows.
     */
    private void setChoose(View v) {
        if(v.getTag() != null) {
            LinearLayout ll = (LinearLayout) v;
            ll.setTag(null);
            ImageView iv = (ImageView) ll.getChildAt(0);
            iv.setImageResource(R.drawable.radio_off);
            TextView tv = (TextView) ll.getChildAt(1);
            String del = tv.getText().toString();
            String text = mEtJob.getText().toString();
            // Deselecting removes the label and every separator; with "A、B" and B removed, "A、"
            // becomes "A".
            text = text.replace(del, "").replace(JOB_SPLIT, "");
            mEtJob.setText(text);
            mEtJob.setVisibility(View.GONE);
        }else{
            LinearLayout ll;
            ViewGroup group = (ViewGroup)v.getParent();
            int count = group.getChildCount();
            // The last row in the group is the free-text "other" choice, which cannot be selected
            // together with the fixed rows.
            ll = (LinearLayout)group.getChildAt(count - 1);
            if(ll.getTag() != null){
                ll.setTag(null);
                ImageView iv = (ImageView)ll.getChildAt(0);
                iv.setImageResource(R.drawable.radio_off);
            }

            ll = (LinearLayout) v;
            ll.setTag(Boolean.TRUE);
            ImageView iv = (ImageView) ll.getChildAt(0);
            iv.setImageResource(R.drawable.radio_on_f);

            // The rows at count-3 and count-2 are the two fixed choices; when both are selected
            // the title is "A、B" (first label, separator, second label), otherwise it is the label
            // just tapped.
            ll = (LinearLayout)group.getChildAt(count - 3);
            LinearLayout ll2 = (LinearLayout)group.getChildAt(count - 2);
            if(ll.getTag() != null && ll2.getTag() != null){
                TextView tv = (TextView) ll.getChildAt(1);
                String text = tv.getText().toString() + JOB_SPLIT;
                tv = (TextView) ll2.getChildAt(1);
                text += tv.getText().toString();
                mEtJob.setText(text);
                mEtJob.setVisibility(View.GONE);
            }else { // 只选中其一，职务为当前项
                TextView tv = (TextView) ((LinearLayout) v).getChildAt(1);
                String text = tv.getText().toString();
                mEtJob.setText(text);
                mEtJob.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects the free-text "other" row. Every row from index 2 up is cleared first, so this row
     * is exclusive, and the job field is emptied and shown so the title can be typed.
     */
    private void setOtherChoose(View v) {
        LinearLayout ll;
        // Tapping an already selected "other" row does nothing, so typed text is not wiped.
        if(v.getTag() != null) return;

        ViewGroup group = (ViewGroup)v.getParent();
        int count = group.getChildCount();
        for(int i = 2; i < count; i++){
            ll = (LinearLayout) group.getChildAt(i);
            if(ll.getTag() != null) {
                ll.setTag(null);
                ImageView iv = (ImageView) ll.getChildAt(0);
                iv.setImageResource(R.drawable.radio_off);
            }
        }
        ll = (LinearLayout) v;
        ll.setTag(Boolean.TRUE);
        ImageView iv = (ImageView) ll.getChildAt(0);
        iv.setImageResource(R.drawable.radio_on_f);

        mEtJob.setText("");
        mEtJob.setVisibility(View.VISIBLE);
    }

    /**
     * Clears every selected job row from index 2 up; the job field is emptied and hidden only when
     * at least one row was selected.
     */
    private void removeChoose() {
        LinearLayout ll;
        View v = core.findViewById(R.id.ll_choose1);
        ViewGroup group = (ViewGroup) v.getParent();
        for(int i = 2; i < group.getChildCount(); i++){
            ll = (LinearLayout) group.getChildAt(i);
            if(ll.getTag() != null) {
                ll.setTag(null);
                ImageView iv = (ImageView) ll.getChildAt(0);
                iv.setImageResource(R.drawable.radio_off);

                mEtJob.setVisibility(View.GONE);
                mEtJob.setText("");
            }
        }
    }


    /**
     * Offers gallery (index 0) or camera (index 1); EventReflex finds onSelectImg by name, so that
     * method must stay public with this signature.
     */
    private void selectImg(View v) {
        AssistUtil.buildDialog(main).setItems(
                new String[]{"相册","拍照"}, new EventReflex(this, "onSelectImg")
        ).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Without the needed permission, the choice is deferred to grant and the picker is not opened
     * now; the picked path comes back through onMessage as "gallery" or "camera".
     */
    public void onSelectImg(DialogInterface dialog, int which) {
        boolean granted;
        if (which == 0) {
            granted = GrantPermission.isGrantedStorage(main);
            if(granted == false) { grant(dialog, which); return; }
            ChatGallery.matisse(main, 1, false);
        }else if(which == 1) {
            granted = GrantPermission.isGrantedCamera(main);
            if(granted == false) { grant(dialog, which); return; }
            ChatCamera.record(main, 3, false);
        }
    }

    /**
     * Hands TaskDispatcher the dialog and index together with the shared signature of onGrant and
     * onSelectImg, so the same arguments can be replayed into onSelectImg once onGrant reports
     * success.
     */
    private void grant(DialogInterface dialog, int which) {
        Class<?>[] params = new Class<?>[] {DialogInterface.class, int.class};
        Object[] args = new Object[] {dialog, which };
        TaskDispatcher.pushSafeRef(this, "onGrant", params, args,
                "onSelectImg", params);
    }

    /**
     * Asks for storage access for index 0 and camera access for index 1; it returns the arguments
     * for onSelectImg when access is granted, and null when it is refused or the index is any
     * other value.
     */
    public Object onGrant(DialogInterface dialog, int which) {
        boolean granted = false;
        if (which == 0) {
            granted = GrantPermission.checkStorage(main, true);
        }else if(which == 1) {
            granted = GrantPermission.checkCamera(main, true);
        }
        return granted ? new Object[]{dialog, which } : null;
    }

    /**
     * Copies the picked image into the cache as "audit" + mSelectFile + extension; "/p/x.png" with
     * mSelectFile 1 becomes "audit1.png", and a path with no dot gets ".jpg". If the copy fails,
     * the fields and the image are left unchanged.
     */
    private void previewImg(String file) {
        int iPos = file.lastIndexOf('.');
        String ext = iPos == -1 ? ".jpg" : file.substring(iPos);
        String name = "audit" + mSelectFile + ext;
        File src = new File(file);
        File dst = new File(AssistUtil.getCachePath(main, name));
        boolean ok = DataUtil.copyFile(src, dst); if(ok == false) return;
        ImageView iv;
        if (mSelectFile == 1) {
            iv = (ImageView) core.findViewById(R.id.iv_img);
            mLicFile = dst.getAbsolutePath();
        }else{
            iv = (ImageView) core.findViewById(R.id.iv_add);
            mCerFile = dst.getAbsolutePath();
        }
        // Each slot always reuses the same cache file name, so memory and disk caching are turned
        // off to keep Glide from showing the image that was overwritten.
        Glide.with(main).load(dst).skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE).dontAnimate().into(iv);

        ViewGroup parent = (ViewGroup)iv.getParent();
        TextView textView = (TextView)parent.getChildAt(1);
        // The hint under the image changes to "tap to change" once a file is chosen.
        textView.setText("点击修改");
    }

    /**
     * The same type dialog serves the existing-organization row and the new-organization form.
     */
    private void selectType(View v) { // 选择类型
        AssistUtil.buildDialog(main).setItems(
                ITEMS_TYPE, new EventReflex(this, "onSelectType")
        ).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * which indexes ITEMS_TYPE; both type fields are updated when they exist, whichever one opened
     * the dialog.
     */
    public void onSelectType(DialogInterface dialog, int which) {
        if(mEtNewOrgType != null)
            mEtNewOrgType.setText(ITEMS_TYPE[which]);
        if(mEtAddOrgType != null)
            mEtAddOrgType.setText(ITEMS_TYPE[which]);
    }

    /**
     * Returns true for an empty string; submit rejects empty names before calling this.
     * Character.isDigit also counts non-ASCII digits.
     */
    private boolean isAllDigit(String text) {
        for(int index = 0; index < text.length(); index ++) {
            if(Character.isDigit(text.charAt(index)) == false) return false;
        }
        return true;
    }

    /**
     * Maps a type label to its 1-based code, e.g. "工商企业" to 2, and gives 0 for any text not in
     * ITEMS_TYPE.
     */
    private int getOrgType(String text) {
        for(int i = 0; i< ITEMS_TYPE.length; i++) {
            if(ITEMS_TYPE[i].equals(text)) { return i + 1;}
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        // Each case handles a single id or a group of ids that act alike.
        switch (v.getId()) {
            case R.id.btn_submit:
            {
                if (isLock) {
                    CommonUtil.toast("提交中...");
                    return;
                }
                // With no existing organization chosen, the new-organization form must exist and
                // its name, type, area and licence must all be filled, checked in that order with
                // one toast each.
                if (TextUtils.isEmpty(mOrgId)){
                    if (mEtNewOrgName == null) {
                        CommonUtil.toast("请选择或创建单位");
                        return;
                    }else if(mEtNewOrgName.length() == 0) {
                        CommonUtil.toast("请输入单位名称");
                        return;
                    }else if(mEtNewOrgType.length() == 0) {
                        CommonUtil.toast("请选择单位类型");
                        return;
                    }else if(mEtNewOrgAd.length() == 0) {
                        CommonUtil.toast("请选择行政区域");
                        return;
                    }else if(TextUtils.isEmpty(mLicFile)) {
                        CommonUtil.toast("请上传营业执照副本");
                        return;
                    }
                }
                String name = mEtName.getText().toString();
                String job = mEtJob.getText().toString();
                String comment = mEtComment.getText().toString();

                if(TextUtils.isEmpty(name)) {
                    CommonUtil.toast("姓名不能为空");
                    return;
                }else if(isAllDigit(name)) {
                    CommonUtil.toast("姓名不能全为数字");
                    return;
                }else if(TextUtils.isEmpty(job)) {
                    CommonUtil.toast("职务不能为空");
                    return;
                }else if(job.contains("法人") && mLicFile == null) {
                    CommonUtil.toast("请上传营业执照副本");
                    return;
                }else if(mCerFile == null) {
                    CommonUtil.toast("请上传个人工牌或名片");
                    return;
                }

                // Shows progress, disables the button and locks before sending; onSubmit undoes
                // all three.
                mPbTips.show("提交中...");
                core.findViewById(R.id.btn_submit).setEnabled(false);
                isLock = true;
                JsonModal data = new JsonModal(false);
                if (TextUtils.isEmpty(mOrgId)) { // 新建单位
                    // A new organization is sent under the fixed group id together with its title,
                    // type code, "/"-prefixed area and licence path.
                    data.put("orgId", "cn-auditor-group");
                    data.put("orgTitle", mEtNewOrgName.getText().toString());
                    data.put("orgType", getOrgType(mEtNewOrgType.getText().toString()));
                    data.put("govArea", "/" + mEtNewOrgAd.getText().toString());
                    data.put("licFile", mLicFile);
                }else{
                    data.put("orgId", mOrgId);
                    if(mLicFile != null) {
                        data.put("licFile", mLicFile);
                    }
                }
                data.put("name", name);
                data.put("certFile", mCerFile);
                data.put("jobTitle", job);
                if(TextUtils.isEmpty(comment) == false) data.put("comment", comment);
                // The text before "@" names onSubmit as the handler that gets the integer result
                // code.
                AjwxUtil.runAjwxTask(main, "onSubmit@user.applyForJoining", data, this);
                break;
            }case R.id.btn_enter:
            case R.id.tv_skip:
            {
                reLaunch();
                break;
            }case R.id.tv_add: // 创建单位，挂一个 主动输入单位
            {
                initNewOrgView(v);
                break;
            }case R.id.iv_org:
            case R.id.et_org:
            {
                openSearchOrg();
                break;
            }case R.id.iv_org_type:
            case R.id.et_org_type1:
            {
                selectType(v);
                break;
            }case R.id.iv_expand_type:
            case R.id.et_org_type:
            {
                selectType(v);
                break;
            }case R.id.iv_expand_ad:
            case R.id.et_org_ad:
            {
                openSearchAd();
                break;
            }case R.id.iv_img:
            {
                // The licence image is slot 1; see mSelectFile.
                mSelectFile = 1;
                selectImg(v);
                break;
            }case R.id.iv_add:
            {
                mSelectFile = 0;
                selectImg(v);
                break;
            }case R.id.ll_choose2:
            case R.id.ll_choose1:
            {
                setChoose(v);
                break;
            }case R.id.ll_choose3:
            {
                setOtherChoose(v);
                break;
            }default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The submit button is enabled only while both name and job are non-empty.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if(mEtName.length() > 0 && mEtJob.length() > 0) {
            core.findViewById(R.id.btn_submit).setEnabled(true);
        }else{
            core.findViewById(R.id.btn_submit).setEnabled(false);
        }
        // With an existing organization, the licence card follows the job title: shown while it
        // contains "法人", otherwise hidden, which also clears the chosen licence.
        if(mOrgId != null) {
            setOrgCard(mEtJob.getText().toString().contains("法人"));
        }
    }

    @Override // InputFilter
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        // Only a source equal to one space is dropped (by returning ""); null keeps the input, so
        // longer pasted text with spaces passes through.
        if(source.equals(" ")) return "";
        return null;
    }

    /**
     * When the name ends in a typical company suffix, the type is set to the business type;
     * returning false leaves the editor action to the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String text = mEtNewOrgName.getText().toString();
        if(text.endsWith("公司") || text.endsWith("厂") || text.endsWith("集团") || text.endsWith("事务所")) {
            mEtNewOrgType.setText("工商企业");
        }
        return false;
    }

    /**
     * Joins the two fixed job labels when both are selected; setChoose also strips it when a label
     * is deselected.
     */
    public static final String JOB_SPLIT = "、";
    /**
     * The array order defines the type codes that are sent: index plus one, so 1 and 2.
     */
    public static final String[] ITEMS_TYPE = new String[] {"政府部门/事业单位", "工商企业"};

    /**
     * Opens the organization search page. When an organization is already chosen, it is placed in
     * shared "org" with its type code (set only when non-zero), and the page answers with a
     * "searchOrg" message.
     */
    private void openSearchOrg() {
        JsonModal data = new JsonModal(false);
        data.put("entry", "searchOrg");
        if(mOrgId != null) {
            DepInfo org = new DepInfo(mOrgId, mEtOrg.getText().toString());
            if(mEtAddOrgType != null) {
                int nType = getOrgType(mEtAddOrgType.getText().toString());
                if(nType != 0) org.setType(nType);
            }
            main.setShared("org", org);
        }
        // The type code comes from the existing-organization type field; unknown text sends 0.
        data.put("orgType", getOrgType(mEtAddOrgType.getText().toString()));
        JsonModal options = new JsonModal(false);
        options.put("key", "AuxiTitleBarT9");
        options.put("entry", "search");
        options.put("text", "搜索单位（至少2个关键字）");
        FixUtil.openCustomFadePage(modal.getWeb(), AuxiSearchOrgPage.class, null, options, data);
    }

    /**
     * Opens the area search page. The current area, if any, goes along with its "/" prefix
     * restored, and the choice comes back as "searchAd" with the area in shared "ad".
     */
    private void openSearchAd() {
        JsonModal data = new JsonModal(false);
        data.put("entry", "searchAd");
        String text = mEtNewOrgAd.getText().toString();
        if(text.length() > 0) data.put("ad", "/" + text);
        FixUtil.openFadePage(modal.getWeb(), AuxiSearchAdPage.class, (String)null, "选择行政区域", data);
    }

    /**
     * Hides progress and re-enables submit whatever the result. Code 0 replaces the form with the
     * pending-review layout; 1, 2, 3 and 101 show their toasts, and any other code shows a network
     * toast.
     */
    public void onSubmit(Object obj) {
        mPbTips.hide();
        core.findViewById(R.id.btn_submit).setEnabled(true);
        int retCode = (Integer)obj;
        switch (retCode) {
            case 0: // 等待审核
            {
                core.removeAllViews();
                View layout = core.getScaledLayout(R.layout.auxi_dep_edit_success);
                layout.findViewById(R.id.btn_enter).setOnClickListener(this);
                core.addView(layout);
                break;
            }case 3: // 已提交过申请
            {
                CommonUtil.toast("已经提交过申请，请等待审批");
                break;
            }case 2: // 已加入该单位
            {
                CommonUtil.toast("已经加入该企业");
                break;
            }case 1: // 未找到单位
            {
                CommonUtil.toast("企业不存在");
                break;
            }case 101: // 文件上传出错
            {
                CommonUtil.toast("文件上传失败，请稍后再试");
                break;
            }default:
            {
                CommonUtil.toast("网络好像有问题，请稍后再试");
                break;
            }
        }
        // Released only after the result is handled, so no new submit starts while the result is
        // being shown.
        isLock = false;
    }

    //////////TAG: Models --------------------------------------------
    public static class DepInfo extends JsonClass {
        private String id;
        private String title;
        private int showOrder;
        private int type;
        private String govArea;
        private String govBranch;
        private String labels;

        public DepInfo() {}
        /**
         * Used by openSearchOrg to pass the current choice without a full record.
         */
        public DepInfo(String id, String title) { this.id = id; this.title = title;}

        ////////////TAG: Getter&Setter
        public String getId() {
            // For area records the id begins with a separator character that onMessage strips
            // before display.
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getShowOrder() {
            return showOrder;
        }

        public void setShowOrder(int showOrder) {
            this.showOrder = showOrder;
        }

        public int getType() {
            // Holds an ITEMS_TYPE code (1 or 2) when set by openSearchOrg; 0 there means the type
            // was unknown and was not set.
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getGovArea() {
            return govArea;
        }

        public void setGovArea(String govArea) {
            this.govArea = govArea;
        }

        public String getGovBranch() {
            return govBranch;
        }

        public void setGovBranch(String govBranch) {
            this.govBranch = govBranch;
        }

        public String getLabels() {
            return labels;
        }

        public void setLabels(String labels) {
            this.labels = labels;
        }
    }
}
