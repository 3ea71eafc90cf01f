/*
 * Read-only view of a blocked device: its MAC, server URL and public IP address. With no setters
 * or constructor arguments, the fields are null unless something such as a JSON mapper fills them
 * by reflection.
 */
package com.weldenor.gdserver.rest.model;

public class BlockedDevice {

    private String mac;

    private String serverUrl;

    private String publicIpAddress;

    public String getMac() {
        return mac;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getPublicIpAddress() {
        return publicIpAddress;
    }

    @Override
    public String toString() {
        return new StringBuilder("BlockedDevice [mac=").append(mac).append(", serverUrl=").append(serverUrl)
                .append(", publicIpAddress=").append(publicIpAddress).append("]").toString();
    }

}
