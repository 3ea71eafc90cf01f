/*
 * Spring-managed Shiro CacheManager backed by an injected SharedCache: each getCache call fetches
 * the concurrent map stored under the requested name and wraps it in a Shiro MapCache, so Shiro
 * reads and writes go to that map.
 */
package pl.solrivo.restserver.util;

import com.weldenor.util.SharedCache;

import java.util.concurrent.ConcurrentMap;

import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheException;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.cache.MapCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

@Service
public class ShiroSharedCacheManager implements CacheManager {

	private SharedCache sharedCache;

	@SuppressWarnings("unchecked")
	public <K, V> Cache<K, V> getCache(final String name)
			throws CacheException {
		//pobiera ze wspólnego cache mape o nazwie name
		ConcurrentMap<K, V> map = ensureSharedCache().getMap(name);
		//nastêpnie opakowuje j¹ w cache shiro i zwraca
		return (Cache<K, V>) new MapCache<K, V>(name, map);
	}

	/**
	 * Protected so subclasses can supply the cache differently; here it returns the injected
	 * field, which is null until setSharedCache has been called.
	 */
	protected SharedCache ensureSharedCache() {
		return this.sharedCache;
	}

	public SharedCache getSharedCache() {
		return this.sharedCache;
	}

	@Autowired
	@Required
	public void setSharedCache(SharedCache sharedCache) {
		this.sharedCache = sharedCache;
	}
}
