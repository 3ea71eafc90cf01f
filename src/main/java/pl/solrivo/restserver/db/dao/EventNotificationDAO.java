/*
 * Stores, looks up and deletes event notification rows through a container-injected JPA
 * EntityManager. Most methods catch runtime failures, log them and report failure through the
 * return value instead of throwing: null for lookups, creates and updates, false or 0 for deletes.
 * The plain create and remove methods expect a transaction already open around them. The
 * WithTransaction variants open or join one through the Spring transaction manager and then
 * delegate to those methods. Notification types are compared by enum name, so the entity field is
 * matched against a string.
 */
package pl.solrivo.restserver.db.dao;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import pl.solrivo.restserver.db.main.EventNotificationEntity;
import pl.solrivo.restserver.service.impl.EventNotificationType;

@Repository
public class EventNotificationDAO {

	private static Logger log = Logger.getLogger(EventNotificationEntity.class);
	
	@PersistenceContext
	private EntityManager em;
		
	@Autowired
	private PlatformTransactionManager txManager;

	/**
	 * Persists the given entity and returns that same instance, now managed. Any exception,
	 * including checked ones, is logged and turned into a null return, which is the only failure
	 * signal callers get.
	 */
	public EventNotificationEntity createEventNotification(EventNotificationEntity eventNotification) {
		log.debug("start createEventNotification(eventNotification=" + eventNotification + ")");
		try {
			em.persist(eventNotification);
		} catch (Exception re) {
			log.error("Exception creating event notification: " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
			eventNotification = null;
		}
		return eventNotification;
	}
	
	/**
	 * PROPAGATION_REQUIRED joins a caller's transaction if one is active and otherwise starts a
	 * new one. The null result from createEventNotification decides between rollback and commit.
	 */
	public EventNotificationEntity createEventNotificationWithTransaction(EventNotificationEntity eventNotification) {
		log.debug("start createEventNotificationWithTransaction(eventNotification=" + eventNotification + ".");
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setName("createEventNotification transaction");
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

        TransactionStatus status = this.txManager.getTransaction(def);
        EventNotificationEntity result = this.createEventNotification(eventNotification);
        if (result == null) {
            this.txManager.rollback(status);
        } else {
            this.txManager.commit(status);
        }
		return result;
	}
	
	/**
	 * merge returns a managed copy and leaves the argument detached, so callers must use the
	 * returned object. Null means the merge failed.
	 */
	public EventNotificationEntity updateEventNotification(EventNotificationEntity eventNotification) {
		log.debug("start updateEventNotification(eventNotification=" + eventNotification + ")");
		EventNotificationEntity mergedEventNotification = null;
		try {
			mergedEventNotification = em.merge(eventNotification);
		} catch (RuntimeException re) {
			log.error("Exception updating event notification: " + re.getMessage());
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return mergedEventNotification;
	}
	
	/**
	 * Returns an empty list when the device has no notifications and null only when the query
	 * itself failed, so callers should treat those two cases differently.
	 */
	public List<EventNotificationEntity> findEventNotificationsByLanDeviceId(Integer lanDeviceId) {
		log.debug("start findEventNotificationsByLanDeviceId(lanDeviceId=" + lanDeviceId + ")");
		List<EventNotificationEntity> eventNotifications = null;
		try {
			StringBuilder inquiry = new StringBuilder();    
			inquiry.append("select en from EventNotificationEntity en ");
			inquiry.append("where en.lanDevice.lanDeviceId = :lanDeviceId ");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("lanDeviceId", lanDeviceId);	
			eventNotifications = query.getResultList();
		} catch (RuntimeException re) {
			log.error("Exception occured finding event notifications by lanDeviceId=" + lanDeviceId + ".");
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return eventNotifications;		
	}
	
	/**
	 * The type is bound as its enum name string, e.g. a constant named X is matched as 'X' against
	 * en.notificationType.
	 */
	public List<EventNotificationEntity> findEventNotificationsByLanDeviceIdAndType(Integer lanDeviceId, EventNotificationType notificationType) {
		log.debug("start findEventNotificationsByLanDeviceId(lanDeviceId=" + lanDeviceId + ")");
		List<EventNotificationEntity> eventNotifications = null;
		try {
			StringBuilder inquiry = new StringBuilder();    
			inquiry.append("select en from EventNotificationEntity en ");
			inquiry.append("where en.lanDevice.lanDeviceId = :lanDeviceId ");
			inquiry.append("and en.notificationType = :notificationType ");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("lanDeviceId", lanDeviceId);	
			query.setParameter("notificationType", notificationType.name());	
			eventNotifications = query.getResultList();
		} catch (RuntimeException re) {
			log.error("Exception occured finding event notifications by lanDeviceId=" + lanDeviceId + 
					" and notificationType=" + notificationType.name() + ".");
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return eventNotifications;		
	}
	
	/**
	 * All notifications sharing the token are returned; an empty list means no match and null
	 * means a query error.
	 */
	public List<EventNotificationEntity> findEventNotificationsByToken(String token) {
		log.debug("start findEventNotificationsByToken(token=" + token + ")");
		List<EventNotificationEntity> eventNotifications = null;
		try {
			StringBuilder inquiry = new StringBuilder();    
			inquiry.append("select en from EventNotificationEntity en ");
			inquiry.append("where en.token = :token ");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("token", token);	
			eventNotifications = query.getResultList();
		} catch (RuntimeException re) {
			log.error("Exception occured finding evet notifications by token=" + token + ".");
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return eventNotifications;	
	}
	
	/**
	 * getSingleResult throws NoResultException for zero rows and NonUniqueResultException for more
	 * than one. The first is logged at info level and the second falls into the general branch, so
	 * null covers no match, duplicates and errors alike.
	 */
	public EventNotificationEntity findEventNotificationsByLanDeviceIdAndToken(Integer lanDeviceId, String token) {
		log.debug("start findEventNotificationsByLanDeviceIdAndToken(lanDeviceId=" + lanDeviceId + ", token=" + token + ")");
		EventNotificationEntity eventNotification = null;
		try {
			StringBuilder inquiry = new StringBuilder();    
			inquiry.append("select en from EventNotificationEntity en ");
			inquiry.append("where en.lanDevice.lanDeviceId = :lanDeviceId ");
			inquiry.append("and en.token = :token ");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("lanDeviceId", lanDeviceId);	
			query.setParameter("token", token);	
			eventNotification = (EventNotificationEntity) query.getSingleResult();
		} catch (NoResultException nre) {
			log.info("No event notification found for lanDeviceId=" + lanDeviceId + " and token=" + token + ".");
		} catch (RuntimeException re) {
			log.error("Exception occured finding evet notification by lanDeviceId=" + lanDeviceId + " and token=" + token + ".");
			if(log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		return eventNotification;	
	}

	/**
	 * remove only accepts managed instances, so the entity is first merged into the persistence
	 * context and the returned managed copy is removed. Returns false if either step throws.
	 */
	public boolean removeEventNotification(EventNotificationEntity eventNotification) {
		log.debug("start removeEventNotification(eventNotification=" + eventNotification + ")");
			try {
				em.remove(em.merge(eventNotification));
				return true;
			} catch (RuntimeException re) {
				log.error("Exception removing event notification: " + re.getMessage());
				if(log.isDebugEnabled()) {
					re.printStackTrace();
				}
				return false;
			}
	}
	
	/**
	 * The transaction is committed whatever removeEventNotification returned; the boolean is
	 * passed back unchanged to the caller.
	 */
	public boolean removeEventNotificationWithTransaction(EventNotificationEntity eventNotification) {
		log.debug("start removeEventNotificationWithTransaction(eventNotification=" + eventNotification + ".");
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setName("removeEventNotification transaction");
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

        TransactionStatus status = this.txManager.getTransaction(def);
        boolean result = this.removeEventNotification(eventNotification);
        this.txManager.commit(status);
		return result;
		
	}
	
	/**
	 * Bulk JPQL delete of every notification whose token is in the set. It runs directly against
	 * the database without touching entities already loaded, and returns the number of rows
	 * deleted. A return of 0 means either nothing matched or the statement failed.
	 */
	public int removeEventNotifications(Set<String> tokens) {
		log.debug("start removeEventNotifications(tokens=" + tokens + ")");
			try {
				Query query = em.createQuery("delete from EventNotificationEntity en where en.token in (:tokens)");
				query.setParameter("tokens", tokens);
				return query.executeUpdate();
			} catch (RuntimeException re) {
				log.error("Exception removing event notification: " + re.getMessage());
				if(log.isDebugEnabled()) {
					re.printStackTrace();
				}
				return 0;
			}
	}

	/**
	 * Reports true only when exactly one row was deleted, so zero matches and several matches both
	 * give false, though in the second case all those rows are still gone.
	 */
	public boolean removeEventNotificationByEventNotificationTypeAndToken(EventNotificationType eventNotificationType, String token) {
		log.debug("start removeEventNotifications(eventNotificationType=" + eventNotificationType + ", token=" + token + ")");
			try {
				StringBuilder inquiry = new StringBuilder();    
				inquiry.append("delete from EventNotificationEntity en where en.token = (:token)");
				inquiry.append("and en.notificationType = :eventNotificationType ");
				Query query = em.createQuery(inquiry.toString());
				query.setParameter("token", token);	
				query.setParameter("eventNotificationType", eventNotificationType.name());	
				return query.executeUpdate() == 1;
			} catch (RuntimeException re) {
				log.error("Exception removing event notification: " + re.getMessage());
				if(log.isDebugEnabled()) {
					re.printStackTrace();
				}
				return false;
			}
	}

}
