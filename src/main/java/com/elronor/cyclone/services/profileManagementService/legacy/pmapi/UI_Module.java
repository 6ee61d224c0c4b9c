/*
 * Builds the tool's Swing window and fills its Action menu with one item per configured import,
 * export, delete or command entry, read from lists returned by Utilities.getProperty. Clicking an
 * item disables the Action menu and starts a background thread that hands the captured arguments
 * to PMAPI_Profile_Processing or PmApiProcessing, and that thread re-enables the menu when it
 * finishes. System.out and System.err are redirected into pipes, and two daemon threads running
 * this object's run method copy the piped text into a read-only text area. The constructor must
 * build the menus in createGUI before addPropertyValuesToMenu adds items to those menu fields.
 * Closing the window disposes the frame, and the resulting windowClosed event closes the pipes and
 * exits the JVM.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.pmapi;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The UI_Module handles all of the user interaction for the 
 * PMAPI Test Tool.
 */
public class UI_Module extends WindowAdapter implements WindowListener, ActionListener, Runnable {
	
	/**
	 * Used only for debug output, in the Exit handler and in readLine.
	 */
	private static final Logger logger = Logger.getLogger(UI_Module.class);
	
	/**
	 * Shown as the frame title by createTheFrame.
	 */
	public static final String product = "Interchange PMAPI Test Tool Version 1.0";
	
	//-- frame
	private JFrame frame;
	
	//-- menu's and menu items
	private JMenu fileMenu;
	/**
	 * Disabled while a processing thread runs, so only one operation can be started at a time; the
	 * worker thread re-enables it at the end of its run.
	 */
	private JMenu actionMenu;
	/**
	 * Receives the redirected stdout and stderr text, and messages about failed redirection or
	 * reader errors; it is cleared by Clear Console and by the stdout reader once it passes 500
	 * lines.
	 */
	private JTextArea textArea;
	
	//-- threads
	private Thread reader;
	/**
	 * Drains pin2; run decides which pipe a thread drains by comparing the current thread with
	 * reader and reader2.
	 */
	private Thread reader2;
	/**
	 * Holds the most recently started worker thread; each menu action overwrites it.
	 */
	private volatile Thread pmapi_Processing_Thread;
	
	//--  Import/Export Module
	private PMAPI_Profile_Processing pmapi_profile_processing;
	
	//-- PmApi Processing Module
	private PmApiProcessing pmapiProcessing;
	
	//-- sub menus of the Action menu
	private JMenuItem exportCommunity;
	/**
	 * These fields are typed as JMenuItem, but createTheActionMenu assigns JMenu instances, so
	 * add(...) dispatches to JMenu's override and puts the new items in each submenu's popup.
	 */
	private JMenuItem exportPartnerProfile;
	private JMenuItem communityProfileImport;
	private JMenuItem partnerProfileImport;
	private JMenuItem communityProfileDelete;
	private JMenuItem partnerProfileDelete;
	private JMenuItem getCommands;
	private JMenuItem setCommands;
	private JMenuItem deleteCommands;
	
	//-- pipe for redirecting stdout / stderr to the text area
	private final PipedInputStream pin = new PipedInputStream();
	/**
	 * pin receives stdout and pin2 receives stderr through the PipedOutputStreams connected in
	 * redirectSTDOUT_STDERR; a writer blocks when a pipe's buffer is full until a reader thread
	 * drains it.
	 */
	private final PipedInputStream pin2 = new PipedInputStream();
	
    //-- construction
	public UI_Module(){
		
		//-- set up the GUI
		createGUI();
		
		//-- add menu items
		addPropertyValuesToMenu();
	}
	//--
	private void createGUI(){
		
		// Set before any component is created so that every component built below uses the system
		// look and feel; if it fails, the stack trace is printed and the default look and feel
		// stays.
		try { 
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); 
		} catch (Exception e) { e.printStackTrace(); }
		
