/*
 * Gives a logged-in user what a client needs to view a LAN device's video, and sets up ICE
 * connectivity for the gateways behind those devices. getVideoStreamPameters loads the device with
 * an access check and copies camera stream settings. It then picks a transport: the device's own
 * router forwarding, a TCP proxy opened on the gateway, or ICE with the device's LAN address.
 * getICEParams builds the STUN/TURN/relay settings from ParameterService and is reused by
 * getVideoStreamPameters, getICEParameters and searchCandidates. Each public operation first calls
 * ensureLoggedIn. lanDeviceService is not autowired, so setLanDeviceService must run before
 * getVideoStreamPameters or getCurrentSnapshot is used.
 */
package pl.solrivo.restserver.service.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.containerserver.ContainerserverServiceFactory;
import pl.solrivo.containerserver.SearchCandidatesService;
import pl.solrivo.containerserver.TcpProxyService;
import pl.solrivo.containerserver.VivotekCameraIpAddressDiscoveryService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.containerserver.landevice.GenericCamera;
import pl.solrivo.containerserver.landevice.GenericLanDevice;
import pl.solrivo.hm.WebViewer.shared.model.Candidates;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.hm.WebViewer.shared.model.ICEParameters;
import pl.solrivo.hm.WebViewer.shared.model.ICEParams;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LogConfiguration;
import pl.solrivo.hm.WebViewer.shared.model.VideoStreamParams;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.rest.response.CandidatesResponse;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@Service
public class VideoStreamServiceImpl implements VideoStreamService {

	/**
	 * One logger shared by all instances; the trace and debug lines only build their strings, so
	 * they never change results.
	 */
	private static Logger log = Logger.getLogger(VideoStreamServiceImpl.class);
	
	/**
	 * Joined with logPath by buildDebuglogUrl into the debug log URL sent to clients in
	 * getICEParameters.
	 */
	private String serverUrl;
	private String logPath;
	/**
	 * Public address returned to clients as the connect address whenever a TCP proxy is opened for
	 * them.
	 */
	private String ipAddress;	
	
	/**
	 * Source of the camera IP discovery service and the ICE candidate search service, fetched anew
	 * on each use.
	 */
	private ContainerserverServiceFactory containerserverServiceFactory;
	
	private LanDeviceDAO lanDeviceDAO;
	private GatewayClientDAO gatewayClientDAO;
	
	private TcpProxyService tcpProxyService;
	private AuthenticationUtils authUtils;
	private DeviceDriverFactory deviceDriverFactory; 
	
	private EventlogService eventlogService;
	private ParameterService parameterService;
	
	private LanDeviceService lanDeviceService;
	
	/**
	 * Used when the tcpProxy.publicAddress property is absent.
	 */
	@Value("${tcpProxy.publicAddress:203.0.113.10}")
	public void setIpAddress(String ipAddressStr) {
		this.ipAddress = ipAddressStr;
	}
	
