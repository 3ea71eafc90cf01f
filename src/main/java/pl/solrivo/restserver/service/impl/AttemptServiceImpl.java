/*
 * Counts attempts per key in a map taken from the shared cache and reports whether a key is
 * locked. Subclasses supply the map name, lock period and maximum attempt count, and each key's
 * AttemptHandler applies them. The map is fetched only in initialize, after injection, so locked,
 * record and reset all depend on initialize having run first.
 */
package pl.solrivo.restserver.service.impl;

import com.weldenor.util.SharedCache;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

import pl.solrivo.restserver.service.AttemptService;
import pl.solrivo.restserver.service.ParameterService;

public abstract class AttemptServiceImpl implements AttemptService {

	protected ParameterService parameterService;

	private SharedCache sharedCache;

	private Map<String, AttemptHandler> attempts;

	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Autowired
	@Required
	public void setSharedCache(SharedCache sharedCache) {
		this.sharedCache = sharedCache;
	}

	@PostConstruct
	public void initialize() {
		attempts = sharedCache.getMap(getMapName());
	}

	protected abstract String getMapName();

	@Override
	public boolean locked(String key) {
		AttemptHandler attempt = attempts.get(key);

		if (attempt != null && attempt.isLocked()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public synchronized void record(String key) {
		// Synchronized so that concurrent records for one key in this instance cannot each build a
		// fresh handler and lose a count. The handler is put back after update so the map holds
		// its new state.
		AttemptHandler attempt = attempts.get(key);

		if (attempt == null) {
			attempt = new AttemptHandler(getLockPeriod(), getMaxAttemptCount());
		}

		attempt.update();

		attempts.put(key, attempt);
	}

	protected abstract Long getLockPeriod();

	protected abstract Integer getMaxAttemptCount();

	@Override
	public void reset(String key) {
		attempts.remove(key);
	}

}
