/*
 * Stand-in replacement for the unserved com.vg.util library, written from its callers
 * (LocalFilesController): a buffered, seekable stream over a file.
 */
package com.vg.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RandomAccessFileBufferedInputStream extends SeekableInputStream {

	private final RandomAccessFile file;
	private final byte[] buffer = new byte[64 * 1024];
	private int count;
	private int pos;

	public RandomAccessFileBufferedInputStream(File file) throws IOException {
		this.file = new RandomAccessFile(file, "r");
	}

	@Override
	public void seek(long position) throws IOException {
		file.seek(position);
		count = 0;
		pos = 0;
	}

	@Override
	public int read() throws IOException {
		if (pos >= count && !fill()) {
			return -1;
		}
		return buffer[pos++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (pos >= count && !fill()) {
			return -1;
		}
		int n = Math.min(len, count - pos);
		System.arraycopy(buffer, pos, b, off, n);
		pos += n;
		return n;
	}

	@Override
	public int available() throws IOException {
		return (count - pos) + (int) Math.min(Integer.MAX_VALUE, file.length() - file.getFilePointer());
	}

	@Override
	public void close() throws IOException {
		file.close();
	}

	private boolean fill() throws IOException {
		count = Math.max(file.read(buffer), 0);
		pos = 0;
		return count > 0;
	}
}
