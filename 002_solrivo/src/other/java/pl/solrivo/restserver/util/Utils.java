package pl.solrivo.restserver.util;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

public class Utils {
	private static Logger log = Logger.getLogger(Utils.class);

	
	/**
	 * Parse date with use of date format pattern.
	 * 
	 * @param text
	 *            date in form of text
	 * @param pattern
	 *            format pattern
	 * @param locale
	 *            locale for localized date
	 * @param timeZone
	 *            time zone requested for date, by default is JVM time zone
	 * @return parsed date
	 */
	public static Date parseDate(String text, String pattern, Locale locale,
			TimeZone timeZone) {
		log.debug("start parseDate(" + "text=" + text + ", pattern=" + pattern + ", locale=" + locale + ")");
		if (locale == null) {
			locale = Locale.getDefault();
		}
		DateFormat dateFormat = new SimpleDateFormat(pattern, locale);
		if (timeZone != null) {
			dateFormat.setTimeZone(timeZone);
		}
		try {
			return dateFormat.parse(text);
			
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Parse date with use of date format pattern.
	 * 
	 * @param text
	 *            date in form of text
	 * @param pattern
	 *            format pattern
	 * @return parsed date
	 */
	public static Date parseDate(String text, String pattern) {
		log.debug("start parseDate(" + "text=" + text + " , pattern=" + pattern + ")");
		return parseDate(text, pattern, null, null);
	}
	
	/**
	 * Convert date to text with use of pattern.
	 * 
	 * @param date
	 * @param pattern
	 * @return date in text format
	 */
	public static String formatDate(Date date, String pattern) {
		log.debug("start formatDate(" + "date=" + date + ", pattern=" + pattern + ")");
		if (date == null) {
			log.warn("Date converted to text can not be null");
			return null;
		}
		if (pattern == null) {
			log.warn("Pattern can not be null to convert date to text.");
			return null;
		}
		DateFormat dateFormat = new SimpleDateFormat(pattern);
		return dateFormat.format(date);
	}
	
	/**
	 * Convert date to text with use of pattern and locale.
	 * 
	 * @param date
	 * @param pattern
	 * @param locale
	 * @return date in text format
	 */
	public static String formatDate(Date date, String pattern, Locale locale) {
		log.debug("start formatDate(" + "date=" + date + ", pattern=" + pattern + ", locale=" + locale + ")");
		if (date == null) {
			log.warn("Date converted to text can not be null");
			return null;
		}
		if (pattern == null) {
			log.warn("Pattern can not be null to convert date to text.");
			return null;
		}
		DateFormat dateFormat = new SimpleDateFormat(pattern, locale);
		return dateFormat.format(date);
	}
	
	public static Date buildDate(Integer seconds, Integer microseconds) {
		long date = seconds.longValue() * 1000L + microseconds.longValue() / 1000L;
		return new Date(date);
	}
	
	/**
	 * Adjust the time of the input timestamp using the following parameters to
	 * achieve the result.
	 * 
	 * @param date
	 *            original timestamp
	 * @param hour
	 *            : hour in the day (0-23)
	 * @param minute
	 *            : minute in hour (0-59)
	 * @param second
	 *            : second in minute (0-59)
	 * @param millisecond
	 *            : millisecond (0 -999)
	 * @return timestamp with adjusted time
	 */
	public static Date adjustTime(Date date, int hour, int minute, int second,
			int millisecond) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, millisecond);
		return calendar.getTime();
	}
	
	/**
	 * Calculate the start of the day of input date
	 * 
	 * @param date
	 *            original timestamp
	 * @return timestamp with time set to midnight
	 */
	public static Date truncateTime(Date date) {
		return adjustTime(date, 0, 0, 0, 0);
	}
	
