/*
 * Declares a single no-argument generate call that returns nothing.
 */
package pl.solrivo.restserver.service;

public interface WeeklyStatisticsService {
    void generate();
}
