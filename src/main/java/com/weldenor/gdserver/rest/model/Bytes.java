package com.weldenor.gdserver.rest.model;

/**
 * The class Bytes.
 * Binary content, carried in JSON as a base64 string
 *
 */
public class Bytes {

    private byte[] bytes;

    public Bytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

}
