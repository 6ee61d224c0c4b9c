// EBICS replacement (no registry serves the original client library): an EBICS bank (host): its id, URL and the digests of its keys.
package de.businesslogics.ebics.client;

import de.businesslogics.ebics.schema.types.AuthenticationPubKeyInfo;
import de.businesslogics.ebics.schema.types.AuthenticationVersion;
import de.businesslogics.ebics.schema.types.EncryptionPubKeyInfo;
import de.businesslogics.ebics.schema.types.EncryptionVersion;

import java.net.URL;

public interface EbicsBank {

    String getHostID();

    URL getURL();

    byte[] getEncrDigest(EncryptionVersion version);

    byte[] getAuthDigest(AuthenticationVersion version);

    void setBankKeys(EncryptionPubKeyInfo encrKeyInfo, byte[] encrDigest, AuthenticationPubKeyInfo authKeyInfo,
                     byte[] authDigest) throws DifferingKeyDigestException;
}
