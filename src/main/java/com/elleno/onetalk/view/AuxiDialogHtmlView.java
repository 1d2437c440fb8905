/*
 * Shows a dialog's "text" value, parsed as HTML, in a plain TextView that is sized and coloured
 * from app resources. It returns null when the port is not a DialogAuxi.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.R;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.DialogAuxi;

/**
 * 介绍：HtmlView控制器
 */
public class AuxiDialogHtmlView implements AuxiPort {

    /**
     * 加载视图
     *
     * @param port   显示端口
     * @param width  宽度
     * @param height 高度
     * @param data   视图数据
     * @return 显示视图
     */
    @Override
    public View onLoad(Object port, int width, int height, JsonModal data) {
        // 页面加载时，返回其显示视图
        if (!(port instanceof DialogAuxi)) return null;

        DialogAuxi auxi = (DialogAuxi) port;
        // The activity is used here only to read dimensions and colours.
        CoreActivity main = CoreActivity.getActivity(-1);
        Context context = auxi.getContext();
        TextView textView = new TextView(context);

        String html = data.optString("text");
        Spanned spanned = Html.fromHtml(html);
        int text_size_big = main.getResDimensionPixelSize(R.dimen.page_content_text_size_big);
        int text_size = main.getResDimensionPixelSize(R.dimen.page_content_text_size);
        int text_color = main.getResColor(R.color.alert_text_normal);

        textView.setText(spanned);
        // The normal text size doubles as padding on all four sides. The font uses COMPLEX_UNIT_PX
        // because both values are already in pixels.
        textView.setPadding(text_size, text_size, text_size, text_size);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size_big);// 文字大小
        textView.setTextColor(text_color);

        return textView;
    }
}
