/*
 * Builds an FTP client from command-line options and console prompts, checks that the host accepts
 * a TCP connection, connects and authenticates, then runs user commands in a loop. Arguments fill
 * the shared FtpClientSettings first, and the prompted* flags record which answers are already
 * known, so later prompts skip them. The role chosen at start-up (consumer or producer) decides
 * which commands may run; the wrong role throws, and promptLoop turns that into a fresh client. A
 * command given with -cmd runs once and the program then exits. PORT and PASV change the settings
 * and rebuild the client through reinitialize.
 */
package com.elronor.tradingengine.transport.ftp;

import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.controlnode.startup.ClusterInitHelper;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ftp.FtpType;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.util.ByteFormat;
import com.elronor.util.ConsoleUtil;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.MillisFormat;
import com.elronor.util.OsInfo;
import com.elronor.util.VirtualData;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;
import com.elronor.util.io.WatchedOutputStream;
import com.elronor.xml.tree.AbstractDocumentException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;

/**
 * FtpTester uses the Interchange FTP client to send, receive, delete, and list files on an FTP server.
 */
public class FtpTester implements FtpConstants {
    /**
     * Stored as the settings' transport id in the constructor before any client is created.
     */
    private static final String TRANSPORT_ID = "FtpTester";

    private FtpClientSettings settings;
    private FtpClient ftpClient;
    /**
     * -1 means no port is known yet, which makes promptForHostAndPort ask for one; set from -port
     * or after a successful test connection.
     */
    private int port = -1;
    /**
     * True for the consumer role (LIST, REC, DEL), false for the producer role (SEND); checked by
     * assertConsumer and assertProducer before each role-bound command.
     */
    private boolean isConsumer;
    /**
     * Each prompted* flag, once true, stops its prompt from asking again, both on the first
     * initialize and on every reinitialize; several are set early by the matching command-line
     * option.
     */
    private boolean promptedForUsage;
    private boolean promptForDebounceSettings;
    private boolean promptedForPickupDir;
    private boolean promptedForInboxDir;
    private boolean promptedForRestarts;
    private boolean promptedForSSL;
    private boolean promptedForOverwrite;
    private boolean promptedForDebounce;
    /**
     * Set by -noprompt; the debounce, SSL, restart and pickup-directory prompts are then skipped
     * and the settings keep their current values.
     */
    private boolean noPrompt;
    /**
     * Null in interactive mode; otherwise the command and its arguments joined by single spaces,
     * run once in place of a prompt.
     */
    private String doCmd;

    /**
     * Relative to the process's working directory until LCD changes it; SEND reads from it, REC
     * writes into it, LLIST lists it.
     */
    private File localWorkingDirectory = new File(".");

    public static void main(String[] args) throws AbstractDocumentException, IOException {
        new FtpTester(args).promptLoop();
    }

    /**
     * Arguments are parsed before any cluster or security setup, so -testfile and an unknown
     * argument (which shows help) exit before those run. A missing ftpcommandset.xml fails the
     * constructor with AbstractDocumentException instead of exiting.
     */
    public FtpTester(final String[] args) throws AbstractDocumentException, IOException {
        settings = new FtpClientSettings();
        processArgs(args);
        writeln("**** Welcome to the Cyclone FTP test program ****");
        // A received file becomes a message, which records the node that consumed it.
        ClusterInitHelper.connect();

        // The security layer is initialized here because the SSL prompt later reads certificates
        // and PSEs through the party manager.
        Crossworks.getInstance().initialize();
        Crossworks.getInstance().setPSEObserverDescriptors(new ArrayList<>());
        settings.setTransportId(TRANSPORT_ID);
        settings.setUseTokenProtection(false);

        // The registry lookup falls back to DEFAULT_COMMANDSET_PATH; a null result means neither
        // location gave a file.
        File commandSetConfig = FileRegistry.getInstance().getFile("ftpcommandset.xml",
                DEFAULT_COMMANDSET_PATH);
        if (commandSetConfig == null) {
            throw new AbstractDocumentException("Unable to find command set: ftpcommandset.xml");
        }
        settings.setCommandSet(new FtpClientCommandSet(commandSetConfig));
    }

