/*
 * Wraps a map from strings to booleans. The no-argument constructor leaves it null, and both the
 * constructor and the setter keep the given map itself without copying it.
 */
package com.weldenor.gdserver.rest.model;

import java.util.Map;

public class RegisteredBatch {

    private Map<String, Boolean> batch;

    public RegisteredBatch() {
    }

    public RegisteredBatch(Map<String, Boolean> batch) {
        this.batch = batch;
    }

    public Map<String, Boolean> getBatch() {
        return batch;
    }

    public void setBatch(Map<String, Boolean> batch) {
        this.batch = batch;
    }
}
