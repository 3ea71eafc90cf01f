/*
 * Outcome of configuring a logger: success, error, or no answer.
 */
package com.weldenor.gdserver.rest.model;

public enum LoggerConfigurationStatus {
    SUCCESS,
    ERROR,
    FAILED_NOANSWER
}
