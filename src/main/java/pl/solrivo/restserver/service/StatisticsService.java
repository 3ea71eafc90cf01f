/*
 * Declares the statistics service as exactly the inherited extended contract and adds nothing to
 * it.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.restserver.service.ext.StatisticsServiceExt;

public interface StatisticsService extends StatisticsServiceExt {
}
