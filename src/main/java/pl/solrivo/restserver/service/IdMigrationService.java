/*
 * Replaces a haid with a new one, looks up either side of that mapping, and notifies on
 * connections that still use the old haid.
 */
package pl.solrivo.restserver.service;

public interface IdMigrationService {
	void updateHaid(String haid, String newHaid);

	String getOldHaidIfUpdated(String newHaid);

	boolean alreadyRegisteredWithNewHaid(String newHaid);

	enum MigrationStatus {
		SUCCESS, FAILED
	}

	String getNewHaidIfUpdated(String oldHaid);

	void notifyIfOldHaidConnected(String newHaid);
}
