/*
 * Looks up the gateway client version row whose MAC prefix best fits a given MAC address, and lets
 * callers detach a returned entity. The query keeps the rows whose prefix starts the MAC, sorts
 * them by prefix descending and reads only the first. No match, several matches or an
 * IllegalStateException all end in a null result.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;

import pl.solrivo.restserver.db.main.GatewayClientVersionEntity;

@Repository
public class GatewayClientVersionDAO {

    private static Logger log = Logger.getLogger(GatewayClientVersionDAO.class);

    @PersistenceContext
    private EntityManager em;
    
    @Autowired
    private PlatformTransactionManager txManager;
    
    /**
     * After this call, changes to the entity are no longer written back when the persistence
     * context flushes.
     */
    public void detach(GatewayClientVersionEntity gatewayClientVersion) {
    	em.detach(gatewayClientVersion);
    }
    
    public GatewayClientVersionEntity findBestMatchedGatewayClientVersion(String mac) {
    	log.debug("start findBestMatchedGatewayClientVersion(mac=" + mac + ")");
    	GatewayClientVersionEntity gatewayClientVersion = null;
    	try {
    		StringBuilder inquiry = new StringBuilder();
    		inquiry.append("select gcv from GatewayClientVersionEntity gcv ");
    		// An empty macPrefix would match every address, because its pattern is just the
    		// wildcard.
    		inquiry.append("where :mac like concat(gcv.macPrefix,'%') ");
    		// All matching prefixes are leading parts of the same MAC, so the longest sorts first.
    		// For AABBCC112233 with prefixes AABB and AABBCC, AABBCC wins.
    		inquiry.append("order by gcv.macPrefix desc ");
    		Query query = em.createQuery(inquiry.toString());
    		query.setParameter("mac", mac);
    		query.setMaxResults(1);
    		gatewayClientVersion = (GatewayClientVersionEntity) query.getSingleResult();
    	} catch (NonUniqueResultException nure) {
    		log.warn ("Found more than one gateway client version for mac " + mac);
    	} catch (NoResultException nre) {
    		log.debug ("Not found gateway client version for mac " + mac);
    	} catch (IllegalStateException ise) {
    		log.warn ("Exception occurred finding gateway client version for mac " + mac);
    	}
    	log.debug("exit findBestMatchedGatewayClientVersion(mac=" + mac + ") gatewayClientVersion = " + (gatewayClientVersion != null ? gatewayClientVersion.toString() : null));
    	return gatewayClientVersion;
    }
}
