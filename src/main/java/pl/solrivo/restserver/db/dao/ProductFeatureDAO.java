package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.ProductfeatureEntity;

/**
 * DAO for entity ProductfeatureEntity
 */
@Repository
public class ProductFeatureDAO {

	private static Logger log = Logger.getLogger(ProductFeatureDAO.class);

	@PersistenceContext
	private EntityManager em;

	/**
	 * Finds the <code>ProductfeatureEntity</code> by product id and feature code.
	 * 
	 * @param productId The product id related to product feature entity to find
	 * @param featureCode The feature code related to product feature entity to find
	 * @return The found <code>ProductfeatureEntity</code> or null if not found
	 */
	public ProductfeatureEntity findProductfeature(Integer productId, String featureCode) {
		log.debug("start findProductfeature(productId=" + productId + ", featureCode=" + featureCode + ")");
		ProductfeatureEntity productfeatre = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select pf from ProductfeatureEntity pf ");
			inquiry.append("where pf.product.productId = :productId ");
			inquiry.append("and pf.feature.featureCode = :featureCode ");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("productId", productId);
			query.setParameter("featureCode", featureCode);
			productfeatre = (ProductfeatureEntity) query.getSingleResult();
		} catch (NoResultException e) {
			log.debug("No productfeature found for productId=" + productId + " and featureCode=" + featureCode + ".");
		} catch (RuntimeException e) {
			log.warn("Error occured during finding productfeature for productId=" + productId + " and featureCode=" + featureCode + ": " + e.getMessage());	
			if (log.isDebugEnabled()) e.printStackTrace();
		}
		log.debug("exit findProductfeature(productId=" + productId + ", featureCode=" + featureCode + "): " + productfeatre + ".");
		return productfeatre;
	}	

	/**
	 * Finds the <code>ProductfeatureEntity</code> by user id and feature code.
	 * 
	 * @param userId The user id for which we are looking a product feature
	 * @param featureCode The feature code related to product feature entity to find
	 * @return The found <code>ProductfeatureEntity</code> or null if not found
	 */
	public ProductfeatureEntity findUserProductfeature(Integer userId, String featureCode) {
		log.debug("start findUserProductfeature(userId=" + userId + ", featureCode=" + featureCode + ")");
		ProductfeatureEntity productfeatre = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select pf from UserEntity u, in(u.product.productfeatures) pf ");
			inquiry.append("where u.id = :userId ");
			inquiry.append("and pf.feature.featureCode = :featureCode ");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("userId", userId);
			query.setParameter("featureCode", featureCode);
			productfeatre = (ProductfeatureEntity) query.getSingleResult();
		} catch (NoResultException e) {
			log.debug("No productfeature found for userId=" + userId + " and featureCode=" + featureCode + ".");
		} catch (RuntimeException e) {
			log.warn("Error occured during finding productfeature for userId=" + userId + " and featureCode=" + featureCode + ": " + e.getMessage());	
			if (log.isDebugEnabled()) e.printStackTrace();
		}
		log.debug("exit findProductfeature(userId=" + userId + ", featureCode=" + featureCode + "): " + productfeatre + ".");
		return productfeatre;
	}	
	
	/**
	 * Finds the <code>ProductfeatureEntity</code> by device id and feature code.
	 * 
	 * @param lanDeviceId The device id for which we are looking a product feature
	 * @param featureCode The feature code related to product feature entity to find
	 * @return The found <code>ProductfeatureEntity</code> or null if not found
	 */
	public ProductfeatureEntity findDeviceProductfeature(Integer lanDeviceId, String featureCode) {
		log.debug("start findDeviceProductfeature(lanDeviceId=" + lanDeviceId + ", featureCode=" + featureCode + ")");
		ProductfeatureEntity productfeatre = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select pf from LanDeviceEntity lde, in(lde.product.productfeatures) pf ");
			inquiry.append("where lde.lanDeviceId = :lanDeviceId ");
			inquiry.append("and pf.feature.featureCode = :featureCode ");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("lanDeviceId", lanDeviceId);
			query.setParameter("featureCode", featureCode);
			productfeatre = (ProductfeatureEntity) query.getSingleResult();
		} catch (NoResultException e) {
			log.debug("No productfeature found for lanDeviceId=" + lanDeviceId + " and featureCode=" + featureCode + ".");
		} catch (RuntimeException e) {
			log.warn("Error occured during finding productfeature for lanDeviceId=" + lanDeviceId + " and featureCode=" + featureCode + ": " + e.getMessage());	
			if (log.isDebugEnabled()) e.printStackTrace();
		}
		log.debug("exit findDeviceProductfeature(lanDeviceId=" + lanDeviceId + ", featureCode=" + featureCode + "): " + productfeatre + ".");
		return productfeatre;
	}
}
