/*
 * Declares a key-value store of server settings. Each ParameterCode names one setting by a dotted
 * string. Values are written as strings and read back either raw or through Boolean, Integer and
 * Long getters. Callers pick a constant rather than a string, so the enum holds the key spelling.
 * getParameterValueWhenLoggedIn is the one read tied to the caller's session.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.service.ext.ParameterServiceExt;

public interface ParameterService extends ParameterServiceExt
{
    /**
     * Maps each setting to its key string, and the constant name and the key prefix do not always
     * agree: GATEWAY_CLIENT_ONLY_MAC_PREFIXES and REMOTE_GATEWAY_CLIENTS_ENABLED both sit under
     * lanDevice.
     */
    public static enum ParameterCode
    {
        PAYMENT_NOTIFICATION_EMAIL("payment.notificationEmail"),
        ANDROID_NOTIFICATION_USERNAME("android.notificationUsername"),
        ANDROID_NOTIFICATION_PASSWORD("android.notificationPassword"),
        ANDROID_NOTIFICATION_TOKEN("android.notificationToken"),
        /**
         * This key and LANDEVICE_STARGATE_WEB_INTERFACE_PREFIXES start with a lowercase landevice,
         * while the other lanDevice keys use a capital D, so keep each string exactly as written
         * when adding or matching keys.
         */
        LANDEVICE_RTSP_STREAMING("landevice.rtspStreaming"),
        LANDEVICE_NO_CAMERA_IP_CHECK("lanDevice.noCameraIpCheck"),
        LANDEVICE_DISABLE_ROOT_PASS_GENERATION("lanDevice.disableRootPassGeneration"),
        LANDEVICE_EVENT_MAX_DUARATION("lanDevice.eventMaxDuration"),
        LANDEVICE_RECORDING_MAX_TOTAL_DURATION("lanDevice.recordingMaxTotalDuration"),
        LANDEVICE_VERIFY_IP_ADDRESS_CYCLIC_PERIOD("lanDevice.verifyIpAddressCyclicPeriod"),
        LANDEVICE_VERIFY_IP_ADDRESS_WHEN_GC_CONNECTED_PERIOD("lanDevice.verifyIpAddressWhenGCConnecedPeriod"),
        LANDEVICE_NOTIFY_DEVICE_VALIDITY_DAYS("lanDevice.notifyDeviceValidityDays"),
        LANDEVICE_AUTO_CORRECT_CONFIG("lanDevice.autoCorrectConfig"),
        GATEWAYCLIENT_UPNP_ADDRESS_DNS("gatewayClient.upnpAddressDns"),
        GATEWAYCLIENT_LOCAL_DOMAIN_ADDRESS_DNS("gatewayClient.localDomainAddressDns"),
        GATEWAYCLIENT_DNS_GATE("gatewayClient.dnsGate"),
        EMAIL_HOST("email.host"),
        EMAIL_ADDRESS("email.address"),
        EMAIL_PASSWORD("email.password"),
        PRODUCTMANAGEMENT_DEFAULT_PRODUCT_ID("productManagement.defaultProductId"),
        /**
         * The ICE group holds addresses, ports and credentials as separate keys, and ports such as
         * ice.stunport pass through addParameter and updateParameter as text like any other value.
         */
        ICE_ENABLE("ice.enable"),
        ICE_STUN_ADDRESS("ice.stunaddr"),
        ICE_STUN_PORT("ice.stunport"),
        ICE_TURN_ADDRESS("ice.turnaddr"),
        ICE_TURN_PORT("ice.turnport"),
        ICE_TURN_USERNAME("ice.turnusername"),
        ICE_TURN_PASSWORD("ice.turnpassword"),
        ICE_RELAY_IP("ice.relayIp"),
        ICE_RELAY_PORT("ice.relayPort"),
        ICE_RELAY_PORT_TLS("ice.relayPortTLS"),
        APNS_CERTIFICATE_PASSWORD("apns.certificatePass"),
        APNS_DEV_MODE("apns.devMode"),
        PAYMENT_GATEWAY("paymentGateway"),
        POSTFINANCE_PSP_ID("postFinance.pspId"),
        POSTFINANCE_URL("postFinance.url"),
        POSTFINANCE_SHA_IN_PASSPHRASE("postFinance.shaInPassphrase"),
        POSTFINANCE_SHA_OUT_PASSPHRASE("postFinance.shaOutPassphrase"),
        POSTFINANCE_TRUSTED_IP_ADDRESSES("postFinance.trustedIPAddresses"),
        DATATRANS_MERCHANT_ID("datatrans.merchantId"),
        DATATRANS_URL("datatrans.url"),
        DATATRANS_SIGN("datatrans.sign"),
        DATATRANS_SIGN2("datatrans.sign2"),
        THEME_NAME("theme.name"),
        REGISTRATION_NO_CAPTCHA("registration.noCaptcha"),
        REGISTRATION_NO_CONFIRMATION("registration.noConfirmation"),
        REGISTRATION_SEND_EMAIL("registration.sendEmail"),
        REGISTRATION_NO_ADDITIONAL_DATA("registration.noAdditionalData"),
        REGISTRATION_NO_FIRST_AND_LAST_NAME("registration.noFirstAndLastName"),
        LANDEVICE_NAS_MAC_PREFIXES("lanDevice.nasMacPrefixes"),
        GATEWAY_CLIENT_ONLY_MAC_PREFIXES("lanDevice.gcOnlyMacPrefixes"),
        LAN_DEVICE_ONLY_MAC_PREFIXES("lanDevice.ldOnlyMacPrefixes"),
        LANDEVICE_TRENDNET_MAC_PREFIXES("lanDevice.trendnetMacPrefixes"),
        LANDEVICE_VIVOTEK_MAC_PREFIXES("lanDevice.vivotekMacPrefixes"),
        LANDEVICE_BRICKCOM_MAC_PREFIXES("lanDevice.brickcomMacPrefixes"),
        LANDEVICE_COMPRO_MAC_PREFIXES("lanDevice.comproMacPrefixes"),
        LANDEVICE_EDIMAX_MAC_PREFIXES("lanDevice.edimaxMacPrefixes"),
        LANDEVICE_STARGATE_WEB_INTERFACE_PREFIXES("landevice.stargateWebInterfaceMacPrefixes"),
        LANDEVICE_BRICKCOM_VIDEOCLIP("lanDevice.brickcom.videoclip"),
        LANDEVICE_COMPRO_MODELS_WITH_AVC("lanDevice.compro.modelsWithAvc"),
        LANDEVICE_COMPRO_MODELS_WITH_AUDIO_INPUT("lanDevice.compro.modelsWithAudioInput"),
        LANDEVICE_COMPRO_MODELS_WITH_ALT_SNAPSHOT_PATH("lanDevice.compro.modelsWithAltSnapshotPath"),
        LANDEVICE_COMPRO_MODELS_WITH_PAN_TILT("lanDevice.compro.modelsWithPanTilt"),
        LANDEVICE_COMPRO_MODELS_WITH_TWO_WAY_AUDIO("lanDevice.compro.modelsWithTwoWayAudio"),
        LANDEVICE_COMPRO_MODELS_WITHOUT_AUDIO_DETECTION("lanDevice.compro.modelsWithoutAudioDetection"),
        DNSIMPLE_TOKEN("dnsimple.token"),
        DNSIMPLE_ENDPOINT("dnsimple.endpoint"),
        DNSIMPLE_DOMAIN("dnsimple.domain"),
        ROUTER_ACTIVATION_DIALOG("routerActivationDialog"),
        SSO_REDIRECT_URL("sso.redirectUrl"),
        SSO_AUTHENTICATE_URL("sso.authenticateUrl"),
        SSO_INSTALATION_CHECK_URL("sso.installationCheckUrl"),
        GDCLIENT_MINIMAL_VERSION_WITH_SCRIPTS_DIRECTORY_SUPPORT("gdclient.scriptsdir.minversion"),
        CONV_TO_MP4_OPTIONS("conv.options.mp4"),
        CONV_TO_MP4_OPTIONS_AUDIO_ONLY("conv.options.mp4_audio"),
        CONV_TO_JPG_OPTIONS("conv.options.jpg"),
        CONV_TO_JPG_OFFSET("conv.jpg.offset"),
        AWS_SECRET_KEY("aws.secretKey"),
        AWS_ACCESS_KEY("aws.accessKey"),
        AWS_SERVER_ADDRESS("aws.server.address"),
        AWS_SERVER_PORT("aws.server.port"),
        AWS_BUCKET_NAME("aws.bucketName"),
        AWS_DELETE_FILE("aws.deleteFile"),        
        GDCLIENT_MAX_VERSION_FOR_FORCE_REBOOT("gdclient.forcereboot.maxversion"),
        REMOTE_GATEWAY_CLIENTS_ENABLED("lanDevice.remoteGatewayClients"),
        SHOW_ACTIVATION_CODE_COMMAND_NAME("gatewayClient.showActivationCodeCommand"),
        SHOW_ACTIVATION_REQUEST_COMMAND_NAME("gatewayClient.showActivationRequestCommand"),
        SHOW_ACTIVATION_REQUEST_TIMEOUT("gatewayClient.showActivationRequestTimeout"),
        BROWSER_SAFARI_WINDOWS("browser.safari.windows"),
        BROWSER_SAFARI_MACOS("browser.safari.macos"),
        VIDEO_PLAYER_TYPE("video.playerType"),
        FORCED_DEVICE_DRIVER_NAME("devicedriver.name"),
        GDSERVER_ADDRESSES("gdserver.addresses"),
        ENABLE_STARGATE_WEB_INTERFACE("stargate.webinterface.enable"),
        HTTPCLIENT_PROXY_ADDRESS("httpclient.proxy.address"),
        HTTPCLIENT_PROXY_PORT("httpclient.proxy.port"),
        REGISTRATION_DEVICE_TO_MANY_ACCOUNTS("device.registerToManyAccounts"),
        AUTO_UNIQUE_FULL_NAME("autoUniqueFullName"),
        USER_AUTHENTICATION_MAX_ATTEMPT_COUNT("userAuthentication.maxAttemptCount"),
        USER_AUTHENTICATION_LOCK_PERIOD("userAuthentication.lockPeriod"),
        USER_AUTHENTICATION_ONE_SESSION_MODE("userAuthentication.oneSessionMode"),
        /**
         * Two keys carry a unit suffix, .days here and .minutes on INVALID_SESSION_LOCK_PERIOD,
         * while USER_AUTHENTICATION_LOCK_PERIOD names none.
         */
        USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL("userAuthentication.passwordExpirationInterval.days"),
        INVALID_SESSION_ENABLED("invalidSession.enabled"),
        INVALID_SESSION_MAX_ATTEMPT_COUNT("invalidSession.maxAttemptCount"),
        INVALID_SESSION_LOCK_PERIOD("invalidSession.lockPeriod.minutes"),
        INVALID_SESSION_UNTRACKED_URLS("invalidSession.untrackedUrls"),
        INVALID_SESSION_ALLOW_CONSTANT_SESSION_ID("invalidSession.allowConstantSessionId"),
        USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL_DAYS("userAuthentication.passwordExpirationInterval.days"),
        USER_AUTHENTICATION_PASSWORD_EXPIRATION_INTERVAL_MINUTES("userAuthentication.passwordExpirationInterval.minutes"),
        HAID_FILTER_ENABLED("haidFilter.enabled"),
        HAID_MAX_ATTEMPT_COUNT("haidFilter.maxAttemptCount"),
        HAID_LOCK_PERIOD("haidFilter.lockPeriod"),
        HTTP_REQUEST_CONTENT_LIMIT("httpRequest.contentLimit"),
        AUTO_DEVICE_MANAGEMENT_ENABLED("autoDeviceManagement.enabled"),
        LANDEVICE_UPDATE_AFTER_CONNECT("lanDevice.updateAfterConnect"),
        DAILY_STATISTICS_ENABLED("statistics.daily.enabled"),
        WEEKLY_STATISTICS_RECIPIENTS("statistics.weekly.recipients"),
        WEBACCOUNT_LIMIT("webAccount.limit"),
        WEBACCOUNT_SUFFIX("webAccount.suffix"),
        CRM_AUTHORIZATION_USERNAME("crm.authorization.username"),
        CRM_AUTHORIZATION_PASSWORD("crm.authorization.password"),
        QUERY_EXECTUION_TIME_MEASURE_ENABLE("queryExecutionTimeMeasure.enable"),
        QUERY_EXECTUION_TIME_MEASURE_WARNLEVEL("queryExecutionTimeMeasure.warnLevel"),
        QUERY_EXECTUION_TIME_MEASURE_CLASSES("queryExecutionTimeMeasure.classes"),
        SQL_INTERCEPTOR_LEVEL("sqlInterceptor.level"),
        SQL_INTERCEPTOR_REGEXP("sqlInterceptor.regexp"),
        SMS_SENDER_HOST("smsSender.host"),
        SMS_SENDER_PORT("smsSender.port"),
        SMS_SENDER_USER("smsSender.user"),
        SMS_SENDER_PASSORD("smsSender.password"),
        SMS_SENDER_FROM("smsSender.from"),
        SMSXCHANGE_ENDPOINT("smsxchange.endpoint"),
        SMSXCHANGE_USERID("smsxchange.userId"),
        SMSXCHANGE_PASSWORD("smsxchange.password"),
        SMSXCHANGE_ALLOW_INSECURE("smsxchange.allowInsecure"),
        /**
         * The semicolon ends the constant list, so new constants go before it, each with its key
         * string.
         */
        DYN_DNS_DOMAIN("dynDNS.domain");

        /**
         * Set once by the private constructor and never changed, so ICE_STUN_PORT.getCode() always
         * returns "ice.stunport".
         */
        private final String code;

        private ParameterCode(String code)
        {
            this.code = code;
        }

        public String getCode()
        {
            return code;
        }
    }

    /**
     * Both writes take the value as a String whatever type it is later read as, so a flag or
     * number is passed as text, and each reports its result only as a boolean.
     */
    boolean addParameter(ParameterCode parameterCode, String value);

    boolean updateParameter(ParameterCode parameterCode, String value);

    String getParameterValue(ParameterCode parameterCode);

    String getParameterValue(ParameterCode parameterCode, String defaultValue);

    String getString(ParameterCode code);

    String getString(ParameterCode code, String defaultValue);

    /**
     * A primitive boolean cannot signal a missing value, so this overload lets the caller name the
     * result to use instead, while the one-argument form below must settle on true or false by
     * itself.
     */
    boolean getBoolParameterValue(ParameterCode parameterCode, boolean defaultValue);

    boolean getBoolParameterValue(ParameterCode parameterCode);

    /**
     * Unlike the boolean getters, Integer and Long results are boxed and may be null, so callers
     * that unbox them into int or long need the overload with a default or a null check.
     */
    Integer getIntegerParameterValue(ParameterCode parameterCode);

    Integer getIntegerParameterValue(ParameterCode parameterCode, Integer defaultValue);

    Long getLongParameterValue(ParameterCode parameterCode);

    Long getLongParameterValue(ParameterCode parameterCode, Long defaultValue);

    /**
     * Declares InvalidSessionException, so unlike getParameterValue this read depends on the
     * caller's session, and the caller must handle or pass on that exception.
     */
    String getParameterValueWhenLoggedIn(ParameterCode parameterCode) throws InvalidSessionException;
}
