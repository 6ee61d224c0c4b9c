// EBICS replacement (no registry serves the original client library): an EBICS bank with the digests of its encryption and authentication keys; new keys are
// accepted only when they match digests known beforehand.
package de.businesslogics.ebics.client;

import de.businesslogics.ebics.schema.types.AuthenticationPubKeyInfo;
import de.businesslogics.ebics.schema.types.AuthenticationVersion;
import de.businesslogics.ebics.schema.types.EncryptionPubKeyInfo;
import de.businesslogics.ebics.schema.types.EncryptionVersion;

import java.net.URL;

public class EbicsBankImpl implements EbicsBank {

    private final String hostId;
    private final URL url;
    private EncryptionVersion encrVersion;
    private byte[] encrDigest;
    private AuthenticationVersion authVersion;
    private byte[] authDigest;

    public EbicsBankImpl(String hostId, URL url, EncryptionVersion encrVersion, byte[] encrDigest,
                         AuthenticationVersion authVersion, byte[] authDigest) {
        this.hostId = hostId;
        this.url = url;
        this.encrVersion = encrVersion;
        this.encrDigest = encrDigest;
        this.authVersion = authVersion;
        this.authDigest = authDigest;
    }

    public String getHostID() { return hostId; }
    public URL getURL() { return url; }

    public byte[] getEncrDigest(EncryptionVersion version) {
        return version != null && version.equals(encrVersion) ? encrDigest : null;
    }

    public byte[] getAuthDigest(AuthenticationVersion version) {
        return version != null && version.equals(authVersion) ? authDigest : null;
    }

    public void setBankKeys(EncryptionPubKeyInfo encrKeyInfo, byte[] encrDigest, AuthenticationPubKeyInfo authKeyInfo,
                            byte[] authDigest) throws DifferingKeyDigestException {
        if (encrVersion != null && this.encrDigest != null) {
            DifferingKeyDigestException.compareDigests(encrKeyInfo.getEncryptionVersion().getValue(), encrDigest,
                encrVersion.getValue(), this.encrDigest);
        }
        if (authVersion != null && this.authDigest != null) {
            DifferingKeyDigestException.compareDigests(authKeyInfo.getAuthenticationVersion().getValue(), authDigest,
                authVersion.getValue(), this.authDigest);
        }
        this.encrVersion = encrKeyInfo.getEncryptionVersion();
        this.encrDigest = encrDigest;
        this.authVersion = authKeyInfo.getAuthenticationVersion();
        this.authDigest = authDigest;
    }
}
