/*
 * JPA entity for the gatewayclient table. Each row is a gateway owned by one user and holds the
 * gateway's identity, connection history, UPnP and DNS details, and its LAN devices. Rows are
 * soft-deleted through a flag, and each of the three named JPQL queries returns only rows whose
 * flag is false. toDTO copies the stored fields into a GatewayClient transfer object. When a
 * connection service is given, it looks the gateway's MAC up there to set live status and
 * addresses, and it can also convert the LAN devices through LanDeviceEntity.toDTOs. The
 * constructor taking a GatewayClient does the reverse for a subset of fields.
 */
package pl.solrivo.restserver.db.main;

import com.weldenor.gdserver.rest.response.GatewayDevice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;

@Entity
@Table(name = "gatewayclient")
@NamedQueries({
		// Query names and JPQL strings come from the nested constant interfaces below, so callers
		// pass the same NAME and P_* constants to createNamedQuery and setParameter. Each query
		// filters on deleted = false, so soft-deleted gateways are never returned by these
		// lookups.
		@NamedQuery(
				name = GatewayClientEntity.FIND_NOT_DELETED_BY_ID_AND_USER_ID.NAME,
				query = GatewayClientEntity.FIND_NOT_DELETED_BY_ID_AND_USER_ID.QUERY),
		@NamedQuery(
				name = GatewayClientEntity.FIND_NOT_DELETED_BY_MAC_AND_USER_ID.NAME,
				query = GatewayClientEntity.FIND_NOT_DELETED_BY_MAC_AND_USER_ID.QUERY),
		@NamedQuery(
				name = GatewayClientEntity.FIND_NOT_DELETED_BY_MAC.NAME,
				query = GatewayClientEntity.FIND_NOT_DELETED_BY_MAC.QUERY)
})


