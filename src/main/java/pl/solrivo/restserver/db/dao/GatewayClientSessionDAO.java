/*
 * Reads and writes gateway client session rows through a container-injected JPA EntityManager,
 * with the mac serving as the key for find, update and removal. Lookups run named queries and turn
 * a missing row into null. Only clearGatewayClientSesionWithTransaction starts a transaction
 * itself, through the injected manager, and then reuses the plain clear. Failures are handled in
 * two ways: lookups, save, update and the mac change log and rethrow, while remove, clear and
 * count log the error and report false or null instead. updateMac depends on
 * findGatewayClientSessionByMac to refuse a target mac that is already in use.
 */
package pl.solrivo.restserver.db.dao;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import pl.solrivo.restserver.db.main.GatewayClientSessionEntity;
import pl.solrivo.restserver.util.ErrorMessages;
import pl.solrivo.restserver.util.ExceptionsTrigger;

@Repository
public class GatewayClientSessionDAO {

    private static Logger log = Logger.getLogger(GatewayClientSessionDAO.class);

    /**
     * Injected persistence context shared by every method in this DAO.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Used only by clearGatewayClientSesionWithTransaction to open or join a transaction around
     * the bulk delete.
     */
    @Autowired
    private PlatformTransactionManager txManager;

    /**
     * Returns the one session whose mac matches, or null when none does. If the named query
     * matches several rows, getSingleResult throws NonUniqueResultException, which lands in the
     * generic branch and is logged and rethrown.
     */
    public GatewayClientSessionEntity findGatewayClientSessionByMac(String mac) {
        log.trace("start findGatewayClientSessionById(mac=" + mac + ")");
        ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("blank mac"));
        try {
            TypedQuery<GatewayClientSessionEntity> query = em.createNamedQuery("GatewayClientSessionEntity.FIND_BY_MAC", GatewayClientSessionEntity.class);
            query.setParameter("mac", mac);
            return query.getSingleResult();
        } catch (NoResultException ex) {
            // NoResultException is itself a RuntimeException, so it has to be caught ahead of the
            // generic branch for an absent mac to give null rather than an error.
            return null;
        } catch (RuntimeException ex) {
            // The JPQL text passed here only goes into the log message; the query actually run is
            // the named one.
            log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL(
                    "GatewayClientSessionEntity.FIND_BY_MAC",
                    "select g from GatewayClientSessionEntity g where g.mac = :mac",
                    ex));
            throw ex;
        }
    }

    /**
     * Returns every session. An empty table gives an empty list, not null.
     */
    public List<GatewayClientSessionEntity> getGatewayClientSessions() {
    	log.debug("start getGatewayClientSessions()");
        try {
            TypedQuery<GatewayClientSessionEntity> query =
                    em.createNamedQuery("GatewayClientSessionEntity.FIND_ALL", GatewayClientSessionEntity.class);
            return query.getResultList();
        } catch (RuntimeException ex) {
            log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL(
                    "GatewayClientSessionEntity.FIND_ALL",
                    "select g from GatewayClientSessionEntity g",
                    ex));
            throw ex;
        }
    }
    
    /**
     * persist makes the given instance managed, so the object returned is the argument itself.
     * Errors are logged, with the stack trace printed only at debug level, and then rethrown.
     */
    public GatewayClientSessionEntity saveGatewayClientSession(GatewayClientSessionEntity gatewayClientSession) {
    	log.debug("start saveGatewayClientSession: " + gatewayClientSession);
    	try {
    		em.persist(gatewayClientSession);
    	} catch (RuntimeException re) {
    		log.error("Exception saving gateway client session: " + re.getMessage());
              if (log.isDebugEnabled()) {
                  re.printStackTrace();
              }
              throw re;
    	}
    	return gatewayClientSession;
    }
    
    /**
     * Returns null both for a null argument and for a mac with no stored row. Otherwise it returns
     * the argument itself, not the managed copy that merge produces, so later changes to the
     * returned object are not tracked.
     */
    public GatewayClientSessionEntity updateGatewayClientSession(GatewayClientSessionEntity gatewayClientSession) {
    	log.debug("start updateGatewayClientSession: " + gatewayClientSession);
    	if (gatewayClientSession == null) return null;
      try {
          // This lookup by primary key keeps the method update-only, because merge on an unknown
          // key would insert a new row.
          GatewayClientSessionEntity session = em.find(GatewayClientSessionEntity.class, gatewayClientSession.getMac());
          if (session == null) {
        	  log.debug("updateGatewayClientSession: not found gatewayClientSession for mac = " + gatewayClientSession.getMac());
        	  return null;
          }
          em.merge(gatewayClientSession);
          log.debug("gatewayClientSession for mac = " + gatewayClientSession.getMac() + " updated");
      } catch (RuntimeException re) {
    	  log.error("Exception updating gateway client session: " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
            throw re;
      }
      return gatewayClientSession;
    }
    
    /**
     * Returns true only when a row was found and removed. An unknown mac, or any runtime failure
     * such as a null key rejected by find, gives false without rethrowing.
     */
    public boolean removeGatewayClientSession(String mac) {
    	log.debug("start removeGatewayClientSession(mac: " + mac + ")");
    	boolean result = true;
    	try {
    		GatewayClientSessionEntity session = em.find(GatewayClientSessionEntity.class, mac);
    		if (session == null) {
    			result = false;
    		} else {
    			em.remove(session);
    		}
    	} catch (RuntimeException re) {
    		log.error("Exception removing gateway client session for mac " + mac + ": " + re.getMessage());
    		if (log.isDebugEnabled()) {
    			re.printStackTrace();
    		}
    		result = false;
    	}
    	return result;
    }

    /**
     * Runs a bulk JPQL delete that bypasses the persistence context, so sessions already loaded
     * stay in memory. The affected-row count is ignored, so an empty table still yields true.
     * Failures, including running without an active transaction, give false.
     */
    public boolean clearGatewayClientSesion() {
    	log.debug("start clearGatewayClientSession");
    	boolean result = true;
    	try {
    		Query query = em.createQuery("DELETE from GatewayClientSessionEntity");
           query.executeUpdate();
    	} catch (RuntimeException re) {
    		log.error("Exception clearing gateway client session " + re.getMessage());
    		if (log.isDebugEnabled()) {
                re.printStackTrace();
    		}
    		result = false;
    	}
    	return result;
    }
    
    /**
     * With PROPAGATION_REQUIRED this joins a caller's transaction if there is one and otherwise
     * starts its own. clearGatewayClientSesion swallows its own errors, so commit is reached
     * whether the result is true or false. Only an exception from commit itself propagates.
     */
    public boolean clearGatewayClientSesionWithTransaction() {
    	log.debug("start clearGatewayClientSesionWithTransaction()");
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setName("clearGatewayClientSesion transaction");
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
        TransactionStatus status = txManager.getTransaction(def);
        boolean result =clearGatewayClientSesion();
        txManager.commit(status);
        return result;
    }
    
    /**
     * Returns the row count as a Long, or null if the query fails, so callers have to handle null
     * as well as zero.
     */
    public Long countGatewayClientSession() {
    	log.debug("start countGatewayClientSessions()");
        Long result = null;
    	try {
    		StringBuilder inquiry = new StringBuilder();
    		inquiry.append("select count(gcs) from GatewayClientSessionEntity gcs ");
    		Query query = em.createQuery(inquiry.toString());
    		result = (Long) query.getSingleResult();
    	} catch (RuntimeException re) {
    		log.error("Error occured counting gateway client sessions: " + re.getMessage());
    	  if (log.isDebugEnabled()) {
    		  re.printStackTrace();
    	  }
        }
        log.debug("exit countGatewayClientSessions(): " + result);
        return result;
    }

    /**
     * Renames a session's mac with the named bulk update. For example, with only "A" stored,
     * updateMac("A","B") finds no "B" and updates the row. If "B" already exists, the method
     * returns and "A" is left unchanged. An unknown oldMac updates nothing and gives no signal.
     */
    public void updateMac(String oldMac, String newMac) {
        ExceptionsTrigger.throwIfBlank(oldMac, new IllegalArgumentException("blank oldMac"));
        ExceptionsTrigger.throwIfBlank(newMac, new IllegalArgumentException("blank newMac"));
        try {
            GatewayClientSessionEntity newMacEntity = findGatewayClientSessionByMac(newMac);
            if (newMacEntity != null) {
                log.debug("GatewayClientSessionDAO.updateMac - newMac: " + newMac + " already exists");
                return;
            }
            // As a bulk update, this does not refresh entities already loaded in the persistence
            // context.
            Query query = em.createNamedQuery("GatewayClientSessionEntity.UPDATE_MAC");
            query.setParameter("oldMac", oldMac);
            query.setParameter("newMac", newMac);
            query.executeUpdate();
        } catch (RuntimeException ex) {
            log.warn("Failed to update gatewayclient session mac from " + oldMac + " to " + newMac + ": " + ex.getMessage());
            throw ex;
        }
    }
}
