/*
 * Explicit tagging: the tagged wrapper holds the complete inner object, so its value can be cast
 * directly to an INTEGER or to the extensions structure.
 */
package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.x509.extensions.X509Extensions;

import java.math.BigInteger;

/**
 * CertTemplate coding for pkix version one, using explicit tags.
 *  
 */
public class CertTemplateVersionOne extends CertTemplateVersion {
    public CertTemplateVersionOne(CertTemplate owner) {
        super(owner);
    }

    boolean isImplicit() {
        return false;
    }

    X509Extensions decodeX509Extensions(ASN1Object asnObj)
        throws CodingException {
        return new X509Extensions((ASN1Object)asnObj.getValue());
    }

    /**
     * Takes intValue of the BigInteger, so only the low 32 bits survive if the encoded number is
     * larger.
     */
    int decodeINTEGER(ASN1Object asnObj) throws CodingException {
        INTEGER asnVersion = (INTEGER)asnObj.getValue();
        return ((BigInteger)asnVersion.getValue()).intValue();
    }

    int pvno() {
        return 0;
    }
}
