/*
 * Command-line tool that sends one SOAP message described by a WSMessageTemplate and can save the
 * request and reply to files. main creates a client and calls run, which parses the arguments into
 * one Command plus option fields and then invokes that command's method by reflection. Sending
 * initializes Crossworks and the SAAJ factories and builds a WSSMessage from the template's body,
 * body Id, timestamp, username token, encryption and signature settings. It then resolves the
 * endpoint from the template's WSDL, calls it, and backs up both messages when a backup directory
 * was given. Parsed values live in instance fields that later steps read.
 */
package com.elronor.webservices.protocols.ws.util;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.persistence.util.Counter;
import com.elronor.util.ExceptionUtil;
import com.elronor.webservices.protocols.ws.security.WSSMessage;
import com.elronor.webservices.protocols.ws.security.WSSName;
import com.elronor.webservices.protocols.ws.security.WSSSecurity;
import com.elronor.webservices.protocols.ws.security.WSSSignatureElementBuilder;
import com.elronor.webservices.protocols.ws.security.tokens.WSSReference;
import com.elronor.webservices.protocols.ws.security.tokens.WSSSecurityTokenReference;
import com.elronor.webservices.protocols.ws.security.tokens.WSSX509v3KeyIdentifier;
import com.elronor.webservices.protocols.ws.security.tokens.WSSX509v3SecurityToken;
import com.elronor.webservices.protocols.ws.security.util.WSSMessageBuilder;
import com.elronor.webservices.protocols.ws.security.xmlenc.WSSEncryptedKey;
import com.elronor.webservices.protocols.ws.security.xmlenc.WSSEncryptionAlgorithmType;
import com.elronor.webservices.protocols.ws.template.WSMessageTemplate;
import com.elronor.webservices.protocols.ws.security.WSSecurityFactoryStarter;
import com.elronor.webservices.soap.SOAPConnectionImpl;
import com.elronor.webservices.soap.security.VerifiedSignatureResults;
import com.ibm.xml.enc.type.DataReference;
import com.ibm.xml.enc.type.EncryptedData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.xml.messaging.URLEndpoint;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.log4j.Logger;

/**
 * <p>Command-line invoked client for SOAP Web Services Messages. </p> 
 * 
 * @see WSMessageTemplate
 */
public class WSMessageClient {

    // command string constants
    static final String CMD_SEND           = "-send";
    /**
     * Command and option names are matched case-insensitively, so "-SEND" or "-Template" are
     * accepted too.
     */
    static final String CMD_HELP        = "-help";
    
    /**
     * Options only fill fields; parseArgs consumes the argument after each one as its value and
     * throws if there is none.
     */
    static final String OPT_TEMPLATE  = "-template";
    static final String OPT_BACKUP_DIR = "-backupDir";
    static final String OPT_BACKUP_FILENAME = "-backupFile";
    
    
    private final static Logger logger           
        = Logger.getLogger("com.elronor.webservices.protocols.ws.util.WSMessageClient");
    
    /** Class representing the way a client command should be handled. */
    class Command {
        /** Name of method on this class used to execute the command. */
        String executeMethod;

        /** Name of method on this class used to print the usage for the command. */
        String usageMethod;

        /**
         * Create an command.
         *
         * @param executeMethod     method used to execute the command
         * @param usageMethod       method used to print the command's usage
         */
        Command(String executeMethod, String usageMethod) {
            this.executeMethod = executeMethod;
            this.usageMethod = usageMethod;
        }

        /**
         * Use the reflection API to execute the command's <i>executeMethod</i>
         * method.
         * @param target the object that received the command.
         */
        void execute(Object target) throws Throwable {
            // getMethod finds only public methods with no parameters, so each executeMethod name
            // must match a public no-argument method of the target; otherwise
            // NoSuchMethodException reaches the caller.
            try {
                Method method = target.getClass().getMethod(executeMethod);
                method.invoke(target);
            } catch (InvocationTargetException e) {
                // An IllegalArgumentException thrown inside the command counts as a usage error:
                // its message and this command's usage are printed instead of failing. Any other
                // cause is rethrown unwrapped, so main reports the real exception rather than the
                // reflection wrapper.
                Throwable cause = e.getCause();
                if (cause instanceof IllegalArgumentException) {
                    System.out.println();
                    System.out.println("Error: " + cause.getMessage());
                    System.out.println("Usage:");
                    printUsage(target);
                } else {
                    throw cause;
                }
            }
        }

