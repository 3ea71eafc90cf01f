/*
 * Fetches recommendations for a user's LAN device from a configured CRM endpoint and returns the
 * CRM's status code, body and selected headers. init checks the enable flag and base URI, loads
 * Basic credentials from ParameterService and builds a shared HttpClient. A scheduled refresh
 * reloads the credentials and can switch the service off or back on. Each getRecommendations call
 * validates its inputs, finds the device MAC through LanDeviceDAO, sends a GET with it as haid,
 * and maps transport or read failures to GetRecommendationsException.
 */
package pl.solrivo.restserver.service.crm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import pl.solrivo.containerserver.connector.UrlBuilder;
import pl.solrivo.restserver.db.dao.LanDeviceDAO;
import pl.solrivo.restserver.db.main.LanDeviceEntity;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.util.ExceptionsTrigger;
import pl.solrivo.restserver.util.Utils;

@Service
public class CrmCommunicationServiceImpl implements CrmCommunicationService {
    private static final Logger log = Logger.getLogger(CrmCommunicationServiceImpl.class);

    @Autowired private ParameterService parameterService;
    @Autowired private LanDeviceDAO lanDeviceDAO;

    /**
     * The #{null} default leaves this null when crm.uri is unset, which init treats as blank.
     */
    @Value("${crm.uri:#{null}}") private String crmUri;
    @Value("${crm.uri.recommendations:/receiver/vitality}") private String recommendationsEndpoint;
    /**
     * Built once in init and shared by all requests; it stays null when init returns early.
     */
    private HttpClient httpClient;

    /**
     * Holds "Basic " plus base64 of username:password; a refresh that finds blank credentials
     * keeps the previous value.
     */
    private String authorizationHeader;
    /**
     * Set only when blank credentials disable a running service. A later successful refresh
     * therefore re-enables that case alone, never a service disabled by configuration or a blank
     * URI.
     */
    private boolean disabledByCredentials;

    @Value("${crm.uri.recommendations.enabled:true}") private boolean enabled;

    private List<String> proxyHeaders = new LinkedList<String>();

