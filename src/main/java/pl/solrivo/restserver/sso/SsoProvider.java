/*
 * Base for SSO providers. Each subclass turns a request, token, code or credentials into an
 * SsoUser, while this class holds the SSO service record set by SsoProviderFactory and reads
 * per-service settings through the parameter DAO.
 */
package pl.solrivo.restserver.sso;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

import pl.solrivo.restserver.db.dao.SSOParameterDAO;
import pl.solrivo.restserver.db.main.SSOParameterEntity;
import pl.solrivo.restserver.db.main.SSOServiceEntity;

public abstract class SsoProvider {

	protected SSOServiceEntity 		ssoService;
	
	private SSOParameterDAO 			ssoParameterDAO;
	
	public abstract String fetchAccessToken(String code) throws SsoProviderException;
	
	public abstract SsoUser fetchUser(HttpServletRequest request) throws SsoProviderException;
	
	public abstract SsoUser fetchUser(String accessToken) throws SsoProviderException;
	
	public abstract SsoUser fetchUser(String email, String password) throws SsoProviderException;

	public void setSsoService(SSOServiceEntity ssoService) {
		this.ssoService = ssoService;
	}

	public SSOServiceEntity getSsoService() {
		return ssoService;
	}
	
	@Autowired
	@Required
	public void setSsoParameterDAO(SSOParameterDAO ssoParameterDAO) {
		this.ssoParameterDAO = ssoParameterDAO;
	}
	
	/**
	 * Parameters are looked up by service name and code, so setSsoService must be called first; an
	 * absent row yields the given default.
	 */
	public String getString(String code, String defaultValue) {
		SSOParameterEntity param = ssoParameterDAO.findSSOParameter(ssoService.getName(), code);
		return param == null ? defaultValue : param.getValue();
	}
	
	public Boolean getBoolean(String code, Boolean defaultValue) {
		SSOParameterEntity param = ssoParameterDAO.findSSOParameter(ssoService.getName(), code);
		// Boolean.valueOf gives true only for "true" in any letter case, so any other stored text
		// reads as false rather than as the default.
		return param == null ? defaultValue : Boolean.valueOf(param.getValue());
	}
	
	public Integer getInteger(String code, Integer defaultValue) {
		SSOParameterEntity param = ssoParameterDAO.findSSOParameter(ssoService.getName(), code);
		// Integer.valueOf throws NumberFormatException when the stored value is not a whole
		// number.
		return param == null ? defaultValue : Integer.valueOf(param.getValue());
	}
	
}
