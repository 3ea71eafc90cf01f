/*
 * Serves the server's JSON REST API by handing each endpoint to one of the injected Spring
 * services and turning the result or failure into a response object. Most handlers are thin: they
 * call a service and, when it throws InvalidSessionException, return null, which the JAX-RS
 * runtime sends as an empty response. Some handlers first check a login or a role through
 * authUtils. Newer handlers catch a service-specific exception and return its error code, using a
 * generic ERROR code for anything else. The caller's address comes from getRealRemoteAddr, which
 * reads the injected servlet request. Device reports (ICE and video status, HA engine backup and
 * restore, firmware version queries) also write an eventlog entry with an OK or error status.
 */
package pl.solrivo.restserver.rest;

import com.weldenor.gdserver.rest.response.GetBlockedDevicesResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.hm.WebViewer.shared.model.AccountSettings;
import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationCheckData;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationData;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ChangePassAsAdminData;
import pl.solrivo.hm.WebViewer.shared.model.CheckConfigurationStatus;
import pl.solrivo.hm.WebViewer.shared.model.DeviceSharedWithResponse;
import pl.solrivo.hm.WebViewer.shared.model.Event;
import pl.solrivo.hm.WebViewer.shared.model.GCEventType;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClientSendData;
import pl.solrivo.hm.WebViewer.shared.model.ICEParameters;
import pl.solrivo.hm.WebViewer.shared.model.LDEventType;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.Message;
import pl.solrivo.hm.WebViewer.shared.model.ReconfigurationDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.RegisterResponse;
import pl.solrivo.hm.WebViewer.shared.model.ShareDeviceResponse;
import pl.solrivo.hm.WebViewer.shared.model.Transaction;
import pl.solrivo.hm.WebViewer.shared.model.UnshareDeviceResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpgradeFirmwareStatus;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.hm.WebViewer.shared.model.VerifyPasswordStatus;
import pl.solrivo.restserver.db.main.MacParamEntity;
import pl.solrivo.restserver.rest.notify.AddVoipNotificationTokenResponse;
import pl.solrivo.restserver.rest.notify.CleanNotificationRecipientRequest;
import pl.solrivo.restserver.rest.notify.NotificationRecipientRequest;
import pl.solrivo.restserver.rest.notify.NotificationRecipientResponse;
import pl.solrivo.restserver.rest.notify.NotificationResponse;
import pl.solrivo.restserver.rest.notify.RemoveVoipNotificationTokenResponse;
import pl.solrivo.restserver.rest.notify.VoipNotification;
import pl.solrivo.restserver.rest.notify.VoipNotificationToken;
import pl.solrivo.restserver.rest.notify.VoipNotifyResponse;
import pl.solrivo.restserver.rest.response.ActivateGcResponse;
import pl.solrivo.restserver.rest.response.AuthenticateResponse;
import pl.solrivo.restserver.rest.response.CandidatesResponse;
import pl.solrivo.restserver.rest.response.ChangePasswordData;
import pl.solrivo.restserver.rest.response.ChangePasswordResponse;
import pl.solrivo.restserver.rest.response.CreateSessionResponse;
import pl.solrivo.restserver.rest.response.DeviceVerificationResponse;
import pl.solrivo.restserver.rest.response.ErrorReportResponse;
import pl.solrivo.restserver.rest.response.ExtendValidityResponse;
import pl.solrivo.restserver.rest.response.ForgotPasswordResponse;
import pl.solrivo.restserver.rest.response.GCStatusResponse;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.GetCommServerUrlResponse;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse;
import pl.solrivo.restserver.rest.response.GetVersionResponse;
import pl.solrivo.restserver.rest.response.HAEngineResponse;
import pl.solrivo.restserver.rest.response.IPAddressResponse;
import pl.solrivo.restserver.rest.response.LogoutResponse;
import pl.solrivo.restserver.rest.response.NewChangePasswordReponse;
import pl.solrivo.restserver.rest.response.ParameterValueResponse;
import pl.solrivo.restserver.rest.response.ProcessEventResponse;
import pl.solrivo.restserver.rest.response.RecordingControlResponse;
import pl.solrivo.restserver.rest.response.RefreshFirmwareCacheResponse;
import pl.solrivo.restserver.rest.response.RemoveEventResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.RemoveUserResponse;
import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.SetDynDNSRequest;
import pl.solrivo.restserver.rest.response.SettingsResponse;
import pl.solrivo.restserver.rest.response.StatusResponse;
import pl.solrivo.restserver.rest.response.UpdateAccountSettingsResponse;
import pl.solrivo.restserver.rest.response.UpdateSettingStatusResponse;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.service.ChangePasswordException;
import pl.solrivo.restserver.service.ChangeWebAccountPasswordException;
import pl.solrivo.restserver.service.DailyStatisticsService;
import pl.solrivo.restserver.service.DynDNSService;
import pl.solrivo.restserver.service.EventService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.FirmwareService;
import pl.solrivo.restserver.service.FirmwareVersion;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.GetDynDNSException;
import pl.solrivo.restserver.service.GetWebAccountsException;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.MacParamService;
import pl.solrivo.restserver.service.MessagesService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.PaymentService;
import pl.solrivo.restserver.service.SetDynDNSException;
import pl.solrivo.restserver.service.SettingsService;
import pl.solrivo.restserver.service.UnblockGatewayClientException;
import pl.solrivo.restserver.service.UserService;
import pl.solrivo.restserver.service.VerifyDynDNSException;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.WebAccountService;
import pl.solrivo.restserver.service.WeeklyStatisticsService;
import pl.solrivo.restserver.service.crm.CrmCommunicationService;
import pl.solrivo.restserver.service.crm.CrmProxyResponseModel;
import pl.solrivo.restserver.service.crm.GetRecommendationsException;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;
import pl.solrivo.restserver.service.impl.AuthenticationUtils;
import pl.solrivo.restserver.service.impl.CreateWebAccountException;
import pl.solrivo.restserver.service.impl.DeleteWebAccountException;
import pl.solrivo.restserver.service.impl.DeviceSessions;
import pl.solrivo.restserver.service.impl.GetFirmwareVersionException;
import pl.solrivo.restserver.service.impl.GetMacParamException;
import pl.solrivo.restserver.service.impl.GetMacParamWithHaidException;
import pl.solrivo.restserver.service.impl.SetMacParamException;
import pl.solrivo.restserver.service.notify.NotificationException;
import pl.solrivo.restserver.service.notify.NotificationMessage;
import pl.solrivo.restserver.service.notify.NotificationRecipientException;
import pl.solrivo.restserver.service.notify.NotificationService;
import pl.solrivo.restserver.service.notify.VoipService;
import pl.solrivo.restserver.util.Version;

@Path("/")
@Produces("application/json; charset=UTF-8")
@Service
public class RESTHandler implements RESTHandlerInterface {

	/**
	 * Compiled-in version; getVersion returns it only when the application manifest cannot be
	 * read.
	 */
	public final static Version VERSION = new Version(3, 8, 5);

	private Logger log = Logger.getLogger(RESTHandler.class);

	/**
	 * The service references below are filled by the autowired setters and shared by every
	 * request, and each handler calls its service without a null check.
	 */
	private GatewayClientService gatewayClientService;

	private LanDeviceService lanDeviceService;

	private SettingsService settingsService;

	private UserService userService;

	private VideoStreamService videoStreamService;

	private EventService eventService;

	private EventlogService eventlogService;

	private AuthenticationUtils authUtils;

	private PaymentService paymentService;

	private ParameterService parameterService;

	private MessagesService messagesService;

	private DynDNSService dynDNSService;

	private MacParamService macParamService;

	private WebAccountService webAccountService;

	private VoipService voipService;

	private DailyStatisticsService dailyStatisticsService;

	private WeeklyStatisticsService weeklyStatisticsService;

	private FirmwareService firmwareService;

	private NotificationService notificationService;

	private CrmCommunicationService crmCommunicationService;

	/**
	 * Accepted values for the type query of generateStatistics, which upper-cases the text before
	 * matching, so "day" selects DAY.
	 */
	private static enum StatsType {
		WEEK, DAY, DEVICE_CONNECTED
	}

