/*
 * Keeps an in-memory map of capability key/value strings per MAC. Both store and read copy the
 * map, so a caller never holds the stored instance itself.
 */
package pl.solrivo.containerserver;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class CapabilitiesCache {
    private Map<String, Map<String, String>> capabilities = new HashMap<String, Map<String, String>>();

    public void storeCapabilities(String mac, Map<String, String> capabilities) {
        this.capabilities.put(mac, new HashMap<String, String>(capabilities));
    }

    public Map<String, String> getCapabilities(String mac) {
        Map<String, String> devCap = capabilities.get(mac);
        // An unknown or removed MAC yields a new empty map rather than null.
        if (devCap == null) {
            return new HashMap<String, String>();
        }
        return new HashMap<String, String>(devCap);
    }

    public void removeCapabilities(String mac) {
        capabilities.remove(mac);
    }
}
