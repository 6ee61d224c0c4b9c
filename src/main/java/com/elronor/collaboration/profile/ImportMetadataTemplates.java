/*
 * Reads an XML file into its root element and hands that root, with the import mode and details,
 * to the shared MetadataTemplateManager instance, which performs the actual template import. The
 * static parse turns off external entity and external DTD loading before reading, and closes the
 * given stream whether parsing succeeds or fails.
 */
package com.elronor.collaboration.profile;

import com.elronor.collaboration.metadatatemplate.MetadataTemplateException;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ImportMetadataTemplates {
	
	private static Logger logger = Logger.getLogger(ImportMetadataTemplates.class);
	
	private final File importFile;
	private final ImportMode importMode;
	private final ImportExportDetails details;
	
	public ImportMetadataTemplates(File importFile, ImportMode importMode, ImportExportDetails details) {
		this.importFile = importFile;
		this.importMode = importMode;
		this.details = details;
	}
	
    
    public void importMetadataTemplatesConfiguration() throws DocumentException, IOException,
    MetadataTemplateException {
        if (logger.isInfoEnabled()) {
            logger.info("Importing Message Attributes Templates xml file");
        }
        // A null file is reported as a DocumentException before any stream is opened.
        if (importFile == null) {
            throw new DocumentException("Error importing profile.  Cannot get metadata template configuration from XML profile.");
        }
    
        // Parse the profile.
        Element rootElement = parse(new FileInputStream(importFile));
        MetadataTemplateManager.getInstance().importMetadataTemplatesProfile(rootElement, importMode, details);
    }
    
    public static Element parse(InputStream importStream) throws DocumentException, IOException {
        try {
            SAXReader reader = new SAXReader();
            // Do not resolve external entities or load external DTDs
            try {
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // If the reader rejects any of these settings, the SAXException is rethrown as a
                // DocumentException, so parsing stops instead of going ahead with entity or DTD
                // loading still enabled.
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException e) {
                throw new DocumentException(e.getMessage(), e);
            }
            Document doc = reader.read(importStream);
            Element rootElement = doc.getRootElement();
            if (rootElement == null) {
                throw new DocumentException("Unable to find XML root element in profile");
            }
            return rootElement;
        } finally {
            if (importStream != null) {
                importStream.close();
            }
        }
    }

}
