/*
 * Wraps the Java-WebSocket client. Each connect builds a new anonymous library client from the
 * current uri, the headers and the timeout, and forwards its callbacks to the Listener on the
 * library's own thread. connect is synchronized and client is volatile, so disconnect, isConnected
 * and send work on one snapshot without taking the lock.
 */
package com.elleno.sio;

import com.elleno.util.Logger;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A WebSocket connection for WS, handed on to Java-WebSocket. Each connect opens a new
 * connection to the current URI (none after setURI(null)); events go to the Listener.
 */
public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private URI uri;
    private final Listener listener;
    private final Map<String, String> headers;
    private int timeout;
    /**
     * The field is volatile so the unsynchronized readers see the client that the latest connect
     * made.
     */
    private volatile org.java_websocket.client.WebSocketClient client;

    public WebSocketClient(URI uri, Listener listener, Map<String, String> headers) {
        this.uri = uri;
        this.listener = listener;
        this.headers = headers;
    }

    public void setURI(URI uri) {
        this.uri = uri;
    }

    /**
     * Connect timeout in milliseconds; 0 leaves the library default.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public synchronized void connect() {
        // With a null uri, connect does nothing and no Listener callback follows.
        if (uri == null) return;
        // one still closing (its close sent, the server's answer not in yet) is ended now, else this connect is lost
        if (client != null && client.isClosing()) client.closeConnection(CloseFrame.NORMAL, "");
        // A client that is open or still connecting is kept, so calling connect again is a no-op
        // until it has closed.
        if (client != null && !client.isClosed()) return;
        // Draft_6455 is the RFC 6455 protocol; timeout goes to the library as its connect timeout.
        client = new org.java_websocket.client.WebSocketClient(uri, new Draft_6455(), headers, timeout) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // Only the bytes from the buffer's position to its limit are copied, and reading
                // moves the buffer's position forward.
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // The remote flag is dropped, so the Listener cannot tell which side closed.
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                listener.onError(ex);
            }
        };
        client.connect();
    }

    public void disconnect() {
        // A local copy, so a connect that replaces client at the same moment cannot change which
        // client is checked and closed.
        org.java_websocket.client.WebSocketClient current = client;
        // close() starts the closing handshake; onClose, and with it onDisconnect, arrives later.
        if (current != null) current.close();
    }

    public boolean isConnected() {
        org.java_websocket.client.WebSocketClient current = client;
        return current != null && current.isOpen();
    }

    public void send(String message) {
        org.java_websocket.client.WebSocketClient current = client;
        // The library throws when sending on a connection that is not open. Here such a message is
        // logged as a warning and dropped.
        if (current != null && current.isOpen()) {
            current.send(message);
        } else {
            Logger.t("WebSocketClient", "send while not connected", Logger.LEVEL_WARN);
        }
    }
}
