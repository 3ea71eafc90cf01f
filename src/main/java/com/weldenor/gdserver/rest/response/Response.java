/*
 * Base reply of the REST calls: a status and, for ANOTHER_NODE_CONNECTED, the URL of the node
 * serving the device, which the String constructor sets together. Connector resends a request to
 * that URL, and null fields are left out of JSON.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Response {

    public enum Status {
        SUCCESS,
        FAILURE,
        CLUSTER_NOT_CONNECTED,
        ANOTHER_NODE_CONNECTED
    }

    private Status status;

    protected String serverUrl;

    public Response(Status status) {
        this.status = status;
    }

    public Response(String serverUrl) {
        this(Status.ANOTHER_NODE_CONNECTED);
        this.serverUrl = serverUrl;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

}
