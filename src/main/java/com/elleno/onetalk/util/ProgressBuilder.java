/*
 * Shows, updates and dismisses a progress dialog by posting itself to TaskDispatcher, so all
 * dialog work happens in run() after the requested delay. show and hide only set the close flag
 * and the text, then schedule run. run then either dismisses the dialog, creates it, or updates
 * the text of the existing one. An optional AjwxTask receives a status string through post: "[1]"
 * on a normal close, "[-1]" when the user cancels and "[-2]" from cancelTask. The task reference
 * is cleared after each of these, so it is told only once.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.TaskDispatcher;

public class ProgressBuilder extends Object implements Runnable, DialogInterface.OnCancelListener {

    private String text;
    private Context context;
    private AlertDialog dialog;
    /**
     * Set by hide and cleared by show; run reads it when it executes, so the last of these calls
     * before run decides whether the dialog opens or closes.
     */
    private boolean close;
    private boolean notCancel;
    /**
     * Task told how the dialog ended; null once it has been told or when none was attached.
     */
    private AjwxTask task;

    public ProgressBuilder(Context context){
        this(context, null);
    }

    public ProgressBuilder(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    public ProgressBuilder task(AjwxTask task){
        this.task = task;
        return this;
    }

    public ProgressBuilder cancelTask(){
        if(this.task != null){
            this.task.post("[-2]");
            this.task = null;
        }
        return this;
    }

    public void setNotCancel(boolean notCancel){
        this.notCancel = notCancel;
    }

    public ProgressBuilder show(){
        return this.show(null, 0);
    }

    public ProgressBuilder show(String text){
        return this.show(text, 0);
    }

    public ProgressBuilder show(String text, long delay) {

        if(text != null) this.text = text;
        this.close = false;

        TaskDispatcher.post(this, delay);
        return this;
    }

    public ProgressBuilder hide() {
        return hide(0);
    }

    /**
     * With no dialog yet, a pending show is removed instead of scheduling a run that would have
     * nothing to dismiss.
     */
    public ProgressBuilder hide(long delay) {
        this.close = true;
        if(this.dialog != null) {
            TaskDispatcher.post(this, delay);
        }else {
            TaskDispatcher.removeCallbacks(this);
        }
        return this;
    }

    /**
     * A non-Activity context counts as finishing when CoreActivity lists no activities.
     */
    private boolean isFinishing(){
        if(this.context instanceof Activity){
            Activity act = (Activity)this.context;
            return act.isFinishing() || act.isDestroyed();
        }else{
            return CoreActivity.CORE_LIST == null || CoreActivity.CORE_LIST.isEmpty();
        }
    }

    @Override
    public void run() {
        if (this.close) {
            if (this.dialog != null) {
                // Dismiss is skipped while the activity is finishing, but the reference is still
                // dropped so the next show builds a new dialog.
                if(!isFinishing())
                    this.dialog.dismiss();
                this.dialog = null;
                if(this.task != null){
                    this.task.post("[1]");
                    this.task = null;
                }
            }
        } else if (this.dialog == null) {
            Context context = AssistUtil.newCompactTheme(this.context);
            View view = AppUtil.loadTrimLayout(context, R.layout.progress);
            TextView tv = (TextView) view.findViewById(R.id.tv_text);
            tv.setText(text);

            AlertDialog dialog = AssistUtil.newCompactBuilder(context)
                    .setView(view).create();
            this.dialog = dialog;
            if(this.notCancel)
                dialog.setCancelable(false);

            // The cancel listener is attached only if a task exists when the dialog is built; a
            // task set later gets no "[-1]" when the user cancels.
            if(this.task != null){
                this.dialog.setOnCancelListener(this);
            }

            if(!isFinishing())
                this.dialog.show();
        } else {
            // Reached when show runs again while a dialog exists; only the text is refreshed, and
            // the dialog is shown again if it was hidden.
            TextView tv = (TextView) this.dialog.findViewById(R.id.tv_text);
            if(tv != null) tv.setText(text);
            if (!this.dialog.isShowing()) {
                if(!isFinishing())
                    this.dialog.show();
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if(this.task != null){
            this.task.post("[-1]");
            this.task = null;
        }
    }

}
