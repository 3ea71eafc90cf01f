/*
 * Resolves an SSO provider by name. It looks up the stored service record, fetches the Spring bean
 * given by that record's bean class, and attaches the record to the provider before returning it.
 */
package pl.solrivo.restserver.sso;

import com.allen_sauer.gwt.log.client.Log;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.db.dao.SSOServiceDAO;
import pl.solrivo.restserver.db.main.SSOServiceEntity;

@Component
public class SsoProviderFactory implements ApplicationContextAware {

	private ApplicationContext 	applicationContext;

	private SSOServiceDAO 			ssoServiceDAO;
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
	
	@Autowired
	@Required
	public void setSsoServiceDAO(SSOServiceDAO ssoServiceDAO) {
		this.ssoServiceDAO = ssoServiceDAO;
	}

	/**
	 * A blank name and a name with no stored service both raise PROVIDER_UNSUPPORTED, which the
	 * servlet answers with 404.
	 */
	public SsoProvider getProvider(String name) throws SsoProviderException {
		if (StringUtils.isBlank(name)) {
			Log.warn("Got blank sso provider");
			throw new SsoProviderException(SsoProviderException.ErrorCode.PROVIDER_UNSUPPORTED);
		}
		
		SSOServiceEntity ssoService = ssoServiceDAO.findSSOServiceByName(name);
		if (ssoService == null) {
			throw new SsoProviderException(SsoProviderException.ErrorCode.PROVIDER_UNSUPPORTED);
		}
				
		// The provider comes from the application context, so its autowired parameter DAO is
		// already set; setSsoService must follow, because every parameter read in SsoProvider uses
		// the service name.
		SsoProvider provider = (SsoProvider)applicationContext.getBean(ssoService.getBeanclass());
		provider.setSsoService(ssoService);

		return provider;
	}
	
}
