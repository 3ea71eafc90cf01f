/*
 * Stand-in replacement for the unserved com.vg.util library, written from its callers
 * (LocalFilesController): passes the first firstBurst bytes at full speed, then holds the
 * reading to about bytesPerSecond.
 */
package com.vg.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LimitedBandwidthInputStream extends FilterInputStream {

	private final long bytesPerSecond;
	private final long firstBurst;
	private long bytesRead;
	private long throttleStart = -1;

	public LimitedBandwidthInputStream(InputStream in, long bytesPerSecond, long firstBurst) {
		super(in);
		this.bytesPerSecond = bytesPerSecond;
		this.firstBurst = firstBurst;
	}

	@Override
	public int read() throws IOException {
		throttle();
		int b = super.read();
		if (b >= 0) {
			bytesRead++;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		throttle();
		int n = super.read(b, off, len);
		if (n > 0) {
			bytesRead += n;
		}
		return n;
	}

	private void throttle() throws IOException {
		if (bytesRead < firstBurst || bytesPerSecond <= 0) {
			return;
		}
		long now = System.currentTimeMillis();
		if (throttleStart < 0) {
			throttleStart = now;
			return;
		}
		long due = throttleStart + (bytesRead - firstBurst) * 1000 / bytesPerSecond;
		if (due > now) {
			try {
				Thread.sleep(due - now);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while limiting bandwidth", e);
			}
		}
	}
}
