package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Type;

/**
 * The body of a PKIMessage (RFC 4210): one of the content types, identified by the tag of the
 * PKIBody CHOICE that the message carries with it.
 */
public interface PKIBody extends ASN1Type {
}
