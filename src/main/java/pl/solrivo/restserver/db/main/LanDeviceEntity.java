/*
 * Maps a row of landevice: a user's device with its connection details, credentials, firmware and
 * configuration state, dates, and links to a gateway client, device description, product, events,
 * shares and name/value params. Rows are soft-deleted: live rows keep deleted = 0, and most named
 * queries filter on it, so rows marked deleted drop out of them whatever their MAC. The DTO
 * constructor and toDTO convert to and from the shared LanDevice model, with flags choosing which
 * links come along. Shares and params cascade with orphan removal, so the helpers that edit them
 * change stored rows at the next flush.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.DeviceFeatureCode;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceParam;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.VideoStreamService;

@Entity
@Table(name = "landevice")
@NamedQueries({
		// The three FIND_NOT_DELETED queries see only live rows, where deleted = 0.
		@NamedQuery(name = "LanDeviceEntity.FIND_NOT_DELETED_BY_MAC",
				query = "select l from LanDeviceEntity l where l.mac = :mac and l.deleted = 0"),
		@NamedQuery(name = "LanDeviceEntity.FIND_NOT_DELETED_BY_MAC_AND_USER_ID",
				query = "select l from LanDeviceEntity l where l.mac = :mac and l.user.id = :userId and l.deleted = 0"),
		@NamedQuery(name = "LanDeviceEntity.FIND_NOT_DELETED_BY_USER_ID",
				query = "select l from LanDeviceEntity l where l.user.id = :userId and l.deleted = 0"),
		@NamedQuery(name = "LanDeviceEntity.FIND_MAX_DELETED_BY_MAC",
				query = "select max(l.deleted) from LanDeviceEntity l where l.mac = :mac"),
		@NamedQuery(name = "LanDeviceEntity.COUNT_DELETED_IN_RANGE",
				query = "select count(d) from LanDeviceEntity d where d.deletedDate >= :startDate and d.deletedDate <= :endDate"),
		@NamedQuery(name = "LanDeviceEntity.UPDATE_MAC_FOR_NOT_DELETED",
				query = "update LanDeviceEntity l set l.mac = :newMac where l.mac = :oldMac and l.deleted = 0") })
public class LanDeviceEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "landevice_seq")
	@SequenceGenerator(name = "landevice_seq", sequenceName = "landevice_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "landevice_id")
	private Integer lanDeviceId;
	@Basic(optional = false)
	@Column(name = "mac")
	private String mac;
	@Basic(optional = false)
	@Column(name = "name")
	private String name;
	@Column(name = "description")
	private String description;
	@Column(name = "location")
	private String location;
	@Column(name = "ip_address")
	private String ipAddress;
	@Column(name = "port")
	private Integer port;
	@Column(name = "username")
	private String username;
	@Column(name = "pass")
	private String pass;
	@Column(name = "version")
	private String version;
	@Column(name = "model")
	private String model;
	@Column(name = "video_encoding")
	private String videoEncoding;
	@Basic(optional = false)
	@Column(name = "added_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date addedDate;
	@Column(name = "modified_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date modifiedDate;
	@Column(name = "deleted_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date deletedDate;
	// Mapped as DATE, so any time of day in validTo is dropped when saved.
	@Column(name = "valid_to")
	@Temporal(TemporalType.DATE)
	private Date validTo;
	@Column(name = "product_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date productDate;
	@Column(name = "trial_product_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date trialProductDate;
	@Column(name = "upgrade_date")
	@Temporal(TemporalType.TIMESTAMP)
	private Date upgradeDate;
	// Both status enums are stored by constant name. Renaming a constant stops existing rows from
	// loading, while reordering the constants has no effect.
	@Column(name = "configuration_status")
	@Enumerated(EnumType.STRING)
	private LanDevice.LanDeviceConfigurationStatus configurationStatus;
	@Column(name = "upgrade_status")
	@Enumerated(EnumType.STRING)
	private LanDevice.FirmwareUpgradeStatus upgradeStatus;
	@Column(name = "reconfiguration")
	private Boolean reconfiguration;
	// 0 marks a live device. isDeleted treats any other non-null value as deleted, and the column
	// is required, so it must be set before persisting.
	@Basic(optional = false)
	@Column(name = "deleted")
	private Integer deleted;
	@JoinColumn(name = "user_id", referencedColumnName = "id")
	@ManyToOne(optional = false)
	private UserEntity user;
	@JoinColumn(name = "gateway_client_id", referencedColumnName = "gateway_client_id")
	@ManyToOne
	private GatewayClientEntity gatewayClient;
	@JoinColumn(name = "devicedesc_id", referencedColumnName = "devicedesc_id")
	@ManyToOne
	private DeviceDescEntity deviceDesc;
	@JoinColumn(name = "product_id", referencedColumnName = "product_id")
	@ManyToOne
	private ProductEntity product;
	// Mapped by EventEntity.lanDevice with no cascade, so changes to this set or to the device are
	// not carried over to event rows.
	@OneToMany(mappedBy = "lanDevice")
	private Set<EventEntity> events;
	// Cascade ALL with orphan removal: a share added to this set is inserted, and one taken out is
	// deleted at flush.
	@OneToMany(mappedBy = "lanDevice", cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<ShareEntity> shares;
	// One-directional link through landevice_id on the param table. A param dropped from the list
	// is deleted, and one added is inserted with the device.
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "landevice_id")
	private List<LanDeviceParamEntity> lanDeviceParams;

	public LanDeviceEntity() {
	}

	public LanDeviceEntity(Integer lanDeviceId) {
		this.lanDeviceId = lanDeviceId;
	}

	/**
	 * Copies the fields of a DTO; the flags say whether its gateway client, device description and
	 * params are taken over too.
	 */
	public LanDeviceEntity(LanDevice dto, boolean attachGatewayClient, boolean attachDeviceDesc, boolean attachLanDeviceParams) {
		// The id is copied too, so an entity built from a DTO of a stored device carries that
		// device's id.
		this.lanDeviceId = dto.getLanDeviceId();
		this.mac = dto.getMac();
		this.name = dto.getName();
		this.description = dto.getDescription();
		this.location = dto.getLocation();
		this.ipAddress = dto.getIpAddress();
		this.port = dto.getPort();
		// The DTO's user field holds the device login name, not the owner. Owner, product, model,
		// videoEncoding, the other dates, upgradeStatus and deleted stay unset here.
		this.username = dto.getUser();
		this.pass = dto.getPass();
		this.version = dto.getVersion();
		this.addedDate = dto.getAddedDate();
		this.validTo = dto.getValidTo();
		this.configurationStatus = dto.getConfigurationStatus();
		this.reconfiguration = dto.getReconfiguration();
		// The gateway client and device description are built as new entity objects, and only when
		// the flag is set and the DTO has one.
		if (attachGatewayClient && dto.getGatewayClient() != null)
			this.gatewayClient = new GatewayClientEntity(dto.getGatewayClient());
		if (attachDeviceDesc && dto.getDeviceDesc() != null)
			this.deviceDesc = new DeviceDescEntity(dto.getDeviceDesc());
		// The params list is always created, even empty, so the param helpers find a list on any
		// entity built this way. Each param keeps its remote value.
		this.lanDeviceParams = new ArrayList<LanDeviceParamEntity>();
		if (attachLanDeviceParams && dto.getLanDeviceParams() != null) {
			for (LanDeviceParam param : dto.getLanDeviceParams())
				this.lanDeviceParams.add(new LanDeviceParamEntity(param.getName(), param.getValue(), param.getRemoteValue()));
		}
	}

	public Integer getLanDeviceId() {
		return lanDeviceId;
	}

	public void setLanDeviceId(Integer lanDeviceId) {
		this.lanDeviceId = lanDeviceId;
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

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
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

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getVideoEncoding() {
		return videoEncoding;
	}

	public void setVideoEncoding(String videoEncoding) {
		this.videoEncoding = videoEncoding;
	}

	public Date getAddedDate() {
		return addedDate;
	}

	public void setAddedDate(Date addedDate) {
		this.addedDate = addedDate;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public Date getDeletedDate() {
		return deletedDate;
	}

	public void setDeletedDate(Date deletedDate) {
		this.deletedDate = deletedDate;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public Date getProductDate() {
		return productDate;
	}

	public void setProductDate(Date productDate) {
		this.productDate = productDate;
	}

	public Date getTrialProductDate() {
		return trialProductDate;
	}

	public void setTrialProductDate(Date trialProductDate) {
		this.trialProductDate = trialProductDate;
	}

	public Date getUpgradeDate() {
		return upgradeDate;
	}

	public void setUpgradeDate(Date upgradeDate) {
		this.upgradeDate = upgradeDate;
	}

	public LanDevice.LanDeviceConfigurationStatus getConfigurationStatus() {
		return configurationStatus;
	}

	public void setConfigurationStatus(LanDevice.LanDeviceConfigurationStatus configurationStatus) {
		this.configurationStatus = configurationStatus;
	}

	public LanDevice.FirmwareUpgradeStatus getUpgradeStatus() {
		return upgradeStatus;
	}

	public void setUpgradeStatus(LanDevice.FirmwareUpgradeStatus upgradeStatus) {
		this.upgradeStatus = upgradeStatus;
	}

	public Boolean getReconfiguration() {
		return reconfiguration;
	}

	public void setReconfiguration(Boolean reconfiguration) {
		this.reconfiguration = reconfiguration;
	}

	public UserEntity getUser() {
		return user;
	}

	public void setUser(UserEntity user) {
		this.user = user;
	}

	public GatewayClientEntity getGatewayClient() {
		return gatewayClient;
	}

	public void setGatewayClient(GatewayClientEntity gatewayClient) {
		this.gatewayClient = gatewayClient;
	}

	public DeviceDescEntity getDeviceDesc() {
		return deviceDesc;
	}

	public void setDeviceDesc(DeviceDescEntity deviceDesc) {
		this.deviceDesc = deviceDesc;
	}

	public ProductEntity getProduct() {
		return product;
	}

	public void setProduct(ProductEntity product) {
		this.product = product;
	}

	public Set<EventEntity> getEvents() {
		return events;
	}

	public void setEvents(Set<EventEntity> events) {
		this.events = events;
	}

	public Set<ShareEntity> getShares() {
		return shares;
	}

	public void setShares(Set<ShareEntity> shares) {
		this.shares = shares;
	}

	public List<LanDeviceParamEntity> getLanDeviceParams() {
		return lanDeviceParams;
	}

	public void setLanDeviceParams(List<LanDeviceParamEntity> lanDeviceParams) {
		this.lanDeviceParams = lanDeviceParams;
	}

	public Integer getDeleted() {
		return deleted;
	}

	// A null value counts as not deleted: 0 or null give false, and 1 gives true.
	public boolean isDeleted() {
		return deleted != null && !deleted.equals(0);
	}

	public void setDeleted(Integer deleted) {
		this.deleted = deleted;
	}

	// Linear search returning the first param whose name matches exactly, case-sensitive. With
	// duplicate names only the first is found, and a null name throws NullPointerException when
	// the list is non-empty.
	public LanDeviceParamEntity getParam(String name) {
		if (lanDeviceParams == null)
			return null;
		for (LanDeviceParamEntity param : lanDeviceParams) {
			if (name.equals(param.getName()))
				return param;
		}
		return null;
	}

	public boolean hasParam(String name) {
		return getParam(name) != null;
	}

	public String getParamValue(String name) {
		LanDeviceParamEntity param = getParam(name);
		return param == null ? null : param.getValue();
	}

	// Updates the first matching param in place, or appends a new one, creating the list when it
	// is null. A newly added param gets no remote value from this overload.
	public void setParam(String name, String value) {
		LanDeviceParamEntity param = getParam(name);
		if (param == null) {
			if (lanDeviceParams == null)
				lanDeviceParams = new ArrayList<LanDeviceParamEntity>();
			lanDeviceParams.add(new LanDeviceParamEntity(name, value));
		} else {
			param.setValue(value);
		}
	}

	public void setParam(String name, String value, String remoteValue) {
		setParam(name, value);
		// getParam cannot return null here, because the call above has just found or added the
		// param.
		getParam(name).setRemoteValue(remoteValue);
	}

	// Both feature lookups go through the product and return null for a device without one.
	public ProductfeatureEntity getProductFeature(DeviceFeatureCode code) {
		return product == null ? null : product.getProductFeature(code);
	}

	public String getProductFeatureValue(DeviceFeatureCode code) {
		return product == null ? null : product.getProductFeatureValue(code);
	}

	/**
	 * The name the given user sees: the owner sees the device name, a user the device is shared
	 * with sees the name of the share when it has one.
	 */
	public String getNameForUserId(Integer userId) {
		// The share search is skipped when userId is null, when there are no shares, or when
		// userId is the owner's id. With a null owner, any non-null userId is searched. For
		// example, with owner 5 and a share to user 7 named "Kitchen", userId 7 gives "Kitchen",
		// while 5 or 9 gives the device name.
		if (userId != null && shares != null && (user == null || !userId.equals(user.getId()))) {
			for (ShareEntity share : shares) {
				// A share without a name falls through to the next share and finally to the device
				// name.
				if (share.getUser() != null && userId.equals(share.getUser().getId()) && share.getName() != null)
					return share.getName();
			}
		}
		return name;
	}

	/**
	 * Shares the device with an e-mail address; false when it is already shared with it.
	 */
	public boolean addShare(String email) {
		// The set is created lazily as a LinkedHashSet, so shares keep their insertion order.
		if (shares == null)
			shares = new LinkedHashSet<ShareEntity>();
		for (ShareEntity share : shares) {
			// E-mails are compared exactly, so the same address in other letter case counts as a
			// new share. A null email throws here when the set is non-empty.
			if (email.equals(share.getEmail()))
				return false;
		}
		// The new share has no user and no name; the result is what Set.add reports.
		return shares.add(new ShareEntity(null, email, this, null));
	}

	/**
	 * Shares the device with a user; false when it is already shared with that user.
	 */
	public boolean addShare(UserEntity user) {
		if (shares == null)
			shares = new LinkedHashSet<ShareEntity>();
		for (ShareEntity share : shares) {
			// Matches by user id only. A share added by e-mail, with no user, is not matched even
			// when its e-mail is this user's.
			if (share.getUser() != null && share.getUser().getId().equals(user.getId()))
				return false;
		}
		// The share stores the user's e-mail alongside the user, so the removal by e-mail also
		// finds it.
		return shares.add(new ShareEntity(null, user.getEmail(), this, user));
	}

	/**
	 * Removes the shares with an e-mail address; false when there was none.
	 */
	public boolean removeShare(String email) {
		boolean removed = false;
		if (shares == null)
			return removed;
		// Iterator.remove lets the set shrink during the loop. Every share with the e-mail is
		// removed, not just the first, and orphan removal deletes them at flush.
		for (Iterator<ShareEntity> it = shares.iterator(); it.hasNext();) {
			if (email.equals(it.next().getEmail())) {
				it.remove();
				removed = true;
			}
		}
		return removed;
	}

	/**
	 * Removes the shares with a user; false when there was none.
	 */
	public boolean removeShare(UserEntity user) {
		boolean removed = false;
		if (shares == null)
			return removed;
		for (Iterator<ShareEntity> it = shares.iterator(); it.hasNext();) {
			ShareEntity share = it.next();
			// Shares without a user are kept, even when their e-mail belongs to this user.
			if (share.getUser() != null && share.getUser().getId().equals(user.getId())) {
				it.remove();
				removed = true;
			}
		}
		return removed;
	}

	/**
	 * Loads the params while the entity is still attached, so they can be read after the DAO
	 * returns it.
	 */
	public void materialize() {
		if (lanDeviceParams != null)
			lanDeviceParams.size();
	}

	/**
	 * Makes the params ready to be written: a device never stored gets an empty list.
	 */
	public void dematerialize() {
		// Only a null list is replaced, so an existing list, loaded or not, is left untouched.
		if (lanDeviceParams == null)
			lanDeviceParams = new ArrayList<LanDeviceParamEntity>();
	}

	public String dump() {
		// Unlike toString, this lists most state fields, but it leaves out pass, username,
		// description and location.
		return "LanDeviceEntity [lanDeviceId=" + lanDeviceId + ", mac=" + mac + ", name=" + name + ", ipAddress=" + ipAddress
				+ ", port=" + port + ", version=" + version + ", model=" + model + ", addedDate=" + addedDate + ", modifiedDate="
				+ modifiedDate + ", validTo=" + validTo + ", configurationStatus=" + configurationStatus + ", upgradeStatus="
				+ upgradeStatus + ", reconfiguration=" + reconfiguration + ", deleted=" + deleted + ", deletedDate=" + deletedDate + "]";
	}

	public LanDevice toDTO(GatewayDeviceConnectionService gatewayDeviceConnection, DeviceDriverFactory driverFactory,
			boolean attachGatewayClient, boolean attachDeviceDesc, boolean attachLanDeviceParams,
			VideoStreamService videoStreamService, ProductManagementService productManagementService) {
		return toDTO(gatewayDeviceConnection, driverFactory, attachGatewayClient, attachDeviceDesc, attachLanDeviceParams,
				videoStreamService, productManagementService, null);
	}

	public LanDevice toDTO(GatewayDeviceConnectionService gatewayDeviceConnection, DeviceDriverFactory driverFactory,
			boolean attachGatewayClient, boolean attachDeviceDesc, boolean attachLanDeviceParams,
			VideoStreamService videoStreamService, ProductManagementService productManagementService, Integer userId) {
		LanDevice dto = new LanDevice();
		dto.setLanDeviceId(lanDeviceId);
		dto.setMac(mac);
		// The name depends on who is viewing; with userId null it is always the device's own name.
		dto.setName(getNameForUserId(userId));
		dto.setDescription(description);
		dto.setLocation(location);
		dto.setIpAddress(ipAddress);
		dto.setPort(port);
		dto.setUser(username);
		dto.setPass(pass);
		dto.setVersion(version);
		dto.setAddedDate(addedDate);
		dto.setValidTo(validTo);
		dto.setConfigurationStatus(configurationStatus);
		dto.setReconfiguration(reconfiguration);
		// The integer flag becomes a boolean through isDeleted, so null and 0 both export as
		// false.
		dto.setDeleted(isDeleted());
		// The product is attached whenever it is set, independent of the three flags.
		if (product != null)
			dto.setProduct(product.toDTO());
		if (attachGatewayClient && gatewayClient != null)
			dto.setGatewayClient(gatewayClient.toDTO(gatewayDeviceConnection, driverFactory, false, false));
		if (attachDeviceDesc && deviceDesc != null)
			dto.setDeviceDesc(deviceDesc.toDTO());
		// Without the flag, or with a null list, this method sets no params on the DTO. Each param
		// keeps its remote value.
		if (attachLanDeviceParams && lanDeviceParams != null) {
			List<LanDeviceParam> params = new ArrayList<LanDeviceParam>();
			for (LanDeviceParamEntity param : lanDeviceParams)
				params.add(new LanDeviceParam(param.getName(), param.getValue(), param.getRemoteValue()));
			dto.setLanDeviceParams(params);
		}
		// connCheckUrl is set only when a factory is given and it returns a driver for this
		// device; otherwise it stays unset.
		if (driverFactory != null) {
			GenericLanDevice driver = driverFactory.getDriver(this);
			if (driver != null)
				dto.setConnCheckUrl(driver.getConnCheckUrl());
		}
		return dto;
	}

	public static List<LanDevice> toDTOs(GatewayDeviceConnectionService gatewayDeviceConnection, DeviceDriverFactory driverFactory,
			List<LanDeviceEntity> lanDevices, boolean attachGatewayClient, boolean attachDeviceDesc, boolean attachLanDeviceParams,
			VideoStreamService videoStreamService, ProductManagementService productManagementService) {
		// Passes a null userId, so every device is shown under its own name.
		return toDTOs(gatewayDeviceConnection, driverFactory, lanDevices, attachGatewayClient, attachDeviceDesc, attachLanDeviceParams,
				videoStreamService, productManagementService, null);
	}

	public static List<LanDevice> toDTOs(GatewayDeviceConnectionService gatewayDeviceConnection, DeviceDriverFactory driverFactory,
			List<LanDeviceEntity> lanDevices, boolean attachGatewayClient, boolean attachDeviceDesc, boolean attachLanDeviceParams,
			VideoStreamService videoStreamService, ProductManagementService productManagementService, Integer userId) {
		List<LanDevice> dtos = new ArrayList<LanDevice>();
		// One toDTO call per entity, kept in input order, with the same flags and userId for all.
		for (LanDeviceEntity lanDevice : lanDevices) {
			dtos.add(lanDevice.toDTO(gatewayDeviceConnection, driverFactory, attachGatewayClient, attachDeviceDesc,
					attachLanDeviceParams, videoStreamService, productManagementService, userId));
		}
		return dtos;
	}


	@Override
	public String toString() {
		// Prints only the id, so logging never loads any association.
		return "LanDeviceEntity [lanDeviceId=" + lanDeviceId + "]";
	}
}
