package pl.solrivo.restserver.service.notification.impl;

import com.notnoop.apns.ApnsService;

import java.text.MessageFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.service.notification.PushNotificationException;
import pl.solrivo.restserver.service.notification.PushNotificationGate;
import pl.solrivo.restserver.util.Utils;

/**
 * <p>
 * Implementation of {@linkplain PushNotificationGate} based on
 * the <em>com.notnoop.apns</em> library.
 * </p>
 * <p>
 * Messages are queued and delivered asynchronously by a sender task
 * run on the configured task executor.
 * </p>
 * 
 */
@Component
public class ApnsNotificationGateImpl implements PushNotificationGate {
    // VARIABLES ////////////////////////////////////////////////////////////////
    private static Logger log = Logger.getLogger(ApnsNotificationGateImpl.class);

    /** Factory for getting APNS service instance */
    private ApnsServiceFactory apnsServiceFactory;

    /** Task executor */
    private TaskExecutor taskExecutor;

    /** Messages queue */
    private BlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();

    /** Indicates that no message should be delivered to APNS */
    private boolean discardMessages;
    
    /** Sender task */
    private Sender sender;

    /** APNS Service instance */
    private com.notnoop.apns.ApnsService apnsService;

    // CONSTRUCTORS / INITIALIZERS //////////////////////////////////////////////
    /**
     * Constructor.
     */
    public ApnsNotificationGateImpl() {
    }

    /**
     * Sets Spring managed {@linkplain ApnsServiceFactory} instance.
     *
     * @param apnsServiceFactory APNS service factory instance
     */
    @Autowired
    @Required
    public void setApnsServiceFactory(ApnsServiceFactory apnsServiceFactory) {
        this.apnsServiceFactory = apnsServiceFactory;
    }

    /**
     * Spring managed task executor object
     * @param taskExecutor  task executor
     */
    @Autowired
    @Required
    public void setTaskExecutor(TaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    /**
     * Initializes this instance variable.
     */
    @PostConstruct
    public void setUp() {
        apnsService = apnsServiceFactory.getInstance();
        apnsService.start();
        sender = new Sender();
        taskExecutor.execute(sender);
    }

    /**
     * Tears down this instance, releasing all the resources, stopping APNS service.
     */
    @PreDestroy
    public void tearDown() {
        sender.execute = false;
        if (apnsService != null) {
            apnsService.stop();
        }
    }


    // INTERFACE IMPLEMENTATION /////////////////////////////////////////////////
    /**
     * Queues the message for asynchronous delivery to APNS.
     */
    @Override
    public boolean sendMessage(String token, String payload) {
        log.trace("start sendMessage(token=" + token + ", payload=" + payload + ")");

        if (Utils.isBlank(token)) {
            throw new PushNotificationException(PushNotificationException.ErrorCode.NO_TOKEN);
        }
        if (Utils.isBlank(payload)) {
            throw new PushNotificationException(PushNotificationException.ErrorCode.NO_PAYLOAD);
        }

        this.queue.add(new Message(token, payload));
        return true;
    }

    // INTERNAL METHODS /////////////////////////////////////////////////////////
    private boolean doSend(Message message) {
        if (discardMessages) {
            log.info("Discarding message " + message);
            return true;
        }

        log.info("Sending APNS notification: " + message);
        try {
            apnsService.push(message.getToken(), message.getPayload());
        } catch (Exception e) {
            log.error("Failed to send message " + message, e);
            return false;
        }

        return true;
    }

    private class Sender implements Runnable {

        private long sleep = 500L;
        private volatile boolean execute = false;

        @Override
        public void run() {
            execute = true;
            while (execute) {
                try {
                    Message message = queue.take();

                    boolean sent = doSend(message);
                    if (!sent) {
                        // retry a failed message up to two more times
                        if (message.failures++ < 2) {
                            queue.add(message);
                            log.warn("Will try to send message " + message + " later");
                        } else {
                            log.warn("Message " + message + " rejected");
                        }
                    }

                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    break;
                } catch (Throwable t) {
                    log.error("Error in APNS sender", t);
                }
            }
        }
    }

    public static class Message {

        private String token;
        private String payload;
        int failures;

        public Message(String token, String payload) {
            this.token = token;
            this.payload = payload;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getPayload() {
            return payload;
        }

        public void setPayload(String payload) {
            this.payload = payload;
        }

        @Override
        public String toString() {
            return MessageFormat.format("token {0}, payload {1}", token, payload);
        }
    }
}
