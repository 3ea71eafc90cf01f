/*
 * Queues messages and, on its own thread, posts them in batches as JSON to the server's
 * "rest/batch" path, resending the entries the server reports as failed. add stamps each message
 * with an ID and enqueues it. run repeatedly calls processBatch, which drains up to batchSize
 * queued messages, sends them and builds the next batch from the failures plus fresh messages,
 * then sleeps. Consecutive failed sends are counted in errorCount, which marks the worker invalid
 * at maxRetries and lengthens the pause at numberOfFailsExtendingSleep. While the worker is
 * invalid, a batch whose send fails is dropped. The bean is prototype-scoped, so each worker
 * instance has its own queue and counters.
 */
package pl.solrivo.containerserver.connector;

import com.google.gson.Gson;
import com.weldenor.gdserver.rest.model.BatchMessage;
import com.weldenor.gdserver.rest.model.BatchMessages;
import com.weldenor.gdserver.rest.response.BatchMessageResponse;
import com.weldenor.gdserver.rest.response.BatchResponse;
import com.weldenor.gdserver.rest.response.Response;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import javax.annotation.PostConstruct;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Worker thread. Sends batches of messages to server.
 *
 */
@Component
@Scope("prototype")
class BatchWorker implements Runnable {

	private static Logger	log					= Logger.getLogger(BatchWorker.class);
	
    /**
     * Unbounded queue shared between callers of add and the worker thread; LinkedBlockingDeque
     * allows concurrent add and drainTo.
     */
    private LinkedBlockingDeque<BatchMessage> messages = new LinkedBlockingDeque<BatchMessage>();
    private String serverUrl;
    private int batchSize;
    private Connector connector;
    private BatchSequence batchSequence;
    private MessageSequence messageSequence;
    private int maxRetries;
    /**
     * Number of unsuccessful sends in a row; any successful response resets it to 0.
     */
    private int errorCount = 0;
    /**
     * Set once errorCount reaches maxRetries and cleared when it drops below; while set, failed
     * batches are dropped instead of kept for another attempt.
     */
    private boolean invalid = false;
    private int numberOfFailsExtendingSleep;
    /**
     * Current pause between loop passes, switched by processBatch between sleepTimeDefault and
     * sleepTimeAfterFails.
     */
    private long workerSleepTime;
    private long sleepTimeDefault;
    private long sleepTimeAfterFails;

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Value("${CommServerConnector.worker.batchSize:100}")
    public void setBatchSize(int batchSize) {
    	this.batchSize = batchSize;
    }

    @Value("${CommServerConnector.worker.maxRetries:10}")
    public void setMaxRetries(int maxRetries) {
    	this.maxRetries = maxRetries;
    }

    @Value("${CommServerConnector.worker.sleepTimeDefault:1000}")
    public void setSleepTimeDefault(long sleepTimeDefault) {
        this.sleepTimeDefault = sleepTimeDefault;
    }

    @Value("${CommServerConnector.worker.sleepTimeAfterFails:5000}")
    public void setSleepTimeAfterFails(long sleepTimeAfterFails) {
        this.sleepTimeAfterFails = sleepTimeAfterFails;
    }

    @Value("${CommServerConnector.worker.numberOfFailsExtendingSleep:5}")
    public void setNumberOfFailsExtendingSleep(int numberOfFailsExtendingSleep) {
        this.numberOfFailsExtendingSleep = numberOfFailsExtendingSleep;
    }

    @Autowired
    @Required
    public void setConnector(Connector connector) {
    	this.connector = connector;
    }

    @Autowired
    @Required
    public void setBatchSequence(BatchSequence batchSequence) {
    	this.batchSequence = batchSequence;
    }

    @Autowired
    @Required
    public void setMessageSequence(MessageSequence messageSequence) {
    	this.messageSequence = messageSequence;
    }

	/**
	 * Add message to be sent.
	 */
    public void add(BatchMessage message) {
        // The ID comes from the injected MessageSequence singleton, so numbering continues across
        // every worker that shares it rather than restarting per worker.
        message.setMessageId(messageSequence.generateNextId());
        messages.add(message);
    }
    
    public int getMessagesCount() {
    	return messages.size();
    }

    @PostConstruct
    public void init() {
    	// Starts in normal mode; @PostConstruct runs after the @Value setters, so sleepTimeDefault
    	// is already set here.
    	workerSleepTime = sleepTimeDefault;
    }
    
	/**
	 * Send batches of messages to server
	 */
    @Override
	public void run() {
        // The batch carries over between passes and holds the failed messages to resend together
        // with fresh ones.
        LinkedList<BatchMessage> batch = new LinkedList<BatchMessage>();
        // The loop ends only on interruption, including an interrupt caught and re-set in sleep.
        while (!Thread.currentThread().isInterrupted()) {
			batch = processBatch(batch);
			sleep(); // no need to overload server
		}
	}

