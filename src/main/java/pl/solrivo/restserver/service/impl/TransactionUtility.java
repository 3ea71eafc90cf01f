/*
 * Wraps a PlatformTransactionManager for code that opens and ends transactions by hand.
 * startTransaction returns a TransactionStatus that the caller must later pass to
 * commitTransaction or rollbackTransaction.
 */
package pl.solrivo.restserver.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Component
public class TransactionUtility {

    private PlatformTransactionManager txManager;

    @Autowired
    @Required
    public void setTxManager(PlatformTransactionManager txManager) {
        this.txManager = txManager;
    }

    /**
     * The second argument is used as the propagation behaviour, so it takes a PROPAGATION_*
     * constant such as PROPAGATION_REQUIRES_NEW. Isolation, timeout and read-only keep their
     * defaults.
     */
    public TransactionStatus startTransaction(String transactionName, int transactionDefinition) {
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setName(transactionName);
        def.setPropagationBehavior(transactionDefinition);
        return txManager.getTransaction(def);
    }

    public void commitTransaction(TransactionStatus status) {
        txManager.commit(status);
    }

    public void rollbackTransaction(TransactionStatus transactionStatus) {
        txManager.rollback(transactionStatus);
    }


}
