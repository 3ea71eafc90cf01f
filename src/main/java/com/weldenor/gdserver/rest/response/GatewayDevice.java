/*
 * Holds what the server knows about one device: its MAC, public and local addresses, version and
 * build numbers, type, timing values and a set of capability flags. It is serialized to XML or
 * JSON with null fields left out. Instances are plain mutable beans filled by constructors or
 * setters. Equality and hashing cover the same fourteen fields and leave out serialNumber,
 * starlite, upnpPortForwardingLocal and upnpPort. toString prints only the MAC, while dump prints
 * most fields for diagnostics.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.gdserver.rest.model.DateTimeAdapter;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GatewayDevice {

    /**
     * This is the only field toString prints, and every constructor with arguments sets it.
     */
    private String mac;
    
    private String publicIpAddress;
    
    private String localIpAddress;
    
    /**
     * Boxed so that an unknown version stays null and is dropped from JSON; the int constructor
     * fills it.
     */
    private Integer versionMajor;
    
    private Integer versionMinor;
    
    private Integer buildNo;
    
    private Integer deviceType;
    
    /**
     * Stored as a raw Long with no adapter, unlike connectedDate, so it serializes as a plain
     * number.
     */
    private Long lastAlive;
    
    private Date connectedDate;
    
    /**
     * Primitive booleans like this one default to false and, since they are never null, are always
     * written to JSON.
     */
    private boolean encryptedControlConnection;
    
    private boolean gateway;
    
    private boolean embedded;
    
    private boolean nas;
    
    private boolean stargate;
    
    /**
     * serialNumber, starlite, upnpPortForwardingLocal and upnpPort have getters but no setters and
     * no constructor argument. Nothing in this class assigns them, so they keep their null or
     * false defaults unless a framework writes the field directly.
     */
    private String serialNumber;
    
    private boolean starlite;
    
    private boolean upnpPortForwardingLocal;
    
    private Integer upnpPort;
    
    /**
     * JAXB needs this no-argument constructor to create instances when unmarshalling; all fields
     * start as null or false.
     */
    public GatewayDevice() {
    }
    
    public GatewayDevice(String mac) {        
        this.mac = mac;
    }

    public GatewayDevice(String mac, String publicIpAddress, String localIpAddress) {        
        this.mac = mac;
        this.publicIpAddress = publicIpAddress;
        this.localIpAddress = localIpAddress;        
    }

    /**
     * The int arguments are boxed, so this form leaves every version, build and type field
     * non-null.
     */
    public GatewayDevice(String mac, String publicIpAddress, String localIpAddress, int versionMajor, int versionMinor, int buildNo, int deviceType) {        
        this.mac = mac;
        this.publicIpAddress = publicIpAddress;
        this.localIpAddress = localIpAddress;
        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
        this.buildNo = buildNo;
        this.deviceType = deviceType;
    }    
    
    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPublicIpAddress() {
        return publicIpAddress;
    }

    public void setPublicIpAddress(String publicIpAddress) {
        this.publicIpAddress = publicIpAddress;
    }

    public String getLocalIpAddress() {
        return localIpAddress;
    }

    public void setLocalIpAddress(String localIpAddress) {
        this.localIpAddress = localIpAddress;
    }

    public Integer getVersionMajor() {
        return versionMajor;
    }

    public void setVersionMajor(Integer versionMajor) {
        this.versionMajor = versionMajor;
    }

    public Integer getVersionMinor() {
        return versionMinor;
    }

    public void setVersionMinor(Integer versionMinor) {
        this.versionMinor = versionMinor;
    }
    
    /**
     * Joins the two version parts with a dot, so major 3 and minor 14 give "3.14". A null part
     * prints as "null", so major 3 with no minor gives "3.null".
     */
    public String getVersion() {
        return getVersionMajor() + "." + getVersionMinor();
    }

    public Integer getBuildNo() {
        return buildNo;
    }

    public void setBuildNo(Integer buildNo) {
        this.buildNo = buildNo;
    }

    public Integer getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }

    public Long getLastAlive() {
        return lastAlive;
    }

    public void setLastAlive(Long lastAlive) {
        this.lastAlive = lastAlive;
    }

    /**
     * The adapter on the getter controls how connectedDate is written and read as XML; the other
     * fields use JAXB's default conversion.
     */
    @XmlJavaTypeAdapter(value=DateTimeAdapter.class, type=Date.class)
    public Date getConnectedDate() {
        return connectedDate;
    }

    public void setConnectedDate(Date connectedDate) {
        this.connectedDate = connectedDate;
    }

    public boolean isEncryptedControlConnection() {
        return encryptedControlConnection;
    }

    public void setEncryptedControlConnection(boolean encryptedControlConnection) {
        this.encryptedControlConnection = encryptedControlConnection;
    }

    public boolean isGateway() {
        return gateway;
    }

    public void setGateway(boolean gateway) {
        this.gateway = gateway;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public boolean isNas() {
        return nas;
    }

    public void setNas(boolean nas) {
        this.nas = nas;
    }

    public boolean isStargate() {
        return stargate;
    }

    public void setStargate(boolean stargate) {
        this.stargate = stargate;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public boolean isStarlite() {
        return starlite;
    }

    public boolean isUpnpPortForwardingLocal() {
        return upnpPortForwardingLocal;
    }

    public Integer getUpnpPort() {
        return upnpPort;
    }

    /**
     * Folds each of the fourteen compared fields in a fixed order. The running value is multiplied
     * by 31 before the field's hash is added. A null field adds 0, and a boolean adds 1231 for
     * true or 1237 for false, matching Boolean.hashCode.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // This uses the same fields as equals, so equal devices hash alike. Changing any of them
        // while the object is in a HashSet or is a HashMap key makes it impossible to find again.
        result = prime * result
                + ((buildNo == null) ? 0 : buildNo.hashCode());
        result = prime * result
                + ((connectedDate == null) ? 0 : connectedDate.hashCode());
        result = prime * result
                + ((deviceType == null) ? 0 : deviceType.hashCode());
        result = prime * result + (embedded ? 1231 : 1237);
        result = prime * result
                + (encryptedControlConnection ? 1231 : 1237);
        result = prime * result + (gateway ? 1231 : 1237);
        result = prime * result
                + ((lastAlive == null) ? 0 : lastAlive.hashCode());
        result = prime * result
                + ((localIpAddress == null) ? 0 : localIpAddress.hashCode());
        result = prime * result + ((mac == null) ? 0 : mac.hashCode());
        result = prime * result + (nas ? 1231 : 1237);
        result = prime * result
                + ((publicIpAddress == null) ? 0 : publicIpAddress.hashCode());
        result = prime * result + (stargate ? 1231 : 1237);
        result = prime * result
                + ((versionMajor == null) ? 0 : versionMajor.hashCode());
        result = prime * result
                + ((versionMinor == null) ? 0 : versionMinor.hashCode());
        return result;
    }

    /**
     * Requires the exact same class, not just a GatewayDevice subtype, then compares each field in
     * turn. Two nulls count as equal, and it returns false at the first difference.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GatewayDevice other = (GatewayDevice) obj;
        // Each boxed field follows the same null-safe pattern: null equals only null, and
        // otherwise the Integer, Long, Date or String equals decides.
        if (buildNo == null) {
            if (other.buildNo != null) {
                return false;
            }
        } else if (!buildNo.equals(other.buildNo)) {
            return false;
        }
        if (connectedDate == null) {
            if (other.connectedDate != null) {
                return false;
            }
        } else if (!connectedDate.equals(other.connectedDate)) {
            return false;
        }
        if (deviceType == null) {
            if (other.deviceType != null) {
                return false;
            }
        } else if (!deviceType.equals(other.deviceType)) {
            return false;
        }
        // Primitive flags are compared directly with != because they cannot be null.
        if (embedded != other.embedded) {
            return false;
        }
        if (encryptedControlConnection != other.encryptedControlConnection) {
            return false;
        }
        if (gateway != other.gateway) {
            return false;
        }
        if (lastAlive == null) {
            if (other.lastAlive != null) {
                return false;
            }
        } else if (!lastAlive.equals(other.lastAlive)) {
            return false;
        }
        if (localIpAddress == null) {
            if (other.localIpAddress != null) {
                return false;
            }
        } else if (!localIpAddress.equals(other.localIpAddress)) {
            return false;
        }
        if (mac == null) {
            if (other.mac != null) {
                return false;
            }
        } else if (!mac.equals(other.mac)) {
            return false;
        }
        if (nas != other.nas) {
            return false;
        }
        if (publicIpAddress == null) {
            if (other.publicIpAddress != null) {
                return false;
            }
        } else if (!publicIpAddress.equals(other.publicIpAddress)) {
            return false;
        }
        if (stargate != other.stargate) {
            return false;
        }
        if (versionMajor == null) {
            if (other.versionMajor != null) {
                return false;
            }
        } else if (!versionMajor.equals(other.versionMajor)) {
            return false;
        }
        if (versionMinor == null) {
            if (other.versionMinor != null) {
                return false;
            }
        } else if (!versionMinor.equals(other.versionMinor)) {
            return false;
        }
        return true;
    }

    /**
     * Prints only the MAC, so logs built from it show identity alone; dump gives the fuller state.
     */
    @Override
    public String toString() {
        return new StringBuilder("GatewayDevice [mac=").append(mac).append("]").toString();
    }
    
    /**
     * Lists the fourteen fields that equals compares but not the four extra ones. Nulls print as
     * "null", and connectedDate uses Date.toString rather than the XML adapter.
     */
    public String dump() {
        return new StringBuilder("GatewayDevice [mac=").append(mac).append(", publicIpAddress=").append(publicIpAddress)
                .append(", localIpAddress=").append(localIpAddress).append(", versionMajor=").append(versionMajor)
                .append(", versionMinor=").append(versionMinor).append(", buildNo=").append(buildNo)
                .append(", deviceType=").append(deviceType).append(", lastAlive=").append(lastAlive)
                .append(", connectedDate=").append(connectedDate).append(", encryptedControlConnection=").append(encryptedControlConnection)
                .append(", gateway=").append(gateway).append(", embedded=").append(embedded)
                .append(", nas=").append(nas).append(", stargate=").append(stargate).append("]")                
                .toString();
    }

}
