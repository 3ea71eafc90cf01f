/*
 * Holds a thread-safe, in-memory map from device MAC to a server URL. A repeated add for the same
 * MAC replaces the earlier URL, and entries last only until removed or until this bean is
 * discarded.
 */
package pl.solrivo.restserver.service.impl;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class DeviceSessions {
	private static Logger log = Logger.getLogger(DeviceSessions.class);

	private ConcurrentMap<String, String> sessions = new ConcurrentHashMap<String, String>();

	public void add(String mac, String gdServerUrl) {
		log.trace("start add(mac=" + mac + ", gdServerUrl=" + gdServerUrl + ")");
		sessions.put(mac, gdServerUrl);
	}

	public String get(String mac) {
		log.trace("start get(mac=" + mac + ")");
		String url = sessions.get(mac);
		log.trace("exit get(mac=" + mac + "): " + url);
		return url;
	}

	public void remove(String mac) {
		sessions.remove(mac);
	}

	/**
	 * The key set is a live view of the map, so later adds and removes show through it.
	 */
	public Set<String> devices() {
		return sessions.keySet();
	}

	/**
	 * Copies the values into a new set, so a URL shared by several MACs appears once and the
	 * result no longer follows the map.
	 */
	public Set<String> getUrls() {
		return new HashSet<String>(sessions.values());
	}

}
