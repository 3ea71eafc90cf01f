package com.weldenor.gdserver.rest.response;

/**
 * The class CommandResult.
 * This class holds output and exit status of the command executed on the gateway
 *
 */
public class CommandResult {

    private String output;

    private int statusCode;

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return new StringBuilder("CommandResult [statusCode=").append(statusCode).append("]").toString();
    }

}
