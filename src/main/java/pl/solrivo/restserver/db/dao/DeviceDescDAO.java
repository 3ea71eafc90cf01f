/*
 * Saves and looks up device description entities. store inserts when the id is null and merges
 * otherwise. Four finders build JPQL with named parameters and call getSingleResult. Each finder
 * catches every RuntimeException, including no match and more than one match, logs it and returns
 * null, so callers cannot tell a missing row from a failure. The classDevice/make/model finder
 * logs at info level and prints the stack trace only at trace level, while the others use error
 * and debug.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.util.ErrorMessages;

@Repository
public class DeviceDescDAO {

    private static Logger log = Logger.getLogger(DeviceDescDAO.class);

    @PersistenceContext
    private EntityManager em;
    
    /**
     * Save entity to database. If entity has an id, it is merged and the merged instance is returned,
     * otherwise it is persisted.
     * 
     * @param entity
     *      persisted entity. If param.id is null, it will be filled after save. 
     * @return
     *      stored entity,
     *      null if exception occured or param is null 
     */
    public DeviceDescEntity store(DeviceDescEntity entity) {
        if (entity == null) {
            log.error("Store null entity request");
            return null;
        }
        try {
            // A set id means merge, and the merged managed copy, not the argument, is what callers
            // get back.
            if (entity.getDeviceDescId() != null) {
                return em.merge(entity);
            } else {
                em.persist(entity);
                return entity;
            }
        } catch (RuntimeException ex) {
            log.error(ErrorMessages.STORE_ENTITY_EXCEPTION(entity, ex));
            if (log.isDebugEnabled()) ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Find devicedesc record in db with specifed id.
     * 
     * @param deviceDescId
     * @return entity if exists, null otherwise
     */
    public DeviceDescEntity findDeviceDescById(Integer deviceDescId) {
        log.debug("start findDeviceDescById(" +  deviceDescId + ")");
        // Stays null if the query throws, which is what the finder then returns.
        DeviceDescEntity deviceDesc = null;
        
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select dd from DeviceDescEntity dd ");
            inquiry.append("where dd.deviceDescId = :deviceDescId");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("deviceDescId", deviceDescId);
            
            // getSingleResult throws NoResultException for zero rows and NonUniqueResultException
            // for several; both land in the catch below.
            deviceDesc = (DeviceDescEntity) query.getSingleResult();
        
        } catch (RuntimeException re) {
            log.error("Error occured during finding device desc for deviceDescId=" +deviceDescId+": "+re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        
        return deviceDesc;
    }

    /**
     * Find devicedesc record in db for the specified classDevice, make, model and driverclass. 
     */
    public DeviceDescEntity findDeviceDesc(String classDevice, String make, String model, String driverclass) {
        log.debug("start findDeviceDescByDriverClass(" +  classDevice + "," + make + "," + model + "," + driverclass+ ")");
        DeviceDescEntity deviceDesc = null;
        
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select dd from DeviceDescEntity dd ");
            inquiry.append("where dd.classDevice = :classDevice ");
            inquiry.append("and dd.make = :make ");
            inquiry.append("and dd.model = :model ");
            // All four fields must match exactly. A null argument is compared with "=" and, under
            // SQL null semantics, matches no row.
            inquiry.append("and dd.driverclass = :driverclass");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("classDevice", classDevice);
            query.setParameter("make", make);
            query.setParameter("model", model);
            query.setParameter("driverclass", driverclass);
            
            // More than one row with these four values also ends in null through the catch.
            deviceDesc = (DeviceDescEntity) query.getSingleResult();
        
        } catch (RuntimeException re) {
            log.error("Error occured during finding device desc for classDevice=" +classDevice+", make="+make+", driverclass="+driverclass+": "+re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        return deviceDesc;
    }
    
    /**
     * Find devicedesc record in db for the specified classDevice, make and model.
     */
    public DeviceDescEntity findDeviceDesc(String classDevice, String make, String model) {
        log.debug("start findDeviceDesc(classDevice="+classDevice+", make="+make+", model="+model+")");
        DeviceDescEntity deviceDesc = null;
        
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
            
            // No row for these three values is an expected outcome here, hence info level below.
            deviceDesc = (DeviceDescEntity) query.getSingleResult();
        
        } catch (RuntimeException re) {
            // A failed or empty lookup is logged at info, and the stack trace prints only when
            // trace is enabled.
            log.info("Error occured during finding devicedesc for classDevice=" +classDevice+", make="+make+", model="+model+": "+re.getMessage());
            if (log.isTraceEnabled()) {
                re.printStackTrace();
            }
        }
        
        return deviceDesc;
    }
    
    /**
     * Find devicedesc record in db for the specified driverclass. 
     */
    public DeviceDescEntity findDeviceDescByDriverclass(String driverclass) {
        log.debug("start findDeviceDescByDriverclass(" +  driverclass + ")");
        DeviceDescEntity deviceDesc = null;
        
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select dd from DeviceDescEntity dd ");
            inquiry.append("where dd.driverclass = :driverclass");

            Query query = em.createQuery(inquiry.toString());
            query.setParameter("driverclass", driverclass);
            
            // Several descriptions sharing one driverclass cause NonUniqueResultException, and the
            // method returns null.
            deviceDesc = (DeviceDescEntity) query.getSingleResult();
        
        } catch (RuntimeException re) {
            log.error("Error occured during finding device desc for driverclass=" +driverclass+": "+re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        
        return deviceDesc;
    }
}
