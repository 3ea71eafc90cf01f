package pl.solrivo.restserver.service;

import com.weldenor.gdserver.rest.model.UpnpForwardingState;

import java.util.List;
import java.util.Set;

import pl.solrivo.hm.WebViewer.shared.model.ConfigureLoggerStatus;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.restserver.rest.response.ActivateGcResponse;
import pl.solrivo.restserver.rest.response.GCStatusResponse;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.GetCommServerUrlResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.service.ext.GatewayClientServiceExt;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.impl.Debuglog;

public interface GatewayClientService extends GatewayClientServiceExt {
	
	/**
	 * Get list of authorized GC.
	 * 
	 * @return list of authorized GC, empty list if failed.
	 */
	List<GatewayClient> getGatewayClients() throws InvalidSessionException;

	/**
	 * Activate GatewayClient in database and connect GatewayClient to this 
	 * gateway device.
	 * 
	 * @param token
	 */
	ActivateGcResponse activeteGatewaClient(String token)
			throws InvalidSessionException;

	/**
	 * Detect if there are any not authorized cameras and detect switches in same lan. Should be 
	 * called at begining of every session.
	 * 
	 * @param userName
	 * @throws InvalidSessionException 
	 */
	boolean detectDeviceClient(String userName) throws InvalidSessionException;
	
	/**
	 * Remove GatewayClient from database and disconnect Bridge from 
	 * GatewayClient. The Bridge will be ready to accept connections from 
	 * other GatewayClient after this call.
	 * 
	 * @param gatewayClientId
	 */
	RemoveResponse removeGatewayClient(Integer gatewayClientId)
			throws InvalidSessionException;
	
	GCStatusResponse getGatewayClientStatus(int gatewa)
			throws InvalidSessionException;
	
	/**
	 * Return number of Gateway Clients for user currently 
	 * logged in.
	 * 
	 * @return
	 * @throws InvalidSessionException 
	 */
	Integer getGCCount() throws InvalidSessionException;

	/**
	 * Update description and get confirmation response from communication server.
	 * 
	 * @param gatewayClient
	 * @return
	 * @throws InvalidSessionException 
	 */
	SaveResponse updateGatewayClient(GatewayClient gatewayClient) throws InvalidSessionException;

	GatewayClient getGatewayClientBasicInfo(String mac) throws InvalidSessionException;
	
	GatewayClient getGatewayClient(Integer gcId) throws InvalidSessionException ;
	
	String getGatewayClientMACById(Integer gcId) throws InvalidSessionException;
	
	/**
	 * Execute command and return response.
	 * 
	 * @param mac
	 * @param message
	 * @return
	 * @throws InvalidSessionException 
	 */
	GatewayClientResponse send(String mac, String message) throws InvalidSessionException;
	
	/**
	 * Execute script and return response. Chains strings return they value is 
	 * copied until last value in query is not met. Eg:
	 * 
	 * {"SendText",100,"Hello",200,"from",300,"Bridge",400,empty, ""}
	 * 
	 * Command for XML:
	 * [C]:scriptrun:chains:{"SendText",100,"Hello",200,"from",300,"Bridge"};
	 * 
	 * This script will return Hello from Bridge until empty, double quote 
	 * string is met.
	 * 
	 * @param mac
	 * @param script
	 * @return
	 * @throws InvalidSessionException 
	 */
	GatewayClientResponse runScript(String mac, String script) throws InvalidSessionException;
	
	/**
	 * Restart GatewayClient.
	 * 
	 * @param mac
	 * @return
	 * @throws InvalidSessionException
	 */
	GatewayClientResponse restart(String mac) throws InvalidSessionException;
	
	ConfigureLoggerStatus configureLogs(Integer gcId, String levels) throws InvalidSessionException;
	
	Boolean isGatewayClientConnected(String mac);
	
	boolean forceRebootIfRequired(String mac);
	
	void forceUpgradeIfRequired(String mac);
	
	GatewayClientResponse upgradeGatewayClient(String mac) throws InvalidSessionException;
	
	void setUpUpnpForwarding(String mac, Integer rule);
	
	void forwardUpnpStatus(String gcMac, UpnpForwardingState state, Integer externalPort, Integer internalPort, 
			String protocol, String reason);
	
	void setUpLocalIpDomain(String mac, String localIp);
	
	void processLogs(String mac, List<Debuglog> logs);
	
	boolean isRegistered(String mac);

	
	void updateGatewayClientStatus(String mac, boolean isConnected, String localIp);
	
	GetCommServerUrlResponse getCommServerUrl(String mac);
	
	Set<Integer> getDeviceIds(String mac);
	
}