	/**
	 * Injected by the JAX-RS runtime. getRealRemoteAddr and getVersion read it, and addVoip and
	 * pushNotification print it in their warnings.
	 */
	@Context
	private HttpServletRequest request;

	/**
	 * Device session registry; only getSessions reads it, to dump its contents to the log.
	 */
	@Autowired
	private DeviceSessions sessions;

	/**
	 * Picks the client address in a fixed order: the x-real-ip header, then x-forwarded-for, then
	 * the socket's remote address. A header value is returned unchanged, so services and the
	 * eventlog receive exactly the text the proxy wrote.
	 */
	private String getRealRemoteAddr() {
		String result = request.getHeader("x-real-ip");
		if (result == null) {
			result = request.getHeader("x-forwarded-for");
		}
		if (result == null) {
			result = request.getRemoteAddr();
		}
		return result;
	}

	@Autowired
	@Required
	public void setCrmCommunicationService(CrmCommunicationService crmCommunicationService) {
		this.crmCommunicationService = crmCommunicationService;
	}

	@Autowired
	@Required
	public void setGatewayClientService(GatewayClientService gatewayClientService) {
		this.gatewayClientService = gatewayClientService;
	}

	@Autowired
	@Required
	public void setLanDeviceService(LanDeviceService lanDeviceService) {
		this.lanDeviceService = lanDeviceService;
	}

	@Autowired
	@Required
	public void setSettingsService(SettingsService settingsService) {
		this.settingsService = settingsService;
	}

	@Autowired
	@Required
	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	@Autowired
	@Required
	public void setVideoStreamService(VideoStreamService videoStreamService) {
		this.videoStreamService = videoStreamService;
	}

	@Autowired
	@Required
	public void setEventService(EventService eventService) {
		this.eventService = eventService;
	}

	@Autowired
	@Required
	public void setEventlogService(EventlogService eventlogService) {
		this.eventlogService = eventlogService;
	}

	@Autowired
	@Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Autowired
	@Required
	public void setPaymentService(PaymentService paymentService) {
		this.paymentService = paymentService;
	}

	@Autowired
	@Required
	public void setParameterService(ParameterService service) {
		this.parameterService = service;
	}

	@Autowired
	@Required
	public void setMessagesService(MessagesService service) {
		this.messagesService = service;
	}

	@Autowired
	@Required
	public void setDynDNSService(DynDNSService dynDNSService) {
		this.dynDNSService = dynDNSService;
	}

	@Autowired
	@Required
	public void setMacParamService(MacParamService macParamService) {
		this.macParamService = macParamService;
	}

	@Autowired
	@Required
	public void setWebAccountService(WebAccountService webAccountService) {
		this.webAccountService = webAccountService;
	}

	@Autowired
	@Required
	public void setVoipService(VoipService voipService) {
		this.voipService = voipService;
	}

	@Autowired
	@Required
	public void setDailyStatisticsService(DailyStatisticsService dailyStatisticsService) {
		this.dailyStatisticsService = dailyStatisticsService;
	}

	@Autowired
	@Required
	public void setWeeklyStatisticsService(WeeklyStatisticsService weeklyStatisticsService) {
		this.weeklyStatisticsService = weeklyStatisticsService;
	}

	@Autowired
	@Required
	public void setFirmwareService(FirmwareService firmwareService) {
		this.firmwareService = firmwareService;
	}