public class GatewayClientEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	// The key comes from the gatewayclient_seq sequence. With allocationSize 1 the provider takes
	// one sequence value per insert instead of reserving a block, so generated ids follow the
	// sequence one by one.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "gatewayclient_seq")
	@SequenceGenerator(name = "gatewayclient_seq", sequenceName = "gatewayclient_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "gateway_client_id")
	private Integer gatewayClientId;

	// The MAC is the key both for the two MAC-based named queries and for
	// gatewayDeviceConnection.findById in toDTO, which decides whether the gateway counts as
	// connected.
	@Basic(optional = false)
	@Column(name = "mac")
	private String mac;

	@Basic(optional = false)
	@Column(name = "name")
	private String name;
	
	@Basic(optional = false)
	@Column(name = "serial_number")
	private String serialNumber;

	@Column(name = "modification_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date modificationDate;
	
	@Basic(optional = false)
	@Column(name = "activation_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date activationDate;

	// The owner is required and loaded eagerly with the gateway. The user-scoped queries navigate
	// g.user.id, so a gateway found through them always belongs to the given user id.
	@JoinColumn(name = "user_id", referencedColumnName = "id")
	@ManyToOne(optional = false, fetch=FetchType.EAGER)
	private UserEntity user;

	// The LanDeviceEntity.gatewayClient field owns this relationship, so adding a device only to
	// this set does not write the foreign key. CascadeType.ALL makes persist, merge, remove and
	// refresh on the gateway also apply to every device in the set.
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "gatewayClient")
	private Set<LanDeviceEntity> lanDevices;

	// Soft-delete flag. Deleted rows stay in the table but are excluded by every named query here.
	@Basic(optional = false)
	@Column(name = "deleted")
	private boolean deleted;

	@Basic(optional = false)
	@Column(name = "device_type")
	private Integer deviceType;

	@Column(name = "log_conf")
	private String logConf;
	
	// These Java-side defaults (port 0, reason "none") apply only to instances built with new.
	// When an entity is loaded, the provider replaces them with the stored column values, which
	// may be null.
	@Column(name = "upnp_port")
	@Basic(optional = true)
	private Integer upnpPort = 0;

	@Column(name = "upnp_reason")
	@Basic(optional = true)
	private String upnpReason = "none";

	@Column(name = "upnp_address")
	@Basic(optional = true)
	private String upnpAddress;
	
	@Column(name = "domain_record_id")
	@Basic(optional = true)
	private Integer domainRecordId;

	@Column(name = "local_domain_record_id")
	@Basic(optional = true)
	private Integer localDomainRecordId;

	@Column(name = "local_address_dns")
	@Basic(optional = true)
	private String localAddressDns;

	@Basic(optional = true)
	@Column(name = "version")
	private String version;	

	@Column(name = "build_no")
	private Integer buildNo;	

	@Column(name = "connected_date")
	@Temporal(TemporalType.TIMESTAMP)	
	private Date connectedDate;
	
	@Column(name = "disconnected_date")
	@Temporal(TemporalType.TIMESTAMP)	
	private Date disconnectedDate;
	
	@Basic(optional = false)
	@Column(name = "force_reboot")
	private boolean forceReboot;

	public String getUpnpReason() {
		return upnpReason;
	}

	public void setUpnpReason(String upnpReason) {
		this.upnpReason = upnpReason;
	}


	// No-argument constructor that JPA needs to instantiate loaded rows.
	public GatewayClientEntity() {
	}

	// Sets only the id. Every other field keeps its default: null, false, upnpPort 0 or upnpReason
	// "none".
	public GatewayClientEntity(Integer gatewayClientId) {
		this.gatewayClientId = gatewayClientId;
	}

	// Fills only the columns marked non-optional among the scalars. The required user and
	// deviceType must still be set before the row can be persisted.
	public GatewayClientEntity(Integer gatewayClientId, String mac, String name, String serialNumber, 
			Date activationDate) {
		this.gatewayClientId = gatewayClientId;
		this.mac = mac;
		this.name = name;
		this.serialNumber = serialNumber;
		this.activationDate = activationDate;
	}
	
	// Copies only activation date, id, MAC, modification date, name, serial number, device type
	// and log configuration from the DTO. User, LAN devices, deleted, forceReboot, version, build
	// number, connection dates, UPnP and DNS fields keep their defaults, so merging this instance
	// would overwrite those stored values with the defaults.
	public GatewayClientEntity(GatewayClient gatewayClient) {
		this.activationDate = gatewayClient.getActivationDate();
		this.gatewayClientId = gatewayClient.getGatewayClientId();
		this.mac = gatewayClient.getMac();
		this.modificationDate = gatewayClient.getModificationDate();
		this.name = gatewayClient.getName();
		this.serialNumber = gatewayClient.getSerialNumber();
		this.deviceType = gatewayClient.getDeviceType();
		this.logConf = gatewayClient.getLogConf();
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

	public UserEntity getUser() {
		return user;
	}

	public void setUser(UserEntity user) {
		this.user = user;
	}

	public Set<LanDeviceEntity> getLanDevices() {
		return lanDevices;
	}

	public void setLanDevices(Set<LanDeviceEntity> lanDevices) {
		this.lanDevices = lanDevices;
	}

	// Boolean getter named get rather than is. Any mapping or serialisation relying on bean naming
	// sees it as the property "deleted".
	public boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Integer getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(Integer deviceType) {
		this.deviceType = deviceType;
	}
	
	public String getLogConf() {
		return logConf;
	}

	public void setLogConf(String logConf) {
		this.logConf = logConf;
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

	public Integer getDomainRecordId() {
		return domainRecordId;
	}

	public void setDomainRecordId(Integer domainRecordId) {
		this.domainRecordId = domainRecordId;
	}

	public Integer getLocalDomainRecordId() {
		return localDomainRecordId;
	}

	public void setLocalDomainRecordId(Integer localDomainRecordId) {
		this.localDomainRecordId = localDomainRecordId;
	}

	// Unlike most fields here, the setter comes before the getter. toDTO passes this value to the
	// DTO's setLocalIpAddressDns.
	public void setLocalAddressDns(String address) {
		this.localAddressDns = address;
	}

	public String getLocalAddressDns() {
		return this.localAddressDns;
	}

	// forceReboot, domainRecordId and localDomainRecordId are not copied by toDTO, so they are
	// only reachable through the entity itself.
	public void setForceReboot(boolean forceReboot) {
		this.forceReboot = forceReboot;
	}

	public boolean isForceReboot() {
		return forceReboot;
	}
	
	// Combines every persistent column plus user, but not lanDevices, with the usual 31-multiplier
	// scheme. Booleans contribute 1231 or 1237 and nulls contribute 0. Because mutable fields are
	// included, calling any setter changes the hash, so an instance must not be modified while it
	// sits in a HashSet or is a HashMap key.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((activationDate == null) ? 0 : activationDate.hashCode());
		result = prime * result + (deleted ? 1231 : 1237);
		result = prime * result + ((deviceType == null) ? 0 : deviceType.hashCode());
		result = prime * result + ((gatewayClientId == null) ? 0 : gatewayClientId.hashCode());
		result = prime * result + ((logConf == null) ? 0 : logConf.hashCode());
		result = prime * result + ((mac == null) ? 0 : mac.hashCode());
		result = prime * result + ((modificationDate == null) ? 0 : modificationDate.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((serialNumber == null) ? 0 : serialNumber.hashCode());
		result = prime * result + ((upnpPort == null) ? 0 : upnpPort.hashCode());
		result = prime * result + ((upnpReason == null) ? 0 : upnpReason.hashCode());
		result = prime * result + ((upnpAddress == null) ? 0 : upnpAddress.hashCode());
		result = prime * result + ((localAddressDns == null) ? 0 : localAddressDns.hashCode());
		result = prime * result + ((domainRecordId == null) ? 0 : domainRecordId.hashCode());
		result = prime * result + ((localDomainRecordId == null) ? 0 : localDomainRecordId.hashCode());
		result = prime * result + ((user == null) ? 0 : user.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		result = prime * result + ((buildNo == null) ? 0 : buildNo.hashCode());
		result = prime * result + ((connectedDate == null) ? 0 : connectedDate.hashCode());
		result = prime * result + ((disconnectedDate == null) ? 0 : disconnectedDate.hashCode());
		result = prime * result + (forceReboot ? 1231 : 1237);
		return result;
	}

	// Compares the same fields as hashCode, keeping the two consistent. Both objects must have
	// exactly the same runtime class, so a subclass instance never equals a plain one. Two unsaved
	// instances with null ids and identical fields are equal, while two copies of the same row
	// differ as soon as any field differs.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GatewayClientEntity other = (GatewayClientEntity) obj;
		if (activationDate == null) {
			if (other.activationDate != null)
				return false;
		} else if (!activationDate.equals(other.activationDate))
			return false;
		if (deleted != other.deleted)
			return false;
		if (deviceType == null) {
			if (other.deviceType != null)
				return false;
		} else if (!deviceType.equals(other.deviceType))
			return false;
		if (gatewayClientId == null) {
			if (other.gatewayClientId != null)
				return false;
		} else if (!gatewayClientId.equals(other.gatewayClientId))
			return false;
		if (logConf == null) {
			if (other.logConf != null)
				return false;
		} else if (!logConf.equals(other.logConf))
			return false;
		if (mac == null) {
			if (other.mac != null)
				return false;
		} else if (!mac.equals(other.mac))
			return false;
		if (modificationDate == null) {
			if (other.modificationDate != null)
				return false;
		} else if (!modificationDate.equals(other.modificationDate))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (serialNumber == null) {
			if (other.serialNumber != null)
				return false;
		} else if (!serialNumber.equals(other.serialNumber))
			return false;
		if (upnpPort == null) {
			if (other.upnpPort != null)
				return false;
		} else if (!upnpPort.equals(other.upnpPort))
			return false;
		if (upnpReason == null) {
			if (other.upnpReason != null)
				return false;
		} else if (!upnpReason.equals(other.upnpReason))
			return false;
		if (upnpAddress == null) {
			if (other.upnpAddress != null)
				return false;
		} else if (!upnpAddress.equals(other.upnpAddress))
			return false;
		if (localAddressDns == null) {
			if (other.localAddressDns != null)
				return false;
		} else if (!localAddressDns.equals(other.localAddressDns))
			return false;
		if (domainRecordId == null) {
			if (other.domainRecordId != null)
				return false;
		} else if (!domainRecordId.equals(other.domainRecordId))
			return false;
		if (localDomainRecordId == null) {
			if (other.localDomainRecordId != null)
				return false;
		} else if (!localDomainRecordId.equals(other.localDomainRecordId))
			return false;
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (!user.equals(other.user))
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		if (buildNo == null) {
			if (other.buildNo != null)
				return false;
		} else if (!buildNo.equals(other.buildNo))
			return false;
		if (connectedDate == null) {
			if (other.connectedDate != null)
				return false;
		} else if (!connectedDate.equals(other.connectedDate))
			return false;
		if (disconnectedDate == null) {
			if (other.disconnectedDate != null)
				return false;
		} else if (!disconnectedDate.equals(other.disconnectedDate))
			return false;
		if (forceReboot != other.forceReboot)
			return false;
		return true;
	}

	// Prints only the id, so routine logging never touches the user or the LAN device collection.
	@Override
	public String toString() {
		return new StringBuilder("GatewayClient [gatewayClientId=").append(gatewayClientId)
				.append("]").toString();
	}

	// Full field listing for diagnostics. The user is appended through its own toString, and
	// lanDevices is left out.
	public String dump() {
		return new StringBuilder("GatewayClient [gatewayClientId=").append(gatewayClientId)
				.append(", mac=").append(mac)
				.append(", name=").append(name)
				.append(", serialNumber=").append(serialNumber)
				.append(", modificationDate=").append(modificationDate)
				.append(", activationDate=").append(activationDate)
				.append(", connectedDate=").append(connectedDate)
				.append(", disconnectedDate=").append(disconnectedDate)
				.append(", user=").append(user)
				.append(", deleted=").append(deleted)
				.append(", deviceType=").append(deviceType)
				.append(", version=").append(version)
				.append(", buildNo=").append(buildNo)
				.append(", logConf=").append(logConf)
				.append(", upnpReason=").append(upnpReason)
				.append(", upnpPort=").append(upnpPort)
				.append(", upnpAddress=").append(upnpAddress)
				.append(", domainRecordId=").append(domainRecordId)
				.append(", localDomainRecordId=").append(localDomainRecordId)
				.append(", localAddressDns=").append(localAddressDns)
				.append(", forceReboot=").append(forceReboot)
				.append("]").toString();
	}

	// Builds a new DTO on every call. A null gatewayDeviceConnection skips the status and IP
	// lookup entirely, leaving those DTO fields at whatever GatewayClient initialises them to.
	// attachLanDeviceParams only has an effect when attachLanDevices is true.
	public GatewayClient toDTO(GatewayDeviceConnectionService gatewayDeviceConnection,
			DeviceDriverFactory driverFactory, boolean attachLanDevices, boolean attachLanDeviceParams) {

		GatewayClient dto = new GatewayClient();

		dto.setActivationDate(activationDate);		
		dto.setGatewayClientId(gatewayClientId);
		dto.setMac(mac);
		dto.setModificationDate(modificationDate);
		dto.setName(name);
		dto.setSerialNumber(serialNumber);
		dto.setDeleted(deleted);
		dto.setDeviceType(deviceType);
		dto.setLogConf(logConf);
		dto.setVersion(version);
		dto.setBuildNo(buildNo);
		dto.setConnectedDate(connectedDate);
		dto.setDisconnectedDate(disconnectedDate);
		dto.setUpnpPort(upnpPort);
		dto.setUpnpReason(upnpReason);
		dto.setUpnpAddress(upnpAddress);
		dto.setLocalIpAddressDns(localAddressDns);

		// Connection status is derived from presence alone. If the service knows a device under
		// this MAC, the gateway is CONNECTED and its public and local IP addresses are copied.
		// Otherwise it is DISCONNECTED and no addresses are set.
		if(gatewayDeviceConnection != null) {
			GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(mac);
			if(gatewayDevice == null) {
				dto.setStatus(GatewayClient.GatewayClientStatus.DISCONNECTED);
			} else {
				dto.setStatus(GatewayClient.GatewayClientStatus.CONNECTED);
				dto.setPublicIpAddress(gatewayDevice.getPublicIpAddress());
				dto.setLocalIpAddress(gatewayDevice.getLocalIpAddress());
			}
		}

		if(attachLanDevices) {
			// The set is copied into a list because LanDeviceEntity.toDTOs takes a List.
			// lanDevices must be non-null here, since new ArrayList with a null collection throws
			// NullPointerException. For a lazily loaded collection, the persistence context must
			// still be open. The same connection service and driver factory are passed on, which
			// may be null.
			List<LanDeviceEntity> lds = new ArrayList<LanDeviceEntity>(lanDevices);
			dto.setLanDevices(LanDeviceEntity.toDTOs(gatewayDeviceConnection, driverFactory, lds, false, false,
					attachLanDeviceParams, null, null));
		}
		return dto;
	}

	// Converts each entity with the same flags, keeping input order. An empty list gives an empty
	// list, and a null list throws NullPointerException in the loop.
	public static List<GatewayClient> toDTOs(List<GatewayClientEntity> gatewayClients,
			GatewayDeviceConnectionService gatewayDeviceConnection, DeviceDriverFactory driverFactory,
			boolean attachLanDevices, boolean attachLanDeviceParams) {
		List<GatewayClient> dtos = new ArrayList<GatewayClient>();
		for(GatewayClientEntity gatewayClient: gatewayClients) {
			dtos.add(gatewayClient.toDTO(gatewayDeviceConnection, driverFactory,
					attachLanDevices, attachLanDeviceParams));
		}
		return dtos;
	}

	// Constant holder for the MAC-only lookup. P_MAC must match the :mac placeholder in QUERY, and
	// NAME is what the @NamedQuery above registers.
	public interface FIND_NOT_DELETED_BY_MAC {
		public static final String NAME = "GatewayClientEntity.FIND_NOT_DELETED_BY_MAC";
		public static final String QUERY = "select g from GatewayClientEntity g where "
				+ "g.mac = :mac and g.deleted = false";
		public static final String P_MAC = "mac";
	}

	// Lookup by primary key and owner together, so a gateway id belonging to another user, or a
	// deleted row, yields no result.
	public interface FIND_NOT_DELETED_BY_ID_AND_USER_ID {
		public static final String NAME = "GatewayClientEntity.FIND_NOT_DELETED_BY_ID_AND_USER_ID";
		public static final String QUERY = "select g from GatewayClientEntity g where "
				+ "g.gatewayClientId = :gatewayClientId and g.user.id = :userId and g.deleted = false";
		/**
		 * Parameter names bound to :gatewayClientId and :userId in QUERY. Renaming one without the
		 * other breaks parameter binding at run time.
		 */
		public static final String P_ID = "gatewayClientId";
		public static final String P_USER_ID = "userId";
	}

	// Combines the MAC and owner filters. Unlike FIND_NOT_DELETED_BY_MAC, a gateway with this MAC
	// that belongs to another user is not returned.
	public interface FIND_NOT_DELETED_BY_MAC_AND_USER_ID {
		public static final String NAME = "GatewayClientEntity.FIND_NOT_DELETED_BY_MAC_AND_USER_ID";
		public static final String QUERY = "select g from GatewayClientEntity g where "
				+ "g.mac = :mac and g.user.id = :userId and g.deleted = false";
		public static final String P_MAC = "mac";
		public static final String P_USER_ID = "userId";
	}
}
