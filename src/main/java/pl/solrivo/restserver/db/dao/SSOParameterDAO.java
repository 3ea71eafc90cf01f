package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.SSOParameterEntity;

/**
 * DAO for entity SSOParameterEntity
 */
@Repository
public class SSOParameterDAO {

	private static Logger log = Logger.getLogger(SSOParameterDAO.class);

	@PersistenceContext
	private EntityManager em;

	/**
	 * Finds the <code>SSOParameterEntity</code> by sso name and parameter name.
	 * 
	 * @param ssoName The sso name for which we are looking for sso parameter
	 * @param parameterName The code of the parameter that we are looking for
	 * @return The found <code>SSOParameterEntity</code> or null if not found
	 */
	public SSOParameterEntity findSSOParameter(String ssoName, String parameterName) {
		log.debug("start findSSOParameter(ssoName=" + ssoName + ", parameterName=" + parameterName + ")");
		SSOParameterEntity ssoParameter = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select sp from SSOServiceEntity ss, in(ss.parameters) sp ");
			inquiry.append("where ss.name = :ssoName ");
			inquiry.append("and sp.code = :parameterName ");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("ssoName", ssoName);
			query.setParameter("parameterName", parameterName);
			ssoParameter = (SSOParameterEntity) query.getSingleResult();
		} catch (NoResultException e) {
			log.debug("No ssoParameter found for ssoName=" + ssoName + " and parameterName=" + parameterName + ".");
		} catch (RuntimeException e) {
			log.warn("Error occured during finding ssoParameter for ssoName=" + ssoName + " and parameterName=" + parameterName + ": " + e.getMessage());	
			if (log.isDebugEnabled()) e.printStackTrace();
			throw e;
		}
		log.debug("exit findSSOParameter(ssoName=" + ssoName + ", parameterName=" + parameterName + "): " + ssoParameter + ".");
		return ssoParameter;
	}
}
