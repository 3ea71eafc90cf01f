/*
 * Gathers process creation, file read, write, rename and delete, current time and random UUIDs
 * into one interface, so callers reach these system facilities through an injected object.
 */
package pl.solrivo.restserver.service;

import java.io.File;
import java.util.Date;
import java.util.List;

public interface SystemSupport {
	ProcessBuilder getProcessBuilder(List<String> command);

	File getFile(String filename);

	boolean deleteFile(String filename);

	Date getCurrentDate();

	long currentTimeMillis();

	boolean saveFile(String filename, byte[] file);

	byte[] readFile(String filename);

	boolean renameFile(String oldName, String newName);

	String randomUUID();
}
