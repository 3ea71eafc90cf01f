/*
 * Holds one LAN device record as a plain bean that GWT RPC, Java serialization and JAXB can each
 * carry between server and web client. Values go in and out only through the getter and setter
 * pairs, and no method checks or derives anything. Every field may be null except the primitive
 * configurationStatusChanged, which starts as false. equals and hashCode walk all 35 fields, while
 * toString leaves out the two password fields, so a field added later has to be added to each of
 * the three by hand.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Implements both IsSerializable, for GWT RPC, and Serializable, for Java serialization. No
 * serialVersionUID is declared, so the JVM computes one from the class structure, and changing
 * fields or methods changes that number.
 */
@XmlRootElement
public class LanDevice implements IsSerializable, Serializable {

	/**
	 * Held in configurationStatus. JAXB writes an enum as its constant name, so renaming a
	 * constant changes the XML it produces and accepts.
	 */
	public static enum LanDeviceConfigurationStatus implements IsSerializable {
		OK, MANUAL, FIRMWARE_UPGRADE
	}

	/**
	 * Nested, so other code names it as LanDevice.FirmwareUpgradeStatus. Like the other nested
	 * enums, it implements IsSerializable so its constants can cross GWT RPC.
	 */
	public static enum FirmwareUpgradeStatus implements IsSerializable {
		SUCCESS, FAILURE
	}

	/**
	 * Seven constants, marked IsSerializable so they can travel over GWT RPC.
	 */
	public static enum LanDeviceStatus implements IsSerializable {
		OK, NOTFOUND, CHECKING, ERROR, GCNOTREACHABLE, NOACCESS, NOTREACHABLE
	}

	/**
	 * Boxed so it can be null. equals does not use it as a sole key but compares it with every
	 * other field, so two objects with the same id and different names are unequal.
	 */
	private Integer lanDeviceId;
	private String name;
	private String description;
	private String location;
	private Date addedDate;
	private String mac;
	private String ipAddress;
	private Integer port;
	private String user;
	/**
	 * Counts in equals and hashCode but is left out of toString, so printing a device does not
	 * show it. The same holds for wlanAccessPointPassword.
	 */
	private String pass;
	private String version;
	private GatewayClient gatewayClient;
	private DeviceDesc deviceDesc;
	private DeviceProduct product;
	private Date validTo;
	/**
	 * Compared with List.equals, which checks elements pairwise in order. The same params in
	 * another order make two devices unequal, and so does an empty list against null.
	 */
	private List<LanDeviceParam> lanDeviceParams;
	private WlanAccessPoint wlanAccessPoint;
	private String wlanAccessPointPassword;
	private Boolean deleted;
	private Boolean reconfiguration;
	private Boolean recording;
	private LanDeviceConfigurationStatus configurationStatus;
	/**
	 * A primitive that starts as false. setConfigurationStatus never touches it, so a caller that
	 * changes the status must set this flag itself if the two are meant to agree.
	 */
	private boolean configurationStatusChanged;
	/**
	 * Each has-flag is a Boolean with three states. Objects.equals treats null and false as
	 * different, so a device with hasPan null does not equal one with hasPan false.
	 */
	private Boolean hasHome;
	private Boolean hasPan;
	private Boolean hasTilt;
	private Boolean hasZoom;
	private Boolean hasIllumination;
	private Boolean hasMotionDetection;
	private Boolean hasLedControl;
	private Boolean hasPrivacyButtonControl;
	private Boolean hasAudioDetection;
	private Boolean needsRestartAfterNetworkChanges;
	private Boolean firmwareUpToDate;
	private String connCheckUrl;

	/**
	 * JAXB and GWT RPC build instances through this public no-argument constructor before filling
	 * the fields, so it has to stay if other constructors are added.
	 */
	public LanDevice() {
	}

	public Integer getLanDeviceId() {
		return lanDeviceId;
	}

