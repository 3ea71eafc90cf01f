/*
 * Sends SMS text messages by building a GET request to a configured HTTP endpoint and mapping the
 * reply body to a status. Callers use send to queue a message or sendSynchronously to send it at
 * once and get the outcome. A single Sender worker, started on the TaskExecutor after injection,
 * takes queued messages one at a time, sends each through the same doSend path, and puts a failed
 * message back into the queue for a later try. The endpoint, credentials and the
 * insecure-connection flag are read from ParameterService on every send, so changes take effect
 * without a restart.
 */
package pl.solrivo.restserver.service.notification.impl;

import static pl.solrivo.restserver.util.Utils.isBlank;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.HttpClientFactory;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.notification.SmsGate;
import pl.solrivo.restserver.util.Utils;

@Service
public class SmsxchangeGateImpl implements SmsGate {
    /**
     * Validates its fields when they are set, so a Message that exists always has a stripped phone
     * number and text of at most 160 characters; ordering by urgency makes the priority queue hand
     * out urgent messages first.
     */
    public static class Message implements Comparable<Message>{
	private static int MAX_MESSAGE_TEXT_LENGTH = 160;
	
	private String to;
	private String text;
	private boolean urgent = true;
	/**
	 * Counts failed send attempts; only Sender reads and increments it to decide whether to queue
	 * the message again.
	 */
	int failures;
	
	public Message(String phoneNumber, String text){
	    setTo(phoneNumber);
	    setText(text);
	}
	public String getTo() {
	    return to;
	}
	/**
	 * Strips spaces, "+", "-" and parentheses before checking, so "+48 (12) 345-67" becomes
	 * "481234567"; the check is left to Utils.isDigits, and a null argument fails on replace with
	 * a NullPointerException.
	 */
	public void setTo(String to) {
	    String temp=to.replace(" ", "").replace("+", "").replace("-", "").replace("(","").replace(")","");
	    if(!Utils.isDigits(temp))
		throw new IllegalArgumentException("wrong phone number!");
	    this.to = temp;
	}
	public String getText() {
	    return text;
	}
	/**
	 * The limit is on Java string length, so it counts UTF-16 characters, not encoded bytes or SMS
	 * segments; a null text fails here with a NullPointerException.
	 */
	public void setText(String text) {
	    if(text.length() > MAX_MESSAGE_TEXT_LENGTH)
		throw new IllegalArgumentException("message more than " + MAX_MESSAGE_TEXT_LENGTH);
	    this.text = text;
	}
	public boolean isUrgent() {
	    return urgent;
	}
	public void setUrgent(boolean urgent) {
	    this.urgent = urgent;
	}
	/**
	 * Reverses Boolean ordering so that urgent sorts first: for an urgent message compared with a
	 * non-urgent one, TRUE.compareTo(false) is 1 and the negation gives -1. Messages of equal
	 * urgency have no guaranteed order in the queue.
	 */
	@Override
	public int compareTo(Message o) {
	    return -Boolean.valueOf(this.urgent).compareTo(o.urgent);
	}
	@Override
	public String toString() {
	    return MessageFormat.format("to {0}, text {1}", to, text);
	}
    }
    
    private enum Status{
	MESSAGE_SENT,
	WRONG_USER,
	WRONG_PASSWORD,
	WRONG_DOMAIN_NAME,
	MESSAGE_NOT_SEND,
	NO_PHONE_NUMBER,
	NO_MESSAGE,
	NO_SMS_CREDITS
    }
    
    private static final Logger log = Logger.getLogger(SmsxchangeGateImpl.class);
    
