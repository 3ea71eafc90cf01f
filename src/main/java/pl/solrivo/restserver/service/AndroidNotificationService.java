/*
 * Contract for sending a payload to an Android registration id and for updating or removing
 * registered device ids, with results given as REST response types.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.restserver.rest.response.UnregisterDeviceResponse;
import pl.solrivo.restserver.rest.response.UpdateDeviceResponse;

public interface AndroidNotificationService {
	boolean sendMessage(String registrationId, String payload);

	UpdateDeviceResponse updateDeviceId(String registrationId);

	UnregisterDeviceResponse deleteInactiveDevice(String registrationId);
}
