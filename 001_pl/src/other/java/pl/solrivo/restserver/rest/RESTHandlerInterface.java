/*
 * Declares the operations the REST layer offers: gateway clients, the LAN devices behind them,
 * users and authentication, events and messages, firmware, device sharing and push-notification
 * tokens. It holds no state and fixes no call order. Each method turns one request's inputs into a
 * model object or a class from the response package, so implementations report outcomes through
 * those return values. Ids are mostly boxed Integer, so a null can arrive, while
 * getGatewayClientStatus and reportICEStatus take a primitive int that cannot be null.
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
import pl.solrivo.restserver.rest.response.GenerateNotificationTokenResponse;
import pl.solrivo.restserver.rest.response.GetLanDevicesResponse;
import pl.solrivo.restserver.rest.response.IPAddressResponse;
import pl.solrivo.restserver.rest.response.LogoutResponse;
import pl.solrivo.restserver.rest.response.NewChangePasswordReponse;
import pl.solrivo.restserver.rest.response.ParameterValueResponse;
import pl.solrivo.restserver.rest.response.RecordingControlResponse;
import pl.solrivo.restserver.rest.response.RemoveEventResponse;
import pl.solrivo.restserver.rest.response.RemoveNotificationTokenResponse;
import pl.solrivo.restserver.rest.response.RemoveResponse;
import pl.solrivo.restserver.rest.response.RemoveUserResponse;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.SendNotificationResponse;
import pl.solrivo.restserver.rest.response.SettingsResponse;
import pl.solrivo.restserver.rest.response.StatusResponse;
import pl.solrivo.restserver.rest.response.UnregisterDeviceResponse;
import pl.solrivo.restserver.rest.response.UpdateAccountSettingsResponse;
import pl.solrivo.restserver.rest.response.UpdateDeviceResponse;
import pl.solrivo.restserver.rest.response.UpdateNotificationTokenResponse;
import pl.solrivo.restserver.rest.response.UpdateSettingStatusResponse;
import pl.solrivo.restserver.rest.response.VideoStreamParamsResponse;
import pl.solrivo.restserver.service.notification.SendNotificationRequest;

/**
 * The two notification request types used near the end are not imported, so by Java's rules they
 * resolve to classes in this same package.
 */
public interface RESTHandlerInterface {
    // gateway client
    List<GatewayClient> getGatewayClients();

    ActivateGcResponse activeteGatewaClient(String activationCode);

    RemoveResponse removeGatewayClient(Integer id);

    /**
     * Primitive int, so a missing id cannot be passed as null here, unlike removeGatewayClient
     * just above.
     */
    GCStatusResponse getGatewayClientStatus(int id);

    // lan device
    GetLanDevicesResponse getLanDevices(String gcid);

    /**
     * Takes an Integer gateway-client id, whereas getLanDevices just above takes its id as a
     * String, so a caller holding one form must convert to the other.
     */
    List<LanDevice> getLanDevicesForGc(Integer gcId);

    List<LanDevice> findLanDevices(Integer gatewayClientId);

    /**
     * Takes a discovered device's profile code, tag and timeout together with the gateway client
     * it was found through; timeout is a boxed Integer, so it may arrive as null.
     */
    DeviceVerificationResponse verifyDiscoveredLanDevice(Integer gatewayClientId, String profileCode, String tag,
            Integer timeout);

    SaveResponse addLanDevice(LanDevice lanDevice);

    VideoStreamParamsResponse getVideoStreamPameters(Integer deviceId);

    RemoveResponse removeLanDevice(Integer deviceId);

    /**
     * Both the read and the update take a language string alongside the device, and the update
     * pairs a deviceId with a full LanDevice body.
     */
    SettingsResponse getLanDeviceSettings(Integer deviceId, String language);

    SaveResponse updateLanDeviceSettings(Integer deviceId, LanDevice lanDevice, String language);

    // utils
    ICEParameters getICEParameters();

    CandidatesResponse searchCandidates(Integer gatewayClientId, String ssid);

    // auth & user management
    RegisterResponse registerUser(User user, String language);

