/*
 * Describes a device found on the LAN: MAC, IP address and name are set by the constructor, while
 * port and driver have no setters and stay null unless filled by reflection.
 */
package com.weldenor.gdserver.rest.model;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * With NON_NULL inclusion, Jackson leaves null fields out of the JSON. A device built only through
 * the constructor is written without port and deviceDriver.
 */
@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class DiscoveredLanDevice {

    private String mac;

    private String ipAddress;

    /**
     * Boxed Integer, so an absent port is null and not 0.
     */
    private Integer port;

    private String name;

    private String deviceDriver;

    public DiscoveredLanDevice(String mac, String ipAddress, String name) {
        this.mac = mac;
        this.ipAddress = ipAddress;
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public Integer getPort() {
        return port;
    }

    public String getName() {
        return name;
    }

    public String getDeviceDriver() {
        return deviceDriver;
    }

    @Override
    public String toString() {
        return new StringBuilder("DiscoveredLanDevice [mac=").append(mac).append(", ipAddress=").append(ipAddress)
                .append(", port=").append(port).append(", name=").append(name)
                .append(", deviceDriver=").append(deviceDriver).append("]").toString();
    }

}
