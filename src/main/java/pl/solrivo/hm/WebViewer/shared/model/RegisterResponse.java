/*
 * Carries the outcome of a registration attempt: a RegisterStatus and an optional
 * ActivationStatus, both in public fields. The one-argument constructor chains to the two-argument
 * one with activationStatus null. equals and hashCode treat that null as its own value.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

public class RegisterResponse {

	/**
	 * Eighteen outcomes. Nothing in this class links a given status to a particular
	 * activationStatus; the caller chooses both.
	 */
	public static enum RegisterStatus {
		OK, 
		FAILED_USERNAMEINVALID, 
		FAILED_USERNAMETAKEN, 
		FAILED_EMAILINVALID, 
		FAILED_EMAILTAKEN, 
		FAILED_PASSWORDINVALID, 
		FAILED_CAPTCHAINVALID, 
		FAILED_FIRSTNAMEINVALID, 
		FAILED_LASTNAMEINVALID, 
		FAILED_ADDRESSINVALID, 
		FAILED_TOWNINVALID, 
		FAILED_ZIPCODEINVALID, 
		FAILED_COUNTRYINVALID, 
		FAILED_LANGUAGEINVALID, 
		FAILED_USERNOTACTIVATED, 
		FAILED_EMAILPROBLEM, 
		ERROR, 
		FAILED_PHONENUMBERINVALID;
	}

	public static enum ActivationStatus implements IsSerializable {
		ALREADY_ACTIVE, 
		CONFIRMATION_NEEDED, 
		ADMIN_ACTIVATION_NEEDED;
	}

	public RegisterStatus status;
	public ActivationStatus activationStatus;

	public RegisterResponse() {
		super();
	}

	public RegisterResponse(RegisterStatus status) {
		this(status, null);
	}

	public RegisterResponse(RegisterStatus status,
			ActivationStatus activationStatus) {
		super();
		this.status = status;
		this.activationStatus = activationStatus;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A hand-written form of the same 31-based fold that Objects.hash uses. With both fields
		// null, the result is 31 * (31 * 1 + 0) + 0 = 961. Enum hash codes come from object
		// identity, so a non-null result differs between JVM runs and should not be stored.
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime
				* result
				+ ((activationStatus == null) ? 0 : activationStatus.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RegisterResponse other = (RegisterResponse) obj;
		// Enum constants are singletons, so != compares them by value and also handles null on
		// either side.
		if (status != other.status)
			return false;
		if (activationStatus != other.activationStatus)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "RegisterResponse [status=" + status + ", activationStatus="
				+ activationStatus + "]";
	}

}
