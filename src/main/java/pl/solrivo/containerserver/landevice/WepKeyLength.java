/*
 * Lists the two WEP key sizes offered: 64 bits and 128 bits.
 */
package pl.solrivo.containerserver.landevice;

public enum WepKeyLength {
    LENGTH_64_BITS,
    LENGTH_128_BITS

}
