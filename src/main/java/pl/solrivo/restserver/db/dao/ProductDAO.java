/*
 * Looks up a single product by id, name or code, each through a JPQL query read with
 * getSingleResult. Every finder turns both a missing row and any other runtime failure, including
 * several matching rows, into a null result. It logs a missing row at debug and other failures at
 * warn. One variant wraps the id lookup in a programmatic transaction from the injected
 * transaction manager, so it also runs when the caller has none open.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import pl.solrivo.restserver.db.main.ProductEntity;

@Repository
public class ProductDAO {

    private static Logger log = Logger.getLogger(ProductDAO.class);

    /**
     * Spring injects a shared EntityManager that binds to the transaction active on the calling
     * thread.
     */
    @PersistenceContext
    private EntityManager em;

    /**
     * Used only by findProductByIdWithTransaction to open or join a transaction.
     */
    @Autowired
    private PlatformTransactionManager txManager;

    /**
     * Returns null both when no product has this id and when the query fails, so a null does not
     * prove the product is absent.
     */
    public ProductEntity findProductById(Integer productId) {
        log.debug("start findProductById(productId=" + productId + ")");
        ProductEntity product = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select p from ProductEntity p ");
            inquiry.append("where p.productId = :productId ");
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("productId", productId);
            product = (ProductEntity) query.getSingleResult();
        } catch (NoResultException e) {
            log.debug("No product found for productId=" + productId + ".");
        } catch (RuntimeException e) {
            log.warn("Error occured during finding product for productId=" + productId + ": " + e.getMessage());
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
        }
        log.debug("exit findProductById(productId=" + productId + "): " + product + ".");
        return product;
    }

    public ProductEntity findProductByIdWithTransaction(Integer productId) {
        log.debug("start findProductById(productId=" + productId + ")");
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setName("findProductById transaction");
        // REQUIRED joins a transaction the caller already has. Only when none exists does this
        // start one, and then the commit below ends it.
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
        TransactionStatus status = txManager.getTransaction(def);
        // findProductById catches its own runtime exceptions, so a failed lookup still reaches the
        // commit and yields null.
        ProductEntity result = findProductById(productId);
        txManager.commit(status);
        return result;
    }
    
    public ProductEntity findProductByName(String productName) {
        log.debug("start findProductByName(productName=" + productName + ")");
        ProductEntity product = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select p from ProductEntity p ");
            inquiry.append("where p.name = :productName ");
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("productName", productName);
            // If two products share a name, getSingleResult throws NonUniqueResultException, which
            // the RuntimeException branch turns into a warning and a null result.
            product = (ProductEntity) query.getSingleResult();
        } catch (NoResultException e) {
            log.debug("No product found for productName=" + productName + ".");
        } catch (RuntimeException e) {
            log.warn("Error occured during finding product for productName=" + productName + ": " + e.getMessage());
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
        }
        // The exit log prints only the product id, not the whole entity.
        log.debug("exit findProductById(productName=" + productName + "): " + (product == null ? "null" : product.getProductId()) +".");
        return product;
    }
    
    public ProductEntity findProductByCode(String productCode) {
        log.debug("start findProductByCode(productCode=" + productCode + ")");
        ProductEntity product = null;
        try {
            StringBuilder inquiry = new StringBuilder();
            inquiry.append("select p from ProductEntity p ");
            inquiry.append("where p.code = :productCode ");
            Query query = em.createQuery(inquiry.toString());
            query.setParameter("productCode", productCode);
            // Codes are matched exactly. Several products with one code end as null, just like a
            // missing code.
            product = (ProductEntity) query.getSingleResult();
        } catch (NoResultException e) {
            log.debug("No product found for productCode=" + productCode + ".");
        } catch (RuntimeException e) {
            log.warn("Error occured during finding product for productCode=" + productCode + ": " + e.getMessage());
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
        }
        log.debug("exit findProductByCode(productCode=" + productCode + "): " + (product == null ? "null" : product.getProductId()) +".");
        return product;
    }
    


}
