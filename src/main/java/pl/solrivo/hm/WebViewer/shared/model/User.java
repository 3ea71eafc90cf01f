/*
 * Holds one user record: login data, contact and address details, language and logConf, activation
 * and change-password codes, three Boolean preferences, the added and deleted dates and a deleted
 * flag. It is a bean for JAXB and GWT RPC, and Transaction embeds it, so User's equals and
 * hashCode also feed into Transaction's. equals and hashCode cover all 21 fields, while toString
 * leaves out password, activationCode and changePasswordCode. Nothing here checks any value or
 * keeps fields in step with one another.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class User implements IsSerializable {

	/**
	 * Boxed, so it can be null. It is not a sole key: two users with the same id and different
	 * emails are unequal.
	 */
	private Integer id;
	private String username;
	/**
	 * Stored and compared exactly as set; no method here changes its form.
	 */
	private String password;
	private String email;
	private String firstname;
	private String lastname;
	private String address;
	private String town;
	private String zipCode;
	private String state;
	private String country;
	private String language;
	private String logConf;
	/**
	 * activationCode and changePasswordCode both count in equals and hashCode, so setting or
	 * clearing either one changes the user's hash.
	 */
	private String activationCode;
	private String changePasswordCode;
	/**
	 * mailing, confirmation and notification each have three states. Objects.equals treats null as
	 * different from false.
	 */
	private Boolean mailing;
	private Boolean confirmation;
	private Boolean notification;
	/**
	 * getAddedDate and getDeletedDate return the stored Date itself, so calling setTime on it
	 * changes this user, along with its hash and equality.
	 */
	private Date addedDate;
	private Date deletedDate;
	/**
	 * Independent of deletedDate: setDeleted does not set a date, and setDeletedDate does not set
	 * the flag, so a caller that wants both must set both.
	 */
	private Boolean deleted;

	/**
	 * JAXB and GWT RPC construct the user through this no-argument constructor and fill it through
	 * the setters.
	 */
	public User() {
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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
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

	public String getLogConf() {
		return logConf;
	}

	public void setLogConf(String logConf) {
		this.logConf = logConf;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public String getChangePasswordCode() {
		return changePasswordCode;
	}

	public void setChangePasswordCode(String changePasswordCode) {
		this.changePasswordCode = changePasswordCode;
	}

	public Boolean getMailing() {
		return mailing;
	}

	public void setMailing(Boolean mailing) {
		this.mailing = mailing;
	}

	public Boolean getConfirmation() {
		return confirmation;
	}

	public void setConfirmation(Boolean confirmation) {
		this.confirmation = confirmation;
	}

	public Boolean getNotification() {
		return notification;
	}

	public void setNotification(Boolean notification) {
		this.notification = notification;
	}

	public Date getAddedDate() {
		return addedDate;
	}

	public void setAddedDate(Date addedDate) {
		this.addedDate = addedDate;
	}

	public Date getDeletedDate() {
		return deletedDate;
	}

	public void setDeletedDate(Date deletedDate) {
		this.deletedDate = deletedDate;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	@Override
	public int hashCode() {
		// Folds all 21 values, starting at 1, as 31 * result + hash, with null adding 0. The
		// Boolean fields add 1231 for true or 1237 for false.
		return Objects.hash(id, username, password, email, firstname, lastname, address, town, zipCode, state, country, language, logConf, activationCode, changePasswordCode, mailing, confirmation, notification, addedDate, deletedDate, deleted);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		User other = (User) obj;
		// Checks the fields in declaration order and stops at the first mismatch. Two users that
		// differ only in changePasswordCode or deletedDate are still unequal.
		return Objects.equals(id, other.id)
				&& Objects.equals(username, other.username)
				&& Objects.equals(password, other.password)
				&& Objects.equals(email, other.email)
				&& Objects.equals(firstname, other.firstname)
				&& Objects.equals(lastname, other.lastname)
				&& Objects.equals(address, other.address)
				&& Objects.equals(town, other.town)
				&& Objects.equals(zipCode, other.zipCode)
				&& Objects.equals(state, other.state)
				&& Objects.equals(country, other.country)
				&& Objects.equals(language, other.language)
				&& Objects.equals(logConf, other.logConf)
				&& Objects.equals(activationCode, other.activationCode)
				&& Objects.equals(changePasswordCode, other.changePasswordCode)
				&& Objects.equals(mailing, other.mailing)
				&& Objects.equals(confirmation, other.confirmation)
				&& Objects.equals(notification, other.notification)
				&& Objects.equals(addedDate, other.addedDate)
				&& Objects.equals(deletedDate, other.deletedDate)
				&& Objects.equals(deleted, other.deleted);
	}

	@Override
	public String toString() {
		// Skips password, activationCode and changePasswordCode. Because Transaction.toString
		// prints the user inline, those three values stay out of Transaction's text as well.
		return "User [id=" + id + ", username=" + username + ", email=" + email + ", firstname=" + firstname + ", lastname=" + lastname + ", address=" + address + ", town=" + town + ", zipCode=" + zipCode + ", state=" + state + ", country=" + country + ", language=" + language + ", logConf=" + logConf + ", mailing=" + mailing + ", confirmation=" + confirmation + ", notification=" + notification + ", addedDate=" + addedDate + ", deletedDate=" + deletedDate + ", deleted=" + deleted + "]";
	}

}
