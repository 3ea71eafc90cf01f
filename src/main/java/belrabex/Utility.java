/*
 * Static helpers that convert between integers, byte arrays, hex and ASCII strings, IPv4 text and
 * MD5 digests. Bytes are read as unsigned 0–255 when turned into numbers or text, and multi-byte
 * integers are big-endian. The private byteArrayToString formats the delimited decimal and hex
 * variants, and the byteArrayASCIIToString overloads all pass through to the four-argument
 * version.
 */
package belrabex;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

public class Utility {
    private static Logger log = Logger.getLogger(Utility.class);

    /**
     * Big-endian: 0x01020304 becomes {1, 2, 3, 4}.
     */
    public static final byte[] intToByteArray(int value) {
        return new byte[] {
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value};
    }

    public static final long byteArrayToInt(byte[] b) {
        return byteArrayToInt(b, 0, b.length);
    }

    /**
     * Reads length bytes big-endian starting at pos: {1, 2} gives (1 << 8) + 2 = 258. Four bytes
     * with a top byte of 0x80 or above give a negative int. Beyond four bytes, Java masks shifts
     * of 32 or more, so earlier bytes land in low positions.
     */
    public static final int byteArrayToInt(byte[] b, int pos, int length) {
        int result = 0;

        for ( int i = 0; i < length; i++ ) {
            result += ( b[pos+i] & 0xFF ) << 8 * ( length - i - 1 );
        }

        return result;
    }

    /**
     * Each pair of hex digits, in either case, makes one byte: "0aFF" gives {10, -1}. An
     * odd-length string throws StringIndexOutOfBoundsException when the last character is reached.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    private static final String byteArrayToString(byte[] data, int offset, int size, String delim, boolean hex) {
        String result = new String();

        for ( int i = offset; i < offset + size; i++ ) {
            // Maps the signed byte to 0–255, so -1 prints as 255 or FF.
            int value = data[i] < 0 ? data[i] + 256 : data[i];
            if ( hex ) {
                result += String.format("%02X",value);
            } else {
                result += Integer.toString(value);
            }

            // The delimiter goes only between items: {10, -1} with ":" gives "0A:FF" in hex or
            // "10:255" in decimal.
            if ( i != offset + size - 1 ) {
                result += delim;
            }
        }

        return result;
    }

    public static final String byteArrayASCIIToString(byte[] data, int offset, int size, char delim) {
        String result = new String();

        for ( int i = offset; i < offset + size; i++ ) {
            int value = data[i] < 0 ? data[i] + 256 : data[i];
            // A zero delim means there is no terminator. Otherwise copying stops before the first
            // matching byte, so delim ';' turns {'a','b',';','c'} into "ab".
            if ( delim != 0 && value == delim ) {
                break;
            }
            result += (char)value;
        }

        return result;
    }

    public static final String byteArrayASCIIToString(byte[] data, int offset) {
        return byteArrayASCIIToString(data, offset, data.length - offset, (char)0);
    }

    public static final String byteArrayASCIIToString(byte[] data) {
        return byteArrayASCIIToString(data, 0);
    }

    public static final String byteArrayToString(byte[] data, String delim) {
        return byteArrayToString(data, 0, data.length, delim, false);
    }

    public static final String byteArrayToString(byte[] data, int offset, int size, String delim) {
        return byteArrayToString(data, offset, size, delim, false);
    }

    public static final String byteArrayToHexString(byte[] data, int offset, int size, String delim) {
        return byteArrayToString(data, offset, size, delim, true);
    }

    public static byte[] stringToByteArray(String message) {
        byte[] result = new byte[message.length()];
        for ( int i = 0; i < message.length(); i++ ) {
            // Only the low 8 bits of each char are kept, so characters above 255 are not
            // preserved.
            result[i] = (byte)message.charAt(i);
        }
        return result;
    }

    public static String generateMD5(String input){
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");

            m.reset();
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently on different platforms.
            m.update(input.getBytes());
            byte[] md5hash = m.digest();
            BigInteger bigInt = new BigInteger(1, md5hash);
            // BigInteger drops leading zero bytes, and %032x pads the result back to 32 lowercase
            // hex digits.
            return String.format("%032x", bigInt);
        } catch (NoSuchAlgorithmException ex) {
            log.error("Cannot find digest algorithm");
            // Callers receive null rather than an exception when MD5 is unavailable.
            return null;
        }
    }

    public static byte[] ipAddressToByteArray(String ipAddress) {
        byte[] result = new byte[4];
        String[] octets = ipAddress.split("\\.");
        for ( int i = 0; i < 4; i++ ) {
            int octet = Integer.parseInt(octets[i]);
            result[i] = (byte)octet;
        }
        return result;
    }

    public static String byteArrayASCIIToString(byte[] data, int offset, int size) {
        return byteArrayASCIIToString(data, offset, size, (char)0);
    }
}
