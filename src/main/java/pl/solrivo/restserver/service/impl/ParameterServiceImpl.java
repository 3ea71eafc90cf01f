/*
 * Gives typed access to configuration parameters stored through ParameterDAO, keyed by each
 * ParameterCode's code string. The typed getters all go through getParameterValue, which returns
 * the stored string, or the caller's default when no row exists. The boolean, integer and long
 * variants then parse that string. Add and update each write a single row and report success as
 * whether the DAO returned an entity. The WhenLoggedIn variants call authUtils.ensureLoggedIn
 * before reading.
 */
package pl.solrivo.restserver.service.impl;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Service;

import pl.solrivo.restserver.db.dao.ParameterDAO;
import pl.solrivo.restserver.db.main.ParameterEntity;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;
import pl.solrivo.restserver.util.ExceptionsTrigger;
import pl.solrivo.restserver.util.Utils;

@Service
public class ParameterServiceImpl implements ParameterService {

	private static Logger log = Logger.getLogger(ParameterServiceImpl.class);
	
	private ParameterDAO parameterDAO;
	private AuthenticationUtils authUtils;

	@Autowired @Required
	public void setParameterDAO(ParameterDAO parameterDAO) {
		this.parameterDAO = parameterDAO;
	}

	@Autowired @Required
	public void setAuthUtils(AuthenticationUtils authUtils) {
		this.authUtils = authUtils;
	}

	@Override
	public String getString(ParameterCode code) {
		return getString(code, null);
	}

	@Override
	public String getString(ParameterCode code, String defaultValue) {
		// Same lookup as getParameterValue, but with no logging and no null-code guard, so a null
		// code fails at code.getCode().
		final ParameterEntity entity = parameterDAO.getParameter(code.getCode());
		return entity == null ? defaultValue : entity.getValue();
	}
	
	/* (non-Javadoc)
	 * @see pl.solrivo.restserver.service.ParameterService#getParameterValue(pl.solrivo.restserver.service.ParameterService.ParameterCode)
	 */
	@Override
	public String getParameterValue(ParameterCode parameterCode) {
		log.trace("start getParameterValue(parameterCode="+parameterCode+")");
		return getParameterValue(parameterCode, null);
	}
	
	/* (non-Javadoc)
	 * @see pl.solrivo.restserver.service.ParameterService#getParameterValue(pl.solrivo.restserver.service.ParameterService.ParameterCode, java.lang.String)
	 */
	@Override
	public String getParameterValue(ParameterCode parameterCode, String defaultValue){
		log.trace("start getParameterValue(parameterCode="+parameterCode+", defaultValue="+defaultValue+")");
		// A null code is passed to ExceptionsTrigger.throwIf along with a NullPointerException
		// named parameterCode, before the DAO is touched.
		ExceptionsTrigger.throwIf(parameterCode==null, new NullPointerException("parameterCode"));
		ParameterEntity parameter = parameterDAO.getParameter(parameterCode.getCode());
		// A row that exists but holds a null value returns null, not the default.
		return parameter==null ? defaultValue : parameter.getValue();
	}

	/* (non-Javadoc)
	 * @see pl.solrivo.restserver.service.ParameterService#getBoolParameterValue(pl.solrivo.restserver.service.ParameterService.ParameterCode, boolean)
	 */
	@Override
	public boolean getBoolParameterValue(ParameterCode parameterCode, boolean defaultValue) {
		// Read with no default, so a missing row is covered only by this method's own
		// defaultValue.
		String value = getParameterValue(parameterCode);

		if (Utils.isBlank(value)) {
			return defaultValue;
		}

		// Accepted spellings, matched case-insensitively. For example, 'YES' gives true and 'Off'
		// gives false, while 'maybe' is logged as an error and returns defaultValue.
		String[] values = {"on", "off", "true", "false", "yes", "no"};

		if (!validate(value, values)) {
			log.error("Unsupported bool value " + value + " for parameterCode=" + parameterCode + ".");
			return defaultValue;
		}

		return value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes");

	}

