/*
 * Persists, merges and looks up parameter entities by code through an injected EntityManager. None
 * of the methods rethrow: failures are logged and turned into null. A null from create or update
 * therefore means failure, and a null from either lookup can mean no row or an error. The two
 * lookups run the same JPQL and differ only in the log level used for a miss.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.ParameterEntity;

@Repository
public class ParameterDAO {

	private static Logger log = Logger.getLogger(ParameterDAO.class);

    @PersistenceContext
    private EntityManager em;

    /**
     * Creates parameter in the repository.
     * @param parameter the parameter state to persist
     * @return the persisted parameter object
     * */
	public ParameterEntity createParameter(ParameterEntity parameter) {
		log.trace("start createParameter(parameter=" + parameter + ")");
		try {
			// On failure null is returned instead of the exception, so callers must check the
			// result before using it.
			em.persist(parameter);
		} catch (RuntimeException re) {
	    	log.error("Exception creating parameter: " + re.getMessage());
	    	if (log.isDebugEnabled()) {
	    		re.printStackTrace();
	    	}
	    	return null;
		}
		return parameter;
	}
	
	/**
	 * Updates the parameter
	 * @param parameter the parameter to update
	 * @return the updated parameter
	 */
	public ParameterEntity update(ParameterEntity parameter) {
		log.trace("start update(parameter=" + parameter + ")");
		ParameterEntity mergedParameter = null;
		try {
			// The merged, managed copy is what gets returned; the argument itself stays detached.
			// Any failure leaves mergedParameter null.
			mergedParameter = em.merge(parameter);
		} catch (Exception re) {
			log.error("Exception saving parameter: " + re.getMessage());
			if (log.isDebugEnabled()) {
		        re.printStackTrace();
			}
		}
		return mergedParameter;
	}
      
	/**
	 * Finds parameter by code
	 * @param code of parameter
	 * @return object containing found parameter, null otherwise
	 */
	public ParameterEntity getParameter(String code) {
		log.debug("start getParameter(code=" + code + ")");
		ParameterEntity parameter = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select pe from ParameterEntity pe ");
			inquiry.append("where pe.code = :code");
			log.trace("sql: " + inquiry.toString());			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("code", code);
			// If several parameters share the code, NonUniqueResultException is logged as an error
			// and null comes back, just as when nothing matches.
			parameter = (ParameterEntity) query.getSingleResult();
		} catch (NoResultException nre) {
			log.debug("Not found parameter for code=" + code + ".");
		} catch (RuntimeException re) {
			log.error("Error finding parameter for code=" + code + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
	        }
		}
		log.trace("exit getParameter(code=" + code + "): " + parameter);
		return parameter;
	}
 
	/**
	 * Runs the same query as getParameter but logs a miss at trace level instead of debug.
	 */
	public ParameterEntity findParameterByParameterCode(String code) {
		log.trace("start findParameterByParameterCode(code=" + code + ")");
		ParameterEntity parameter = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select pe from ParameterEntity pe ");
			inquiry.append("where pe.code = :code ");			
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("code", code);
			parameter = (ParameterEntity) query.getSingleResult();
		} catch (NoResultException nre) {
			log.trace("Not found parameter for code=" + code + ".");
		} catch (RuntimeException re) {
			log.error("Error finding parameter for code=" + code + ": " + re.getMessage());
			if (log.isDebugEnabled()) {
				re.printStackTrace();
	        }
		}
		log.trace("exit findParameterByParameterCode(code=" + code + "): " + parameter);
		return parameter;
	}
}
