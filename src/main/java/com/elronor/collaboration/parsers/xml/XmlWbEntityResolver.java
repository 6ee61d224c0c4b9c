package com.elronor.collaboration.parsers.xml;

import com.elronor.common.system.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * EntityResolver implementation, meant to be used by SAXParser when parsing XML. Loads the DTDs entity references aquired from the XML it is parsing.
 * 
 * @see org.xml.sax.XMLReader#setEntityResolver
 */

public class XmlWbEntityResolver implements EntityResolver {

	/**
	 * Contains the publicID of the DTD.
	 */
	public String publicDTDIdentifier = null;
	
	/**
	 * Contains the systemID of the DTD.
	 */
	public String systemDTDIdentifier = null;

	/* (non-Javadoc)
	 * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String, java.lang.String)
	 */
	@Override
	public InputSource resolveEntity(String publicID, String systemID) {
		InputSource in = null;
		publicDTDIdentifier= publicID; 
		systemDTDIdentifier = systemID;
		boolean resolveDTD = SystemProperties.getValueAsBoolean("xmlParsing.ResolveDtdEntityReferences", 
				Boolean.parseBoolean("true"));
		
		if(resolveDTD) {
			try {
				if(systemID != null) {
					// Attempt to load as a file
					File f = new File(new URL(systemID).getFile());
					if(f.exists()) {
						FileInputStream inStream = new FileInputStream(f);
						in = new InputSource(inStream);
					}				
					else {
						// Attempt to load as a class resource
						URL inURL = new URL(systemID);
						String filepath = inURL.getFile();
						// If this is a UNC path or Unix path the path can start with separator character - remove it
						char firstChar = filepath.isEmpty() ? '\0' : filepath.charAt(0);
						if (firstChar == '/' || firstChar == '\\') {
							filepath = filepath.substring(1);
						}
						InputStream inStream = filepath.isEmpty() ? null : ClassLoader.getSystemResourceAsStream(filepath);
						if(inStream != null)
							in = new InputSource(inStream);
					}
						
				}
			} catch (FileNotFoundException fnfe) {
				// File could not be opened - fall back to empty content
			}
			catch(MalformedURLException mue) {
				// Problem URL format from SAXParser - do nothing...
			}
		}

		
		
		if(in == null) {
			// Create an empty input stream
			StringReader emptyReader = new StringReader("");
			in = new InputSource(emptyReader);
		}
		
		in.setSystemId(systemID);
		in.setPublicId(publicID);
		return in;	
	
	}

}
