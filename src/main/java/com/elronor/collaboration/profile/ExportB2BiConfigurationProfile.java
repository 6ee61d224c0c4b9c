package com.elronor.collaboration.profile;

import com.dalrolia.b2bi.profile.ExportGlobalProcessingConfig;
import com.elronor.collaboration.agreements.AgreementsApi;
import com.elronor.collaboration.agreements.AgreementsProfile;
import com.elronor.collaboration.messagingprofile.ApplicationConnectionManager;
import com.elronor.collaboration.messagingprofile.DocumentServiceApi;
import com.elronor.collaboration.messagingprofile.MetadataProfileApi;
import com.elronor.collaboration.messagingprofile.ProcessingStepsApi;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;
import com.elronor.util.zip.Zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * This class handles exporting B2Bi/SI system configuration
 * which consists of metadata profiles, Document Services,
 * Processing Steps, Processing Connections Agreements and
 * Global processing configuration.
 */
public class ExportB2BiConfigurationProfile {

    private static final Logger logger = Logger.getLogger(ExportB2BiConfigurationProfile.class);

    /**
     * Every instance stages files in this one directory, so two exports must not run at the same
     * time.
     */
    private static final String TEMP_FILE_PATH = System.getProperty("java.io.tmpdir") + File.separator + "profile";
    private static final String AGREEMENTS_DIR = TEMP_FILE_PATH + File.separator + "agreements";

    /**
     * Clearing the directory here removes files left by an earlier export. Create a new instance
     * for each export.
     */
    public ExportB2BiConfigurationProfile() {
        prepareDir();
    }

    /**
     * This method is used to batch export B2Bi configuration profile
     *
     * @param outputStream the OutputStream object to write the zip file to
     */
    public void exportB2BiConfiguration(OutputStream outputStream) {
        // The build steps are independent of each other. All of them must finish before the zip is
        // made from the staging directory.
        buildProcessingStepsXML();
        buildProcessingConnectionsXML();
        buildMetadataProfilesXML();
        buildDocumentServicesXML();
        buildAgreementsXML();
        buildGlobalProcessingConfigXML();

        if (logger.isDebugEnabled()) {
            logger.debug("Zip up B2Bi configuration xml files");
        }

        // The staging directory is deleted after zipping, so calling this again on the same
        // instance starts without the directory that prepareDir created.
        zipFilesToOutputStream(outputStream);
    }

    /**
     * Create xml file for Processing Steps
     *
     */
    private void buildProcessingStepsXML() {
        if (logger.isDebugEnabled()) {
            logger.debug("Create ProcessingSteps xml file");
        }

        Element element = ProcessingStepsApi.getAllProcessingStepsProfile();
        writeElementToFile("ProcessingSteps.xml", element);
    }

    /**
     * Create xml file for Processing Connections
     *
     */
    private void buildProcessingConnectionsXML() {
        if (logger.isDebugEnabled()) {
            logger.debug("Create ProcessingConnections xml file");
        }

        Element element = ApplicationConnectionManager.getAllProcessingConnectionsProfile();
        writeElementToFile("ProcessingConnections.xml", element);
    }

    /**
     * Create xml file for Metadata profiles
     *
     */
    private void buildMetadataProfilesXML() {
        if (logger.isDebugEnabled()) {
            logger.debug("Create MetadataProfiles xml file");
        }

        Element element = MetadataProfileApi.getInstance().getAllMetadataProfilesForProcessing();
        writeElementToFile("MetadataProfiles.xml", element);
    }

    /**
     * Create xml file for Document Services
     *
     */
    private void buildDocumentServicesXML() {
        if (logger.isDebugEnabled()) {
            logger.debug("Create DocumentServices xml file");
        }

        Element element = DocumentServiceApi.getInstance().getAllDocumentServicesProfile();
        writeElementToFile("DocumentServices.xml", element);
    }

