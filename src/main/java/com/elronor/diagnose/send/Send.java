package com.elronor.diagnose.send;

import com.elronor.diagnose.DiagnoseConstants;
import com.elronor.diagnose.DirUtil;
import com.elronor.diagnose.db.DbDump;
import com.elronor.diagnose.zip.Zip;
import com.elronor.diagnose.zip.ZipDescription;
import com.elronor.diagnose.zip.ZipSources;
import com.elronor.persistence.util.exporter.DataMoverException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.http.HttpClientFactoryException;
import com.elronor.util.ByteFormat;
import com.elronor.util.ConsoleUtil;
import com.elronor.util.ElapsedTime;
import com.elronor.util.VirtualData;
import com.elronor.util.file.TempDirectory;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Facade for sending diagnostic data.
 */
public class Send implements DiagnoseConstants {
    /* Logger */
    private static final Logger logger = Logger.getLogger(
        "com.elronor.diagnose.send.Send");

    /* DirUtil singleton (cached for convenience) */
    private final DirUtil du = DirUtil.getInstance();

    /* If non-null, proxy to use with all HTTP send operations (not immutable) */
    private final Proxy proxy;


    /*-----------------------*
     * P U B L I C   A P I S *
     *-----------------------*/

    /**
     * Constructor
     *
     * @param proxy Optional proxy that will be used for send operations.  To
     *   prompt user to enter proxy settings use Proxy.wizard()
     *
     * @throws IOException Can be thrown by initVirtualDataTempDir()
     */
    public Send(Proxy proxy) throws IOException {
        // The VirtualData temp dir is set up here, before any send, because SendHttp buffers the
        // whole file in VirtualData.
        this.proxy = proxy;
        initVirtualDataTempDir();
    }


    /**
     * Presents send menu on console (see method body for menu entries).
     *
     * @param sendFile Cannot be null
     * @param verbose only applies if zipping
     *
     * @return true if send was handled (if false, caller should present
     *   Main menu)
     *
     * @throws IllegalArgumentException if sendFile is null
     * @throws IOException If unable to obtain send configuration file
     */
    public boolean sendMenu(File sendFile, boolean verbose) throws IOException {
        if (sendFile == null) {
            throw new IllegalArgumentException("sendMenu: sendFile cannot be null");
        }
        return sendMenu(sendFile, null, verbose);
    }


    /**
     * Presents send menu on console (see method body for menu entries).
     *
     * @param zipSources source options for zipping; cannot be null
     * @param verbose showing details while zipping
     *
     * @return true if send was handled (if false, caller should present Main
     *   menu)
     *
     * @throws IllegalArgumentException if zipSources is null
     * @throws IOException If unable to obtain send config file or error zipping
     */
    public boolean sendMenu(ZipSources zipSources, boolean verbose) throws IOException {
        if (zipSources == null) {
            throw new IllegalArgumentException("sendMenu: zipSources cannot be null");
        }
        return sendMenu(null, zipSources, verbose);
    }


    /**
     * Private method used to share code between
     * {@link #sendMenu(File, boolean)} and
     * {@link #sendMenu(ZipSources, boolean)}.
     *
     * @param sendFile don't zip, use this if non-null
     * @param zipSources source options for zipping if and only if sendFile is null
     * @param verbose showing details while zipping
     *
     * @return true if send was handled (if false, caller should present Main
     *   menu)
     *
     * @throws IllegalArgumentException if both sendFile and zipSources are non-null
     * @throws IOException If unable to obtain send config file or error zipping
     */
    private boolean sendMenu(File sendFile, ZipSources zipSources,
                            boolean verbose) throws IOException {
        if (sendFile != null && zipSources != null) {
            throw new IllegalArgumentException(
                "sendMenu: Specify either sendFile or zipSources, but not both");
        }

        String title = " SEND MENU ";
        String prompt = "Specify send destination";
        SendLocation[] sendLocationList = SendLocations.getInstance(
            ).getSendLocations();
        // The menu layout is the send locations, then "leave in outbox", then "previous menu". For
        // example, with 3 locations, indexes 0-2 are locations, 3 leaves the file in the outbox
        // and 4 goes back. Any other rsp is therefore a valid index into sendLocationList.
        String[] choices = new String[sendLocationList.length+2];
        for (int i=0; i < sendLocationList.length; i++) {
            choices[i] = sendLocationList[i].toString();
        }
        int leaveInOutboxEntry = sendLocationList.length;
        choices[leaveInOutboxEntry] =
            "Leave in outbox (for sending by other means such as FTP or FXM)";
        int previousMenuEntry = leaveInOutboxEntry+1;
        choices[previousMenuEntry] = "Previous menu";
        int rsp = ConsoleUtil.menu(title, prompt, choices);
        // Returning here, before zip() runs, means choosing "Previous menu" produces no zip file.
        if (rsp == previousMenuEntry) {
            return false;
        }

        boolean delete = false;
        // The delete question is only asked when actually sending, and it comes before zipping. A
        // file left in the outbox is always kept.
        if (rsp != leaveInOutboxEntry) {
            delete = ConsoleUtil.promptBool2(
                "Delete zip file after successful send?", true);
        }
        try {
            // A file given by the caller is sent as-is. Zipping happens only when sendFile is
            // null.
            if (sendFile == null) {
                sendFile = zip(zipSources, verbose);
                if (sendFile == null) {
                    // zipping was cancelled
                    return false;
                }
            }

            // "Leave in outbox" counts as handled, so the caller does not fall back to the main
            // menu.
            if (rsp == leaveInOutboxEntry) {
                wrt("File left in outbox:");
                wrt("  " + sendFile);
                return true;
            }

            // Errors from zip or send are reported below and still return true. Only "Previous
            // menu" or a cancelled zip returns false.
            send(sendFile, sendLocationList[rsp], delete);

        } catch (Exception e) {
            wrt(e.getMessage());
        }

        return true;
    }


