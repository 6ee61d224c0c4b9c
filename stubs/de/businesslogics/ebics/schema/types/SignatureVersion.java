// EBICS replacement (no registry serves the original client library): the EBICS electronic signature versions (A004, A005, A006).
package de.businesslogics.ebics.schema.types;

import org.xml.sax.SAXException;

public class SignatureVersion {

    public static final SignatureVersion A004 = new SignatureVersion("A004", 0);
    public static final SignatureVersion A005 = new SignatureVersion("A005", 0);
    public static final SignatureVersion A006 = new SignatureVersion("A006", 0);

    private final String value;

    private SignatureVersion(String value, int unused) {
        this.value = value;
    }

    /** @throws SAXException for a name that is no signature version of the schema (A001-A999) */
    public SignatureVersion(String value) throws SAXException {
        if (value == null || !value.matches("A\\d{3}")) {
            throw new SAXException("Not a signature version: " + value);
        }
        this.value = value;
    }

    /** The version with the number, e.g. 5 for A005. */
    public static SignatureVersion getInstance(int number) {
        return new SignatureVersion(String.format("A%03d", number), 0);
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SignatureVersion && value.equals(((SignatureVersion) o).value);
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
