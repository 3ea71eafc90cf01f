/*
 * Four device makes, one enum constant per maker.
 */
package com.weldenor.gdserver.rest.model;

public enum Make {
    VIVOTEK,
    COMPRO,
    EDIMAX,
    TRENDNET
}