		// Nothing is processing until a menu action starts a worker thread.
		pmapi_Processing_Thread = null;
		
		//-- frame
		createTheFrame();
		
		//-- create the menu
		createTheFileMenu();
		// createTheFileMenu and createTheActionMenu must run first because they assign fileMenu
		// and actionMenu, which are added to the bar here.
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		
		//-- create Action menu
		createTheActionMenu();
		menuBar.add(actionMenu);
		
		//-- text area
		textArea = new JTextArea();
		textArea.setEditable(false);
		
		//-- finish
		frame.setJMenuBar(menuBar);
		// The scroll pane in CENTER makes the text area fill the whole content area below the menu
		// bar.
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
		// The frame is shown before the streams are redirected, so anything printed before that
		// point still goes to the original console.
		frame.setVisible(true);
		// Registers this object's windowClosing and windowClosed handlers, in addition to the
		// empty adapter added in createTheFrame.
		frame.addWindowListener(this);
		
		// redirect stderr & stdout to the jta
		redirectSTDOUT_STDERR();  
		
		// start threads to listen for input / error streams
		reader = new Thread(this);
		// Daemon readers do not keep the JVM alive by themselves.
		reader.setDaemon(true); 
		reader.start();
		// Both readers share this Runnable; because run is synchronized, they take turns on this
		// object's monitor, which each releases inside wait(100).
		reader2 = new Thread(this); 
		reader2.setDaemon(true);
		reader2.start(); 
	}

    // window listener methods  ---------------------------------------------------

    public synchronized void windowClosed(java.awt.event.WindowEvent evt) {
        // Wakes the readers from wait(100) early, then waits at most one second for each reader
        // before closing its pipe; System.exit then ends the JVM.
        notifyAll();
        try { reader.join(1000); pin.close(); } catch (Exception e){e.printStackTrace();}
        try { reader2.join(1000); pin2.close(); } catch (Exception e){e.printStackTrace();}
        System.exit(0);
    }

    //--
    public synchronized void windowClosing(java.awt.event.WindowEvent evt) {
		// Disposing the frame makes Swing fire WINDOW_CLOSED, which reaches windowClosed above.
		frame.setVisible(false);
        frame.dispose();
    }
	
	
    //-- action listener methods------------------------------------------------------
	
    //--
    public synchronized void actionPerformed(ActionEvent e){
    	// Registered only on the Clear Console item, so any event reaching this method simply
    	// empties the console.
    	textArea.setText("");
    }
    //--
    private void exportCommunities_actionPerformed(final String[] community, final boolean exportAsCommunityProfile){
    	
    	// The menu is disabled on the caller's thread before the worker starts, so a second click
    	// cannot slip in between; if the worker's call throws, the re-enabling line is skipped and
    	// the menu stays disabled.
    	actionMenu.setEnabled(false);
    	
    	pmapi_Processing_Thread = new Thread(){
    		
    		//--
    		public void run(){
    	    	// A new processing object is created on each run and stored in the shared field,
    	    	// replacing the previous one.
    	    	pmapi_profile_processing = new PMAPI_Profile_Processing();
    			pmapi_profile_processing.exportCommunity(community, exportAsCommunityProfile);
    			actionMenu.setEnabled(true);
    		}
    	};

    	pmapi_Processing_Thread.start();
    }
    //--
    private void exportPartnerProfile_actionPerformed(final String partnerProfileName){
    	
    	actionMenu.setEnabled(false);
    	
    	pmapi_Processing_Thread = new Thread(){
    		
    		//--
    		public void run(){
    	    	// Same pattern as the community export: a new processor per click, and the menu is
    	    	// re-enabled after the call returns.
    	    	pmapi_profile_processing = new PMAPI_Profile_Processing();
    			pmapi_profile_processing.exportPartnerProfile(partnerProfileName);
    			actionMenu.setEnabled(true);
    		}
    	};

    	pmapi_Processing_Thread.start();
    }
    //--
    private void deleteProfile_actionPerformed(final String profileName,
    		final boolean isCommunityProfile) {
    	actionMenu.setEnabled(false);

    	pmapi_Processing_Thread = new Thread() {

    		//--
    		public void run() {
    			pmapi_profile_processing = new PMAPI_Profile_Processing();
    			// The profile name is passed to Utilities.removeOrganizations as a one-element
    			// list, and only when deleteProfile reports success.
    			List<String> validatedKeys = new ArrayList<String>();
    			if(pmapi_profile_processing.deleteProfile(profileName, isCommunityProfile)){
    				validatedKeys.add(profileName);
    				Utilities.removeOrganizations(validatedKeys, isCommunityProfile);
    			}
    			actionMenu.setEnabled(true);
    		}
    	};

    	pmapi_Processing_Thread.start();
    }
    //--
    private void processCommand_actionPerformed(final CommandAndDocument doc){
    	
    	actionMenu.setEnabled(false);
    	
    	pmapi_Processing_Thread = new Thread(){
    		
    		//--
    		public void run(){
    	    	pmapiProcessing = new PmApiProcessing();
    			// Only a successful command whose name equals GetProcessingStep, ignoring case,
    			// triggers command validation and clears both the stored get and set command
    			// documents; every other outcome just re-enables the menu.
    			if(pmapiProcessing.processCommand(doc)){
    				if(doc.getCommand().equalsIgnoreCase("GetProcessingStep")){
    					Utilities.validateCommands();
    					Utilities.clearGetCommandDocuments();
    					Utilities.clearSetCommandDocuments();
    				}
    				
    			}
    			actionMenu.setEnabled(true);
    		}
    	};

    	pmapi_Processing_Thread.start();
    }	
    //--
    private void profileImport_actionPerformed(final File xmlFile, final String organizationName, final boolean isCommunityProfile){
    	
    	actionMenu.setEnabled(false);
    	
    	pmapi_Processing_Thread = new Thread(){
    		
    		//--
    		public void run(){
    			// The File and organization name were fixed when the menu was built, so each click
    			// imports the same file again.
    			pmapi_profile_processing = new PMAPI_Profile_Processing();
    			pmapi_profile_processing.importProfile(xmlFile, organizationName, isCommunityProfile);
    			
    			actionMenu.setEnabled(true);
    		}
    	};

    	pmapi_Processing_Thread.start();
    }
    //-- 
    private void exitMenuItem_actionPerformed(ActionEvent e){
    	// The guard skips building the message when debug is off; a null event is logged as
    	// "null".
    	if (logger.isDebugEnabled()) {
    		logger.debug("exiting: " + (e == null ? null : e.getActionCommand()));
    	}
    	// Exits directly, without the reader joins and pipe closing done in windowClosed.
    	System.exit(0);
    }

    // run method ----------------------------------------------------------------------

    //-- listens for the Err and Out streams and prints
    //-- to the text area
    public synchronized void run() {
        // The stdout reader polls every 100 ms; wait releases the monitor so the other reader and
        // the synchronized window handlers can run in between.
        try {
            while (Thread.currentThread() == reader) {
                try { this.wait(100);}catch(InterruptedException ie) {ie.printStackTrace();}
                
                // available() returning non-zero means the pipe holds bytes, so readLine will not
                // block on the first read.
                if (pin.available() != 0) {
                   
                    String input = this.readLine(pin);
                    textArea.append(input);
                }
                
                //-- clear text area when more 500 lines
                if (textArea.getLineCount() > 500) textArea.setText("");
            }
            // The stderr reader has no 500-line check, so stderr text is cleared only by Clear
            // Console or by the stdout reader's check.
            while (Thread.currentThread() == reader2) {
                try { this.wait(100);}catch(InterruptedException ie) {ie.printStackTrace();}
                
                if (pin2.available() != 0) {
                	
                    String input = this.readLine(pin2);
                    textArea.append(input);
                }
            }
        } catch (Exception e){
            // Any exception, such as an IOException from a pipe that has been closed, ends this
            // reader's loop for good after the message is shown.
            textArea.append("\nConsole reports an Internal error.");
            textArea.append("The error is: "+e);
        }
    }

    //-- this is used in the run method for reading data received by redirectSTDOUT_STDERR();
    //-- reads until a line end or until no more data is available
    private synchronized String readLine(PipedInputStream in) throws IOException {
    	
        // Collects chunks until the text ends with a newline or the pipe is empty, so a partial
        // line is returned rather than waiting for more data.
        StringBuilder buffer = new StringBuilder();
        while (true) {
            // When nothing is available, the collected text is returned as it is, possibly empty
            // or without a trailing newline.
            int available = in.available();
            if (available != 0) {
                // The array is sized to what is available now; read may fill fewer bytes than
                // that, as the debug line reports.
                byte[] b = new byte[available];
                int totalBytesRead = in.read(b);
                if (logger.isDebugEnabled()) {
                	logger.debug("read [" + totalBytesRead +"] bytes of available [" +
                			available + "] bytes in the input stream");
                }
                // The bytes are decoded with the platform default charset.
                buffer.append(new String(b, 0, b.length));
                // For example, if "abc" arrives and then "def\n", the first pass sees no line end
                // and loops, and the second pass returns "abcdef\n"; if nothing follows "abc", the
                // next pass finds zero bytes and returns "abc".
                if (!buffer.toString().endsWith("\n") && !buffer.toString().endsWith("\r\n")) {
                	continue;
                }
            }
            return buffer.toString();
        }
    }
    
    //-- helper methods -----------------------------------------------------------------
    private void addPropertyValuesToMenu(){
    	
    	// Each helper reads one property list and adds its items to submenus created in
    	// createTheActionMenu, so this must run after createGUI; within a submenu, items follow
    	// the order of the property list, and entries that fail validation are left out.
    	this.addImportProfilesToMenu(communityProfileImport, "COMMUNITY_PROFILE_IMPORT");
    	this.addExportCommunitiesToMenu();
    	this.addDeleteProfilesToMenu(communityProfileDelete, "COMMUNITY_PROFILE_DELETE");
    	this.addImportProfilesToMenu(partnerProfileImport, "PARTNER_PROFILE_IMPORT");
    	this.addExportPartnerProfilesToMenu();
    	this.addDeleteProfilesToMenu(partnerProfileDelete, "PARTNER_PROFILE_DELETE");
    	this.addSetCommands();
    	this.addGetCommands();
    	this.addDeleteCommands();
    }
    //-- 
    private void addExportCommunitiesToMenu(){
    	
        //-- create sub menu - Export As Community Profile
        JMenu commAsCommunityProfile = new JMenu("As Community profile");
        // Both submenus are filled by the same helper with different property keys; the key also
        // decides the export mode passed on a click.
        exportCommunity.add(commAsCommunityProfile);
        this.addExportCommunitiesToMenuEx(commAsCommunityProfile, "COMMUNITY_EXPORT_PROFILE");

        //-- create sub menu - export as partner profile
        JMenu commAsPartnerProfile = new JMenu("As Partner profile");
        exportCommunity.add(commAsPartnerProfile);
        this.addExportCommunitiesToMenuEx(commAsPartnerProfile, "COMMUNITY_EXPORT_AS_PARTNER_PROFILE");
    }
    //--
    private void addExportCommunitiesToMenuEx(JMenu exportMenu, String exportTypeKey){
    	
    	//-- go through all the communities configured for the export type
    	final boolean isExportCommunity = (exportTypeKey.equals("COMMUNITY_EXPORT_PROFILE")) ? true : false;
    	// An empty list leaves the submenu empty.
    	List<String> exportCommunitiesProfile = Utilities.getProperty(exportTypeKey);
        for (String community: exportCommunitiesProfile) {

        	JMenuItem comm = new JMenuItem(community);
        	exportMenu.add(comm);
            comm.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The action command defaults to the menu item's text, which is the community
                    // name from the property list.
                    String communityName = e.getActionCommand();
                    if (isExportCommunity) {
                    	//--  display action in log text pane
                        Utilities.displayAndLogMessage("Community: " + communityName + " selected for exporting " +
                               	"profile", false);
                    	
                    } else {
                        //--  display action in log text pane
                        Utilities.displayAndLogMessage("Community: " + communityName + " selected for exporting " +
        	        			"as partner profile", false);
                    }
                    // exportCommunity takes an array, so the single selected community is wrapped
                    // in a one-element array.
                    String[] community = new String[1];
                    community[0] = communityName;
                    exportCommunities_actionPerformed(community, isExportCommunity);
                }
            });
        }
    }
    //-- 
    private void addExportPartnerProfilesToMenu(){
    	
    	//-- go through all the partner profiles configured for export
    	List<String> exportPartnerProfiles = Utilities.getProperty("PARTNER_PROFILE_EXPORT");
        for (String partnerProfile: exportPartnerProfiles) {
        	
        	// Each item's text is the configured partner profile name, which the click handler
        	// reads back as the action command.
        	JMenuItem pp = new JMenuItem(partnerProfile);
        	exportPartnerProfile.add(pp);
            pp.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String partnerProfileName = e.getActionCommand();
                    
                    //--  display action in log text pane
                    Utilities.displayAndLogMessage("Partner Profile: " +partnerProfileName+ " selected for exporting",  false);
                   
                    exportPartnerProfile_actionPerformed(partnerProfileName);
                }
            });
        }
    }
    //--
    private void addDeleteProfilesToMenu(JMenuItem deleteMenu, String profileKey) {
    	
    	//-- go through the file and get all profiles to be deleted
    	final boolean isCommunityProfile = (profileKey.equals("COMMUNITY_PROFILE_DELETE")) ? true : false;
        // Only the exact key COMMUNITY_PROFILE_DELETE marks a community delete; any other key
        // deletes a partner profile.
        List<String> profileDeletes = Utilities.getProperty(profileKey);
        for (String aProfileDelete : profileDeletes) {
        	
        	JMenuItem pd = new JMenuItem(aProfileDelete);
        	deleteMenu.add(pd);
            pd.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The action command is the item text, so the profile name comes straight from
                    // the property entry.
                    String profileName = e.getActionCommand();
                    if (isCommunityProfile) {
                    	//--  display action in log text pane
                        Utilities.displayAndLogMessage("Community Profile: " +profileName+ " selected for delete",  false);
                    } else {
                    	//--  display action in log text pane
                        Utilities.displayAndLogMessage("Partner Profile: " +profileName+ " selected for delete",  false);
                    }             
                    deleteProfile_actionPerformed(profileName, isCommunityProfile);
                }
            });
        }
    }	
    //-- 
    private void addImportProfilesToMenu(JMenuItem importMenu, String profileKey){
    	
    	//-- go through the file and get all the files to be imported
    	final boolean isCommunityProfile = (profileKey.equals("COMMUNITY_PROFILE_IMPORT")) ? true : false;
        // A file gets a menu item only if it passes every check in turn: XML file check, parse,
        // profile root element, AdministrativeInfo element and OrganizationName; the first failure
        // skips the file.
        List<String> profileImports = Utilities.getProperty(profileKey);
        for (String xmlFileName : profileImports) {
        	
        	//-- profile import must have a *.xml file format
        	final File xmlFile = Utilities.verifyXMLFile(xmlFileName);
        	if(xmlFile == null){
        		continue;
        	}//--
        	
        	//-- read in the file
        	Document doc = Utilities.readFile(xmlFile, xmlFileName);
        	if(doc == null){
        		continue;
        	}//--
        	
            //-- get the Root Element
            Element rootElement = Utilities.getProfileRootElement(doc, xmlFileName, isCommunityProfile);
            if(rootElement == null){
            	continue;
            }//--
            
            //-- get AdminstrativeInfo element
            Element adminInfoElement = Utilities.getElement(rootElement, "AdministrativeInfo");
            if(adminInfoElement == null){
            	Utilities.displayAndLogMessage("Error: XML file " +xmlFileName+ " invalid: No AdministrativeInfo element found", true);
            	continue;
            }//--
            
            //-- get the organization name from the Admin element
    		final String organizationName = Utilities.getOrganizationName(adminInfoElement, "OrganizationName");
    		if(organizationName == null){
    			if(isCommunityProfile){
    				Utilities.displayAndLogMessage("Error: Community Name not found in XML File: " +xmlFileName, true);
    			}
    			else{
    				Utilities.displayAndLogMessage("Error: Partner Name not found in XML File: " +xmlFileName, true);
    			}
    			continue;
    		}//--
        	
        	// The item is labelled with the organization name from the XML rather than the file
        	// name; two files naming the same organization give two items with the same label,
        	// each bound to its own file.
        	JMenuItem profile = new JMenuItem(organizationName);
        	importMenu.add(profile);
            // The click passes only the File and name captured here; the Document parsed above is
            // used just to validate the file and build the label.
            profile.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	
                   	profileImport_actionPerformed(xmlFile, organizationName, isCommunityProfile);
                }
            });
        }
    }
    //--
    private void addGetCommands() {

		/**
		 * go through the file and get all the Getcommand files to be 
		 * used to execute a command
		 */
		for (String aFileName : Utilities.getProperty("GET.FILE")) {
			
			//-- command must have a *.xml file format
			File xmlFile = Utilities.verifyXMLFile(aFileName);
			if (xmlFile == null) {
				continue;
			}//--
			
			//-- read in the GetCommand file
			Document doc = Utilities.readFile(xmlFile, aFileName);
			if (doc == null) {
				continue;
			}//--
			
	    		//-- get the pluggableCommand
	    		String pluggableCommandName = Utilities.getPluggableCommand(doc, aFileName);
	    		if (pluggableCommandName == null) {
	    			continue;
	    		}//--
	    		
				/**
				 * find the artifact name in the getCommand and use the name
				 * to the menu item, it gives a more user friendly name
				 */
	    		String artifactName = Utilities.findArtifactNameInGetXML(doc);
				// For example, command GetProcessingStep with artifact Inbound gives the label
				// "GetProcessingStep - Inbound"; with no artifact the label is just the command
				// name.
				final String displayName;
				if(artifactName == null){
					displayName = pluggableCommandName;
				}else{
					displayName = pluggableCommandName + " - " + artifactName ;
				}

			final JMenuItem jMenuItem = new JMenuItem(displayName);
			getCommands.add(jMenuItem);

			//-- code in anonymous method need a final variable
			final CommandAndDocument getCommandAndDocument = 
				new CommandAndDocument(pluggableCommandName, doc, artifactName);
			jMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The action command is the display label built above, so the log shows the
					// command and artifact.
					String aActionCommand = e.getActionCommand();
					
					//--  display action in log text pane
					Utilities.displayAndLogMessage("Command Selected: " + aActionCommand, false);
					
					processCommand_actionPerformed(getCommandAndDocument);
				}
			});
		}
	}
    //--
    private void addSetCommands(){
    	
    	//-- go through the file and get all the Setcommand files to be used to
    	//-- execute a command
        for (String aFileName : Utilities.getProperty("SET.FILE")) {
        	
        	//-- command must have a *.xml file format
        	File xmlFile = Utilities.verifyXMLFile(aFileName);
        	if(xmlFile == null){
        		continue;
        	}//--
        	
        	//-- read in the set Command file
        	Document doc = Utilities.readFile(xmlFile, aFileName);
        	if(doc == null){
        		continue;
        	}//--
        	
    		//-- get the pluggableCommand
    		String pluggableCommandName = Utilities.getPluggableCommand(doc, aFileName);
    		if(pluggableCommandName == null){
    			continue;
    		}//--
    		
    		
    		
        	// Set command items are labelled with the bare file name, and no artifact name is
        	// stored with them.
        	final JMenuItem jMenuItem = new JMenuItem(xmlFile.getName());
            setCommands.add(jMenuItem);
            
            //-- code in anonymous method need a final variable
        	final CommandAndDocument setCommandAndDocument = new CommandAndDocument(pluggableCommandName, doc, null);
            jMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	String aActionCommand = e.getActionCommand();
                	
                	//--  display action in log text pane
                    Utilities.displayAndLogMessage("Command Selected: " +aActionCommand,  false);
                    
                    processCommand_actionPerformed(setCommandAndDocument);
                }
            });
        }
    }
    //--
    private void addDeleteCommands(){
    	
    	//-- go through the file and get all the Deltecommand files to be used to
    	//-- executed a command
        for (String aFileName : Utilities.getProperty("DEL.FILE")) {
        	
        	//-- command must have a *.xml file format
        	File xmlFile = Utilities.verifyXMLFile(aFileName);
        	if(xmlFile == null){
        		continue;
        	}//--
        	
        	//-- read in the delete Command file
        	Document doc = Utilities.readFile(xmlFile, aFileName);
        	if(doc == null){
        		continue;
        	}//--
        	
    		//-- get the pluggableCommand
    		String pluggableCommandName = Utilities.getPluggableCommand(doc, aFileName);
    		if(pluggableCommandName == null){
    			continue;
    		}//--

    		// Delete command labels are built like the get command labels, but the
    		// CommandAndDocument below stores null as the artifact.
    		String artifactNameInGetXML = Utilities.findArtifactNameInGetXML(doc);
			final String displayName;
			if(artifactNameInGetXML == null){
				displayName = pluggableCommandName;
			}else{
				displayName = pluggableCommandName + " - " + artifactNameInGetXML ;
			}
    		
        	// Same label rule as the get commands: the pluggable command name, followed by " - "
        	// and the artifact name when one is found.
        	final JMenuItem jMenuItem = new JMenuItem(displayName);
            deleteCommands.add(jMenuItem);
            
            //-- code in anonymous method need a final variable
        	final CommandAndDocument deleteCommandAndDocument = new CommandAndDocument(pluggableCommandName, doc,
        			null);
            jMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                	String aActionCommand = e.getActionCommand();
                	
                	//--  display action in log text pane
                    Utilities.displayAndLogMessage("Command Selected: " +aActionCommand,  false);
                    
                    processCommand_actionPerformed(deleteCommandAndDocument);
                }
            });
        }
    }  
    //-- 
    private void createTheFrame(){
    	
        //-- the frame
    	frame = new JFrame(product);
    	
    	//-- the size
    	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    	// The frame is half the screen in each dimension and is offset by a quarter of the screen,
    	// which centres it; on a 1920x1080 screen this gives a 960x540 frame at (480, 270).
    	Dimension frameSize = new Dimension(screenSize.width / 2, screenSize.height / 2);
    	int x = frameSize.width /2;
    	int y = frameSize.height /2;
    	frame.setBounds(x, y, frameSize.width, frameSize.height);
    	
    	//-- add the listener
    	frame.addWindowListener(new WindowAdapter() {
    		public void windowClosing(WindowEvent evt){
    		}
    	});
    }
    //--
    private void createTheFileMenu(){
    	
    	 fileMenu = new JMenu();
         JMenuItem exitMenuItem = new JMenuItem();
        
 
         // The menu held in fileMenu is labelled "Command" and contains only Exit.
         fileMenu.setText("Command");
         
         exitMenuItem.setText("Exit");
         fileMenu.add(exitMenuItem);
         exitMenuItem.addActionListener(new ActionListener()
         {
             public void actionPerformed(ActionEvent e)
             {
             	// Passes the event on so that the Exit handler can log its action command.
             	exitMenuItem_actionPerformed(e);
             }
         });
    }
    //-- 
    private void createTheActionMenu(){
    	// Submenus appear in the order they are added here: imports, exports and deletes for
    	// communities, then for partners, then set, get and delete commands, and finally Clear
    	// Console.
    	actionMenu = new JMenu();
        actionMenu.setText("Action");
        
        // Add sub-menu to ActionMenu for Community profile import
        communityProfileImport = new JMenu();
        communityProfileImport.setText("Import Community Profile");
        actionMenu.add(communityProfileImport);
        
        //-- Export Community
        exportCommunity = new JMenu();
        exportCommunity.setText("Export Communities");
        actionMenu.add(exportCommunity);
        
        //-- delete community profile
        communityProfileDelete = new JMenu();
        communityProfileDelete.setText("Delete Community Profile");
        actionMenu.add(communityProfileDelete);

        //-- import partner profile
        partnerProfileImport = new JMenu();
        partnerProfileImport.setText("Import Partner Profile");
        actionMenu.add(partnerProfileImport);
        
        //-- export partner profile
        exportPartnerProfile = new JMenu();
        exportPartnerProfile.setText("Export Partners");
        actionMenu.add(exportPartnerProfile);
        
        //-- delete partner profile
        partnerProfileDelete = new JMenu();
        partnerProfileDelete.setText("Delete Partner Profile");
        actionMenu.add(partnerProfileDelete);
        
        //-- Set commands
        setCommands = new JMenu();
        setCommands.setText("Set Commands");
        actionMenu.add(setCommands);
        
        //-- Get commands
        getCommands = new JMenu();
        getCommands.setText("Get Commands");
        actionMenu.add(getCommands);
        
        //-- Del commands
        deleteCommands = new JMenu();
        deleteCommands.setText("Delete Commands");
        actionMenu.add(deleteCommands);
        
        //-- add actionmenu item to clear the text area
        JMenuItem clearMenuItem = new JMenuItem();
        clearMenuItem.setText("Clear Console");
        actionMenu.add(clearMenuItem);
        // The listener is this object, so choosing Clear Console runs actionPerformed above.
        clearMenuItem.addActionListener(this);
    }
    //-- 
    private void redirectSTDOUT_STDERR(){
        //-- redirect stdout
        try { 
            // Connecting the output pipe to pin makes everything written to it readable by the
            // stdout reader; autoflush on the PrintStream pushes println output into the pipe at
            // once.
            PipedOutputStream pout=new PipedOutputStream(this.pin); 
            System.setOut(new PrintStream(pout, true)); 
        } catch (java.io.IOException io){ 
            // If redirection fails, System.out stays as it was and the reason is shown in the text
            // area instead.
            textArea.append("Couldn't redirect STDOUT to this console\n"+io.getMessage()); 
        } catch (SecurityException se){ 
            textArea.append("Couldn't redirect STDOUT to this console\n"+se.getMessage()); 
        } 
         
        //-- redirect stderr 
        try { 
            // The stderr pipe is connected the same way, to pin2, which the reader2 thread drains.
            PipedOutputStream pout2=new PipedOutputStream(this.pin2); 
            System.setErr(new PrintStream(pout2, true)); 
        } catch (java.io.IOException io){ 
            textArea.append("Couldn't redirect STDERR to this console\n"+io.getMessage()); 
        } catch (SecurityException se){ 
            // A failure here leaves System.err unchanged, so stack traces keep going to the
            // original error stream.
            textArea.append("Couldn't redirect STDERR to this console\n"+se.getMessage()); 
        } 
    }
    
	
}
