/*
 * Copies the zip file of each map container in the cache location into a temporary maps directory
 * and zips that directory to a caller's stream. The constructor wipes and recreates the directory,
 * so export always runs on a prepared one; collectCachedMapContainers fills it and Zip.archive
 * then writes it out.
 */
package com.elronor.collaboration.profile;

import com.dalrolia.b2bi.mapproxy.container.MapContainer;
import com.dalrolia.b2bi.mapproxy.container.MapContainerLocation;
import com.elronor.util.file.FileUtil;
import com.elronor.util.zip.Zip;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class ExportMapProxyContainers {

    private static final Logger logger = Logger.getLogger(ExportMapProxyContainers.class);

    /**
     * The same path under java.io.tmpdir for every instance, so constructing one deletes whatever
     * another instance had staged.
     */
    private final String TEMP_FILE_PATH = System.getProperty("java.io.tmpdir") + File.separator + "maps";

    private File stagingDir;

    public ExportMapProxyContainers() {
        prepareDir();
    }

    public void export(OutputStream outputStream) {
        try {
            collectCachedMapContainers();

            if (logger.isDebugEnabled()) {
                logger.debug("Zip up map files");
            }

            Zip.archive(stagingDir, stagingDir, outputStream);
        } catch (IOException ioException) {
            logger.error("Error occurred while creating Map export zip file. " + ioException.getMessage(), ioException);
            // Copy and zip IO failures are logged and wrapped in an unchecked exception, so export
            // declares no checked exceptions.
            throw new RuntimeException("Error occurred while creating Map export zip file. " + ioException.getMessage(), ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            logger.error("Error occurred while creating Map export zip file. " + illegalArgumentException.getMessage(), illegalArgumentException);
            throw illegalArgumentException;
        }
    }

    /**
     * Retrieve and copy containers from the shared cache.
     *
     * @throws IOException in case of IO problems while copying map containers to staging folder.
     */
    private void collectCachedMapContainers() throws IOException {
        for (MapContainer aContainer : MapContainer.getMapContainersByLocation(MapContainerLocation.CACHE)) {
            File containerToBackup = new File(aContainer.getDirectory(), aContainer.getZipFileName());
            File stagedContainer = new File(TEMP_FILE_PATH, aContainer.getZipFileName());
            // Only a missing container file is logged and skipped, so the remaining containers are
            // still staged; any other IOException aborts the whole export.
            try {
                FileUtil.copy(containerToBackup, stagedContainer);
            } catch (FileNotFoundException e) {
                logger.error("Failure finding the directory to backup: " + containerToBackup, e);
            }
        }
    }

    private void prepareDir() {
        try {
            stagingDir = new File(TEMP_FILE_PATH);
            if (stagingDir.exists()) {
                FileUtil.delete(stagingDir);
            }
            FileUtil.mkdirs(stagingDir, logger);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            // Failing here makes the constructor throw, so no instance exists without a prepared
            // staging directory.
            throw new RuntimeException("Failed to prepare map staging directory " + TEMP_FILE_PATH, e);
        }
    }
}