	/**
	 * No default is given, so the lanDevice.serverUrl property must be defined for this value to
	 * be injected.
	 */
	@Value("${lanDevice.serverUrl}")
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	
	/**
	 * Relative path appended to serverUrl; a leading slash is dropped when the URL is built.
	 */
	@Value("${debuglog.path:debuglog}")
	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}
	
	@Autowired
	@Required
	public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
		this.lanDeviceDAO = lanDeviceDAO;
	}
	
	@Autowired
	@Required
	public void setTcpProxyService(TcpProxyService tcpProxyService) {
		this.tcpProxyService = tcpProxyService;
	}
	
	@Autowired
	@Required 
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Autowired
	@Required
	public void setContainerserverServiceFactory(ContainerserverServiceFactory containerserverServiceFactory) {
		this.containerserverServiceFactory = containerserverServiceFactory;
	}
	
	@Autowired
	@Required
	public void setGatewayClientDAO(GatewayClientDAO gatewayClientDAO) {
		this.gatewayClientDAO = gatewayClientDAO;
	}
	
	@Autowired
	@Required
	public void setDeviceDriverFactory(DeviceDriverFactory deviceDriverFactory) {
		this.deviceDriverFactory = deviceDriverFactory;
	}
	
	@Autowired
	@Required
	public void setEventlogService(EventlogService eventlogService) {
		this.eventlogService = eventlogService;
	}
	
	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}
	
	@Override
	public void setLanDeviceService(LanDeviceService lanDeviceService) {
		this.lanDeviceService = lanDeviceService;
	}
	
	@Override
	@Transactional
	public VideoStreamParamsResponse getVideoStreamPameters(Integer lanDeviceId, boolean ommitObjects) throws InvalidSessionException {
		log.trace("start getVideoStreamPameters(lanDeviceId=" + lanDeviceId + ", ommitObjects=" + ommitObjects + ")");
			
		authUtils.ensureLoggedIn();
		
		// A null id is rejected before any database access.
		if (lanDeviceId == null) {
			return new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.INVALIDID);
		} 
		
		log.debug("start getVideoStreamParameters - lanDeviceDAO: " + lanDeviceDAO);
		// A null result covers both a missing device and one the user may not access, and both are
		// reported as DEVICENOTFOUND.
		LanDeviceEntity device = lanDeviceService.getLanDeviceByIdWithAccessVerification(lanDeviceId);
		if (device == null) {
			return new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.DEVICENOTFOUND);
		}
		
		// The driver is fetched for every device but is only consulted in the camera branch below.
		GenericLanDevice driver = deviceDriverFactory.getDriver(device);		
		String path = device.getParamValue("path");
		
		VideoStreamParams videoParams = new VideoStreamParams();
		
		// The gateway id is filled for every device type, including non-camera devices that skip
		// the block below.
		videoParams.gcId = device.getGatewayClient().getGatewayClientId();
		
		// Device class is compared case-insensitively, so "Camera" and "CAMERA" both qualify.
		if ("camera".equalsIgnoreCase(device.getDeviceDesc().getClassDevice())) {
			videoParams.controlParams = driver.getControlParams();				
			
			videoParams.path = path;
			videoParams.resolution = device.getParamValue("resolution");
			
			videoParams.pathLow = device.getParamValue("path_low");
			videoParams.resolutionLow = device.getParamValue("resolution_low");
			
			videoParams.snapshotPath = device.getParamValue("snapshot_path");
			videoParams.snapshotPathLow = device.getParamValue("snapshot_path_low");
			
			// Encoding names are compared exactly, so only "MPEG4" and "H264" get RTSP details;
			// both port parameters must hold integer text or parseInt throws
			// NumberFormatException.
			if ("MPEG4".equals(device.getVideoEncoding()) || "H264".equals(device.getVideoEncoding())) {					
				videoParams.pathRTSPOverHTTPGET = device.getParamValue("path_rtsp_over_http_get");
				videoParams.pathLowRTSPOverHTTPGET = device.getParamValue("path_low_rtsp_over_http_get");
				videoParams.pathRTSPOverHTTPPOST = device.getParamValue("path_rtsp_over_http_post");
				videoParams.pathLowRTSPOverHTTPPOST = device.getParamValue("path_low_rtsp_over_http_post");
				
				videoParams.rtspPort = Integer.parseInt(device.getParamValue("rtsp_port"));
				videoParams.rtspOverHttpPort = Integer.parseInt(device.getParamValue("rtsp_over_http_port"));
				
				// Assumes every camera-class device with these encodings maps to a GenericCamera
				// driver; any other driver makes this cast throw ClassCastException.
				GenericCamera cameraDriver = (GenericCamera) driver;
				videoParams.hasNativeRtspOverHttp = cameraDriver.hasNativeRtspOverHttpSupport();
				
			}
		}
		
		// A router_address means the device is reached through forwarding set up on the user's
		// router, so no IP lookup, proxy or ICE is used; router_port must hold integer text.
		if (device.hasParam("router_address")) {
			videoParams.lanDeviceId = lanDeviceId;
			videoParams.type = VideoStreamParams.VideoStreamParamType.HTTP_TCP;
			videoParams.address = device.getParamValue("router_address");
			videoParams.port = Integer.parseInt(device.getParamValue("router_port"));
			videoParams.user = device.getParamValue("viewer_user");
			videoParams.pass = device.getParamValue("viewer_pass");			
		} else {
			String deviceIpAddress;
			
			log.debug("searching actual ip address");
			
			String gcMac = device.getGatewayClient().getMac();
			// The flag chooses between trusting the IP stored in the database and asking the
			// gateway, by its MAC and the device MAC, for the camera's current address.
			if (parameterService.getBoolParameterValue(ParameterService.ParameterCode.LANDEVICE_NO_CAMERA_IP_CHECK)) {
				log.debug("download ip address from db");
				deviceIpAddress = device.getIpAddress();
			} else {
				log.debug("download ip address from gc");
				VivotekCameraIpAddressDiscoveryService vivotekCameraIpAddressDiscoveryService = containerserverServiceFactory.getVivotekCameraIpAddressDiscoveryService();
				deviceIpAddress = vivotekCameraIpAddressDiscoveryService.getCameraIpAddress(gcMac, device.getMac());
			}
						
			// Even an existing device is reported as DEVICENOTFOUND when no address could be
			// obtained.
			if (deviceIpAddress == null) {
				return new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.DEVICENOTFOUND);
			} else {
				// With ICE off, the gateway opens a TCP proxy toward the device's address and
				// port; the client is given the proxy port returned by the call together with the
				// configured public address.
				if (!parameterService.getBoolParameterValue(ParameterService.ParameterCode.ICE_ENABLE)) {
					videoParams.type = VideoStreamParams.VideoStreamParamType.HTTP_TCP;				
					videoParams.port = tcpProxyService.createTcpProxy(gcMac, 0, deviceIpAddress, device.getPort());			
					videoParams.address = ipAddress;
				} else {
					// With ICE on, the client receives the device's own LAN address and port and
					// reaches it through ICE; callers that fetch ICE settings separately can pass
					// ommitObjects to leave them out.
					videoParams.type = VideoStreamParams.VideoStreamParamType.HTTP_ICE;
					videoParams.port = device.getPort();
					if (!ommitObjects) {
						videoParams.iceParams = getICEParams();
					}
					videoParams.address = deviceIpAddress;
				}
				
				// Id and viewer credentials are filled in on both transport branches, matching the
				// router branch above.
				videoParams.lanDeviceId = lanDeviceId;
				videoParams.user = device.getParamValue("viewer_user");
				videoParams.pass = device.getParamValue("viewer_pass");
			}		
		}
		
		log.debug("exit getVideoStreamParameters(" + lanDeviceId + "); params: " + videoParams.toString());
		return new VideoStreamParamsResponse(VideoStreamParamsResponse.VideoStreamResponseStatus.OK, videoParams);	
	}

	@Override
	public ICEParams getICEParams() throws InvalidSessionException {
		log.debug("start getICEParams()");
		authUtils.ensureLoggedIn();
		
		ICEParams params = new ICEParams();
		
		params.setStunAddress(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_STUN_ADDRESS));
		Integer iceStunPort = parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_STUN_PORT);
		if (iceStunPort != null) {
			params.setStunPort(iceStunPort);
		}
		params.setTurnAddress(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_ADDRESS));
		Integer iceTurnPort = parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_TURN_PORT);
		if (iceTurnPort != null) {
			params.setTurnPort(iceTurnPort);
		}			
		params.setTurnUsername(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_USERNAME));
		params.setTurnPassword(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_TURN_PASSWORD));
		params.setRelayIp(parameterService.getParameterValue(ParameterService.ParameterCode.ICE_RELAY_IP));
		Integer iceRelayPort = parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_RELAY_PORT);
		if (iceRelayPort != null) {			
			params.setRelayPort(iceRelayPort);
		}
		Integer iceRelayPortTls = parameterService.getIntegerParameterValue(ParameterService.ParameterCode.ICE_RELAY_PORT_TLS);
		if (iceRelayPortTls != null) {			
			params.setRelayPortTLS(iceRelayPortTls);
		}
		
		return params;
	}
	
	@Override
	@Transactional(readOnly = true)
	public ICEParameters getICEParameters() throws InvalidSessionException {
		log.debug("start getICEParameters()");
		
		authUtils.ensureLoggedIn();
		
		ICEParameters parameters = new ICEParameters();
		
		parameters.setParams(getICEParams());		
				
		//find devices for current user
		List<LanDeviceEntity> ownDevices = lanDeviceDAO.findLanDevicesByUserId(authUtils.getCurrentUserId(), false, null);
		// A set removes duplicates: two own cameras and one shared camera, all behind gateway 7,
		// yield just {7}.
		Set<Integer> gcIds = new HashSet<Integer>();
		for (LanDeviceEntity device : ownDevices) {
			// Owned and shared devices pass the same filter, and a device whose gateway is marked
			// deleted is left out.
			if (deviceHasIceMode(device) && !device.getGatewayClient().isDeleted()) {
				gcIds.add(device.getGatewayClient().getGatewayClientId());
			}
		}
		
		List<LanDeviceEntity> sharedDevices = lanDeviceDAO.findLanDevicesSharedWithUser(authUtils.getCurrentUserId(), null);		
		for (LanDeviceEntity device : sharedDevices) {
			if (deviceHasIceMode(device) && !device.getGatewayClient().isDeleted()) {
				gcIds.add(device.getGatewayClient().getGatewayClientId());
			}
		}
		
		parameters.setGcIds(gcIds);
		
		// The log configuration comes from the current user's record, while the URL is shared by
		// all users.
		LogConfiguration logConf = new LogConfiguration();
		logConf.setConf(authUtils.getCurrentUser().getLogConf());		
		logConf.setUrl(buildDebuglogUrl());		
		parameters.setLogConf(logConf);
		
		return parameters;
	}
	
	/**
	 * Trims serverUrl, makes sure it ends with one slash and appends logPath without its leading
	 * slash; for example " srv/app " with "/debuglog" gives "srv/app/debuglog".
	 */
	private String buildDebuglogUrl() {
		String url = serverUrl.trim();		
		if (!url.endsWith("/")) {
			url += "/"; 
		}		
		if (logPath.startsWith("/")) {
			logPath = logPath.substring(1, logPath.length());			
		}
		url += logPath;
		
		return url;		
	}
	
	/**
	 * Selects devices that take the non-router branch of getVideoStreamPameters: not deleted,
	 * configured OK and without router_address. The ICE_ENABLE parameter is not checked here.
	 */
	private boolean deviceHasIceMode(LanDeviceEntity device) {
		return 	(!device.isDeleted()) && 
				(device.getConfigurationStatus() == LanDevice.LanDeviceConfigurationStatus.OK) && 
				(!device.hasParam("router_address"));
	}
	
	@Override
	@Transactional
	public CandidatesResponse searchCandidates(Integer gcId, String candidates) throws InvalidSessionException {
		log.debug("start searchCandidates(gcId=" + gcId + ", candidates=" + candidates + ")");
		
		authUtils.ensureLoggedIn();
		
		// Owned gateways are looked up first, and shared ones only when that finds nothing; a
		// gateway in both is taken from the owned lookup.
		GatewayClientEntity gatewayClient = gatewayClientDAO.findGatewayClientByIdAndUserId(gcId, authUtils.getCurrentUserId(), false);
		if (gatewayClient == null) {
			// search for shared items 
			gatewayClient = gatewayClientDAO.findGatewayClientByIdSharedWithUserId(gcId, authUtils.getCurrentUserId());
		}
		// No gateway MAC is known at this point, so the failure event is logged with null in its
		// place.
		if (gatewayClient == null) {
			eventlogService.registerEventlog(GCEventType.ICESETUP, null, null, 
										CandidatesResponse.CandidatesStatus.FAILED.name(), "Not found gateway client with id=" + gcId + ".");			
			return new CandidatesResponse(CandidatesResponse.CandidatesStatus.FAILED);
		}	
		
		SearchCandidatesService searchCandidatesService = containerserverServiceFactory.getSearchCandidatesService();
		// The current ICE settings go along with the client's candidate string so the gateway side
		// can gather matching candidates.
		Candidates serverCandidates = searchCandidatesService.searchCandidates(gatewayClient.getMac(), getICEParams(), candidates);
		
		if (serverCandidates == null) {
			eventlogService.registerEventlog(GCEventType.ICESETUP, gatewayClient.getMac(), null, 
										CandidatesResponse.CandidatesStatus.FAILED.name(), "Not found candidates.");			
			return new CandidatesResponse(CandidatesResponse.CandidatesStatus.FAILED);
		}	
		
		// Success events carry both sides' candidates and the port range as a JSON-like
		// description.
		eventlogService.registerEventlog(GCEventType.ICESETUP, gatewayClient.getMac(), null, 
										CandidatesResponse.CandidatesStatus.OK.name(), buildCandidatesDescription(candidates, serverCandidates));
		
		return new CandidatesResponse(CandidatesResponse.CandidatesStatus.OK, serverCandidates, gatewayClient.getDeviceType());
	}	
	
	/**
	 * For client "c1", device candidates "d1" and range 5000 to 5010 this yields
	 * {"clientCandidates":"c1", "deviceCandidates":"d1", "portRangeStart":5000,
	 * "portRangeEnd":5010}.
	 */
	private String buildCandidatesDescription(String clientCanddiates, Candidates deviceCandidates) {
		StringBuilder description = new StringBuilder();
		
		description.append("{\"clientCandidates\":\"").append(clientCanddiates); 
		description.append("\", \"deviceCandidates\":\"").append(deviceCandidates.getCandidates());
		description.append("\", \"portRangeStart\":").append(deviceCandidates.getPortRangeStart());
		description.append(", \"portRangeEnd\":").append(deviceCandidates.getPortRangeEnd()).append("}");
		
		return description.toString();
	}
	
	@Override
	@Transactional
	public byte[] getCurrentSnapshot(Integer lanDeviceId, String resolution) throws InvalidSessionException {
		log.debug("satrt getCurrentSnapshot(lanDeviceId=" + lanDeviceId + ", resolution=" + resolution+ ")");
		
		authUtils.ensureLoggedIn();
		
		LanDeviceEntity device = lanDeviceService.getLanDeviceByIdWithAccessVerification(lanDeviceId);
		if (device == null) {
			return null;
		}
		
		// Assumes the device's driver is a GenericCamera; any other driver makes this cast throw
		// ClassCastException.
		GenericCamera driver = (GenericCamera)deviceDriverFactory.getDriver(device);
			
		byte[] snapshot = driver.getCurrentSnapshot(device, resolution);
		
		log.debug("stop getCurrentSnapshot(lanDeviceId=" + lanDeviceId + ", resolution=" + resolution+ ", snapshot size = " 
						+ (snapshot != null ? snapshot.length : "null") + ")");
		return snapshot;
	}
	
	/**
	 * Same snapshot path as getCurrentSnapshot but with no login check and no access verification,
	 * since the device is loaded straight by id.
	 */
	protected byte[] getCurrentSnapshotInternal(Integer lanDeviceId, String resolution) {
		log.debug("start getCurrentSnapshot(lanDeviceId=" + lanDeviceId + ", resolution=" + resolution+ ")");
		
		LanDeviceEntity device = lanDeviceDAO.findLanDeviceById(lanDeviceId);
		if (device == null) {
			return null;
		}
		
		GenericCamera driver = (GenericCamera)deviceDriverFactory.getDriver(device);
			
		byte[] snapshot = driver.getCurrentSnapshot(device, resolution);
		
		log.debug("stop getCurrentSnapshot(lanDeviceId=" + lanDeviceId + ", resolution=" + resolution+ ", snapshot size = " 
						+ (snapshot != null ? snapshot.length : "null") + ")");
		return snapshot;
	}
}
