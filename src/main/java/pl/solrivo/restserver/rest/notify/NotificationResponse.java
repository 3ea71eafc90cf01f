/*
 * Extends Response for notification calls. The no-argument constructor means SUCCESS with no error
 * code, and a null code is omitted from the JSON. Passing a NotificationException error code
 * always gives FAILURE.
 */
package pl.solrivo.restserver.rest.notify;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.notify.NotificationException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class NotificationResponse extends Response {
    private NotificationException.ErrorCode errorCode;

    public NotificationResponse() {
        super(Status.SUCCESS);
    }

    public NotificationResponse(final NotificationException.ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    public NotificationException.ErrorCode getErrorCode() {
        return errorCode;
    }
}
