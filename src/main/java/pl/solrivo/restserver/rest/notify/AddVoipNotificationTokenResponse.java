/*
 * Response body for adding a VoIP notification token: the no-argument constructor gives SUCCESS,
 * and the other gives FAILURE with an error code. Under NON_NULL, errorCode stays null on success
 * and is left out of the JSON.
 */
package pl.solrivo.restserver.rest.notify;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.notify.NotificationRecipientException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AddVoipNotificationTokenResponse extends Response {
    private NotificationRecipientException.ErrorCode errorCode;

    public AddVoipNotificationTokenResponse() {
        super(Status.SUCCESS);
    }

    public AddVoipNotificationTokenResponse(final NotificationRecipientException.ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    public NotificationRecipientException.ErrorCode getErrorCode() {
        return errorCode;
    }
}
