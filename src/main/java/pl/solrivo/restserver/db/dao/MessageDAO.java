/*
 * Loads the active messages for a given language and platform with one JPQL query.
 */
package pl.solrivo.restserver.db.dao;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.MessageEntity;

@Repository
public class MessageDAO {

	private static Logger log = Logger.getLogger(MessageDAO.class);

	@PersistenceContext
	private EntityManager em;

	/**
	 * Returns an empty list when nothing matches but null when the query throws, so callers must
	 * tell the two apart. Any runtime exception is logged and not rethrown.
	 */
	public List<MessageEntity> getMessages(String lang, String platform) {
		log.debug("start getMessages(lang=" + lang + ", platform=" + platform + ")") ;
		List<MessageEntity> messages = null;
		try {
			StringBuilder inquiry = new StringBuilder();
			inquiry.append("select me from MessageEntity me ");
			inquiry.append("where me.lang = :lang ");
			inquiry.append("and me.platform= :platform ");
			// Inactive messages are filtered out by the query itself.
			inquiry.append("and me.active=true ");
			Query query = em.createQuery(inquiry.toString());
			query.setParameter("lang", lang);
			query.setParameter("platform", platform);
			// The raw Query result needs this unchecked cast to the entity list type.
			messages = (List<MessageEntity>) query.getResultList();
		} catch (RuntimeException re) {
			log.error("Exception occured finding messages for lang = " + lang + ".");
			if (log.isDebugEnabled()) {
				re.printStackTrace();
			}
		}
		log.debug("exit getMessages(lang=" + lang + "): " + (messages == null ? null : messages.size()));
		return messages;
	}
}
