/*
 * Handles the account side of the service layer: registration with captcha and optional activation
 * email, login with an optional SSO lookup and a password expiry check, soft removal, password
 * changes and resets, self and admin profile edits, admin listings and impersonation, and
 * integration-role session creation. Each public method checks the caller's session or role
 * through authUtils, loads and changes UserEntity rows through userDAO, and reports most outcomes
 * as status enums or response objects. The username-based changePassword reports failures by
 * throwing ChangePasswordException, and assignIndex throws on bad arguments. Registration, login
 * and validation read runtime switches from parameterService on each call. Activation and
 * change-password codes are random strings that are redrawn until no user holds them, and they are
 * embedded in links built from the configured server URL.
 */
package pl.solrivo.restserver.service.impl;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import pl.solrivo.containerserver.GatewayDeviceConnectionService;
import pl.solrivo.containerserver.landevice.DeviceDriverFactory;
import pl.solrivo.hm.WebViewer.shared.model.AccountSettings;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationData;
import pl.solrivo.hm.WebViewer.shared.model.AuthenticationStatus;
import pl.solrivo.hm.WebViewer.shared.model.RegisterResponse;
import pl.solrivo.hm.WebViewer.shared.model.ResendActivationCodeStatus;
import pl.solrivo.hm.WebViewer.shared.model.SendActivationCodeStatus;
import pl.solrivo.hm.WebViewer.shared.model.User;
import pl.solrivo.hm.WebViewer.shared.model.UserDetails;
import pl.solrivo.hm.WebViewer.shared.model.UserNameId;
import pl.solrivo.hm.WebViewer.shared.model.VerifyPasswordStatus;
import pl.solrivo.restserver.db.dao.GatewayClientDAO;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.dao.ProductDAO;
import pl.solrivo.restserver.db.dao.SSOParameterDAO;
import pl.solrivo.restserver.db.dao.ShareDAO;
import pl.solrivo.restserver.db.dao.UserDAO;
import pl.solrivo.restserver.db.main.GatewayClientEntity;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.db.main.ProductEntity;
import pl.solrivo.restserver.db.main.ShareEntity;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.response.AuthenticateResponse;
import pl.solrivo.restserver.rest.response.AuthenticateResponse.AuthenticateStatus;
import pl.solrivo.restserver.rest.response.ChangePasswordResponse;
import pl.solrivo.restserver.rest.response.CreateSessionResponse;
import pl.solrivo.restserver.rest.response.ForgotPasswordResponse;
import pl.solrivo.restserver.rest.response.GetUsersResponse;
import pl.solrivo.restserver.rest.response.LogoutResponse;
import pl.solrivo.restserver.rest.response.NewChangePasswordReponse;
import pl.solrivo.restserver.rest.response.NewChangePasswordReponse.ErrorCode;
import pl.solrivo.restserver.rest.response.RemoveUserResponse;
import pl.solrivo.restserver.rest.response.SaveResponse;
import pl.solrivo.restserver.rest.response.UpdateAccountSettingsResponse;
import pl.solrivo.restserver.rest.response.UpdateAccountSettingsResponse.UpdateAccountSettingsStatus;
import pl.solrivo.restserver.rest.security.EpicentroUserInfoRequest;
import pl.solrivo.restserver.rest.security.PasswordGenerator;
import pl.solrivo.restserver.rest.security.PasswordHashGenerator;
import pl.solrivo.restserver.rest.validator.EmailValidator;
import pl.solrivo.restserver.rest.validator.NotEmptyValidator;
import pl.solrivo.restserver.rest.validator.PasswordValidator;
import pl.solrivo.restserver.rest.validator.UsernameValidator;
import pl.solrivo.restserver.service.ChangePasswordException;
import pl.solrivo.restserver.service.EmailNotificationService;
import pl.solrivo.restserver.service.EventlogService;
import pl.solrivo.restserver.service.LanDeviceService;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.SystemSupport;
import pl.solrivo.restserver.service.UserService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.ExceptionsTrigger;
import pl.solrivo.restserver.util.Utils;

@Service
public class UserServiceImpl implements UserService {

    private static Logger log = Logger.getLogger(UserServiceImpl.class);

    private PasswordHashGenerator passwordHashGenerator;

    private LanDeviceService lanDeviceService;

    private UserDAO userDAO;

    /**
     * Session and role helper: role checks, login, logout, captcha checks and per-session data
     * storage in this class all go through it.
     */
    private AuthenticationUtils authUtils;

    private PasswordGenerator passwordGenerator;

    private EmailNotificationService emailNotificationService;

    private GatewayDeviceConnectionService gatewayDeviceConnection;

    private DeviceDriverFactory deviceDriverFactory;

    private ProductManagementService productManagementService;

    private String serverUrl;

    private ProductDAO productDAO;

    private GatewayClientDAO gatewayClientDAO;

    private LanDeviceDAO lanDeviceDAO;

    private EmailValidator emailValidator;

    private UsernameValidator usernameValidator;

    private PasswordValidator passwordValidator;

    private NotEmptyValidator notEmptyValidator;

    private SystemSupport systemSupport;

    private ParameterService parameterService;

    private SSOParameterDAO ssoParameterDAO;

    private ShareDAO shareDAO;

    /**
     * Comes from security.allowloginas, which defaults to false when absent; while false,
     * loginAsUser refuses before any role check.
     */
    private boolean allowLoginAs;

    private EventlogService eventlogService;

    @Autowired
    @Required
    public void setLanDeviceService(LanDeviceService lanDeviceService) {
        this.lanDeviceService = lanDeviceService;
    }

    @Autowired
    @Required
    public void setPasswordHashGenerator(PasswordHashGenerator passwordHashGenerator) {
        this.passwordHashGenerator = passwordHashGenerator;
    }

    @Autowired
    @Required
    public void setUserDAO(UserDAO userDAO) {
        this.userDAO = userDAO;
    }

    @Autowired
    @Required
    public void setAuthUtils(AuthenticationUtils authUtils) {
        this.authUtils = authUtils;
    }

    @Autowired
    @Required
    public void setPasswordGenerator(PasswordGenerator passwordGenerator) {
        this.passwordGenerator = passwordGenerator;
    }

    @Autowired
    @Required
    public void setEmailNotificationService(EmailNotificationService emailNotificationService) {
        this.emailNotificationService = emailNotificationService;
    }

    @Autowired
    @Required
    public void setGatewayDeviceConnection(GatewayDeviceConnectionService gatewayDeviceConnection) {
        this.gatewayDeviceConnection = gatewayDeviceConnection;
    }

    @Autowired
    @Required
    public void setDeviceDriverFactory(DeviceDriverFactory deviceDriverFactory) {
        this.deviceDriverFactory = deviceDriverFactory;
    }

    @Autowired
    @Required
    public void setProductManagementService(ProductManagementService productManagementService) {
        this.productManagementService = productManagementService;
    }

    /**
     * Unlike the allowloginas placeholder, this one has no fallback value after a colon, so the
     * lanDevice.serverUrl property has to resolve.
     */
    @Value("${lanDevice.serverUrl}")
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Autowired
    @Required
    public void setProductDAO(ProductDAO productDAO) {
        this.productDAO = productDAO;
    }

    @Autowired
    @Required
    public void setGatewayClientDAO(GatewayClientDAO gatewayClientDAO) {
        this.gatewayClientDAO = gatewayClientDAO;
    }

    @Autowired
    @Required
    public void setLanDeviceDAO(LanDeviceDAO lanDeviceDAO) {
        this.lanDeviceDAO = lanDeviceDAO;
    }

    @Autowired
    @Required
    public void setEmailValidator(EmailValidator emailValidator) {
        this.emailValidator = emailValidator;
    }

    @Autowired
    @Required
    public void setUsernameValidator(UsernameValidator usernameValidator) {
        this.usernameValidator = usernameValidator;
    }

    @Autowired
    @Required
    public void setPasswordValidator(PasswordValidator passwordValidator) {
        this.passwordValidator = passwordValidator;
    }

    @Autowired
    @Required
    public void setNotEmptyValidator(NotEmptyValidator notEmptyValidator) {
        this.notEmptyValidator = notEmptyValidator;
    }

    @Autowired
    @Required
    public void setSystemSupport(SystemSupport systemSupport) {
        this.systemSupport = systemSupport;
    }

    @Autowired
    @Required
    public void setParameterService(ParameterService parameterService) {
        this.parameterService = parameterService;
    }

