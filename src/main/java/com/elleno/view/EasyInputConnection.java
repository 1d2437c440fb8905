/*
 * Wraps the input connection of a WebScaledView to adjust two editing behaviours. Releasing the
 * delete key just after a surrogate pair removes both chars at once. An editor action hides the
 * soft keyboard and, when it matches the action configured on the view, queues the view's
 * onEditorAction. The wrapped connection is also kept in input, so the surrogate check inspects
 * the current target after setTarget swaps it.
 */
package com.elleno.view;

import android.content.Context;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;

import com.elleno.util.TaskDispatcher;

public class EasyInputConnection extends InputConnectionWrapper {
    private WebScaledView core;
    private InputConnection input;

    public EasyInputConnection(WebScaledView core, InputConnection target) {
        super(target, true);
        this.core = core;
        this.input = target;
    }
    @Override
    public void setTarget(InputConnection target) {
        super.setTarget(target);
        this.input = target;
    }
    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        // Only the release of the delete key is intercepted; every other event passes straight to
        // the wrapped connection.
        if (event.getAction() != KeyEvent.ACTION_UP || event.getKeyCode() != KeyEvent.KEYCODE_DEL) {
            return super.sendKeyEvent(event);
        }
        InputConnection c = this.input;
        if (!(c instanceof BaseInputConnection)) {
            return super.sendKeyEvent(event);
        }
        Editable editable = ((BaseInputConnection)c).getEditable();
        // With one char or none there is no pair to split, so the normal delete runs.
        if (editable.length() <= 1) {
            return super.sendKeyEvent(event);
        }
        // 光标前为代理对的低位时一次删除两个字符
        CharSequence cs = ((BaseInputConnection)c).getTextBeforeCursor(1, 0);
        // A low surrogate right before the cursor is the second half of a pair, such as an emoji.
        // Deleting two chars removes the whole code point, and returning true keeps the key event
        // from also reaching the target.
        if (cs.length() > 0 && Character.isLowSurrogate(cs.charAt(0))) {
            ((BaseInputConnection)c).deleteSurroundingText(2, 0);
            return true;
        }
        return super.sendKeyEvent(event);
    }
    @Override
    public boolean performEditorAction(int editorAction) {
        // Clears the view's editor-open flag and hides the keyboard for every action, including
        // IME_NULL.
        this.core.editorOpenFlag = false;
        InputMethodManager imm = (InputMethodManager)this.core.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.core.getWindowToken(), 0);
        if (editorAction != EditorInfo.IME_NULL) {
            int filter = this.core.imeAction & EditorInfo.IME_MASK_ACTION;
            // The action code is taken from bits 4 to 7 of the view's imeAction. For example,
            // imeAction 0x25 gives filter 0x25 and action (0x20)>>>4 = 2, so only editorAction 2
            // triggers the callback.
            int action = (filter & 0xF0) >>> 4;
            if (action == editorAction) {
                // Queued through TaskDispatcher rather than called inline; the action still goes
                // on to the wrapped connection below.
                TaskDispatcher.postIfNot(new Runnable() {
                    @Override
                    public void run() {
                        EasyInputConnection.this.core.onEditorAction();
                    }
                });
            }
        }
        return super.performEditorAction(editorAction);
    }
}
