/*
 * Carries one user's account profile between server and GWT client. It implements IsSerializable
 * for GWT RPC and is a JAXB root element, and both rely on the public no-argument constructor and
 * the getter/setter pairs. equals and hashCode cover the same fifteen fields, so equal objects
 * hash alike. toString leaves the password out, so a logged instance does not show it.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class AccountSettings implements IsSerializable {

	private Integer userId;
	private String email;
	private String username;
	private String password;
	/**
	 * The setter stores the caller's Date object and the getter returns that same object, so
	 * changing it through either side alters this instance and its hash.
	 */
	private Date addedDate;
	private String firstname;
	private String lastname;
	private String address;
	private String town;
	private String zipCode;
	private String state;
	private String country;
	private String language;
	/**
	 * Boxed, so it can be null when the flag was never set; equals treats null as equal only to
	 * null, not to false.
	 */
	private Boolean mailing;
	/**
	 * Primitive, so a fresh instance reports false until it is set.
	 */
	private boolean usingSSO;

	/**
	 * GWT RPC and JAXB both need this constructor to create the object before they fill its
	 * fields.
	 */
	public AccountSettings() {
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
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

	public Date getAddedDate() {
		return addedDate;
	}

	public void setAddedDate(Date addedDate) {
		this.addedDate = addedDate;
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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTown() {
		return town;
	}

	public void setTown(String town) {
		this.town = town;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public Boolean getMailing() {
		return mailing;
	}

	public void setMailing(Boolean mailing) {
		this.mailing = mailing;
	}

	public boolean isUsingSSO() {
		return usingSSO;
	}

	public void setUsingSSO(boolean usingSSO) {
		this.usingSSO = usingSSO;
	}

	@Override
	public int hashCode() {
		// Any field change alters the hash, so an instance held in a HashSet or used as a map key
		// must not be modified while stored there.
		return Objects.hash(userId, email, username, password, addedDate, firstname, lastname, address, town, zipCode, state, country, language, mailing, usingSSO);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Comparing getClass rather than using instanceof means an instance of a subclass is never
		// equal to a plain AccountSettings.
		if (obj == null || getClass() != obj.getClass())
			return false;
		AccountSettings other = (AccountSettings) obj;
		return Objects.equals(userId, other.userId)
				&& Objects.equals(email, other.email)
				&& Objects.equals(username, other.username)
				&& Objects.equals(password, other.password)
				&& Objects.equals(addedDate, other.addedDate)
				&& Objects.equals(firstname, other.firstname)
				&& Objects.equals(lastname, other.lastname)
				&& Objects.equals(address, other.address)
				&& Objects.equals(town, other.town)
				&& Objects.equals(zipCode, other.zipCode)
				&& Objects.equals(state, other.state)
				&& Objects.equals(country, other.country)
				&& Objects.equals(language, other.language)
				&& Objects.equals(mailing, other.mailing)
				&& usingSSO == other.usingSSO;
	}

	@Override
	public String toString() {
		// The password is not part of this text, although equals and hashCode still count it.
		return "AccountSettings [userId=" + userId + ", email=" + email + ", username=" + username + ", addedDate=" + addedDate + ", firstname=" + firstname + ", lastname=" + lastname + ", address=" + address + ", town=" + town + ", zipCode=" + zipCode + ", state=" + state + ", country=" + country + ", language=" + language + ", mailing=" + mailing + ", usingSSO=" + usingSSO + "]";
	}

}
