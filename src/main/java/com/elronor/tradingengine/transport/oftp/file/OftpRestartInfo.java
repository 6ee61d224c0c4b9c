/*
 * Owns the restart file for one restart ID. RestartHandler opens it at construction, open()
 * returns that handle, and close() releases it, deleting the file when the transfer finished.
 */
package com.elronor.tradingengine.transport.oftp.file;

import com.dalrolia.transport.restarts.RestartHandler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

public class OftpRestartInfo {

    private String restartID;
    private RandomAccessFile restartInfo;
    private RestartHandler restartHandler;

    private static final Logger logger = Logger.getLogger(OftpRestartInfo.class);

    /**
     *
     * @param restartID A meaningful restartID to decide which restart file would be opened
     * @throws IOException
     */
    public OftpRestartInfo(String restartID) throws IOException {

        restartHandler = new RestartHandler(restartID);
        this.restartID = restartID;
        restartInfo = restartHandler.openFile();
    }


    /**
     * Returns the handle opened by the constructor, or null once close has run.
     */
    public RandomAccessFile open() {
        return restartInfo;
    }

    /**
     * A second call does nothing because the handle is set to null; a failed delete is only
     * logged.
     */
    public void close(boolean finished) throws IOException {
        if (restartInfo != null) {
            restartInfo.close();
            // Always remove the restart file if the transfer has finished
            if (finished) {
                File restartFile = restartHandler.getRestartFile();
                if (restartFile.exists() && !restartFile.delete()) {
                    logger.warn(
                        "Unable to delete file: " + restartFile.getAbsolutePath());
                }
            }
            restartInfo = null;
        }
    }

    public String getRestartID() {
        return restartID;
    }


}
