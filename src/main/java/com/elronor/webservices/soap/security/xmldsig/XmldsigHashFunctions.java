/*
 * Typed string constants for XML-signature digest URIs, with SHA1 as the only instance. Each
 * constant registers itself by its URI in a shared table when it is constructed. Two maps link
 * each constant to the library's AlgorithmIdentifier in both directions.
 */
package com.elronor.webservices.soap.security.xmldsig;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.util.StringConstant;

import java.util.HashMap;
import java.util.Hashtable;

public class XmldsigHashFunctions extends StringConstant
{
	private static Hashtable constants;
	public static final XmldsigHashFunctions SHA1;
	private static HashMap mapping;
	private static HashMap mappingBack;

	private XmldsigHashFunctions(String type)
	{
		super(type);
		constants.put(type, this);
	}

	public AlgorithmIdentifier getAlgorithmIdentifier()
	{
		return (AlgorithmIdentifier) mapping.get(this);
	}

	public static XmldsigHashFunctions getXmldsigHashFunction(AlgorithmIdentifier ai)
	{
		return (XmldsigHashFunctions) mappingBack.get(ai);
	}

	/**
	 * Looks up the exact URI first, then accepts four aliases case-insensitively. For example,
	 * "SHA 1" lower-cases to "sha 1" and yields SHA1, while "sha-1" yields null. A null type makes
	 * Hashtable.get throw NullPointerException.
	 */
	public static XmldsigHashFunctions getHashFunction(String type)
	{
		XmldsigHashFunctions theType = (XmldsigHashFunctions) constants.get(type);
		if(theType == null)
			if(type.toLowerCase().equals("sha1"))
				theType = SHA1;
			else
			if(type.toLowerCase().equals("xmldsig sha1"))
				theType = SHA1;
			else
			if(type.toLowerCase().equals("sha 1"))
				theType = SHA1;
			else
			if(type.toLowerCase().equals("xmldsig sha 1"))
				theType = SHA1;
			else
				theType = null;
		return theType;
	}

	static
	{
		// constants must exist before SHA1 is built, because the constructor puts the new instance
		// into it.
		constants = new Hashtable();
		SHA1 = new XmldsigHashFunctions("http://www.w3.org/2000/09/xmldsig#sha1");
		mapping = null;
		mappingBack = null;
		mapping = new HashMap();
		mapping.put(SHA1, AlgorithmIdentifier.sha1);
		mappingBack = new HashMap();
		mappingBack.put(AlgorithmIdentifier.sha1, SHA1);
	}
}
