package pl.solrivo.restserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Base of the REST answers that report only whether the call succeeded; subclasses add an error
 * code or a payload.
 */
@XmlRootElement
public class Response {

	public enum Status {
		SUCCESS, FAILURE
	}

	private Status status;

	public Response() {
	}

	public Response(Status status) {
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [status=" + status + "]";
	}
}