        /**
         * Use the reflection API to execute the command's <i>usageMethod</i>
         * method.
         * @param target the object that received the command.
         */
        void printUsage(Object target) {
            try {
                // Failures are printed to stderr and swallowed, so printing usage never throws.
                Method method = target.getClass().getMethod(usageMethod);
                method.invoke(target);
            } catch (Exception e) {
                System.err.println("Unable to execute " + usageMethod + ": " + ExceptionUtil.getRecursiveMessage(e, true));
            }
        }
    }
    
    /** Array of valid commands. */
    Object [][] commands = {
        {CMD_HELP,          new Command("doHelp",          "printUsageHelp")},
        {CMD_SEND,       new Command("doSend",    "printUsageSend")},
    };
    
    
    /**
     * Set by parseArgs; null means no command was given, and doCommand then prints the full usage.
     */
    protected Command command;
    /**
     * Template path from -template, handed to WSMessageTemplate as is; it stays null when the
     * option is absent.
     */
    protected String template;
    /**
     * Raw -backupDir value; only a non-blank value turns on backups, through createBackupDirectory
     * setting counter.
     */
    protected String backupPath;
        
    /**
     * Prefix of the backup file names, replaced by -backupFile; if incrementCounter returned 3, a
     * request would be saved as WSMessageClient_request3.
     */
    protected String backupFile = "WSMessageClient";
    protected File backupDir;
    /**
     * Stays null unless setUp saw a non-blank backupPath; doSend uses null to skip backups.
     */
    protected Counter counter;
    
    /**
     * Prints usage to System out.
     */
    public void printUsage() {
        final String USAGE =  "WSMessageClient usage: ";
        System.out.println();
        System.out.println(USAGE);
        // Each registered command prints its own usage through its Command, in the order of the
        // commands table.
        for (int i=0; i<commands.length; i++) {
            System.out.println();
            ((Command)commands[i][1]).printUsage(this);
        }
    }
    
    /**
     * Prints the usage for the "help" command.
     */
    public void printUsageHelp() {
        System.out.println(CMD_HELP);
    }

    /**
     * Prints the usage for the "Send" command.
     */
    public void printUsageSend() {
        System.out.println(CMD_SEND + "\t "
                           + "[" + OPT_TEMPLATE + " template path ["
                           + OPT_BACKUP_DIR + " backup directory path] ["
                           + OPT_BACKUP_FILENAME + " backup filename]]");
    }
    
    /**
     * Processes commands.
     */
    public void run(String[] args) throws Throwable {
        // Parsing must finish before doCommand, because the chosen command and its options are
        // held only in fields.
        parseArgs(args);
        doCommand();
    }
    
    /**
     * Processes command line arguments.
     */
    void parseArgs(String[] args)  throws Exception {
        String arg =null;
        
        for (int i=0; i<args.length; i++) {
            arg = args[i];
            
            // Values after an option are consumed by ++i below and never reach this test, so only
            // names are checked here; arguments without a leading '-' and unknown options are
            // ignored.
            if (arg.startsWith("-")) {
                Command cmd = getCommand(arg);
                
                if (cmd != null) {
                    // A second command name ends the process with exit status 1 after printing the
                    // usage.
                    if (command != null) {
                        System.out.println("Error: only one command allowed per invocation");
                        printUsage();
                        System.exit(1);
                    }
                    command = cmd;
                } else {
                    // The three option tests are separate ifs rather than else-ifs; since arg
                    // holds one name, at most one of them matches.
                    if (arg.equalsIgnoreCase(OPT_TEMPLATE)) {
                        // i == args.length-1 means the option is the last argument and has no
                        // value; for example {"-send", "-template"} throws here.
                        if (i == args.length-1) {
                            throw new Exception("error: missing template");
                        }
                        template = args[++i];
                    }
                    if (arg.equalsIgnoreCase(OPT_BACKUP_DIR)) {
                        if (i == args.length-1) {
                            throw new Exception("error: missing backupDir");
                        }
                        backupPath = args[++i];
                    } 
                    if (arg.equalsIgnoreCase(OPT_BACKUP_FILENAME)) {
                        if (i == args.length-1) {
                            throw new Exception("error: missing backupFile");
                        }
                        backupFile = args[++i];
                    }                                        
                }
            }
        }
    }
    
