/*
 * Shows a modal prompt with a title (default 提示), a message text and cancel, confirm and close
 * buttons. Every button first closes the top layer. Only confirm then posts a message tagged $t.
 * followed by the caller's entry; for example, entry settings gives the tag $t.settings.
 */
package com.elleno.onetalk.view.tv;

import android.view.View;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.CoreModal;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

public class AuxiConfirmView implements AuxiPort, View.OnClickListener {
    private CoreActivity main;
    private String entry;

    @Override
    public View onLoad(Object obj, int cnt, int sn, JsonModal info) {
        CoreModal modal = new CoreModal(obj);
        main = modal.getMain();
        entry = info.optString("entry");
        View view = modal.getScaledLayout(R.layout.tv_title_custom_style2);

        TextView tv = view.findViewById(R.id.tv_title);
        tv.setText(info.optString("title", "提示"));
        tv = view.findViewById(R.id.tv_content);
        tv.setText(info.optString("text"));

        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_confirm).setOnClickListener(this);
        view.findViewById(R.id.btn_close).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Closing happens before the id check, so cancel and close need no branch of their own.
        FixUtil.closeTop(main);
        int idx = view.getId();
        if (idx == R.id.btn_confirm) {
            main.baseLayout.post(null, String.format("$t.%s", entry));
        }
    }
}
