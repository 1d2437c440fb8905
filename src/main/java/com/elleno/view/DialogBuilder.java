package com.elleno.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Builder abstraction DialogAuxi drives. Setters return the builder, and create()/show() produce
 * the Dialog.
 */
public interface DialogBuilder {

	/**
	 * DialogAuxi builds all its views and resolves resources with this context, so it should be
	 * the dialog's themed context.
	 */
	public Context getContext();
    
    /**
     * Set the title using the given resource id.
     * 
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public DialogBuilder setTitle(int titleId);

    /**
     * Set the title displayed in the {@link Dialog}.
     * 
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public DialogBuilder setTitle(CharSequence title);

    /**
     * Set the message to display using the given resource id.
     * 
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public DialogBuilder setMessage(int messageId);

    /**
     * Set the message to display.
     * 
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public DialogBuilder setMessage(CharSequence message);

    /**
     * DialogAuxi never passes 0 here. It skips the call instead.
     */
    public DialogBuilder setIcon(int iconId);

    /**
     * Set a listener to be invoked when the positive button of the dialog is pressed.
     * 
     * @param listener The listener to use.
     * 
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public DialogBuilder setPositiveButton(int textId,
            final DialogInterface.OnClickListener listener);

    /**
     * Set a listener to be invoked when the positive button of the dialog is pressed.
     * 
     * @param listener The listener to use.
     * 
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public DialogBuilder setPositiveButton(CharSequence text,
            final DialogInterface.OnClickListener listener);

    /**
     * Set a listener to be invoked when the negative button of the dialog is pressed.
     * 
     * @param textId The resource id of the text to display in the negative button
     * @param listener The listener to use.
     * 
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public DialogBuilder setNegativeButton(int textId,
            final DialogInterface.OnClickListener listener);

    /**
     * Set a listener to be invoked when the negative button of the dialog is pressed.
     * 
     * @param text The text to display in the negative button
     * @param listener The listener to use.
     * 
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public DialogBuilder setNegativeButton(CharSequence text,
            final DialogInterface.OnClickListener listener);

    /**
     * Set a listener to be invoked when the neutral button of the dialog is pressed.
     * 
     * @param textId The resource id of the text to display in the neutral button
     * @param listener The listener to use.
     * 
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public DialogBuilder setNeutralButton(int textId,
            final DialogInterface.OnClickListener listener);

    /**
     * Set a listener to be invoked when the neutral button of the dialog is pressed.
     * 
     * @param text The text to display in the neutral button
     * @param listener The listener to use.
     * 
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public DialogBuilder setNeutralButton(CharSequence text,
            final DialogInterface.OnClickListener listener);
    
    /**
     * Sets whether the dialog is cancelable or not.
     * 
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public DialogBuilder setCancelable(boolean cancelable);
    
    /**
     * Sets the callback that will be called if the dialog is canceled.
     * 
     * @return This Builder object to allow for chaining of calls to set methods
     * 
     * @see #setCancelable(boolean)
     * @see #setOnDismissListener(android.content.DialogInterface.OnDismissListener)
     */
    public DialogBuilder setOnCancelListener(
            DialogInterface.OnCancelListener onCancelListener);

    /**
     * Set a callback that will be called if a key is dispatched to the dialog.
     * 
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public DialogBuilder setOnKeyListener(final DialogInterface.OnKeyListener onKeyListener);

    /**
     * Sets a listener to be invoked when the dialog is dismissed.
     * 
     * @return This Builder object to allow for chaining of calls to set methods
     * @see #setOnCancelListener
     */
    public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener);
    
    /**
     * Set a list of items to be displayed in the dialog as the content, you will be notified of the
     * selected item via the supplied listener.
     * 
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public DialogBuilder setItems(CharSequence[] items,
            final DialogInterface.OnClickListener listener);
    
    /**
     * checkedItems may be null, meaning nothing is preselected. Otherwise it has one flag per
     * item.
     */
    public DialogBuilder setMultiChoiceItems(CharSequence[] items, 
    		boolean[] checkedItems, final DialogInterface.OnMultiChoiceClickListener listener);
    
    /**
     * checkedItem -1 means no item is preselected.
     */
    public DialogBuilder setSingleChoiceItems(CharSequence[] items, 
    		int checkedItem, final DialogInterface.OnClickListener listener);
    /**
     * Set a custom view resource to be the contents of the Dialog.
     * 
     * @param layoutResId Resource ID to be inflated
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public DialogBuilder setView(int layoutResId);

    /**
     * Set a custom view to be the contents of the Dialog.
     * 
     * @param view The view to use as the contents of the Dialog.
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public DialogBuilder setView(View view);
    
    /**
     * The spacing values are pixels. DialogAuxi converts dp before calling.
     */
    public DialogBuilder setView(View view, int viewSpacingLeft,
            int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom);

    /**
     * Creates a new {@link Dialog} with the specified set of options.
     * 
     * @return A new {@link Dialog} with the specified options.
     */
    public Dialog create();
    /**
     * DialogAuxi uses this path when no edit box is to be focused.
     */
    public Dialog show();
    public Dialog show(DialogInterface.OnShowListener listener);
    /**
     * DialogAuxi dismisses what this returns from an edit box's action callback, so it must be the
     * dialog on screen. That holds both after show() and after create() with a direct show.
     */
    public Dialog getDialog();
}
