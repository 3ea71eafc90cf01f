/*
 * Serves the known firmware versions of each device model from an in-memory map, and records the
 * firmware version a gateway client reports. init runs one load at start-up and only logs a
 * failure, so the map stays null until a load succeeds, which isInitialized reports.
 * cacheFirmwareEntities builds a complete new map and then assigns it to a volatile field, so
 * readers of getFirmwareVersions take no lock and see either the old map or the new one.
 * storeCurrentVersion checks the flag, its input, authorization and the client row in that order,
 * and writes only when the stored version differs.
 */
package pl.solrivo.restserver.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import pl.solrivo.restserver.db.dao.FirmwareDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.main.FirmwareEntity;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.service.FirmwareService;
import pl.solrivo.restserver.service.FirmwareVersion;
import pl.solrivo.restserver.service.GatewayClientService;

/**
 * Keeps the firmware rows in memory, grouped by model; the cache is filled at start-up and
 * refreshed by cacheFirmwareEntities(). The version a gateway client reports is stored on its row.
 */
@Service
public class FirmwareServiceImpl implements FirmwareService {
	private static final Logger log = Logger.getLogger(FirmwareServiceImpl.class);

	private FirmwareDAO firmwareDAO;
	private GatewayClientDAO gatewayClientDAO;
	private GatewayClientService gatewayClientService;

	@Value("${firmware.storeCurrentVersion:true}")
	private boolean storeCurrentVersion;

	/**
	 * Assigned only as a whole by cacheFirmwareEntities, not edited entry by entry; null until the
	 * first load succeeds.
	 */
	private volatile Map<String, List<FirmwareVersion>> cache;
	/**
	 * Number of rows in the last load, not the number of models: three rows for two models gives
	 * 3.
	 */
	private volatile int cacheSize;

	@Autowired
	@Required
	public void setFirmwareDAO(FirmwareDAO firmwareDAO) {
		this.firmwareDAO = firmwareDAO;
	}

	@Autowired
	@Required
	public void setGatewayClientDAO(GatewayClientDAO gatewayClientDAO) {
		this.gatewayClientDAO = gatewayClientDAO;
	}

	@Autowired
	@Required
	public void setGatewayClientService(GatewayClientService gatewayClientService) {
		this.gatewayClientService = gatewayClientService;
	}

	@PostConstruct
	public void init() {
		// A failed load is logged rather than rethrown so that bean creation still completes; the
		// cache then stays null until a later refresh succeeds.
		try {
			cacheFirmwareEntities();
		} catch (RuntimeException e) {
			log.warn("Failed to cache firmware entities: " + e.getMessage());
		}
	}

	@Override
	public boolean isInitialized() {
		return cache != null;
	}

	@Override
	public List<FirmwareVersion> getFirmwareVersions(String model) {
		// A blank model is rejected before any lookup, with the error code shown.
		if (StringUtils.isBlank(model)) {
			throw new GetFirmwareVersionException(GetFirmwareVersionException.ErrorCode.NO_MAC);
		}
		List<FirmwareVersion> versions = cache.get(model);
		// An unknown model yields an empty list rather than null; a known model returns the list
		// held in the cache.
		return versions == null ? Collections.<FirmwareVersion>emptyList() : versions;
	}

	@Override
	public synchronized void cacheFirmwareEntities() {
		List<FirmwareEntity> firmwareEntities = firmwareDAO.getAll();
		Map<String, List<FirmwareVersion>> newCache = new HashMap<String, List<FirmwareVersion>>();
		for (FirmwareEntity firmware : firmwareEntities) {
			// Rows sharing a model are appended in the order getAll returns them, e.g. rows (A,1),
			// (B,5), (A,2) give A→[1,2] and B→[5].
			List<FirmwareVersion> versions = newCache.get(firmware.getModel());
			if (versions == null) {
				versions = new ArrayList<FirmwareVersion>();
				newCache.put(firmware.getModel(), versions);
			}
			versions.add(new FirmwareVersion(firmware.getVersion()));
		}
		cache = newCache;
		cacheSize = firmwareEntities.size();
		log.debug("Cached " + cacheSize + " firmware entities.");
	}

	@Override
	public int getCacheSize() {
		return cacheSize;
	}

	@Override
	public void storeCurrentVersion(String haid, String requestIp, Integer versionId) {
		// With the flag off the call returns quietly, even for a blank haid or a null version.
		if (!storingCurrentVersionEnabled()) {
			return;
		}
		if (StringUtils.isBlank(haid)) {
			throw new GetFirmwareVersionException(GetFirmwareVersionException.ErrorCode.NO_HAID);
		}
		if (versionId == null) {
			throw new GetFirmwareVersionException(GetFirmwareVersionException.ErrorCode.NO_CURRENT_VERSION);
		}
		// Authorization is checked before the client row is read from the database.
		if (!gatewayClientService.isAuthorized(haid, requestIp)) {
			throw new GetFirmwareVersionException(GetFirmwareVersionException.ErrorCode.UNAUTHORIZED);
		}
		// Only a row that is not deleted and matches the haid counts; when there is none, the
		// generic ERROR code is thrown.
		GatewayClientEntity gatewayClient = gatewayClientDAO.getFirstNotDeletedByMac(haid);
		if (gatewayClient == null) {
			throw new GetFirmwareVersionException(GetFirmwareVersionException.ErrorCode.ERROR);
		}
		// equals on the Integer skips the write when nothing changed; a null stored version counts
		// as different, so it is filled in.
		if (!versionId.equals(gatewayClient.getLuaDriversVersion())) {
			gatewayClient.setLuaDriversVersion(versionId);
			gatewayClientDAO.updateGatewayClientWithTransaction(gatewayClient);
		}
	}

	@Override
	public boolean storingCurrentVersionEnabled() {
		return storeCurrentVersion;
	}
}
