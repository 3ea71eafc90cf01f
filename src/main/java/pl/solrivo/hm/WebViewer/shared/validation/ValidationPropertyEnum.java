package pl.solrivo.hm.WebViewer.shared.validation;

/**
 * Names of the form properties that a server-side validation error points at.
 */
public enum ValidationPropertyEnum {
	ACTIVATION_CODE
}
