package com.elronor.crossworks.protocol.ldap;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler of "ldap" URLs (RFC 4516, ldap://host:port/dn?attributes), which the JDK finds
 * through the package that Crossworks adds to java.protocol.handler.pkgs. CRL distribution points
 * and CRL update schedules name LDAP entries so.
 */
public class Handler extends URLStreamHandler {

	protected int getDefaultPort() {
		return 389;
	}

	protected URLConnection openConnection(URL url) throws IOException {
		return new LdapURLConnection(url);
	}
}
