/*
 * Contract for generating daily statistics and polling connected-device counts.
 */
package pl.solrivo.restserver.service;

public interface DailyStatisticsService {
	void generate();
	void pollConnectedDevicesCountStatistics();
}
