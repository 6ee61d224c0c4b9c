/*
 * Builds and compares SOAP element names. The create factories pick a name class from the
 * namespace URI. Static helpers split a qualified tag such as "soap:Body" into prefix and local
 * name at its first colon. Equality looks only at namespace URI and local name.
 */
package com.elronor.webservices.soap.name;

import com.elronor.webservices.soap.versions.ver1_1.SOAP1_1Name;
import com.elronor.webservices.soap.versions.ver1_2.SOAP1_2Name;
import com.elronor.xml.util.Namespace;

import javax.xml.soap.Name;

import org.apache.log4j.Logger;

public class SOAPName extends SOAPNodeName implements Name {

	private static final Logger logger = Logger
			.getLogger("com.elronor.webservices.soap.name.SOAPName");

	public SOAPName(String name) {
		this(name, (String) null, (String) null);
	}

	public SOAPName(String name, String uri) {
		super(name, uri);
	}

	public SOAPName(String name, String prefix, String uri) {
		super(name, prefix, uri);
	}

	public SOAPName(String name, Namespace ns) {
		super(name, ns);
	}

	/**
	 * Null prefix and URI become empty strings. The SOAP 1.1 envelope namespace yields a
	 * SOAP1_1Name, and either of the two SOAP 1.2 envelope namespaces tested yields a SOAP1_2Name.
	 * Any other URI gives a plain SOAPName, and an empty URI gives a SOAPName that keeps neither
	 * prefix nor URI.
	 */
	public static SOAPName create(String name, String prefix, String uri)
			throws SOAPNameException {
		if (name == null)
			throw new IllegalArgumentException("name is null");
		if (prefix == null)
			prefix = "";
		if (uri == null)
			uri = "";
		if (!uri.equals("")) {
			if (uri.equals("http://schemas.xmlsoap.org/soap/envelope/"))
				return new SOAP1_1Name(name, prefix);
			if (uri.equals("http://www.w3.org/2003/05/soap-envelope")
					|| uri.equals("http://www.w3.org/2002/06/soap-envelope"))
				return new SOAP1_2Name(name, prefix);
			else
				return new SOAPName(name, prefix, uri);
		} else
			return new SOAPName(name);
	}

	public static SOAPName create(String name) {
		return new SOAPName(name);
	}

	public static SOAPName create(String name, String uri) {
		return new SOAPName(name, uri);
	}

	/**
	 * A null namespace falls back to create(name), so the result has no URI.
	 */
	public static SOAPName create(String name, Namespace ns) {
		if (ns != null)
			return new SOAPName(name, ns);
		else
			return create(name);
	}

	public static boolean isQualifiedName(String nodeName) {
		return nodeName.indexOf(':') >= 0;
	}

	/**
	 * Splits at the first colon only, so "a:b:c" gives local name "b:c". A null tag throws
	 * NullPointerException from indexOf.
	 */
	public static String getLocalNameFromTagName(String nodeName) {
		if (isQualifiedName(nodeName))
			return nodeName.substring(getPrefixSeparatorIndex(nodeName) + 1);
		else
			return nodeName;
	}

	public static int getPrefixSeparatorIndex(String qName) {
		return qName.indexOf(':');
	}

	/**
	 * Returns an empty string, not null, for an unprefixed tag such as "Body"; "soap:Body" gives
	 * "soap".
	 */
	public static String getPrefixFromTagName(String nodeName) {
		if (isQualifiedName(nodeName))
			return nodeName.substring(0, getPrefixSeparatorIndex(nodeName));
		else
			return "";
	}

	/**
	 * The prefix is ignored, so "s:Body" and "env:Body" in the same URI are equal. Any
	 * javax.xml.soap.Name can match, not only a SOAPName.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Name))
			return false;
		Name other = (Name) obj;
		if (!namespace.getURI().equals(other.getURI()))
			return false;
		else
			return name.equals(other.getLocalName());
	}
}
