/*
 * Serves as both the click and the cancel listener of one dialog, so however the dialog closes,
 * the page's pending result is settled exactly through confirm or cancel. Only the positive button
 * confirms; back, outside touches and every other button all cancel.
 */
package com.elleno.webview;

import android.content.DialogInterface;
import android.widget.EditText;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;

/**
 * Completes a page's confirm or prompt from its dialog. The positive button confirms (a prompt with
 * the input's text); any other button or a cancel cancels.
 */
public class EasyResultDialogEvent implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private JsResult result;
    private EditText input;

    public EasyResultDialogEvent(JsResult result, EditText input) {
        this.result = result;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // A null input or a plain JsResult falls back to a bare confirm, so the same listener
            // serves confirm dialogs as well as prompts.
            if (input != null && result instanceof JsPromptResult) {
                ((JsPromptResult) result).confirm(input.getText().toString());
            } else {
                result.confirm();
            }
        } else {
            result.cancel();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        result.cancel();
    }
}
