package pl.solrivo.restserver.service.impl;

import java.io.Serializable;

/**
 * 
 * Handler for tracking attempts made within a lock period.
 * 
 * 
 */

public class AttemptHandler implements Serializable {

	private static final long serialVersionUID = -4976020373064114548L;

	private int maxAttempts;
	private long lockPeriod;
	private long lastAttemptTimestamp;
	private int attemptCount;

	/**
	 * Creates instance of AttemptHandler.
	 * 
	 * @param lockPeriod
	 *            time period after which the lock is released
	 * @param maxAttempts
	 *            number of attempts within the lock period that causes a lock
	 */
	public AttemptHandler(long lockPeriod, int maxAttempts) {
		super();
		this.lockPeriod = lockPeriod;
		this.maxAttempts = maxAttempts;
		lastAttemptTimestamp = 0;
		attemptCount = 0;
	}

	public void update() {
		long now = System.currentTimeMillis();
		if (lastAttemptTimestamp == 0)
			lastAttemptTimestamp = now;

		if ((now - lastAttemptTimestamp) > lockPeriod) {
			attemptCount = 1;
		} else {
			++attemptCount;
		}
		lastAttemptTimestamp = now;
	}

	public boolean isLocked() {
		if (attemptCount >= maxAttempts) {
			long now = System.currentTimeMillis();
			if ((now - lastAttemptTimestamp) <= lockPeriod)
				return true;
		}
		return false;
	}

	/**
	 * Gets a string representation of this object.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("AttemptHandler [lockPeriod=");
		sb.append(lockPeriod);
		sb.append(", maxAttempts=");
		sb.append(maxAttempts);
		sb.append(", lastAttemptTimestamp=");
		sb.append(lastAttemptTimestamp);
		sb.append(", attemptCount=");
		sb.append(attemptCount);
		sb.append("]");
		return sb.toString();
	}
}
