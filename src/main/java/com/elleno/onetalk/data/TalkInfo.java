/*
 * Per-participant state for a talk session: uid and subscription id, name, number,
 * close/mute/audio flags, a header view hd, and a video renderer plus a click target cb. head
 * updates hd's visibility and alpha on its UI thread, and isTalkingNow reads the same alpha
 * threshold back. reset rebinds cb so that clicks on it are forwarded to hd, and the no-argument
 * form also drops hd.
 */
package com.elleno.onetalk.data;

import android.view.View;

import com.elleno.util.JsonClass;

import org.webrtc.VideoRenderer;

public class TalkInfo extends JsonClass implements View.OnClickListener, View.OnLongClickListener {
    public static final int ID_LIST = 100;    //列表标识
    public static final int ID_HEAD = 101;
    public static final int ID_STATUS = 102;
    public static final int ID_NAME = 103;
    public static final int ID_MUTE = 104;
    public int pid;  //单次会话分配ID
    public String uid; //会话用户UID
    public String subsid; //会话用户订阅ID

    public TalkInfo(){}
    public TalkInfo(String uid){
        this.uid = uid;
    }
    /**
     * Matches another TalkInfo by uid, or a String compared directly with uid; uid must be
     * non-null.
     */
    public boolean equals(Object obj) {
        if (obj instanceof TalkInfo) {
            return this.uid.equals(((TalkInfo) obj).uid);
        } else if (obj instanceof String) {
            return this.uid.equals(obj);
        }
        return false;
    }

    public String name; //名称
    public String num;   //号码
    public boolean close;  //是否已关闭
    public boolean mute;  //是否屏蔽
    public boolean audio; //是否说话
    public transient View hd;
    //平面布局时内部使用的属性, 坐标和宽高
    public int xp, yp, wp, hp;
    public void head(final boolean visi, final float alpha) {
        if (hd == null) {
            return;
        }
        // The work is posted to hd's thread, so hd is checked again inside, because reset() may
        // null it before the Runnable runs.
        hd.post(new Runnable() {
            @Override public void run() {
                if (hd == null) {
                    return;
                }
                if (visi && hd.getVisibility() != View.VISIBLE) {
                    hd.setVisibility(View.VISIBLE);
                } else if (!visi && hd.getVisibility() == View.VISIBLE) {
                    hd.setVisibility(View.INVISIBLE);
                }
                // A positive alpha is applied, and the status view is shown only above 0.9. A
                // negative alpha applies its magnitude, hides status and clears audio, e.g.
                // -ALPHA_CLOSE gives 0.2 with status gone. Zero leaves alpha unchanged.
                if (alpha > 0) {
                    hd.findViewById(ID_HEAD).setAlpha(alpha);
                    hd.findViewById(ID_STATUS).setVisibility(alpha > 0.9f ? View.VISIBLE : View.INVISIBLE);
                } else if (alpha < 0) {
                    float av = -alpha;
                    View head = hd.findViewById(ID_HEAD);
                    if (av != head.getAlpha()) {
                        head.setAlpha(av);
                        hd.findViewById(ID_STATUS).setVisibility(View.GONE);
                        audio = false;
                    }
                }
            }
        });
    }
    public boolean isTalkingNow() {
        if (hd == null) {
            return false;
        }
        // A hidden header, or a head alpha above 0.9 (the level at which head() shows status),
        // counts as talking.
        if (hd.getVisibility() == View.INVISIBLE) {
            return true;
        } else if (hd.findViewById(ID_HEAD).getAlpha() > 0.9f) {
            return true;
        } else {
            return false;
        }
    }
    public boolean isJoining() {
        return !this.close;
    }
    public transient VideoRenderer vr;
    public transient Object cb;
    public static final float ALPHA_CLOSE = 0.2f;
    public void reset(Object cb, VideoRenderer vr, boolean event) {
        // With event set, the old target loses its click listener and the new one gets this
        // object, whose onClick forwards to hd; with event false, listeners are left as they are.
        if (event && this.cb instanceof View) {
            ((View) this.cb).setOnClickListener(null);
        }
        if (event && cb instanceof View) {
            ((View) cb).setOnClickListener(this);
        }
        this.cb = cb; this.vr = vr;
    }
    public void reset(Object cb, VideoRenderer vr) {
        this.reset(cb, vr, true);
    }
    public void reset(Object cb) {
        this.reset(cb, null, true);
    }
    public void reset(Object cb, boolean event) {
        this.reset(cb, null, event);
    }
    public void reset() {
        this.reset(null, null, true);
        this.hd = null;
    }
    @Override
    public void onClick(View v) {
        if (hd != null) {
            hd.performClick();
        }
    }
    /**
     * Always consumes the long click, even when hd is null.
     */
    @Override public boolean onLongClick(View v) {
        if (hd != null) {
            hd.performLongClick();
        }
        return true;
    }
}
