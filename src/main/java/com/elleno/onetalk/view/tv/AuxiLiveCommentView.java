/*
 * Shows a small action sheet for one comment author, whose name comes from the extras of data, and
 * relays the tapped action to the entry channel. Every click posts liveBack first; a view that has
 * a tag also sends that tag, as a string, to entry.
 */
package com.elleno.onetalk.view.tv;

import android.view.View;
import android.widget.TextView;

import com.elleno.onetalk.app.R;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

public class AuxiLiveCommentView implements AuxiPort, View.OnClickListener {

    private CoreModal modal;
    private String name;
    private String entry;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        CoreModal mod = new CoreModal(handle);
        modal = mod;
        // Without extras, name and entry stay null, so the name view shows no text and tagged
        // clicks post to a null entry.
        if (data.asModal("extras") != null) {
            name = data.optString("name");
            entry = data.optString("entry");
            data.pop();
        }
        View loader = modal.getScaledLayout(R.layout.tv_live_comment_view);
        TextView nickName = (TextView) loader.findViewById(R.id.nick_name);
        nickName.setText(name);
        loader.findViewById(R.id.iv_close).setOnClickListener(this);
        loader.findViewById(R.id.tv_comment_report).setOnClickListener(this);
        loader.findViewById(R.id.tv_comment_mention).setOnClickListener(this);
        loader.findViewById(R.id.tv_comment_block).setOnClickListener(this);
        return loader;
    }

    @Override
    public void onClick(View v) {
        modal.post(null, "liveBack");
        // Views without a tag only dismiss the sheet.
        if (v.getTag() != null) {
            String message = String.valueOf(v.getTag());
            modal.post(message, entry);
        }
    }
}
