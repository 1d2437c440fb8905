/*
 * Builder overrides the AlertDialog.Builder setters to keep each value in its own fields, and
 * never passes them to the parent. create() then builds a PlusAlertDialog and applies them all in
 * one pass, without calling the parent's create. A setter that is not overridden here only fills
 * parent state, which create() ignores. So a new option needs both a field and a line in create().
 */
package com.elleno.onetalk.view.tv;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

/**
 * 对话框（一体机）
 * Its Builder keeps what it is given and makes a PlusAlertDialog from it, so the dialog it shows
 * can be kept as a PlusAlertDialog.
 */
public class PlusAlertDialog extends AlertDialog {

    /**
     * The constructor is protected, so code outside this package and its subclasses gets instances
     * through Builder.create or show.
     */
    protected PlusAlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends AlertDialog.Builder {
        private CharSequence title, message;
        private View view;
        private CharSequence[] items;
        private DialogInterface.OnClickListener itemsListener;
        /**
         * Slot 0 is the positive button, 1 the negative and 2 the neutral; create() maps the slots
         * to AlertDialog constants in the same order.
         */
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
        private boolean cancelable = true;
        /**
         * A Boolean, so null means "not set"; create() then falls back to the cancelable value.
         */
        private Boolean cancelOutside;
        private DialogInterface.OnCancelListener onCancel;
        private DialogInterface.OnDismissListener onDismiss;
        /**
         * Both are null until setPositiveButtonStyle sets them together, so create() only tests
         * positiveText.
         */
        private Integer positiveText, positiveBackground;

        public Builder(Context context) {
            super(context);
        }

        @Override
        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        @Override
        public Builder setTitle(int titleId) {
            // The resource is read as text now, so a later setTitle(CharSequence) replaces it; the
            // last call wins.
            return setTitle(getContext().getText(titleId));
        }

        @Override
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        @Override
        public Builder setMessage(int messageId) {
            return setMessage(getContext().getText(messageId));
        }

        @Override
        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        @Override
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            this.items = items;
            this.itemsListener = listener;
            return this;
        }

        @Override
        public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            // The whole array resource becomes the list entries, with the same listener.
            return setItems(getContext().getResources().getTextArray(itemsId), listener);
        }

        /**
         * Calling this again for the same slot replaces both text and listener; a null text leaves
         * that button out in create().
         */
        private Builder setButton(int index, CharSequence text, DialogInterface.OnClickListener listener) {
            buttonTexts[index] = text;
            buttonListeners[index] = listener;
            return this;
        }

        @Override
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setButton(0, text, listener);
        }

        @Override
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(0, getContext().getText(textId), listener);
        }

        @Override
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setButton(1, text, listener);
        }

        @Override
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(1, getContext().getText(textId), listener);
        }

        @Override
        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return setButton(2, text, listener);
        }

        @Override
        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return setButton(2, getContext().getText(textId), listener);
        }

        /** 确定按钮的文字颜色与背景色 */
        public Builder setPositiveButtonStyle(int textColor, int backgroundColor) {
            positiveText = textColor;
            positiveBackground = backgroundColor;
            return this;
        }

        @Override
        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            cancelOutside = cancel;
            return this;
        }

        @Override
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.onCancel = listener;
            return this;
        }

        @Override
        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.onDismiss = listener;
            return this;
        }

        @Override
        public PlusAlertDialog create() {
            final PlusAlertDialog dialog = new PlusAlertDialog(getContext());
            if (title != null) dialog.setTitle(title);
            if (message != null) dialog.setMessage(message);
            // Slot i of buttonTexts and buttonListeners becomes the button which[i].
            final int[] which = { BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL };
            for (int i = 0; i < 3; i++) {
                if (buttonTexts[i] != null) dialog.setButton(which[i], buttonTexts[i], buttonListeners[i]);
            }
            // When both items and a view were set, the list wins and the view is not used.
            if (items != null) {
                ListView list = new ListView(getContext());
                list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, items));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // The listener gets the tapped position. The dialog closes after every
                        // tap, even when no listener was given.
                        if (itemsListener != null) itemsListener.onClick(dialog, position);
                        dialog.dismiss();
                    }
                });
                dialog.setView(list);
            } else if (view != null) {
                dialog.setView(view);
            }
            dialog.setCancelable(cancelable);
            // Example: setCancelable(false) with no setCanceledOnTouchOutside call makes an
            // outside touch not cancel the dialog either.
            dialog.setCanceledOnTouchOutside(cancelOutside != null ? cancelOutside : cancelable);
            dialog.setOnCancelListener(onCancel);
            dialog.setOnDismissListener(onDismiss);
            if (positiveText != null) {
                // AlertDialog makes its buttons only when it is shown, so the colours are applied
                // in onShow, not here.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        Button button = dialog.getButton(BUTTON_POSITIVE);
                        // The button is null when no positive button was set, and then the style
                        // is skipped.
                        if (button == null) return;
                        button.setTextColor(positiveText);
                        button.setBackgroundColor(positiveBackground);
                    }
                });
            }
            return dialog;
        }

        @Override
        public PlusAlertDialog show() {
            PlusAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
