/*
 * Response body for a VoIP notify call, carrying a NotificationException error code on failure.
 * The no-argument constructor gives SUCCESS with a null errorCode, which NON_NULL then leaves out
 * of the JSON.
 */
package pl.solrivo.restserver.rest.notify;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.notify.NotificationException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class VoipNotifyResponse extends Response {
    private NotificationException.ErrorCode errorCode;

    public VoipNotifyResponse() {
        super(Status.SUCCESS);
    }

    public VoipNotifyResponse(final NotificationException.ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    public NotificationException.ErrorCode getErrorCode() {
        return errorCode;
    }
}
