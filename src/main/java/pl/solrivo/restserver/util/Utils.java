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

	private static final Logger log = Logger.getLogger(Utils.class);
	private static final String DIGITS_PATTERN = "[0-9]+";

	/**
	 *
	 * @param text data podana w formie tekstu
	 * @param pattern wzorzec wg jakiego ma byæ skonwertowana data zawarta w tekscie, zgodny
	 * z SimpleDateFormat
	 * @param locale lokalizacja (w Wielkiej Brytanii i w Polsce daty odczytuje inaczej)
	 * @param timeZone strefa czasowa, opcjonalna
	 * @return data skonwertowana do formy obiektu typu Date
	 * lub null jeœli tekstu nie da siê sparsowaæ
	 */
	public static Date parseDate(String text, String pattern, Locale locale, TimeZone timeZone) {
		log.debug("start parseDate(text=" + text + ", pattern=" + pattern + ", locale=" + locale + ")");
		if (locale == null)
			locale = Locale.getDefault();

		//dla podanego pattern tworzony jest wzorzec przeksztalcania daty
		//(ang. SimpleDateFormat@see)
		//format to np. yyyy.MM.dd (TIP: M wielkie oznacza miesiac
		//czyli jest istotna jakiego typu jest znak)
		//for parsing from a date to a string use format();
		//for parsing from the string to a date use parse()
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

	public static Date parseDate(String text, String pattern) {
		log.debug("start parseDate(text=" + text + " , pattern=" + pattern + ")");
		return parseDate(text, pattern, null, null);
	}

	public static String formatDate(Date date, String pattern) {
		log.debug("start formatDate(date=" + date + ", pattern=" + pattern + ")");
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

	public static String formatDate(Date date, String pattern, Locale locale) {
		log.debug("start formatDate(date=" + date + ", pattern=" + pattern + ", locale=" + locale + ")");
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

	/**
	 * Funkcja do budowania daty (obiektu java.util.Date)
	 * z sekund oraz mikrosekund.
	 * <p>
	 * Mikrosekundy s¹ zaokr¹glane w dó³ do milisekund.
	 *
	 * @param seconds
	 *            sekundy
	 * @param microseconds
	 *            mikrosekundy
	 * @return data z dok³adnoœci¹ do milisekund.
	 */
	public static Date buildDate(Integer seconds, Integer microseconds) {
		long date = (seconds * 1000l) + (microseconds / 1000l);
		return new Date(date);
	}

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
	 * Sprowadza godznê do zero
	 * */
	public static Date truncateTime(Date date) {
		return adjustTime(date, 0, 0, 0, 0);
	}

	/**
	 * Metoda adjustDate edytuje date
	 *
	 * @param addMode
	 * true - operator dodawaj¹cy, false - operator nadpisuj¹cy (zachowuje siê jak set())
	 */
	public static Date adjustDate(Date date, int field, int amount, boolean addMode) {
		if (date == null)
			return null;
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		if (addMode)
			cal.add(field, amount);
		else
			cal.set(field, amount);
		return cal.getTime();
	}

	/**
	 * Rozbija podany przez argument adres MAC na pary znaków
	 * oraz oddziela je dwukropkami
	 *
	 * @param mac
	 *            adres mac
	 */
	public static String formatMacAddress(String mac) {
		if (mac == null)
			return null;
		mac = mac.replaceAll("[:-]", "");
		if (mac.length() != 12) {
			return null;
		}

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
	 * Sprawdza, czy wersja w formacie major.minor jest co najmniej wersj¹ minimaln¹
	 *
	 * @param gatewayClientVersion
	 * @param minimalVersion
	 */
	public static boolean isAtMinimalVersion(String gatewayClientVersion, String minimalVersion) {
		boolean uses = false;
		if (gatewayClientVersion == null || minimalVersion == null) {
			return uses;
		}

		String lanDeviceVersion = gatewayClientVersion;
		String[] lanDeviceValues = lanDeviceVersion.split("\\.");
		String[] minimalValues = minimalVersion.split("\\.");
		if (lanDeviceValues.length != 2 || minimalValues.length != 2) {
			return uses;
		}

		int lanDeviceMajor = Integer.parseInt(lanDeviceValues[0]);
		int lanDeviceMinor = Integer.parseInt(lanDeviceValues[1]);
		int minimalMajor = Integer.parseInt(minimalValues[0]);
		int minimalMinor = Integer.parseInt(minimalValues[1]);

		if (lanDeviceMajor > minimalMajor) {
			uses = true;
		} else if (lanDeviceMajor < minimalMajor) {
			uses = false;
		} else {
			//major taki sam
			if (lanDeviceMinor >= minimalMinor) {
				uses = true;
			}
		}

		return uses;
	}

	public static Integer clamp(Integer value, int min, int max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	public static boolean isBlank(String text) {
		if (text == null || text.trim().isEmpty()) {
			return true;
		}
		return false;
	}

	public static Integer getSize(Collection<?> collection) {
		return collection == null ? null : collection.size();
	}

	public static Integer getSize(Map<?, ?> map) {
		return map == null ? null : map.size();
	}

	public static <T> StringEntity createEntity(T source) throws UnsupportedEncodingException {
		Gson gson = new Gson();
		String json = gson.toJson(source);
		return new StringEntity(json, "UTF-8");
	}

	public static boolean isDigits(String text) {
		if (text == null || !text.matches(DIGITS_PATTERN)) {
			return false;
		}
		return true;
	}
}
