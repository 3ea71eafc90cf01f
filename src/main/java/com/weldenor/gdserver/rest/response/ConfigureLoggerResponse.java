/*
 * Builds the reply to a logger-configuration request. An ErrorCode marks it FAILURE, a
 * LoggerConfigurationStatus marks it SUCCESS and is carried along, a Status is passed through, and
 * a server URL is handed to the parent Response constructor. Null fields are dropped from the JSON
 * output, so a failure shows only its errorCode.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.gdserver.rest.model.LoggerConfigurationStatus;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@XmlRootElement
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ConfigureLoggerResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID,
        NO_LOGGER_CONFIGURATION,
        ERROR
    }
    
    private ErrorCode errorCode;
    
    private LoggerConfigurationStatus configurationResult;
    
    public ConfigureLoggerResponse(ErrorCode errorCode) {
        super(Status.FAILURE);
        this.errorCode = errorCode;
    }

    public ConfigureLoggerResponse(Status status) {
        super(status);
    }

    /**
     * This constructor sets no status itself; any status that goes with a URL comes from the
     * parent constructor.
     */
    public ConfigureLoggerResponse(String serverUrl) {
        super(serverUrl);
    }

    public ConfigureLoggerResponse(LoggerConfigurationStatus configurationResult) {
        super(Status.SUCCESS);
        this.configurationResult = configurationResult;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public LoggerConfigurationStatus getConfigurationResult() {
        return configurationResult;
    }

    public void setConfigurationResult(LoggerConfigurationStatus configurationResult) {
        this.configurationResult = configurationResult;
    }
    
    
    
}
