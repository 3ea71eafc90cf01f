/*
 * Adapts a LAN device described as a web interface to the generic device driver contract, and
 * gives fixed answers to most queries. init attaches a stored device description and MJPEG
 * encoding, then hands off to the base class. verify fills in default connection settings without
 * contacting the device. The status, configuration and response checks always report success, so
 * init is the only method here that can return ERROR.
 */
package pl.solrivo.containerserver.landevice.stargate;

import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ControlParams;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;
import pl.solrivo.restserver.db.main.DeviceDescEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;

/**
 * Registered under this bean name with prototype scope, so each lookup from the Spring context
 * yields a new instance.
 */
@Component(value = "StargateWebInterface")
@Scope("prototype")
public class StargateWebInterface extends GenericLanDevice {

	@Override
	public ControlParams getControlParams() {
		return null;
	}

	@Override
	public void updateSettings(LanDeviceEntity lanDeviceEntity) {
	}

	@Override
	public UpdateSettingStatus updateSingleSetting(LanDeviceEntity lanDevice, String name, String value) {
		return null;
	}

	@Override
	public AccessVerificationStatus checkStatus(LanDevice lanDevice) {
		return null;
	}

	@Override
	public Set<String> getSupportedSettings() {
		return null;
	}

	@Override
	public AuthType getAuthType() {
		return AuthType.BASIC;
	}

	@Override
	public String getMacAddress(LanDeviceEntity lanDevice) {
		// The MAC is read from the entity's gateway client, not from the device itself; a null
		// gateway client throws NullPointerException here.
		return lanDevice.getGatewayClient().getMac();
	}

	@Override
	public List<WlanAccessPoint> getWirelessNetworks(LanDeviceEntity lanDevice) {
		return null;
	}

	@Override
	public String getConnCheckUrl() {
		return null;
	}

	@Override
	public CheckConfigurationStatus checkConfiguration(LanDeviceEntity lanDeviceEntity) {
		return CheckConfigurationStatus.CORRECT;
	}

	@Override
	public ConfigurationStatus reconfigure(LanDeviceEntity lanDeviceEntity) {
		return ConfigurationStatus.OK;
	}

	@Override
	public String getVersion(LanDeviceEntity lanDeviceEntity) {
		return null;
	}

	@Override
	public Boolean isFirmwareUpToDate(LanDeviceEntity lanDeviceEntity) {
		return null;
	}

	@Override
	public boolean upgradeFirmware(LanDeviceEntity lanDeviceEntity) {
		return false;
	}

	@Override
	public Integer checkRSSI(LanDeviceEntity lanDeviceEntity) {
		return null;
	}

	/**
	 * The HTTP response is never inspected; any response, including an error reply, yields OK.
	 */
	@Override
	protected AccessVerificationStatus processCheckStatusResponse(HTTPClientServiceResult response, LanDevice lanDevice) {
		return AccessVerificationStatus.OK;
	}
	
	@Override
	public ConfigurationStatus init(LanDeviceEntity device, String password) {
		// If no description matches these class, make and model strings, the device is left
		// untouched and ERROR is returned before super.init runs.
		DeviceDescEntity deviceDesc = deviceDescDAO.findDeviceDesc("webinterface", "Swisscom", "generic");
		if(deviceDesc == null){
			log.debug("No deviceDesc found for web interface");
			return ConfigurationStatus.ERROR;
		}
		// Description and encoding are set before delegating, so the base init receives an entity
		// that already carries them.
		device.setDeviceDesc(deviceDesc);
		device.setVideoEncoding("MJPEG");
		log.trace("init(device=" + device + ")");
		return super.init(device, password);
	}
	
	@Override
	public AccessVerificationStatus verify(LanDevice lanDevice) {
		log.debug("start verify(device=" + lanDevice + ")");
		// Port 80 is forced on every call, overwriting any port the caller set.
		lanDevice.setPort(80);
		// Only null credentials are replaced; an empty string is kept as given.
		if (lanDevice.getUser() == null)
			lanDevice.setUser("admin");
		if (lanDevice.getPass() == null)
			lanDevice.setPass("admin");
		return AccessVerificationStatus.OK;
	}
}
