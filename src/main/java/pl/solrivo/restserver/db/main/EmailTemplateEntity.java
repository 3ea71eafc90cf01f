/*
 * Maps a row of emailtemplate: a message template keyed by a code and a language, carrying a
 * subject, a plain-text body and an HTML body. The named query looks a template up by exact code
 * and exact language, so a caller asks for one message in one language. The subject and both
 * bodies are nullable columns and may come back null.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "emailtemplate")
@NamedQueries({
		// Both comparisons are exact and case-sensitive. Nothing in this mapping makes the code
		// and language pair unique, so the query can return more than one row.
		@NamedQuery(name = "EmailTemplateEntity.FIND_BY_CODE_AND_LANGUAGE",
				query = "select t from EmailTemplateEntity t where t.emailCode = :code and t.language = :language") })
public class EmailTemplateEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "emailtemplate_seq")
	@SequenceGenerator(name = "emailtemplate_seq", sequenceName = "emailtemplate_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "email_template_id")
	private Integer emailTemplateId;
	@Basic(optional = false)
	@Column(name = "email_code")
	private String emailCode;
	@Basic(optional = false)
	@Column(name = "language")
	private String language;
	// Subject, body and bodyHtml carry no optional=false, so the mapping requires none of them and
	// each may be null.
	@Column(name = "subject")
	private String subject;
	@Column(name = "body")
	private String body;
	@Column(name = "body_html")
	private String bodyHtml;

	public EmailTemplateEntity() {
	}

	public EmailTemplateEntity(Integer emailTemplateId) {
		this.emailTemplateId = emailTemplateId;
	}

	public Integer getEmailTemplateId() {
		return emailTemplateId;
	}

	public void setEmailTemplateId(Integer emailTemplateId) {
		this.emailTemplateId = emailTemplateId;
	}

	public String getEmailCode() {
		return emailCode;
	}

	public void setEmailCode(String emailCode) {
		this.emailCode = emailCode;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBodyHtml() {
		return bodyHtml;
	}

	public void setBodyHtml(String bodyHtml) {
		this.bodyHtml = bodyHtml;
	}

	@Override
	public String toString() {
		// Shows only the id, so logging does not print subject or body text.
		return "EmailTemplateEntity [emailTemplateId=" + emailTemplateId + "]";
	}
}
