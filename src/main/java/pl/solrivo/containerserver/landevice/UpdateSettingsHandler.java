/*
 * Thread that sends one settings request to a LAN device and reports back. run sleeps first for
 * wifi settings, then issues a GET or a POST through HTTPClientService keyed by the gateway
 * client's MAC. It then passes the response to the listener on this same thread. Any exception
 * while sending leaves the response null, and the listener is still called.
 */
package pl.solrivo.containerserver.landevice;

import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;

import pl.solrivo.containerserver.HTTPClientService;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;

public class UpdateSettingsHandler extends Thread {
	private static Logger log = Logger.getLogger(UpdateSettingsHandler.class);
	
	private HTTPClientService service;
	
	private LanDeviceEntity device;
	private List<LanDeviceParamEntity> processingParams;
	private String url;
    private UpdatedSettingsListener updatedSettingsListener;
    private HttpCommand.SendMethod sendMethod;

	public UpdateSettingsHandler(HTTPClientService service, String url,
			HttpCommand.SendMethod sendMethod, LanDeviceEntity device,
			UpdatedSettingsListener updatedSettingsListener, List<LanDeviceParamEntity> processingParams) {
		super();
		this.service = service;
		this.url = url;
		this.sendMethod = sendMethod;
		this.updatedSettingsListener = updatedSettingsListener;
		this.device = device;
		this.processingParams = processingParams;
	}

	@Override
	public void run() {
		log.debug("start send parameter to lan device: "+GenericLanDevice.maskCredentials(url));
		HTTPClientServiceResult response = null;
		try {
			// Only the first parameter's name is checked. A list starting with a name such as
			// "wifiSsid" waits 5000 ms before sending, while a null or empty list sends at once.
			if(processingParams!=null && !processingParams.isEmpty() && processingParams.get(0).getName().startsWith("wifi")){// wifi settings are sent after a 5s delay
				sleep(5000);
			}
			if(sendMethod == HttpCommand.SendMethod.GET){
				response = service.get(device.getGatewayClient().getMac(), new URL(url));
			}else{
				response = service.post(device.getGatewayClient().getMac(), new URL(url));
			}
		} catch (Exception e) {
			log.debug("Error occured during update lan device settings: "+e.getMessage());
			if(log.isDebugEnabled()) e.printStackTrace();
		}
		log.debug("sent parameter to lan device: "+GenericLanDevice.maskCredentials(url)+" --> "+(response==null?"null":response.toString())+".");
		updatedSettingsListener.processUpdatedSettingsResponse(device, response, processingParams);
	}
}
