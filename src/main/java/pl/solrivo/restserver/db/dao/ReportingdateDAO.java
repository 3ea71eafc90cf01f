/*
 * Stores Reportingdate entities in the database through an injected EntityManager and returns the
 * same instance the caller passed in.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.Reportingdate;

@Repository
public class ReportingdateDAO {

	private static Logger log = Logger.getLogger(ReportingdateDAO.class);

	@PersistenceContext
	private EntityManager em;

	/**
	 * Creates a <code>Reportingdate</code> into database.
	 * 
	 * @param reportingdate The reportingdate to create
	 * @return The created reportingdate <code>Reportingdate</code>
	 */
	public Reportingdate createReportingdate(Reportingdate reportingdate) {
		log.debug("start createReportingdate(reportingdate=" + reportingdate + ")");
		try {
			// persist makes the given object managed rather than copying it, so returning the
			// argument gives the caller the managed entity.
			em.persist(reportingdate);
		} catch (RuntimeException re) {
			log.error("Exception creating reportingdate: " + re.getMessage());	
			if (log.isDebugEnabled()) re.printStackTrace();
			// Rethrowing after logging means callers see failures and never get a half-stored
			// object back as success.
			throw re;
		}
		return reportingdate;
	}
}
