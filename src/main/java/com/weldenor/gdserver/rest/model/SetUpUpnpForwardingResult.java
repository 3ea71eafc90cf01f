/*
 * Plain bean for the result of setting up UPnP port forwarding: a forwarding state plus port,
 * status code, reason and public IP. Each of the five is nullable and has its own getter and
 * setter, and the empty constructor leaves all of them null.
 */
package com.weldenor.gdserver.rest.model;

public class SetUpUpnpForwardingResult {

    private UpnpForwardingState state;

    /**
     * Boxed Integer, like statusCode, so an unknown port or status stays null instead of 0.
     */
    private Integer upnpPort;

    private Integer statusCode;

    private String reason;

    private String publicIp;

    public SetUpUpnpForwardingResult() {
    }

    public UpnpForwardingState getState() {
        return state;
    }

    public void setState(UpnpForwardingState state) {
        this.state = state;
    }

    public Integer getUpnpPort() {
        return upnpPort;
    }

    public void setUpnpPort(Integer upnpPort) {
        this.upnpPort = upnpPort;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    @Override
    public String toString() {
        // Prints all five fields, and unset ones appear as the text null.
        return new StringBuilder("SetUpUpnpForwardingResult [state=").append(state).append(", upnpPort=").append(upnpPort)
                .append(", statusCode=").append(statusCode).append(", reason=").append(reason)
                .append(", publicIp=").append(publicIp).append("]").toString();
    }

}
