/*
 * Carries a message and an error code as a JAXB root element. There are no setters, so only the
 * two-argument constructor fills the fields, and the no-argument constructor leaves both null. Two
 * instances are equal when both fields are equal, compared null-safely.
 */
package pl.solrivo.restserver.rest;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class HAEngineRestoreResponse {

	private String msg;
	private String errorCode;

	public HAEngineRestoreResponse() {
	}

	public HAEngineRestoreResponse(String msg, String errorCode) {
		this.msg = msg;
		this.errorCode = errorCode;
	}

	public String getMsg() {
		return msg;
	}

	public String getErrorCode() {
		return errorCode;
	}

	@Override
	public int hashCode() {
		return Objects.hash(msg, errorCode);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		HAEngineRestoreResponse other = (HAEngineRestoreResponse) obj;
		return Objects.equals(msg, other.msg)
				&& Objects.equals(errorCode, other.errorCode);
	}

	@Override
	public String toString() {
		return "HAEngineRestoreResponse [msg=" + msg + ", errorCode=" + errorCode + "]";
	}

}
