// EBICS replacement (no registry serves the original client library): an EBICS return code (the code and its symbolic name).
package de.businesslogics.ebics.schema.types;

public class ReturnCode {

    public static final ReturnCode EBICS_OK = new ReturnCode("000000", "EBICS_OK");
    public static final ReturnCode EBICS_INTERNAL_ERROR = new ReturnCode("061099", "EBICS_INTERNAL_ERROR");
    public static final ReturnCode EBICS_AUTHENTICATION_FAILED = new ReturnCode("061001", "EBICS_AUTHENTICATION_FAILED");
    public static final ReturnCode EBICS_INVALID_USER_OR_USER_STATE = new ReturnCode("091002", "EBICS_INVALID_USER_OR_USER_STATE");

    private final String code;
    private final String symbolicName;

    public ReturnCode(String code, String symbolicName) {
        this.code = code;
        this.symbolicName = symbolicName;
    }

    public String getCode() { return code; }
    public String getSymbolicName() { return symbolicName; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReturnCode && code.equals(((ReturnCode) o).code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        return code + " " + symbolicName;
    }
}