	/**
	 * Relies on the response listing one result per sent message in the same order, so entry i
	 * refers to batch.get(i). With batchSize 100 and messages 3 and 7 failing, the next batch
	 * holds those two followed by up to 98 queued messages.
	 */
	private LinkedList<BatchMessage> fillUpBatch(LinkedList<BatchMessage> batch, BatchResponse batchResponse) {
		LinkedList<BatchMessage> resultList = new LinkedList<>();
	    List<BatchMessageResponse> msgResponses = batchResponse.getMsgResponses();
        for (int i = 0; i < msgResponses.size(); i++) {
        	if (msgResponses.get(i).getStatus() == Response.Status.FAILURE) {
        		resultList.add(batch.get(i));
        	}
        }
        // fill up empty places with queued messages
        if (resultList.size() < batchSize) {
        	messages.drainTo(resultList, batchSize - resultList.size());
        }
        return resultList;
	}

	private LinkedList<BatchMessage> processBatch(LinkedList<BatchMessage> batch) {
		// Only an empty batch pulls from the queue here; a non-empty one came from fillUpBatch or
		// a failed send and is resent as it is.
		if (batch.isEmpty()) {
            if (messages.isEmpty()) {
            	// Nothing to send, so no request is made and errorCount and the sleep mode stay
            	// unchanged.
            	return batch;
            }
    		messages.drainTo(batch, batchSize);
		}
		BatchResponse batchResponse = send(batch);
		// Both a null response, as send returns on an encoding error, and a non-SUCCESS status
		// count as failures; on failure the same batch is kept for the next pass.
		boolean validResponse = batchResponse != null && batchResponse.getStatus() == Response.Status.SUCCESS;
        if (validResponse) {
        	batch = fillUpBatch(batch, batchResponse);
        	errorCount = 0;
        } else {
        	errorCount++;
        }

        // With maxRetries 10, the tenth failure in a row sets invalid, and a single success clears
        // it because it resets errorCount to 0.
        if (!invalid && errorCount >= maxRetries) {
        	invalid = true;
        	log.warn("BatchWorker:" + serverUrl + " was set as invalid");
        } else if (invalid && errorCount < maxRetries) {
        	invalid = false;
        	log.info("BatchWorker:" + serverUrl + " was set as valid");
        }
        
        // Checking the current value makes each switch happen and log once. With the default
        // settings, the fifth failure in a row raises the pause from 1000 to 5000 ms, and the next
        // success lowers it again.
        if (workerSleepTime == sleepTimeDefault && errorCount >= numberOfFailsExtendingSleep ) {
			workerSleepTime = sleepTimeAfterFails;
			log.debug("workerSleepTime("+ serverUrl +") was extended: " + sleepTimeDefault + "=>" + sleepTimeAfterFails);
		} else if (workerSleepTime == sleepTimeAfterFails && errorCount < numberOfFailsExtendingSleep) {
			workerSleepTime = sleepTimeDefault;
			log.debug("workerSleepTime("+ serverUrl +") was set to default: " + sleepTimeAfterFails + "=>" + sleepTimeDefault);
		}

        // Counters are updated first, so the very failure that makes the worker invalid also drops
        // its batch; the next pass starts fresh from the queue.
        if (invalid && !validResponse) {
	        log.warn("Dropping batch:" + batch);
        	batch = new LinkedList<>(); // since server is invalid - drop batch
        }
		return batch;
	}

	private BatchResponse send(List<BatchMessage> batch) {
		log.trace("start send(batch.size=" + batch.size() + ")");
		BatchResponse response = null;
		try {
			// Returns null when the entity cannot be encoded, otherwise whatever post returns.
			response = post(getUrl(), getEntity(batch));
		} catch (UnsupportedEncodingException e) {
			log.warn("UnsupportedEncodingException:" + batch + ":" + e.getMessage());
		}
		return response;
	}

	private BatchResponse post(String url, HttpEntity entity) {
		return (BatchResponse)connector.postInternal(url, null, entity, BatchResponse.class);
	}

    private String getUrl() {
        StringBuilder builder = new StringBuilder();
        builder.append(serverUrl);
        // Adds a slash only when it is missing, so a server URL with or without a trailing slash
        // yields exactly one slash before "rest/batch".
        if (!serverUrl.endsWith("/")) {
            builder.append("/");
        }
        builder.append("rest/batch");
        return builder.toString();
    }
	
	private HttpEntity getEntity(List<BatchMessage> batch) throws UnsupportedEncodingException {
		Gson gson = new Gson();
		// Every send, including a resend of the same messages, gets a new batch ID, while message
		// IDs stay the ones assigned in add.
		BatchMessages ms = new BatchMessages(batchSequence.generateNextId(), batch);
		log.trace("Sending batchMessages:" + ms.toString());
    	// StringEntity throws UnsupportedEncodingException if the charset name is not supported,
    	// which send turns into a null response.
    	return new StringEntity(gson.toJson(ms), "application/json", "UTF8");
	}

    private void sleep() {
        try {
            // The pause also follows a pass that found the queue empty, so an idle worker polls
            // the queue at workerSleepTime intervals.
            Thread.sleep(workerSleepTime);
        } catch (InterruptedException e) {
            // print it and restore the interrupt flag so the worker loop ends
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

}
