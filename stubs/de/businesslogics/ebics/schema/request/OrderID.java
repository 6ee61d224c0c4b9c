// EBICS replacement (no registry serves the original client library): an EBICS OrderID.
package de.businesslogics.ebics.schema.request;

public class OrderID {

    private final String value;

    public OrderID(String value) {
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
