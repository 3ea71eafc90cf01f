/*
 * Declares event-log reading, either unfiltered or filtered by date range, source, gateway client,
 * LAN device and username. It also declares event-log registration in two overloads, one per
 * event-type enum, GCEventType or LDEventType. Only the reads declare InvalidSessionException.
 */
package pl.solrivo.restserver.service.ext;

import java.util.Date;
import java.util.List;

import pl.solrivo.hm.WebViewer.shared.model.Eventlog;
import pl.solrivo.hm.WebViewer.shared.model.EventlogSource;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;

public interface EventlogServiceExt {
    List<Eventlog> getEventlogs() throws InvalidSessionException;

    /**
     * Filter ids are Strings here, unlike the Integer ids used by the other ext services.
     */
    List<Eventlog> getEventlogs(Date dateFrom, Date dateTo, EventlogSource source, String gatewayClientId,
                                String lanDeviceId, String username) throws InvalidSessionException;

    void registerEventlog(GCEventType eventType, String description, String gatewayClientId, String lanDeviceId, String username);
    void registerEventlog(LDEventType eventType, String description, String gatewayClientId, String lanDeviceId, String username);
}
