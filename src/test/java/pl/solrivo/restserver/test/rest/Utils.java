/*
 * Helpers for REST tests that build fixtures (dates, lists, device params) and compare what
 * EasyMock captured against expected values. The verify methods return false on a mismatch instead
 * of asserting, and the URL and device checks also print or log both sides. Dates are built in the
 * default time zone with milliseconds cleared, and captured debug-log timestamps are compared only
 * down to the second, so constructDate fixtures match values whose milliseconds differ.
 */
package pl.solrivo.restserver.test.rest;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.easymock.Capture;

import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceParam;
import pl.solrivo.restserver.db.main.DebuglogEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;

public class Utils {

	private static Logger log = Logger.getLogger(Utils.class);

	/**
	 * Gives midnight of the given day; the month is one-based, as in constructGregorianCalendar.
	 */
	public static Date constructDate(int year, int month, int day) {
		GregorianCalendar cal = constructGregorianCalendar(year, month, day, 0,
				0, 0);
		return cal.getTime();
	}

	public static Date constructDate(int year, int month, int day, int hour,
			int minute, int second) {
		GregorianCalendar cal = constructGregorianCalendar(year, month, day,
				hour, minute, second);
		return cal.getTime();
	}

	public static GregorianCalendar constructGregorianCalendar(int year,
			int month, int day, int hour, int minute, int second) {
		// Starts from the current time in the default zone, but every field down to milliseconds
		// is overwritten, so only the zone comes from now. GregorianCalendar is lenient by
		// default, so out-of-range values roll over: day 32 becomes a day in the next month.
		GregorianCalendar cal = new GregorianCalendar();
		cal.set(Calendar.YEAR, year);
		// Calendar.MONTH is zero-based, so callers pass 1 to 12: month 1 is stored as
		// Calendar.JANUARY (0).
		cal.set(Calendar.MONTH, month - 1); // -1 tak jak w kontstruktorze
		cal.set(Calendar.DATE, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}


	/**
	 * field is a Calendar constant; add carries into larger fields, so adding 1 to DAY_OF_MONTH on
	 * a month's last day moves into the next month, and a negative amount goes back.
	 */
	public static Date adjustDate(Date date, int field, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(field, amount);
		return calendar.getTime();
	}

	/**
	 * Returns a new mutable ArrayList, unlike the fixed-size Arrays.asList, so tests may add to it
	 * or sort it; calling with no arguments gives an empty list.
	 */
	public static <T> List<T> wrap(T... args) {
		List<T> container = new ArrayList<T>();
		for (T arg : args) {
			container.add(arg);
		}
		return container;
	}

	/**
	 * Porównuje oczekiwany URL do wartoœci argumentu przekazanego do
	 * Capturea
	 *
	 * @param expectedUrl
	 *            oczekiwana wartoœæ
	 * @param capturedUrl
	 *            URL zczytany z Captura
	 * @return true jeœli wartoœci s¹ takie same, false jeœli nie
	 */
	public static boolean verifyUrl(String expectedUrl, String capturedUrl) {
		// Equality is decided by ExaminedUrl.equals rather than by plain string comparison, so the
		// matching rules live in that class.
		ExaminedUrl expected = new ExaminedUrl(expectedUrl);
		ExaminedUrl captured = new ExaminedUrl(capturedUrl);
		if (!expected.equals(captured)) {
			System.out.println("urls are not equal");
			System.out.println("captured url: " + captured);
			System.out.println("expected url: " + expected);
			return false;
		}
		return true;
	}

	public static boolean verifyUrl(String expectedUrl, Capture<URL> capturedUrl) {
		// Compares the string form of the URL that the capture holds.
		return verifyUrl(expectedUrl, capturedUrl.getValue().toString());
	}

	public static boolean verifyTextUrl(String expectedUrl, Capture<String> capturedUrl) {
		return verifyUrl(expectedUrl, capturedUrl.getValue());
	}

	public static void addDeviceParam(LanDeviceEntity device, String name,
			String value, String remoteValue) {
		// Creates the list on first use so that entities built without params can still receive
		// them; params are appended in call order, with no check for duplicate names.
		if (device.getLanDeviceParams() == null) {
			device.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
		}

		LanDeviceParamEntity param = new LanDeviceParamEntity();
		param.setName(name);
		param.setValue(value);
		param.setRemoteValue(remoteValue);
		device.getLanDeviceParams().add(param);
	}

	public static void addDeviceParam(LanDeviceEntity device, Integer id, String name,
									  String value, String remoteValue) {
		if (device.getLanDeviceParams() == null) {
			device.setLanDeviceParams(new ArrayList<LanDeviceParamEntity>());
		}

		LanDeviceParamEntity param = new LanDeviceParamEntity();
		param.setName(name);
		param.setValue(value);
		param.setRemoteValue(remoteValue);
		device.getLanDeviceParams().add(param);
	}

	/**
	 * Same as the entity version, but for the shared LanDevice model and its LanDeviceParam list.
	 */
	public static void addDeviceParam(LanDevice device, String name,
									  String value, String remoteValue) {
		if (device.getLanDeviceParams() == null) {
			device.setLanDeviceParams(new ArrayList<LanDeviceParam>());
		}

		LanDeviceParam param = new LanDeviceParam();
		param.setName(name);
		param.setValue(value);
		param.setRemoteValue(remoteValue);
		device.getLanDeviceParams().add(param);
	}

	/**
	 * Compares the captured entry with the expected one field by field, where a null field matches
	 * only null and the timestamp matches to the whole second.
	 */
	public static boolean verifyDebullogEnity(Capture<DebuglogEntity> captured, DebuglogEntity expected) {
		DebuglogEntity actual = captured.getValue();
		//jeœli referencje s¹ identyczne to obiekty s¹ równe
		if (actual == expected) return true;
		//null nie mo¿e byæ równy
		if (expected == null) return false;
		//klasy obiektów musz¹ byæ równe
		if (actual.getClass() != expected.getClass()) return false;

		//porównanie wskazanych pól:
		if (actual.getDebuglogId() == null) {
			if (expected.getDebuglogId() != null)
				return false;
		} else if (!actual.getDebuglogId().equals(expected.getDebuglogId()))
			return false;
		if (actual.getFile() == null) {
			if (expected.getFile() != null)
				return false;
		} else if (!actual.getFile().equals(expected.getFile()))
			return false;
		if (actual.getJsessionId() == null) {
			if (expected.getJsessionId() != null)
				return false;
		} else if (!actual.getJsessionId().equals(expected.getJsessionId()))
			return false;
		if (actual.getLine() != expected.getLine())
			return false;
		if (actual.getLogLevel() == null) {
			if (expected.getLogLevel() != null)
				return false;
		} else if (!actual.getLogLevel().equals(expected.getLogLevel()))
			return false;
		if (actual.getLoggerName() == null) {
			if (expected.getLoggerName() != null)
				return false;
		} else if (!actual.getLoggerName().equals(expected.getLoggerName()))
			return false;
		if (actual.getMac() == null) {
			if (expected.getMac() != null)
				return false;
		} else if (!actual.getMac().equals(expected.getMac()))
			return false;
		if (actual.getMessage() == null) {
			if (expected.getMessage() != null)
				return false;
		} else if (!actual.getMessage().equals(expected.getMessage()))
			return false;
		if (actual.getNdc() == null) {
			if (expected.getNdc() != null)
				return false;
		} else if (!actual.getNdc().equals(expected.getNdc()))
			return false;
		if (actual.getThread() == null) {
			if (expected.getThread() != null)
				return false;
		} else if (!actual.getThread().equals(expected.getThread()))
			return false;
		if (actual.getUsername() == null) {
			if (expected.getUsername() != null)
				return false;
		} else if (!actual.getUsername().equals(expected.getUsername()))
			return false;

		// Timestamps are checked last, after every other field has matched.
		return verifyTimestamp(actual.getTimestamp(), expected.getTimestamp());
	}

	/**
	 * Both dates are split into fields in the default time zone; for example 12:00:05.100 and
	 * 12:00:05.900 match, but 12:00:05.900 and 12:00:06.000 do not.
	 */
	private static boolean verifyTimestamp(Date actual, Date expected) {
		Calendar act = Calendar.getInstance();
		act.setTime(actual);

		Calendar exp = Calendar.getInstance();
		exp.setTime(expected);

		if (   act.get(Calendar.YEAR) == exp.get(Calendar.YEAR)
			&& act.get(Calendar.MONTH) == exp.get(Calendar.MONTH)
			&& act.get(Calendar.DAY_OF_MONTH) == exp.get(Calendar.DAY_OF_MONTH)
			&& act.get(Calendar.HOUR_OF_DAY) == exp.get(Calendar.HOUR_OF_DAY)
		    && act.get(Calendar.MINUTE) == exp.get(Calendar.MINUTE)
			&& act.get(Calendar.SECOND) == exp.get(Calendar.SECOND))
			return true;
		return false;
	}

	/**
	 * Entity equals decides the device match first; the params are then sorted by name and
	 * compared as lists, so their insertion order does not matter, but their count and each
	 * param's equals do.
	 */
	public static boolean verifyDevice(LanDeviceEntity expectedDevice, LanDeviceEntity device) {
		log.debug("expected: " + expectedDevice);
		log.debug("current:  " + device);

		if (!expectedDevice.equals(device)) {
			log.debug("Device are not equals");
			return false;
		}

		Comparator<LanDeviceParamEntity> paramComparator = new Comparator<LanDeviceParamEntity>() {
			//prosty komparator, który pozwala porównywaæ dwa elementy wed³ug nazwy
			@Override
			public int compare(LanDeviceParamEntity o1, LanDeviceParamEntity o2) {
				// Names must be non-null; Collections.sort is stable, so params with equal names
				// keep their relative order and are compared by position.
				return o1.getName().compareTo(o2.getName());
			}
		};
		// Both lists are sorted in place, so this call reorders the devices' own param lists.
		List<LanDeviceParamEntity> expectedParams = expectedDevice.getLanDeviceParams();
		List<LanDeviceParamEntity> params = device.getLanDeviceParams();

		//sortowanie jest odpowiedzialne za to, aby elementy móc porównaæ
		Collections.sort(expectedParams, paramComparator);
		System.out.println("expectedParams: " + expectedParams);
		Collections.sort(params, paramComparator);
		System.out.println("params:         " + params);

		// After sorting, List.equals requires equal size and pairwise equal params.
		return expectedParams.equals(params);
	}
}
