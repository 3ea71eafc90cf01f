package pl.solrivo.restserver.db.dao;

import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.ApplicationEntity;
import pl.solrivo.restserver.service.DeviceType;
import pl.solrivo.restserver.util.ErrorMessages;

/**
 * Data access object for {@link ApplicationEntity}.
 *
 */
@Repository
public class ApplicationDAO{
   
   private static Logger log = Logger.getLogger(ApplicationDAO.class);

   @PersistenceContext
   private EntityManager em;
   
   public ApplicationDAO() {
   }

   /**
    * Store entity in database.
    * 
    * If entity is null then null is returned.
    * 
    * @param entity to be stored in database
    * @return entity with id assigned by database on success. Null on error
    */
   public ApplicationEntity store(ApplicationEntity entity) {
      if (entity == null) {
         log.error("Store null entity request");
         return null;
      }
      try {
         if (entity.getApplicationId() != null) {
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
   
   /**
    * Find entity application by primary key
    * 
    * @param id
    * @return ApplicationEntity
    */
   public ApplicationEntity getApplicationById(Integer id) {
      if (id != null) {
         return em.find(ApplicationEntity.class, id);
      }
      return null;
   }
   
   /**
    * Get list of applications for given device type
    * 
    * @param deviceType
    * @return list of applications
    */
   public List<ApplicationEntity> getByDeviceType(DeviceType deviceType) {
      if (deviceType == null) {
         log.error(ErrorMessages.FIND_BY_NULL_ID_REQUEST);
         return Collections.emptyList();
      } 
      try {
         TypedQuery<ApplicationEntity> query = em.createNamedQuery("ApplicationEntity.FIND_BY_DEVICE_TYPE", ApplicationEntity.class);
         query.setParameter("deviceType", deviceType);
         return query.getResultList();
      } catch (RuntimeException ex) {
         log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("ApplicationEntity.FIND_BY_DEVICE_TYPE", "select a from ApplicationEntity a where a.deviceType =:deviceType", ex));
         if (log.isDebugEnabled()) {
            ex.printStackTrace();
         }   
         return Collections.emptyList();
      }
      
   }
}//DAO
