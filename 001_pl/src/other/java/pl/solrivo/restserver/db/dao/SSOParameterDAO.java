/*
 * Looks up a single parameter of a named SSO service with one JPQL query, run on the
 * container-injected EntityManager; it returns null when nothing matches.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.SSOParameterEntity;

@Repository
public class SSOParameterDAO {
	private static Logger log = Logger.getLogger(SSOParameterDAO.class);

	@PersistenceContext
	private EntityManager em;

	public SSOParameterDAO() {
	}

	public SSOParameterEntity findSSOParameter(String ssoName,
			String parameterName) {

		try {
			StringBuilder inquiry = new StringBuilder();
			// The in(ss.parameters) clause joins each service to the members of its parameters
			// collection, so the filters can apply to both service and parameter.
			inquiry.append("select sp from SSOServiceEntity ss, in(ss.parameters) sp ");
			inquiry.append("where ss.name = :ssoName ");
			inquiry.append("and sp.code = :parameterName ");

			Query query = em.createQuery(inquiry.toString());
			query.setParameter("ssoName", ssoName);
			query.setParameter("parameterName", parameterName);

			// If more than one parameter matches, getSingleResult throws, and the RuntimeException
			// branch logs and rethrows that error.
			return (SSOParameterEntity) query.getSingleResult();

		} catch (NoResultException ex) {
			// A missing service or parameter code gives null, so callers must check the result.
			return null;
		} catch (RuntimeException ex) {
			log.warn("Failed to get SSO parameter for ssoName=" + ssoName
					+ " and parameterName=" + parameterName + ": " + ex.getMessage());
			
			if (log.isDebugEnabled()) 
				ex.printStackTrace();
			
			throw ex;		}
	}

}
