/*
 * Declares the statistics operations of a service bound to a session, and every method declares
 * InvalidSessionException. Single totals (registered users, activated gateway clients, configured
 * cameras, stored events, recorded video and image content size, largest and average stored video,
 * currently connected gateway clients) come back as boxed numbers. Time series come back as lists
 * of StatData. getDashboardData groups data as DashboardData entries instead.
 */
package pl.solrivo.restserver.service.ext;

import java.util.Date;
import java.util.List;

import pl.solrivo.hm.WebViewer.shared.model.DashboardData;
import pl.solrivo.hm.WebViewer.shared.model.Period;
import pl.solrivo.hm.WebViewer.shared.model.StatData;
import pl.solrivo.hm.WebViewer.shared.model.StatisticsType;

public interface StatisticsServiceExt {

        Long getRegistredUsersCount() throws InvalidSessionException;

        Long getActivatedGatewayClientsCount() throws InvalidSessionException;

        Long getConfiguredCamerasCount() throws InvalidSessionException;

        Long getManualConfigurationCamerasCount() throws InvalidSessionException;

        Long getCurrentlyStoredEventsCount() throws InvalidSessionException;

        Long getRecordedVideoContentSize() throws InvalidSessionException;

        Long getRecordedImageContentSize() throws InvalidSessionException;

        Integer getMaximumSizeOfStoredVideo() throws InvalidSessionException;

        Double getAverageSizeOfStoredVideo() throws InvalidSessionException;

        Integer getCurrentConnectedGatewayClientsCount() throws InvalidSessionException;

        /**
         * Each per-day series has a cumulated twin taking the same Period, so the two can be
         * plotted side by side for one range.
         */
        List<StatData> getUserRegistrationsPerDay(pl.solrivo.hm.WebViewer.shared.model.Period period) throws InvalidSessionException;

        List<StatData> getCumulatedUserRegistrationsPerDay(pl.solrivo.hm.WebViewer.shared.model.Period period) throws InvalidSessionException;

        List<StatData> getActivatedGatewayClientsPerDay(pl.solrivo.hm.WebViewer.shared.model.Period period) throws InvalidSessionException;

        List<StatData> getCumulatedActivatedGatewayClientsPerDay(pl.solrivo.hm.WebViewer.shared.model.Period period) throws InvalidSessionException;

        List<StatData> getCameraConfigurationsPerDay(pl.solrivo.hm.WebViewer.shared.model.Period period) throws InvalidSessionException;

        List<StatData> getCumulatedCameraConfigurationsPerDay(pl.solrivo.hm.WebViewer.shared.model.Period period) throws InvalidSessionException;

        /**
         * Daily ICE and gateway-connection counts take a from/to date pair, where the second
         * parameter is spelled toDATE. The hourly variants take a single date.
         */
        List<StatData> getDailyIceSessionSetUpCount(Date fromDate, Date toDATE) throws InvalidSessionException;

        List<StatData> getHourlyIceSessionSetUpCount(Date date) throws InvalidSessionException;

        List<StatData> getDailyGatewayClientConnectionsCount(Date fromDate, Date toDATE) throws InvalidSessionException;

        List<StatData> getHourlyGatewayClientConnectionsCount(Date date) throws InvalidSessionException;

        void fillReportingdate() throws InvalidSessionException;

        List<DashboardData> getDashboardData() throws InvalidSessionException;

        /**
         * A single entry point that selects the series by StatisticsType. It accepts every kind of
         * range argument at once (period, from/to dates, a single date-time) plus a useCache flag,
         * so callers pass all of them whichever series they ask for.
         */
        List<StatData> getStatistics(StatisticsType statisticsType, Period period, Date fromDate, Date toDate, Date dateTime, boolean useCache) throws InvalidSessionException;

}
