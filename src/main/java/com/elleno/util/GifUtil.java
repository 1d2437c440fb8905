/*
 * Runs one shared background loop that, about once a second, asks each registered GifPort whether
 * it needs a new frame and advances it. addGif starts the loop on first use and wakes it, and
 * removeGif(null) stops it; the list and thread are guarded by gifLock, which the loop also waits
 * on while the list is empty. Frame work is posted through TaskDispatcher, and postLock keeps a
 * new post from being made until the previous one has run.
 */
package com.elleno.util;

import java.util.ArrayList;

public class GifUtil {

    private static String gifLock = "gif";
    private static Thread gifThread;
    private static ArrayList<GifPort> gifList;
    /**
     * Set by the loop thread and cleared inside the posted task, so it is volatile for each side
     * to see the other's write.
     */
    private static volatile boolean postLock = false;

    /** 驱动动画刷新 */
    private static void postNextGifFrame() {
        postLock = true;
        TaskDispatcher.post(new Runnable(){
            @Override
            public void run() {
                synchronized ( gifLock) {
                    if( gifList != null) {
                        for ( GifPort port : gifList) {
                            if( port.isUpdateGif()) {
                                port.nextGifFrame();
                            }
                        }
                    }
                    postLock = false;
                }
            }
        });
    }

    /* 初始化线程 */
    private static void initGifThread() {
        gifList = new ArrayList<>();
        gifThread = TaskDispatcher.start(new Runnable(){
            @Override
            public void run() {
                while( true) {
                    // Spins without sleeping until the posted task clears postLock.
                    if( postLock) {
                        continue;
                    }
                    synchronized ( gifLock) {
                        // A null list means removeGif(null) ran, so the loop ends.
                        if( gifList == null) {
                            break;
                        }
                        if( gifList.isEmpty()) {
                            try{
                                Logger.t("GifUtil", "gif thread wait");
                                gifLock.wait();
                            }catch (Exception e) {
                                break;
                            }
                            Logger.t("GifUtil", "gif thread work");
                            continue;
                        }
                        // No frames are posted while TaskDispatcher.isBackground(false) is true.
                        if( !TaskDispatcher.isBackground(false)) {
                            postNextGifFrame();
                        }
                    }
                    try{
                        Thread.sleep(1000);
                    }catch (Exception e) {
                        break;
                    }
                }
            }
        }, gifLock);
        Logger.t("GifUtil", "gif thread start");
    }

    /** 添加一个兴趣 */
    public static void addGif( GifPort img) {
        synchronized ( gifLock) {
            if( gifThread == null) {
                initGifThread();
            }
            gifList.add(img);
            // Only the first add needs a notify, since the loop waits only on an empty list.
            if( gifList.size() == 1) {
                gifLock.notify();
            }
        }
    }
    /** 移除一个兴趣 */
    public static void removeGif( GifPort img) {
        synchronized ( gifLock) {
            if( gifThread != null) {
                // A null argument shuts everything down; a later addGif creates a new list and
                // thread.
                if( img != null) {
                    gifList.remove(img);
                }else{
                    try {
                        gifThread.interrupt();
                    }catch (Exception e) {}
                    Logger.t("GifUtil", "gif thread finish");
                    gifThread = null;
                    gifList.clear();
                    gifList = null;
                }
            }
        }
    }
    /** 移除全部兴趣 */
    public static void removeAllGif() {
        removeGif(null);
    }
}
