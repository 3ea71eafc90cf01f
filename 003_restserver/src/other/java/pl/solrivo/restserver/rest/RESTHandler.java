/*
 * Exposes the server's JSON HTTP API through Jersey, as a Spring service bean with every path
 * under the root. Most endpoints copy path, query or body values into one call on an injected
 * service and return that call's result. Two error styles are used. The older endpoints catch
 * InvalidSessionException and return null. The newer ones catch the service's own exception and
 * return a response carrying its error code, with a generic ERROR code for any other exception.
 * Login and role checks happen here through authUtils for some endpoints and are left to the
 * services for the rest. The client address, where needed, comes from the shared request field
 * through getRealRemoteAddr.
 */
package pl.solrivo.restserver.rest;

import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

import org.apache.commons.io.IOUtils;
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
import pl.solrivo.restserver.rest.response.ActivateGcResponse;
import pl.solrivo.restserver.rest.response.AddDeviceResponse;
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
import pl.solrivo.restserver.rest.response.GenerateNotificationTokenResponse;
import pl.solrivo.restserver.rest.response.GetCommServerUrlResponse;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse;
import pl.solrivo.restserver.rest.response.GetVersionResponse;
import pl.solrivo.restserver.rest.response.IPAddressResponse;
import pl.solrivo.restserver.rest.response.LogoutResponse;
import pl.solrivo.restserver.rest.response.NewChangePasswordReponse;
import pl.solrivo.restserver.rest.response.ParameterValueResponse;
import pl.solrivo.restserver.rest.response.ProcessEventResponse;
import pl.solrivo.restserver.rest.response.RecordingControlResponse;
import pl.solrivo.restserver.rest.response.RemoveEventResponse;
import pl.solrivo.restserver.rest.response.RemoveNotificationTokenResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.RemoveUserResponse;
import pl.solrivo.restserver.rest.response.Response;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.SendNotificationResponse;
import pl.solrivo.restserver.rest.response.SetDynDNSRequest;
import pl.solrivo.restserver.rest.response.SettingsResponse;
import pl.solrivo.restserver.rest.response.StatusResponse;
import pl.solrivo.restserver.rest.response.UnregisterDeviceResponse;
import pl.solrivo.restserver.rest.response.UpdateAccountSettingsResponse;
import pl.solrivo.restserver.rest.response.UpdateDeviceResponse;
import pl.solrivo.restserver.rest.response.UpdateNotificationTokenResponse;
import pl.solrivo.restserver.rest.response.UpdateSettingStatusResponse;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.service.AddedDevice;
import pl.solrivo.restserver.service.AndroidNotificationService;
import pl.solrivo.restserver.service.ApplicationService;
import pl.solrivo.restserver.service.ChangePasswordException;
import pl.solrivo.restserver.service.DeviceType;
import pl.solrivo.restserver.service.DynDNSService;
import pl.solrivo.restserver.service.EventService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.GatewayClientService;
import pl.solrivo.restserver.service.GetDynDNSException;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.MessagesService;
import pl.solrivo.restserver.service.NotificationService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.PaymentService;
import pl.solrivo.restserver.service.SetDynDNSException;
import pl.solrivo.restserver.service.SettingsService;
import pl.solrivo.restserver.service.UserService;
import pl.solrivo.restserver.service.VerifyDynDNSException;
import pl.solrivo.restserver.service.VideoStreamService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.LanDeviceServiceExt;
import pl.solrivo.restserver.service.impl.AddDeviceException;
import pl.solrivo.restserver.service.impl.AuthenticationUtils;
import pl.solrivo.restserver.service.impl.CreateEventException;
import pl.solrivo.restserver.service.impl.CreateSnapshotEventException;
import pl.solrivo.restserver.service.impl.DeviceSessions;
import pl.solrivo.restserver.service.impl.GetApplicationException;
import pl.solrivo.restserver.service.impl.GetApplicationsException;
import pl.solrivo.restserver.service.impl.StopVideoRecordingException;
import pl.solrivo.restserver.service.notification.GenerateTokenException;
import pl.solrivo.restserver.service.notification.RemoveTokenException;
import pl.solrivo.restserver.service.notification.SendNotificationException;
import pl.solrivo.restserver.service.notification.SendNotificationRequest;
import pl.solrivo.restserver.service.notification.UpdateTokenException;
import pl.solrivo.restserver.util.Utils;
import pl.solrivo.restserver.util.Version;

@Path("/")
@Produces("application/json; charset=UTF-8")
@Service
public class RESTHandler implements RESTHandlerInterface {
	/**
	 * Reported as text by the /version endpoint through its toString.
	 */
	public static final Version VERSION = new Version(3, 2, 3);

	private Logger log = Logger.getLogger(RESTHandler.class);

	/**
	 * Service references filled once by the setters below; endpoints only read them.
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
	private AndroidNotificationService androidNotificationService;
	private ParameterService parameterService;
	private MessagesService messagesService;
	private DynDNSService dynDNSService;
	private ApplicationService applicationService;
	private NotificationService notificationService;

	/**
	 * Jersey fills this field, and getRealRemoteAddr reads it on each call to find the address of
	 * the request being served.
	 */
	@Context
	private HttpServletRequest request;
	
