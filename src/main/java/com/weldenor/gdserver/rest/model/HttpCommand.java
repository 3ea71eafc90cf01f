/*
 * Mutable description of an HTTP request. It is filled field by field through setters after the
 * empty constructor, and it has no getters, so its fields can only be read by reflection, such as
 * a JSON mapper.
 */
package com.weldenor.gdserver.rest.model;

import java.util.Map;

/**
 * The class HttpCommand.
 * HTTP request that the gateway sends to a device in its LAN
 *
 */
public class HttpCommand {

    public enum SendMethod {
        GET,
        POST
    }

    /**
     * TCP_PROXY is the only connection type.
     */
    public enum ConnectionType {
        TCP_PROXY
    }

    private SendMethod method;

    private String url;

    private ConnectionType connectionType;

    /**
     * Boxed Integer, so the timeout stays null when it was never set.
     */
    private Integer timeout;

    private Map<String, String> headers;

    private String body;

    public HttpCommand() {
    }

    public void setMethod(SendMethod method) {
        this.method = method;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    /**
     * The map is stored by reference, so changes the caller makes later show up in this command.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        // Headers and body are left out of the text form.
        return new StringBuilder("HttpCommand [method=").append(method).append(", url=").append(url)
                .append(", connectionType=").append(connectionType).append(", timeout=").append(timeout).append("]")
                .toString();
    }

}
