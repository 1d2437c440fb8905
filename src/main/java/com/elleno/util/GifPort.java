package com.elleno.util;

/** Gif端口 */
public interface GifPort {

    /** 是否需要更新GIF图片 */
    boolean isUpdateGif() ;

    /* 下一GIF帧 */
    void nextGifFrame() ;
}
