/*
 * Prototype-scoped Spring bean named "NASTest" that extends GenericNAS and also implements
 * UpdatedSettingsListener. That lets it be handed to an UpdateSettingsHandler as the target of its
 * settings callback. Its answers come from fixed values or from the entity itself: BASIC
 * authentication, version "1.0", the stored MAC address, a correct configuration and up-to-date
 * firmware. None of them sends a request to a device.
 */
package pl.solrivo.containerserver.landevice;

import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ControlParams;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoint;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.LanDeviceParamEntity;
import pl.solrivo.restserver.rest.response.AccessVerificationStatus;

@Component("NASTest")
@Scope("prototype")
public class NASTest extends GenericNAS implements UpdatedSettingsListener{
	
	/**
	 * Receives the handler's response, which is null when sending failed, and discards it, so this
	 * method changes no parameter state after an update.
	 */
	@Override
    public void processUpdatedSettingsResponse(LanDeviceEntity device,
			HTTPClientServiceResult response,
			List<LanDeviceParamEntity> processingParam) {
		
	}

	@Override
	public ControlParams getControlParams() {
		return null;
	}

	@Override
	public void updateSettings(LanDeviceEntity device) {		
	}

	@Override
	public UpdateSettingStatus updateSingleSetting(LanDeviceEntity device,
			String paramName, String paramValue) {
		return null;
	}

	@Override
	public AccessVerificationStatus checkStatus(LanDevice device) {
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
	public String getMacAddress(LanDeviceEntity device) {
		// Reads the MAC already stored on the entity rather than querying the device; a null
		// device throws NullPointerException.
		return device.getMac();
	}

	@Override
	public List<WlanAccessPoint> getWirelessNetworks(LanDeviceEntity device) {
		return null;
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
		return null;
	}

	@Override
	public String getVersion(LanDeviceEntity device) {
		// The same version string is returned for every device, whatever the argument.
		return "1.0";
	}

	@Override
	public Boolean isFirmwareUpToDate(LanDeviceEntity device) {
		return true;
	}

	@Override
	public boolean upgradeFirmware(LanDeviceEntity device) {
		return false;
	}

	@Override
	public Integer checkRSSI(LanDeviceEntity device) {
		return null;
	}

	@Override
	protected AccessVerificationStatus processCheckStatusResponse(
			HTTPClientServiceResult response, LanDevice device) {
		return null;
	}
 }
