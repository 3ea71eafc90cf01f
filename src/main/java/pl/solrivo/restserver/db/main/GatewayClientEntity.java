/*
 * Maps one row of the gatewayclient table and carries the named JPQL queries that read and
 * bulk-update its rows, almost all of them limited to live rows where deleted is 0. Each nested
 * interface repeats a query's registered name, its parameter names and its text, so callers can
 * pass NAME to createNamedQuery and bind values with the P_ constants. The entity is converted to
 * the shared GatewayClient model by toDTO. That method can also ask the connection service whether
 * the device with this mac is online, and can convert the attached LAN devices through
 * LanDeviceEntity.toDTOs. toDTOs applies the same conversion to a whole list.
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

/**
 * The query names registered here are what the NAME constants below refer to; a name that is
 * renamed in only one place makes createNamedQuery fail at run time.
 */
@Entity
@Table(name = "gatewayclient")
@NamedQueries({
		// The two prefix queries do not filter on deleted, so they also see soft-deleted rows. The
		// update queries are bulk JPQL statements, so entity instances already loaded in a
		// persistence context keep their old values until refreshed.
		@NamedQuery(name = "GatewayClientEntity.FIND_NOT_DELETED_BY_MAC",
				query = "select g from GatewayClientEntity g where g.mac = :mac and g.deleted = 0"),
		@NamedQuery(name = "GatewayClientEntity.COUNT_NOT_DELETED_BY_MAC",
				query = "select count(g) from GatewayClientEntity g where g.mac = :mac and g.deleted = 0"),
		@NamedQuery(name = "GatewayClientEntity.COUNT_BY_ID_PREFIX",
				query = "select count(g) from GatewayClientEntity g where g.mac like :mac"),
		@NamedQuery(name = "GatewayClientEntity.FIND_ID_BY_ID_PREFIX",
				query = "select distinct g.mac from GatewayClientEntity g where g.mac like :mac"),
		@NamedQuery(name = "GatewayClientEntity.FIND_NOT_DELETED_BY_SERIAL_NUMBER_AND_USER_ID",
				query = "select g from GatewayClientEntity g where g.mac = :mac and g.user.id = :userId and g.deleted = 0"),
		@NamedQuery(name = "GatewayClientEntity.FIND_NOT_DELETED_BY_USER_ID",
				query = "select g from GatewayClientEntity g where g.user.id = :userId and g.deleted = 0"),
		@NamedQuery(name = "GatewayClientEntity.FIND_MAX_DELETED_BY_MAC",
				query = "select max(g.deleted) from GatewayClientEntity g where g.mac = :mac"),
		@NamedQuery(name = "GatewayClientEntity.UPDATE_NOT_DELETED_BY_MAC_WITH_BUILDNO_VESTION_CONNECTEDDATE",
				query = "update GatewayClientEntity set buildNo = :buildNo, version = :version, connectedDate = :connectedDate "
						+ "where mac = :mac and deleted = 0"),
		@NamedQuery(name = "GatewayClientEntity.UPDATE_NOT_DELETED_BY_MAC_WITH_DISCONNECTEDDATE",
				query = "update GatewayClientEntity set disconnectedDate = :disconnectedDate "
						+ "where mac = :mac and deleted = 0"),
		@NamedQuery(name = "GatewayClientEntity.UPDATE_NOT_DELETED_BY_MAC_WITH_UPNP",
				query = "update GatewayClientEntity set upnpAddress = :address, domainRecordId = :recordId, upnpPort = :port, upnpReason = :reason where mac = :mac and deleted = 0"),
		@NamedQuery(name = "GatewayClientEntity.UPDATE_NOT_DELETED_BY_MAC_WITH_LOCALDOMAIN",
				query = "update GatewayClientEntity set localAddressDns = :address, localDomainRecordId = :recordId where mac = :mac and deleted = 0"),
		@NamedQuery(name = "GatewayClientEntity.UPDATE_MAC",
				query = "update GatewayClientEntity g set g.mac = :newMac, g.name = :newMac, g.serialNumber = :newMac where g.mac = :oldMac and g.deleted = 0") })
