/*
 * Wraps a DNS hosting REST API for one configured domain, taking the endpoint, domain and token
 * from ParameterService. The four HTTP verb methods build a request from endpoint plus path,
 * attach the token and JSON headers, and wrap the reply in Response, which reads the whole body at
 * once. createRecord, deleteRecord and getRecord sit on top of these. They map JSON through
 * RecordWrapper and Record, check the status code, and turn every failure into null or false
 * instead of throwing.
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
	 * A null or blank name gives the bare domain. Otherwise the name is prefixed with a dot, so
	 * "cam" with domain D gives "cam.D". The name is appended untrimmed.
	 */
	public String getAddress(String name) {
		String domain = getDnsimpleDomain();
		return ((name == null) || name.trim().isEmpty()) ? domain : (name + "." + domain);
	}

	private String getAuthToken() {
		return parameterService.getParameterValue(ParameterService.ParameterCode.DNSIMPLE_TOKEN);
	}

	/**
	 * The endpoint and token are looked up again for each request, not cached. The path must begin
	 * with whatever separator the endpoint value leaves off, because the two are concatenated
	 * directly.
	 */
	public Response get(String path) throws ClientProtocolException, IOException {
		log.debug("start get(path=" + path + ")");

		HttpGet httpGet = new HttpGet(getDnsimpleEndpoint() + path);
		httpGet.setHeader("X-DNSimple-Domain-Token", getAuthToken());
		httpGet.setHeader("Accept", "application/json");

		HttpClient httpClient = httpClientFactory.getHttpClient();
		HttpResponse response = httpClient.execute(httpGet);

		// Response reads and closes the entity stream in its constructor, so the connection's
		// content is fully consumed before this returns.
		return new Response(response);
	}

	/**
	 * The body is sent as a StringEntity built without a charset argument, while the Content-Type
	 * header declares JSON.
	 */
	public Response post(String path, String requestBody) throws ClientProtocolException, IOException {
		log.debug("start post(path=" + path + ", requestBody=" + requestBody + ")");

		HttpPost httpPost = new HttpPost(getDnsimpleEndpoint() + path);
		httpPost.setHeader("X-DNSimple-Domain-Token", getAuthToken());
		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("Content-Type", "application/json");
		httpPost.setEntity(new StringEntity(requestBody));

		HttpClient httpClient = httpClientFactory.getHttpClient();
		HttpResponse response = httpClient.execute(httpPost);

		return new Response(response);
	}

	public Response put(String path, String requestBody) throws ClientProtocolException, IOException {
		log.debug("start put(path=" + path + ", requestBody=" + requestBody + ")");

		HttpPut httpPut = new HttpPut(getDnsimpleEndpoint() + path);
		httpPut.setHeader("X-DNSimple-Domain-Token", getAuthToken());
		httpPut.setHeader("Accept", "application/json");
		httpPut.setHeader("Content-Type", "application/json");
		httpPut.setEntity(new StringEntity(requestBody));

		HttpClient httpClient = httpClientFactory.getHttpClient();
		HttpResponse response = httpClient.execute(httpPut);

		return new Response(response);
	}

	public Response delete(String path) throws ClientProtocolException, IOException {
		log.debug("start delete(path=" + path + ")");

		HttpDelete httpDelete = new HttpDelete(getDnsimpleEndpoint() + path);
		httpDelete.setHeader("X-DNSimple-Domain-Token", getAuthToken());
		httpDelete.setHeader("Accept", "application/json");

		HttpClient httpClient = httpClientFactory.getHttpClient();
		HttpResponse response = httpClient.execute(httpDelete);

		return new Response(response);
	}

	/**
	 * Creates an A record with a TTL of 3600 and a priority of 10 for the given name and IP. It
	 * returns the record the server sends back, which carries the server-assigned id. Any status
	 * other than 201, or any exception during serialization, transport or parsing, returns null.
	 */
	public Record createRecord(String name, String ipAddress) {
		log.debug("start createRecord(name=" + name + ", ipAddress=" + ipAddress + ")");

		try {
			RecordWrapper record = new RecordWrapper();
			record.getRecord().setName(name);
			record.getRecord().setRecordType("A");
			record.getRecord().setContent(ipAddress);
			record.getRecord().setTtl(3600);
			record.getRecord().setPrio(10);

			ObjectMapper mapper = new ObjectMapper();
			// Serializing the wrapper nests the fields under a "record" key, and the reply is
			// parsed back through the same wrapper shape.
			String requestBody = mapper.writeValueAsString(record);
			log.debug("create record request: " + requestBody.toString());
			Response response = post("/domains/" + getDnsimpleDomain() + "/records", requestBody);
			log.debug("create record response: " + response);
			if (response.getStatusCode() != 201) {
				log.warn("Failed to create record for name=" + name + "and ipAddress=" + ipAddress
						+ ". Response status code: " + response.getStatusCode() + ".");
				return null;
			}

			RecordWrapper recordWrapper = mapper.readValue(response.getBody(), new TypeReference<RecordWrapper>() {
			});
			return recordWrapper.getRecord();

		} catch (Exception e) {
			log.warn("Failed to create record for name=" + name + " and ipAddress=" + ipAddress + ": "
					+ e.getMessage() + ".");
			if (log.isDebugEnabled()) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * A null id returns false without any request. Both 200 and 204 count as success, and any
	 * other status or exception returns false.
	 */
	public boolean deleteRecord(Integer recordId) {
		log.debug("start deleteRecord(recordId=" + recordId + ".");

		if (recordId == null) {
			return false;
		}

		try {
			Response response = delete("/domains/" + getDnsimpleDomain() + "/records/" + recordId);
			log.debug("delete record response: " + response);
			if ((response.getStatusCode() == 200) || (response.getStatusCode() == 204)) {
				return true;
			} else {
				log.info("Failed to delete record for recordId=" + recordId + ". Response status code: "
						+ response.getStatusCode() + ".");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Only status 200 is accepted. A null id, another status, or any exception returns null.
	 */
	public Record getRecord(Integer recordId) {
		log.debug("start getRecord(recordId=" + recordId + ")");

		if (recordId == null) {
			return null;
		}

		try {
			Response response = get("/domains/" + getDnsimpleDomain() + "/records/" + recordId);
			log.debug("get record respnse: " + response);
			if (response.getStatusCode() != 200) {
				log.info("Failed to get record for recordId=" + recordId + ". Response status code: "
						+ response.getStatusCode() + ".");
				return null;
			}

			ObjectMapper mapper = new ObjectMapper();
			RecordWrapper recordWrapper = mapper.readValue(response.getBody(), new TypeReference<RecordWrapper>() {
			});
			return recordWrapper.getRecord();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Status line and body are snapshotted into plain fields. Callers can inspect them after the
	 * underlying HTTP response is gone.
	 */
	public static class Response {
		private String protocol;
		private int statusCode;
		private String statusText;
		private String body;

		/**
		 * A null response leaves statusCode at 0 and the text fields null, so every status check
		 * above treats it as a failure. If the body read fails, the status is kept and body stays
		 * null.
		 */
		public Response(HttpResponse response) {
			if (response != null) {
				statusCode = response.getStatusLine().getStatusCode();
				statusText = response.getStatusLine().getReasonPhrase();
				protocol = response.getStatusLine().getProtocolVersion().getProtocol();

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					try {
						body = toString(entity.getContent());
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
		 * Decodes the stream as UTF-8 in 1024-char chunks. The finally block closes the stream
		 * even when a read fails.
		 */
		private String toString(InputStream inputStream) throws IOException {
			if (inputStream == null) {
				return null;
			}

			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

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
	 * The constructor pre-creates an empty Record so createRecord can set fields right away. When
	 * parsing, the parsed record replaces it through setRecord.
	 */
	public static class RecordWrapper {
		private Record record;

		public RecordWrapper() {
			record = new Record();
		}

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

	/**
	 * Unknown fields in the server's JSON are ignored, so extra attributes in a reply do not break
	 * parsing. Snake-case JSON names are mapped onto camelCase fields.
	 */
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

		public Record() {

		}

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
	 * The domain_name key is bound through the setter annotation, and unknown fields are ignored.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class DeleteRecord {
		private String domainName;
		private String name;
		private String status;

		public DeleteRecord() {
		}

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
