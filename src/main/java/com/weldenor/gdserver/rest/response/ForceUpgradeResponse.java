/*
 * Builds the reply to a forced-upgrade request, which has no success payload. A Status is passed
 * through, an ErrorCode marks FAILURE, and a server URL marks ANOTHER_NODE_CONNECTED.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ForceUpgradeResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID,
        DEVICE_NOT_CONNECTED,
        ERROR
    }

    private ErrorCode errorCode;

    public ForceUpgradeResponse(Status status) {
        super(status);
    }

    /**
     * Chains through the Status constructor, then stores the URL in the serverUrl field inherited
     * from Response.
     */
    public ForceUpgradeResponse(String serverUrl) {
        this(Status.ANOTHER_NODE_CONNECTED);
        this.serverUrl = serverUrl;
    }

    public ForceUpgradeResponse(ErrorCode errorCode) {
        this(Status.FAILURE);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

}
