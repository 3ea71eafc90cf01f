/*
 * Lists the three WEP authentication choices: OPEN, SHARED and AUTO.
 */
package pl.solrivo.containerserver.landevice;

public enum WepAuthenticationType {
    OPEN,
    SHARED,
    AUTO
}