public class GatewayClientEntity implements Serializable {
	// Needed because the entity implements Serializable.
	private static final long serialVersionUID = 1L;

	// Looks up live rows only; P_MAC binds the :mac placeholder.
	public static interface FIND_NOT_DELETED_BY_MAC {
		public static final String NAME = "GatewayClientEntity.FIND_NOT_DELETED_BY_MAC";
		public static final String P_MAC = "mac";
		public static final String QUERY = "select g from GatewayClientEntity g where g.mac = :mac and g.deleted = 0";
	}

	public static interface COUNT_NOT_DELETED_BY_MAC {
		public static final String NAME = "GatewayClientEntity.COUNT_NOT_DELETED_BY_MAC";
		public static final String P_MAC = "mac";
		public static final String QUERY = "select count(g) from GatewayClientEntity g where g.mac = :mac and g.deleted = 0";
	}

	// The prefix is bound to the parameter named "mac" and is used with LIKE without any wildcard
	// being added, so the caller supplies it; for example "AB%" counts every row whose mac starts
	// with AB, deleted or not.
	public static interface COUNT_BY_ID_PREFIX {
		public static final String NAME = "GatewayClientEntity.COUNT_BY_ID_PREFIX";
		public static final String P_PREFIX = "mac";
		public static final String QUERY = "select count(g) from GatewayClientEntity g where g.mac like :mac";
	}

	// Returns each distinct mac matching the LIKE pattern, soft-deleted rows included.
	public static interface FIND_ID_BY_ID_PREFIX {
		public static final String NAME = "GatewayClientEntity.FIND_ID_BY_ID_PREFIX";
		public static final String P_PREFIX = "mac";
		public static final String QUERY = "select distinct g.mac from GatewayClientEntity g where g.mac like :mac";
	}

	// NAME points to the query registered as ...SERIAL_NUMBER_AND_USER_ID, but that query matches
	// on mac together with the owning user's id.
	public static interface FIND_NOT_DELETED_BY_MAC_AND_USER_ID {
		public static final String NAME = "GatewayClientEntity.FIND_NOT_DELETED_BY_SERIAL_NUMBER_AND_USER_ID";
		public static final String P_MAC = "mac";
		public static final String P_USER_ID = "userId";
		public static final String QUERY = "select g from GatewayClientEntity g where g.mac = :mac and g.user.id = :userId and g.deleted = 0";
	}

	// Takes the maximum deleted value over every row with this mac, deleted or not; JPQL max over
	// no rows yields null, so callers must handle a null result.
	public static interface FIND_MAX_DELETED_BY_MAC {
		public static final String NAME = "GatewayClientEntity.FIND_MAX_DELETED_BY_MAC";
		public static final String P_MAC = "mac";
		public static final String QUERY = "select max(g.deleted) from GatewayClientEntity g where g.mac = :mac";
	}

	public static interface FIND_NOT_DELETED_BY_USER_ID {
		public static final String NAME = "GatewayClientEntity.FIND_NOT_DELETED_BY_USER_ID";
		public static final String P_USER_ID = "userId";
		public static final String QUERY = "select g from GatewayClientEntity g where g.user.id = :userId and g.deleted = 0";
	}

	// Writes build number, version and connected date in one statement, but only on the live row
	// for the mac.
	public static interface UPDATE_NOT_DELETED_BY_MAC_WITH_BUILDNO_VESTION_CONNECTEDDATE {
		public static final String NAME = "GatewayClientEntity.UPDATE_NOT_DELETED_BY_MAC_WITH_BUILDNO_VESTION_CONNECTEDDATE";
		public static final String P_MAC = "mac";
		public static final String P_BUILD_NO = "buildNo";
		public static final String P_VERSION = "version";
		public static final String P_CONNECTED_DATE = "connectedDate";
		public static final String QUERY = "update GatewayClientEntity set buildNo = :buildNo, version = :version, connectedDate = :connectedDate where mac = :mac and deleted = 0";
	}

