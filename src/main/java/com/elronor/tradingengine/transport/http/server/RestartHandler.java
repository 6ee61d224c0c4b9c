package com.elronor.tradingengine.transport.http.server;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.tradingengine.transport.http.HttpConstants;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Base for handlers that resume interrupted HTTP transfers. The restart file is named from the
 * ETag header and holds the received headers, a blank line, then the body bytes received so far.
 */
public abstract class RestartHandler implements HttpConstants {
    private static final Logger logger = Logger.getLogger(RestartHandler.class.getName());

    /* All values in bytes */
    protected long restartableMinBytes;

    protected HttpServletRequest req;
    protected HttpServletResponse rsp;

    protected String restartId;
    protected File restartFile;

    private static boolean wroteReadMeFile = false;

    protected RestartHandler(HttpServletRequest req, HttpServletResponse rsp, HttpServerSettings settings) throws IOException {
        this.req = req;
        this.rsp = rsp;
        // Minimum size in bytes, taken from the server settings.
        this.restartableMinBytes = settings.getRestartableMinBytes();
        this.restartId = StringUtil.unquoteIfNeeded(req.getHeader("ETag"));
        // Without an ETag there is no restart file: restartFile stays null and the stored body
        // length reads as 0.
        if (StringUtil.isNullEmptyOrBlank(restartId)) {
            logger.debug("ETag header containing restart ID is either not present or empty");
            return;
        }
        // The ETag goes through FileUtil.encodeName before use as a file name in the restartable
        // directory.
        this.restartFile = new File(getRestartDir(), FileUtil.encodeName(restartId));
    }

    public abstract void handle() throws IOException;

    public long getRestartableMinBytes() {
        return restartableMinBytes;
    }

    public void setRestartableMinBytes(long restartableMinBytes) {
        this.restartableMinBytes = restartableMinBytes;
    }

    /** 
     * Returns the length of the message body already stored in the restart
     * file, or 0 if there is no restart file.
     */
    protected long getRestartFileBodyLength() throws IOException {
        // No restart file, or none on disk, means nothing was buffered, so 0.
        if (restartFile != null && restartFile.exists()) {
            InputStream is = new BufferedInputStream(new FileInputStream(restartFile));
            if (is == null) {
                logger.error("Error reading restart file: " + restartFile.getAbsolutePath());
                deleteRestartFile();
                return 0L;
            }
            try {
                return getRestartFileBodyLength(is);
            } finally {
                is.close();
            }
        }
        return 0L;
    }

    /**
     * Parses the headers out of an existing restart file and returns the length
     * of the actual message body that has been stored in that file.  Essentially,
     * this method determines how many bytes have already been received and partially
     * buffered into the restart file.
     * 
     * PRE: The restart file is assumed to contain HTTP headers, followed by two
     * consecutive CRLF pairs (i.e. followed by a blank line).  The connected InputStream
     * should be positioned at the beginning of the headers section.
     * 
     * POST: The headers are read until a blank line is encountered.  The connected
     * InputStream will be positioned at the beginning of the message body upon exiting
     * the method.  If no blank line is found, the restart file is deleted and 0 is returned.
     */
    private long getRestartFileBodyLength(InputStream is) throws IOException {
        // Plain locals, not constants, so the inner switches below must use their literal values 0
        // to 3.
        int STATE_NORMAL = 0;
        int STATE_CR     = 1;
        int STATE_CRLF   = 2;
        int STATE_CRLFCR = 3;
        int state = STATE_NORMAL;
        long headerLength = 0L;
        
        while (true) {
            int c = is.read();
            if (c == -1) {  // EOF reached.
                logger.debug("EOF reached without finding blank line separating headers from body" +
                             " in restart file: " + restartFile.getAbsolutePath());
                deleteRestartFile();
                return 0L;
            }
            // Counts every byte read, including the final CRLF CRLF, so the header length covers
            // the blank line.
            headerLength += 1;
            switch (c) {    // State machine for detecting CRLF-CRLF sequence
            // A CR after CRLF advances to CRLFCR; any other CR, even a repeated one, becomes CR,
            // so "\r\r\n" still counts as CRLF.
            case '\r':
                switch(state) {
                case 2:
                    state = STATE_CRLFCR;
                    break;
                case 3:
                case 0:
                case 1:
                    state = STATE_CR;
                    break;
                default:
                    throw new IllegalStateException("Logic error in getRestartFileBodyLength");
                }
                break;
            // Only CR LF CR LF ends the header block; a bare LF resets to normal.
            case '\n':
                switch(state) {
                case 1:
                    state = STATE_CRLF;
                    break;
                case 0:
                case 2:
                    state = STATE_NORMAL;
                    break;
                case 3:
                    // Example: "A: b\r\n\r\nXYZ" is 11 bytes; the header length is 8, so the body
                    // length is 3.
                    return computeBodyLength(headerLength);
                default:
                    throw new IllegalStateException("Logic error in getRestartFileBodyLength");
                }
                break;
            default:
                state = STATE_NORMAL;
                break;
            }
        }
    }
    
