/*
 * Keeps at most one listener per event name and invokes it through proc. Registering a name again
 * replaces the earlier listener.
 */
package com.elleno.sio;

import java.util.HashMap;

public class Emitter {

    public Emitter() {
    }

    /**
     * The map is created only when the flag is true.
     */
    public Emitter(boolean proc) {
        if (proc) map = new HashMap<String, Listener>();
    }

    public Emitter on(String name, Listener fn) {
        map.put(name, fn);
        return this;
    }

    public Emitter off(String name) {
        map.remove(name);
        return this;
    }

    public Emitter off() {
        map.clear();
        return this;
    }

    public void emit(String name, Object... args) {

    }

    public void emitRaw(String name) {

    }

    /**
     * Passes args to the listener registered under type. A type with no listener is ignored.
     */
    public void proc(String type, Object... args) {
        Listener fn = map.get(type);
        if (fn != null) {
            fn.call(args);
        }
    }

    public boolean hasListeners(String name) {
        return map.containsKey(name);
    }

    public interface Listener {
        void call(Object... args);
    }

    private HashMap<String, Listener> map;
}
