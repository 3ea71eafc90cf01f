/*
 * Saves product log entries for LAN devices through the shared entity manager, either by inserting
 * a new entity or by merging a detached one. Both methods log a failure and return null instead of
 * throwing.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.LanDeviceProductlogEntity;

@Repository
public class LanDeviceProductlogDAO {

    private static Logger log = Logger.getLogger(UserproductlogDAO.class);

    @PersistenceContext
    private EntityManager em;

    /**
     * Returns the same instance, now managed, on success. JPA may defer the insert until flush, so
     * some errors can surface at commit rather than in this catch.
     */
    public LanDeviceProductlogEntity persist(LanDeviceProductlogEntity lanDeviceProductlogEntity) {
        log.debug("start persist(lanDeviceProductlogEntity=" + lanDeviceProductlogEntity + ")");
        try {
            em.persist(lanDeviceProductlogEntity);
            return lanDeviceProductlogEntity;
        } catch (Exception re) {
            log.error("Exception persisting lanDeviceProductlogEntity: " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the managed copy produced by merge rather than the argument, or null if merging
     * threw.
     */
    public LanDeviceProductlogEntity merge(LanDeviceProductlogEntity lanDeviceProductlogEntity) {
        log.debug("start merge(lanDeviceProductlogEntity=" + lanDeviceProductlogEntity + ")");
        LanDeviceProductlogEntity mergedLanDeviceProductlogEntity = null;
        try {
        	mergedLanDeviceProductlogEntity = em.merge(lanDeviceProductlogEntity);
        } catch (Exception re) {
            log.error("Exception merging lanDeviceProductlogEntity: " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        return mergedLanDeviceProductlogEntity;
    }
}