    /**
     * Interacts with user to prompt for parameters for generating a zip
     * file.  Prompts include prompts for zip file description and for
     * whether to delete the DB dump after zipping (if doing DB zip).
     *
     * @return null if user cancelled the zip operation instead of completing
     *   it (this is somewhat of a zipping concern -- maybe the method should
     *   return an event or enum instead
     *
     */
    private File zip(ZipSources zipSources, boolean verbose)
        throws IOException, DataMoverException {

        // prompt for zip file descriptive details
        File descFile = new ZipDescription().prompt();

        // The delete question comes before the dump so the user is not prompted between the dump
        // and the zip. The dump is written before zipping so Zip can include it, and it is deleted
        // only after the zip has finished.
        boolean deleteDump = false;
        if (zipSources.includesDbDump()) {
            deleteDump = promptDeleteDump();
            new DbDump().dump(null);
        }
        
        // perform zipping
        File sendFile = new Zip().zip(zipSources, descFile, verbose);

        if (zipSources.includesDbDump()) {
            if (deleteDump) {
                du.deleteDbDumpDir();
            }
            else {
                // if dump remains, tell user where to find it
                if (du.getDbDumpDir().exists()) {
                    wrt("Database dump left in: " + du.getDbDumpDir());
                }
            }    
        }
        return sendFile;
    }


    /**
     * Prompts user for whether to delete database dump (this follows zipping)
     */
    private boolean promptDeleteDump() {
        return ConsoleUtil.promptBool2(
            "Delete raw database dump after zipping?", true);
    }


    /**
     * Presents menu on console showing send targets and allowing a test to
     * be initiated.  Test is HTTP only.  Menu will be presented until the
     * previous menu entry is selected.
     */
    public void testSendMenu() throws HttpClientFactoryException, IOException,
       UnableToConnectException, UnableToProduceException {

        String title = " TEST SEND MENU ";
        String prompt = "Specify destination URL to test";
        SendLocation[] sendLocationList = SendLocations.getInstance(
            ).getSendLocations();
        String[] choices = new String[sendLocationList.length+1];
        for (int i=0; i < sendLocationList.length; i++) {
            choices[i] = sendLocationList[i].toString();
        }
        // The last entry is "return to previous menu"; every index below it is a send location.
        int gotoPrevious = sendLocationList.length;
        choices[gotoPrevious] = "Return to previous menu";

        // menu loop:
        while (true) {
            // present menu
            int rsp = ConsoleUtil.menu(title, prompt, choices);
            if (rsp == gotoPrevious) {
                return;
            }

            // wrap in try-catch So that errors do not cause caller to exit
            // send menu and present higher level menu.
            try {
                // A failed test leaves the loop running, so the user can try another destination.
                testSend(sendLocationList[rsp]);
            } catch (Throwable t) {
                // testSend has already shown error suggestions to the user
                logger.warn("Test send failed", t);
                ConsoleUtil.writeln("*** " + t);
            }
        }
    }

    
    /**
     * Tests the connection to a user-specified destination.
     *
     * @param url cannot be null
     *
     * @throws IOException May get thrown during connecting
     */
    public void testSend(URL url) throws HttpClientFactoryException, IOException,
            UnableToConnectException, UnableToProduceException {
        testSend(new SendLocation(
            url, "User-specified destination"));
    }


