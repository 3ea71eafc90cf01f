package com.weldenor.gdserver.rest.response;

/**
 * The class BatchMessageResponse.
 * Status of one message of a sent batch, in the order of the batch
 *
 */
public class BatchMessageResponse {

    private Response.Status status;

    public Response.Status getStatus() {
        return status;
    }

}
