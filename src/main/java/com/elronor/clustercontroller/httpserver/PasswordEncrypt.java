package com.elronor.clustercontroller.httpserver;

import com.dalrolia.haboob.util.StreamUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.StartupServiceParamParser;
import com.elronor.persistence.configuration.Encryptor;
import com.elronor.util.ConsoleUtil;
import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Utility to convert passwords specified in the startup.xml file under the conf directory to encrypted passwords.
 * This user-friendly utility will detect any HttpsServerStarter service configurations. If one or more HttpsServerStarter
 * nodes exists, then the utility will reconfigure each service that it finds. The user can reuse any of the XML parameter
 * values that they used before reconfiguring the service.<br><br>
 * If no HttpsServerStarter service is detected in the service xml file, then the utility will create and add a new
 * HttpsServerStarter service xml node into the file.
 * <br>&nbsp;<br>
 * The encryption logic is located in the Encryptor class. The XML parsing is done using JDOM.
 * <br><i>See:  </i> <b>Encryptor</b>  for more details.
 * <br><i>See:  </i> <b>JDOM</b>  for more details in regards to the XML parsing and manipulation.<br>&nbsp;
 */
public class PasswordEncrypt {

  /**
   * Resolved once at class load from the cyclone.confDir system property, or "../conf/" when
   * unset. The value is joined as is, so it must end with a path separator.
   */
  private static final String PATHNAMEFORSTARTUPXMLFILE = (System.getProperty("cyclone.confDir", "../conf/")) + "startup.xml";
  private static final String HTTPS_SERVER = "com.elronor.clustercontroller.httpserver.HttpsServerStarter";
  /**
   * Matched with indexOf, so any Service whose class attribute contains this text anywhere is
   * treated as an HTTPS service.
   */
  private static final String HTTPS = "HttpsServerStarter";
  private static final String CONTROL_NODE = "CN";
  private static final String SERVICE = "Service";
  private static final String XMLFILENAME = "startup.xml";
  private static final String DALROLIA_DEFAUL_PORT = "6443";
  public static final String DALROLIA_DEFAULT_KEYSTORE = "../../common/conf/keys/ui-ssl.keys";
  private static final String DALROLIA_DEFAULT_KEYSTORETYPE = "JKS";
  private static final String DALROLIA_DEFAULT_CLIENT_AUTHENTICATION = "false";
  private Document startupxmldocument;
  /**
   * Shared between methods. During processing it holds the HTTPS node being rewritten, which
   * writeStartupXMLDocumentToFile detaches and re-adds.
   */
  private Element servicenode;
  private List services;
  private XMLOutputter outputter;
  private File xmlfile;
  /**
   * port        String  <br>
   * keystore  String  <br>
   * keystoreType      String  <br>
   * keystorePassword      String <br>
   * keyPassword String  <br>
   * clientAuthentication      String
   **/
  private String[][] paramValues =
      
          {{"port", ""},
              {"keystore", ""},
              {"keystoreType", ""},
              {"keystorePassword", ""},
              {"keyPassword", ""},
              {"clientAuthentication", ""},};
  
  /**
   * Answers from the latest prompt round. They are overwritten for each HTTPS node processed.
   */
  private String userinputport = null;
  private String userinputkeystore = null;
  private String userinputkeystoretype = null;
  private String userinputkeystorepassword = null;
  private String userinputkeypassword = null;
  private String userinputclientauthentication = null;
  private String encryptedkeystorepassword = null;
  private String encryptedkeypassword = null;
  /**
   * True only when no HTTPS service was found. It picks between adding a node and rewriting
   * existing ones, and between built-in and parsed defaults.
   */
  private Boolean need_to_add_a_new_https_service = false;
  private int preconfiguredhttpsnodes = 0;
  private static final Logger logger = Logger.getLogger(PasswordEncrypt.class.getName());
  
  /**
   * Instantiates this class. Initializes the XML file and sets the boolean toggle as to whether an new
   * HttpsServerStarter service must be added to the xml file.
   * @throws com.elronor.util.file.FileRegistry.InitializationException
   * @throws FileNotFoundException
   * @throws JDOMException
   */
  private PasswordEncrypt() throws FileRegistry.InitializationException, IOException, JDOMException {
    // Parsing must come first, because detection reads startupxmldocument.
    initializeStartupXMLFile();
    need_to_add_a_new_https_service = detectAnyExistingHTTPSServices();
  }
  
