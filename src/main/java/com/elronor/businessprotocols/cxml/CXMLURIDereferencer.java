package com.elronor.businessprotocols.cxml;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;

import org.apache.log4j.Logger;

/**
 * CXMLURIDereferencer is an implementation of the URIDereferencer interface that resolves
 * signature references to cXML attachments.
 *
 * Attachment streams can be registered with their URI; references to a registered URI are
 * dereferenced directly from that stream, all other references are passed on to the default
 * dereferencer.
 */
public class CXMLURIDereferencer implements URIDereferencer {

	/** log4j Logger instance. */
	private static final Logger LOG =
		Logger.getLogger("com.elronor.businessprotocols.cxml.CXMLURIDereferencer");

	/** The default URI dereferencer. */
	private URIDereferencer defaultURIDereferencer;

	/** The map of attachments (uri -> attachement). */
	private HashMap<String, InputStream> attachments = new HashMap<String, InputStream>();

	/** The map of attachment types (uri -> attachementType). */
	private HashMap<String, String> attachmentTypes = new  HashMap<String, String>();



	/**
	 * Adds an attachment to dereference the signature.
	 *
	 * @param uri the uri for the dereferencer
	 * @param attachment the attachment that needs to be dereferenced later
	 * @param mimeType the actual mime type of the attachment
	 */
	public void addAttachment(String uri, InputStream attachment, String mimeType) {
		// Registering a URI again replaces both its stream and its type, so the two maps always
		// share the same keys.
		LOG.debug("Added attachment with URI " + uri + " and type " + mimeType);
		attachments.put(uri, attachment);
		attachmentTypes.put(uri, mimeType);
	}


	@Override
	public Data dereference(URIReference uriReference, XMLCryptoContext context)
				throws URIReferenceException {
		String uri = uriReference.getURI();

		// Test if an attachment was registered for this URI
		if (!attachments.containsKey(uri)) {
			LOG.debug("Not an attachment, calling the default dereferener for the reference " + uri);
			return defaultURIDereferencer.dereference(uriReference, context);
		}
		else {
			LOG.debug("Dereferencing the attachment uri " + uri);
			// Every dereference of this URI wraps the same registered InputStream. Nothing here
			// reopens or rewinds it.
			return new OctetStreamData(attachments.get(uri), uri, attachmentTypes.get(uri));
		}
	}


	/**
	 * Sets the default URIDereferencer to use to dereference.
	 *
	 * @param defaultURIDereferencer the default dereferencer
	 */
	public void setDefaultURIDereferencer(URIDereferencer defaultURIDereferencer) {
		this.defaultURIDereferencer = defaultURIDereferencer;
	}


	/**
	 * Gets the default URI Dereferencer.
	 *
	 * @return the default URI Dereferencer
	 */
	public URIDereferencer getDefaultURIDereferencer() {
		return defaultURIDereferencer;
	}

}
