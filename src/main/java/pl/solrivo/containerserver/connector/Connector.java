/*
 * Sends GET, POST, PUT and DELETE requests to a cluster of gdserver nodes whose addresses come,
 * semicolon-separated, from the GDSERVER_ADDRESSES parameter, and reads the JSON replies into
 * Response subclasses with Gson. Device-addressed calls look up the node in DeviceSessions, or
 * discover it by asking the nodes, then retry up to tryCount times and follow one
 * ANOTHER_NODE_CONNECTED redirect, recording the new node. Path-only calls rotate over all nodes
 * until one answers. When batching is on, startup runs one BatchWorker per node on the pool, and
 * addMessage feeds them BatchMessages.
 */
package pl.solrivo.containerserver.connector;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.weldenor.gdserver.rest.model.BatchMessage;
import com.weldenor.gdserver.rest.model.Bytes;
import com.weldenor.gdserver.rest.response.GetDeviceServerUrlResponse;
import com.weldenor.gdserver.rest.response.Response;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.impl.DeviceSessions;
import pl.solrivo.restserver.util.Utils;

@Component
public class Connector implements ApplicationContextAware {

    private static final Logger log = Logger.getLogger(Connector.class);

    /**
     * Used to fetch the batchWorker and urlBuilder beans by name at the moment each one is needed.
     */
    private ApplicationContext applicationContext;
    /**
     * Maps device ids to the node URL last seen serving them. Discovery and redirects fill it, and
     * an entry is cleared when its node stops answering.
     */
    private DeviceSessions sessions;

    private ParameterService parameterService;
    /**
     * Chooses which of two connection managers getHttpClient builds: when true, one whose trust
     * manager and host name verifier accept any server certificate and host.
     */
    private boolean allowSelfSignedCertificates;
    /**
     * Attempts per URL in the *WithRetry loops, also handed to Rotator. The default is 1, and 0
     * makes those loops repeat until a reply arrives.
     */
    private int tryCount;
    /**
     * Pause in milliseconds after a failed attempt, 1000 unless configured.
     */
    private long trySleep;
    /**
     * When false, no workers are started and addMessage drops every message.
     */
    private boolean batchEnabled = true;

    /**
     * Fixed pool with one thread per configured node, so every BatchWorker can hold a thread of
     * its own. It stays null when batching is off or no node is configured.
     */
    private ExecutorService executorService;
    /**
     * Both managers are created lazily inside the synchronized getHttpClient and then shared by
     * every client built afterwards, which lets connections be pooled across requests.
     */
    private ClientConnectionManager connectionManager = null;
    private ClientConnectionManager selfSignedCertsConnectionManager = null;

    /**
     * Maps each node URL, trimmed as read from the parameter, to its worker. Only initialize fills
     * it, so nodes added to the parameter later have no worker.
     */
    private Map<String, BatchWorker> workers = new HashMap<>();

    private Random randGenerator = new Random();

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Autowired
    @Required
    public void setSessions(DeviceSessions sessions) {
        this.sessions = sessions;
    }

    @Autowired
    @Required
    public void setParameterService(ParameterService parameterService) {
        this.parameterService = parameterService;
    }

    @Value("${CommServerConnector.allowSelfSignedCertificates:false}")
    public void setAllowSelfSignedCertificates(boolean allowSelfSignedCertificates) {
        this.allowSelfSignedCertificates = allowSelfSignedCertificates;
    }

