package com.elronor.businessprotocols.common;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.PropertyField;
import com.elronor.collaboration.PropertyTemplate;
import com.elronor.collaboration.PropertyTemplateManager;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Used to get and set the <i>x-cyclone-metadata-header</i> headers on messages.
 * The user may specify a set of the user's choice of Cyclone metadata to be
 * stored as x-cyclone-metadata headers on <b>body</b> messages (e
 * MimeMultipartRelateds or Sbyn XmlDocs)
 * 
 */
public class CycloneMetadataHeaders {

	public static final String HEADER_NAME_PREFIX = "x-cyclone-metadata-";

	private static final Logger logger = Logger.getLogger("com.elronor.businessprotocols.common.CycloneMetadataHeaders");

	private InternetHeaders metadataHeaders = new InternetHeaders();
	
	/**
	 * Get a CycloneMetadataHeaders instance, which wraps a list of JavaMail
	 * compliant Headers that can be used by the caller. Takes a user specified
	 * list of metadata values to embed as headers in the request document
	 * 
	 * @param message
	 *            the message to retrieve the Metadata from
	 * @param metadataNames
	 *            a <code>List</code> of metadata names to obtain from the
	 *            <code>message</code> and set into a CycloneMetadataHeaders
	 *            instance
	 * @return a new <code>CycloneMetadataHeaders</code> instance
	 * @throws IllegalArgumentException
	 *             if <code>message</code> is null
	 */
	public static CycloneMetadataHeaders getInstance(Message message,
			List metadataNames) {

		if (message == null) {
			throw new IllegalArgumentException("Message cannot be null");
		}
		
		if (metadataNames == null || metadataNames.size() == 0) {
			return new CycloneMetadataHeaders(null);
		}

		Iterator iterator = metadataNames.iterator();
		InternetHeaders metadataHeaders = new InternetHeaders();
		while (iterator.hasNext()) {
			String name = (String) iterator.next();
			String value = message.getMetadata(name);
			if (!StringUtils.isBlank(value)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Adding header: " + HEADER_NAME_PREFIX + name
							+ " " + value);
				}
				metadataHeaders.addHeader(HEADER_NAME_PREFIX + name, value);
			}
		}

		return new CycloneMetadataHeaders(metadataHeaders);

	}

	public CycloneMetadataHeaders(InternetHeaders headers) {

		if (headers == null) {
			return;
		}
		
		metadataHeaders = new InternetHeaders();
		Enumeration allHeaders = headers.getAllHeaders();

		while (allHeaders.hasMoreElements()) {
			Header header = (Header) allHeaders.nextElement();
			if (!StringUtils.isBlank(header.getName())
					&& header.getName().toLowerCase().startsWith(
							HEADER_NAME_PREFIX)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Adding header to member variable: "
							+ header.getName() + " " + header.getValue());
				}
				metadataHeaders.addHeader(header.getName(), header.getValue());
			}
		}

	}

	/**
	 * Get the list of metadata. This list can be added to a SBYN or MPR message
	 * 
	 * @return InternetHeaders - headers that have a name prefix matching
	 *         CycloneMetadataHeaders.HEADER_NAME_PREFIX
	 */
	public InternetHeaders getInternetHeaders() {
		return metadataHeaders;
	}

	/**
	 * Sets all the metadata values previously embedded on the message to the
	 * supplied Message
	 * 
	 * @param message
	 *            - the message to set the metadata values on
	 */
	public void setOn(Message message) {
		Enumeration enumeration = metadataHeaders.getAllHeaders();
		String[] attributePrefixArray = metadataHeaders	
			.getHeader(HEADER_NAME_PREFIX + "attributePrefix");
		String attributePrefix  = (attributePrefixArray == null) ? null : attributePrefixArray[0];
		
		if (StringUtils.isBlank(attributePrefix)) {
			while (enumeration.hasMoreElements()) {
				Header header = (Header) enumeration.nextElement();
				String name = header.getName().substring(
						HEADER_NAME_PREFIX.length());
				if (logger.isDebugEnabled()) {
					logger.debug("Setting metadata on Message: " + name + " "
							+ header.getValue());
				}
				message.setMetadata(name, header.getValue());
			}
		} else {
			HashSet<String> attributeNames = new HashSet<String>();
			PropertyTemplate docPropTemplate = PropertyTemplateManager.getInstance()
				.getPropertyTemplateByName("DefaultDocumentAttributeTemplate");
			
			for (PropertyField property:docPropTemplate.getFields()) {
				attributeNames.add(attributePrefix + property.getName());
			}
			
			while (enumeration.hasMoreElements()) {
				Header header = (Header) enumeration.nextElement();
				String name = header.getName().substring(
						HEADER_NAME_PREFIX.length());
				if (logger.isDebugEnabled()) {
					logger.debug("Setting metadata on Message: " + name + " "
							+ header.getValue());
				}
				if (attributeNames.contains(name)) {
					message.setMetadata("Property:" + name.substring(attributePrefix.length()),header.getValue());
				} else if ("attributePrefix".equals(name)) {
					// we don't need the prefix header.
				} else {
					message.setMetadata(name, header.getValue());
				}
			}
		}
	}

}
