/*
 * Reads and writes per-device parameter strings keyed by a device MAC (haId) and a MacParamKey.
 * Each operation has two entry paths. One resolves the device from the logged-in user's first
 * non-deleted gateway client, and the other takes an explicit haId that GatewayClientService must
 * authorize for the request IP. Both paths must find a registered, non-deleted gateway before
 * touching MacParamDAO, and failures surface as unchecked exceptions carrying an ErrorCode. Writes
 * share setMacParamInternal, which creates or updates the entry inside the caller's transaction.
 */
package pl.solrivo.restserver.service.impl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.MacParamDAO;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.MacParamEntity;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.MacParamService;

@Service
public class MacParamServiceImpl implements MacParamService {
	private static final Logger log = Logger.getLogger(MacParamServiceImpl.class);

	private AuthenticationUtils authUtils;
	private GatewayClientDAO gatewayClientDAO;
	private MacParamDAO macParamDAO;
	private GatewayClientService gatewayClientService;

	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Autowired
	@Required
	public void setGatewayClientDAO(GatewayClientDAO gatewayClientDAO) {
		this.gatewayClientDAO = gatewayClientDAO;
	}

	@Autowired
	@Required
	public void setMacParamDAO(MacParamDAO macParamDAO) {
		this.macParamDAO = macParamDAO;
	}

	@Autowired
	@Required
	public void setGatewayClientService(GatewayClientService gatewayClientService) {
		this.gatewayClientService = gatewayClientService;
	}

	@Transactional(readOnly = true)
	@Override
	public String getMacParam(MacParamEntity.MacParamKey key) {
		// Checks run in a fixed order: login first, then device ownership. A missing stored
		// parameter is not an error and yields null.
		if (!authUtils.isLoggedIn()) {
			throw new GetMacParamException(GetMacParamException.ErrorCode.NOT_AUTHORIZED);
		}
		GatewayClientEntity client = getClientByUserId(authUtils.getCurrentUserId());
		if (client == null) {
			throw new GetMacParamException(GetMacParamException.ErrorCode.DEVICE_NOT_FOUND);
		}
		MacParamEntity macParam = macParamDAO.getMacParam(client.getMac(), key);
		return macParam == null ? null : macParam.getParams();
	}

	/**
	 * When a user has several non-deleted clients, only the first one the DAO returns is used.
	 */
	private GatewayClientEntity getClientByUserId(Integer userId) {
		List<GatewayClientEntity> clients = gatewayClientDAO.getNotDeletedByUserId(userId);
		return clients.isEmpty() ? null : clients.get(0);
	}

	@Transactional(readOnly = true)
	@Override
	public String getMacParam(String haId, MacParamEntity.MacParamKey key, String requestIp) {
		// A blank haId or IP fails before any authorization or database work. Authorization is
		// checked before the device lookup, so an unauthorized caller gets NOT_AUTHORIZED even for
		// an unknown device.
		throwIf(StringUtils.isBlank(haId),  GetMacParamWithHaidException.ErrorCode.NO_HAID);
		throwIf(StringUtils.isBlank(requestIp), GetMacParamWithHaidException.ErrorCode.NO_REQUEST_IP);
		if (!gatewayClientService.isAuthorized(haId, requestIp)) {
			log.info("Device with haId=" +haId + " is not authorized to get mac params");
			throw new GetMacParamWithHaidException(GetMacParamWithHaidException.ErrorCode.NOT_AUTHORIZED);
		}
		// The haId serves as the MAC both for the gateway lookup and for the parameter lookup.
		final GatewayClientEntity client = getClientByHaid(haId);
		throwIf(client == null, GetMacParamWithHaidException.ErrorCode.DEVICE_NOT_FOUND);
		final MacParamEntity macParam = macParamDAO.getMacParam(haId, key);
		return macParam == null ? null : macParam.getParams();
	}

	private void throwIf(boolean condition, GetMacParamWithHaidException.ErrorCode errorCode) {
		if (condition) {
			throw new GetMacParamWithHaidException(errorCode);
		}
	}

	private GatewayClientEntity getClientByHaid(String haid) {
		return gatewayClientDAO.getFirstNotDeletedByMac(haid);
	}

	/**
	 * Upsert. A new entity is stored with store(macParam, false), and a null result raises
	 * SetMacParamException with ERROR. An existing entity only has its params replaced in place,
	 * and no store call is made for it here.
	 */
	private void setMacParamInternal(String haId, MacParamEntity.MacParamKey key, String params) {
		MacParamEntity macParam = macParamDAO.getMacParam(haId, key);
		if (macParam == null) {
			macParam = new MacParamEntity();
			macParam.setMac(haId);
			macParam.setKey(key);
			macParam.setParams(params);
			if (macParamDAO.store(macParam, false) == null) {
				throw new SetMacParamException(SetMacParamException.ErrorCode.ERROR);
			}
		} else {
			macParam.setParams(params);
		}
	}

	@Transactional
	@Override
	public void setMacParam(MacParamEntity.MacParamKey key, String params) {
		if (!authUtils.isLoggedIn()) {
			throw new SetMacParamException(SetMacParamException.ErrorCode.NOT_AUTHORIZED);
		}
		GatewayClientEntity client = getClientByUserId(authUtils.getCurrentUserId());
		if (client == null) {
			throw new SetMacParamException(SetMacParamException.ErrorCode.DEVICE_NOT_FOUND);
		}
		setMacParamInternal(client.getMac(), key, params);
	}

	@Transactional
	@Override
	public void setMacParam(String haId, MacParamEntity.MacParamKey key, String params, String requestIp) {
		if (StringUtils.isBlank(requestIp)) {
			throw new SetMacParamException("No request IP for device: " + haId, SetMacParamException.ErrorCode.NOT_AUTHORIZED);
		}
		if (!gatewayClientService.isAuthorized(haId, requestIp)) {
			String errMsg = "Device: " + haId + " is not authorized to set params";
			// The message is built in every case but logged only at debug level; it is also
			// carried by the exception.
			if (log.isDebugEnabled()) {
				log.debug(errMsg);
			}
			throw new SetMacParamException(errMsg, SetMacParamException.ErrorCode.NOT_AUTHORIZED);
		}
		// Registration is checked by counting rather than by loading an entity; zero non-deleted
		// gateways with this MAC gives DEVICE_NOT_FOUND.
		Long gatewayCount = gatewayClientDAO.countNotDeletedByMac(haId);
		if (gatewayCount <=0) {
			String errMsg = "Device: " + haId + " is not registered in system";
			if (log.isDebugEnabled()) {
				log.debug(errMsg);
			}
			throw new SetMacParamException(errMsg, SetMacParamException.ErrorCode.DEVICE_NOT_FOUND);
		}

		setMacParamInternal(haId, key, params);
	}

}
