/*
 * Declares the operations a REST handler implementation must provide: gateway clients, LAN devices
 * and their settings, ICE parameters and candidate search, registration, login and passwords,
 * messages, recording and events, status reports, administration, firmware, device sharing, VoIP
 * tokens and notification recipients. Most methods return a dedicated response object, while a few
 * hand back plain lists, maps, strings or model objects. Only signatures are declared here, so
 * call order, authentication and validation are left to each implementation.
 */
package pl.solrivo.restserver.rest;

import java.util.List;
import java.util.Map;

import javax.ws.rs.QueryParam;

import pl.solrivo.hm.WebViewer.shared.model.AccountSettings;
import pl.solrivo.hm.WebViewer.shared.model.ActivateCameraResponse;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationCheckData;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationData;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationStatus;
import pl.solrivo.hm.WebViewer.shared.model.ChangePassAsAdminData;
import pl.solrivo.hm.WebViewer.shared.model.DeviceSharedWithResponse;
import pl.solrivo.hm.WebViewer.shared.model.Event;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClient;
import pl.solrivo.hm.WebViewer.shared.model.GatewayClientSendData;
import pl.solrivo.hm.WebViewer.shared.model.ICEParameters;
import pl.solrivo.hm.WebViewer.shared.model.LanDevice;
import pl.solrivo.hm.WebViewer.shared.model.LanDeviceStatus;
import pl.solrivo.hm.WebViewer.shared.model.Message;
import pl.solrivo.hm.WebViewer.shared.model.RegisterResponse;
import pl.solrivo.hm.WebViewer.shared.model.ShareDeviceResponse;
import pl.solrivo.hm.WebViewer.shared.model.UnshareDeviceResponse;
import pl.solrivo.hm.WebViewer.shared.model.UpgradeFirmwareStatus;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.hm.WebViewer.shared.model.VerifyPasswordStatus;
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
import pl.solrivo.restserver.rest.response.DeviceVerificationResponse;
import pl.solrivo.restserver.rest.response.ErrorReportResponse;
import pl.solrivo.restserver.rest.response.ForgotPasswordResponse;
import pl.solrivo.restserver.rest.response.GCStatusResponse;
import pl.solrivo.restserver.rest.response.GatewayClientResponse;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse;
import pl.solrivo.restserver.rest.response.IPAddressResponse;
import pl.solrivo.restserver.rest.response.LogoutResponse;
import pl.solrivo.restserver.rest.response.NewChangePasswordReponse;
import pl.solrivo.restserver.rest.response.ParameterValueResponse;
import pl.solrivo.restserver.rest.response.RecordingControlResponse;
import pl.solrivo.restserver.rest.response.RemoveEventResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.RemoveUserResponse;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.SettingsResponse;
import pl.solrivo.restserver.rest.response.StatusResponse;
import pl.solrivo.restserver.rest.response.UpdateAccountSettingsResponse;
import pl.solrivo.restserver.rest.response.UpdateSettingStatusResponse;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.service.notify.NotificationMessage;

public interface RESTHandlerInterface {    
    /**
     * Returns the list directly with no status wrapper, so callers have no status field to check
     * on this result.
     */
    List<GatewayClient> getGatewayClients();    
    ActivateGcResponse activeteGatewaClient(String key);
    RemoveResponse removeGatewayClient(Integer gatewayClientId);
    /**
     * Takes the gateway client id as a primitive int, unlike the Integer id just above, so an
     * implementation never receives null here.
     */
    GCStatusResponse getGatewayClientStatus(int gatewayClientId);
            
    /**
     * The gateway client id arrives as a String here, while getLanDevicesForGc takes an Integer,
     * so any number parsing is up to the implementation.
     */
    GetLanDevicesResponse getLanDevices(String gatewayClientId);
    List<LanDevice> getLanDevicesForGc(Integer gatewayClientId);
    List<LanDevice> findLanDevices(Integer gatewayClientId);
    DeviceVerificationResponse verifyDiscoveredLanDevice(Integer gatewayClientId, String name, String password, Integer userLevel);
    SaveResponse addLanDevice(LanDevice lanDevice);
    VideoStreamParamsResponse getVideoStreamPameters(Integer lanDeviceId);
    RemoveResponse removeLanDevice(Integer lanDeviceId);
    SettingsResponse getLanDeviceSettings(Integer lanDeviceId, String section);
    /**
     * Takes the same section argument as getLanDeviceSettings, so a settings read and the
     * following write can address the same part with one string.
     */
    SaveResponse updateLanDeviceSettings(Integer lanDeviceId, LanDevice settings, String section);       
    ICEParameters getICEParameters();
    /**
     * Both parameters are object types, so a caller can pass null. How null is handled and what
     * unit the timeout uses are left to the implementation.
     */
    CandidatesResponse searchCandidates(Integer timeout, String gatherParameter);
    RegisterResponse registerUser(User user, String rootUrl);
    /**
     * This and the next declaration share a signature and return type. Nothing but the name tells
     * them apart, so the method a caller picks decides the login path.
     */
    AuthenticateResponse authenticateUserWithoutPassExpiry(AuthenticationData authData);
    AuthenticateResponse authenticateUserWithPassExpiry(AuthenticationData authData);
    /**
     * Like logoutUser and getAccountSettings below, this takes no arguments, so the user it acts
     * on must come from state the implementation holds rather than from the caller.
     */
    AuthenticateResponse ensureLogedIn();
    LogoutResponse logoutUser();
    AccountSettings getAccountSettings();
    UpdateAccountSettingsResponse updateUserSettings(AccountSettings settings);    
    RemoveUserResponse removeUser(Integer userId);
    ForgotPasswordResponse forgotPassword(String name, String rootUrl);
    AuthenticationStatus checkAuthenticationStatus(AuthenticationCheckData authenticationCheckData);
    VerifyPasswordStatus verifyPassword(String password);
        