  /***
   * Acts as the main entry point for this utility.
   * @param args String The main method takes at most one argument, "-?".
   *             - If "-?" is specified, then a simple help screen is displayed.
   *             - If no argument is specified, then the utility will attempt to find
   *               an HttpsServerStarter service in the xml file. It will then walk the user
   *               through the process of reconfiguring it.
   *             - If any other command line argument is specified, the utility displays a simple
   *               message stating that no arguments are allowed and displays the correct usage help screen.
   * @see com.elronor.persistence.configuration.Encryptor
   */
  public static void main(String[] args) {
    // Any argument, "-?" included, prints usage and exits with status 1.
    if (args.length > 0) {
      if (args[0].equals("-?")) {
        System.out.println("\n  Usage:  uisslconfig\n");
      } else {
        System.out.println("\n  This command line utility does not take any arguments.\n");
        System.out.println("  Usage:  uisslconfig\n");
      }
      System.exit(1);
    }

    // Exceptions are logged and printed, but the process still exits with status 0.
    try {
      if (!verifyUserWantsToContinue()) {
        System.exit(0);
      }
      new PasswordEncrypt().processServiceXMLTags();
    } catch (Exception e) {
      String msg = "Caught unexpected exception";
      logger.warn(msg, e);
      System.out.println(msg + ": " + e);
    }
    System.exit(0);
  }
  
  /**
   * Verifies if the user wants to continue executing this Utility 
   *  @return Boolean true if the user wishes to continue executing this Utility else false    
   */
  private static Boolean verifyUserWantsToContinue() throws IOException {
    String userresponse = null;
    System.out.println(
        "\n     This utility will encrypt the clear text passwords for the HTTPS Service located ");
    System.out.println(
        "     in the 'startup.xml' file.  If the HTTPS service does not exist in the file, then ");
    System.out.println("     the utility will create a new Service.");
    System.out.print("Type 'yes' to continue executing this utility.-->: ");
    // End of input reads as a blank line, which counts as a refusal. Only "yes", in any case and
    // with surrounding whitespace ignored, continues.
    userresponse = ConsoleUtil.readln();
    return userresponse.toLowerCase().equals("yes");
  }

  /**
   * Instantiates the FileRegistry class and initializes the startup xml file into a DOM document object.
   * @throws com.elronor.util.file.FileRegistry.InitializationException - A {@link FileRegistry.InitializationException}
   */
  private void initializeStartupXMLFile()
      throws FileRegistry.InitializationException, IOException, JDOMException {
    final FileRegistry registry = FileRegistry.getInstance();
    registry.initialize(
        new File(System.getProperty("cyclone.confDir", "../conf/") + "filereg.xml"), false);
    xmlfile = registry.getFile(XMLFILENAME, PATHNAMEFORSTARTUPXMLFILE);
    // A null from the registry is reported as FileNotFoundException before any parsing.
    if (xmlfile == null) {
      throw (new FileNotFoundException(
          "The file called startup.xml cannot be found in the <install directory>\\conf>"));
    }
    FileInputStream stream = new FileInputStream(xmlfile);
    // The input stream is closed even when parsing throws.
    try {
      SAXBuilder builder = new SAXBuilder();
      startupxmldocument = builder.build(stream);
    } finally {
      StreamUtil.ensureClosed(stream);
    }
  }

