/*
 * NodeName subtype whose constructors pass their arguments straight to NodeName; the name-only
 * form supplies an empty string as the URI.
 */
package com.elronor.webservices.soap.name;

import com.elronor.xml.util.Namespace;
import com.elronor.xml.util.NodeName;

public class SOAPNodeName extends NodeName {	
	
	public SOAPNodeName(String name) {
		super(name, "");
	}

	public SOAPNodeName(String name, String uri) {
		super(name, uri);
	}

	public SOAPNodeName(String name, Namespace ns) {
		super(name, ns);
	}

	public SOAPNodeName(String name, String prefix, String uri) {
		super(name, prefix, uri);
	}
}