    /**
     * Both authentication variants take the same AuthenticationData and return the same
     * AuthenticateResponse, so a caller can switch between them without changing types.
     */
    AuthenticateResponse authenticateUserWithoutPassExpiry(AuthenticationData authData);

    AuthenticateResponse authenticateUserWithPassExpiry(AuthenticationData authData);

    /**
     * ensureLogedIn, logoutUser and getAccountSettings take no arguments, so the user they act on
     * is not named by any parameter.
     */
    AuthenticateResponse ensureLogedIn();

    LogoutResponse logoutUser();

    AccountSettings getAccountSettings();

    UpdateAccountSettingsResponse updateUserSettings(AccountSettings userSettings);

    RemoveUserResponse removeUser(Integer userId);

    ForgotPasswordResponse forgotPassword(String email, String language);

    AuthenticationStatus checkAuthenticationStatus(AuthenticationCheckData data);

    VerifyPasswordStatus verifyPassword(String password);

    // message
    List<Message> getMessages(String from, String to, String imageFormat);

    /**
     * recordMode is a primitive boolean, so each call must state the mode; getRecordingStatus
     * below reports Boolean values, the boxed form of the same type.
     */
    RecordingControlResponse recordingControl(Integer deviceId, boolean recordMode);

    Map<Integer, Boolean> getRecordingStatus();

    List<Event> getEvents();

    Event getEvent(Integer eventId);

    RemoveEventResponse removeEvent(Integer eventId);

    /**
     * Returns a bare String rather than a Response subtype, as reportICEStatus does; here the
     * device id is a boxed Integer, while reportICEStatus takes a primitive int.
     */
    String reportVideoStatus(Integer deviceId, boolean status, String description);

    UpdateSettingStatusResponse updateLanDeviceParam(Integer id, String property, String value);

    String reportICEStatus(int lanDeviceId, boolean status, String description);

    LanDevice getLanDevice(Integer id);

    Map<Integer, LanDeviceStatus> getLanDevicesStatus();

    UnregisterDeviceResponse unregisterDevice(String uid);

    ChangePasswordResponse changePassAsAdmin(ChangePassAsAdminData data);

    AuthenticateResponse loginAsUser(@QueryParam("userId") Integer userId);

    UpdateDeviceResponse updateDevice(String deviceId);

    ActivateCameraResponse activeteLanDeviceClient(String activationCode);

    ParameterValueResponse paramGet(String paramName);

    StatusResponse checkConfigStatus(Integer gcId);

    StatusResponse reconfigure(Integer gcId);

    GatewayClientResponse gatewayClientSendData(GatewayClientSendData data);

    IPAddressResponse getGatewayClientPublicIp(Integer gcid);

    SaveResponse updateFirmware(Integer deviceId);

    /**
     * restartGatewayClient and executeScript select the gateway client by a String uid, while
     * updateGatewayClient and getGatewayClientPublicIp take an Integer gcid.
     */
    GatewayClientResponse restartGatewayClient(String uid);

    GatewayClientResponse executeScript(String uid, String scriptCode);

    GatewayClientResponse updateGatewayClient(Integer gcid);

    ErrorReportResponse errorReport(Integer deviceId, String errorMessage);

    /**
     * Sharing and unsharing name the other party by a free-form user identifier string, not by an
     * Integer user id as removeUser does.
     */
    ShareDeviceResponse shareDevice(Integer deviceId, String userIdentifier);

    UnshareDeviceResponse unshareDevice(Integer deviceId, String userIdentifier);

    DeviceSharedWithResponse getDeviceSharedWith(Integer deviceId);

    UpgradeFirmwareStatus upgradeFirmware(Integer id);

    NewChangePasswordReponse changePassword(ChangePasswordData data);

    /**
     * Token generation, update and sending take request objects, but removal takes the token
     * String alone.
     */
    GenerateNotificationTokenResponse generateToken(GenerateNotificationTokenRequest tokenRequest);

    UpdateNotificationTokenResponse updateNotification(UpdateNotificationTokenRequest updateNotificationRequest);

    SendNotificationResponse sendNotification(SendNotificationRequest sendNotificationRequest);

    RemoveNotificationTokenResponse removeNotificationToken(String token);
}
