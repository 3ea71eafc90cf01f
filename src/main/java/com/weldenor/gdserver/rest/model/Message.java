/*
 * One message in an incoming batch: a type, the MAC it concerns and optional string parameters,
 * read through getters only. The device is not part of the received fields. It is attached
 * afterwards with setDevice, and the batch carries such devices in a map. toString shows only type
 * and MAC, while dump adds the parameters and the device's own dump.
 */
package com.weldenor.gdserver.rest.model;

import com.weldenor.gdserver.rest.response.GatewayDevice;

import java.util.Map;

/**
 * The class Message.
 * One message of a batch sent by the gateway-device server
 *
 */
public class Message {

    public enum Type {
        CONNECTED,
        DISCONNECTED,
        LOGS,
        UPNP_STATUS,
        REST_PROXY_REQUEST
    }

    public enum Param {
        REST_URL,
        REGISTERED,
        PUBLIC_IP_ADDRESS,
        REASON,
        VALUE,
        REST_PROXY_ID,
        REST_PROXY_PATH,
        SOURCE_SERVER
    }

    private Type type;

    private String mac;

    /**
     * May be null when a message carries no parameters, so getParam checks for null first.
     */
    private Map<Param, String> params;

    /**
     * Marked transient, so Java serialization skips it. It holds only what setDevice put there.
     */
    private transient GatewayDevice device;

    public Type getType() {
        return type;
    }

    public String getMac() {
        return mac;
    }

    public String getParam(Param param) {
        // Returns null both when the map is missing and when the key is absent, so callers can't
        // tell these cases apart.
        return params == null ? null : params.get(param);
    }

    public GatewayDevice getDevice() {
        return device;
    }

    public void setDevice(GatewayDevice device) {
        this.device = device;
    }

    @Override
    public String toString() {
        return new StringBuilder("Message [type=").append(type).append(", mac=").append(mac).append("]").toString();
    }

    /**
     * Writes "null" for a missing device instead of calling dump on it.
     */
    public String dump() {
        return new StringBuilder("Message [type=").append(type).append(", mac=").append(mac)
                .append(", params=").append(params).append(", device=").append(device == null ? null : device.dump())
                .append("]").toString();
    }

}
