/*
 * Reports either the set of account names from a lookup or the error code of a failed one, with
 * the constructor choosing SUCCESS or FAILURE.
 */
package pl.solrivo.restserver.rest;

import java.util.Set;

import org.codehaus.jackson.map.annotate.JsonSerialize;

import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.service.GetWebAccountsException;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetWebAccountsResponse extends Response {

    private GetWebAccountsException.ErrorCode errorCode;
    private Set<String> accounts;

    /**
     * The set is stored as given, not copied, so later changes by the caller show up in the
     * serialized reply.
     */
    public GetWebAccountsResponse(Set<String> accounts) {
        super(Status.SUCCESS);
        this.accounts = accounts;
    }

    public GetWebAccountsResponse(GetWebAccountsException.ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    public GetWebAccountsException.ErrorCode getErrorCode() {
        return errorCode;
    }

    public Set<String> getAccounts() {
        return accounts;
    }
}
