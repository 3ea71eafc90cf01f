/*
 * Carries a user's numeric id, login name, first and last name and a deleted flag as a small
 * GWT-serializable, JAXB-annotated value. It can be created empty and filled through setters, or
 * built in one step with the five-argument constructor. Equality and hashing cover all five
 * fields, so two records with the same id still differ if any name or the deleted flag differs.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class UserNameId implements IsSerializable {

	private Integer id;
	private String username;
	private String firstname;
	private String lastname;
	private boolean deleted;

	/**
	 * Empty constructor that GWT RPC and JAXB need to create the object before filling its fields.
	 */
	public UserNameId() {
	}

	/**
	 * Arguments are taken in field order: id, username, firstname, lastname, deleted.
	 */
	public UserNameId(Integer id, String username, String firstname, String lastname, boolean deleted) {
		this.id = id;
		this.username = username;
		this.firstname = firstname;
		this.lastname = lastname;
		this.deleted = deleted;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, username, firstname, lastname, deleted);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		UserNameId other = (UserNameId) obj;
		return Objects.equals(id, other.id)
				&& Objects.equals(username, other.username)
				&& Objects.equals(firstname, other.firstname)
				&& Objects.equals(lastname, other.lastname)
				&& deleted == other.deleted;
	}

	@Override
	public String toString() {
		return "UserNameId [id=" + id + ", username=" + username + ", firstname=" + firstname + ", lastname=" + lastname + ", deleted=" + deleted + "]";
	}

}
