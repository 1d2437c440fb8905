/*
 * Hands an existing PDF file to the Android print framework without changing it. onStart opens the
 * file with PdfRenderer only to count its pages and keeps that count in a field. onLayout reports
 * the count, or fails when it is zero. onWrite copies the whole file into the destination,
 * whatever page ranges were asked for. onFinish passes completion on to the optional PrintHelper
 * callback. The framework calls onStart before layout, so a file that could not be opened leaves
 * the count at zero and every layout fails.
 */
package com.elleno.onetalk.util;

import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.support.v4.print.PrintHelper;

import com.elleno.util.DataUtil;
import com.elleno.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class PrintPdfAdapter extends PrintDocumentAdapter {
    private File file;
    private PrintHelper.OnPrintFinishCallback callback;
    /**
     * Page count found in onStart; it stays 0 when opening or counting throws, and onLayout then
     * reports failure.
     */
    private int pages;
    /**
     * Set after the first successful layout so that later layouts report the content as unchanged.
     */
    private boolean isLayout;

    public PrintPdfAdapter(File file, PrintHelper.OnPrintFinishCallback ck){
        this.file = file;
        this.callback = ck;
    }

    @Override
    public void onStart() {
        try {
            // The renderer is used only to read the page count and is closed again right away.
            PdfRenderer pdf = new PdfRenderer(ParcelFileDescriptor.open(
                    file, ParcelFileDescriptor.MODE_READ_ONLY));
            pages = pdf.getPageCount();
            Logger.t("pdf", "page count: " + pages, Logger.LEVEL_INFO);
            pdf.close();
        } catch (Exception e) {
            Logger.t("pdf", "open error", e);
        }
    }

    @Override
    public void onFinish(){
        Logger.t("pdf", "print finish", Logger.LEVEL_INFO);
        if(this.callback != null)
            this.callback.onFinish();
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {

        // unparcel the extras so their contents show in the log
        if(extras != null) extras.size();

        Logger.t("pdf", "print layout: " + oldAttributes + " -> " + newAttributes +
                (extras != null ? (" " + extras) : ""), Logger.LEVEL_INFO);

        // A count of zero means onStart failed, so there is no document to describe.
        if(pages > 0) {
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(file.getName())
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pages).build();
            // The second argument says whether content changed: true on the first layout only,
            // since the file never changes. For example, a later paper size change runs layout
            // again but passes false.
            callback.onLayoutFinished(info, !this.isLayout);
            this.isLayout = true;
        }else callback.onLayoutFailed("Page count calculation failed.");
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {

        Logger.t("pdf", "print write: " + Arrays.toString(pages), Logger.LEVEL_INFO);

        InputStream inp = null;
        OutputStream out = null;
        boolean ok = false;
        try {
            inp = new FileInputStream(this.file);
            out = new FileOutputStream(destination.getFileDescriptor());
            // The copy result alone decides success; an exception leaves ok false and falls
            // through to onWriteFailed.
            ok = DataUtil.copyTo(inp, out);
        }catch (Exception e){
            Logger.t("pdf", "write error", e);
        }

        // Closing happens outside the try so that the input and the destination are released
        // whether or not the copy threw.
        if(inp != null) {
            try { inp.close(); } catch (Exception e) {Logger.t("pdf", "close error", e);}
        }
        if(destination != null) {
            try { destination.close(); } catch (Exception e) {Logger.t("pdf", "close error", e);}
        }

        // Because the whole file was copied, the page list reported back is ALL_PAGES rather than
        // the requested ranges.
        if(ok) {
            // All pages are reported as written, since the full file was sent.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        }else callback.onWriteFailed("Content writing failed.");
    }

}
