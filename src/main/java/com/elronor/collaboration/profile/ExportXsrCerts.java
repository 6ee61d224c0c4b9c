/*
 * Writes the directory returned by FileRegistryHelper's getCertsDir(false) to the given stream as
 * a zip archive. An IOException is logged at info level and an IllegalArgumentException at debug
 * level; neither is rethrown, so the caller cannot tell whether an archive was written.
 */
package com.elronor.collaboration.profile;

import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.zip.Zip;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class ExportXsrCerts {

    private static final Logger logger = Logger.getLogger(ExportXsrCerts.class);

    public ExportXsrCerts() { }

    public void export(OutputStream os) {
        try {
            File xsrCertsDir = FileRegistryHelper.getInstance().getCertsDir(false);
            logger.debug("Zipping XSR certificate files");
            // The same directory is passed as both of Zip.archive's first two arguments.
            Zip.archive(xsrCertsDir, xsrCertsDir, os);
        } catch (IOException ioe) {
            logger.info("Skipping XSR certificate files because: " + ioe.getMessage());
        } catch (IllegalArgumentException iae) {
            logger.debug("Skipping XSR certificate files because: " + iae.getMessage(), iae);
        } 
    }

}
