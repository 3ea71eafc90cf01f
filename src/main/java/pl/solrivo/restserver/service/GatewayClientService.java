/*
 * Gateway client contract that combines the session-checked operations re-declared from
 * GatewayClientServiceExt with server-side calls keyed by haid, MAC, session id or a
 * GatewayDevice. Every @Override method declares InvalidSessionException except
 * isGatewayClientConnected; among the later methods only upgradeGatewayClient does.
 */
package pl.solrivo.restserver.service;

import com.weldenor.gdserver.rest.model.BlockedDevice;
import com.weldenor.gdserver.rest.model.UpnpForwardingState;
import com.weldenor.gdserver.rest.response.GatewayDevice;

import java.util.List;
import java.util.Set;

import pl.solrivo.hm.WebViewer.shared.model.ConfigureLoggerStatus;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.ActivateGcResponse;
import pl.solrivo.restserver.rest.response.GCStatusResponse;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.GetCommServerUrlResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.VerifyGcResponse;
import pl.solrivo.restserver.service.ext.GatewayClientServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.Debuglog;

public interface GatewayClientService extends GatewayClientServiceExt {

	@Override
	List<GatewayClient> getGatewayClients() throws InvalidSessionException;

	@Override
	ActivateGcResponse activeteGatewaClient(String activationCode) throws InvalidSessionException;

	@Override
	boolean detectDeviceClient(String activationCode) throws InvalidSessionException;

	/**
	 * removeGatewayClient takes a boxed Integer id while getGatewayClientStatus takes an int, so a
	 * null id can reach only the former.
	 */
	@Override
	RemoveResponse removeGatewayClient(Integer id) throws InvalidSessionException;

	@Override
	GCStatusResponse getGatewayClientStatus(int id) throws InvalidSessionException;

	@Override
	Integer getGCCount() throws InvalidSessionException;

	@Override
	SaveResponse updateGatewayClient(GatewayClient gc) throws InvalidSessionException;

	@Override
	GatewayClient getGatewayClientBasicInfo(String haid) throws InvalidSessionException;

	@Override
	GatewayClient getGatewayClient(Integer gatewayClientId) throws InvalidSessionException;
	
	@Override
	String getGatewayClientMACById(Integer id) throws InvalidSessionException;

	@Override
	GatewayClientResponse send(String haid, String message) throws InvalidSessionException;

	@Override
	GatewayClientResponse runScript(String haid, String script) throws InvalidSessionException;

	@Override
	GatewayClientResponse restart(String haid) throws InvalidSessionException;

	@Override
	ConfigureLoggerStatus configureLogs(Integer id, String protocol) throws InvalidSessionException;

	/**
	 * This is the only inherited method here that declares no InvalidSessionException.
	 */
	@Override
	Boolean isGatewayClientConnected(String haid);

	/**
	 * The reboot check returns a boolean; the upgrade check below returns nothing.
	 */
	boolean forceRebootIfRequired(GatewayDevice gateDevice);

	void forceUpgradeIfRequired(GatewayDevice gateDevice);

	void updateSerialNumber(String gatewayMac, String serialNumber);

	GatewayClientResponse upgradeGatewayClient(String haid) throws InvalidSessionException;

	/**
	 * UPnP forwarding is requested by session id, and its outcome is reported by haid together
	 * with the ports, protocol and external IP.
	 */
	void setUpUpnpForwarding(String sessionId, Integer internalPort, String protocol);

	void forwardUpnpStatus(String haid, UpnpForwardingState upnpForwardingStatus, Integer externalPort,
			Integer internalPort, String protocol, String upnpNatExternalIp);

	void setUpLocalIpDomain(String haid, String ipDomain);

	void processLogs(String gatewayClientId, List<Debuglog> logs);

	boolean isRegistered(String haidOrId);

	/**
	 * The status update is keyed by session id; relayServerModeRequired and gatewayPrivateIp are
	 * passed alongside the GatewayDevice.
	 */
	void updateGatewayClientStatus(String sessionId, GatewayDevice gateway, boolean relayServerModeRequired,
			String gatewayPrivateIp) ;

	GetCommServerUrlResponse getCommServerUrl(String sessionId);
	
	/**
	 * Device ids come back as a Set, so the result holds no duplicates.
	 */
	Set<Integer> getDeviceIds(String sessionId);
	
	List<BlockedDevice> getBlockedDevices();
	
	void unblock(String haid);

	VerifyGcResponse verifyGatewayClient(String haid, boolean useOldHaid, UserEntity user);

	List<GatewayClient> getAllGatewayClients(UserEntity user);

	/**
	 * Authorization takes a haid and a username directly rather than a session id.
	 */
	boolean isAuthorized(String gatewayClientHaid, String username);
}
