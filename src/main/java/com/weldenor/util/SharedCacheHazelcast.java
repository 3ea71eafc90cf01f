/*
 * Implements SharedCache over an injected Hazelcast instance, where each cache name maps to one
 * Hazelcast distributed map. countEntries and listKeys wrap any runtime failure in
 * SharedCacheException, while getMap and getInfo let such failures propagate. The instance must be
 * injected before any method runs.
 */
package com.weldenor.util;

import com.hazelcast.core.DistributedObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

public class SharedCacheHazelcast implements SharedCache {
    private HazelcastInstance hazelcast;

    @Autowired
    @Required
    public void setHazelcast(HazelcastInstance hazelcast) {
        this.hazelcast = hazelcast;
    }

    @Override
    public <K, V> ConcurrentMap<K, V> getMap(String cacheName) {
        // The distributed map is returned directly, so reads and writes on it act on the shared
        // data. The key and value types are not checked.
        return hazelcast.getMap(cacheName);
    }

    @Override
    public int countEntries(String cacheName) throws SharedCacheException {
        try {
            return hazelcast.getMap(cacheName).size();
        } catch (RuntimeException ex) {
            throw new SharedCacheException(SharedCacheException.ErrorCode.ERROR, ex.getMessage(), ex);
        }
    }

    @Override
    public List<String> listKeys(String cacheName) throws SharedCacheException {
        try {
            List<String> keys = new ArrayList<String>();
            // Each key is added as its String.valueOf text to a new list, so later changes to the
            // map do not alter the returned list.
            for (Object key : hazelcast.getMap(cacheName).keySet()) {
                keys.add(String.valueOf(key));
            }
            return keys;
        } catch (RuntimeException ex) {
            throw new SharedCacheException(SharedCacheException.ErrorCode.ERROR, ex.getMessage(), ex);
        }
    }

    @Override
    public Map<String, String> getInfo() {
        // Insertion order is kept: name first, then members, then one "map.<name>" entry with its
        // size for each distributed map. Other kinds of distributed object are skipped.
        Map<String, String> info = new LinkedHashMap<String, String>();
        info.put("name", hazelcast.getName());
        List<String> members = new ArrayList<String>();
        for (Member member : hazelcast.getCluster().getMembers()) {
            members.add(String.valueOf(member.getAddress()));
        }
        info.put("members", String.valueOf(members));
        for (DistributedObject object : hazelcast.getDistributedObjects()) {
            if (object instanceof IMap) {
                info.put("map." + object.getName(), String.valueOf(((IMap<?, ?>) object).size()));
            }
        }
        return info;
    }
}
