/*
 * Overall status of a batch plus one status per message in msgResponses. The constructor leaves
 * the list null, so NON_NULL inclusion omits it until it is filled.
 */
package com.weldenor.gdserver.rest.response;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class BatchResponse extends Response {

    private List<BatchMessageResponse> msgResponses;

    public BatchResponse(Status status) {
        super(status);
    }

    public List<BatchMessageResponse> getMsgResponses() {
        return msgResponses;
    }

}
