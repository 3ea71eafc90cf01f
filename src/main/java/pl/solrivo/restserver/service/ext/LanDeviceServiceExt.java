/*
 * Declares LAN device operations: listing devices, optionally per gateway client or for a language
 * and time zone, discovering and verifying found devices, adding and removing, and camera
 * activation. It also covers WLAN access point listing, parameter and firmware updates,
 * configuration checks as admin, status and RSSI queries, product handling, and sharing by email.
 * Every method except updateLanDeviceParam declares InvalidSessionException.
 */
package pl.solrivo.restserver.service.ext;

import java.util.List;
import java.util.Map;

import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ConfigureFoundLanDevices;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.DeviceSharedWithResponse;
import pl.solrivo.hm.WebViewer.shared.model.FoundLanDevices;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.ReconfigurationDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.Rssi;
import pl.solrivo.hm.WebViewer.shared.model.ShareDeviceResponse;
import pl.solrivo.hm.WebViewer.shared.model.UnshareDeviceResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.UpgradeFirmwareStatus;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoints;
import pl.solrivo.restserver.rest.response.CheckDeviceTrialProductResponse;
import pl.solrivo.restserver.rest.response.DeviceVerificationResponse;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.SaveResponse;

public interface LanDeviceServiceExt {

    /**
     * Camera and NAS are the only values; activateCamera takes one as deviceType.
     */
    enum DeviceType { Camera, NAS }

    GetLanDevicesResponse getLanDevices(String lang, String tz) throws InvalidSessionException;
    List<LanDevice> getLanDevicesForGc(Integer gatewayClientId) throws InvalidSessionException;
    /**
     * Overloaded with the no-argument findLanDevices below: this one takes a gateway client id and
     * returns a LanDevice list, while the other returns FoundLanDevices.
     */
    List<LanDevice> findLanDevices(Integer gatewayClientId) throws InvalidSessionException; 
    /**
     * Identifies the device by gateway client id, MAC, IP address and port together.
     */
    DeviceVerificationResponse verifyDiscoveredLanDevice(Integer gatewayClientId, String macAddress, String ipAddress, Integer port) throws InvalidSessionException; 
    SaveResponse addLanDevice(LanDevice lanDevice) throws InvalidSessionException;
    RemoveResponse removeLanDevice(Integer lanDeviceId) throws InvalidSessionException;
    FoundLanDevices findLanDevices() throws InvalidSessionException;
    ConfigureFoundLanDevices configureFoundLanDevices() throws InvalidSessionException;
    ActivateCameraResponse activateCamera(String ipAddress, boolean digestAuth, DeviceType deviceType, String deviceMac) throws InvalidSessionException;

    WlanAccessPoints getWlanAccessPoints(Integer lanDeviceId) throws InvalidSessionException;

    /**
     * Unlike updateLanDeviceParamWithAuth, this takes a category index and declares no
     * InvalidSessionException.
     */
    UpdateSettingStatus updateLanDeviceParam(Integer lanDeviceId, Integer categoryIndex, String paramName, String paramValue);
    UpdateSettingStatus updateLanDeviceParamWithAuth(Integer lanDeviceId, String paramName, String paramValue) throws InvalidSessionException;

    /**
     * Both id lookups return a single String: the MAC, or the IP address and port combined in one
     * value.
     */
    String getLanDeviceMACById(Integer lanDeviceId) throws InvalidSessionException;
    String getLanDeviceIpAndPortById(Integer lanDeviceId) throws InvalidSessionException;

    /**
     * The AsAdmin variants take a gateway client id rather than a LAN device id.
     */
    CheckConfigurationStatus checkLanDeviceConfigurationAsAdmin(Integer gatewayClientId) throws InvalidSessionException;
    ReconfigurationDeviceStatus reconfigureLanDeviceAsAdmin(Integer gatewayClientId) throws InvalidSessionException;
    /**
     * Takes an explicit username besides the device id.
     */
    LanDevice getLanDevice(Integer lanDeviceId, String username) throws InvalidSessionException;
    Map<Integer, LanDeviceStatus> getStatus() throws InvalidSessionException;

     /**
      * Takes an Integer named status and returns an Rssi model.
      */
     Rssi checkRssi(Integer status) throws InvalidSessionException;

    UpgradeFirmwareStatus upgradeFirmware(Integer gcId) throws InvalidSessionException;

    CheckDeviceTrialProductResponse checkDeviceTrialProduct(String deviceMAC) throws InvalidSessionException;

    void manageDevicesProduct() throws InvalidSessionException;

	/**
	 * Takes a DeviceProductType from the DeviceProduct model.
	 */
	UpdateDeviceProductResponse updateDeviceProduct(Integer lanDeviceId,
			DeviceProduct.DeviceProductType type) throws InvalidSessionException;

    /**
     * Sharing calls pair a device id with an email string.
     */
    ShareDeviceResponse shareLanDevice(Integer lanDeviceId, String email) throws InvalidSessionException;
    
    UnshareDeviceResponse unshareLanDevice(Integer deviceId, String email) throws InvalidSessionException;

    DeviceSharedWithResponse getDeviceSharedWith(Integer lanDeviceId) throws InvalidSessionException;
}
