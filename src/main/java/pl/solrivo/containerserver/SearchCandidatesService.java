/*
 * Asks a gateway device, through the injected Connector, for ICE connection candidates and turns a
 * successful reply into a Candidates model. searchCandidates packs the STUN and TURN settings and
 * the caller's candidate string into request parameters. It then sends a GET to the device's
 * candidates path and copies the candidate list and port range out of the reply. A missing reply
 * and a non-SUCCESS status both give null, so callers must check for null before using the result.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.response.Response;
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

@Service("searchCandidatesService")
@Scope(value="prototype")
public class SearchCandidatesService {
    private static Logger log = Logger.getLogger(SearchCandidatesService.class);

    private Connector connector;

    @Autowired
    @Required
    public void setConnector(Connector connector) {
        this.connector = connector;
    }

    /**
     * Returns null when connector.get gives no response or when the response status is anything
     * other than SUCCESS.
     */
    public Candidates searchCandidates(String deviceId, ICEParams iceParams, String candidates) {
        log.debug("start SearchCandidatesService["+this+"].searchCandidates(deviceId=" + deviceId + ", iceParams=" +
                iceParams + ", candidates=" + candidates + ")");
        String path = "/rest/device/" + deviceId + "/candidates";
        Map<String, String> params = new HashMap<>();
        params.put("stunAddr", iceParams.getStunAddress());
        // Ports are turned into text by concatenating with an empty string, so a port of 5000 is
        // sent as "5000" and a null port as the text "null".
        params.put("stunPort", "" + iceParams.getStunPort());
        params.put("turnPort", "" + iceParams.getTurnPort());
        params.put("turnAddr", iceParams.getTurnAddress());
        params.put("turnUser", iceParams.getTurnUsername());
        params.put("turnPass", iceParams.getTurnPassword());
        params.put("candidates", candidates);
        Response baseResponse = connector.get(deviceId, path, params, SearchCandidatesResponse.class);
        if (baseResponse == null) {
            log.info("Failed to search candidates for device " + deviceId + " (iceParams=" + iceParams +
                    ", candidates=" + candidates + "): " + baseResponse);
            return null;
        }
        // The cast assumes connector.get returns an instance of the response class passed as its
        // last argument.
        SearchCandidatesResponse response = (SearchCandidatesResponse) baseResponse;
        if (response.getStatus() == Response.Status.SUCCESS) {
            // Only the candidates and the port range start and end are carried over from the
            // response.
            Candidates foundCandidates = new Candidates();
            foundCandidates.setCandidates(response.getCandidates());
            foundCandidates.setPortRangeStart(response.getPortRangeStart());
            foundCandidates.setPortRangeEnd(response.getPortRangeEnd());
            return foundCandidates;
        } else {
            log.info("Failure status for search candidates for device " + deviceId +
                    " (iceParams=" + iceParams + ", candidates=" + candidates + ")");
            return null;
        }
    }
}
