/*
 * Manages one dynamic DNS name per gateway, keyed by haId: the database holds the short name and
 * an enabled flag, and full host names are created or deleted at /rest/dns through the Connector
 * using the haId. setDynDNS is the central path. It validates its arguments and checks that the
 * gateway is connected and that the caller's IP equals the gateway's public IP. It then checks
 * name availability, creates or updates the stored entry and synchronizes. Full host names join
 * the short name and the DYN_DNS_DOMAIN parameter. verifyDynDNS, getDynDNS and isRegistered only
 * read the store, and notifyCommServer re-sends an enabled entry.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.model.DomainName;
import com.weldenor.gdserver.rest.response.AddDomainNameResponse;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.RemoveDomainNameResponse;
import com.weldenor.gdserver.rest.response.Response;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.restserver.db.dao.DyndnsDAO;
import pl.solrivo.restserver.db.main.DyndnsEntity;
import pl.solrivo.restserver.service.DynDNS;
import pl.solrivo.restserver.service.DynDNSService;
import pl.solrivo.restserver.service.GetDynDNSException;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.SetDynDNSException;
import pl.solrivo.restserver.service.VerifyDynDNSException;
import pl.solrivo.restserver.util.Utils;

@Service
public class DynDNSServiceImpl implements DynDNSService {

	private static Logger log = Logger.getLogger(DynDNSServiceImpl.class);

	private DyndnsDAO dyndnsDAO;
	private GatewayDeviceConnectionService deviceConnection;
	private Connector connector;
	private ParameterService parameterService;

	@Autowired
	@Required
	public void setDyndnsDAO(DyndnsDAO dyndnsDAO) {
		this.dyndnsDAO = dyndnsDAO;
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

	/**
	 * Returns true when no stored entry uses this name, meaning it is free; a blank name throws
	 * NO_NAME instead of returning false.
	 */
	@Override
	public boolean verifyDynDNS(String name) {
		log.trace(new StringBuilder("start verifyDynDNS(name=").append(name).append(")").toString());
		if (Utils.isBlank(name)) {
			throw new VerifyDynDNSException(VerifyDynDNSException.ErrorCode.NO_NAME);
		}
		return dyndnsDAO.getDyndnsByDomainName(name) == null;
	}

	/**
	 * Returns null when the gateway has no stored entry; otherwise exposes only the short name and
	 * the enabled flag.
	 */
	@Override
	public DynDNS getDynDNS(String haId) {
		log.trace(new StringBuilder("start getDynDNS(haId=").append(haId).append(")").toString());
		if (Utils.isBlank(haId)) {
			throw new GetDynDNSException(GetDynDNSException.ErrorCode.NO_HAID);
		}
		DyndnsEntity dyndns = dyndnsDAO.getDyndnsByHaId(haId);
		return dyndns == null ? null : new DynDNS(dyndns.getDomainName(), dyndns.isEnabled());
	}

	/**
	 * Checks run in a fixed order, which decides the error code callers see: haId, enabled, name
	 * (required only when enabling), request IP, then the connection and IP checks, both reported
	 * as plain ERROR. All failures are unchecked exceptions inside one transaction, so under
	 * Spring's default rollback rule a failed synchronization at the end also undoes the store.
	 */
	@Override
	@Transactional
	public void setDynDNS(String haId, String name, Boolean enabled, String requestIp) {
		log.trace(new StringBuilder("start setDynDNS(haId=").append(haId).append(", name=").append(name)
				.append(", enabled=").append(enabled).append(", requestIp=").append(requestIp).append(")").toString());
		if (Utils.isBlank(haId)) {
			throw new SetDynDNSException(SetDynDNSException.ErrorCode.NO_HAID);
		}
		if (enabled == null) {
			throw new SetDynDNSException(SetDynDNSException.ErrorCode.NO_ENABLED);
		}
		if (enabled && Utils.isBlank(name)) {
			throw new SetDynDNSException(SetDynDNSException.ErrorCode.NO_NAME);
		}
		if (Utils.isBlank(requestIp)) {
			throw new SetDynDNSException(SetDynDNSException.ErrorCode.NO_REQUEST_IP);
		}
		// check whether gateway device is connected
		GatewayDevice device = deviceConnection.findById(haId);
		if (device == null) {
			log.info(new StringBuilder("Device with haId=").append(haId).append(" is not connected").toString());
			throw new SetDynDNSException(SetDynDNSException.ErrorCode.ERROR);
		}
		// check whether ip address matches the real IP of request
		if (!device.getPublicIpAddress().equals(requestIp)) {
			log.info(new StringBuilder("Request IP ").append(requestIp).append(" and device public IP ")
					.append(device.getPublicIpAddress()).append(" do not match").toString());
			throw new SetDynDNSException(SetDynDNSException.ErrorCode.ERROR);
		}
		DyndnsEntity dyndns = dyndnsDAO.getDyndnsByHaId(haId);
		// check whether the name is available
		if (!isNameAvailable(name, dyndns)) {
			throw new SetDynDNSException(SetDynDNSException.ErrorCode.NAME_TAKEN);
		}
		// A new entry always has a non-blank name here, because isNameAvailable rejects a blank
		// name when nothing is stored. setRegistered is called before the insert; store gets false
		// here and true in the update branch.
		if (dyndns == null) {
			log.trace(new StringBuilder("Creating new dynDNS entry for name=").append(name).append(" and haId=")
					.append(haId).append(".").toString());
			dyndns = new DyndnsEntity(name, haId, enabled);
			connector.setRegistered(haId, true);
			dyndnsDAO.store(dyndns, false);
		} else {
			// A blank name on update keeps the stored one, so enabled can be toggled without
			// resending the name; e.g. stored home, blank name and enabled false ends by deleting
			// home at the provider.
			if (Utils.isBlank(name)) {
				name = dyndns.getDomainName();
			}
			// if name is changed then delete old name from dynDNS provider
			if (nameChanged(dyndns, name)) {
				// The result of deleting the old name is ignored; only the final synchronization
				// can fail the call.
				removeDynDNS(dyndns.getDomainName(), haId);
			}
			dyndns.setEnabled(enabled);
			dyndns.setDomainName(name);
			dyndnsDAO.store(dyndns, true);
		}
		// synchronize with dynDNS provider
		synchronizeDynDNS(name, haId, enabled);
	}

	private boolean nameChanged(DyndnsEntity dyndns, String name) {
		return !name.equals(dyndns.getDomainName());
	}

	/**
	 * Returns false for a blank name with no stored entry, so setDynDNS reports NAME_TAKEN.
	 * Returns true for a blank name with a stored entry, or for the gateway's own current name.
	 * Any other name is available only when no stored entry holds it.
	 */
	private boolean isNameAvailable(String name, DyndnsEntity dyndns) {
		if (dyndns == null && Utils.isBlank(name)) {
			return false;
		}
		if (Utils.isBlank(name)) {
			return true;
		}
		// the gateway already owns this name
		if (dyndns != null && dyndns.getDomainName().equals(name)) {
			return true;
		}
		if (dyndnsDAO.getDyndnsByDomainName(name) == null) {
			return true;
		}
		return false;
	}

	/**
	 * Turns a false result from syncDynDNS into a SetDynDNSException with ERROR.
	 */
	private void synchronizeDynDNS(String name, String haId, boolean enabled) {
		if (syncDynDNS(name, haId, enabled) == false) {
			throw new SetDynDNSException(SetDynDNSException.ErrorCode.ERROR);
		}
	}

	/**
	 * Enabled creates the full host name at the provider; disabled deletes it.
	 */
	private boolean syncDynDNS(String name, String haId, boolean enabled) {
		log.trace(new StringBuilder("start synchronizeDynDNS(name=").append(name).append(", haId=").append(haId)
				.append(", enabled=").append(enabled).append(")").toString());
		if (enabled) {
			return createDynDNS(name, haId);
		} else {
			return removeDynDNS(name, haId);
		}
	}

	private boolean createDynDNS(String name, String haId) {
		log.trace(new StringBuilder("start createDynDNS(name=").append(name).append(", haId=").append(haId).append(")")
				.toString());
		try {
			// The JSON body carries the full host name, the haId and the PUBLIC address type; a
			// non-SUCCESS status or an UnsupportedEncodingException while building the body gives
			// false.
			HttpEntity entity = createDomainNameEntity(getAddress(name), haId, DomainName.AddressType.PUBLIC);
			AddDomainNameResponse response = (AddDomainNameResponse) connector.post(haId, "/rest/dns", null, entity,
					AddDomainNameResponse.class);
			if (response.getStatus() == Response.Status.SUCCESS) {
				return true;
			} else {
				log.warn(new StringBuilder("Failed to create dynDNS for name=").append(name).append(" and haId=")
						.append(haId).append(": ").append(response.getErrorCode()).toString());
				return false;
			}
		} catch (UnsupportedEncodingException ex) {
			log.warn(new StringBuilder("Failed to create dynDNS for name=").append(name).append(" and haId=")
					.append(haId).append(": ").append(ex.getMessage()).toString());
			return false;
		}
	}

	private boolean removeDynDNS(String name, String haId) {
		log.trace(new StringBuilder("start removeDynDNS(name=").append(name).append(", haId=").append(haId).append(")")
				.toString());
		// The full host name goes in the path, e.g. /rest/dns/home.D for name home and domain D.
		String path = new StringBuilder("/rest/dns/").append(getAddress(name)).toString();
		RemoveDomainNameResponse response = (RemoveDomainNameResponse) connector.delete(haId, path, null,
				RemoveDomainNameResponse.class);
		if (response.getStatus() == Response.Status.SUCCESS) {
			return true;
		} else {
			log.warn(new StringBuilder("Failed to remove dynDNS for name=").append(name).append(" and haId=")
					.append(haId).append(": ").append(response.getErrorCode()).toString());
			return false;
		}
	}

	/**
	 * Puts exactly one dot between name and domain: name home with domain D or .D both give
	 * home.D. A missing DYN_DNS_DOMAIN parameter throws NullPointerException before any request is
	 * sent.
	 */
	private String getAddress(String name) {
		String domain = getDynDNSDomain();
		if (domain == null)
			throw new NullPointerException("domain");
		StringBuilder address = new StringBuilder();
		address.append(name);
		if (!domain.startsWith("."))
			address.append(".");
		address.append(domain);
		return address.toString();
	}

	private String getDynDNSDomain() {
		return parameterService.getParameterValue(ParameterService.ParameterCode.DYN_DNS_DOMAIN);
	}

	/**
	 * createDynDNS passes the haId as the mac argument.
	 */
	private HttpEntity createDomainNameEntity(String domain, String mac, DomainName.AddressType addressType)
			throws UnsupportedEncodingException {
		DomainName domainName = new DomainName(domain, mac, addressType);
		StringEntity entity = Utils.createEntity(domainName);
		entity.setContentType("application/json");
		return entity;
	}

	/**
	 * True whenever an entry exists, enabled or not.
	 */
	@Override
	public boolean isRegistered(String haId) {
		log.trace(new StringBuilder("start isRegistered(haId=").append(haId).append(")").toString());
		if (dyndnsDAO.getDyndnsByHaId(haId) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Re-sends the stored name for an enabled entry; a failure is only logged inside createDynDNS
	 * and is not reported to the caller.
	 */
	@Override
	public void notifyCommServer(String haId) {
		log.trace(new StringBuilder("start notifyCommServer(haId=").append(haId).append(")").toString());
		DyndnsEntity dyndns = dyndnsDAO.getDyndnsByHaId(haId);
		if (dyndns != null && dyndns.isEnabled()) {
			createDynDNS(dyndns.getDomainName(), haId);
		}
	}
}
