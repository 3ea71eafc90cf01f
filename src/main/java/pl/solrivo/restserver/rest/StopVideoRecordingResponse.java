/*
 * Reports whether stopping video recording succeeded: the no-argument constructor marks success,
 * and the other marks failure with an error code, which NON_NULL keeps out of the JSON when it is
 * null.
 */
package pl.solrivo.restserver.rest;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.impl.StopVideoRecordingException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class StopVideoRecordingResponse extends Response {

	private StopVideoRecordingException.ErrorCode errorCode;
	
	public StopVideoRecordingResponse() {
		super(Status.SUCCESS);
	}
	
	public StopVideoRecordingResponse(StopVideoRecordingException.ErrorCode errorCode) {
		super(Status.FAILURE);
		this.errorCode = errorCode;
	}

	public StopVideoRecordingException.ErrorCode getErrorCode() {
		return errorCode;
	}
}
