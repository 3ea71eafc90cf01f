/*
 * Declares the settings service as exactly the inherited extended contract and adds nothing to it.
 */
package pl.solrivo.restserver.service;

import pl.solrivo.restserver.service.ext.SettingsServiceExt;

public interface SettingsService extends SettingsServiceExt {
}
