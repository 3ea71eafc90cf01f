/*
 * Implements SharedCache over an injected Infinispan cache manager, where each cache name refers
 * to one cache exposed as a ConcurrentMap. countEntries and listKeys wrap runtime failures in
 * SharedCacheException; getMap and getInfo do not. The manager must be injected before any method
 * runs.
 */
package com.weldenor.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.infinispan.manager.EmbeddedCacheManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

public class SharedCacheInfinispan implements SharedCache {
    private EmbeddedCacheManager infinispanCacheManager;

    @Autowired
    @Required
    public void setEmbeddedCacheManager(EmbeddedCacheManager infinispanCacheManager) {
        this.infinispanCacheManager = infinispanCacheManager;
    }

    @Override
    public <K, V> ConcurrentMap<K, V> getMap(String cacheName) {
        // The cache itself is returned as the map, so changes made through it go straight into the
        // cache.
        return infinispanCacheManager.getCache(cacheName);
    }

    @Override
    public int countEntries(String cacheName) throws SharedCacheException {
        try {
            return infinispanCacheManager.getCache(cacheName).size();
        } catch (RuntimeException ex) {
            throw new SharedCacheException(SharedCacheException.ErrorCode.ERROR, ex.getMessage(), ex);
        }
    }

    @Override
    public List<String> listKeys(String cacheName) throws SharedCacheException {
        try {
            List<String> keys = new ArrayList<String>();
            // Each key is added as its String.valueOf text to a new list, so later cache changes
            // do not alter the returned list.
            for (Object key : infinispanCacheManager.getCache(cacheName).keySet()) {
                keys.add(String.valueOf(key));
            }
            return keys;
        } catch (RuntimeException ex) {
            throw new SharedCacheException(SharedCacheException.ErrorCode.ERROR, ex.getMessage(), ex);
        }
    }

    @Override
    public Map<String, String> getInfo() {
        Map<String, String> info = new LinkedHashMap<String, String>();
        // Entries keep insertion order: cluster name, then the member list as text, then a
        // "map.<name>" entry with the size of each cache the manager reports.
        info.put("name", infinispanCacheManager.getClusterName());
        info.put("members", String.valueOf(infinispanCacheManager.getMembers()));
        for (String cacheName : infinispanCacheManager.getCacheNames()) {
            info.put("map." + cacheName, String.valueOf(infinispanCacheManager.getCache(cacheName).size()));
        }
        return info;
    }
}
