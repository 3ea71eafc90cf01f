/*
 * Success-or-failure response: success carries nothing more, and failure carries a
 * SetMacParamException error code and a message. Under NON_NULL, the success JSON omits both
 * fields, and a failure built with a null message omits only msg.
 */
package pl.solrivo.restserver.rest.response;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.service.impl.SetMacParamException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class HAEngineResponse extends Response {
    private SetMacParamException.ErrorCode errorCode;
    private String msg;

    public HAEngineResponse(final SetMacParamException.ErrorCode errorCode, final String msg) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
        this.msg = msg;
    }

    public HAEngineResponse() {
        super(Status.SUCCESS);
    }

    public SetMacParamException.ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMsg() {
        return msg;
    }
}
