/*
 * Reports the outcome of an account-settings update as an XML root element. The status enum holds
 * SUCCESS, a generic ERROR and one FAILED_ value per rejected field, so one response names at most
 * one failing field. Equality and hashing look only at the status.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UpdateAccountSettingsResponse {

	public static enum UpdateAccountSettingsStatus {
		SUCCESS, ERROR, FAILED_ADDRESSINVALID, FAILED_COUNTRYINVALID, FAILED_EMAILINVALID, FAILED_EMAILTAKEN, FAILED_FIRSTNAMEINVALID, FAILED_LANGUAGEINVALID, FAILED_LASTNAMEINVALID, FAILED_PASSWORDINVALID, FAILED_TOWNINVALID, FAILED_ZIPCODEINVALID
	}

	/**
	 * Public so the binding framework can fill it without a setter; null until assigned.
	 */
	public UpdateAccountSettingsStatus status;

	public UpdateAccountSettingsResponse() {
	}

	public UpdateAccountSettingsResponse(UpdateAccountSettingsStatus status) {
		this.status = status;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		UpdateAccountSettingsResponse other = (UpdateAccountSettingsResponse) obj;
		return Objects.equals(status, other.status);
	}

	@Override
	public String toString() {
		return "UpdateAccountSettingsResponse [status=" + status + "]";
	}

}
