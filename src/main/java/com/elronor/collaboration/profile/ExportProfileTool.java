/*
 * A command-line exporter that writes selected communities and partners to one XML file each. The
 * constructor makes sure the cluster license is loaded. go then checks the database type, parses
 * options and routing IDs into the shared party list, and prepares the output directory. Next it
 * initializes Crossworks, adds the bulk selections and exports each party through ExportIpp. Flags
 * parsed in go, such as overwrite and outputDir, are read later by export, and every normal or
 * error path ends in System.exit.
 */
package com.elronor.collaboration.profile;

import com.dalrolia.util.StringUtil;
import com.dalrolia.util.persistence.DataStoreConfiguration;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.crossworks.Crossworks;
import com.elronor.licensing.ClusterLicense;
import com.elronor.licensing.LicenseException;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The purpose of this class is to support calling the export functions from a console program.
 */
public class ExportProfileTool
{
    private static final Logger logger = Logger.getLogger(ExportProfileTool.class);
    /**
     * Shown by Help and appended to every argument error message.
     */
    private static final String CMD_LINE_HELP = "Arguments: <-?|-all|-allC|-allP> <route1 route2...> <-overwrite> <-outputDir dir>";

    private boolean overwrite;
    /**
     * getCanonicalFile can throw IOException, and this initializer runs before the constructor's
     * try block, which is why the constructor declares IOException.
     */
    private File outputDir = new File("../profiles/exported").getCanonicalFile();

    private PartyManager partyManager = PartyManagerFactory.getPartyManager();
    private ArrayList<Party> parties = new ArrayList<Party>();



    public ExportProfileTool()
        throws IOException
    {
        // Any license failure prints a stack trace and ends the process with code -1 before any
        // export is attempted.
        try
        {
            init();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    private void init()
        throws LicenseException
    {
        // The license file is loaded only when the license manager is not already initialized.
        if (!LicenseManager.getInstance().isInitialized())
        {
            LicenseManager.getInstance().initialize(ClusterLicense.defaultLicenseFile);
        }
    }



    public static void main(String[] args)
        throws PartyManagerException, IOException
    {
        new ExportProfileTool().go(args);
    }

    private void go(String[] args)
        throws FileNotFoundException, PartyManagerException
    {
        derbyCheck();
        // No arguments, or a first argument containing "?", shows help. Help itself exits with
        // code 0, so parsing never runs.
        if (args.length == 0 || args[0].contains("?"))
        {
            Help();
        }
        boolean allP = false;
        boolean allC = false;
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].startsWith("-"))
            {
                // Options are lowercased, so "-OVERWRITE" and "-overwrite" behave alike. Routing
                // IDs keep their case.
                String option = args[i].toLowerCase();
                if (option.equals("-all"))
                {
                    allP = true;
                    allC = true;
                }
                else if (option.startsWith("-allc"))
                    allC = true;
                else if (option.startsWith("-allp"))
                    allP = true;
                else if (option.equals("-overwrite"))
                    overwrite = true;
                else if (option.equals("-outputdir"))
                {
                    // Consumes the next argument as the directory. The run exits with code 1 if no
                    // argument is left or the next one starts with "-".
                    if (++i < args.length && !args[i].startsWith("-"))
                        outputDir = new File(args[i]);
                    else
                        exit(1, "Directory must be specified following -outputDir option; " + CMD_LINE_HELP);
                }
                else
                {
                    exit(1, "Invalid option: " + option + "; " + CMD_LINE_HELP);
                }
            }
            else
                addByRoutingId(args[i]);
        }
        // Create output directory as needed
        if (!outputDir.exists())
        {
            con("Creating output directory: " + outputDir);
            // Only a missing path is created. An existing non-directory path ends the run with
            // code 1 below.
            FileUtil.mkdirs(outputDir, logger);
        }
        else if (!outputDir.isDirectory())
        {
            exit(1, "Output dir is not a dir: " + outputDir + "; " + CMD_LINE_HELP);
        }

        Crossworks.getInstance().initialize();

        Crossworks.getInstance().setPSEObserverDescriptors(new ArrayList<>());