    @Autowired
    @Required
    public void setSSOParameterDAO(SSOParameterDAO ssoParameterDAO) {
        this.ssoParameterDAO = ssoParameterDAO;
    }

    @Autowired
    @Required
    public void setShareDAO(ShareDAO shareDAO) {
        this.shareDAO = shareDAO;
    }

    @Value("${security.allowloginas:false}")
    public void setAllowLoginAs(boolean allowLoginAs) {
        this.allowLoginAs = allowLoginAs;
    }
    
    @Autowired
    @Required
    public void setEventlogService(EventlogService eventlogService) {
        this.eventlogService = eventlogService;
    }

    /**
     * Registers a new account and reports problems as statuses. The order is captcha, field and
     * uniqueness validation, building the entity with a salted hash, an optional activation code,
     * saving with the default product, emails, and then linking shares that were addressed to the
     * new email. The activation status is ALREADY_ACTIVE when no confirmation is needed,
     * CONFIRMATION_NEEDED when a code was set and emails are sent, and ADMIN_ACTIVATION_NEEDED
     * when a code was set but emails are off.
     */
    @Override
    @Transactional
    public RegisterResponse registerUser(User user, String captchaText) {
        log.trace("start registerUser(user=" + user + ", captchaText=" + captchaText + ")");

        if (!authUtils.hasRole(AuthenticationUtils.Role.INTEGRATION)) {
            // registrations made with the integration role skip the captcha
            if (!isNoCaptcha() && !isCorrectCaptcha(captchaText)) {
                return new RegisterResponse(RegisterResponse.RegisterStatus.FAILED_CAPTCHAINVALID);
            }
        }

        // validateUser stops at the first failing check, so the client receives one reason per
        // attempt.
        RegisterResponse.RegisterStatus validateResult = validateUser(user);
        if (validateResult != RegisterResponse.RegisterStatus.OK)
            return new RegisterResponse(validateResult);

        UserEntity newUser = new UserEntity();

        // filling user's fields
        newUser.setUsername(user.getUsername());
        // Optional profile fields are stored as empty strings rather than null when omitted, and
        // mailing defaults to false.
        newUser.setFirstname(user.getFirstname() != null ? user.getFirstname() : "");
        newUser.setLastname(user.getLastname() != null ? user.getLastname() : "");
        newUser.setAddress(user.getAddress() != null ? user.getAddress() : "");
        newUser.setTown(user.getTown() != null ? user.getTown() : "");
        newUser.setZipCode(user.getZipCode() != null ? user.getZipCode() : "");
        newUser.setState(user.getState() != null ? user.getState() : "");
        newUser.setCountry(user.getCountry() != null ? user.getCountry() : "");
        newUser.setLanguage(user.getLanguage() != null ? user.getLanguage() : "");
        newUser.setMailing(user.getMailing() != null ? user.getMailing() : false);
        // 0 marks a live account; removeUser later replaces it with one more than the highest
        // deleted value recorded for the same username and email.
        newUser.setDeleted(0);

        // A fresh salt is drawn for each user and stored next to the hash, because every later
        // check must hash the candidate with the same salt.
        String salt = passwordHashGenerator.getSalt();
        String hashedPassword = passwordHashGenerator.generate(user.getPassword(), salt);
        newUser.setPassword(hashedPassword);
        newUser.setEmail(user.getEmail());
        newUser.setPasswordSalt(salt);

        {
            // Password age for expiry is measured from this systemSupport time, while addedDate
            // takes the JVM clock directly; authenticateUser falls back to addedDate when
            // passwordCreationDate is null.
            Date currentDate = systemSupport.getCurrentDate();
            newUser.setPasswordCreationDate(currentDate);
            newUser.setAddedDate(new Date());
        }

        // set activation code
        if (isNeedToConfirmation(user)) {
            // A non-null activation code is what marks the account as pending: sendActivationCode
            // and resendActivationCode treat a null code as already activated, and validateUser
            // reports FAILED_USERNOTACTIVATED for a matching user that still has one.
            newUser.setActivationCode(generateUniqueActivationCode());
        }

        // The default product id comes from the PRODUCTMANAGEMENT_DEFAULT_PRODUCT_ID parameter;
        // the product is attached before saving and then logged against the new user id.
        ProductEntity defaultProduct = getDefaultProduct();
        newUser.setProduct(defaultProduct);
        UserEntity savedUser = userDAO.createUser(newUser);
        productManagementService.logUserproduct(savedUser.getId(), defaultProduct.getProductId());

        // A save that yields no user or no id returns ERROR before any email is attempted.
        if ((savedUser == null) || (savedUser.getId() == null)) {
            return new RegisterResponse(RegisterResponse.RegisterStatus.ERROR);
        }

        // With REGISTRATION_SEND_EMAIL off, no activation or welcome mail is sent, and a user who
        // needs confirmation is later reported as needing admin activation.
        if (isSendEmail()) {
            if (isNeedToConfirmation(user)) {
                Map<String, String> placeholders = new HashMap<String, String>();
                // The code is read from the entity built above and the id from the saved one,
                // since the id only exists after createUser.
                placeholders.put("%LINK%", prepareActivationLink(newUser.getActivationCode(), savedUser.getId()));
                if (!emailNotificationService.sendEmail(savedUser, EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, placeholders, null)) {
                    log.warn("Failed to send activaton code for user with userId=" + user.getId() + ".");
                    // The transaction still commits with the account saved; only the status
                    // reports the mail problem, and shares are not linked on this early return.
                    return new RegisterResponse(RegisterResponse.RegisterStatus.FAILED_EMAILPROBLEM, RegisterResponse.ActivationStatus.CONFIRMATION_NEEDED);
                }
            } else {
                Map<String, String> placeholders = new HashMap<String, String>();
                if (!emailNotificationService.sendEmail(savedUser, EmailNotificationService.EmailCode.WELCOME, placeholders, null)) {
                    log.warn("Failed to send welcome email for user with userId=" + user.getId() + ".");
                    return new RegisterResponse(RegisterResponse.RegisterStatus.FAILED_EMAILPROBLEM, RegisterResponse.ActivationStatus.ALREADY_ACTIVE);
                }
            }
        }

        // Example: an ordinary caller with REGISTRATION_NO_CONFIRMATION off and
        // REGISTRATION_SEND_EMAIL on gets CONFIRMATION_NEEDED; with send-email off the same caller
        // gets ADMIN_ACTIVATION_NEEDED; with no-confirmation on the caller gets ALREADY_ACTIVE.
        RegisterResponse.ActivationStatus activationStatus = !isNeedToConfirmation(user) ? RegisterResponse.ActivationStatus.ALREADY_ACTIVE
                : isSendEmail() ? RegisterResponse.ActivationStatus.CONFIRMATION_NEEDED
                : RegisterResponse.ActivationStatus.ADMIN_ACTIVATION_NEEDED;

        // send notification
        if (isNeedToNotification(user)) {
            // Only integration-role callers who set notification to TRUE reach this mail, and a
            // failure here still leaves the account saved without linked shares.
            Map<String, String> placeholders = new HashMap<String, String>();
            if (!emailNotificationService.sendEmail(savedUser, EmailNotificationService.EmailCode.NEW_ACCOUNT_NOTIFICATION, placeholders, null)) {
                log.warn("Failed to send notification for user with userId=" + user.getId() + ".");
                return new RegisterResponse(RegisterResponse.RegisterStatus.FAILED_EMAILPROBLEM, activationStatus);
            }
        }

        // Shares recorded against the registered email before this account existed are now pointed
        // at the new user.
        updateShares(savedUser);

        log.info("User " + savedUser.getUsername() + "/" + savedUser.getEmail() + " has been registered.");
        return new RegisterResponse(RegisterResponse.RegisterStatus.OK, activationStatus);
    }

    private boolean isNoCaptcha() {
        // Read on every call; when true, ordinary callers skip the captcha as integration callers
        // already do.
        return parameterService.getBoolParameterValue(ParameterCode.REGISTRATION_NO_CAPTCHA);
    }

    /**
     * Integration callers get a confirmation only when the request's confirmation flag is
     * Boolean.TRUE, with null counting as false; all other callers get one unless
     * REGISTRATION_NO_CONFIRMATION is set. registerUser calls this several times, and each call
     * re-reads the role and the parameter.
     */
    private boolean isNeedToConfirmation(User user) {
        // create integration accounts with confirmations only if user has correct role and parameter is set
        boolean hasIntegrationRole = authUtils.hasRole(AuthenticationUtils.Role.INTEGRATION);
        return (hasIntegrationRole && user.getConfirmation() != null && user.getConfirmation().equals(Boolean.TRUE))
                || (!hasIntegrationRole && !isNoConfirmation());
    }

