/*
 * Converts RC2 parameters (an effective key size in bits and an optional IV) between
 * RC2ParameterSpec and a DER form for the JCA AlgorithmParameters framework. The bit count is not
 * written as is: getEffectiveLength maps 40, 64 and 128 to encoded values, and getActualLength
 * maps them back. A round trip through engineGetEncoded and engineInit(byte[]) therefore keeps
 * only those three sizes. engineInit(byte[]) also accepts a bare OCTET STRING, which it takes as
 * the IV alone.
 */
package com.elronor.crossworks.provider;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.util.Util;

import java.io.IOException;
import java.math.BigInteger;

import javax.crypto.spec.RC2ParameterSpec;

/**
 * A parameters specification for the RC2 algorithm
 * operation.
 *
 * <p>
 * The parameters are encoded as a SEQUENCE of the effective key bits version
 * (INTEGER) and, when present, the IV (OCTET STRING). A bare OCTET STRING
 * is accepted as an IV only.
 * </p>
 */
public class RC2Parameters extends java.security.AlgorithmParametersSpi
{
  // encoded parameter versions for the supported effective key lengths
  private static int EFFECTIVE_KEY_40  = 160;
  /**
   * These constants are static but not final, so both mapping methods compare against whatever
   * values they hold at call time.
   */
  private static int EFFECTIVE_KEY_64  = 120;
  private static int EFFECTIVE_KEY_128 = 58;
  
  private byte[]              _iv;
  private int                 _effectiveKeyBits;
    
  protected byte[] engineGetEncoded()
    throws IOException
  {
    SEQUENCE sequence = new SEQUENCE();
    
    // The bit count is mapped before encoding, so 128 is written as INTEGER 58. Any size other
    // than 40, 64 or 128 is written as 0, after a message on standard error.
    sequence.addComponent(new INTEGER(getEffectiveLength(_effectiveKeyBits)));

    // With a null IV the SEQUENCE has one component, which the decoder detects through
    // countComponents.
    if (_iv != null) {
      sequence.addComponent(new OCTET_STRING(_iv));
    }
      
    return DerCoder.encode(sequence);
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
    // The one-argument constructor is used when no IV is set, so the returned spec reports a null
    // IV.
    RC2ParameterSpec paramSpec = (_iv == null) ? new RC2ParameterSpec(_effectiveKeyBits)
                                               : new RC2ParameterSpec(_effectiveKeyBits,_iv);
    
    // Only RC2ParameterSpec or one of its supertypes is accepted as the requested class.
    if (paramSpecClass.isAssignableFrom(paramSpec.getClass()))
      return paramSpec;
    else
      throw new java.security.spec.InvalidParameterSpecException("Can't convert to class " + paramSpecClass.getName());
  }

  protected void engineInit(java.security.spec.AlgorithmParameterSpec paramSpec)
    throws java.security.spec.InvalidParameterSpecException
  {
    if (paramSpec instanceof RC2ParameterSpec) {
      RC2ParameterSpec aParamSpec = (RC2ParameterSpec) paramSpec;
      // getIV returns null for a spec built without an IV, and that null carries through to
      // leaving the IV out of the encoding.
      _iv = aParamSpec.getIV();
      _effectiveKeyBits = aParamSpec.getEffectiveKeyBits();
    }
    else {
      throw new java.security.spec.InvalidParameterSpecException("Parameter must be RC2ParameterSpec.");
    }
  }

  protected void engineInit(byte[] params)
    throws IOException
  {
    try {                                                          
      ASN1Object rc2CBCParams = DerCoder.decode(params);
      
      // A bare OCTET STRING sets only _iv, leaving _effectiveKeyBits at its previous value, which
      // is zero on a new instance.
      if (rc2CBCParams.isA(ASN.OCTET_STRING)) {
        _iv = (byte[]) rc2CBCParams.getValue();
      }
      else {
        BigInteger effectiveKeyBits = (BigInteger) rc2CBCParams.getComponentAt(0).getValue();
        // The encoded value is turned back into a bit count; for example, 120 gives 64 and an
        // unrecognised value gives 0.
        _effectiveKeyBits = getActualLength(effectiveKeyBits.intValue());
        
        // The IV is optional, as engineGetEncoded leaves it out when none is set.
        _iv  = rc2CBCParams.countComponents() > 1 ? (byte[]) rc2CBCParams.getComponentAt(1).getValue() : null;
      }
    }
    catch (CodingException e) {
      throw new IOException("RC2Parameters Decoding error: " + e.toString());
    }
  }

  protected void engineInit(byte[] params, String format)
    throws IOException
  {     
    engineInit(params);
  }

  protected String engineToString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("\neffective key bits: " + _effectiveKeyBits);
    buf.append("\nIV: " + (_iv == null ? "none" : _iv.length + " bytes: " + Util.toString(_iv,0,8)));
    return buf.toString();
  }

  /**
   * Any value other than the three constants yields 0 after a message on standard error, so
   * callers get no exception.
   */
  protected int getActualLength(int effectiveLength) 
  {
    int keyLengthInBits = 0;
    
    if (effectiveLength == EFFECTIVE_KEY_40)
      keyLengthInBits = 40;
    else if (effectiveLength == EFFECTIVE_KEY_64)
      keyLengthInBits = 64;
    else if (effectiveLength == EFFECTIVE_KEY_128)
      keyLengthInBits = 128;
    else
      System.err.println("AlgorithmID.getEffectiveKeyBits() has an unknown effectiveKeyBits value: " + effectiveLength);
    
    return keyLengthInBits;
  }
  
  /**
   * Inverse of getActualLength for 40, 64 and 128. Any other bit count yields 0 with the same
   * standard error message.
   */
  protected int getEffectiveLength(int actualLength) 
  {
    int keyLengthInBits = 0;
    
    if (actualLength == 40)
      keyLengthInBits = EFFECTIVE_KEY_40;
    else if (actualLength == 64)
      keyLengthInBits = EFFECTIVE_KEY_64;
    else if (actualLength == 128)
      keyLengthInBits = EFFECTIVE_KEY_128;
    else
      System.err.println("AlgorithmID.getEffectiveKeyBits() has an unknown effectiveKeyBits value: " + actualLength);
    
    return keyLengthInBits;
  }
}
