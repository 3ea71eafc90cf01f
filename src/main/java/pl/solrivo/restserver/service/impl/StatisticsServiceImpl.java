/*
 * Serves admin statistics: every public method first calls authUtils.ensureHasRole(ADMIN), then
 * asks one DAO for a single count or size, or for a list of per-day or per-hour rows. Row lists
 * arrive as Object[] pairs and are turned into StatData by convertFromDailyData or
 * convertFromHourlyData. Queries driven by a Period are narrowed to a window from getDateRange,
 * whose bounds are local midnights produced by prepareDate. getDashboardData and getStatistics
 * combine the other public methods, so the role check runs again inside each delegated call.
 * fillReportingdate inserts one Reportingdate row per calendar day over a fixed two-year span.
 */
package pl.solrivo.restserver.service.impl;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.hm.WebViewer.shared.model.DashboardData;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.Period;
import pl.solrivo.hm.WebViewer.shared.model.StatData;
import pl.solrivo.hm.WebViewer.shared.model.StatisticsType;
import pl.solrivo.restserver.db.dao.EventDAO;
import pl.solrivo.restserver.db.dao.EventlogDAO;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.ReportingdateDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.Reportingdate;
import pl.solrivo.restserver.service.StatisticsService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@Service
public class StatisticsServiceImpl implements StatisticsService {
	
	private static Logger log = Logger.getLogger(StatisticsServiceImpl.class);
	
	private AuthenticationUtils authUtils;
	
	private UserDAO userDAO;
	private GatewayClientDAO gatewayClientDAO;
	private LanDeviceDAO lanDeviceDAO;
	private EventDAO eventDAO;
	private ReportingdateDAO reportingdateDAO;
	private EventlogDAO eventlogDAO;
	
	/**
	 * Query window handed to the DAOs as is; both fields stay null when the period is null or ALL,
	 * so the DAO receives no bounds in that case.
	 */
	private class DateRange{
		Date startDate;
		Date endDate;
	}
	
	/**
	 * Spring fills authUtils and all six DAOs through these setters; every method below uses them
	 * without a null check.
	 */
	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Autowired
	@Required	
	public void setUserDAO(UserDAO userDAO) {
		this.userDAO = userDAO;
	}

	@Autowired
	@Required	
	public void setGatewayClientDAO(GatewayClientDAO gatewayClientDAO) {
		this.gatewayClientDAO = gatewayClientDAO;
	}

