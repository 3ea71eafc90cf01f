/*
 * Builds batch IDs of the form "host:n". The host part is the local host name, cut at its first
 * dot, or "unknown" if the name cannot be resolved. The number n counts up from 1 through an
 * atomic counter, so concurrent callers get distinct numbers.
 */
package pl.solrivo.containerserver.connector;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Generates sequenced ID's of batches of messages.
 *
 */
@Component
public class BatchSequence {
	private static final Logger log = Logger.getLogger(BatchSequence.class);
	
	private String hostname;
	private AtomicLong sequence = new AtomicLong(1);

	public BatchSequence() {
		try {
			hostname = InetAddress.getLocalHost().getHostName();
			if (hostname == null) {
				hostname = "unknown";
			}
			if (hostname.contains(".")) {
				// Keeps only the part before the first dot, for example "node1.lan" becomes
				// "node1".
				hostname = hostname.split("\\.")[0];
			}
		} catch (UnknownHostException e) {
			log.error("Unknown hostname:" + e.getMessage());
			hostname = "unknown";
		}
	}
	
	/**
	 * @return	Sequenced ID of batch consisting of hostname and sequential number
	 */
	public String generateNextId() {
		// Returns the current number and then increments it, so the first ID ends in ":1".
		return hostname + ":" + sequence.getAndIncrement();
	}
	
}