    /**
     * Keys must match the trimmed reply body exactly; a reply of "08", or anything not listed,
     * finds no entry and is treated as an unknown status.
     */
    private static final Map<String, Status> STATUS_CODES = new HashMap<String, Status>(){
	private static final long serialVersionUID = 1L;
	{
	    put("01", Status.MESSAGE_SENT);
	    put("02", Status.WRONG_USER);
	    put("03", Status.WRONG_PASSWORD);
	    put("04", Status.WRONG_DOMAIN_NAME);
	    put("05", Status.MESSAGE_NOT_SEND);
	    put("06", Status.NO_PHONE_NUMBER);
	    put("07", Status.NO_MESSAGE);
	    put("09", Status.NO_SMS_CREDITS);
	}
    };
    
    // "%" comes first so the escapes added for the other characters are not escaped again
    private static final Map<String, String> MSG_RESTRICTED_CHARS=new LinkedHashMap<String, String>(){
	private static final long serialVersionUID = 1L;
	{
	    put("%", "%25");
	    put("&", "%26");
	    put("+", "%2B");
	    put("#", "%23");
	    put(" ", "%20");
	    put("=", "%3D");
	}
    };
    
    private ParameterService parameterService;
    private HttpClientFactory httpClientFactory;
    private TaskExecutor taskExecutor;
    /**
     * Unbounded and thread-safe; send adds to it from any thread while the Sender thread blocks on
     * take.
     */
    private BlockingQueue<Message> queue = new PriorityBlockingQueue<Message>();
    private boolean discardMessages;
    private Sender sender;
    
    @Autowired
    @Required
    public void setParameterService(ParameterService parameterService) {
        this.parameterService = parameterService;
    }
    
    @Autowired
    @Required
    public void setHttpClientFactory(HttpClientFactory httpClientFactory) {
	    this.httpClientFactory = httpClientFactory;
    }

    @Autowired
    @Required
    public void setTaskExecutor(TaskExecutor taskExecutor) {
	    this.taskExecutor = taskExecutor;
    }

    /**
     * Runs once after the setters have been called, so taskExecutor is already set; the Sender
     * runs for as long as the executor keeps its thread.
     */
    @PostConstruct
    public void setUp() {
	    sender = new Sender();
	    taskExecutor.execute(sender);
    }

    /**
     * Only clears the flag; Sender checks it once per loop, so a worker blocked in queue.take
     * stops only after one more message arrives and is handled, or when its thread is interrupted.
     */
    @PreDestroy
    public void tearDown(){
	    sender.execute = false;
    }
    
    
    /**
     * Returns at once without a result; an invalid number or text still throws here, from the
     * Message constructor, before anything is queued.
     */
    @Override
    public void send(String phoneNumber, String text) {
	queue.add(new Message(phoneNumber, text));
    }
    
    @Override
    public boolean sendSynchronously(String phoneNumber, String text){
	return doSend(new Message(phoneNumber, text));
    }
    
    /**
     * Returns true only when the reply maps to MESSAGE_SENT. Blank parameters, I/O errors and
     * other exceptions are logged and turned into false, so the caller never sees them.
     */
    private boolean doSend(Message message) {
	if(discardMessages){
	    log.info("Discarding message " + message);
	    return true;
	}
	
	log.debug("Sending SMS: " + message);
	try{
	    HttpGet httpGet = new HttpGet(getUrl(message));
	    HttpClient httpClient = httpClientFactory.getHttpClient(getAllowInsecure());
	    HttpResponse response = httpClient.execute(httpGet);
	    Status status = getStatus(response, message);
	    if(status != null && status == Status.MESSAGE_SENT)
		return true;
	    log.warn("SMS messgage " + message + " not sent: status=" + status);
	    return false;
	}catch(Exception e){
	    log.error("Failed to send message " + message, e);
	    return false;
	}
    }
    