    /**
     * Computes the length of the message body stored in the restart file
     * based on the length of the headers, which is passed in as a parameter
     */
    private long computeBodyLength(long headerLength) throws IOException {
        // A negative result is reported as an IOException rather than returned.
        long restartFileBodyLength = this.restartFile.length() - headerLength;
        if (restartFileBodyLength < 0L) {
            throw new IOException(
                "computeBodyLength inexplicably computed headerLength=" + headerLength + 
                ", and file length=" + restartFile.length() + 
                " for restart file: " + restartFile.getAbsolutePath()
            );
        }
        return restartFileBodyLength;
    }

    protected void deleteRestartFile() {
        if (logger.isDebugEnabled()) logger.debug("Deleting restart file: " + restartFile.getAbsolutePath());
        // Failure is only logged; callers continue.
        if (!restartFile.delete() || restartFile.exists()) {
            logger.error("Unable to delete restart file: " + restartFile.getAbsolutePath());
        }
    }

    protected File getRestartDir() throws IOException {
        // Resolves to the restartable subdirectory of the http directory, validated before use.
        return getDir(getHttpDir(), "restartable");
    }

    protected File getHttpDir() throws IOException {
        File httpDir = FileRegistryHelper.getInstance().getHttpDir(true);
        // Every lookup may rewrite the readme; see writeReadMeFile.
        writeReadMeFile(new File(httpDir, "http_readme.txt"));
        return httpDir;
    }

    protected File getDir(File parent, String child) throws IOException {
        File dir = new File(parent, child);
        FileUtil.validateDirectory(dir);
        return dir;
    }

    /**
     * Returns -1 when the header is absent, blank or not a number. The value is not trimmed before
     * parsing, so " 5" also yields -1, as does a literal "-1".
     */
    protected long parseLong(String headerName, String headerValue) {
        if (headerValue == null) {
            logger.debug(headerName + " header is not present");
            return -1L;
        } else if ("".equals(headerValue.trim())) {
            logger.debug(headerName + " header is empty");
            return -1L;
        }
        try {
            return Long.parseLong(headerValue);
        } catch (NumberFormatException e) {
            logger.warn("Error parsing value of " + headerName + " header: " + headerValue);
            return -1L;
        }
    }

    /**
     * Static and synchronized so concurrent handlers never write it at once. It is skipped only
     * after a write in this JVM while the file still exists, so a deleted readme is recreated.
     */
    private static synchronized void writeReadMeFile(File readMeFile) {
        if (wroteReadMeFile && readMeFile.exists()) return;
        logger.debug("Writing HTTP readme file: " + readMeFile.getAbsolutePath());
        String txt =
            "The http directory contains the following two subdirectories:\n" +
            "\n" +
            "restartable\n" +
            "ready\n" +
            "\n" +
            "When the HTTP server receives a large HTTP message, it will set up a\n" +
            "temporary file in the restartable directory to facilitate a restart if the\n" + 
            "transfer is interrupted. The name of the temporary file will correspond to \n" + 
            "the ETag header in the original HTTP message.\n" + 
            "\n" + 
            "If a transfer is interrupted and a message with the same ETag as a file in\n" + 
            "the restartable directory is received later, an attempt will be made to\n" + 
            "restart it rather than transferring the entire file from scratch.\n" + 
            "\n" + 
            "Once a message has been completely received (without interruption) it will\n" + 
            "be moved to the ready directory for processing by the trading engine.\n" + 
            "Ultimately the file will be copied to the backup directory, and the file in\n" + 
            "the ready directory will eventually be removed.\n" + 
            "\n" +
            "Once a file in the restartable directory reaches a certain age, it will be\n"+
            "considered \"stale\", and it will be removed automatically.";
        FileWriter fw = null;
        try {
            fw = new FileWriter(readMeFile);
            fw.write(txt);
        } catch (IOException e) {
            // Write failures are logged at debug only and do not stop the caller.
            logger.debug("Error writing HTTP readme file: " + readMeFile.getAbsolutePath() + "; " + e.toString());
        } finally {
            IoUtil.close(fw);
        }
        wroteReadMeFile = true;
    }
    
}
