/*
 * Builds a default display name for a new LAN device. Cameras and NAS units get a running number
 * per user and device class from LanDeviceDAO, web interfaces get the gateway client MAC appended,
 * and any other type gets an empty string.
 */
package pl.solrivo.restserver.service.impl;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.db.dao.LanDeviceDAO;

@Component
public class DeviceNameGenerator {

	private static Logger log = Logger.getLogger(DeviceNameGenerator.class);
	
	private LanDeviceDAO lanDeviceDAO;

	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}

	/**
	 *
	 * @param userId
	 * @param deviceType
	 * "camera", "nas" or "webinterface" (case insensitive)
	 * @param gatewayClientMac
	 * @return generated device name, or an empty string for other device types
	 */
	public String generate(Integer userId, String deviceType, String gatewayClientMac) {
		log.trace("start generate(userId="+userId+", deviceType="+deviceType+", gatewayClientMac="+gatewayClientMac+")");
		// deviceType must not be null, since equalsIgnoreCase is called on it; matching ignores
		// case, so 'CAMERA' also takes this branch.
		if (deviceType.equalsIgnoreCase("camera")) {
			return "Camera #"+getLanDeviceNameIndex(userId, "camera");
		} else if (deviceType.equalsIgnoreCase("nas")) {
			return "NAS #"+getLanDeviceNameIndex(userId, "nas");
		} else if (deviceType.equalsIgnoreCase("webinterface")) {
			return "Web Interface "+gatewayClientMac;
		} else {
			return "";
		}
	}

	/**
	 * Returns the stored maximum plus one, so a maximum of 3 gives 4. A stored 0 falls back to the
	 * count of not deleted devices, so 2 such devices give 3. A null maximum or null count returns
	 * 0 itself, giving a name like 'Camera #0'.
	 */
	private Integer getLanDeviceNameIndex(Integer userId, String deviceClass) { // class = camera or nas
		log.trace("start getLanDeviceNameIndex()");
		Double foundIndex = lanDeviceDAO.findMaxCameraIndex(userId, deviceClass);
		if (foundIndex == null) {
			log.debug("Found max camera index is null. Returning 0!");
			return 0;
		}

		int index = foundIndex.intValue();
		log.debug("Found max camera index is "+index);
		if (index == 0) {
			// no stored index, fall back to the number of not deleted devices
			Long devicesCount = lanDeviceDAO.countNotDeletedLanDeviceByUserId(userId, deviceClass);
			if (devicesCount == null) {
				return 0;
			}
			index = devicesCount.intValue();
		}

		log.trace("exit getLanDeviceNameIndex(): "+(index+1));
		return (index + 1);
	}
}
