/*
 * Shows one member's application to join an organization and, while it is pending and viewed by
 * someone other than the applicant, lets a reviewer edit its details and either approve it or open
 * a rejection page. The record comes from the shared slot "audit_info", or, when that slot is
 * empty, from a server request sent on the "loaded" message. initView renders the record and runs
 * again each time the record changes. Child pages are opened with an "entry" value and answer
 * through onMessage with the same string as its type, passing their results through shared slots.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.EasyClickableSpan;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.io.File;
import java.util.Locale;

public class AuxiDepAuditInfoPage
        implements AuxiPort, AuxiPost, View.OnClickListener, TextWatcher, InputFilter, TextView.OnEditorActionListener {
    /**
     * Set while a load or approve request is in flight so a second tap or message cannot send a
     * duplicate. It is cleared in both callbacks, onLoadAuditInfo and onAudit, on success and on
     * failure.
     */
    private boolean isLock;
    private FixCoreView     core;
    /**
     * Used only when no record was shared on load. Together with memberUid it forms the request
     * body for fetching the record.
     */
    private String          orgId;
    private String          memberUid;
    private CoreActivity    main;
    private CoreModal       modal;
    private EditText        mEtOrg;
    private EditText        mEtName;
    private EditText        mEtJob;
    private TextView        mTvGovArea;
    private TextView        mTvOrgType;
    private ImageView       mIvOrg;
    private ImageView       mIvGovArea;
    private ImageView       mIvOrgType;

    /**
     * The application being shown. While it is null, initView does nothing, so the page stays
     * blank until onLoadAuditInfo fills it.
     */
    private AuxiDepAuditTabView.AuditInfo mAuditInfo;
    /**
     * Organization id picked on the search page. It is null until a pick is made and is sent on
     * approval only when it differs from the record's own orgId.
     */
    private String newOrgId;

    /**
     * Reads the shared record first; only when that slot yields null are orgId and uid kept from
     * the page data, for the later fetch in onMessage. The layout is inflated and wired before
     * initView, which returns at once if there is no record yet.
     */
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        mAuditInfo = (AuxiDepAuditTabView.AuditInfo) main.getShared("audit_info", true);
        if (mAuditInfo == null){
            orgId = data.optString("orgId");
            memberUid = data.optString("uid");
        }
        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_dep_audit_info_page);
        core.setAgency(this);
        core.setQuickGestureMode(1);
        core.toScroll();
        core.parent = modal.getWeb();

        initView();

        return core;
    }

    /**
     * Fills every field from mAuditInfo and then sets the editability by status. Status 1 is
     * pending: the applicant sees a waiting hint, and anyone else gets the approve and reject
     * buttons plus the edit icons. Any other status makes the page read-only and shows the audit
     * time. Status 2 uses the agreed colour, and status 3 also shows the reject reason with
     * clickable links. It may run several times, after a load, a rejection or an approval.
     */
    private void initView(){
        if (mAuditInfo == null){
            return ;
        }
        core.findViewById(R.id.iv_avatar).setOnClickListener(this);
        core.findViewById(R.id.btn_reject).setOnClickListener(this);
        core.findViewById(R.id.btn_agree).setOnClickListener(this);

        ImageView mIvAvatar = (ImageView) core.findViewById(R.id.iv_avatar);
        TextView mTvStatus = (TextView) core.findViewById(R.id.tv_status);
        TextView mTvHint = (TextView) core.findViewById(R.id.tv_hint);
        TextView mTvTime = (TextView) core.findViewById(R.id.tv_time);
        mEtOrg = (EditText) core.findViewById(R.id.et_org);
        mIvOrg = (ImageView) core.findViewById(R.id.iv_org);
        mTvGovArea = (TextView) core.findViewById(R.id.tv_org_add);
        mIvGovArea = (ImageView) core.findViewById(R.id.iv_org_add);
        mTvOrgType = (TextView) core.findViewById(R.id.tv_org_type);
        mIvOrgType = (ImageView) core.findViewById(R.id.iv_org_type);
        mEtName = (EditText) core.findViewById(R.id.et_name);
        ImageView mIvEditName = (ImageView) core.findViewById(R.id.iv_edit_name);
        mEtJob = (EditText) core.findViewById(R.id.et_job);
        ImageView mIvEditJob = (ImageView) core.findViewById(R.id.iv_edit_job);

        mEtName.addTextChangedListener(this);
        mEtJob.addTextChangedListener(this);
        mEtOrg.addTextChangedListener(this);

        CoreInfo coreInfo = main.getSetting();
        // True when the signed-in user is the applicant, which hides the reviewer controls on a
        // pending record.
        boolean isMe = TextUtils.equals(coreInfo.getUid(), mAuditInfo.getUid());

        Glide.with(main)
                .load(coreInfo.getUserCacheDir(mAuditInfo.getUid(), "head/h.png")).dontAnimate()
                .error(R.drawable.avatar_round)
                .placeholder(R.drawable.avatar_round)
                .into(mIvAvatar);

        mTvStatus.setText(AuxiDepAuditTabView.getAuditStatus(mAuditInfo.getStatus()));
        // The < flag reuses the same argument, so one timestamp gives year-month-day hour:minute.
        mTvTime.setText(String.format(Locale.getDefault(), "%tY-%<tm-%<td %<tH:%<tM", mAuditInfo.getCreateTime()));

        mEtName.setText(mAuditInfo.getName());
        mEtJob.setText(mAuditInfo.getJobTitle());
        mEtOrg.setText(mAuditInfo.getOrgName());

        // orgType is a 1-based index into ITEMS_TYPE, and 0 or less means none. For example, type
        // 2 shows ITEMS_TYPE[1]. A type past the end of the array still shows the row, but its
        // text stays as set in the layout.
        if (mAuditInfo.getOrgType() > 0){
            if (mAuditInfo.getOrgType() <= AuxiDepEditPage.ITEMS_TYPE.length){
                mTvOrgType.setText(AuxiDepEditPage.ITEMS_TYPE[mAuditInfo.getOrgType() - 1]);
            }
            ((View)(mTvOrgType.getParent())).setVisibility(View.VISIBLE);
        }

        // The area is stored with a slash at each end, for example "/a/b/". Both are removed for
        // display, giving "a/b", and the approve handler adds them back.
        if (!TextUtils.isEmpty(mAuditInfo.getGovArea())){
            String area = mAuditInfo.getGovArea();
            if (area != null) {
                if (area.charAt(0) == '/') {
                    area = area.substring(1);
                }
                int div = area.length() - 1;
                if (area.charAt(div) == '/') {
                    area = area.substring(0, div);
                }
            }
            mTvGovArea.setText(area);
            ((View)(mTvGovArea.getParent())).setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(mAuditInfo.getComment())){
            core.findViewById(R.id.comment).setVisibility(View.VISIBLE);
            ((TextView)core.findViewById(R.id.tv_comment)).setText(mAuditInfo.getComment());
        }

        // Loading the attachment previews may hit the network, so it is handed to TaskDispatcher
        // by method name. onPreviewStart gets the licence and certificate paths, and its two-slot
        // result lines up with onPreviewEnd's two parameters.
        if (!TextUtils.isEmpty(mAuditInfo.getLicFile()) || !TextUtils.isEmpty(mAuditInfo.getCertFile())){
            TaskDispatcher.push(new TaskSafeRef(this, "onPreviewStart",
                    new Class[]{String.class, String.class},
                    new Object[]{mAuditInfo.getLicFile(), mAuditInfo.getCertFile()},
                    "onPreviewEnd",
                    new Class[]{String.class, String.class}));
        }


        // Only a pending record can be acted on. The non-applicant branch also enables the
        // organization field so that tapping it can start editing.
        if (mAuditInfo.getStatus() == 1){

            if (isMe){
                mTvHint.setText("提交申请后，还需单位管理员审核资料\n一般需要1-2个工作日，请耐心等待");
            }else {
                core.findViewById(R.id.btns).setVisibility(View.VISIBLE);

                mIvEditName.setVisibility(View.VISIBLE);
                mIvEditJob.setVisibility(View.VISIBLE);
                mIvGovArea.setVisibility(View.VISIBLE);
                mIvOrgType.setVisibility(View.VISIBLE);
                mIvOrg.setVisibility(View.VISIBLE);

                mIvEditName.setOnClickListener(this);
                mIvEditJob.setOnClickListener(this);
                mIvGovArea.setOnClickListener(this);
                mIvOrgType.setOnClickListener(this);
                mIvOrg.setOnClickListener(this);
                mEtOrg.setOnClickListener(this);

                mEtOrg.setEnabled(true);
            }
        } else {
            core.findViewById(R.id.btns).setVisibility(View.GONE);
            mIvEditName.setVisibility(View.GONE);
            mIvEditJob.setVisibility(View.GONE);
            mIvGovArea.setVisibility(View.GONE);
            mIvOrgType.setVisibility(View.GONE);
            mIvOrg.setVisibility(View.GONE);

            mIvEditName.setOnClickListener(null);
            mIvEditJob.setOnClickListener(null);
            mIvGovArea.setOnClickListener(null);
            mIvOrgType.setOnClickListener(null);
            mIvOrg.setOnClickListener(null);

            // Clearing focusability blocks typing in the name and organization fields. The job
            // field is not changed here, and these icons no longer have click listeners.
            mEtName.setFocusable(false);
            mEtName.setFocusableInTouchMode(false);
            mEtOrg.setFocusable(false);
            mEtOrg.setFocusableInTouchMode(false);
            mEtOrg.setOnClickListener(null);
            mEtOrg.setEnabled(false);
            mIvEditJob.setFocusable(false);
            mIvEditJob.setFocusableInTouchMode(false);
            mIvGovArea.setFocusable(false);
            mIvGovArea.setFocusableInTouchMode(false);
            mIvOrgType.setFocusable(false);
            mIvOrgType.setFocusableInTouchMode(false);
            mIvOrg.setFocusable(false);
            mIvOrg.setFocusableInTouchMode(false);

            mTvHint.setText(String.format(Locale.getDefault(), "审核时间：%tY-%<tm-%<td %<tH:%<tM", mAuditInfo.getAuditTime()));
            // Any finished status other than 2 gets the rejected colour.
            mTvStatus.setTextColor(ContextCompat.getColor(main,
                    mAuditInfo.getStatus() == 2
                            ? R.color.audit_info_agreed
                            : R.color.audit_info_rejected));

            if (mAuditInfo.getStatus() == 3){
                core.findViewById(R.id.reason).setVisibility(View.VISIBLE);
                TextView mTvReason = (TextView) core.findViewById(R.id.tv_reason);
                CharSequence reason = findAnchor(mAuditInfo.getReason());
                mTvReason.setText(reason);
                // findAnchor returns the plain String when no link was found, so the movement
                // method that makes spans clickable is set only when there are links.
                if (reason instanceof Spannable) {
                    mTvReason.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        }
    }

    private int[] findAnchor(String desc, int idx) {
        int[] result = new int[]{idx - 1, idx + 3};
        while (result[0] >= 0 && (desc.charAt(result[0])) <= 255
                && desc.charAt(result[0]) != ' ') {
            result[0] = result[0] - 1;
        }
        // A back scan that ran off the start leaves -1, which becomes 0. Otherwise the index sits
        // on the stopping character, so one is added to exclude it.
        if (result[0] < 0) {
            result[0] = 0;
        } else {
            result[0] = result[0] + 1;
        }
        while (result[1] < desc.length() && (desc.charAt(result[1])) <= 255
                && desc.charAt(result[1]) != ' ') {
            result[1] = result[1] + 1;
        }
        return result;
    }
    /**
     * Wraps each "://" link in desc in a clickable span over the bounds from the overload above.
     * The next search starts at the previous link's end, so links never overlap. It stops when no
     * "://" is left or the last link reaches the end of the text. Null and text without links are
     * returned unchanged as Strings.
     */
    private CharSequence findAnchor(String desc) {
        if (desc == null) return desc;
        int idx = desc.indexOf("://");
        if (idx == -1) return desc;
        SpannableString spans = new SpannableString(desc);
        while (true) {
            int[] result = findAnchor(desc, idx);
            EasyClickableSpan span = new EasyClickableSpan(
                    desc.substring(result[0], result[1]));
            spans.setSpan(span, result[0], result[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (result[1] < desc.length()) {
                idx = desc.indexOf("://", result[1]);
                if (idx == -1) {
                    break;
                }
            } else {
                break;
            }
        }
        return spans;
    }

    /**
     * Dispatches taps on the buttons, edit icons, avatar and previews.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_agree:
                // The lock is released in onAudit, so repeated taps before the reply send nothing.
                if (isLock) {
                    return;
                }
                isLock = true;
                JsonModal reqData = new JsonModal(false);
                reqData.put("orgId", mAuditInfo.getOrgId());
                reqData.put("memberUid", mAuditInfo.getUid());
                if (newOrgId != null && !newOrgId.equals(mAuditInfo.getOrgId())){
                    reqData.put("newOrgId", newOrgId);
                }
                // getOrgType maps the shown label back to its 1-based index, so an unset label
                // sends 0.
                reqData.put("orgType", getOrgType(mTvOrgType.getText().toString()));
                // A cleared field sends the stored value instead of an empty one. The shown area
                // gets back the slashes at both ends that initView stripped.
                reqData.put("govArea", mTvGovArea.getText().toString().length() > 0
                        ? "/" + mTvGovArea.getText().toString() + "/"
                        : mAuditInfo.getGovArea());
                reqData.put("name", mEtName.length() > 0
                        ? mEtName.getText().toString()
                        : mAuditInfo.getName());
                reqData.put("orgTitle", mEtOrg.length() > 0
                        ? mEtOrg.getText().toString()
                        : mAuditInfo.getOrgName());
                reqData.put("jobTitle", mEtJob.length() > 0
                        ? mEtJob.getText().toString()
                        : mAuditInfo.getJobTitle());
                reqData.put("status", 2);
                // The part before '@' names this page's method that receives the reply, onAudit.
                AjwxUtil.runAjwxTask(main, "onAudit@user.audit", reqData, this);
                break;
            case R.id.btn_reject:
                // The record is placed in the shared slot for the reject page. That page answers
                // with the "reject" message, and onMessage reads the record back and re-renders.
                JsonModal params = new JsonModal(false);
                params.put("entry", "reject");
                main.setShared("audit_info", mAuditInfo);
                FixUtil.openPage(modal.getWeb(), AuxiDepAuditRejectPage.class, "拒绝意见", params);
                break;
            case R.id.iv_avatar:
                FixUtil.openPerson(modal.getWeb(), mAuditInfo.getUid(), true, false);
                break;
            // The name field starts non-focusable in the read-only state. Here it is made
            // focusable, the caret is put at the end and the soft keyboard is forced open. The job
            // and organization cases below do the same.
            case R.id.iv_edit_name:
                mEtName.setFocusable(true);
                mEtName.setFocusableInTouchMode(true);
                mEtName.setSelection(mEtName.length());
                mEtName.requestFocus();
                InputMethodManager imm1 = (InputMethodManager)modal.getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm1.showSoftInput(mEtName, InputMethodManager.SHOW_FORCED);
                break;
            case R.id.iv_edit_job:
                mEtJob.setFocusable(true);
                mEtJob.setFocusableInTouchMode(true);
                mEtJob.setSelection(mEtJob.length());
                mEtJob.requestFocus();
                InputMethodManager imm = (InputMethodManager)modal.getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mEtJob, InputMethodManager.SHOW_FORCED);
                break;
            case R.id.iv_org_add:
                openSearchAd();
                break;
            // Both previews open the same two-image viewer; each one puts its own image first.
            case R.id.iv_img:
                FixUtil.openImage(core, new String[]{mAuditInfo.getLicFile(), mAuditInfo.getCertFile()}, 0L, null);
                break;
            case R.id.iv_add:
                FixUtil.openImage(core, new String[]{mAuditInfo.getCertFile(), mAuditInfo.getLicFile()}, 0L, null);
                break;
            case R.id.iv_org_type:
                selectType(v);
                break;
            case R.id.iv_org:
                openSearchOrg();
                break;
            case R.id.et_org:
                mEtOrg.setFocusable(true);
                mEtOrg.setFocusableInTouchMode(true);
                mEtOrg.setSelection(mEtOrg.length());
                mEtOrg.requestFocus();
                InputMethodManager imm2 = (InputMethodManager)modal.getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm2.showSoftInput(mEtOrg, InputMethodManager.SHOW_FORCED);
                break;
        }
    }

    private void initNewOrgView(View v) {
        CommonUtil.toast("暂未开放!");
    }

    /**
     * The search page gets the current area with the leading slash restored. Its result arrives as
     * the "searchAd" message.
     */
    private void openSearchAd() {
        JsonModal fields = new JsonModal(false);
        fields.put("entry", "searchAd");
        String value = mTvGovArea.getText().toString();
        if (value.length() > 0) {
            fields.put("ad", "/" + value);
        }
        FixUtil.openFadePage(modal.getWeb(),
                AuxiSearchAdPage.class, (String) null, "选择行政区域", fields);
    }

    /**
     * The dialog lists ITEMS_TYPE. EventReflex routes the chosen item to onSelectType by name,
     * with which as the 0-based index.
     */
    private void selectType(View v) {
        AssistUtil.buildDialog(main).setItems(AuxiDepEditPage.ITEMS_TYPE, new EventReflex(this, "onSelectType"))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public void onSelectType(DialogInterface dialog, int which) {
        mTvOrgType.setText(AuxiDepEditPage.ITEMS_TYPE[which]);
    }
    /**
     * Inverse of the display mapping in initView: it returns the 1-based index of the label, or 0
     * when the text matches no item.
     */
    private int getOrgType(String value) {
        for (int i = 0; i < AuxiDepEditPage.ITEMS_TYPE.length; i++) {
            if (AuxiDepEditPage.ITEMS_TYPE[i].equals(value)) {
                return i + 1;
            }
        }
        return 0;
    }
    /**
     * Shares the current organization as a DepInfo under "org", using newOrgId when one was
     * picked, so the search page starts from it. The pick comes back through the same slot with
     * the "searchOrg" message.
     */
    private void openSearchOrg() {
        JsonModal fields = new JsonModal(false);
        fields.put("entry", "searchOrg");
        if (mAuditInfo != null){
            AuxiDepEditPage.DepInfo org = new AuxiDepEditPage.DepInfo(mAuditInfo.getOrgId(), mEtOrg.getText().toString());
            if (newOrgId != null){
                org.setId(newOrgId);
                org.setTitle(mEtOrg.getText().toString());
            }
            main.setShared("org", org);
        }

        JsonModal data = new JsonModal(false);
        data.put("key", "AuxiTitleBarT9");
        data.put("entry", "search");
        data.put("text", "搜索单位（至少2个关键字）");
        FixUtil.openCustomFadePage(modal.getWeb(),
                AuxiSearchOrgPage.class, null, data, fields);
    }

    /**
     * Reply to the record fetch sent from onMessage. A JsonModal that converts to a record is
     * rendered. Anything else, including a failed conversion, gives the network-error toast. The
     * lock is released on both paths.
     */
    public void onLoadAuditInfo(Object data){
        if (data instanceof JsonModal){
            mAuditInfo = ((JsonModal)data).toClass(AuxiDepAuditTabView.AuditInfo.class);
            if (mAuditInfo != null){
                initView();
                isLock = false;
                return;
            }
        }
        CommonUtil.toast("网络好像有问题，请稍后再试");
        isLock = false;
    }

    /**
     * The reply is an Integer result code, and 0 means success. On success the local record takes
     * the edited text, status 2 and the current time, and initView re-renders it read-only. A null
     * reply is treated as a network failure.
     */
    public void onAudit(Object data){
        if (data != null) {
            if ((Integer) data == 0) {
                CommonUtil.toast("操作成功");
                mAuditInfo.setOrgName(mEtOrg.getText().toString().trim());
                mAuditInfo.setGovArea(mTvGovArea.getText().toString().trim());
                mAuditInfo.setName(mEtName.getText().toString().trim());
                mAuditInfo.setJobTitle(mEtJob.getText().toString().trim());
                mAuditInfo.setStatus(2);
                mAuditInfo.setAuditTime(System.currentTimeMillis());
                initView();
            } else {
                CommonUtil.toast("操作失败");
            }
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
        isLock = false;
    }

    /**
     * Runs through TaskDispatcher. For each non-null name it tries the small cached copy, then the
     * full cached copy, then a small download, then a full download, and stores the first path
     * found. A slot stays null when all four fail. It returns null when the activity is finishing,
     * so no view work follows.
     */
    public Object onPreviewStart(String file1, String file2){
        String[] result = new String[2];
        if (file1 != null){
            // small cache, full cache, small download, full download
            File small = new File(CdnUploadTask.getCachePathSmall(main, file1));
            if (small.exists()) {
                result[0] = small.getAbsolutePath();
            } else {
                File cache = new File(CdnUploadTask.getCachePath(main, file1));
                if (cache.exists()) {
                    result[0] = cache.getAbsolutePath();
                } else {
                    File tmpFile = CdnDownloadTask.downloadSmall(main, file1);
                    if (tmpFile == null) {
                        tmpFile = CdnDownloadTask.download(main, file1);
                    }
                    if (tmpFile != null) {
                        result[0] = tmpFile.getAbsolutePath();
                    }
                }
            }
            if (main.isFinishing()) {
                return null;
            }
        }
        if (file2 != null){
            File small = new File(CdnUploadTask.getCachePathSmall(main, file2));
            if (small.exists()) {
                result[1] = small.getAbsolutePath();
            } else {
                File cache = new File(CdnUploadTask.getCachePath(main, file2));
                if (cache.exists()) {
                    result[1] = cache.getAbsolutePath();
                } else {
                    File tmpFile = CdnDownloadTask.downloadSmall(main, file2);
                    if (tmpFile == null) {
                        tmpFile = CdnDownloadTask.download(main, file2);
                    }
                    if (tmpFile != null) {
                        result[1] = tmpFile.getAbsolutePath();
                    }
                }
            }
            if (main.isFinishing()) {
                return null;
            }
        }
        return result;
    }

    /**
     * Each non-null path inflates its ViewStub, binds the image with Glide and makes the image
     * open the viewer. If a stub is no longer found by its id, the method returns there.
     */
    public void onPreviewEnd(String tmpPath1, String tmpPath2){
        if (tmpPath1 != null){
            ViewStub vs = (ViewStub) core.findViewById(R.id.vs_new_org);
            if (vs == null) {
                return;
            }
            vs.inflate();
            vs.setVisibility(View.VISIBLE);
            ImageView img = (ImageView) core.findViewById(R.id.iv_img);
            img.setOnClickListener(this);
            RequestManager mRqMange = Glide.with(main);
            mRqMange.load(tmpPath1).dontAnimate().into(img);
        }
        if (tmpPath2 != null){
            ViewStub vs = (ViewStub) core.findViewById(R.id.vs_more);
            if (vs == null) {
                return;
            }
            vs.inflate();
            vs.setVisibility(View.VISIBLE);
            ImageView img = (ImageView) core.findViewById(R.id.iv_add);
            img.setOnClickListener(this);
            RequestManager mRqMange = Glide.with(main);
            mRqMange.load(tmpPath2).dontAnimate().into(img);
        }
    }

    /**
     * Each message type matches the "entry" given to a child page, or the page's own "loaded"
     * event. "loaded" fetches the record only when none is present and no request is pending.
     */
    @Override
    public void onMessage(View form, String data, String type) {
        if (TextUtils.equals(type, "loaded")){
            if (isLock || mAuditInfo != null){
                return;
            }
            isLock = true;
            JsonModal reqData = new JsonModal(false);
            reqData.put("orgId", orgId);
            reqData.put("memberUid", memberUid);
            AjwxUtil.runAjwxTask(main, "onLoadAuditInfo@user.auditInfo", reqData, this);
        } else if (TextUtils.equals(type, "reject")){
            mAuditInfo = (AuxiDepAuditTabView.AuditInfo) main.getShared("audit_info", true);
            initView();
        } else if (TextUtils.equals(type, "searchOrg")){
            AuxiDepEditPage.DepInfo info = (AuxiDepEditPage.DepInfo) main.getShared("org", true);
            if (info != null){
                mEtOrg.setText(info.getTitle());
                newOrgId = info.getId();
            }
        } else if (TextUtils.equals(type, "createOrg")){
            createOrg();
        } else if (TextUtils.equals(type, "searchAd")) {
            AuxiDepEditPage.DepInfo info = (AuxiDepEditPage.DepInfo) main.getShared("ad", true);
            if (info != null) {
                // The picked area id carries a leading slash, which is dropped to match the
                // stripped display form.
                mTvGovArea.setText(info.getId().substring(1));
            }
        }
    }

    private void createOrg(){
        initNewOrgView(mIvOrg);
    }

    /**
     * Returning null accepts the input unchanged under the InputFilter contract.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {}

    /**
     * Returning false leaves the editor action to the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }
}
