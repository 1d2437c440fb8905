/*
 * Lets several PushService instances share one registry key by itself acting as a PushService. It
 * forwards start, send and close to every member, reports the first member's key and no parent
 * key, and hands received attaches only to the last member.
 */
package com.elleno.push;

import java.util.ArrayList;

public class PushGroup extends ArrayList<PushService> implements PushService {

    private static final long serialVersionUID = -2346869218926247131L;

    public String getParentKey() {
        return null;
    }
    
    public String getKey() {
        return size() > 0 ? get(0).getKey() : null;
    }

    public void receive(PushAttaches attaches) {
        // Requires at least one member, since get(-1) throws on an empty group.
        PushService last = get(size() - 1);
        last.receive(attaches);
    }

    public void start() {
        for (PushService svr : this) {
            svr.start();
        }
    }
    
    public boolean send(byte[] data) {
        boolean rt = false;
        int i = 0;
        for (PushService svr : this) {
            if (svr.send(data) == true)
                i++;
        }
        // rt never changes from false, so the result is true exactly when at least one member
        // accepted the data.
        return i > 0 ? true : rt;
    }

    public void close() {
        // Closing from a snapshot array lets a member's close() remove it from this list without
        // disturbing the loop.
        PushService[] services = this.toArray(new PushService[size()]);
        for (PushService svr : services) {
            svr.close();
        }
    }

}
