// Replacement for the certificate path provider library: the result of building a certificate
// path, the path and the trust anchor it ends in.
package com.dalrolia.xpp.provider;

import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.TrustAnchor;

public class XPPCertPathBuilderResult implements CertPathBuilderResult {
    private final CertPath certPath;
    private final TrustAnchor trustAnchor;

    public XPPCertPathBuilderResult(CertPath certPath, TrustAnchor trustAnchor) {
        this.certPath = certPath;
        this.trustAnchor = trustAnchor;
    }

    public CertPath getCertPath() {
        return certPath;
    }

    public TrustAnchor getTrustAnchor() {
        return trustAnchor;
    }

    @Override
    public Object clone() {
        return new XPPCertPathBuilderResult(certPath, trustAnchor);
    }
}