    /**
     * Returns null for a missing response, any HTTP code other than 200, or an unrecognised body;
     * the body is read only after the 200 check.
     */
    private Status getStatus(HttpResponse response, Message message) throws ParseException, IOException {
	if(response == null){
	    log.warn("Failed to send sms message " + message + ": null response");
	    return null;
	}
	
	int code = response.getStatusLine().getStatusCode();
	if(code != HttpStatus.SC_OK){
	    log.warn("Failed to send sms message " + message + ". Status code " + code);
	    return null;
	}
	
	String body = EntityUtils.toString(response.getEntity());
	log.trace("Got " + body + " in response to send " + message);
	// Trimming lets a body such as "01" followed by a line break still match its key.
	Status status = STATUS_CODES.get(body.trim());
	if(status == null){
	    log.warn("Unknown status code: " + body);
	    return null;
	}
	return status;
    }
    
    /**
     * The result has the form endpoint?userid=..&password=..&phone=..&sms=..; the endpoint is used
     * as given, so it must not already contain a query string.
     */
    private String getUrl(Message message){
	StringBuilder url = new StringBuilder();
	url.append(getEndpoint());
	url.append("?userid=").append(encode(getUserId()));
	url.append("&password=").append(encode(getPassword()));
	// Not passed through encode, since setTo has already cut the number down to what
	// Utils.isDigits accepts.
	url.append("&phone=").append(message.getTo());
	url.append("&sms=").append(encode(message.getText()));
	return url.toString();
    }
    
    private String getUserId() {
	String userId = parameterService.getString(ParameterCode.SMSXCHANGE_USERID);
	if(isBlank(userId))
	    throw new IllegalArgumentException("Blank userId");
	return userId;
    }
    
    private String getPassword() {
	String password = parameterService.getString(ParameterCode.SMSXCHANGE_PASSWORD);
	if(isBlank(password))
	    throw new IllegalArgumentException("Blank password");
	return password;
    }
    
    /**
     * URLEncoder produces form encoding, where a space becomes "+"; a literal "+" is already "%2B"
     * at that point, so the replace touches only spaces. For "e f=g" the steps give "e+f%3Dg" and
     * then "e%20f%3Dg".
     */
    private static String encode(String text){
	try{
	    return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
	}catch(UnsupportedEncodingException e){
	    throw new IllegalStateException(e);
	}
    }

    /**
     * Prints the encoded form of a sample text containing every character that needs escaping.
     */
    public static void main(String[] args) {
	String text="a&b+c%d#e f=g";
	System.out.println(">>>>> "+encode(text));
    }
    
    private String getEndpoint() {
	String endpoint = parameterService.getString(ParameterCode.SMSXCHANGE_ENDPOINT);
	if(isBlank(endpoint))
	    throw new IllegalArgumentException("Blank endpoint");
	return endpoint;
    }
    
    /**
     * The stored flag is read with false as the second argument and passed to the factory to
     * choose the HTTP client.
     */
    private boolean getAllowInsecure(){
 	return parameterService.getBoolParameterValue(ParameterCode.SMSXCHANGE_ALLOW_INSECURE, false);
     }

    /**
     * Sends queued messages one at a time on a thread supplied by the TaskExecutor.
     */
    private class Sender implements Runnable{
	/**
	 * Pause in milliseconds after each message, whether or not it was sent.
	 */
	private long sleep = 500L;
	private volatile boolean execute = false;
	
	@Override
	public void run() {
	    execute = true;
	    while(execute){
		try{
		    Message message = queue.take();
		    boolean sent = doSend(message);
		    if(!sent){
			// a failed message is queued again at most twice
			if(message.failures++ < 2){
			    // With failures starting at 0, a message is queued again when the count was 0 or
			    // 1, so it is tried three times in all before being rejected.
			    queue.add(message);
			    log.warn("Will try to send message " + message + " later");
			}else{
			    log.warn("Message " + message + " rejected");
			}
		    }
		    // An InterruptedException from take or sleep ends the worker, while any other
		    // Throwable is logged and the loop goes on.
		    Thread.sleep(sleep);
		}catch(InterruptedException e){
		    return;
		}catch(Throwable e){
		    log.error("Error in SMS sender", e);
		}
	    }
	}
    }
}
