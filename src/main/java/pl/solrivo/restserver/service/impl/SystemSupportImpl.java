/*
 * Wraps file system, process, clock and UUID calls behind the SystemSupport interface so that
 * callers use the interface instead of calling the JDK directly. The file helpers report problems
 * as a false or null return plus a log entry and never let an IOException escape.
 */
package pl.solrivo.restserver.service.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

import pl.solrivo.restserver.service.SystemSupport;

@Service
public class SystemSupportImpl implements SystemSupport {
	private static Logger log = Logger.getLogger(SystemSupportImpl.class);
	
	@Override
	public ProcessBuilder getProcessBuilder(List<String> command) {
		return new ProcessBuilder(command);
	}

	@Override
	public File getFile(String filename) {
		return new File(filename);
	}
	
	/**
	 * Returns false both when the file is missing and when File.delete fails, so callers cannot
	 * tell these cases apart.
	 */
	@Override
	public boolean deleteFile(String filename) {
		File file = new File(filename);
		
		if (file.exists()) {
			log.debug("deleting file: " + filename);
			return file.delete();
		}
		log.debug("tried to delete file: " + filename + ", but file doesn't exit");
		
		return false;
	}

	@Override
	public Date getCurrentDate() {
		return new Date();
	}
	
	@Override
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	@Override
	public boolean saveFile(String filename, byte[] file) {
		log.debug("start saveFile(filename=" + filename + " ,file=" + file + ")");
		
		// A null or empty name, or a null array, is rejected before any stream is opened.
		if(filename == null || filename.isEmpty()){
			log.warn("Atempt to save file with empty name.");
			return false;
		}
		if(file == null){
			log.warn("Attempt to save null file.");
			return false;
		}
		try {
			log.info("Saving file with name '" + filename + "' with size '" + file.length + "'.");
			// FileOutputStream creates the file or truncates an existing one, so the bytes always
			// replace the old content.
			OutputStream os = new FileOutputStream(filename);
			try {
				os.write(file);
			} finally {
				os.close();
			}
			return true;
		} catch (IOException e) {
			// Any IOException, including a missing parent directory, ends with false; the stack
			// trace is printed only when debug logging is on.
			log.warn("Failed to save file with name '" + filename + "' and size '" + file.length + "': " + e.getMessage() + ".");
			if(log.isDebugEnabled()){
				e.printStackTrace();
			}
			return false;
		}
	}

	@Override
	public byte[] readFile(String filename) {
		if(filename == null || filename.isEmpty()){
			log.warn("Filename is empty");
			return null;
		}
		
		File file = new File(filename);
		
		// A missing path, a directory or an unreadable file gives null without attempting to open
		// it.
		if(!isFileReadable(file)){
			log.warn("Can not read file '" + file.getPath() + "'.");
			return null;
		}

		FileInputStream inputStream;
		try {
			inputStream = new FileInputStream(file);
			try {
				// The buffer is sized from file.length(), and reads repeat until it is full.
				long length = file.length();
				if (length > Integer.MAX_VALUE) {
					throw new IOException("File is too large to read into memory");
				}
				byte[] buffer = new byte[(int)length];
				int offset = 0;
				while (offset < buffer.length) {
					int count = inputStream.read(buffer, offset, buffer.length - offset);
					if (count < 0) {
						throw new IOException("Unexpected end of file");
					}
					offset += count;
				}
				
				return buffer;
			} finally {
				inputStream.close();
			}
		} catch (IOException e) {
			log.error("Failed to read file '" + file.getPath() + "': " + e.getMessage());		
			if(log.isDebugEnabled()){
				e.printStackTrace();
			}
		}
		
		return null;
	}

	/**
	 * True only for an existing regular file that the process can read; null counts as unreadable.
	 */
	private boolean isFileReadable(File file){
		if(file == null){
			return false;
		}
		return (file.exists() && file.isFile() && file.canRead());
	}

	@Override
	public boolean renameFile(String oldName, String newName) {
		File oldFile = new File(oldName);
		if (!oldFile.exists()) {
			log.warn("file doesn't exist: " + oldName);
			return false;
		}
		// File.renameTo reports failure by returning false rather than throwing, and what it can
		// do, such as moving across file systems, depends on the platform.
		return oldFile.renameTo(new File(newName));
	}

	@Override
	public String randomUUID() {
		return UUID.randomUUID().toString();
	}

}
