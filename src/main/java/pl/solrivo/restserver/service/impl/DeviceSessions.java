/*
 * Keeps an in-memory, thread-safe map from device MAC to the comm server URL it is connected
 * through. add replaces any earlier URL for the same MAC, and get returns null for an unknown MAC.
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

    /*
     * MAC -> Comm server URL
     */
    private ConcurrentMap<String, String> sessions = new ConcurrentHashMap<String, String>();

    public void add(String mac, String gdServerUrl) {
    	log.trace("start add(mac="+mac+", gdServerUrl="+gdServerUrl+")");
        sessions.put(mac, gdServerUrl);
    }

    public String get(String mac) {
    	log.trace("start get(mac="+mac+")");
        String url = sessions.get(mac);
    	log.trace("exit get(mac="+mac+"): "+url);
        return url;
    }

    public void remove(String mac) {
        sessions.remove(mac);
    }

    /**
     * DO NOT remove devices from the returned set directly. Use {@link #remove} method instead.
     */
    public Set<String> devices() {
        // A live view of the map's keys, so later adds and removes show up in it.
        return sessions.keySet();
    }

    public Set<String> getUrls() {
        // A copy, in which URLs shared by several devices collapse into one entry.
        return new HashSet<String>(sessions.values());
    }
}
