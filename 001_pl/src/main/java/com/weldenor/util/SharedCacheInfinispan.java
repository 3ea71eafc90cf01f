package com.weldenor.util;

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
        return infinispanCacheManager.getCache(cacheName);
    }
}
