/*
 * Reads a gateway device record and triggers a forced upgrade through the injected Connector's GET
 * call. Both methods build a path under "/rest/device/{deviceId}", send no parameters, and treat a
 * null reply as no result. setConnector must be called before either method.
 */
package pl.solrivo.containerserver;

import com.weldenor.gdserver.rest.response.ForceUpgradeResponse;
import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.GetDeviceResponse;
import com.weldenor.gdserver.rest.response.Response;
import com.weldenor.gdserver.rest.response.Response.Status;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.connector.Connector;

@Service
public class GatewayDeviceConnectionService {

	private static Logger log = Logger.getLogger( GatewayDeviceConnectionService.class );
	
	private Connector connector;
	
	@Autowired
	@Required
	public void setConnector( Connector connector ) {
		this.connector = connector;
	}
	
	public GatewayDevice findById( String deviceId ) {
		log.debug("start findById(deviceId=" + deviceId + ")");
		String path = "/rest/device/" + deviceId;
		Response baseResponse = connector.get( deviceId, path, null, GetDeviceResponse.class );
		if ( baseResponse == null ) {
			return null;
		}
		// The status is not checked here, so whatever device the response holds is returned, even
		// on a non-SUCCESS status.
		GetDeviceResponse response = (GetDeviceResponse) baseResponse;
		return response.getDevice();
	}
	
	public boolean forceUpgrade( String deviceId ) {
		log.debug( "start forceUpgrade(deviceId=" + deviceId + ")" );
		String path = "/rest/device/" + deviceId + "/forceUpgrade";
		Response baseResponse = connector.get( deviceId, path, null, ForceUpgradeResponse.class );
		// A null reply reports false, the same as any status other than SUCCESS.
		if ( baseResponse == null ) {
			return false;
		}
		ForceUpgradeResponse response = (ForceUpgradeResponse) baseResponse;
		return response.getStatus() == Status.SUCCESS;
	}
	
}
