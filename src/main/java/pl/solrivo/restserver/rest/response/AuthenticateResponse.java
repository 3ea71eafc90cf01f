/*
 * Holds the result of a login attempt: a status, plus private fields for the session id, the
 * subscription end date and the remember-me cookie. JAXB reaches these fields through their getter
 * and setter pairs. A caller builds it with a status and fills in the rest through the setters.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AuthenticateResponse {

	public static enum AuthenticateStatus {
		OK, FAILED, ERROR, FAILED_PASSWORDEXPIRED, FAILED_NOTACTIVATED, FAILED_EXCESSIVEATTEMPTS
	}

	private AuthenticateStatus status;
	private String sessionId;
	private Date subscriptionValidTo;
	private String rememberMeCookie;

	/**
	 * JAXB needs this no-argument constructor to create the object when it reads one back; every
	 * field then starts null.
	 */
	public AuthenticateResponse() {
	}

	public AuthenticateResponse(AuthenticateStatus status) {
		this.status = status;
	}

	public AuthenticateStatus getStatus() {
		return status;
	}

	public void setStatus(AuthenticateStatus status) {
		this.status = status;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Date getSubscriptionValidTo() {
		return subscriptionValidTo;
	}

	public void setSubscriptionValidTo(Date subscriptionValidTo) {
		this.subscriptionValidTo = subscriptionValidTo;
	}

	public String getRememberMeCookie() {
		return rememberMeCookie;
	}

	public void setRememberMeCookie(String rememberMeCookie) {
		this.rememberMeCookie = rememberMeCookie;
	}

	/**
	 * Hashes the same four fields that equals compares, so two equal responses always get the same
	 * hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(status, sessionId, subscriptionValidTo, rememberMeCookie);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		AuthenticateResponse other = (AuthenticateResponse) obj;
		return Objects.equals(status, other.status)
				&& Objects.equals(sessionId, other.sessionId)
				&& Objects.equals(subscriptionValidTo, other.subscriptionValidTo)
				&& Objects.equals(rememberMeCookie, other.rememberMeCookie);
	}

	/**
	 * Prints only status and subscriptionValidTo, so sessionId and rememberMeCookie never appear
	 * in this string.
	 */
	@Override
	public String toString() {
		return "AuthenticateResponse [status=" + status + ", subscriptionValidTo=" + subscriptionValidTo + "]";
	}

}
