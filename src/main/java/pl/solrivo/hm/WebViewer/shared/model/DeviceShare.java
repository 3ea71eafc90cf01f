/*
 * Holds one user that a device is shared with: an email, a user id and a name. There are no
 * setters, so within this class the values come only from the three-argument constructor. The
 * no-argument constructor leaves all three fields null, and all three decide equality.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class DeviceShare implements IsSerializable {

	private String email;
	private Integer userId;
	private String name;

	public DeviceShare() {
	}

	/**
	 * Stores the arguments as given, without checks, so any of them may be null.
	 */
	public DeviceShare(String email, Integer userId, String name) {
		this.email = email;
		this.userId = userId;
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public Integer getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		return Objects.hash(email, userId, name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		DeviceShare other = (DeviceShare) obj;
		return Objects.equals(email, other.email)
				&& Objects.equals(userId, other.userId)
				&& Objects.equals(name, other.name);
	}

	@Override
	public String toString() {
		return "DeviceShare [email=" + email + ", userId=" + userId + ", name=" + name + "]";
	}

}