	@Autowired
	@Required
	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	/**
	 * Typical pass-through handler: the service result is returned as is, and a session failure
	 * becomes null, which reaches the client as an empty response rather than an error status.
	 */
	@Override
	@GET
	@Path("/gc")
	public List<GatewayClient> getGatewayClients() {
		try {
			return gatewayClientService.getGatewayClients();
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * The activation code comes from the query and is forwarded unchanged, so a missing code
	 * reaches the service as null.
	 */
	@Override
	@GET
	@Path("/gc/activate")
	public ActivateGcResponse activeteGatewaClient(@QueryParam("code") String code) {
		try {
			return gatewayClientService.activeteGatewaClient(code);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * The path id is bound as an Integer, and the service's RemoveResponse is returned unchanged.
	 */
	@Override
	@DELETE
	@Path("/gc/{gcId}")
	public RemoveResponse removeGatewayClient(@PathParam("gcId") Integer gatewayClientId) {
		try {
			return gatewayClientService.removeGatewayClient(gatewayClientId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/gc/{gcId}/icestatus")
	public String reportICEStatus(
			@PathParam("gcId") int gatewayClientId,
			@QueryParam("status") boolean status,
			@QueryParam("icetype") String icetype
			) {
		// The address is resolved once so that the debug line and the stored event show the same
		// value.
		String ip = getRealRemoteAddr();
		log.debug("reportICEStatus: gcId = " + gatewayClientId + ", status = " + status + ", ip = " + ip + ", icetype = "
				+ icetype);
		String description,statusValue;
		// A successful report stores the ICE type as the event description with status OK. A
		// failed one stores an empty description and FAILED and ignores icetype. For example,
		// status=true and icetype=relay gives (OK, relay), while status=false gives (FAILED, "").
		if(status) {
			description = icetype;
			statusValue = "OK";
		}
		else {
			description = "";
			statusValue = "FAILED";
		}
		String mac;
		// The gateway MAC must be resolved before logging because it identifies the event. If the
		// lookup fails for lack of a session, nothing is logged and null is returned.
		try {
			mac = gatewayClientService.getGatewayClientMACById(gatewayClientId);
		} catch (InvalidSessionException e) {
			return null;
		}
		eventlogService.registerEventlog(
				GCEventType.CLIENTICE, 
				mac,
				ip,
				statusValue,
				description);
		// An empty string tells the client that the report was recorded, which separates it from
		// the null returned on a session failure.
		return "";
	}

	@Override
	@GET
	@Path("/gc/{gcId}")
	public GCStatusResponse getGatewayClientStatus(@PathParam("gcId") int gatewayClientId) {
		try {
			return gatewayClientService.getGatewayClientStatus(gatewayClientId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/ld")
	public GetLanDevicesResponse getLanDevices(@QueryParam("class") String deviceClass) {
		// When the class query is omitted, the list is limited to the default class "camera".
		if(deviceClass == null){
			deviceClass = "camera";
		}
		try {
			return lanDeviceService.getLanDevices(getRealRemoteAddr(),deviceClass);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/ld/{lanDeviceId}")
	public LanDevice getLanDevice(@PathParam("lanDeviceId") Integer lanDeviceId) {
		// The caller's address is passed with the id, so the service can take into account where
		// the request came from.
		try {
			return lanDeviceService.getLanDevice(lanDeviceId, getRealRemoteAddr());
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/gc/{gcId}/ld")
	public List<LanDevice> getLanDevicesForGc(@PathParam("gcId") Integer gcId) {
		try {
			return lanDeviceService.getLanDevicesForGc(gcId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/gc/{gcId}/ld/search")
	public List<LanDevice> findLanDevices(@PathParam("gcId") Integer gcId) {
		try {
			return lanDeviceService.findLanDevices(gcId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/gc/{gcId}/ld/verify")
	public DeviceVerificationResponse verifyDiscoveredLanDevice(@PathParam("gcId") Integer gcId,
			@QueryParam("mac") String mac, @QueryParam("address") String address,@QueryParam("deviceDescId") Integer deviceDescId) {
		// mac, address and deviceDescId are taken from query values. Each is null when omitted,
		// and the service receives them as they are.
		try {
			return lanDeviceService.verifyDiscoveredLanDevice(gcId, mac, address,deviceDescId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@POST
	@Path("/ld")
	@Consumes(MediaType.APPLICATION_JSON)
	public SaveResponse addLanDevice(LanDevice device) {
		// The device to store is the whole JSON body, and the service's SaveResponse reports the
		// outcome.
		try {
			return lanDeviceService.addLanDevice(device);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/ld/{lanDeviceId}/videostream")
	public VideoStreamParamsResponse getVideoStreamPameters(@PathParam("lanDeviceId") Integer lanDeviceId) {
		// For this endpoint the second service argument is always false.
		try {
			return videoStreamService.getVideoStreamPameters(lanDeviceId,false);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@DELETE
	@Path("/ld/{lanDeviceId}")
	public RemoveResponse removeLanDevice(@PathParam("lanDeviceId") Integer lanDeviceId) {
		try {
			return lanDeviceService.removeLanDevice(lanDeviceId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/ld/{lanDeviceId}/settings")
	public SettingsResponse getLanDeviceSettings(@PathParam("lanDeviceId") Integer lanDeviceId, @QueryParam("appleDeviceId") String appleDeviceId) {
		// appleDeviceId is passed through unchanged and is null when the query omits it.
		try {
			return settingsService.getLanDeviceSettings(lanDeviceId,appleDeviceId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@PUT
	@Path("/ld/{lan_device_id}/settings")
	@Consumes(MediaType.APPLICATION_JSON)
	public SaveResponse updateLanDeviceSettings(@PathParam("lan_device_id") Integer lanDeviceId, LanDevice settings, @QueryParam("appleDeviceId") String appleDeviceId) {
		// The path id and the JSON body are passed separately, and nothing here compares them with
		// any id inside the body.
		try {
			return settingsService.updateLanDeviceSettings(lanDeviceId, settings, appleDeviceId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/ld/{lan_device_id}/videostatus")
	public String reportVideoStatus(
			@PathParam("lan_device_id") Integer lanDeviceId,
			@QueryParam("status") boolean status,
			@QueryParam("ip") String ip
			) {
		// Unlike reportICEStatus, the address logged here is the ip query value sent by the
		// caller, not the one from getRealRemoteAddr. It is null when the query omits it.
		log.debug("reportVideoStatus: lan_device_id = " + lanDeviceId + ", status = " + status);
		String cameraMac,description;
		// Both lookups must succeed before logging. The camera MAC identifies the event and the
		// device's address and port become its description. A session failure skips logging and
		// returns null.
		try {
			cameraMac = lanDeviceService.getLanDeviceMACById(lanDeviceId);
			description = lanDeviceService.getLanDeviceIpAndPortById(lanDeviceId);
		} catch (InvalidSessionException e) {
			return null;
		}
		eventlogService.registerEventlog(
				GCEventType.VIDEOSTREAM, 
				cameraMac, 
				ip,
				status ? "OK" : "FAILED",
				description
				);
		return "";
	}

	@Override
	@GET
	@Path("/ice/params")
	public ICEParameters getICEParameters() {
		try {
			return videoStreamService.getICEParameters();
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/ice/search")
	public CandidatesResponse searchCandidates(@QueryParam("gcId") Integer gcId, @QueryParam("candidates") String candidates) {
		try {
			return videoStreamService.searchCandidates(gcId, candidates);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@POST
	@Path("/user/register")
	@Consumes(MediaType.APPLICATION_JSON)
	public RegisterResponse registerUser(User user, @QueryParam("captcha") String captcha) {
		// No session is needed to register, and the captcha value is forwarded to the service with
		// the user from the body.
		return userService.registerUser(user, captcha);
	}

	/**
	 * Builds the same AuthenticationData that the POST login endpoints receive, but from query
	 * values. An absent rm parameter binds to false because it is a primitive boolean. This
	 * endpoint uses the service call without the extra boolean.
	 */
	@GET
	@Path("/user/log")
	public AuthenticateResponse authenticateUser(@QueryParam("usr") String usr, @QueryParam("pass")String pass, @QueryParam("rm") boolean rme){
		AuthenticationData data = new AuthenticationData();		
		data.setUsername(usr);
		data.setPassword(pass);
		data.setRememberMe(rme);
		return userService.authenticateUser(data,getRealRemoteAddr());
	}

	/**
	 * The two POST login endpoints differ only in the flag passed to the service: false here, true
	 * in authenticateUserWithPassExpiry.
	 */
	@Override
	@POST
	@Path("/user/authenticate")
	@Consumes(MediaType.APPLICATION_JSON)
	public AuthenticateResponse authenticateUserWithoutPassExpiry(AuthenticationData data) {
		return userService.authenticateUser(data,false,getRealRemoteAddr());
	}

	@Override
	@POST
	@Path("/user/login")
	@Consumes(MediaType.APPLICATION_JSON)
	public AuthenticateResponse authenticateUserWithPassExpiry(AuthenticationData data) {
		return userService.authenticateUser(data,true,getRealRemoteAddr());
	}

	@Override
	@GET
	@Path("/user/logout")
	public LogoutResponse logoutUser() {
		try {
			return userService.logoutUser();
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * Always returns a body: OK when authUtils accepts the session, FAILED when it throws, never
	 * null.
	 */
	@Override
	@GET
	@Path("/user/ensureLogedIn")
	public AuthenticateResponse ensureLogedIn() {
		try {
			authUtils.ensureLoggedIn();
			return new AuthenticateResponse(AuthenticateResponse.AuthenticateStatus.OK);
		} catch (InvalidSessionException e) {
			return new AuthenticateResponse(AuthenticateResponse.AuthenticateStatus.FAILED);
		}
	}

	@Override
	@GET
	@Path("/user")
	public AccountSettings getAccountSettings() {
		// The login is checked here before the service is asked, so getSettings runs only for a
		// logged-in session.
		try {
			authUtils.ensureLoggedIn();
			return userService.getSettings();
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * Same order as getAccountSettings: the login check first, then the update with the settings
	 * from the JSON body.
	 */
	@Override
	@PUT
	@Path("/user")
	@Consumes(MediaType.APPLICATION_JSON)
	public UpdateAccountSettingsResponse updateUserSettings(AccountSettings settings) {
		try {
			authUtils.ensureLoggedIn();
			return userService.updateSettings(settings);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@DELETE
	@Path("/user")
	public RemoveUserResponse removeUser(@QueryParam("userId") Integer userId) {
		// The user id comes from the query, and the service decides whether the current session
		// may remove it.
		try {
			return userService.removeUser(userId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@POST
	@Path("/user/check")
	public AuthenticationStatus checkAuthenticationStatus(AuthenticationCheckData data) {
		// No session is required. The status is decided from the remember-me cookie in the body
		// and the caller's address.
		return userService.checkAuthenticationStatus(data.getRememberMeCookie(),getRealRemoteAddr());
	}

	@Override
	@POST
	@Path("/user/verifyPassword")
	public VerifyPasswordStatus verifyPassword(String password) {
		// The raw request body string is passed as the password.
		try {
			return userService.verifyPassword(password);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/user/forgotPassword")
	public ForgotPasswordResponse forgotPassword(
			@QueryParam("username") String username,
			@QueryParam("email") String email) {
		// Works without a session; both username and email come from query values.
		return userService.forgotPassword(username,email);
	}

	@Override
	@POST
	@Path("/user/changePassword")
	@Consumes(MediaType.APPLICATION_JSON)
	public NewChangePasswordReponse changePassword(ChangePasswordData data) {
		// Success and failure both return NewChangePasswordReponse. A null error code means the
		// change went through; otherwise it carries the code from ChangePasswordException.
		try {
			userService.changePassword(data.getUsername(),data.getOldPassword(),data.getNewPassword());
		} catch (ChangePasswordException e) {
			return new NewChangePasswordReponse(e.getErrorCode());
		}
		return new NewChangePasswordReponse(null);
	}

	@Override
	@GET
	@Path("/ld/{lanDeviceId}/recording")
	public RecordingControlResponse recordingControl(
			@PathParam("lanDeviceId") Integer lanDeviceId,
			@QueryParam("isRecording") boolean isRecording) {
		try {
			return eventService.recordingControl(lanDeviceId, isRecording);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * Returns the service's map from device id to recording flag as JSON.
	 */
	@Override
	@GET
	@Path("/ld/recordingStatus")
	public Map<Integer, Boolean> getRecordingStatus() {
		try {
			return eventService.getRecordingStatus();
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/event")
	public List<Event> getEvents() {
		try {
			return eventService.getEvents();
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/event/{eventId}")
	public Event getEvent(@PathParam("eventId") Integer eventId) {
		try {
			return eventService.getEvent(eventId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@DELETE
	@Path("/event/{eventId}")
	public RemoveEventResponse removeEvent(@PathParam("eventId") Integer eventId) {
		try {
			return eventService.removeEvent(eventId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/messages")
	public List<Message> getMessages(@QueryParam("version") String version, @QueryParam("lang") String lang, @QueryParam("platform") String platform) {
		// The service throws no session exception, so this endpoint has no catch. version, lang
		// and platform are null when omitted.
		return messagesService.getMessages(version, lang, platform);
	}

	@Override
	@GET
	@Path("/ld/{lanDeviceId}/updateSingleSetting")
	public UpdateSettingStatusResponse updateLanDeviceParam(
			@PathParam("lanDeviceId") Integer lanDeviceId,
			@QueryParam("paramName") String paramName,
			@QueryParam("paramValue") String paramValue) {
		// The service result for the single name and value update is wrapped in
		// UpdateSettingStatusResponse. The session is checked inside the service, and its
		// InvalidSessionException yields null.
		try {
			return new UpdateSettingStatusResponse(
					lanDeviceService.updateLanDeviceParamWithAuth(lanDeviceId, paramName, paramValue));
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/ld/status")
	public Map<Integer, LanDeviceStatus> getLanDevicesStatus() {
		try {
			return lanDeviceService.getStatus();
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * There is no catch, so an InvalidSessionException propagates to the JAX-RS runtime. The
	 * service result is returned as its toString text.
	 */
	@GET
	@Path("/rssi/{id}")
	public String testRssi(@PathParam("id") Integer id) throws InvalidSessionException {
		return lanDeviceService.checkRssi(id).toString();
	}

	@GET
	@Path("/ld/{lanDeviceId}/triggerEvent")
	public ProcessEventResponse triggerExternalEvent(
			@PathParam("lanDeviceId") Integer lanDeviceId,
			@QueryParam("triggerType") String triggerType,
			@QueryParam("mediaType") String mediaType,
			@QueryParam("videoDuration") Integer videoDuration) {
		// Requires the INTEGRATION role rather than a user login. The null arguments fill
		// processEvent parameters for which this endpoint has no input.
		log.debug("start triggerExternalEvent(lanDeviceId=" + lanDeviceId + ", triggerType=" + triggerType
				+ ", mediaType=" + mediaType + ", videoDuration=" + videoDuration + ")");
		try {
			authUtils.ensureHasRole(AuthenticationUtils.Role.INTEGRATION);
			return eventService.processEvent(lanDeviceId, triggerType, null, mediaType, videoDuration, null, null);
		} catch (InvalidSessionException e) {
			log.debug("InvalidSessionException has been thrown: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The username comes from the path. A session failure is logged at debug level and returns
	 * null.
	 */
	@POST
	@Path("/user/newsession/{username}")
	public CreateSessionResponse createSession(@PathParam("username") String username) {
		try {
			return userService.createSession(username);
		} catch (InvalidSessionException e) {
			log.debug("InvalidSessionException has been thrown: " + e.getMessage());
			return null;
		}
	}

	@POST
	@Path("/ld/{lanDeviceId}/extendValidity")
	@Consumes("application/json")
	public ExtendValidityResponse extendValidity(@PathParam("lanDeviceId") Integer lanDeviceId, Transaction transaction) {
		// The device id comes from the path and the Transaction from the JSON body; both are
		// logged before the service call.
		log.debug("start extendValidity(lanDeviceId=" + lanDeviceId + ", transaction=" + transaction + ")");
		try {
			return paymentService.extendValidity(lanDeviceId, transaction);
		} catch (InvalidSessionException e) {
			log.debug("InvalidSessionException has been thrown: " + e.getMessage());
			return null;
		}
	}

	@Override
	@GET
	@Path("/ld/activate")
	public ActivateCameraResponse activeteLanDeviceClient(@QueryParam("code") String code) {
		try {
			// Activates by code as a NAS device with trial fixed to false. registerCamera makes
			// the same service call with the Camera type and the caller's trial flag.
			return lanDeviceService.activateCamera(code, false, LanDeviceServiceExt.DeviceType.NAS, getRealRemoteAddr());
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@GET
	@Path("/device/registerCamera")
	public ActivateCameraResponse registerCamera(@QueryParam("code") String code, @QueryParam("trial") boolean trial)
			throws InvalidSessionException {
		// Session failures are not caught here, so they propagate to the JAX-RS runtime instead of
		// becoming null.
		return lanDeviceService.activateCamera(code, trial, LanDeviceServiceExt.DeviceType.Camera, getRealRemoteAddr());
	}

	@Override
	@GET
	@Path("/param/get")
	public ParameterValueResponse paramGet(@QueryParam("name") String name) {
		log.debug("requested name: " + name);
		try {
			// Searches the ParameterCode constants for one whose code equals the requested name.
			// An absent name matches none, because equals(null) is false.
			for (ParameterService.ParameterCode code : ParameterService.ParameterCode.values()) {
				if (code.getCode().equals(name)) {
					// Concatenating with "" turns any value type into text, and a null value
					// becomes the string "null".
					String value = "" + parameterService.getParameterValueWhenLoggedIn(code);
					log.debug("name correct, returning value");
					return new ParameterValueResponse(value);
				}
			}
			// An unknown name returns the same null as a missing session, so the client cannot
			// tell the two apart.
			log.debug("invalid name of parameter, returning null");
			return null;
		} catch (InvalidSessionException e) {
			log.debug("not logged in, returning null");
			return null;
		}
	}

	@Override
	@GET
	@Path("/user/loginAs")
	public AuthenticateResponse loginAsUser(@QueryParam("userId") Integer userId) {
		try {
			// The service's boolean becomes OK or FAILED, and a session failure also becomes
			// FAILED instead of null.
			if (userService.loginAsUser(userId)) {
				return new AuthenticateResponse(AuthenticateResponse.AuthenticateStatus.OK);
			} else {
				return new AuthenticateResponse(AuthenticateResponse.AuthenticateStatus.FAILED);
			}
		} catch (InvalidSessionException e) {
			return new AuthenticateResponse(AuthenticateResponse.AuthenticateStatus.FAILED);
		}
	}

	@Override
	@POST
	@Path("/user/changePassAsAdmin")
	@Consumes(MediaType.APPLICATION_JSON)
	public ChangePasswordResponse changePassAsAdmin(ChangePassAsAdminData data) {
		try {
			// The target user id and the new password both come from the JSON body.
			Integer userId = data.getUserId();
			String password = data.getPassword();
			return userService.changePasswordAsAdmin(userId, password);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/ld/checkConfigAsAdmin/{id}")
	public StatusResponse checkConfigStatus(@PathParam("id") Integer lanDeviceId) {
		try {
			// The enum result is sent by its constant name, so renaming a constant changes the
			// text clients receive; reconfigure below does the same.
			CheckConfigurationStatus status = lanDeviceService.checkLanDeviceConfigurationAsAdmin(lanDeviceId);
			return new StatusResponse(status.name());
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/ld/reconfigureAsAdmin/{id}")
	public StatusResponse reconfigure(@PathParam("id") Integer lanDeviceId) {
		try {
			ReconfigurationDeviceStatus status = lanDeviceService.reconfigureLanDeviceAsAdmin(lanDeviceId);
			return new StatusResponse(status.name());
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@POST
	@Path("/gc/sendData")
	public GatewayClientResponse gatewayClientSendData(GatewayClientSendData data) {
		try {
			String mac = data.getMac();
			String url = data.getUrl();
			// Only an explicit GET is sent without a body. Any other method, including a missing
			// one (== on null is false), goes through sendPost with the body from the request.
			if (data.getMethod() == GatewayClientSendData.Method.GET) {
				return gatewayClientService.send(mac, url);
			} else {
				String body = data.getBody();
				return gatewayClientService.sendPost(mac, url, body);
			}
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/gc/updateFirmware/{id}")
    public SaveResponse updateFirmware(@PathParam("id") Integer gatewayClientId) {
        try {
            // The full GatewayClient is loaded by id first because the update call takes the
            // entity, not the id.
            GatewayClient gatewayClient = gatewayClientService.getGatewayClient(gatewayClientId);
            return gatewayClientService.updateGatewayClient(gatewayClient);
        } catch (InvalidSessionException e) {
            return null;
        }
    }

	@Override
	@GET
	@Path("/ld/upgradeFirmware/{id}")
	public UpgradeFirmwareStatus upgradeFirmware(@PathParam("id") Integer lanDeviceId) {
		try {
			return lanDeviceService.upgradeFirmware(lanDeviceId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/gc/upgradeGatewayClient/{id}")
	public GatewayClientResponse updateGatewayClient(@PathParam("id") Integer gatewayClientId) {
		try {
			// The id is resolved to a GatewayClient only to get the MAC that the upgrade call
			// needs.
			GatewayClient gatewayClient = gatewayClientService.getGatewayClient(gatewayClientId);
			return gatewayClientService.upgradeGatewayClient(gatewayClient.getMac());
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/gc/restartGatewayClient/{mac}")
	public GatewayClientResponse restartGatewayClient(@PathParam("mac") String macAddress) {
		try {
			return gatewayClientService.restart(macAddress);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/gc/getPublicIP/{id}")
	public IPAddressResponse getGatewayClientPublicIp(@PathParam("id") Integer gatewayClientId) {
		try {
			GatewayClient gc = gatewayClientService.getGatewayClient(gatewayClientId);
			// Returns the stored public address together with the name of the client's status.
			return new IPAddressResponse(gc.getPublicIpAddress(), gc.getStatus().name());
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * The MAC and the script name both come from path segments and are forwarded unchanged.
	 */
	@Override
	@GET
	@Path("/gc/executeScript/{mac}/{script}")
	public GatewayClientResponse executeScript(@PathParam("mac") String macAddress,
			@PathParam("script") String scriptName) {
		try {
			return gatewayClientService.runScript(macAddress, scriptName);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@GET
	@Path("/test/processDevices")
	public String processDevices(){
		// The expiry notification runs first and outside the try, so a session failure in
		// manageDevicesProduct affects only the second step.
		lanDeviceService.notifyDeviceValidityExpiryApproach();
		try {
			lanDeviceService.manageDevicesProduct();
			return "";
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/ld/connectivityerror/{id}/{error}")
	public ErrorReportResponse errorReport(@PathParam("id") Integer lanDeviceId, @PathParam("error") String errorString) {
		// The error text is only logged. The check uses the device id and the caller's address,
		// and unlike most handlers a session failure yields a FAILED status instead of null.
		log.debug("Received error report for LD " + lanDeviceId + ": " + errorString);
		try {
			return lanDeviceService.checkLanDeviceAfterErrorReport(lanDeviceId, getRealRemoteAddr());
		} catch (InvalidSessionException e) {
			return new ErrorReportResponse(ErrorReportResponse.Status.FAILED);
		}
	}

	/**
	 * The device id and the email are query values on a POST; unshareDevice below takes the same
	 * pair.
	 */
	@Override
	@POST
	@Path("/ld/share")
	public ShareDeviceResponse shareDevice(@QueryParam("lanDeviceId") Integer lanDeviceId, @QueryParam("email") String email) {
		try {
			return lanDeviceService.shareLanDevice(lanDeviceId, email);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@POST
	@Path("/ld/unshare")
	public UnshareDeviceResponse unshareDevice(@QueryParam("lanDeviceId") Integer lanDeviceId, @QueryParam("email") String email) {
		try {
			return lanDeviceService.unshareLanDevice(lanDeviceId, email);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@Override
	@GET
	@Path("/ld/{lanDeviceId}/sharedWith")
	public DeviceSharedWithResponse getDeviceSharedWith(@PathParam("lanDeviceId") Integer lanDeviceId) {
		try {
			return lanDeviceService.getDeviceSharedWith(lanDeviceId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@GET
	@Path("/sessions")
	public String getSessions() {
		// Writes each device key and its session to the info log. The reply is always "ok", so the
		// data can only be seen in the log.
		Set<String> devices = sessions.devices();
		log.info(">>> Device's session size: " + devices.size());
		for (String dev : devices) {
			log.info(">>> " + dev + " --> " + sessions.get(dev));
		}
		return "ok";
	}

	@GET
	@Path("/version")
	public GetVersionResponse getVersion() {
		// The servlet context is reached through getSession(), which creates a session when the
		// caller has none.
		ServletContext application = request.getSession().getServletContext();
		// try-with-resources closes the manifest stream. The version and build timestamp come from
		// the main attributes and are null when the manifest lacks those keys.
		try (InputStream inputStream = application.getResourceAsStream("/META-INF/MANIFEST.MF")) {
			Manifest manifest = new Manifest(inputStream);
			Attributes attr = manifest.getMainAttributes();
			String version = attr.getValue("Implementation-Version");
			String buildTimestamp = attr.getValue("X-Build-Timestamp");
			return new GetVersionResponse(version, buildTimestamp);
		} catch (IOException ex) {
			// When the manifest cannot be read, the response falls back to the compiled VERSION
			// constant.
			return new GetVersionResponse(VERSION.toString());
		}
	}

	@GET
	@Path("/gc/{mac}/commServer")
	public GetCommServerUrlResponse getCommServerUrl(@PathParam("mac") final String mac) {
		try {
			// The ADMIN role is checked before the lookup, and a missing role returns null like a
			// missing session.
			authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
			return gatewayClientService.getCommServerUrl(mac);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	@GET
	@Path("/pm/test")
	public String pmtest0(){
		// The address is read once on the request thread and captured as a final local, so the
		// worker threads never touch the injected request.
		final String ip = getRealRemoteAddr();
		Thread[] threads = new Thread[5];
		// Five threads are created, then started in a second loop. Each activates the same fixed
		// code as a NAS device. The handler returns "ok" without waiting, so only session failures
		// show up, as warnings in the log.
		for(int i=0;i<5;++i){
			threads[i] = new Thread(new Runnable(){

				@Override
				public void run() {
					try {
						lanDeviceService.activateCamera("E0:CE:C3:2F:C3:C3", false, LanDeviceServiceExt.DeviceType.NAS, ip);
					} catch (InvalidSessionException e) {
						log.warn("Failed to activate device in pm test: " + e.getMessage());
					}
				}
			});
		}
		for(Thread thread : threads){
			thread.start();
		}
		return "ok";
	}

	@GET
	@Path("/dyndns/verify")
	public VerifyDynDNSResponse verifyDynDNS(@QueryParam("name") String name) {
		// Errors come back in three tiers: the code from the service's own VerifyDynDNSException,
		// or ERROR for any other exception, with the stack trace printed only when debug logging
		// is on. The dyndns, star device and web account handlers below repeat this pattern.
		try {
			return new VerifyDynDNSResponse(dynDNSService.verifyDynDNS(name));
		} catch (VerifyDynDNSException ex) {
			return new VerifyDynDNSResponse(ex.getErrorCode());
		} catch (Exception ex) {
			log.warn("Failed to verify dyndns name " + name + ": " + ex.getMessage());
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return new VerifyDynDNSResponse(VerifyDynDNSException.ErrorCode.ERROR);
		}
	}

	@GET
	@Path("/dyndns")
	public GetDynDNSResponse getDynDNS(@QueryParam("haId") String haId) {
		try {
			// Looks up the dyndns entry for the haId query together with the caller's address, so
			// a missing haId reaches the service as null.
			return new GetDynDNSResponse(dynDNSService.getDynDNS(haId, getRealRemoteAddr()));
		} catch (GetDynDNSException ex) {
			return new GetDynDNSResponse(ex.getErrorCode());
		} catch (Exception ex) {
			log.warn("Failed to get dyndns for haId=" + haId + ": " + ex.getMessage());
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return new GetDynDNSResponse(GetDynDNSException.ErrorCode.ERROR);
		}
	}

	@POST
	@Path("/dyndns/set")
	@Consumes(MediaType.APPLICATION_JSON)
	public SetDynDNSResponse setDynDNS(SetDynDNSRequest dynDNSRequest) {
		log.trace("start setDynDNS(dynDNSRequest=" + dynDNSRequest + ")");
		try {
			// The haId, name and enabled values come straight from the JSON body. Success carries
			// the shared Response.Status.SUCCESS rather than a dyndns-specific code.
			dynDNSService.setDynDNS(dynDNSRequest.getHaId(), dynDNSRequest.getName(), dynDNSRequest.getEnabled(), getRealRemoteAddr());			
			return new SetDynDNSResponse(Response.Status.SUCCESS);
		} catch (SetDynDNSException ex) {
			return new SetDynDNSResponse(ex.getErrorCode());
		} catch (Exception ex) {
			log.warn("Failed to set dyn dns for " + dynDNSRequest + ": " + ex.getMessage());
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return new SetDynDNSResponse(SetDynDNSException.ErrorCode.ERROR);
		}
	}

	@GET
	@Path("/gc/blocked")
	public GetBlockedDevicesResponse getBlockedDevices() {
		try {
			// A failed admin check maps to NOT_AUTHORIZED, kept apart from ERROR, which covers any
			// other failure of the lookup.
			authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
			return new GetBlockedDevicesResponse(gatewayClientService.getBlockedDevices());
		} catch (InvalidSessionException ex) {
			return new GetBlockedDevicesResponse(GetBlockedDevicesResponse.ErrorCode.NOT_AUTHORIZED);
		} catch (Exception ex) {
			log.warn("Failed to get blocked device: " + ex.getMessage());
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return new GetBlockedDevicesResponse(GetBlockedDevicesResponse.ErrorCode.ERROR);
		}
	}

	@POST
	@Path("/gc/{mac}/unblock")
	public UnblockGatewayClientResponse unblock(@PathParam("mac") String mac) {
		// Each failure keeps its own code: NOT_AUTHORIZED for the role check, the service's code
		// for UnblockGatewayClientException, and ERROR for the rest. The last two are logged with
		// the MAC.
		try {
			authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
			gatewayClientService.unblock(mac);
			return new UnblockGatewayClientResponse(Response.Status.SUCCESS);
		} catch (InvalidSessionException ex) {
			return new UnblockGatewayClientResponse(UnblockGatewayClientException.ErrorCode.NOT_AUTHORIZED);
		} catch (UnblockGatewayClientException ex) {
			log.warn("Failed to unlock device " + mac + ", cause=" + ex.getErrorCode());
			return new UnblockGatewayClientResponse(ex.getErrorCode());
		} catch (Exception ex) {
			log.warn("Failed to unlock device " + mac + ", cause=" + ex.getMessage());
			return new UnblockGatewayClientResponse(UnblockGatewayClientException.ErrorCode.ERROR);
		}
	}

	@GET
	@Path("/stardevice/params")
	public GetStarDeviceParam getStarDeviceParam() {
		try {
			// Reads the value stored under the MYSTROM key with no haId or caller address. The
			// overload below passes both.
			return new GetStarDeviceParam(macParamService.getMacParam(MacParamEntity.MacParamKey.MYSTROM));
		} catch (GetMacParamException ex) {
			log.warn("Failed to get star device param: " + ex.getErrorCode());
			return new GetStarDeviceParam(ex.getErrorCode());			
		} catch (Exception ex) {
			log.warn("Failed to get star device param: " + ex.getMessage());
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return new GetStarDeviceParam(GetMacParamException.ErrorCode.ERROR);						
		}
	}

	@GET
	@Path("/stardevice/{haId}/params")
	public GetStarDeviceParamWithHaIdResponse getStarDeviceParam(@PathParam("haId") String haId) {
		try {
			// Same key as the global lookup, but the service also receives the haId from the path
			// and the caller's address.
			return new GetStarDeviceParamWithHaIdResponse(macParamService.getMacParam(haId, MacParamEntity.MacParamKey.MYSTROM, getRealRemoteAddr()));
		} catch (GetMacParamWithHaidException ex) {
			log.warn("Failed to get star device param: " + ex.getErrorCode());
			return new GetStarDeviceParamWithHaIdResponse(ex.getErrorCode());			
		} catch (Exception ex) {
			log.warn("Failed to get star device param: " + ex.getMessage());
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return new GetStarDeviceParamWithHaIdResponse(GetMacParamWithHaidException.ErrorCode.ERROR);						
		}
	}

	@POST
	@Path("/stardevice/params")
	public SetStarDeviceParam setStarDeviceParam(String params) {
		try {
			// The raw request body is stored under the MYSTROM key, and a response built with no
			// arguments means success.
			macParamService.setMacParam(MacParamEntity.MacParamKey.MYSTROM, params);
			return new SetStarDeviceParam();
		} catch (SetMacParamException ex) {
			log.warn("Failed to set star device param: " + ex.getErrorCode());
			return new SetStarDeviceParam(ex.getErrorCode());			
		} catch (Exception ex) {
			log.warn("Failed to set star device param: " + ex.getMessage());
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return new SetStarDeviceParam(SetMacParamException.ErrorCode.ERROR);						
		}
	}

	@POST
	@Path("/stardevice/{haId}/webaccount")
	public CreateWebAccountResponse createWebAccount(@QueryParam("username") String username, @QueryParam("password") String password, @PathParam("haId") String haId) {
		try {
			// Username and password come from query values and haId from the path. The caller's
			// address is passed too, and the no-argument response means success.
			webAccountService.createAccount(username, password, haId, getRealRemoteAddr());
			return new CreateWebAccountResponse();
		} catch (CreateWebAccountException ex) {
			return new CreateWebAccountResponse(ex.getErrorCode());
		} catch (Exception ex) {
			log.warn("Failed to create web account for username=" + username + " and haId=" + haId + ": " + ex.getMessage());
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return new CreateWebAccountResponse(CreateWebAccountException.ErrorCode.ERROR);
		}
	}

	@GET
	@Path("/stardevice/{haId}/webaccount")
	public GetWebAccountsResponse getWebAccounts(@PathParam("haId") String haId) {
		try {
			// The accounts for the haId are wrapped directly in the response, and errors follow
			// the same three-tier mapping.
			return new GetWebAccountsResponse(webAccountService.getAccounts(haId, getRealRemoteAddr()));
		} catch (GetWebAccountsException ex) {
			return new GetWebAccountsResponse(ex.getErrorCode());
		} catch (Exception ex) {
			log.warn("Failed to get web account for haId=" + haId + ": " + ex.getMessage());
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return new GetWebAccountsResponse(GetWebAccountsException.ErrorCode.ERROR);
		}
	}

	@PUT
	@Path("/stardevice/{haId}/webaccount/{username}/changePassword")
	public ChangeWebAccountPasswordResponse changeWebAccountPassword(@PathParam("username") String username, @QueryParam("newPassword") String newPassword, @PathParam("haId") String haId) {
		try {
			// Username and haId come from the path and the new password from the query, with the
			// caller's address passed along.
			webAccountService.changePassword(username, newPassword, haId, getRealRemoteAddr());
			return new ChangeWebAccountPasswordResponse();
		} catch (ChangeWebAccountPasswordException ex) {
			return new ChangeWebAccountPasswordResponse(ex.getErrorCode());
		} catch (Exception ex) {
			log.warn("Failed to change web account password for username=" + username + " and haId=" + haId + ": " + ex.getMessage());
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return new ChangeWebAccountPasswordResponse(ChangeWebAccountPasswordException.ErrorCode.ERROR);
		}
	}

	@DELETE
	@Path("/stardevice/{haId}/webaccount/{username}")
	public DeleteWebAccountResponse deleteWebAccount(@PathParam("username") String username, @PathParam("haId") String haId) {
		try {
			// Deletes by username and haId from the path. A response with no arguments reports
			// success.
			webAccountService.deleteAccount(username, haId, getRealRemoteAddr());
			return new DeleteWebAccountResponse();
		} catch (DeleteWebAccountException ex) {
			return new DeleteWebAccountResponse(ex.getErrorCode());
		} catch (Exception ex) {
			log.warn("Failed to delete web account for username=" + username + " and haId=" + haId + ": " + ex.getMessage());
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return new DeleteWebAccountResponse(DeleteWebAccountException.ErrorCode.ERROR);
		}
	}

	@Override
	@POST
	@Path("/stardevice/voipnotify")
	@Consumes(MediaType.APPLICATION_JSON)
	public VoipNotifyResponse notifyVoip(VoipNotification notification) {
		try {
			// There is no login check here. The service receives the notification from the body
			// together with the caller's address.
			String ip = getRealRemoteAddr();
			voipService.notify(notification, ip);
			return new VoipNotifyResponse();
		} catch (NotificationException ex) {
			return new VoipNotifyResponse(ex.getErrorCode());
		} catch (Exception ex) {
			log.warn("Failed to send voip notify: " + ex.getMessage());
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return new VoipNotifyResponse(NotificationException.ErrorCode.ERROR);

		}
	}

	@Override
	@POST
	@Path("/stardevice/voip/token")
	@Consumes(MediaType.APPLICATION_JSON)
	public AddVoipNotificationTokenResponse addVoip(VoipNotificationToken token) {
		try {
			// ensureLoggedIn must run before getCurrentUser so the token is tied to a logged-in
			// user. A session failure returns null, while a token error returns its code.
			authUtils.ensureLoggedIn();
			voipService.addToken(authUtils.getCurrentUser(), token);
			return new AddVoipNotificationTokenResponse();
		} catch (InvalidSessionException ex) {
			return null;
		} catch (NotificationRecipientException ex) {
			return new AddVoipNotificationTokenResponse(ex.getErrorCode());
		} catch (Exception e) {
			// The exception is attached to the log entry only in debug mode; otherwise null is
			// passed as the throwable. Here request is the servlet request field.
			log.warn(String.format("Could not add voip token, error=%s, request=%s", e.getMessage(), request), log.isDebugEnabled() ? e : null);
			return new AddVoipNotificationTokenResponse(NotificationRecipientException.ErrorCode.ERROR);
		}
	}

	@Override
	@DELETE
	@Path("/stardevice/voip/token")
	@Consumes(MediaType.APPLICATION_JSON)
	public RemoveVoipNotificationTokenResponse removeVoip(VoipNotificationToken token) {
		try {
			// Mirrors addVoip: login check, removal for the current user, and the same error
			// mapping with the throwable logged only in debug mode.
			authUtils.ensureLoggedIn();
			voipService.removeToken(authUtils.getCurrentUser(), token);
			return new RemoveVoipNotificationTokenResponse();
		} catch (InvalidSessionException ex) {
			return null;
		} catch (NotificationRecipientException ex) {
			return new RemoveVoipNotificationTokenResponse(ex.getErrorCode());
		} catch (Exception ex) {
			log.warn("Failed to remove voip notification token: " + ex.getMessage(), log.isDebugEnabled() ? ex : null);
			return new RemoveVoipNotificationTokenResponse(NotificationRecipientException.ErrorCode.ERROR);
		}

	}

	@Override
	@POST
	@Path("/stardevice/notification/recipient")
	public NotificationRecipientResponse addNotificationRecipient(NotificationRecipientRequest request) {
		try {
			authUtils.ensureLoggedIn();
			// The parameter named request hides the servlet request field, so the warning below
			// prints this recipient request, not the HTTP request. The login is checked before the
			// recipients are added.
			notificationService.addRecipients(
					request.getMac(),
					request.getRecipient(),
					request.getNotificationTypes());
			return new NotificationRecipientResponse(Response.Status.SUCCESS);
		} catch (NotificationRecipientException e) {
			return new NotificationRecipientResponse(e.getErrorCode());
		} catch (InvalidSessionException e) {
			return null;
		} catch (Exception e) {
			log.warn(String.format("Could not add notification recipient, error=%s, request=%s", e.getMessage(), request), log.isDebugEnabled() ? e : null);
			return new NotificationRecipientResponse(NotificationRecipientException.ErrorCode.ERROR);
		}
	}

	/**
	 * Same flow as addNotificationRecipient, removing the given notification types for the
	 * recipient on that MAC.
	 */
	@Override
	@DELETE
	@Path("/stardevice/notification/recipient")
	public NotificationRecipientResponse removeNotificationRecipient(NotificationRecipientRequest request) {
		try {
			authUtils.ensureLoggedIn();
			notificationService.removeRecipients(
					request.getMac(),
					request.getRecipient(),
					request.getNotificationTypes());
			return new NotificationRecipientResponse(Response.Status.SUCCESS);
		} catch (NotificationRecipientException e) {
			return new NotificationRecipientResponse(e.getErrorCode());
		} catch (InvalidSessionException e) {
			return null;
		} catch (Exception e) {
			log.warn(String.format("Could not delete recipient, error=%s, request=%s", e.getMessage(), request), log.isDebugEnabled() ? e : null);
			return new NotificationRecipientResponse(NotificationRecipientException.ErrorCode.ERROR);
		}
	}

	@Override
	@DELETE
	@Path("/stardevice/notification/recipientsClean")
	public NotificationRecipientResponse cleanNotificationRecipient(CleanNotificationRecipientRequest request) {
		try {
			authUtils.ensureLoggedIn();
			// Cleans recipients by MAC, platform and recipient, whereas add and remove take the
			// notification types.
			notificationService.cleanRecipients(
					request.getMac(),
					request.getPlatform(),
					request.getRecipient());
			return new NotificationRecipientResponse(Response.Status.SUCCESS);
		} catch (NotificationRecipientException e) {
			return new NotificationRecipientResponse(e.getErrorCode());
		} catch (InvalidSessionException e) {
			return null;
		} catch (Exception e) {
			log.warn(String.format("Could not clean recipients, error=%s, request=%s", e.getMessage(), request), log.isDebugEnabled() ? e : null);
			return new NotificationRecipientResponse(NotificationRecipientException.ErrorCode.ERROR);
		}
	}

	@Override
	@POST
	@Path("/stardevice/notification/{mac}/notify")
	public NotificationResponse pushNotification(@PathParam("mac") String mac, NotificationMessage message) {
		try {
			// Needs no login. The device MAC comes from the path, and here request refers to the
			// servlet request field.
			String ip = getRealRemoteAddr();
			notificationService.send(mac, ip, message);
			return new NotificationResponse();
		} catch (NotificationException e) {
			return new NotificationResponse(e.getErrorCode());
		} catch (Exception e) {
			log.warn(String.format("Could not send notification, error=%s, request=%s", e.getMessage(), request), log.isDebugEnabled() ? e : null);
			return new NotificationResponse(NotificationException.ErrorCode.ERROR);
		}
	}

	@GET
	@Path("/stats/generate")
	public GenerateStatsResponse generateStatistics(@QueryParam("type") String type) {
		try {
			// The admin check runs before the type is validated, so an unauthorized caller gets
			// NOT_AUTHORIZED even with a bad type.
			authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
			// Null, empty and whitespace-only values all give NO_TYPE before any parsing is tried.
			if (StringUtils.isBlank(type)) {
				return new GenerateStatsResponse(GenerateStatsResponse.ErrorCode.NO_TYPE);
			}
			StatsType statsType = null;
			try {
				// valueOf on the upper-cased text: "week" gives WEEK, "Device_Connected" gives
				// DEVICE_CONNECTED, and "month" throws, which yields INVALID_TYPE.
				statsType = StatsType.valueOf(type.toUpperCase());
			} catch (Exception ex) {
				return new GenerateStatsResponse(GenerateStatsResponse.ErrorCode.INVALID_TYPE);
			}
			switch (statsType) {
			case DAY:
				dailyStatisticsService.generate();
				break;
			case DEVICE_CONNECTED:
				dailyStatisticsService.pollConnectedDevicesCountStatistics();
				break;
			case WEEK:
				weeklyStatisticsService.generate();
				break;
			// Reached only if a StatsType constant is added without a case here.
			default:
				return new GenerateStatsResponse(GenerateStatsResponse.ErrorCode.ERROR);
			}
			return new GenerateStatsResponse();
		} catch (InvalidSessionException e) {
			return new GenerateStatsResponse(GenerateStatsResponse.ErrorCode.NOT_AUTHORIZED);
		}
	}

	@POST
	@Path("/haengine/{mac}/backup")
	@Consumes(MediaType.TEXT_PLAIN)
	public HAEngineResponse haEngineBackup(@PathParam("mac") final String mac, final String params) {
		// The body is stored as the HAENGINE parameter of this MAC. The eventlog records both
		// outcomes: OK with the body length on success, otherwise the error code name and a
		// message.
		String msg = null;
		String ip = getRealRemoteAddr();
		Exception exception;
		SetMacParamException.ErrorCode errorCode;
		try {
			macParamService.setMacParam(mac, MacParamEntity.MacParamKey.HAENGINE, params, ip);
			// The length counts characters of the text body, so "abc" logs "Backup size:3" and a
			// null body logs 0.
			eventlogService.registerEventlog(
					LDEventType.HAEBACKUP,
					mac,
					ip,
					"OK",
					"Backup size:" + (params != null ? params.length() : 0));
			return new HAEngineResponse();
		} catch (SetMacParamException e) {
			exception = e;
			errorCode = e.getErrorCode();
		} catch (Exception e) {
			exception = e;
			errorCode = SetMacParamException.ErrorCode.ERROR;
		}
		// Both catches set exception, so this branch runs on every failure. The message falls back
		// to a fixed text naming the MAC when the exception has none.
		if (exception != null) {
			if (exception.getMessage() != null) {
				msg = exception.getMessage();
			} else {
				msg = "Failed to create HAEngine backup for haid: " + mac;
			}
			eventlogService.registerEventlog(
					LDEventType.HAEBACKUP,
					mac,
					ip,
					errorCode.name(),
					msg);
		}
		// The failure response carries the same code and message that went to the eventlog.
		return new HAEngineResponse(errorCode, msg);
	}

	@GET
	@Path("/haengine/{mac}/restore")
	@Produces(MediaType.TEXT_PLAIN)
	public javax.ws.rs.core.Response haEngineRestore(@PathParam("mac") final String mac) {
		String ip = getRealRemoteAddr();
		String msg;
		GetMacParamWithHaidException.ErrorCode errorCode;
		try {
			String result = macParamService.getMacParam(mac, MacParamEntity.MacParamKey.HAENGINE, ip);
			// A missing stored value is turned into PARAM_NOT_FOUND, so it follows the same
			// logging and status path as a service failure.
			if (result == null) {
				throw new GetMacParamWithHaidException(GetMacParamWithHaidException.ErrorCode.PARAM_NOT_FOUND);
			}
			eventlogService.registerEventlog(
					LDEventType.HAERESTORE,
					mac,
					ip,
					"OK",
					"Restoring param size = " + result.length());
			// Success returns the stored text as plain text. Failures below return JSON instead,
			// overriding the method's declared text type.
			return javax.ws.rs.core.Response.ok(result, MediaType.TEXT_PLAIN_TYPE).build();
		} catch (GetMacParamWithHaidException e) {
			log.warn("GetMacParamWithHaidException in haEngineRestore: " + e.getMessage());
			msg = e.getMessage();
			errorCode = e.getErrorCode();
		} catch (Exception e) {
			log.warn("Exception in haEngineRestore: " + e.getMessage());
			msg = e.getMessage();
			errorCode = GetMacParamWithHaidException.ErrorCode.ERROR;
		}
		// Both catches leave errorCode set. msg falls back to a fixed text with the MAC when the
		// exception carries no message.
		if (msg == null) {
			msg = "Failed to restore HAEngine settings for haid: " + mac;
		}
		eventlogService.registerEventlog(
				LDEventType.HAERESTORE,
				mac,
				ip,
				errorCode.name(),
				msg);
		// The HTTP status comes from the error code itself, and the body repeats the logged
		// message and the code name.
		return javax.ws.rs.core.Response
				.status(errorCode.getStatus())
				.entity(new HAEngineRestoreResponse(msg, errorCode.name()))
				.type(MediaType.APPLICATION_JSON)
				.build();
	}

	@GET
	@Path("/versions/{gatewayMac}")
	public GetVersionsResponse getVersions(
			@PathParam("gatewayMac") String gatewayMac,
			@QueryParam("haid") String haid,
			@QueryParam("current") Integer currentVersion){

		String ip = getRealRemoteAddr();
		GetFirmwareVersionException.ErrorCode errorCode = null;
		try {
			// Returns null until the firmware cache has been filled, without storing the reported
			// version or writing an event.
			if(!firmwareService.isInitialized()){
				log.debug("FirmwareService cache is not initialized");
				return null;
			}
			// The device's current version is stored before the lookup, so it is recorded even
			// when the lookup then fails.
			firmwareService.storeCurrentVersion(haid, ip, currentVersion);
			List<FirmwareVersion> versions = firmwareService.getFirmwareVersions(gatewayMac);
			// An OK event is logged only when versions were found. Its description lists each
			// version followed by a comma, so versions 5 and 7 give "Found 2  versions:5,7,". A
			// null or empty list is still returned, with no event.
			if ((versions != null) && (versions.size() > 0)) {
				StringBuilder sb = new StringBuilder();
				for (FirmwareVersion fv : versions) {
					sb.append(fv.getVersion());
					sb.append(",");
				}
				eventlogService.registerEventlog(
						LDEventType.LUAUPGRADE,
						gatewayMac,
						ip,
						"OK",
						"Found " + versions.size() + "  versions:" + sb.toString());
			}
			return new GetVersionsResponse(versions);
		} catch (GetFirmwareVersionException ex) {
			log.warn(String.format("GetFirmwareVersionException for gatewayMac=%s, message=%s, errorCode=%s", gatewayMac, ex.getMessage(), ex.getErrorCode()));
			 errorCode = ex.getErrorCode();
		} catch (Exception ex) {
			log.warn("Failed to get versions for gatewayMac=" + gatewayMac + ": " + ex.getMessage());
			errorCode = GetFirmwareVersionException.ErrorCode.ERROR; 
		}
		// Either catch sets errorCode, which is logged by name with no description and returned in
		// the response.
		eventlogService.registerEventlog(
				LDEventType.LUAUPGRADE,
				gatewayMac,
				ip,
				errorCode.name(),
				null);
		return new GetVersionsResponse(errorCode);
	}
	@GET
	@Path("/versionsRefresh")
	public javax.ws.rs.core.Response  refreshFirmwareCache() {
		try {
			// The cache size is read before and after reloading, so the response shows how the
			// refresh changed the entry count. A missing admin role gives HTTP 403 with
			// NOT_AUTHORIZED.
			authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
			int oldCacheSize = firmwareService.getCacheSize();
			firmwareService.cacheFirmwareEntities();
			int newCacheSize = firmwareService.getCacheSize();
			return javax.ws.rs.core.Response.ok(new RefreshFirmwareCacheResponse(oldCacheSize, newCacheSize)).build();
		} catch (InvalidSessionException e) {
			return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.FORBIDDEN).entity(new RefreshFirmwareCacheResponse(RefreshFirmwareCacheResponse.ErrorCode.NOT_AUTHORIZED)).build();
		}
	}

	@GET
	@Path("/crm/recommendations")
	public javax.ws.rs.core.Response getRecommendations(@QueryParam("ldId") Integer lanDeviceId) {
		try {
			// Relays the answer of the recommendations service for the current user and device:
			// its status code and body become this response's status and entity.
			CrmProxyResponseModel recommendations = crmCommunicationService.getRecommendations(authUtils.getCurrentUserId(), lanDeviceId);

			javax.ws.rs.core.Response.ResponseBuilder responseBuilder = javax.ws.rs.core.Response.status(recommendations.getStatusCode()).entity(recommendations.getResponseBody());

			// Every header in the service model is copied onto the response under the same name.
			HashMap<String, String> responseHeaders = recommendations.getHeaders();
			for (String header : responseHeaders.keySet()) {
				responseBuilder.header(header, responseHeaders.get(header));
			}

			return responseBuilder.build();
		} catch (GetRecommendationsException e) {
			// Any failure, the specific exception or not, becomes a bare 500 with no body. Only
			// the log line, which names the exception class in the generic case, tells them apart.
			log.warn("Caught GetRecommendationsException: " + e.getMessage() + " for user=" + authUtils.getCurrentUserId() + " lanDeviceId=" + lanDeviceId);
			return javax.ws.rs.core.Response.status(500).build();
		} catch (Exception e) {
			log.warn("Caught exception class=" + e.getClass() + ", message=" + e.getMessage() + " while getting recommendations for user=" + authUtils.getCurrentUserId() + " lanDeviceId=" + lanDeviceId);
			return javax.ws.rs.core.Response.status(500).build();
		}
	}
}