	private boolean validate(String value, String[] permittedValus) {
		for (String permittedValue : permittedValus) {
			if(permittedValue.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}


	/* (non-Javadoc)
	 * @see pl.solrivo.restserver.service.ParameterService#getBoolParameterValue(pl.solrivo.restserver.service.ParameterService.ParameterCode)
	 */
	@Override
	public boolean getBoolParameterValue(ParameterCode parameterCode) {
		return getBoolParameterValue(parameterCode, false);
	}

	/* (non-Javadoc)
	 * @see pl.solrivo.restserver.service.ParameterService#getIntegerParameterValue(pl.solrivo.restserver.service.ParameterService.ParameterCode, java.lang.Integer)
	 */
	@Override
	public Integer getIntegerParameterValue (ParameterCode parameterCode, Integer defaultValue) {
		String value = getParameterValue(parameterCode);
		// Only a missing row or a null value falls back to the default. An empty or non-numeric
		// string makes Integer.valueOf throw NumberFormatException, unlike the boolean getter,
		// which treats blank text as missing.
		return value==null ? defaultValue : Integer.valueOf(value);
	}

	/* (non-Javadoc)
	 * @see pl.solrivo.restserver.service.ParameterService#getIntegerParameterValue(pl.solrivo.restserver.service.ParameterService.ParameterCode)
	 */
	@Override
	public Integer getIntegerParameterValue (ParameterCode parameterCode) {
		return getIntegerParameterValue(parameterCode, null);
	}
	
	/* (non-Javadoc)
	 * @see pl.solrivo.restserver.service.ParameterService#getLongParameterValue(pl.solrivo.restserver.service.ParameterService.ParameterCode, java.lang.Long)
	 */
	@Override
	public Long getLongParameterValue(ParameterCode parameterCode, Long defaultValue) {
		String value = getParameterValue(parameterCode);
		// Same fallback rule as the integer getter: only null uses the default, and unparseable
		// text throws NumberFormatException.
		return value==null ? defaultValue : Long.valueOf(value);
	}

	/* (non-Javadoc)
	 * @see pl.solrivo.restserver.service.ParameterService#getLongParameterValue(pl.solrivo.restserver.service.ParameterService.ParameterCode)
	 */
	@Override
	public Long getLongParameterValue(ParameterCode parameterCode) {
		return getLongParameterValue(parameterCode, null);
	}

	/* (non-Javadoc)
	 * @see pl.solrivo.restserver.service.ParameterService#addParameter(pl.solrivo.restserver.service.ParameterService.ParameterCode, java.lang.String)
	 */
	@Override
	public boolean addParameter(ParameterCode parameterCode, String parameterValue) {
		log.trace("start addParameter(parameterCode="+parameterCode+", parameterValue="+parameterValue+")");
		
		// A null code returns false without touching the DAO. Success means createParameter
		// returned a non-null entity.
		if(parameterCode == null) {
			return false;
		}
		ParameterEntity parameter = new ParameterEntity();		
		parameter.setCode(parameterCode.getCode());
		parameter.setValue(parameterValue);

		ParameterEntity savedParameter = parameterDAO.createParameter(parameter);

		return savedParameter != null;
	}
	
	/* (non-Javadoc)
	 * @see pl.solrivo.restserver.service.ParameterService#updateParameter(pl.solrivo.restserver.service.ParameterService.ParameterCode, java.lang.String)
	 */
	@Override
	public boolean updateParameter(ParameterCode parameterCode, String parameterValue) {
		log.trace("start updateParameter(parameterCode="+parameterCode+", parameterValue="+parameterValue+")");
		
		if(parameterCode == null) {
			return false;
		}
		// Update needs an existing row, which is found with findParameterByParameterCode rather
		// than getParameter. A missing row is logged and reported as false and is never created.
		ParameterEntity parameter = parameterDAO.findParameterByParameterCode(parameterCode.getCode());

		if(parameter == null) {
			log.error("No parameter found for code=" + parameterCode.getCode());
			return false;
		}

		parameter.setValue(parameterValue);

		ParameterEntity savedParameter = parameterDAO.update(parameter);

		return savedParameter != null;
	}

	@Override
	public String getParameterValueWhenLoggedIn(ParameterCode code) throws InvalidSessionException {
		// ensureLoggedIn runs first, so the lookup is reached only when that call returns
		// normally.
		authUtils.ensureLoggedIn();
		return getParameterValue(code);
	}

	@Override
	public String getParameterValueWhenLoggedIn(String code) throws InvalidSessionException {
		authUtils.ensureLoggedIn();
		// The string is converted with ParameterCode.valueOf before the lookup, rather than being
		// matched against stored code strings.
		return getParameterValue(ParameterCode.valueOf(code));
	}
}
