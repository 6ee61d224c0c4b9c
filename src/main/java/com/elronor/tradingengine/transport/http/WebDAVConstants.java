/*
 * Gathers the WebDAV transport's constants, adding to the inherited transport and DAV constants
 * the defaults that WebDAVClientSettings starts from: no filtering, no negated filter, delete
 * after download, and a ".tmp" temporary extension.
 */
package com.elronor.tradingengine.transport.http;

import com.dalrolia.transport.TransportConstants;

import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.property.DavPropertyName;

/** WebDAV transport constants. */
public interface WebDAVConstants extends TransportConstants, DavConstants {
	// WebDAV properties
	public static final String PROPERTY_ISCOLLECTION = DavPropertyName.ISCOLLECTION.getName().toString();
	
	/**
	 * Interface fields are implicitly public static final, so this works like the explicitly
	 * marked defaults below.
	 */
	final static String DEFAULT_FILTER_CONDITIONS = "";
	/** WebDAV filter-option. */
	public static final boolean DEFAULT_FILTER_OPTION = false;
	/** WebDAV negative-filter-option. */
	public static final boolean DEFAULT_NEGATIVE_FILTER_OPTION = false;
	/** WebDAV delete-after-download. */
	public static final boolean DEFAULT_DELETE_AFTER_DOWNLOAD = true;

	/** WebDAV temporary file extension. */
	public static final String DEFAULT_TEMP_FILE_EXTENSION = ".tmp";

	public static final String USER_NAMESPACE_TRADING = "trading";
	public static final String USER_NAMESPACE_INTEGRATION = "notexisting";
}