    private boolean isNoConfirmation() {
        return parameterService.getBoolParameterValue(ParameterCode.REGISTRATION_NO_CONFIRMATION);
    }

    private boolean isSendEmail() {
        return parameterService.getBoolParameterValue(ParameterCode.REGISTRATION_SEND_EMAIL);
    }

    /**
     * Unlike confirmation, no parameter is involved: the integration role and a TRUE notification
     * flag are both required.
     */
    private boolean isNeedToNotification(User user) {
        return authUtils.hasRole(AuthenticationUtils.Role.INTEGRATION) && user.getNotification() != null && user.getNotification().equals(Boolean.TRUE);
    }

    /**
     * A null list means the lookup gave nothing to work with and is only logged; failed updates
     * are logged and the loop continues, so registration does not fail because of shares.
     */
    private void updateShares(UserEntity user) {
        List<ShareEntity> shares = shareDAO.findSharesByEmail(user.getEmail());
        if (shares == null) {
            log.warn("Failed to found shares for email=" + user.getEmail() + ". Manual share updating may be required!");
            return;
        }
        for (ShareEntity share : shares) {
            share.setUser(user);
            if (shareDAO.update(share) == null) {
                log.warn("Failed to update share " + share + ". Manual share updating may be required!");
            }
        }
    }

    /**
     * Resends the activation link by email address with no session check. The checks run in order:
     * null email, lookup exception, unknown user, null code (already activated), then the mail.
     * The stored code is reused rather than regenerated, so earlier links keep working.
     */
    @Override
    public SendActivationCodeStatus sendActivationCode(String email) {
        log.trace("start sendActivationCode(email=" + email + ")");

        if (email == null) {
            return SendActivationCodeStatus.FAILED_INVALIDEMAIL;
        }

        // check user existence
        UserEntity userEntity = null;
        // A RuntimeException from the email lookup becomes ERROR instead of propagating.
        try {
            userEntity = userDAO.findUserByEmailAddress(email);
        } catch (RuntimeException re) {
            return SendActivationCodeStatus.ERROR;
        }

        if (userEntity == null) {
            return SendActivationCodeStatus.FAILED_USERNOTREGISTERED;
        }

        if (userEntity.getActivationCode() == null) {
            return SendActivationCodeStatus.FAILED_USERALREADYACTIVATED;
        }

        // send activation code
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("%LINK%", prepareActivationLink(userEntity.getActivationCode(), userEntity.getId()));
        if (!emailNotificationService.sendEmail(userEntity, EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, placeholders, null)) {
            log.warn("Failed to send activaton code for user with userId=" + userEntity.getId() + ".");
            return SendActivationCodeStatus.FAILED_EMAILPROBLEM;
        }

        log.info("Activation code has been sent to " + email + ".");
        return SendActivationCodeStatus.SUCCESS;
    }

    private String prepareActivationLink(String activationCode, Integer userId) {
        log.trace("start prepareActivationLink(activationCode=" + activationCode + ", userId=" + userId + ")");
        DecimalFormat myFormatter = new DecimalFormat("000000");

        String code = activationCode + "_" + myFormatter.format(userId);
        String activationLink = serverUrl + "/user/activateAccount?code=" + code;

        if (!activationLink.startsWith("http://") && !activationLink.startsWith("https://"))
            activationLink = "http://" + activationLink;

        return activationLink;
    }

    /**
     * Uses the same scheme rule as the activation link, but the code goes in alone with no user
     * id, since changePasswordByCode finds the user by the code itself.
     */
    private String prepareChangePasswordLink(String code) {
        String changePasswordLink = serverUrl + "/user/changePassword?code=" + code;

        if (!changePasswordLink.startsWith("http://") && !changePasswordLink.startsWith("https://"))
            changePasswordLink = "http://" + changePasswordLink;

        return changePasswordLink;
    }

    private boolean isNoFirstAndLastName() {
        // When set, validateUser accepts empty first and last names; validateAccountSettings does
        // not read this parameter and always requires them.
        return parameterService.getBoolParameterValue(ParameterCode.REGISTRATION_NO_FIRST_AND_LAST_NAME);
    }

    private boolean isNoAdditionalData() {
        // Shared by registration and settings validation: when set, address, town, zip code,
        // country and language may be empty. State is required in neither.
        return parameterService.getBoolParameterValue(ParameterCode.REGISTRATION_NO_ADDITIONAL_DATA);
    }

    /**
     * Returns the first failing check in a fixed order: null user, username, password, email,
     * names, additional data, and then three database checks. The order matters: a pending
     * registration with the same username and email reports FAILED_USERNOTACTIVATED before the
     * username-taken check, which would match the same row.
     */
    private RegisterResponse.RegisterStatus validateUser(User user) {
        if (user == null) {
            return RegisterResponse.RegisterStatus.ERROR;
        }

        // checking user's fields
        if (!usernameValidator.validate(user.getUsername())) {
            return RegisterResponse.RegisterStatus.FAILED_USERNAMEINVALID;
        }
        if (!passwordValidator.validate(user.getPassword())) {
            return RegisterResponse.RegisterStatus.FAILED_PASSWORDINVALID;
        }
        if (!emailValidator.validate(user.getEmail())) {
            return RegisterResponse.RegisterStatus.FAILED_EMAILINVALID;
        }

        boolean noFirstAndLastName = isNoFirstAndLastName();
        if (!noFirstAndLastName && !notEmptyValidator.validate(user.getFirstname())) {
            return RegisterResponse.RegisterStatus.FAILED_FIRSTNAMEINVALID;
        }
        if (!noFirstAndLastName && !notEmptyValidator.validate(user.getLastname())) {
            return RegisterResponse.RegisterStatus.FAILED_LASTNAMEINVALID;
        }

        boolean noAdditionalData = isNoAdditionalData();
        if (!noAdditionalData && !notEmptyValidator.validate(user.getAddress())) {
            return RegisterResponse.RegisterStatus.FAILED_ADDRESSINVALID;
        }
        if (!noAdditionalData && !notEmptyValidator.validate(user.getTown())) {
            return RegisterResponse.RegisterStatus.FAILED_TOWNINVALID;
        }
        if (!noAdditionalData && !notEmptyValidator.validate(user.getZipCode())) {
            return RegisterResponse.RegisterStatus.FAILED_ZIPCODEINVALID;
        }
        if (!noAdditionalData && !notEmptyValidator.validate(user.getCountry())) {
            return RegisterResponse.RegisterStatus.FAILED_COUNTRYINVALID;
        }
        if (!noAdditionalData && !notEmptyValidator.validate(user.getLanguage())) {
            return RegisterResponse.RegisterStatus.FAILED_LANGUAGEINVALID;
        }

        // check if the user already exists
        UserEntity userEntity = userDAO.findUserByUsernameAndEmailAddress(user.getUsername(), user.getEmail());
        // An activated match, one with a null code, falls through to the username check below and
        // is reported as FAILED_USERNAMETAKEN.
        if (userEntity != null && userEntity.getActivationCode() != null) {
            return RegisterResponse.RegisterStatus.FAILED_USERNOTACTIVATED;
        }

        // check if username is taken
        if (userDAO.findUserByUsername(user.getUsername()) != null) {
            return RegisterResponse.RegisterStatus.FAILED_USERNAMETAKEN;
        }

        // check if email address is taken
        try {
            // A RuntimeException from this lookup becomes ERROR rather than escaping registerUser.
            if (userDAO.findUserByEmailAddress(user.getEmail()) != null) {
                return RegisterResponse.RegisterStatus.FAILED_EMAILTAKEN;
            }
        } catch (RuntimeException re) {
            return RegisterResponse.RegisterStatus.ERROR;
        }

        return RegisterResponse.RegisterStatus.OK;
    }

    /**
     * Delegates with the password expiry check turned on.
     */
    @Override
    @Transactional
    public AuthenticateResponse authenticateUser(AuthenticationData data, String clientIpAddress) {
        return authenticateUser(data, true, clientIpAddress);
    }

