// EBICS replacement (no registry serves the original client library): a bank key whose digest differs from the digest known for the bank.
package de.businesslogics.ebics.client;

import java.security.MessageDigest;

public class DifferingKeyDigestException extends Exception {

    private static final long serialVersionUID = 1L;

    public DifferingKeyDigestException(String message) {
        super(message);
    }

    /** Throws when both digests are known for the same version and differ. */
    public static void compareDigests(String version, byte[] digest, String expectedVersion, byte[] expected)
            throws DifferingKeyDigestException {
        if (digest != null && expected != null && version != null && version.equals(expectedVersion)
                && !MessageDigest.isEqual(digest, expected)) {
            throw new DifferingKeyDigestException("The " + version + " key digest differs from the known digest");
        }
    }
}
