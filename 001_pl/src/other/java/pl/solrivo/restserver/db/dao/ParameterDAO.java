/*
 * Stores, updates and looks up ParameterEntity rows through the injected JPA EntityManager. Each
 * method handles failure its own way. createParameter logs and rethrows. update logs and returns
 * null. getParameter returns null when no row matches and rethrows any other failure.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.ParameterEntity;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.util.ErrorMessages;
import pl.solrivo.restserver.util.ExceptionsTrigger;

@Repository
public class ParameterDAO {
	private static Logger log = Logger.getLogger(ParameterDAO.class);

	@PersistenceContext
	private EntityManager em;
	
	public ParameterDAO() {}
	
	
	public ParameterEntity createParameter(ParameterEntity parameter) {
		log.trace("start createParameter(parameter="+parameter+")");
		
		try {
			em.persist(parameter);
		} catch (RuntimeException re) {
			log.error("Exception creating parameter: "+re.getMessage());
			if (log.isDebugEnabled())
				re.printStackTrace();
			throw re;
		}

		// The argument itself becomes the managed instance after persist, so returning it gives
		// the caller the tracked object.
		return parameter;
	}
	
	/**
	 * merge copies state onto a managed instance and returns that copy, so callers must use the
	 * returned object rather than the argument. Any exception, checked or not, is swallowed here
	 * and shows up only as a null result.
	 */
	public ParameterEntity update(ParameterEntity parameter) {

		log.trace("start update(parameter="+parameter+")");

		ParameterEntity mergedParameter = null;
		try {
			mergedParameter = em.merge(parameter);
		} catch(Exception re) {
			log.error("Exception saving parameter: "+re.getMessage());
			if(log.isDebugEnabled())
				re.printStackTrace();
		}
		return mergedParameter;
	}
	
	
	public ParameterEntity getParameter(ParameterService.ParameterCode code) {
		ExceptionsTrigger.throwIfNull(code, new NullPointerException("code"));
		try {
			TypedQuery<ParameterEntity> query = em.createNamedQuery("ParameterEntity.FIND_BY_CODE", ParameterEntity.class);
			// The query is bound to the code's getCode() value, not to the enum constant itself.
			query.setParameter("code", code.getCode());
			return query.getSingleResult();
		} catch (NoResultException ex) {}
		catch (RuntimeException ex) {
			log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("ParameterEntity.FIND_BY_CODE",
					"select p from ParameterEntity p where p.code =:code", ex));
			
			if(log.isDebugEnabled())
				ex.printStackTrace();
			throw ex;
		}
		return null;
	}
	
}
