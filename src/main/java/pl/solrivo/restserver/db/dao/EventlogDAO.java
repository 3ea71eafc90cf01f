/*
 * Writes event log entries and reads them back, either as filtered entity lists or as per-day and
 * per-hour counts for reporting. Creation is strict: errors are logged and rethrown so that the
 * WithTransaction wrapper can roll back. The finder and report methods log errors and return null.
 * The count methods validate their range argument and rethrow query failures. The report queries
 * are native SQL that outer-join event rows onto the reportingdate and reportinghour tables, so
 * periods without events still appear with a count of 0.
 */
package pl.solrivo.restserver.db.dao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TemporalType;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import pl.solrivo.hm.WebViewer.shared.model.EventlogSource;
import pl.solrivo.restserver.db.main.EventlogEntity;
import pl.solrivo.restserver.util.ErrorMessages;
import pl.solrivo.restserver.util.Range;
import pl.solrivo.restserver.util.Utils;

@Repository
public class EventlogDAO {

	private static Logger log = Logger.getLogger(UserDAO.class);
	
	@PersistenceContext
	private EntityManager em;
	
	@Autowired
	private PlatformTransactionManager txManager;
	
	/**
	 * eventlog must not be null, because dump() is evaluated to build the trace message before the
	 * log level is checked.
	 */
	public EventlogEntity createEventlog(EventlogEntity eventlog) {
		log.trace("start createEventlog(eventlog=" + eventlog.dump() + ")");
			try {
				em.persist(eventlog);
			} catch (RuntimeException re) {
				log.error("Exception creating eventlog: " + re.getMessage());
				if(log.isDebugEnabled()) {
					re.printStackTrace();
				}
				throw re;
			}
		return eventlog;
	}
	
	/**
	 * Opens or joins a transaction, then rolls back and rethrows if creation throws, and commits
	 * only on success.
	 */
	public EventlogEntity createEventlogWithTransaction(EventlogEntity eventlog) {
		log.debug("start createEventlogWithTransaction(eventlog=" + eventlog + ")");
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setName("create eventlog transaction");
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

        TransactionStatus status = this.txManager.getTransaction(def);
        EventlogEntity result;
        try {
            result = this.createEventlog(eventlog);
        } catch (RuntimeException re) {
            this.txManager.rollback(status);
            throw re;
        }
        this.txManager.commit(status);
		return result;
	}

