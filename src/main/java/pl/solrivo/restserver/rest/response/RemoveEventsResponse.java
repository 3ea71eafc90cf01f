/*
 * Holds the outcome of an event removal request as a single status value bound as an XML root
 * element.
 */
package pl.solrivo.restserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RemoveEventsResponse {
    public RemoveEventsStatus status;
    
    public static enum RemoveEventsStatus {
        SUCCESS,
        FAILED,
        ERROR
    }
    
    /**
     * JAXB needs this no-argument constructor to create the object.
     */
    public RemoveEventsResponse() {
    }
    
    public RemoveEventsResponse(RemoveEventsStatus status) {
        this.status = status;
    }
}
