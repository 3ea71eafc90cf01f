/*
 * Contract that returns the firmware versions known for a model name.
 */
package pl.solrivo.restserver.service;

import java.util.List;

public interface FirmwareService {

	List<FirmwareVersion> getFirmwareVersions(String modelName);
	
}
