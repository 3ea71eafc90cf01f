/*
 * Configures the inherited attempt tracking for invalid sessions by giving it its own map name and
 * reading the lock period and maximum attempt count from stored parameters.
 */
package pl.solrivo.restserver.service.impl;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

import pl.solrivo.restserver.service.ParameterService;

@Service
public class SessionAttemptServiceImpl extends AttemptServiceImpl {
	@Override
	protected String getMapName() {
		return "sessionAttempts";
	}

	@Override
	protected Long getLockPeriod() {
		// The parameter is read as minutes and returned in milliseconds; for example 5 minutes
		// becomes 5 * 60 * 1000 = 300000.
		return TimeUnit.MINUTES.toMillis(parameterService.getIntegerParameterValue(ParameterService.ParameterCode.INVALID_SESSION_LOCK_PERIOD, 5));
	}

	@Override
	protected Integer getMaxAttemptCount() {
		return parameterService.getIntegerParameterValue(ParameterService.ParameterCode.INVALID_SESSION_MAX_ATTEMPT_COUNT, 5);
	}
}
