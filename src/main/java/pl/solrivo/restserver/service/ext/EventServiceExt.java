/*
 * Declares event operations: listing events, optionally for a language and time zone string or
 * with file-existence checking, fetching one event or removing one or several by id, processing
 * incoming events and snapshot images, and per-device recording control and status. The three
 * intake methods taking raw image bytes, processEventSnapshot, handleSnapshot and processEvent,
 * are the only ones without InvalidSessionException.
 */
package pl.solrivo.restserver.service.ext;

import java.util.Date;
import java.util.List;
import java.util.Map;

import pl.solrivo.hm.WebViewer.shared.model.Event;
import pl.solrivo.restserver.rest.response.ProcessEventResponse;
import pl.solrivo.restserver.rest.response.RecordingControlResponse;
import pl.solrivo.restserver.rest.response.RemoveEventResponse;
import pl.solrivo.restserver.rest.response.RemoveEventsResponse;

public interface EventServiceExt {
    List<Event> getEvents() throws InvalidSessionException;
    List<Event> getEvents(String lang, String tz) throws InvalidSessionException;
    Event getEvent(Integer eventId) throws InvalidSessionException;

    RemoveEventResponse removeEvent(Integer eventId) throws InvalidSessionException;

    void processEventSnapshot(Integer eventId, byte[] imageData);

    RecordingControlResponse recordingControl(Integer lanDeviceId, boolean enable) throws InvalidSessionException;

    Map<Integer, Boolean> getRecordingStatus() throws InvalidSessionException;

    void handleSnapshot(final String snapshotName, final byte[] img);

    List<Event> getEventsWithFileExistanceChecking(String lang, String tz) throws InvalidSessionException;

    RemoveEventsResponse removeEvents(List<Integer> ids) throws InvalidSessionException;

    /**
     * The caller supplies the Date now alongside the Integer event_time.
     */
    ProcessEventResponse processEvent(Integer gatewayClientId, String eventType, byte[] img,
			String name, Integer event_time, Date now, byte[] body);
}
