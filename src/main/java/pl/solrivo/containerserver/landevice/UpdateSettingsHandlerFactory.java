/*
 * Spring bean that builds a new UpdateSettingsHandler per call without starting it; the caller
 * must call start() to run the request on its own thread.
 */
package pl.solrivo.containerserver.landevice;

import com.weldenor.gdserver.rest.model.HttpCommand;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import pl.solrivo.containerserver.HTTPClientService;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;

@Component
public class UpdateSettingsHandlerFactory {
	/**
	 * The list is passed through as given, not copied, so later changes by the caller are seen by
	 * the handler.
	 */
	public UpdateSettingsHandler getInstance(
			HTTPClientService service,
			String url,
			HttpCommand.SendMethod sendMethod,
			LanDeviceEntity device,
			UpdatedSettingsListener updatedSettingsListener,
			List<LanDeviceParamEntity> processingParam){
		return new UpdateSettingsHandler(service, url, sendMethod, device, updatedSettingsListener, processingParam);
	}
	
	public UpdateSettingsHandler getInstance(
			HTTPClientService service,
			String url,
			HttpCommand.SendMethod sendMethod,
			LanDeviceEntity device,
			UpdatedSettingsListener updatedSettingsListener,
			LanDeviceParamEntity processingParam){
		// A single parameter is wrapped in a one-element list so the handler's wifi check can read
		// it by index.
		ArrayList<LanDeviceParamEntity> processingParams = new ArrayList<LanDeviceParamEntity>();
		processingParams.add(processingParam);
		return new UpdateSettingsHandler(service, url, sendMethod, device, updatedSettingsListener, processingParams);
	}
}
