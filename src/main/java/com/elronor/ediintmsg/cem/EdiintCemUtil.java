package com.elronor.ediintmsg.cem;

import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.ValidatorHandler;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.dom4j.io.SAXWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 
 * Reading and schema validation helpers for EdiintCEM documents.
 *
 */
public class EdiintCemUtil {

    /**
     * Default configuration directory.
     */
    private static final String DEFAULT_CONF_DIRECTORY = "../conf/";
    
    /**
     * Relative path within the configuration directory where DTD files are found.
     */
    private static final String DTD_DIRECTORY = "ediint-cem/dtds/";
    
    /**
     * Relative path within the configuration directory where schema files are found.
     */
    private static final String SCHEMA_DIRECTORY = "ediint-cem/schemas/";
    
    /**
     * The schema file is the one used for validation of EdiintCEM documents.
     */
    private static final String SCHEMA_FILE = "ediint-cem.xsd";
    
    /**
     * Logger.
     */
    private static final Logger logger = Logger.getLogger("com.elronor.ediintmsg.cem.EdiintCemUtil");
    
    /**
     * Reads the given file as an EDIINT-CEM document .
     * @param fileName path to file containing the EDIINT-CEM message.
     * @return Hooks up the document to a DOM tree so that our EDIINT-CEM doc
     *         can access elements.
     * @throws DocumentException when fileName cannot be opened or read, or the
     *             document is not valid.
     */
    public static Document readEdiintCem(String fileName) throws DocumentException {
        // The file stream is closed here whether parsing succeeds or fails. The stream overloads
        // below leave closing to their caller.
        InputStream stream = null;
        try {
            stream = new FileInputStream(fileName);
            return readEdiintCem(stream);
        } catch (FileNotFoundException e) {
            // Only the open failure is wrapped here; parse and validation failures already arrive
            // as DocumentException.
            throw new DocumentException("Error reading " + fileName, e);
        } finally {
            IoUtil.close(stream);
        }
    }
    
    /**
     * Reads and validates the given stream as an EDIINT-CEM document.
     * @param data stream containing the EDIINT-CEM document.
     * @return Hooks up the document to a DOM tree so that our EDIINT-CEM doc
     *         can access elements.
     * @throws DocumentException if a problem occurs parsing the document.
     */
    public static Document readEdiintCem(InputStream data) throws DocumentException {
        // Validation against the schema is on by default.
        return readEdiintCem(data, true);
    }
    
    /**
     * Reads and validates the given Reader as an EDIINT-CEM document.
     * @param data reader containing the EDIINT-CEM document.
     * @return Hooks up the document to a DOM tree so that our EDIINT-CEM doc
     *         can access elements.
     * @throws DocumentException if a problem occurs parsing the document.
     */
    public static Document readEdiintCem(Reader data) throws DocumentException {
        return readEdiintCem(data, true);
    }
    
    /**
     * Reads the given stream as an EDIINT-CEM document. When the validate
     * input parameter is true, the document is validated against the
     * EDIINT-CEM schema from the configuration directory.
     * @param data stream containing the EDIINT-CEM document.
     * @param validate whether to validate the document against the schema.
     * @return Hooks up the document to a DOM tree so that our EDIINT-CEM doc
     *         can access elements.
     * @throws DocumentException if a problem occurs parsing the document or if
     *             validation errors occur.
     */
    public static Document readEdiintCem(InputStream data, boolean validate) throws DocumentException {
        // The entity resolver locates the DTDs and schemas referenced by the
        // document while it is read.
        EdiintCemEntityResolver entityResolver = new EdiintCemEntityResolver();
        // Parsing does not validate. The schema check is a second pass over the built tree, so
        // malformed XML fails here and schema violations fail in validate.
        Document doc = getDocument(data, entityResolver);
        if (validate) {
            // Validation always uses the configured ediint-cem.xsd, whatever schema the document
            // references. A missing schema file fails the read even for a well-formed document.
            validate(getSchemaSource(), doc);
        }
        return doc;
    }
    
    /**
     * Reads the given Reader as an EDIINT-CEM document. When the validate
     * input parameter is true, the document is validated against the
     * EDIINT-CEM schema from the configuration directory.
     * @param data reader containing the EDIINT-CEM document.
     * @param validate whether to validate the document against the schema.
     * @return Hooks up the document to a DOM tree so that our EDIINT-CEM doc
     *         can access elements.
     * @throws DocumentException if a problem occurs parsing the document or if
     *             validation errors occur.
     */
    public static Document readEdiintCem(Reader data, boolean validate) throws DocumentException {
        // The entity resolver locates the DTDs and schemas referenced by the
        // document while it is read.
        EdiintCemEntityResolver entityResolver = new EdiintCemEntityResolver();
        Document doc = getDocument(data, entityResolver);
        if (validate) {
            validate(getSchemaSource(), doc);
        }
        return doc;
    }
    
