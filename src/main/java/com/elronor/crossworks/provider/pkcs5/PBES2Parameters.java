/*
 * Implements the JCA AlgorithmParameters engine for PBES2, holding a key derivation function and
 * an encryption scheme, each an AlgorithmIdentifier. The encoded form is a DER SEQUENCE of those
 * two identifiers in that order: engineInit(byte[]) reads components 0 and 1, and engineGetEncoded
 * writes them back in the same order. PBES2ParameterSpec is the only spec type accepted and
 * produced, and format arguments are ignored.
 */
package com.elronor.crossworks.provider.pkcs5;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class PBES2Parameters extends AlgorithmParametersSpi
{
  // Real PBES2 parameters
  AlgorithmIdentifier keyDerivationFunc;
  AlgorithmIdentifier encryptionScheme;

  public PBES2Parameters()
  {
  }

  protected byte[] engineGetEncoded() throws IOException
  {
    try
    {
      SEQUENCE seq = new SEQUENCE();

      seq.addComponent(keyDerivationFunc);
      seq.addComponent(encryptionScheme);

      return DerCoder.encode(seq);
    }
    catch (CodingException exc)
    {
      // The SPI method declares only IOException, so the coding failure is wrapped, with the
      // original kept as its cause.
      throw (IOException) new IOException(
          "Unable to encode PBES2 paremeters").initCause(exc);
    }
  }

  protected byte[] engineGetEncoded(String format) throws IOException
  {
    // The format name is never checked, so every format returns the same DER bytes.
    return engineGetEncoded();
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpecClass)
      throws InvalidParameterSpecException
  {
    // isAssignableFrom lets a caller ask for PBES2ParameterSpec or any of its supertypes, such as
    // AlgorithmParameterSpec, and still receive a PBES2ParameterSpec.
    if (paramSpecClass.isAssignableFrom(PBES2ParameterSpec.class))
    {
      return new PBES2ParameterSpec(keyDerivationFunc, encryptionScheme);
    }
    else
    {
      throw new InvalidParameterSpecException(
        "Can't convert to class " + paramSpecClass.getName());
    }
  }

  protected void engineInit(AlgorithmParameterSpec paramSpec)
      throws InvalidParameterSpecException
  {
    if (paramSpec instanceof PBES2ParameterSpec)
    {
      PBES2ParameterSpec aParamSpec = (PBES2ParameterSpec) paramSpec;

      keyDerivationFunc = aParamSpec.getKeyDerivationFunc();
      encryptionScheme = aParamSpec.getEncryptionScheme();
    }
    else
    {
      throw new InvalidParameterSpecException(
        "Parameter must be PBES2ParameterSpec, not " + paramSpec.getClass().getName());
    }
  }

  protected void engineInit(byte[] params) throws IOException
  {
    try
    {
      // Only the first two components of the decoded structure are read, and any further
      // components are ignored.
      ASN1Object algParams = DerCoder.decode(params);

      keyDerivationFunc = new AlgorithmIdentifier(algParams.getComponentAt(0));
      encryptionScheme = new AlgorithmIdentifier(algParams.getComponentAt(1));
    }
    catch (CodingException exc)
    {
      throw (IOException) new IOException("PBES2Parameters Decoding error")
        .initCause(exc);
    }
  }

  protected void engineInit(byte[] params, String format) throws IOException
  {
    engineInit(params);
  }

  protected String engineToString()
  {
    StringBuilder buf = new StringBuilder();

    buf.append("\nkey deriviation func: ").append(keyDerivationFunc);
    buf.append("\nencryption scheme: ").append(encryptionScheme);

    return buf.toString();
  }
}