    @PostConstruct
    public void init() {
        if(!enabled) {
            log.warn("CRM recommendations service is disabled");
            return;
        }

        // A blank URI disables the service without setting disabledByCredentials, so no refresh
        // re-enables it.
        if(Utils.isBlank(crmUri)) {
            log.warn("CRM destination URL is blank!");
            enabled = false;
            return;
        }

        // Credentials load before the client is built. Blank ones switch the service off, but the
        // client is still created, so a later refresh can re-enable the service and it can send
        // requests.
        initAuthorizationHeaders();
        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager());
    }

    /**
     * Spring calls this with the property value (default Content-Type); it splits on commas
     * without trimming, so "A, B" gives "A" and " B".
     */
    @Value("${crm.proxy.headers:Content-Type}")
    private void initProxyHeaders(String headersToBeProxied) {
        String[] headersToBeProxiedTab = headersToBeProxied.split(",");
        proxyHeaders.addAll(Arrays.asList(headersToBeProxiedTab));
        log.info("Inited proxy headers " + proxyHeaders.toString());
    }

    /**
     * Called from init, then on a fixed delay from the property (default 3600000 ms, one hour),
     * measured from the end of each run.
     */
    @Scheduled(fixedDelayString = "${crm.authentication.refreshCredentialsEach[ms]:3600000}")
    private void initAuthorizationHeaders(){
        String username = parameterService.getParameterValue(ParameterService.ParameterCode.CRM_AUTHORIZATION_USERNAME);
        String password = parameterService.getParameterValue(ParameterService.ParameterCode.CRM_AUTHORIZATION_PASSWORD);

        if(Utils.isBlank(username) || Utils.isBlank(password)) {
            log.warn("CRM credentials are blank!");
            if(this.enabled) disabledByCredentials = true;
            this.enabled = false;
            return;
        }
        final String fullIdentity = username + ":" + password;
        // Example: username u and password p give u:p, which encodes as dTpw, so the header
        // becomes "Basic dTpw".
        final byte[] encodedIdentity = Base64.encodeBase64(fullIdentity.getBytes(StandardCharsets.UTF_8));

        this.authorizationHeader = "Basic " + new String(encodedIdentity);
        if(disabledByCredentials) {
            disabledByCredentials = false;
            this.enabled = true;
        }
    }

    @Override
    public CrmProxyResponseModel getRecommendations(Integer userId, Integer lanDeviceId) throws GetRecommendationsException {
        log.debug("Start getRecommendations(userId=" + userId + ", lanDeviceId=" + lanDeviceId + ")");

        ExceptionsTrigger.throwIf(!enabled, new GetRecommendationsException(GetRecommendationsException.ErrorCode.SERVICE_DISABLED));
        ExceptionsTrigger.throwIfNull(userId, new GetRecommendationsException(GetRecommendationsException.ErrorCode.NO_USER_ID));
        ExceptionsTrigger.throwIfNull(lanDeviceId, new GetRecommendationsException(GetRecommendationsException.ErrorCode.NO_LANDEVICE_ID));
        ExceptionsTrigger.throwIfBlank(authorizationHeader, new GetRecommendationsException(GetRecommendationsException.ErrorCode.NO_CRM_AUTHORIZATION));

        // The lookup uses both ids, so a device id that does not go with this userId gives
        // LAN_DEVICE_NOT_FOUND.
        LanDeviceEntity lanDevice = lanDeviceDAO.findLanDeviceByIdAndUserId(lanDeviceId, userId);
        if(lanDevice == null)
            throw new GetRecommendationsException(GetRecommendationsException.ErrorCode.LAN_DEVICE_NOT_FOUND);

        String mac = lanDevice.getMac();
        HttpGet getRecommendationsRequest = createGetRecommendationsRequest(mac);
        return sendGetRecommendationsRequest(userId, lanDeviceId, getRecommendationsRequest);
    }

    /**
     * Combines crmUri, the endpoint path (default /receiver/vitality) and the MAC as the haid
     * parameter, and attaches the current Authorization header.
     */
    private HttpGet createGetRecommendationsRequest(String mac) {
        UrlBuilder urlBuilder = new UrlBuilder()
                .setUrl(crmUri)
                .setPath(recommendationsEndpoint)
                .addParam("haid", mac);

        String destinationUrl = urlBuilder.build();
        log.debug("Sending get recommendations request on " + destinationUrl);

        HttpGet request = new HttpGet(destinationUrl);
        request.addHeader("Authorization", authorizationHeader);
        return request;
    }

    /**
     * Any exception from sending, reading or copying headers becomes CRM_CONNECTION_FAILURE. An
     * HTTP error status is not an exception and reaches the caller inside the model.
     */
    private CrmProxyResponseModel sendGetRecommendationsRequest(Integer userId, Integer lanDeviceId, HttpGet getRecommendationsRequest) throws GetRecommendationsException {
        HttpEntity responseEntity = null;
        try {
            HttpResponse response = httpClient.execute(getRecommendationsRequest);
            responseEntity = response.getEntity();
            return parseGetRecommendationsResponse(responseEntity, response);
        } catch (Exception exception) {
            log.warn("Caught exception while getting recommendations for landevice=" + lanDeviceId + " user=" + userId + ",exception class=" + exception.getClass() + ", message=" + exception.getMessage());
            throw new GetRecommendationsException(GetRecommendationsException.ErrorCode.CRM_CONNECTION_FAILURE);
        } finally {
        	// releases resources held by the response entity
            consumeEntityIfNotNull(responseEntity);
        }
    }

    private CrmProxyResponseModel parseGetRecommendationsResponse(HttpEntity responseEntity, HttpResponse response) throws IOException {
        StatusLine responseStatus = response.getStatusLine();

        String rawResponse = EntityUtils.toString(responseEntity);
        HashMap<String, String> responseHeaders = copyHeadersFromResponse(response);
        // Set after the copy, so it overwrites any From header named in crm.proxy.headers with the
        // CRM base URI.
        responseHeaders.put("From", crmUri);

        log.debug("CRM Get recommendations response: status=" + responseStatus.getStatusCode());
        return new CrmProxyResponseModel(responseStatus.getStatusCode(), rawResponse, responseHeaders);
    }

    /**
     * Each configured name becomes a key even when the response lacks that header; such keys map
     * to null.
     */
    private HashMap<String, String> copyHeadersFromResponse(HttpResponse response) {
        HashMap<String, String> desiredHeaders = new HashMap<String, String>();
        for(String headerName: proxyHeaders) {
            desiredHeaders.put(headerName, getHeaderValueFromResponse(response, headerName));
        }
        return desiredHeaders;
    }

    private String getHeaderValueFromResponse(HttpResponse response, String headerName) {
        try {
            Header[] headers = response.getHeaders(headerName);
            for(Header header: headers) {
                if(header.getName().equalsIgnoreCase(headerName)) {
                    String value = header.getValue();
                    log.debug("Setting in proxy response header name=" + headerName + " value=" + value);
                    return value;
                }
            }
        } catch(Exception exception) {
            log.warn("Caught exception class=" + exception.getClass() + " message=" + exception.getMessage() + " while trying to copy header \"" + headerName + "\" from CRM response");
        }
        return null;
    }

    /**
     * Release failures are logged and swallowed so they never replace the result or exception of
     * the request.
     */
    private void consumeEntityIfNotNull(HttpEntity entity) {
        try {
            EntityUtils.consume(entity);
        } catch (IOException e) {
            log.warn("IOException caught while consuming get recommendations request entity");
        }
    }
}