	@Autowired
	@Required	
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}

	@Autowired
	@Required	
	public void setEventDAO(EventDAO eventDAO) {
		this.eventDAO = eventDAO;
	}

	@Autowired
	@Required	
	public void setReportingdateDAO(ReportingdateDAO reportingdateDAO) {
		this.reportingdateDAO = reportingdateDAO;
	}

	@Autowired
	@Required	
	public void setEventlogDAO(EventlogDAO eventlogDAO) {
		this.eventlogDAO = eventlogDAO;
	}

	@Override
	public Long getRegistredUsersCount() throws InvalidSessionException {
		log.debug("start getRegistredUsersCount()");
		
		// The ADMIN check runs before the DAO is touched, and every public method in this class
		// repeats it as its first real step.
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		return userDAO.countRegistredUsers();
	}

	@Override
	public Long getActivatedGatewayClientsCount() throws InvalidSessionException{
		log.debug("start getActivatedGatewayClientsCount()");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		return gatewayClientDAO.countActivatedGatewayClients();
	}

	@Override
	public Long getConfiguredCamerasCount() throws InvalidSessionException {
		log.debug("start getConfiguredCamerasCount()");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		// Uses the same DAO query as the manual-configuration count below; only the status value
		// passed (OK here, MANUAL there) differs.
		return lanDeviceDAO.countConfiguredCameras(LanDevice.LanDeviceConfigurationStatus.OK);
	}
	@Override
	public Long getManualConfigurationCamerasCount() throws InvalidSessionException {
		log.debug("start getManualConfigurationCamerasCount()");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		return lanDeviceDAO.countConfiguredCameras(LanDevice.LanDeviceConfigurationStatus.MANUAL);
	}

	@Override
	public Long getCurrentlyStoredEventsCount() throws InvalidSessionException {
		log.debug("start getCurrentlyStoredEventsCount()");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		return eventDAO.countCurrentlyStoredEvents();
	}

	@Override
	public Long getRecordedVideoContentSize() throws InvalidSessionException {
		log.debug("start getRecordedVideoContentSize()");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		return eventDAO.countRecordedVideoContentSize();
	}

	@Override
	public Long getRecordedImageContentSize() throws InvalidSessionException {
		log.debug("start getRecordedImageContentSize()");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		return eventDAO.countRecordedImageContentSize();
	}

	@Override
	public Integer getMaximumSizeOfStoredVideo() throws InvalidSessionException {
		log.debug("start getMaximumSizeOfStoredVideo()");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		return eventDAO.getMaximumSizeOfStoredVideo();
	}

	@Override
	public Double getAverageSizeOfStoredVideo() throws InvalidSessionException {
		log.debug("start getAverageSizeOfStoredVideo()");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		return eventDAO.getAverageSizeOfStoredVideo();
	}

	@Override
	public Integer getCurrentConnectedGatewayClientsCount() throws InvalidSessionException {
		log.debug("start getCurrentConnectedGatewayClientsCount()");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		return null; // TODO : pending
	}
	
	@Override
	public List<StatData> getUserRegistrationsPerDay(Period period) throws InvalidSessionException {
		log.debug("start getUserRegistrationsPerDay(period=" + period + ")");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		// A null or ALL period yields null start and end dates, which are passed straight to the
		// DAO.
		DateRange range = getDateRange(period);
		
		List<Object[]> rows = userDAO.getUserRegistrationsPerDay(range.startDate, range.endDate);
		// Each row must hold a Date at index 0 and a BigInteger count at index 1, as
		// convertFromDailyData casts them.
		return convertFromDailyData(rows);
	}

	@Override
	public List<StatData> getCumulatedUserRegistrationsPerDay(Period period) throws InvalidSessionException {
		log.debug("start getCumulatedUserRegistrationsPerDay(period=" + period + ")");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		DateRange range = getDateRange(period);
		
		// The running totals come from the DAO query; the conversion here is the same as for plain
		// daily counts.
		List<Object[]> rows = userDAO.getCumulatedUserRegistrationsPerDay(range.startDate, range.endDate);
		return convertFromDailyData(rows);
	}
	
	@Override
	public List<StatData> getActivatedGatewayClientsPerDay(Period period) throws InvalidSessionException {
		log.debug("start getActivatedGatewayClientsPerDay(period=" + period + ")");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		DateRange range = getDateRange(period);
		
		List<Object[]> rows = gatewayClientDAO.getActivatedGatewayClientsPerDay(range.startDate, range.endDate);
		return convertFromDailyData(rows);
	}

	@Override
	public List<StatData> getCumulatedActivatedGatewayClientsPerDay(Period period) throws InvalidSessionException {
		log.debug("start getCumulatedActivatedGatewayClientsPerDay(period=" + period + ")");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		DateRange range = getDateRange(period);
		
		List<Object[]> rows = gatewayClientDAO.getCumulatedActivatedGatewayClientsPerDay(range.startDate, range.endDate);
		return convertFromDailyData(rows);
	}

	@Override
	public List<StatData> getCameraConfigurationsPerDay(Period period) throws InvalidSessionException {
		log.debug("start getCameraConfigurationsPerDay(period=" + period + ")");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		DateRange range = getDateRange(period);
		
		List<Object[]> rows = lanDeviceDAO.getCameraConfigurationsPerDay(range.startDate, range.endDate);
		return convertFromDailyData(rows);
	}

	@Override
	public List<StatData> getCumulatedCameraConfigurationsPerDay(Period period) throws InvalidSessionException {
		log.debug("start getCumulatedCameraConfigurationsPerDay(period=" + period + ")");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		DateRange range = getDateRange(period);
		
		List<Object[]> rows = lanDeviceDAO.getCumulatedCameraConfigurationsPerDay(range.startDate, range.endDate);
		return convertFromDailyData(rows);
	}

	@Override
	public List<StatData> getDailyIceSessionSetUpCount(Date dateFrom, Date dateTo) throws InvalidSessionException {
		log.debug("start getDailyIceSessionSetUpCount(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ")");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		// Unlike the hourly variant, null dates are not replaced here and reach the DAO unchanged.
		List<Object[]> rows = eventlogDAO.getDailyIceSessionSetUpCount(dateFrom, dateTo);
		return convertFromDailyData(rows);
	}

	@Override
	public List<StatData> getHourlyIceSessionSetUpCount(Date date) throws InvalidSessionException {
		log.debug("start getHourlyIceSessionSetUpCount(date=" + date + ")");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		// A missing date defaults to the current instant, not midnight, so the DAO is asked about
		// today.
		if(date == null){
			date = new Date();
		}
		
		List<Object[]> rows = eventlogDAO.getHourlyIceSessionSetUpCount(date);
		// Hourly rows carry an Integer hour at index 0 instead of a Date, hence the separate
		// converter.
		return convertFromHourlyData(rows);
	}


	@Override
	public List<StatData> getDailyGatewayClientConnectionsCount(Date dateFrom, Date dateTo) throws InvalidSessionException {
		log.debug("start getDailyGatewayClientConnectionsCount()");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		List<Object[]> rows = eventlogDAO.getDailyGatewayClientConnectionsCount(dateFrom, dateTo);
		return convertFromDailyData(rows);
	}

	@Override
	public List<StatData> getHourlyGatewayClientConnectionsCount(Date date) throws InvalidSessionException {
		log.debug("start getHourlyGatewayClientConnectionsCount(date=" + date + ")");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		if(date == null){
			date = new Date();
		}
		
		List<Object[]> rows = eventlogDAO.getHourlyGatewayClientConnectionsCount(date);
		return convertFromHourlyData(rows);
	}

	/**
	 * All inserts run in one transaction, so a failing insert fails the whole run instead of
	 * leaving a partial calendar.
	 */
	@Transactional
	@Override
	public void fillReportingdate() throws InvalidSessionException {
		log.debug("start fillReportingdate()");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		GregorianCalendar startDate = constructDate(2011,1,1);
		GregorianCalendar endDate = constructDate(2012,12,31);
		// Pushing the end one day past 2012-12-31 makes the before() test still admit the last day
		// of the span.
		endDate.add(Calendar.DAY_OF_YEAR, 1);
		while(startDate.getTime().before(endDate.getTime())){
			Reportingdate reportingdate = new Reportingdate(null, startDate.getTime());
			reportingdateDAO.createReportingdate(reportingdate);
			startDate.add(Calendar.DAY_OF_YEAR, 1);
		}
	}

	/**
	 * Takes a 1-based month and converts it to Calendar's 0-based field, so constructDate(2012,
	 * 12, 31) sets MONTH to 11. The hour, minute, second and time zone stay those of the current
	 * moment.
	 */
	private GregorianCalendar constructDate(int year, int month, int day){
		GregorianCalendar date = new GregorianCalendar();
		date.set(Calendar.YEAR, year);
		date.set(Calendar.MONTH, month-1);
		date.set(Calendar.DAY_OF_MONTH, day);
		return date;
	}
	
	/**
	 * Returns local midnight of today shifted by dayAddition days; for example prepareDate(-7)
	 * called on a Wednesday at 15:30 gives the previous Wednesday at 00:00:00.000. The day is
	 * shifted first and the time fields are zeroed afterwards.
	 */
	private Date prepareDate(int dayAddition){
		GregorianCalendar date = new GregorianCalendar();
		
		date.add(Calendar.DAY_OF_YEAR, dayAddition);
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		
		return date.getTime();
	}
	
	/**
	 * Maps a Period to a start/end pair whose end is always today's midnight; the periods are
	 * fixed day counts (7, 30, 365), not calendar months or years. Whether rows from today fall
	 * inside depends on how the DAO compares against endDate.
	 */
	private DateRange getDateRange(Period period){
		DateRange range = new DateRange();
		// A null period returns a range with both dates null, the same as ALL.
		if(period == null) return range;
		switch(period){
			case LAST_YEAR:
				range.startDate = prepareDate(-365);
				range.endDate = prepareDate(0);
				return range;
			case LAST_MONTH:
				range.startDate = prepareDate(-30);
				range.endDate = prepareDate(0);
				return range;
			case LAST_7_DAYS:
				range.startDate = prepareDate(-7);
				range.endDate = prepareDate(0);
				return range;	
			// ALL and any other Period value fall through to the unbounded range.
			case ALL:
			default:
				return range;
		}
	}
	
	/**
	 * Builds one StatData per row, taking the date from index 0 and the count from index 1. A null
	 * list gives null, not an empty list. A row of other types throws ClassCastException, and a
	 * null count throws NullPointerException. BigInteger.longValue keeps only the low 64 bits of a
	 * larger count.
	 */
	private List<StatData> convertFromDailyData(List<Object[]> rows){
		if(rows == null) return null;
		
		// Sized to the row count, since the output always has exactly one entry per row.
		List<StatData> response = new ArrayList<StatData>(rows.size());
		StatData dateCount;
		BigInteger count;
		for(Object[] row : rows){
			dateCount = new StatData();
			dateCount.setDate((Date) row[0]);			
			count  = (BigInteger) row[1];
			dateCount.setCount(count.longValue());
			response.add(dateCount);
		}
		return response;
	}

	/**
	 * Same contract as convertFromDailyData, except that index 0 must be an Integer hour, which
	 * goes into setHour.
	 */
	private List<StatData> convertFromHourlyData(List<Object[]> rows){
		if(rows == null) return null;
		
		List<StatData> response = new ArrayList<StatData>(rows.size());
		StatData hourCount;
		BigInteger count;
		for(Object[] row : rows){
			hourCount = new StatData();
			hourCount.setHour((Integer) row[0]);			
			count  = (BigInteger) row[1];
			hourCount.setCount(count.longValue());
			response.add(hourCount);
		}
		return response;
	}

	/**
	 * Builds ten name/value entries in a fixed order, each from the matching public getter, so the
	 * role check is repeated for every entry. A getter that returns null, such as the connected
	 * gateway client count, gives an entry whose value is null.
	 */
	@Override
	public List<DashboardData> getDashboardData() throws InvalidSessionException {
		log.debug("start getDashboardData()");
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		List<DashboardData> data = new ArrayList<DashboardData>();
		data.add(createDashboardData(DashboardData.DashboadDataId.REGISTERED_USERS_COUNT, toString(getRegistredUsersCount())));
		data.add(createDashboardData(DashboardData.DashboadDataId.ACTIVATED_GCS_COUNT, toString(getActivatedGatewayClientsCount())));
		data.add(createDashboardData(DashboardData.DashboadDataId.CONFIGURED_CAMERAS_COUNT, toString(getConfiguredCamerasCount())));
		data.add(createDashboardData(DashboardData.DashboadDataId.MANUAL_CONFIGURATION_CAMERAS_COUNT, toString(getManualConfigurationCamerasCount())));
		data.add(createDashboardData(DashboardData.DashboadDataId.CURRENTLY_STORED_EVENTS_COUNT, toString(getCurrentlyStoredEventsCount())));
		data.add(createDashboardData(DashboardData.DashboadDataId.RECORDED_VIDEO_CONTENT_SIZE, toString(getRecordedVideoContentSize())));
		data.add(createDashboardData(DashboardData.DashboadDataId.RECORDED_IMAGE_CONTENT_SIZE, toString(getRecordedImageContentSize())));
		data.add(createDashboardData(DashboardData.DashboadDataId.MAXIMUM_SIZE_OF_STORED_VIDEO, toString(getMaximumSizeOfStoredVideo())));
		data.add(createDashboardData(DashboardData.DashboadDataId.AVERAGE_SIZE_OF_STORED_VIDEO, toString(getAverageSizeOfStoredVideo())));
		data.add(createDashboardData(DashboardData.DashboadDataId.CURRENTLY_CONNECTED_GCS_COUNT, toString(getCurrentConnectedGatewayClientsCount())));
		
		return data;
	}

	/**
	 * Wraps one dashboard metric as an id plus its value already rendered as text.
	 */
	private DashboardData createDashboardData(DashboardData.DashboadDataId name, String value){
		DashboardData data = new DashboardData();
		data.setName(name); 
		data.setValue(value);
		return data;		
	}
	
	/**
	 * Keeps null as null instead of turning it into the text "null", so the dashboard can tell a
	 * missing value from a real one.
	 */
	private String toString(Object object){
		return object==null?null:object.toString();
	}

	/**
	 * Dispatches on type to one of the specific methods: the six per-day types use only period,
	 * while the ICE session and gateway client connection types use date when hourly is true and
	 * dateFrom and dateTo otherwise. Parameters that the chosen branch does not use are ignored. A
	 * null type throws NullPointerException at the switch.
	 */
	@Override
	public List<StatData> getStatistics(StatisticsType type, Period period,	Date dateFrom, Date dateTo, Date date, boolean hourly) throws InvalidSessionException {
		
		authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
		
		switch(type){
			case AGGREGATED_USER_REGISTRATIONS_PER_DAY: 
				return getUserRegistrationsPerDay(period);
			case CUMULATED_USER_REGISTRATIONS_PER_DAY:
				return getCumulatedUserRegistrationsPerDay(period);
			case AGGREGATED_GC_ACITIVATIONS_PER_DAY:
				return getActivatedGatewayClientsPerDay(period);
			case CUMULATED_GC_ACITIVATIONS_PER_DAY:
				return getCumulatedActivatedGatewayClientsPerDay(period);
			case AGGREGATED_CAMERA_CONFIGURATIONS_PER_DAY:				
				return getCameraConfigurationsPerDay(period);
			case CUMULATED_CAMERA_CONFIGURATIONS_PER_DAY:
				return getCumulatedCameraConfigurationsPerDay(period);
			case ICE_SESSIONS_SETUP: 
				// For example, ICE_SESSIONS_SETUP with hourly true and a null date returns today's
				// hourly counts.
				if(hourly){
					return getHourlyIceSessionSetUpCount(date);
				}
				return getDailyIceSessionSetUpCount(dateFrom, dateTo);
			case GC_CONNECTIONS:
				if(hourly){
					return getHourlyGatewayClientConnectionsCount(date);
				}
				return getDailyGatewayClientConnectionsCount(dateFrom, dateTo);
			default:
				// Types without a branch give an immutable empty list, never null.
				return Collections.emptyList();
		}
	}
	
	
}
