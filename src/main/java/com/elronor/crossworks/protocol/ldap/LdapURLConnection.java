/*
 * Opens an ldap URL by fetching one directory entry over JNDI and caching the first attribute
 * value found as bytes. connect builds the JNDI environment from the URL's host, port, path and
 * query, reads the entry, and marks the connection done only once a value was found.
 * getInputStream calls connect first, so calling it alone is enough.
 */
package com.elronor.crossworks.protocol.ldap;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.provider.certmgmt.LDAPCertificateStore;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.lang.StringUtils;

/**
 * Reads the entry that an ldap URL names (base scope) and gives the first value of an attribute
 * that the URL names (of any attribute when it names none), as bytes: for a CRL distribution
 * point "...?certificateRevocationList;binary" that is the DER CRL.
 */
class LdapURLConnection extends URLConnection {

	private byte[] content;

	LdapURLConnection(URL url) {
		super(url);
	}

	public void connect() throws IOException {
		if (connected) {
			return;
		}
		String dn = StringUtil.removeUriEscapeSequences(url.getPath());
		// Example: the path "/cn=CA,o=X" becomes the entry name "cn=CA,o=X".
		dn = dn.startsWith("/") ? dn.substring(1) : dn;
		String query = url.getQuery();
		// Only the text before the first '?' of the query lists attributes, so
		// "certificateRevocationList;binary?base" yields "certificateRevocationList;binary"; with
		// no list, ids stays null and getAttributes returns every attribute of the entry.
		String attributes = StringUtils.isBlank(query) ? null : query.split("\\?")[0];
		String[] ids = StringUtils.isBlank(attributes) ? null
				: StringUtil.removeUriEscapeSequences(attributes).split(",");

		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, LDAPCertificateStore.CONTEXT_FACTORY);
		env.put(Context.PROVIDER_URL, "ldap://" + url.getHost() + ':'
				+ (url.getPort() == -1 ? url.getDefaultPort() : url.getPort()));
		if (ids != null) {
			// the values of the named attributes are read as they are stored
			env.put("java.naming.ldap.attributes.binary", StringUtils.join(ids, ' '));
		}
		// A timeout of zero, the URLConnection default, adds no setting and leaves the JNDI
		// default in force.
		if (getConnectTimeout() > 0) {
			env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(getConnectTimeout()));
		}
		if (getReadTimeout() > 0) {
			env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(getReadTimeout()));
		}
		try {
			DirContext context = new InitialDirContext(env);
			try {
				Attributes found = context.getAttributes(dn, ids);
				// Stops at the first attribute that has a value, so with several attributes the
				// order that getAll yields decides the result.
				for (NamingEnumeration<? extends Attribute> e = found.getAll(); e.hasMore() && content == null;) {
					Attribute attribute = e.next();
					if (attribute.size() > 0) {
						Object value = attribute.get();
						content = value instanceof byte[] ? (byte[]) value
								: String.valueOf(value).getBytes(StandardCharsets.UTF_8);
					}
				}
			} finally {
				context.close();
			}
		} catch (NamingException e) {
			throw new IOException("Unable to read " + url + ": " + e, e);
		}
		if (content == null) {
			// connected stays false here, so a later connect or getInputStream queries the
			// directory again.
			throw new FileNotFoundException("No attribute value at " + url);
		}
		connected = true;
	}

	public InputStream getInputStream() throws IOException {
		connect();
		return new ByteArrayInputStream(content);
	}
}
