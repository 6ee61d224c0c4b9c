package com.elronor.crossworks.pki;

import com.elronor.crossworks.pkix.AuthorizationCode;
import com.elronor.crossworks.pkix.EntrustAuthorizationCode;

/**
 * CA for Entrust CMP v1 protocol with dual certificates.
 */
public class EntrustCMPCertificateAuthority extends CMPCertificateAuthority
{
    /**
     * Errors to look out for: cast to EntrustAuthorizationCode.
     */
    @Override
    protected AuthorizationCode createAuthorizationCode (String authorizationCode)
    {
        // The code string is wrapped as an EntrustAuthorizationCode, the type that callers may
        // cast to.
        return new EntrustAuthorizationCode(authorizationCode);
    }

    /*
     * Return the protocol corresponding to this CA.
     */
    @Override
    protected CertificateMgmtProtocol getDefaultProtocol ()
    {
        CMPProtocol protocol = new CMPProtocol ();
        // CMP version 1 goes with the dual-certificate CMP registration message; the Entrust SEP
        // authority uses version 0 with SEPProtocol instead.
        protocol.setCMPVersion(1);
        protocol.setRegistrationMessage(new DualCertificateCMPRegisterMessage(protocol));
        protocol.setUpdateMessage(new CMPUpdateMessage(protocol));
        return protocol;
    }
}
