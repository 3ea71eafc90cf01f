/*
 * Tracks attempts per username: record one, query whether it is locked, or reset.
 */
package pl.solrivo.restserver.service;

public interface AttemptService {
	void record(String username);

	boolean locked(String username);
	
	void reset(String username);
}
