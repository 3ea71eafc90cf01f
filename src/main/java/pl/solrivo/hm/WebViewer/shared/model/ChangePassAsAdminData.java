/*
 * Pairs a target user id with a password value, transferable over GWT RPC and JAXB; equality and
 * hashing use both fields.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class ChangePassAsAdminData implements IsSerializable {

	/**
	 * Boxed, so it can be null until it is set.
	 */
	private Integer userId;
	private String password;

	public ChangePassAsAdminData() {
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public int hashCode() {
		return Objects.hash(userId, password);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ChangePassAsAdminData other = (ChangePassAsAdminData) obj;
		return Objects.equals(userId, other.userId)
				&& Objects.equals(password, other.password);
	}

	@Override
	public String toString() {
		// Only userId is printed; the password is left out, though equals and hashCode still
		// include it.
		return "ChangePassAsAdminData [userId=" + userId + "]";
	}

}