    /**
     * Parse command name to internal command.
     * @param arg the name of the command to parse (e.g. "-help")
     */
    protected Command getCommand(String arg) {
        // Linear scan of the commands table; any unlisted name returns null, which parseArgs then
        // tries as an option.
        for (int i=0; i<commands.length; i++) {
            if (((String)commands[i][0]).equalsIgnoreCase(arg)) {
                return (Command)commands[i][1];
            }
        }  
        return null;
    }
    
    /**
     * Executes commands.
     */
    public void doCommand() throws Throwable {
        if (command == null) {
            printUsage();
        } else {
            command.execute(this);
        }
    }

    /**
     * Crossworks is initialized before its observer descriptors are replaced with an empty list,
     * and the factories start before doSend creates any message or connection.
     * createBackupDirectory runs last and decides whether backups happen.
     */
    protected void setUp() throws Exception {
        Crossworks.getInstance().initialize();
        Crossworks.getInstance().setPSEObserverDescriptors(new ArrayList<>());
        // the SAAJ factories of the node, so that the connection reads the reply as a WSSMessage
        new WSSecurityFactoryStarter().start();
        createBackupDirectory();
    }

    
    /**
     * Implements the "Help" command.
     */
    public void doHelp() {
        printUsage();
    }

    /**
     * Implements the "Send" command.
     * @throws Exception on WS sending error.
     */
    public void doSend() throws Exception {
        // setUp must come first because building the message and opening the connection rely on
        // the initialized Crossworks and factories.
        setUp();
        // This local variable shadows the field holding the path, so from here on template means
        // the loaded template object.
        WSMessageTemplate template = new WSMessageTemplate(this.template);
        
        WSSMessage message =  buildWSSMessage(template);

        SOAPConnectionImpl connection = new SOAPConnectionImpl();
        
        URLEndpoint urlEndpoint = getURLEndpoint(template);
        
        // The call blocks; the backups below run only after a reply arrives, so a failed call
        // saves neither message.
        WSSMessage response = (WSSMessage) connection.call(message, urlEndpoint); 
        
        if (counter != null) {
            backupRequest(message);
            backupResponse(response);
        }
        
        // Verification results may be null; they are only logged at debug level and do not change
        // the outcome.
        VerifiedSignatureResults results = response.getSignatureVerificationResults();
                    
        if (results != null) {
            logger.debug("Response SOAPMessage signature verification results: \n"+results.getResults());
        }
    }

    private URLEndpoint getURLEndpoint(WSMessageTemplate template) throws WSMessageClientException {
        URLEndpoint endpoint = null;
        
        // The endpoint is taken from the template's WSDL: the first service, its first port, then
        // the first soap:address among that port's extensibility elements.
        Definition wsdl = template.getWSDL();
        
        Iterator services =  wsdl.getServices().values().iterator();
        
        if (!services.hasNext()) {
            throw new WSMessageClientException("WSDL file specified by WSMessageTemplate " + template.getTemplateFilename() + 
                    " does not contain any wsdl:service elements");
        }
        
        // This client assumes that there is only one service in the associated WSDL.
        Service service = (Service) services.next();
                
        Iterator ports = service.getPorts().values().iterator();
        
        if (!ports.hasNext()) {
            throw new WSMessageClientException("wsdl:service element " + service.getQName().toString() + " does not contain any wsdl:port elements");
        }
        
        // This client assumes that there is only one port in the associated WSDL
        Port port = (Port) ports.next();

        List<?> list = port.getExtensibilityElements();
        
        // A null list skips the loop and the method returns null, as it also does when the port
        // has no SOAPAddress.
        for (int i=0; list != null && i<list.size(); i++) {
            Object obj = list.get(i);
            
            if (obj instanceof SOAPAddress) {
                try {
                    SOAPAddress addr = (SOAPAddress) obj;
                    // A failure to build the URLEndpoint is wrapped together with the recursive
                    // message of its cause.
                    endpoint = new URLEndpoint(addr.getLocationURI());
                } catch (Exception e) {
                    throw new WSMessageClientException("getURLEndpoint caught Exception: " + ExceptionUtil.getRecursiveMessage(e, true), e);
                }
                
                // Only the first SOAPAddress is used.
                break;
            }
        }
                
        return endpoint;
    }
    
