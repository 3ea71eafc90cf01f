/*
 * Keeps a gateway client's DNS names in step with its IP address through one of two backends,
 * chosen by a parameter: the DnsimpleGate, which tracks numeric record ids, or the CommServer
 * DomainNameService, which is keyed by address. setUpDomain finds the first non-deleted client for
 * a MAC and checks that DNS is enabled for the public or local type. It then registers, reuses or
 * replaces the record and writes the resulting address and record id back through the DAO. The
 * other public methods resend, refresh or delete what is stored on the client entity.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.model.DomainName;
import com.weldenor.gdserver.rest.model.DomainName.AddressType;

import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.containerserver.DomainNameService;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.service.DomainService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.impl.DnsimpleGate.Record;
import pl.solrivo.restserver.util.Utils;

@Service
public class DomainServiceImpl implements DomainService {

	private static Logger log = Logger.getLogger(DomainServiceImpl.class);
	
	private ParameterService parameterService;
	private GatewayClientDAO gatewayClientDAO;
	private DnsimpleGate dnsimpleGate;
	private SystemSupport systemSupport;
	private DomainNameService domainNameService;

	/**
	 * Chosen in getDnsGate by a case-insensitive match of the parameter text against "dnsimple" or
	 * "comm_server".
	 */
	private enum DnsGate {
		DNSIMPLE, 
		COMM_SERVER
	}
	
	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Autowired
	@Required
	public void setGatewayClientDAO(GatewayClientDAO gatewayClientDAO) {
		this.gatewayClientDAO = gatewayClientDAO;
	}

	@Autowired
	@Required
	public void setDnsimpleGate(DnsimpleGate dnsimpleGate) {
		this.dnsimpleGate = dnsimpleGate;
	}
	
	@Autowired
	@Required
	public void setSystemSupport(SystemSupport systemSupport) {
		this.systemSupport = systemSupport;
	}

	@Autowired
	@Required
	public void setDomainNameService(DomainNameService domainNameService) {
		this.domainNameService = domainNameService;
	}


	/**
	 * Does nothing when no client matches, when DNS is disabled for the type, or when the gate is
	 * missing or unsupported.
	 */
	@Override
	@Transactional
	public void setUpDomain(String mac, String ipAddress, Type type, Map<Param, Object> params) {
		log.debug("start setUpDomain(mac=" + mac + ", ipAddress=" + ipAddress + ", type=" + type + ", params=" + params + ")");
		
		GatewayClientEntity client = gatewayClientDAO.getFirstNotDeletedByMac(mac);
		if (client == null) {
			log.debug("Not found any gateway clients for mac=" + mac + ".");
			return;
		}
		
		if (isDnsEnabled(type)) {
			
			log.trace("Dns is enabled for type=" + type + ".");
			Domain domain = null;
			// Null when the parameter is blank or unrecognised; it then reaches the final else
			// branch, which logs a warning and returns without a database update.
			DnsGate dnsGate = getDnsGate();
			log.trace("dns gate: " + dnsGate);
			if (dnsGate == DnsGate.DNSIMPLE) {
				// A null id means no record was registered for this type yet, so a fresh one is
				// created.
				Integer recordId = getRecordId(client, type);
				if (recordId == null) {
					log.debug("Not found domain record id. New domain record will be registred.");
					domain = registerDomain(client, ipAddress);
				}
				else {
					log.debug("Found domain record id: " + recordId + ".");
					Record record = dnsimpleGate.getRecord(recordId);
					if (record == null) {
						log.warn("Not found domain record for recordId=" + recordId + ". New domain record will be registred.");
						domain = registerDomain(client, ipAddress);
					}
					else {
						log.debug("Found record with recordId=" + recordId + ".");
						// ipAddress must be non-null here because equals is called on it; a
						// differing IP replaces the record instead of editing it.
						if (!ipAddress.equals(record.getContent())) {
							log.debug("IP address has chnaged. New domain record will be registred.");
							// The old id is read from the entity before the new one is stored; a
							// failed deletion is only logged, so registration still goes ahead.
							deleteDomainRecord(client, type);
							domain = registerDomain(client, ipAddress);
						}
						else {
							log.debug("IP address has not chnaged.");
							// With the IP unchanged, the stored values are reused, so the later
							// DAO update writes the same address and id back (plus port and reason
							// for PUBLIC).
							domain = getDomain(client, type);
						}
					}
				}
			} else if ( dnsGate == DnsGate.COMM_SERVER ) {
				// This gate keys on the stored address rather than a record id; a blank address
				// means nothing was registered.
				String address = getAddress(client, type);
				if (Utils.isBlank(address)) {
					log.debug("Not found domain record id. New domain record will be registred.");
					String upnpAddressName = generateUpnpAdressName(client.getMac());
					// Type.PUBLIC maps to AddressType.PUBLIC and every other type maps to LOCAL.
					domainNameService.createRecord(upnpAddressName, client.getMac(), type == Type.PUBLIC ? AddressType.PUBLIC : AddressType.LOCAL);
					address = domainNameService.getAddress(upnpAddressName);
				} else {
					// check if the domain name exists on commserver
					
					DomainName domainName = domainNameService.getRecord(address);
					// The name is derived from the existing address, so resending it keeps the
					// address the client already holds.
					String name = domainNameService.getName(address);
					boolean updateDomainName = false;
					if (domainName == null) {
						updateDomainName = true;
						log.debug("Not found address " + address + " on CommServer. Resending with name " + name  + ".");
					} else {
						// check mac
						if (!client.getMac().equals(domainName.getMac())) { // mac changed
							updateDomainName = true;
							log.debug("Address " + address + " found on CommServer but mac was changed. Old mac: " + domainName.getMac() + ", new mac: " +client.getMac()  + ". Resending with name " + name);
						}
					}
					if (updateDomainName) {
						domainNameService.createRecord(name, client.getMac(), type == Type.PUBLIC ? AddressType.PUBLIC : AddressType.LOCAL);
					}
				}
				// The CommServer path has no record id, so the DAO update below stores null for
				// it.
				domain = new Domain(null, address);
			} else {
				log.warn("Unsupported dns gate: " + dnsGate);
				return;
			}
			// Only the DnsimpleGate path can leave domain null, when createRecord returns null.
			if (domain == null) {
				log.warn("Failed to create doamin for mac=" + mac + ", ipAddress=" + ipAddress + ", type=" + type + ".");
				return;
			}
			if (type == Type.PUBLIC) {
				// For PUBLIC, params must be non-null; a missing UPNP_PORT or REASON key is passed
				// on as null.
				gatewayClientDAO.updateUpnpByMac(client.getMac(), domain.getAddress(), domain.getRecordId(), (Integer) params.get(Param.UPNP_PORT), (String)params.get(Param.REASON));
			} else {
				gatewayClientDAO.updateLocalDomainByMac(mac, domain.getAddress(), domain.getRecordId());
			}
		}
	}

	/**
	 * Each type has its own on/off parameter, so public and local DNS can be switched
	 * independently.
	 */
	private boolean isDnsEnabled(Type type) {
		ParameterCode code = type == Type.PUBLIC ? ParameterCode.GATEWAYCLIENT_UPNP_ADDRESS_DNS : ParameterCode.GATEWAYCLIENT_LOCAL_DOMAIN_ADDRESS_DNS; 
		return parameterService.getBoolParameterValue(code);
	}

	private DnsGate getDnsGate() {
		String value = parameterService.getParameterValue(ParameterCode.GATEWAYCLIENT_DNS_GATE);
		if (Utils.isBlank(value)) {
			log.error("Not found GATEWAYCLIENT_DNS_GATE parameter");
			return null;
		}
		if ( value.equalsIgnoreCase("dnsimple")) {
			return DnsGate.DNSIMPLE;
		}
		if ( value.equalsIgnoreCase("comm_server")) {
			return DnsGate.COMM_SERVER;
		}
		log.error("Not supported dns gate: " + value);
		return null;
	}

	private Integer getRecordId(GatewayClientEntity client, Type type) {
		return type == Type.PUBLIC ? client.getDomainRecordId() : client.getLocalDomainRecordId();
	}

	private String getAddress(GatewayClientEntity client, Type type) {
		return type == Type.PUBLIC ? client.getUpnpAddress() : client.getLocalAddressDns();
	}
	
	/**
	 * Rebuilds the pair from the entity's stored fields for the given type, without contacting any
	 * gate.
	 */
	private Domain getDomain(GatewayClientEntity client, Type type) {
		if (type == Type.PUBLIC) {
			return new Domain(client.getDomainRecordId(), client.getUpnpAddress());
		}
		return new Domain(client.getLocalDomainRecordId(), client.getLocalAddressDns());
	}

	/**
	 * Carries the address and record id from either gate to the DAO update in setUpDomain.
	 */
	private class Domain {
		
		private Integer recordId;
		private String address;
		
		public Domain(Integer recorId, String address) {
			super();
			this.recordId = recorId;
			this.address = address;
		}

		public Integer getRecordId() {
			return recordId;
		}
		public String getAddress() {
			return address;
		}
	}
	
	/**
	 * A new name is generated on every call, so re-registering after an IP change gives the client
	 * a new address too.
	 */
	private Domain registerDomain(GatewayClientEntity client, String ipAddress) {
		String upnpAddressName = generateUpnpAdressName(client.getMac());
		Record record = dnsimpleGate.createRecord(upnpAddressName, ipAddress);
		if (record == null) {
			return null;
		}
		return new Domain(record.getId(), dnsimpleGate.getAddress(upnpAddressName));
	}

	/**
	 * For MAC "aa" at clock value 1000, the input is "aa_1000" and the result is its 32-character
	 * lowercase MD5 hex. The same MAC in the same millisecond yields the same name.
	 */
	private String generateUpnpAdressName(String mac) {
		return DigestUtils.md5Hex(mac + "_" + systemSupport.currentTimeMillis());
	}

	/**
	 * Uses the record id still stored on the entity, which is the one about to be replaced.
	 */
	private void deleteDomainRecord(GatewayClientEntity client, Type type) {
		Integer recordId = getRecordId(client, type);
		if (!dnsimpleGate.deleteRecord(recordId)) {
			log.debug("Failed to delete domain record with recordId=" + recordId + ". This domain record with recordId=" + recordId + " shall be removed manually!.");
		}
	}

	/**
	 * Read-only transaction: no database writes, only a resend to the CommServer. Blank arguments
	 * throw IllegalArgumentException before the gate is checked.
	 */
	@Override
	@Transactional(readOnly=true)
	public void notifyCommServerAboutUpnpDomainAddress(String mac, String publicIp) {
		log.trace("start notifyCommServerAboutUpnpDomainAddress(mac=" + mac + ", publicIp=" + publicIp + ")");
		if (Utils.isBlank(mac)) {
			throw new IllegalArgumentException("mac is blank");
		}
		if (Utils.isBlank(publicIp)) {
			throw new IllegalArgumentException("publicIp is blank");
		}
		// check dns gate
		if (DnsGate.COMM_SERVER != getDnsGate()) {
			log.trace("Current dns gata is not commserver.");
			return;
		}
		
		// Takes the first client the list lookup returns, not the not-deleted lookup used
		// elsewhere.
		List<GatewayClientEntity> clients = gatewayClientDAO.findGatewayClientsByMacAddress(mac);
		if ( clients.isEmpty() ) {
			log.debug("Not found any gateway client with mac=" + mac + ".");
			return;
		}
		GatewayClientEntity client = clients.get(0);
		// Without a stored UPnP address there is no name to resend.
		if (Utils.isBlank(client.getUpnpAddress())) {
			return; // no address assigned yet
		}
		// resend the record for the existing name
		String name = domainNameService.getName(client.getUpnpAddress());
		domainNameService.createRecord(name, mac, AddressType.PUBLIC);
	}

	/**
	 * Only PUBLIC has an effect: it keeps the stored address and record id and rewrites only the
	 * port and reason. No DNS record is deleted.
	 */
	@Override
	@Transactional
	public void tearDownDomain(String mac, Type type, Map<Param, Object> params) {
		log.debug("start tearDownDomain(mac=" + mac + ", type=" + type + ", params=" + params + ")");
		
		if (type == Type.PUBLIC) {
			GatewayClientEntity client = gatewayClientDAO.getFirstNotDeletedByMac(mac);
			if (client == null) {
				log.debug("Not found any gateway clients for mac=" + mac + ".");
				return;
			}
			Integer port = (Integer) params.get(Param.UPNP_PORT);
			String reason = (String)params.get(Param.REASON);
			gatewayClientDAO.updateUpnpByMac(mac, client.getUpnpAddress(), client.getDomainRecordId(), port, reason);
		}
	}

	@Override
	public void removeAll(String mac) {
		// A missing client is only logged, the same as in setUpDomain.
		GatewayClientEntity client = gatewayClientDAO.getFirstNotDeletedByMac(mac);
		if (client == null) {
			log.debug("Not found any gateway clients for mac=" + mac + ".");
			return;
		}
		removeAll(client);
	}
	
	/**
	 * Deletes the public and then the local address from the DomainNameService, skipping nulls
	 * only (blank strings are still sent). The entity's fields are not cleared.
	 */
	@Override
	public void removeAll(GatewayClientEntity client) {
		deleteRecordIfNotNull(client.getUpnpAddress());
		deleteRecordIfNotNull(client.getLocalAddressDns());
	}
	
	private void deleteRecordIfNotNull(String record) {
		if ( record != null) {
			domainNameService.deleteRecord(record);
		}
	}
}
