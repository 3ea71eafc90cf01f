/*
 * Carries a username, a password and a remember-me flag between client and server, serializable
 * for GWT RPC and JAXB. Equality and hashing use all three fields. toString prints only the
 * username and the flag, so the password stays out of logs.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class AuthenticationData implements IsSerializable {

	private String username;
	private String password;
	/**
	 * Primitive, so it reads false unless it is set.
	 */
	private boolean rememberMe;

	public AuthenticationData() {
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isRememberMe() {
		return rememberMe;
	}

	public void setRememberMe(boolean rememberMe) {
		this.rememberMe = rememberMe;
	}

	@Override
	public int hashCode() {
		return Objects.hash(username, password, rememberMe);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		AuthenticationData other = (AuthenticationData) obj;
		return Objects.equals(username, other.username)
				&& Objects.equals(password, other.password)
				&& rememberMe == other.rememberMe;
	}

	@Override
	public String toString() {
		// The password is omitted here, though equals still compares it.
		return "AuthenticationData [username=" + username + ", rememberMe=" + rememberMe + "]";
	}

}
