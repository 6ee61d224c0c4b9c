// EBICS replacement (no registry serves the original client library): a subscriber who signs orders.
package de.businesslogics.ebics.client;

import de.businesslogics.ebics.schema.types.SignatureVersion;

import java.util.Date;

public interface EbicsBusinessUser {

    String getUserID();

    String getPartnerID();

    String getSecurityMedium();

    SignatureVersion getSignatureVersion();

    byte[] sign(byte[] digest, String filename, Date date, String orderType);
}
