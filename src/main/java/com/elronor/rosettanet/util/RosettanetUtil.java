package com.elronor.rosettanet.util;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.BuildingBlockType;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.rosettanet.collaboration.RosettaNetMessageSecurity;
import com.elronor.rosettanet.pip.Action;
import com.elronor.rosettanet.pip.PipManager;
import com.elronor.rosettanet.validation.MessageGuideline;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;
import com.sun.msv.verifier.jarv.TheFactoryImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.SAXWriter;
import org.dom4j.io.XMLWriter;
import org.iso_relax.verifier.Schema;
import org.iso_relax.verifier.Verifier;
import org.iso_relax.verifier.VerifierConfigurationException;
import org.iso_relax.verifier.VerifierFactory;
import org.iso_relax.verifier.VerifierHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RosettanetUtil {

    private static final Logger logger = Logger.getLogger("com.elronor.rosettanet.util.RosettaNetUtil");

    /**
     * Get the RosettaNet date string (YYYYMMDDTHHMMSS.mmmZ) for the specified date time.
     * 
     * @param dateTime the datetime to convert to string.
     * @return the date time/stamp string.
     */
    public static String formatDateTime(Calendar dateTime) {
        if (dateTime == null) {
            return "";
        }
        // Pattern we need.
        DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'");

        // Set DateFormat object to use the same time zone as the calendar.
        df.setTimeZone(dateTime.getTimeZone());

        // Zone offset plus DST offset, subtracted below to get the UTC time.
        long zoneOff = dateTime.get(Calendar.ZONE_OFFSET) + dateTime.get(Calendar.DST_OFFSET);

        return df.format(new Date(dateTime.getTimeInMillis() - zoneOff));
    }

    /**
     * Parses the RosettaNet date string (YYYYMMDDTHHMMSS.mmmZ) and returns the Calendar object.
     * 
     * @param datetime string representation of the date and time.
     * @return the time/stamp time.
     */
    public static Calendar parseDateTime(String datetime) {
        if (datetime == null) {
            return null;
        }
        if (datetime.length() != 20) {
            throw new IllegalArgumentException("RosettaNet message date time string (" + datetime + ") must have 20 characters");
        }
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear out all fields
        cal.setTimeInMillis(0);
        cal.set(Integer.parseInt(datetime.substring(0, 4)), // YYYY
                Integer.parseInt(datetime.substring(4, 6)) - 1, // -1 month starts at zero
                Integer.parseInt(datetime.substring(6, 8)), // DD
                Integer.parseInt(datetime.substring(9, 11)), // HH
                Integer.parseInt(datetime.substring(11, 13)), // MM
                Integer.parseInt(datetime.substring(13, 15)) // SS
        );
        // Add the milliseconds
        cal.add(Calendar.MILLISECOND, Integer.parseInt(datetime.substring(16, 19)));
        return cal;
    }

    /**
     * Gets the MessageGuideline using the DocType element.
     * 
     * @param document Document to get the guideline for.
     * @return A matching guideline.
     * @throws DocumentException if the guideline cannot be found.
     */
    public static MessageGuideline getGuidelineForDocument(Document document) throws DocumentException {

        MessageGuideline guideline = null;
        // First, try to find based on the system ID of the DTD
        if (document.getDocType() != null) {
            String systemID = document.getDocType().getSystemID();
            if (!StringUtil.isNullEmptyOrBlank(systemID)) {
                guideline = getGuidelineForSystemID(systemID);
            }
        }
        // Still no guideline? Try with root tag name
        if (guideline == null) {
            guideline = getGuidelineForRootElement(document.getRootElement().getName());
        }
        return guideline;
    }

    /**
     * Get the Guideline for the specified root element.
     * 
     * @param rootElementName The name of the root element.
     * @return The MessageGuideline or <code>null</code>.
     * @throws DocumentException if an error occurs trying to read the MESSAGE_GUIDELINE.
     */
    public static MessageGuideline getGuidelineForRootElement(String rootElementName) throws DocumentException {
        return RosettanetUtil.readGuideline(rootElementName + ".xml");
    }

    /**
     * Get the guideline for the specified System ID from the <code>DOCTYPE</code> element.
     * 
     * @param systemID DOCTYPE system identifier.
     * @return The MessageGuideline or <code>null</code>.
     * @throws DocumentException If an error occurs reading the guideline.
     */
    public static MessageGuideline getGuidelineForSystemID(String systemID) throws DocumentException {
        int dot = systemID.lastIndexOf('.');
        String fileName = dot < 0 ? systemID : systemID.substring(0, dot);
        return RosettanetUtil.readGuideline(fileName + ".xml");
    }

    /**
     * Read a Guideline with the specified name, falling back to the rosettanet/guidelines directory
     * of the configuration directory.
     * 
     * @param guidelineName Name of the guideline to read.
     * @return A valid MessageGuideline, or <code>null</code> when there is no such guideline.
     * @throws DocumentException if an error occurs reading the guideline.
     */
    public static MessageGuideline readGuideline(String guidelineName) throws DocumentException {
        File guidelineFile = new File(guidelineName);
        if (!guidelineFile.exists()) {
            // Try the guidelines directory of the configuration directory
            guidelineFile = new File(System.getProperty("cyclone.confDir", "../conf/") + "rosettanet/guidelines", guidelineFile.getName());
        }
        if (!guidelineFile.exists()) {
            return null;
        }
        SAXReader reader = new SAXReader();
        reader.setEntityResolver(new RosettaNetEntityResolver());
        reader.setValidation(false);

        return new MessageGuideline(reader.read(guidelineFile).getRootElement());
    }

    /**
     * Reads a Rosettanet message.
     * 
     * @param xmlFile Name of the file to read in.
     * @return A parsed Document.
     * @throws DocumentException If an error occurs reading the XML.
     */
    public static Document readRosettanet(String xmlFile) throws DocumentException {
        FileInputStream in = null;
        try {
            in = new FileInputStream(xmlFile);
            return readRosettanet(in);
        } catch (FileNotFoundException e) {
            throw new DocumentException("Error reading " + xmlFile, e);
        } finally {
            IoUtil.close(in);
        }
    }

    /**
     * @param nodeData InputStream containing the XML to parse.
     * @return Document
     * @throws DocumentException
     */
    public static Document readRosettanet(InputStream nodeData) throws DocumentException {
        return readRosettanet(nodeData, true);
    }

    /**
     * @param nodeData InputStream containing the XML to parse.
     * @param validate <code>true</code> if the document should be validated after parsing.
     * @return Document
     * @throws DocumentException
     */
    public static Document readRosettanet(InputStream nodeData, boolean validate) throws DocumentException {
        return readRosettanet(nodeData, validate, true);
    }

    /**
     * Read RosettaNet document from given input stream.
     * 
     * @param nodeData The input stream to read from.
     * @param validate Set to <code>true</code> to enable validation.
     * @param externalPreferenceSet Set to <code>true</code> to load the external DTD.
     * @return The RosettaNet document.
     * @throws DocumentException On error.
     */
    public static Document readRosettanet(InputStream nodeData, boolean validate, boolean externalPreferenceSet)
        throws DocumentException {

        RosettaNetEntityResolver entityResolver = new RosettaNetEntityResolver(true);
        Document doc = getDocument(nodeData, entityResolver, externalPreferenceSet);
        if (validate) {
            validate(getSchemaSource(doc, entityResolver), doc);
        }

        return doc;
    }

    /**
     * Create document from XML in input stream.
     * 
     * @param nodeData Input stream to read XML document from.
     * @param entityResolver Entity resolver to use with the document.
     * @param externalPreferenceSet true to load the external DTD.
     * @return Document
     * @throws DocumentException on parsing error.
     */
    protected static Document getDocument(InputStream nodeData, RosettaNetEntityResolver entityResolver, boolean externalPreferenceSet) throws DocumentException {
        SAXReader reader = new SAXReader();
        reader.setEntityResolver(entityResolver);
        try {
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", externalPreferenceSet);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException se) {
            throw new DocumentException("Error setting DTD validation to false " + se.getMessage(), se);
        }
        reader.setValidation(false);

        // Parse our RosettaNet message
        return reader.read(nodeData);
    }

    /**
     * Get schema file for the document.
     * 
     * @param doc Document to use when finding schema file.
     * @param entityResolver Entity resolver to use when finding the schema file.
     * @return Schema source File handle.
     * @throws DocumentException If an error occurs while trying to find the document schema source.
     */
    protected static File getSchemaSource(Document doc, RosettaNetEntityResolver entityResolver) throws DocumentException {
        File schemaSource = null;
        if (doc.getDocType() == null) {
            // Get DTD for root element
            Action a = PipManager.getInstance().findAction(doc.getRootElement().getName());
            if (a == null) {
                throw new DocumentException("No action found for root element " + doc.getRootElement().getName());
            } else if (a.getDtd() != null) {
                schemaSource = findDtdOrSchema(a.getDtd());
                if ((schemaSource == null) || !schemaSource.exists()) {
                    throw new DocumentException("DTD or schema named " + a.getDtd() + " does not exist in " + "configuration path.");
                }
            } else {
                throw new DocumentException("DTD must be set for action with " + "root element " + doc.getRootElement().getName());
            }
        } else {
            schemaSource = entityResolver.getSchemaSource();
            if (schemaSource == null && doc.getDocType().getSystemID() != null) {
                schemaSource = findDtdOrSchema(doc.getDocType().getSystemID());
            }
        }

        return (schemaSource);
    }

    /**
     * Validate a document with a given schema file.
     * 
     * @param schemaSource The schema file to use for validation.
     * @param doc The document to validate.
     * @throws DocumentException If a problem occurs while validating.
     */
    protected static void validate(File schemaSource, Document doc) throws DocumentException {

        try {
            VerifierFactory factory = new TheFactoryImpl();

            Schema schema = factory.compileSchema(schemaSource);
            Verifier verifier = schema.newVerifier();

            logger.debug("Validating XML document");

            VerifierHandler vh = verifier.getVerifierHandler();
            SAXWriter saxWriter = new SAXWriter(vh);
            saxWriter.write(doc);
        } catch (VerifierConfigurationException vce) {
            throw new DocumentException("Error configuring verifier " + vce.getMessage(), vce);
        } catch (SAXException saxe) {
            throw new DocumentException("Error validating XML " + saxe.getMessage(), saxe);
        } catch (IOException ioe) {
            throw new DocumentException("Error validating XML " + ioe.getMessage(), ioe);
        }
    }

    /**
     * Get the XML in pretty print format for the document and return a VirtualData with it.
     * 
     * @param document Document to pretty print.
     * @return VirtualData object with the output of the document.
     * @throws IOException on error.
     */
    public static VirtualData writePrettyPrint(Document document) throws IOException {
        VirtualData content = new VirtualData();
        VirtualDataOutputStream out = new VirtualDataOutputStream(content);
        XMLWriter wr = new XMLWriter(out, OutputFormat.createPrettyPrint());
        wr.write(document);
        wr.flush();
        return content;
    }

    /**
     * Generate a Globally Unique Identifier and return it.
     * 
     * @return The RosettaNet globally unique message tracking identifier.
     */
    public static String generateMessageTrackingId() {
        return GUIDGenerator.getInstance().getGUID();
    }

    public static RosettaNetMessageSecurity getBCSecuritySettings(Message msg) throws CollaborationManagerException {
        CollaborationNode node = CollaborationManager.getInstance().getCollaborationTree();
        // Find the node to execute.
        node = (CollaborationNode) node.findFirstNode("MdnProcessing");

        Map buildingBlocks = node.traverse(msg, null);
        BusinessProtocol bp = (BusinessProtocol) buildingBlocks.get(BuildingBlockType.BusinessProtocol.toString());
        if (bp == null) {
            throw new CollaborationManagerException("Could not build business protocol for message.");
        }

        return (RosettaNetMessageSecurity) bp.getMessageSecurity();
    }

    /**
     * Resolve DTDs and Schemas the same way: look them up by path, then in the DTD and schema
     * directories of the configuration directory.
     */
    public static class RosettaNetEntityResolver implements EntityResolver {

        private boolean throwExceptionOnResolveFailure;

        private File schemaSource;

        /** Constructor. */
        public RosettaNetEntityResolver() {
        }

        /**
         * Constructor.
         * 
         * @param forSchemas <code>true</code> to throw an exception when an entity cannot be resolved.
         */
        public RosettaNetEntityResolver(boolean forSchemas) {
            this.throwExceptionOnResolveFailure = forSchemas;
        }

        /** @return Schema file used while resolving entities. */
        public File getSchemaSource() {
            return schemaSource;
        }

        /**
         * @see org.xml.sax.EntityResolver#resolveEntity(String, String)
         */
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            schemaSource = RosettanetUtil.findDtdOrSchema(systemId);
            if (throwExceptionOnResolveFailure && schemaSource == null) {
                throw new SAXException("DTD or schema named " + new File(systemId).getName() + " does not exist " + "in configuration path.");
            }
            return schemaSource == null ? null : new InputSource(new FileInputStream(schemaSource));
        }
    }

    /**
     * @param filePath path to the file
     * @return File instance or null, if file not found.
     */
    public static File findDtdOrSchema(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return file;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Could not find DTD/Schema " + filePath + ". Looking in DTDs.");
        }
        file = findFileInDtdDirectory(filePath);
        if (file != null) {
            return file;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Could not find DTD/Schema " + filePath + ". Looking in Schemas.");
        }
        file = findFileInSchemaDirectory(filePath);
        if (file != null) {
            return file;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Could not find DTD/Schema: " + filePath);
        }
        return null;
    }

    /**
     * @param filePath path to the file.
     */
    private static File findFileInDtdDirectory(String filePath) {
        String schemaFileName = new File(filePath).getName();
        File file;
        String dtdPath = System.getProperty("cyclone.confDir", "../conf/") + "rosettanet/dtds/" + schemaFileName;
        file = FileRegistry.getInstance().getFile(schemaFileName, dtdPath);
        if (file != null && file.exists()) {
            return file;
        }
        return null;
    }

    /** @return Schema file for the resource specified. */
    private static File findFileInSchemaDirectory(String filePath) {

        String schemaFileName = new File(filePath).getName();
        File file;
        String path = System.getProperty("cyclone.confDir", "../conf/") + "rosettanet/schemas/";

        String schemaPath = path + schemaFileName;
        file = FileRegistry.getInstance().getFile(schemaFileName, schemaPath);
        if (file != null && file.exists()) {
            return file;
        }
        /*
         * If not found try another possible path
         */
        String[] directories = new File(path).list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return (new File(dir, name).isDirectory());
            }
        });
        if (directories == null) {
            return null;
        }
        for (String element : directories) {
            file = new File(path + "/" + element + "/XML/Interchange", schemaFileName);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

}
