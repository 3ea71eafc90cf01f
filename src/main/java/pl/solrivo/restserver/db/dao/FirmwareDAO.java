/*
 * Reads the complete list of firmware entries through a named JPA query.
 */
package pl.solrivo.restserver.db.dao;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.FirmwareEntity;
import pl.solrivo.restserver.util.ErrorMessages;

@Repository
public class FirmwareDAO {

	private final static Logger log = Logger.getLogger(FirmwareDAO.class);
	
	@PersistenceContext
	private EntityManager em;
	
	/**
	 * Returns the FirmwareEntity.FIND_ALL result list; a query failure is logged together with the
	 * query id and text, and then rethrown.
	 */
	public List<FirmwareEntity> getAll() {
		try {
			TypedQuery<FirmwareEntity> query = em.createNamedQuery("FirmwareEntity.FIND_ALL", FirmwareEntity.class);
			return query.getResultList();
		} catch (RuntimeException ex) {
			log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("FirmwareEntity.FIND_ALL", 
					"select f from FirmwareEntity f", ex));
			throw ex;
		}
	}	
}