    /**
     * Rejects missing credentials, asks the SSO service when the stored user has a non-blank
     * ssoId, and then either takes the shortcut for the username internal or authenticates through
     * authUtils and applies password expiry. Every exit after the null-credential check records
     * the attempt and its status through eventlogService. On success it returns the session id,
     * the subscription end and an optional remember-me cookie, and sets lastLoginDate on the
     * loaded entity without an explicit DAO update call.
     */
    @Override
    @Transactional
    public AuthenticateResponse authenticateUser(AuthenticationData data, boolean checkPasswordExpiration, String clientIpAddress) {
        log.debug("start authenticateUser(" + data + ")");

        if ((data.getUsername() == null) || (data.getPassword() == null)) {
            return new AuthenticateResponse(AuthenticateStatus.FAILED);
        }

        // authenticate as epicentro user
        UserEntity user = userDAO.findUserByUsername(data.getUsername());
        EpicentroUserInfoRequest.UserInfo userInfo = null;
        // Users unknown locally, or with a null or blank ssoId, skip the SSO step, and userInfo
        // stays null.
        String ssoId = (user != null) ? user.getSsoId() : null;
        if ((ssoId != null) && !"".equals(ssoId.trim())) {
            // Any exception while building or executing the request is logged and leaves userInfo
            // null, which the next check reports as ERROR rather than FAILED.
            try {
                EpicentroUserInfoRequest userInfoRequest = new EpicentroUserInfoRequest(data.getUsername(), data.getPassword(), user.getSsoService().toDTO(), ssoParameterDAO);
                userInfo = userInfoRequest.execute();
            } catch (Exception e) {
                log.warn("Failed to get user info from sso service: " + e.getMessage() + ".");
                if (log.isDebugEnabled()) {
                    e.printStackTrace();
                }
            }

            if (userInfo == null) {
                eventlogService.registerUserLogin(clientIpAddress, user.getUsername(), AuthenticateStatus.ERROR);
                return new AuthenticateResponse(AuthenticateStatus.ERROR);
            }
            // A reply with no auth token, or one that carries an error field, counts as wrong
            // credentials.
            if (userInfo.authToken == null) {
                eventlogService.registerUserLogin(clientIpAddress, user.getUsername(), AuthenticateStatus.FAILED);
                return new AuthenticateResponse(AuthenticateStatus.FAILED);
            }
            if (userInfo.error != null) {
                eventlogService.registerUserLogin(clientIpAddress, user.getUsername(), AuthenticateStatus.FAILED);
                return new AuthenticateResponse(AuthenticateStatus.FAILED);
            }
        }

        String username = data.getUsername();
        AuthenticateStatus status;
        // The literal username internal skips authUtils.authenticate: the password field is
        // returned as the session id, and the current subject's session is used as it is, with no
        // user lookup or expiry check.
        if (username.equals("internal")) {
            AuthenticateResponse response = new AuthenticateResponse(AuthenticateStatus.OK);
            Subject currentUser = authUtils.getCurrentSubject();
            response.setSessionId(data.getPassword());
            response.setSubscriptionValidTo(authUtils.getSubscriptionValidTo());
            String rememberMeCookie = authUtils.getRememberMeCookie();
            if (rememberMeCookie != null && data.isRememberMe()) {
                response.setRememberMeCookie(rememberMeCookie);
                // Shiro session timeouts are in milliseconds: the remember-me case gets the long
                // fixed value, and the other case gets 900000 ms, which is 15 minutes.
                currentUser.getSession().setTimeout(1471228928L);
            } else {
                currentUser.getSession().setTimeout(900000L);
            }
            eventlogService.registerUserLogin(clientIpAddress, username, AuthenticateStatus.OK);
            return response;
        } else {
            // The SSO user id is passed along when the SSO step produced a reply; otherwise null
            // goes to authUtils with the credentials.
            status = authUtils.authenticate(data.getUsername(), data.getPassword(), userInfo == null ? null : userInfo.id, data.isRememberMe());
            if (status != AuthenticateStatus.OK) {
                eventlogService.registerUserLogin(clientIpAddress, username, status);
                return new AuthenticateResponse(status);
            } else {
                // Accounts with the WEBACCOUNT role and callers that pass
                // checkPasswordExpiration=false skip expiry, and a total interval of zero turns it
                // off for everyone.
                if (checkPasswordExpiration && !user.hasRole(AuthenticationUtils.Role.WEBACCOUNT)) {
                    long expirationInterval = getExpirationInterval();
                    if (expirationInterval > 0) {
                        if (isPasswordExpired(user, expirationInterval)) {
                            eventlogService.registerUserLogin(clientIpAddress, username, AuthenticateStatus.FAILED_PASSWORDEXPIRED);
                            return new AuthenticateResponse(AuthenticateStatus.FAILED_PASSWORDEXPIRED);
                        }
                    }
                }
            }
        }

        // Reached only when authUtils accepted the credentials and the password has not expired.
        eventlogService.registerUserLogin(clientIpAddress, username, AuthenticateStatus.OK);
        AuthenticateResponse response = new AuthenticateResponse(AuthenticateStatus.OK);
        Subject currentUser = authUtils.getCurrentSubject();
        // Here the id comes from the subject's actual Shiro session, unlike the internal branch,
        // which echoes the password field.
        response.setSessionId(currentUser.getSession().getId().toString());
        response.setSubscriptionValidTo(authUtils.getSubscriptionValidTo());
        String rememberMeCookie = authUtils.getRememberMeCookie();
        if (rememberMeCookie != null && data.isRememberMe()) {
            response.setRememberMeCookie(rememberMeCookie);
            currentUser.getSession().setTimeout(1471228928L);
        } else {
            currentUser.getSession().setTimeout(900000L);
        }
        log.info("User " + user.getUsername() + "/" + user.getEmail() + " has been logged in.");
        user.setLastLoginDate(systemSupport.getCurrentDate());

        return response;
    }

    /**
     * Total expiry in milliseconds, the sum of the days and minutes parameters. Example: 30 days
     * and 0 minutes give 30 × 86400000 = 2592000000 ms; 0 days and 90 minutes give 5400000 ms.
     */
    private long getExpirationInterval() {
        return getDaysInterval() + getMinutesInterval();
    }

    private long getDaysInterval() {
        // The 24L literal makes the multiplication long, so large day counts do not overflow int
        // arithmetic.
        return parameterService.getIntegerParameterValue(ParameterCode.USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL_DAYS, 0) * 24L * 60 * 60 * 1000;
    }

    private long getMinutesInterval() {
        // The 60L literal makes this product long in the same way.
        return parameterService.getIntegerParameterValue(ParameterCode.USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL_MINUTES, 0) * 60L * 1000;
    }

    /**
     * The password counts as expired only when creation time plus interval is strictly before now,
     * so at the exact boundary it is still valid.
     */
    private boolean isPasswordExpired(UserEntity user, long expirationInterval) {
        return getExpirationDate(user, expirationInterval) < systemSupport.currentTimeMillis();
    }

    private long getExpirationDate(UserEntity user, long expirationInterval) {
        return getPasswordCreationDate(user).getTime() + expirationInterval;
    }

    private Date getPasswordCreationDate(UserEntity user) {
        // Accounts without a passwordCreationDate date their password from addedDate.
        return user.getPasswordCreationDate() == null ? user.getAddedDate() : user.getPasswordCreationDate();
    }

    /**
     * ensureLoggedIn throws InvalidSessionException when there is no session; otherwise the status
     * from authUtils.logoutUser is wrapped in the response.
     */
    @Override
    public LogoutResponse logoutUser() throws InvalidSessionException {
        log.trace("start logoutUser()");
        authUtils.ensureLoggedIn();
        return new LogoutResponse(authUtils.logoutUser());
    }

