// EBICS replacement (no registry serves the original client library): the A004 (ISO 9796-2) signature input is not supported by this replacement; building it fails.
package de.businesslogics.security.jce;

public class BcsSignature {

    /** The A004 digest info of a hash. */
    public static class A004Parameter {
        public A004Parameter(byte[] digest, byte[] random) {
        }

        public byte[] getDsi() {
            throw new UnsupportedOperationException("A004 signatures are not supported; use A005 or A006");
        }
    }
}
