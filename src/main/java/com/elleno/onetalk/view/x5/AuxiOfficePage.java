/*
 * Shows a remote document inside an auxiliary page. It first downloads the document to a cache
 * file derived from its URL, then either renders it in an embedded TbsReaderView (mode 0), hands
 * it to another app (mode 1), or sends it to system printing (mode 2). onLoad picks the mode. When
 * X5 is not ready yet, onLoad returns a placeholder, and onRender or the user dialog later swaps
 * it for the real view. Every stage shares one rule: the base layout's last child with id 1 is the
 * placeholder that render, onDownloadComplete and onDownloadProgress look for and replace or
 * update.
 */
package com.elleno.onetalk.view.x5;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.support.v4.print.PrintHelper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsReaderView;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetBaseRes;
import com.elleno.onetalk.app.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.PrintPdfAdapter;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.onetalk.view.WebModal;
import com.elleno.onetalk.view.X5WebView;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.BaseLayout;
import com.elleno.view.CoreFree;
import com.elleno.webview.WebX5Render;

import java.io.File;
import java.net.URLConnection;

/**
 *  x5,ReaderOo 方式
 *  封装成出异步加载文档
 */
public class AuxiOfficePage implements AuxiPort, AuxiPost, CoreFree,
        View.OnClickListener, WebX5Render.X5Render {

    private AuxiModal modal;
    /**
     * Kept so destroy can call onStop on the reader that useReader opened.
     */
    private TbsReaderView mReaderView;
    private String path;  // 文档地址
    private String mime;  // 文档类型
    private boolean isPrint; // 打印模式
    private String pkgName;  // 指定应用
    private String clsName;

    private File file;      // 缓存文件
    private boolean okay;   // 下载是否成功
    /**
     * Lifecycle hook from AssistUtil.setLifecycle, set just before an external app is launched;
     * every close path destroys it and nulls it.
     */
    private CoreFree openLife;

    /**
     * 0 opens in the embedded reader, 1 opens with an external app, 2 prints. onRender and the
     * dialog can lower 0 to 1, but nothing raises it.
     */
    private int mode;  // 打开方式

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal extra) {
        modal = new AuxiModal(handle);
        MainRootRender.setTitleColor(modal.getMain());
        path = extra.optString("path");
        // Resolves a relative path against the base page, so the cache file name and the download
        // both use the absolute URL.
        path = WebModal.create(modal.getBase()).getAbsoluteUrl(path);
        file = getCacheFile();
        // ignoreCache deletes the cached copy, so file.exists() fails below and the document is
        // downloaded again.
        if(extra.optBoolean("ignoreCache") && file.exists()){
            file.delete();
        }
        // The cache file name may lack a known extension. In that case the info file that
        // onDownloadStart wrote beside it holds a server file name or "data.ext", which is guessed
        // from instead.
        mime = URLConnection.guessContentTypeFromName(file.getName());
        if(LangUtil.isEmpty(mime)){
            String info = DataUtil.readText(file.getAbsolutePath()+"-info.txt");
            if(info != null){
                mime = URLConnection.guessContentTypeFromName(info);
            }
        }
        pkgName = extra.optString("packageName");
        clsName = extra.optString("className");
        isPrint = extra.optBoolean("print");
        // Print always gives 2. Otherwise a packageName or a cleared static useX5 gives 1, else 0.
        // For example, print=false with useX5 false gives mode 1 without touching X5.
        mode = isPrint ? 2   // 强制快速打开
                : pkgName != null || !useX5  // 指定应用 || 不强制x5 ?
                ? 1 : 0; // 快速打开||x5打开
        if(mode != 0) return useQuick();
        // reader
        CoreActivity main = modal.getMain();
        // Passing this registers onRender as the callback. When initX5 returns false, the
        // FrameLayout below is shown until onRender replaces it.
        if(WebX5Render.initX5(main,this,true)){
            return useReader();
        }else{  // 准备X5的View
            FrameLayout layout = new FrameLayout(main);
            // Id 1 is how onRender recognises this view as the placeholder that is still pending.
            layout.setId(1);
            ImageView imgView = new ImageView(main);
            imgView.setImageResource(R.drawable.webapp);
            Resources res = main.getResources();
            int size = res.getDimensionPixelSize(R.dimen.head_size);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size,size);
            lp.gravity = Gravity.CENTER;
            layout.addView(imgView, lp);
            return layout;
        }
    }
    /**
     * Static, so the value set by onRender or useX5() is seen by the mode choice in the next
     * onLoad of any page.
     */
    public static boolean useX5;
    @Override
    public void onRender(final int X5) {
        // Code 0 means X5 is usable, 1 means ask the user, and anything else means unavailable.
        useX5 = X5 == 0; // 0：X5可用
        final BaseLayout base = modal.getBase(); if(base == null) return;
        // If the last child is no longer the id-1 placeholder, the page has already been replaced
        // and nothing is rendered.
        final View splash = base.getChildAt(base.getChildCount() - 1);
        if(splash == null || splash.getId() != 1){
            Logger.t("WebX5Render", "X5 layout incorrect",Logger.LEVEL_WARN);
            return;
        }
        if(X5 == 1){ // 弹窗让用户选择
            alert(base,splash);
        }else{ // 使用X5
            // With X5 unavailable, reader mode falls back to opening with an external app.
            if(!useX5 && mode == 0){
                mode = 1; // 强制快速打开
            }
            render(base,splash);
        }
    }

    @Override
    public void destroy() {
        // 释放X5
        if(mReaderView != null){
            mReaderView.onStop();
            mReaderView = null;
        }
        // 释放应用
        if(openLife != null){
            openLife.destroy();
            openLife = null;
        }
    }

    /**
     * 停止后关闭
     */
    @Override
    public void onMessage(View content, String data, String code) {
        // Only the activity-stopped message acts here. The page finishes itself after it goes to
        // the background, unless it is already finishing.
        if(!"onActivityStopped".equals(code)) return;
        if(!modal.getMain().isFinishing()){
            if(openLife != null){
                openLife.destroy();
                openLife = null;
            }
            modal.getMain().finish();
        }
    }
    /**
     * 弹窗让用户选择
     */
    private void alert(final BaseLayout base, final View splash){
        DialogInterface.OnClickListener block = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining stores the preference as off and renders the quick path at once.
                if(which == DialogInterface.BUTTON_NEGATIVE){
                    useX5(base.main,false);
                    if(mode == 0) mode = 1; // 强制快速打开
                    render(base,splash);
                    return;
                }
                // 允许自动下载条件式,进入下载与安装
                QbSdk.setDownloadWithoutWifi(true);
                WebX5Render.initX5(base.main,AuxiOfficePage.this,false);
            }
        };
        // Dismissing the dialog is treated the same as declining.
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                useX5(base.main,false);
                if(mode == 0) mode = 1; // 强制快速打开
                render(base,splash);
            }
        };
        X5WebView.alert(base.main,block,cancel);
    }

    /**
     * Swaps the placeholder for the final view and reuses its layout params. Both useReader and
     * useQuick can return another id-1 placeholder from download() if the file is still missing.
     */
    private void render(BaseLayout base,View splash){
        ViewGroup.LayoutParams lp = splash.getLayoutParams();
        base.removeViewAt(base.getChildCount()-1);
        base.addView(mode == 0 ? useReader():useQuick(),lp);
    }

    /**
     * 快速模式，使用第三方软件打开
     * 能指定：打印模式、应用包名、应用类名
     */
    private View useQuick(){
        if(file.exists()){
            final CoreActivity main = modal.getMain();
            try{
                // Only images and PDFs go to system printing. Other types, or an image that fails
                // to decode, fall through to the external-app branch below.
                if(mode == 2 && pkgName == null){ // 打印模式，强制使用系统打印
                    PrintHelper.OnPrintFinishCallback callback = new PrintHelper.OnPrintFinishCallback() {
                        @Override
                        public void onFinish(){
                            // Finishing the activity when the print job ends returns the user to
                            // the caller.
                            modal.getMain().finish(); // 打印结速时关闭
                        }
                    };
                    if(mime.startsWith("image")){// 图片
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        if(bitmap != null){
                            PrintHelper photoPrinter = new PrintHelper(main);
                            photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                            // Replaces a trailing dot plus 3 to 5 non-space characters with .pdf,
                            // so "photo.jpeg" becomes "photo.pdf", while "a.jp" stays unchanged.
                            String jobName = file.getName().replaceAll("\\.\\S{3,5}+$",".pdf");
                            photoPrinter.printBitmap(jobName, bitmap,callback);
                            return createView("图片保存路径：\n"+file.getAbsolutePath());
                        }
                    }else if(mime.endsWith("pdf")){ // 文档打印
                        PrintManager manager = (PrintManager)main
                                .getSystemService(Context.PRINT_SERVICE);
                        PrintAttributes.Builder builder =  new PrintAttributes.Builder();
                        builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                                .setMediaSize(PrintAttributes.MediaSize.UNKNOWN_PORTRAIT);
                        PrintAttributes attributes = builder.build();
                        manager.print(file.getName(),
                                new PrintPdfAdapter(file,callback), attributes);
                        return createView("文档保存路径：\n"+file.getAbsolutePath());
                    }
                }
                // 用户查看，或不支持的打印，使用第三方软件打开
                openLife = AssistUtil.setLifecycle(main); // 关闭应用后主动关闭自己
                String uri = Uri.fromFile(file).toString();
                AppUtil.openBrowser(main,uri,mime,pkgName,clsName);
                return createView("文档保存路径：\n"+file.getAbsolutePath());
            }catch (Exception ex){
                main.log.d("open error", ex);
                return createView("文档打开失败，请在文件管理内打开以下文件：\n"
                        + file.getAbsolutePath());
            }
        }else{
            return download(); // 尚未下载，开始下载
        }
    }

    /**
     * x5模式，使用第三方Reader
     */
    private View useReader(){
        if(file.exists()){
            final CoreActivity main = modal.getMain();
            // The reader type comes from the URL's extension, not the cache file's. "…/doc.docx"
            // gives "docx", and a path with no dot is treated as pdf.
            int index = path.lastIndexOf('.');
            String type = index == -1 ? "pdf" : path.substring(index+1);
            TbsReaderView.ReaderCallback callback = new TbsReaderView.ReaderCallback() {
                @Override
                public void onCallBackAction(Integer arg0, Object arg1, Object arg2) {
                    if(!Logger.IGNORE_DEBUG_LOG){
                        String text = "onCallBackAction="+arg0+"="+arg1+"="+arg2;
                        Logger.t("TbsReaderView",text);
                    }
                }
            };
            TbsReaderView readerView = new TbsReaderView(main,callback);
            // preOpen reports whether X5 can show this type. If it cannot, useQuick runs with mode
            // still 0, which skips printing and launches an external app.
            boolean support = readerView.preOpen(type, false);
            if(support){
                Bundle bundle = new Bundle();
                bundle.putString("filePath", file.getAbsolutePath());
                // The reader's temporary files go into the cache file's directory.
                bundle.putString("tempPath", file.getParent());
                readerView.openFile(bundle);
                // 放入外层，支持更多功能
                AuxiLayout layout = new AuxiLayout(main);
                layout.setAgency(this);
                layout.addView(readerView);
                mReaderView = readerView;
                return layout;
            }else{
                main.log.d("X5 not support file: " + file.getAbsolutePath(), Logger.LEVEL_WARN);
                return useQuick(); // X5不能打开，用快速打开
            }
        }else{
            return download(); // 尚未下载，开始下载
        }
    }

    private File getCacheFile(){
        // The local path is derived from the absolute URL, so the same document maps to the same
        // cache file across loads.
        String local = CdnUploadTask.getCachePath(modal.getMain(),path);
        return new File(local);
    }

    /**
     * 下载中日志
     */
    private File tempFile;
    /**
     * Re-posted every second by onDownloadProgress until size drops to zero or below.
     */
    private Runnable progLoop;
    /**
     * size holds the Content-Length while downloading and is set to -1 once an attempt finishes,
     * whether it succeeded or not.
     */
    private long startMS,size;
    private View download(){
        // A finished attempt that left no file shows the failure text instead of downloading
        // again.
        if(size == -1){
            return createView("文档下载失败：\n"+path);
        }
        Object refer = this;
        String start = "onDownloadStart";
        String complete = "onDownloadComplete";
        // The methods are looked up by name, so onDownloadStart and onDownloadComplete must stay
        // public and keep these exact names.
        TaskDispatcher.startSafeRef(refer,start,null,null,complete,null);
        return createView("文档下载中...");
    }
    public Object onDownloadStart(){
        // 异步下载操作
        CoreActivity main = modal.getMain();
        String encoding = null;
        NetBaseRes res = main.getMainHttp().request(path,null,null,null).sendBaseReq();
        String lengthStr = res.getHeaderValue("Content-Length");
        // Headers are inspected only when a Content-Length is present. Without one, mime is left
        // unchanged, no progress is shown and the length check below is skipped.
        if(LangUtil.hasLength(lengthStr)){
            encoding = res.getHeaderValue("Content-Encoding");
            if(encoding != null)main.log.d("content encoding: " + encoding);
            String disposition = res.getHeaderValue("Content-Disposition");
            // A decoded Content-Disposition that yields a mime is saved to the info file, so the
            // next onLoad can recover the type from it.
            if(disposition != null){ // 有文件名，复用该文件名
                disposition = Uri.decode(disposition);
                main.log.d("content disposition: " + disposition);
                String guessMime = URLConnection.guessContentTypeFromName(disposition);
                if(LangUtil.hasLength(guessMime)){
                    this.mime = guessMime;
                    DataUtil.copyTo(disposition,new File(file.getAbsolutePath()+"-info.txt"),false);
                }
            }
            String typeStr = res.getHeaderValue("Content-Type");
            main.log.d("content type: " + typeStr);
            // Content-Type is used only when no mime was found so far. Its extension is stored as
            // "data.ext" so the type can be guessed later.
            if(LangUtil.isEmpty(this.mime)){
                this.mime = typeStr;
                MimeTypeMap mtm = MimeTypeMap.getSingleton();
                String ext = mtm.getExtensionFromMimeType(this.mime);
                if(ext != null){
                    DataUtil.copyTo("data." + ext,new File(file.getAbsolutePath()+"-info.txt"),false);
                }
            }
            size = Long.parseLong(lengthStr);
            main.log.d("content length: " + size);
            // Progress is shown only above 1 MiB (1048576 bytes), polling once a second.
            if(size > 1024 * 1024){  // 进度日志
                startMS = System.currentTimeMillis();
                // The progress check measures this partial file to count the bytes received so
                // far.
                tempFile = new File(file.getAbsolutePath()+".tmp"); // 临时目标文件
                progLoop = new TaskReflex(this,"onDownloadProgress");
                TaskDispatcher.post(progLoop, 1000);
            }
        }
        okay = res.writeTo(file);
        // The length is checked only when the body was not content-encoded, because encoded sizes
        // differ from the bytes written. A Content-Length of 5000 with 4800 bytes written deletes
        // the file.
        if(okay && size > 0 && LangUtil.isEmpty(encoding) && size != file.length()){
            okay = false;
            file.delete();
        }
        // Setting -1 ends the progress loop and marks the attempt as done for download().
        size = -1;
        return !main.isFinishing(); // 已下载完成
    }
    public void onDownloadComplete(){
        // Renders only if the placeholder is still showing. The page may have been closed or
        // replaced while downloading.
        final BaseLayout base = modal.getBase(); if(base == null) return;
        final View splash = base.getChildAt(base.getChildCount() - 1);
        if(splash == null || splash.getId() != 1){
            return;
        }
        render(base,splash);
    }

    public void onDownloadProgress(){
        // Returning without reposting is what stops the one-second loop.
        if(size <= 0) return;
        if(modal.getMain().isFinishing()) return;
        BaseLayout base = modal.getBase(); if(base == null) return;
        View splash = base.getChildAt(base.getChildCount() - 1);
        if(splash == null || splash.getId() != 1){
            return;
        }
        ViewGroup view = (ViewGroup)splash;
        // During a download the placeholder is the createView layout, whose first child is the
        // status TextView.
        TextView textView = (TextView)view.getChildAt(0);
        double length = tempFile.length();
        // 2 MiB received of 4 MiB gives 50.0%. The elapsed time is in whole seconds, so the speed
        // is bytes received divided by those seconds.
        double prog = (length / size) * 100;
        long diff = (System.currentTimeMillis() - startMS) / 1000;
        double speed = length / diff;
        String text = String.format("文档下载中 (%.1f%%), %s, %s/S",prog,AssistUtil.toByteUnit(size),AssistUtil.toByteUnit(speed));
        textView.setText(text);
        TaskDispatcher.post(progLoop, 1000);
    }
    /**
     * Builds the status page: a message at the top and a close button at the bottom. Its id of 1
     * lets it serve as the placeholder that later steps replace or update.
     */
    private View createView(CharSequence text){
        final CoreActivity main = modal.getMain();
        AuxiLayout layout = new AuxiLayout(main);
        layout.setAgency(this);
        layout.setId(1);
        TextView textView = new TextView(main);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                main.getResDimensionPixelSize(R.dimen.page_content_text_size));
        textView.setTextColor(main.getResColor(R.color.page_cell_title));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        int spaceV = main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical);
        lp.topMargin = lp.bottomMargin = spaceV;
        lp.leftMargin = lp.rightMargin = spaceV;
        layout.addView(textView, lp);
        Button button = new Button(main);
        button.setText("关闭");
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                main.getResDimensionPixelSize(R.dimen.page_button_text_size));
        button.setTextColor(Color.WHITE);
        button.setBackgroundResource(R.drawable.round_button_bg);
        button.setOnClickListener(this);
        lp = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
                main.getResDimensionPixelSize(R.dimen.page_button_height));
        lp.gravity = Gravity.BOTTOM;
        lp.bottomMargin = main.getResDimensionPixelSize(R.dimen.page_button_margin_vertical);
        lp.leftMargin = lp.rightMargin = main.getResDimensionPixelSize(R.dimen.page_button_margin_horizontal);
        layout.addView(button, lp);
        return layout;
    }
    @Override
    public void onClick(View v) {
        if(openLife != null){
            openLife.destroy();
            openLife = null;
        }
        modal.getMain().finish();
    }

    // 首选项
    public static boolean canUseX5(CoreActivity main){
        CoreInfo info = main.getSetting();
        String key = info.getUid();
        String value = main.getUserPref(key).getString("_use_x5_office","0");
        return "2".equals(value);
    }
    /**
     * Updates the static flag and writes the matching preference with a synchronous commit.
     */
    public static void useX5(CoreActivity main, boolean enable){
        useX5 = enable;
        CoreInfo info = main.getSetting();
        String key = info.getUid();
        main.getUserEdit(key).putString("_use_x5_office",(useX5 ? "2" : "0")).commit();
    }
}
