/*
 * Stand-in replacement for the unserved com.vg.util library, written from its callers
 * (LocalFilesController): one byte range of an HTTP Range header ("bytes=first-last",
 * "bytes=first-" or "bytes=-suffixLength") over content of a known length.
 */
package com.vg.util;

import java.io.IOException;
import java.io.InputStream;

public class ContentRange {

	private final long first;
	private final long last;
	private final long length;

	private ContentRange(long first, long last, long length) {
		this.first = first;
		this.last = last;
		this.length = length;
	}

	/** Parses the first range of the header; a header that cannot be read gives the whole content. */
	public static ContentRange parseRange(String rangeHeader, long length) {
		long first = 0;
		long last = length - 1;
		try {
			String spec = rangeHeader.trim();
			int eq = spec.indexOf('=');
			spec = spec.substring(eq + 1);
			int comma = spec.indexOf(',');
			if (comma >= 0) {
				spec = spec.substring(0, comma);
			}
			int dash = spec.indexOf('-');
			String from = spec.substring(0, dash).trim();
			String to = spec.substring(dash + 1).trim();
			if (from.isEmpty()) {
				first = Math.max(0, length - Long.parseLong(to));
			} else {
				first = Long.parseLong(from);
				if (!to.isEmpty()) {
					last = Math.min(Long.parseLong(to), length - 1);
				}
			}
			if (first > last) {
				first = 0;
				last = length - 1;
			}
		} catch (RuntimeException e) {
			first = 0;
			last = length - 1;
		}
		return new ContentRange(first, last, length);
	}

	/** The value of the Content-Range answer header, e.g. "bytes 0-99/1000". */
	public String toHeaderValue() {
		return "bytes " + first + "-" + last + "/" + length;
	}

	public long getContentLength() {
		return last - first + 1;
	}

	/** Positions the stream at the first byte of the range and reads no further than its last byte. */
	public InputStream limitedInputStream(final SeekableInputStream in) throws IOException {
		in.seek(first);
		return new InputStream() {
			private long left = getContentLength();

			@Override
			public int read() throws IOException {
				if (left <= 0) {
					return -1;
				}
				int b = in.read();
				if (b >= 0) {
					left--;
				}
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (left <= 0) {
					return -1;
				}
				int n = in.read(b, off, (int) Math.min(len, left));
				if (n > 0) {
					left -= n;
				}
				return n;
			}

			@Override
			public void close() throws IOException {
				in.close();
			}
		};
	}
}
