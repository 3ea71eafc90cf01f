package pl.solrivo.restserver.db.dao;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.ShareEntity;

/**
 * DAO for entity ShareEntity
 */
@Repository
public class ShareDAO {

	private static Logger log = Logger.getLogger(ShareDAO.class);

	@PersistenceContext
	private EntityManager em;
	
	/**
	 * Creates share in the database.
	 * 
	 * @param share The share to create in database
	 * @return The created share <code>ShareEntity</code>
	 */
	public ShareEntity createShare(ShareEntity share) {
		log.debug("start createShare(share=" + share + ")");
		try {
			em.persist(share);
		} catch (RuntimeException re) {
			log.error("Exception creating share: " + re.getMessage());	
			if (log.isDebugEnabled()) re.printStackTrace();
			throw re;
		}
		return share;
	}

	/**
	 * Updates the given share into database.
	 * 
	 * @param share The share to update into database
	 * @return The merged share <code>ShareEntity</code> or null if saving failed
	 */
	public ShareEntity update(ShareEntity share) {
		log.debug("start update(share=" + share + ")");
		ShareEntity mergedShare = null;
		try {
			mergedShare = em.merge(share);
		} catch (Exception re) {
			log.error("Exception saving share: " + re.getMessage());	
			if (log.isDebugEnabled()) re.printStackTrace();
		}
		return mergedShare;
	}

	/**
	 * Finds the share from database by the given share id.
	 * 
	 * @param shareId The share id of the share that we are looking for
	 * @return The found <code>ShareEntity</code> or null if not found
	 */	
	public ShareEntity findShareByShareId(Integer shareId) {
		log.debug("start findShareByShareId(shareId=" + shareId + ")");
		ShareEntity share = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select se from ShareEntity se ");
			inquiry.append("where se.shareId = :shareId ");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("shareId", shareId);
			share = (ShareEntity) query.getSingleResult();
		} catch (NoResultException nre) {
			log.debug("Not found share for shareId=" + shareId + ".");
		} catch (RuntimeException re) {
			log.error("Error finding share for shareId=" + shareId + ": " + re.getMessage());
			if (log.isDebugEnabled()) re.printStackTrace();
		}
		log.debug("start findShareByShareId(shareId=" + shareId + "): " + share);
		return share;
	}

	/**
	 * Finds the shares from database by the given email.
	 * 
	 * @param email The email of the share
	 * @return The list of <code>ShareEntity</code>
	 */	
	@SuppressWarnings("unchecked")
	public List<ShareEntity> findSharesByEmail(String email) {
		log.debug("start findSharesByEmail(email=" + email + ")");
		List<ShareEntity> shares = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select se from ShareEntity se ");
			inquiry.append("where se.email = :email "); 
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("email", email);
			shares = query.getResultList();
			log.debug("exit findSharesByEmail(email=" + email + "): " + shares.size());
		} catch (RuntimeException re) {
			log.error("Exception occured finding shares from email=" + email + ".");	
			if (log.isDebugEnabled()) re.printStackTrace();
		}
		return shares;
	}

	/**
	 * Finds the share from database by the given user id and lan device id.
	 * 
	 * @param lanDeviceId The linked device id that we are looking for
	 * @param userId The id of the user who is sharing the device
	 * @return The found <code>ShareEntity</code> or null if not found
	 */	
	public ShareEntity findSharesByLanDeviceIdAndUserId(Integer lanDeviceId, Integer userId) {
		log.debug("start findSharesByLanDeviceIdAndUserId(lanDeviceId=" + lanDeviceId + ", userId=" + userId + ")");
		ShareEntity share = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select se from ShareEntity se ");
			inquiry.append("where se.user.id = :userId "); 
			inquiry.append("and se.lanDevice.lanDeviceId = :lanDeviceId ");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("userId", userId);
			query.setParameter("lanDeviceId", lanDeviceId);
			share = (ShareEntity) query.getSingleResult();
			log.debug("exit findSharesByLanDeviceIdAndUserId(lanDeviceId=" + lanDeviceId + ", userId=" + userId + "): " + share);
		} catch (RuntimeException re) {
			log.error("Exception occured finding shares for lanDeviceId=" + lanDeviceId + "and userId=" + userId + ".");	
			if (log.isDebugEnabled()) re.printStackTrace();
		}
		return share;
	}
}
