/*
 * Writes UserproductlogEntity rows through a container-injected JPA EntityManager: save inserts a
 * new entity and update merges a detached one into the persistence context. Both methods catch any
 * exception, log its message and return null, so callers learn of failure only by checking the
 * result for null.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.UserproductlogEntity;

/**
 * DAO -class for UserproductlogEntity-database-entity accessing.
 */
@Repository
public class UserproductlogDAO {

    private static Logger log = Logger.getLogger(UserproductlogDAO.class);

    @PersistenceContext
    private EntityManager em;

    /**
     * Persist entity.
     * 
     * @param userproductlog
     */
    public UserproductlogEntity save(UserproductlogEntity userproductlog) {
        log.debug("start save(userproductlog=" + userproductlog + ")");
        // Stays null unless persist returns normally, which is how a failure reaches the caller.
        UserproductlogEntity mergedUserproductlog = null;
        try {
            em.persist(userproductlog);
            // persist makes the passed instance itself managed, so the same reference is handed
            // back.
            mergedUserproductlog = userproductlog;
        } catch (Exception re) {
            log.error("Exception saving lan device client: " + re.getMessage());
            // The error line above carries only the message; the stack trace is printed only when
            // debug logging is on.
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        return mergedUserproductlog;
    }

    public UserproductlogEntity update(final UserproductlogEntity userproductlog) {
        log.debug("start update(userproductlog=" + userproductlog + ")");
        UserproductlogEntity mergedUserproductlog = null;
        try {
            // merge copies the state onto a managed instance and returns that instance, while the
            // argument stays detached, so callers should keep using the returned object.
            mergedUserproductlog = em.merge(userproductlog);
        } catch (Exception re) {
            log.error("Exception saving lan device client: " + re.getMessage());
            if (log.isDebugEnabled()) {
                re.printStackTrace();
            }
        }
        return mergedUserproductlog;
    }
}
