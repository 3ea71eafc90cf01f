/*
 * Mutable holder for a single sign-on user's id, email, first name and last name, with a getter
 * and setter per field and no validation.
 */
package pl.solrivo.restserver.sso;

public class SsoUser {
	private String id;
	private String email;
	private String firstName;
	private String lastName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
}
