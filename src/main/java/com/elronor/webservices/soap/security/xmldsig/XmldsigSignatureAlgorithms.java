/*
 * Typed string constants for the DSA-SHA1 and RSA-SHA1 XML-signature algorithm URIs. Each instance
 * registers itself by its URI in a shared table when it is constructed. Two maps link each
 * constant to the matching library AlgorithmIdentifier in both directions, so either form can be
 * converted to the other.
 */
package com.elronor.webservices.soap.security.xmldsig;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.util.StringConstant;

import java.util.HashMap;
import java.util.Hashtable;

public class XmldsigSignatureAlgorithms extends StringConstant
{
	private static Hashtable constants;
	public static final XmldsigSignatureAlgorithms DSA_SHA1;
	public static final XmldsigSignatureAlgorithms RSA_SHA1;
	private static HashMap mapping;
	private static HashMap mappingBack;

	private XmldsigSignatureAlgorithms(String type)
	{
		super(type);
		constants.put(type, this);
	}

	public AlgorithmIdentifier getAlgorithmIdentifier()
	{
		// Both constants are mapped in the static block, and the private constructor permits no
		// other instances, so this never returns null.
		return (AlgorithmIdentifier) mapping.get(this);
	}

	public static XmldsigSignatureAlgorithms getXmldsigSignatureAlgorithm(AlgorithmIdentifier ai)
	{
		return (XmldsigSignatureAlgorithms) mappingBack.get(ai);
	}

	/**
	 * An exact URI match in the table wins first. Otherwise the lower-cased input is searched for
	 * substrings, so any text that contains a pattern matches. For example, "RSA-SHA1" becomes
	 * "rsa-sha1" and yields RSA_SHA1, and "x-sha1withdsa" yields DSA_SHA1. The DSA patterns are
	 * tested first, so input that contains both a DSA and an RSA pattern yields DSA_SHA1.
	 * Unmatched input gives null, and a null type throws NullPointerException from Hashtable.get.
	 */
	public static XmldsigSignatureAlgorithms getEncryptionAlgorithm(String type)
	{
		XmldsigSignatureAlgorithms theType = (XmldsigSignatureAlgorithms) constants.get(type);
		if(theType == null)
			if(type.toLowerCase().indexOf("sha1withdsasignature") >= 0)
				theType = DSA_SHA1;
			else
			if(type.toLowerCase().indexOf("dsa_sha1") >= 0)
				theType = DSA_SHA1;
			else
			if(type.toLowerCase().indexOf("dsa sha1") >= 0)
				theType = DSA_SHA1;
			else
			if(type.toLowerCase().indexOf("dsawithsha1") >= 0)
				theType = DSA_SHA1;
			else
			if(type.toLowerCase().indexOf("sha1withdsa") >= 0)
				theType = DSA_SHA1;
			else
			if(type.toLowerCase().indexOf("dsa-sha1") >= 0)
				theType = DSA_SHA1;
			else
			if(type.toLowerCase().indexOf("sha1withrsasignature") >= 0)
				theType = RSA_SHA1;
			else
			if(type.toLowerCase().indexOf("rsa_sha1") >= 0)
				theType = RSA_SHA1;
			else
			if(type.toLowerCase().indexOf("rsa sha1") >= 0)
				theType = RSA_SHA1;
			else
			if(type.toLowerCase().indexOf("rsawithsha1") >= 0)
				theType = RSA_SHA1;
			else
			if(type.toLowerCase().indexOf("sha1withrsa") >= 0)
				theType = RSA_SHA1;
			else
			if(type.toLowerCase().indexOf("rsa-sha1") >= 0)
				theType = RSA_SHA1;
			else
				theType = null;
		return theType;
	}

	static
	{
		// The table is created before the two constants, because each constructor inserts itself
		// into it. The maps are filled only after both constants exist.
		constants = new Hashtable();
		DSA_SHA1 = new XmldsigSignatureAlgorithms("http://www.w3.org/2000/09/xmldsig#dsa-sha1");
		RSA_SHA1 = new XmldsigSignatureAlgorithms("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
		mapping = null;
		mappingBack = null;
		mapping = new HashMap();
		mapping.put(DSA_SHA1, AlgorithmIdentifier.dsaWithSHA1);
		mapping.put(RSA_SHA1, AlgorithmIdentifier.sha1WithRSAEncryption);
		mappingBack = new HashMap();
		mappingBack.put(AlgorithmIdentifier.dsaWithSHA1, DSA_SHA1);
		mappingBack.put(AlgorithmIdentifier.sha1WithRSAEncryption, RSA_SHA1);
	}
}
