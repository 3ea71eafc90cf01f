/*
 * Lists the two formats a WEP key may take: HEX or ASCII.
 */
package pl.solrivo.containerserver.landevice;

public enum WepKeyFormat {
    HEX,
    ASCII
}
