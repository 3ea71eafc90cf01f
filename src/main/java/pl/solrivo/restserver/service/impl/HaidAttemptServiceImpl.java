/*
 * Specialises the attempt-counting base class for HA-ID attempts. It supplies a fixed map name,
 * and reads the lock period and the maximum attempt count from the injected HaidFilterConfig each
 * time the base class asks for them.
 */
package pl.solrivo.restserver.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.solrivo.restserver.rest.security.HaidFilterConfig;

/**
 * Tracks HA-ID attempts, with the lock period and attempt limit taken from HaidFilterConfig.
 */
@Service
public class HaidAttemptServiceImpl extends AttemptServiceImpl {

    @Autowired
    private HaidFilterConfig haidFilterConfig;

    @Override
    protected String getMapName() {
        return "haidAttempts";
    }

    @Override
    protected Long getLockPeriod() {
        return haidFilterConfig.getLockPeriod();
    }

    @Override
    protected Integer getMaxAttemptCount() {
        return haidFilterConfig.getMaxAttemptCount();
    }
}
