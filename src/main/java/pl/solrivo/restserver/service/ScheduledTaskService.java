/*
 * Declares a single task entry point, execute, with no arguments and no result.
 */
package pl.solrivo.restserver.service;

public interface ScheduledTaskService {
	void execute();
}
