// EBICS replacement (no registry serves the original client library): the EBICS ProtocolVersion names (H002 H003 H004).
package de.businesslogics.ebics.schema.types;

public class ProtocolVersion {

    public static final ProtocolVersion H002 = new ProtocolVersion("H002");
    public static final ProtocolVersion H003 = new ProtocolVersion("H003");
    public static final ProtocolVersion H004 = new ProtocolVersion("H004");

    private final String value;

    public ProtocolVersion(String value) {
        this.value = value;
    }

    public static ProtocolVersion getInstance(String value) {
        return new ProtocolVersion(value);
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProtocolVersion && value.equals(((ProtocolVersion) o).value);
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