	public void setLanDeviceId(Integer lanDeviceId) {
		this.lanDeviceId = lanDeviceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Date getAddedDate() {
		return addedDate;
	}

	public void setAddedDate(Date addedDate) {
		this.addedDate = addedDate;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public GatewayClient getGatewayClient() {
		return gatewayClient;
	}

	public void setGatewayClient(GatewayClient gatewayClient) {
		this.gatewayClient = gatewayClient;
	}

	public DeviceDesc getDeviceDesc() {
		return deviceDesc;
	}

	public void setDeviceDesc(DeviceDesc deviceDesc) {
		this.deviceDesc = deviceDesc;
	}

	public DeviceProduct getProduct() {
		return product;
	}

	public void setProduct(DeviceProduct product) {
		this.product = product;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	/**
	 * Returns the stored list itself, so adding to or removing from it changes this device, and
	 * its hash code, in place.
	 */
	public List<LanDeviceParam> getLanDeviceParams() {
		return lanDeviceParams;
	}

	public void setLanDeviceParams(List<LanDeviceParam> lanDeviceParams) {
		this.lanDeviceParams = lanDeviceParams;
	}

	public WlanAccessPoint getWlanAccessPoint() {
		return wlanAccessPoint;
	}

	public void setWlanAccessPoint(WlanAccessPoint wlanAccessPoint) {
		this.wlanAccessPoint = wlanAccessPoint;
	}

	public String getWlanAccessPointPassword() {
		return wlanAccessPointPassword;
	}

	public void setWlanAccessPointPassword(String wlanAccessPointPassword) {
		this.wlanAccessPointPassword = wlanAccessPointPassword;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Boolean getReconfiguration() {
		return reconfiguration;
	}

	public void setReconfiguration(Boolean reconfiguration) {
		this.reconfiguration = reconfiguration;
	}

	public Boolean getRecording() {
		return recording;
	}

	public void setRecording(Boolean recording) {
		this.recording = recording;
	}

	public LanDeviceConfigurationStatus getConfigurationStatus() {
		return configurationStatus;
	}

	public void setConfigurationStatus(LanDeviceConfigurationStatus configurationStatus) {
		this.configurationStatus = configurationStatus;
	}

	/**
	 * Uses the is prefix because the field is a primitive boolean, which the JavaBeans naming
	 * rules allow. The property name stays configurationStatusChanged.
	 */
	public boolean isConfigurationStatusChanged() {
		return configurationStatusChanged;
	}

	public void setConfigurationStatusChanged(boolean configurationStatusChanged) {
		this.configurationStatusChanged = configurationStatusChanged;
	}

	public Boolean getHasHome() {
		return hasHome;
	}

	public void setHasHome(Boolean hasHome) {
		this.hasHome = hasHome;
	}

	public Boolean getHasPan() {
		return hasPan;
	}

	public void setHasPan(Boolean hasPan) {
		this.hasPan = hasPan;
	}

	public Boolean getHasTilt() {
		return hasTilt;
	}

	public void setHasTilt(Boolean hasTilt) {
		this.hasTilt = hasTilt;
	}

	public Boolean getHasZoom() {
		return hasZoom;
	}

	public void setHasZoom(Boolean hasZoom) {
		this.hasZoom = hasZoom;
	}

	public Boolean getHasIllumination() {
		return hasIllumination;
	}

	public void setHasIllumination(Boolean hasIllumination) {
		this.hasIllumination = hasIllumination;
	}

	public Boolean getHasMotionDetection() {
		return hasMotionDetection;
	}

	public void setHasMotionDetection(Boolean hasMotionDetection) {
		this.hasMotionDetection = hasMotionDetection;
	}

	public Boolean getHasLedControl() {
		return hasLedControl;
	}

	public void setHasLedControl(Boolean hasLedControl) {
		this.hasLedControl = hasLedControl;
	}

	public Boolean getHasPrivacyButtonControl() {
		return hasPrivacyButtonControl;
	}

	public void setHasPrivacyButtonControl(Boolean hasPrivacyButtonControl) {
		this.hasPrivacyButtonControl = hasPrivacyButtonControl;
	}

	public Boolean getHasAudioDetection() {
		return hasAudioDetection;
	}

	public void setHasAudioDetection(Boolean hasAudioDetection) {
		this.hasAudioDetection = hasAudioDetection;
	}

	public Boolean getNeedsRestartAfterNetworkChanges() {
		return needsRestartAfterNetworkChanges;
	}

	public void setNeedsRestartAfterNetworkChanges(Boolean needsRestartAfterNetworkChanges) {
		this.needsRestartAfterNetworkChanges = needsRestartAfterNetworkChanges;
	}

	public Boolean getFirmwareUpToDate() {
		return firmwareUpToDate;
	}

	public void setFirmwareUpToDate(Boolean firmwareUpToDate) {
		this.firmwareUpToDate = firmwareUpToDate;
	}

	public String getConnCheckUrl() {
		return connCheckUrl;
	}

	public void setConnCheckUrl(String connCheckUrl) {
		this.connCheckUrl = connCheckUrl;
	}

	@Override
	public int hashCode() {
		// Objects.hash starts at 1 and folds each of the 35 values as 31 * result + hash. A null
		// adds 0, and configurationStatusChanged is boxed to Boolean, giving 1231 for true and
		// 1237 for false. Every field takes part, so changing any field of a device held in a
		// HashSet or used as a HashMap key leaves it filed under its old hash.
		return Objects.hash(lanDeviceId, name, description, location, addedDate, mac, ipAddress, port, user, pass, version, gatewayClient, deviceDesc, product, validTo, lanDeviceParams, wlanAccessPoint, wlanAccessPointPassword, deleted, reconfiguration, recording, configurationStatus, configurationStatusChanged, hasHome, hasPan, hasTilt, hasZoom, hasIllumination, hasMotionDetection, hasLedControl, hasPrivacyButtonControl, hasAudioDetection, needsRestartAfterNetworkChanges, firmwareUpToDate, connCheckUrl);
	}

	@Override
	public boolean equals(Object obj) {
		// The same reference returns true at once, without walking the fields.
		if (this == obj)
			return true;
		// Comparing getClass instead of using instanceof means a subclass instance never equals a
		// plain LanDevice, which keeps equals symmetric. A null argument returns false.
		if (obj == null || getClass() != obj.getClass())
			return false;
		LanDevice other = (LanDevice) obj;
		// Objects.equals counts two nulls as equal and one null as unequal. The && chain stops at
		// the first mismatch. Nested objects such as gatewayClient, deviceDesc and product are
		// compared through their own equals.
		return Objects.equals(lanDeviceId, other.lanDeviceId)
				&& Objects.equals(name, other.name)
				&& Objects.equals(description, other.description)
				&& Objects.equals(location, other.location)
				&& Objects.equals(addedDate, other.addedDate)
				&& Objects.equals(mac, other.mac)
				&& Objects.equals(ipAddress, other.ipAddress)
				&& Objects.equals(port, other.port)
				&& Objects.equals(user, other.user)
				&& Objects.equals(pass, other.pass)
				&& Objects.equals(version, other.version)
				&& Objects.equals(gatewayClient, other.gatewayClient)
				&& Objects.equals(deviceDesc, other.deviceDesc)
				&& Objects.equals(product, other.product)
				&& Objects.equals(validTo, other.validTo)
				&& Objects.equals(lanDeviceParams, other.lanDeviceParams)
				&& Objects.equals(wlanAccessPoint, other.wlanAccessPoint)
				&& Objects.equals(wlanAccessPointPassword, other.wlanAccessPointPassword)
				&& Objects.equals(deleted, other.deleted)
				&& Objects.equals(reconfiguration, other.reconfiguration)
				&& Objects.equals(recording, other.recording)
				&& Objects.equals(configurationStatus, other.configurationStatus)
				&& configurationStatusChanged == other.configurationStatusChanged
				&& Objects.equals(hasHome, other.hasHome)
				&& Objects.equals(hasPan, other.hasPan)
				&& Objects.equals(hasTilt, other.hasTilt)
				&& Objects.equals(hasZoom, other.hasZoom)
				&& Objects.equals(hasIllumination, other.hasIllumination)
				&& Objects.equals(hasMotionDetection, other.hasMotionDetection)
				&& Objects.equals(hasLedControl, other.hasLedControl)
				&& Objects.equals(hasPrivacyButtonControl, other.hasPrivacyButtonControl)
				&& Objects.equals(hasAudioDetection, other.hasAudioDetection)
				&& Objects.equals(needsRestartAfterNetworkChanges, other.needsRestartAfterNetworkChanges)
				&& Objects.equals(firmwareUpToDate, other.firmwareUpToDate)
				&& Objects.equals(connCheckUrl, other.connCheckUrl);
	}

	@Override
	public String toString() {
		// Omits pass and wlanAccessPointPassword. Nested objects and list elements print through
		// their own toString, and a null field prints as the word null.
		return "LanDevice [lanDeviceId=" + lanDeviceId + ", name=" + name + ", description=" + description + ", location=" + location + ", addedDate=" + addedDate + ", mac=" + mac + ", ipAddress=" + ipAddress + ", port=" + port + ", user=" + user + ", version=" + version + ", gatewayClient=" + gatewayClient + ", deviceDesc=" + deviceDesc + ", product=" + product + ", validTo=" + validTo + ", lanDeviceParams=" + lanDeviceParams + ", wlanAccessPoint=" + wlanAccessPoint + ", deleted=" + deleted + ", reconfiguration=" + reconfiguration + ", recording=" + recording + ", configurationStatus=" + configurationStatus + ", configurationStatusChanged=" + configurationStatusChanged + ", hasHome=" + hasHome + ", hasPan=" + hasPan + ", hasTilt=" + hasTilt + ", hasZoom=" + hasZoom + ", hasIllumination=" + hasIllumination + ", hasMotionDetection=" + hasMotionDetection + ", hasLedControl=" + hasLedControl + ", hasPrivacyButtonControl=" + hasPrivacyButtonControl + ", hasAudioDetection=" + hasAudioDetection + ", needsRestartAfterNetworkChanges=" + needsRestartAfterNetworkChanges + ", firmwareUpToDate=" + firmwareUpToDate + ", connCheckUrl=" + connCheckUrl + "]";
	}

}
