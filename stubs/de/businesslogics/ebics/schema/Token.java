// EBICS replacement (no registry serves the original client library): an EBICS token (a name).
package de.businesslogics.ebics.schema;

public class Token {

    private final String value;

    public Token(String value) {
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
