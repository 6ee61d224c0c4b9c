/*
 * Entry point that checks the command line, loads the properties file into the shared
 * PropertiesFile singleton, and then hands control to either the interactive UI_Module or the
 * Batch_Module. Loading must come first because both modes read their settings from that
 * singleton, and any load failure ends the JVM with status -1.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.pmapi;

import org.apache.log4j.Logger;

/**
 * This is the Main class for the PMAPI_TestTool
 */
public class Main_Module
{
    private static final Logger logger = Logger.getLogger(Main_Module.class);
    public Main_Module(String iniFile)
    {
        // Load PropertiesFile singleton - all properties are stored / accessed on this object.
        PropertiesFile propertiesFile = PropertiesFile.getInstance();
        propertiesFile.setPropertiesFileName(iniFile);
        try
        {
            // A false result exits at once, as does an exception in the catch below, so no caller
            // ever receives a half-configured instance.
            if (!propertiesFile.readPropertiesFile())
            {
                System.exit(-1);
            }
        }
        catch (Exception x)
        {
            logger.error("Error: " + x.getMessage(), x);
            System.out.println("Error: " + x.getMessage());
            System.exit(-1);
        }
    }

    public static void main(String argv[])
    {
        // Only exactly two arguments are accepted: a mode flag of -m or -b, then the properties
        // path. For example, "-b conf.properties" passes the first three tests and then still
        // depends on Utilities.verifyPropertiesFile.
        if(argv==null || argv.length!=2 || 
           (!argv[0].equals("-m") && !argv[0].equals("-b")) ||
           !Utilities.verifyPropertiesFile(argv))
        {
            usage();
        }
        else
        {
            new Main_Module(argv[1]);
            if(argv[0].equals("-m"))
            {
                // UI manual mode: the window ends the JVM when it is closed.
                new UI_Module();
                return;
            }
            else
            {
                // Batch processing mode.
                Batch_Module bm = Batch_Module.getInstance();
                bm.processFiles();
                System.exit(0);
            }
        }
        // This line is reached only after usage() has printed, because both modes return or exit
        // earlier.
        System.exit(-1);
    }

    private static void usage()
    {
        System.out.println("\nUsage: PMAPI_TestTool.jar -option propertiesFile");
        System.out.println("   option: -m (manual mode)");
        System.out.println("           -b (batch mode)");
        System.out.println("Example: PMAPI_TestTool.jar -m c:\\PMAPI_TestTool.properties");
    }
}
