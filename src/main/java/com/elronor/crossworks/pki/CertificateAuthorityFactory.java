/*
 * Turns an authority name, compared ignoring case, into a new CertificateAuthority instance; the
 * two-argument overload also initializes it with personal certificate parameters before returning
 * it.
 */
package com.elronor.crossworks.pki;

import com.elronor.crossworks.certmgmt.PersonalCertificateParameters;

/**
 * <P>Class <code>CertificateAuthorityFactory</code> is the runtime factory to return
 * an instance of a given CertificateAuthority with the given personal
 * certificate parameters.</P>
 */
public class CertificateAuthorityFactory {
    /**
     * Returns a fresh object on each call; a null name throws NullPointerException from
     * equalsIgnoreCase.
     */
    public static CertificateAuthority getInstance(String ca) {
        if(ca.equalsIgnoreCase("Entrust/CMP")) {
            return new EntrustCMPCertificateAuthority();
        }

        if(ca.equalsIgnoreCase("Entrust/SEP")) {
            return new EntrustSEPCertificateAuthority();
        }

        if ( ca.equalsIgnoreCase( "SelfIssued" )) {
            return new SingleSelfCertificateAuthority();
        } 

        if ( ca.equalsIgnoreCase( "Keon/CMP" )) {
            return new KeonCertificateAuthority();
        } 

        throw new IllegalArgumentException( "Unknown certification authority: " + ca );
    }

    public static CertificateAuthority getInstance(String ca, PersonalCertificateParameters params) throws
            CertificateAuthorityException {
        CertificateAuthority certAuth = getInstance(ca);
        // A failure in initialize propagates as CertificateAuthorityException, and no
        // half-initialized instance is returned.
        certAuth.initialize(params);
        return certAuth;
    }

}
