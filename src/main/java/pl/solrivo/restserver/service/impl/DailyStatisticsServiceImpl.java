/*
 * Collects usage statistics on two schedules that share one gate. An hourly poll sums the
 * connected-device counts reported by every configured comm server and appends the total as an
 * eventlog row. A daily job counts yesterday's connections, app requests, created accounts and
 * unpairings, plus active accounts over the last seven days, and stores them as one daily report.
 * Both jobs return early unless isEnabled allows them, and both cron expressions can be overridden
 * through properties.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.gdserver.rest.response.GetConnectedDevicesCountResponse;
import com.weldenor.gdserver.rest.response.Response;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.restserver.db.dao.DailyReportDAO;
import pl.solrivo.restserver.db.dao.EventlogDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.DailyReportEntity;
import pl.solrivo.restserver.db.main.EventlogEntity;
import pl.solrivo.restserver.service.DailyStatisticsService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.util.MasterInhibitor;
import pl.solrivo.restserver.util.Range;

@Service
public class DailyStatisticsServiceImpl implements DailyStatisticsService {

	private static final Logger log = Logger.getLogger(DailyStatisticsServiceImpl.class);

	private ParameterService parameterService;
	private Connector connector; // for comm server communication
	private DailyReportDAO dailyReportDAO;
	private EventlogDAO eventlogDAO;
	private UserDAO userDAO;
	private LanDeviceDAO lanDeviceDAO;

	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Autowired
	@Required
	public void setConnector(Connector connector) {
		this.connector = connector;
	}

	@Autowired
	@Required
	public void setDailyReportDAO(DailyReportDAO dailyReportDAO) {
		this.dailyReportDAO = dailyReportDAO;
	}

	@Autowired
	@Required
	public void setEventlogDAO(EventlogDAO eventlogDAO) {
		this.eventlogDAO = eventlogDAO;
	}

	@Autowired
	@Required
	public void setUserDAO(UserDAO userDAO) {
		this.userDAO = userDAO;
	}

	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}

	/**
	 * Spring cron with a seconds field first: by default it runs daily at 00:30:00, after
	 * yesterday has ended, unless statistics.daily.schedule overrides it.
	 */
	@Override
	@Scheduled(cron = "${statistics.daily.schedule:0 30 0 * * *}")
	@Transactional
	public void generate() {
		if (!isEnabled()) {
			log.debug("Daily statistics are disabled...");
			return;
		}

		log.info("Generating daily statistics...");
		Range<Date> yesterday = getYesterdayRange();
		Range<Date> last7Days = getLast7DayeRange();

		DailyReportEntity report = new DailyReportEntity();
		// The report is keyed by yesterday's midnight, so a run at 00:30 on day D stores day D-1;
		// active accounts alone use the seven-day window.
		report.setDate(yesterday.getStartValue());
		report.setConnectedDevices(eventlogDAO.countConnectedDevices(yesterday));
		report.setReqeusts(eventlogDAO.countRequestsFromApp(yesterday));
		report.setCreatedAccounts(userDAO.countCreatedUsers(yesterday));
		report.setActiveAccounts(userDAO.countActiveUsers(last7Days));
		report.setUnpairings(lanDeviceDAO.countDeletedDevices(yesterday));

		dailyReportDAO.store(report);
	}

	/**
	 * Both conditions must hold: DAILY_STATISTICS_ENABLED, read with false as its default, and
	 * MasterInhibitor.canPerformMasterTask(). Because of &&, MasterInhibitor is asked only when
	 * the flag is on.
	 */
	private boolean isEnabled() {
		return parameterService.getBoolParameterValue(ParameterService.ParameterCode.DAILY_STATISTICS_ENABLED, false)
				&& MasterInhibitor.canPerformMasterTask();
	}

	/**
	 * For a run at 00:30 on day D, trimTime gives D 00:00:00.000 and one day back gives the start,
	 * D-1 00:00:00.000. One day forward less one millisecond gives the inclusive end, D-1
	 * 23:59:59.999, in the default time zone.
	 */
	private Range<Date> getYesterdayRange() {
		Calendar calendar = new GregorianCalendar();
		trimTime(calendar);

		// travels back to yesterday's 0 minute (midnight)
		calendar.add(Calendar.DAY_OF_MONTH, -1);
		Date startDate = calendar.getTime();

		// search range ends just before next day 0:00
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.MILLISECOND, -1);
		return new Range<Date>(startDate, calendar.getTime());
	}

	/**
	 * Moves the calendar to midnight of its current date; the range helpers need this before they
	 * shift by whole days.
	 */
	private static void trimTime(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Run on day D, covers D-7 00:00:00.000 through D-1 23:59:59.999: seven whole days ending
	 * yesterday, with today excluded.
	 */
	private Range<Date> getLast7DayeRange() {
		Calendar calendar = new GregorianCalendar();
		trimTime(calendar);

		// travels back to the midnight 7 days ago
		calendar.add(Calendar.DAY_OF_MONTH, -7);
		Date startDate = calendar.getTime();

		// search range ends just before today's 0:00
		calendar.add(Calendar.DAY_OF_MONTH, 7);
		calendar.add(Calendar.MILLISECOND, -1);

		return new Range<Date>(startDate, calendar.getTime());
	}

	/**
	 * Default cron fires at minute 0 of every hour. Each run appends one CONNECTED_DEVICES_COUNT
	 * eventlog row with the summed count, as text, in its status, even when that sum is 0.
	 */
	@Override
	@Scheduled(cron = "${statistics.daily.pollConnectedDevices.schedule:0 0 * * * *}")
	@Transactional
	public void pollConnectedDevicesCountStatistics() {
		if (!isEnabled()) {
			return;
		}

		log.debug("Polling number of connected devices...");

		EventlogEntity eventlog = new EventlogEntity();
		eventlog.setSource("COMMSERVER");
		eventlog.setEventType("CONNECTED_DEVICES_COUNT");
		eventlog.setTimestamp(new Date());
		eventlog.setStatus(getConnectedDevicesCount().toString());

		eventlogDAO.createEventlog(eventlog);
	}

	/**
	 * Returns number of devices connected to all comm servers.
	 */
	public Integer getConnectedDevicesCount() {
		// Servers that return null or a non-SUCCESS status are logged and skipped, so the total is
		// a partial sum; with no configured URLs it is 0.
		int count = 0;

		for (String commServerUrl : getCommServerUrls()) {
			GetConnectedDevicesCountResponse response = connector.getWithRetry(
					commServerUrl + "/rest/stats/connected",
					GetConnectedDevicesCountResponse.class);
			if (response == null) {
				log.warn("Failed to get connected devices count for comm server " + commServerUrl + ".");
				continue;
			}

			if (response.getStatus() != Response.Status.SUCCESS) {
				log.warn("Failed to get connected devices count for comm server " + commServerUrl + ", cause=" + response.getErrorCode());
				continue;
			}

			count += response.getConnectedCount();
		}

		return count;
	}

	/**
	 * GDSERVER_ADDRESSES holds URLs separated by ';'. Entries are trimmed and duplicates dropped,
	 * so 'a; b;a' yields {a, b}. An unset parameter gives an empty immutable set.
	 */
	private Set<String> getCommServerUrls() {
		Set<String> urls = new HashSet<String>();
		String joinedUrls = parameterService.getParameterValue(ParameterService.ParameterCode.GDSERVER_ADDRESSES);
		if (joinedUrls == null) {
			return Collections.emptySet();
		}

		String[] splitedUrls = joinedUrls.split(";");
		for (int i = 0; i < splitedUrls.length; i++) {
			urls.add(splitedUrls[i].trim());
		}

		return urls;
	}
}
