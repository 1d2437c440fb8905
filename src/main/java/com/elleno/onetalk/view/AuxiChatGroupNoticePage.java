/*
 * Shows and edits the group notice of the chat whose ChatAdapter is shared as "chat_adapter".
 * onLoad builds a page holding a single full-size EditText, disabled, that shows the notice or a
 * placeholder. onShow adds an edit button for admins only. Its "group_notice_edit" event enables
 * the field and swaps the button for a publish button. The "group_notice_send" event closes the
 * page unchanged, asks before clearing, or sends the new text through config. onConfig handles the
 * reply, stores the notice, posts it to the parent and finishes.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

public class AuxiChatGroupNoticePage implements AuxiPort, AuxiPost, OnShowEvent {
    private FixCoreView core;
    private ChatAdapter mChatAdapter;
    private EditText mEtNotice;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        AuxiModal model = new AuxiModal(handle);
        mChatAdapter = (ChatAdapter) model.getMain().getShared("chat_adapter", true);
        if (mChatAdapter == null) {
            // Without the shared chat adapter the page is not built.
            return null;
        }
        core = new FixCoreView(model.getMain());
        core.parent = model.getParent();
        core.setAgency(this);
        core.setQuickGestureMode(1);
        initView();
        return core;
    }

    private void initView() {
        String notice = mChatAdapter.getNotice();
        EditText editText = new EditText(core.main);
        editText.setBackground(null);
        InputFilter[] inputFilter = new InputFilter[]{
                new InputFilter.LengthFilter(500) {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        CharSequence charSequence = super.filter(source, start, end, dest, dstart, dend);
                        if (charSequence != null && charSequence.length() == 0) {
                            core.showTextToast("群公告不能超过500个字符");
                        }
                        return charSequence;
                    }
                }
        };
        editText.setFilters(inputFilter);
        // An empty notice shows the placeholder in the lighter value color.
        int color = TextUtils.isEmpty(notice) ? R.color.page_cell_value_light : R.color.page_cell_title;
        editText.setTextColor(core.main.getResColor(color));
        float textSize = core.main.getResDimension(R.dimen.page_content_text_size_big);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        editText.setGravity(Gravity.TOP);
        // The field stays read-only until the "group_notice_edit" event enables it.
        editText.setEnabled(false);
        String text = TextUtils.isEmpty(notice) ? "暂无公告" : notice;
        editText.setText(text);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        core.addView(editText, params);
        mEtNotice = editText;
    }

    private void config(String notice) {
        JsonModal parameter = new JsonModal(false);
        parameter.put("chat_id", mChatAdapter.getChatId());
        parameter.put("notice", notice);
        // This object receives the reply; onConfig below is the handler named by the string.
        AjwxUtil.runAjwxTask(core.parent, "onConfig@chat.config", parameter, this);
    }

    public void onConfig(Object result) {
        // Only an exact "[0]" counts as success. On failure the editor stays open so the user can
        // retry.
        boolean isDone = "[0]".equals(result);
        core.showTextToast(isDone ? "群公告已修改" : "群公告修改失败");
        if (isDone) {
            // The saved notice is whatever the field holds when the reply arrives; it is "" when
            // the clear path was confirmed.
            String notice = mEtNotice.getText().toString();
            mChatAdapter.setNotice(notice);
            mEtNotice.setEnabled(false);
            InputMethodManager imm = (InputMethodManager) core.main.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEtNotice.getWindowToken(), 0);
            // Posts the new notice to the parent under the "group_notice" event before closing the
            // page.
            core.main.parent.setPost(notice, "group_notice");
            core.main.finish();
        }
    }

    private void confirmClear() {
        AssistUtil.buildDialog(core.main)
                .setMessage("确定清空群公告？")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends an empty notice, which clears it once confirmed.
                        config("");
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onShow(View root) {
        // 只有管理员可以编辑群公告
        if (mChatAdapter.isAdmin()) {
            core.main.baseLayout.post("编辑\tgroup_notice_edit", "$b.right");
        }
    }

    @Override
    public void onMessage(View root, String message, String event) {
        if ("group_notice_edit".equals(event)) {
            mEtNotice.setHint("请输入公告内容");
            mEtNotice.setHintTextColor(core.main.getResColor(R.color.page_cell_value_light));
            mEtNotice.setTextColor(core.main.getResColor(R.color.page_cell_title));
            mEtNotice.setEnabled(true);
            mEtNotice.requestFocus();
            // The placeholder is removed only when there was no notice; an existing notice stays
            // in the field for editing.
            if (TextUtils.isEmpty(mChatAdapter.getNotice())) {
                mEtNotice.setText("");
            }
            InputMethodManager imm = (InputMethodManager) core.main.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEtNotice, InputMethodManager.SHOW_FORCED);
            // Empties the right button slot first, so only the publish button remains.
            core.main.baseLayout.post(null, "$b.right");
            core.main.baseLayout.post("发布\tgroup_notice_send", "$b.right");
            core.setQuickGestureMode(0);
        } else if ("group_notice_send".equals(event)) {
            // save notice
            // 公告未变，或者都是空的
            String notice = mChatAdapter.getNotice();
            String newNotice = mEtNotice.getText().toString();
            // Treats a null and an empty notice as equal. If nothing changed, the page closes
            // without sending a request.
            if ((((TextUtils.isEmpty(notice) && TextUtils.isEmpty(newNotice)) || newNotice.equals(notice)))) {
                InputMethodManager imm = (InputMethodManager) core.main.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEtNotice.getWindowToken(), 0);
                core.main.finish();
            } else if (TextUtils.isEmpty(newNotice)) {
                confirmClear();
            } else {
                config(newNotice);
            }
        }
    }
}
