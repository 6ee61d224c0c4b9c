// EBICS replacement (no registry serves the original client library): the EBICS AuthenticationVersion names (X001 X002).
package de.businesslogics.ebics.schema.types;

public class AuthenticationVersion {

    public static final AuthenticationVersion X001 = new AuthenticationVersion("X001");
    public static final AuthenticationVersion X002 = new AuthenticationVersion("X002");

    private final String value;

    public AuthenticationVersion(String value) {
        this.value = value;
    }

    public static AuthenticationVersion getInstance(String value) {
        return new AuthenticationVersion(value);
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AuthenticationVersion && value.equals(((AuthenticationVersion) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