	/**
	 * Adjust date with given field and amount.
	 * If addMode is true amount is added to original date. Otherwise original field is set to given amount.
	 *
	 * @param date
	 * @param field
	 * @param amount
	 * @param addMode
	 * @return adjusted date
	 */
	public static Date adjustDate(Date date, int field, int amount, boolean addMode) {
		
		if (date == null) {
			return null;
		}
		
		GregorianCalendar cal = new GregorianCalendar(); 
		cal.setTime(date);
		
		if (addMode)
			cal.add(field, amount);
		else
			cal.set(field, amount);
		
		return cal.getTime();
	}
	
	
	/**
	 * Formats the given mac address string into universal format with colons
	 * 
	 * @param mac MAC address in string format
	 * @return Mac address formated to pattern XX:XX:XX:XX:XX:XX
	 */
	public static String formatMacAddress(String mac) {
		if (mac == null) 
			return null;
		mac = mac.replaceAll("[:-]", "");
		if (mac.length() != 12) 
			return null;
		
		StringBuilder formattedMac = new StringBuilder();
		formattedMac.append(mac.substring(0, 2)).append(":");
		formattedMac.append(mac.substring(2, 4)).append(":");
		formattedMac.append(mac.substring(4, 6)).append(":");
		formattedMac.append(mac.substring(6, 8)).append(":");
		formattedMac.append(mac.substring(8, 10)).append(":");
		formattedMac.append(mac.substring(10, 12));
		return formattedMac.toString().toUpperCase();
	}

	/**
	 * Checks if given lan device (gateway) service version string is equal to or greater than given minimal version string. It has to match
	 * the pattern [major].[minor]. If it does not match, returns false. If it matches, compares
	 * major versions. If greater, it means it meets minimal requirement. If less, then it does not. In case major versions
	 * are equal, minor versions are compared. If lan device (gateway) minor version is equal or greater it means it meets the requirements.
	 * 
	 * @param gatewayClientVersion device (gateway) service client version string in [major].[minor] format
	 * @param minimalVersion minimal gateway version required in [major].[minor] format
	 * @return true if gateway version is equal or greater than minimal version, false if lower
	 */
    public static boolean isAtMinimalVersion(String gatewayClientVersion, String minimalVersion) {
    	boolean uses = false;
    	if ( (gatewayClientVersion != null) && (minimalVersion != null) ) {
			String [] lanDeviceValues = gatewayClientVersion.split("\\.");
			String [] minimalValues = minimalVersion.split("\\.");
			
			// both versions must consist of exactly two parts, otherwise return false
			if ( (lanDeviceValues.length == 2) && (minimalValues.length == 2) ) {
				int lanDeviceMajor = Integer.parseInt(lanDeviceValues[0]);
				int lanDeviceMinor = Integer.parseInt(lanDeviceValues[1]);
				int minimalMajor = Integer.parseInt(minimalValues[0]);
				int minimalMinor = Integer.parseInt(minimalValues[1]);
				
				if (lanDeviceMajor > minimalMajor) {
					uses = true;
				} else if (lanDeviceMajor < minimalMajor) {
					uses = false;
				} else {
					//major are equal, check minor
					if (lanDeviceMinor >= minimalMinor)
						uses = true;
				}
			}
    	}
    	return uses;
    }
	
    /**
     * Clamps value
     * 
     * @param value
     * @param min minimum value
     * @param max maximum value
     * @return value limited to the range [min, max]
     */
    public static Integer clamp(Integer value, int min, int max) {
    	if (value < min) {
    		return min;
    	}
    	if (value > max) {
    		return max;
    	}
    	return value;
    }
    
    /**
     * Returns true if null or empty text is provided, otherwise false.
     * 
     * @param text
     * @return true if text is null or blank
     */
    public static boolean isBlank(String text) {
    	return (text == null || text.trim().isEmpty()) ? true : false;
    }
    
    public static Integer getSize(Collection<?> collection) {
    	return (collection == null ? null : collection.size());
    }

    public static Integer getSize(Map<?,?> map) {
    	return (map == null ? null : map.size());
    }

    public static <T> StringEntity createEntity(T source) throws UnsupportedEncodingException {
		Gson gson = new Gson();

		String json = gson.toJson(source);
			
		return new StringEntity(json, "UTF-8");
    }
    
}
