/*
 * Manages DynDNS names for gateway devices identified by haId. It keeps database rows through
 * DynDnsRepository, remote DNS records through the Connector's /rest/dns endpoint, and event-log
 * entries for setup, teardown and IP changes. setDynDNS first checks the request against the
 * connected device and the name rules. It then renames, toggles, creates or deletes the row and
 * syncs the remote record. getDynDNS falls back to an id from before the haId format migration.
 * getAddress builds the full DNS name for every remote call by joining the stored name to the
 * DYN_DNS_DOMAIN parameter.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.model.BatchMessage;
import com.weldenor.gdserver.rest.model.DomainName;
import com.weldenor.gdserver.rest.response.AddDomainNameResponse;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.RemoveDomainNameResponse;
import com.weldenor.gdserver.rest.response.Response;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.restserver.db.dao.DyndnsForbiddenNameDAO;
import pl.solrivo.restserver.db.main.DyndnsEntity;
import pl.solrivo.restserver.db.repo.DynDnsRepository;
import pl.solrivo.restserver.rest.validator.HostnameValidator;
import pl.solrivo.restserver.service.DynDNS;
import pl.solrivo.restserver.service.DynDNSService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GetDynDNSException;
import pl.solrivo.restserver.service.IdMigrationService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SetDynDNSException;
import pl.solrivo.restserver.service.VerifyDynDNSException;
import pl.solrivo.restserver.util.Utils;

@Service
public class DynDNSServiceImpl implements DynDNSService {

	/**
	 * Event statuses registered in the event log.
	 */
	private enum EventStatus {
		SETUP, TEARDOWN, IPCHANGE
	};

	private static Logger log = Logger.getLogger(DynDNSServiceImpl.class);

	private HostnameValidator hostnameValidator;

	private DyndnsForbiddenNameDAO forbiddenNameDAO;

	private GatewayDeviceConnectionService deviceConnection;

	private Connector connector;

	private ParameterService parameterService;

	private IdMigrationService idMigrationService;

	private EventlogService eventlogService;

	private DynDnsRepository dynDnsRepository;

	@Autowired
	@Required
	public void setDynDnsRepository(DynDnsRepository dynDnsRepository) {
		this.dynDnsRepository = dynDnsRepository;
	}

	@Autowired
	@Required
	public void setEventlogService(EventlogService eventlogService) {
		this.eventlogService = eventlogService;
	}

	@Autowired
	@Required
	public void setHostnameValidator(HostnameValidator hostnameValidator) {
		this.hostnameValidator = hostnameValidator;
	}

	@Autowired
	@Required
	public void setForbiddenNameDAO(DyndnsForbiddenNameDAO forbiddenNameDAO) {
		this.forbiddenNameDAO = forbiddenNameDAO;
	}

	@Autowired
	@Required
	public void setDeviceConnection(GatewayDeviceConnectionService deviceConnection) {
		this.deviceConnection = deviceConnection;
	}

	@Autowired
	@Required
	public void setConnector(Connector connector) {
		this.connector = connector;
	}

	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Autowired
	@Required
	public void setIdMigrationService(IdMigrationService idMigrationService) {
		this.idMigrationService = idMigrationService;
	}

	@Override
	public boolean verifyDynDNS(String name) {
		log.trace("start verifyDynDNS(name=" + name + ")");
		// A blank name is an error, whereas an invalid or forbidden name just returns false.
		if (Utils.isBlank(name)) {
			log.trace("DynDNS verification name is blank");
			throw new VerifyDynDNSException(VerifyDynDNSException.ErrorCode.NO_NAME);
		}

		// name always should be lowercase
		name = name.toLowerCase();

		if (!hostnameValidator.validate(name)) {
			log.debug("DynDNS name " + name + " is not valid");
			return false;
		}

		if (isNameBlocked(name)) {
			log.debug("DynDNS name " + name + " is forbidden");
			return false;
		}

		// The name counts as available only when no repository entry already holds the lower-cased
		// name.
		return dynDnsRepository.findByDomainName(name) == null;
	}

	private boolean isNameBlocked(String name) {
		return forbiddenNameDAO.getForbiddenNameByName(name) != null;
	}

	@Override
	public DynDNS getDynDNS(String haId, String requestIp) {
		log.trace("start getDynDNS(haId=" + haId + ", requestIp=" + requestIp + ")");
		if (Utils.isBlank(haId)) {
			throw new GetDynDNSException(GetDynDNSException.ErrorCode.NO_HAID);
		}
		// requestIp is only logged and plays no part in the lookup.
		DyndnsEntity dyndns = dynDnsRepository.findByHaId(haId);
		if (dyndns == null) {
			// When nothing is stored under the current haId, the lookup is retried with the
			// pre-migration haId, if the migration service knows one.
			dyndns = getDynDnsBeforeHaidFormatMigration(haId);
		}

		// Returns null when neither id has an entry; otherwise only the name and the enabled flag
		// are returned.
		return dyndns == null ? null : new DynDNS(dyndns.getDomainName(), dyndns.isEnabled());
	}

	/**
	 * get dyndns registration for device that was updated.
	 * 
	 * @return <tt>DyndnsEntity</tt> for updated device, null if device is not registered or has new id format applied
	 */
	private DyndnsEntity getDynDnsBeforeHaidFormatMigration(String haId) {
		DyndnsEntity result = null;
		String haidBeforeFormatMigration = idMigrationService.getOldHaidIfUpdated(haId);
		if (haidBeforeFormatMigration != null) {
			result = dynDnsRepository.findByHaId(haidBeforeFormatMigration);
		}
		return result;
	}

	@Override
	@Transactional
	public void setDynDNS(String haId, String name, Boolean enabled, String requestIp) {
		log.trace("start setDynDNS(haId=" + haId + ", name=" + name + ", enabled=" + enabled + ", requestIp=" + requestIp + ")");
		if (Utils.isBlank(haId)) {
			throw new SetDynDNSException(SetDynDNSException.ErrorCode.NO_HAID);
		}

		if (enabled == null) {
			throw new SetDynDNSException(SetDynDNSException.ErrorCode.NO_ENABLED);
		}

		// A null or blank name means delete. Any other name is trimmed and lower-cased, so " Home
		// " becomes "home".
		name = name != null ? name.trim().toLowerCase() : "";
		boolean deleting = Utils.isBlank(name);
		// Enabling needs a name, while disabling without a name is treated as a deletion.
		if (enabled && deleting) {
			throw new SetDynDNSException(SetDynDNSException.ErrorCode.NO_NAME);
		}

		if (Utils.isBlank(requestIp)) {
			throw new SetDynDNSException(SetDynDNSException.ErrorCode.NO_REQUEST_IP);
		}

		// The device must be connected, and the request IP must equal the public IP the connection
		// service reports for it. Both failures report the generic ERROR code.
		GatewayDevice device = deviceConnection.findById(haId);

		if (device == null) {
			log.info("Device with haId=" + haId + " is not connected");
			throw new SetDynDNSException(SetDynDNSException.ErrorCode.ERROR);
		}

		if (!device.getPublicIpAddress().equals(requestIp)) {
			log.info("Request IP " + requestIp + " and device public IP " + device.getPublicIpAddress() + " do not match while setting dyndns");
			throw new SetDynDNSException(SetDynDNSException.ErrorCode.ERROR);
		}

		if (!deleting && !hostnameValidator.validate(name)) {
			log.debug("DynDNS name " + name + " is not valid");
			throw new SetDynDNSException(SetDynDNSException.ErrorCode.NAME_NOT_ALLOWED);
		}

		if (isNameBlocked(name)) {
			log.debug("Name " + name + " is forbidden for dyndns");
			throw new SetDynDNSException(SetDynDNSException.ErrorCode.NAME_NOT_ALLOWED);
		}

		// Only the row under the given haId is checked. Deleting with no such row fails with
		// DYNDNS_NOT_FOUND. A new name must be unused or already held by this row.
		DyndnsEntity oldEntry = dynDnsRepository.findByHaId(haId);
		if (deleting) {
			if (oldEntry == null) {
				log.debug("Could not delete dyndns for device: " + haId + ". Dyndns not found.");
				throw new SetDynDNSException(SetDynDNSException.ErrorCode.DYNDNS_NOT_FOUND);
			}
		} else if (!isNameAvailable(name, oldEntry)) {
			log.debug("Name " + name + " is taken");
			throw new SetDynDNSException(SetDynDNSException.ErrorCode.NAME_TAKEN);
		}

		// This check runs after name availability, so a taken name reports NAME_TAKEN even for a
		// device already registered under its new haId.
		if (idMigrationService.alreadyRegisteredWithNewHaid(haId)) {
			log.info("Will not allow device " + haId + " registration, it was already added with new ID format.");
			throw new SetDynDNSException(SetDynDNSException.ErrorCode.ALREADY_REGISTERED_WITH_NEW_HAID);
		}

		boolean createNewDynDns = false;
		if (oldEntry == null) {
			createNewDynDns = true;
		} else {
			// A changed name includes deletion, where the name is empty. The old remote record is
			// torn down and the old row is retired with the next deleted number and a deletion
			// time. A new entry is created unless deleting. Example: renaming "home" to "office"
			// retires "home", then creates and syncs "office".
			if (nameChanged(oldEntry, name)) {
				log.debug("Setting as deleted, dyndns=" + oldEntry.toString());
				removeDynDNS(oldEntry.getDomainName(), haId, requestIp);
				// Retired rows get getMaxDeleted(haId) plus one, so a result of 2 gives this row
				// 3.
				Integer lastDeleted = dynDnsRepository.getMaxDeleted(haId);
				oldEntry.setDeleted(lastDeleted + 1);
				oldEntry.setDeletedDate(new Timestamp(System.currentTimeMillis()));
				oldEntry.setEnabled(false);
				createNewDynDns = !deleting;
			} else if (oldEntry.isEnabled() != enabled) {
				log.debug("Setting enabled=" + enabled + ", dyndns=" + oldEntry.toString());
				oldEntry.setEnabled(enabled);
			}
			dynDnsRepository.saveAndFlush(oldEntry);
		}

		if (createNewDynDns) {
			log.trace("Creating new dynDNS entry for name=" + name + " and haId=" + haId + ".");
			// The new row starts with the request IP, and the device is marked registered with the
			// connector before the row is saved.
			DyndnsEntity newEntry = new DyndnsEntity(name, haId, enabled, requestIp, new Timestamp(System.currentTimeMillis()));
			connector.setRegistered(haId, true);
			dynDnsRepository.save(newEntry);
		}
		// After anything other than a delete, the remote record is created if enabled and removed
		// if disabled. A failed sync throws SetDynDNSException, a RuntimeException, which under
		// Spring's default rules rolls back this transaction.
		if (!deleting) {
			synchronizeDynDNS(name, haId, enabled, requestIp);
		}
	}

	private boolean nameChanged(DyndnsEntity dyndns, String name) {
		return !name.equals(dyndns.getDomainName());
	}

	private boolean isNameAvailable(String name, DyndnsEntity dyndns) {
		// A name already held by this device's own row counts as available, so sending the same
		// name again does not report NAME_TAKEN.
		if (dyndns != null && dyndns.getDomainName().equals(name)) {
			return true;
		}

		return dynDnsRepository.findByDomainName(name) == null;
	}

	private void synchronizeDynDNS(String name, String haId, boolean enabled, String requestIp) {
		if (!syncDynDNS(name, haId, enabled, requestIp)) {
			throw new SetDynDNSException(SetDynDNSException.ErrorCode.ERROR);
		}
	}

	private boolean syncDynDNS(String name, String haId, boolean enabled, String requestIp) {
		log.trace("start synchronizeDynDNS(name=" + name + ", haId=" + haId + ", enabled=" + enabled + ")");
		return enabled ? createDynDNS(name, haId, requestIp) : removeDynDNS(name, haId, requestIp);
	}

	private boolean createDynDNS(String name, String haId, String requestIp) {
		log.trace("start createDynDNS(name=" + name + ", haId=" + haId + ")");

		try {
			// The SETUP event is logged before the POST, so it is recorded even when creation
			// fails.
			eventlogService.registerEventlog(LDEventType.DYNDNS, haId, requestIp, EventStatus.SETUP.name(), name);
			HttpEntity entity = createDomainNameEntity(getAddress(name), haId, DomainName.AddressType.PUBLIC);
			// Only a SUCCESS status counts. Any other status is logged with the response's error
			// code and returns false.
			AddDomainNameResponse response = (AddDomainNameResponse) connector.post(null, "/rest/dns", null, entity, AddDomainNameResponse.class);
			if (response.getStatus() == Response.Status.SUCCESS) {
				return true;
			}
			log.warn("Failed to create dynDNS for name=" + name + " and haId=" + haId + ": " + response.getErrorCode());
		} catch (UnsupportedEncodingException ex) {
			log.warn("Failed to create dynDNS for name=" + name + " and haId=" + haId + ": " + ex.getMessage());
		}
		return false;
	}

	/**
	 * Used where there is no request IP, so the TEARDOWN event is logged with a null IP.
	 */
	private boolean removeDynDNS(String name, String haId) {
		return removeDynDNS(name, haId, null);
	}

	private boolean removeDynDNS(String name, String haId, String requestIp) {
		log.trace("start removeDynDNS(name=" + name + ", haId=" + haId + ")");

		// A blank name logs no TEARDOWN event, but the DELETE request is still sent.
		if (!Utils.isBlank(name)) {
			eventlogService.registerEventlog(LDEventType.DYNDNS, haId, requestIp, EventStatus.TEARDOWN.name(), name);
		}

		// Example: name "home" with domain "D" gives the path /rest/dns/home.D.
		String path = "/rest/dns/" + getAddress(name);
		RemoveDomainNameResponse response = (RemoveDomainNameResponse) connector.delete(null, path, null, RemoveDomainNameResponse.class);
		if (response.getStatus() == Response.Status.SUCCESS) {
			return true;
		}
		log.warn("Failed to remove dynDNS for name=" + name + " and haId=" + haId + ": " + response.getErrorCode());
		return false;
	}

	private String getAddress(String name) {
		String domain = getDynDNSDomain();
		if (domain == null) {
			// Without the DYN_DNS_DOMAIN parameter, every remote DNS call stops with a
			// NullPointerException naming "domain".
			throw new NullPointerException("domain");
		}
		StringBuilder address = new StringBuilder();
		address.append(name);
		// A dot is added only when the domain lacks a leading one, so "home" with either "D" or
		// ".D" gives "home.D".
		if (!domain.startsWith(".")) {
			address.append(".");
		}
		address.append(domain);
		return address.toString();
	}

	private String getDynDNSDomain() {
		return parameterService.getParameterValue(ParameterService.ParameterCode.DYN_DNS_DOMAIN);
	}

	/**
	 * createDynDNS passes the haId as the mac argument. Utils.createEntity serialises the
	 * DomainName, and the result is sent as application/json.
	 */
	private HttpEntity createDomainNameEntity(String domain, String mac, DomainName.AddressType type) throws UnsupportedEncodingException {
		DomainName domainName = new DomainName(domain, mac, type);
		StringEntity entity = Utils.createEntity(domainName);
		entity.setContentType("application/json");
		return entity;
	}

	@Override
	public boolean isRegistered(String haId) {
		log.trace("start isRegistered(haId=" + haId + ")");
		// True for any row under this haId, enabled or not; the pre-migration haId is not checked.
		return dynDnsRepository.findByHaId(haId) != null;
	}

	@Override
	@Transactional
	public void notifyCommServer(String haId, String ip) {
		log.trace("start notifyCommServer(haId=" + haId + ")");
		DyndnsEntity dyndns = dynDnsRepository.findByHaId(haId);
		// Missing or disabled rows are ignored. Otherwise the IP is stored first, then a
		// DOMAIN_NAME batch message with the full address and the PUBLIC type is queued on the
		// connector.
		if (dyndns == null || !dyndns.isEnabled()) {
			return;
		}
		handleIpAddressUpdate(ip, dyndns);
		BatchMessage message = new BatchMessage(BatchMessage.Type.DOMAIN_NAME, haId);
		message.setParam(BatchMessage.Param.NAME, getAddress(dyndns.getDomainName()));
		message.setParam(BatchMessage.Param.ADDRESS_TYPE, DomainName.AddressType.PUBLIC.toString());
		connector.addMessage(null, message);
	}

	@Override
	public void handleIpAddressUpdate(String ip, DyndnsEntity dyndns) {
		// Nothing is written when the IP is unchanged. An IPCHANGE event is logged only if an
		// earlier IP was recorded, so filling in an empty IP is not logged.
		if (!dyndns.getIp().equals(ip)) {
			if (!Utils.isBlank(dyndns.getIp())) {
				eventlogService.registerEventlog(LDEventType.DYNDNS, dyndns.getHaId(), ip, EventStatus.IPCHANGE.name(), dyndns.getDomainName());
			}
			dyndns.setIp(ip);
			dynDnsRepository.save(dyndns);
		}
	}

	@Override
	public void remove(String mac) {
		// Only the remote record is removed, with a TEARDOWN event that has no IP; the database
		// row is left as it is.
		DyndnsEntity dyndns = dynDnsRepository.findByHaId(mac);
		if (dyndns != null) {
			removeDynDNS(dyndns.getDomainName(), mac);
		}
	}

}