    /**
     * Options that take a value advance i to it and exit with code 1 when the value is missing, so
     * a trailing "-host" with nothing after it never reaches settings.setHost.
     */
    private void processArgs(final String[] args) throws IOException {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-testfile")) {
                // Usage: outputFile lineCount (on same line)
                if (i != 0) {
                    exitError(1, "If -testfile is specified, it must be the only option");
                }
                if (args.length != 3) {
                    exitError(1, "-testfile option must be followed by <filePath> <lineCount>");
                }
                createTestFile(args[1], Long.parseLong(args[2]));
            } else if (args[i].equals("-host")) {
                i++;
                if (i == args.length) {
                    exitError(1, "Host name missing after -host argument");
                }
                settings.setHost(args[i]);
            } else if (args[i].equals("-port")) {
                i++;
                if (i == args.length) {
                    exitError(1, "Port number missing after -port argument");
                }
                try {
                    port = Integer.parseInt(args[i]);
                    settings.setControlPort(port);
                } catch (NumberFormatException e) {
                    exitError(1, "Invalid port number specified after -port argument: " + args[i]);
                }
            } else if (args[i].equals("-readTimeoutSecs")) {
                i++;
                if (i == args.length) {
                    exitError(1, "Seconds value missing after -readTimeoutSecs argument");
                }
                try {
                    // Seconds become milliseconds, e.g. "-readTimeoutSecs 99" gives 99000; a
                    // non-integer exits with code 1.
                    settings.setReadTimeoutMs(Integer.parseInt(args[i]) * 1000);
                } catch (NumberFormatException e) {
                    exitError(1, "Invalid seconds value specified after -readTimeoutSecs argument: " + args[i]);
                }
            } else if (args[i].equals("-connectTimeoutSecs")) {
                i++;
                if (i == args.length) {
                    exitError(1, "Seconds value missing after -connectTimeoutSecs argument");
                }
                try {
                    settings.setConnectTimeoutMs(Integer.parseInt(args[i]) * 1000);
                } catch (NumberFormatException e) {
                    exitError(1, "Invalid seconds value specified after -connectTimeoutSecs argument: " + args[i]);
                }
            } else if (args[i].equals("-user")) {
                i++;
                if (i == args.length) {
                    exitError(1, "User name missing after -user argument");
                }
                settings.setUser(args[i]);
            } else if (args[i].equals("-password")) {
                i++;
                if (i == args.length) {
                    exitError(1, "Password missing after -password argument");
                }
                settings.setPassword(args[i]);
            } else if (args[i].equals("-pickup")) {
                i++;
                if (i == args.length) {
                    exitError(1, "Pickup directory missing after -pickup argument");
                }
                settings.setPickupDir(args[i]);
                // Marking the pickup dir as prompted keeps promptForBasicSetttings from asking for
                // it again.
                promptedForPickupDir = true;
            } else if (args[i].equals("-inbox")) {
                i++;
                if (i == args.length) {
                    exitError(1, "Inbox directory missing after -inbox argument");
                }
                settings.setInboxDir(args[i]);
                promptedForInboxDir = true;
            } else if (args[i].equals("-producer")) {
                isConsumer = false;
                promptedForUsage = true;
            } else if (args[i].equals("-consumer")) {
                isConsumer = true;
                promptedForUsage = true;
            } else if (args[i].equals("-overwrite")) {
                i++;
                if (i == args.length) {
                    exitError(1, "true or false missing after -overwrite argument");
                }
                // Boolean.parseBoolean returns true only for "true" in any case, so "yes" or "1"
                // sets false rather than failing.
                settings.setOverwriteIfDuplicate(Boolean.parseBoolean(args[i]));
                promptedForOverwrite = true;
            } else if (args[i].equals("-debounce")) {
                i++;
                if (i == args.length) {
                    exitError(1, "true or false missing after -debounce argument");
                }
                settings.setUseDebounce(Boolean.parseBoolean(args[i]));
                promptedForDebounce = true;
            } else if (args[i].equals("-cmd")) {
                // Usage: command_name command_args
                i++;
                if (i == args.length) {
                    exitError(1, "Command missing after -cmd argument");
                }
                // Every argument after the command name joins the command, so "-cmd send my
                // file.txt" gives doCmd "send my file.txt"; since i ends at args.length, no later
                // option is read.
                StringBuffer sb = null;
                while (i < args.length) { // eat all remaining args
                    if (sb == null) {
                        sb = new StringBuffer();
                    } else {
                        sb.append(" ");
                    }
                    sb.append(args[i++]);
                }
                doCmd = sb.toString();
            } else if (args[i].equals("-noprompt")) {
                noPrompt = true;
            } else {
                writeln("*** Unknown argument: " + args[i]);
                // help() ends the process, so one unknown argument stops parsing and the program.
                help();
            }
        }
    }

    /**
     * Prints usage and always ends the process with exit code 0, even when reached through an
     * unknown argument.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_EXIT", justification = "By Design")
    private void help() {
        writeln("ftpTester uses the Interchange FTP client to send, receive, delete, and list files on an FTP server.");
        writeln("Run the program with no arguments for full prompting, or specify the following:");
        writeln("  -host <host>");
        writeln("  -port <port>");
        writeln("  -user <user>");
        writeln("  -password <password>");
        writeln("  -pickup <pickupDir>");
        writeln("  -inbox <inboxDir>");
        writeln("  -consumer (can perform list, receive, and delete)");
        writeln("  -producer (can perform send)");
        writeln("  -connectTimeoutSecs <seconds>");
        writeln("  -readTimeoutSecs <seconds>");
        writeln("  -overwrite <true|false>");
        writeln("  -debounce <true|false>");
        writeln("  -noprompt (assume defaults for prompts, where possible)");
        writeln("  -cmd <cmd cmd_args>, e.g. send foo.txt (all remaining args are assumed to be cmd_args)");
        writeln("");
        writeln("Example - send test.txt to myhost:4021 and exit:");
        writeln("  ftpTester -host myhost -port 4021 -user acme -password acme -producer -debounce false "
                + "-pickup / -readTimeoutSecs 99 -noprompt -cmd send test.txt");
        writeln("");
        writeln("Special: To create a local test file, use: -testfile <filePath> <lineCount>");
        System.exit(0);
    }

    /**
     * Writes lines "1" to lineCount, one number per line, then prints the file size and write rate
     * measured by the WatchedOutputStream and exits with code 0.
     */
    private static void createTestFile(final String filePath, final long lineCount) throws IOException {
        NumberFormat formatter = NumberFormat.getIntegerInstance();
        File file = new File(filePath);
        WatchedOutputStream wos = new WatchedOutputStream(new FileOutputStream(file));
        PrintWriter pw = new PrintWriter(wos);
        writeln("Writing " + formatter.format(lineCount) + " lines to: " + file.getCanonicalFile());
        for (long index = 1; index <= lineCount; index++) {
            if (index % 10000 == 0) {
                writeln("Writing line " + formatter.format(index) + "...");
            }
            pw.println(index);
        }
        writeln("Wrote " + formatter.format(lineCount) + " lines; closing file");
        // Closing the PrintWriter flushes and closes the stream chain first, so file.length() and
        // the rate include every buffered byte.
        pw.close();
        ByteFormat bf = new ByteFormat();
        String bytes = bf.format(file.length());
        String rate = bf.format(wos.getBytesPerSec());
        writeln("Finished writing: " + file.getCanonicalFile() + " (" + bytes + ", " + rate + "/sec)");
        System.exit(0);
    }

    /**
     * Gathers any missing settings, then builds a new client from them, connects and
     * authenticates, in that order. Any failure in these steps ends the program with code 1 rather
     * than returning to the command loop.
     */
    private void initialize() {
        try {
            promptForSettings();
            writeln(settings.toString());
            ftpClient = FtpClientFactory.getInstance().createFtpClient(settings);
            // The new client replaces any previous one; reinitialize disconnects the old one
            // before this.
            ftpClient.connect();
            ftpClient.authenticate();
        } catch (Exception e) {
            exitError(1, e);
        }
    }

    /**
     * The order matters: the role from promptForUsage decides which debounce and pickup questions
     * appear, and the SSL prompt repeats while promptForSecuritySettings returns true.
     */
    private void promptForSettings() throws IOException {
        promptForUsage();
        promptForBasicSetttings();
        promptForDebounceSettings();
        while (promptForSecuritySettings()) {
            // repeat until SSL setup succeeds or is declined
        }
        promptForRestartSettings();
    }

    /**
     * Runs on every initialize, so even with host and port known it tests the connection again
     * without asking.
     */
    private void promptForBasicSetttings() throws IOException {
        // The port field is passed instead of the settings' port so that -1 still means unknown;
        // the address returned has passed a test connection.
        InetSocketAddress inetSockAddr = promptForHostAndPort(settings.getHost(), port, settings.getConnectTimeoutMs());
        settings.setHost(inetSockAddr.getHostName());
        settings.setControlPort(inetSockAddr.getPort());
        port = inetSockAddr.getPort();

        // Password and account are asked only when no user is set, so "-user" without "-password"
        // leaves the password as the arguments left it.
        if (settings.getUser() == null) {
            settings.setUser(prompt("Enter user"));
            settings.setPassword(prompt("Enter password"));
            settings.setAccount(prompt("Enter account (leave blank for most servers)"));
        }

        if (!promptedForPickupDir && !noPrompt) {
            String info = " (blank for login dir, \"pickup\" for inbox/pickup scheme)";
            String pickupDir = isConsumer
                    ? prompt("Enter pickup dir" + info)
                    : prompt("Enter pickup dir where files will be made available to partner" + info);
            settings.setPickupDir(pickupDir);
            promptedForPickupDir = true;
        }
    }

    /**
     * Loops until a plain TCP connection to host and port succeeds within connectTimeoutMs, and
     * returns that address. Missing values are asked for first; after any failure both host and
     * port are asked for again, even if they came from arguments.
     */
    private static InetSocketAddress promptForHostAndPort(final String hostParam,
            final int portParam,
            final int connectTimeoutMs) throws IOException {
        String host = hostParam;
        int port = portParam;
        boolean error = false;

        while (true) {
            if (host == null || error) {
                host = ConsoleUtil.prompt("Enter host");
            }
            if (port == -1 || error) {
                port = ConsoleUtil.promptInt("Enter port");
            }
            InetSocketAddress inetSockAddr = new InetSocketAddress(host, port);
            Socket socket = new Socket();
            try {
                writeln("Testing ability to connect to " + inetSockAddr + ", connectTimeout="
                        + new MillisFormat().format(connectTimeoutMs) + "...");
                // Only the socket connection is tested; no FTP exchange happens here, so a bad
                // login is found later by authenticate.
                socket.connect(new InetSocketAddress(host, port), connectTimeoutMs);
                writeln("Test connection successful: " + socket);
                return inetSockAddr;
            } catch (IOException e) {
                writeError("Error connecting to " + inetSockAddr + ";" + e);
                error = true;
            } finally {
                // The test socket is closed on success and failure alike; the real client opens
                // its own connection.
                IoUtil.close(socket);
            }
        }
    }

    /**
     * Skipped when -consumer or -producer was given; otherwise repeats until the answer is blank,
     * C or P in any case.
     */
    private void promptForUsage() throws IOException {
        if (promptedForUsage) {
            return;
        }
        while (true) {
            String rsp = prompt("Enter c for CONSUMER client (list, receive, delete), p for PRODUCER (send). "
                    + "(Blank assumes c)");
            rsp = rsp.toUpperCase();
            // A blank answer chooses the consumer role.
            if (rsp.equals("") || rsp.equals("C")) {
                isConsumer = true;
                break;
            } else if (rsp.equals("P")) {
                isConsumer = false;
                break;
            } else {
                writeln("*** Invalid response: " + rsp);
            }
        }
        promptedForUsage = true;
    }

    /**
     * Skipped after one full run (tracked by the promptForDebounceSettings flag) or with
     * -noprompt. Only a producer is asked about preserving file names, and overwrite is asked only
     * when names are preserved and -overwrite was not given.
     */
    private void promptForDebounceSettings() throws IOException {
        if (promptForDebounceSettings || noPrompt) {
            return;
        }
        if (!isConsumer) {
            settings.setPreserveFilename(promptYesNo("Should original filenames be preserved when sending?", "Y"));
            if (settings.preserveFilename()) {
                if (!promptedForOverwrite) {
                    settings.setOverwriteIfDuplicate(promptYesNo("Should existing files be overwritten?", "N"));
                }
            }
        }
        if (!promptedForDebounce) {
            writeln("Note: If the server is the embedded or bundled Interchange FTP server, temp files should NOT be "
                    + "used.");
            settings.setUseDebounce(promptYesNo("Should temp files be used to avoid read/write collisions?", "Y"));
            promptedForDebounce = true;
        }
        // The inbox question is asked only with temp files in use, and on each run of this method
        // even when -debounce was given.
        if (settings.useDebounce()) {
            settings.setUseInbox(promptYesNo("Should a separate inbox dir be used (instead of putting .tmp files in "
                    + "the pickup dir)?", "Y"));
        }
        // A blank answer becomes "inbox"; a value from -inbox skips this prompt.
        if (!promptedForInboxDir && settings.useDebounce() && settings.useInboxDir()) {
            String inboxDir =
                    prompt("Enter inbox dir where files will initially be uploaded before being moved to pickup dir "
                            + "(blank for \"inbox\")");
            if ("".equals(inboxDir)) {
                inboxDir = "inbox";
            }
            settings.setInboxDir(inboxDir);
            promptedForInboxDir = true;
        }
        promptForDebounceSettings = true;
    }

    /**
     * Returns true to make promptForSettings call it again, which happens when no community exists
     * or SSL setup throws; returns false when SSL is set up, declined with N, or abandoned with Q.
     * Only the first two of those set promptedForSSL, so after Q the question comes back on the
     * next reinitialize.
     */
    private boolean promptForSecuritySettings() {
        if (promptedForSSL || noPrompt) {
            return false;
        }
        try {
            if (promptYesNo("Use SSL?", "N")) {
                Collection<LocalParty> localParties = PartyManagerFactory.getPartyManager().getLocalParties();
                // No communities means no certificate source; returning true asks "Use SSL?"
                // again, where N ends the loop.
                if (localParties == null || localParties.size() == 0) {
                    writeError("No communities exist from which to obtain certificate information; " +
                            "Cannot use SSL");
                    return true;
                }
                // The first community from the manager is the default offered for a blank answer.
                LocalParty localParty = localParties.iterator().next();

                // Prompt for community to use for PSEs
                while (true) {
                    String localPartyName = prompt("Enter community for obtaining certificate information (L for "
                            + "list, blank for \"" + localParty.getPartyName() + "\", Q for no SSL)");
                    // A blank answer keeps the current community, which is the default or the last
                    // one picked from the list.
                    if (!StringUtil.isNullEmptyOrBlank(localPartyName)) {
                        if ("Q".equalsIgnoreCase(localPartyName)) {
                            return false;
                        } else if ("L".equalsIgnoreCase(localPartyName)) {
                            localParty = promptLocalParty(localParties.toArray(new LocalParty[localParties.size()]));
                        } else {
                            Party party = PartyManagerFactory.getPartyManager().getPartyByName(localPartyName);
                            // An unknown name gives a non-LocalParty result (printed as is) and
                            // the question is asked again with the previous choice unchanged.
                            if (!(party instanceof LocalParty)) {
                                writeln("Party is not a community: " + party);
                                continue;
                            } else {
                                localParty = (LocalParty) party;
                            }
                        }
                    }
                    // A community without a default SSL certificate cannot be used; the prompt
                    // repeats so another can be chosen.
                    if (localParty.getDefaultSslCert() == null) {
                        writeError("Community does not have a default SSL certificate: " + localParty.getPartyName());
                        continue;
                    }

                    // Configure SSL
                    settings.setSSLEnabled(true);
                    // The community's transports PSE serves the client's certificate and its own
                    // PSE checks the server's trust chain, matching the labels printed below.
                    settings.setPSE(localParty.getTransportsPse());
                    settings.setClientAuthPSE(localParty.getPse());
                    if (localParty.getDefaultSslCert() != null) {
                        settings.setCertificate(ManagedX509Certificate.getInstance(localParty.getDefaultSslCert()));
                    }

                    // Print info
                    writeln("SSL will use Personal Security Environments (PSEs) from community "
                            + localParty.getPartyName() + ":");
                    writeln("  PSE for server cert: " + settings.getPSE().getFriendlyName());
                    writeln("  PSE for checking client trust: " + settings.getClientAuthPSE().getFriendlyName());
                    if (localParty.getDefaultSslCert() == null) {
                        writeln("  WARNING: Community has no default SSL cert");
                    } else {
                        writeln("  Default SSL cert: " + settings.getCertificate().getFriendlyName());
                    }
                    break;
                }
            }
        } catch (Exception e) {
            writeError("Could not set up SSL", e);
            return true;
        }
        // Reached after N to "Use SSL?" or after SSL was set up; either way the question is not
        // asked again.
        promptedForSSL = true;
        return false;
    }

    /**
     * Shows the community names as a numbered menu and returns the community at the index
     * ConsoleUtil.menu gives back.
     */
    private LocalParty promptLocalParty(final LocalParty[] localParties) {
        String[] localPartyNames = new String[localParties.length];
        int i = 0;
        for (LocalParty localParty : localParties) {
            localPartyNames[i++] = localParty.getPartyName();
        }
        return localParties[ConsoleUtil.menu("Enter number corresponding to community", localPartyNames)];
    }

    /**
     * Skipped once answered or with -noprompt. When restarts are enabled, a blank answer keeps the
     * current minimum byte count and a non-integer asks again.
     */
    private void promptForRestartSettings() throws IOException {
        if (promptedForRestarts || noPrompt) {
            return;
        }
        boolean attemptRestarts = promptYesNo("Should restarts be attempted for binary files if supported "
                + "by the host?", "Y");
        settings.setAttemptRestarts(attemptRestarts);
        if (attemptRestarts) {
            String restartableMinBytesStr;
            while (true) {
                int restartableMinBytes = settings.getRestartableMinBytes();
                restartableMinBytesStr = prompt("Enter minimum bytes a file must contain to be eligible for restarts "
                        + "(blank for " + restartableMinBytes + ")");
                if (StringUtil.isNullEmptyOrBlank(restartableMinBytesStr)) {
                    break;
                }
                int restartableMinBytesInt;
                // Only the integer format is checked here; any parsed value is handed to
                // settings.setRestartableMinBytes.
                try {
                    restartableMinBytesInt = Integer.parseInt(restartableMinBytesStr);
                } catch (NumberFormatException e) {
                    writeln("Invalid value for restartableMinBytes: " + restartableMinBytesStr);
                    continue;
                }
                settings.setRestartableMinBytes(restartableMinBytesInt);
                break;
            }
        }
        promptedForRestarts = true;
    }

    /**
     * Connects once, then runs commands until one returns false, which ends the program with code
     * 0 after a disconnect.
     */
    private void promptLoop() {
        initialize();
        // Any exception from a command, including the wrong-role exceptions from assertConsumer
        // and assertProducer, is printed and followed by a disconnect and a fresh initialize,
        // or by an exit with code 1 for a command given with -cmd.
        // Failures inside initialize exit with code 1 instead.
        while (true) {
            try {
                while (true) {
                    if (!doCommand()) {
                        exitNormal(0);
                    }
                }
            } catch (Exception e) {
                writeError(e);
                // A scripted -cmd run ends with code 1 on any command error instead of
                // reconnecting.
                if (doCmd != null) {
                    exitNormal(1);
                }
                reinitialize();
            }
        }
    }

    /**
     * Drops the current connection and builds a new client from the current settings; prompts
     * already answered are not asked again, and a failure here exits with code 1.
     */
    private void reinitialize() {
        writeln("Reinitializing FTP Client...");
        disconnect();
        initialize();
    }

    /**
     * Disconnects before exiting; a disconnect error is printed but does not change the exit code.
     */
    private void exitNormal(final int exitCode) {
        writeln("Exiting");
        disconnect();
        System.exit(exitCode);
    }

    private static void exitError(final int exitCode, final Exception e) {
        writeError(e);
        System.exit(exitCode);
    }

    private static void exitError(final int exitCode, final String msg) {
        writeError(msg);
        System.exit(exitCode);
    }

    /**
     * Disconnect failures are printed rather than thrown so that exit and reinitialize continue.
     */
    private void disconnect() {
        try {
            ftpClient.disconnect();
        } catch (UnableToDisconnectException e) {
            writeError(e);
        }
    }

    /**
     * Prints the host and local directories, reads one command (from doCmd or a prompt) and runs
     * it. Returns false for QUIT, BYE or EXIT, and after any command when doCmd is set, so a
     * scripted run performs exactly one command. A blank interactive command returns true without
     * doing anything.
     */
    private boolean doCommand() throws TransportException, IOException {
        // Show host and local directories
        writeln("Host working directory: " + doCmdGetWorkingDir());
        if (!isConsumer) {
            if (settings.useDebounce() && settings.useInboxDir()) {
                writeln("Host inbox dir (used by SEND for uploading, after which files are moved to pickup): "
                        + settings.getInboxDir());
            }
        }
        writeln("Host pickup dir (used by " + (isConsumer ? "REC, DEL" : "SEND") + " and LIST): "
                + (StringUtil.isNullEmptyOrBlank(settings.getPickupDir()) ? "<login dir>" : settings.getPickupDir()));
        writeln("Local working dir (used by " + (isConsumer ? "REC" : "SEND") + " and LLIST): "
                + localWorkingDirectory.getCanonicalPath() + " (LCD to change)");
        writeln("");

        // Get user command
        String userCommand = doCmd;
        if (userCommand == null) {
            userCommand = isConsumer
                    ? prompt("Enter CONSUMER command (e.g. ?, LIST, RECeive, DELete, LLIST, ASCII, BIN, LCD, QUIT)")
                    : prompt("Enter PRODUCER command (e.g. ?, SEND, LLIST, ASCII, BIN, LCD, QUIT)");
        } else {
            writeln("Excuting command: " + doCmd);
        }
        if (StringUtil.isNullEmptyOrBlank(userCommand)) {
            return true;
        }
        // Only the first space splits, so "send my file.txt" gives command "SEND" and argument "my
        // file.txt"; the command is upper-cased but the argument keeps its case.
        String[] s = userCommand.split(" ", 2);
        String command = s[0].toUpperCase();
        String args = s.length > 1 ? s[1] : "";

        // Do command
        if (command.equals("?") || command.equals("HELP")) {
            writeln(helpMenu());
        } else if (command.equals("LIST")) {
            cmdList();
        } else if (command.equals("LLIST")) {
            cmdLlist();
        } else if (command.equals("LCD")) {
            cmdLcd(getArgument(args, "LCD"));
        } else if (command.equals("RECEIVE") || command.equals("REC")) {
            cmdReceive(getArgument(args, "REC"));
        } else if (command.equals("SEND")) {
            cmdSend(getArgument(args, "SEND"));
        } else if (command.equals("ASCII")) {
            settings.setType(FtpType.ASCII);
        } else if (command.equals("BINARY") || command.equals("BIN")) {
            settings.setType(FtpType.BINARY);
        } else if (command.equals("PORT")) {
            cmdPort();
        } else if (command.equals("PASV")) {
            cmdPassive();
        } else if (command.equals("DELETE") || command.equals("DEL")) {
            cmdDelete(getArgument(args, "DEL"));
        } else if (command.equals("QUIT") || command.equals("BYE") || command.equals("EXIT")) {
            return false;
        } else {
            writeln("*** Unknown command: " + command);
        }
        // In interactive mode this keeps the loop going; with doCmd set it ends the program with
        // code 0 after one command, including an unknown one.
        return doCmd == null;
    }

    /**
     * Returns the command's argument text, or prompts for one when it is empty or blank, e.g.
     * "REC" alone asks "Enter argument for REC command".
     */
    private String getArgument(final String args, final String cmd) throws IOException {
        if (StringUtil.isNullEmptyOrBlank(args)) {
            return prompt("Enter argument for " + cmd + " command");
        } else {
            return args;
        }
    }

    /**
     * Lists only the commands of the current role, then the shared ones; lines end with CRLF and
     * the producer part adds one blank line.
     */
    private String helpMenu() {
        String helpText = (isConsumer ? "CONSUMER" : "PRODUCER") + " metacommands (abbreviations shown in upper case):"
                + "\r\n";
        helpText += "?                 help\r\n";
        helpText += isConsumer
                ? "LIST              list files on host\r\n"
                        + "RECeive filename  retrieve file from host\r\n"
                        + "DELete filename   delete file from host\r\n"
                : "SEND filename     write file to host\r\n\r\n";
        helpText += "ASCII             perform ASCII data transfers\r\n"
                + "BINary            perform binary data transfers\r\n"
                + "LCD               change local working directory\r\n"
                + "LLIST             list files in local working directory\r\n"
                + "PASV              perform data transfers in passive mode (the default)\r\n"
                + "PORT              perform data transfers in port mode\r\n"
                + "QUIT/EXIT/BYE     exitNormal FtpTester\r\n"
                + "Note:  Metacommands are scriptable via conf/ftpcommandset.xml";
        return helpText;
    }

    /**
     * Throws for a producer; the exception reaches promptLoop, which prints it and reconnects (or
     * exits with code 1 under -cmd).
     */
    private void assertConsumer(final String cmd) throws UnableToConsumeException {
        if (!isConsumer) {
            throw new UnableToConsumeException("This is a PRODUCER client; Cannot issue CONSUMER command: " + cmd);
        }
    }

    private void assertProducer(final String cmd) throws UnableToProduceException {
        if (isConsumer) {
            throw new UnableToProduceException("This is a CONSUMER client; Cannot issue PRODUCER command: " + cmd);
        }
    }

    /**
     * Prints each name from the client's list, then an item count; a null list prints nothing.
     */
    private void cmdList() throws UnableToConsumeException {
        assertConsumer("LIST");
        write(ftpClient.list());
    }

    /**
     * Any throwable, not just transport errors, ends the program with code 1; the null return only
     * satisfies the compiler since exitError never returns.
     */
    private String doCmdGetWorkingDir() {
        try {
            return ftpClient.getWorkingDir();
        } catch (Throwable t) {
            exitError(1, "Exiting because could not obtain host working directory; " + t.toString());
            return null;
        }
    }

    /**
     * Lists names and formatted sizes of the entries in the local working directory,
     * subdirectories included, without recursing.
     */
    protected void cmdLlist() {
        File[] files = localWorkingDirectory.listFiles();
        ByteFormat bf = new ByteFormat();
        for (File file : files) {
            String line = file.getName() + " - " + bf.format2(file.length());
            ConsoleUtil.writeln(line);
        }
    }

    /**
     * Receives the named file from the host and writes it under the same name in the local working
     * directory, replacing any local file with that name.
     */
    private void cmdReceive(final String filename) throws UnableToConsumeException, IOException {
        assertConsumer("REC");
        FileOutputStream fileOutputStream = null;
        try {
            ConsoleUtil.writeln("Getting file from server: " + filename);
            // The receive completes before the local file is opened, so a remote error leaves no
            // empty local file behind.
            FtpMessage ftpMessages = ftpClient.receive(filename);
            File localFile = new File(localWorkingDirectory, filename);
            fileOutputStream = new FileOutputStream(localFile);
            ConsoleUtil.writeln("Writing received file to: " + localFile.getAbsolutePath());
            ftpMessages.getData().writeTo(fileOutputStream);
            writeDone();
        } catch (FileNotFoundException e) {
            writeln("*** " + e.toString());
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

    /**
     * Reads the local file into a VirtualData object, wraps it in a message named after the file,
     * and sends it; the name given is used both as the local path under the working directory and
     * as the message file name.
     */
    private void cmdSend(final String filename) throws UnableToProduceException, IOException {
        assertProducer("SEND");
        FtpMessage ftpMessage = new FtpMessage();
        VirtualData data = new VirtualData();
        File localFile = new File(localWorkingDirectory, filename);
        ConsoleUtil.writeln("Reading file into VirtualData object: " + localFile.getAbsolutePath());
        data.readFrom(localFile);
        ftpMessage.setData(data);
        ftpMessage.setFilename(filename);
        // Each send gets a new GUID as its core id, so sending the same file twice yields two
        // distinct messages.
        ftpMessage.setCoreId(GUIDGenerator.getInstance().getGUID());
        ConsoleUtil.writeln("Sending file to: " + settings.getHost() + "; ctl port=" + settings.getControlPort());
        ftpClient.send(ftpMessage);
        // Transfer size and rate are printed only when the client is the FtpClientImpl that tracks
        // them; other clients just print Done.
        if (ftpClient instanceof FtpClientImpl) {
            FtpClientImpl fc = (FtpClientImpl) ftpClient;
            ByteFormat bf = new ByteFormat();
            writeln("Done: transferred " + bf.format2(fc.getBytesTransferred()) + " at a rate of "
                    + bf.format(fc.getBytesPerSec()) + "/sec");
        } else {
            writeDone();
        }
    }

    /**
     * Only a missing file is reported here; other transport errors propagate to promptLoop.
     */
    private void cmdDelete(final String filename) throws TransportException {
        assertConsumer("DEL");
        try {
            ftpClient.delete(filename);
            writeln("For server compatibility, DEL errors are ignored; use LIST to verify success");
        } catch (FileNotFoundException e) {
            writeln("*** " + e.toString());
        }
    }

    /**
     * Active mode needs a new client, so the settings change is followed by reinitialize, which
     * reconnects without asking the answered prompts again.
     */
    private void cmdPort() {
        settings.setPassive(false);
        // Any free local port, as for an exchange point that names no active ports.
        settings.setActiveFTPPorts("0");
        reinitialize();
    }

    /**
     * Passive mode also takes effect only through the new client built by reinitialize.
     */
    private void cmdPassive() {
        settings.setPassive(true);
        reinitialize();
    }

    /**
     * Changes the local working directory used by SEND, REC and LLIST; an absolute path replaces
     * it and anything else is resolved against the current one.
     */
    private void cmdLcd(final String directory) throws IOException {
        boolean isAbsolute = false;
        // On Windows, "\share" or any path whose second character is a colon (e.g. "C:\data" or
        // "D:") counts as absolute; elsewhere only a leading "/" does.
        if (OsInfo.isWindows()) {
            // On windows, "/foo" is local to current drive -- cannot change directory this way
            if (directory.startsWith("\\")
                    || directory.length() >= 2 && directory.charAt(1) == ':') {
                isAbsolute = true;
            }
        } else {
            if (directory.startsWith("/")) {
                isAbsolute = true;
            }
        }
        // A relative name such as "sub" under /home/x becomes /home/x/sub; ".." is kept in the
        // path rather than removed.
        File newDirectory = isAbsolute ? new File(directory) : new File(localWorkingDirectory, directory);
        // A missing path or a plain file leaves the working directory unchanged and only prints a
        // message.
        if (!newDirectory.isDirectory()) {
            writeln("*** Directory not found: " + newDirectory.getCanonicalPath());
            return;
        }
        localWorkingDirectory = newDirectory;
        writeDone();
    }

    private static void writeDone() {
        writeln("Done");
    }

    /**
     * Prints "-> " and the prompt text on the same line, then reads one line from the console.
     */
    private static String prompt(final String prompt) throws IOException {
        write("-> " + prompt + ": ");
        return read();
    }

    /**
     * Repeats until the answer is Y, YES, N or NO in any case; a blank answer uses
     * defaultResponse, which must be one of those or a blank answer asks forever.
     */
    private static boolean promptYesNo(final String prompt, final String defaultResponse) throws IOException {
        // Usage: default is capitalized, e.g. "Y"
        String prompt2 = prompt + " (Y/N - default is " + defaultResponse + ")";
        while (true) {
            String response = prompt(prompt2).toUpperCase();
            if (response.equals("")) {
                response = defaultResponse;
            }
            if (response.equals("Y") || response.equals("YES")) {
                return true;
            }
            if (response.equals("N") || response.equals("NO")) {
                break;
            }
            writeln("*** I did not understand your response: " + response);
        }
        return false;
    }

    private static void write(final String line) {
        System.out.print(line);
    }

    private static void writeln(final String line) {
        System.out.println(line);
    }

    /**
     * Either part may be null; the message goes to standard output with an "*** ERROR: " prefix,
     * while the stack trace goes to standard error.
     */
    private static void writeError(final String msg, final Exception e) {
        if (msg != null) {
            writeln("*** ERROR: " + msg);
        }
        if (e != null) {
            e.printStackTrace();
        }
    }

    private static void writeError(final String msg) {
        writeError(msg, null);
    }

    private static void writeError(final Exception e) {
        writeError(null, e);
    }

    /**
     * Prints one item per line and then a count line, e.g. "-- 1 item --" or "-- 3 items --"; a
     * null list prints nothing at all.
     */
    private static void write(final String[] list) {
        if (list == null) {
            return;
        }
        int count = list.length;
        for (String aList : list) {
            writeln(aList);
        }
        writeln("-- " + count + " item" + s(count) + " --");
    }

    private static String s(final int c) {
        return (c == 1 ? "" : "s");
    }

    /**
     * Reads through the console's one reader, as the host and port prompts do, so that piped
     * answers go to the prompts in turn; end of input reads as "" once, then ends the program.
     */
    private static String read() throws IOException {
        return ConsoleUtil.readln();
    }
}
