/*
 * Keeps a public or local DNS name for a gateway client in step with its IP address, and stores
 * the result on every gateway client row that shares the MAC. setUpDomain reads two parameters:
 * whether DNS is enabled for the type, and which gate to use. The DNSIMPLE path reuses, replaces
 * or registers a record by comparing the stored record's content with the given IP. The
 * COMM_SERVER path asks the domain name service for an address, or re-sends a record the service
 * has lost. Record names are MD5 hashes of the MAC and the current time.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.model.DomainName;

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
import pl.solrivo.restserver.service.SystemSupport;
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
	 * Backends that getDnsGate can select; a missing or unrecognised parameter value yields null
	 * instead.
	 */
	private enum DnsGate {
		DNSIMPLE, COMM_SERVER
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

	@Override
	@Transactional
	public void setUpDomain(String mac, String ipAddress, Type type, Map<Param, Object> params) {
		log.debug(new StringBuilder("start setUpDomain(mac=").append(mac).append(", ipAddress=").append(ipAddress)
				.append(", type=").append(type).append(", params=").append(params).append(")").toString());
		// The first client supplies the stored record id or address that drives the decisions, but
		// every client with this MAC gets the result. An empty list returns with nothing stored.
		List<GatewayClientEntity> clients = gatewayClientDAO.findGatewayClientsByMacAddress(mac);
		if (clients.isEmpty()) {
			log.warn(new StringBuilder("Not found any gateway clients for mac=").append(mac).append(".").toString());
			return;
		}
		GatewayClientEntity client = clients.get(0);
		// When DNS is disabled for this type, the method ends without changing any client.
		if (isDnsEnabled(type)) {
			log.trace(new StringBuilder("Dns is enabled for type=").append(type).append(".").toString());
			Domain domain = null;
			// A null gate falls through to the final else branch, which warns and returns.
			DnsGate dnsGate = getDnsGate();
			log.trace(new StringBuilder("dns gate: ").append(dnsGate).toString());
			if (dnsGate == DnsGate.DNSIMPLE) {
				// A PUBLIC type reads domainRecordId; any other type reads localDomainRecordId.
				Integer recordId = getRecordId(client, type);
				if (recordId == null) {
					log.debug("Not found domain record id. New domain record will be registred.");
					domain = registerDomain(client, ipAddress);
				} else {
					log.debug(new StringBuilder("Found domain record id: ").append(recordId).append(".").toString());
					DnsimpleGate.Record record = dnsimpleGate.getRecord(recordId);
					if (record == null) {
						log.warn(new StringBuilder("Not found domain record for recordId=").append(recordId)
								.append(". New domain record will be registred.").toString());
						domain = registerDomain(client, ipAddress);
					} else {
						log.debug(new StringBuilder("Found record with recordId=").append(recordId).append(".")
								.toString());
						// If the record content differs from the new IP, the old record is deleted
						// and a new one is registered under a fresh name, so the stored address
						// changes. Deletion failure is only logged. If the IPs match, the stored
						// id and address are reused without another call to the gate.
						if (!ipAddress.equals(record.getContent())) {
							log.debug("IP address has chnaged. New domain record will be registred.");
							deleteDomainRecord(client, type);
							domain = registerDomain(client, ipAddress);
						} else {
							log.debug("IP address has not chnaged.");
							domain = getDomain(client, type);
						}
					}
				}
			} else if (dnsGate == DnsGate.COMM_SERVER) {
				// On this path the stored address takes the place of a record id; a blank address
				// means no record exists yet.
				String address = getAddress(client, type);
				if (Utils.isBlank(address)) {
					log.debug("Not found domain record id. New domain record will be registred.");
					String upnpAddressName = generateUpnpAdressName(client.getMac());
					// The record is keyed by the client MAC rather than ipAddress. The boolean
					// result is ignored, and the address is read back by name afterwards.
					domainNameService.createRecord(upnpAddressName, client.getMac(),
							type == DomainService.Type.PUBLIC ? DomainName.AddressType.PUBLIC
									: DomainName.AddressType.LOCAL);
					address = domainNameService.getAddress(upnpAddressName);
				} else {
					// When the service no longer knows the address, the name is recovered from it
					// and the record is re-created under that name, so the stored address stays
					// valid.
					if (domainNameService.getRecord(address) == null) {
						String name = domainNameService.getName(address);
						log.debug(new StringBuilder("Not found address ").append(address)
								.append(" on CommServer. Resending with name ").append(name).append(".").toString());
						domainNameService.createRecord(name, client.getMac(),
								type == DomainService.Type.PUBLIC ? DomainName.AddressType.PUBLIC
										: DomainName.AddressType.LOCAL);
					}
				}
				// The record id is null here, so storing this domain clears the client's DNSimple
				// record id for the type.
				domain = new Domain(null, address);
			} else {
				log.warn(new StringBuilder("Unsupported dns gate: ").append(dnsGate).toString());
				return;
			}
			// This is reached only when registerDomain got no record back from the gate.
			if (domain == null) {
				log.warn(new StringBuilder("Failed to create doamin for mac=").append(mac).append(", ipAddress=")
						.append(ipAddress).append(", type=").append(type).append(".").toString());
				return;
			}
			// store domain
			for (GatewayClientEntity c : clients) {
				if (type == DomainService.Type.PUBLIC) {
					c.setUpnpAddress(domain.getAddress());
					c.setDomainRecordId(domain.getRecordId());
					// params must not be null for PUBLIC. UPNP_PORT must hold an Integer and
					// REASON a String, or the casts throw. Absent keys store null.
					c.setUpnpPort((Integer) params.get(DomainService.Param.UPNP_PORT));
					c.setUpnpReason((String) params.get(DomainService.Param.REASON));
				} else {
					c.setLocalAddressDns(domain.getAddress());
					c.setLocalDomainRecordId(domain.getRecordId());
				}
				gatewayClientDAO.store(c);
			}
		}
	}

	private boolean isDnsEnabled(Type type) {
		// PUBLIC maps to the UPnP DNS parameter; every other type maps to the local one.
		ParameterService.ParameterCode code = (type == Type.PUBLIC
				? ParameterService.ParameterCode.GATEWAYCLIENT_UPNP_ADDRESS_DNS
				: ParameterService.ParameterCode.GATEWAYCLIENT_LOCAL_DOMAIN_ADDRESS_DNS);
		return parameterService.getBoolParameterValue(code);
	}

	private DnsGate getDnsGate() {
		String value = parameterService.getParameterValue(ParameterService.ParameterCode.GATEWAYCLIENT_DNS_GATE);
		if (Utils.isBlank(value)) {
			log.warn("Not found GATEWAYCLIENT_DNS_GATE parameter");
			return null;
		}
		// Matching ignores case, so "DNSimple" and "DNSIMPLE" both select DNSIMPLE.
		if (value.equalsIgnoreCase("dnsimple")) {
			return DnsGate.DNSIMPLE;
		} else if (value.equalsIgnoreCase("comm_server")) {
			return DnsGate.COMM_SERVER;
		}
		log.warn(new StringBuilder("Not supported dns gate: ").append(value).toString());
		return null;
	}

	private Integer getRecordId(GatewayClientEntity client, Type type) {
		return type == DomainService.Type.PUBLIC ? client.getDomainRecordId() : client.getLocalDomainRecordId();
	}

	private String getAddress(GatewayClientEntity client, Type type) {
		return type == DomainService.Type.PUBLIC ? client.getUpnpAddress() : client.getLocalAddressDns();
	}

	private Domain getDomain(GatewayClientEntity client, Type type) {
		if (type == DomainService.Type.PUBLIC) {
			return new Domain(client.getDomainRecordId(), client.getUpnpAddress());
		} else {
			return new Domain(client.getLocalDomainRecordId(), client.getLocalAddressDns());
		}
	}

	/**
	 * Pairs a record id with the address to be stored on the clients.
	 */
	private class Domain {
		private Integer recordId;
		private String address;

		public Domain(Integer recorId, String address) {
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
	 * A fresh name is generated on every call. A null record from the gate is passed on as a null
	 * domain, and the address is resolved by name.
	 */
	private Domain registerDomain(GatewayClientEntity client, String ipAddress) {
		String upnpAddressName = generateUpnpAdressName(client.getMac());
		DnsimpleGate.Record record = dnsimpleGate.createRecord(upnpAddressName, ipAddress);
		if (record == null) {
			return null;
		}
		return new Domain(record.getId(), dnsimpleGate.getAddress(upnpAddressName));
	}

	/**
	 * For example, mac "00:11" at time 1000 hashes the string "00:11_1000" into 32 hex characters.
	 * A null mac becomes "null", and two calls for the same MAC within one millisecond produce the
	 * same name.
	 */
	private String generateUpnpAdressName(String mac) {
		return DigestUtils.md5Hex(new StringBuilder(String.valueOf(mac)).append("_")
				.append(systemSupport.currentTimeMillis()).toString());
	}

	/**
	 * Deletes the id currently stored on the first client for this type. When deletion fails, the
	 * record is left in place.
	 */
	private void deleteDomainRecord(GatewayClientEntity client, Type type) {
		Integer recordId = getRecordId(client, type);
		if (!dnsimpleGate.deleteRecord(recordId)) {
			log.debug(new StringBuilder("Failed to delete domain record with recordId=").append(recordId)
					.append(". This domain record with recordId=").append(recordId)
					.append(" shall be removed manually!.").toString());
		}
	}

	@Override
	@Transactional(readOnly = true)
	public boolean notifyCommServerAboutUpnpDomainAddress(String mac, String publicIp) {
		log.trace(new StringBuilder("start notifyCommServerAboutUpnpDomainAddress(mac=").append(mac)
				.append(", publicIp=").append(publicIp).append(")").toString());
		if (Utils.isBlank(mac)) {
			throw new IllegalArgumentException("mac is blank");
		}
		if (Utils.isBlank(publicIp)) {
			throw new IllegalArgumentException("publicIp is blank");
		}
		if (DnsGate.COMM_SERVER != getDnsGate()) {
			log.trace("Current dns gate is not commserver.");
			return false;
		}
		List<GatewayClientEntity> clients = gatewayClientDAO.findGatewayClientsByMacAddress(mac);
		if (clients.isEmpty()) {
			log.debug(new StringBuilder("Not found any gateway client with mac=").append(mac).append(".").toString());
			return false;
		}
		GatewayClientEntity client = clients.get(0);
		if (Utils.isBlank(client.getUpnpAddress())) {
			return false;
		}
		String name = domainNameService.getName(client.getUpnpAddress());
		return domainNameService.createRecord(name, mac, DomainName.AddressType.PUBLIC);
	}

	@Override
	@Transactional
	public void tearDownDomain(String mac, Type type, Map<Param, Object> params) {
		log.debug(new StringBuilder("start tearDownDomain(mac=").append(mac).append(", type=").append(type)
				.append(", params=").append(params).append(")").toString());
		if (type == DomainService.Type.PUBLIC) {
			List<GatewayClientEntity> clients = gatewayClientDAO.findGatewayClientsByMacAddress(mac);
			if (clients.isEmpty()) {
				log.warn(new StringBuilder("Not found any gateway clients for mac=").append(mac).append(".")
						.toString());
				return;
			}
			for (GatewayClientEntity client : clients) {
				client.setUpnpPort((Integer) params.get(DomainService.Param.UPNP_PORT));
				client.setUpnpReason((String) params.get(DomainService.Param.REASON));
				gatewayClientDAO.store(client);
			}
		}
	}
}