    /**
     * Soft-deletes an account and its live LAN devices. A null userId means the caller's own
     * account, and callers without ADMIN or INTEGRATION may only name their own id. Self-removal
     * logs the caller out before the entity is loaded, which is why the current id is read before
     * logoutUser on the null path.
     */
    @Override
    @Transactional
    public RemoveUserResponse removeUser(Integer userId) throws InvalidSessionException {
        log.trace("start removeUser(userId=" + userId + ")");
        authUtils.ensureLoggedIn();

        if ((userId != null) && !authUtils.hasAnyRole(AuthenticationUtils.Role.ADMIN, AuthenticationUtils.Role.INTEGRATION)
                && !authUtils.getCurrentUserId().equals(userId)) {
            return new RemoveUserResponse(RemoveUserResponse.RemoveUserStatus.FAILED_INSUFFICIENTPERMISSIONS);
        }

        if (userId != null && (authUtils.getCurrentUserId().equals(userId))) {
            authUtils.logoutUser();
        }

        if (userId == null) {
            userId = authUtils.getCurrentUserId();
            authUtils.logoutUser();
        }

        // mark user and his lan devices as deleted
        UserEntity user = userDAO.findUserById(userId);
        if ((user == null) || user.isDeleted()) {
            return new RemoveUserResponse(RemoveUserResponse.RemoveUserStatus.FAILED_USERNOTFOUND);
        }
        Date currentDate = systemSupport.getCurrentDate();

        // Devices already marked deleted are skipped; each live one goes through lanDeviceService
        // rather than getting a flag change here.
        for (LanDeviceEntity device : user.getLanDevices()) {
            if (!device.isDeleted()) {
                lanDeviceService.removeLanDevice(device);
            }
        }

        // Each removal stores the highest deleted value already recorded for this username and
        // email plus one, which keeps removed rows with the same identity distinct. Example: if
        // that maximum is 2, this row gets 3.
        Integer maxDeletedValue = userDAO.getMaxDeletedValueByUsernameAndEmail(user.getUsername(), user.getEmail());
        user.setDeleted(maxDeletedValue += 1);
        user.setDeletedDate(currentDate);
        if (userDAO.updateUser(user) == null) {
            log.warn("Failed to remove user with userId=" + user.getId() + ".");
            return new RemoveUserResponse(RemoveUserResponse.RemoveUserStatus.ERROR);
        }

        log.info("User with userId=" + user.getId() + " has been removed.");
        return new RemoveUserResponse(RemoveUserResponse.RemoveUserStatus.SUCCESS);
    }

    /**
     * Checks authentication through the remember-me cookie and records the result against the
     * client address.
     */
    @Override
    public AuthenticationStatus checkAuthenticationStatus(String rememberMeCookie, String clientIpAddress) {
        AuthenticationStatus status = authUtils.checkAuthenticationStatus(rememberMeCookie);
        eventlogService.registerUserCheck(clientIpAddress, status);
        return status;
    }

    /**
     * Either identifier is enough, and when both are given the username wins and the email is
     * ignored. A fresh change-password code overwrites any earlier one, so only the latest emailed
     * link finds the user. The code is saved before the mail goes out, so a mail failure still
     * leaves the new code stored.
     */
    @Override
    @Transactional
    public ForgotPasswordResponse forgotPassword(String username, String email) {
        log.trace("start forgotPassword(username=" + username + ", " + email + ")");
        if ((username == null || username.length() == 0) && (email == null || email.length() == 0)) {
            return new ForgotPasswordResponse(ForgotPasswordResponse.ForgotPasswordStatus.INSUFFICIENTDATA);
        }

        boolean isUsernameSet = (username != null) && (username.length() > 0);
        boolean isEmailSet = (email != null) && (email.length() > 0);

        // find user
        UserEntity foundUser = null;
        if (isUsernameSet) {
            foundUser = userDAO.findUserByUsername(username);
        } else {
            try {
                foundUser = userDAO.findUserByEmailAddress(email);
            } catch (RuntimeException re) {
                return new ForgotPasswordResponse(ForgotPasswordResponse.ForgotPasswordStatus.ERROR);
            }
        }

        // if not found return error
        if (foundUser == null) {
            // The status names the identifier that was used for the failed lookup.
            return isUsernameSet ? new ForgotPasswordResponse(ForgotPasswordResponse.ForgotPasswordStatus.INCORRECTUSERNAME)
                    : new ForgotPasswordResponse(ForgotPasswordResponse.ForgotPasswordStatus.INCORRECTEMAIL);
        }

        // set change password code
        foundUser.setChangePasswordCode(generateUniqueChangePasswordCodeCode());
        UserEntity updatedUser = userDAO.updateUser(foundUser);

        if (updatedUser == null) {
            log.warn("Failed to update user with userId=" + foundUser.getId() + " while changing password.");
            return new ForgotPasswordResponse(ForgotPasswordResponse.ForgotPasswordStatus.ERROR);
        }

        // send notification
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("%LINK%", prepareChangePasswordLink(foundUser.getChangePasswordCode()));
        if (!emailNotificationService.sendEmail(foundUser, EmailNotificationService.EmailCode.FORGOT_PASSWORD, placeholders, null)) {
            log.warn("Failed to send change password link to user with userId=" + foundUser.getId() + ".");
            return new ForgotPasswordResponse(ForgotPasswordResponse.ForgotPasswordStatus.ERROR);
        }
        log.info("Sent change password link to user with userId=" + foundUser.getId() + ".");

        return new ForgotPasswordResponse(ForgotPasswordResponse.ForgotPasswordStatus.SUCCESS);
    }

    /**
     * Changes the session user's password after checking the old one by rehashing it with the
     * stored salt. The new password is validated before any lookup, and a new salt is drawn
     * instead of reusing the old one.
     */
    @Override
    @Transactional
    public ChangePasswordResponse changePassword(String oldPassword, String newPassword) throws InvalidSessionException {
        authUtils.ensureLoggedIn();

        if (!passwordValidator.validate(newPassword)) {
            return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.FAILED_PASSWORDINVALID);
        }

        // check if the old password is correct
        UserEntity user = userDAO.findUserById(authUtils.getCurrentUserId(), false, false);

