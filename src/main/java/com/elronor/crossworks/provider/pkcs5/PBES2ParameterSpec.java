/*
 * Carries the two PBES2 AlgorithmIdentifiers, the key derivation function and the encryption
 * scheme, into and out of PBES2Parameters through its engineInit and engineGetParameterSpec.
 */
package com.elronor.crossworks.provider.pkcs5;

import com.elronor.crossworks.AlgorithmIdentifier;

import java.security.spec.AlgorithmParameterSpec;

public class PBES2ParameterSpec implements AlgorithmParameterSpec
{

  private AlgorithmIdentifier keyDerivationFunc;
  private AlgorithmIdentifier encryptionScheme;

  /**
   * Both values are stored exactly as given, with no checks, and cannot be changed afterwards.
   */
  public PBES2ParameterSpec(AlgorithmIdentifier keyDerivationFunc,
                            AlgorithmIdentifier encryptionScheme)
  {
    this.keyDerivationFunc = keyDerivationFunc;
    this.encryptionScheme = encryptionScheme;
  }

  public AlgorithmIdentifier getKeyDerivationFunc()
  {
    return keyDerivationFunc;
  }

  public AlgorithmIdentifier getEncryptionScheme()
  {
    return encryptionScheme;
  }
}
