/*
 * Models one message in an outgoing batch. It is built with a type and a MAC, and then gets a
 * message id and keyed string parameters through setters.
 */
package com.weldenor.gdserver.rest.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The class BatchMessage.
 * One message of a batch sent to the gateway-device server
 *
 */
public class BatchMessage {

    /**
     * The kind of message, set once in the constructor and never changed.
     */
    public enum Type {
        REGISTERED,
        DOMAIN_NAME,
        SET_UP_UPNP,
        REST_PROXY_RESPONSE
    }

    public enum Param {
        VALUE,
        NAME,
        ADDRESS_TYPE,
        PORT,
        REST_PROXY_ID,
        REST_PROXY_RESPONSE_BODY
    }

    private long messageId;

    private Type type;

    private String mac;

    /**
     * The map is created at construction, so setParam works at once. The map has no key order, and
     * setting the same Param twice keeps only the last value.
     */
    private Map<Param, String> params = new HashMap<Param, String>();

    public BatchMessage(Type type, String mac) {
        this.type = type;
        this.mac = mac;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setParam(Param param, String value) {
        params.put(param, value);
    }

    @Override
    public String toString() {
        // The text form leaves out the parameters and shows only id, type and MAC.
        return new StringBuilder("BatchMessage [messageId=").append(messageId).append(", type=").append(type)
                .append(", mac=").append(mac).append("]").toString();
    }

}
