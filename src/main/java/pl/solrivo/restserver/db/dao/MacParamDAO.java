/*
 * Reads, stores and renames per-MAC parameter entries that are keyed by a MacParamKey. Storing
 * returns null on null input or on failure. Lookups and the MAC rename check their arguments
 * first, then log any database error and rethrow it. A missing lookup row is the only query
 * failure that becomes null.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.MacParamEntity;
import pl.solrivo.restserver.util.ErrorMessages;
import pl.solrivo.restserver.util.ExceptionsTrigger;

@Repository
public class MacParamDAO {

    private static final Logger log = Logger.getLogger(MacParamDAO.class);

    @PersistenceContext
    private EntityManager em;

    /**
     * Store object in the data storage using em.persist or em.merge method.
     *
     * @param macParam the object to store.
     * @param merge if true objet is stored using <code>em.merge()</code> method, otherwise using <code>em.persist()</code>
     * @return the object stored in case of success, otherwise null.
     * @see EntityManager#persist(Object)
     * @see EntityManager#merge(Object)
     */
    public MacParamEntity store(MacParamEntity macParam, boolean merge) {
        // A null entity is refused before the entity manager is touched.
        if (macParam == null) {
        	log.error("Store null entity request");
            return null;
        }
        try {
            if (merge) {
                // merge returns a managed copy and leaves the argument detached, whereas the
                // persist branch makes the argument itself managed.
                return em.merge(macParam);
            } else {
                em.persist(macParam);
                return macParam;
            }
        } catch (RuntimeException ex) {
            log.error(ErrorMessages.STORE_ENTITY_EXCEPTION(macParam, ex));
            if (log.isDebugEnabled()) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    public MacParamEntity getMacParam(String mac, MacParamEntity.MacParamKey key) {
        // Both arguments are checked before any query is built, and each check hands
        // ExceptionsTrigger a NullPointerException that names the argument.
        ExceptionsTrigger.throwIfNull(mac, new NullPointerException("mac"));
        ExceptionsTrigger.throwIfNull(key, new NullPointerException("key"));
        try {
            TypedQuery<MacParamEntity> query =
                    em.createNamedQuery("MacParamEntity.FIND_BY_MAC_AND_KEY", MacParamEntity.class);
            query.setParameter("mac", mac);
            query.setParameter("key", key);
            return query.getSingleResult();
        } catch (NoResultException ex) {
            return null;
        } catch (RuntimeException ex) {
            log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL(
                    "MacParamEntity.FIND_BY_MAC_AND_KEY",
                    "select d from MacParamEntity d where d.mac = :mac and d.key = :key",
                    ex));
            throw ex;
        }
    }

    public void updateMac(String oldMac, String newMac) {
        ExceptionsTrigger.throwIfBlank(oldMac, new IllegalArgumentException("blank oldMac"));
        ExceptionsTrigger.throwIfBlank(newMac, new IllegalArgumentException("blank newMac"));
        try {
            // A bulk update runs directly in the database. It needs an active transaction, and
            // MacParamEntity instances already loaded in the context keep the old mac.
            Query query = em.createNamedQuery("MacParamEntity.UPDATE_MAC");
            query.setParameter("oldMac", oldMac);
            query.setParameter("newMac", newMac);
            query.executeUpdate();
        } catch (RuntimeException ex) {
            log.warn("Failed to update macparam mac from " + oldMac + " to " + newMac + ": " + ex.getMessage());
            throw ex;
        }
    }
}
