/*
 * Persists and merges debug log entities through the shared entity manager and turns any runtime
 * failure into a null return. createDebuglogWithTransaction wraps createDebuglog in a programmatic
 * transaction from the transaction manager. With REQUIRED propagation, that transaction joins one
 * already open or else starts and commits its own.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import pl.solrivo.restserver.db.main.DebuglogEntity;

@Repository
public class DebuglogDAO {

    /**
     * Registered under DeviceDescDAO's logger name, so its messages share that category.
     */
    private static Logger log = Logger.getLogger(DeviceDescDAO.class);

    @PersistenceContext
    private EntityManager em;
    
    @Autowired
    private PlatformTransactionManager txManager;
    
    public DebuglogEntity createDebuglog(DebuglogEntity debuglog) {
    	log.debug("start saveDebuglog(debuglog="+debuglog+")");
    	
        try {
            em.persist(debuglog);
        } catch (RuntimeException re) {
        	log.error("Exception updating debuglog: "+ re.getMessage());
        	if (log.isDebugEnabled()) {
        		re.printStackTrace();
        	}
        	// Null tells the caller that the insert failed.
        	return null;
        }

        return debuglog;
    }
    
    public DebuglogEntity updateDebuglog(DebuglogEntity debuglog) {
    	log.debug("start updateDebuglog(debuglog="+debuglog+")");
    	
        try {
        	// merge returns the managed instance, and it is the one returned, not the argument.
        	debuglog = em.merge(debuglog);
            
        } catch (RuntimeException re) {
        	log.error("Exception updating debuglog: "+ re.getMessage());
        	if (log.isDebugEnabled()) {
        		re.printStackTrace();
        	}
        	return null;
        }

        return debuglog;
    }
    
    public DebuglogEntity createDebuglogWithTransaction(DebuglogEntity debuglog) {
    	log.debug("start createDebuglogWithTransaction(debuglog="+debuglog+".");
    	
    	DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setName("createDebuglog transaction");
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

        // Under REQUIRED this joins a caller's transaction if one is active, so the commit below
        // then only ends this participation.
        TransactionStatus status = txManager.getTransaction(def);
    	DebuglogEntity result = createDebuglog(debuglog);
    	// The commit runs even when createDebuglog returned null, because that method has already
    	// caught the exception.
    	txManager.commit(status);    	
    	return result;
    }
}
