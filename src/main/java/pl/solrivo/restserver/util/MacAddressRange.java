/*
 * Tests whether a MAC address lies in an inclusive range by reading each colon-separated address
 * as a 48-bit hex number and comparing the numbers.
 */
package pl.solrivo.restserver.util;

import org.apache.commons.lang3.StringUtils;

public class MacAddressRange {

	private long startMac;
	private long endMac;

	public MacAddressRange(String startMac, String endMac) {
		this.startMac = toLong(startMac);
		this.endMac = toLong(endMac);
	}

	private long toLong(String mac) {
		// Malformed addresses, including blank or dash-separated ones, throw
		// IllegalArgumentException from both the constructor and contains.
		if (!isMacAddress(mac))
			throw new IllegalArgumentException("invalid mac address: " + mac);
		// 00:00:00:00:00:00
		return Long.parseLong(mac.replace(":", ""), 16);
	}

	private boolean isMacAddress(String text) {
		if (StringUtils.isBlank(text) || !text.matches("^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$")) {
			return false;
		}
		return true;
	}

	public boolean contains(String mac) {
		long numberedMac = toLong(mac);
		if (numberedMac >= startMac && numberedMac <= endMac) {
			return true;
		}

		return false;
	}

}
