// Stand-in for the whiteboard view com.elleno.talk.whiteboard.view.WhiteBoardCell, made by reflection with
// (Context, int[] sizes and drawables, AuxiPost): a plain white board of the size it is given. It tells its post
// "created" once attached and "changed" when its size is set; drawing commands are kept, not drawn.
package com.elleno.talk.whiteboard.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.elleno.view.AuxiPost;

import java.util.ArrayList;

public class WhiteBoardCell extends View {
    private final int[] params;
    private final AuxiPost post;
    private final ArrayList<String> commands = new ArrayList<String>();
    private boolean notTranslucent;
    private int bigPencilWidth;
    private int boardWidth;
    private int boardHeight;
    private boolean paused;

    public WhiteBoardCell(Context context, int[] params, AuxiPost post) {
        super(context);
        this.params = params;
        this.post = post;
        setBackgroundColor(Color.WHITE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (post != null) post.onMessage(this, null, "created");
    }

    public void setNotTranslucent(boolean notTranslucent) {
        this.notTranslucent = notTranslucent;
        setBackgroundColor(notTranslucent ? Color.WHITE : 0x80FFFFFF);
    }

    public void setBigPencilWidth(int width) {
        bigPencilWidth = width;
    }

    public void setWhiteBoardSize(int width, int height) {
        boardWidth = width;
        boardHeight = height;
        if (post != null) post.onMessage(this, null, "changed");
    }

    public void onMessage(String message) {
        commands.add(message);
    }

    public void onMessages(ArrayList<String> messages) {
        commands.addAll(messages);
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void onDestory() {
        commands.clear();
    }
}
