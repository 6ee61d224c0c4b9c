package com.elronor.crossworks.pkcs.pkcs12;

import com.elronor.crossworks.asn1.ASN1Type;

/**
 *  The SafeBagContent interface marks PKCS#12 SafeBag content
 *  classes.
 *
 *  @see com.elronor.crossworks.pkcs.pkcs12.PKCS12
 *  @see com.elronor.crossworks.pkcs.pkcs12.AuthenticatedSafe
 *  @see com.elronor.crossworks.pkcs.pkcs12.MacData
 *  @see com.elronor.crossworks.pkcs.pkcs12.SafeBag
 *  @see com.elronor.crossworks.pkcs.pkcs12.SafeContents
 *  @see com.elronor.crossworks.pkcs.pkcs12.CertBag
 *  @see com.elronor.crossworks.pkcs.pkcs12.KeyBag
 *  @see com.elronor.crossworks.pkcs.pkcs8.EncryptedPrivateKeyInfo
 *
 */
public interface SafeBagContent extends ASN1Type {
}