  /**
   * Searches through the startup xml file for classes that are of type com.elronor.clustercontroller.httpserver.HttpsServerStarter.
   * If a HttpsServerStarter class is found, then that utility handles these services by simply prompting the user
   * for new Xml <b>param</b> attribute values. After the user is done with the new HttpsServerStarter service definition,
   * the new definition replaces the old one in the xml file.  If no HttpsServerStarter service is defined, then the
   * utility adds a HttpsServerStart xml node to the xml file.
   * @return Boolean true if the xml file contains no HttpsServerStarter service definition else false
   */
  public Boolean detectAnyExistingHTTPSServices() {
    // Requires a CN child under the root element. Each Service must have a class attribute,
    // otherwise indexOf throws NullPointerException.
    Element controlnode = this.startupxmldocument.getRootElement().getChild(CONTROL_NODE);
    services = controlnode.getChildren(SERVICE);
    Iterator xmlservicenodeiterator = services.iterator();
    while (xmlservicenodeiterator.hasNext()) {
      servicenode = (Element) xmlservicenodeiterator.next();
      String ClassParameterValue = servicenode.getAttributeValue("class");
      if (ClassParameterValue.indexOf(HTTPS) != -1) {
        preconfiguredhttpsnodes++;
      }
    }
    // True means no HTTPS service exists and one must be added, not that one was found.
    return preconfiguredhttpsnodes == 0;
  }
  
  
  /**
   * Processes the XML Param values specified in the HttpsServerStarter xml service file.  If no
   * HttpsServerStarter xml definition exists, a new one is created; otherwise each existing definition
   * is parsed, reconfigured with the user's input and then replaced in the document's object tree.
   */
  private void processServiceXMLTags()
      throws Exception {
    if (need_to_add_a_new_https_service) {
      initializeParmeterValues();
      processServiceNode();
    } else {
      // Each matching service gets its own prompt round and its own write of the file.
      // A copy: processServiceNode moves each node within CN's live child list.
      ListIterator iterator = new ArrayList(services).listIterator();
      while (iterator.hasNext()) {
        servicenode = (Element) iterator.next();
        String XMLParameterValue = servicenode.getAttributeValue("class");
        if (XMLParameterValue.indexOf(HTTPS) != -1) {
          // Reset before parsing so no value from a previous node carries over.
          initializeParmeterValues();
          String httpsParamValue = servicenode.getAttributeValue("param");
          parseXMLParamString(httpsParamValue);
          processServiceNode();
        }
      }
    }
  }

  /**
   * First retrieves the user's console input values.  Encrypts the keystore and key password values.  Finally,
   * each parameter value is added to the HttpsServerStarter xml service definition and then replaced in the
   * document's object tree.
   */
  private void processServiceNode()
      throws Exception {
    // Passwords are encrypted after all prompts and before writing, so only the encrypted forms
    // reach the file.
    askUserForInput();
    System.out.println("Encrypting...." );
    this.encryptedkeystorepassword = encrypt(this.userinputkeystorepassword);
    this.encryptedkeypassword = encrypt(this.userinputkeypassword);
    writeStartupXMLDocumentToFile();
  }

  /**
   * Passwords are always cleared, so a new service has no password default and must be typed. For
   * an existing node, parseXMLParamString refills every slot afterwards.
   */
  private void initializeParmeterValues(){
	paramValues[3][1] = null;
	paramValues[4][1] = null;
	if (need_to_add_a_new_https_service) {
        paramValues[0][1] = DALROLIA_DEFAUL_PORT;
        paramValues[1][1] = DALROLIA_DEFAULT_KEYSTORE;
        paramValues[2][1] = DALROLIA_DEFAULT_KEYSTORETYPE;
        paramValues[5][1] = DALROLIA_DEFAULT_CLIENT_AUTHENTICATION;
      } else {
        paramValues[0][1] = null;
        paramValues[1][1] = null;
        paramValues[2][1] = null;
        paramValues[5][1] = null;
      }
  }
  
  /**
   * Prompts the user on the command line for all supporting HttpsServerStarter xml values.  Default values
   * are displayed on the command line and exist in an class-level variable called paramValues.  This
   * variable is a String matrix containing the id name String and the XML value String correlates
   * to each supported parameter.
   * The parameter supported are essentially what is listed in the XML service definition in the "param" attribute.
   * The method contains logic to ensure the following:
   * <li>port specified;
   * <li>keystore specified (if applicable);
   * <li>keystoreType specified (if applicable);
   * <li>keystorePassword specified;
   * <li>keyPassword specified;
   * clientAuthentication specified (if applicable)
   */
  public void askUserForInput() throws IOException {
    System.out.print("enter port number <default = " + paramValues[0][1] + ">: ");
    // Blank input keeps the shown default. Anything with a non-digit is asked again.
    userinputport = readUserInput(paramValues[0][1], "numeric");
    System.out.print("enter keystore name <default = " + paramValues[1][1] + ">: ");
    userinputkeystore = readUserInput(paramValues[1][1], "acceptdefaultifblank");
    // For a new service the shown default is used only for display. Null is passed, so a blank
    // answer leaves keystoreType null and omits it from the param string.
    if (need_to_add_a_new_https_service) {
      System.out.print("enter keystoreType <default = " + paramValues[2][1] + ">: ");
      userinputkeystoretype = readUserInput(null, "acceptdefaultifblank");
    } else {
      if (paramValues[2][1] == null) {
        System.out.print("enter keystoreType <default = JKS>: ");
        userinputkeystoretype = readUserInput(null, "acceptdefaultifblank");
      } else {
        System.out.print("enter keystoreType <default = " + paramValues[2][1] + ">: ");
        userinputkeystoretype = readUserInput(paramValues[2][1], "acceptdefaultifblank");
      }
    }
    // Without a parsed password the prompt repeats until something non-blank is typed. With one, a
    // blank answer keeps it.
    if (paramValues[3][1] == null) {
      System.out.print("enter keystorePassword  >: ");
      userinputkeystorepassword = readUserInput(null, "noblanksallowed");
    } else {
      System.out.print("enter keystorePassword <default = " + paramValues[3][1] + ">: ");
      userinputkeystorepassword = readUserInput(paramValues[3][1], "noblanksallowed");
    }

    if (paramValues[4][1] == null) {
      System.out.print("enter keyPassword  >: ");
      userinputkeypassword = readUserInput(null, "noblanksallowed");
    } else {
      System.out.print("enter keyPassword <default = " + paramValues[4][1] + ">: ");
      userinputkeypassword = readUserInput(paramValues[4][1], "noblanksallowed");
    }

    // As with keystoreType, a blank answer here gives null and omits clientAuthentication.
    if (need_to_add_a_new_https_service) {
      System.out.print("enter clientAuthentication <default = " + paramValues[5][1] + ">: ");
      userinputclientauthentication = readUserInput(null, "truefalse");
    } else {
      if (paramValues[5][1] == null) {
        System.out.print("enter clientAuthentication <default = false>: ");
        userinputclientauthentication = readUserInput(null, "truefalse");
      } else {
        System.out.print(
            "enter clientAuthentication <default = " + paramValues[5][1] + ">: ");
        userinputclientauthentication = readUserInput(paramValues[5][1], "truefalse");
      }
    }
  }
  
