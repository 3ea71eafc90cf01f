/*
 * Declares one parameter-value lookup by code string that may throw InvalidSessionException.
 */
package pl.solrivo.restserver.service.ext;

public interface ParameterServiceExt {
    String getParameterValueWhenLoggedIn(String parameterCode) throws InvalidSessionException;
}