	/**
	 * Returns every entry sorted oldest first; null means the query failed.
	 */
	public List<EventlogEntity> findEventlogs() {
		log.debug("start findEventlogs()");
		List<EventlogEntity> eventlogs = null;
		try {
			StringBuilder inquiry = new StringBuilder();    
			inquiry.append("select el from EventlogEntity el ");
			inquiry.append("order by el.timestamp ");
			Query query = em.createQuery(inquiry.toString());			
			eventlogs = query.getResultList();
		} catch (RuntimeException re) {
			log.error("Exception occured finding eventlogs: " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("findEventlogs result size: " + (eventlogs == null ? null : eventlogs.size()));
		return eventlogs;
	}
	
	/**
	 * Every filter is optional: a null argument drops its condition. The clause list and the
	 * parameter binding below must stay in step, because binding a name that is not in the query
	 * text throws. For example, with only source and eventType given, the query reads "select el
	 * from EventlogEntity el where el.source = :source and el.eventType = :eventType order by
	 * el.timestamp desc". Results are sorted newest first, unlike the no-argument overload.
	 */
	public List<EventlogEntity> findEventlogs(Date dateFrom, Date dateTo, EventlogSource source, String macAddress, String ipAddress, String eventType) {
		log.debug("start findEventlogs(startDate=" + dateFrom + ", endDate=" + dateTo + ", source=" + source +
				", macAddress=" + macAddress + ", ipAddress=" + ipAddress + ", eventType=" + eventType + ")");
		List<EventlogEntity> eventlogs = null;
		try {
			StringBuilder inquiry = new StringBuilder();    
			inquiry.append("select el from EventlogEntity el ");
			List<String> whereElements = new ArrayList<String>();
			if(dateFrom != null) {
				whereElements.add("el.timestamp >= :dateFrom ");
			}
			if(dateTo != null) {
				whereElements.add("el.timestamp <= :dateTo ");
			}
			if(source != null) {
				whereElements.add("el.source = :source ");
			}
			if(macAddress != null) {
				// Both address filters are substring matches: the input is wrapped in % wildcards
				// and lowercased, while the column is compared as stored.
				whereElements.add("el.sourceMac like lower(:sourceMacAddress) ");
			}
			if(ipAddress != null) {
				whereElements.add("el.sourceIp like lower(:sourceIpAddress) ");
			}
			if(eventType != null) {
				whereElements.add("el.eventType = :eventType ");
			}
			
			// The first clause gets "where" and every later one is prefixed with "and".
			if(!whereElements.isEmpty()) {
				inquiry.append("where ");
				boolean firstWhere = true;
				for(String whereElement : whereElements) {
					if(firstWhere) {
						inquiry.append(whereElement); 
						firstWhere = false;
					} else {
						inquiry.append("and ").append(whereElement);
					}
				}
			}
			inquiry.append("order by el.timestamp desc ");
			Query query = em.createQuery(inquiry.toString());
			if(dateFrom != null) {
				// dateFrom is adjusted with zeros and dateTo with 23, 59, 59, 999, so the bounds
				// span from the start of the first day to the end of the last.
				query.setParameter("dateFrom", Utils.adjustTime(dateFrom, 0, 0, 0, 0), TemporalType.TIMESTAMP);;
			}
			if(dateTo != null) {
				query.setParameter("dateTo", Utils.adjustTime(dateTo, 23, 59, 59, 999), TemporalType.TIMESTAMP);
			}
			if(source != null) {
				query.setParameter("source", source.name());
			}
			if(macAddress != null) {
				query.setParameter("sourceMacAddress", "%" + macAddress + "%");
			}
			if(ipAddress != null) {
				query.setParameter("sourceIpAddress", "%" + ipAddress + "%");
			}
			if(eventType != null) {
				query.setParameter("eventType", eventType);
			}
			eventlogs = query.getResultList();
		} catch (RuntimeException re) {
			log.error("Exception occured finding eventlogs: " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("findEventlogs result size: " + (eventlogs == null ? null : eventlogs.size()));
		return eventlogs;
	}
	
	/**
	 * Each row is an Object[] holding a date from reportingdate and the number of successful
	 * ICESETUP events from source GC on that date. The event conditions sit in the ON clause
	 * rather than WHERE: a date with no matching event keeps its row with a null event_id, and
	 * count(event_id) yields 0 for it. Moving them to WHERE would drop such dates.
	 */
	public List<Object[]> getDailyIceSessionSetUpCount(Date dateFrom, Date dateTo) {
		log.debug("start getDailyIceSessionSetUpCount(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ")");
		List<Object[]> result = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select date_date, count(event_id) from eventlog ");
			inquiry.append("right outer join reportingdate on date_date = date(timestamp) ");
			inquiry.append("and event_type = 'ICESETUP' ");
			inquiry.append("and source = 'GC' ");
			inquiry.append("and status = 'OK' ");
			inquiry.append("where ");
			// Without dateFrom, the range starts on the day of the earliest matching event;
			// without dateTo, it ends today.
			if(dateFrom == null) {
				inquiry.append("date_date >= date((select min(timestamp) from eventlog where event_type = 'ICESETUP' and source = 'GC' and status = 'OK')) ");
			} else {
				inquiry.append("date_date >= :dateFrom ");
			}
			if(dateTo == null) {
				inquiry.append(" and date_date <= date(now()) ");
			} else {
				inquiry.append(" and date_date <= :dateTo ");
			}
			inquiry.append("group by date_date ");
			log.debug("created query: " + inquiry.toString());
			
			Query query = em.createNativeQuery(inquiry.toString());
			if(dateFrom != null) {				
				query.setParameter("dateFrom", dateFrom);
			}
			if(dateTo != null) {				
				query.setParameter("dateTo", dateTo);
			}
			result = query.getResultList();
	    } catch (RuntimeException re) {
	    	log.error("Error occured counting daily ICE session set up: " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
	    }
		log.debug("exit getDailyIceSessionSetUpCount(): " + (result == null ? null : result.size()));
	    return result;
	}

	/**
	 * Returns one row for each hour in reportinghour, paired with the count of successful GC
	 * ICESETUP events on the given day. The date test is inside the join condition, so empty hours
	 * come back with 0 instead of being dropped.
	 */
	public List<Object[]> getHourlyIceSessionSetUpCount(Date date) {
		log.debug("start getHourlyIceSessionSetUpCount(date=" + date + ")");
		List<Object[]> result = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select hour, count(event_id) from eventlog ");
			inquiry.append("right outer join reportinghour on hour = hour(timestamp) ");
			inquiry.append("and event_type = 'ICESETUP' ");
			inquiry.append("and source = 'GC' ");
			inquiry.append("and status = 'OK' ");
			inquiry.append("and date(timestamp) = date(:date) ");
			inquiry.append("group by hour ");
			Query query = em.createNativeQuery(inquiry.toString());
			query.setParameter("date", date);
			result = query.getResultList();
	    } catch (RuntimeException re) {
	    	log.error("Error occured counting hourly ICE session set up: " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
	    }
		log.debug("exit getHourlyIceSessionSetUpCount(): " + (result == null ? null : result.size()));
	    return result;
	}
	
	/**
	 * Follows the same pattern as the daily ICE report, but counts CONNECT events from GC without
	 * any status condition, and uses the same defaults for missing bounds.
	 */
	public List<Object[]> getDailyGatewayClientConnectionsCount(Date dateFrom, Date dateTo) {
		log.debug("start getDailyGatewayClientConnectionsCount(dateFrom=" + dateFrom + ", dateTo=" + dateTo + ")");
		List<Object[]> result = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select date_date, count(event_id) from eventlog ");
			inquiry.append("right outer join reportingdate on date_date = date(timestamp) ");
			inquiry.append("and event_type = 'CONNECT' ");
			inquiry.append("and source = 'GC' ");
			inquiry.append("where ");
			if(dateFrom == null) {
				inquiry.append("date_date >= date((select min(timestamp) from eventlog where event_type = 'CONNECT' and source = 'GC')) ");
			} else {
				inquiry.append("date_date >= :dateFrom ");
			}
			if(dateTo == null) {
				inquiry.append(" and date_date <= date(now()) ");
			} else {
				inquiry.append(" and date_date <= :dateTo ");
			}
			inquiry.append("group by date_date ");
			log.debug("created query: " + inquiry.toString());

			Query query = em.createNativeQuery(inquiry.toString());
			if(dateFrom != null) {				
				query.setParameter("dateFrom", dateFrom);
			}
			if(dateTo != null) {				
				query.setParameter("dateTo", dateTo);
			}
			result = query.getResultList();		
	    } catch (RuntimeException re) {
	    	log.error("Error occured counting daily gateway client connections: " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
	    }
		log.debug("exit getDailyGatewayClientConnectionsCount(): " + (result == null ? null : result.size()));
	    return result;
	}
	
	/**
	 * Hourly counterpart of the connection report. Each reportinghour row is paired with the
	 * number of GC CONNECT events on the given date.
	 */
	public List<Object[]> getHourlyGatewayClientConnectionsCount(Date date) {
		log.debug("start getHourlyGatewayClientConnectionsCount(date=" + date + ")");
		List<Object[]> result = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select hour, count(event_id) from eventlog ");
			inquiry.append("right outer join reportinghour on hour = hour(timestamp) ");
			inquiry.append("and event_type = 'CONNECT' ");
			inquiry.append("and source = 'GC' ");
			inquiry.append("and date(timestamp) = date(:date) ");
			inquiry.append("group by hour ");
			Query query = em.createNativeQuery(inquiry.toString());
			query.setParameter("date", date);
			result = query.getResultList();
	    } catch (RuntimeException re) {
	    	log.error("Error occured counting hourly gateway client connections: " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
	    }
		log.debug("exit getHourlyGatewayClientConnectionsCount(): " + (result == null ? null : result.size()));
	    return result;
	}
	
	/**
	 * Both ends of the range are required and are passed to the named query unchanged. The named
	 * query yields a BigDecimal, which is narrowed to long, and a null result counts as 0.
	 */
	public Long countConnectedDevices(Range<Date> range) {
		if(range == null || range.getStartValue() == null || range.getEndValue() == null) {
			throw new IllegalArgumentException("range");
		}
		try {
			TypedQuery<BigDecimal> query = em.createNamedQuery("EventlogEntity.COUNT_CONNECTED_DEVICES_IN_RANGE", BigDecimal.class);
			query.setParameter("startDate", range.getStartValue());
			query.setParameter("endDate", range.getEndValue());
			BigDecimal count = query.getSingleResult();
			
			return count == null ? 0L : count.longValue();
		} catch (RuntimeException ex) {
			log.warn("Failed to count connected devices for " + range + ": " + ex.getMessage());
			throw ex;
		}
	}
	
	/**
	 * The query text here is passed only to the error message; the statement that actually runs is
	 * the named query identified by id.
	 */
	public Long countRequestsFromApp(Range<Date> range) {
		if(range == null || range.getStartValue() == null || range.getEndValue() == null) {
			throw new IllegalArgumentException("range");
		}
		String id = "EventlogEntity.COUNT_REQUESTS_FROM_APP_IN_RANGE";
		String query = "select count(e) from EventlogEntity e where e.source = 'USER' and (e.eventType = 'LOGIN' or e.eventType = 'CHECK') " +
				"and e.timestamp >= :startDate and e.timestamp <= :endDate";
		try {
			TypedQuery<Long> typedQuery = em.createNamedQuery(id, Long.class);
			typedQuery.setParameter("startDate", range.getStartValue());
			typedQuery.setParameter("endDate", range.getEndValue());
			
			return typedQuery.getSingleResult();
		} catch (RuntimeException ex) {
			log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL(id, query, ex));
			throw ex;
		}
	}
}
