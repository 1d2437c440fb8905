// Stand-in for the whiteboard view com.elleno.talk.whiteboard.view.WhiteBoardCell, made by reflection with
// (Context, int[] sizes and drawables, AuxiPost): a plain white board. It tells its post "created" once attached and
// "changed" when its size is set; drawing commands are taken, not drawn.
package com.elleno.talk.whiteboard.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.elleno.view.AuxiPost;

import java.util.ArrayList;

public class WhiteBoardCell extends View {
    private final AuxiPost post;

    public WhiteBoardCell(Context context, int[] params, AuxiPost post) {
        super(context);
        this.post = post;
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (post != null) post.onMessage(this, null, "created");
    }

    public void setNotTranslucent(boolean notTranslucent) {
        setBackgroundColor(notTranslucent ? Color.WHITE : 0x80FFFFFF);
    }

    public void setBigPencilWidth(int width) {
    }

    public void setWhiteBoardSize(int width, int height) {
        if (post != null) post.onMessage(this, null, "changed");
    }

    public void onMessages(ArrayList<String> messages) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestory() {
    }
}
