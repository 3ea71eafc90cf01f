/*
 * Contract for looking up applications, either all of them for a DeviceType or one by id.
 */
package pl.solrivo.restserver.service;

import java.util.List;

import pl.solrivo.restserver.rest.Application;

public interface ApplicationService {
	
	List<Application> getApplications(DeviceType deviceType);

	Application getApplication(Integer applicationId);
	
}
