/*
 * Contract for named concurrent maps held in a shared cache, with entry counts, key listings and
 * descriptive information.
 */
package com.weldenor.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

public interface SharedCache {
    public <K,V> ConcurrentMap<K,V> getMap(String cacheName);

    public int countEntries(String cacheName) throws SharedCacheException;

    public List<String> listKeys(String cacheName) throws SharedCacheException;

    public Map<String, String> getInfo();
}
