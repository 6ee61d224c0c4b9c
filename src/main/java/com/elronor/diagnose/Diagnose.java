/*
 * Runs a console diagnostic tool that gathers files into a zip, optionally with a database dump,
 * and hands the zip to Send for upload. Control enters at main, which initializes licensing and
 * then either parses command-line options or, with no arguments, runs nested console menus. Both
 * paths build a ZipSources, zip it, and then send the zip or leave it in the outbox. The menus
 * share the proxy and verbose fields, so settings chosen in the advanced menu apply to later zip
 * and send actions. Every terminal path ends in System.exit through exit.
 */
package com.elronor.diagnose;

import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.diagnose.db.DbDump;
import com.elronor.diagnose.send.Proxy;
import com.elronor.diagnose.send.Send;
import com.elronor.diagnose.send.SendLocation;
import com.elronor.diagnose.send.SendLocations;
import com.elronor.diagnose.zip.Zip;
import com.elronor.diagnose.zip.ZipSourceDir;
import com.elronor.diagnose.zip.ZipSources;
import com.elronor.licensing.ClusterLicense;
import com.elronor.licensing.LicenseException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.http.HttpClientFactoryException;
import com.elronor.util.ConsoleUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * The <code>Diagnose</code> program is the main diagnostic program. It gathers diagnostic data and
 * can upload it via an HTTP post operation. It can be invoked from the command-line or from
 * a user menu.
 *
 */
