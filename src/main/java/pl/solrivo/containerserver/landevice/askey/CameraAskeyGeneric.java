/*
 * Spring prototype-scoped camera driver for Askey devices, built on GenericCamera. The constructor
 * seeds default credentials and the producer name, verify fills in the port and any missing
 * credentials, and init stamps H264 encoding on the entity before handing off to the inherited
 * init. configure writes a fixed set of stream, snapshot and port parameters onto the device
 * entity. Most other overrides return fixed results without any HTTP exchange with the camera.
 */
package pl.solrivo.containerserver.landevice.askey;

import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.solrivo.containerserver.landevice.GenericCamera;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ControlParams;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;

/**
 * Prototype scope makes Spring build a new instance per lookup, so the user and pass fields set in
 * the constructor are not shared between devices.
 */
@Component("CameraAskeyGeneric")
@Scope("prototype")
public class CameraAskeyGeneric extends GenericCamera {

	protected static final String DEFAULT_USER = "root";
    protected static final String DEFAULT_PASSWORD = "";
     
    public CameraAskeyGeneric() {
        user = DEFAULT_USER;
        pass = DEFAULT_PASSWORD;
        cameraProducer = "Askey";
        // An empty array rather than null leaves the inherited capability handling with no
        // commands to iterate.
        capabilitiesCommands = new String[0];
    }
    
	@Override
	public ControlParams getControlParams() {
         return new ControlParams();
    }

	@Override
	public void updateSettings(LanDeviceEntity device) {
	}

	@Override
	public UpdateSettingStatus updateSingleSetting(LanDeviceEntity device, String paramName, String paramValue) {
		return UpdateSettingStatus.SUCCESS;
	}

	@Override
	public AccessVerificationStatus checkStatus(LanDevice device) {
	    return AccessVerificationStatus.OK;
	}

	@Override
	public Set<String> getSupportedSettings() {
		return Collections.emptySet();
	}

	@Override
	public GenericLanDevice.AuthType getAuthType() {
        return GenericLanDevice.AuthType.BASIC;
    }

	@Override
    public String getMacAddress(LanDeviceEntity device) {
        // The MAC comes from the gateway client record, not from the camera; an entity without a
        // gateway client makes this throw NullPointerException.
        return device.getGatewayClient().getMac();
    }
 
    @Override
    public List<WlanAccessPoint> getWirelessNetworks(LanDeviceEntity device) {
    	return Collections.emptyList(); 
    }

    @Override
	public String getConnCheckUrl() {
		return null;
	}
    
    @Override
	public CheckConfigurationStatus checkConfiguration(LanDeviceEntity device) {
        return CheckConfigurationStatus.CORRECT;
    }

    @Override
    public ConfigurationStatus reconfigure(LanDeviceEntity device) {
    	return ConfigurationStatus.OK;
    }

	@Override
	public String getVersion(LanDeviceEntity device) {
		return null;
	}

	@Override
	public Boolean isFirmwareUpToDate(LanDeviceEntity device) {
		return true;
	}

    @Override
    public boolean upgradeFirmware(LanDeviceEntity device) {
        return true;
    }


	@Override
	public Integer checkRSSI(LanDeviceEntity device) {
		return null;
	}

	@Override
	protected AccessVerificationStatus processCheckStatusResponse(HTTPClientServiceResult response, LanDevice installedDevice) {
		return AccessVerificationStatus.OK;
	}
	
	 @Override
     public GenericLanDevice.ConfigurationStatus init(LanDeviceEntity device, String currentAdminPassword) {
          // The encoding is set first so the entity already carries H264 when the inherited init
          // runs.
          device.setVideoEncoding("H264");
          return super.init(device, currentAdminPassword);
	 }

	@Override
	public AccessVerificationStatus verify(LanDevice device) {
		log.debug("start verify(device=" + device + ")");
        // The port is overwritten whatever the caller supplied, while the credentials are filled
        // in only when null; an empty string is kept as given.
        device.setPort(DEFAULT_PORT);
        if (device.getUser() == null) {
               device.setUser("admin");
        }
        if (device.getPass() == null) {
               device.setPass("admin");
        }
        return AccessVerificationStatus.OK;
	}

	@Override
	public byte[] getCurrentSnapshot(LanDeviceEntity device, String resolution) {
		return null;
	}

	@Override
	protected boolean registerUser(LanDeviceEntity device, Map<String, String> params) {
		return true;
	}

	@Override
	protected boolean manageViewerUser(LanDeviceEntity device) {
		return true;
	}

	@Override
	protected ConfigurationStatus configure(LanDeviceEntity device, String currentAdminPassword, boolean reconfiguration) {

		// Each snapshot path embeds its resolution, e.g. the main one becomes
		// /cgi-bin/viewer/video.jpg?resolution=1280x720 and the low one ends in 640x480.
		String resolution = "1280x720";
		device.setParam("resolution", resolution);
		device.setParam("snapshot_path", "/cgi-bin/viewer/video.jpg?resolution=" + resolution);
		String resolutionLow = "640x480";
		device.setParam("resolution_low", resolutionLow);
		device.setParam("snapshot_path_low", "/cgi-bin/viewer/video.jpg?resolution=" + resolutionLow);

		// The main stream maps to live1.sdp and the low stream to live2.sdp, and the same pair is
		// repeated for the RTSP-over-HTTP GET and POST variants.
		device.setParam("path", "live1.sdp");
		device.setParam("path_low", "live2.sdp");
		device.setParam("path_rtsp_over_http_get", "live1.sdp");
		device.setParam("path_low_rtsp_over_http_get", "live2.sdp");
		device.setParam("path_rtsp_over_http_post", "live1.sdp");
		device.setParam("path_low_rtsp_over_http_post", "live2.sdp");

		// Plain RTSP uses port 554, while RTSP tunnelled over HTTP shares port 80.
		device.setParam("rtsp_port", "554");
		device.setParam("rtsp_over_http_port", "80");

		return ConfigurationStatus.OK;
	}

	@Override
	protected boolean isCorrectPostResponse(HTTPClientServiceResult response) {
        return true;
	}

	@Override
	protected boolean specialResponseKey(Map<String, String> parsedResponse, String key, String value) {
        return true;
	}
	
	@Override
	public String getAVCVideoCodec(LanDeviceEntity device) {
		// This matches the encoding that init writes onto the entity.
		return "H264";
	}
}
