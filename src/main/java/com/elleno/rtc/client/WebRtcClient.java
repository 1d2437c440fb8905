/*
 * Implements PeerManager's signalling sends over a com.elleno.sio socket, turning each emit*
 * override into one named socket event. Incoming events go either to a MessageHandler or to the
 * inherited mListener. Both constructors let the superclass initialise first and then call
 * startSocket, which builds the socket, attaches every listener and connects. The client field is
 * set only in startSocket, so the socket wrapper methods rely on a constructor having finished.
 */
package com.elleno.rtc.client;

import android.content.Context;
import android.util.Log;

import com.elleno.sio.Emitter;
import com.elleno.sio.IO;
import com.elleno.sio.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class WebRtcClient extends PeerManager
{
    public final static String EMITT_ID = "id";
    public final static String EMITT_MESSAGE = "message";
    public final static String EMITT_UPDATE = "update";

    public final static String EMITT_CALL = "call";//初始呼叫
    public final static String EMITT_CALL_ACK = "call_ack";//呼叫同意
    public final static String EMITT_CALL_OUT = "call_out";//呼叫取消
    public final static String EMITT_CALL_SYN = "call_syn";//呼叫同步

    public final static String EMITT_LEAVE = "leave";
    public final static String EMITT_READY_TO_STREAM = "readyToStream";

    private Socket client;
    /**
     * Created in startSocket before any listener is attached, so the listeners that read this
     * field at call time find it set.
     */
    private MessageHandler handler;
    public Socket socket() { return client; }

    ///////////////////////Socket方法/////////////////////////

    public boolean connected(){
        return client.connected();
    }
    public void connect(){
        client.connect();
    }
    public void disconnect(){
        client.disconnect();
    }
    public void emit(String event, Object[] args){
        client.emit(event, args);
    }

    ///////////////////////////////////////////////////////////////////////
    @Override
    public void send(JSONObject data) {
        // Generic signalling payloads all travel under the single "message" event, and incoming
        // ones under that name are handed to handler.onMessage.
        client.emit(EMITT_MESSAGE, data);
    }
    @Override
    public void emitReadyToStream(String id) {
        try{
            JSONObject data = new JSONObject();
            // The id is wrapped as {"name": id}, so id "u1" sends {"name":"u1"}. If building the
            // JSON fails, nothing is sent and only an error is logged.
            data.put("name", id);
            client.emit(EMITT_READY_TO_STREAM, data);
        }catch (JSONException e){
            //本地方法出问题
            Log.e("RTC", "emitReadyToStream", e);
        }
    }
    @Override
    public void emitUpdate(String userName) {
        try{
            JSONObject data = new JSONObject();
            // Same payload shape as emitReadyToStream, sent under the "update" event.
            data.put("name", userName);
            client.emit(EMITT_UPDATE, data);
        }catch (JSONException e){
            //本地方法出问题
            Log.e("RTC", "emitUpdate", e);
        }
    }
    @Override
    public void emitLeave() {
        // Sent with no payload.
        client.emit(EMITT_LEAVE);
    }
    @Override
    public void emitCall(String to) {
        // The target is sent as a bare string, not wrapped in JSON. The call_syn, call_ack and
        // call_out events below instead pass the caller's JSONObject through unchanged.
        client.emit(EMITT_CALL, to);
    }
    @Override
    public void emitCallSyn(JSONObject params) {
        client.emit(EMITT_CALL_SYN, params);
    }
    @Override
    public void emitCallAck(JSONObject params) {
        client.emit(EMITT_CALL_ACK, params);
    }
    @Override
    public void emitCallOut(JSONObject params) {
        client.emit(EMITT_CALL_OUT, params);
    }

    ///////////////////////////////////////////////////////////////////////
    public void onDestroy(){
        // Superclass cleanup runs first, before this method closes the socket.
        super.onDestroy();
        closeSocket();
    }

    private void startSocket(String server){
        IO.Options opt = new IO.Options();
        // Connection attempts give up after 10 s, and at most one automatic reconnection is tried,
        // with a 3 s reconnection delay.
        opt.timeout = 10 * 1000;//10秒超时
        opt.reconnectionAttempts = 1;//只自动重连一次
        opt.reconnectionDelay = 3 * 1000;//重连间隔3秒
        //建立连接并启动
        client = IO.socket(server, opt);
        // If the returned socket already carries an "id" listener, every listener on it is removed
        // first so that the registrations below are not added twice.
        if(client.hasListeners(EMITT_ID)){
            client.off();
        }
        handler = new MessageHandler();
        client.on(EMITT_ID, new Emitter.Listener(){
            @Override
            public void call(Object... args){
                handler.onId(args);
            }
        });
        client.on(EMITT_MESSAGE, new Emitter.Listener(){
            @Override
            public void call(Object... args){
                handler.onMessage(args);
            }
        });
        client.on(EMITT_CALL_SYN, new Emitter.Listener(){
            @Override
            public void call(Object... args){
                handler.onCallSyn(args);
            }
        });
        client.on(EMITT_CALL_ACK, new Emitter.Listener(){
            @Override
            public void call(Object... args){
                handler.onCallAck(args);
            }
        });
        client.on(EMITT_CALL_OUT, new Emitter.Listener(){
            @Override
            public void call(Object... args){
                handler.onCallOut(args);
            }
        });
        client.on(EMITT_CALL, new Emitter.Listener(){
            @Override
            public void call(Object... args){
                handler.onCall(args);
            }
        });

        // Only a disconnect goes to the handler; the timeout and reconnection events below go
        // straight to the inherited mListener.
        client.on("disconnect", new Emitter.Listener(){
            @Override
            public void call(Object... args){
                handler.onDisconnect(args);
            }
        });
        client.on("connect_timeout", new Emitter.Listener(){
            @Override
            public void call(Object... args){
                mListener.onTimeout();
            }
        });
        client.on("reconnect_attempt", new Emitter.Listener(){
            @Override
            public void call(Object... args){
                // Reconnection progress is reported as one code: 0 when an attempt starts, 1 on
                // success and -1 once reconnection has failed.
                mListener.onReconnect(0);
            }
        });
        client.on("reconnect", new Emitter.Listener(){
            @Override
            public void call(Object... args){
                mListener.onReconnect(1);
            }
        });
        client.on("reconnect_failed", new Emitter.Listener(){
            @Override
            public void call(Object... args){
                mListener.onReconnect(-1);
            }
        });
        // Connecting comes last, after every listener is attached.
        client.connect();
    }
    public void closeSocket() {
        // Listeners are detached before disconnecting, so the disconnect caused here is not routed
        // through the "disconnect" listener.
        client.off();
        client.disconnect();
    }

    public WebRtcClient(Context context, RtcListener listener, PeerParameters param, String server) {
        super(context, listener, param);
        startSocket(server);
    }
    public WebRtcClient(RtcListener listener, PeerParameters param, String server) {
        super(listener, param);
        startSocket(server);
    }
}