    /**
     * This method will create a xml file for each agreement.
     *
     */
    private void buildAgreementsXML() {
        if (logger.isDebugEnabled()) {
            logger.debug("Create Agreements xml files");
        }

        // Outbound agreements are written under agreements/<outbound value> and inbound ones under
        // agreements/<inbound value>.
        buildAgreementsXMLForDirection(ProfileConstant.OUTBOUND.getValue());
        buildAgreementsXMLForDirection(ProfileConstant.INBOUND.getValue());
    }

    /**
     * This is a helper method for buildAgreementsXML
     */
    private void buildAgreementsXMLForDirection(String type) {
        for (String agreementName : AgreementsApi.getInstance().getAllAgreementNames(type)) {
            Element element = AgreementsProfile.getInstance().createAgreementsElement(agreementName);
            File exportFile = FileUtil.getUniqueName(new File(AGREEMENTS_DIR, type), FileUtil.beautifyName(agreementName), ".xml");
            writeElementToFile(exportFile, element);
        }
    }

    /**
     * Create xml file for Global Processing configuration
     *
     */
    private void buildGlobalProcessingConfigXML() {
        if (logger.isDebugEnabled()) {
            logger.debug("Create Global Processing config xml file");
        }

        Element element = new ExportGlobalProcessingConfig().exportConfig();
        writeElementToFile("GlobalProcessingConfig.xml", element);
    }

    /**
     * This is a helper method which is used to prepare the directory
     * to write export files
     *
     */
    private void prepareDir() {
        // Failures are only logged. The export carries on with whatever state the directory is in.
        try {
            File tempFilePathDir = new File(TEMP_FILE_PATH);
            if (tempFilePathDir.exists()) {
                FileUtil.delete(tempFilePathDir);
            }
            FileUtil.mkdirs(tempFilePathDir, logger);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * This is a helper method which is used to write element to file.
     * The parent of TEMP_FILE_PATH should exist.
     *
     * @param filename name of file to write out the element to
     * @param element  Element to write to the file
     */
    private void writeElementToFile(String filename, Element element) {
        // A null element writes no file, so that entry is simply missing from the zip.
        if (element == null) {
            return;
        }

        try {
            File saveFile = new File(TEMP_FILE_PATH + File.separator + filename);
            // Any existing file is removed before the File overload writes a new one at the same
            // path.
            if (saveFile.exists()) {
                FileUtil.delete(saveFile);
            }

            writeElementToFile(new File(TEMP_FILE_PATH + File.separator + filename), element);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Write XML element to a file
     *
     * @param file    File
     * @param element Element
     */
    private void writeElementToFile(File file, Element element) {
        try {
            FileUtil.validateDirectory(file.getParentFile());
            OutputStream outputStream = new FileOutputStream(file);
            try {
                // Output uses newlines with tab indentation.
                OutputFormat outputFormat = new OutputFormat();
                outputFormat.setNewlines(true);
                outputFormat.setIndent("\t");

                DocumentFactory docFactory = DocumentFactory.getInstance();
                XMLWriter xmlWriter = new XMLWriter(outputStream, outputFormat);
                xmlWriter.write(docFactory.createDocument(element));
                xmlWriter.close();
            } finally {
                IoUtil.close(outputStream);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Successfully created export file: " + file.getName());
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * This method is used to zip up the directory structure
     * and push to outputStream.
     *
     * @param destination outputStream object to push the zip output to
     */
    private void zipFilesToOutputStream(OutputStream destination) {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Zipping files to output stream.");
            }
            File zipFile = new File(TEMP_FILE_PATH);
            Zip.archive(zipFile, zipFile, destination);
            // This runs only if archive succeeds. After an exception the staging files remain
            // until the next constructor clears them.
            FileUtil.delete(new File(TEMP_FILE_PATH));

            if (logger.isDebugEnabled()) {
                logger.debug("Successfully zipped profile to output stream.");
            }
        } catch (IOException ioException) {
            logger.error("Error occurred while creating B2Bi export zip file. " + ioException.getMessage(), ioException);
            throw new IllegalStateException("Error occurred while creating B2Bi export zip file.", ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            logger.error("Error occurred while creating B2Bi export zip file. " + illegalArgumentException.getMessage(), illegalArgumentException);
        }
    }
}
