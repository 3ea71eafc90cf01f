/*
 * Re-declares EventServiceExt's snapshot handlers, keyed by event id or haid, each taking image
 * bytes.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.restserver.service.ext.EventServiceExt;

public interface EventService extends EventServiceExt {

	@Override
	void processEventSnapshot(Integer eventId, byte[] image);

	@Override
	void handleSnapshot(String haid, byte[] image);

}
