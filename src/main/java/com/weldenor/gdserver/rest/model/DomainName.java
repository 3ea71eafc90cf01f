/*
 * Ties a domain name to a device MAC and tags it as a PUBLIC or LOCAL address type. All three
 * values are fixed at construction and read through getters only.
 */
package com.weldenor.gdserver.rest.model;

public class DomainName {

    public enum AddressType {
        PUBLIC,
        LOCAL
    }

    private String name;

    private String mac;

    private AddressType addressType;

    public DomainName(String name, String mac, AddressType addressType) {
        this.name = name;
        this.mac = mac;
        this.addressType = addressType;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public AddressType getAddressType() {
        return addressType;
    }

}
