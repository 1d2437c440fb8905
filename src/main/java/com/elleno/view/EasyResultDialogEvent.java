/*
 * One object serves as both the click listener and the cancel listener of the same dialog. Every
 * way the dialog can close therefore ends in confirm or cancel on the page's result.
 */
package com.elleno.view;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;

/**
 * Answers a page's alert, confirm or prompt from its dialog: the positive button confirms (a
 * prompt with the edited text), the negative button and a cancel cancel it.
 */
public class EasyResultDialogEvent implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private JsResult result;
    private EditText editText;

    public EasyResultDialogEvent(JsResult result, EditText editText) {
        this.result = result;
        this.editText = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Text is sent only for a prompt result that has an input field; an alert, a confirm
            // or a missing field confirms with no value.
            if (editText != null && result instanceof JsPromptResult) {
                ((JsPromptResult) result).confirm(editText.getText().toString());
            } else {
                result.confirm();
            }
        } else {
            // Any button other than positive, neutral included, cancels.
            result.cancel();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        result.cancel();
    }
}
