package com.elronor.crossworks.provider;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.interfaces.DSAParams;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class implements the java.security.interfaces.DSAParams interface
 */
public class DSAParameters extends AlgorithmParametersSpi implements DSAParams {
	/**
	 * The fields stay null until they are set through the setters, engineInit or decode. The
	 * getters satisfy DSAParams, so this object can stand where DSAParams is expected.
	 */
	private BigInteger g;
	private BigInteger p;
	private BigInteger q;

/**
 * Returns the base g of the DSA parameters.
 * 
 * @return a BigInteger containing the base g
 */
public BigInteger getG () {
    return(g);
	}

public void setG (BigInteger value) { g = value; }

/**
 * Returns the prime p of the DSA parameters.
 * 
 * @return a BigInteger containing the prime p
 */
public BigInteger getP () {
    return(p);
	}

public void setP (BigInteger value) { p = value; }

/**
 * Returns the subprime q of the DSA parameters.
 * 
 * @return a BigInteger containing the subprime q
 */
public BigInteger getQ () {
    return(q);
	}

public void setQ (BigInteger value) { q = value; }

public ASN1Object toASN1Object() {
  SEQUENCE seq = new SEQUENCE();
  // The order p, q, g follows the Dss-Parms SEQUENCE. decode() reads the components back by that
  // same index.
  seq.addComponent(new INTEGER(getP()));
  seq.addComponent(new INTEGER(getQ()));
  seq.addComponent(new INTEGER(getG()));
  return seq;
  }

/**
 * Works on an already decoded ASN.1 object; engineInit(byte[]) feeds it the result of
 * DerCoder.decode.
 */
public void decode (ASN1Object asnObj)
  throws CodingException {
  if (!asnObj.isA(ASN.SEQUENCE))
    throw new CodingException();
  // Fewer than three components is an error, while components after the third are ignored.
  if (asnObj.countComponents() < 3)
    throw new CodingException();
  // Each component's value is cast to BigInteger, and a non-INTEGER component that fails the cast
  // raises CodingException.
  try {
  setP((BigInteger)asnObj.getComponentAt(0).getValue());
  setQ((BigInteger)asnObj.getComponentAt(1).getValue());
  setG((BigInteger)asnObj.getComponentAt(2).getValue());
  } catch (ClassCastException e) {
    throw new CodingException();
  }
  }

	/**
	 * Returns the parameters in their primary encoding format. The
	 * primary encoding format for parameters is ASN.1, if an ASN.1
	 * specification for this type of parameters exists.
	 *
	 * @return the parameters encoded using their primary encoding format
	 */
protected byte[] engineGetEncoded() throws IOException {
    return DerCoder.encode(toASN1Object());
    }

/**
 * Returns the parameters encoded in the specified scheme.
 * If format is null, the primary encoding format for parameters
 * is used.
 *
 * @param format the name of the encoding format.
 * @return the parameters encoded using the specified encoding scheme
 */
protected byte[] engineGetEncoded (String format) throws IOException {
	// The format name is ignored; every format gives the DER encoding.
	return(engineGetEncoded());
	}

/**
 * Returns a (transparent) specification of this parameters
 * object.
 * See {@link java.security.spec java.security.spec}.
 *
 * @param paramSpecClass The client class of the parameters class
 * that will be returned. You can pass <code>paramSpec.class</code> to
 * request that the parameters be returned in their 
 * transparent representation if possible.
 *
 * @return A transparent specification of the parameters encapsulated in
 * this object
 */
@SuppressWarnings({"unchecked", "rawtypes"})
protected AlgorithmParameterSpec engineGetParameterSpec (Class paramSpecClass)
				throws InvalidParameterSpecException {
	DSAParameterSpec paramSpec = new DSAParameterSpec(getP(), getQ(), getG());

	// Passes for DSAParameterSpec or one of its supertypes, such as AlgorithmParameterSpec.
	if (!paramSpecClass.isAssignableFrom(paramSpec.getClass()))
		throw new InvalidParameterSpecException("Can't convert to class " +
		                                        paramSpecClass.getName());
	return(paramSpec);
	}

/**
 * Initializes this parameters object using the parameters
 * specified in <code>paramSpec</code>.
 *
 * @param paramSpec the parameter specification
 */
protected void engineInit (AlgorithmParameterSpec paramSpec)
		throws InvalidParameterSpecException {
	if (paramSpec instanceof DSAParameterSpec){
		DSAParameterSpec dsaSpec = (DSAParameterSpec) paramSpec;

		// The values are copied in as given; nothing here checks that p and q are prime or that g
		// fits them.
		setG(dsaSpec.getG());
		setP(dsaSpec.getP());
		setQ(dsaSpec.getQ());
		return;
		}
	throw new InvalidParameterSpecException("Parameter must be DSAParameterSpec.");
	}

/**
 * Imports the specified parameters and decodes them
 * according to the primary decoding format for parameters.
 * The primary decoding format for parameters is ASN.1, if an ASN.1
 * specification for this type of parameters exists.
 *
 * @param params the encoded parameters
 */
protected void engineInit (byte[] params) throws IOException {
	// The SPI allows only IOException here, so CodingException is wrapped with its text.
	try { decode(DerCoder.decode(params)); }
	catch (CodingException e) { throw new IOException("DSAParameters Decoding error: "+e.toString()); }
	}

/**
 * Imports the parameters from <code>params</code> and decodes them
 * according to the specified decoding format.
 * If <code>format</code> is null, the
 * primary decoding format for parameters is used. The primary decoding
 * format is ASN.1, if an ASN.1 specification for these parameters
 * exists.
 *
 * @param params the encoded parameters
 * @param format the name of the decoding format
 */
protected void engineInit (byte[] params, String format) throws IOException {
	// The format name is ignored and DER decoding is always used.
	engineInit(params);
	}

protected String engineToString() {
  StringBuffer buf = new StringBuffer();
  buf.append("\n");
  // Printed in radix 16, so 255 shows as "ff". The print order G, P, Q differs from the encoding
  // order.
  buf.append("G: ").append(getG().toString(0x10)).append("\n");
  buf.append("P: ").append(getP().toString(0x10)).append("\n");
  buf.append("Q: ").append(getQ().toString(0x10)).append("\n");
  return(buf.toString());
	}
}