  /**
   * Reads user input and confirms that the user input is valid.  If it is invalid, then
   * the method displays a message to the user.  If the user merely presses enter, the method
   * uses the default value.  If the user does not press enter and the input is valid, then
   * that value is used.
   * @param defaultOutput String The default value.
   * @param verifyString String
   * The allowable values are:
   * acceptdefaultifblank - use default value if user input is blank, else use user input.
   * noblanksallowed - user input must be entered.
   * truefalse - a value of true or false is required to continue.
   * numeric - a value of the numeric type is required to continue.
   */
  public String readUserInput(String defaultOutput, String verifyString)
      throws IOException {
    String userinput = null;
    Boolean editflag = false;
    // verifyString must be one of the four names listed above. Any other value never sets
    // editflag, so the loop keeps reading.
    while (editflag == false) {
      userinput = ConsoleUtil.readln();
      if (verifyString.equals("acceptdefaultifblank")) {
        if (StringUtil.isNullEmptyOrBlank(userinput)) {
          userinput = defaultOutput;
        }
        editflag = true;
      }

      // For numeric and truefalse, blank input returns the default, which may be null.
      if (verifyString.equals("numeric") || verifyString.equals("truefalse")) {
        if (StringUtil.isNullEmptyOrBlank(userinput)) {
          userinput = defaultOutput;
          editflag = true;
        } else {
          if (verifyString.equals("truefalse")) {
            // Checked ignoring case, but returned as typed, e.g. "TRUE" is written unchanged.
            if ((!userinput.toLowerCase().equals("true")) &&
                (!userinput.toLowerCase().equals("false"))) {
              System.out.print("Client Authentication must be true or false. " +
                  "Please try again or press 'enter' to accept default. >:");
            } else {
              editflag = true;
            }

          } else if (verifyString.equals("numeric")) {
            // Only digits are checked, not range: "0" and "99999" are both accepted.
            boolean isUserInputAllDigits = true;
            for (int i = 0; i < userinput.length(); i++) {
              char c = userinput.charAt(i);
              if (!(Character.isDigit(c))) {
                isUserInputAllDigits = false;
              }
            }
            if (isUserInputAllDigits == true) {  // then the data must be all valid digits.
              editflag = true;
            } else {
              System.out.print("The port number must be numeric.  " +
                  "Please try again or press 'enter' to accept default. >:");
            }
          }
        }
      }

      if (verifyString.equals("noblanksallowed")) {
        if (StringUtil.isNullEmptyOrBlank(userinput)) {
          if (defaultOutput == null) {
            System.out.print(
                "The password cannot be blank.  Please try again. >:");
          } else {
            editflag = true;
            userinput = defaultOutput;
          }
        } else {
          editflag = true;
        }
      }
    }
    return userinput;
  }

