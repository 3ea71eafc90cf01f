/*
 * Result of opening a session: status, session id, subscription end date and a logged-in flag. The
 * fields are private and exposed to JAXB through getter and setter pairs.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CreateSessionResponse {

	public static enum CreateSessionStatus {
		SUCCESS, ERROR, FAILED_INVALIDUSERNAME, FAILED_USERNOTFOUND
	}

	private CreateSessionStatus status;
	private String sessionId;
	private Date subscriptionValidTo;
	/**
	 * A primitive, so it defaults to false and is never null, unlike the other three fields.
	 */
	private boolean loggedIn;

	public CreateSessionResponse() {
	}

	public CreateSessionResponse(CreateSessionStatus status) {
		this.status = status;
	}

	public CreateSessionStatus getStatus() {
		return status;
	}

	public void setStatus(CreateSessionStatus status) {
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

	/**
	 * The is-prefix is the bean form of a boolean getter, which lets JAXB pair it with setLoggedIn
	 * as one property.
	 */
	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	/**
	 * loggedIn is boxed to a Boolean for Objects.hash, while equals compares it with == as a
	 * primitive; both give the same result.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(status, sessionId, subscriptionValidTo, loggedIn);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		CreateSessionResponse other = (CreateSessionResponse) obj;
		return Objects.equals(status, other.status)
				&& Objects.equals(sessionId, other.sessionId)
				&& Objects.equals(subscriptionValidTo, other.subscriptionValidTo)
				&& loggedIn == other.loggedIn;
	}

	/**
	 * Leaves out sessionId; only the status, the end date and the flag are printed.
	 */
	@Override
	public String toString() {
		return "CreateSessionResponse [status=" + status + ", subscriptionValidTo=" + subscriptionValidTo + ", loggedIn=" + loggedIn + "]";
	}

}
