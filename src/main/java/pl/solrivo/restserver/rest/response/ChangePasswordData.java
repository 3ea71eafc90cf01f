/*
 * Request body for a password change. It holds the user name, old password and new password as
 * private fields that JAXB reaches through their getters and setters.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ChangePasswordData {

	private String username;
	private String oldPassword;
	private String newPassword;

	public ChangePasswordData() {
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	/**
	 * All three fields, the passwords included, feed the hash, matching equals field for field.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(username, oldPassword, newPassword);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ChangePasswordData other = (ChangePasswordData) obj;
		return Objects.equals(username, other.username)
				&& Objects.equals(oldPassword, other.oldPassword)
				&& Objects.equals(newPassword, other.newPassword);
	}

	/**
	 * Prints only the username, so neither password shows up in any text built from this string.
	 */
	@Override
	public String toString() {
		return "ChangePasswordData [username=" + username + "]";
	}

}
