/*
 * Adds a URL or an error code on top of the base Response status. Jackson's NON_NULL setting drops
 * whichever of the two is null from the JSON.
 */
package pl.solrivo.restserver.rest.response;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetCommServerUrlResponse extends Response {

	public enum ErrorCode {
		NO_MAC
	}

	private ErrorCode errorCode;
	private String url;

	public GetCommServerUrlResponse(Status status, String url) {
		super(status);
		this.url = url;
	}

	/**
	 * Always reports FAILURE and leaves url null. For example, passing ErrorCode.NO_MAC gives JSON
	 * holding only the status and the errorCode.
	 */
	public GetCommServerUrlResponse(ErrorCode errorCode) {
		super(Status.FAILURE);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return "GetCommServerUrlResponse [status=" + getStatus() + ", errorCode=" + errorCode + ", url=" + url + "]";
	}
}
