/*
 * Base push listener that filters control text before subclasses see a message. Each message is
 * decoded and trimmed, and empty ones are ignored. LOOP_TEXT goes to loop() and is consumed when
 * that returns true, otherwise it is passed on. STOP_TEXT stops the push worker, and any other
 * text reaches receive(String).
 */
package com.elleno.util;

import com.elleno.push.PushAttaches;
import com.elleno.push.PushPolling;
import com.elleno.push.PushReceiver;

public abstract class PushEvent extends PushPolling implements PushReceiver {

    public PushEvent() {
        super(3000L);
    }

    @Override
    public void receive(PushAttaches attaches) {
        String msg = LangUtil.string(attaches.read(), 0, 0).trim();
        if (msg.length() > 0) {
            if (PushUtil.LOOP_TEXT.equals(msg)) {
                if (loop()) return;
            } else if (PushUtil.STOP_TEXT.equals(msg)) {
                PushUtil.stop();
                return;
            }
            receive(msg);
        }
    }

    public abstract boolean loop();
    public abstract void receive(String msg);

    public abstract void start();
    public abstract void stop();
    public abstract void close();
    public abstract void retry();
}
