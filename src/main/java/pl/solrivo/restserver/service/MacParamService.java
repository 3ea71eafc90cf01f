/*
 * Reads and writes parameter strings by MacParamKey in two forms: one takes the key alone, the
 * other also takes a haId and the requesting IP.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.restserver.db.main.MacParamEntity;

public interface MacParamService {
	String getMacParam(MacParamEntity.MacParamKey key);

	String getMacParam(String haId, MacParamEntity.MacParamKey key, String requestIp);

	void setMacParam(MacParamEntity.MacParamKey key, String params);

	void setMacParam(String haId, MacParamEntity.MacParamKey key, String params, String requestIp);
}
