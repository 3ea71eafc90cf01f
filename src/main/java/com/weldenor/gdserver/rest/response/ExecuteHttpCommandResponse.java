/*
 * Builds the reply to an HTTP-command request. An ErrorCode names which input was missing or
 * malformed and marks FAILURE, an HTTPClientServiceResult marks SUCCESS, and a server URL goes to
 * the parent constructor. Null fields are dropped from JSON.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ExecuteHttpCommandResponse extends Response {

    public enum ErrorCode {
        NO_COMMAND, 
        NO_DEVICE_ID,
        NO_METHOD,
        NO_URL,
        MALFORMED_URL,
        NO_BODY,
        NO_CONNECTION_TYPE,
        ERROR;
    }
    
    private ErrorCode errorCode;    
    
    private HTTPClientServiceResult result;
    
    public ExecuteHttpCommandResponse(ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }
    
    public ExecuteHttpCommandResponse(Status status) {
        super(status);
    }

    public ExecuteHttpCommandResponse(String serverUrl) {
        super(serverUrl);
    }

    /**
     * The status is SUCCESS whatever the nested result's own Result value is. A NOACCESS or
     * NOANSWER outcome therefore still arrives as SUCCESS, and readers must check the nested
     * result.
     */
    public ExecuteHttpCommandResponse(HTTPClientServiceResult result) {
        super(Status.SUCCESS);
        this.result = result;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public HTTPClientServiceResult getResult() {
        return result;
    }

    public void setResult(HTTPClientServiceResult result) {
        this.result = result;
    }

    
    
}
