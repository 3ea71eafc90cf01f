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

import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;

/**
 * DeviceDriverFactory is a driver factory implementing the "factory method"
 * pattern which creates the GenericLanDevice object based on the device DB entry
 * or discovered MAC prefixes list.
 *
 */
@Component
public class DeviceDriverFactory implements ApplicationContextAware {
	private static Logger	log = Logger.getLogger(DeviceDriverFactory.class);

	private ApplicationContext applicationContext;

	private ParameterService parameterService;

	@Required
	@Autowired
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	private Map<String, String> drivers = new HashMap<>();
	
	/* Loading devices MAC prefixes to list (Map) */
	private void loadMacPrefixes(ParameterCode code, String driver) {
		log.trace("start loadMacPrefixes(code=" + code + ", driver=" + driver + ")");
		String prefixes = parameterService.getParameterValue(code);
		if (prefixes== null || prefixes.trim().isEmpty()) {
			log.debug("Device driver MAC prefixes missing in DB: " + driver);
			return;
		}
		String macPrefixes[] = prefixes.split(",");
		for (String macPrefix : macPrefixes) {
			drivers.put(macPrefix.trim(), driver);
		}
	}

	/* Load data of MAC prefixes from DB and create driver class string */
	public synchronized String getDriverClassNameByMacPrefix(String mac) {
		log.debug("start getDriverClassNameByMacPrefix(mac=" + mac + ")");
		drivers.clear();
		loadMacPrefixes(ParameterCode.LANDEVICE_NAS_MAC_PREFIXES, "NAS");
		loadMacPrefixes(ParameterCode.LANDEVICE_TRENDNET_MAC_PREFIXES, "CameraNipcaGeneric");
		loadMacPrefixes(ParameterCode.LANDEVICE_VIVOTEK_MAC_PREFIXES, "CameraVivotekGeneric");
		loadMacPrefixes(ParameterCode.LANDEVICE_BRICKCOM_MAC_PREFIXES, "CameraBrickcomGeneric");
		loadMacPrefixes(ParameterCode.LANDEVICE_COMPRO_MAC_PREFIXES, "CameraComproGeneric");
		loadMacPrefixes(ParameterCode.LANDEVICE_EDIMAX_MAC_PREFIXES, "CameraEdimaxGeneric");
		loadMacPrefixes(ParameterCode.LANDEVICE_STARGATE_WEB_INTERFACE_PREFIXES, "StargateWebInterface");

		String macPrefix = mac.substring(0, 8);
		return drivers.get(macPrefix);
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	/* Returns the driver created due to appropriate device driver class */
	public GenericLanDevice getDriver(String deviceClassName, boolean legacyMode) {
		GenericLanDevice driver = (GenericLanDevice) applicationContext.getBean(deviceClassName);
		if (deviceClassName.equals("CameraVivotekGeneric") && legacyMode) {
			driver.setLegacyMode(legacyMode);
		}

		return driver;
	}

	/* Returns the driver for certain device */
	public GenericLanDevice getDriver(LanDeviceEntity device) {
		String driverClassName = getDriverClassName(device);
		if (driverClassName == null) {
			return null;
		}

		return getDriver(driverClassName, getLegacyMode(device));
	}

	/* Returns the driver based on discovered device information (MAC prefix) */
	public GenericLanDevice getDriverByMacPrefix(String mac, boolean legacyMode) {
		log.debug("start getDriverByMacPrefix(mac=" + mac + ")");
		String driverClassName = getDriverClassNameByMacPrefix(mac);

		if (driverClassName == null) {
			log.warn("Not found driver for mac prefix " + mac.substring(0, 8) + "!");
			return null;
		}

		return getDriver(driverClassName, legacyMode);
	}

	/* Get driver class name associated with the device */
	private String getDriverClassName(LanDeviceEntity device) {
		if (device == null || device.getDeviceDesc() == null) {
			return null;
		}

		return device.getDeviceDesc().getDriverclass();
	}

	/* Legacy mode is used when the device has a router address parameter */
	private boolean getLegacyMode(LanDeviceEntity device) {
		return device.hasParam("router_address");
	}

}
