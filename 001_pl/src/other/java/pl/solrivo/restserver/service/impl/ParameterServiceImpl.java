/*
 * Reads and writes configuration parameters keyed by ParameterCode through ParameterDAO, and turns
 * the stored string values into boolean, Integer or Long with a default supplied by the caller.
 * Every typed getter goes through getParameterValue, which returns null for a null code or a
 * missing row, and then falls back to its default. addParameter builds and creates a new entity.
 * updateParameter loads an existing entity and changes it. Both report success by whether the DAO
 * returned a non-null entity. The two LoggedIn variants call authUtils.ensureLoggedIn before
 * reading, so both setters must have been injected before use.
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
import pl.solrivo.restserver.util.Utils;

/**
 * {@link ParameterService} implementation class.
 */
@Service
public class ParameterServiceImpl implements ParameterService {
    private static Logger log = Logger.getLogger(ParameterServiceImpl.class);

    /** {@link ParameterEntity} DAO instance used by this service. */
    private ParameterDAO parameterDAO;

    /**
     * Used only by the LoggedIn getters, to check the session before a parameter is read.
     */
    private AuthenticationUtils authUtils;

    /**
     * Sets {@link ParameterDAO} instance used by this service.
     * @param parameterDAO {@link ParameterDAO} instance used by this service
     */
    @Autowired
    @Required
    public void setParameterDAO(ParameterDAO parameterDAO) {
        this.parameterDAO = parameterDAO;
    }

    /**
     * @param authUtils the authUtils to set
     */
    @Autowired
    @Required
    public void setAuthUtils(AuthenticationUtils authUtils) {
        this.authUtils = authUtils;
    }

    @Override
    public String getString(ParameterCode code) {
        // Delegates with a null default, so a missing parameter yields null.
        return getString(code, null);
    }

    @Override
    public String getString(ParameterCode code, String defaultValue) {
        // Unlike getParameterValue, this does not check the code for null before passing it to the
        // DAO.
        ParameterEntity entity = parameterDAO.getParameter(code);
        // The stored value is returned as is, even when it is null or empty; the default applies
        // only when no entity exists.
        return entity == null ? defaultValue : entity.getValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getParameterValue(ParameterCode code) {
        log.trace("start getParameterValue(parameterCode=" + code + ")");

        // A null code returns null without a DAO call, and the typed getters then use their
        // defaults.
        if (code == null) {
            return null;
        }

        ParameterEntity parameter = parameterDAO.getParameter(code);
        return parameter == null ? null : parameter.getValue();
    }

    /**
     * Method returns BOOLEAN values.
     */
    @Override
    public boolean getBoolParameterValue(ParameterCode parameterCode, boolean defaultValue) {
        // A blank or missing value gives the default. Otherwise the value is matched
        // case-insensitively: "YES" gives true, "Off" gives false, and "1" logs a warning and
        // gives the default.
        String value = getParameterValue(parameterCode);
        if (Utils.isBlank(value)) {
            return defaultValue;
        }

        String[] values = new String[]{"on", "off", "true", "false", "yes", "no"};
        if (!validate(value, values)) {
            log.warn("Unsupported bool value " + value + " for parameterCode=" + parameterCode + ".");
            return defaultValue;
        }
        // Only on, true and yes map to true; off, false and no, already validated, fall through to
        // false.
        return value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") ? true : false;
    }

    /**
     * Linear case-insensitive scan; calling equalsIgnoreCase on the permitted value means a null
     * argument simply fails to match.
     */
    private boolean validate(String value, String[] permittedValus) {
        for (String permittedValue : permittedValus) {
            if (permittedValue.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean getBoolParameterValue(ParameterCode parameterCode) {
        // An absent or unsupported value reads as false.
        return getBoolParameterValue(parameterCode, false);
    }

    /**
     * Method returns INTEGER values.
     */
    @Override
    public Integer getIntegerParameterValue(ParameterCode parameterCode, Integer defaultValue) {
        String value = getParameterValue(parameterCode);
        // Only a null value gives the default; otherwise Integer.valueOf parses the string, so
        // "42" gives 42 while "" or " 42" throws NumberFormatException to the caller.
        return value == null ? defaultValue : Integer.valueOf(value);
    }

    @Override
    public Integer getIntegerParameterValue(ParameterCode parameterCode) {
        return getIntegerParameterValue(parameterCode, null);
    }

    @Override
    public Long getLongParameterValue(ParameterCode parameterCode, Long defaultValue) {
        String value = getParameterValue(parameterCode);
        // Parses the same way as the Integer getter: "900000" gives 900000L, and a malformed
        // string throws NumberFormatException.
        return value == null ? defaultValue : Long.valueOf(value);
    }

    @Override
    public Long getLongParameterValue(ParameterCode parameterCode) {
        return getLongParameterValue(parameterCode, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addParameter(ParameterCode parameterCode, String parameterValue) {
        log.trace("start addParameter(parameterCode=" + parameterCode + ", parameterValue=" + parameterValue + ")");

        // A null code returns false before any entity is built or the DAO is called.
        if (parameterCode == null) {
            return false;
        }

        ParameterEntity parameter = new ParameterEntity();
        // The entity stores the string from getCode(), not the enum constant.
        parameter.setCode(parameterCode.getCode());
        parameter.setValue(parameterValue);

        // The method does not look for an existing row first; success depends only on
        // createParameter returning non-null.
        ParameterEntity savedParameter = parameterDAO.createParameter(parameter);
        if (savedParameter != null) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean updateParameter(ParameterCode code, String parameterValue) {
        log.trace("start updateParameter(code=" + code + ", parameterValue=" + parameterValue + ")");

        if (code == null) {
            return false;
        }

        // A missing row is not created here; it is logged and reported as false.
        ParameterEntity parameter = parameterDAO.getParameter(code);
        if (parameter == null) {
            log.warn("No parameter found for code=" + code.getCode());
            return false;
        }

        // set new value for parameter
        parameter.setValue(parameterValue);
        // The loaded entity, now carrying the new value, is passed to update; true only if update
        // returns non-null.
        ParameterEntity savedParameter = parameterDAO.update(parameter);
        if (savedParameter != null) {
            return true;
        }
        return false;
    }

    @Override
    public String getParameterValueWhenLoggedIn(ParameterCode code) throws InvalidSessionException {
        // If ensureLoggedIn throws InvalidSessionException, no parameter is read.
        authUtils.ensureLoggedIn();
        return getParameterValue(code);
    }

    @Override
    public String getParameterValueWhenLoggedIn(String code) throws InvalidSessionException {
        authUtils.ensureLoggedIn();
        // The enum valueOf matches the constant name, such as PAYMENT_NOTIFICATION_EMAIL, and not
        // the dotted code string. An unknown name throws IllegalArgumentException and a null name
        // throws NullPointerException.
        return getParameterValue(ParameterCode.valueOf(code));
    }
}
