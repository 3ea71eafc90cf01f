/*
 * Reply to setting up UPnP forwarding: the inherited status plus a SetUpUpnpForwardingResult,
 * which has no setter, is filled by field-writing readers such as Gson, and is left out of JSON
 * while null.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.gdserver.rest.model.SetUpUpnpForwardingResult;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SetUpUpnpForwardingResponse extends Response {

    private SetUpUpnpForwardingResult result;

    public SetUpUpnpForwardingResponse(Status status) {
        super(status);
    }

    public SetUpUpnpForwardingResult getResult() {
        return result;
    }

}
