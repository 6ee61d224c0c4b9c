package com.elronor.jdbc.dbmaint;

import java.io.File;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * Common utility methods for loading XML Document Objects.
 */
public class DocumentUtils {

    /**
     * Retrieves an XML document from the file provided.
     *
     * @param file the file containing the XML document.
     * @return an XML document object representing the file
     */
    public static Document loadDocument(File file) {
        // Each call builds a new reader, so no parser state is shared between loads.
        SAXReader reader = new SAXReader();

		try {
			// external entities are not resolved
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Both external entity kinds are disabled before reading. A document that relies on
			// them loads without their content.
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
           return reader.read(file);
		} catch(Exception e) {
			// Any read or parse failure, checked or not, becomes an unchecked RuntimeException
			// that names the source.
			throw new RuntimeException("Error creating document from file [" + file + "].", e);
		}
    }

    /**
     * Retrieves an XML file from the URI provided.
     *
     * @param uri the URI to the XML document.
     * @return an XML document object represented by the URI
     */
    public static Document loadDocument(String uri) {
        SAXReader reader = new SAXReader();

		try {
			// external entities are not resolved
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
           return reader.read(uri);
		} catch(Exception e) {
			throw new RuntimeException("Error creating document from file [" + uri + "].", e);
		}
    }

    /**
     * Retrieves an XML document from the input stream provided.
     *
     * @param is the stream containing the XML document.
     * @return an XML document object represented by the input stream
     */
    public static Document loadDocument(InputStream is) {
        SAXReader reader = new SAXReader();

		try {
			// external entities are not resolved
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
           return reader.read(is);
		} catch(Exception e) {
			throw new RuntimeException("Error creating document from input stream.", e);
		}
    }
}
