/*
 * Base callback for MqttUtil, which reads the connection settings from it and delivers messages to
 * it through Paho's MqttCallback. Subclasses supply the server URI, client id, user name, topics,
 * authorize() and receive(). The password and socket factory default to null, meaning none.
 */
package com.elleno.mqtt;

import com.elleno.util.Logger;

import javax.net.SocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

@SuppressWarnings("unused")
public abstract class MqttEvent implements MqttCallback {
    public abstract String getServerUri();
    public abstract String getClientId();
    public abstract String getUserName();
    public char[] getPassword() {
        return null;
    }
    public SocketFactory getSocketFactory(){ return null; }

    public abstract String getTopic(String act);
    public abstract String getTopic();

    /**
     * MqttUtil calls this after a not-authorized connect failure. A non-null return becomes the
     * new user name, and null makes the connect fail.
     */
    public abstract String authorize();
    public void connectionOkay() {}

    public abstract void receive(byte[] bts);
    @Override
    public void connectionLost(Throwable cause) {
        Logger.t("MqttUtil", "client connect lost: "+cause, Logger.LEVEL_WARN);
    }
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Failed deliveries are only logged; nothing is resent here.
        MqttException ex = token.getException();
        if(ex != null) {
            Logger.t("MqttUtil", "delivery error", ex);
        }
    }
    @Override
    public void messageArrived(String topic, MqttMessage msg) throws Exception {
        byte[] bts = msg.getPayload();
        // Empty payloads are dropped and never reach receive().
        if(bts.length == 0) {
            return;
        }
        receive(bts);
    }
}
