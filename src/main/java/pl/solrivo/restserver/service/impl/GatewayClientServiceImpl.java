/*
 * Manages gateway client records and the connected devices behind them: activating a device by
 * code, verifying codes, listing, updating and soft-deleting records, and relaying HTTP requests,
 * scripts, log settings, reboots and upgrades to devices. Each record ties a device MAC to a user,
 * and several records may share one MAC, so device-level actions look up every record for a MAC
 * and apply to each. Whether a device is connected is asked of gatewayDeviceConnection by MAC.
 * User-facing methods first check the session or the ADMIN role through authUtils, while methods
 * that take a MAC or a device, such as status updates, logs, UPnP, forced reboot and upgrade, do
 * no session check. Blocked-device handling queries every configured communication server and then
 * disconnects the device from each one that holds it.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.model.BatchMessage;
import com.weldenor.gdserver.rest.model.BlockedDevice;
import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.model.LoggerConfigurationStatus;
import com.weldenor.gdserver.rest.model.UpnpForwardingState;
import com.weldenor.gdserver.rest.response.CommandResult;
import com.weldenor.gdserver.rest.response.DisconnectDeviceResponse;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.GetBlockedDevicesResponse;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;
import com.weldenor.gdserver.rest.response.Response;
import com.weldenor.gdserver.rest.response.UnblockDeviceResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.PathParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.containerserver.ConfigureGCLogsService;
import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.containerserver.ExecCmdService;
import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.HTTPClientService;
import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.hm.WebViewer.shared.model.ConfigureLoggerStatus;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.GcMacId;
import pl.solrivo.restserver.db.dao.DebuglogDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.GatewayClientSessionDAO;
import pl.solrivo.restserver.db.dao.GatewayClientVersionDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.DebuglogEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.GatewayClientSessionEntity;
import pl.solrivo.restserver.db.main.GatewayClientVersionEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.ActivateGcResponse;
import pl.solrivo.restserver.rest.response.GCStatusResponse;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.GetCommServerUrlResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.DomainService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.UnblockGatewayClientException;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.Utils;

@Service
public class GatewayClientServiceImpl implements GatewayClientService {

	/**
	 * Key under which the count of wrong activation codes is kept through
	 * authUtils.storeData/getStoredData; it drives the growing delay in activeteGatewaClient.
	 */
	private static final String UNSUCCESSFUL_ATTEMPT_COUNT = "unsuccessful_attempt_count";
	private static Logger log = Logger.getLogger(GatewayClientServiceImpl.class);

	private GatewayClientDAO gatewayClientDAO;

	private LanDeviceDAO lanDeviceDAO;

	private GatewayClientVersionDAO gatewayClientVersionDAO;

	private GatewayDeviceConnectionService gatewayDeviceConnection;

	private AuthenticationUtils authUtils;

	private EventlogService eventlogService;

	private ActivationCodeHandler activationCodeHandler;

	private DeviceDriverFactory deviceDriverFactory;

	private DebuglogDAO debuglogDAO;

	private ContainerserverServiceFactory containerserverServiceFactory;

	private SystemSupport systemSupport;

	private ParameterService parameterService;

	private Connector connector;

	private GatewayClientSessionDAO gatewayClientSessionDAO;

	private DomainService domainService;

	@Autowired
	@Required
	public void setGatewayClientDAO(GatewayClientDAO gatewayClientDAO) {
		this.gatewayClientDAO = gatewayClientDAO;
	}

	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}

	@Autowired
	@Required
	public void setGatewayClientVersionDAO(GatewayClientVersionDAO gatewayClientVersionDAO) {
		this.gatewayClientVersionDAO = gatewayClientVersionDAO;
	}

	@Autowired
	@Required
	public void setGatewayDeviceConnection(GatewayDeviceConnectionService gatewayDeviceConnection) {
		this.gatewayDeviceConnection = gatewayDeviceConnection;
	}

	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Autowired
	@Required
	public void setEventlogService(EventlogService eventlogService) {
		this.eventlogService = eventlogService;
	}

	@Autowired
	@Required
	public void setActivationCodeHandler(ActivationCodeHandler activationCodeHandler) {
		this.activationCodeHandler = activationCodeHandler;
	}

	@Autowired
	@Required
	public void setDeviceDriverFactory(DeviceDriverFactory deviceDriverFactory) {
		this.deviceDriverFactory = deviceDriverFactory;
	}

	@Autowired
	@Required
	public void setDebuglogDAO(DebuglogDAO debuglogDAO) {
		this.debuglogDAO = debuglogDAO;
	}

	@Autowired
	@Required
	public void setContainerserverServiceFactory(ContainerserverServiceFactory containerserverServiceFactory) {
		this.containerserverServiceFactory = containerserverServiceFactory;
	}

	@Autowired
	@Required
	public void setSystemSupport(SystemSupport systemSupport) {
		this.systemSupport = systemSupport;
	}

	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Autowired
	@Required
	public void setConnector(Connector connector) {
		this.connector = connector;
	}

	@Autowired
	@Required
	public void setGatewayClientSessionDAO(GatewayClientSessionDAO gatewayClientSessionDAO) {
		this.gatewayClientSessionDAO = gatewayClientSessionDAO;
	}

	@Autowired
	@Required
	public void setDomainService(DomainService domainService) {
		this.domainService = domainService;
	}

	@Override
	public List<GatewayClient> getGatewayClients() throws InvalidSessionException {
		log.trace("start getGatewayClients()");

		// Throws InvalidSessionException before any lookup when there is no logged-in user, so the
		// user id read below is always present.
		authUtils.ensureLoggedIn();

		// Only the current user's records come back, filtered by the DAO query named for "correct
		// devices"; the two false flags are passed unchanged to the DTO conversion.
		List<GatewayClientEntity> gatewayClients = gatewayClientDAO.findGatewayClientsWithCorrectDevicesByUserId(authUtils.getCurrentUserId());

		return GatewayClientEntity.toDTOs(gatewayClients, gatewayDeviceConnection, deviceDriverFactory, false, false);
	}

	@Override
	public List<GatewayClient> getAllGatewayClients(UserEntity user) {
		log.trace("start getGatewayClients(user=" + user + ")");

		// Takes the user as an argument and does no session check, so callers decide whose clients
		// are listed; the false flag is forwarded to the DAO lookup as given.
		List<GatewayClientEntity> gatewayClients = gatewayClientDAO.findGatewayClients(user.getId(), false);

		return GatewayClientEntity.toDTOs(gatewayClients, gatewayDeviceConnection, deviceDriverFactory, false, false);
	}

	@Override
	@Transactional
	public ActivateGcResponse activeteGatewaClient(String code) throws InvalidSessionException {
		log.trace("start activeteGatewaClient(code=" + code + ")");

		authUtils.ensureLoggedIn();

		// The handler turns the user's code into a device MAC; null means the code was not
		// accepted, which is the only path that touches the wrong-attempt counter.
		String mac = activationCodeHandler.getMacAddress(authUtils.getCurrentUser(), code);

		// check code
		if (mac == null) {
			log.debug("Incorrect code");
			// block for an unsuccessful attempts
			delay(getUnsuccessfulAttemptCount() * 2);
			increaseUnsuccessfulAttemptCount();

			eventlogService.registerEventlog(GCEventType.ACTIVATE, null, null, ActivateGcResponse.ActivateStatus.INCORRECTCODE.name(), null);
			return new ActivateGcResponse(ActivateGcResponse.ActivateStatus.INCORRECTCODE);
		}

		// check if not is already activated
		List<GatewayClientEntity> gatewayClients = gatewayClientDAO.findGatewayClientsByMacAddress(mac);
		// Placeholder only; every branch below sets its own status before returning.
		ActivateGcResponse.ActivateStatus status = ActivateGcResponse.ActivateStatus.ERROR;
		// With multi-registration switched off, a MAC that already has records cannot be activated
		// again; with it switched on, this block is skipped and a further record is created for
		// the same MAC.
		if (!gatewayClients.isEmpty() && !isMultiRegistrationEnabled()) {
			eventlogService.registerEventlog(GCEventType.ACTIVATE, mac, null, ActivateGcResponse.ActivateStatus.ALREADYACTIVATED.name(), null);

			// Tells apart the caller's own earlier activation, which is returned as
			// ALREADYACTIVATED with its DTO, from a device owned by another account.
			GatewayClientEntity userClient = getClientBelongsToUser(gatewayClients, authUtils.getCurrentUser());
			if (userClient == null) {
				return new ActivateGcResponse(ActivateGcResponse.ActivateStatus.ANOTHERACCOUNTASSIGNED);
			} else {
				return new ActivateGcResponse(ActivateGcResponse.ActivateStatus.ALREADYACTIVATED,
						userClient.toDTO(gatewayDeviceConnection, deviceDriverFactory, false, false));
			}
		}

		// check if device is connected
		GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(mac);
		if (gatewayDevice != null) {
			// register gateway client
			GatewayClientEntity gatewayClient = new GatewayClientEntity();
			gatewayClient.setSerialNumber(gatewayDevice.getSerialNumber());
			gatewayClient.setMac(mac);
			// The new record is named after its MAC until a user renames it; deleted = 0 marks it
			// active.
			gatewayClient.setName(mac);
			gatewayClient.setDeleted(0);
			gatewayClient.setActivationDate(new Date());
			gatewayClient.setUser(authUtils.getCurrentUser());
			gatewayClient.setDeviceType(gatewayDevice.getDeviceType());

			gatewayClient = gatewayClientDAO.saveGatewayClient(gatewayClient);

			if (gatewayClient == null) {
				status = ActivateGcResponse.ActivateStatus.ERROR;
				eventlogService.registerEventlog(GCEventType.ACTIVATE, gatewayDevice.getMac(), gatewayDevice.getPublicIpAddress(),
						status.name(), "Gateway client was not stored in database");
			} else {
				status = ActivateGcResponse.ActivateStatus.SUCCESS;
				eventlogService.registerEventlog(GCEventType.ACTIVATE, gatewayDevice.getMac(), gatewayDevice.getPublicIpAddress(),
						status.name(), null);
				// Only after a successful save is the connector told the MAC is registered; a
				// failed save returns ERROR with no DTO and leaves the connector untouched.
				connector.setRegistered(gatewayClient.getMac(), true);
			}
			return new ActivateGcResponse(status, gatewayClient == null ? null : gatewayClient.toDTO(gatewayDeviceConnection, deviceDriverFactory, false,
					false));

		} else {
			status = ActivateGcResponse.ActivateStatus.NOTCONNECTED;
			eventlogService.registerEventlog(GCEventType.ACTIVATE, mac, null, status.name(), null);
			return new ActivateGcResponse(status);
		}
	}

	/**
	 * Reads the REGISTRATION_DEVICE_TO_MANY_ACCOUNTS parameter on every call, so a change takes
	 * effect without a restart.
	 */
	private boolean isMultiRegistrationEnabled() {
		return parameterService.getBoolParameterValue(ParameterService.ParameterCode.REGISTRATION_DEVICE_TO_MANY_ACCOUNTS);
	}

	/**
	 * Returns the first record whose owner id equals the given user's id, or null when none does;
	 * comparison uses equals on the Integer ids.
	 */
	private GatewayClientEntity getClientBelongsToUser(List<GatewayClientEntity> clients, UserEntity user) {
		for (GatewayClientEntity client : clients) {
			if (client.getUser().getId().equals(user.getId())) {
				return client;
			}
		}
		return null;
	}

	/**
	 * A missing stored value counts as zero attempts, so the first wrong code waits 0 seconds.
	 */
	private Integer getUnsuccessfulAttemptCount() {
		Integer attemptCount = (Integer) authUtils.getStoredData(UNSUCCESSFUL_ATTEMPT_COUNT);
		return attemptCount == null ? 0 : attemptCount;
	}

	private void increaseUnsuccessfulAttemptCount() {
		// Read-modify-write of the stored count; two concurrent wrong attempts can read the same
		// value.
		authUtils.storeData(UNSUCCESSFUL_ATTEMPT_COUNT, getUnsuccessfulAttemptCount() + 1);
	}

	/**
	 * Blocks the calling thread for the given number of seconds; time * 1000 is int arithmetic in
	 * milliseconds, and 0 returns almost at once.
	 */
	private void delay(int time) {
		log.trace("start delay(time=" + time + ")");
		try {
			Thread.sleep(time * 1000);
		} catch (InterruptedException e) {
			// there still will not be passed delay time
		}
		log.trace("exit from delay");
	}

	@Override
	public boolean detectDeviceClient(String serialNumber) throws InvalidSessionException {
		log.trace("start detectDeviceClient(" + serialNumber + ")");

		// check if device is connected
		return gatewayDeviceConnection != null && gatewayDeviceConnection.findById(serialNumber) != null;
	}

	@Override
	@Transactional
	public RemoveResponse removeGatewayClient(@PathParam("gc_id") Integer gatewayClientId) throws InvalidSessionException {

		authUtils.ensureLoggedIn();

		// The lookup is limited to the current user's records, so removing someone else's id
		// returns FAILED; the true flag is passed to the DAO lookup as given, and the record's LAN
		// devices are then walked below.
		GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientByIdAndUserId(gatewayClientId, authUtils.getCurrentUserId(), true);
		if (gatewayClient == null) {
			return new RemoveResponse(RemoveResponse.RemoveStatus.FAILED);
		}

		// mark as deleted for all lan device corresponding with gateway client
		for (LanDeviceEntity device : gatewayClient.getLanDevices()) {
			// Soft delete: each LAN device gets the highest deleted value already used for its MAC
			// plus one, e.g. a maximum of 2 gives 3, so every new deletion for a MAC gets a value
			// above all earlier ones and 0 keeps meaning active.
			Integer maxDeleted = lanDeviceDAO.getMaxDeletedByMac(device.getMac());
			device.setDeleted(++maxDeleted);
		}

		// mark as deleted gateway client
		Integer maxDeleted = gatewayClientDAO.getMaxDeletedByMac(gatewayClient.getMac());
		gatewayClient.setDeleted(++maxDeleted);

		GatewayClientEntity updatedGatewayClient = gatewayClientDAO.updateGatewayClient(gatewayClient);

		if (updatedGatewayClient != null) {
			// The connector is told the MAC is unregistered only when the lookup by MAC returns no
			// records after this update.
			List<GatewayClientEntity> clients = gatewayClientDAO.findGatewayClientsByMacAddress(gatewayClient.getMac());
			if (clients.isEmpty()) {
				connector.setRegistered(gatewayClient.getMac(), false);
			}
			return new RemoveResponse(RemoveResponse.RemoveStatus.OK);
		} else {
			return new RemoveResponse(RemoveResponse.RemoveStatus.ERROR);
		}
	}

	@Override
	@Transactional(readOnly = false)
	public GCStatusResponse getGatewayClientStatus(@PathParam("gc_id") int gatewayClientId) throws InvalidSessionException {
		log.trace("start getGatewayClientStatus(" + gatewayClientId + ")");

		authUtils.ensureLoggedIn();

		// Passes false for the LAN-device fetch flag because only status is needed; null comes
		// back both for an unknown id and for an id the user may not see, and both give INVALIDID.
		GatewayClientEntity gatewayClient = getGatewayClientByIdWithAccessVerification(gatewayClientId, false);
		if (gatewayClient == null) {
			return new GCStatusResponse(GCStatusResponse.GCStatus.INVALIDID);
		} else {
			// The DTO is built with no device driver factory, unlike the list methods.
			GatewayClient dto = gatewayClient.toDTO(gatewayDeviceConnection, null, false, false);
			// Connection is checked live by MAC, so a stored record can come back as NOTCONNECTED
			// with its DTO.
			if (detectDeviceClient(gatewayClient.getMac())) {
				return new GCStatusResponse(GCStatusResponse.GCStatus.OK, dto);
			} else {
				return new GCStatusResponse(GCStatusResponse.GCStatus.NOTCONNECTED, dto);
			}
		}
	}

	/**
	 * Access rule: the record is returned when the current user owns it, otherwise only when the
	 * DAO finds it shared with that user; null in every other case.
	 */
	private GatewayClientEntity getGatewayClientByIdWithAccessVerification(Integer gatewayClientId, boolean fetchLanDevices)
			throws InvalidSessionException {
		log.debug("start getGatewayClientByIdWithAccessVerification(gatewayClientId=" + gatewayClientId + ")");

		authUtils.ensureLoggedIn();

		Integer currentUserId = authUtils.getCurrentUserId();
		GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientById(gatewayClientId, fetchLanDevices);
		if (gatewayClient == null) {
			log.debug("exit getGatewayClientByIdWithAccessVerification(gatewayClientId=" + gatewayClientId
					+ ") - not found gatewayClient, returning null");
			return null;
		}

		// check if given user ID is the same as current user ID
		if (currentUserId.equals(gatewayClient.getUser().getId())) {
			log.debug("exit getGatewayClientByIdWithAccessVerification(gatewayClientId=" + gatewayClientId
					+ ") - gatewayClient belongs to current user - returning gatewayClient=" + gatewayClient.toString());
			return gatewayClient;
		}

		// check if user has access to given gateway ID
		gatewayClient = gatewayClientDAO.findGatewayClientByIdSharedWithUserId(gatewayClientId, currentUserId);
		log.debug("exit getGatewayClientByIdWithAccessVerification(gatewayClientId=" + gatewayClientId + ") - gatewayClient found = "
				+ (gatewayClient != null ? gatewayClient.toString() : null));
		return gatewayClient;
	}

	@Override
	public Integer getGCCount() throws InvalidSessionException {
		log.trace("start getGCCount()");

		authUtils.ensureLoggedIn();

		// The DAO returns a wider number type that is narrowed to int here.
		return gatewayClientDAO.countGatewayClientsForUserId(authUtils.getCurrentUserId()).intValue();
	}

	@Override
	@Transactional
	public SaveResponse updateGatewayClient(GatewayClient gatewayClient) throws InvalidSessionException {
		log.trace("start updateGatewayClient(gatewayClient=" + gatewayClient + ")");

		// Admin-only: unlike the user methods, the record is loaded by id with no owner check.
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		if (gatewayClient == null) {
			return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
		}

		GatewayClientEntity gatewayClientEntity = gatewayClientDAO.findGatewayClientById(gatewayClient.getGatewayClientId(), false);
		if (gatewayClientEntity == null) {
			return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
		}

		// check if the gatewayClientEntity is modified
		if (isGatewayClientModified(gatewayClient, gatewayClientEntity)) {
			gatewayClientEntity.setModificationDate(new Date());
		}

		gatewayClientEntity.setMac(gatewayClient.getMac());
		gatewayClientEntity.setName(gatewayClient.getName());
		gatewayClientEntity.setSerialNumber(gatewayClient.getSerialNumber());

		// if is marked as deleted
		if (gatewayClient.getDeleted() && !gatewayClientEntity.isDeleted()) {
			// set deletedCount - increase the max deletedCount for gateway clients with the same mac
			Integer maxDeleted = gatewayClientDAO.getMaxDeletedByMac(gatewayClient.getMac());
			gatewayClientEntity.setDeleted(++maxDeleted);
		} else if (!gatewayClient.getDeleted() && gatewayClientEntity.isDeleted()) {
			// if is marked as non-deleted
			gatewayClientEntity.setDeleted(0);
			gatewayClientEntity.setActivationDate(new Date());
		}

		GatewayClientEntity updatedGatewayClient = gatewayClientDAO.updateGatewayClient(gatewayClientEntity);

		return updatedGatewayClient == null ? new SaveResponse(SaveResponse.SaveStatus.NOTSAVED) : new SaveResponse(SaveResponse.SaveStatus.SAVED);
	}

	/**
	 * Reports a change when any of the four DTO fields differs from the entity; the entity's
	 * integer deleted value counts as true for anything but 0, so 3 and true compare as equal.
	 */
	private boolean isGatewayClientModified(GatewayClient dto, GatewayClientEntity gc) {
		if (dto == null || gc == null)
			return false;
		if (!dto.getName().equals(gc.getName()))
			return true;
		if (!dto.getMac().equals(gc.getMac()))
			return true;
		if (!dto.getSerialNumber().equals(gc.getSerialNumber()))
			return true;
		if (!dto.getDeleted().equals(gc.getDeleted() != 0))
			return true;

		return false;
	}

	@Override
	public GatewayClient getGatewayClientBasicInfo(String macAddress) throws InvalidSessionException {
		log.trace("start getGatewayClientBasicInfo(macAddress=" + macAddress + ")");

		// Admin-only view built purely from the live connection; nothing is read from the
		// database.
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		if (Utils.isBlank(macAddress)) {
			return null;
		}

		GatewayClient gatewayClient = new GatewayClient();

		GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(macAddress);
		// A disconnected device gets only the DISCONNECTED status; MAC, connection date and public
		// IP are filled only when it is connected.
		if (gatewayDevice == null) {
			gatewayClient.setStatus(GatewayClient.GatewayClientStatus.DISCONNECTED);
		} else {
			gatewayClient.setStatus(GatewayClient.GatewayClientStatus.CONNECTED);
			gatewayClient.setConnectedDate(gatewayDevice.getConnectedDate());
			gatewayClient.setPublicIpAddress(gatewayDevice.getPublicIpAddress());
			gatewayClient.setMac(gatewayDevice.getMac());
		}

		return gatewayClient;
	}

	@Override
	public GatewayClient getGatewayClient(Integer gatewayClientId) throws InvalidSessionException {
		log.trace("start getGatewayClient(getGatewayClient=" + gatewayClientId + ")");

		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		if (gatewayClientId == null) {
			return null;
		}

		// Passes false for the LAN-device fetch flag; an unknown id gives null rather than an
		// error.
		GatewayClientEntity foundGatewayClient = gatewayClientDAO.findGatewayClientById(gatewayClientId, false);
		if (foundGatewayClient == null) {
			return null;
		}

		return foundGatewayClient.toDTO(gatewayDeviceConnection, deviceDriverFactory, false, false);
	}

	@Override
	public GatewayClientResponse send(String macAddress, String url) throws InvalidSessionException {
		log.trace("start send(macAddress=" + macAddress + ", url=" + url + ")");

		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		// Both preconditions are checked before any network call: a blank MAC and a disconnected
		// device each give their own failure status.
		if (Utils.isBlank(macAddress)) {
			return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_INVALIDMACADDRESS);
		}

		GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(macAddress);
		if (gatewayDevice == null) {
			return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_GCDISCONNECTED);
		}

		HTTPClientService httpClientService = getHttpClientService();
		try {
			// new URL throws MalformedURLException for a bad url string, which is turned into
			// FAILED_MALFORMEDURL below; the request goes through the TCP-proxy client.
			HTTPClientServiceResult response = httpClientService.get(macAddress, new URL(url));

			GatewayClientResponse gatewayClientResponse = new GatewayClientResponse();
			gatewayClientResponse.status = translateResponseStatus(response.getResult());
			// The body is copied only for an OK result; every other result leaves it empty and is
			// mapped through translateResponseStatus.
			if (response.getResult() == HTTPClientServiceResult.Result.OK) {
				gatewayClientResponse.body = response.getBodyAsText();
			}
			return gatewayClientResponse;

		} catch (MalformedURLException e) {
			log.warn("Error occured sending data via gateway client: " + e.getMessage());
			return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_MALFORMEDURL);
		}
	}

	@Override
	public GatewayClientResponse sendPost(String macAddress, String url, String body) throws InvalidSessionException {
		log.trace("start sendPost(macAddress=" + macAddress + ", url=" + url + ", body=" + body + ")");

		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		if (Utils.isBlank(macAddress)) {
			return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_INVALIDMACADDRESS);
		}

		GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(macAddress);
		if (gatewayDevice == null) {
			return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_GCDISCONNECTED);
		}

		HTTPClientService httpClientService = getHttpClientService();
		try {
			// Same flow as send but as a POST with no extra headers argument; the body string is
			// turned into bytes with the platform default charset.
			HTTPClientServiceResult response = httpClientService.post(macAddress, new URL(url), null, body.getBytes());

			GatewayClientResponse gatewayClientResponse = new GatewayClientResponse();
			gatewayClientResponse.status = translateResponseStatus(response.getResult());
			if (response.getResult() == HTTPClientServiceResult.Result.OK) {
				gatewayClientResponse.body = response.getBodyAsText();
			}
			return gatewayClientResponse;

		} catch (MalformedURLException e) {
			log.warn("Error occured sending data via gateway client: " + e.getMessage());
			return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_MALFORMEDURL);
		}
	}

	@Override
	public GatewayClientResponse restart(String macAddress) throws InvalidSessionException {
		log.trace("start restart(macAddress=" + macAddress + ")");

		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		// restart shares its path with forceUpgrade: both end in the same
		// gatewayDeviceConnection.forceUpgrade call.
		return doForceUpgrade(macAddress);
	}

	public GatewayClientResponse forceUpgrade(String macAddress) throws InvalidSessionException {
		log.trace("start forceUpgrade(macAddress=" + macAddress + ")");
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		return doForceUpgrade(macAddress);
	}

	/**
	 * Does no role check itself, so it serves both the admin entry points above and
	 * forceUpgradeIfRequired; OK means the request was handed to the connection, not that the
	 * device finished upgrading.
	 */
	private GatewayClientResponse doForceUpgrade(String macAddress) {
		if (Utils.isBlank(macAddress)) {
			return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_INVALIDMACADDRESS);
		}

		GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(macAddress);
		if (gatewayDevice == null) {
			return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_GCDISCONNECTED);
		}

		gatewayDeviceConnection.forceUpgrade(macAddress);
		return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.OK);
	}

	/**
	 * Maps the HTTP client's result onto the response status: null and ERROR give ERROR, OK gives
	 * OK, and both NOANSWER and NOACCESS give FAILED_NOANSWER.
	 */
	private GatewayClientResponse.GatewayClientResponseStatus translateResponseStatus(HTTPClientServiceResult.Result result) {
		if (result == null) {
			return GatewayClientResponse.GatewayClientResponseStatus.ERROR;
		}

		switch (result) {
		case OK:
			return GatewayClientResponse.GatewayClientResponseStatus.OK;
		case NOANSWER:
			return GatewayClientResponse.GatewayClientResponseStatus.FAILED_NOANSWER;
		case NOACCESS:
			return GatewayClientResponse.GatewayClientResponseStatus.FAILED_NOANSWER;
		case ERROR:
		default:
			return GatewayClientResponse.GatewayClientResponseStatus.ERROR;
		}
	}

	@Override
	@Transactional(readOnly = true)
	public VerifyGcResponse verifyGatewayClient(String activationCode, boolean forceGCCheck, UserEntity user) {
		log.trace("start verifyGatewayClient(activationCode=" + activationCode + ",forceGCCheck=" + forceGCCheck + ", user=" + user + ")");

		// Fallback credentials, replaced below by those of the latest LAN device for the MAC when
		// one exists.
		String username = "root";
		String password = "";

		String macAddress = activationCodeHandler.getMacAddress(user, activationCode);
		if (macAddress == null) {
			return new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.FAILED_CODEINCORRECT, username, password);
		}

		// check if not is already activated
		List<GatewayClientEntity> gatewayClients = gatewayClientDAO.findGatewayClientsByMacAddress(macAddress);
		// Fails only when the MAC is taken, multi-registration is off and none of its records
		// belongs to this user; a device the user already owns passes.
		if (!gatewayClients.isEmpty() && !isMultiRegistrationEnabled() && getClientBelongsToUser(gatewayClients, user) == null) {
			return new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.FAILED_ANOTHERACCOUNTASSIGNED, username, password);
		}

		log.trace("retrived mac address: " + macAddress);

		// get lan device
		LanDeviceEntity latestDevice = lanDeviceDAO.getLatestLanDeviceByMac(macAddress);
		if (latestDevice != null) {
			username = latestDevice.getUsername();
			password = latestDevice.getPass();
		}

		// Connection is checked only on request; when it is off, a disconnected device still gives
		// SUCCESS.
		if (forceGCCheck) {
			GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(macAddress);
			if (gatewayDevice == null) {
				// A code that is itself a MAC address gives FAILED_NOTCONNECTED_TRYINSTALL instead
				// of FAILED_NOTCONNECTED.
				boolean activationCodeAsMac = activationCodeHandler.isMacAddress(activationCode);
				return new VerifyGcResponse(activationCodeAsMac ? VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED_TRYINSTALL
						: VerifyGcResponse.VerifyGcStatus.FAILED_NOTCONNECTED, username, password);
			}
		}

		return new VerifyGcResponse(VerifyGcResponse.VerifyGcStatus.SUCCESS, username, password);
	}

	@Override
	@Transactional(readOnly = true)
	public VerifyGcResponse verifyGatewayClient(String activationCode) throws InvalidSessionException {
		authUtils.ensureLoggedIn();

		// Session variant: skips the connection check and verifies for the logged-in user.
		return verifyGatewayClient(activationCode, false, authUtils.getCurrentUser());
	}

	@Override
	public String getGatewayClientMACById(Integer gatewayClienId) throws InvalidSessionException {
		log.trace("start getGatewayClientById(gatewayClienId=" + gatewayClienId + ")");

		// No session or role check; a null id or an unknown id both give null.
		if (gatewayClienId == null) {
			return null;
		}

		GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientById(gatewayClienId, false);
		return gatewayClient != null ? gatewayClient.getMac() : null;
	}

	@Override
	public GatewayClientResponse runScript(String macAddress, String scriptName) throws InvalidSessionException {
		log.trace("start runScript(macAddress=" + macAddress + ", scriptName=" + scriptName + ")");

		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		if (Utils.isBlank(macAddress)) {
			return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_INVALIDMACADDRESS);
		}

		GatewayDevice gatewayDevice = gatewayDeviceConnection.findById(macAddress);
		if (gatewayDevice == null) {
			return new GatewayClientResponse(GatewayClientResponse.GatewayClientResponseStatus.FAILED_GCDISCONNECTED);
		}

		// The script name is passed to the exec service as the command text for the device.
		ExecCmdService execCmdService = containerserverServiceFactory.getExecCmdService();
		CommandResult cmdResult = execCmdService.executeCommand(macAddress, scriptName);

		// prepare response
		GatewayClientResponse response = new GatewayClientResponse();
		if (cmdResult == null) {
			response.status = GatewayClientResponse.GatewayClientResponseStatus.ERROR;
			return response;
		}
		// OK only means a result came back; the script's own exit status is in statusCode and its
		// output in body, so a non-zero statusCode still has status OK.
		response.status = GatewayClientResponse.GatewayClientResponseStatus.OK;
		response.statusCode = cmdResult.getStatusCode();
		response.body = cmdResult.getOutput();
		return response;
	}

	@Override
	@Transactional
	public void processLogs(String mac, List<Debuglog> debuglogs) {
		// Called with a MAC and the device's log batch; there is no session check.
		log.trace("start receivedLogs(mac=" + mac + ", logs=" + Utils.getSize(debuglogs));

		if (Utils.isBlank(mac)) {
			log.debug("Received mac address is null or empty.");
			return;
		}
		if (debuglogs == null || debuglogs.isEmpty()) {
			log.debug("Received log from gatewayclient with mac address '" + mac + "' is null or is empty.");
			return;
		}
		List<GatewayClientEntity> gatewayClients = gatewayClientDAO.findGatewayClientsByMacAddress(mac);
		// Every record sharing the MAC gets its own copy of each log line: 2 records and 3 lines
		// give 6 saved rows, each tagged with that record's owner.
		for (GatewayClientEntity gatewayClient : gatewayClients) {
			for (Debuglog debuglog : debuglogs) {
				DebuglogEntity debuglogEntity = createEntity(gatewayClient, debuglog);
				// Each row is saved through its own DAO transaction call; a failed save is only
				// logged and the loop goes on with the rest.
				DebuglogEntity result = debuglogDAO.createDebuglogWithTransaction(debuglogEntity);
				if (result == null) {
					log.warn("Debuglog " + debuglogEntity + " was not saved.");
				}
			}
		}
	}

	private DebuglogEntity createEntity(GatewayClientEntity gatewayClient, Debuglog debuglog) {
		DebuglogEntity entity = new DebuglogEntity();
		entity.setLoggerName(debuglog.getLoggerName());
		// An unknown level number is stored as a null level rather than rejecting the line.
		LogLevel logLevel = parseLogLevel(debuglog.getLogLevel());
		entity.setLogLevel(logLevel == null ? null : logLevel.name());
		entity.setNdc(debuglog.getNdc());
		entity.setMessage(debuglog.getMessage());
		entity.setThread(debuglog.getThread());
		// The timestamp is rebuilt from whole seconds plus microseconds.
		entity.setTimestamp(Utils.buildDate(debuglog.getTimestampSec(), debuglog.getTimestampUSec()));
		entity.setFile(debuglog.getFile());
		entity.setLine(debuglog.getLine());
		entity.setMac(gatewayClient.getMac());
		// Assumes every record has an owning user.
		entity.setUsername(gatewayClient.getUser().getUsername());
		return entity;
	}

	/**
	 * Names for the levels parseLogLevel accepts, in the order of their numeric codes 0 to 1000.
	 */
	private enum LogLevel {
		FATAL, ALERT, CRIT, ERROR, WARN, NOTICE, INFO, DEBUG, TRACE, NOTSET, UNKNOWN
	}

	/**
	 * Only exact multiples of 100 from 0 to 1000 are known: 400 gives WARN, while 450 logs a
	 * warning and returns null, as does any other value.
	 */
	private LogLevel parseLogLevel(Integer value) {
		if (value == null) {
			return null;
		}

		switch (value) {
		case 0:
			return LogLevel.FATAL;
		case 100:
			return LogLevel.ALERT;
		case 200:
			return LogLevel.CRIT;
		case 300:
			return LogLevel.ERROR;
		case 400:
			return LogLevel.WARN;
		case 500:
			return LogLevel.NOTICE;
		case 600:
			return LogLevel.INFO;
		case 700:
			return LogLevel.DEBUG;
		case 800:
			return LogLevel.TRACE;
		case 900:
			return LogLevel.NOTSET;
		case 1000:
			return LogLevel.UNKNOWN;
		default:
			log.warn("Unknown log level: " + value + ".");
			return null;
		}
	}

	@Override
	@Transactional
	public ConfigureLoggerStatus configureLogs(Integer gcId, String logsConfiguration) throws InvalidSessionException {
		log.debug("configureLogs(gcId=" + gcId + ", logsConfiguration=" + logsConfiguration + ")");

		// Admin-only; the DAO method is passed just the id.
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		if (gcId == null) {
			return ConfigureLoggerStatus.FAILED_INVALIDID;
		}

		GatewayClientEntity gatewayClient = gatewayClientDAO.findNotDeletedGatewayClientByIdAndUserId(gcId);
		if (gatewayClient == null) {
			return ConfigureLoggerStatus.FAILED_GCNOTFOUND;
		}

		// A disconnected device fails early, before the configuration service is called.
		if (!isGatewayClientConnected(gatewayClient.getMac())) {
			return ConfigureLoggerStatus.FAILED_GCNOTCONNECTED;
		}

		ConfigureGCLogsService configureGCLogsService = containerserverServiceFactory.getConfigureGCLogsService();
		LoggerConfigurationStatus status = configureGCLogsService.configureLogs(gatewayClient.getMac(), logsConfiguration);
		log.debug("status: " + status);
		if (status == null) {
			return ConfigureLoggerStatus.ERROR;
		}

		// The new configuration is stored on the record only after the device reports SUCCESS, so
		// a failed attempt keeps the previous stored value.
		if (status == LoggerConfigurationStatus.SUCCESS) {
			gatewayClient.setLogConf(logsConfiguration);
			gatewayClientDAO.updateGatewayClient(gatewayClient);
			return ConfigureLoggerStatus.SUCCESS;
		}

		if (status == LoggerConfigurationStatus.FAILED_NOANSWER) {
			return ConfigureLoggerStatus.FAILED_NOANSWER;
		}

		// Any other status from the device becomes ERROR.
		return ConfigureLoggerStatus.ERROR;
	}

	@Override
	public Boolean isGatewayClientConnected(String mac) {
		// Maps the live lookup to Boolean constants, never null.
		return gatewayDeviceConnection.findById(mac) == null ? Boolean.FALSE : Boolean.TRUE;
	}

	@Override
	public Map<String, Integer> getGCSummary() throws InvalidSessionException {
		log.debug("start getGCSummary()");

		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		// Admin-only pass-through of the DAO's per-version counts; the map is returned as the DAO
		// builds it, null included.
		Map<String, Integer> summary = gatewayClientDAO.countGatewayClientsForEachVersion();

		log.debug("end getGCSummary(): " + (summary == null ? "null" : summary.toString()));
		return summary;
	}

	@Override
	public List<GcMacId> getGatewayClientsByVerion(String version) throws InvalidSessionException {
		log.debug("start getGatewayClientsByVerion(version=" + version + ")");

		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		// The version string is handed to the DAO unparsed, unlike updateGatewayClients.
		List<GcMacId> gcs = gatewayClientDAO.getGatewayClientsForVersion(version);

		log.debug("end getGatewayClientsByVerion(): " + (gcs == null ? "null" : gcs.toString()));
		return gcs;
	}

	@Override
	public Integer updateGatewayClients(String version, Integer count) throws InvalidSessionException {
		log.debug("start updateGatewayClients(version=" + version + ", count=" + count + ")");

		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		// Expects the "version(build)" form that parseVersion reads, e.g. "2.1 (57)"; anything it
		// cannot read returns null to the caller instead of a count.
		Version ver = parseVersion(version);
		if (ver == null) {
			log.warn("Unexpected version form: " + version + ".");
			return null;
		}

		// count is passed to the DAO as given, together with the parsed version and build number.
		List<GatewayClientEntity> clients = gatewayClientDAO.getGatewayClients(ver.version, ver.buildNo, count);

		int updatedClientsCount = 0;
		for (GatewayClientEntity client : clients) {
			log.info("Updating gateway client with gatewayClientId=" + client.getGatewayClientId() + ".");
			// Upgrades are requested one by one; the result counts only OK answers, so a device
			// that is no longer connected is skipped without stopping the loop.
			GatewayClientResponse resetResponse = forceUpgrade(client.getMac());
			if (resetResponse.status == GatewayClientResponse.GatewayClientResponseStatus.OK) {
				updatedClientsCount++;
			}
		}

		return updatedClientsCount;
	}

	@Override
	@Transactional
	public void updateSerialNumber(String mac, String serialNumber) {
		// No session check; each record for the MAC gets the new serial number when it differs,
		// and no DAO update call is made here.
		List<GatewayClientEntity> gatewayClientEntities = gatewayClientDAO.findGatewayClientsByMacAddress(mac);

		for (GatewayClientEntity gatewayClientEntity : gatewayClientEntities) {
			if (!gatewayClientEntity.getSerialNumber().equals(serialNumber)) {
				gatewayClientEntity.setSerialNumber(serialNumber);
			}
		}

	}

	@Override
	public GatewayClientResponse upgradeGatewayClient(String mac) throws InvalidSessionException {
		log.debug("start upgradeGatewayClient(mac=" + mac + ")");

		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

		// The role is checked here and again inside forceUpgrade.
		GatewayClientResponse response = forceUpgrade(mac);

		log.debug("exit upgradeGatewayClient(mac=" + mac + ") response = " + response.toString());

		return response;
	}

	/**
	 * Parsed form of a version string; either field is null when the text held the literal "null".
	 */
	private class Version {
		private String version;
		private Integer buildNo;
	}

	private Version parseVersion(String version) {
		if (version == null || version.trim().isEmpty()) {
			return null;
		}

		// Only the first "(" and the first ")" are used; a string missing either returns null.
		int openParenthesisPos = version.indexOf("(");
		int closeParenthesisPos = version.indexOf(")");

		if (openParenthesisPos == -1 || closeParenthesisPos == -1) {
			return null;
		}

		Version ver = new Version();

		// Text before "(" is trimmed and becomes the version: "2.1 (57)" gives "2.1" and 57, and
		// "null(null)" gives two nulls.
		String rawVersion = version.substring(0, openParenthesisPos).trim();
		ver.version = rawVersion.equals("null") ? null : rawVersion;

		String rawBuildNo = version.substring(openParenthesisPos + 1, closeParenthesisPos);
		// The build number is not trimmed, so "( 57 )" or a non-numeric build makes
		// Integer.parseInt throw NumberFormatException to the caller.
		ver.buildNo = rawBuildNo.equals("null") ? null : Integer.parseInt(rawBuildNo);

		return ver;
	}

	@Override
	public boolean forceRebootIfRequired(GatewayDevice device) {
		if (device == null) {
			return false;
		}
		String mac = device.getMac();
		log.debug("start forceRebootIfRequired(mac=" + mac + ")");

		// Reboot is driven by the forceReboot flag that forceUpgradeIfRequired sets on the records
		// for this MAC.
		List<GatewayClientEntity> gcs = gatewayClientDAO.findGatewayClientsByMacAddress(mac);
		if (!isRebootRequired(gcs)) {
			return false;
		}
		log.info("Rebooting gateway client with mac = " + mac + " (force reboot)");
		CommandResult result = null;
		ExecCmdService execCmdService = containerserverServiceFactory.getExecCmdService();
		// The command depends on the device version against the configured minimum: at or above it
		// the reboot.sh script is run, below it the raw reboot command is run in the background.
		if (Utils.isAtMinimalVersion(device.getVersion(), getUsesScriptsDirectoryMinimalVersion())) {
			// new gdclient supports scripts directory
			log.debug("Executing scripts/reboot.sh on gdclient");
			// Every record in the list shares the MAC, so the first one supplies it; the list is
			// non-empty because isRebootRequired found a flagged record.
			result = execCmdService.executeCommand(gcs.get(0).getMac(), "reboot.sh");
		} else {
			// old gdclient does not support scripts dir
			log.debug("Executing (old) reboot on gdclient");
			result = execCmdService.executeCommand(gcs.get(0).getMac(), "reboot &"); // silly but works
		}

		// Only a result with status code 0 clears the flag on every record; on any other outcome
		// the flags stay set, so the next call tries again.
		if (result != null && result.getStatusCode() == 0) {
			log.info("Reboot of gateway client " + mac + " successful");
			for (GatewayClientEntity gc : gcs) {
				gc.setForceReboot(false);
				gatewayClientDAO.updateGatewayClientWithTransaction(gc);
			}
			return true;
		}
		log.info("Reboot of gateway client " + mac + " failed, will try next time");
		return false;
	}

	/**
	 * True when at least one record for the MAC is flagged; an empty list gives false.
	 */
	private boolean isRebootRequired(List<GatewayClientEntity> clients) {
		for (GatewayClientEntity client : clients) {
			if (client.isForceReboot()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Configured minimum version, compared with Utils.isAtMinimalVersion, from which the device is
	 * sent the reboot.sh script.
	 */
	public String getUsesScriptsDirectoryMinimalVersion() {
		return parameterService.getParameterValue(ParameterService.ParameterCode.GDCLIENT_MINIMAL_VERSION_WITH_SCRIPTS_DIRECTORY_SUPPORT);
	}

	/**
	 * Configured version limit for flagging a forced reboot; when the parameter is null no reboot
	 * is ever flagged.
	 */
	public String getForceRebootMaxVersion() {
		return parameterService.getParameterValue(ParameterService.ParameterCode.GDCLIENT_MAX_VERSION_FOR_FORCE_REBOOT);
	}

	@Override
	public void forceUpgradeIfRequired(GatewayDevice device) {
		if (device == null) {
			return;
		}
		String mac = device.getMac();
		log.debug("start forceUpgradeIfRequired(mac=" + mac + ")");

		if (Utils.isBlank(mac)) {
			log.debug("Upgrade will not be executed beause of blank mac.");
			return;
		}

		// A MAC with no records is not upgraded, even when it is connected.
		List<GatewayClientEntity> gcs = gatewayClientDAO.findGatewayClientsByMacAddress(mac);
		if (device == null || gcs.isEmpty()) {
			return;
		}

		// The DAO picks which version rule applies to this MAC; no match means nothing is done.
		GatewayClientVersionEntity gatewayClientVersion = gatewayClientVersionDAO.findBestMatchedGatewayClientVersion(mac);
		if (gatewayClientVersion == null) {
			return;
		}

		String gcVersion = device.getVersion();
		String minVersion = gatewayClientVersion.getMinVersion();
		// Upgrade is asked for only when Utils.isAtMinimalVersion says the device version does not
		// reach the rule's minimum.
		if (!Utils.isAtMinimalVersion(gcVersion, minVersion)) {
			log.info("GatewayClient " + mac + " version (" + gcVersion + ") is lower than required (" + minVersion + ") - upgrading...");
			// check if requires force reboot
			String forceRebootMaxVersion = getForceRebootMaxVersion();
			// Flags a reboot when the device version is below the limit or exactly equal to it:
			// with limit "1.5", versions "1.4" and "1.5" are flagged, and "1.6" is not.
			if (forceRebootMaxVersion != null
					&& (!Utils.isAtMinimalVersion(gcVersion, forceRebootMaxVersion) || gcVersion.equals(forceRebootMaxVersion))) {
				log.info("GatewayClient with mac = " + mac + "and version = " + gcVersion + " will be rebooted after connect");
				for (GatewayClientEntity gc : gcs) {
					gc.setForceReboot(true);
					// Flags are saved before the upgrade request so forceRebootIfRequired finds
					// them when the device next connects.
					gatewayClientDAO.updateGatewayClientWithTransaction(gc);
				}
			}
			doForceUpgrade(mac);
		}
	}

	/**
	 * Each call takes the service from the factory and sets TCP_PROXY on it before use.
	 */
	private HTTPClientService getHttpClientService() {
		HTTPClientService service = containerserverServiceFactory.getHttpClientService();
		service.setConnectionType(HttpCommand.ConnectionType.TCP_PROXY);
		return service;
	}

	@Override
	@Transactional
	public void setUpUpnpForwarding(String mac, Integer upnpPort, String commServerUrl) {
		log.trace("start setUpUpnpForwarding(mac=" + mac + ", upnpPort=" + upnpPort + ", commServerUrl=" + commServerUrl + ")");
		// Needs a record for the MAC that is not deleted; otherwise nothing is scheduled.
		GatewayClientEntity client = gatewayClientDAO.getFirstNotDeletedByMac(mac);
		if (client == null) {
			log.debug("Gateway client with mac=" + mac + " is not registered.");
			return;
		}
		BatchMessage message = new BatchMessage(BatchMessage.Type.SET_UP_UPNP, mac);
		// A null port falls back to the one stored on the record; if that is null too, the message
		// goes without a PORT parameter.
		if (upnpPort == null) {
			upnpPort = client.getUpnpPort();
		}
		if (upnpPort != null) {
			message.setParam(BatchMessage.Param.PORT, upnpPort.toString());
		}
		// A null server URL is discovered through the connector; when discovery also fails, only a
		// warning is logged and no status is recorded.
		if (commServerUrl == null) {
			commServerUrl = connector.discoveryServerUrl(mac);
		}
		if (commServerUrl == null) {
			log.warn("Failed to discover comm server url for device " + mac + ". Set up UPNP forwarding will not be scheduled...");
		} else {
			connector.addMessage(commServerUrl, message);
			// Recording the Checking state goes through forwardUpnpStatus, which tears down the
			// public domain and logs FAILED with detail "Checking...: 0" until the device reports
			// Works.
			forwardUpnpStatus(mac, UpnpForwardingState.Checking, 0, null, "Checking...", "unknown");
		}
	}

	@Override
	@Transactional
	public void forwardUpnpStatus(String mac, UpnpForwardingState state, Integer upnpPort, Integer statusCode, String reason, String publicIp) {
		log.trace("start forwardUpnpStatus(mac=" + mac + " state=" + state + ", upnpPort=" + upnpPort + ", statusCode=" + statusCode + ", reason="
				+ reason + ", publicIp=" + publicIp + ")");
		// Port and reason go to the domain service as parameters; HashMap accepts the null values
		// they may hold.
		Map<DomainService.Param, Object> params = new HashMap<DomainService.Param, Object>();
		params.put(DomainService.Param.UPNP_PORT, upnpPort);
		params.put(DomainService.Param.REASON, reason);
		// Only the Works state sets up the public domain at the given public IP; every other state
		// tears it down.
		if (state == UpnpForwardingState.Works) {
			domainService.setUpDomain(mac, publicIp, DomainService.Type.PUBLIC, params);
		} else {
			domainService.tearDownDomain(mac, DomainService.Type.PUBLIC, params);
		}
		registerEventlog(mac, publicIp, state, reason, upnpPort);
	}

	/**
	 * The event result is OK only for Works; the detail joins reason and port, e.g. "Checking...:
	 * 0", and upnpPort is read with intValue().
	 */
	private void registerEventlog(String mac, String publicIp, UpnpForwardingState state, String reason, Integer upnpPort) {
		eventlogService.registerEventlog(GCEventType.UPNPSETUP, mac, publicIp, state == UpnpForwardingState.Works ? "OK" : "FAILED", reason + ": "
				+ String.valueOf(upnpPort.intValue()));
	}

	@Override
	@Transactional
	public void setUpLocalIpDomain(String mac, String localIpAddress) {
		log.trace("start setUpLocalIpDomain (mac=" + mac + ",localIpAddress=" + localIpAddress + ")");
		// The local domain is set up with an empty parameter map.
		domainService.setUpDomain(mac, localIpAddress, DomainService.Type.LOCAL, new HashMap<DomainService.Param, Object>());
	}

	@Override
	public boolean isRegistered(String mac) {
		// True when at least one record for the MAC is not deleted.
		return gatewayClientDAO.countNotDeletedByMac(mac) > 0;
	}

	@Override
	@Transactional
	public void updateGatewayClientStatus(String mac, GatewayDevice gatewayDevice, boolean connected, String serverUrl) {
		log.debug("start updateGatewayClientStatus(mac=" + mac + ", connected=" + connected + ")");
		// The session is looked up before branching because both cases need it.
		GatewayClientSessionEntity session = gatewayClientSessionDAO.findGatewayClientSessionByMac(mac);
		if (connected) {
			// A connected event without device data is ignored, leaving session and records
			// unchanged.
			if (gatewayDevice == null) {
				log.debug("Not found gateway device with mac=" + mac + ".");
				return;
			}
			
			// The session row is rebuilt from the live device plus the reporting server URL, then
			// inserted when none exists or updated otherwise.
			GatewayClientSessionEntity sessionFromDevice = new GatewayClientSessionEntity(gatewayDevice, serverUrl);
			if (session == null) {
				gatewayClientSessionDAO.saveGatewayClientSession(sessionFromDevice);
			} else {
				gatewayClientSessionDAO.updateGatewayClientSession(sessionFromDevice);
			}
			
			// Build number, version and connection date are copied onto every record for the MAC.
			gatewayClientDAO.updateByMac(mac, gatewayDevice.getBuildNo(), gatewayDevice.getVersion(), gatewayDevice.getConnectedDate());
		} else {
			gatewayClientDAO.updateDisconnectedDateByMac(mac, systemSupport.getCurrentDate());
			if (session != null) {
				String sessionServerUrl = session.getServerUrl();
				// The session is dropped only when it was recorded by the same server now
				// reporting the disconnect, so a disconnect from another server leaves the
				// recorded session in place.
				if (sessionServerUrl != null && sessionServerUrl.equals(serverUrl)) {
					gatewayClientSessionDAO.removeGatewayClientSession(session.getMac());
				}
			}
		}
	}

	@Override
	public GetCommServerUrlResponse getCommServerUrl(String mac) {
		log.trace("start getCommServer(mac=" + mac + ")");
		if (Utils.isBlank(mac)) {
			return new GetCommServerUrlResponse(GetCommServerUrlResponse.ErrorCode.NO_MAC);
		}
		// Returns SUCCESS with whatever URL the connector gives back for the MAC.
		return new GetCommServerUrlResponse(GetCommServerUrlResponse.Status.SUCCESS, connector.getVeryfiedServerUrl(mac));
	}

	@Override
	@Transactional(readOnly = true)
	public Set<Integer> getDeviceIds(String mac) {
		log.trace("start getDeviceIds(mac=" + mac + ")");
		if (mac == null) {
			// A null MAC is rejected at once instead of being passed to the DAO.
			throw new NullPointerException("mac");
		}

		List<GatewayClientEntity> clients = gatewayClientDAO.findGatewayClientsByMacAddress(mac);
		Set<Integer> ids = new HashSet<Integer>();
		for (GatewayClientEntity client : clients) {
			// Soft-deleted records are left out, so the set holds only ids of active records for
			// the MAC.
			if (client.isDeleted() == false) {
				ids.add(client.getGatewayClientId());
			}
		}
		return ids;
	}

	@Override
	public List<BlockedDevice> getBlockedDevices() {
		log.trace("start getBlockedDevices()");

		// get blocked devices on all comm servers
		List<BlockedDevice> blockedDevices = new ArrayList<BlockedDevice>();
		for (String commServerUrl : getCommServerUrls()) {
			// Each server is asked in turn with retries; a null answer or a non-SUCCESS status
			// only skips that server, so the list may be partial.
			GetBlockedDevicesResponse response = connector.getWithRetry(commServerUrl + "/rest/blockedDevices", GetBlockedDevicesResponse.class);
			if (response == null) {
				log.warn("Failed to get blocked devices for comm server " + commServerUrl + ".");
				continue;
			}

			if (response.getStatus() != Response.Status.SUCCESS) {
				log.warn("Failed to get blocked devices for comm server " + commServerUrl + ", cause=" + response.getErrorCode());
				continue;
			}

			blockedDevices.addAll(response.getBlockedDevices());
		}

		return blockedDevices;
	}

	private Set<String> getCommServerUrls() {
		Set<String> urls = new HashSet<String>();

		// The parameter holds server URLs joined by ";"; a null value gives an empty set.
		String joinedUrls = parameterService.getParameterValue(ParameterService.ParameterCode.GDSERVER_ADDRESSES);
		if (joinedUrls == null) {
			return Collections.<String> emptySet();
		}

		String[] splitedUrls = joinedUrls.split(";");
		for (int i = 0; i < splitedUrls.length; i++) {
			// Each part is trimmed and the set drops duplicates: "a ; b;a" gives {a, b}.
			urls.add(splitedUrls[i].trim());
		}

		return urls;
	}

	@Override
	public void unblock(String mac) {
		log.trace("start unblock(mac=" + mac + ")");
		// Every failure here is reported by throwing UnblockGatewayClientException with an error
		// code; normal return means unblocked and disconnected everywhere.
		if (Utils.isBlank(mac)) {
			throw new UnblockGatewayClientException(UnblockGatewayClientException.ErrorCode.NO_MAC);
		}

		// get blocked devices
		List<BlockedDevice> allConnectedBlockedDevices = getBlockedDevices();
		// MAC match is exact and case-sensitive.
		List<BlockedDevice> blockedDevicesToDisconnect = filterBlockedDevices(allConnectedBlockedDevices, mac);

		// unblock device at any server
		log.info("Unblocking device " + mac + "...");
		// The unblock is posted once through the connector with a relative path, unlike the
		// per-server disconnects below.
		UnblockDeviceResponse unblockResponse = connector.post("/rest/device/" + mac + "/unblock", null, null, UnblockDeviceResponse.class);
		if (unblockResponse == null) {
			log.warn("Failed to unblock device " + mac + "; cause: response null");
			throw new UnblockGatewayClientException(UnblockGatewayClientException.ErrorCode.ERROR);
		}

		// UNBLOCKED is checked before the status, so a device that was not blocked gives
		// NO_DEVICES_BLOCKED rather than ERROR.
		if (unblockResponse.getErrorCode() == UnblockDeviceResponse.ErrorCode.UNBLOCKED) {
			log.trace("No devices with deviceId=" + mac + " are blocked at the moment.");
			throw new UnblockGatewayClientException(UnblockGatewayClientException.ErrorCode.NO_DEVICES_BLOCKED);
		}

		if (unblockResponse.getStatus() != Response.Status.SUCCESS) {
			log.warn("Failed to unblock device " + mac + "; cause: " + unblockResponse.getErrorCode());
			throw new UnblockGatewayClientException(UnblockGatewayClientException.ErrorCode.ERROR);
		}

		// disconnect device from all blocked comm servers
		int failureCount = 0;
		// Every server is tried even after a failure; failures are only counted, so one
		// unreachable server does not stop the others.
		for (BlockedDevice blockedDevice : blockedDevicesToDisconnect) {
			if (!disconnectBlockedDevice(blockedDevice)) {
				failureCount++;
			}
		}

		if (failureCount > 0) {
			log.info("Failed to disconnect device " + mac + " from some servers. It may require admin intervention");
			throw new UnblockGatewayClientException(UnblockGatewayClientException.ErrorCode.NOT_DISCONNECTED_SOME_DEVICES);
		}
	}

	private List<BlockedDevice> filterBlockedDevices(List<BlockedDevice> blockedDevices, String mac) {
		List<BlockedDevice> filtered = new ArrayList<BlockedDevice>();
		for (BlockedDevice blockedDevice : blockedDevices) {
			if (blockedDevice.getMac().equals(mac)) {
				filtered.add(blockedDevice);
			}
		}
		return filtered;
	}

	private boolean disconnectBlockedDevice(BlockedDevice device) {
		log.info("Disconnecting device " + device + " from comm server " + device.getServerUrl());
		String url = getDisconnectUrl(device.getServerUrl(), device.getMac());

		// The disconnect call is retried by the connector; a null answer counts as a failure.
		DisconnectDeviceResponse disconnectResponse = connector.postWithRetry(url, null, null, DisconnectDeviceResponse.class);
		if (disconnectResponse == null) {
			log.warn("Failed to disconnect device " + device + " for comm server " + device.getServerUrl() + ".");
			return false;
		}

		if (failureDisconnect(disconnectResponse)) {
			log.warn("Failed to disconnect device " + device + " for comm server " + device.getServerUrl() + ", cause="
					+ disconnectResponse.getErrorCode());
			return false;
		}

		return true;
	}

	// a device that is no longer connected counts as disconnected
	private boolean failureDisconnect(DisconnectDeviceResponse response) {
		// SUCCESS gives false; FAILURE with NOT_CONNECTED also gives false; any other status or
		// error code gives true.
		return (response.getStatus() != Response.Status.SUCCESS)
				&& !((response.getStatus() == Response.Status.FAILURE) && (response.getErrorCode() == DisconnectDeviceResponse.ErrorCode.NOT_CONNECTED));
	}

	private String getDisconnectUrl(String commServerUrl, String mac) {
		StringBuilder url = new StringBuilder();
		url.append(commServerUrl);
		// A slash is added only when the base lacks one, so "srv" and "srv/" both give
		// "srv/rest/device/M/disconnect".
		if (!commServerUrl.endsWith("/")) {
			url.append("/");
		}
		url.append("rest/device/");
		url.append(mac);
		url.append("/disconnect");
		return url.toString();
	}

	@Override
	public boolean isAuthorized(String haId, String requestIp) {
		// Blank arguments throw IllegalArgumentException instead of returning false.
		if (StringUtils.isBlank(haId)) {
			throw new IllegalArgumentException("blank haId");
		}
		if (StringUtils.isBlank(requestIp)) {
			throw new IllegalArgumentException("blank requestIp");
		}

		GatewayDevice device = gatewayDeviceConnection.findById(haId);
		if (device == null) {
			log.info("Device with haId=" + haId + " is not connected while authorization");
			return false;
		}

		// Authorization needs the device connected and its public IP string to equal the request
		// IP exactly; any difference gives false.
		if (!device.getPublicIpAddress().equals(requestIp)) {
			log.info("Request IP " + requestIp + " and device public IP " + device.getPublicIpAddress() + " do not match while authorization");
			return false;
		}

		return true;
	}
}
