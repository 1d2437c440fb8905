/*
 * Builds a Socket by reflection from the URI scheme. A scheme without a dot becomes an upper-cased
 * class name in this package, a scheme with a dot is used as a full class name, and no scheme
 * selects Socket itself. Options carries connection, reconnection and transport settings.
 */
package com.elleno.sio;

import android.net.Uri;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.Locale;

public class IO {

    public static class Options {
        public boolean forceNew;
        public boolean multiplex = true;

        public int reconnectionAttempts; //重连试次
        public long reconnectionDelay; //重连延期
        public long reconnectionDelayMax; //最大重连延期
        public double randomizationFactor; //重连延期随机因子

        /**
         * With -1 the timeout stays unset, and WS applies it only when it is positive.
         */
        public long timeout = -1;
        public boolean reconnection = true;

        public String host;
        public String query;

        public boolean upgrade = true;
        public String[] transports;
        public boolean rememberUpgrade;

        public boolean debug;
        public boolean processRaw;
    }

    public static Socket socket (String uri, Options opts) {
        try {
            Uri url = Uri.parse(uri);
            String name = url.getScheme();
            if (name == null) {
                name = Socket.class.getName();
            } else if (name.indexOf('.') == -1) {
                String ns = IO.class.getName();
                // scheme maps to a class in this package, e.g. "ws" -> WS
                name = ns.substring(0, ns.lastIndexOf('.') + 1) + name.toUpperCase(Locale.US);
            }
            Class<?> cls = Class.forName(name);
            // The chosen class needs a public constructor taking (Uri, Options). Any lookup,
            // construction or cast failure is logged, and a plain Socket built from the string is
            // returned instead.
            Constructor<?> ctor = cls.getConstructor(Uri.class, Options.class);
            Object obj = ctor.newInstance(new Object[]{url, opts});
            return (Socket) cls.cast(obj);
        } catch (Exception e) {
            Log.e("SIO", "socket", e);
            return new Socket(uri, opts);
        }
    }
}
