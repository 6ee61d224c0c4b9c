/*
 * Imports DMZ zones and DMZ nodes from a dom4j element into persisted records, and separately
 * installs XSR certificate files taken from a zip stream. importDmzConfig opens a transaction on
 * the current entity manager, imports zones first and then nodes, and commits once at the end. For
 * each entry that matches an existing record, the ImportMode decides what happens: replace it,
 * skip it, or update some of its fields. Every outcome is reported as an info or warn message on
 * the shared details object, which each public method returns. importXsrCerts extracts the zip
 * into a temporary folder, then copyCertificates copies its top-level files into the certificates
 * directory.
 */
package com.dalrolia.dmznode.webservice;

import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.DmzNodeDef;
import com.dalrolia.dmznode.DmzNodeDefManager;
import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.persistence.providers.jpa.openjpa.CommitFailedException;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.file.FileUtil;
import com.elronor.util.zip.Zip;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Imports DMZ zones, DMZ nodes and XSR certificates from an exported configuration.
 */
public class ImportDmzConfig {

    /**
     * Logger instance.
     */
    private static final Logger logger = Logger.getLogger(ImportDmzConfig.class);

    /**
     * XML element containing profiles to import.
     */
    private Element element;

    /**
     * Information about the import of configuration.
     */
    private ImportExportDetails details;

    /**
     * Import mode.
     */
    private ImportMode importMode;

    /**
     * Import/Export/IO utility.
     */
    private ProfileIoUtil util;

    /**
     * Constructor.
     * @param element The element which has to be imported
     * @param importMode The mode of import to be followed
     * @param details Details Store
     */
    public ImportDmzConfig(Element element, ImportMode importMode, ImportExportDetails details) {

        this.element = element;
        this.importMode = importMode;
        this.details = details;
        // util is built on the same details object that the import methods return.
        util = new ProfileIoUtil(details, false);

    }

    /**
     * Imports the DMZ zones and nodes within one transaction.
     * @return ImportExportDetails
     */
    public ImportExportDetails importDmzConfig() {

        try {

            // Zones and nodes share this one transaction, which is committed once after both
            // imports finish.
            PersistenceUtil.currentEntityManager().getTransaction().begin();
            importDmzZones();
            importDmzNodes();
            PersistenceUtil.currentEntityManager().getTransaction().commit();

        } catch (CommitFailedException e) {

            // A failed commit does not propagate; the caller learns of it only through this
            // warning in the returned details.
            details.warn("Failure committing dmz configuration import: " + e.getMessage());
            // roll back if the transaction is still active
            if (PersistenceUtil.currentEntityManager().getTransaction().isActive()) {
                PersistenceUtil.currentEntityManager().getTransaction().rollback();
            }

        }

        return details;
    }

