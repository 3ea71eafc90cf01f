/*
 * Fetches one email template by code and language through a named query. Both arguments must be
 * non-blank. No match and any other runtime failure both return null, the latter with a warning
 * logged.
 */
package pl.solrivo.restserver.db.dao;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

import pl.solrivo.restserver.db.main.EmailTemplateEntity;
import pl.solrivo.restserver.util.ErrorMessages;

@Repository
public class EmailTemplateDAO {
	private static Logger log = Logger.getLogger(EmailTemplateDAO.class);

	@PersistenceContext
	private EntityManager em;

	public EmailTemplateEntity findEmailTemplateByEmailCodeAnLanguage(String emailCode, String language) {
		// StringUtils.isBlank rejects null, empty and whitespace-only values before any query
		// runs.
		if (StringUtils.isBlank(emailCode)) {
			throw new IllegalArgumentException("emailCode");
		}
		if (StringUtils.isBlank(language)) {
			throw new IllegalArgumentException("language");
		}

		try {
			TypedQuery<EmailTemplateEntity> query = em.createNamedQuery("EmailTemplateEntity.FIND_BY_CODE_AND_LANGUAGE",
					EmailTemplateEntity.class);
			query.setParameter("code", emailCode);
			query.setParameter("language", language);
			return query.getSingleResult();
		} catch (NoResultException ex) {
			return null;
		} catch (RuntimeException ex) {
			String queryString = "select t from EmailTemplateEntity t where t.emailCode = :code and t.language = :language";
			log.warn(ErrorMessages.DB_QUERY_EXECUTION_FAIL("EmailTemplateEntity.FIND_BY_CODE_AND_LANGUAGE", queryString, ex));
			return null;
		}
	}
}