        // The list allows duplicates. A party given by routing ID and also picked by -all is
        // exported twice. Without -overwrite, the second pass finds the file just written and
        // skips it.
        if (allC)
            parties.addAll(partyManager.getLocalParties());
        if (allP)
        {
            parties.addAll(partyManager.getRemoteParties());
            parties.addAll(partyManager.getWebTraderParties());
        }

        export();
        exit(0, null);
    }

    private void addByRoutingId(String routingId)
        throws PartyManagerException
    {
        Party party = partyManager.getPartyByRoutingId(routingId);
        if (party == null)
            con("No community or partner found for routingId: " + routingId);
        else
            parties.add(party);
    }

    private void export()
        throws FileNotFoundException
    {
        int num = parties.size();
        // Ends with code 0 when no routing ID resolved and no bulk option was given.
        if (num == 0)
            exit(0, "Nothing to export");
        // Chooses the plural by count: 1 prints "party", while 3 prints "parties".
        con("Exporting " + num + " part" + (num == 1 ? "y" : "ies") + " to: " + outputDir);
        for (Party party: parties)
            export(party);
    }

    private void export(Party party)
        throws FileNotFoundException
    {
        String partyName = party.getPartyName();
        // The file is named after the beautified party name, so two parties whose names beautify
        // alike write to the same file.
        File exportFile = new File(outputDir, FileUtil.beautifyName(partyName) + ".xml");
        String msg = exportFile.getName() + " (" + party.getDefaultRoutingId() + ")";
        if (!overwrite && exportFile.exists())
        {
            con("*** Skipping because -overwrite not specified and file exists: " + msg);
            return;
        }
        FileOutputStream fos = null;
        try
        {
            // A FileNotFoundException here leaves fos null and propagates through go to main.
            fos = new FileOutputStream(exportFile);
            con("Exporting " + (party.isLocal() ? "community" : "partner") + ": " + msg);
            ExportIpp exportIpp = new ExportIpp();
            exportIpp.setUseConsole(true);
            ImportExportDetails details = exportIpp.exportParty(party.getId(), fos, true);
            // A failed export prints its fatal message but does not stop the loop over the
            // remaining parties.
            if (!details.isSuccess())
                con(details.getFatalMsg());
        }
        finally
        {
            // Runs on every path, including a failed exportParty call.
            IoUtil.close(fos);
        }
    }

    private void derbyCheck() {
        logger.debug("Checking database configuration...");
        DataStoreConfiguration dsConfig = new DataStoreConfiguration();
        com.dalrolia.util.persistence.DataStoreConfiguration.ConnectionInfo connectionInfo = dsConfig.getConnectionInfo();
        String id = connectionInfo.getId();
        // Only warns: a blank connection ID or a Derby connection prints a message and the export
        // still goes ahead.
        if (StringUtil.isNullEmptyOrBlank(id)) {
            con("*** Error checking database configuration; export may fail");
        } else if (id.toLowerCase().contains("derby")) {
            con("*** WARNING: Single-connection Derby database detected."); 
            con("If the export fails, run stopServer and try again.");
        }
    }

    private void Help()
    {
        con("Use this program to export one or more communities and/or partners.");
        con(CMD_LINE_HELP);
        con("Options are as follows (case ignored):");
        con("  -all    Export all communities and partners");
        con("  -allC   Export all communities (short for -allCommunities)");
        con("  -allP   Export all partners (short for -allPartners)");
        con("");
        con("You can also provide a list of one or more routing IDs to be exported, e.g.:");
        con("  myroute1 myroute2 myroute3");
        con("");
        con("The following options may also be supplied:");
        con("  -overwrite         Replace existing file(s)");
        // Help runs before any -outputDir is parsed, so this shows the canonical default
        // directory.
        con("  -outputDir dir     Use dir instead of " + outputDir);
        exit(0, null);
    }



    private static void con(String msg)
    {
        System.out.println(msg);
    }

    private static void exit(int code, String msg)
    {
        // Prints the message only when it is non-blank, then ends the JVM with the given code.
        if (!StringUtil.isNullEmptyOrBlank(msg))
            con(msg);
        System.exit(code);
    }

}