	// Only disconnectedDate is written; connectedDate from the last connect stays as it was.
	public static interface UPDATE_NOT_DELETED_BY_MAC_WITH_DISCONNECTEDDATE {
		public static final String NAME = "GatewayClientEntity.UPDATE_NOT_DELETED_BY_MAC_WITH_DISCONNECTEDDATE";
		public static final String P_MAC = "mac";
		public static final String P_DISCONNECTED_DATE = "disconnectedDate";
		public static final String QUERY = "update GatewayClientEntity set disconnectedDate = :disconnectedDate where mac = :mac and deleted = 0";
	}

	// Four values are written together, so a caller that wants to keep one of them must bind its
	// current value again.
	public static interface UPDATE_NOT_DELETED_BY_MAC_WITH_UPNP {
		public static final String NAME = "GatewayClientEntity.UPDATE_NOT_DELETED_BY_MAC_WITH_UPNP";
		public static final String P_MAC = "mac";
		public static final String P_ADDRESS = "address";
		public static final String P_PORT = "port";
		public static final String P_REASON = "reason";
		public static final String P_RECORD_ID = "recordId";
		public static final String QUERY = "update GatewayClientEntity set upnpAddress = :address, domainRecordId = :recordId, upnpPort = :port, upnpReason = :reason where mac = :mac and deleted = 0";
	}

	public static interface UPDATE_NOT_DELETED_BY_MAC_WITH_LOCALDOMAIN {
		public static final String NAME = "GatewayClientEntity.UPDATE_NOT_DELETED_BY_MAC_WITH_LOCALDOMAIN";
		public static final String P_MAC = "mac";
		public static final String P_ADDRESS = "address";
		public static final String P_RECORD_ID = "recordId";
		public static final String QUERY = "update GatewayClientEntity set localAddressDns = :address, localDomainRecordId = :recordId where mac = :mac and deleted = 0";
	}

	// The new mac is written into mac, name and serialNumber at once, for the live row holding
	// oldMac only.
	public static interface UPDATE_MAC_FOR_NOT_DELETED {
		public static final String NAME = "GatewayClientEntity.UPDATE_MAC";
		public static final String P_OLD_MAC = "oldMac";
		public static final String P_NEW_MAC = "newMac";
		public static final String QUERY = "update GatewayClientEntity g set g.mac = :newMac, g.name = :newMac, g.serialNumber = :newMac where g.mac = :oldMac and g.deleted = 0";
	}

	// Ids come from gatewayclient_seq with allocationSize 1, so each insert draws exactly one
	// sequence value and nothing is cached.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "gatewayclient_seq")
	@SequenceGenerator(name = "gatewayclient_seq", sequenceName = "gatewayclient_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "gateway_client_id")
	private Integer gatewayClientId;
	// The mac is the key for every named query and for the live-connection lookup in toDTO.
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
	// The owning user is required and loaded lazily; FIND_NOT_DELETED_BY_USER_ID filters on its
	// id.
	@JoinColumn(name = "user_id", referencedColumnName = "id")
	@ManyToOne(optional = false, fetch = FetchType.LAZY)
	private UserEntity user;
	// The inverse side of LanDeviceEntity.gatewayClient; cascade ALL passes persist, merge and
	// remove on to the LAN devices. It must be non-null when toDTO attaches LAN devices, because
	// the set is copied into a list there.
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "gatewayClient")
	private Set<LanDeviceEntity> lanDevices;
	// A soft-delete marker: 0 marks the live row, any other value a deleted one; see isDeleted for
	// how null is treated.
	@Basic(optional = false)
	@Column(name = "deleted")
	private Integer deleted;
	@Basic(optional = false)
	@Column(name = "device_type")
	private Integer deviceType;
	@Column(name = "log_conf")
	private String logConf;

