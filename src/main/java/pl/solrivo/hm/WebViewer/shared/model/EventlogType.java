/*
 * Declares an enum with no constants, so null is its only possible value.
 */
package pl.solrivo.hm.WebViewer.shared.model;

public enum EventlogType {
;
}
