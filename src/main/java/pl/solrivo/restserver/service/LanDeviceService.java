package pl.solrivo.restserver.service;

import com.weldenor.gdserver.rest.response.GatewayDevice;
import com.weldenor.gdserver.rest.response.HttpProxyVerificationResponse;

import java.util.List;

import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse;
import pl.solrivo.hm.WebViewer.shared.model.DeviceProduct;
import pl.solrivo.hm.WebViewer.shared.model.UpdateDeviceProductResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpdateSettingStatus;
import pl.solrivo.hm.WebViewer.shared.model.WlanAccessPoints;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.Account;
import pl.solrivo.restserver.rest.response.CancelPairingResponse;
import pl.solrivo.restserver.rest.response.ErrorReportResponse;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;

public interface LanDeviceService extends LanDeviceServiceExt {
	
	void updateIpAddresses();

	void updateIpAddresses(GatewayDevice device);
	
	ActivateCameraResponse activateCamera(String mac, LanDeviceServiceExt.DeviceType deviceType, String clientIpAddress) throws InvalidSessionException;

	ActivateCameraResponse activateCamera(String activationCode, boolean trial, LanDeviceServiceExt.DeviceType deviceType, UserEntity user, String clientIpAddress);
	
	/**
	 * Scan for available Access Points for given lanDeviceId.
	 * 
	 * @param lanDeviceId
	 * @return
	 * @throws InvalidSessionException
	 */
	WlanAccessPoints getWlanAccessPoints(Integer lanDeviceId) throws InvalidSessionException;
	 
	/**
	 * Update LAN Device parameter identified by key.
	 * 
	 * @param lanDeviceId
	 * @param key
	 * @param name
	 * @param value
	 * @return
	 */
	UpdateSettingStatus updateLanDeviceParam(Integer lanDeviceId, Integer key, String name, String value);
		
	/**
	 * Update LAN Device SSL (https) authentication parameters.
	 * 
	 * @param lanDeviceId
	 * @param user
	 * @param password
	 * @return
	 * @throws InvalidSessionException 
	 */
	UpdateSettingStatus updateLanDeviceParamWithAuth(Integer lanDeviceId, String user, String password) throws InvalidSessionException;
	
	/**
	 * Get device mac address for device identified by database id.
	 * 
	 * @param lanDeviceId
	 * @return
	 * @throws InvalidSessionException 
	 */
	String getLanDeviceMACById(Integer lanDeviceId) throws InvalidSessionException;
	
	/**
	 * Get device ip address and port for device identified by database id.
	 * 
	 * @param lanDeviceId
	 * @return
	 * @throws InvalidSessionException 
	 */
	String getLanDeviceIpAndPortById(Integer lanDeviceId) throws InvalidSessionException;
	
	void notifyDeviceValidityExpiryApproach();
	
	void updateLanDeviceAfterConnect(GatewayDevice device);
	
	void manageDevicesProduct() throws InvalidSessionException;
	
	public UpdateDeviceProductResponse updateDeviceProduct(LanDeviceEntity device, DeviceProduct.DeviceProductType productType) throws InvalidSessionException;
	
	ErrorReportResponse checkLanDeviceAfterErrorReport(Integer lanDeviceId, String mac) throws InvalidSessionException;

	public LanDeviceEntity getLanDeviceByIdWithAccessVerification(Integer id) throws InvalidSessionException;
	
	public List<Account> getPairing(String mac);
	
	public CancelPairingResponse cancelPairing(String mac, String pairingCode);
	
	public HttpProxyVerificationResponse verifyHttpProxyConnection(String host, int port, int timeout) throws InvalidSessionException;
	
	public boolean updateLanDeviceParam(Integer lanDeviceId, String auth, String accessMode, String hostname);

	public boolean removeLanDevice(LanDeviceEntity lanDevice);
}
