package pl.solrivo.restserver.db.dao;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import pl.solrivo.restserver.db.main.GatewayClientSessionEntity;
import pl.solrivo.restserver.util.ErrorMessages;
import pl.solrivo.restserver.util.ExceptionsTrigger;

/**
 * Data access object for {@link GatewayClientSessionEntity}
 * 
 *
 */
@Repository
public class GatewayClientSessionDAO {
	
	private static Logger log = Logger.getLogger(GatewayClientSessionDAO.class);
	
	@PersistenceContext
	private EntityManager em;
	
	@Autowired
	private JpaTransactionManager txManager;
	
	/**
	 * Find gateway client session by mac
	 * 
	 * @param mac
	 * @return gateway client session or null if not found
	 */
	public GatewayClientSessionEntity findGatewayClientSessionByMac(String mac) {
	   log.trace(new StringBuilder("start findGatewayClientSessionById(mac=").append(mac).append(")").toString());
	   ExceptionsTrigger.throwIfBlank(mac, new IllegalArgumentException("blank mac"));
	   
	   try {
	      TypedQuery<GatewayClientSessionEntity> query = em.createNamedQuery("GatewayClientEntity.FIND_BY_MAC", GatewayClientSessionEntity.class);
	      query.setParameter("mac", mac);
	      return query.getSingleResult();
	   } catch (NoResultException ex) {
	      return null;
	   } catch (RuntimeException ex) {
	      log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("GatewayClientEntity.FIND_BY_MAC", "select g from GatewayClientSessionEntity g where g.mac = :mac", ex));
	      throw ex;
	   }
	}
	
	/**
	 * Get all gateway client sessions
	 * 
	 * @return list of gateway client sessions
	 */
	public List<GatewayClientSessionEntity> getGatewayClientSessions() {
	   log.debug("start getGatewayClientSessions()");
	   try {
	      TypedQuery<GatewayClientSessionEntity> query = em.createNamedQuery("GatewayClientEntity.FIND_ALL", GatewayClientSessionEntity.class);
         return query.getResultList();
      } catch (RuntimeException ex) {
         log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("GatewayClientEntity.FIND_ALL", "select g from GatewayClientSessionEntity g", ex));
         throw ex;
      }
	} 
	
   /**
    * Stores {@link GatewayClientSessionEntity} in database
    * 
    * @param gatewayClientSession
    * @return GatewayClientSessionEntity has been saved in DB. 
    */
   public GatewayClientSessionEntity saveGatewayClientSession(GatewayClientSessionEntity gatewayClientSession) {
      log.debug(new StringBuilder("start saveGatewayClientSession: ").append(gatewayClientSession).toString());
      try {
         em.persist(gatewayClientSession);
      } catch (RuntimeException re) {
         log.error(new StringBuilder("Exception saving gateway client session: ").append(re.getMessage()).toString());
         if (log.isDebugEnabled()) {
            re.printStackTrace();
         }
         throw re;
      }
      return gatewayClientSession;
   }
   
   /**
    * Updates gateway client session
    * 
    * @param gatewayClientSession
    * @return given gateway client session, or null if it is null or not found in database
    */
   public GatewayClientSessionEntity updateGatewayClientSession(GatewayClientSessionEntity gatewayClientSession) {
      log.debug(new StringBuilder("start updateGatewayClientSession: ").append(gatewayClientSession).toString());
      if (gatewayClientSession == null) {
         return null;
      }
      
      try {
         //check if gatewayClientSession exists
         GatewayClientSessionEntity session = em.find(GatewayClientSessionEntity.class, gatewayClientSession.getMac());
         if (session == null) {
            log.debug(new StringBuilder("updateGatewayClientSession: not found gatewayClientSession for mac = ").append(gatewayClientSession.getMac()).toString());
            return null;
         }
         
         em.merge(gatewayClientSession);
         log.debug(new StringBuilder("gatewayClientSession for mac = ").append(gatewayClientSession.getMac()).append(" updated").toString());
      } catch (RuntimeException re) {
         log.error(new StringBuilder("Exception updating gateway client session: ").append(re.getMessage()).toString());
         if (log.isDebugEnabled()) {
            re.printStackTrace();
         }
         throw re;
      }
      return gatewayClientSession;
   }
   
	
	/**
	 * Removes gateway client session for given mac
	 * 
	 * @param mac
	 * @return true - if session has been removed, false if not found or exception occurred
	 */
   public boolean removeGatewayClientSession(String mac) {
      log.debug(new StringBuilder("start removeGatewayClientSession(mac: ").append(mac).append(")").toString());
      boolean result = true;
      try {
         GatewayClientSessionEntity session = em.find(GatewayClientSessionEntity.class, mac);
         if(session == null) {
            result = false;
         }else{
            em.remove(session);
         }
               
      } catch (RuntimeException re) {
         log.error(new StringBuilder("Exception removing gateway client session for mac ").append(mac).append(": ").append(re.getMessage()).toString());
         if (log.isDebugEnabled()) {
            re.printStackTrace();
         }
         result = false;
      }
      return result;
   }

	
	/**
	 * Removes all gateway client session from database
	 * 
	 * @return true - if session has been removed, false exception occurred
	 */
	public boolean clearGatewayClientSesion() {
	   log.debug("start clearGatewayClientSession");
	   boolean result = true;   
	   try {
	      Query query = em.createQuery("DELETE from GatewayClientSessionEntity");
		  query.executeUpdate();	    
	   }catch (RuntimeException re) {
          log.error(new StringBuilder("Exception clearing gateway client session ").append(re.getMessage()).toString());
          if (log.isDebugEnabled()) {
             re.printStackTrace();
          }
          result = false;
       }
	   return result;
	}
	
   /**
    * Clear gateway client session in transaction.
    * 
    * Remove all gateway client sessions in one transaction.
    * @return true - if session has been removed, false exception occurred
    */
   public boolean clearGatewayClientSesionWithTransaction() {
      log.debug("start clearGatewayClientSesionWithTransaction()");

      DefaultTransactionDefinition def = new DefaultTransactionDefinition();
      def.setName("clearGatewayClientSesion transaction");
      def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
      TransactionStatus status = txManager.getTransaction(def);
      boolean result = clearGatewayClientSesion();
      txManager.commit(status);

      return result;
   }
   
	
	/**
	 * Gets number of all gateway client sessions
	 * 
	 * @return number of existing gateway client sessions, or null on error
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
         log.error(new StringBuilder("Error occured counting gateway client sessions: ").append(re.getMessage()).toString());
         if (log.isDebugEnabled()) {
            re.printStackTrace();
         }
      }
   
      log.debug(new StringBuilder("exit countGatewayClientSessions(): ").append(result).toString());
      return result;
	}
}
