/*
 * Carries one account's name and email as a JAXB root element. getPairing returns a list of these,
 * so the JSON pairing response lists accounts as name and email pairs. Two accounts are equal when
 * both fields are equal.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Account {

	private String name;
	private String email;

	public Account() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * hashCode and equals use the same two fields through null-safe Objects helpers. For example,
	 * two accounts with the same email but different names are not equal.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(name, email);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Account other = (Account) obj;
		return Objects.equals(name, other.name)
				&& Objects.equals(email, other.email);
	}

	@Override
	public String toString() {
		return "Account [name=" + name + ", email=" + email + "]";
	}

}
