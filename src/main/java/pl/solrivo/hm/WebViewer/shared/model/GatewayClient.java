/*
 * Describes one gateway client. It covers the client's identity (id, MAC, name, serial number,
 * device type, version and build), its lifecycle dates, a connection status, its public, local and
 * UPnP addressing, a list of LanDevice objects and its TCP tunnel addresses. Besides
 * IsSerializable for GWT RPC it implements java.io.Serializable, so standard Java serialization
 * also applies, provided the nested list and objects are serializable too. equals and hashCode
 * cover all twenty-two fields, nested objects included; toString prints every field except the LAN
 * device list.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class GatewayClient implements IsSerializable, Serializable {

	/**
	 * Only two states exist, and the status field itself can also be null because it starts
	 * uninitialised.
	 */
	public static enum GatewayClientStatus implements IsSerializable {
		CONNECTED, DISCONNECTED
	}

	private Integer gatewayClientId;
	/**
	 * Kept as a plain string; nothing here normalises case or separators, so two spellings of one
	 * MAC count as different under equals.
	 */
	private String mac;
	private String name;
	private String serialNumber;
	private Integer deviceType;
	private String version;
	private Integer buildNo;
	private String logConf;
	/**
	 * Each of the four date fields holds the caller's Date object as given, and the getters return
	 * that same object, so modifying it changes this instance.
	 */
	private Date activationDate;
	private Date modificationDate;
	private Date connectedDate;
	private Date disconnectedDate;
	/**
	 * Boxed, so it can be null as well as true or false, and equals treats null as different from
	 * false.
	 */
	private Boolean deleted;
	private GatewayClientStatus status;
	private String publicIpAddress;
	private String localIpAddress;
	private String localIpAddressDns;
	/**
	 * Nullable, and this class accepts any int value; range checking is up to whoever fills the
	 * field.
	 */
	private Integer upnpPort;
	private String upnpAddress;
	private String upnpReason;
	/**
	 * The setter keeps the caller's list and the getter returns it, so adding to it through either
	 * one changes this client's equality and hash.
	 */
	private List<LanDevice> lanDevices;
	/**
	 * A nullable nested object, so equality here depends on how TcpTunnelAddresses defines its own
	 * equals.
	 */
	private TcpTunnelAddresses tcpTunnelAddresses;

	public GatewayClient() {
	}

	public Integer getGatewayClientId() {
		return gatewayClientId;
	}

	public void setGatewayClientId(Integer gatewayClientId) {
		this.gatewayClientId = gatewayClientId;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Integer getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(Integer deviceType) {
		this.deviceType = deviceType;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Integer getBuildNo() {
		return buildNo;
	}

	public void setBuildNo(Integer buildNo) {
		this.buildNo = buildNo;
	}

	public String getLogConf() {
		return logConf;
	}

	public void setLogConf(String logConf) {
		this.logConf = logConf;
	}

	public Date getActivationDate() {
		return activationDate;
	}

	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	public Date getModificationDate() {
		return modificationDate;
	}

	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}

	public Date getConnectedDate() {
		return connectedDate;
	}

	public void setConnectedDate(Date connectedDate) {
		this.connectedDate = connectedDate;
	}

	public Date getDisconnectedDate() {
		return disconnectedDate;
	}

	public void setDisconnectedDate(Date disconnectedDate) {
		this.disconnectedDate = disconnectedDate;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public GatewayClientStatus getStatus() {
		return status;
	}

	public void setStatus(GatewayClientStatus status) {
		this.status = status;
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

	public String getLocalIpAddressDns() {
		return localIpAddressDns;
	}

	public void setLocalIpAddressDns(String localIpAddressDns) {
		this.localIpAddressDns = localIpAddressDns;
	}

	public Integer getUpnpPort() {
		return upnpPort;
	}

	public void setUpnpPort(Integer upnpPort) {
		this.upnpPort = upnpPort;
	}

	public String getUpnpAddress() {
		return upnpAddress;
	}

	public void setUpnpAddress(String upnpAddress) {
		this.upnpAddress = upnpAddress;
	}

	public String getUpnpReason() {
		return upnpReason;
	}

	public void setUpnpReason(String upnpReason) {
		this.upnpReason = upnpReason;
	}

	public List<LanDevice> getLanDevices() {
		return lanDevices;
	}

	public void setLanDevices(List<LanDevice> lanDevices) {
		this.lanDevices = lanDevices;
	}

	public TcpTunnelAddresses getTcpTunnelAddresses() {
		return tcpTunnelAddresses;
	}

	public void setTcpTunnelAddresses(TcpTunnelAddresses tcpTunnelAddresses) {
		this.tcpTunnelAddresses = tcpTunnelAddresses;
	}

	@Override
	public int hashCode() {
		// Hashing the list calls every LanDevice's hashCode, so the cost grows with the number of
		// devices; a client changed while held in a hash-based collection can no longer be found
		// there.
		return Objects.hash(gatewayClientId, mac, name, serialNumber, deviceType, version, buildNo, logConf, activationDate, modificationDate, connectedDate, disconnectedDate, deleted, status, publicIpAddress, localIpAddress, localIpAddressDns, upnpPort, upnpAddress, upnpReason, lanDevices, tcpTunnelAddresses);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Using getClass means a subclass instance never compares equal to a plain GatewayClient.
		if (obj == null || getClass() != obj.getClass())
			return false;
		GatewayClient other = (GatewayClient) obj;
		// Fields are compared in declaration order, and the chain stops at the first mismatch. The
		// lanDevices check relies on List.equals, which compares sizes and then each element pair
		// in order, so the same devices listed in another order make the clients unequal.
		return Objects.equals(gatewayClientId, other.gatewayClientId)
				&& Objects.equals(mac, other.mac)
				&& Objects.equals(name, other.name)
				&& Objects.equals(serialNumber, other.serialNumber)
				&& Objects.equals(deviceType, other.deviceType)
				&& Objects.equals(version, other.version)
				&& Objects.equals(buildNo, other.buildNo)
				&& Objects.equals(logConf, other.logConf)
				&& Objects.equals(activationDate, other.activationDate)
				&& Objects.equals(modificationDate, other.modificationDate)
				&& Objects.equals(connectedDate, other.connectedDate)
				&& Objects.equals(disconnectedDate, other.disconnectedDate)
				&& Objects.equals(deleted, other.deleted)
				&& Objects.equals(status, other.status)
				&& Objects.equals(publicIpAddress, other.publicIpAddress)
				&& Objects.equals(localIpAddress, other.localIpAddress)
				&& Objects.equals(localIpAddressDns, other.localIpAddressDns)
				&& Objects.equals(upnpPort, other.upnpPort)
				&& Objects.equals(upnpAddress, other.upnpAddress)
				&& Objects.equals(upnpReason, other.upnpReason)
				&& Objects.equals(lanDevices, other.lanDevices)
				&& Objects.equals(tcpTunnelAddresses, other.tcpTunnelAddresses);
	}

	@Override
	public String toString() {
		// lanDevices is left out of this text, so two clients that print alike may still differ
		// under equals.
		return "GatewayClient [gatewayClientId=" + gatewayClientId + ", mac=" + mac + ", name=" + name + ", serialNumber=" + serialNumber + ", deviceType=" + deviceType + ", version=" + version + ", buildNo=" + buildNo + ", logConf=" + logConf + ", activationDate=" + activationDate + ", modificationDate=" + modificationDate + ", connectedDate=" + connectedDate + ", disconnectedDate=" + disconnectedDate + ", deleted=" + deleted + ", status=" + status + ", publicIpAddress=" + publicIpAddress + ", localIpAddress=" + localIpAddress + ", localIpAddressDns=" + localIpAddressDns + ", upnpPort=" + upnpPort + ", upnpAddress=" + upnpAddress + ", upnpReason=" + upnpReason + ", tcpTunnelAddresses=" + tcpTunnelAddresses + "]";
	}

}
