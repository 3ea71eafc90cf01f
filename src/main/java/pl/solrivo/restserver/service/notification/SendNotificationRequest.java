/*
 * Mutable bean carrying a token, subject, text and a nullable html flag for one notification
 * request, with no validation or defaults.
 */
package pl.solrivo.restserver.service.notification;

public class SendNotificationRequest {
	private String token;
	private String text;
	private String subject;
	private Boolean html;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Boolean getHtml() {
		return html;
	}

	public void setHtml(Boolean html) {
		this.html = html;
	}
}
