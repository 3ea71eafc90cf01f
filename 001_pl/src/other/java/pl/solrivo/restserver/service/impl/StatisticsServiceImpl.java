/*
 * Serves admin-only statistics: each public method first calls
 * authUtils.ensureHasRole(Role.ADMIN), then asks one injected DAO for either a single count or
 * size, or for rows of a date or hour paired with a count, which it turns into StatData.
 * Period-based queries first go through getDateRange, which maps the period to midnight-aligned
 * bounds, and the row converters then cast each row. getDashboardData and getStatistics are
 * aggregators that call the other public methods, so the role check runs again inside each
 * delegate. The DAOs are set once through setter injection and are only read afterwards.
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
import pl.solrivo.hm.WebViewer.shared.model.DashboardData.DashboadDataId;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice.LanDeviceConfigurationStatus;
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
import pl.solrivo.restserver.service.impl.AuthenticationUtils.Role;

@Service
public class StatisticsServiceImpl implements StatisticsService {
    
    private static Logger log = Logger.getLogger(StatisticsServiceImpl.class);
       
    /**
     * ensureHasRole is declared to throw InvalidSessionException and always runs before any DAO
     * call, so a failed check means no query is made.
     */
    private AuthenticationUtils authUtils;
    private UserDAO userDAO;
    private GatewayClientDAO gatewayClientDAO;
    private LanDeviceDAO lanDeviceDAO;
    private EventDAO eventDAO;
    private ReportingdateDAO reportingdateDAO;
    private EventlogDAO eventlogDAO;

    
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
        authUtils.ensureHasRole(Role.ADMIN);      
        
        return userDAO.countRegistredUsers();
    }

    @Override
    public Long getActivatedGatewayClientsCount() throws InvalidSessionException {
        log.debug("start getActivatedGatewayClientsCount()");
        authUtils.ensureHasRole(Role.ADMIN);
        
        return gatewayClientDAO.countActivatedGatewayClients();
    }

    @Override
    public Long getConfiguredCamerasCount() throws InvalidSessionException {
        log.debug("start getConfiguredCamerasCount()");
        authUtils.ensureHasRole(Role.ADMIN);
        
        return lanDeviceDAO.countConfiguredCameras(LanDeviceConfigurationStatus.OK);
    }

    @Override
    public Long getManualConfigurationCamerasCount() throws InvalidSessionException {
        log.debug("start getManualConfigurationCamerasCount()");
        authUtils.ensureHasRole(Role.ADMIN);
        
        // Same DAO query as getConfiguredCamerasCount with MANUAL instead of OK, so the two counts
        // split cameras by configuration status.
        return lanDeviceDAO.countConfiguredCameras(LanDeviceConfigurationStatus.MANUAL);
    }

    @Override
    public Long getCurrentlyStoredEventsCount() throws InvalidSessionException {
        log.debug("start getCurrentlyStoredEventsCount()");
        authUtils.ensureHasRole(Role.ADMIN);
        
        return eventDAO.countCurrentlyStoredEvents();
    }

    @Override
    public Long getRecordedVideoContentSize() throws InvalidSessionException {
        log.debug("start getRecordedVideoContentSize()");
        authUtils.ensureHasRole(Role.ADMIN);
        
        return eventDAO.countRecordedVideoContentSize();
    }

    @Override
    public Long getRecordedImageContentSize() throws InvalidSessionException {
        log.debug("start getRecordedImageContentSize()");
        authUtils.ensureHasRole(Role.ADMIN);
        
        return eventDAO.countRecordedImageContentSize();
    }

    @Override
    public Integer getMaximumSizeOfStoredVideo() throws InvalidSessionException {
        log.debug("start getMaximumSizeOfStoredVideo()");
        authUtils.ensureHasRole(Role.ADMIN);
        
        return eventDAO.getMaximumSizeOfStoredVideo();
    }

    @Override
    public Double getAverageSizeOfStoredVideo() throws InvalidSessionException {
        log.debug("start getAverageSizeOfStoredVideo()");
        authUtils.ensureHasRole(Role.ADMIN);
        
        return eventDAO.getAverageSizeOfStoredVideo();
    }
    
    @Override
    public Integer getCurrentConnectedGatewayClientsCount() throws InvalidSessionException {
        log.debug("start getCurrentConnectedGatewayClientsCount()");
        // The role check still runs here, so a non-admin gets the exception rather than the null.
        authUtils.ensureHasRole(Role.ADMIN);
        
        // not measured yet, always null
        return null;
    }    

    @Override
    public List<StatData> getUserRegistrationsPerDay(Period period) throws InvalidSessionException {
        log.debug("start getUserRegistrationsPerDay(period=" + period + ")");
        authUtils.ensureHasRole(Role.ADMIN);
        
        // For ALL or a null period both bounds stay null and are passed to the DAO as they are.
        DateRange dateRange = getDateRange(period);
        List<Object[]> data = userDAO.getUserRegistrationsPerDay(dateRange.startDate, dateRange.endDate);
        return convertFromDailyData(data);
    }
    
    @Override
    public List<StatData> getCumulatedUserRegistrationsPerDay(Period period) throws InvalidSessionException {
        log.debug("start getCumulatedUserRegistrationsPerDay(period=" + period + ")");
        authUtils.ensureHasRole(Role.ADMIN);
        
        DateRange dateRange = getDateRange(period);
        List<Object[]> data = userDAO.getCumulatedUserRegistrationsPerDay(dateRange.startDate, dateRange.endDate);
        return convertFromDailyData(data);
    }

    @Override
    public List<StatData> getActivatedGatewayClientsPerDay(Period period) throws InvalidSessionException {
        log.debug("start getActivatedGatewayClientsPerDay(period=" + period + ")");
        authUtils.ensureHasRole(Role.ADMIN);
        
        DateRange dateRange = getDateRange(period);
        List<Object[]> data = gatewayClientDAO.getActivatedGatewayClientsPerDay(dateRange.startDate, dateRange.endDate);
        return convertFromDailyData(data);
    }

    @Override
    public List<StatData> getCumulatedActivatedGatewayClientsPerDay(Period period) throws InvalidSessionException {
        log.debug("start getCumulatedActivatedGatewayClientsPerDay(period=" + period + ")");
        authUtils.ensureHasRole(Role.ADMIN);
        
        DateRange dateRange = getDateRange(period);
        List<Object[]> data = gatewayClientDAO.getCumulatedActivatedGatewayClientsPerDay(dateRange.startDate, dateRange.endDate);
        return convertFromDailyData(data);
    }

    @Override
    public List<StatData> getCameraConfigurationsPerDay(Period period) throws InvalidSessionException {
        log.debug("start getCameraConfigurationsPerDay(period=" + period + ")");
        authUtils.ensureHasRole(Role.ADMIN);
        
        DateRange dateRange = getDateRange(period);
        List<Object[]> data = lanDeviceDAO.getCameraConfigurationsPerDay(dateRange.startDate, dateRange.endDate);
        return convertFromDailyData(data);
    }
    
    @Override
    public List<StatData> getCumulatedCameraConfigurationsPerDay(Period period) throws InvalidSessionException {
        log.debug("start getCumulatedCameraConfigurationsPerDay(period=" + period + ")");
        authUtils.ensureHasRole(Role.ADMIN);
        
        DateRange dateRange = getDateRange(period);
        List<Object[]> data = lanDeviceDAO.getCumulatedCameraConfigurationsPerDay(dateRange.startDate, dateRange.endDate);
        return convertFromDailyData(data);
    }

    @Override
    public List<StatData> getDailyIceSessionSetUpCount(Date dateFrom, Date dateTo) throws InvalidSessionException {
        log.debug("start getDailyIceSessionSetUpCount(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ")");
        authUtils.ensureHasRole(Role.ADMIN);      
        
        List<Object[]> data = eventlogDAO.getDailyIceSessionSetUpCount(dateFrom, dateTo);
        return convertFromDailyData(data);
    }

    @Override
    public List<StatData> getHourlyIceSessionSetUpCount(Date date) throws InvalidSessionException {
        log.debug("start getHourlyIceSessionSetUpCount(date=" + date + ")");
        authUtils.ensureHasRole(Role.ADMIN);
        
        // A missing date defaults to the present instant before the DAO is called.
        if(date == null) {
            date = new Date();
        }
        
        List<Object[]> data = eventlogDAO.getHourlyIceSessionSetUpCount(date);
        return convertFromHourlyData(data);
    }

    @Override
    public List<StatData> getDailyGatewayClientConnectionsCount(Date dateFrom, Date dateTo) throws InvalidSessionException {
        log.debug("start getDailyGatewayClientConnectionsCount()");
        authUtils.ensureHasRole(Role.ADMIN);      
        
        // Unlike the hourly variants, null bounds are not defaulted here and reach the DAO
        // unchanged.
        List<Object[]> data = eventlogDAO.getDailyGatewayClientConnectionsCount(dateFrom, dateTo);
        return convertFromDailyData(data);
    }

    
    @Override
    public List<StatData> getHourlyGatewayClientConnectionsCount(Date date) throws InvalidSessionException {
        log.debug("start getHourlyGatewayClientConnectionsCount(date=" + date + ")");
        authUtils.ensureHasRole(Role.ADMIN);
        
        if(date == null) {
            date = new Date();
        }
        
        List<Object[]> data = eventlogDAO.getHourlyGatewayClientConnectionsCount(date);
        return convertFromHourlyData(data);
    }

    @Transactional
    @Override
    public void fillReportingdate() throws InvalidSessionException {
        log.debug("start fillReportingdate()");
        authUtils.ensureHasRole(Role.ADMIN);      
        
        // Months are given one-based and constructDate converts them; both calendars keep the
        // current time of day because constructDate never clears it.
        GregorianCalendar startDate = constructDate(2011, 1, 1);
        GregorianCalendar endDate = constructDate(2012, 12, 31);
        endDate.add(Calendar.DAY_OF_YEAR, 1); // last day should be inclusive
        
        // before() is strict, so with endDate pushed one day past the last day the loop writes one
        // row per day, first to last inclusive; a three-day range, for example, gives an end of
        // day 4 and rows for days 1, 2 and 3.
        while(startDate.getTime().before(endDate.getTime())) {
            Reportingdate reportingdate = new Reportingdate(null, startDate.getTime());
            reportingdateDAO.createReportingdate(reportingdate);
            
            startDate.add(Calendar.DAY_OF_YEAR, 1);
        }
    }

    /**
     * Calendar months start at 0, so month 1 becomes 0; hour, minute, second and millisecond keep
     * the values from the moment of construction.
     */
    private GregorianCalendar constructDate(int year, int month, int day) {
        GregorianCalendar date = new GregorianCalendar();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month - 1);
        date.set(Calendar.DAY_OF_MONTH, day);
        return date;
    }
    
    /**
     * Returns midnight in the default time zone of the day dayAddition days from today; -7 on a
     * Wednesday yields the previous Wednesday at 00:00:00.000. The day shift is applied before the
     * time fields are zeroed, and adding to DAY_OF_YEAR rolls over month and year boundaries.
     */
    private Date prepareDate(int dayAddition) {
        final GregorianCalendar date = new GregorianCalendar();
        date.add(Calendar.DAY_OF_YEAR, dayAddition);
        
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
                
        return date.getTime();
    }

    /**
     * LAST_YEAR, LAST_MONTH and LAST_7_DAYS start 365, 30 and 7 days back and all end at midnight
     * at the start of today. A null period, ALL, or any constant without a case returns both
     * bounds null.
     */
    private DateRange getDateRange(Period period) {
        final DateRange range = new DateRange();
        if (period == null) {
            return range;
        }
        switch (period) {
        case ALL:
            break;
        case LAST_YEAR:
        {
            range.startDate = prepareDate(-365);
            range.endDate = prepareDate(0);
            break;
        }
        case LAST_MONTH:
        {
            range.startDate = prepareDate(-30);
            range.endDate = prepareDate(0);
            break;
        }
        case LAST_7_DAYS:
        {
            range.startDate = prepareDate(-7);
            range.endDate = prepareDate(0);
            break;
        }
        }
        return range;
    }

    /**
     * Each row must be a Date followed by a BigInteger: other types throw ClassCastException, and
     * a null count throws NullPointerException at longValue. A null list stays null rather than
     * becoming empty, and row order is kept.
     */
    private List<StatData> convertFromDailyData(List<Object[]> data) {
        if(data == null) {
            return null;
        }
        
        final List<StatData> response = new ArrayList<StatData>(data.size());
        for (Object[] dataElement : data) {
            StatData dateCount = new StatData();
            dateCount.setDate((Date)dataElement[0]);
            BigInteger count = (BigInteger)dataElement[1];
            dateCount.setCount(count.longValue());
            response.add(dateCount);
        }
        return response;
    }
    
    /**
     * Same conversion as the daily one, except that the first element is an Integer hour.
     */
    private List<StatData> convertFromHourlyData(List<Object[]> data) {
        if(data == null) {
            return null;
        }
        
        final List<StatData> response = new ArrayList<StatData>(data.size());
        for (Object[] dataElement : data) {
            StatData hourCount = new StatData();
            hourCount.setHour((Integer)dataElement[0]);
            BigInteger count = (BigInteger)dataElement[1];
            hourCount.setCount(count.longValue());
            response.add(hourCount);
        }
        return response;
    }

    /**
     * Each getter below repeats the role check. The list order is fixed, and a null statistic
     * becomes an entry whose value is null.
     */
    @Override
    public List<DashboardData> getDashboardData() throws InvalidSessionException {
        log.debug("start getDashboardData()");
        authUtils.ensureHasRole(Role.ADMIN);
        
        List<DashboardData> data = new ArrayList<DashboardData>();
        data.add(createDashboardData(DashboadDataId.REGISTERED_USERS_COUNT, toString(getRegistredUsersCount())));
        data.add(createDashboardData(DashboadDataId.ACTIVATED_GCS_COUNT, toString(getActivatedGatewayClientsCount())));
        data.add(createDashboardData(DashboadDataId.CONFIGURED_CAMERAS_COUNT, toString(getConfiguredCamerasCount())));
        data.add(createDashboardData(DashboadDataId.MANUAL_CONFIGURATION_CAMERAS_COUNT, toString(getManualConfigurationCamerasCount())));
        data.add(createDashboardData(DashboadDataId.CURRENTLY_STORED_EVENTS_COUNT, toString(getCurrentlyStoredEventsCount())));
        data.add(createDashboardData(DashboadDataId.RECORDED_VIDEO_CONTENT_SIZE, toString(getRecordedVideoContentSize())));
        data.add(createDashboardData(DashboadDataId.RECORDED_IMAGE_CONTENT_SIZE, toString(getRecordedImageContentSize())));
        data.add(createDashboardData(DashboadDataId.MAXIMUM_SIZE_OF_STORED_VIDEO, toString(getMaximumSizeOfStoredVideo())));
        data.add(createDashboardData(DashboadDataId.AVERAGE_SIZE_OF_STORED_VIDEO, toString(getAverageSizeOfStoredVideo())));
        data.add(createDashboardData(DashboadDataId.CURRENTLY_CONNECTED_GCS_COUNT, toString(getCurrentConnectedGatewayClientsCount())));
        
        return data;
    }

    private DashboardData createDashboardData(DashboadDataId name, String value) {
        DashboardData data = new DashboardData();
        data.setName(name);
        data.setValue(value);
        return data;
    }
    
    /**
     * Null-safe, so a missing statistic, such as the always-null connected-clients count, yields a
     * null value instead of throwing.
     */
    private String toString(Object object) {
        return object == null ? null : object.toString();
    }

    /**
     * Per-day types use only period. For ICE_SESSIONS_SETUP and GC_CONNECTIONS, hourly picks date
     * over dateFrom/dateTo, and the other arguments are ignored. A type without a case returns an
     * empty list, and a null type throws NullPointerException from the enum switch.
     */
    @Override
    public List<StatData> getStatistics(StatisticsType type, Period period, Date dateFrom, Date dateTo, Date date, boolean hourly) throws InvalidSessionException {
        // This check also covers the default branch, so even the empty result requires ADMIN.
        authUtils.ensureHasRole(Role.ADMIN);
        
        switch(type) {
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
            if(hourly) {
                return getHourlyIceSessionSetUpCount(date);
            } else {
                return getDailyIceSessionSetUpCount(dateFrom, dateTo);
            }
        case GC_CONNECTIONS:
            if(hourly) {
                return getHourlyGatewayClientConnectionsCount(date);
            } else {
                return getDailyGatewayClientConnectionsCount(dateFrom, dateTo);
            }
        default:
            return Collections.emptyList();
        }
    }
    
    /**
     * Mutable holder filled by getDateRange; a bound that is not set stays null.
     */
    private class DateRange {
        Date startDate;
        Date endDate;
    }

}
