package pl.solrivo.restserver.db.dao;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;

import pl.solrivo.restserver.db.main.SSOServiceEntity;

/**
 * DAO for entity <code>SSOServiceEntity</code>
 */
@Repository
public class SSOServiceDAO {
	
	private static Logger log = Logger.getLogger(SSOServiceDAO.class);
	
	@PersistenceContext
	private EntityManager em;
	
	@Autowired
	private PlatformTransactionManager txManager;
	
	public void detach(SSOServiceEntity ssoService) {
		em.detach(ssoService);
	}
	
	/**
	 * Gets SSO service from database with given service id.
	 * 
	 * @param ssoServiceId The service id of the SSO service that we are looking for.
	 * @return Found <code>SSOServiceEntity</code> or null if not found
	 */
	public SSOServiceEntity findSSOServiceById(Integer ssoServiceId) {
		log.debug("start findSSOServiceById(" + ssoServiceId + ")");
		SSOServiceEntity ssoService = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select distinct ss from SSOServiceEntity ss ");
			inquiry.append("where ss.ssoServiceId = :ssoServiceId ");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("ssoServiceId", ssoServiceId);
			ssoService = (SSOServiceEntity) query.getSingleResult();
		} catch (NonUniqueResultException nure) {
			log.error("Found more than one sso service for id " + ssoServiceId);
		} catch (NoResultException nre) {
			log.error("Not found sso service for id " + ssoServiceId);
		} catch (IllegalStateException ise) {
			log.error("Exception occurred finding sso service for id " + ssoServiceId);
		}
		log.debug("finish findSSOServiceById(" + ssoServiceId + ") = " + (ssoService != null ? ssoService.toString() : null));
		return ssoService;
	}
	
	/**
	 * Gets SSO service from database with given name.
	 * 
	 * @param name The name of SSO service that we are looking for
	 * @return Found <code>SSOServiceEntity</code> or null if not found
	 */
	public SSOServiceEntity findSSOServiceByName(String name) {
		log.debug("start findSSOServiceByName(" + name + ")");
		SSOServiceEntity ssoService = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select distinct ss from SSOServiceEntity ss ");
			inquiry.append("where ss.name = :name ");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("name", name);
			ssoService = (SSOServiceEntity) query.getSingleResult();
		} catch (NonUniqueResultException nure) {
			log.error("Found more than one sso service for name " + name);
		} catch (NoResultException nre) {
			log.error("Not found sso service for name " + name);
		} catch (IllegalStateException ise) {
			log.error("Exception occurred finding sso service for name " + name);
		}
		log.debug("finish findSSOServiceByName(" + name + ") = " + (ssoService != null ? ssoService.toString() : null));
		return ssoService;
	}
	
	/**
	 * Gets all names of SSO services from database
	 * 
	 * @return List of sso names or null if an exception occurs searching
	 */
	@SuppressWarnings("unchecked")
	public List<String> getAllSSONames() {
		log.debug("start getAllSSONames");
		List<String> names = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select distinct ss.name from SSOServiceEntity ss ");
			Query query = em.createQuery(inquiry.toString());
			names = query.getResultList();
		} catch (RuntimeException re) {
			log.error("Exception occured finding sso names");	
			if (log.isDebugEnabled()) re.printStackTrace();
		}
		log.debug("finish getAllSSONames = " + (names != null ? names.toString() : null));
		return names;
	}
}