        if (user == null)
            return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.ERROR);

        String hashedPassword = passwordHashGenerator.generate(oldPassword, user.getPasswordSalt());

        if (!hashedPassword.equals(user.getPassword()))
            return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.FAILED_WRONGOLDPASSWORD);

        // set the password
        String newSalt = passwordHashGenerator.getSalt();
        String newHashedPassword = passwordHashGenerator.generate(newPassword, newSalt);
        user.setPassword(newHashedPassword);
        user.setPasswordSalt(newSalt);

        {
            Date currentDate = systemSupport.getCurrentDate();
            user.setPasswordCreationDate(currentDate);
        }

        if (userDAO.updateUser(user) == null) {
            return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.ERROR);
        }

        log.info("Password for user with userId=" + user.getId() + " has been changed.");
        return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.SUCCESS);
    }

    /**
     * Needs no session, because the code from the forgot-password email identifies the user.
     * Missing, mismatched or invalid new passwords all report FAILED_PASSWORDINVALID, and on
     * success the code is cleared so the link works only once.
     */
    @Override
    @Transactional
    public ChangePasswordResponse changePasswordByCode(String changePasswordCode, String newPassword, String newPasswordConfirm) {
        log.trace("start changePasswordByCode(changePasswordCode=" + changePasswordCode + ", newPassword=..., newPasswordConfirm=...)");

        if ((newPassword == null) || (newPasswordConfirm == null)) {
            return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.FAILED_PASSWORDINVALID);
        }

        if (!newPassword.equals(newPasswordConfirm)) {
            return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.FAILED_PASSWORDINVALID);
        }

        if (!passwordValidator.validate(newPassword)) {
            return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.FAILED_PASSWORDINVALID);
        }

        // check if user is registered with given change password code
        UserEntity user = userDAO.findUserByChangePasswordCode(changePasswordCode);
        // An unknown or already used code gives ERROR rather than a dedicated status.
        if (user == null)
            return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.ERROR);

        // set new password
        String newSalt = passwordHashGenerator.getSalt();
        String newHashedPassword = passwordHashGenerator.generate(newPassword, newSalt);
        user.setPassword(newHashedPassword);
        user.setPasswordSalt(newSalt);

        {
            Date currentDate = systemSupport.getCurrentDate();
            user.setPasswordCreationDate(currentDate);
        }

        // clear change password code
        user.setChangePasswordCode(null);

        UserEntity updatedUser = userDAO.updateUser(user);

        if (updatedUser == null) {
            log.warn("Failed to update user with userId=" + user.getId() + " while changing password.");
            return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.ERROR);
        }

        log.info("Password for user with userId=" + user.getId() + " has been changed.");
        return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.SUCCESS);
    }

    /**
     * Admin reset with no old password; ensureHasRole throws for non-admins. Unlike
     * changePasswordByCode it leaves any pending change-password code in place.
     */
    @Override
    @Transactional
    public ChangePasswordResponse changePasswordAsAdmin(Integer userId, String newPassword) throws InvalidSessionException {
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        if (!passwordValidator.validate(newPassword)) {
            return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.FAILED_PASSWORDINVALID);
        }

        // check if user is registered with given user id
        UserEntity user = userDAO.findUserById(userId, false, false);
        if (user == null)
            return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.FAILED_NOTFOUNDUSER);

        // set new password
        String newSalt = passwordHashGenerator.getSalt();
        String newHashedPassword = passwordHashGenerator.generate(newPassword, newSalt);
        user.setPassword(newHashedPassword);
        user.setPasswordSalt(newSalt);

        {
            Date currentDate = systemSupport.getCurrentDate();
            user.setPasswordCreationDate(currentDate);
        }

        UserEntity updatedUser = userDAO.updateUser(user);

        if (updatedUser == null) {
            log.warn("Failed to update user with userId=" + user.getId() + " while changing password.");
            return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.ERROR);
        }

        log.info("Password for user with userId=" + userId + " has been changed.");

        return new ChangePasswordResponse(ChangePasswordResponse.ChangePasswordStatus.SUCCESS);
    }

    /**
     * Returns null instead of throwing when the session user can no longer be loaded. usingSSO is
     * true only for a non-null, non-empty ssoId.
     */
    @Override
    public AccountSettings getSettings() throws InvalidSessionException {
        authUtils.ensureLoggedIn();
        UserEntity user = userDAO.findUserById(authUtils.getCurrentUserId(), false, false);

        if (user == null) {
            return null;
        }

        AccountSettings userSettings = new AccountSettings();
        userSettings.setUserId(user.getId());
        userSettings.setEmail(user.getEmail());
        userSettings.setUsername(user.getUsername());
        userSettings.setAddedDate(user.getAddedDate());
        userSettings.setFirstname(user.getFirstname());
        userSettings.setLastname(user.getLastname());
        userSettings.setAddress(user.getAddress());
        userSettings.setTown(user.getTown());
        userSettings.setZipCode(user.getZipCode());
        userSettings.setState(user.getState());
        userSettings.setCountry(user.getCountry());
        userSettings.setLanguage(user.getLanguage());
        userSettings.setMailing(user.isMailing());
        userSettings.setUsingSSO(user.getSsoId() != null ? !user.getSsoId().isEmpty() : false);

        return userSettings;
    }

    /**
     * Self-service profile update. Validation covers the email, its uniqueness and the required
     * fields first; the password is validated only when a non-blank one is supplied, and a null or
     * blank one leaves the current hash alone. Email and both names are copied as given, other
     * text fields default to empty strings, and mailing defaults to false.
     */
    @Override
    @Transactional
    public UpdateAccountSettingsResponse updateSettings(AccountSettings accountSettings) throws InvalidSessionException {
        log.trace("start updateSettings(accountSettings=" + accountSettings + ")");

        authUtils.ensureLoggedIn();

        // validation
        UpdateAccountSettingsStatus validateResult = validateAccountSettings(accountSettings);
        if (validateResult != UpdateAccountSettingsStatus.SUCCESS)
            return new UpdateAccountSettingsResponse(validateResult);

        // check if user exists
        UserEntity user = userDAO.findUserById(authUtils.getCurrentUserId(), false, false);
        if (user == null)
            return new UpdateAccountSettingsResponse(UpdateAccountSettingsStatus.ERROR);

        // password update (if any)
        if (accountSettings.getPassword() != null && accountSettings.getPassword().trim().length() > 0) {
            log.debug("Password has been chnaged.");
            if (!passwordValidator.validate(accountSettings.getPassword()))
                return new UpdateAccountSettingsResponse(UpdateAccountSettingsStatus.FAILED_PASSWORDINVALID);

            String newSalt = passwordHashGenerator.getSalt();
            String newHashedPassword = passwordHashGenerator.generate(accountSettings.getPassword(), newSalt);
            user.setPassword(newHashedPassword);
            user.setPasswordSalt(newSalt);
            {
                Date currentDate = systemSupport.getCurrentDate();
                user.setPasswordCreationDate(currentDate);
            }
        }

        // update data
        user.setEmail(accountSettings.getEmail());
        user.setFirstname(accountSettings.getFirstname());
        user.setLastname(accountSettings.getLastname());
        user.setAddress(accountSettings.getAddress() != null ? accountSettings.getAddress() : "");
        user.setTown(accountSettings.getTown() != null ? accountSettings.getTown() : "");
        user.setZipCode(accountSettings.getZipCode() != null ? accountSettings.getZipCode() : "");
        user.setState(accountSettings.getState() != null ? accountSettings.getState() : "");
        user.setCountry(accountSettings.getCountry() != null ? accountSettings.getCountry() : "");
        user.setLanguage(accountSettings.getLanguage() != null ? accountSettings.getLanguage() : "");
        user.setMailing(accountSettings.getMailing() != null ? accountSettings.getMailing() : false);

        UserEntity updatedUser = userDAO.updateUser(user);

        if (updatedUser != null) {
            log.info("User's settings for user with userId=" + user.getId() + " has been changed.");
            return new UpdateAccountSettingsResponse(UpdateAccountSettingsStatus.SUCCESS);
        } else {
            log.warn("Failed to update user's settings for user with userId=" + user.getId() + ".");
            return new UpdateAccountSettingsResponse(UpdateAccountSettingsStatus.ERROR);
        }
    }

    /**
     * Email uniqueness allows the caller's own address, since a match is rejected only when its id
     * differs from the session user's. The first failing field decides the status, so later fields
     * are not reported.
     */
    private UpdateAccountSettingsStatus validateAccountSettings(AccountSettings accountSettings) {
        if (accountSettings == null) {
            return UpdateAccountSettingsStatus.ERROR;
        }

        // checking user's fields
        if (!emailValidator.validate(accountSettings.getEmail())) {
            log.debug("Invalid email address: '" + accountSettings.getEmail() + "'.");
            return UpdateAccountSettingsStatus.FAILED_EMAILINVALID;
        }

        // checking if email address is taken
        UserEntity foundUserByEmail = null;
        try {
            foundUserByEmail = userDAO.findUserByEmailAddress(accountSettings.getEmail());
        } catch (RuntimeException re) {
            return UpdateAccountSettingsStatus.ERROR;
        }

        if (foundUserByEmail != null && !foundUserByEmail.getId().equals(authUtils.getCurrentUserId())) {
            log.debug("Email address '" + accountSettings.getEmail() + "' already taken.");
            return UpdateAccountSettingsStatus.FAILED_EMAILTAKEN;
        }

        if (!notEmptyValidator.validate(accountSettings.getFirstname())) {
            return UpdateAccountSettingsStatus.FAILED_FIRSTNAMEINVALID;
        }
        if (!notEmptyValidator.validate(accountSettings.getLastname())) {
            return UpdateAccountSettingsStatus.FAILED_LASTNAMEINVALID;
        }

        boolean noAdditionalData = isNoAdditionalData();
        if (!noAdditionalData && !notEmptyValidator.validate(accountSettings.getAddress())) {
            return UpdateAccountSettingsStatus.FAILED_ADDRESSINVALID;
        }
        if (!noAdditionalData && !notEmptyValidator.validate(accountSettings.getTown())) {
            return UpdateAccountSettingsStatus.FAILED_TOWNINVALID;
        }
        if (!noAdditionalData && !notEmptyValidator.validate(accountSettings.getZipCode())) {
            return UpdateAccountSettingsStatus.FAILED_ZIPCODEINVALID;
        }
        if (!noAdditionalData && !notEmptyValidator.validate(accountSettings.getCountry())) {
            return UpdateAccountSettingsStatus.FAILED_COUNTRYINVALID;
        }
        if (!noAdditionalData && !notEmptyValidator.validate(accountSettings.getLanguage())) {
            return UpdateAccountSettingsStatus.FAILED_LANGUAGEINVALID;
        }

        return UpdateAccountSettingsResponse.UpdateAccountSettingsStatus.SUCCESS;
    }

    /**
     * Impersonation: an admin stores the target id under the session key sudoUserId. The feature
     * flag is checked before the role, so when the feature is off even non-admins get false
     * instead of an exception. The target id is not looked up here.
     */
    @Override
    public boolean loginAsUser(Integer userId) throws InvalidSessionException {
        log.trace("start loginAsUser(userId=" + userId + ")");

        if (!allowLoginAs) {
            log.debug("Login as is not allowed.");
            return false;
        }

        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        log.debug("store sudoUserId: " + userId);
        authUtils.storeData("sudoUserId", userId);

        return true;
    }

    /**
     * Removes the sudoUserId key; it needs the admin role but not allowLoginAs, so the key can
     * still be removed after the flag is turned off.
     */
    @Override
    public void logoutAsUser() throws InvalidSessionException {
        log.trace("start logoutAsUser()");
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);
        authUtils.removeData("sudoUserId");
    }

    /**
     * Admin listing; a null list from the DAO gives ERROR with no users.
     */
    @Override
    public GetUsersResponse getAllUsers() throws InvalidSessionException {
        log.trace("start getAllUsers()");
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        List<UserEntity> users = userDAO.findAllUsers();

        if (users == null) {
            return new GetUsersResponse(GetUsersResponse.GetUsersStatus.ERROR, null);
        }

        return new GetUsersResponse(GetUsersResponse.GetUsersStatus.SUCCESS, UserEntity.toDTOs(users));
    }

    /**
     * Admin listing filtered through findUsers with the deleted flag; as in getAllUsers, a null
     * list gives ERROR.
     */
    @Override
    public GetUsersResponse getUsers(boolean deleted) throws InvalidSessionException {
        log.trace("start getUsers(deleted=" + deleted + ")");
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        List<UserEntity> users = userDAO.findUsers(true, deleted);

        if (users == null) {
            return new GetUsersResponse(GetUsersResponse.GetUsersStatus.ERROR, null);
        }

        return new GetUsersResponse(GetUsersResponse.GetUsersStatus.SUCCESS, UserEntity.toDTOs(users));
    }

    /**
     * Admin edit of another account. A missing id, an unknown user, an email owned by someone else
     * and a lookup exception all give the single status NOTSAVED. The activation and
     * change-password codes are overwritten with the request's values, so a null activation code
     * marks the account as activated and a null change-password code voids any pending reset link.
     */
    @Override
    @Transactional
    public SaveResponse updateUserSettings(User userSettings) throws InvalidSessionException {
        log.trace("start updateUserSettings(userSettings=" + userSettings + ")");

        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        if ((userSettings == null) || (userSettings.getId() == null)) {
            return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
        }

        // check if user exists
        UserEntity user = userDAO.findUserById(userSettings.getId());
        if (user == null)
            return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);

        try {
            UserEntity foundUser = userDAO.findUserByEmailAddress(userSettings.getEmail());
            if ((foundUser != null) && !foundUser.getId().equals(user.getId())) {
                return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
            }
        } catch (RuntimeException re) {
            return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
        }

        // update data
        user.setEmail(userSettings.getEmail());
        user.setLogConf(userSettings.getLogConf());
        user.setActivationCode(userSettings.getActivationCode());
        user.setChangePasswordCode(userSettings.getChangePasswordCode());
        user.setFirstname(userSettings.getFirstname());
        user.setLastname(userSettings.getLastname());
        user.setAddress(userSettings.getAddress() != null ? userSettings.getAddress() : "");
        user.setTown(userSettings.getTown() != null ? userSettings.getTown() : "");
        user.setZipCode(userSettings.getZipCode() != null ? userSettings.getZipCode() : "");
        user.setState(userSettings.getState() != null ? userSettings.getState() : "");
        user.setCountry(userSettings.getCountry() != null ? userSettings.getCountry() : "");
        user.setLanguage(userSettings.getLanguage() != null ? userSettings.getLanguage() : "");

        UserEntity updatedUser = userDAO.updateUser(user);

        if (updatedUser != null) {
            log.info("User's settings for user with userId=" + user.getId() + " has been changed.");
            return new SaveResponse(SaveResponse.SaveStatus.SAVED);
        } else {
            log.warn("Failed to update user's settings for user with userId=" + user.getId() + ".");
            return new SaveResponse(SaveResponse.SaveStatus.NOTSAVED);
        }
    }

    /**
     * Builds, in a read-only transaction, a user's DTO with their gateway clients and LAN devices;
     * fetchDeletedDevices applies to both lists. Returns null for an unknown id.
     */
    @Override
    @Transactional(readOnly = true)
    public UserDetails getUserDetailsByUserId(Integer userId, boolean fetchDeletedDevices) throws InvalidSessionException {
        log.trace("start getUserDetailsByUserId(userId=" + userId + ", fetchDeletedDevices=" + fetchDeletedDevices + ")");

        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        UserEntity userEntity = userDAO.findUserById(userId);
        if (userEntity == null) {
            return null;
        }

        List<GatewayClientEntity> clients = gatewayClientDAO.findGatewayClients(userId, fetchDeletedDevices);
        List<LanDeviceEntity> devices = lanDeviceDAO.findLanDevices(userId, fetchDeletedDevices);

        UserDetails userDetails = new UserDetails();
        userDetails.setUser(userEntity.toDTO());
        userDetails.setGatewayClients(GatewayClientEntity.toDTOs(clients, gatewayDeviceConnection, deviceDriverFactory, false, false));
        userDetails.setLanDevices(LanDeviceEntity.toDTOs(gatewayDeviceConnection, deviceDriverFactory, devices, true, true, true, null, null, userId));

        return userDetails;
    }

    /**
     * Needs a session, then reports whether the current subject holds ADMIN.
     */
    @Override
    public Boolean isAdmin() throws InvalidSessionException {
        authUtils.ensureLoggedIn();
        return authUtils.hasRole(AuthenticationUtils.Role.ADMIN);
    }

    private boolean isCorrectCaptcha(String captchaText) {
        log.trace("start isCorrectCaptcha(captchaText=" + captchaText + ")");
        return authUtils.isCaptchaCorrect(captchaText);
    }

    /**
     * Draws codes from passwordGenerator with length argument 16 until no user already holds that
     * activation code, which keeps activation codes distinct across users; each retry costs one
     * DAO lookup.
     */
    private String generateUniqueActivationCode() {
        String activationCode = null;
        do {
            activationCode = passwordGenerator.generate(16);
        } while (userDAO.findUserByActivationCode(activationCode) != null);
        return activationCode;
    }

    /**
     * Uses the same retry loop, checked only against existing change-password codes, so that
     * changePasswordByCode can map a code to a single user.
     */
    private String generateUniqueChangePasswordCodeCode() {
        String code = null;
        do {
            code = passwordGenerator.generate(16);
        } while (userDAO.findUserByChangePasswordCode(code) != null);
        return code;
    }

    /**
     * Hashes the given password with the session user's stored salt and compares it with the
     * stored hash; ERROR means only that the user could not be loaded.
     */
    @Override
    public VerifyPasswordStatus verifyPassword(String password) throws InvalidSessionException {
        log.trace("start verifyPassword(password=...)");
        authUtils.ensureLoggedIn();

        UserEntity user = userDAO.findUserById(authUtils.getCurrentUserId(), false, false);

        if (user == null)
            return VerifyPasswordStatus.ERROR;

        String hashedPassword = passwordHashGenerator.generate(password, user.getPasswordSalt());

        return hashedPassword.equals(user.getPassword()) ? VerifyPasswordStatus.CORRECT : VerifyPasswordStatus.INCORRECT;
    }

    /**
     * Public but not an interface override; it reads the default product id parameter on each
     * call. registerUser calls getProductId on the result, so the parameter must name an existing
     * product.
     */
    public ProductEntity getDefaultProduct() {
        log.trace("start getDefaultProduct()");
        Integer defaultProductId = parameterService.getIntegerParameterValue(ParameterCode.PRODUCTMANAGEMENT_DEFAULT_PRODUCT_ID);
        return productDAO.findProductById(defaultProductId);
    }

    /**
     * Admin search. A null or empty name returns an empty list without a query, while a null from
     * the DAO is passed on as null, so callers must handle both.
     */
    @Override
    public List<UserNameId> findUsersByName(String name, boolean fetchDeleted) throws InvalidSessionException {
        log.trace("start findUsersByName(name=" + name + ", fetchDeleted=" + fetchDeleted + ")");
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        if (name == null || name.isEmpty()) {
            return Collections.emptyList();
        }

        List<UserEntity> users = userDAO.findUsersByName(name, fetchDeleted);

        if (users == null) {
            return null;
        }

        List<UserNameId> usernames = new ArrayList<>();

        for (UserEntity user : users) {
            usernames.add(toUserNameId(user));
        }

        return usernames;
    }

    /**
     * Projects to id, username, both names and the deleted flag; a null entity maps to null.
     */
    private UserNameId toUserNameId(UserEntity user) {
        if (user == null)
            return null;

        return new UserNameId(user.getId(), user.getUsername(), user.getFirstname(), user.getLastname(), user.isDeleted());
    }

    /**
     * Uses the same projection as findUsersByName but with no name filter, and a null from the DAO
     * is again returned as null.
     */
    @Override
    public List<UserNameId> findAllUsers(boolean fetchDeleted) throws InvalidSessionException {
        log.trace("start findUsersByName(fetchDeleted=" + fetchDeleted + ")");
        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        List<UserEntity> users = userDAO.findUsers(fetchDeleted);

        if (users == null) {
            return null;
        }

        List<UserNameId> usernames = new ArrayList<>();

        for (UserEntity user : users) {
            usernames.add(toUserNameId(user));
        }

        return usernames;
    }

    /**
     * Admin counterpart of sendActivationCode keyed by user id. Unlike the public one it also
     * validates the stored email before sending, and like it, it reuses the existing code.
     */
    @Override
    public ResendActivationCodeStatus resendActivationCode(Integer userId) throws InvalidSessionException {
        log.trace("start resendActivationCode(email=" + userId + ")");

        authUtils.ensureHasRole(AuthenticationUtils.Role.ADMIN);

        if (userId == null) {
            return ResendActivationCodeStatus.FAILED_INVALIDUSERID;
        }

        // check user existence
        UserEntity user = userDAO.findUserById(userId);
        if (user == null) {
            return ResendActivationCodeStatus.FAILED_USERNOTFOUND;
        }

        if (user.getActivationCode() == null) {
            return ResendActivationCodeStatus.FAILED_USERALREADYACTIVATED;
        }

        if ((user.getEmail() == null) || !emailValidator.validate(user.getEmail())) {
            return ResendActivationCodeStatus.FAILED_INVALIDEMAIL;
        }

        // send activation code
        Map<String, String> placeholders = new HashMap<String, String>();
        placeholders.put("%LINK%", prepareActivationLink(user.getActivationCode(), user.getId()));
        if (!emailNotificationService.sendEmail(user, EmailNotificationService.EmailCode.ACCOUNT_ACTIVATION, placeholders, null)) {
            log.warn("Failed to send activaton code for user with userId=" + user.getId() + ".");
            return ResendActivationCodeStatus.FAILED_EMAILPROBLEM;
        }

        log.info("Activation code for user with userId=" + userId + " has been resent.");
        return ResendActivationCodeStatus.SUCCESS;
    }

    /**
     * Lets integration-role callers open a session for the named user without that user's password
     * and returns its id with loggedIn set. A null, empty or whitespace-only username is rejected
     * before the lookup.
     */
    @Override
    public CreateSessionResponse createSession(String username) throws InvalidSessionException {
        log.trace("start createSession(username=" + username + ")");

        authUtils.ensureHasRole(AuthenticationUtils.Role.INTEGRATION);

        if (username == null || username.trim().isEmpty())
            return new CreateSessionResponse(CreateSessionResponse.CreateSessionStatus.FAILED_INVALIDUSERNAME);

        UserEntity user = userDAO.findUserByUsername(username);
        if (user == null)
            return new CreateSessionResponse(CreateSessionResponse.CreateSessionStatus.FAILED_USERNOTFOUND);

        String sessionId = authUtils.createSession(user);
        if (sessionId == null)
            return new CreateSessionResponse(CreateSessionResponse.CreateSessionStatus.ERROR);

        CreateSessionResponse response = new CreateSessionResponse(CreateSessionResponse.CreateSessionStatus.SUCCESS);
        response.setLoggedIn(true);
        response.setSessionId(sessionId);
        response.setSubscriptionValidTo(authUtils.getSubscriptionValidTo());

        return response;
    }

    /**
     * Reports failures by throwing ChangePasswordException with an ErrorCode instead of returning
     * a status. A null username targets the logged-in user, or no user at all when there is no
     * session, which ends as USER_NOT_FOUND. Deleted users are rejected, and saving goes through
     * userDAO.store rather than updateUser.
     */
    @Override
    @Transactional
    public void changePassword(String username, String oldPassword, String newPassword) {
        ExceptionsTrigger.throwIfBlank(oldPassword, new ChangePasswordException(ErrorCode.NO_OLD_PASSWORD));
        ExceptionsTrigger.throwIfBlank(newPassword, new ChangePasswordException(ErrorCode.NO_NEW_PASSWORD));
        if (!passwordValidator.validate(newPassword)) {
            throw new ChangePasswordException(ErrorCode.PASSWORD_INVALID);
        }

        UserEntity user = getUser(username);
        if ((user == null) || user.isDeleted())
            throw new ChangePasswordException(ErrorCode.USER_NOT_FOUND);

        if (!verifyPassword(user, oldPassword))
            throw new ChangePasswordException(ErrorCode.PASSWORD_INCORRECT);

        // set new password
        String newSalt = passwordHashGenerator.getSalt();
        String newHashedPassword = passwordHashGenerator.generate(newPassword, newSalt);
        user.setPassword(newHashedPassword);
        user.setPasswordSalt(newSalt);

        {
            Date currentDate = systemSupport.getCurrentDate();
            user.setPasswordCreationDate(currentDate);
        }

        if (userDAO.store(user) == null) {
            log.warn("Failed to update user with userId=" + user.getId() + " while changing password.");
            throw new ChangePasswordException(ErrorCode.ERROR);
        }

        log.info("Password for user with userId=" + user.getId() + " has been changed.");
    }

    private boolean verifyPassword(UserEntity user, String password) {
        // Hashes the candidate with the user's salt and compares it with the stored hash, calling
        // equals on the stored value, so that value must be non-null.
        return user.getPassword().equals(passwordHashGenerator.generate(password, user.getPasswordSalt()));
    }

    /**
     * A null username resolves the session user through getUserById; a non-null one is looked up
     * by name, whether or not anyone is logged in.
     */
    private UserEntity getUser(String username) {
        if (username == null) {
            return authUtils.isLoggedIn() ? userDAO.getUserById(authUtils.getCurrentUserId()) : null;
        } else {
            return userDAO.findUserByUsername(username);
        }
    }

    /**
     * When several accounts share this user's first name and a device with the given MAC, the
     * user's last name is replaced with a #N index so they can be told apart. The DAO returns
     * those accounts' last names, and the highest parsed index plus one is used, or #2 when none
     * has an index yet. Example: ["", "#2", "#3"] gives maxIndex 3, so the user becomes #4; ["",
     * ""] gives #2; a single entry leaves the name alone.
     */
    @Override
    @Transactional
    public void assignIndex(Integer userId, String mac) {
        log.debug("start assignIndex(userId=" + userId + ", mac=" + mac + ")");

        // A null userId or a blank mac throws, while a missing or deleted user only logs and
        // returns.
        if (userId == null) {
            throw new NullPointerException("userId");
        }

        if (Utils.isBlank(mac)) {
            throw new IllegalArgumentException("mac is blank");
        }

        UserEntity user = userDAO.findUserById(userId);
        if ((user == null) || user.isDeleted()) {
            log.warn("Not found user with userId=" + userId + " or user is deleted.");
            return;
        }

        String firstname = user.getFirstname();
        int maxIndex = -1;
        int accounts = 0;
        List<String> lastnames = userDAO.getLastnames(mac, firstname);
        for (String lastname : lastnames) {
            accounts++;
            int index = getIndex(lastname);
            if (index > maxIndex) {
                maxIndex = index;
            }
        }

        // Zero or one matching account leaves nothing to tell apart.
        if (accounts <= 1) {
            log.debug("Found " + accounts + " account with fistname " + firstname + " with device with mac=" + mac + ". Index will not be assigned.");
            return;
        }

        if (maxIndex == -1) {
            user.setLastname("#2");
        } else {
            user.setLastname("#" + String.valueOf(++maxIndex));
        }

        log.debug("Assigning index=" + user.getLastname() + " to user with userId=" + userId + ".");

        // A failed store is only logged, and the method returns normally.
        if (userDAO.store(user) == null) {
            log.warn("Failed to assign index=" + user.getLastname() + " to user with userId=" + userId + ".");
        }
    }

    /**
     * Strips every # and the surrounding spaces before parsing: "#3" gives 3 and a blank name
     * gives -1. A non-numeric last name such as Smith makes Integer.parseInt throw
     * NumberFormatException, which escapes assignIndex.
     */
    private int getIndex(String lastname) {
        if (Utils.isBlank(lastname))
            return -1;

        return Integer.parseInt(lastname.replace("#", "").trim());
    }
}
