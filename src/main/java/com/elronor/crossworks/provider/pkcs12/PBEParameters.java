package com.elronor.crossworks.provider.pkcs12;

import org.bouncycastle.jcajce.provider.symmetric.PBEPKCS12;

/**
 * The parameters of the PKCS #5 and PKCS #12 password based ciphers (salt and iteration count),
 * as BouncyCastle encodes them.
 */
public class PBEParameters extends PBEPKCS12.AlgParams {
}
