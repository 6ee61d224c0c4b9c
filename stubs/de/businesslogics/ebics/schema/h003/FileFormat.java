// EBICS replacement (no registry serves the original client library): the file format of an FUL/FDL order.
package de.businesslogics.ebics.schema.h003;

public class FileFormat {

    private final String value;

    public FileFormat(String value) {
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
