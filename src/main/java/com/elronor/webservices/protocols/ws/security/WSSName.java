/*
 * Namespace constants and factories for SOAPName objects naming elements in the wsse, wsu, XML
 * Signature and XML Encryption namespaces.
 */
package com.elronor.webservices.protocols.ws.security;

import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.xml.util.Namespace;

/**
 * Names of WS-Security elements and attributes, with the namespaces they live in. The
 * _NO_PREFIX namespaces carry the URI with an empty prefix.
 */
public class WSSName extends SOAPName {

	public static final Namespace WSSE_NAMESPACE =
		Namespace.get(WSSConstants.WSSE_NAMESPACE_PREFIX, WSSConstants.WSSE_NAMESPACE_URI);
	/**
	 * Same URI with an empty prefix, for names written under a default namespace instead of a
	 * prefix.
	 */
	public static final Namespace WSSE_NAMESPACE_NO_PREFIX =
		Namespace.get("", WSSConstants.WSSE_NAMESPACE_URI);
	public static final Namespace WSU_NAMESPACE =
		Namespace.get(WSSConstants.WSU_NAMESPACE_PREFIX, WSSConstants.WSU_NAMESPACE_URI);
	/**
	 * Taken from WSSConstants, so both classes share one Namespace object.
	 */
	public static final Namespace XMLDSIG_NAMESPACE = WSSConstants.XMLDSIG_NAMESPACE;
	public static final Namespace XMLDSIG_NAMESPACE_NO_PREFIX =
		Namespace.get("", WSSConstants.XMLDSIG_NAMESPACE_URI);
	public static final Namespace XMLENC_NAMESPACE = WSSConstants.XMLENC_NAMESPACE;
	public static final Namespace XMLENC_NAMESPACE_NO_PREFIX =
		Namespace.get("", WSSConstants.XMLENC_NAMESPACE_URI);

	public WSSName(String name) {
		super(name);
	}

	public WSSName(String name, Namespace ns) {
		super(name, ns);
	}

	public static SOAPName create(String name) {
		return new WSSName(name);
	}

	public static SOAPName create(String name, Namespace ns) {
		// A null namespace falls back to the one-argument constructor instead of passing null on
		// to SOAPName.
		return ns == null ? new WSSName(name) : new WSSName(name, ns);
	}
}