    /**
     * Attempts to connect to the specified destination.
     *
     * @param sendLocation The user destination (and optional description).
     *  May be null (a default will be used if null).
     *
     * @throws IOException May get thrown during connecting
     */
    public void testSend(SendLocation sendLocation) throws IOException,
            HttpClientFactoryException, UnableToConnectException {
        // A null location falls back to the configured default location.
        if (sendLocation == null) {
            sendLocation = SendLocations.getInstance().getDefaultSendLocation();
        }
        URL url = sendLocation.getUrl();
        String protocol = url.getProtocol();

        // success becomes true only after testSend returns, so any exception, including the
        // protocol check, prints the suggestions in finally. The exception still propagates.
        boolean success = false;
        try {
            // Only "http" is accepted, compared case-insensitively. Any other scheme raises an
            // IOException.
            if (!"http".equals(protocol.toLowerCase())) {
                throw new IOException("*** Protocol not currenty supported: " + protocol);
            }
            new SendHttp(url, proxy).testSend();
            success = true;
        }
        finally {
            if (success) {
                wrt("Test successful");
            }
            else {
                errorSuggestions(url, null);
            }
        }
    }


    /**
     * Sends a file to a user-specified destination.
     *
     * @param sendFile cannot be null
     * @param sendLocation May be null (default will be used if null).
     * @param delete Whether to delete the file after it's been sent,
     *   otherwise it's left in "outbox"
     *
     * @throws IOException May get thrown during sending
     * @throws IllegalArgumentException if sendFile is null
     */
    public void send(File sendFile, SendLocation sendLocation,
        boolean delete) throws IOException, HttpClientFactoryException,
        UnableToConnectException, UnableToProduceException {

        if (sendFile == null) {
            throw new IllegalArgumentException("send: sendFile cannot be null");
        }
        if (sendLocation == null) {
            sendLocation = SendLocations.getInstance().getDefaultSendLocation();
        }
        URL url = sendLocation.getUrl();

        String protocol = url.getProtocol();

        boolean success = false;
        // The timer starts before SendHttp.send, so it covers the restart query and reading the
        // file as well as the upload.
        ElapsedTime elapsedTime = new ElapsedTime();
        try {
            if ("http".equals(protocol.toLowerCase())) {
                new SendHttp(url, proxy).send(sendFile);
            }
            else {
                throw new IOException("*** Protocol not currenty supported: " + protocol);
            }
            success = true;
        }
        finally {
            // On failure the file keeps its name and stays where it is; errorSuggestions gets it
            // so it can print that path.
            if (success) {
                processSentFile(sendFile, elapsedTime, delete);
            }
            else {
                errorSuggestions(url, sendFile);
            }
        }
    }


    /**
     * Displays suggestions on how to get past a send error.
     */
    private void errorSuggestions(URL url, File sendFile) throws IOException {
        wrt("");
        wrt("*** CONNECTION OR TRANSMISSION ERROR.  Possible solutions:");
        wrt(" - Ensure your firewall allows connections to:");
        wrt("    " + url);
        wrt(" - If invoked from UI Send Logs menu, check community proxy.");
        wrt("   Otherwise select Advanced from Main Menu to configure proxy.");
        wrt(" - Check configuration file (delete to restore default):");
        wrt("    " + SendLocations.getInstance().getSendLocationsFile());
        wrt("");
        if (sendFile != null) {
            wrt("Unsent file left in outbox:");
            wrt("  " + sendFile.getPath());
            wrt("After correcting the problem you can resend this file by selecting Send on the Main Menu,");
            wrt("or you can manually send the file via some other means such as FXM:");
            wrt("  http://transfer.example (specify support@vendor.example as recipient)");
            wrt("");
        }
    }


    /**
     * Renames the successfully sent file to the sentXXX format, or deletes
     * the file if delete is true.
     */
    private void processSentFile(File file, ElapsedTime elapsedTime,
            boolean delete) {
        wrt("");
        wrt("SEND COMPLETE (" +
            new ByteFormat().format(file.length()) + "):");
        wrt(file.getName());
        // The elapsed time is shown only when it exceeds 10000 ms.
        if (elapsedTime.getElapsedMillis() > 10000) {  // if more than 10 secs has elapsed
            wrt("Elapsed time: " + elapsedTime);
        }
        if (delete) {
            deleteFile(file);
        }
        else {
            // rename file to sentXXX format
            file = moveToSentName(file);
            wrt("Left in outbox: " + file);
        }
    }


