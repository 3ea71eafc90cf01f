package pl.solrivo.codegenerator;

import org.springframework.stereotype.Component;

/**
 * Activation codes of gateway clients: the 12 hex digits of the MAC address and 2 hex digits of
 * its check sum (sum of the six MAC bytes modulo 256), written as 12 characters of a 32 letter
 * alphabet in three groups, e.g. "bef7-s6gr-xnew" (the format of ActivationCodeValidator).
 * {@link #decodeCode(String)} gives back the 14 hex digits; {@link #generateCode(String, String)}
 * gives no code (null) when the check sum does not belong to the MAC address.
 */
@Component
public class GCActivationCodeGenerator {

	private static final String ALPHABET = "abcdefghijkmnopqrstuwxyz23456789";
	private static final int CODE_LENGTH = 12;
	private static final int GROUP_LENGTH = 4;

	/**
	 * @param mac MAC address, with or without ':' / '-' separators
	 * @param checksum check sum of the MAC address as a decimal number
	 * @return activation code or null if the MAC address is invalid or the check sum is not its check sum
	 */
	public String generateCode(String mac, String checksum) {
		String hexMac = normalizeMac(mac);
		if (hexMac == null || checksum == null) {
			return null;
		}
		int checksumValue;
		try {
			checksumValue = Integer.parseInt(checksum.trim());
		} catch (NumberFormatException e) {
			return null;
		}
		if (checksumValue != computeChecksum(hexMac)) {
			return null;
		}
		long value = (Long.parseLong(hexMac, 16) << 8) | checksumValue;
		char[] chars = new char[CODE_LENGTH];
		for (int i = CODE_LENGTH - 1; i >= 0; i--) {
			chars[i] = ALPHABET.charAt((int) (value & 0x1F));
			value >>>= 5;
		}
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < CODE_LENGTH; i++) {
			if (i > 0 && i % GROUP_LENGTH == 0) {
				code.append('-');
			}
			code.append(chars[i]);
		}
		return code.toString();
	}

	/**
	 * @param code activation code
	 * @return 12 hex digits of the MAC address followed by 2 hex digits of the check sum, or null if the code cannot be decoded
	 */
	public String decodeCode(String code) {
		if (code == null) {
			return null;
		}
		String chars = code.trim().replace("-", "");
		if (chars.length() != CODE_LENGTH) {
			return null;
		}
		long value = 0;
		for (int i = 0; i < CODE_LENGTH; i++) {
			int digit = ALPHABET.indexOf(chars.charAt(i));
			if (digit < 0) {
				return null;
			}
			value = (value << 5) | digit;
		}
		// 60 bits carry 56 bits of data
		if ((value >>> 56) != 0) {
			return null;
		}
		return String.format("%014X", value);
	}

	private String normalizeMac(String mac) {
		if (mac == null) {
			return null;
		}
		String hexMac = mac.replaceAll("[:-]", "").toUpperCase();
		return hexMac.matches("[0-9A-F]{12}") ? hexMac : null;
	}

	private int computeChecksum(String hexMac) {
		int sum = 0;
		for (int i = 0; i < 12; i += 2) {
			sum += Integer.parseInt(hexMac.substring(i, i + 2), 16);
		}
		return sum & 0xFF;
	}
}
