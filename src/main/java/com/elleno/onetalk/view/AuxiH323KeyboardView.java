/*
 * Builds a dial-pad overlay: a dimmed full-size root holding a side panel with an input row and a
 * three-column grid of twelve keys. Each key tap appends its label to a field the user cannot edit
 * directly, and that field's watcher posts only the newly added character, with the entry
 * argument, through the modal. The left icon toggles the system soft keyboard onto the same field.
 * Taps on the dim area outside the panel hide the keyboard and close the top page. Deletion is
 * blocked in three places, so the text only grows and each character is posted once.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.zhihu.matisse.R;

//H323软键盘
public class AuxiH323KeyboardView implements AuxiPort, View.OnClickListener {
    /**
     * Wraps the facade given to onLoad and supplies the activity, scaled sizes and the post call
     * used for each typed character.
     */
    private CoreModal modal;
    private AuxiLayout mRootView;

    private CoreActivity main;
    /**
     * Read from the "entry" argument in onLoad and sent along with every posted character.
     */
    private String entry;
    /**
     * Shared by the key grid, the icon toggle and the text watcher; the icon toggle checks its
     * focus to decide whether to show or hide the keyboard.
     */
    private KeyboardEditText etInput;

    /**
     * Twelve labels laid out row by row, three per row, so index i lands in column i % 3 and row i
     * / 3.
     */
    private static final String[] INPUT_KEY =
            new String[]{"1","2","3","4","5","6","7","8","9","*","0","#"};

    @Override
    public View onLoad(Object facade, int width, int height, JsonModal args) {
        modal = new CoreModal(facade);
        main = modal.getMain();
        entry = args.optString("entry");

        mRootView = new AuxiLayout(main);
        mRootView.setBackgroundColor(main.getResColor(R.color.alert_shadow));
        // Panel width is 40 percent of the screen, truncated; a 1080-pixel-wide screen gives 432.
        int contentWidth = (int) (main.getScreenWidth() * 0.4);
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(contentWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        mRootView.addView(createKeyboardPanel(mRootView.getContext()), lps);
        // Clicks on the root fall to the last branch of onClick, which hides the keyboard and
        // closes the page.
        mRootView.setOnClickListener(this);
        return mRootView;
    }

    private View createKeyboardPanel(Context context){
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setBackgroundColor(Color.parseColor("#162230"));
        // Being clickable makes the panel consume taps itself, so taps inside it do not reach the
        // root listener that closes the overlay.
        content.setClickable(true);
        int paddingSize = modal.getScaledSize(20);
        content.setPadding(paddingSize, 0, paddingSize, 0);

        LinearLayout llTitle = new LinearLayout(context);
        llTitle.setOrientation(LinearLayout.HORIZONTAL);
        ImageView ivLeftIcon = new ImageView(context);
        ivLeftIcon.setImageResource(R.drawable.chat_keyboard);
        ivLeftIcon.setOnClickListener(this);
        int leftIconSize = modal.getScaledSize(32);
        LinearLayout.LayoutParams lpsLeftIcon = new LinearLayout.LayoutParams(leftIconSize, leftIconSize);
        llTitle.addView(ivLeftIcon, lpsLeftIcon);
        etInput = new KeyboardEditText(context);
        etInput.setBackground(null);
        // Starts unfocusable so the system keyboard does not open on its own; showSoftKeyboard
        // enables focus only when the left icon asks for it.
        etInput.setFocusable(false);
        etInput.setFocusableInTouchMode(false);
        etInput.setPadding(0, 0, 0, 0);
        etInput.setSingleLine(true);
        etInput.setGravity(Gravity.CENTER_HORIZONTAL );
        etInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        etInput.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams lpsInput = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        int hSpaceSize = modal.getScaledSize(8);
        lpsInput.leftMargin = hSpaceSize;
        lpsInput.rightMargin = hSpaceSize;
        llTitle.addView(etInput, lpsInput);
        ImageView ivRightIcon = new ImageView(context);
        // INVISIBLE still reserves the 40-unit slot, so the field keeps the same space as if the
        // icon were shown; the icon has no click listener.
        ivRightIcon.setVisibility(View.INVISIBLE);
        ivRightIcon.setImageResource(R.drawable.chat_emoji_delete);
        int rightIconSize = modal.getScaledSize(40);
        LinearLayout.LayoutParams lpsRightIcon = new LinearLayout.LayoutParams(rightIconSize, rightIconSize);
        llTitle.addView(ivRightIcon, lpsRightIcon);
        int titleSize = modal.getScaledSize(40);
        content.addView(llTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleSize));
        View vLine = new View(context);
        vLine.setBackgroundResource(com.elleno.onetalk.app.R.color.plus_divider);
        int lineSize = modal.getScaledSize(1);
        content.addView(vLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, lineSize));
        LinearLayout.LayoutParams lpsKeyboard = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        int topGap = modal.getScaledSize(34);
        lpsKeyboard.topMargin = topGap;
        content.addView(createKeyboardView(context), lpsKeyboard);

        return content;
    }

    private View createKeyboardView(Context context) {
        FrameLayout layout = new FrameLayout(context);
        int keyboardSize = INPUT_KEY.length;
        int itemLength = modal.getScaledSize(70);
        int gapWidth = modal.getScaledSize(30);
        int gapHeight = modal.getScaledSize(12);
        // Keys are placed by absolute margins inside a FrameLayout; for index 10, the "0" key,
        // column is 1 and row is 3, giving a left margin of 1 × (70 + 30) = 100 and a top margin
        // of 3 × (70 + 12) = 246, in units before scaling.
        for (int i = 0; i < keyboardSize; i++) {
            String keyName = INPUT_KEY[i];
            // An empty label would leave its grid cell blank without shifting the other keys.
            if (TextUtils.isEmpty(keyName)) {
                continue;
            }
            int columns = i % 3;
            int rows = i / 3;
            FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(itemLength, itemLength);
            lps.leftMargin = columns * (itemLength + gapWidth);
            lps.topMargin = rows * (itemLength + gapHeight);
            layout.addView(createInputKey(context, keyName), lps);
        }
        return layout;
    }

    private View createInputKey(Context context, String name) {
        TextView key = new TextView(context);
        GradientDrawable btnBg = new GradientDrawable();
        if("*".equals(name)) {
            // Extra top padding pushes the star glyph down within its key.
            key.setPadding(0, modal.getScaledSize(10), 0 , 0);
        }
        btnBg.setColor(Color.parseColor("#0C43C8FF"));
        // A radius at least half the 70-unit key side makes each key fully round.
        btnBg.setCornerRadius(modal.getScaledSize(70));
        key.setBackground(btnBg);
        key.setGravity(Gravity.CENTER);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        key.setTextColor(Color.WHITE);
        key.setText(name);
        key.setOnClickListener(this);
        return key;
    }

    /**
     * Focus is enabled and requested before showSoftInput so the input method opens for this
     * field; the caret is hidden because onSelectionChanged keeps it at the end anyway.
     */
    private void showSoftKeyboard() {
        etInput.setFocusable(true);
        etInput.setFocusableInTouchMode(true);
        etInput.setCursorVisible(false);
        etInput.requestFocus();

        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(etInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Disabling focus clears it from the field, so hasFocus() becomes false and the next icon tap
     * reopens the keyboard; focus then moves to the root.
     */
    private void hideSoftKeyboard() {
        etInput.setFocusable(false);
        etInput.setFocusableInTouchMode(false);

        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
        }
        mRootView.requestFocus();
    }

    @Override
    public void onClick(View v) {
        // Keys match this branch because they are TextViews; the ImageView branch matches only the
        // left icon, the sole ImageView given this listener.
        if (v instanceof TextView) {
            String number;
            number = ((TextView) v).getText().toString();
            // append adds the label at the end and fires the watcher, which posts the new
            // character.
            etInput.append(number);
        } else if (v instanceof ImageView) {
            if (etInput.hasFocus()) {
                hideSoftKeyboard();
            } else {
                showSoftKeyboard();
            }
        } else {
            // Any other clicked view, here the root, hides the keyboard before closing the top
            // page.
            hideSoftKeyboard();
            FixUtil.closeTop(main);
        }
    }

    /**
     * Field that accepts additions only: the watcher posts each new last character, while key
     * events and selection changes are filtered so nothing is removed or inserted mid-text.
     */
    class KeyboardEditText extends EditText {

        public KeyboardEditText(Context context) {
            this(context, null);
        }

        public KeyboardEditText(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public KeyboardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);

            init();
        }

        private void init() {

            addTextChangedListener(new TextWatcher() {

                // Last accepted text; null until the first character arrives.
                private String mText;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int textLength = s.length();
                    if (textLength > 0) {
                        // A shorter text means something was deleted; restoring mText re-enters
                        // this watcher with equal text, which matches neither branch, so nothing
                        // is posted twice.
                        if (mText != null && textLength < mText.length()) {
                            etInput.setText(mText);
                            //删除操作无效
                        } else if (!TextUtils.equals(s.toString(), mText)) {
                            // Only the final character is posted; going from "12" to "123" posts
                            // "3" with entry, then mText becomes "123".
                            String add = String.valueOf(s.charAt(textLength - 1));
                            modal.post(add, entry);
                            mText = s.toString();
                        }
                    }
                }
            });
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Swallowing the delete key-down stops backspace from either keyboard before it edits
            // the text.
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            Editable content = getText();
            if (content != null) {
                // A caret or range anywhere but the very end is moved there, so new characters
                // always land at the end; setSelection calls back into this method with end
                // values, which then reach super.
                if (selStart != content.length() || selEnd != content.length()) {
                    setSelection(content.length(), content.length());
                    return;
                }
            }
            super.onSelectionChanged(selStart, selEnd);
        }
    }
}
