// Stand-in for the access manager's client library (no access-manager server is reachable here):
// what the component supplies and receives when it registers with the access manager.
package com.dalrolia.passport.am.api.v2.service.external;

import com.dalrolia.passport.security.csr.CSRStatus;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public interface RegistrationCallbackHandler {
    HashMap<String, String> getComponentUIUrls();

    String getComponentCSDPath();

    byte[] getSharedSecret();

    Long getCertificateRequestID();

    String getCertificateDN();

    X509Certificate getCertificate();

    KeyPair getKeyPair();

    Map<String, ?> getConfiguration();

    void setCertificateRequestID(long csrID);

    void setCertificate(X509Certificate[] chain);

    void setKeyPair(KeyPair keyPair);

    void setMutualAuthenticatedPort(int port);

    void setLoginModule(String loginModule);

    void setCertificateRequestStatus(CSRStatus.DeliveryStep status);

    void setInstalledCSDVersion(String csdVersion);
}