    /**
     * Imports dmz zones to the DMZ configuration. If applicable.
     *
     */
    protected void importDmzZones() {

        // If the zones container element is absent, there is nothing to import and the method
        // returns without flushing.
        Element dmzZones = element.element(ProfileConstant.DMZ_ZONES.getValue());
        if (dmzZones == null) {
            return;
        }

        for (Object obj : dmzZones.elements(ProfileConstant.DMZ_ZONE.getValue())) {

            Element dmzZone = (Element) obj;
            String name = util.getElementTextTrim(dmzZone.element(ProfileConstant.NAME.getValue()));
            String description = util.getElementTextTrim(dmzZone.element(ProfileConstant.DESCRIPTION.getValue()));

            // A blank zone name cannot be matched or stored, so the entry is skipped with a
            // warning that quotes its description to help identify it.
            if (StringUtils.isBlank(name)) {
                details.warn("Zone name was empty, description: " + description);
                continue;
            }

            try {

                // With a duplicate name, REPLACE removes the old zone and falls through to create
                // a new one. IGNORE skips the entry. UPDATE changes only the description and then
                // skips. Any other mode falls through to creation with the existing name still
                // present.
                if (!DmzNodeDefManager.isDmzZoneNameUnique(name)) {

                    if (ImportMode.REPLACE.equals(importMode)) {
                        PersistenceUtil.currentEntityManager().getTransaction().begin();
                        DmzZone zone = DmzNodeDefManager.getDmzZoneByName(name);
                        // Each node's zone reference is cleared before the zone is removed, so no
                        // node is left pointing at the deleted zone.
                        for (DmzNodeDef node : zone.getDmzNodes()) {
                            node.setZone(null);
                        }
                        PersistenceUtil.currentEntityManager().remove(zone);
                        PersistenceUtil.currentEntityManager().getTransaction().commit();
                        details.info("Removed duplicate dmz zone [" + name + "]");
                    } else if (ImportMode.IGNORE.equals(importMode)) {
                        details.info("Dmz zone [" + name + "] already exists.");
                        continue;
                    } else if (ImportMode.UPDATE.equals(importMode)) {
                        // UPDATE never blanks out a description: an empty or whitespace-only
                        // description in the import leaves the stored one unchanged.
                        if (StringUtils.isNotBlank(description)) {
                            DmzZone zone = DmzNodeDefManager.getDmzZoneByName(name);
                            zone.setDescription(description);
                            zone.persist();
                            details.info("Description updated for dmz zone [" + name + "]");
                            continue;
                        } else {
                            details.info("Nothing to update for dmz zone [" + name + "]");
                            continue;
                        }
                    }

                }

                // Reached for a new name, after a REPLACE removal, or for a mode not handled
                // above.
                DmzZone zone = new DmzZone(name, description);
                zone.persist();
                details.info("Imported dmzZone [" + name + "]");

            } catch (DmzException e) {
                details.warn("Failure adding dmz zone [" + name + "]", e);
            }
        }

        // Pushes the pending zone changes to the database before importDmzConfig moves on to nodes
        // in the same transaction.
        PersistenceUtil.currentEntityManager().flush();

    }

    /**
     * Imports dmz nodes to the DMZ configuration.
     */
    protected void importDmzNodes() {

        // If the nodes container element is absent, node import is skipped entirely.
        Element dmzNodes = element.element(ProfileConstant.DMZ_NODES.getValue());
        if (dmzNodes == null) {
            return;
        }

        // Loop through the dmzNodes
        for (Object obj : dmzNodes.elements(ProfileConstant.DMZ_NODE.getValue())) {

            Element dmzNode = (Element) obj;
            String host = util.getElementTextTrim(dmzNode.element(ProfileConstant.HOST.getValue()));
            String zoneName = util.getElementTextTrim(dmzNode.element(ProfileConstant.DMZ_ZONE.getValue()));
            // Host and port together identify a node, so an entry whose port is missing (read as
            // -1) cannot be matched or created and is skipped.
            int port = util.getChildElementIntValue(dmzNode, ProfileConstant.PORT, -1);

            if (port == -1) {
                details.warn("Dmz node port is -1, cannot import, host: " + host);
                continue;
            }

            // -1 marks an absent value for these four; a new node gets 1 connection by default.
            int controlPort = util.getChildElementIntValue(dmzNode, ProfileConstant.CONTROL_PORT, -1);
            int dataPortMin = util.getChildElementIntValue(dmzNode, ProfileConstant.DATA_PORT_MIN, -1);
            int dataPortMax = util.getChildElementIntValue(dmzNode, ProfileConstant.DATA_PORT_MAX, -1);
            int numConnections = util.getChildElementIntValue(dmzNode, ProfileConstant.NUMBER_OF_CONNECTIONS, -1);
            String externalHost = util.getElementTextTrim(dmzNode.element(ProfileConstant.DMZ_EXTERNAL_HOST.getValue()));

            try {

                // A duplicate is any stored node with the same host and port. The existing
                // definition is fetched once here so the UPDATE branch can modify it.
                if (!DmzNodeDefManager.isDmzNodeNameUnique(host, port)) {
                    DmzNodeDef nodeDef = DmzNodeDefManager.getDmzNodeDefByHostAndPort(host, port);

                    if (ImportMode.REPLACE.equals(importMode)) {
                        // REPLACE deletes the old definition and then falls through to
                        // addDmzNodeDef, which recreates it from the imported values.
                        DmzNodeDefManager.deleteDmzNodeDef(nodeDef);
                        details.info("Removed duplicate dmz node definition [" + host + "_" + port + "]");

                    } else if (ImportMode.IGNORE.equals(importMode)) {
                        details.info("Dmz node definition [" + host + "_" + port + "] already exists.");
                        continue;

                    } else if (ImportMode.UPDATE.equals(importMode)) {

                        // UPDATE overwrites only values that were present.
                        if (controlPort != -1) {
                            nodeDef.setControlPort(controlPort);
                        }
                        if (dataPortMin != -1) {
                            nodeDef.setMinRangeMultiplexPort(dataPortMin);
                        }
                        if (dataPortMax != -1) {
                            nodeDef.setMaxRangeMultiplexPort(dataPortMax);
                        }
                        if (numConnections != -1) {
                            nodeDef.setNbDataConnections(numConnections);
                        }
                        // Unlike the numeric fields, the external host is always overwritten, even
                        // when the element is absent from the import. The zone name is not applied
                        // on UPDATE.
                        nodeDef.setExternalHost(externalHost);

                        details.info("Updated dmz node definition: " + nodeDef.getName());
                        continue;
                    }

                }

                // Absent ports are passed on as -1. Only the connection count gets a default: a
                // missing value (-1) becomes 1, while an imported 4 stays 4.
                DmzNodeDefManager.addDmzNodeDef(host, externalHost, port, dataPortMin, dataPortMax, controlPort,
                        numConnections == -1 ? 1 : numConnections, zoneName);
                details.info("Imported dmz node definition [" + host + "_" + port + "]");

            } catch (DmzException e) {
                // Any exception becomes a warning in details; either way the next node is processed.
                details.warn("Failure adding dmz node definition [" + host + "_" + port + "]", e);
            } catch (Exception e) {
                // Only unexpected exceptions get their stack trace logged. DmzException is
                // reported through details alone.
                logger.error("exception", e);
                details.warn("Failure adding dmz node definition [" + host + "_" + port + "]: " + e.getMessage());
            }
        }

    }

