/*
 * Builds the reply to a command-execution request. An ErrorCode gives FAILURE, a server URL goes
 * to the parent constructor, and a CommandResult travels with a status the caller chooses. Null
 * fields are left out of JSON.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ExecuteCommandResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID,
        NO_COMMAND,
        ERROR
    }
    
    private ErrorCode errorCode;
    
    private CommandResult result;

    public ExecuteCommandResponse(ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    public ExecuteCommandResponse(Status status) {
        super(status);
    }

    public ExecuteCommandResponse(String serverUrl) {
        super(serverUrl);
    }

    /**
     * Chains through the Status constructor, so a result can be attached to FAILURE or any other
     * status as well as to SUCCESS.
     */
    public ExecuteCommandResponse(Status status, CommandResult result) {
        this(status);
        this.result = result;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public CommandResult getResult() {
        return result;
    }

    public void setResult(CommandResult result) {
        this.result = result;
    }

}
