/*
 * Carries either the list of applications with SUCCESS or a GetApplicationsException error code
 * with FAILURE, and each constructor fills only one of the two fields.
 */
package pl.solrivo.restserver.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.impl.GetApplicationsException;

/**
 * Marked as a JAXB root element as well as a Jackson bean, and NON_NULL omits whichever of
 * applications and errorCode is null.
 */
@XmlRootElement()
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetApplicationsResponse extends Response {


    private GetApplicationsException.ErrorCode errorCode;


    private List<Application> applications;


    public GetApplicationsResponse(GetApplicationsException.ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    /**
     * The list reference is stored as given, so an empty list still serializes as an empty array,
     * while a null list is left out.
     */
    public GetApplicationsResponse(List<Application> applications) {
        super(Status.SUCCESS);
        this.applications = applications;
    }


    public GetApplicationsException.ErrorCode getErrorCode() {
        return errorCode;
    }


    public List<Application> getApplications() {
        return applications;
    }

}
