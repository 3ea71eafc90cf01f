package com.weldenor.gdserver.rest.model;

import com.weldenor.gdserver.rest.response.GatewayDevice;

import java.util.List;
import java.util.Map;

/**
 * The class Messages.
 * Batch of messages sent by the gateway-device server, with the devices they name
 *
 */
public class Messages {

    private List<Message> messages;

    private Map<String, GatewayDevice> devices;

    public List<Message> getMessages() {
        return messages;
    }

    public Map<String, GatewayDevice> getDevices() {
        return devices;
    }

}
