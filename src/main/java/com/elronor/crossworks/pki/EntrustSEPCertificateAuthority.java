package com.elronor.crossworks.pki;

import com.elronor.crossworks.pkix.AuthorizationCode;
import com.elronor.crossworks.pkix.EntrustAuthorizationCode;

/**
 * CA for Entrust SEP protocols with dual certificates.
 */
public class EntrustSEPCertificateAuthority extends CMPCertificateAuthority
{
    /**
     * Errors to look out for: cast to EntrustAuthorizationCode.
     */
    @Override
    protected AuthorizationCode createAuthorizationCode (String authorizationCode)
    {
        // The code string is wrapped as an EntrustAuthorizationCode, as in the Entrust CMP
        // authority.
        return new EntrustAuthorizationCode(authorizationCode);
    }

    /*
     * Return the protocol corresponding to this CA.
     */
    @Override
    protected CertificateMgmtProtocol getDefaultProtocol ()
    {
        SEPProtocol protocol = new SEPProtocol();
        // Version 0 goes with SEP. The registration message expects exactly two responses,
        // carrying request IDs 0 and 1.
        protocol.setCMPVersion(0);
        protocol.setRegistrationMessage(new DualCertificateSEPRegisterMessage(protocol));
        protocol.setUpdateMessage(new SEPUpdateMessage(protocol));
        return protocol;
    }
}
