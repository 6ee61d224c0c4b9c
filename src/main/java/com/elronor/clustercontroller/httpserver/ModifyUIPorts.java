package com.elronor.clustercontroller.httpserver;

import com.elronor.clustercontroller.controlnode.startup.ClusterInitHelper;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.common.security.ProviderRegistry;
import com.elronor.common.security.UserAuthority;
import com.elronor.common.security.exception.AuthenticationException;
import com.elronor.licensing.ClusterLicense;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 *
 * This tool supports reseting the HTTP UI configuration port
 * settings in the database.  Values are passed in from the command line.  The tool 
 * requires the user to authenticate.
 *
 */
public class ModifyUIPorts {

	// Startup File definitions
    private static String XML_FILENAME = "startup.xml";
    /**
     * Built once at class load. The file name is appended directly, so "cyclone.confDir" must end
     * with a separator; the default gives "../conf/startup.xml".
     */
    private static String STARTUPXML_FILEPATH = System.getProperty("cyclone.confDir", "../conf/") + XML_FILENAME;

    // Misc definitions
    private static String [] cmdLineArgs = null;
    private static String userid = null;
    private static String password = null;
    private static String port = "";
    private static String reset = "";

    private static final String PROG_NAME = "modifyUIPorts";
    private static final Logger logger = Logger.getLogger(ModifyUIPorts.class);

    
    /** Main Method
     * @param args
     */
    public static void main(String[] args) throws Exception {
        
    	// Stored in a static so that initArgs can validate and unpack it.
    	cmdLineArgs = args;
        
        // Reset command line arguments
    	resetAttrib();
    	
        // Initialize and validate command line arguments 
        initArgs();
        
        logInfo("\n\nModify UI ports process starting...");
        
        // Initialize License Management
        if (!LicenseManager.getInstance().isInitialized()) {
            LicenseManager.getInstance().initialize(ClusterLicense.defaultLicenseFile);
        }
        
        // Connect to the cluster as a CN node
        ClusterInitHelper.connect(PROG_NAME, "CN");
        
        // Verify authentication of the user
        if (!authenticateUser()) {
            // Exits with status 1 on failed login, before startup.xml or the table is touched.
            System.exit(1);
        }        
        
        // startup.xml is written before the table row is deleted.
        runUpdateProcess();
        
        logInfo("Modify UI ports process finished...");
        logInfo("\n\n***** In order to complete reset process, you must RESTART the server! *****");
        
        System.exit(0);
    }
    
    
    /*Reset the command line arguments
     *  
     * @return nothing
     * 
     */
    private static void resetAttrib() {    	
    	userid = null;
    	password = null;
    	port = "";
    	reset = "";
    }
    
    /**Verify the command line arguments. If not correct the 
     *proper usage will be displayed.
     *  
     * @return nothing.  
     * 
     */
    private static void initArgs() {
        // Verify correct number of args
        if (cmdLineArgs == null) {
             // help() always ends the JVM, so no argument is read from a null or short array
             // below.
             help("\n\n***** Invalid number of parameters entered");
        }
        // Accepts 3 or 4 arguments: user, password, action and an optional port.
        if (cmdLineArgs.length < 3) {
            help("\n\n***** Invalid number of parameters entered");
        }

        if (cmdLineArgs.length > 4) {
            help("\n\n***** Invalid number of parameters entered");
        }

        // Assign the variables that are being used.
        userid = cmdLineArgs[0];
        password = cmdLineArgs[1];
        reset = cmdLineArgs[2];
        
        // Verify that the reset value entered is correct.
        if (!(reset.equals("reset"))) {
        	help("\n\n***** Invalid action entered");
        }
        // If a port is used verify what was entered is an integer
        if (cmdLineArgs.length == 4) {
        	// The port only has to parse as an int. The parsed value is discarded, and the string
        	// is written exactly as entered.
        	port = cmdLineArgs[3];
            try
               { @SuppressWarnings("unused") Integer Int = new Integer(port); }
           catch (NumberFormatException e)
               { help("\n\n***** Invalid port entered.  Must be numeric"); }
        }

    }

    /** Verify the credentials of the user.
    *  
    * @return true if the credentials are valid
    * 
    */
    private static boolean authenticateUser() {
    	try
    	{
	    	UserAuthority ua = ProviderRegistry.getUserAuthority();
	        // Success means login threw no AuthenticationException; any other exception propagates
	        // out of main.
	        ua.login(userid,password);
	        return true;
    	}
    	catch (AuthenticationException e)
    	{
    		logErr("Authentication failure : could not authenticate admin user/password");
    		return false;
    	}
    }

    /** Update the information in the CnHttpServerSettings table
     *       and update the apprpriate XMl file with the port info.
     *  
     * @return none
     * 
     */
    private static void runUpdateProcess() {
    	// Update startup.xml file
    	updateStartupXML();
    	
        // Update table
        updateTable();
    }
    
