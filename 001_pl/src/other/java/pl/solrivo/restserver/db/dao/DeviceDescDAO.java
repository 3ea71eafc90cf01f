/*
 * Stores and looks up DeviceDescEntity rows through a container-injected JPA EntityManager. The
 * store method either merges or persists, depending on whether the entity already has an id. Each
 * lookup builds a JPQL string with named parameters and reads one row through getSingleResult.
 * Failures are handled in two ways. The three-argument findDeviceDesc returns null only when
 * nothing matches and rethrows every other error. The other lookups log any RuntimeException and
 * return null, so a missing row and a failed query look the same to the caller.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.util.ErrorMessages;

@Repository
public class DeviceDescDAO {
	
	/**
	 * One logger shared by all instances. Stack traces go to standard error only when debug is
	 * enabled, or trace in the three-argument lookup.
	 */
	private static Logger log = Logger.getLogger(DeviceDescDAO.class);
	
	/**
	 * Injected by the persistence container, and every method in the class goes through it.
	 * Constructing the class by hand leaves it null.
	 */
	@PersistenceContext
	private EntityManager em;
	
	public DeviceDescDAO() {}
	
   /**
    * Store DeviceDescEntity entity in database.
    * 
    * If entity is null then null is returned.
    * 
    * @param entity to be stored in database
    * @return entity with id assigned by database on success. Null on error
    */
   public DeviceDescEntity store(DeviceDescEntity entity) {
      if (entity == null) {
         log.error("Store null entity request");
         return null;
      }
      try {
         // A non-null id takes the merge branch, which returns the managed copy rather than the
         // argument, so callers must use the returned object. A null id persists the argument
         // itself, and that same instance is returned below.
         if (entity.getDeviceDescId() != null) {
            return em.merge(entity);
         } else {
            em.persist(entity);
         }    
      } catch (RuntimeException ex) {
         // Any RuntimeException from merge or persist becomes a null return instead of
         // propagating, so a null result means either a null input or a failed store.
         log.error(ErrorMessages.STORE_ENTITY_EXCEPTION(entity, ex));
         if (log.isDebugEnabled()) {
            ex.printStackTrace();
         }
         return null;
      }
      return entity;   
   }
   
   /**
    * A missing row, several matching rows and a query error all end in the catch block, which logs
    * at error level and returns null.
    */
   public DeviceDescEntity findDeviceDescById(Integer deviceDescId) {
      log.debug(new StringBuilder("start findDeviceDescById(").append(deviceDescId).append(")").toString());
      DeviceDescEntity deviceDesc = null;
      try {
         StringBuilder inquiry = new StringBuilder();
         inquiry.append("select dd from DeviceDescEntity dd ");
         inquiry.append("where dd.deviceDescId = :deviceDescId");
         Query query = em.createQuery(inquiry.toString());
         query.setParameter("deviceDescId", deviceDescId);
         
         // getSingleResult throws NoResultException for zero rows and NonUniqueResultException for
         // more than one. Both are RuntimeExceptions, so deviceDesc stays null.
         deviceDesc = (DeviceDescEntity) query.getSingleResult();
      } catch (RuntimeException re) {
         log.error(new StringBuilder("Error occured during finding device desc for deviceDescId=").append(deviceDescId).append(": ").append(re.getMessage()).toString());
         if (log.isDebugEnabled()) {
            re.printStackTrace();
         }
      }
      
      return deviceDesc;
   }   
	
   /**
    * All four fields must match exactly. As with the id lookup, zero rows, duplicate rows or a
    * query failure are logged and turned into null.
    */
   public DeviceDescEntity findDeviceDesc(String classDevice, String  make, String model, String driverclass) {
      log.debug(new StringBuilder("start findDeviceDescByDriverClass(").append(classDevice).append(",")
            .append(make).append(",").append(model).append(",").append(driverclass).append(")").toString());
      DeviceDescEntity deviceDesc = null;
      try {
         StringBuilder inquiry = new StringBuilder();
         inquiry.append("select dd from DeviceDescEntity dd ");
         inquiry.append("where dd.classDevice = :classDevice ");
         inquiry.append("and dd.make = :make ");
         inquiry.append("and dd.model = :model ");
         inquiry.append("and dd.driverclass = :driverclass");
         Query query = em.createQuery(inquiry.toString());
         query.setParameter("classDevice", classDevice);
         query.setParameter("make", make);
         query.setParameter("model", model);
         query.setParameter("driverclass", driverclass);
         
         deviceDesc = (DeviceDescEntity) query.getSingleResult();
      } catch (RuntimeException re) {
         log.error(new StringBuilder("Error occured during finding device desc for classDevice=").append(classDevice)
               .append(", make=").append(make).append(", driverclass=").append(driverclass).append(": ").append(re.getMessage()).toString());
         if (log.isDebugEnabled()) {
            re.printStackTrace();
         }
      }
      
      return deviceDesc;
   }
   
   
   /**
    * Find device by classDevice, make, model
    * 
    * @param classDevice
    * @param make
    * @param model
    * @return corresponding device or null if not exists
    */
   public DeviceDescEntity findDeviceDesc(String classDevice, String make, String model) {
      log.debug(new StringBuilder("start findDeviceDesc(classDevice=").append(classDevice).append(", make=").append(make).append(", model=").append(model).append(")").toString());
      DeviceDescEntity deviceDesc = null;
      // Unlike the other lookups, only NoResultException maps to null here. If two rows share the
      // same classDevice, make and model, the resulting NonUniqueResultException is logged and
      // rethrown, as is any other failure.
      try {
         StringBuilder inquiry = new StringBuilder();
         inquiry.append("select dd from DeviceDescEntity dd ");
         inquiry.append("where dd.classDevice = :classDevice ");
         inquiry.append("and dd.make = :make ");
         inquiry.append("and dd.model = :model ");
         

         Query query = em.createQuery(inquiry.toString());
         query.setParameter("classDevice", classDevice);
         query.setParameter("make", make);
         query.setParameter("model", model);
         deviceDesc = (DeviceDescEntity) query.getSingleResult();
         
      } catch (NoResultException ex)  {
         //no such deviceDesc, so return null
         return null;
      } catch (RuntimeException re) {
         log.error(new StringBuilder("Error occured during finding devicedesc for classDevice=").append(classDevice)
               .append(", make=").append(make).append(", model=").append(model).append(": ").append(re.getMessage()).toString());
         // Here the stack trace needs trace level, not debug, before it is printed.
         if (log.isTraceEnabled()) {
            re.printStackTrace();
         }
         // Rethrowing keeps the caller's transaction aware of the failure instead of masking it as
         // "not found".
         throw re;
      }
      
      return deviceDesc;
   }

   
   /**
    * Matches on driverclass alone. If several descriptors share one driverclass, getSingleResult
    * throws and the method returns null, just as when none exists.
    */
   public DeviceDescEntity findDeviceDescByDriverclass(String driverclass) {
      log.debug(new StringBuilder("start findDeviceDescByDriverclass(").append(driverclass).append(")").toString());
      DeviceDescEntity deviceDesc = null;
      try {
         StringBuilder inquiry = new StringBuilder();
         inquiry.append("select dd from DeviceDescEntity dd ");
         inquiry.append("where dd.driverclass = :driverclass");
         Query query = em.createQuery(inquiry.toString());
         query.setParameter("driverclass", driverclass);
         
         deviceDesc = (DeviceDescEntity) query.getSingleResult();
      } catch (RuntimeException re) {
         log.error(new StringBuilder("Error occured during finding device desc for driverclass=").append(driverclass)
               .append(": ").append(re.getMessage()).toString());
         if (log.isDebugEnabled()) {
            re.printStackTrace();
         }
      }
      
      return deviceDesc;
   }   
}