	/**
	 * Only getSessions reads this, to dump the current device sessions to the log.
	 */
	@Autowired
	private DeviceSessions sessions;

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
	public void setAndroidNotificationService(AndroidNotificationService androidNotificationService) {
		this.androidNotificationService = androidNotificationService;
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
	public void setApplicationService(ApplicationService applicationService) {
		this.applicationService = applicationService;
	}

	@Autowired
	@Required
	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	/**
	 * Every InvalidSessionException in the endpoints that follow is answered with a null return,
	 * which Jersey sends as an empty response rather than an error body.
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
	 * The activation code goes straight to the service, which decides the outcome.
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

	@Override
	@Path("/gc/{gcId}")
	@DELETE
	public RemoveResponse removeGatewayClient(@PathParam("gcId") Integer gatewayClientId) {
		// The id is a boxed Integer, so it is passed on unchanged even when the path value is
		// absent.
		try {
			return gatewayClientService.removeGatewayClient(gatewayClientId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * Records an eventlog entry for the client's ICE result. A true status stores OK with icetype
	 * as the description. A false status stores FAILED with an empty description and ignores
	 * icetype. For example, status=true with icetype=relay logs OK and "relay". The address is
	 * taken from the request, not from a parameter.
	 */
	@Override
	@Path("/gc/{gcId}/icestatus")
	@GET
	public String reportICEStatus(@PathParam("gcId") int gatewayClientId, @QueryParam("status") boolean status, @QueryParam("icetype") String icetype) {
		String ip = getRealRemoteAddr();
		log.debug("reportICEStatus: gcId = " + gatewayClientId + ", status = " + status + ", ip = " + ip + ", icetype = " + icetype);
		String description, statusValue;

		if(status) {
			description = icetype;
			statusValue = "OK";
		} else {
			description = "";
			statusValue = "FAILED";
		}
		// The MAC is looked up first; if that fails on the session, null is returned and no
		// eventlog entry is written.
		String mac;
		try {
			mac = gatewayClientService.getGatewayClientMACById(gatewayClientId);
		} catch (InvalidSessionException e) {
			return null;
		}
		eventlogService.registerEventlog(GCEventType.CLIENTICE, mac, ip, statusValue, description);
		// An empty string signals success; the caller gets no data back.
		return "";
	}

	@Override
	@Path("/gc/{gcId}")
	@GET
	public GCStatusResponse getGatewayClientStatus(@PathParam("gcId") int gatewayClientId) {
		try {
			return gatewayClientService.getGatewayClientStatus(gatewayClientId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * Passes the caller's address along with the optional class filter, so the service can take
	 * the requester's network into account.
	 */
	@Override
	@GET
	@Path("/ld")
	public GetLanDevicesResponse getLanDevices(@QueryParam("class") String deviceClass) {
		try {
			return lanDeviceService.getLanDevices(getRealRemoteAddr(), deviceClass);
		} catch (InvalidSessionException e) {
			return null;
		}

	}

	/**
	 * The argument order here is id then address, the reverse of the address-first order used by
	 * getLanDevices.
	 */
	@Override
	@GET
	@Path("/ld/{lanDeviceId}")
	public LanDevice getLanDevice(@PathParam("lanDeviceId") Integer lanDeviceId) {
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

	/**
	 * Starts a search through the given gateway client and returns whatever devices the service
	 * reports.
	 */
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

	/**
	 * All four identifying values go to the service unchecked; a missing query value arrives as
	 * null.
	 */
	@Override
	@GET
	@Path("/gc/{gcId}/ld/verify")
	public DeviceVerificationResponse verifyDiscoveredLanDevice(@PathParam("gcId") Integer gcId, @QueryParam("mac") String mac, @QueryParam("address") String address,
			@QueryParam("deviceDescId") Integer deviceDescId) {
		try {
			return lanDeviceService.verifyDiscoveredLanDevice(gcId, mac, address, deviceDescId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * The JSON body is bound to a LanDevice before the service saves it.
	 */
	@Override
	@POST
	@Path("/ld")
	@Consumes(MediaType.APPLICATION_JSON)
	public SaveResponse addLanDevice(LanDevice device) {
		try {
			return lanDeviceService.addLanDevice(device);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * Always passes false as the service's second argument, so this endpoint has no way to set
	 * that flag.
	 */
	@Override
	@GET
	@Path("/ld/{lanDeviceId}/videostream")
	public VideoStreamParamsResponse getVideoStreamPameters(@PathParam("lanDeviceId") Integer lanDeviceId) {
		try {
			return videoStreamService.getVideoStreamPameters(lanDeviceId, false);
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

	/**
	 * appleDeviceId is optional and passed through as null when the query omits it.
	 */
	@Override
	@GET
	@Path("/ld/{lanDeviceId}/settings")
	public SettingsResponse getLanDeviceSettings(@PathParam("lanDeviceId") Integer lanDeviceId, @QueryParam("appleDeviceId") String appleDeviceId) {
		try{
			return settingsService.getLanDeviceSettings(lanDeviceId, appleDeviceId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * Body settings, the path id and the optional appleDeviceId are all handed to the service,
	 * which applies them to that device.
	 */
	@Override
	@PUT
	@Path("/ld/{lan_device_id}/settings")
	@Consumes(MediaType.APPLICATION_JSON)
	public SaveResponse updateLanDeviceSettings(@PathParam("lan_device_id") Integer lanDeviceId, LanDevice settings, @QueryParam("appleDeviceId") String appleDeviceId) {
		try {
			return settingsService.updateLanDeviceSettings(lanDeviceId, settings, appleDeviceId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * Logs a video stream result for a camera. Unlike reportICEStatus, the address stored is the
	 * ip query parameter, not the request's address. Both the MAC and the ip-and-port description
	 * must be read before anything is logged.
	 */
	@Override
	@Path("/ld/{lan_device_id}/videostatus")
	@GET
	public String reportVideoStatus(@PathParam("lan_device_id") Integer lanDeviceId, @QueryParam("status") boolean status, @QueryParam("ip") String ip) {
		log.debug("reportVideoStatus: lan_device_id = " + lanDeviceId + ", status = " + status);
		String cameraMac, description;
		try {
			cameraMac = lanDeviceService.getLanDeviceMACById(lanDeviceId);
			description = lanDeviceService.getLanDeviceIpAndPortById(lanDeviceId);
		} catch (InvalidSessionException e) {
			return null;
		}
		
		// The description is the device's ip-and-port whatever the status; only the status text
		// changes between OK and FAILED.
		eventlogService.registerEventlog(GCEventType.VIDEOSTREAM, cameraMac, ip, (status ? "OK" : "FAILED"), description);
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

	/**
	 * The candidates string is passed on unparsed; the service interprets it.
	 */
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

	/**
	 * No session is needed, so there is no InvalidSessionException to catch; the captcha goes to
	 * the service with the user.
	 */
	@Override
	@POST
	@Path("/user/register")
	@Consumes(MediaType.APPLICATION_JSON)
	public RegisterResponse registerUser(User user, @QueryParam("captcha") String captcha) {
		return userService.registerUser(user, captcha);
	}

	/**
	 * GET login with the credentials in query parameters. It builds AuthenticationData itself and
	 * calls the one-argument service overload, unlike the two POST login endpoints that follow.
	 */
	@Path("/user/log")
	@GET
	public AuthenticateResponse authenticateUser(@QueryParam("usr") String usr, @QueryParam("pass") String pass, @QueryParam("rm") boolean rme) {
		AuthenticationData data = new AuthenticationData();
		data.setUsername(usr);
		data.setPassword(pass);
		data.setRememberMe(rme);
		return userService.authenticateUser(data);
	}
	
	/**
	 * Differs from /user/login only in the false flag passed with the same body.
	 */
	@Override
	@POST
	@Path("/user/authenticate")
	@Consumes(MediaType.APPLICATION_JSON)
	public AuthenticateResponse authenticateUserWithoutPassExpiry(AuthenticationData data) {
		return userService.authenticateUser(data, false);
	}

	@Override
	@POST
	@Path("/user/login")
	@Consumes(MediaType.APPLICATION_JSON)
	public AuthenticateResponse authenticateUserWithPassExpiry(AuthenticationData data) {
		return userService.authenticateUser(data, true);
	}

	/**
	 * The service ends the current session; an invalid session yields null like the other
	 * endpoints.
	 */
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
	 * Never returns null: a valid session gives OK and an invalid one gives FAILED, so clients can
	 * poll it safely.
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

	/**
	 * Login is checked here before the service is asked for the settings; a failure from either
	 * call gives null.
	 */
	@Override
	@GET
	@Path("/user")
	public AccountSettings getAccountSettings() {
		try {
			authUtils.ensureLoggedIn();
			return userService.getSettings();
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * Same check-then-call order as getAccountSettings, so an update is never attempted without a
	 * session.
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

	/**
	 * The user id comes from the query; any permission rule is left to the service.
	 */
	@Override
	@DELETE
	@Path("/user")
	public RemoveUserResponse removeUser(@QueryParam("userId") Integer userId) {
		try {
			return userService.removeUser(userId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * Uses only the remember-me cookie from the body; no session is required.
	 */
	@Override
	@POST
	@Path("/user/check")
    public AuthenticationStatus checkAuthenticationStatus(AuthenticationCheckData data) {
        return userService.checkAuthenticationStatus(data.getRememberMeCookie());
    }

	/**
	 * The whole request body is taken as the password string.
	 */
	@Override
	@POST
	@Path("/user/verifyPassword")
	public VerifyPasswordStatus verifyPassword(String password) {
		try{
			return userService.verifyPassword(password);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * Username and email are passed as given; the service decides how to handle a missing one.
	 */
	@Override
	@GET
	@Path("/user/forgotPassword")
	public ForgotPasswordResponse forgotPassword(@QueryParam("username") String username, @QueryParam("email") String email) {
		return userService.forgotPassword(username, email);
	}

	@Override
	@POST
	@Path("/user/changePassword")
	@Consumes(MediaType.APPLICATION_JSON)
	/**
	 * 
	 * @param data username, oldPassword and newPassword
	 * @return response with the error code, or with a null error code if no error.
	 */
	public NewChangePasswordReponse changePassword(ChangePasswordData data) {
		// There is no session check here, because the username and both passwords all come from
		// the body. Only ChangePasswordException is turned into an error code; any other exception
		// reaches Jersey.
		try {
			userService.changePassword(data.getUsername(), data.getOldPassword(), data.getNewPassword());
		} catch (ChangePasswordException e) {
			return new NewChangePasswordReponse(e.getErrorCode());
		}
		return new NewChangePasswordReponse(null);
	}

	/**
	 * A GET that changes state: isRecording is a plain boolean, so a missing parameter arrives as
	 * false.
	 */
	@Override
	@GET
	@Path("/ld/{lanDeviceId}/recording")
	public RecordingControlResponse recordingControl(@PathParam("lanDeviceId") Integer lanDeviceId, @QueryParam("isRecording") boolean isRecording) {
		try {
			return eventService.recordingControl(lanDeviceId, isRecording);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * The service returns a map keyed by Integer ids, serialized to JSON as is.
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
		// Deletion goes through the service; a session failure gives null, as elsewhere.
		try {
			return eventService.removeEvent(eventId);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * The caller is identified only by the token, with no session check. A CreateEventException
	 * returns its own code. Any other exception is logged as a warning, its stack trace is printed
	 * only when debug logging is on, and the ERROR code is returned. Success returns a response
	 * built without an error code.
	 */
	@POST
	@Path("/event")
	public CreateEventResponse createEvent(
		@QueryParam("token") String token,
		@QueryParam("type") String type,
		@QueryParam("videoLength") Integer videoLength) {
		try {
			eventService.createEvent(token, type, videoLength);
			return new CreateEventResponse();
		} catch (CreateEventException ex) {
			return new CreateEventResponse(ex.getErrorCode());
		} catch (Exception ex) {
			log.warn("Failed to create event for token=" + token + " and type=" + type + ": " + ex.getMessage());
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return new CreateEventResponse(CreateEventException.ErrorCode.ERROR);
		}
	}

	/**
	 * Same error mapping as createEvent, using StopVideoRecordingException codes.
	 */
	@PUT
	@Path("/event/stop")
	public StopVideoRecordingResponse stopVideoRecording(@QueryParam("token") String token) {
		try {
			eventService.stopVideoRecording(token);
			return new StopVideoRecordingResponse();
		} catch (StopVideoRecordingException ex) {
			return new StopVideoRecordingResponse(ex.getErrorCode());
		} catch (Exception ex) {
			log.warn("Failed to stop event for token=" + token + ": " + ex.getMessage());
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return new StopVideoRecordingResponse(StopVideoRecordingException.ErrorCode.ERROR);
		}
	}

	/**
	 * Overload of createEvent for multipart uploads. The whole "file" part is read into memory
	 * with IOUtils.toByteArray before the service is called. A read failure falls into the generic
	 * catch and becomes ERROR.
	 */
	@POST
	@Path("/event/snapshot")	
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public CreateSnapshotEventResponse createEvent(
		@QueryParam("token") String token,
		@FormDataParam("file") InputStream stream,
		@FormDataParam("file") FormDataContentDisposition contentDisposition) {
		try {
			byte[] snapshot = IOUtils.toByteArray(stream);
			eventService.createSnapshotEvent(token, snapshot);
			return new CreateSnapshotEventResponse();
		} catch (CreateSnapshotEventException ex) {
			return new CreateSnapshotEventResponse(ex.getErrorCode());
		} catch (Exception ex) {
			log.warn("Failed to create snapshot event for token=" + token + ": " + ex.getMessage());
			if (log.isDebugEnabled()) {
				ex.printStackTrace();
			}
			return new CreateSnapshotEventResponse(CreateSnapshotEventException.ErrorCode.ERROR);
		}
	}

	/**
	 * Messages are chosen by version, language and platform with no session involved.
	 */
	@Override
	@GET
	@Path("/messages")
	public List<Message> getMessages(@QueryParam("version") String version, @QueryParam("lang") String lang, @QueryParam("platform") String platform) {
		return messagesService.getMessages(version, lang, platform);
	}

	/**
	 * A single parameter update by GET. The service's result is wrapped in
	 * UpdateSettingStatusResponse; the service method's name marks it as the variant that checks
	 * authorization itself.
	 */
	@Override
	@GET
	@Path("/ld/{lanDeviceId}/updateSingleSetting")
	public UpdateSettingStatusResponse updateLanDeviceParam(@PathParam("lanDeviceId") Integer lanDeviceId, @QueryParam("paramName") String paramName, @QueryParam("paramValue") String paramValue) {
		try {
			return new UpdateSettingStatusResponse(lanDeviceService.updateLanDeviceParamWithAuth(lanDeviceId, paramName, paramValue));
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
	 * Unlike most endpoints, InvalidSessionException is declared rather than caught, so Jersey
	 * handles it. The service's result is returned through toString.
	 */
	@GET
	@Path("/rssi/{id}")
	public String testRssi(@PathParam("id") Integer id) throws InvalidSessionException {
		return lanDeviceService.checkRssi(id).toString();
	}

	/**
	 * Requires the INTEGRATION role before the event is processed. A failed role check arrives as
	 * InvalidSessionException, is logged at debug and is answered with null. The arguments this
	 * endpoint does not supply are passed to processEvent as null.
	 */
	@GET
	@Path("/ld/{lanDeviceId}/triggerEvent")
	public ProcessEventResponse triggerExternalEvent(
		@PathParam("lanDeviceId") Integer lanDeviceId,
		@QueryParam("triggerType") String triggerType,
		@QueryParam("mediaType") String mediaType,
		@QueryParam("videoDuration") Integer videoDuration) {
		log.debug("start triggerExternalEvent(lanDeviceId=" + lanDeviceId + ", triggerType=" + triggerType + ", mediaType=" + mediaType + ", videoDuration=" + videoDuration + ")");
		try {
			authUtils.ensureHasRole(AuthenticationUtils.Role.INTEGRATION);
			return eventService.processEvent(lanDeviceId, triggerType, null, mediaType, videoDuration, null, null);
		} catch (InvalidSessionException e) {
			log.debug("InvalidSessionException has been thrown: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The username comes from the path; the service decides whether the caller may open a session
	 * for it.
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

	/**
	 * The JSON body is bound to a Transaction and applied to the device in the path.
	 */
	@POST
	@Path("/ld/{lanDeviceId}/extendValidity")
	@Consumes(MediaType.APPLICATION_JSON)
	public ExtendValidityResponse extendValidity(@PathParam("lanDeviceId") Integer lanDeviceId, Transaction transaction) {
		log.debug("start extendValidity(lanDeviceId=" + lanDeviceId + ", transaction=" + transaction + ")");
		try {
			return paymentService.extendValidity(lanDeviceId, transaction);
		} catch (InvalidSessionException e) {
			log.debug("InvalidSessionException has been thrown: " + e.getMessage());
			return null;
		}
	}

	/**
	 * No session handling: the registration id alone identifies the Android device for the
	 * notification service.
	 */
	@Override
	@GET
	@Path("/device/update")
	public UpdateDeviceResponse updateDevice(@QueryParam("registrationId") String registrationId) {
		log.debug("start updateDevice(registrationId=" + registrationId + ")");
		return androidNotificationService.updateDeviceId(registrationId);
	}

	@Override
	@GET
	@Path("/device/unregister")
	public UnregisterDeviceResponse unregisterDevice(@QueryParam("registrationId") String registrationId) {
		log.debug("start unregisterDevice(registrationId=" + registrationId + ")");
		return androidNotificationService.deleteInactiveDevice(registrationId);
	}

	/**
	 * Activates with trial fixed to false and the NAS device type; registerCamera below uses the
	 * same service call with the Camera type.
	 */
	@Override
	@GET
	@Path("/ld/activate")
	public ActivateCameraResponse activeteLanDeviceClient(@QueryParam("code") String code) {
		try {
			return lanDeviceService.activateCamera(code, false, LanDeviceServiceExt.DeviceType.NAS);
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * trial comes from the query, and InvalidSessionException propagates to Jersey instead of
	 * becoming null.
	 */
	@GET
	@Path("/device/registerCamera")
	public ActivateCameraResponse registerCamera(@QueryParam("code") String code, @QueryParam("trial") boolean trial) throws InvalidSessionException {
		return lanDeviceService.activateCamera(code, trial, LanDeviceServiceExt.DeviceType.Camera);
	}
	
	/**
	 * Scans every ParameterCode for one whose code string equals name. A null or unknown name
	 * never matches, because equals is called on the code, so the method returns null without
	 * asking the service.
	 */
	@Override
	@GET
	@Path("/param/get")
	public ParameterValueResponse paramGet(@QueryParam("name") String name) {
		log.debug("requested name: " + name);
		try {
			for(ParameterService.ParameterCode code : ParameterService.ParameterCode.values()) {
				if(code.getCode().equals(name)) {
					// Concatenating with an empty string turns any value into text. For example, 5
					// becomes "5", and a null value becomes "null".
					String value = parameterService.getParameterValueWhenLoggedIn(code) + "";
					log.debug("name correct, returning value");
					return new ParameterValueResponse(value);
				}
			}
			log.debug("invalid name of parameter, returning null");
			return null;
		} catch (InvalidSessionException e) {
			log.debug("not logged in, returning null");
			return null;
		}
	}
	
	/**
	 * Never returns null: a true result gives OK, and either a false result or a session failure
	 * gives FAILED.
	 */
	@Override
	@GET
	@Path("/user/loginAs")
	public AuthenticateResponse loginAsUser(@QueryParam("userId") Integer userId) {
		try {
			if (userService.loginAsUser(userId)) {
				return new AuthenticateResponse(AuthenticateResponse.AuthenticateStatus.OK);
			} else {
				return new AuthenticateResponse(AuthenticateResponse.AuthenticateStatus.FAILED);
			}
		} catch (InvalidSessionException e) {
			return new AuthenticateResponse(AuthenticateResponse.AuthenticateStatus.FAILED);
		}
	}
	
	/**
	 * The user id and new password come from the body; any admin check is left to the service.
	 */
	@Override
	@POST
	@Path("/user/changePassAsAdmin")
	@Consumes(MediaType.APPLICATION_JSON)
	public ChangePasswordResponse changePassAsAdmin(ChangePassAsAdminData data) {
		try {
			Integer userId = data.getUserId();
			String password = data.getPassword();
			return userService.changePasswordAsAdmin(userId, password);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * The service's status enum is returned by its name as a plain string inside StatusResponse.
	 */
	@Override
	@GET
	@Path("/ld/checkConfigAsAdmin/{id}")
	public StatusResponse checkConfigStatus(@PathParam("id") Integer lanDeviceId) {
		try {
			CheckConfigurationStatus status = lanDeviceService.checkLanDeviceConfigurationAsAdmin(lanDeviceId);
			return new StatusResponse(status.name());
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * Same wrapping as checkConfigStatus, using the reconfiguration status name.
	 */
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

	/**
	 * Forwards a request to the gateway client with the given MAC.
	 */
	@Override
	@POST
	@Path("/gc/sendData")
	public GatewayClientResponse gatewayClientSendData(GatewayClientSendData data) {
		try {
			String mac = data.getMac();
			String url = data.getUrl();
			// Only GET takes the send path. Any other method value, including null, is sent as a
			// POST with the body.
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
	
	/**
	 * Reads the gateway client by id and hands the whole object back to the service, so both calls
	 * need a valid session.
	 */
	@Override
	@GET
	@Path("/gc/updateFirmware/{id}")
	public SaveResponse updateFirmware(@PathParam("id") Integer gatewayClientId) {
		try {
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

	/**
	 * Resolves the id to a MAC first, because the upgrade call works by MAC address.
	 */
	@Override
	@GET
	@Path("/gc/upgradeGatewayClient/{id}")
	public GatewayClientResponse updateGatewayClient(@PathParam("id") Integer gatewayClientId) {
		try {
			GatewayClient gatewayClient = gatewayClientService.getGatewayClient(gatewayClientId);
			return gatewayClientService.upgradeGatewayClient(gatewayClient.getMac());
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * The MAC is taken directly from the path, so no id lookup is done.
	 */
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

	/**
	 * Built from the stored public address and the client's status name; no live query is made
	 * here.
	 */
	@Override
	@GET
	@Path("/gc/getPublicIP/{id}")
	public IPAddressResponse getGatewayClientPublicIp(@PathParam("id") Integer gatewayClientId) {
		try {
			GatewayClient gc = gatewayClientService.getGatewayClient(gatewayClientId);
			return new IPAddressResponse(gc.getPublicIpAddress(), gc.getStatus().name());
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * The script name is one path segment, passed to the service unchanged.
	 */
	@Override
	@GET
	@Path("/gc/executeScript/{mac}/{script}")
	public GatewayClientResponse executeScript(@PathParam("mac") String macAddress, @PathParam("script") String scriptName) {
		try {
			return gatewayClientService.runScript(macAddress, scriptName);
		} catch (InvalidSessionException e) {
			return null;
		}
	}
	
	/**
	 * Runs two maintenance passes in order. The expiry notification is outside the try and cannot
	 * throw InvalidSessionException, so it has already run if manageDevicesProduct then fails on
	 * the session and null is returned.
	 */
	@GET
	@Path("/test/processDevices")
	public String processDevices() {
		lanDeviceService.notifyDeviceValidityExpiryApproach();
		try {
			lanDeviceService.manageDevicesProduct();
		} catch (InvalidSessionException e) {
			return null;
		}
		return "";
	}

	/**
	 * The error text is only written to the log. The service gets the device id and the caller's
	 * address. A session failure returns a FAILED status instead of null.
	 */
	@Override
	@GET
	@Path("/ld/connectivityerror/{id}/{error}")
	public ErrorReportResponse errorReport(@PathParam("id") Integer lanDeviceId, @PathParam("error") String errorString) {
		log.debug("Received error report for LD " + lanDeviceId + ": " + errorString);
		try {
			return lanDeviceService.checkLanDeviceAfterErrorReport(lanDeviceId, getRealRemoteAddr());
		} catch (InvalidSessionException e) {
			return new ErrorReportResponse(ErrorReportResponse.Status.FAILED);
		}
	}

	/**
	 * Both values come from the query; the service decides whether the email may receive the
	 * device.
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

	/**
	 * The reverse of shareDevice, using the same query parameters.
	 */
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

	/**
	 * The service's response is returned as is; a session failure gives null.
	 */
	@Override
	@GET
	@Path("/ld/{lanDeviceId}/sharedWith")
	public DeviceSharedWithResponse getDeviceSharedWith(@PathParam("lanDeviceId") Integer lanDeviceId) {
		try{
			return lanDeviceService.getDeviceSharedWith(lanDeviceId);
		}catch (InvalidSessionException e) {
			return null;
		}

	}
	
	/**
	 * Writes each session from sessions to the log at info level and returns only "ok". The
	 * session details appear in the server log, not in the response.
	 */
	@GET
	@Path("/sessions")
	public String getSessions() {
		Set<String> devices = sessions.devices();
		log.info(">>> Device's session size: " +devices.size());
		for (String dev : devices) {
			log.info(">>> " +dev+ " --> " +sessions.get(dev));
		}
		return "ok";
	}
	
	/**
	 * Needs no service or session; it always returns the VERSION constant.
	 */
	@GET
	@Path("/version")
	public GetVersionResponse getVersion() {
		return new GetVersionResponse(VERSION.toString());
	}
	
	/**
	 * Requires the ADMIN role; a missing role arrives as InvalidSessionException and yields null.
	 */
	@GET
	@Path("/gc/{mac}/commServer")
	public GetCommServerUrlResponse getCommServerUrl(@PathParam("mac") String mac) {
		try {
			authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
			return gatewayClientService.getCommServerUrl(mac);
		} catch (InvalidSessionException e) {
			return null;
		}
	}

	/**
	 * Starts five threads, and each calls activeteLanDeviceClient with the same fixed code at
	 * about the same time. The threads are not joined and their results are dropped, so "ok"
	 * returns before they finish.
	 */
	@GET
	@Path("/pm/test")
	public String pmtest0() {
		Thread[] threads = new Thread[5];
		for (int i = 0; i < 5; i++) {
			threads[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					RESTHandler.this.activeteLanDeviceClient("E0:CE:C3:2F:C3:C3");
				}
			});
		}
		for (Thread thread : threads) {
			thread.start();
		}
		return "ok";
	}

	/**
	 * Wraps the service's answer on success. A VerifyDynDNSException returns its code, and any
	 * other exception becomes ERROR without being logged.
	 */
	@GET
	@Path("/dyndns/verify")
	public VerifyDynDNSResponse verifyDynDNS(@QueryParam("name") String name) {
		try {
			return new VerifyDynDNSResponse(dynDNSService.verifyDynDNS(name));
		} catch (VerifyDynDNSException ex) {
			return new VerifyDynDNSResponse(ex.getErrorCode());
		} catch (Exception ex) {
			return new VerifyDynDNSResponse(VerifyDynDNSException.ErrorCode.ERROR);
		}	
	}

	/**
	 * Same pattern as verifyDynDNS, keyed by haId and using GetDynDNSException codes.
	 */
	@GET
	@Path("/dyndns")
	public GetDynDNSResponse getDynDNS(@QueryParam("haId") String haId) {
		try {
			return new GetDynDNSResponse(dynDNSService.getDynDNS(haId));
		} catch (GetDynDNSException ex) {
			return new GetDynDNSResponse(ex.getErrorCode());
		} catch (Exception ex) {
			return new GetDynDNSResponse(GetDynDNSException.ErrorCode.ERROR);
		}
	}

	/**
	 * Passes the caller's address as the fourth argument, with haId, name and the enabled flag
	 * from the body. A null body fails on getHaId, lands in the generic catch and returns ERROR.
	 */
	@POST
	@Path("/dyndns/set")
	@Consumes(MediaType.APPLICATION_JSON)
	public SetDynDNSResponse setDynDNS(SetDynDNSRequest dynDNSRequest) {
		log.trace("start setDynDNS(dynDNSRequest=" + dynDNSRequest + ")");
		try {
			dynDNSService.setDynDNS(dynDNSRequest.getHaId(), dynDNSRequest.getName(), dynDNSRequest.getEnabled(), getRealRemoteAddr());
			return new SetDynDNSResponse(Response.Status.SUCCESS);
		} catch (SetDynDNSException ex) {
			return new SetDynDNSResponse(ex.getErrorCode());
		} catch (Exception ex) {
			return new SetDynDNSResponse(SetDynDNSException.ErrorCode.ERROR);
		}
	}

	/**
	 * The parameter named request hides the HttpServletRequest field inside this method, so
	 * request here always means the AddDeviceRequest body.
	 */
	@POST
	@Path("/device")
	@Consumes(MediaType.APPLICATION_JSON)
	public AddDeviceResponse addDevice(AddDeviceRequest request) {
		log.trace("start addDevice(request=" + request + ")");
		try {
			// Login is checked before the current user is read, so getCurrentUser is only reached
			// with a valid session.
			authUtils.ensureLoggedIn();
			AddedDevice addedDevice = lanDeviceService.addDevice(authUtils.getCurrentUser(), request);
			// The client gets the four values the service generated for the new device.
			AddDeviceResponse resp = new AddDeviceResponse(
					addedDevice.getDrivercode(),
					addedDevice.getAppcode(),
					addedDevice.getGcid(),
					addedDevice.getToken());
			return resp;
		} catch (InvalidSessionException ex) {
			return new AddDeviceResponse(AddDeviceException.ErrorCode.NOT_AUTHORIZED);
		} catch (AddDeviceException ex) {
			return new AddDeviceResponse(ex.getErrorCode());
		} catch (Exception ex) {
			log.warn("Failed to add device " + request + ", cause=" + ex.getMessage());
			ex.printStackTrace();
			return new AddDeviceResponse(AddDeviceException.ErrorCode.ERROR);
		}
	}

	/**
	 * Checks run in order. A blank type returns NO_TYPE, and a type for which DeviceType.parse
	 * gives null returns INVALID_TYPE. Only a parsed type reaches the service. For example, an
	 * empty type stops at NO_TYPE before parsing is tried.
	 */
	@GET
	@Path("/app")
	public GetApplicationsResponse getApplications(@QueryParam("type") String type) {
		try {
			if (Utils.isBlank(type)) {
				return new GetApplicationsResponse(GetApplicationsException.ErrorCode.NO_TYPE);
			}
			DeviceType deviceType = DeviceType.parse(type);
			if (deviceType == null)  {
				return new GetApplicationsResponse(GetApplicationsException.ErrorCode.INVALID_TYPE);
			}
			return new GetApplicationsResponse(applicationService.getApplications(deviceType));
		} catch (GetApplicationsException ex) {
			return new GetApplicationsResponse(ex.getErrorCode());
		} catch (Exception e) {
			return new GetApplicationsResponse(GetApplicationsException.ErrorCode.ERROR);
		}
	}

	/**
	 * An overload of getApplications selected by the /app/{applicationId} path, returning one
	 * application.
	 */
	@GET
	@Path("/app/{applicationId}")
	public GetApplicationResponse getApplications(@PathParam("applicationId") Integer applicationId) {
		try {
			return new GetApplicationResponse(applicationService.getApplication(applicationId));
		} catch (GetApplicationException ex) {
			return new GetApplicationResponse(ex.getErrorCode());
		} catch (Exception ex) {
			return new GetApplicationResponse(GetApplicationException.ErrorCode.ERROR);
		}
	}

	/**
	 * Issues a notification token for the logged-in user.
	 */
	@Override
	@POST
	@Path("/notification/generateToken")
	public GenerateNotificationTokenResponse generateToken(GenerateNotificationTokenRequest request) {
		try {
			// The null check comes before the login check, so an empty body returns NO_DATA even
			// without a session.
			if (request == null) {
				throw new GenerateTokenException(GenerateTokenException.ErrorCode.NO_DATA);
			}
			authUtils.ensureLoggedIn();
			// The token is made for the current user, the requested notification type and the
			// recipient.
			String token = notificationService.genreateNotificationToken(authUtils.getCurrentUser(), request.getNotificationType(), request.getRecipient());
			return new GenerateNotificationTokenResponse(token);
		} catch (InvalidSessionException ex) {
			return new GenerateNotificationTokenResponse(GenerateTokenException.ErrorCode.NOT_AUTHORIZED);
		} catch (GenerateTokenException ex) {
			return new GenerateNotificationTokenResponse(ex.getErrorCode());
		} catch (Exception ex) {
			log.warn("Failed to generate notification token: " + ex.getMessage());
			return new GenerateNotificationTokenResponse(GenerateTokenException.ErrorCode.ERROR);
		}
	}

	/**
	 * Login is checked before the body is read. A null body with a valid session fails on getToken
	 * and ends in the generic catch, whose log message tolerates a null request.
	 */
	@Override
	@POST
	@Path("/notification/update")
	public UpdateNotificationTokenResponse updateNotification(UpdateNotificationTokenRequest request) {
		try {
			authUtils.ensureLoggedIn();
			notificationService.updateNotificationToken(authUtils.getCurrentUser(), request.getToken(), request.getRecipient());
			return new UpdateNotificationTokenResponse();
		} catch (InvalidSessionException ex) {
			return new UpdateNotificationTokenResponse(UpdateTokenException.ErrorCode.NOT_AUTHORIZED);
		} catch (UpdateTokenException ex) {
			return new UpdateNotificationTokenResponse(ex.getErrorCode());
		} catch (Exception ex) {
			log.warn("Failed to update notification token for token=" + (request != null ? request.getToken() : null) + ": " + ex.getMessage());
			return new UpdateNotificationTokenResponse(UpdateTokenException.ErrorCode.ERROR);
		}
	}

	/**
	 * No login check: the whole request goes to the service, which decides from its contents
	 * whether to send.
	 */
	@Override
	@POST
	@Path("/notification/send")
	public SendNotificationResponse sendNotification(SendNotificationRequest request) {
		try {
			notificationService.sendNotification(request);
			return new SendNotificationResponse();
		} catch (SendNotificationException ex) {
			return new SendNotificationResponse(ex.getErrorCode());
		} catch (Exception ex) {
			log.warn("Failed to send notification for token=" + request.getToken() + ": " + ex.getMessage());
			return new SendNotificationResponse(SendNotificationException.ErrorCode.ERROR);
		}
	}

	/**
	 * Removes the token given in the path for the current user only, after the login check; a
	 * session failure maps to NOT_AUTHORIZED.
	 */
	@Override
	@DELETE
	@Path("/notification/{token}")
	public RemoveNotificationTokenResponse removeNotificationToken(@PathParam("token") String token) {
		try {
			authUtils.ensureLoggedIn();
			notificationService.removeNotificationToken(authUtils.getCurrentUser(), token);
			return new RemoveNotificationTokenResponse();
		} catch (InvalidSessionException ex) {
			return new RemoveNotificationTokenResponse(RemoveTokenException.ErrorCode.NOT_AUTHORIZED);
		} catch (RemoveTokenException ex) {
			return new RemoveNotificationTokenResponse(ex.getErrorCode());
		} catch (Exception ex) {
			log.warn("Failed to remove notification for token=" + token + ": " + ex.getMessage());
			return new RemoveNotificationTokenResponse(RemoveTokenException.ErrorCode.ERROR);
		}
	}
}
