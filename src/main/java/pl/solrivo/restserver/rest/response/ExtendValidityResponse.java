/*
 * Answer to a request to extend validity: a status and the new end date, both public fields bound
 * by JAXB.
 */
package pl.solrivo.restserver.rest.response;

import java.util.Date;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ExtendValidityResponse {

	public static enum ExtendValidityStatus {
		SUCCESS, ERROR, FAILED_INVALID, FAILED_INVALIDDEVICEID, FAILED_NOTFOUNDDEVICE
	}

	public ExtendValidityStatus status;
	public Date validTo;

	public ExtendValidityResponse() {
	}

	/**
	 * validTo stays null here.
	 */
	public ExtendValidityResponse(ExtendValidityStatus status) {
		this.status = status;
	}

	public ExtendValidityResponse(ExtendValidityStatus status, Date validTo) {
		this.status = status;
		this.validTo = validTo;
	}

	@Override
	public int hashCode() {
		return Objects.hash(status, validTo);
	}

	/**
	 * Date equality compares the millisecond value, so two dates on the same day but at different
	 * times make the responses unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ExtendValidityResponse other = (ExtendValidityResponse) obj;
		return Objects.equals(status, other.status)
				&& Objects.equals(validTo, other.validTo);
	}

	@Override
	public String toString() {
		return "ExtendValidityResponse [status=" + status + ", validTo=" + validTo + "]";
	}

}
