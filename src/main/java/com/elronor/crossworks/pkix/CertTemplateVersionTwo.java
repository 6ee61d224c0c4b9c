/*
 * Implicit tagging: the tag replaces the inner type, so each reader casts the wrapper to
 * ContextSpecific and asks it to reinterpret its content as the expected type.
 */
package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.x509.extensions.X509Extensions;

import java.math.BigInteger;

/**
 * CertTemplate coding for pkix version two, using implicit tags.
 *  
 */
public class CertTemplateVersionTwo extends CertTemplateVersion {
    public CertTemplateVersionTwo(CertTemplate owner) {
        super(owner);
    }

    boolean isImplicit() {
        return true;
    }

    X509Extensions decodeX509Extensions(ASN1Object asnObj)
        throws CodingException {
        ContextSpecific conSpec = (ContextSpecific)asnObj;
        // The content is read as a SEQUENCE because the extensions are a sequence whose own tag
        // was replaced.
        return new X509Extensions(conSpec.getValueAsSequence());
    }

    int decodeINTEGER(ASN1Object asnObj) throws CodingException {
        ContextSpecific conSpec = (ContextSpecific)asnObj;
        INTEGER asnInt = (INTEGER)conSpec.getValueAs(ASN.INTEGER);
        // As in version one, intValue keeps only the low 32 bits of an oversized number.
        return ((BigInteger)asnInt.getValue()).intValue();
    }

    int pvno() {
        return 1;
    }
}
