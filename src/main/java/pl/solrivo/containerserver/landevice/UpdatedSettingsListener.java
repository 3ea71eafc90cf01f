package pl.solrivo.containerserver.landevice;

import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.util.List;

import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;

public interface UpdatedSettingsListener {
	/**
	 * 
	 * @param device
	 * @param response httpclient result
	 * @param processingParams list of processing settings
	 */
	void processUpdatedSettingsResponse(LanDeviceEntity device, HTTPClientServiceResult response, List<LanDeviceParamEntity> processingParams);
}
