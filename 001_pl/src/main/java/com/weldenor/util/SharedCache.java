package com.weldenor.util;

import java.util.concurrent.ConcurrentMap;

public interface SharedCache {
    public <K,V> ConcurrentMap<K,V> getMap(String cacheName);
}
