/*
 * Holds the settings for enabling the filter, the lock period and the maximum attempt count, read
 * from ParameterService with fallback defaults. init runs refresh once after injection, so the
 * getters hold loaded values before any scheduled run. refresh then reruns on the fixed delay
 * given by haidFilterConfig.sleep[ms], 30000 ms when unset, and overwrites all three fields each
 * time.
 */
package pl.solrivo.restserver.rest.security;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.solrivo.restserver.service.ParameterService;

@Service
public class HaidFilterConfig {

	private static Logger log = Logger.getLogger(HaidFilterConfig.class);
	
	@Autowired
	private ParameterService parameterService;
	
	private boolean enabled;
	private long lockPeriod;
	private int maxAttemptCount;
	
	@PostConstruct 
	public void init() { 
		refresh();
	}
	
	@Scheduled(fixedDelayString="${haidFilterConfig.sleep[ms]:30000}")
	public void refresh() {
		log.trace("HaidFilterConfig.refresh");
		enabled = parameterService.getBoolParameterValue(ParameterService.ParameterCode.HAID_FILTER_ENABLED, true);
		// The default is 15*60*1000 = 900000 ms, i.e. 15 minutes; the L suffix makes the product a
		// long.
		lockPeriod = parameterService.getLongParameterValue(ParameterService.ParameterCode.HAID_LOCK_PERIOD, 15*60*1000L);
		maxAttemptCount = parameterService.getIntegerParameterValue(ParameterService.ParameterCode.HAID_MAX_ATTEMPT_COUNT, 5);
		log.trace("HaidFilterConfig.refresh end:"+toString());
	}

	@Override
	public String toString() {
		return "HaidFilterConfig[enabled="+ enabled+",lockPeriod="+lockPeriod+",maxAttemptCount="+maxAttemptCount+"]";
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public long getLockPeriod() {
		return lockPeriod;
	}

	public int getMaxAttemptCount() {
		return maxAttemptCount;
	}
	
	
}
