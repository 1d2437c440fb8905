/*
 * Socket implementation over a WebSocketClient that exchanges JSON text frames. Outgoing events
 * become a JSON message whose type field holds the event name. Incoming text that starts with '{'
 * is parsed and dispatched by its type field. Client lifecycle callbacks become connect,
 * disconnect and connect_error events, and binary frames are ignored.
 */
package com.elleno.sio;

import android.net.Uri;

import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

import java.net.URI;

public class WS extends Socket implements WebSocketClient.Listener {

    public WS(final Uri uri, final IO.Options opts) {
        super(true);
        worker = new WebSocketClient(URI.create(uri.toString()), this, null);
        if (opts != null && opts.timeout > 0) worker.setTimeout((int) opts.timeout);
        if (opts != null && opts.debug) this.debug = true;
        if (opts != null && opts.processRaw) this.processRaw = true;
    }

    public boolean connected() {
        return worker.isConnected();
    }

    @Override
    public void connect() {
        worker.connect();
    }

    @Override
    public void disconnect() {
        worker.disconnect();
    }

    @Override
    public void release() {
        worker.setURI(null);
        super.release();
    }

    @Override
    public void emit(String type, Object... args) {
        if (debug) Logger.t("WS", "-> " + type + (args != null && args.length > 0 ? ": " + args[0] : ""), Logger.LEVEL_INFO);
        // With no arguments or with several, any payload is dropped and a message carrying only
        // the type is sent.
        if (args == null || args.length != 1) {
            JsonModal msg = new JsonModal(false);
            msg.put("type", type);
            worker.send(msg.toString());
            return;
        }
        JsonModal msg;
        // A JsonModal argument is sent as the same object, so the caller's object gains the type
        // field. Any other value is wrapped in a new JsonModal.
        if (args[0] instanceof JsonModal) {
            msg = (JsonModal) args[0];
        }
        else {
            msg = new JsonModal(args[0]);
        }
        msg.put("type", type);
        worker.send(msg.toString());
    }

    @Override
    public void emitRaw(String raw) {
        worker.send(raw);
    }

    @Override
    public void onConnect() {
        proc("connect");
    }

    @Override
    public void onMessage(String raw) {
        if (debug) Logger.t("WS", "<- " + raw, Logger.LEVEL_INFO);
        // When processRaw is set, the raw listener receives every text frame before any JSON
        // dispatch.
        if (processRaw) proc("raw", raw);
        if (raw.length() > 0 && raw.charAt(0) == '{') {
            JsonModal msg = JsonModal.create(raw);
            if (msg == null) return;
            proc(msg.optString("type"), msg);
        }
    }

    @Override
    public void onMessage(byte[] raw) {
    }

    @Override
    public void onDisconnect(int code, String reason) {
        proc("disconnect", code);
    }

    @Override
    public void onError(Exception error) {
        proc("connect_error", error);
    }

    private WebSocketClient worker;
    private boolean debug;
    private boolean processRaw;
}