    /** Delete the CnHttpServer entry from the CnHttpServerSettings table.
     *        
     * @return none
     * 
     */
    private static void updateTable() {
    	
        // Only the HTTP row is removed; HTTPS and SSO rows stay as they are.
        String sqlStatement = "delete from CnHttpServerSettings WHERE Name = 'CnHttpServer'"; 
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try { 
        	EntityManager entityManager = PersistenceUtil.currentEntityManager();
        	conn = PersistenceUtil.getConnection(entityManager);
            stmt = conn.prepareStatement(sqlStatement);
            stmt.execute();
            // Committed explicitly because the statement runs on a raw JDBC connection outside the
            // entity manager's transaction.
            conn.commit();                     
            
            logInfo("  Update to table complete\n");
        }
        catch (SQLException sqle) {
            logErr("Error in updating CnHttpServerSettings "+sqle);
            // A SQL failure is only logged, so main still prints its completion messages.
            return;
        }
        finally
        {
            GIDBUtil.close(stmt);
            GIDBUtil.close(conn);
        }
    }

    /** Update startup.XML with the appropriate port values.
    *
    * @return none
    * 
    */
   private static void updateStartupXML() {
       // Default the port number if not given
	   if (port.equals("")) { port = "6080"; } // If port value not specified then restore to default

       boolean foundPort = false;
       
       try {
        	FileRegistry registry = FileRegistry.getInstance();
            // The registry is loaded from filereg.xml in the same configuration directory as
            // startup.xml.
            registry.initialize(
            		new File(System.getProperty("cyclone.confDir","../conf/")
            		+ "filereg.xml"), false);
            
            File xmlfile = registry.getFile(XML_FILENAME, STARTUPXML_FILEPATH);
            if(xmlfile == null) {
                throw new FileNotFoundException("The file called "+XML_FILENAME +" cannot be found in the <install directory>\\conf>"); //$NON-NLS-1$ //$NON-NLS-2$
            } 
            SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            FileInputStream in = new FileInputStream(xmlfile);
            Document doc;
            try {
                doc = builder.build(in);
            } finally {
                in.close();
            }
            // Assumes the root element has a "CN" child. Any parse or lookup failure is caught
            // below and nothing is written.
            List nodes = doc.getRootElement().getChild("CN").getChildren("Service");
            
            Iterator iter = nodes.iterator();
            String ClassParameterValue;
            Element element;
            while(iter.hasNext()) {
                element = (Element)iter.next();
                ClassParameterValue = element.getAttributeValue("class");
                
                // Substring match, so every Service whose class contains "HttpServerStarter" is
                // rewritten, not just the first.
                if (ClassParameterValue.contains("HttpServerStarter")){
                   // Replaces the whole param attribute, so any other parameters on that element
                   // are dropped. Example result: param="port=6082".
                   element.setAttribute("param", "port"+"="+port );
                   foundPort = true;
               }
            }

    		// The file is rewritten only if at least one matching service was found.
    		if (foundPort) {
	            XMLOutputter xmlOut = new XMLOutputter();
	            FileOutputStream out = new FileOutputStream(xmlfile);
	            try {
	                xmlOut.output(doc, out);
	            } finally {
	                out.close();
	            }
	            logInfo("  HTTP port successfully updated in startup.xml file");
    		}
    		else
    			{
    				// Exiting here means runUpdateProcess never reaches updateTable, so the
    				// database row is kept.
    				logErr("ERROR : Could not update HTTP port. Please make sure that HTTP setting is enabled in startup.xml file. " +
    						"Failure to do so will not allow CN to startup successfully.");
    				System.exit(1);
    			}
      
       	} catch (Exception e) {
   			// Any parse or I/O error is logged and the tool exits, so runUpdateProcess never
   			// reaches updateTable and the table row is kept.
   			logger.error(null, e);
   			System.exit(1);
       	}
   }

    
    /**
     * Help in running this program. Also displays message
     * if sent in
     *
     */
    private static void help(String msg) {
            // A null message skips straight to the usage text.
            if (msg != null) {
                    logInfo(msg);
            }
            logInfo("\nUsage: modifyUIPorts adminUserId adminPassword actionToPerform [port]\n");
            logInfo("Update UI port for HTTP.\n\n" +
            		"This tool resets the HTTP UI configuration port settings in the database\n" +
            		"with values you specify. Use the 'reset' option by itself to reset the HTTP\n" +
            		"connection to the default port.\n\n" +
            		"NOTE: The HTTP setting in startup.xml MUST be active for tool to work properly.\n" +
            		"\n" +
            		"You can also specify a port after the 'reset' option, e.g. reset 6082.\n" +
                    "Configuration values for HTTPS (if any) are unchanged. Once you are\n"+
            		"able to access the UI page, configuration of both HTTP and HTTPS is\n"+
            		"handled from the System Management page.\n\n"+
                    "Command line parameters are:\n"+
                    "\tadminUserId   -- administrative user to run this utility\n"+
            		"\tadminPassword -- administrative password\n"+
            		"\tactionToPerform -- 'reset' will set the UI port setting to the default, or set a new port if specified\n"+
                    "\t[port -- port to update to. If not specified, the default is restored]");
            // Always ends the JVM with a failure status, so an invalid argument never returns
            // control to initArgs.
            System.exit(1);
    }


    /** private method to log error messages to console and log file */
     private static void logErr(String msg) {
        // Messages go both to the console and to the log.
        System.out.println(msg);
        logger.error(msg);
    }
    
    private static void logInfo(String msg) {
        System.out.println(msg);
        logger.info(msg);
    }
}
