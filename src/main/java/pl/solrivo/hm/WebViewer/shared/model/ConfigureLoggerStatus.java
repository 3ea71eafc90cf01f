/*
 * Result of configuring a logger: SUCCESS or one failure reason.
 */
package pl.solrivo.hm.WebViewer.shared.model;

public enum ConfigureLoggerStatus {
	SUCCESS, FAILED_INVALIDID, FAILED_GCNOTFOUND, FAILED_GCNOTCONNECTED, FAILED_NOANSWER, ERROR
}
