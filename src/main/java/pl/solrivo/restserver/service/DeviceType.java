/*
 * Enumerates the device kinds and parses them leniently from text.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.restserver.util.Utils;

public enum DeviceType {
	
	CAMERA, NAS, GATEWAY, SWITCH;
	
	/**
	 * Trims and upper-cases the input, so " nas " yields NAS; blank or unknown values return null
	 * instead of throwing.
	 */
	public static DeviceType parse(String value) {
		DeviceType result = null;
		if (Utils.isBlank(value) == false) {
			try {
				result = DeviceType.valueOf(value.trim().toUpperCase());
			} catch(IllegalArgumentException e) {
			}
		}
		return result; 
	}
}
