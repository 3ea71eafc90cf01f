/*
 * Returns the Message list for a given version, language and platform.
 */
package pl.solrivo.restserver.service;

import java.util.List;

import pl.solrivo.hm.WebViewer.shared.model.Message;

public interface MessagesService {
	List<Message> getMessages(String version, String lang, String platform);
}
