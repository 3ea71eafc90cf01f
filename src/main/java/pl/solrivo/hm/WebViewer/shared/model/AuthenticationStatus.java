/*
 * Describes a session as reported to the client: whether someone is logged in, the username, the
 * session type and id, and the date a subscription runs to. All five fields take part in equals
 * and hashCode. toString prints every field except sessionId.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class AuthenticationStatus implements IsSerializable {

	/**
	 * Primitive, so a new instance reads as not logged in until setLoggedIn(true) is called.
	 */
	private boolean loggedIn;
	private String username;
	private String sessionType;
	private String sessionId;
	/**
	 * Null when not set, and equals treats two null dates as equal. The getter returns the stored
	 * Date object itself, so changing that object changes this instance.
	 */
	private Date subscriptionValidTo;

	public AuthenticationStatus() {
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSessionType() {
		return sessionType;
	}

	public void setSessionType(String sessionType) {
		this.sessionType = sessionType;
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

	@Override
	public int hashCode() {
		return Objects.hash(loggedIn, username, sessionType, sessionId, subscriptionValidTo);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		AuthenticationStatus other = (AuthenticationStatus) obj;
		return loggedIn == other.loggedIn
				&& Objects.equals(username, other.username)
				&& Objects.equals(sessionType, other.sessionType)
				&& Objects.equals(sessionId, other.sessionId)
				&& Objects.equals(subscriptionValidTo, other.subscriptionValidTo);
	}

	@Override
	public String toString() {
		// sessionId is left out of this text.
		return "AuthenticationStatus [loggedIn=" + loggedIn + ", username=" + username + ", sessionType=" + sessionType + ", subscriptionValidTo=" + subscriptionValidTo + "]";
	}

}
