package pl.solrivo.containerserver.connector;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

/**
 * Generates sequenced ID's of messages within batch.
 *
 */
@Component
public class MessageSequence {
	private AtomicLong sequence = new AtomicLong(1);

	public long generateNextId() {
		return sequence.getAndIncrement();
	}

}
