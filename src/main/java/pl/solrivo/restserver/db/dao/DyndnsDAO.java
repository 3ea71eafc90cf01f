package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.DyndnsEntity;
import pl.solrivo.restserver.util.ErrorMessages;
import pl.solrivo.restserver.util.ExceptionsTrigger;

/**
 * Data access object for {@link DyndnsEntity}.
 *
 */
@Repository
public class DyndnsDAO {
   
   private static Logger log = Logger.getLogger(DyndnsDAO.class);

   @PersistenceContext
   private EntityManager em;
   
   /**
    * Store entity in database.
    * 
    * If entity is null then null is returned.
    * If merge is true then merge entity (update)
    * otherwise entity is persisted.
    * 
    * @param dyndns entity to be stored in database
    * @return entity with id assigned by database on success. Null on error
    */
   public DyndnsEntity store(DyndnsEntity dyndns, boolean merge) {
      if (dyndns == null) {
         log.error("Store null entity request");
         return null;
      }
      try {
         if (merge) {
            return em.merge(dyndns);
         } else {
            em.persist(dyndns);
         }    
      } catch (RuntimeException ex) {
         log.error(ErrorMessages.STORE_ENTITY_EXCEPTION(dyndns, ex));
         if (log.isDebugEnabled()) {
            ex.printStackTrace();
         }
         return null;
      }
      return dyndns;   
   }
   
   /**
    * Find dyndns for given domainName
    * 
    * @param domainName
    * @return dyndns or null if not exists
    */
   public DyndnsEntity getDyndnsByDomainName(String domainName) {
      ExceptionsTrigger.throwIfNull(domainName, new NullPointerException("domainName"));
      try {
         TypedQuery<DyndnsEntity> query = em.createNamedQuery("DyndnEntity.FIND_BY_DOMAIN_NAME", DyndnsEntity.class);
         query.setParameter("domainName", domainName);
         return query.getSingleResult();
      } catch (NoResultException ex) {
         return null;
      } catch (RuntimeException ex) {
         log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("DyndnEntity.FIND_BY_DOMAIN_NAME", "select d from DyndnsEntity d where d.domainName = :domainName", ex));
         throw ex;
      }
   }
   
   
   /**
    * Find dyndns for given haId
    * 
    * @param haId
    * @return dyndns or null if not exists
    */
   public DyndnsEntity getDyndnsByHaId(String haId) {
      ExceptionsTrigger.throwIfNull(haId, new NullPointerException("haId"));
      try {
         TypedQuery<DyndnsEntity> query = em.createNamedQuery("DyndnEntity.FIND_BY_HAID", DyndnsEntity.class);
         query.setParameter("haId", haId);
         return query.getSingleResult();
      } catch (NoResultException ex) {
         return null;
      } catch (RuntimeException ex) {
         log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("DyndnEntity.FIND_BY_HAID", "select d from DyndnsEntity d where d.haId = :haId", ex));
         throw ex;
      }
   }
}//DAO
