/*
 * Response body for a candidate search, serialised with null fields left out. A failure therefore
 * carries only its error code, and a success only the candidate text and port range. The ErrorCode
 * constructor marks FAILURE and the three-value constructor marks SUCCESS; the other two pass
 * their argument to Response.
 */
package com.weldenor.gdserver.rest.response;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SearchCandidatesResponse extends Response {
    private ErrorCode errorCode;

    private String candidates;

    /**
     * Boxed so they stay null, and are left out of the output, when no range was set.
     */
    private Integer portRangeStart;
    private Integer portRangeEnd;

    public enum ErrorCode {
        NO_DEVICE_ID,
        NO_STUN_ADDR,
        NO_STUN_PORT,
        NO_TURN_ADDR,
        NO_TURN_PORT,
        NO_TURN_USER,
        NO_TURN_PASS,
        NO_CONDIDATES,
        ERROR
    }

    public SearchCandidatesResponse(ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    /**
     * serverUrl is passed straight to the Response constructor, and no field of this class is set.
     */
    public SearchCandidatesResponse(String serverUrl) {
        super(serverUrl);
    }

    public SearchCandidatesResponse(Status status) {
        super(status);
    }

    public SearchCandidatesResponse(String candidates, int portRangeStart, int portRangeEnd) {
        super(Status.SUCCESS);
        this.candidates = candidates;
        this.portRangeStart = portRangeStart;
        this.portRangeEnd = portRangeEnd;
    }

    public ErrorCode getErrorCode() { return errorCode; }

    public void setErrorCode(ErrorCode errorCode) { this.errorCode = errorCode; }

    public String getCandidates() { return candidates; }

    public void setCandidates(String candidates) { this.candidates = candidates; }

    public Integer getPortRangeStart() { return portRangeStart; }

    public void setPortRangeStart(Integer portRangeStart) { this.portRangeStart = portRangeStart; }

    public Integer getPortRangeEnd() { return portRangeEnd; }

    public void setPortRangeEnd(Integer portRangeEnd) { this.portRangeEnd = portRangeEnd; }
}
