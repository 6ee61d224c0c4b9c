// EBICS replacement (no registry serves the original client library): the A004 (ISO 9796-2) signature file is not supported by this replacement; creating one fails.
package de.businesslogics.zkasecurity;

import java.util.Date;

public class A004Signature {

    public static byte[] createSignatureFile(String userId, String filename, Date date, String orderType, byte[] signature) {
        throw new UnsupportedOperationException("A004 signatures are not supported; use A005 or A006");
    }
}
