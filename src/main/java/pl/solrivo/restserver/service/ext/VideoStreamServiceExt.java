/*
 * Declares per-camera video operations: stream parameters (optionally forcing candidates),
 * candidate search, and the current snapshot as raw bytes in a requested encoding. It also
 * declares two ICE parameter getters with different result types. All five declare
 * InvalidSessionException.
 */
package pl.solrivo.restserver.service.ext;

import pl.solrivo.hm.WebViewer.shared.model.ICEParameters;
import pl.solrivo.hm.WebViewer.shared.model.ICEParams;
import pl.solrivo.restserver.rest.response.CandidatesResponse;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;

public interface VideoStreamServiceExt {

        VideoStreamParamsResponse getVideoStreamPameters(Integer cameraId, boolean forceCandidates) throws InvalidSessionException;

        ICEParams getICEParams() throws InvalidSessionException;

        ICEParameters getICEParameters() throws InvalidSessionException;

        CandidatesResponse searchCandidates(Integer cameraId, String enabled) throws InvalidSessionException;

        byte[] getCurrentSnapshot(Integer cameraId, String encoding) throws InvalidSessionException;

}