    @Value("${CommServerConnector.try.count:1}")
    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }

    @Value("${CommServerConnector.try.sleep[ms]:1000}")
    public void setTrySleep(long trySleep) {
        this.trySleep = trySleep;
    }

    @Value("${CommServerConnector.batchEnabled:true}")
    public void setBatchEnabled(boolean batchEnabled) {
        this.batchEnabled = batchEnabled;
    }

    /**
     * Runs once after injection and reads the node list only here. Each node gets its own worker
     * bean, bound to its URL and executed on the pool.
     */
    @PostConstruct
    public void initialize() {
        if (batchEnabled) {
            Set<String> commServers = getGdServerUrls();
            // With no node configured, no pool or worker is made, and later addMessage calls end
            // in a "Not found" warning.
            if (commServers == null || commServers.size() == 0) {
                log.fatal("Empty commServers set");
                return;
            }

            executorService = Executors.newFixedThreadPool(commServers.size());

            for (String server : commServers) {
                log.info("Creating worker for server " + server + "...");
                BatchWorker worker = getWorker(server);
                workers.put(server, worker);
                executorService.execute(worker);
            }
        }
    }

    /**
     * Asks the context for the batchWorker bean by name and points it at one node before it is
     * stored and started.
     */
    private BatchWorker getWorker(String server) {
        BatchWorker worker = (BatchWorker) applicationContext.getBean("batchWorker");
        worker.setServerUrl(server);
        return worker;
    }

    /**
     * A null serverUrl hands the message to the worker with the most queued messages. A URL with
     * no worker, for example one absent from the list read at startup, drops the message with a
     * warning.
     */
    public void addMessage(String serverUrl, BatchMessage message) {
        log.trace("start addMessage(serverUrl=" + serverUrl + ", message=" + message + ")");
        if (!batchEnabled) {
            return;
        }
        if (serverUrl == null) {
            BatchWorker worker = getWorkerWithBiggestQueue();
            if (worker == null) {
                log.warn("Not found any worker.");
                return;
            }
            worker.add(message);
        } else {
            BatchWorker worker = workers.get(serverUrl);
            if (worker == null) {
                log.warn("Not found worker for serverUrl=" + serverUrl + ".");
                return;
            }
            worker.add(message);
        }
    }

    /**
     * Only strictly larger counts replace the pick, so a tie goes to the worker met first in
     * HashMap order. With queues A:2 and B:5 the result is B. When all queues are empty, url stays
     * null and the first worker in iteration order is returned.
     */
    private BatchWorker getWorkerWithBiggestQueue() {
        String url = null;
        int messagesCount = 0;
        for (Map.Entry<String, BatchWorker> entry : workers.entrySet()) {
            if (entry.getValue().getMessagesCount() > messagesCount) {
                url = entry.getKey();
                messagesCount = entry.getValue().getMessagesCount();
            }
        }
        if (url == null) {
            return workers.isEmpty() ? null : workers.values().iterator().next();
        }
        return workers.get(url);
    }

    /**
     * Null for a URL with no worker, which includes every URL when batching is off.
     */
    public Integer getMessagesCount(String serverUrl) {
        BatchWorker worker = workers.get(serverUrl);
        return (worker == null) ? null : worker.getMessagesCount();
    }

    /**
     * Device-addressed GET: resolves the node through getServerUrl, retries there with
     * getWithRetry and follows at most one ANOTHER_NODE_CONNECTED redirect. If no node can be
     * resolved or reached, it returns a new responseClass instance with status
     * CLUSTER_NOT_CONNECTED, built through that class's Status constructor.
     */
    public <T extends Response> T get(String deviceId, String path, Map<String, String> params, Class<T> responseClass) {
        log.trace("start get(deviceId=" + deviceId + ", path=" + path + ", params=" + params + ", responseClass=" + responseClass + ")");

        String serverUrl = getServerUrl(deviceId);
        if (serverUrl == null) {
            log.info("Server URL for device " + deviceId + " not found");
            return createResponse(responseClass, Response.Status.CLUSTER_NOT_CONNECTED);
        }

        String url = getUrlBuilder()
                .setUrl(serverUrl)
                .setPath(path)
                .setParams(params)
                .build();

        T response = getWithRetry(url, responseClass);

        // No reply after all retries means the cached node for the device is forgotten, so the
        // next call rediscovers it.
        if (response == null) {
            if (deviceId != null) {
                sessions.remove(deviceId);
            }
            return createResponse(responseClass, Response.Status.CLUSTER_NOT_CONNECTED);
        }

        // Only one redirect is followed, and a second ANOTHER_NODE_CONNECTED from the new node is
        // returned to the caller unchanged.
        if (response.getStatus() == Response.Status.ANOTHER_NODE_CONNECTED) {
            log.debug("Redirecting GET command to " + response.getServerUrl());

            // Stored before the retry, so the mapping stays even if the redirected node then fails
            // to answer.
            sessions.add(deviceId, response.getServerUrl());

            url = getUrlBuilder()
                    .setUrl(response.getServerUrl())
                    .setPath(path)
                    .setParams(params)
                    .build();
            response = getWithRetry(url, responseClass);
            if (response == null) {
                return createResponse(responseClass, Response.Status.CLUSTER_NOT_CONNECTED);
            }
        }
        return response;
    }

    /**
     * Device-independent GET: takes node URLs from Rotator, with one attempt each and a trySleep
     * pause after every failure, until a reply arrives or Rotator returns null. Node order differs
     * per call because getGdServerUrls shuffles it. If nothing answers, the result is null, not a
     * CLUSTER_NOT_CONNECTED response.
     */
    public <T extends Response> T get(String path, Map<String, String> params, Class<T> responseClass) {
        log.trace("start get(path=" + path + ", params=" + params + ", responseClass=" + responseClass + ")");

        Set<String> gdServerUrls = getGdServerUrls();
        Rotator rotator = new Rotator(new ArrayList<>(gdServerUrls), tryCount);

        String serverUrl = null;
        T response = null;
        while (response == null && (serverUrl = rotator.get()) != null) {
            log.trace("Executing GET method for path=" + path + " and serverUrl=" + serverUrl);
            String url = getUrlBuilder()
                    .setUrl(serverUrl)
                    .setPath(path)
                    .setParams(params)
                    .build();
            response = get(url, responseClass);

            if (response == null) {
                sleep(trySleep);
            }
        }
        return response;
    }

    /**
     * The interrupt flag is set again so callers higher up can see it. The retry loops here do not
     * check it and go on with their next attempt.
     */
    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            log.trace("Connector sleeep interrupted:" + e.getMessage());
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A null deviceId means any node will do. Otherwise the session cache is checked first, and
     * only a miss triggers discovery, whose result is cached. A failed discovery caches nothing.
     */
    private String getServerUrl(String deviceId) {
        log.trace("start getServerUrl(deviceId=" + deviceId + ")");
        String serverUrl = null;
        if (deviceId == null) {
            log.debug("Unspecified deviceId. Searching for any CommServer url...");
            return searchForServerUrl();
        }

        serverUrl = sessions.get(deviceId);
        if (serverUrl == null) {
            log.trace("Not found serverUrl for device " + deviceId + ". Discovering...");
            serverUrl = discoveryServerUrl(deviceId);

            log.trace("Discoverded serverUrl=" + serverUrl);

            if (serverUrl != null) {
                sessions.add(deviceId, serverUrl);
            }
        }
        return serverUrl;
    }

    /**
     * Prefers nodes already serving some device and falls back to the configured list, then picks
     * one uniformly at random; for example, three session URLs give each a one-in-three chance.
     * Returns null when both are empty.
     */
    private String searchForServerUrl() {
        Object[] urls = sessions.getUrls().toArray();
        if (urls.length == 0) {
            urls = getGdServerUrls().toArray();
            if (urls.length == 0) {
                log.error("Cannot find any URL to CommServer");
                return null;
            }
        }
        return (String) urls[randGenerator.nextInt(urls.length)];
    }

    /**
     * Repeats the same GET until a reply arrives, at most tryCount times, sleeping trySleep
     * between attempts but not after the last, so tryCount 3 means up to three requests and two
     * pauses. With tryCount 0 the loop has no limit, and since tries < 0 never holds, it makes no
     * pause either.
     */
    public <T extends Response> T getWithRetry(String url, Class<T> responseClass) {
        T response = null;
        int tries = 0;
        while (response == null && (tries < this.tryCount || tryCount == 0)) {
            tries++;
            log.trace("Trying to send GET " + url + " for " + tries + " time");
            response = get(url, responseClass);

            if (response != null) {
                break;
            }

            if (tries < tryCount) {
                sleep(this.trySleep);
            }
        }
        return response;
    }

    /**
     * Shared by all verbs: a non-200 status, a missing body, and any I/O or JSON error all yield
     * null. Callers therefore see only a reply or no usable reply, never the reason.
     */
    private <T extends Response> T makeHttpRequest(HttpRequestBase httpRequest, Class<T> responseClass) {
        HttpClient httpClient = null;
        String response = null;
        try {
            httpClient = getHttpClient(httpRequest);

            HttpResponse httpResponse = httpClient.execute(httpRequest);
            HttpEntity httpEntity = httpResponse.getEntity();

            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                log.warn("Received " + httpResponse.getStatusLine().getStatusCode() + " " + httpResponse.getStatusLine().getReasonPhrase() + " for " + httpRequest.getMethod() + " " + httpRequest.getURI().toString());
                if (httpEntity != null) {
                    // Reading the rest of the body releases the pooled connection; without it the
                    // connection stays leased and the pool can run dry.
                    EntityUtils.consume(httpEntity);
                }
                return null;
            }

            if (httpEntity != null) {
                response = EntityUtils.toString(httpEntity);
            } else {
                log.warn("Missing response entity for executed " + httpRequest.getMethod() + " command with url=" + httpRequest.getURI().toString());
                return null;
            }

            log.trace("Response: " + response);

            // Gson returns null for an empty body, which callers treat the same as a failed
            // attempt.
            return deserialize(response, responseClass);
        } catch (Exception ex) {
            log.error("Failed to execute GET command with url=" + httpRequest.getURI().toString() + ". Got response: " + response + ". Cause: " + ex.getMessage());
            if (log.isDebugEnabled()) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * One attempt with no retry, also used directly by discovery.
     */
    public <T extends Response> T get(String url, Class<T> responseClass) {
        log.trace("start get(url=" + url + ", responseClass=" + responseClass + ")");
        return makeHttpRequest(new HttpGet(url), responseClass);
    }

    /**
     * Synchronized so each lazily built manager is created only once. Each call then wraps the
     * shared manager in a new DefaultHttpClient, so pooled connections are reused across requests.
     * The flag is read on each call, but each branch keeps its manager once made. The request only
     * feeds the trace log.
     */
    private synchronized HttpClient getHttpClient(HttpRequestBase request) throws NoSuchAlgorithmException, KeyManagementException {
        HttpClient httpClient = null;

        if (allowSelfSignedCertificates) {
            log.trace("Creating httpclient accepted self-signed certificates");
            if (selfSignedCertsConnectionManager == null) {
                X509HostnameVerifier verifier = SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
                SSLContext sslContext = SSLContext.getInstance("SSL");
                // Both trust checks have empty bodies, so any server certificate chain passes, and
                // the verifier set below accepts any host name.
                sslContext.init(null, new TrustManager[]{new X509TrustManager() {

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    }
                }}, new SecureRandom());

                SSLSocketFactory sf = new SSLSocketFactory(sslContext);
                sf.setHostnameVerifier(verifier);

                SchemeRegistry schemeRegistry = new SchemeRegistry();
                URI uri = request.getURI();

                log.trace("Creating httpclient for scheme=" + uri.getScheme() + " and port=" + uri.getPort());
                // 443 and 80 are the default ports used when a URL gives none, and URLs naming
                // another port still connect to it.
                schemeRegistry.register(new Scheme("https", 443, sf));
                schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
                selfSignedCertsConnectionManager = createConnectionManager(schemeRegistry);
            }

            httpClient = new DefaultHttpClient(selfSignedCertsConnectionManager);
        } else {
            log.trace("Creating default httpclient");
            if (connectionManager == null) {
                connectionManager = createConnectionManager(SchemeRegistryFactory.createDefault());
            }

            httpClient = new DefaultHttpClient(connectionManager);
        }

        return httpClient;
    }

    /**
     * Pooled manager for concurrent requests: at most 50 connections to one host route and 300 in
     * total.
     */
    private ClientConnectionManager createConnectionManager(SchemeRegistry schemeRegistry) {
        ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(schemeRegistry);
        connManager.setDefaultMaxPerRoute(50);
        connManager.setMaxTotal(300);

        return connManager;
    }

    /**
     * Builds a new Gson on each call with two extra readers: dates in the pattern yyyy-MM-dd
     * HH:mm:ss through Utils.parseDate, and Bytes from Base64 text. Gson writes fields directly,
     * which is how response fields without setters, such as errorCode or result, get their values.
     */
    private <T extends Response> T deserialize(String json, Class<T> responseClass) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                return Utils.parseDate(json.getAsString(), "yyyy-MM-dd HH:mm:ss");
            }
        });
        gsonBuilder.registerTypeAdapter(Bytes.class, new JsonDeserializer<Bytes>() {
            @Override
            public Bytes deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                return new Bytes(Base64.decodeBase64(json.getAsString()));
            }
        });


        Gson gson = gsonBuilder.create();

        return gson.fromJson(json, responseClass);
    }

    /**
     * The builder is taken from the context on each call, then given the node URL, path and query
     * parameters before build() yields the request URL.
     */
    private UrlBuilder getUrlBuilder() {
        return (UrlBuilder) applicationContext.getBean("urlBuilder");
    }

    /**
     * Asks every configured node in turn, in the shuffled order, where the device is connected.
     * Returns the first URL reported, or null when no node knows it.
     */
    public String discoveryServerUrl(String deviceId) {
        log.trace("start discoveryServerUrl(deviceId=" + deviceId + ")");
        Set<String> gdServerUrls = getGdServerUrls();
        return discoveryServerUrl(gdServerUrls, deviceId);
    }

    private String discoveryServerUrl(Set<String> gdServerUrls, String deviceId) {
        for (String gdServerUrl : gdServerUrls) {
            String url = discoveryServerUrl(gdServerUrl, deviceId);
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    /**
     * Sends a single GET to {node}/rest/device/{deviceId}/serverUrl with no retry. SUCCESS and
     * ANOTHER_NODE_CONNECTED both carry the serving node in serverUrl. Any other status, or no
     * reply, counts as unknown, and the caller moves on to the next node.
     */
    private String discoveryServerUrl(String gdServerUrl, String deviceId) {
        log.trace("start discoveryServerUrl(gdServerUrl=" + gdServerUrl + ", deviceId=" + deviceId + ")");
        String url = gdServerUrl + "/rest/device/" + deviceId + "/serverUrl";

        Response baseResponse = get(url, GetDeviceServerUrlResponse.class);
        if (baseResponse == null) {
            return null;
        }

        GetDeviceServerUrlResponse response = (GetDeviceServerUrlResponse) baseResponse;
        return (response.getStatus() == Response.Status.SUCCESS
                || response.getStatus() == Response.Status.ANOTHER_NODE_CONNECTED)
                ? response.getServerUrl() : null;
    }

    /**
     * Read from ParameterService on every call, split on ';' and trimmed, and a null parameter
     * gives an empty set. The random comparator shuffles the entries, and the LinkedHashSet keeps
     * that order while dropping repeats, so "a; b;a" gives {a, b} or {b, a}.
     */
    private Set<String> getGdServerUrls() {
        Set<String> urls = new LinkedHashSet<>();
        String joinedUrls = parameterService.getParameterValue(ParameterService.ParameterCode.GDSERVER_ADDRESSES);

        if (joinedUrls == null) {
            return Collections.emptySet();
        }

        String[] splitedUrls = joinedUrls.split(";");
        List<String> urlsList = Arrays.asList(splitedUrls);

        // random ordering spreads the load across the servers
        urls.addAll(urlsList
                .stream()
                .map(String::trim)
                .sorted((o1, o2) -> (Math.random() > 0.5) ? 1 : -1)
                .collect(Collectors.toList()));

        return urls;
    }

    /**
     * Device-independent POST with the same node rotation as get(path, ...). The same entity
     * object is sent on every attempt, so a retry carries the body only if the entity is
     * repeatable.
     */
    public <T extends Response> T post(String path, Map<String, String> params, HttpEntity entity, Class<T> responseClass) {
        log.trace("start post(path=" + path + ", params=" + params + ", entity=" + entity + ", responseClass=" + responseClass + ")");

        Set<String> gdServerUrls = getGdServerUrls();
        Rotator rotator = new Rotator(new ArrayList<>(gdServerUrls), tryCount);

        String serverUrl = null;
        T response = null;
        while (response == null && (serverUrl = rotator.get()) != null) {
            log.trace("Executing POST method for path=" + path + " and serverUrl=" + serverUrl);
            String url = getUrlBuilder()
                    .setUrl(serverUrl)
                    .setPath(path)
                    .setParams(params)
                    .build();
            // params are already in the URL's query, and postInternal does not use them again.
            response = postInternal(url, params, entity, responseClass);

            if (response == null) {
                sleep(trySleep);
            }
        }
        return response;
    }

    /**
     * Device-addressed POST with the same flow as the device-addressed get: resolve the node,
     * retry there, forget the session on failure, then follow one redirect and record it.
     */
    public <T extends Response> T post(String deviceId, String path, Map<String, String> params, HttpEntity entity, Class<T> responseClass) {
        String serverUrl = getServerUrl(deviceId);
        if (serverUrl == null) {
            log.info("Server URL for device " + deviceId + " not found");
            return createResponse(responseClass, Response.Status.CLUSTER_NOT_CONNECTED);
        }

        String url = getUrlBuilder()
                .setUrl(serverUrl)
                .setPath(path)
                .setParams(params)
                .build();

        T response = postWithRetry(url, params, entity, responseClass);
        if (response == null) {
            if (deviceId != null) {
                sessions.remove(deviceId);
            }
            return createResponse(responseClass, Response.Status.CLUSTER_NOT_CONNECTED);
        }

        if (response.getStatus() == Response.Status.ANOTHER_NODE_CONNECTED) {
            log.debug("Redirecting POST command to " + response.getServerUrl());
            sessions.add(deviceId, response.getServerUrl());
            url = getUrlBuilder()
                    .setUrl(response.getServerUrl())
                    .setPath(path)
                    .setParams(params)
                    .build();
            response = postWithRetry(url, params, entity, responseClass);
            if (response == null) {
                return createResponse(responseClass, Response.Status.CLUSTER_NOT_CONNECTED);
            }
        }

        return response;
    }

    private <T extends Response> T createResponse(Class<T> clazz, Response.Status status) {
        log.trace("start createResponse(clazz=" + clazz + ", status=" + status + ")");
        try {
            Constructor<T> ctor = clazz.getConstructor(Response.Status.class);
            return ctor.newInstance(status);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public <T extends Response> T postWithRetry(String url, Map<String, String> params, HttpEntity entity, Class<T> responseClass) {
        T response = null;
        int tries = 0;
        while (response == null && (tries < this.tryCount || tryCount == 0)) {
            tries++;
            log.trace("Trying to send POST " + url + " for " + tries + " time");
            response = postInternal(url, params, entity, responseClass);

            if (response != null) {
                break;
            }

            if (tries < tryCount) {
                sleep(this.trySleep);
            }

        }
        return response;
    }

    <T extends Response> T postInternal(String url, Map<String, String> params, HttpEntity entity, Class<T> responseClass) {
        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(entity);

        return makeHttpRequest(httpPost, responseClass);
    }

    /**
     * Device-addressed PUT with the same resolve, retry and single-redirect flow as the
     * device-addressed get.
     */
    public <T extends Response> T put(String deviceId, String path, Map<String, String> params, HttpEntity entity, Class<T> responseClass) {
        String serverUrl = getServerUrl(deviceId);
        if (serverUrl == null) {
            log.info("Server URL for device " + deviceId + " not found");
            return createResponse(responseClass, Response.Status.CLUSTER_NOT_CONNECTED);
        }

        String url = getUrlBuilder()
                .setUrl(serverUrl)
                .setPath(path)
                .setParams(params)
                .build();

        T response = putWithRetry(url, params, entity, responseClass);
        if (response == null) {
            if (deviceId != null) {
                sessions.remove(deviceId);
            }
            return createResponse(responseClass, Response.Status.CLUSTER_NOT_CONNECTED);
        }

        // As in get, the redirect target is stored in the sessions before the retry.
        if (response.getStatus() == Response.Status.ANOTHER_NODE_CONNECTED) {
            log.debug("Redirecting PUT command to " + response.getServerUrl());
            sessions.add(deviceId, response.getServerUrl());
            url = getUrlBuilder()
                    .setUrl(response.getServerUrl())
                    .setPath(path)
                    .setParams(params)
                    .build();
            response = putWithRetry(url, params, entity, responseClass);
        }

        return response;
    }

    /**
     * Device-independent PUT with the same node rotation and trySleep pauses as get(path, ...).
     */
    public <T extends Response> T put(String path, Map<String, String> params, HttpEntity entity, Class<T> responseClass) {
        log.trace("start put(path=" + path + ", params=" + params + ", entity=" + entity + ", responseClass=" + responseClass + ")");

        Set<String> gdServerUrls = getGdServerUrls();
        Rotator rotator = new Rotator(new ArrayList<>(gdServerUrls), tryCount);

        String serverUrl = null;
        T response = null;
        while (response == null && (serverUrl = rotator.get()) != null) {
            log.trace("Executing PUT method for path=" + path + " and serverUrl=" + serverUrl);
            String url = getUrlBuilder()
                    .setUrl(serverUrl)
                    .setPath(path)
                    .setParams(params)
                    .build();
            response = putInternal(url, entity, responseClass);

            if (response == null) {
                sleep(trySleep);
            }
        }
        return response;
    }

    /**
     * Same retry rule as getWithRetry: up to tryCount attempts, no pause after the last, and no
     * limit when tryCount is 0.
     */
    private <T extends Response> T putWithRetry(String url, Map<String, String> params, HttpEntity entity, Class<T> responseClass) {
        T response = null;
        int tries = 0;
        while (response == null && (tries < this.tryCount || tryCount == 0)) {
            tries++;
            log.trace("Trying to send PUT " + url + " for " + tries + " time");
            response = putInternal(url, entity, responseClass);

            if (response != null) {
                break;
            }

            if (tries < tryCount) {
                sleep(this.trySleep);
            }

        }
        return response;
    }

    private <T extends Response> T putInternal(String url, HttpEntity entity, Class<T> responseClass) {
        HttpPut httpPut = new HttpPut(url);
        httpPut.setEntity(entity);

        return makeHttpRequest(httpPut, responseClass);
    }

    /**
     * Asks the nodes directly where the device is before queuing. When no node knows it, the
     * message goes to the worker with the biggest queue.
     */
    public void setRegistered(String deviceId, boolean registered) {
        setRegistered(deviceId, registered, getVeryfiedServerUrl(deviceId));
    }

    /**
     * Queues a REGISTERED message carrying "true" or "false" as VALUE and hands it to the worker
     * for commServerAddress rather than sending it now. Nothing is queued when batching is off.
     */
    public void setRegistered(String deviceId, boolean registered, String commServerAddress) {
        log.trace("start setRegistered(deviceId=" + deviceId + ", registered=" + registered + ")");
        BatchMessage message = new BatchMessage(BatchMessage.Type.REGISTERED, deviceId);
        message.setParam(BatchMessage.Param.VALUE, String.valueOf(registered));
        addMessage(commServerAddress, message);
    }

    /**
     * Device-independent DELETE with the same node rotation as get(path, ...), returning null when
     * no node answers.
     */
    public <T extends Response> T delete(String path, Map<String, String> params, Class<T> responseClass) {
        log.trace("start delete(path=" + path + ", params=" + params + ", responseClass=" + responseClass + ")");

        Set<String> gdServerUrls = getGdServerUrls();
        Rotator rotator = new Rotator(new ArrayList<>(gdServerUrls), tryCount);

        String serverUrl = null;
        T response = null;
        while (response == null && (serverUrl = rotator.get()) != null) {
            log.trace("Executing DELETE method for path=" + path + " and serverUrl=" + serverUrl);
            String url = getUrlBuilder()
                    .setUrl(serverUrl)
                    .setPath(path)
                    .setParams(params)
                    .build();
            response = delete(url, responseClass);

            if (response == null) {
                sleep(trySleep);
            }
        }
        return response;
    }

    /**
     * Device-addressed DELETE with the same resolve, retry, forget-on-failure and single-redirect
     * flow as the device-addressed get.
     */
    public <T extends Response> T delete(String deviceId, String path, Map<String, String> params, Class<T> responseClass) {
        log.trace("start delete(deviceId=" + deviceId + ", path=" + path + ", params=" + params + ", responseClass=" + responseClass + ")");

        String serverUrl = getServerUrl(deviceId);
        if (serverUrl == null) {
            log.info("Server URL for device " + deviceId + " not found");
            return createResponse(responseClass, Response.Status.CLUSTER_NOT_CONNECTED);
        }

        String url = getUrlBuilder()
                .setUrl(serverUrl)
                .setPath(path)
                .setParams(params)
                .build();

        T response = deleteWithRetry(url, responseClass);
        if (response == null) {
            if (deviceId != null) {
                sessions.remove(deviceId);
            }
            return createResponse(responseClass, Response.Status.CLUSTER_NOT_CONNECTED);
        }

        if (response.getStatus() == Response.Status.ANOTHER_NODE_CONNECTED) {
            log.debug("Redirecting DELETE command to " + response.getServerUrl());
            sessions.add(deviceId, response.getServerUrl());
            url = getUrlBuilder()
                    .setUrl(response.getServerUrl())
                    .setPath(path)
                    .setParams(params)
                    .build();
            response = deleteWithRetry(url, responseClass);
            if (response == null) {
                return createResponse(responseClass, Response.Status.CLUSTER_NOT_CONNECTED);
            }
        }
        return response;
    }

    /**
     * Same retry rule as getWithRetry, built on the single-attempt private delete.
     */
    private <T extends Response> T deleteWithRetry(String url, Class<T> responseClass) {
        T response = null;
        int tries = 0;
        while (response == null && (tries < this.tryCount || tryCount == 0)) {
            tries++;
            log.trace("Trying to send DELETE " + url + " for " + tries + " time");
            response = delete(url, responseClass);

            if (response != null) {
                break;
            }

            if (tries < tryCount) {
                sleep(this.trySleep);
            }

        }
        return response;
    }

    private <T extends Response> T delete(String url, Class<T> responseClass) {
        log.trace("start delete(url=" + url + ", responseClass=" + responseClass + ")");
        return makeHttpRequest(new HttpDelete(url), responseClass);
    }

    /**
     * Skips the session cache entry for the device and asks the nodes themselves: first those
     * already serving some device, then every configured node if none of those returns a URL. A
     * blank deviceId returns null without any request.
     */
    public String getVeryfiedServerUrl(String deviceId) {
        log.trace("start getVeryfiedServerUrl(deviceId=" + deviceId + ")");
        if (Utils.isBlank(deviceId)) {
            return null;
        }

        String url = discoveryServerUrl(sessions.getUrls(), deviceId);
        if (url == null) {
            url = discoveryServerUrl(getGdServerUrls(), deviceId);
        }

        return url;
    }
}
