package com.weldenor.util;

import com.hazelcast.core.HazelcastInstance;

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
        return hazelcast.getMap(cacheName);
    }
}
