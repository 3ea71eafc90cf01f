/*
 * Lists firmware versions per model from a fillable cache and stores each haid's current version.
 */
package pl.solrivo.restserver.service;

import java.util.List;

public interface FirmwareService {
	boolean isInitialized();

	List<FirmwareVersion> getFirmwareVersions(String model);

	void cacheFirmwareEntities();

	int getCacheSize();

	void storeCurrentVersion(String haid, String model, Integer versionId);

	boolean storingCurrentVersionEnabled();
}
