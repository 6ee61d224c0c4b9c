package com.elronor.crossworks.provider.pkcs12;

import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;

/**
 * The "pkcs12" key store of the Crossworks provider: PKCS #12 files read and written by
 * BouncyCastle's key store.
 */
public class P12KeyStore extends PKCS12KeyStoreSpi.BCPKCS12KeyStore {
}
