/*
 * Manages DNS records of one configured domain through the DNSimple REST API. The endpoint, domain
 * and auth token are read from ParameterService on every call, so changed parameters apply to the
 * next request. The raw get, post, put and delete helpers send an HTTP request with the token
 * header through a client from HttpClientFactory and wrap the reply in Response, which reads the
 * body at once. createRecord, deleteRecord and getRecord build on them, map JSON through
 * RecordWrapper and Record with Jackson, and turn every failure into null or false instead of
 * throwing.
 */
package pl.solrivo.restserver.service.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

import pl.solrivo.containerserver.HttpClientFactory;
import pl.solrivo.restserver.service.ParameterService;

@Component
public class DnsimpleGate {

    private static Logger log = Logger.getLogger(DnsimpleGate.class);

    private ParameterService parameterService;
    private HttpClientFactory httpClientFactory;

    @Autowired
    @Required
    public void setParameterService(ParameterService parameterService) {
        this.parameterService = parameterService;
    }

    @Autowired
    @Required
    public void setHttpClientFactory(HttpClientFactory httpClientFactory) {
        this.httpClientFactory = httpClientFactory;
    }

    private String getDnsimpleEndpoint() {
        return parameterService.getParameterValue(ParameterService.ParameterCode.DNSIMPLE_ENDPOINT);
    }

    private String getDnsimpleDomain() {
        return parameterService.getParameterValue(ParameterService.ParameterCode.DNSIMPLE_DOMAIN);
    }

    /**
     * Constructs host address based on given name.
     * If name is blank then returns the DNSimple domain parameter value.
     * <br/>
     * <blockquote>
     *     Eg.<br/>
     *     <code>getAddress("server-3")</code><br/>
     *     returns: server-3.domain.example
     * </blockquote>
     * @param name eg. server-3
     * @return first address part is given {@code name} and then contains default base address.
     * @see ParameterService.ParameterCode#DNSIMPLE_DOMAIN
     */
    public String getAddress(String name) {
        String domain = getDnsimpleDomain();
        // A whitespace-only name counts as blank, but a non-blank name is joined untrimmed.
        if (name == null || name.trim().isEmpty()) {
            return domain;
        }
        return name + "." + domain;
    }

    private String getAuthToken() {
        return parameterService.getParameterValue(ParameterService.ParameterCode.DNSIMPLE_TOKEN);
    }

    /**
     * The path is appended to the endpoint as is, so it must supply the leading '/', as the record
     * methods do with '/domains/...'. Transport errors propagate as exceptions, while any HTTP
     * status, including errors, comes back as a Response.
     */
    public Response get(String path) throws ClientProtocolException, IOException {
        log.debug("start get(path="+path+")");
        HttpGet httpGet = new HttpGet(getDnsimpleEndpoint() + path);
        // The token travels in this header on every request; Accept asks for JSON, which the
        // record methods parse.
        httpGet.setHeader("X-DNSimple-Token", getAuthToken());
        httpGet.setHeader("Accept", "application/json");

        HttpClient httpClient = this.httpClientFactory.getHttpClient();
        HttpResponse response = httpClient.execute(httpGet);
        return new Response(response);
    }

    /**
     * Sends requestBody as the entity and declares it JSON; like get, it throws only on transport
     * failure and leaves status checks to the caller.
     */
    public Response post(String path, String requestBody) throws ClientProtocolException, IOException {
        log.debug("start post(path="+path+", requestBody="+requestBody+")");
        HttpPost httpPost = new HttpPost(getDnsimpleEndpoint() + path);
        httpPost.setHeader("X-DNSimple-Token", getAuthToken());
        httpPost.setHeader("Accept", "application/json");
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setEntity(new StringEntity(requestBody));

        HttpClient httpClient = this.httpClientFactory.getHttpClient();
        HttpResponse response = httpClient.execute(httpPost);
        return new Response(response);
    }

    public Response put(String path, String requestBody) throws ClientProtocolException, IOException {
        log.debug("start put(path="+path+", requestBody="+requestBody+")");
        HttpPut httpPut = new HttpPut(getDnsimpleEndpoint() + path);
        httpPut.setHeader("X-DNSimple-Token", getAuthToken());
        httpPut.setHeader("Accept", "application/json");
        httpPut.setEntity(new StringEntity(requestBody));

        HttpClient httpClient = this.httpClientFactory.getHttpClient();
        HttpResponse response = httpClient.execute(httpPut);
        return new Response(response);
    }

