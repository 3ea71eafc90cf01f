/*
 * Configures the inherited attempt-tracking logic for logins: attempts are kept under the map name
 * loginAttempts, and the lock period and the maximum count are read from parameters, falling back
 * to 15 * 60 * 1000 = 900000 and 5.
 */
package pl.solrivo.restserver.service.impl;

import org.springframework.stereotype.Service;

import pl.solrivo.restserver.service.ParameterService;

@Service
public class LoginAttemptServiceImpl extends AttemptServiceImpl {
	@Override
	protected String getMapName() {
		return "loginAttempts";
	}

	@Override
	protected Long getLockPeriod() {
			return parameterService.getLongParameterValue(ParameterService.ParameterCode.USER_AUTHENTICATION_LOCK_PERIOD, 15 * 60 * 1000L);
	}

	@Override
	protected Integer getMaxAttemptCount() {
			return parameterService.getIntegerParameterValue(ParameterService.ParameterCode.USER_AUTHENTICATION_MAX_ATTEMPT_COUNT, 5);
	}

}
