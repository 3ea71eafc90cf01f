/*
 * Returns the messages for a language and platform whose version window contains the caller's app
 * version. MessageDAO supplies entities already filtered by language and platform, with iphone
 * used when no platform is given. Each entity is kept when the version lies between its min and
 * max bounds inclusive, where a null or empty bound is open, and is then converted to a DTO.
 * Versions are compared with compare, a dotted-number comparison.
 */
package pl.solrivo.restserver.service.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

import pl.solrivo.hm.WebViewer.shared.model.Message;
import pl.solrivo.restserver.db.dao.MessageDAO;
import pl.solrivo.restserver.db.main.MessageEntity;
import pl.solrivo.restserver.service.MessagesService;

@Component
public class MessagesServiceImpl implements MessagesService {

	private static Logger log = Logger.getLogger(MessagesServiceImpl.class);

	private MessageDAO messageDao;

	@Autowired
	@Required
	void setMessageDao(MessageDAO messageDao) {
		this.messageDao = messageDao;
	}

	@Override
	public List<Message> getMessages(String version, String lang, String platform) {
		log.debug("start getMessages(version=" + version + ", platform=" + platform + ")");
		if (platform == null || platform.isEmpty()){
			platform = "iphone"; // default platform when none is given
		}
		List<MessageEntity> allMessages = messageDao.getMessages(lang, platform);
		List<Message> messages = new ArrayList<Message>();
		for (MessageEntity messageEntity : allMessages) {
			String minVersion = messageEntity.getMinVersion();
			String maxVersion = messageEntity.getMaxVersion();

			// Example: version 1.5 with min 1.2 and max 1.10 passes, since 1.5 >= 1.2 and 5 < 10
			// numerically. The version is only read when at least one bound is set.
			if ((minVersion == null || minVersion.isEmpty() || compare(version, minVersion) >= 0) && (maxVersion == null || maxVersion.isEmpty() || compare(version, maxVersion) <= 0) ) {
				messages.add(messageEntity.toDTO());
			}
		}

		log.debug("exit getMessages(version=" + version + ", platform=" + platform + ") messages=" + messages.toString());		
		return messages;
	}

	/**
	 * Compares dot-separated integer parts from left to right and returns -1, 0 or 1. Each part
	 * must parse as an int, or Integer.parseInt throws. compare("1.2", "1.10") is -1 because 2 <
	 * 10, although a plain string comparison would give the opposite order.
	 */
	public static int compare(String version, String toVersion) {
		if (version.compareTo(toVersion) == 0) {
			return 0;
		}
		String[] versionTab = version.split("\\.");
		String[] toTab = toVersion.split("\\.");
		for (int i = 0; i < versionTab.length && i < toTab.length; i++) {
			int vers = Integer.parseInt(versionTab[i]);
			int to = Integer.parseInt(toTab[i]);
			if (vers > to) {
				return 1;
			} else if (vers < to) {
				return -1;
			}
		}
		// When all shared parts match, the shorter version ties only if all of the longer one's
		// extra parts are 0: "1.2" against "1.2.0" gives 0, and "1.2" against "1.2.5" gives -1.
		if (versionTab.length < toTab.length) {
			for (int i = versionTab.length; i < toTab.length; i++) {
				if (Integer.parseInt(toTab[i]) != 0) {
					return -1;
				}
			}
			return 0;
		} else if (toTab.length < versionTab.length) {
			for (int i = toTab.length; i < versionTab.length; i++) {
				if (Integer.parseInt(versionTab[i]) != 0) {
					return 1;
				}
			}
			return 0;
		}
		return 0;
	}
}
