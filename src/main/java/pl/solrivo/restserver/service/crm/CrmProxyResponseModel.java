/*
 * Holds the status code, body and headers of a CRM proxy response, all fixed at construction. The
 * headers map is stored and returned as the same instance, so later changes to it show through
 * getHeaders.
 */
package pl.solrivo.restserver.service.crm;

import java.util.HashMap;

public class CrmProxyResponseModel {

	private int statusCode;
	private String responseBody;
	private HashMap<String, String> headers;

	public CrmProxyResponseModel(int statusCode, String responseBody, HashMap<String, String> headers) {
		this.statusCode = statusCode;
		this.responseBody = responseBody;
		this.headers = headers;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

}