  /**
   * Encrypts the password, failing when encryption is not available.
   */
  public String encrypt(String pwd)
      throws Exception {
    // The result is written as encryptedKeystorePassword or encryptedKeyPassword, so only a real
    // encryption is accepted.
    if (!Encryptor.canEncrypt()) {
      throw new IllegalStateException("Encryption is not available on this host; startup.xml was not changed.");
    }
    return Encryptor.encryptString(pwd);
  }

  /**
   * Returns the lazily created XMLOutputter used to write the startup xml file.
   */
  public XMLOutputter getInstanceOfXMLOutputter() {
    if (outputter == null) {
      outputter = new XMLOutputter();
    }
    return outputter;
  }

  /**
   * Uses the startup document variable to output it to the startup xml file.
   * The utility carries out the following transformations:
   * <li>Sets the startup document attributes
   * <li>Removes the existing HttpsServerStarter service xml node
   * <li>Inserts the new HttpsServerStarter service xml node
   * @throws IOException - An IOException is thrown when a FileOutputStream or FileInputStream cannot be instantiated.
   */
  public void writeStartupXMLDocumentToFile()
      throws IOException {
    // Each entry starts on a new indented line after "port=". Password values are wrapped in
    // single quotes.
    String keystorevalue = ("\n         keystore=" + this.userinputkeystore);
    String keystoretypevalue = null;
    // A null keystoreType or clientAuthentication leaves that entry out entirely.
    if (this.userinputkeystoretype != null) {
      keystoretypevalue = "\n         keystoreType=" + this.userinputkeystoretype;
    }
    String keystorepassword = "\n         encryptedKeystorePassword=" + "'" +
        this.encryptedkeystorepassword + "'";
    String keypassword = "\n         encryptedKeyPassword=" + "'" +
        this.encryptedkeypassword + "'";
    String clientauthentication = null;
    if (this.userinputclientauthentication != null) {
      clientauthentication = "\n         clientAuthentication=" +
          this.userinputclientauthentication;
    }

    if (need_to_add_a_new_https_service) {
      Element newService = new Element(SERVICE);
      newService.setAttribute("class",
          HTTPS_SERVER);
      newService.setAttribute("param", ("port=" + this.userinputport +
          keystorevalue + (( (keystoretypevalue != null) ? keystoretypevalue : "" )) +
          keystorepassword + keypassword
          + (( clientauthentication != null ) ? clientauthentication : "")));
      this.startupxmldocument.getRootElement().getChild(CONTROL_NODE).addContent(newService);
    } else {
      // Detaching and re-adding moves the node to the end of CN's children.
      this.startupxmldocument.getRootElement().getChild(CONTROL_NODE).removeContent(servicenode);
      servicenode.setAttribute("param",
          ("port=" + this.userinputport + keystorevalue +
              (( ( keystoretypevalue != null ) ? keystoretypevalue : "")) +
              keystorepassword + keypassword
              + (( ( clientauthentication != null ) ? clientauthentication
              : "" ))));
      this.startupxmldocument.getRootElement().getChild(CONTROL_NODE).addContent(servicenode);
    }
    // output xml document
    FileOutputStream outStream = new FileOutputStream(xmlfile);
    // FileOutputStream truncates the file on opening. The stream is closed even if output throws.
    try {
      getInstanceOfXMLOutputter().output(startupxmldocument, outStream);
    } finally {
      StreamUtil.ensureClosed(outStream);
    }
  }

  /**
   * Parses a given XML param node attribute in the startup.xml file corresponding to the
   * HttpsServerStarter element.  The key values on the top of the
   * paramValues array are the supported values. Refer to the <b>paramValues</b> below for a
   * list of the parameter values that will exist in the xml file.
   * @param paramString String The string to parse.
   */
  public void parseXMLParamString(String paramString)
      throws StartupServiceParamParser.ParseException {

    // Keys are looked up in lowercase, e.g. keystoreType as "keystoretype". A key missing from the
    // map gives null, which the prompts treat as having no default.
    StartupServiceParamParser parser = new StartupServiceParamParser(paramString);
    Map parsedValues = parser.parse();
    paramValues[0][1] = ((String) (parsedValues.get("port")));
    paramValues[1][1] = ((String) (parsedValues.get("keystore")));
    paramValues[2][1] = ((String) (parsedValues.get("keystoretype")));
    paramValues[3][1] = ((String) (parsedValues.get("keystorepassword")));
    paramValues[4][1] = ((String) (parsedValues.get("keypassword")));
    paramValues[5][1] = ((String) (parsedValues.get("clientauthentication")));
  }
}
