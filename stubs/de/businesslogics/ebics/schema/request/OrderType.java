// EBICS replacement (no registry serves the original client library): an EBICS OrderType.
package de.businesslogics.ebics.schema.request;

public class OrderType {

    private final String value;

    public OrderType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
