// EBICS replacement (no registry serves the original client library): binary content carried base64-encoded in EBICS XML.
package de.businesslogics.ebics.schema;

public class Base64Element {

    private final byte[] value;

    public Base64Element(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }
}
