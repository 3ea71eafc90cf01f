/*
 * Provides JPA access to daily report entities. store inserts a new report or merges an existing
 * one depending on whether its id is set, and two readers run named queries for all reports or for
 * a date range. Every runtime failure is logged and turned into null or an empty list instead of
 * being thrown; the only exception that escapes is the argument check on the range.
 */
package pl.solrivo.restserver.db.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.DailyReportEntity;
import pl.solrivo.restserver.util.ErrorMessages;
import pl.solrivo.restserver.util.Range;

@Repository
public class DailyReportDAO {

    /**
     * Registered under DeviceDescDAO's logger name, so its output appears in that category.
     */
    private static Logger log = Logger.getLogger(DeviceDescDAO.class);

    @PersistenceContext
    private EntityManager em;
    
    /**
     * A null id means insert, which returns the same instance. A set id means merge, which returns
     * the managed copy the caller must keep using. Null input or a persistence error gives null.
     */
    public DailyReportEntity store(DailyReportEntity report) {
        if (report == null) {
            log.error("Store null entity request");
            return null;
        }
        try {
            if (report.getDailyreportId() != null) {
                return em.merge(report);
            } else {
                em.persist(report);
                return report;
            }
        } catch (RuntimeException ex) {
            log.error(ErrorMessages.STORE_ENTITY_EXCEPTION(report, ex));
            if (log.isDebugEnabled()) ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Gets all daily reports from db, order by date asc
     */
    public List<DailyReportEntity> getAllReports() {
        try {
            TypedQuery<DailyReportEntity> query = em.createNamedQuery("DailyReportEntity.FIND_ALL", DailyReportEntity.class);
            return query.getResultList();
        } catch (RuntimeException ex) {
            // This text appears only in the log message; the named query is what actually runs.
            String queryString = "select r from DailyReportEntity r order by r.date asc";
            log.warn(ErrorMessages.DB_QUERY_EXECUTION_FAIL("DailyReportEntity.FIND_ALL", queryString, ex));
            return new ArrayList<>();
        }
    }
    
    public List<DailyReportEntity> getAllReportsInRange(Range<Date> range) {
        // The range must have both ends set; this fails fast instead of returning an empty list.
        if (range == null || range.getStartValue() == null ||  range.getEndValue() == null) {
            throw new IllegalArgumentException("range");
        }
        
        try {
            TypedQuery<DailyReportEntity> query = em.createNamedQuery("DailyReportEntity.FIND_ALL_IN_RANGE", DailyReportEntity.class);
            query.setParameter("startDate", range.getStartValue());
            query.setParameter("endDate", range.getEndValue());
            return query.getResultList();
        } catch (RuntimeException ex) {
            // Used only for the log message.
            String queryString = "select r from DailyReportEntity r order by r.date asc";
            log.warn(ErrorMessages.DB_QUERY_EXECUTION_FAIL("DailyReportEntity.FIND_ALL_IN_RANGE", queryString, ex));
            return new ArrayList<>();
        }
    }
}