    /**
     * Reads the given stream to generate an EDIINT-CEM document object. The
     * appropriate reader is instantiated, setup for non-validating reading and
     * loading of external DTDs and then used to read.
     * @param stream containing the EDIINT-CEM document.
     * @param entityResolver to find schemas, maintains state.
     * @return EDIINT-CEM document generated from the input stream.
     * @throws DocumentException if a problem occurs parsing the document.
     */
    protected static Document getDocument(InputStream stream, EdiintCemEntityResolver entityResolver) throws DocumentException {
        SAXReader reader = new SAXReader();
        reader.setEntityResolver(entityResolver);
        try {
            // External DTDs are still fetched through the entity resolver although the parser does
            // not validate, while external general entities are not expanded. A parser lacking
            // either feature raises SAXException, which is reported as DocumentException.
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (SAXException e) {
            throw new DocumentException("Error setting DTD validation to false: " + e.getMessage(), e);
        }
        reader.setValidation(false);
        
        return reader.read(stream);
    }

    /**
     * Reads the given Reader to generate an EDIINT-CEM document object. The
     * appropriate reader is instantiated, setup for non-validating reading and
     * loading of external DTDs and then used to read.
     * @param data reader containing the EDIINT-CEM document.
     * @param entityResolver to find schemas, maintains state.
     * @return EDIINT-CEM document generated from the input reader.
     * @throws DocumentException if a problem occurs parsing the document.
     */
    protected static Document getDocument(Reader data, EdiintCemEntityResolver entityResolver) throws DocumentException {
        // This overload must stay in step with the InputStream version above.
        SAXReader reader = new SAXReader();
        reader.setEntityResolver(entityResolver);
        try {
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (SAXException e) {
            throw new DocumentException("Error setting DTD validation to false: " + e.getMessage(), e);
        }
        reader.setValidation(false);
        
        return reader.read(data);
    }

    /**
     * Returns the schema source we should use.
     * @return the schema file from the configuration schema directory.
     * @throws DocumentException if the given schema source does not point to a
     *             file that exists.
     */
    protected static File getSchemaSource() throws DocumentException {
        File schemaSource = findFileInSchemaDirectory(SCHEMA_FILE);
        if (schemaSource == null || !schemaSource.exists()) {
            throw new DocumentException("Schema named " + SCHEMA_FILE + " does not exist in configuration path.");
        }
        return schemaSource;
    }
    
    /**
     * Checks that the given EDIINT-CEM document is valid according to
     * definitions in the given schema source.
     * @param schemaSource contains XML schema source which holds information
     *            about valid values for the tags in the doc.
     * @param doc which is validated.
     * @throws DocumentException if a problem occurs parsing the document.
     */
    protected static void validate(File schemaSource, Document doc) throws DocumentException {
        try {
            // The factory and the schema are built anew on every call.
            SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
            Schema schema = factory.newSchema(schemaSource);
            ValidatorHandler handler = schema.newValidatorHandler();
            // SAXWriter replays the dom4j tree as SAX events into the validator. With no error
            // handler set, schema errors are thrown as SAXException and reported as
            // DocumentException; warnings are ignored.
            SAXWriter writer = new SAXWriter(handler);
            logger.debug("Validating XML document: factory=" + factory + ", schema=" + schema + ", " + "handler=" + handler + ", writer=" + writer);
            writer.write(doc);
        } catch (SAXException e) {
            throw new DocumentException("Error validating XML: " + e.getMessage(), e);
        }
    }
    
    /**
     * EntityResolver for EDIINT-CEM. This class is public so others can use it
     * to create and load documents.
     */
    public static class EdiintCemEntityResolver implements EntityResolver {
        // The DTD or schema file most recently resolved.
        private File schemaSource;
        
        /**
         * Gets the schema source.
         * @return File referencing the schema source
         */
        public File getSchemaSource() {
            if (logger.isDebugEnabled()) {
                logger.debug("EdiintCemEntityResolver " + "returning schemaSource: " + schemaSource);
            }
            return schemaSource;
        }
        
        /**
         * @see EntityResolver#resolveEntity
         */
        @Override
        public InputSource resolveEntity(String publicID, String systemId) throws SAXException, IOException {
            if (logger.isDebugEnabled()) {
                logger.debug("EdiintCemEntityResolver " + "resolving entity: publicID=\"" + publicID + "\", systemId=\"" + systemId + "\"");
            }
            InputSource inputSource = null;
            // The field is overwritten on every call, including with null. Only the system id's
            // file name is searched for, in the DTD and schema directories, never the path as
            // given.
            schemaSource = EdiintCemUtil.findConfiguredDtdOrSchema(systemId);
            if (schemaSource != null){
                inputSource = new InputSource(new FileInputStream(schemaSource));
            } else {
                // An unresolved entity becomes an empty source, so the parser continues without it
                // instead of fetching the system id itself.
                inputSource = new InputSource(new StringReader(""));
            }
            return inputSource;
        }
    }
    
    /**
     * Finds Dtd or XSD File. This method handles missing or incorrect fully
     * qualified paths and tries it's best to find the file. The algorithm is
     * as follows:
     * <ol>
     *   <li>If the given (fully qualified) path exists, then that file is
     *   returned.</li>
     *   <li>If the given (fully qualified) path does not exist, this method
     *   looks for the file name in the <i>ediint-cem/dtds</i> directory under
     *   the configuration directory given by <i>cyclone.confDir</i>.</li>
     *   <li>Failing that, the method looks in the <i>ediint-cem/schemas</i>
     *   directory under the same configuration directory.</li>
     *   <li>Failing all that, null is returned.</li>
     * </ol>
     * @param filePath The path to the file that is missing, may or maybe not
     *            a fully qualified path.
     * @return File Dtd or XSD File.
     */
    public static File findDtdOrSchema(String filePath) {
        // A relative path is resolved against the working directory. The path as given wins, then
        // the DTD directory, then the schema directory. A name present in both directories is
        // taken from the DTD one.
        File file = new File(filePath);
        if (file.exists()) {
            return file;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Could not find DTD/Schema " + file.getName() + " in path " + file.getPath() + ". Looking in DTDs.");
        }
        /*
         * (1) Look for the Dtd File
         */
        File fileDiffLocation = findFileInDtdDirectory(filePath);
        if (fileDiffLocation != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Found \"" + filePath + "\" at " + fileDiffLocation);
            }
            return fileDiffLocation;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Could not find DTD/Schema " + file.getName() + " in path " + file.getPath() + ". Looking in Schemas.");
        }
        /*
         * (2) Look for XSD
         */
        fileDiffLocation = findFileInSchemaDirectory(filePath);
        if (fileDiffLocation != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Found \"" + filePath + "\" at " + fileDiffLocation);
                
            }
            return fileDiffLocation;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Could not find DTD/Schema " + file.getName());
        }
        /*
         * (3) Give up and return null
         */
        return null;
    }   
    
    /**
     * Finds a DTD or XSD file by name in the DTD or schema directory under
     * the configuration directory.
     * @param systemId the system identifier of the referenced entity.
     * @return the file, or null if it is not found there.
     */
    private static File findConfiguredDtdOrSchema(String systemId) {
        // A null system id is not searched, so the resolver substitutes an empty source.
        if (systemId == null) {
            return null;
        }
        // The DTD directory is checked before the schema directory.
        File file = findFileInDtdDirectory(systemId);
        return (file != null) ? file : findFileInSchemaDirectory(systemId);
    }
    
    /**
     * Finds the DTD File
     * @param filePath The path to the file that is missing, may or maybe not
     *            a fully qualified path.
     * @return File to the DTD file
     */
    private static File findFileInDtdDirectory(String filePath) {
        // Only the last name segment is used, so a/b/ediint-cem.xsd is looked up as
        // ediint-cem.xsd.
        filePath = new File(filePath).getName();
        // The value of cyclone.confDir is concatenated as is, so it must end with a separator.
        // With the default, x.dtd is looked up at ../conf/ediint-cem/dtds/x.dtd, relative to the
        // working directory.
        String dtdPath = System.getProperty("cyclone.confDir", DEFAULT_CONF_DIRECTORY) + DTD_DIRECTORY + filePath;
        File file = FileRegistry.getInstance().getFile(filePath, dtdPath);
        // A file that is returned but absent on disk counts as not found.
        return (file != null && file.exists()) ? file : null;
    }
    
    /**
     * Finds the Schema File
     * @param filePath The path to the file that is missing, may or maybe not
     *            a fully qualified path.
     * @return File to the Schema file
     */
    private static File findFileInSchemaDirectory(String filePath) {
        filePath = new File(filePath).getName();
        // The same rules apply as for DTDs. With the default directory, ediint-cem.xsd maps to
        // ../conf/ediint-cem/schemas/ediint-cem.xsd.
        String path = System.getProperty("cyclone.confDir", DEFAULT_CONF_DIRECTORY) + SCHEMA_DIRECTORY;
        String fullpath = path + filePath;
        File file = FileRegistry.getInstance().getFile(filePath, fullpath);
        return (file != null && file.exists()) ? file : null;
    }
}
