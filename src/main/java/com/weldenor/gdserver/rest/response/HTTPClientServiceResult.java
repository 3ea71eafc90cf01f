/*
 * Pairs a Result category with an optional HTTP status code and a body stored in a Bytes wrapper.
 * The body is read back raw through getBody or as text through getBodyAsText. dump includes that
 * text, while toString leaves the body out.
 */
package com.weldenor.gdserver.rest.response;

import com.weldenor.gdserver.rest.model.Bytes;

/**
 * The class HTTPClientServiceResult.  
 * This class holds result of the HTTP client service execution on the gateway
 *
 */
public class HTTPClientServiceResult {
    
    public enum Result {
        OK,
        NOACCESS,
        NOANSWER,
        ERROR;
    } 
    
    private Result result;
    
    private Integer statusCode;
    
    private Bytes body;
    
    /**
     * With no argument the result starts as OK, and statusCode and body stay null until they are
     * set.
     */
    public HTTPClientServiceResult() {
        setResult(Result.OK);
    }
    
    public HTTPClientServiceResult(Result result) {
        setResult(result);
    }  
        
    public void setResult(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public byte[] getBody() {
        return body == null ? null : body.getBytes();
    }

    public void setBody(byte[] body) {
        this.body = new Bytes(body);
    }    
    
    public String getBodyAsText() {
        byte[] bytes = getBody();
        // A missing body gives an empty string rather than null. Bytes are decoded with the
        // platform's default charset, so non-ASCII text may read differently between machines.
        return (bytes == null) ? "" : new String(bytes);
    }

    @Override
    public String toString() {
        return new StringBuilder("HTTPClientServiceResponse [result=").append(result)
                .append(", statusCode=").append(statusCode).append("]")                
                .toString();
    }
    
    public String dump() {
        return new StringBuilder("HTTPClientServiceResponse [result=").append(result)
                .append(", statusCode=").append(statusCode)
                .append(", body='").append(getBodyAsText()).append("']")                
                .toString();
    }

    
      
    
}
