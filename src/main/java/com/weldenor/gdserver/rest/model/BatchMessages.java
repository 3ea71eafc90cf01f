/*
 * Pairs a batch id with its messages. The list is kept as given, not copied, and toString prints
 * each message through its own toString.
 */
package com.weldenor.gdserver.rest.model;

import java.util.List;

public class BatchMessages {

    private String batchId;

    private List<BatchMessage> messages;

    public BatchMessages(String batchId, List<BatchMessage> messages) {
        this.batchId = batchId;
        this.messages = messages;
    }

    @Override
    public String toString() {
        return new StringBuilder("BatchMessages [batchId=").append(batchId).append(", messages=").append(messages)
                .append("]").toString();
    }

}