	// New instances start with port 0 and reason "none"; values loaded from the database replace
	// these defaults.
	@Column(name = "upnp_port")
	@Basic(optional = true)
	private Integer upnpPort = 0;
	
	// Paired with setUpnpReason below; the reason is set together with address, port and record id
	// by the UPNP bulk update.
	public String getUpnpReason() {
		return upnpReason;
	}

	@Column(name = "upnp_reason")
	@Basic(optional = true)
	private String upnpReason = "none";
	
	// Written by UPDATE_NOT_DELETED_BY_MAC_WITH_UPNP along with domainRecordId, upnpPort and
	// upnpReason.
	@Column(name = "upnp_address")
	@Basic(optional = true)
	private String upnpAddress;


	public void setUpnpReason(String upnpReason) {
		this.upnpReason = upnpReason;
	}

	@Column(name = "domain_record_id")
	@Basic(optional = true)
	private Integer domainRecordId;
	
	// Written by the LOCALDOMAIN update together with localAddressDns.
	@Column(name = "local_domain_record_id")
	@Basic(optional = true)
	private Integer localDomainRecordId;
	
	@Column(name = "local_address_dns")
	@Basic(optional = true)
	private String localAddressDns;
	
	
	// Version and buildNo are written together with connectedDate by the connect update.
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

	// A primitive, so it defaults to false and can never be null, which fits the non-optional
	// column.
	@Basic(optional = false)
	@Column(name = "force_reboot")
	private boolean forceReboot;

	// Unlike the other columns, this one takes no part in hashCode, equals, dump or toDTO.
	@Column(name = "lua_drivers_version")
	private Integer luaDriversVersion;

	// JPA needs a no-argument constructor to create instances when loading rows.
	public GatewayClientEntity() {

	}

	// All other fields stay null, apart from the UPnP port and reason defaults.
	public GatewayClientEntity(Integer gatewayClientId) {
		this.gatewayClientId = gatewayClientId;
	}

	// Sets the required text and date columns; user, deleted and deviceType stay null and must be
	// set before persisting, since their mappings are non-optional.
	public GatewayClientEntity(Integer gatewayClientId, String mac, String name, String serialNumber, Date activationDate) {
		this.gatewayClientId = gatewayClientId;
		this.mac = mac;
		this.name = name;
		this.serialNumber = serialNumber;
		this.activationDate = activationDate;
	}