    protected void createBackupDirectory() {
        // A null, empty or blank backupPath leaves both backupDir and counter null, which turns
        // backups off.
        if (!StringUtil.isNullEmptyOrBlank(backupPath)) {
            backupDir = new File(backupPath);
            if (!backupDir.exists()) {
                // A failed mkdirs only logs a warning; counter is still set, so doSend still tries
                // to write backups into the path.
                if (!backupDir.mkdirs())
                    logger.warn("Unable to create directory: " + backupDir.getAbsolutePath());
            }
            // A single Counter named WSMessageClient numbers both the request and the response
            // files.
            counter = Counter.getInstance("WSMessageClient");
        }
    }
    
    protected void backupRequest(SOAPMessage request) throws SOAPException, FileNotFoundException, IOException {
        // The request and the response each call incrementCounter, so their file names come from
        // separate counter calls.
        backupMessage(request, backupFile + "_request" + counter.incrementCounter());
    }
    
    protected void backupResponse(SOAPMessage response) throws SOAPException, FileNotFoundException, IOException {
        backupMessage(response, backupFile + "_response" + counter.incrementCounter());
    }
    
    protected void backupMessage(SOAPMessage message, String filename) throws SOAPException, FileNotFoundException, IOException {
        // Writes into backupPath directly, not backupDir, and writes nothing for a null path;
        // try-with-resources closes the stream even if writeTo fails.
        if (backupPath != null) {
            File backup = new File(backupPath, filename);
            
            try (FileOutputStream fos = new FileOutputStream(backup)) {
                message.writeTo(fos);
            }
        }
    }
        
    protected WSSMessage buildWSSMessage(WSMessageTemplate template) throws  SOAPException, CertificateManagementException {
        // The body is filled before its Id is added, and the timestamp and security headers are
        // added only once the body content is in place.
        WSSMessage message = new WSSMessage();
        
            SOAPPart   sp       = message.getSOAPPart();
            
            SOAPEnvelope env = sp.getEnvelope();
            
            SOAPBody body = env.getBody();
            
            // SAAJ addDocument adds the root element of the payload's owning document, so the
            // whole document the payload node belongs to goes into the body.
            body.addDocument(template.getBodyPayload().getOwnerDocument());
            
            addBodyId(body, template);
             
            addTimestamp(message, template);
            
            addSecurityHeaders(message, template);
            
            return message;
    }

    
    private void addBodyId(SOAPBody body, WSMessageTemplate template) throws SOAPException {
        String id =    template.getBodyId();
        
        // A missing or blank id adds no attribute; otherwise the attribute is placed in the WSU
        // namespace.
        if (!StringUtil.isNullEmptyOrBlank(id)) {
            //Add Id attribute of body. 
            body.addAttribute(WSSName.create("Id", WSSName.WSU_NAMESPACE) , id);                   
        }
    }
    
    private void addTimestamp(WSSMessage message, WSMessageTemplate template) throws SOAPException {
        if (template.createTimestamp()) {
            message.addTimestamp();
        }
    }
    
    private void addSecurityHeaders(WSSMessage message, WSMessageTemplate template) throws SOAPException, CertificateManagementException {
        
            // Each step reads the message's current WSSSecurity, creates one only if none exists,
            // and sets it back, so the username token, encryption and signature parts build up in
            // one security header in this order.
            addUsernameToken(message, template);
            
            addEncryptionHeaders(message, template);
            
            addSignatureHeaders(message, template);
            
    }
    
    private void addUsernameToken(WSSMessage message, WSMessageTemplate template) throws SOAPException {
        if (template.createUsernameToken()) {
            WSSSecurity security = message.getSecurity();
            
            if (security == null) {
                security = new WSSSecurity();
            }
            
            security.setUsernameToken(template.getWSSUsernameToken());
            
            message.setSecurity(security);
        }
    }
    
