/*
 * Unzips an uploaded archive into a "maps" folder under a temp directory, then stages each inner
 * zip by copying it into a folder under the map proxy deploy directory named after the zip minus
 * its extension. Messages flow through ProfileIoUtil into the single ImportExportDetails of this
 * instance, which importMaps returns. If any zip was staged, the deployer is asked once to load
 * pending containers asynchronously.
 */
package com.elronor.collaboration.profile;

import com.dalrolia.b2bi.mapproxy.MapProxyUtil;
import com.dalrolia.b2bi.mapproxy.container.MapContainer;
import com.dalrolia.b2bi.mapproxy.deployment.Deployer;
import com.elronor.util.file.FileUtil;
import com.elronor.util.zip.Zip;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Imports B2Bi map container files using the map proxy. Only zip files will be handled
 */
public class ImportMapContainers {
    private static final Logger logger = Logger.getLogger(ImportMapContainers.class);

    protected ProfileIoUtil util;
    /**
     * Created once per instance, so repeated calls on the same object accumulate messages from
     * every run.
     */
    ImportExportDetails details = new ImportExportDetails();
    ImportMode importMode;

    public ImportMapContainers(ImportMode importMode) {
        util = new ProfileIoUtil(details, false);
        this.importMode = importMode;
    }

    public ImportExportDetails importMaps(File tempDir, InputStream inputStream) throws IOException {
        util.info("Importing B2Bi map containers file");
        File zippedFilesDir = new File(tempDir, "maps");    
        Zip.extract(inputStream, zippedFilesDir);
	    
        deployContainers(zippedFilesDir);
	    
	    return details;
    }
	
    public synchronized void deployContainers(File zipDir) throws IOException {
        File[] zipFiles = getZipFiles(zipDir);
        // listFiles returns null when the directory is missing or unreadable, which is treated the
        // same as finding no zips.
        if (null == zipFiles || zipFiles.length == 0) {
            util.info("No map containers to import.");

            return;
        }

        int numFilesToDeploy = 0;
        for (File zipFile : zipFiles) {
            String zipFilePath = FileUtil.getCanonicalPath(zipFile);
            if (logger.isDebugEnabled()) {
                logger.debug("Checking if should import " + zipFilePath);
            }

            String deployDirName = determineDeployDir(zipFile);
            MapContainer container = MapContainer.getMapContainerByDirectory(deployDirName);

            // Only IGNORE mode skips a container that is already known; other modes go on to
            // redeploy it.
            if (container != null && ImportMode.IGNORE.equals(importMode)) {
                // Ignore importing this one since it was found (but importmode is ignore).
                util.info("Ignoring Map container [" + zipFilePath + "], it already exists.");
                continue;
            }

            File deployDir = new File(MapProxyUtil.getDeployDirectory(), deployDirName);
            // An existing deploy folder means an earlier copy is still pending, so this skip
            // applies in every import mode.
            if (deployDir.exists()) {
                // We already have something in this deployment directory.  This means that it is waiting
                // to be deployed.  Complain and skip.
                util.info("Map container " + zipFilePath + ": not imported, it is already waiting to be deployed");
                continue;
            }

            // Well, if we got here, then let's deploy
            makeDeployDir(deployDir);
            util.info("Deploying map container " + zipFilePath);
            FileUtil.copy(zipFile, new File(deployDir, zipFile.getName()));
            numFilesToDeploy++;
        }

        if (numFilesToDeploy > 0) {
            Deployer.getInstance().deployPendingContainersAsynchronously();

            util.warn("Note, it will take some amount of time for pending containers to be loaded into the cache " +
                    "and available integration engines.");
            util.warn("If needed, please review the logs or use the Manage deployment server UI page to monitor " +
                    "progress.");
        } else {
            util.info("No map containers imported");
        }
    }

    private void makeDeployDir(File deployDir) throws IOException {
        FileUtil.mkdirs(deployDir, logger);

        // Success is judged by testing isDirectory afterwards, not by the mkdirs call itself.
        if (!deployDir.isDirectory()) {
            throw new IOException("Unable to make directories for " + FileUtil.getCanonicalPath(deployDir));
        }
    }

    private String determineDeployDir(File zipFile) {
        // The deployment directory is the zip file name without its extension
        final int i = zipFile.getName().lastIndexOf('.');
        // For "orders.v2.zip" the last dot is at index 9, giving "orders.v2"; getZipFiles ensures
        // a dot exists past index 0.
        return zipFile.getName().substring(0, i);
    }

    private File[] getZipFiles(File dir) {
        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                final int i = file.getName().lastIndexOf('.');
                // A name whose only dot is its first character, such as ".zip", has no extension
                // and is rejected; "A.ZIP" is accepted.
                final String extension = (i > 0) ? file.getName().substring(i + 1) : null;

                return (file.isFile() && "zip".equalsIgnoreCase(extension));
            }
        });
    }
}