    /**
     * Sends no body; the caller judges success from the returned status code.
     */
    public Response delete(String path) throws ClientProtocolException, IOException {
        log.debug("start delete(path="+path+")");
        HttpDelete httpDelete = new HttpDelete(getDnsimpleEndpoint() + path);
        httpDelete.setHeader("X-DNSimple-Token", getAuthToken());
        httpDelete.setHeader("Accept", "application/json");

        HttpClient httpClient = this.httpClientFactory.getHttpClient();
        HttpResponse response = httpClient.execute(httpDelete);
        return new Response(response);
    }

    /**
     * Creates an A record pointing name at ipAddress in the configured domain. Returns the record
     * parsed from a 201 reply, including its server-assigned id, or null on any other status or
     * any exception, so callers must check for null.
     */
    public Record createRecord(String name, String ipAddress) {
        log.debug("start createRecord(name="+name+", ipAddress="+ipAddress+")");

        try {
            // The wrapper starts with an empty Record, so fields are set through getRecord()
            // directly; serialising it nests them under a 'record' property.
            RecordWrapper record = new RecordWrapper();
            record.getRecord().setName(name);
            record.getRecord().setRecordType("A");
            record.getRecord().setContent(ipAddress);
            // DNS TTL is in seconds, so 3600 means one hour.
            record.getRecord().setTtl(3600);
            record.getRecord().setPrio(10);

            ObjectMapper mapper = new ObjectMapper();
            String requestBody = mapper.writeValueAsString(record);
            log.debug("create record request: " + requestBody.toString());

            Response response = post("/domains/" + getDnsimpleDomain() + "/records", requestBody);
            log.debug("create record response: " + response);

            // 201 Created => record created properly
            if (response.getStatusCode() != 201) {
                log.warn("Failed to create record for name=" + name + "and ipAddress=" + ipAddress + ". Response status code: " + response.getStatusCode() + ".");
                return null;
            }

            // If the reply has no 'record' property, the wrapper's default empty Record is
            // returned rather than null.
            RecordWrapper recordWrapper = mapper.readValue(response.getBody(), new TypeReference<RecordWrapper>() {
            });
            return recordWrapper.getRecord();
        } catch (Exception e) {
            log.warn("Failed to create record for name=" + name + " and ipAddress=" + ipAddress + ": " + e.getMessage() + ".");
            if (log.isDebugEnabled()) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns true only for a 200 or 204 reply. A null id returns false before any request, and
     * any other status or exception also gives false, so false cannot tell a missing record from a
     * failed call.
     */
    public boolean deleteRecord(Integer recordId) {
        log.debug("start deleteRecord(recordId="+recordId+".");

        if (recordId == null) {
            return false;
        }

        try {
            Response response = delete("/domains/" + getDnsimpleDomain() + "/records/" + recordId);
            log.debug("delete record response: " + response);

            // 200 Success or 204 No Content => record deleted properly
            if (!(response.getStatusCode() == 200 || response.getStatusCode() == 204)) {
                log.info("Failed to delete record for recordId=" + recordId + ". Response status code: " + response.getStatusCode() + ".");
                return false;
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null for a null id, for any status other than 200, or for any exception. Otherwise
     * it returns the parsed Record, which is the empty default if the reply lacks 'record'.
     */
    public Record getRecord(Integer recordId) {
        log.debug("start getRecord(recordId="+recordId+")");

        if (recordId == null) {
            return null;
        }

        try {
            Response response = get("/domains/" + getDnsimpleDomain() + "/records/" + recordId);
            log.debug("get record respnse: " + response);

            // 200 Success => record found
            if (response.getStatusCode() != 200) {
                log.info("Failed to get record for recordId=" + recordId + ". Response status code: " + response.getStatusCode() + ".");
                return null;
            }

            ObjectMapper mapper = new ObjectMapper();
            RecordWrapper recordWrapper = mapper.readValue(response.getBody(), new TypeReference<RecordWrapper>() {
            });
            return recordWrapper.getRecord();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Snapshot of an HTTP reply: status code, reason phrase, protocol name and body text. A null
     * HttpResponse leaves the status 0 and all strings null. A failed body read is logged and
     * leaves body null while the status fields stay set.
     */
    public static class Response {
        private String protocol;
        private int statusCode;
        private String statusText;
        private String body;

        public Response(HttpResponse response) {
            if (response != null) {
                this.statusCode = response.getStatusLine().getStatusCode();
                this.statusText = response.getStatusLine().getReasonPhrase();
                this.protocol = response.getStatusLine().getProtocolVersion().getProtocol();

                // Reading the content here uses up and closes the entity stream, so afterwards the
                // body is available only through getBody().
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    try {
                        this.body = toString(entity.getContent());
                    } catch (IOException e) {
                        log.warn("Failed to extract response body: " + e.getMessage() + ".");
                        if (log.isDebugEnabled()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        public String getProtocol() {
            return protocol;
        }

        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public String getStatusText() {
            return statusText;
        }

        public void setStatusText(String statusText) {
            this.statusText = statusText;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        /**
         * Decodes the stream as UTF-8 in 1024-char chunks. The stream is closed in finally even
         * when reading fails, and a null stream yields null.
         */
        private String toString(InputStream inputStream)
                throws IOException {
            if (inputStream == null) {
                return null;
            }
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                inputStream.close();
            }
            return writer.toString();
        }

        @Override
        public String toString() {
            return "Response [protocol=" + protocol + ", statusCode=" + statusCode + ", statusText=" + statusText
                    + ", body=" + body + "]";
        }
    }

    /**
     * Mirrors the JSON envelope with its single 'record' property. It has no ignoreUnknown
     * setting, so under Jackson's default any other top-level property makes parsing throw, which
     * createRecord and getRecord turn into null.
     */
    public static class RecordWrapper {
        private Record record = new Record();

        public Record getRecord() {
            return record;
        }

        public void setRecord(Record record) {
            this.record = record;
        }

        @Override
        public String toString() {
            return "RecordWrapper [record=" + record + "]";
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Record {
        private String name;
        private Integer ttl;

        @JsonProperty("created_at")
        private String createdAt;

        @JsonProperty("special_type")
        private String specialType;

        @JsonProperty("updated_at")
        private String updatedAt;

        @JsonProperty("domain_id")
        private Integer domainId;

        private Integer id;
        private String content;

        @JsonProperty("record_type")
        private String recordType;
        private Integer prio;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getTtl() {
            return ttl;
        }

        public void setTtl(Integer ttl) {
            this.ttl = ttl;
        }

        public String getCreated_at() {
            return createdAt;
        }

        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }

        public String getSpecialType() {
            return specialType;
        }

        public void setSpecialType(String specialType) {
            this.specialType = specialType;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public void setUpdatedAt(String updatedAt) {
            this.updatedAt = updatedAt;
        }

        public Integer getDomainId() {
            return domainId;
        }

        public void setDomainId(Integer domainId) {
            this.domainId = domainId;
        }

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getRecordType() {
            return recordType;
        }

        public void setRecordType(String recordType) {
            this.recordType = recordType;
        }

        public Integer getPrio() {
            return prio;
        }

        public void setPrio(Integer prio) {
            this.prio = prio;
        }

        @Override
        public String toString() {
            return "Record [name=" + name + ", ttl=" + ttl + ", createdAt=" + createdAt + ", specialType="
                    + specialType + ", updatedAt=" + updatedAt + ", domainId=" + domainId + ", id=" + id + ", content="
                    + content + ", recordType=" + recordType + ", prio=" + prio + "]";
        }
    }

    /**
     * Maps a reply holding domain_name, name and status; only the setter carries the domain_name
     * mapping, and unknown properties are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class DeleteRecord {
        private String domainName;
        private String name;
        private String status;

        public String getDomainName() {
            return domainName;
        }

        @JsonProperty("domain_name")
        public void setDomainName(String domainName) {
            this.domainName = domainName;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return "DeleteRecord [domainName=" + domainName + ", name=" + name + ", status=" + status + "]";
        }
    }
}