	// Copies only the identity, dates, device type and log configuration from the model. User,
	// deleted, connection dates and UPnP/DNS fields keep their defaults, so a merge of this
	// instance would overwrite those columns with nulls or defaults.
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
		return this.gatewayClientId;
	}

	public void setGatewayClientId(Integer gatewayClientId) {
		this.gatewayClientId = gatewayClientId;
	}

	public String getMac() {
		return this.mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSerialNumber() {
		return this.serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Date getActivationDate() {
		return this.activationDate;
	}

	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	public Date getModificationDate() {
		return this.modificationDate;
	}

	public void setModificationDate(Date modificationDate) {
		this.modificationDate = modificationDate;
	}

	public UserEntity getUser() {
		return this.user;
	}

	public void setUser(UserEntity user) {
		this.user = user;
	}

	public Set<LanDeviceEntity> getLanDevices() {
		return this.lanDevices;
	}

	public void setLanDevices(Set<LanDeviceEntity> lanDevices) {
		this.lanDevices = lanDevices;
	}

	// Returns the raw column value; use isDeleted for the boolean view used in the model.
	public Integer getDeleted() {
		return this.deleted;
	}

	// Null counts as not deleted: deleted 2 gives true, 0 gives false, null gives false. A row
	// whose deleted is null is still not matched by the "deleted = 0" queries.
	public boolean isDeleted() {
		return this.deleted != null && !this.deleted.equals(0);
	}

	public void setDeleted(Integer deleted) {
		this.deleted = deleted;
	}

	public Integer getDeviceType() {
		return this.deviceType;
	}

	public void setDeviceType(Integer deviceType) {
		this.deviceType = deviceType;
	}

	public String getLogConf() {
		return this.logConf;
	}

	public void setLogConf(String logConf) {
		this.logConf = logConf;
	}

	public String getVersion() {
		return this.version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Integer getBuildNo() {
		return this.buildNo;
	}

	public void setBuildNo(Integer buildNo) {
		this.buildNo = buildNo;
	}

	public Date getConnectedDate() {
		return this.connectedDate;
	}

	public void setConnectedDate(Date connectedDate) {
		this.connectedDate = connectedDate;
	}

	public Date getDisconnectedDate() {
		return this.disconnectedDate;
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

	// Also written in bulk by UPDATE_NOT_DELETED_BY_MAC_WITH_LOCALDOMAIN.
	public void setLocalAddressDns(String address) {
		localAddressDns = address;
	}

	public String getLocalAddressDns() {
		return localAddressDns;
	}


	public void setForceReboot(boolean forceReboot) {
		this.forceReboot = forceReboot;
	}

	public boolean isForceReboot() {
		return forceReboot;
	}

	public Integer getLuaDriversVersion() {
		return luaDriversVersion;
	}

	public void setLuaDriversVersion(Integer luaDriversVersion) {
		this.luaDriversVersion = luaDriversVersion;
	}

	// Hashes every persistent field except lanDevices and luaDriversVersion. The value changes
	// whenever one of them changes, for example when persisting assigns gatewayClientId. Remove an
	// instance from a hash-based collection before such a change and add it back afterwards.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.activationDate == null) ? 0 : this.activationDate.hashCode());
		result = prime * result + ((this.deleted == null) ? 0 : this.deleted.hashCode());
		result = prime * result + ((this.deviceType == null) ? 0 : this.deviceType.hashCode());
		result = prime * result + ((this.gatewayClientId == null) ? 0 : this.gatewayClientId.hashCode());
		result = prime * result + ((this.logConf == null) ? 0 : this.logConf.hashCode());
		result = prime * result + ((this.mac == null) ? 0 : this.mac.hashCode());
		result = prime * result + ((this.modificationDate == null) ? 0 : this.modificationDate.hashCode());
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		result = prime * result + ((this.serialNumber == null) ? 0 : this.serialNumber.hashCode());
		result = prime * result + ((this.upnpPort == null) ? 0 : this.upnpPort.hashCode());
		result = prime * result + ((this.upnpReason == null) ? 0 : this.upnpReason.hashCode());
		result = prime * result + ((this.upnpAddress == null) ? 0 : this.upnpAddress.hashCode());		
		result = prime * result + ((this.localAddressDns == null) ? 0 : this.localAddressDns.hashCode());
		result = prime * result + ((this.domainRecordId == null) ? 0 : this.domainRecordId.hashCode());
		result = prime * result + ((this.localDomainRecordId == null) ? 0 : this.localDomainRecordId.hashCode());
		result = prime * result + ((this.user == null) ? 0 : this.user.hashCode());
		result = prime * result + ((this.version == null) ? 0 : this.version.hashCode());
		result = prime * result + ((this.buildNo == null) ? 0 : this.buildNo.hashCode());
		result = prime * result + ((this.connectedDate == null) ? 0 : this.connectedDate.hashCode());
		result = prime * result + ((this.disconnectedDate == null) ? 0 : this.disconnectedDate.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (this.forceReboot ? 1231 : 1237);
		return result;
	}

	// Compares the same fields that hashCode uses, so equal objects hash alike. The exact getClass
	// check means an instance of a subclass is never equal to an instance of this class.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GatewayClientEntity other = (GatewayClientEntity) obj;
		// Each block below handles null the same way: two nulls match, and a single null does not.
		if (this.activationDate == null) {
			if (other.activationDate != null)
				return false;
		} else if (!this.activationDate.equals(other.activationDate))
			return false;
		if (this.deleted == null) {
			if (other.deleted != null)
				return false;
		} else if (!this.deleted.equals(other.deleted))
			return false;
		if (this.deviceType == null) {
			if (other.deviceType != null)
				return false;
		} else if (!this.deviceType.equals(other.deviceType))
			return false;
		if (this.gatewayClientId == null) {
			if (other.gatewayClientId != null)
				return false;
		} else if (!this.gatewayClientId.equals(other.gatewayClientId))
			return false;
		if (this.logConf == null) {
			if (other.logConf != null)
				return false;
		} else if (!this.logConf.equals(other.logConf))
			return false;
		if (this.mac == null) {
			if (other.mac != null)
				return false;
		} else if (!this.mac.equals(other.mac))
			return false;
		if (this.modificationDate == null) {
			if (other.modificationDate != null)
				return false;
		} else if (!this.modificationDate.equals(other.modificationDate))
			return false;
		if (this.name == null) {
			if (other.name != null)
				return false;
		} else if (!this.name.equals(other.name))
			return false;
		if (this.serialNumber == null) {
			if (other.serialNumber != null)
				return false;
		} else if (!this.serialNumber.equals(other.serialNumber))
			return false;
		if (this.upnpPort == null) {
			if (other.upnpPort != null)
				return false;
		} else if (!this.upnpPort.equals(other.upnpPort))
			return false;
		if (this.upnpReason == null) {
			if (other.upnpReason != null)
				return false;
		} else if (!this.upnpReason.equals(other.upnpReason))
			return false;
		if (this.upnpAddress == null) {
			if (other.upnpAddress != null)
				return false;
		} else if (!this.upnpAddress.equals(other.upnpAddress))
			return false;
		if (this.localAddressDns == null) {
			if (other.localAddressDns != null)
				return false;
		} else if (!this.localAddressDns.equals(other.localAddressDns))
			return false;
		if (this.domainRecordId == null) {
			if (other.domainRecordId != null)
				return false;
		} else if (!this.domainRecordId.equals(other.domainRecordId))
			return false;
		if (this.localDomainRecordId == null) {
			if (other.localDomainRecordId != null)
				return false;
		} else if (!this.localDomainRecordId.equals(other.localDomainRecordId))
			return false;
		// Delegates to UserEntity.equals, so what counts as the same user is decided there.
		if (this.user == null) {
			if (other.user != null)
				return false;
		} else if (!this.user.equals(other.user))
			return false;
		if (this.version == null) {
			if (other.version != null)
				return false;
		} else if (!this.version.equals(other.version))
			return false;
		if (this.buildNo == null) {
			if (other.buildNo != null)
				return false;
		} else if (!this.buildNo.equals(other.buildNo))
			return false;
		if (this.connectedDate == null) {
			if (other.connectedDate != null)
				return false;
		} else if (!this.connectedDate.equals(other.connectedDate))
			return false;
		if (this.disconnectedDate == null) {
			if (other.disconnectedDate != null)
				return false;
		} else if (!this.disconnectedDate.equals(other.disconnectedDate))
			return false;
		// The primitive flag is compared directly, since it cannot be null.
		if (this.forceReboot!=other.forceReboot)
			return false;
		return true;
	}

	// Prints only the id, so logging this entity does not read the lazy user or other columns;
	// dump gives the full field list.
	@Override
	public String toString() {
		return "GatewayClient [gatewayClientId=" + this.gatewayClientId + "]";
	}

	// Lists every mapped column except luaDriversVersion, and includes the user through its own
	// toString.
	public String dump() {
		return "GatewayClient [gatewayClientId=" + this.gatewayClientId + ", mac=" + this.mac + ", name=" + this.name + ", serialNumber="
				+ this.serialNumber + ", modificationDate=" + this.modificationDate + ", activationDate=" + this.activationDate + ", connectedDate="
				+ this.connectedDate + ", disconnectedDate=" + this.disconnectedDate + ", user=" + this.user + ", deleted=" + this.deleted
				+ ", deviceType=" + this.deviceType + ", version=" + this.version + ", buildNo=" + this.buildNo + ", logConf=" + this.logConf
				+ ", upnpReason=" + this.upnpReason + ", upnpPort=" + this.upnpPort + ", upnpAddress=" + this.upnpAddress
				+ ", domainRecordId=" + this.domainRecordId + ", localDomainRecordId="+ this.localDomainRecordId + ", localAddressDns=" 
				+ this.localAddressDns + ", forceReboot=" + this.forceReboot + "]";
	}

	// Copies the stored columns into a new model object and turns the integer deleted flag into a
	// boolean through isDeleted. Status is set only when a connection service is given. With a
	// null service the status stays at the model's default, and the IP addresses are not set.
	public GatewayClient toDTO(GatewayDeviceConnectionService gatewayDeviceConnection, DeviceDriverFactory driverFactory,
			boolean attachLanDevices, boolean attachLanDeviceParams) {
		GatewayClient dto = new GatewayClient();
		dto.setActivationDate(this.activationDate);
		dto.setGatewayClientId(this.gatewayClientId);
		dto.setMac(this.mac);
		dto.setModificationDate(this.modificationDate);
		dto.setName(this.name);
		dto.setSerialNumber(this.serialNumber);
		dto.setDeleted(this.isDeleted());
		dto.setDeviceType(this.deviceType);
		dto.setLogConf(this.logConf);
		dto.setVersion(this.version);
		dto.setBuildNo(this.buildNo);
		dto.setConnectedDate(this.connectedDate);
		dto.setDisconnectedDate(this.disconnectedDate);
		dto.setUpnpPort(this.upnpPort);
		dto.setUpnpReason(this.upnpReason);
		dto.setUpnpAddress(this.upnpAddress);
		// The DNS name of the local address goes into the model's localIpAddressDns field.
		dto.setLocalIpAddressDns(localAddressDns);
		if (gatewayDeviceConnection != null) {
			// The live device is looked up by mac. When none is found the client is reported
			// DISCONNECTED; otherwise it is reported CONNECTED, and the public and local IP
			// addresses are taken from the live device.
			GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(this.mac);
			if (gatewayDevice == null) {
				dto.setStatus(GatewayClient.GatewayClientStatus.DISCONNECTED);
			} else {
				dto.setStatus(GatewayClient.GatewayClientStatus.CONNECTED);
				dto.setPublicIpAddress(gatewayDevice.getPublicIpAddress());
				dto.setLocalIpAddress(gatewayDevice.getLocalIpAddress());
			}
		}
		if (attachLanDevices) {
			// The set is copied into a list because LanDeviceEntity.toDTOs takes a list; iteration
			// order follows the set.
			List<LanDeviceEntity> lds = new ArrayList<LanDeviceEntity>(this.lanDevices);
			// The two false flags and two nulls are fixed, while the connection service, driver
			// factory and parameter flag are passed through from the caller.
			dto.setLanDevices(LanDeviceEntity.toDTOs(gatewayDeviceConnection, driverFactory, lds, false, false, attachLanDeviceParams, null,null));
		}
		return dto;
	}

	// Converts each entity in input order with the same service, factory and flags, so an empty
	// input gives an empty list.
	public static List<GatewayClient> toDTOs(List<GatewayClientEntity> gatewayClients, GatewayDeviceConnectionService gatewayDeviceConnection,
			DeviceDriverFactory driverFactory, boolean attachLanDevices, boolean attachLanDeviceParams) {
		List<GatewayClient> dtos = new ArrayList<GatewayClient>();
		for (GatewayClientEntity gatewayClient : gatewayClients) {
			dtos.add(gatewayClient.toDTO(gatewayDeviceConnection, driverFactory, attachLanDevices, attachLanDeviceParams));
		}
		return dtos;
	}
}
