/*
 * Response with only the status handed to Response and no fields of its own.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetDeviceServerUrlResponse extends Response {

    public GetDeviceServerUrlResponse(Status status) {
        super(status);
    }

}