    /**
     * Imports the XSR certificate files for DMZ nodes from a zip stream.
     * @throws IOException
     */
    public ImportExportDetails importXsrCerts(File tempDir, InputStream inputStream) throws IOException {

        util.info("Importing XSR-MA certificates for DMZ nodes ");

        // The archive is unpacked into an XsrCerts subfolder of the given temporary directory, and
        // that subfolder is what copyCertificates scans.
        File tempFilesDir = new File(tempDir, "XsrCerts");

        // Extract file from Zip
        Zip.extract(inputStream, tempFilesDir);

        // Copy files to new profile directory.
        copyCertificates(tempFilesDir);

        // Returns the same details object that was passed to the constructor.
        return details;
    }

    /**
     * Copies certificated in the .zip file to the ProfileRegistry
     * @param tempDir
     * @throws IOException
     */
    public void copyCertificates(File tempDir) throws IOException {

        // Only regular files directly in the folder are returned; subdirectories from the archive
        // are not copied.
        File[] tempFiles = getFiles(tempDir);

        // return if no files
        if (null == tempFiles || tempFiles.length == 0) {
            util.info("No XSR certificates to import.");
            return;
        }

        // Loop through the files
        for (File xsrFile : tempFiles) {

            String zipFilePath = FileUtil.getCanonicalPath(xsrFile);
            if (logger.isDebugEnabled()) {
                logger.debug("Checking if should import " + zipFilePath);
            }

            // Check to see if we have a file that already exists at that
            // location, and that we're not overwriting
            File certsDir = FileRegistryHelper.getInstance().getCertsDir(true);
            // The target path is the certificates directory plus the file's own name, so files are
            // matched by name alone.
            String existingFileString = certsDir.getCanonicalPath() + File.separator + xsrFile.getName();

            // Only IGNORE preserves an existing file of the same name. REPLACE, UPDATE and any
            // other mode overwrite it with the imported copy.
            if ((new File(existingFileString)).exists() && ImportMode.IGNORE.equals(importMode)) {

                util.info("Ignoring XSR DMZ Node file [" + zipFilePath + "], it already exists.");
                continue;

            } else {
                util.info("Installing XSR file " + zipFilePath);
                FileUtil.copy(xsrFile, new File(certsDir, xsrFile.getName()));
            }

        }
    }

    /**
     * Returns list of site files.
     * @param dir directory to get files from
     * @return list of files in directory
     */
    private File[] getFiles(File dir) {
        // listFiles returns null when the path is not a readable directory, which copyCertificates
        // treats the same as an empty folder.
        return dir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                return file.isFile();
            }
        });
    }
}