public class Diagnose
    implements DiagnoseConstants
{
    private static final Logger logger = Logger.getLogger("com.elronor.diagnose.Diagnose");
    /**
     * Shared directory helper that supplies the outbox, build, common, working and database dump
     * locations used by the menus and the zip flow.
     */
    private final DirUtil du = DirUtil.getInstance();
    /**
     * Set only by the advanced menu's toggle. It is read by the menu-driven zip and send paths,
     * not by the command-line path, which keeps its own flag.
     */
    private boolean verbose;
    /**
     * Stays null until the Proxy wizard in the advanced menu runs. Every Send created afterwards
     * receives the current value.
     */
    private Proxy proxy;

    /**
     * Main entry point.
     *
     * @param args Command-line arguments.
     */
    public static void main(String[] args)
    {
        // Licensing must be ready before the constructor runs, because the constructor's call to
        // Company.getInstance() creates the Company singleton, which reads the licensee from
        // LicenseManager once.
        try {
            initLicenseManager();
            new Diagnose().commandLine(args);
        }
        catch (Throwable t) {
            // Any failure, including an IllegalArgumentException from option checks or a bad URL,
            // is logged and turned into exit code 1 with the exception text.
            logger.error(t);
            exit(1, t.toString());
        }
        // Reached only when commandLine returns normally, for example after a completed send or a
        // null zip file, and it gives exit code 0.
        exit();
    }

    /**
     * Create a new Diagnose instance. Write out welcome message.
     *
     * @throws IOException Unable to perform I/O operations.
     */
    public Diagnose() throws IOException
    {
        wrt(WELCOME_MSG);
        wrt("Company from license file: " + Company.getInstance().getCompany());
    }

    /**
     * Perform a command line invocation.
     *
     * @param args Command-line arguments.
     * @throws IOException Unable to perform I/O operations
     */
    private void commandLine(String[] args) throws IOException, HttpClientFactoryException,
        UnableToConnectException, UnableToProduceException {
        // Guarded so the message string is built only when debug logging is on.
        if (logger.isDebugEnabled()) {
            logger.debug("Processing command line arguments; args.length=" + args.length);
        }
        if (args.length == 0) {
            // mainMenu loops with no break and leaves only through exit or an exception, so the
            // option loop below runs only when arguments were given.
            mainMenu();
        }
        boolean recursive = true;
        boolean deleteAfterSend = true;
        // Local flag for this invocation, passed to Zip below. It is separate from the menu's
        // verbose field.
        boolean verbose = false;
        ZipSources zipSources = new ZipSources();
        SendLocation sendLocation = null;
        String dbPw = null;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // Lower-casing makes options case-insensitive, so "-sourceDir" and "-SOURCEDIR" both
            // match "-sourcedir".
            String argL = arg.toLowerCase();
            // Checked before option matching, so a help flag anywhere in the list prints help and
            // exits before any later option is processed.
            checkIfHelpRequested(argL);
            if ("-recursive".equals(argL)) {
                recursive = true;
            }
            else if ("-nonrecursive".equals(argL)) {
                recursive = false;
            }
            else if ("-go".equals(argL)) {
                // Equivalent to "-source Basic -send". A later -to still replaces the location,
                // because the last assignment wins.
                zipSources.add("Basic");
                sendLocation = SendLocations.getInstance().getDefaultSendLocation();
            }
            else if ("-source".equals(argL)) {
                assertOptionValuePresent(args, i);
                // Advances past the value so the loop does not treat it as an option.
                i++;
                zipSources.add(args[i]);
            }
            else if ("-sourcedir".equals(argL)) {
                assertOptionValuePresent(args, i);
                // Uses the recursive flag in effect at this point, so "-nonrecursive -sourcedir a
                // -recursive -sourcedir b" zips a flat and b recursively.
                zipSources.add(new ZipSourceDir(new File(args[++i]), recursive, true));
            }
            else if ("-to".equals(argL)) {
                assertOptionValuePresent(args, i);
                sendLocation = new SendLocation(args[++i], "User-provided location");
            }
            else if ("-send".equals(argL)) {
                sendLocation = SendLocations.getInstance().getDefaultSendLocation();
            }
            else if ("-testto".equals(argL)) {
                assertOptionValuePresent(args, i);
                // The URL constructor throws for malformed text; main catches that and exits with
                // code 1. The program ends after the test, ignoring any later options.
                new Send(proxy).testSend(new URL(args[++i]));
                exit();
            }
            else if ("-nodelete".equals(argL)) {
                deleteAfterSend = false;
            }
            else if ("-verbose".equals(argL)) {
                verbose = true;
            }
            else if ("-testsend".equals(argL)) {
                // Tests with no SendLocation and then exits without zipping.
                new Send(proxy).testSend((SendLocation)null);
                exit();
            }
            else if ("-tests".equals(argL)) {
                runTests();
                exit();
            }
            else if ("-dbpw".equals(argL)) {
                assertOptionValuePresent(args, i);
                dbPw = args[++i];
            }
            else {
                // Any unrecognized token ends the program with code 1. This includes a value given
                // to an option that takes none.
                exit(1, "*** Unexpected option \"" + arg + "\"; -? for help");
            }
        }

        // =======
        // zip
        // =======
        if (zipSources.size() == 0) {
            // Sources are required even when -send or -to is given, so "-send" alone exits here
            // with code 1.
            exit(1, "*** No sources specified; Use -source or -sourceDir (? for help)");
        }
        if (zipSources.includesDbDump()) {
            // The dump has to exist on disk before Zip reads the sources. dbPw is null unless
            // -dbpw was given.
            new DbDump().dump(dbPw);
        }
        File zipFile = new Zip().zip(zipSources, null, verbose);
        if (zipSources.includesDbDump()) {
            // Removes the dump directory once the zip has been written, so the dump is not left
            // behind after a successful zip.
            du.deleteDbDumpDir();
        }
        // When Zip returns no file, nothing is sent and the method returns, so main exits with
        // code 0.
        if (null == zipFile) {
            return;
        }

        // =======
        // send
        // =======
        if (sendLocation != null) {
            // deleteAfterSend is true unless -nodelete was given.
            new Send(proxy).send(zipFile, sendLocation, deleteAfterSend);
        }
        else {
            wrt("Since neither -send nor -to was specified, zip file was left in outbox:");
            wrt("  " + zipFile.getAbsolutePath());
            wrt("To send it later, run this program with no options for a menu.");
        }
    }

    /*
     * Initializes the license manager.
     */
    private static void initLicenseManager() throws LicenseException
    {
        // Initializes only once, so repeated calls do not reload the license file.
        if (!LicenseManager.getInstance().isInitialized()) {
            LicenseManager.getInstance().initialize(ClusterLicense.defaultLicenseFile);
        }
    }

    /**
     * Determine if the user has requested help, and if so, perform it and exit.
     */
    private void checkIfHelpRequested(String arg) throws IOException
    {
        // The argument is already lower-cased, so "-HELP" and "-Help" also match. Both help
        // methods call exit, so control never returns to the caller.
        if ("?".equals(arg) || "-?".equals(arg) || "help".equals(arg) || "-help".equals(arg)) {
            help();
        }
        else if ("??".equals(arg) || "-??".equals(arg)) {
            advancedHelp();
        }
    }

    /**
     * Displays help text and exits.
     */
    private void help()
    {
        wrt(StringUtil.center(" HELP FOR " + DIAGNOSE.toUpperCase() + " TOOL ", 79, "-"));
        wrt("This program gathers diagnostic information and uploads it for analysis.");
        wrt("Invoke with no arguments for a console menu.");
        wrt("OPTIONS:");
        wrt("-go   don't prompt; just gather and upload basic diagnostic information");
        wrt("-??   advanced command line interface options");
        exit();
    }

    /**
     * Displays advanced help text and exits.
     *
     * @throws IOException Unable to perform I/O operations.
     */
    private void advancedHelp() throws IOException
    {
        wrt("");
        wrt(StringUtil.center(" ADVANCED " + DIAGNOSE.toUpperCase() + " OPTIONS ", 79, "-"));
        wrt("-sourceDir <dir> - Specify a dir to zip (or use -source for predefined dirs)");
        wrt("-source <s> - Use specified source (choices below; descriptions on menu)");
        wrt("  Basic Logs Build Build+Common Database Build+Database Complete");
        wrt("-dbPw - Database password (used only for sources that include the database)");
        wrt("-recursive - any sourceDirs after this are assumed to be recursive (default)");
        wrt("-nonrecursive - any sourceDirs after this are assumed to be non-recursive");
        wrt("-to <url> - send to url (or simply use -send to send to the default URL)");
        wrt("-send - Send to default URL: ");
        // Shows the default location that -send and -go would use.
        wrt("  " + SendLocations.getInstance().getDefaultSendLocation());
        wrt("-noDelete - Do not delete file after sending it (leave in outbox)");
        wrt("-testTo <url> - Test whether sending is possible to the specified URL");
        wrt("-testSend - Test whether sending is possible to the default URL");
        wrt("-go - Same as \"-source Basic -send\"");
        wrt("-? - simple help");
        wrt("-?? - help for command line interface");
        wrt("");
        wrt("NOTES:");
        wrt("Case of options is ignored");
        wrt("You can specify the -sourceDir and -source options multiple times");
        wrt("If you do not specify \"send\" or \"-to x\", the file will be placed in:");
        // Shows where unsent zip files are kept.
        wrt("  " + du.getOutboxDir());
        exit();
    }

    /*
     * Asserts that an option that requires a value has one.
     */
    private void assertOptionValuePresent(String[] args, int i)
    {
        // Example: with args {"-to"}, i is 0 and 0 + 1 >= 1, so this throws. main catches it and
        // exits with code 1.
        if (i + 1 >= args.length) {
            throw new IllegalArgumentException("Option must be followed by a value: " + args[i]);
        }
        // Rejects a value that begins with "-", so "-source -go" fails here. A path that itself
        // starts with "-" cannot be passed either.
        if (args[i + 1].startsWith("-")) {
            throw new IllegalArgumentException("Missing value between \"" + args[i] + " and \"" + args[i + 1]);
        }
    }

    /*
     * Main menu. Allows user to zip file, send previously zipped file, test sending, and open the advanced menu.
     */
    private void mainMenu()
        throws HttpClientFactoryException, IOException, UnableToConnectException, UnableToProduceException {
        String title = " MAIN DIAGNOSTIC MENU ";
        String prompt = null;
        String[] choices = {
            "Zip      - create diagnostic zip file",
            "Send     - send existing file from outbox (or resume interrupted transfer)",
            "TestSend - test ability to make outbound connection through firewall",
            "Advanced - advanced menu",
            "Exit     - exit program"
        };
        // Sub-menus return here after they finish. The loop ends only through Exit, which
        // terminates the JVM.
        while (true) {
            // menu returns an index into choices. The first word of the chosen string selects the
            // action, so the leading keywords in choices must match the comparisons below.
            int rsp = ConsoleUtil.menu(title, prompt, choices);
            String choice = StringUtil.getFirstWord(choices[rsp]);
            if ("Zip".equals(choice)) {
                zipSourceMenu();
            }
            else if ("Send".equals(choice)) {
                sendFromOutboxMenu();
            }
            else if ("TestSend".equals(choice)) {
                new Send(proxy).testSendMenu();
            }
            else if ("Advanced".equals(choice)) {
                advancedMenu();
            }
            else if ("Exit".equals(choice)) {
                exit();
            }
            else {
                wrt("*** Unexpected menu selection: " + rsp);
            }
        }
    }

    /*
     * Advanced menu. Allows user to configure a proxy, toggle verbose mode and manage the outbox.
     */
    private void advancedMenu()
    {
        // Choices are rebuilt on every pass so the Verbose label shows the state after each
        // toggle.
        while (true) {
            String title = " ADVANCED OPTIONS MENU ";
            String prompt = null;
            String[] choices = {
                "Proxy    - configure outbound proxy",
                "Verbose  - toggle verbose zip mode (currently " + (verbose ? "ON" : "OFF") + ")",
                "Outbox   - manage files in outbox",
                "Previous - go back to previous menu (Main)",
                "Exit     - exit program"
            };
            int rsp = ConsoleUtil.menu(title, prompt, choices);
            String choice = StringUtil.getFirstWord(choices[rsp]);
            if ("Tests".equals(choice)) {
                runTests();
            }
            else if ("Proxy".equals(choice)) {
                // Replaces the shared proxy, which every Send created later in the session
                // receives.
                proxy = Proxy.wizard();
            }
            else if ("Verbose".equals(choice)) {
                verbose = !verbose;
            }
            else if ("Outbox".equals(choice)) {
                manageOutboxMenu();
            }
            else if ("Previous".equals(choice)) {
                // Leaves the loop and returns to the main menu.
                break;
            }
            else if ("Exit".equals(choice)) {
                exit();
            }
            else {
                wrt("*** Unexpected menu selection: " + rsp);
            }
        }
    }

    /*
     * Manages outbox menu. Allows user to list and clear the outbox.
     */
    private void manageOutboxMenu()
    {
        // Rebuilt on every pass so the Cleanup count reflects the outbox after each deletion.
        while (true) {
            String title = " MANAGE OUTBOX MENU ";
            String prompt = null;
            String[] choices = {
                "List     - list files in outbox",
                "Cleanup  - delete files in outbox (count=" + du.listOutbox().length + ")",
                "Previous - go back to previous menu"
            };
            int rsp = ConsoleUtil.menu(title, prompt, choices);
            String choice = StringUtil.getFirstWord(choices[rsp]);
            if ("List".equals(choice)) {
                listOutbox();
            }
            else if ("Cleanup".equals(choice)) {
                du.deleteAllOutboxFiles();
            }
            else if ("Previous".equals(choice)) {
                break;
            }
            else {
                wrt("*** Unexpected menu selection: " + rsp);
            }
        }
    }

    /*
     * Lists contents of outbox, if any.
     */
    private void listOutbox()
    {
        // An empty outbox gets a notice instead of silent output.
        OutboxEntry[] outboxEntries = du.listOutbox();
        if (outboxEntries.length == 0) {
            wrt("*** The outbox is empty");
            return;
        }
        for (OutboxEntry outboxEntry : outboxEntries) {
            wrt("  " + outboxEntry);
        }
    }

    /*
     * Displays menu allowing user to selection which directories to initially include in the zip.
     */
    private void zipSourceMenu()
        throws IOException
    {
        // this menu allows user to choose predefined or custom collections of dirs
        // and then add/edit dirs in wizard-style user interface
        ZipSources zipSources = new ZipSources();
        // Uses only the last path element of the build directory in the Build choice label.
        String buildDirName = du.getBxxxDir().getName();
        String title = " ZIP SOURCE MENU ";
        String prompt = "Choose what to include in the zip file";
        String[] choices =
            {
                "Basic          - logs, bin, conf, and site (choose this in most cases)",
                "Logs           - logs directory only",
                "Build          - entire " + buildDirName + " tree",
                "Build+Common   - Build + " + du.getCommonDir(),
                "Database       - dump of database contents",
                "Build+Database - Build + Database",
                "Complete       - Build + Common + Database",
                "Custom         - specify directories...",
                "Previous       - go back to previous menu"
            };
        // Repeats until sendMenu returns true. zipSources is created once before the loop, so
        // sources chosen on earlier passes remain. For example, choosing Logs, going back, and
        // then choosing Basic zips both.
        do {
            int rsp = ConsoleUtil.menu(title, prompt, choices);
            String choice = StringUtil.getFirstWord(choices[rsp]);
            if ("Previous".equals(choice)) {
                return;
            }
            else if ("Custom".equals(choice)) {
                selectZipSourcesWizard(zipSources);
            }
            else {
                // Every predefined choice adds itself by its keyword, such as "Basic" or
                // "Build+Database".
                zipSources.add(choice);
            }
            // Custom can add nothing, for example when the user answers blank at once. In that
            // case this returns to the main menu instead of zipping an empty set.
            if (zipSources.size() == 0) {
                wrt("No zip sources specified");
                return;
            }
        }
        while (!new Send(proxy).sendMenu(zipSources, verbose));
    }

    /*
     * The select/edit zip sources wizard style menu. Allows user to choose, one at a time,
     * directories from which to collected diagnostic files.
     */
    private void selectZipSourcesWizard(ZipSources zipSources)
        throws FileNotFoundException
    {
        File dir = null;
        displayReferenceDirs();
        while (true) {
            String rsp = ConsoleUtil.prompt2("Enter directory to zip (blank or \"d\" when done)");
            // Both an empty answer and "d" end the wizard. The comparison is case-sensitive, so
            // "D" is taken as a directory name.
            if ("".equals(rsp) || "d".equals(rsp)) {
                break;
            }
            dir = new File(rsp);
            // These checks run in order and re-prompt on failure, so only existing, readable
            // directories are added.
            if (!dir.exists()) {
                wrt("*** Directory not found: " + dir);
                continue;
            }
            else if (!dir.isDirectory()) {
                wrt("*** Not a directory: " + dir);
                continue;
            }
            else if (!dir.canRead()) {
                wrt("*** Insufficient permissions to read directory: " + dir);
                continue;
            }
            // Recursion defaults to yes when the user accepts the default.
            boolean recursive = ConsoleUtil.promptBool("Recursively include subdirectories?", true);
            zipSources.add(new ZipSourceDir(dir, recursive, true));
        }
    }

    /*
     * Displays menu allowing the user to resume a previously interrupted send or send a previously
     * zipped file located in the outbox.
     */
    private void sendFromOutboxMenu()
        throws IOException
    {
        File sendFile;

        do {
            // The outbox is listed again on every pass, so the menu reflects its current contents
            // each time sendMenu returns false.
            OutboxEntry[] outboxEntries = du.listOutbox();
            if (outboxEntries.length == 0) {
                wrt("*** The outbox is empty");
                return;
            }
            String title = " SEND FROM OUTBOX ";
            String prompt = "Select a file to send (or resume sending)";
            // One extra slot holds the return entry. Example: with 2 files, choices 0 and 1 are
            // the files and choice 2 returns.
            String[] choices = new String[outboxEntries.length + 1];
            for (int i = 0; i < outboxEntries.length; i++) {
                choices[i] = outboxEntries[i].toString();
            }
            int previousMenuEntry = outboxEntries.length;
            choices[previousMenuEntry] = "Return to previous menu";
            int rsp = ConsoleUtil.menu(title, prompt, choices);
            if (rsp == previousMenuEntry) {
                return;
            }
            // rsp is below previousMenuEntry here, so it indexes a real outbox entry.
            sendFile = outboxEntries[rsp].getFile();
        }
        while (!new Send(proxy).sendMenu(sendFile, verbose));
    }

    /*
     * Displays reference directories.
     */
    private void displayReferenceDirs()
    {
        wrt("FYI: Reference directories:");
        wrt("  Current: " + du.getCurrentWorkingDir());
        wrt("  Build:   " + du.getBxxxDir());
        wrt("  Common:  " + du.getCommonDir());
    }

    /*
     * Runs diagnostic tests.
     */
    private void runTests()
    {
        wrt("Running diagnostic tests...");
        wrt("*** Sorry, diagnostic tests have not yet been implemented");
    }

    /*
     * Write string to screen and (if logger enabled at debug level) to log file.
     */
    private static void wrt(String msg)
    {
        // Always writes to the console, and mirrors the message to the log only when debug logging
        // is on.
        ConsoleUtil.writeln(msg);
        if (logger.isDebugEnabled()) {
            logger.debug(msg);
        }
    }

    /**
     * Exit with specified exit code and message.
     *
     * @param exitCode Exit code.
     * @param msg Message to display.
     */
    public static void exit(int exitCode, String msg)
    {
        // Null, empty or blank messages are not printed. This lets exit() end the program
        // silently.
        if (!StringUtil.isNullEmptyOrBlank(msg)) {
            ConsoleUtil.writeln(msg);
        }
        // Terminates the JVM, so code after any exit call, such as the checks following an exit(1,
        // ...) in commandLine, never runs.
        System.exit(exitCode);
    }

    /**
     * Normal exit.
     */
    public static void exit()
    {
        exit(0, null);
    }
}