    /**
     * All three filters arrive as Strings, so parsing the device id, since and limit, and handling
     * null or malformed values, falls to the implementation.
     */
    List<Message> getMessages(String lanDeviceId, String since, String limit);
    RecordingControlResponse recordingControl(Integer lanDeviceIdInt, boolean value);
    /**
     * Returns a bare map keyed by Integer with no status wrapper.
     */
    Map<Integer, Boolean> getRecordingStatus();
    List<Event> getEvents();
    Event getEvent(Integer eventId);
    RemoveEventResponse removeEvent(Integer eventId);
     
    /**
     * Returns a plain String instead of a response object, as reportICEStatus below also does.
     */
    String reportVideoStatus(Integer lanDeviceId, boolean status, String message);
    UpdateSettingStatusResponse updateLanDeviceParam(Integer lanDeviceId, String paramName, String paramValue);
     
    String reportICEStatus(int gatewayClientId, boolean status, String message);
    LanDevice getLanDevice(Integer lanDeviceId);
    /**
     * Returns statuses for many devices at once, keyed by Integer, in contrast to getLanDevice,
     * which fetches one device by id.
     */
    Map<Integer, LanDeviceStatus> getLanDevicesStatus();
     
    ChangePasswordResponse changePassAsAdmin(ChangePassAsAdminData changePassAsAdminData);
    AuthenticateResponse loginAsUser(@QueryParam("userId") Integer userId);    
     
    /**
     * Methods from here on repeat the public modifier. Interface methods are public anyway, so it
     * changes nothing.
     */
    public ActivateCameraResponse activeteLanDeviceClient(String code);
    public ParameterValueResponse paramGet(String paramName);
    public StatusResponse checkConfigStatus(Integer sequenceId);
    public StatusResponse reconfigure(Integer gatewayClientId);
    public GatewayClientResponse gatewayClientSendData(GatewayClientSendData data);
    public IPAddressResponse getGatewayClientPublicIp(Integer gatewayClientId);
    public SaveResponse updateFirmware(Integer gatewayClientId);
    /**
     * recoveryMode is a String rather than a boolean, so the values it accepts are defined by the
     * implementation.
     */
    public GatewayClientResponse restartGatewayClient(String recoveryMode);
    public GatewayClientResponse executeScript(String scriptName, String arguments);
    public GatewayClientResponse updateGatewayClient(Integer gatewayClientId);
    public ErrorReportResponse errorReport(Integer gatewayClientId, String errorMessage);    
    public ShareDeviceResponse shareDevice(Integer lanDeviceId, String login);
    public UnshareDeviceResponse unshareDevice(Integer lanDeviceId, String login);
    public DeviceSharedWithResponse getDeviceSharedWith(Integer lanDeviceId);
    public UpgradeFirmwareStatus upgradeFirmware(Integer gatewayClientId);
    public NewChangePasswordReponse changePassword(ChangePasswordData data);
        
    public VoipNotifyResponse notifyVoip(VoipNotification notification);
    /**
     * Adding and removing a VoIP token take the same VoipNotificationToken type, so one token
     * object can serve both calls.
     */
    public AddVoipNotificationTokenResponse addVoip(VoipNotificationToken token);
    public RemoveVoipNotificationTokenResponse removeVoip(VoipNotificationToken token);
        
    /**
     * Add and remove take the same request type, and all three recipient methods share one
     * response type, while clean takes its own request type.
     */
    public NotificationRecipientResponse addNotificationRecipient(NotificationRecipientRequest recipient);
    public NotificationRecipientResponse removeNotificationRecipient(NotificationRecipientRequest recipient);
    public NotificationRecipientResponse cleanNotificationRecipient(CleanNotificationRecipientRequest recipient);        
    /**
     * Unlike the recipient methods above, the recipient here is a bare String passed next to the
     * message object.
     */
    public NotificationResponse pushNotification(String recipient, NotificationMessage notificationMessage);
}
