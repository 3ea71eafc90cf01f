/*
 * Stand-in replacement for the unserved com.vg.util library, written from its callers
 * (LocalFilesController): an input stream that can be positioned.
 */
package com.vg.util;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableInputStream extends InputStream {

	/** Moves the read position to the given byte offset from the start of the stream. */
	public abstract void seek(long position) throws IOException;
}
