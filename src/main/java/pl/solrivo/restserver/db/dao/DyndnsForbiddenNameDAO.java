/*
 * Looks up a name in the forbidden-names table through a named query. A missing row gives null,
 * while every other persistence failure is logged and rethrown. The name argument is checked for
 * null before the query runs.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.DyndnsForbiddenNameEntity;
import pl.solrivo.restserver.util.ErrorMessages;
import pl.solrivo.restserver.util.ExceptionsTrigger;

@Repository
public class DyndnsForbiddenNameDAO {

    /**
     * Logger category is the entity class, not this DAO.
     */
    private static final Logger log = Logger.getLogger(DyndnsForbiddenNameEntity.class);
    
    @PersistenceContext
    private EntityManager em;

    /**
     * Find name from forbidden names table.
     * 
     * @param name
     *      not null
     * @return null if not found
     *      
     */
    public DyndnsForbiddenNameEntity getForbiddenNameByName(String name) {
        ExceptionsTrigger.throwIfNull(name, new NullPointerException("name"));
        try {
            TypedQuery<DyndnsForbiddenNameEntity> query = em.createNamedQuery("DyndnsForbiddenNameEntity.FIND_BY_NAME", DyndnsForbiddenNameEntity.class);
            query.setParameter("name", name );
            return query.getSingleResult();
        } catch (NoResultException ex) {
            return null;
        } catch (RuntimeException ex) {
            // This text appears only in the log message.
            String queryString = "select d from DyndnsForbiddenNameEntity d where lower(d.name) = :name";
            log.error(ErrorMessages.DB_QUERY_EXECUTION_FAIL("DyndnsForbiddenNameEntity.FIND_BY_NAME", queryString, ex));
            // Rethrowing keeps a database failure from looking like "name not forbidden" to the
            // caller.
            throw ex; //re-throw
        }
    }
}
