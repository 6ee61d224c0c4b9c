/*
 * Holds password-based MAC parameters (a salt, a one-way function identifier, an iteration count
 * and a MAC identifier) for the JCA AlgorithmParameters framework. Either engineInit overload
 * fills the four fields, from a PBMParameterSpec or from a DER SEQUENCE read by position. The
 * getters rebuild the same four parts, as DER bytes in engineGetEncoded or as a new
 * PBMParameterSpec. The fields start null or zero, so an engineInit method has to run before
 * encoding, converting to a spec or printing.
 */
package com.elronor.crossworks.provider;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.util.Util;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Algorithm parameters encoded as:
 *
 * <pre>
 * PBMParameters ::= SEQUENCE {
 *     salt               OCTET STRING,
 *     owf                AlgorithmIdentifier,
 *     iterationCount     INTEGER,
 *     mac                AlgorithmIdentifier
 * }
 * </pre>
 *
 */

public class PBMParameters extends java.security.AlgorithmParametersSpi
{
  private byte[]              _salt;
  private AlgorithmIdentifier _owf;
  private int                 _iterationCount;
  private AlgorithmIdentifier _mac;

  /**
   * Components are added in the order salt, owf, iterationCount, mac, which is the order
   * engineInit(byte[]) reads them back by index. A CodingException is rethrown as IOException
   * carrying only its message.
   */
  protected byte[] engineGetEncoded()
    throws IOException
  {
    try {
      SEQUENCE sequence = new SEQUENCE();
      sequence.addComponent(new OCTET_STRING(_salt));
      sequence.addComponent(_owf.toASN1Object());
      sequence.addComponent(new INTEGER(_iterationCount));
      sequence.addComponent(_mac.toASN1Object());
      return DerCoder.encode(sequence);
    }
    catch (CodingException e) {
      throw new IOException(e.getMessage());
    }
  }

  protected byte[] engineGetEncoded(String format)
    throws IOException
  {
    // ignore the format as the ASN.1 encoding scheme is static
    return engineGetEncoded();
  }

  protected java.security.spec.AlgorithmParameterSpec engineGetParameterSpec(Class paramSpecClass)
    throws java.security.spec.InvalidParameterSpecException
  {
    // A new spec is built on each call from the current field values.
    PBMParameterSpec paramSpec = new PBMParameterSpec(_salt, _owf, _iterationCount, _mac);
    // This succeeds when the requested class is PBMParameterSpec or a wider type such as
    // AlgorithmParameterSpec.
    if (paramSpecClass.isAssignableFrom(paramSpec.getClass()))
      return paramSpec;
    else
      throw new java.security.spec.InvalidParameterSpecException("Can't convert to class " + paramSpecClass.getName());
  }

  protected void engineInit(java.security.spec.AlgorithmParameterSpec paramSpec)
    throws java.security.spec.InvalidParameterSpecException
  {
    if (paramSpec instanceof PBMParameterSpec) {
      PBMParameterSpec pbmParamSpec = (PBMParameterSpec) paramSpec;
      _salt = pbmParamSpec.getSalt();
      _owf = pbmParamSpec.getOwf();
      _iterationCount = pbmParamSpec.getIterationCount();
      _mac = pbmParamSpec.getMac();
    }
    else {
      // The message names both class loaders because a PBMParameterSpec loaded by a different
      // loader fails the instanceof test even when its class name matches.
      throw new java.security.spec.InvalidParameterSpecException("Parameter must be PBMParameterSpec loaded by '" + PBMParameterSpec.class.getClassLoader() + "', but is: '" + paramSpec.getClass() + "' loaded by '" + paramSpec.getClass().getClassLoader());
    }
  }

  protected void engineInit(byte[] params)
    throws IOException
  {
    try {
      ASN1 pbmParams = new ASN1(params);
      // Components are read by position 0 to 3 to mirror the encoder, with the OCTET STRING value
      // cast to byte[] and the INTEGER value cast to BigInteger.
      _salt = (byte[]) pbmParams.getComponentAt(0).getValue();
      _owf  = new AlgorithmIdentifier(pbmParams.getComponentAt(1));
      BigInteger iterations = (BigInteger) pbmParams.getComponentAt(2).getValue();
      // intValue keeps only the low 32 bits, so an encoded count of 2^32 + 5 becomes 5.
      _iterationCount = iterations.intValue();
      _mac  = new AlgorithmIdentifier(pbmParams.getComponentAt(3));
    }
    catch (CodingException e) {
      throw new IOException("PBMParameters Decoding error: " + e.toString());
    }
  }

  protected void engineInit(byte[] params, String format)
    throws IOException
  {
    // The format argument is ignored, matching engineGetEncoded(String).
    engineInit(params);
  }

  protected String engineToString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("\nsalt: " + _salt.length + " bytes: " + Util.toString(_salt,0,8));
    buf.append("\nowf: " + _owf.toString());
    buf.append("\niterationCount: " + _iterationCount);
    buf.append("\nmac: " + _mac.toString());
    return buf.toString();
  }
}
