/*
 * Serves application data to the REST layer by reading ApplicationEntity rows through
 * ApplicationDAO and copying them into Application objects. Missing arguments and unknown ids are
 * reported as exceptions carrying an error code rather than as null results.
 */
package pl.solrivo.restserver.service.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.restserver.db.dao.ApplicationDAO;
import pl.solrivo.restserver.db.main.ApplicationEntity;
import pl.solrivo.restserver.rest.Application;
import pl.solrivo.restserver.service.ApplicationService;
import pl.solrivo.restserver.service.DeviceType;

@Service
public class ApplicationServiceImpl implements ApplicationService {

	private static Logger log = Logger.getLogger(ApplicationServiceImpl.class);

	private ApplicationDAO applicationDAO;

	@Autowired
	@Required
	public void setApplicationDAO(ApplicationDAO applicationDAO) {
		this.applicationDAO = applicationDAO;
	}

	/**
	 * A null type fails with NO_TYPE before any DAO call. Each entity becomes an Application with
	 * only id and name set, so listings leave out the code. An empty DAO result gives an empty
	 * list.
	 */
	@Override
	public List<Application> getApplications(DeviceType deviceType) {
		log.trace("start getApplications(deviceType=" + deviceType + ")");

		if (deviceType == null) {
			throw new GetApplicationsException(
					GetApplicationsException.ErrorCode.NO_TYPE);
		}

		List<ApplicationEntity> entities = applicationDAO
				.getByDeviceType(deviceType);

		List<Application> apps = new ArrayList<Application>();

		for (ApplicationEntity entity : entities) {
			Application app = new Application();
			app.setApplicationId(entity.getApplicationId());
			app.setName(entity.getName());
			apps.add(app);
		}

		return apps;
	}

	/**
	 * A null id fails with NO_APP_ID, and an id with no row fails with APP_NOT_FOUND. Unlike
	 * listings, the single view also copies the code.
	 */
	@Override
	public Application getApplication(Integer applicationId) {
		log.trace("start getApplication(applicationId=" + applicationId + ")");

		if (applicationId == null) {
			throw new GetApplicationException(
					GetApplicationException.ErrorCode.NO_APP_ID);
		}

		ApplicationEntity entity = applicationDAO
				.getApplicationById(applicationId);

		if (entity == null) {
			throw new GetApplicationException(
					GetApplicationException.ErrorCode.APP_NOT_FOUND);
		}

		Application app = new Application();
		app.setApplicationId(entity.getApplicationId());
		app.setName(entity.getName());
		app.setCode(entity.getCode());

		return app;
	}

}
