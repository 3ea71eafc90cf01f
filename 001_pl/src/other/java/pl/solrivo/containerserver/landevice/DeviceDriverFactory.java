/*
 * Picks LAN device driver beans from the Spring context by bean name. A name comes from a MAC
 * prefix table built from comma-separated parameter lists, from a device's stored description, or
 * from a class, make and model lookup through the DAO. The prefix table is rebuilt on every MAC
 * lookup, so parameter changes apply without a restart.
 */
package pl.solrivo.containerserver.landevice;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.db.dao.DeviceDescDAO;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.ParameterService;

@Component
public class DeviceDriverFactory implements ApplicationContextAware {
	
	private static Logger log = Logger.getLogger(DeviceDriverFactory.class);
	
	private ApplicationContext applicationContext;
	private ParameterService parameterService;
	private DeviceDescDAO deviceDescDAO;
	
	@Required @Autowired
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Required @Autowired
	public void setDeviceDescDAO(DeviceDescDAO deviceDescDAO) {
		this.deviceDescDAO = deviceDescDAO;
	}


	/**
	 * Maps a prefix to a driver bean name. It is shared state, rewritten only inside the
	 * synchronized MAC lookup.
	 */
	private Map<String, String> drivers = new HashMap<String, String>();

	
	/**
	 * Adds each trimmed comma-separated prefix for one driver. A missing or blank parameter adds
	 * nothing. A prefix listed for two drivers keeps whichever driver is loaded later.
	 */
	private void loadMacPrefixes(ParameterService.ParameterCode code, String driver) {
		log.trace("start loadMacPrefixes(code=" + code + ", driver=" + driver + ")");
		
		String prefixes = parameterService.getParameterValue(code);
		if (prefixes == null || prefixes.trim().isEmpty())
			log.debug("Device driver MAC prefixes missing in DB: " + driver);
		else {
			String[] macPrefixes = prefixes.split(",");
			for (String macPrefix : macPrefixes)
				drivers.put(macPrefix.trim(), driver);
		}
	}

	
	/**
	 * Clears and reloads the table before each lookup, hence synchronized. The key is the first 8
	 * characters of the MAC, so "00:1A:2B:3C:4D:5E" looks up "00:1A:2B", and stored prefixes must
	 * use that form. A MAC shorter than 8 characters throws; an unknown prefix gives null.
	 */
	public synchronized String getDriverClassNameByMacPrefix(String mac) {
		log.debug("start getDriverClassNameByMacPrefix(mac=" + mac + ")");

		drivers.clear();
		loadMacPrefixes(ParameterService.ParameterCode.LANDEVICE_NAS_MAC_PREFIXES, "NAS");
		loadMacPrefixes(ParameterService.ParameterCode.LANDEVICE_TRENDNET_MAC_PREFIXES, "CameraNipcaGeneric");
		loadMacPrefixes(ParameterService.ParameterCode.LANDEVICE_VIVOTEK_MAC_PREFIXES, "CameraVivotekGeneric");
		loadMacPrefixes(ParameterService.ParameterCode.LANDEVICE_BRICKCOM_MAC_PREFIXES, "CameraBrickcomGeneric");
		loadMacPrefixes(ParameterService.ParameterCode.LANDEVICE_COMPRO_MAC_PREFIXES, "CameraComproGeneric");
		loadMacPrefixes(ParameterService.ParameterCode.LANDEVICE_EDIMAX_MAC_PREFIXES, "CameraEdimaxGeneric");
		loadMacPrefixes(ParameterService.ParameterCode.LANDEVICE_STARGATE_WEB_INTERFACE_PREFIXES, "StargateWebInterface");
		
		String macPrefix = mac.substring(0, 8);
		return drivers.get(macPrefix);
	}

	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	
	/**
	 * Legacy mode is set only on the CameraVivotekGeneric bean, and only when true. Other beans
	 * keep whatever setting they have.
	 */
	public GenericLanDevice getDriver(String deviceClassName, boolean legacyMode) {
		GenericLanDevice driver = (GenericLanDevice)applicationContext.getBean(deviceClassName);
		if (deviceClassName.equals("CameraVivotekGeneric") && legacyMode)
			driver.setLegacyMode(legacyMode);
		return driver;
	}
	
	/**
	 * Returns null for a null device, a missing description or a blank driver class. Legacy mode
	 * is derived only after that check, so the device is non-null there.
	 */
	public GenericLanDevice getDriver(LanDeviceEntity device) {
		String driverClassName = getDriverClassName(device);
		if (driverClassName == null || driverClassName.trim().isEmpty())
			return null;
		else
			return getDriver(driverClassName, getLegacyMode(device));
	}

	public GenericLanDevice getDriverByMacPrefix(String mac, boolean legacyMode) {
		log.debug("start getDriverByMacPrefix(mac=" + mac + ")");
		
		String driverClassName = getDriverClassNameByMacPrefix(mac);
		if (driverClassName == null) {
			// The same 8-character cut as the lookup, so the logged prefix is exactly the key that
			// was missing.
			log.warn("Not found driver for mac prefix " + mac.substring(0, 8) + "!");
			return null;
		} else
			return getDriver(driverClassName, legacyMode);
	}

	
	private String getDriverClassName(LanDeviceEntity device) {
		return (device == null || device.getDeviceDesc() == null) ? null : device.getDeviceDesc().getDriverclass();
	}

	
	/**
	 * A device that has a router_address parameter counts as legacy.
	 */
	private boolean getLegacyMode(LanDeviceEntity device) {
		return device.hasParam("router_address");
	}

	
	/**
	 * Drivers found through a description never get legacy mode.
	 */
	public GenericLanDevice getDriver(String deviceClass, String make, String model) {
		DeviceDescEntity deviceDesc = deviceDescDAO.findDeviceDesc(deviceClass, make, model);
		if (deviceDesc == null) {
			log.warn("Not found device desc for deviceClass=" + deviceClass + ", make=" + make + ", model=" + model + ")");
			return null;
		} else
			return getDriver(deviceDesc.getDriverclass(), false);
	}

}