    /**
     * Deletes the specified file.
     */
    private void deleteFile(File deleteMe) {
        if (deleteMe.exists()) {
            // A delete() that reports success while the file still exists is also reported as an
            // error.
            if (!deleteMe.delete() || deleteMe.exists()) {
                wrt("*** Error deleting: " + deleteMe);
            }
        }
    }


    /**
     * Renames the specified file, giving it a "sent" prefix (with a sequence
     * number if the file had been sent before).
     *
     * @return Renamed file, or the original file if renaming failed.
     */
    private File moveToSentName(File file) {
        // Worked examples from the code below: "zip0-circle.zip" becomes "sent-zip0-circle.zip",
        // "sent-circle.zip" becomes "sent2-circle.zip", and "sent2-circle.zip" becomes
        // "sent3-circle.zip".
        String oldName = file.getName();  // e.g., zip0-circle.zip, sent-circle.zip, sent2-circle.zip
        int sepCharPos = oldName.indexOf("-");  // separator between prefix and rest of file name
        String prefixNum = "";
        if (oldName.startsWith("sent")) {
            // remove prefix so we can determine last sent XXX number
            if (sepCharPos == -1) {
                logger.warn("Name started with sent prefix " +
                    "\"sent\" but unexpectedly did not " +
                    "contain a \"-\" separator character: " + oldName);
            }
            else if (sepCharPos == "sent".length()) {
                // A dash right after "sent" means a single earlier send, so numbering starts at 2.
                prefixNum = "2";
                logger.debug("Apparently this is the second time " +
                    "this file has been sent; starting sequenced " +
                    "prefixes begining with " + prefixNum);
            }
            else {
                // get int between word "sent" and sep char
                String seqNumStr = oldName.substring("sent".length(), sepCharPos);
                try {
                    int seqNum = Integer.parseInt(seqNumStr);
                    seqNum++;
                    prefixNum = Integer.toString(seqNum);
                } catch (NumberFormatException e) {
                    // With a non-numeric value prefixNum stays empty, so the whole old name is
                    // kept: "sentx-a.zip" becomes "sent-sentx-a.zip".
                    logger.warn("Value between \"sent\" prefix " +
                        "and dash was not a number in: " + oldName);
                }
            }
        }
        // An empty prefixNum keeps the full old name, its own prefix included. Otherwise only the
        // part after the first dash is kept.
        String baseName = "".equals(prefixNum) ? oldName : oldName.substring(sepCharPos + 1);  // file name without prefix
        File sentFile = new File(file.getParent(), "sent" + prefixNum + "-" + baseName);
        logger.debug("Renaming " + oldName + " to " + sentFile.getName());
        // If the rename fails the original file is returned, and the caller prints that path as
        // the outbox location.
        if (file.renameTo(sentFile)) {
            return sentFile;  // renamed
        }
        else {
            wrt("*** Unable to rename " + oldName + " to " + sentFile.getName());
            return file;  // not renamed
        }
    }


    /**
     * Ensures VirtualData temp dir has been set.  Does not initialize if
     * VirtualData temp dir has been previously set.
     */
    private void initVirtualDataTempDir() throws IOException {
        File virtualDataTempDir = VirtualData.getLocalTempDir();
        logger.debug("VirtualData temp dir: " + virtualDataTempDir);

        // An existing temp dir setting is kept, and cleanup runs only when this code sets the
        // directory.
        if (virtualDataTempDir != null) {
            return;
        }
        File diagnoseTempDir = TempDirectory.getInstance().getTempDirectory(
            "diagnose");
        logger.debug("Setting VirtualData temp dir to: " + diagnoseTempDir);
        // The directory is registered first and cleaned afterwards, which clears leftovers from an
        // earlier run.
        VirtualData.setLocalTempDir(diagnoseTempDir.getAbsolutePath());
        // do a clean at startup in case anything got left behind from a prior run
        TempDirectory.getInstance().cleanTempDir(diagnoseTempDir);
    }


    /**
     * Writes message to console and to logger at INFO level.
     */
    private static void wrt(String msg) {
        ConsoleUtil.writeln(msg);
        logger.info(msg);
    }

}
