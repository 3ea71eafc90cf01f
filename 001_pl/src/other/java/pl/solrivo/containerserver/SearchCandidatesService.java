/*
 * Asks a device, through the Connector, for connection candidates using the STUN and TURN settings
 * held in an ICEParams. It returns them as a Candidates model that also carries a port range.
 * searchCandidates builds the "/rest/device/{deviceId}/candidates" path and copies each ICE field
 * into a string parameter map alongside the caller's candidate string. It returns null when the
 * connector gives null or the status is not SUCCESS. The bean has prototype scope, so each lookup
 * from the Spring context yields a new instance with its own injected connector, and the debug
 * line prints the instance to tell them apart.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.response.Response;
import com.weldenor.gdserver.rest.response.Response.Status;
import com.weldenor.gdserver.rest.response.SearchCandidatesResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.connector.Connector;
import pl.solrivo.hm.WebViewer.shared.model.Candidates;
import pl.solrivo.hm.WebViewer.shared.model.ICEParams;

@Service( "searchCandidatesService" )
@Scope( "prototype" )
public class SearchCandidatesService {

    private static Logger log = Logger.getLogger(SearchCandidatesService.class);

    private Connector connector;

    @Autowired
    @Required
    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    /**
     * iceParams must not be null because its getters are called without a check. A null deviceId
     * is appended as the text "null" in the path, and a null candidates value is stored as a null
     * map entry.
     */
    public Candidates searchCandidates(String deviceId, ICEParams iceParams, String candidates) {
        log.debug(new StringBuilder("start SearchCandidatesService[").append(this)
                .append("].searchCandidates(deviceId=")
                .append(deviceId)
                .append(", iceParams=")
                .append(iceParams)
                .append(", candidates=")
                .append(candidates)
                .append(")")
                .toString());

        String path = new StringBuilder("/rest/device/").append(deviceId)
                .append("/candidates")
                .toString();

        Map<String, String> params = new HashMap<String, String>();
        params.put("stunAddr", iceParams.getStunAddress());
        // Ports become text through string concatenation, so a port of 3478 is sent as "3478".
        params.put("stunPort", iceParams.getStunPort() + "");
        params.put("turnPort", iceParams.getTurnPort() + "");
        params.put("turnAddr", iceParams.getTurnAddress());
        params.put("turnUser", iceParams.getTurnUsername());
        params.put("turnPass", iceParams.getTurnPassword());
        params.put("candidates", candidates);

        Response baseResponse = connector.get(deviceId, path, params, SearchCandidatesResponse.class);
        if (baseResponse == null) {
            // baseResponse is always null on this branch, so appending it only adds the text
            // "null" to the warning.
            log.warn(new StringBuilder("Failed to search candidates for deivceId=").append(deviceId)
                    .append(" (iceParams=")
                    .append(iceParams)
                    .append(", candidates=")
                    .append(candidates)
                    .append("): ")
                    .append(baseResponse)
                    .toString());
            return null;
        }
        SearchCandidatesResponse response = (SearchCandidatesResponse) baseResponse;

        if (response.getStatus() == Status.SUCCESS) {
            // A Candidates object is built only on SUCCESS. The candidate data and both port-range
            // ends are copied straight from the response.
            Candidates foundCandidates = new Candidates();
            foundCandidates.setCandidates(response.getCandidates());
            foundCandidates.setPortRangeStart(response.getPortRangeStart());
            foundCandidates.setPortRangeEnd(response.getPortRangeEnd());
            return foundCandidates;
        }

        // This warning text differs from the null-reply one, so the log shows whether the device
        // answered with a failure status or gave no answer.
        log.warn(new StringBuilder("Failure status for search candidates for deivceId=").append(deviceId)
                .append(" (iceParams=")
                .append(iceParams)
                .append(", candidates=")
                .append(candidates)
                .append(")")
                .toString());

        return null;
    }
}