    private void addEncryptionHeaders(WSSMessage message, WSMessageTemplate template) throws SOAPException, CertificateManagementException {
        if (template.encryptMessage()) {
            //This Xpath expression should indicate that the body be encrypted.
            message.addElementToEncrypt(template.getToEncryptXPath());
            
            WSSSecurity security = message.getSecurity();
            
            if (security == null) {
                security = new WSSSecurity();
            }
            
            //Get the recipient's encryption certificate.
            ManagedX509Certificate mgdCert = template.getRecipientEncryptionCert();
            
            // The session key is wrapped with RSA 1.5 and identified by a key identifier built
            // from the recipient's certificate.
            WSSEncryptedKey encKey = new WSSEncryptedKey(WSSEncryptionAlgorithmType.RSA_1_5);
            
            //Create a reference the certificate will be identified by in the message.
            WSSSecurityTokenReference tokenReference = new WSSSecurityTokenReference();
            
            //Set the KeyIdentifier
            tokenReference.setKeyIdentifier(new WSSX509v3KeyIdentifier(mgdCert.getCertificate()));
            
            //Set the references (The certificate) on the EncryptedKey.
            encKey.addSecurityTokenReference(tokenReference);
            
            //Reference the encrypted data from the EncryptedKey by its Id.
            DataReference dataRef = new DataReference();
                        
            // "#enc" must match the Id "enc" given to the EncryptedData below, so that the
            // EncryptedKey points at that element.
            dataRef.setURI("#enc");
                        
            encKey.addDataReference(dataRef);
                        
            // The EncryptedData is built by WSSMessageBuilder from the template's encrypted data
            // type.
            EncryptedData encData = WSSMessageBuilder.create3DESCBCEncryptedData(template.getEncryptedDataType());
            
            encData.setId("enc");
            security.addEncryptedData(encData);
                        
            security.setEncryptedKey(encKey);
                        
            message.setSecurity(security);
                        
            // The recipient certificate's id tells the message whom to encrypt for; when signing
            // is also on, its step sets the same template PSE again.
            message.setPSE(template.getPSE());
            message.setEncryptMessage(mgdCert.getId());
        }                    
    }
    
    private void addSignatureHeaders(WSSMessage message, WSMessageTemplate template) throws SOAPException, CertificateManagementException {
        if (template.signMessage()) {
                        
            //Get the security element that is associated with this message.
            WSSSecurity security = message.getSecurity();
                        
            if (security == null) {
                security = new WSSSecurity();
            }
            
            //Create the WSS Binary Token representing the X509v3 Certificate
            //that the message will be signed with.
            WSSX509v3SecurityToken objToken = new WSSX509v3SecurityToken("signingCert", template.getPreferredSigningCert().getCertificate());

            // Token Id "signingCert" is what the "#signingCert" reference below points to, so the
            // two strings must stay equal.
            security.addBinarySecurityToken(objToken);
              
            //Create the reference to the actual BinarySecurityToken element in the Document.
            WSSSecurityTokenReference objTokenWSReference = new WSSSecurityTokenReference(new WSSReference("#signingCert"));
            
            security.addSignatureSecurityTokenReference(objTokenWSReference);
            
            message.setSecurity(security);
            
            //The Signature element references the element the template's Sign uri names.
            message.setXmldsigElementBuilder(new WSSSignatureElementBuilder(Collections.singletonList(template.getToSignURIRef())));
            
            //Set the Protected Signing Environment for this message.
            message.setPSE(template.getPSE());
            
            // The signing key is chosen by the PSE policy's preferred signing certificate id with
            // RSA, a lookup separate from getPreferredSigningCert, which supplies the embedded
            // token.
            message.setSignMessage(template.getPSE().getPolicy().getPreferredSigningCertificateId(), AlgorithmIdentifier.rsa);
                       
        }
    }
    
    public static void main( String[] args ) {
        // Any Throwable, including parse errors from parseArgs, is printed to stderr with its
        // stack trace, and main then returns normally.
        try {
            WSMessageClient client = new WSMessageClient();
            
            client.run(args);
        } catch (Throwable e) {
            System.err.println("Caught exception: " + e);
            System.err.println();
            e.printStackTrace();
        }        
    }

}
