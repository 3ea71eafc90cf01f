package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.NotificationTokenEntity;
import pl.solrivo.restserver.util.ErrorMessages;
import pl.solrivo.restserver.util.Utils;

@Repository
public class NotificationTokenDAO {
	
   private static final Logger log = Logger.getLogger(NotificationTokenDAO.class);
	
	@PersistenceContext
	private EntityManager em;
	
   /**
    * Store entity in database.
    * 
    * If entity is null then null is returned.
    * 
    * @param entity to be stored in database
    * @return entity with id assigned by database on success. Null on error
    */
	public NotificationTokenEntity store(NotificationTokenEntity entity) {
      if (entity == null) {
         log.error("Store null entity request");
         return null;
      }
      try {
         if (entity.getNotificationTokenId() != null) {
            return em.merge(entity);
         } else {
            em.persist(entity);
         }    
      } catch (RuntimeException ex) {
         log.error(ErrorMessages.STORE_ENTITY_EXCEPTION(entity, ex));
         if (log.isDebugEnabled()) {
            ex.printStackTrace();
         }
         return null;
      }
      return entity;
	}
	
   public NotificationTokenEntity getById(Integer id) {
      if (id != null) {
         return em.find(NotificationTokenEntity.class, id);
      }
      return null;
   }
   
   
   /**
    * Get notification token entity for given token string
    * 
    * @param token token string, must be neither blank string nor null
    * @return {@link NotificationTokenEntity} with provided token string or null if not found
    */
   public NotificationTokenEntity getByToken(String token) {
      if (Utils.isBlank(token)) {
         throw new IllegalArgumentException("Blank tokn");
      }
      try {
         TypedQuery<NotificationTokenEntity> query = em.createNamedQuery("ApplicationEntity.FIND_BY_TOKEN", NotificationTokenEntity.class);
         query.setParameter("token", token);
         return query.getSingleResult();
      } catch (NoResultException ex) {
         return null;
      } catch (RuntimeException ex) {
         log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("ApplicationEntity.FIND_BY_TOKEN", "select n from NotificationTokenEntity n where n.token =:token", ex));
         throw ex;
      }
   }
   
   public void remove(NotificationTokenEntity entity) {
      em.remove(entity);
   }
}
