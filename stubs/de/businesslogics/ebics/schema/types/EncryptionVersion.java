// EBICS replacement (no registry serves the original client library): the EBICS EncryptionVersion names (E001 E002).
package de.businesslogics.ebics.schema.types;

public class EncryptionVersion {

    public static final EncryptionVersion E001 = new EncryptionVersion("E001");
    public static final EncryptionVersion E002 = new EncryptionVersion("E002");

    private final String value;

    public EncryptionVersion(String value) {
        this.value = value;
    }

    public static EncryptionVersion getInstance(String value) {
        return new EncryptionVersion(value);
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EncryptionVersion && value.equals(((EncryptionVersion) o).value);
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
