/*
 * Builds a display name for a new LAN device from its type. Cameras and NAS units get a numbered
 * label whose number comes from the device DAO. Web interfaces are named after the gateway client
 * MAC. The number is the stored maximum index plus one; when that maximum is 0, the count of
 * not-deleted devices is used instead.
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
	 * deviceType is matched case-insensitively and must not be null. Any other type returns an
	 * empty string, and only the camera and NAS branches query the DAO.
	 */
	public String generate(Integer userId, String deviceType, String gatewayClientMac) {
		log.trace("start generate(userId=" + userId + ", deviceType=" + deviceType + ", gatewayClientMac="
				+ gatewayClientMac + ")");
		String result = "";
		if (deviceType.equalsIgnoreCase("camera")) {
			result = "Camera #" + getLanDeviceNameIndex(userId, "camera");
		} else if (deviceType.equalsIgnoreCase("nas")) {
			result = "NAS #" + getLanDeviceNameIndex(userId, "nas");
		} else if (deviceType.equalsIgnoreCase("webinterface")) {
			result = "Web Interface " + gatewayClientMac;
		}
		return result;
	}

	/**
	 * Examples: a max of 2.0 gives 3; a max of 0.0 with a count of 2 gives 3; a null max, or a
	 * null count, gives 0 with no one added.
	 */
	private Integer getLanDeviceNameIndex(Integer userId, String deviceClass) {
		log.trace("start getLanDeviceNameIndex()");
		Double foundIndex = lanDeviceDAO.findMaxCameraIndex(userId, deviceClass);
		if (foundIndex == null) {
			log.debug("Found max camera index is null. Returning 0!");
			return 0;
		}

		// intValue truncates, so a stored 2.7 becomes 2 and the name ends in 3.
		int index = foundIndex.intValue();
		log.debug("Found max camera index is " + index);
		if (index == 0) {
			Long devicesCount = lanDeviceDAO.countNotDeletedLanDeviceByUserId(userId, deviceClass);
			if (devicesCount == null) {
				return 0;
			}
			index = devicesCount.intValue();
		}
		log.trace("exit getLanDeviceNameIndex(): " + (index + 1));
		return index + 1;
	}

}
