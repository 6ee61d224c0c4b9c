package com.elronor.crossworks.x509;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A GeneralNames is used as the GeneralName sequence for the
 * SubjectAltName(SAN) and IssuerAlternativeName extensions.  GeneralNames 
 * are also used in AuthorityInfoAccess extension for use as URIs.
 * This class encodes as a SEQUENCE of GeneralName.
 *
 * GeneralNames ::= SEQUENCE OF GeneralName
 */
public class GeneralNames implements ASN1Type {

	protected Vector _namesVector;

	private static final Logger logger = Logger
	     .getLogger( "com.elronor.crossworks.x509.GeneralNames" );
	//
	//---------------------------------------
	// Construction Methods
	//
	public GeneralNames() {
		_namesVector = new Vector();
	}
	public GeneralNames(GeneralName oneName) {
		this();
		addName(oneName);
	}
	public GeneralNames(ASN1Object obj) throws CodingException {
		this();
		decode(obj);
	}
	//
	// ----------------------------------------
	// ASN.1 Interface
	//

	public void decode(ASN1Object obj) throws CodingException {
		// A context-specific (tagged) object is rejected, so callers must strip any implicit or
		// explicit tag before passing the SEQUENCE OF here.
		if(obj.isA(ASN.ContextSpecific)) {
			throw new CodingException(
				"Invalid ASN.1 encoding for GeneralNames.");
		}
		// Replaces the whole list, so names added before decoding are discarded.
		_namesVector = obj.parseSequenceOfAsVector(GeneralName.class);
	}
	//
	// -------------------------------------------
	// Name Building Methods
	//
	public void addName(GeneralName name) {
		_namesVector.addElement(name);
	}
	public void removeAllNames() {
		_namesVector.removeAllElements();
	}
	/**
	 * The Enumeration reads the live Vector, so adding names while enumerating affects what it
	 * returns.
	 */
	public Enumeration getNames() {
		return _namesVector.elements();
	}
	
	public ASN1Object toASN1Object()
			throws CodingException {
		// The Vector is passed as is; an empty list encodes as an empty SEQUENCE.
		return new SEQUENCE(_namesVector);
	}

	/**
	 * Finds a URL in the list of GeneralNames
	 * 
	 * @return The first URL or null if no URL was found
	 */
	public URL getFirstUrl() {
		// Entries that fail to convert are logged and skipped, and the search goes on to the next
		// one.
		for(Enumeration names = getNames(); names.hasMoreElements(); ) {
			GeneralName name = (GeneralName)names.nextElement();
			String urlString = null;
			
			// type 6 is uniformResourceIdentifier
			if(name.getType() == 6) {
				try {
					urlString = (String)name.getName();
					return new URI(urlString).toURL();
				} catch (URISyntaxException e) {
					logger.warn(
							"Unable to build URI from CRL distribution point \"" + urlString + '"',
							e);
					
					// try to fix if the URL contained spaces
					try {
						urlString = urlString.replaceAll(" ", "%20");
						return new URI(urlString).toURL();
					} catch(Exception e2) {
						logger.warn(
								"Unable to fix URI for CRL distribution point \"" + urlString + '"',
								e);
					}
				} catch (MalformedURLException e) {
					// this is not a URL
					logger.warn(
							"Unable to build URL from CRL distribution point \"" + urlString + '"',
							e);
				} catch(IllegalArgumentException e) {
					// the URI contained some very bad characters
					logger.warn(
							"Unable to build URL from CRL distribution point \"" + urlString + '"',
							e);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		// With no names max is -1, so the loop does not run and the result is "{}".
		int max = _namesVector.size() - 1;
		StringBuffer buf = new StringBuffer();
		Iterator i = _namesVector.iterator();
		
		buf.append("{");
		
		for(int j = 0; j <= max; j++) {
			GeneralName name = (GeneralName)i.next();
			buf.append(name.toString());
			
			if(j < max) {
				buf.append(", ");
			}
		}
		buf.append("}");
		
		return buf.toString();
	}
}
