/*
 * Command-line tool for a certificate database. It imports, exports, finds, renames and deletes
 * certificates and CRLs, creates and lists PSEs, manages the personal and trusted certificates
 * held in a PSE, and sets per-PSE policy. The constructor fixes option defaults and initializes
 * the file registry, the task scheduler and the Crossworks singleton. parseOption stores each
 * command-line option in an instance field, and getCommands maps each command flag to a do-
 * handler and a printUsage- method. The handlers read those shared fields, resolve a PSE or
 * certificate from an id or a friendly name through the load helpers, and act through the local
 * Crossworks store, an LDAP store or a PSE. They print results with helpers whose detail depends
 * on the verbose flag, and they bracket persisted changes with begin and commit on the Crossworks
 * EntityManager.
 */
package com.elronor.crossworks.tools;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CMPCertificateParameters;
import com.elronor.crossworks.certmgmt.CRLId;
import com.elronor.crossworks.certmgmt.CRLManagementException;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.CertificateUsage;
import com.elronor.crossworks.certmgmt.LDAPCertificateStoreParameters;
import com.elronor.crossworks.certmgmt.ManagedX509CRL;
import com.elronor.crossworks.certmgmt.ManagedX509CRLSelector;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.certmgmt.PSESelector;
import com.elronor.crossworks.certmgmt.PersonalCertificateParameters;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.certmgmt.PersonalX509CertificateExport;
import com.elronor.crossworks.certmgmt.RevocationCheckingPolicy;
import com.elronor.crossworks.certmgmt.SelfIssuedCertificateParameters;
import com.elronor.crossworks.certmgmt.ValencePSEId;
import com.elronor.crossworks.certmgmt.ValidityPeriod;
import com.elronor.crossworks.certmgmt.X509CRLSelector;
import com.elronor.crossworks.certmgmt.X509CertSelector;
import com.elronor.crossworks.message.CertificatesOnly;
import com.elronor.crossworks.pki.CATransport;
import com.elronor.crossworks.pki.CATransportFactory;
import com.elronor.crossworks.util.Util;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509CRL;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.persistence.SchemaLoader;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.task.TaskScheduler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * Supplies CommandLineTool with a command table, an option parser and a setup step. Every option
 * value lives in an instance field that all handlers read. main builds exactly one instance per
 * process, so the fields describe a single invocation.
 */
public class CrossworksTool extends CommandLineTool {

    /**
     * Command flags. getCommands pairs each one with its handler and usage printer, and the usage
     * lines below are assembled from these same constants. Changing a flag string here therefore
     * changes both dispatch and help text.
     */
    static final String CMD_BUILD_DB = "-builddb";

    static final String CMD_CERT_IMPORT = "-importcert";
    
    static final String CMD_CERT_EXPORT = "-exportcert";
    
    static final String CMD_CERT_FIND = "-findcert";
    
    static final String CMD_CERT_DELETE = "-deletecert";
    
    static final String CMD_CERTS_LIST = "-listcerts";
    
    static final String CMD_CERTS_LIST_DEL = "-listdelcerts";
    
    static final String CMD_CERT_PRINT = "-printcert";
    
    static final String CMD_CERT_NAME = "-namecert";
    
    static final String CMD_CRL_IMPORT = "-importcrl";
    
    static final String CMD_CRL_LIST = "-listcrls";
    
    static final String CMD_CRL_PRINT = "-printcrl";
    
    static final String CMD_CRL_DELETE = "-deletecrl";
    
    static final String CMD_HELP = "-help";
    
    static final String CMD_PCERT_CREATE = "-createpersonal";
    
    static final String CMD_PCERT_DELETE = "-deletepersonal";
    
    static final String CMD_PCERT_EXPORT = "-exportpersonal";
    
    static final String CMD_PCERT_IMPORT = "-importpersonal";
    
    static final String CMD_PCERT_LIST = "-listpersonal";
    
    static final String CMD_PCERT_UPD = "-updpersonal";
    
    static final String CMD_POLICY_PREF_ENC = "-prefenc";
    
    static final String CMD_POLICY_PREF_SIGN = "-prefsign";
    
    static final String CMD_POLICY_REV_CHK = "-revchk";
    
    static final String CMD_PSE_CREATE = "-createpse";
    
    static final String CMD_PSE_GET = "-getpse";
    
    static final String CMD_PSE_DELETE = "-deletepse";
    
    static final String CMD_PSE_LIST = "-listpse";
    
    static final String CMD_TRUST_LIST = "-listtrusted";
    
    static final String CMD_TRUST_ADD = "-addtrusted";
    
    static final String CMD_TRUST_DELETE = "-deletetrusted";
    
    // Command line options
    static final String OPT_AUTH = "-auth";

    /**
     * Option flags are compared with equalsIgnoreCase in parseOption, so "-FILE" and "-file"
     * select the same option. Every usage line is built from these constants.
     */
    static final String OPT_BASE = "-base";

    static final String OPT_CERTID = "-certid";

    static final String OPT_CERT_NAME = "-certname";

    static final String OPT_CHAIN = "-chain";

    static final String OPT_COMMON_NAME = "-cn";

    static final String OPT_CRLID = "-crlid";

    static final String OPT_DN = "-dname";

    static final String OPT_EMAIL = "-email";

    static final String OPT_FILE = "-file";

    static final String OPT_HOST = "-host";

    static final String OPT_ISSUER = "-issuer";

    static final String OPT_KEYLEN = "-keylength";

    static final String OPT_PASSWD = "-passwd";

    static final String OPT_PORT = "-port";

    static final String OPT_PSEID = "-pseid";

    static final String OPT_PSE_NAME = "-psename";

    static final String OPT_REF = "-ref";

    static final String OPT_SERIALNO = "-serialno";

    static final String OPT_SIGALG = "-sigalg";

    static final String OPT_SUBJECT = "-subject";

    static final String OPT_TYPE = "-type";

    static final String OPT_VALIDITY = "-validity";

    static final String OPT_USAGE = "-usage";
    
    static final String OPT_VERBOSE = "-v";

    // Printing

    static final String LINE = "********************************************************************************";

    /**
     * These three words are used for both parsing and display. getCertificateUsage matches a
     * -usage value against them, ignoring case. printUsagePersonalCertCreate prints them
     * lowercased as the allowed values.
     */
    static final String ENCRYPTION = "Encryption";

    static final String VERIFICATION = "Verification";

    static final String ANY = "Any";

    // main entry point

    public static void main(String[] args) {
        int status = 0;
        // The catch takes Throwable, so Errors as well as exceptions reach the handler below.
        // Failures thrown by the constructor's setUp are caught too, not only those from run.
        try {
            // init
            CrossworksTool tool = new CrossworksTool();

            // finish init and go!
            tool.run(args);
        } catch (Throwable e) {
            // The report goes entirely to standard error: the exception's toString, a blank line,
            // then the stack trace.
            System.err.println("Caught exception: " + e);
            System.err.println();
            e.printStackTrace();
            status = 1;
        }
        // System.exit ends the JVM even if threads started during setUp are still running. The
        // exit status is 0 on success and 1 on the failure path.
        System.exit(status);
    }


    // option values, set with parseOption
    
    /**
     * The authorization to be used with auto enrolled certs.
     */
    protected String authorization;
    
    /**
     * The base search subset to be searched within a directory (ex: LDAP)
     */
    protected String base;
    
    /**
     * The certificate id.
     */
    protected CertificateId certid;
    
    /**
     * The friendly name of a certificate.
     */
    protected String certName;
    
    /**
     * The usage associated with a certificate (encryption, verification, or any).
     */
    protected CertificateUsage certUsage;
    
    /**
     * The flag for whether or not to include the chain in an export.
     */
    protected boolean chain;
    
    /**
     * The common name.
     */
    protected String commonName;
    
    /**
     * The CRL id.
     */
    protected CRLId crlid;
    
    /**
     * The distinguished name (X509) used for retrieve crossworks format certificates and CRLs from LDAP Directories.
     */
    protected String dname;
    
    /**
     * The filename to use with file based operations.
     */
    protected String filename;
    
    /**
     * The hostname of a remote LDAP server.
     */
    protected String host;
    
    /**
     * The issuer's name.
     */
    protected String issuer;
    
    /**
     * The key length (in bits).
     */
    protected int keyLength;
    
    /**
     * A general purpose variable storing a password.
     */
    protected String passwd;
    
    /**
     * The port to be used during access to a remote LDAP server.
     */
    protected int port;
    
    /**
     * The PSE id.
     */
    protected PSEId pseid;
    
    /**
     * The friendly name of a PSE.
     */
    protected String pseName;
    
    /**
     * The reference information to be used with auto enrolled certs.
     */
    protected String reference;
    
    /**
     * The signature algorithm.
     */
    protected String sigalg;
    
    /**
     * The serial number.
     */
    protected BigInteger serialNo;

    /**
     * The subject's distinguished name.
     */
    protected String subject;
    
    /**
     * The type associated with certs, CRLs, and revocation checking policy.
     */
    protected String type;
    
    /**
     * The number of days a certificate is valid.
     */
    protected int validity;
    
    /**
     * The flag for verbose logging.
     */
    protected boolean verbose;
    
    /**
     * The email address used for cert lookups.
     */
    protected String emailAddr;
    
    /**
     * Defaults are assigned before setUp. parseOption can only run on a constructed instance, so
     * any option given on the command line overwrites these values afterwards.
     */
    public CrossworksTool() throws Exception {
        command = null;
        
        // init options
        chain = false;
        // The default validity is 730 days, which is two 365-day years once the value reaches
        // ValidityPeriod with Calendar.DATE units.
        validity = 730;
        keyLength = 1024;
        certUsage = CertificateUsage.ANY;
        
        // The default signature algorithm is the RSA one. Only the value "dsaWithSHA1" makes
        // doPersonalCertCreate force verification usage.
        sigalg = "sha1WithRSAEncryption";
        // 389 is the standard LDAP port. It serves the -host LDAP store and also the CA transport
        // built in doPersonalCertCreate when -port is absent.
        port = 389;

        // setUp runs inside the constructor, so it runs before any option is parsed and cannot
        // depend on command-line values. If it throws, no tool is built and main exits with status
        // 1.
        setUp();
    }

    /**
     * Each row pairs a command flag with a Command built from the names of a handler and a usage
     * printer in this class. The names are plain strings, so renaming one of those methods is not
     * caught by the compiler and must be matched here. Rows also give the order in which
     * printUsage lists commands.
     */
    public Object[][] getCommands() {
        return new Object[][] { 
                // keep help first
                {CMD_HELP, new Command("doHelp", "printUsageHelp")},
                {CMD_BUILD_DB, new Command("doBuildDb", "printUsageBuildDb")},
                {CMD_CERT_DELETE, new Command("doCertDelete", "printUsageCertDelete")},
                {CMD_CERT_EXPORT, new Command("doCertExport", "printUsageCertExport")},
                {CMD_CERT_FIND, new Command("doCertFind", "printUsageCertFind")},
                {CMD_CERT_IMPORT, new Command("doCertImport", "printUsageCertImport")},
                {CMD_CERT_PRINT, new Command("doCertPrint", "printUsageCertPrint")},
                {CMD_CERT_NAME, new Command("doCertName", "printUsageCertName")},
                {CMD_CERTS_LIST, new Command("doCertList", "printUsageCertList")},
                {CMD_CERTS_LIST_DEL, new Command("doCertListDeletable", "printUsageCertListDeletable")},
                {CMD_CRL_DELETE, new Command("doCRLDelete", "printUsageCRLDelete")},
                {CMD_CRL_IMPORT, new Command("doCRLImport", "printUsageCRLImport")},
                {CMD_CRL_LIST, new Command("doCRLList", "printUsageCRLList")},
                {CMD_CRL_PRINT, new Command("doCRLPrint", "printUsageCRLPrint")},
                {CMD_PCERT_CREATE, new Command("doPersonalCertCreate", "printUsagePersonalCertCreate")},
                {CMD_PCERT_DELETE, new Command("doPersonalCertDelete", "printUsagePersonalCertDelete")},
                {CMD_PCERT_EXPORT, new Command("doPersonalCertExport", "printUsagePersonalCertExport")},
                {CMD_PCERT_IMPORT, new Command("doPersonalCertImport", "printUsagePersonalCertImport")},
                {CMD_PCERT_LIST, new Command("doPersonalCertList", "printUsagePersonalCertList")},
                {CMD_PCERT_UPD, new Command("doPersonalCertUpdate", "printUsagePersonalCertUpdate")},
                {CMD_POLICY_PREF_ENC, new Command("doPolicySetPrefEncryptCert", "printUsagePolicySetPrefEncryptCert")},
                {CMD_POLICY_PREF_SIGN, new Command("doPolicySetPrefSignCert", "printUsagePolicySetPrefSignCert")},
                {CMD_POLICY_REV_CHK, new Command("doPolicySetRevocationChecking", "printUsagePolicySetRevocationChecking")},
                {CMD_PSE_CREATE, new Command("doPSECreate", "printUsagePSECreate")},
                {CMD_PSE_DELETE, new Command("doPSEDelete", "printUsagePSEDelete")},
                {CMD_PSE_GET, new Command("doPSEGet", "printUsagePSEGet")},
                {CMD_PSE_LIST, new Command("doPSEList", "printUsagePSEList")},
                {CMD_TRUST_ADD, new Command("doTrustAdd", "printUsageTrustAdd")},
                {CMD_TRUST_DELETE, new Command("doTrustDelete", "printUsageTrustDelete")},
                {CMD_TRUST_LIST, new Command("doTrustList", "printUsageTrustList")},
        };
    }

    /**
     * Each flag is tested with its own if rather than else-if. The flags are distinct, so at most
     * one branch matches, and an option matching no flag passes through here without error. A
     * value-taking option reads args[i + 1]. The ++i changes only this method's copy of the index,
     * because Java passes the int by value.
     */
    protected void parseOption(String option, String[] args, int i) throws Exception {
        if (option.equalsIgnoreCase(OPT_AUTH)) {
            // The last-argument check stops a value-taking flag at the end from reading past the
            // array. Example: for {"-auth"} with i = 0, i equals args.length - 1 and the error is
            // thrown. For {"-auth", "x"}, "x" is stored.
            if (i == args.length - 1)
                throw new Exception("error: missing authorization");
            authorization = args[++i];
        }
        
        if (option.equalsIgnoreCase(OPT_BASE)) {
            if (i == args.length - 1)
                throw new Exception("error: missing search base");
            base = args[++i];
        }
        
        if (option.equalsIgnoreCase(OPT_CERTID)) {
            if (i == args.length - 1)
                throw new Exception("error: missing certid");
            // The id is converted while options are read. Any exception CertificateId.getInstance
            // throws for its text therefore surfaces before the command itself runs.
            certid = CertificateId.getInstance(args[++i]);
        }
        
        if (option.equalsIgnoreCase(OPT_CERT_NAME)) {
            if (i == args.length - 1)
                throw new Exception("error: missing certificate friendly name");
            certName = args[++i];
        }
        
        // -chain takes no value and only sets the flag. doCertExport reads it to choose
        // exportPath. The LDAP import paths also test it.
        if (option.equalsIgnoreCase(OPT_CHAIN)) {
            chain = true;
        }
        
        if (option.equalsIgnoreCase(OPT_COMMON_NAME)) {
            if (i == args.length - 1)
                throw new Exception("error: missing common name");
            commonName = args[++i];
        }
        
        if (option.equalsIgnoreCase(OPT_CRLID)) {
            if (i == args.length - 1)
                throw new Exception("error: missing crlid");
            crlid = new CRLId(args[++i]);
        }
        
        if (option.equalsIgnoreCase(OPT_DN)) {
            if (i == args.length - 1)
                throw new Exception("error: missing distinguished name");
            dname = args[++i];
        }
        
        if (option.equalsIgnoreCase(OPT_EMAIL)) {
            if (i == args.length - 1)
                throw new Exception("error: missing email address");
            emailAddr = args[++i];
        }
        
        if (option.equalsIgnoreCase(OPT_FILE)) {
            if (i == args.length - 1)
                throw new Exception("error: missing file name");
            filename = args[++i];
        }
        
        if (option.equalsIgnoreCase(OPT_HOST)) {
            if (i == args.length - 1)
                throw new Exception("error: missing host name");
            host = args[++i];
        }
        
        if (option.equalsIgnoreCase(OPT_ISSUER)) {
            if (i == args.length - 1)
                throw new Exception("error: missing issuer distinguished name");
            issuer = args[++i];
        }
        
        if (option.equalsIgnoreCase(OPT_KEYLEN)) {
            if (i == args.length - 1)
                throw new Exception("error: missing key length value");
            // Integer.parseInt rejects text such as "2k" with NumberFormatException, which
            // propagates out of option parsing. -port and -validity are converted the same way.
            keyLength = Integer.parseInt(args[++i]);
        }
        
        if (option.equalsIgnoreCase(OPT_PASSWD)) {
            if (i == args.length - 1)
                throw new Exception("error: missing password");
            passwd = args[++i];
        }
        
        if (option.equalsIgnoreCase(OPT_PORT)) {
            if (i == args.length - 1)
                throw new Exception("error: missing port number");
            port = Integer.parseInt(args[++i]);
        }
        
        if (option.equalsIgnoreCase(OPT_PSEID)) {
            if (i == args.length - 1)
                throw new Exception("error: missing PSE ID");
            // Text given with -pseid is always wrapped in a ValencePSEId; no other PSEId type is
            // built from the command line.
            pseid = new ValencePSEId(args[++i]);
        }

        if (option.equalsIgnoreCase(OPT_PSE_NAME)) {
            if (i == args.length - 1)
                throw new Exception("error: missing PSE friendly name");
            pseName = args[++i];
        }

        if (option.equalsIgnoreCase(OPT_REF)) {
            if (i == args.length - 1)
                throw new Exception("error: missing reference");
            reference = args[++i];
        }

        if (option.equalsIgnoreCase(OPT_SERIALNO)) {
            if (i == args.length - 1)
                throw new Exception("error: missing serial number");
            // The serial number may be written in decimal or hex. getBigInteger decides how
            // ambiguous text is read.
            serialNo = getBigInteger(args[++i]);
        }
        
        if (option.equalsIgnoreCase(OPT_SIGALG)) {
            if (i == args.length - 1)
                throw new Exception("error: missing signature algorithm");
            sigalg = args[++i];
        }
        
        if (option.equalsIgnoreCase(OPT_SUBJECT)) {
            if (i == args.length - 1)
                throw new Exception("error: missing subject distinguished name");
            subject = args[++i];
        }
        
        if (option.equalsIgnoreCase(OPT_TYPE)) {
            if (i == args.length - 1)
                throw new Exception("error: missing type");
            type = args[++i];
        }
        
        if (option.equalsIgnoreCase(OPT_USAGE)) {
            if (i == args.length - 1)
                throw new Exception("error: missing type");
            // The usage word is converted immediately, so an unknown value fails with
            // IllegalArgumentException during option parsing, not when the command runs.
            certUsage = getCertificateUsage(args[++i]);
        }
        
        if (option.equalsIgnoreCase(OPT_VALIDITY)) {
            if (i == args.length - 1)
                throw new Exception("error: missing validity period in days");
            validity = Integer.parseInt(args[++i]);
        }
        
        // -v takes no value. The flag decides how much every print helper writes and whether
        // handlers report what they skip or retrieve.
        if (option.equalsIgnoreCase(OPT_VERBOSE)) {
            verbose = true;
        }
    }

    /**
     * The file registry is initialized first, then the task scheduler is started, then the
     * Crossworks singleton is initialized. Only after that is the singleton given an empty list of
     * PSE observer descriptors. The local certificate store and the EntityManager used by every
     * handler both come from the singleton prepared here.
     */
    protected void setUp() throws Exception {
        FileRegistry.getInstance().initialize(FileRegistry.DEFAULT_FILE_REGISTRY, false);
        TaskScheduler.getInstance().start();
        Crossworks.getInstance().initialize();
        Crossworks.getInstance().setPSEObserverDescriptors(new ArrayList<>());
    }

    // doCommands

    public void doHelp() {
        printUsage();
    }

    public void doBuildDb() throws Exception {
        // Schema creation is left entirely to SchemaLoader.start, and no option is read.
        new SchemaLoader().start();
    }

    public void doCertDelete() throws Exception {
        // certid comes from -certid, or from a unique local-store match for -certname. Deletion is
        // then done by id on the local store.
        loadRequiredCertId();
        
        getCrossworksCertificateStore().deleteCertificate(certid);
    }

    public void doCertExport() throws Exception {
        loadRequiredCertId();
        
        if (filename == null)
            throw new IllegalArgumentException("filename missing");

        // FileOutputStream creates the file, or truncates an existing one. This happens only after
        // the certificate id is resolved and the filename checked, so a bad -certid or -certname
        // leaves an existing file unchanged.
        FileOutputStream fout = new FileOutputStream(filename);
        try {
            // With -chain the managed certificate is written through exportPath; otherwise only
            // exportDER is used. Both write to the same stream, which the finally block closes
            // even when the export throws.
            if (chain) {
                ManagedX509Certificate.getInstance(certid).exportPath(fout);
            } else {
                ManagedX509Certificate.getInstance(certid).exportDER(fout);
            }
        } finally {
            fout.close();
        }
    }

    /**
     * Searches either the local store or an LDAP directory. Each option that was given becomes one
     * criterion on the selector, and the matches are printed with a total.
     */
    public void doCertFind() throws Exception {
        // initialize search parameters
        CertificateStore certStore;
        X509CertSelector selector;

        // create selector and declare search location
        if (host == null) {
            // Without -host the local store is searched with a ManagedX509CertSelector. With
            // -host, an LDAP store built from host, port and base is searched with a plain
            // X509CertSelector. The casts further down rely on this pairing: they run only when
            // host is null, which is exactly when the selector is the managed kind.
            certStore = getCrossworksCertificateStore();
            // create selector
            selector = new ManagedX509CertSelector();
            if (verbose)
                System.out.println("Searching local repository");
        } else {
            certStore = getLDAPCertificateStore();
            // create selector
            selector = new X509CertSelector();
            printRemoteActionsParams("Searching");
        }

        // apply search restrictions
        if (commonName != null)
            selector.setSubjectCommonName(commonName);
        // Criteria are added only for options that were given. With none, the selector carries no
        // criteria set by this method.
        if (this.emailAddr != null)
            selector.setSubjectEmailAddress(this.emailAddr);
        if (this.subject != null)
            selector.setSubject(subject);
        if (this.issuer != null) {
            if (verbose && host != null)
                System.out.println("-findcert can't find certificates in directory by issuer");
            else
                selector.setIssuer(issuer);
        }
        if (serialNo != null) {
            if (verbose && host != null)
                System.out.println("-findcert can't find certificates in directory by serial number");
            else
                selector.setSerialNumber(serialNo);
        }
        // Certificate ids and friendly names belong to managed certificates, so these two criteria
        // are used only for the local store. For a directory search they are dropped, with a note
        // when -v is set.
        if (certid != null) {
            if (host != null) {
                if (verbose)
                    System.out.println("-findcert can't find certificates in directory by certid");
            } else
                ((ManagedX509CertSelector) selector).setId(certid);
        }
        if (certName != null) {
            if (host != null) {
                if (verbose)
                    System.out.println("-findcert can't find certificates in directory by friendly name");
            } else
                ((ManagedX509CertSelector) selector).setFriendlyName(certName);
        }

        if (verbose)
            System.out.println("Searching for certificates matching: " + selector);

        // The collection is untyped. Its elements can be managed or plain certificates depending
        // on the store, and printCert picks its output by each element's runtime type.
        Collection certs = certStore.getCertificates(selector);

        // print out certificates
        printCerts(certs, true);
    }

    public void doCertImport() throws Exception {
        // A file takes precedence over a directory: with both -file and -host, the file is
        // imported and the host is ignored.
        if (filename != null) {
            doCertImportFromFile();
        } else if (host != null) {
            doCertImportFromLDAP();
        } else {
            throw new IllegalArgumentException("A filename or host is missing");
        }
    }

    public void doCertImportFromFile() throws Exception {
        if (filename == null) {
            throw new IllegalArgumentException("filename missing");
        }

        FileInputStream fin = new FileInputStream(filename);

        try {
            CertificateStore certStore = getCrossworksCertificateStore();

            // addCertificates reads what the stream holds and returns the stored certificates.
            // When -certname is given, setCertFriendlyName renames them, numbering the names when
            // there are several.
            Collection certs = certStore.addCertificates(fin);

            setCertFriendlyName(certs);

            // print imported certificates
            printCerts(certs, true);
        } finally {
            fin.close();
        }
    }

    /**
     * This method is invoked when an import is initiated from a remote directory. 
     */
    protected void doCertImportFromLDAP() throws Exception {
        // -dname is required because it is the only criterion used in the directory search: it is
        // matched against certificate subjects.
        if (dname == null) {
            throw new IllegalArgumentException("dname missing");
        }
        
        printRemoteActionsParams("Importing from");

        CertificateStore directory = getLDAPCertificateStore();

        X509CertSelector selector = new X509CertSelector();
        selector.setSubject(dname);

        Collection certs = null;

        // With -chain, nothing is retrieved and certs stays null. The verbose count then reads 0,
        // no certificate is added locally, and an empty collection is printed.
        if (chain) {
            System.out.println("chain option isn't implemented yet.");
        } else {
            certs = directory.getCertificates(selector);
            setCertFriendlyName(certs);
        }
        
        if (verbose)
            System.out.println("Retrieved " + (certs == null ? 0 : certs.size()) + " certificate(s) from directory matching <<" + dname + ">>");

        CertificateStore certStore = getCrossworksCertificateStore();
        // add certs to certstore
        Collection managedCerts = new ArrayList();
        if (certs != null)
            for (Iterator iter = certs.iterator(); iter.hasNext();) {
                // Each directory certificate is added to the local store one at a time. What
                // addCertificate returns, not the directory copy, is collected and printed.
                managedCerts.add(certStore.addCertificate((java.security.cert.Certificate) iter.next()));
            }

        printCerts(managedCerts, true);
    }

    public void doCertList() throws Exception {
        // get all the managed certs
        CertificateStore certStore = getCrossworksCertificateStore();
        X509CertSelector selector = new ManagedX509CertSelector();

        Collection certs = certStore.getCertificates(selector);
        // print out certificates
        printCerts(certs, true);

    }
    
    public void doCertListDeletable() throws Exception {
        CertificateStore certStore = getCrossworksCertificateStore();
        
        // getDeletableCertificates receives null as its argument. Which certificates count as
        // deletable is decided by the store, and this command only prints them.
        Collection certs = certStore.getDeletableCertificates(null);
        
        printCerts(certs, true);
    }

    public void doCertPrint() throws Exception {
        // Prints certificates parsed straight from a file without touching the store.
        // getCertsFromFile chooses PKCS#7 or single-certificate parsing from the file suffix.
        if (filename == null) {
            throw new IllegalArgumentException("missing certificate filename");
        }
        printCerts(getCertsFromFile(filename), true);
    }

    /**
     * Unlike most certificate commands, this one requires -certid and does not accept -certname as
     * a lookup key, because here -certname supplies the new friendly name.
     */
    public void doCertName() throws Exception {
        if (certid == null)
            throw new IllegalArgumentException("certid missing");

        if (certName == null)
            throw new IllegalArgumentException("certname missing");

        // set the friendly name on the managed cert

        getEntityManager().getTransaction().begin();

        // The rename happens between begin and commit on the Crossworks EntityManager, so the new
        // friendly name is persisted when the transaction commits.
        ManagedX509Certificate.getInstance(certid).setFriendlyName(certName);

        getEntityManager().getTransaction().commit();

    }

    public void doCRLDelete() throws Exception {
        // CRLs can be named only by -crlid; no friendly-name lookup exists for them.
        if (crlid == null)
            throw new IllegalArgumentException("crlid missing");

        getCrossworksCertificateStore().deleteCRL(crlid);

    }

    public void doCRLImport() throws Exception {
        // As with certificates, -file wins over -host when both are given.
        if (filename != null) {
            doCRLImportFromFile();
        } else if (host != null) {
            doCRLImportFromLDAP();
        } else {
            throw new IllegalArgumentException("A filename or host is missing");
        }
    }

    /**
     * This method is invoked when an import is initiated from a file. 
     */
    protected void doCRLImportFromFile() throws Exception {
        if (filename == null) {
            throw new IllegalArgumentException("filename missing");
        }
        FileInputStream fin = new FileInputStream(filename);
        try {
            CertificateStore certStore = getCrossworksCertificateStore();
            // addCRL reads the stream and returns one ManagedX509CRL. printCRL then prints its id,
            // or with -v the whole managed CRL.
            ManagedX509CRL crl = certStore.addCRL(fin);
            printCRL(crl);
        } finally {
            fin.close();
        }
    }

    /**
     * This method is invoked when an import is initiated from a remote directory. 
     */
    protected void doCRLImportFromLDAP() throws Exception {
        if (dname == null) {
            throw new IllegalArgumentException("dname missing");
        }
        
        printRemoteActionsParams("Importing from");

        CertificateStore directory = getLDAPCertificateStore();

        // search for CRL in repository matching up with dname (the directory's CRLs are not managed ones)
        X509CRLSelector selector = new X509CRLSelector();
        // For CRLs the -dname value is matched against the issuer, not the subject, because a CRL
        // is identified by the authority that issued it.
        selector.setIssuer(dname);

        Collection crls = directory.getCRLs(selector);

        if (verbose)
            System.out.println("Retrieved " + crls.size() + " CRL(s) from directory matching <<" + dname + ">>");

        CertificateStore certStore = getCrossworksCertificateStore();
        // add certs to certstore
        Collection managedCRLs = new ArrayList();
        // Each directory CRL is copied into the local store with addCRL. The managed CRLs it
        // returns are what get printed, with a total when -v is set.
        for (Iterator iter = crls.iterator(); iter.hasNext();) {
            managedCRLs.add(certStore.addCRL((CRL) iter.next()));
        }

        printCRLs(managedCRLs, true);
    }

    public void doCRLList() throws Exception {
        // grab all the crls in a certstore that accepts managed certs
        CertificateStore certStore = getCrossworksCertificateStore();
        // A ManagedX509CRLSelector is used with no criteria set, and every CRL the local store
        // returns for it is printed.
        X509CRLSelector selector = new ManagedX509CRLSelector();

        Collection crls = certStore.getCRLs(selector);

        printCRLs(crls, true);
    }

    /**
     * -printcrl [-file crl_file]
     */

    public void doCRLPrint() throws Exception {
        if (filename == null) {
            throw new IllegalArgumentException("missing CRL filename");
        }

        // The whole file is read into memory and parsed as one CRL. The CRL is printed before any
        // verification is attempted, so its content appears even when no issuer certificate can be
        // found.
        X509CRL crl = new X509CRL(Util.readFile(filename));

        System.out.println("CRL: ");
        System.out.println(crl.toString());

        CertificateStore certStore = getCrossworksCertificateStore();

        // Candidate signers are the local certificates whose subject equals the CRL's issuer name.
        // Each candidate's public key is tried in turn and one line is printed per candidate, so
        // two matching certificates can produce one success line and one failure line.
        ManagedX509CertSelector selector = new ManagedX509CertSelector();
        selector.setSubject(crl.getIssuer());
        Collection c = certStore.getCertificates(selector);

        for (Iterator iter = c.iterator(); iter.hasNext();) {
            java.security.cert.Certificate cert = (java.security.cert.Certificate) iter.next();
            try {
                crl.verify(cert.getPublicKey());
                System.out.println();
                System.out.println("Verified the integrity of the CRL.");
            } catch (SignatureException e) {
                System.out.println("Unable to verify the integrity of the CRL with " + cert);
            }
        }

        // With no candidate certificate at all, no verification is attempted and this single
        // message is the only result.
        if (c.size() == 0) {
            System.out.println("No enough information to verify the integrity of the CRL.");
        }
    }

    public void doPersonalCertCreate() throws Exception {
        // Type-specific parameters are built and checked first, and the PSE is resolved only
        // afterwards. A missing -ref, -auth or -dname is therefore reported before any PSE lookup.
        // Types are compared ignoring case, so "selfissued" selects the self-issued branch.
        if (type == null) {
            throw new IllegalArgumentException("type missing");
        }
        
        PersonalCertificateParameters params;

        // The first two types both need -ref and -auth, and both build CMPCertificateParameters.
        // They differ only in the transport name passed to CATransportFactory, which also receives
        // -host and -port (389 unless given).
        if ("Entrust/CMP".equalsIgnoreCase(type)) {
            if (authorization == null) {
                throw new IllegalArgumentException("authorization code missing");
            }
            if (reference == null) {
                throw new IllegalArgumentException("reference number missing");
            }
            CATransport transport = CATransportFactory.getInstance("CMP_DIRECT_TCP", host, port);
            params = new CMPCertificateParameters(reference, authorization, transport);

        } else if ("Entrust/SEP".equalsIgnoreCase(type)) {
            if (authorization == null) {
                throw new IllegalArgumentException("authorization code missing");
            }
            if (reference == null) {
                throw new IllegalArgumentException("reference number missing");
            }
            CATransport transport = CATransportFactory.getInstance("SEP_DIRECT_TCP", host, port);
            params = new CMPCertificateParameters(reference, authorization, transport);

        } else if ("SelfIssued".equalsIgnoreCase(type)) {
            if (dname == null) {
                throw new IllegalArgumentException("dname missing");
            }

            // DSA certificates are restricted to verification
            if (sigalg.equalsIgnoreCase(AlgorithmIdentifier.dsaWithSHA1.getName())) {
                // This assignment replaces any value given with -usage. It happens only when
                // -sigalg equals the name of AlgorithmIdentifier.dsaWithSHA1, ignoring case.
                certUsage = CertificateUsage.VERIFICATION;
            }

            // Validity is counted in Calendar.DATE units, so the number is in days. The default
            // 730 gives two 365-day years.
            ValidityPeriod validityPeriod = new ValidityPeriod(validity, Calendar.DATE);

            // This local subject, built from -dname, shadows the subject field, so -subject plays
            // no part in certificate creation.
            X500Name subject = X500Name.getInstance(dname);

            params = new SelfIssuedCertificateParameters(sigalg, keyLength, certUsage, validityPeriod, subject);

        } else {
            throw new Exception("Unsupported vendor/protocol <<" + type + ">>");
        }

        // The PSE may be named by -pseid or by a -psename that must match exactly one PSE.
        loadRequiredPseId();

        PSE pse = PSE.getInstance(pseid);

        // The type string is handed to the PSE along with the parameters. The PSE may return
        // several certificates, and those are renamed with numbered names when -certname is given.
        Collection certs = pse.createPersonalCertificate(type, params);
        
        setCertFriendlyName(certs);

        // print personal cert(s)
        printCerts(certs, true);
    }

    public void doPersonalCertDelete() throws Exception {
        // The certificate is resolved from the local store by id or friendly name, not from within
        // the PSE. Deletion is then by that id on the resolved PSE.
        loadRequiredCertId();
        loadRequiredPseId();

        PSE.getInstance(pseid).deletePersonalCertificate(certid);
    }

    public void doPersonalCertExport() throws Exception {
        loadRequiredCertId();
        loadRequiredPseId();

        if (filename == null) {
            throw new IllegalArgumentException("filename missing");
        }

        if (passwd == null) {
            throw new IllegalArgumentException("passwd missing");
        }

        FileOutputStream fout = new FileOutputStream(filename);
        try {
            PersonalX509Certificate certificate = PSE.getInstance(pseid).getPersonalCertificate(certid);
            // The personal certificate is written through PersonalX509CertificateExport with
            // -passwd as the export password. The usage text calls the output a p12 file.
            PersonalX509CertificateExport.export(fout, passwd, certificate);
        } finally {
            fout.close();
        }
    }

    public void doPersonalCertImport() throws Exception {
        loadRequiredPseId();

        if (filename == null) {
            throw new IllegalArgumentException("filename missing");
        }

        if (passwd == null) {
            throw new IllegalArgumentException("passwd missing");
        }

        FileInputStream fin = new FileInputStream(filename);
        try {
            PersonalX509Certificate cert = PSE.getInstance(pseid).importPersonalCertificate(fin, passwd);
            if (certName != null) {
                getEntityManager().getTransaction().begin();
                // The friendly name is applied to the imported certificate's managed certificate
                // inside its own transaction. Without -certname no transaction is opened. Printing
                // shows the managed certificate in either case.
                cert.getManagedCertificate().setFriendlyName(certName);
                getEntityManager().getTransaction().commit();
            }
            printCert(cert.getManagedCertificate());
        } finally {
            fin.close();
        }
    }

    public void doPersonalCertList() throws Exception {
        loadOptionalPseId();

        // With neither -pseid nor -psename, every PSE from PSE.getAll is printed. With -psename,
        // exactly one PSE must carry that name.
        if (pseid != null) {
            printPersonal(PSE.getInstance(pseid));
        } else {
            Collection pses = PSE.getAll();
            for (Iterator iter = pses.iterator(); iter.hasNext();) {
                PSE pse = (PSE) iter.next();
                printPersonal(pse);
            }
        }
    }

    /**
     * Not implemented.
     */
    public void doPersonalCertUpdate() throws Exception {
        System.err.println("Not implemented yet.");
    }

    public void doPolicySetPrefEncryptCert() throws Exception {
        loadRequiredCertId();
        loadRequiredPseId();

        getEntityManager().getTransaction().begin();

        // The preferred encryption certificate is recorded on the PSE's policy by id inside a
        // transaction. The id was resolved from the local store, not checked against the PSE's own
        // certificates.
        PSE.getInstance(pseid).getPolicy().setPreferredEncryptionCertificate(certid);

        getEntityManager().getTransaction().commit();
    }

    public void doPolicySetPrefSignCert() throws Exception {
        loadRequiredCertId();
        loadRequiredPseId();

        getEntityManager().getTransaction().begin();

        PSE.getInstance(pseid).getPolicy().setPreferredSigningCertificate(certid);

        getEntityManager().getTransaction().commit();
    }

    public void doPolicySetRevocationChecking() throws Exception {
        loadRequiredPseId();

        if (type == null) {
            throw new IllegalArgumentException("type missing");
        }

        // gotta be valid
        RevocationCheckingPolicy policy;
        // The -type words map to policy values ignoring case. For example, "Never" gives NO and
        // "possible" gives MAYBE; any other word, such as "yes", throws. The mapping runs before
        // the transaction begins, so a bad word opens no transaction.
        if (type.equalsIgnoreCase("always"))
            policy = RevocationCheckingPolicy.YES;
        else if (type.equalsIgnoreCase("never"))
            policy = RevocationCheckingPolicy.NO;
        else if (type.equalsIgnoreCase("possible"))
            policy = RevocationCheckingPolicy.MAYBE;
        else
            throw new IllegalArgumentException("Invalid revocation policy: " + type);

        getEntityManager().getTransaction().begin();

        PSE.getInstance(pseid).getPolicy().setRevocationCheckingPolicy(policy);

        getEntityManager().getTransaction().commit();
    }

    public void doPSECreate() throws Exception {
        if (pseName == null)
            throw new IllegalArgumentException("psename missing");

        // The name is handed to PSE.getInstance, and whatever PSE it returns is printed, by id
        // alone unless -v is set.
        PSE pse = PSE.getInstance(pseName);

        // print it out
        printPSE(pse);
    }

    public void doPSEDelete() throws Exception {
        loadRequiredPseId();

        // The PSE is found by -pseid or a unique -psename and then deleted through its own delete
        // method.
        PSE.getInstance(pseid).delete();
    }

    /**
     * Prints the PSEs matching the supplied friendly name.
     */
    public void doPSEGet() throws Exception {
        if (pseName == null)
            throw new IllegalArgumentException("psename missing");

        // Unlike the load helpers, this accepts any number of matches: none, one or several PSEs
        // sharing the name are all printed.
        Collection pses = getPSEs(pseName);

        for (Iterator iter = pses.iterator(); iter.hasNext();) {
            printPSE((PSE) iter.next());
        }
    }

    public void doPSEList() throws Exception {
        // get all
        PSESelector selector = new PSESelector();

        // Filters are added only for the options given. With neither option, the selector carries
        // no criteria set here, and every PSE that PSE.getInstances returns for it is printed.
        if (pseid != null)
            selector.setId(pseid);

        if (pseName != null)
            selector.setFriendlyName(pseName);

        Collection pses = PSE.getInstances(selector);

        for (Iterator iter = pses.iterator(); iter.hasNext();) {
            printPSE((PSE) iter.next());
        }
    }

    public void doTrustAdd() throws Exception {
        // The PSE is resolved before the certificate, so when both are missing, the PSE error is
        // the one reported.
        loadRequiredPseId();
        loadRequiredCertId();
        
        PSE.getInstance(pseid).addTrustedCertificate(certid);
    }

    public void doTrustList() throws Exception {
        loadOptionalPseId();

        // Trusted certificates are printed for the one resolved PSE, or for every PSE when neither
        // -pseid nor -psename is given.
        if (pseid != null) {
            printTrusted(PSE.getInstance(pseid));
        } else {
            Collection pses = PSE.getAll();
            for (Iterator iter = pses.iterator(); iter.hasNext();) {
                PSE pse = (PSE) iter.next();
                printTrusted(pse);
            }
        }
    }

    public void doTrustDelete() throws Exception {
        loadRequiredPseId();
        loadRequiredCertId();

        PSE.getInstance(pseid).deleteTrustedCertificate(certid);
    }

    // usage

    public void printUsage() {
        String header = "CrossworksTool usage: ";
        System.out.println();
        System.out.println(header);

        Object[] commandEntry;
        // Each row of the inherited commands table holds the Command in element 1. That Command is
        // asked to print its usage for this tool, so help follows table order, which is why the
        // help row is kept first.
        for (int i = 0; i < commands.length; i++) {
            commandEntry = commands[i];
            System.out.println();
            ((Command) commandEntry[1]).printUsage(this);
        }
    }

    public void printUsageHelp() {
        System.out.println(CMD_HELP);
    }

    public void printUsageBuildDb() {
        System.out.println(CMD_BUILD_DB);
    }

    public void printUsageCertDelete() {
        // In these usage lines, parentheses with "|" mark a required choice, and square brackets
        // mark optional parts. The text is built from the flag constants, so it tracks any change
        // to a flag string.
        System.out.println(CMD_CERT_DELETE
                + "\t (" + OPT_CERTID + " certid | " + OPT_CERT_NAME + " certname) [" + OPT_VERBOSE + "]");
    }

    public void printUsageCertExport() {
        System.out.println(CMD_CERT_EXPORT
                + "\t (" + OPT_CERTID + " certid | " + OPT_CERT_NAME + " certname)"
                + " " + OPT_FILE + " cert_file"
                + " [" + OPT_CHAIN + "] [" + OPT_VERBOSE + "]");
    }

    public void printUsageCertFind() {
        System.out.println(CMD_CERT_FIND
                + "\t [" + OPT_VERBOSE + "] [" + OPT_HOST + " hostname"
                + " [" + OPT_PORT + " port]"
                + " [" + OPT_BASE + " search_base]]");
        System.out.println("\t\t [" + OPT_COMMON_NAME + " common_name] [" + OPT_EMAIL + " email_address]"
                + " [" + OPT_SUBJECT + " subject]");
        System.out.println("\t\t [" + OPT_ISSUER + " issuer]"
                + " [" + OPT_SERIALNO + " serial_number]"
                + " [" + OPT_CERTID + " certid]");
        System.out.println("\t\t [" + OPT_CERT_NAME + " certname]");
    }

    public void printUsageCertImport() {
        // Import usage is split over several lines. The first alternative is a file, and the
        // second is a host with an optional port, a required dname and an optional chain flag.
        System.out.println(CMD_CERT_IMPORT
                + "\t (" + OPT_FILE + " cert_file |");
        System.out.println("\t\t  " + OPT_HOST
                + " hostname [" + OPT_PORT + " port] " + OPT_DN + " dname [" + OPT_CHAIN + "])");
        System.out.println("\t\t [" + OPT_CERT_NAME + " certname] [" + OPT_VERBOSE + "]");
    }

    public void printUsageCertPrint() {
        System.out.println(CMD_CERT_PRINT + "\t [" + OPT_FILE + " cert_file]"
                + " [" + OPT_VERBOSE + "]");
    }

    public void printUsageCertName() {
        System.out.println(CMD_CERT_NAME
                + "\t " + OPT_CERTID + " certid "
                + OPT_CERT_NAME + " certname");
    }

    public void printUsageCertList() {
        System.out.println(CMD_CERTS_LIST + "\t [" + OPT_VERBOSE + "]");
    }
    
    public void printUsageCertListDeletable() {
        System.out.println(CMD_CERTS_LIST_DEL + "\t [" + OPT_VERBOSE + "]");
    }

    public void printUsageCRLDelete() {
        System.out.println(CMD_CRL_DELETE + "\t " + OPT_CRLID + " crlid"
                + " [" + OPT_VERBOSE + "]");
    }

    public void printUsageCRLImport() {
        System.out.println(CMD_CRL_IMPORT + "\t (" + OPT_FILE + " crl_file "
                + "| " + OPT_HOST + " hostname [" + OPT_PORT + " port] " + OPT_DN + " dname"
                + " [" + OPT_CHAIN + "]) [" + OPT_VERBOSE + "]");
    }

    public void printUsageCRLList() {
        System.out.println(CMD_CRL_LIST + "\t" + " [" + OPT_VERBOSE + "]");
    }

    public void printUsageCRLPrint() {
        System.out.println(CMD_CRL_PRINT + "\t [" + OPT_FILE + " crl_file]"
                + " [" + OPT_VERBOSE + "]");
    }


    public void printUsagePersonalCertCreate() {
        // The type and usage choices are lowercased for display. Both are matched ignoring case,
        // so the printed forms are accepted as typed.
        String typeOpts = "SelfIssued|Entrust/CMP|Entrust/SEP";
        String usageOpts = ENCRYPTION + "|" + VERIFICATION + "|" + ANY;
        System.out.println(CMD_PCERT_CREATE + "\t " + OPT_TYPE + " "
                + typeOpts.toLowerCase());
        System.out.println("\t\t (" + OPT_PSEID + " pseid | " + OPT_PSE_NAME + " psename)");
        System.out.println("\t\t [[" + OPT_HOST + " hostname [" + OPT_PORT
                + " port]]");
        System.out.println("\t\t  [" + OPT_REF + " reference_info} ["
                + OPT_AUTH + " authentication_info]");
        System.out.println("\t\t  ["
                + OPT_PASSWD + " revocation_passphrase]]");
        System.out.println("\t\t [" + OPT_DN + " dname ["
                + OPT_KEYLEN + " bitlength] [" + OPT_VALIDITY + " valDays]");
        System.out.println("\t\t  [" + OPT_USAGE + " " 
                + usageOpts.toLowerCase() + "]");
        System.out.println("\t\t  [" + OPT_SIGALG + " " 
                + "md5WithRSAEncryption|sha1WithRSAEncryption|dsaWithSHA1" + "]]");
        System.out.println("\t\t [" + OPT_CERT_NAME + " certname]"
                + " [" + OPT_VERBOSE + "]");
    }

    public void printUsagePersonalCertDelete() {
        System.out.println(CMD_PCERT_DELETE + "\t (" + OPT_PSEID + " pseid"
                + " | " + OPT_PSE_NAME + " psename)"
                + " (" + OPT_CERTID + " certid | " + OPT_CERT_NAME + " name)");
    }

    public void printUsagePersonalCertExport() {
        System.out.println(CMD_PCERT_EXPORT
                + "\t (" + OPT_PSEID + " pseid | " + OPT_PSE_NAME + " psename)"
                + " (" + OPT_CERTID + " certid | " + OPT_CERT_NAME + " certname)");
        System.out.println("\t\t " + OPT_FILE + " p12_file " + OPT_PASSWD
                + " p12_password [" + OPT_VERBOSE + "]");
    }

    public void printUsagePersonalCertImport() {
        System.out.println(CMD_PCERT_IMPORT
                + "\t (" + OPT_PSEID + " pseid | " + OPT_PSE_NAME + " psename)"
                + " " + OPT_FILE + " p12_file "
                + OPT_PASSWD + " p12_password");
        System.out.println("\t\t [" + OPT_CERT_NAME + " certname] [" + OPT_VERBOSE + "]");
    }

    public void printUsagePersonalCertList() {
        System.out.println(CMD_PCERT_LIST
                + "\t [" + OPT_PSEID + " pseid | " + OPT_PSE_NAME + " psename] [" + OPT_VERBOSE + "]");
    }

    public void printUsagePersonalCertUpdate() {
        System.out.println(CMD_PCERT_UPD
                + "\t " + OPT_TYPE + " vendor/protocol"
                + " (" + OPT_PSEID + " pseid | " + OPT_PSE_NAME + " psename)");
        System.out.println("\t\t [[" + OPT_HOST + " hostname]"
                + " [" + OPT_PORT + " port]]");
        System.out.println("\t\t [" + OPT_REF + " reference_info} ["
                + OPT_AUTH + " authentication_info]");
        System.out.println("\t\t ["
                + OPT_PASSWD + " revocation_passphrase] [" + OPT_VERBOSE + "]");
    }

    public void printUsagePolicySetPrefEncryptCert() {
        System.out.println(CMD_POLICY_PREF_ENC
                + "\t (" + OPT_PSEID + " pseid | " + OPT_PSE_NAME + " psename)"
                + " (" + OPT_CERTID + " certid | " + OPT_CERT_NAME + " certname)");
    }

    public void printUsagePolicySetPrefSignCert() {
        System.out.println(CMD_POLICY_PREF_SIGN
                + "\t (" + OPT_PSEID + " pseid | " + OPT_PSE_NAME + " psename)"
                + " (" + OPT_CERTID + " certid | " + OPT_CERT_NAME + " certname)");
    }

    public void printUsagePolicySetRevocationChecking() {
        System.out
                .println(CMD_POLICY_REV_CHK
                        + "\t\t (" + OPT_PSEID + " pseid | " + OPT_PSE_NAME + " psename)"
                        + " " + OPT_TYPE + " always|never|possible");
    }

    public void printUsagePSECreate() {
        System.out.println(CMD_PSE_CREATE
                + "\t " + OPT_PSE_NAME
                + " psename");
    }

    public void printUsagePSEDelete() {
        System.out.println(CMD_PSE_DELETE + "\t (" + OPT_PSEID + " pseid" + " | " + OPT_PSE_NAME + " psename)");
    }

    public void printUsagePSEGet() {
        System.out.println(CMD_PSE_GET + "\t\t " + OPT_PSE_NAME
                + " psename [" + OPT_VERBOSE + "]");
    }

    public void printUsagePSEList() {
        System.out.println(CMD_PSE_LIST + "\t [" + OPT_PSEID + " pseid" + " | " + OPT_PSE_NAME + " psename]" + " [" + OPT_VERBOSE + "]");
    }

    public void printUsageTrustAdd() {
        System.out.println(CMD_TRUST_ADD + "\t [" + OPT_PSEID + " pseid" + " | " + OPT_PSE_NAME + " psename]"
                + " [" + OPT_CERTID + " certid | " + OPT_CERT_NAME + " certname]");
    }

    public void printUsageTrustDelete() {
        System.out.println(CMD_TRUST_DELETE + "\t [" + OPT_PSEID + " pseid" + " | " + OPT_PSE_NAME + " psename]"
                + " [" + OPT_CERTID + " certid | " + OPT_CERT_NAME + " certname]");
    }

    public void printUsageTrustList() {
        System.out.println(CMD_TRUST_LIST + "\t [" + OPT_PSEID + " pseid" + " | " + OPT_PSE_NAME + " psename]"
                + " [" + OPT_VERBOSE + "]");
    }

    // util stuff

    protected BigInteger getBigInteger(String value) {
        // Decimal is tried first and hex only after a NumberFormatException. Example: "255" reads
        // as 255 and "ff" reads as 255, but "10" reads as ten, not sixteen. Text that is neither,
        // such as "zz", makes the second constructor throw NumberFormatException to the caller.
        BigInteger convertedSerialNumber;

        try {
            convertedSerialNumber = new BigInteger(value);
        } catch (NumberFormatException e) {
            convertedSerialNumber = new BigInteger(value, 16);
        }

        return convertedSerialNumber;
    }

    public void printPSE(PSE pse) throws Exception {
        // Verbose output prints the info block, then a heavy separator, then every keystore entry
        // followed by a line. Non-verbose output is the PSE id alone.
        if (verbose) {
            System.out.println(LINE);

            printPSEInfo(pse);

            // Entries come from the aliases of the PSE's keystore, not from its database records,
            // so the listing shows what the keystore holds.
            Enumeration enumeration = pse.getKeystore().aliases();

            System.out.println();
            System.out.println(LINE);
            System.out.println(LINE);
            System.out.println();

            while (enumeration.hasMoreElements()) {
                printPSEEntry(pse, (String) enumeration.nextElement());
                System.out.println(LINE);
            }
        } else {
            System.out.println(pse.getId());
        }
    }

    public void printPSEInfo(PSE pse) throws Exception{
        // printPSEInfo tests verbose again because it can also be called directly. When verbose is
        // off it prints only the id.
        if (verbose) {
            System.out.println("PSE:");
            System.out.println();
            System.out.println("PSE ID: " + pse.getId());
            System.out.println("Friendly Name: " + pse.getFriendlyName());
            System.out.println();
            System.out.println("Policy:");
            System.out.println("Preferred Encryption Certificate ID: " + pse.getPolicy().getPreferredEncryptionCertificateId());
            System.out.println("Preferred Signing Certificate ID: " + pse.getPolicy().getPreferredSigningCertificateId());
            System.out.println("Revocation Checking Policy: " + pse.getPolicy().getRevocationCheckingPolicy());
    
            // Any alias that is not a certificate entry is counted as personal, so key entries and
            // other entry kinds all land in numPersonal. Example: two trusted-certificate aliases
            // and one key alias give 2 trusted, 1 personal, total 3.
            int numTrusted = 0;
            int numPersonal = 0;
            KeyStore keystore = pse.getKeystore();
            Enumeration enumeration = keystore.aliases();
            while (enumeration.hasMoreElements()) {
                String alias = (String) enumeration.nextElement();
                if (keystore.isCertificateEntry(alias)) {
                    numTrusted++;
                } else {
                    numPersonal++;
                }
            }
            int total = numTrusted + numPersonal;
    
            // The database counts come from the PSE's trusted and personal collections. They are
            // printed beside the keystore counts so that any difference between the two sources is
            // visible.
            int numDbTrusted = pse.getTrustedCertificates().size();
            int numDbPersonal = pse.getPersonalCertificates().size();
            int numDbTotal = numDbTrusted + numDbPersonal;
    
            System.out.println();
            System.out.println("Statistics:");
            System.out.println("Number of trusted certificates in database: " + numDbTrusted);
            System.out.println("Number of trusted certificates in keystore: " + numTrusted);
            System.out.println("Number of personal certificates in database: " + numDbPersonal);
            System.out.println("Number of personal certificates in keystore: " + numPersonal);
            System.out.println("Total Number of certificates in database: " + numDbTotal);
            System.out.print("Total Number of certificates in keystore: " + total);
        } else {
            System.out.println(pse.getId());
        }
    }
    
    protected void printPSEEntry(PSE pse, String alias) throws Exception {
        KeyStore keystore = pse.getKeystore();
        
        // A trusted entry holds one certificate, while a personal entry is printed as its whole
        // chain. Both are converted to Crossworks X509Certificate objects before printing.
        if (keystore.isCertificateEntry(alias)) {
            X509Certificate cert = X509Certificate.from(keystore.getCertificate(alias));

            System.out.println("Entry type: Trusted Certificate");
            System.out.println("Alias: '" + alias + "'");
            System.out.println();
            printCert(cert);
            System.out.println();
        } else {
            // The whole keystore chain is converted in one call by Util. It is printed without a
            // total, since the chain length line just above already gives the count.
            X509Certificate[] chain = Util.convertToCrossworksX509Certificates(keystore.getCertificateChain(alias));

            System.out.println("Entry type: Personal Certificate");
            System.out.println("Alias: '" + alias + "'");
            System.out.println();
            System.out.println("Chain length: " + chain.length);
            printCerts(Arrays.asList(chain), false);
        }
    }
    
    protected void printTrusted(PSE pse) throws Exception {
        // The separator lines here print regardless of -v, unlike those in printCerts. The
        // certificates are printed without a total line.
        System.out.println("********************************************************************************");
        System.out.println("Trusted certificates in PSE " + pse.getId() + " (" + pse.getFriendlyName() + "):");
        printCerts(pse.getTrustedCertificates(), false);
        System.out.println("********************************************************************************");
    }

    protected void printPersonal(PSE pse) throws Exception {
        System.out.println("********************************************************************************");
        System.out.println("Personal certificates in PSE " + pse.getId() + " (" + pse.getFriendlyName() + "):");
        printCerts(pse.getPersonalCertificates(), false);
        System.out.println("********************************************************************************");
    }

    public void printCerts(Collection certs, boolean printTotal) throws Exception {
        PrintStream out = System.out;

        // The count header needs both -v and printTotal. Callers printing a chain or a PSE's
        // certificates pass false.
        if (verbose && printTotal) {
            out.println("Number of Certificates: " + certs.size());
        }

        if (verbose) {
            out.println(LINE);
        }
        
        // cnt numbers entries from zero in the verbose header, so the first entry prints as "[0]
        // Certificate:". Each entry, verbose or not, ends with its own newline.
        int cnt = 0;
        Iterator iterator = certs.iterator();
        while (iterator.hasNext()) {
            if (verbose) {
                out.println("[" + cnt + "]" + " Certificate: ");
            }
            printCert(iterator.next());
            out.println();
            if (verbose) {
                out.println(LINE);
            }
            cnt++;
        }
    }

    public void printCert(Object cert) throws Exception {
        PrintStream out = System.out;

        // The instanceof tests decide the output format. A Crossworks X509Certificate is checked
        // first and chooses its own detail through toString(verbose).
        if (cert instanceof X509Certificate) {
            out.print(((X509Certificate) cert).toString(verbose));
        } else if (cert instanceof ManagedX509Certificate) {
            ManagedX509Certificate managedCert = (ManagedX509Certificate) cert;
            
            // Without -v only the id is printed, which gives a compact one-id-per-line listing.
            if (!verbose) {
                out.print(managedCert.getId());
            } else {
                // This ensures the cert has been parsed
                managedCert.getCertificate();
                out.print(managedCert);
            }
        } else if (cert instanceof PersonalX509Certificate) {
            PersonalX509Certificate personalCert = (PersonalX509Certificate) cert;

            // Non-verbose output is the certificate id. Verbose output prints the personal
            // certificate on its own line, then its managed certificate.
            if (!verbose) {
                out.print(personalCert.getCertificateId());
            } else {
                out.println(personalCert);
                out.print(personalCert.getManagedCertificate());
            }
        } else {
            // Any other object, such as a certificate type not matched above, is printed through
            // print(Object), that is, its toString.
            out.print(cert);
        }
    }

    public void printCRLs(Collection crls, boolean printTotal) throws Exception {
        PrintStream out = System.out;

        // This mirrors printCerts: the total appears only with both -v and printTotal, entries are
        // numbered from zero, and separators appear only with -v.
        if (verbose && printTotal) {
            out.println("Number of CRLs: " + crls.size());
        }

        if (verbose) {
            out.println(LINE);
        }

        int cnt = 0;
        Iterator iterator = crls.iterator();
        while (iterator.hasNext()) {
            if (verbose) {
                out.println("[" + cnt + "]" + " CRL: ");
            }
            printCRL(iterator.next());
            out.println();
            if (verbose) {
                out.println(LINE);
            }
            cnt++;
        }
    }

    protected void printCRL(Object crl) throws CRLManagementException {
        PrintStream out = System.out;

        // For a managed CRL, non-verbose output is its id. Anything that is not a ManagedX509CRL
        // is printed through its toString.
        if (crl instanceof ManagedX509CRL) {
            ManagedX509CRL managedCRL = (ManagedX509CRL) crl;

            if (!verbose) {
                out.print(managedCRL.getId());
            } else {
                // The result of getCRL is discarded. It is called before the managed CRL is
                // printed, in the same way the certificate path calls getCertificate before
                // printing.
                managedCRL.getCRL();
                out.print(managedCRL);
            }
        } else {
            out.print(crl);
        }
    }

    /**
     * Retrieves certificates from the supplied file. If the file suffix is *.p7b or *.p7c
     * then the file is assumed to be a PKCS#7 <code>CertificatesOnly</code> signature. Otherwise
     * the file is assumed to be a single X.509 certificate.
     */
    public Collection<X509Certificate> getCertsFromFile(String filename) throws Exception {
        // The null check is repeated here because this public method can be called with any
        // filename, not only from doCertPrint.
        if (filename == null) {
            throw new Exception("error: missing certificate filename");
        }
        FileInputStream in = new FileInputStream(filename);
        try {
            try {
                List<X509Certificate> certs = new ArrayList<X509Certificate>(1);
                
                // The suffix test is case-sensitive, so "chain.P7B" is parsed as a single X.509
                // certificate, not as PKCS#7.
                boolean p7c = filename.endsWith(".p7c") || filename.endsWith(".p7b");
                
                if (p7c) {
                    CertificatesOnly p7 = new CertificatesOnly(in);
                    // Arrays.asList returns a fixed-size list backed by the certificate array, and
                    // it replaces the one-element ArrayList made above.
                    certs = Arrays.asList(p7.getCertificates());
                } else {
                    certs.add(new X509Certificate(in));
                }
                return certs;
            } catch (Exception e) {
                throw new Exception("Certificate file could not be parsed: " + e.getMessage());
            }
        } finally {
            // The stream is closed in the outer finally, which runs both after a normal return and
            // after the rethrow above.
            in.close();
        }
    }
    
    /**
     * Returns the certificate usage that is best matched by the paramter.
     * 
     * @param usage encryption, verification, or any (case insensitive).
     */
    protected CertificateUsage getCertificateUsage(String usage) {
        // Example: "VERIFICATION" matches VERIFICATION ignoring case, and "sign" matches none and
        // throws. A null argument also throws, because equalsIgnoreCase(null) returns false.
        if (ENCRYPTION.equalsIgnoreCase(usage)) {
            return CertificateUsage.ENCRYPTION;
        } else if (VERIFICATION.equalsIgnoreCase(usage)) {
            return CertificateUsage.VERIFICATION;
        } else if (ANY.equalsIgnoreCase(usage)) {
            return CertificateUsage.ANY;
        }
        // Reaching this line means the word matched none of the three constants. The message
        // repeats the word as given.
        throw new IllegalArgumentException("Invalid usage: " + usage);
    }

    /**
     * Returns a an LDAP certificate store for the associated command line tool parameters.
     */
    protected CertificateStore getLDAPCertificateStore() {
        // Host and port come from -host and -port, with port defaulting to 389. setBase is called
        // only when -base was given.
        LDAPCertificateStoreParameters params = new LDAPCertificateStoreParameters(this.host, this.port);
        if (this.base != null)
            params.setBase(this.base);
        // The store kind is selected by passing the name "LDAP" to CertificateStore.getInstance,
        // together with the parameters built above.
        return CertificateStore.getInstance("LDAP", params);
    }

    protected CertificateStore getCrossworksCertificateStore() {
        // The local store belongs to the Crossworks singleton that setUp initialized.
        return Crossworks.getInstance().getCertificateStore();
    }

    /**
     * Prints out search parameters when file based BER files are not being accessed.
     * For example, this method is invoked by the import and find contexts.
     */
    private void printRemoteActionsParams(String action) {
        // Prints only with -v. Output has the form "Searching <<host>>", followed by " relative to
        // <<base>>" when -base is set.
        if (verbose) {
            System.out.print(action + " " + "<<" + this.host + ">>");
            if (base != null) {
                System.out.print(" relative to " + "<<" + this.base + ">>");
            }
            System.out.println();
        }
    }
    
    /**
     * Returns a <code>Collection</code> of <code>PSE</code> instances upon success and a <code>CertificateManagementException</code> when an error occurs.
     * 
     * @param friendlyName the PSE friendly name to be used during retrieval.
     * 
     * @return The <code>Collection</code> of <code>PSE</code> instances matching the supplied friendly name or empty, if no PSEs are found.
     * @throws CertificateManagementException if an error occurs during retrieval.
     */
    protected Collection getPSEs(String friendlyName) throws CertificateManagementException {
        // Only the friendly name is set on the selector, so every PSE carrying that name is
        // returned.
        PSESelector selector = new PSESelector();
        selector.setFriendlyName(friendlyName);

        return PSE.getInstances(selector);
    }
    
    /**
     * Returns a <code>PSE</code> instance upon success and a <code>CertificateManagementException</code> when an error occurs.
     * <p>
     * This method verifies that only one PSE has been found with the supplied friendly name and then returns the PSE.
     * </p>
     * 
     * @param friendlyName the PSE friendly name to be used during retrieval.
     * @return The <code>PSE</code> instance associated with the friendly name.
     * @throws CertificateManagementException when no single PSE can be located with the supplied friendly name.
     */
    protected PSE getPSE(String friendlyName) throws CertificateManagementException {
        Collection pses = getPSEs(friendlyName);
        
        // Exactly one match is required. Example: two PSEs named "work" throw with "found 2 PSEs",
        // and an unknown name throws with "found 0 PSEs".
        if (pses.size() != 1) {
            throw new CertificateManagementException("No single PSE found with friendly name \"" + friendlyName + "\": found " + pses.size() + " PSEs");
        }
        return (PSE) pses.iterator().next();
    }
    
    /**
     * Assures that a <code>PSEId</code> is not null.
     * <p>
     * First, the <code>pseid</code> instance variable is tested for null. If it is set, the method returns.
     * Otherwise, the <code>pseName</code> instance variable is tested to be non-null and <code>getPSE</code> is invoked.
     * If the <code>pseName</code> instance variable is null, then an <code>IllegalArgumentException</code> is thrown.
     * </p>
     * 
     * @throws Exception if an error occurs during retrieval.
     */
    protected void loadRequiredPseId() throws Exception {
        // When both -pseid and -psename are given, the id wins and the name is never consulted or
        // checked against it.
        if (pseid != null)
            return;
        if (pseName == null)
            throw new IllegalArgumentException("required PSE not specified by pseid or psename");
        // The resolved id is written back to pseid, so a later call in the same command returns at
        // the first test without querying by name again.
        this.pseid = getPSE(pseName).getId();
    }
    
    /**
     * Optionally assures that a <code>PSEId</code> is not null.
     * <p>
     * First, the <code>pseid</code> instance variable is tested for null. If it is set, the method returns.
     * Otherwise, the <code>pseName</code> instance variable is tested to be non-null and <code>getPSE</code> is invoked.
     * </p>
     * <p>
     * If the <code>pseName</code> instance variable is null, then the method completes normally.
     * </p>
     * 
     * @throws Exception if an error occurs during retrieval.
     */
    protected void loadOptionalPseId() throws Exception {
        // This follows loadRequiredPseId, except that with neither option pseid stays null and the
        // caller picks its fallback, such as listing every PSE.
        if (pseid != null) {
            return;
        } else if (pseName != null) {
            this.pseid = getPSE(pseName).getId();
            return;
        }
    }
    
    /**
     * Returns a <code>Collection</code> of <code>ManagedX509Certificate</code> instances upon success.
     * This methods creates a new <code>ManagedX509CertSelector</code> and invokes <code>setFriendlyName</code> with the supplied parameter in order to grab certs from the Crossworks certificate repository.
     * 
     * @param friendlyName the Certificate friendly name to be used during retrieval.
     * 
     * @return The <code>Collection</code> of <code>ManagedX509Certificate</code> instances matching the supplied friendly name or empty, if no managed certificates are found.
     * @throws Exception if an error occurs during retrieval.
     */
    protected Collection getManagedCerts(String friendlyName) throws Exception {
        // The friendly-name search covers the whole local store, not a single PSE.
        CertificateStore certStore = getCrossworksCertificateStore();
        ManagedX509CertSelector selector = new ManagedX509CertSelector();
        selector.setFriendlyName(friendlyName);
        return certStore.getCertificates(selector);
    }
    
    /**
     * Returns a <code>ManagedX509Certificate</code> instance upon success and a <code>CertificateManagementException</code> when an error occurs.
     * <p>
     * This method verifies that only one certificate has been found with the supplied friendly name and then returns the managed certificate.
     * </p>
     * 
     * @param friendlyName the Certificate friendly name to be used during retrieval.
     * 
     * @return The <code>ManagedX509Certificate</code> instance matching the supplied friendly name.
     * 
     * @throws CertificateManagementException when no single ManagedX509Certificate can be located with the supplied friendly name.
     * @throws Exception if an error occurs during retrieval.
     */
    protected ManagedX509Certificate getManagedCert(String friendlyName) throws Exception {
        Collection certs = getManagedCerts(friendlyName);
        
        // Exactly one certificate must carry the name. Example: no match throws with "found 0
        // certificates", and three matches throw with "found 3 certificates".
        if (certs.size() != 1) {
            throw new CertificateManagementException("No single certificate found with friendly name \"" + friendlyName + "\": found " + certs.size() + " certificates");
        }
        return (ManagedX509Certificate) certs.iterator().next();
    }
    
    /**
     * Assures that a <code>CertificateId</code> is not null.
     * <p>
     * First, the <code>certid</code> instance variable is tested for null. If it is set, the method returns.
     * Otherwise, the <code>certName</code> instance variable is tested to be non-null and <code>getManagedCert</code> is invoked.
     * If the <code>certName</code> instance variable is null, then an <code>IllegalArgumentException</code> is thrown.
     * </p>
     * 
     * @throws Exception if an error occurs during retrieval.
     */
    protected void loadRequiredCertId() throws Exception {
        // When both options are given, -certid wins and -certname is never consulted for the
        // lookup.
        if (certid != null)
            return;
        if (certName == null)
            throw new IllegalArgumentException("required certificate not specified by certid or certname");
        // The resolved id is stored in certid, so handlers that call this once and then use certid
        // all see the same certificate.
        this.certid = getManagedCert(certName).getId();
    }
    
    /**
     * Optionally assures that a <code>CertificateId</code> is not null.
     * <p>
     * First, the <code>certid</code> instance variable is tested for null. If it is set, the method returns.
     * Otherwise, the <code>certName</code> instance variable is tested to be non-null and <code>getManagedCert</code> is invoked.
     * </p>
     * <p>
     * If the <code>certName</code> instance variable is null, then the method completes normally.
     * </p>
     * 
     * @throws Exception if an error occurs during retrieval.
     */
    protected void loadOptionalCertId() throws Exception {
        // This follows loadRequiredCertId, but when neither option is present certid stays null
        // for the caller to handle.
        if (certid != null) {
            return;
        } else if (certName != null) {
            this.certid = getManagedCert(certName).getId();
            return;
        }
    }
    
    /**
     * Sets the friendly name of a Collection of PersonalX509Certificate or ManagedX509Certificate instances.
     * The correct type is determined by the entry type at runtime.
     * 
     * @param certs the Collection of certs to rename. 
     * @throws Exception when an error occurs.
     */
    protected void setCertFriendlyName(Collection certs) throws Exception {
        // Renaming happens only when -certname was given; otherwise the certificates are left as
        // returned.
        if (certName == null) {
            return;
        }
        
        int index = 0;
        // The multiple flag is fixed before the loop from the collection size, so numbering
        // applies to every element or to none.
        boolean multiple = certs.size() > 1;
        
        for (Iterator iter = certs.iterator(); iter.hasNext(); ) {
            Object cert = iter.next();
            // Example: with -certname work and three certificates, the names are "work(0)",
            // "work(1)" and "work(2)". With one certificate the name stays "work". The index
            // advances only in the numbered case.
            String fname = multiple ? certName + "(" + index++ + ")" : certName;
            ManagedX509Certificate mcert = null;
            // A personal certificate is renamed through its managed certificate, so both accepted
            // kinds end up renaming a ManagedX509Certificate. Any other type is reported on
            // standard error and skipped. Because fname was already computed, a skipped element
            // still uses up its number.
            if (cert instanceof PersonalX509Certificate) {
                mcert = ((PersonalX509Certificate) cert).getManagedCertificate();
            } else if (cert instanceof ManagedX509Certificate) {
                mcert = (ManagedX509Certificate) cert;
            } else {
                System.err.println("Don't know how to set friendly name for " + cert.getClass());
            }
            
            if (mcert != null) {
                // Each rename has its own transaction, so if a later rename throws, the renames
                // already committed remain in place.
                getEntityManager().getTransaction().begin();
                mcert.setFriendlyName(fname);
                getEntityManager().getTransaction().commit();
            }
        }
    }
    
    /**
     * Returns the <code>EntityManager</code> for the Crossworks persistence unit.
     * This method is just a convenient wrapper to <code>Crossworks.getEntityManager</code>
     * 
     * @return The <code>EntityManager</code> for the Crossworks persistence unit.
     */
    protected EntityManager getEntityManager() {
        // Every begin and commit in this class obtains its EntityManager through this method,
        // which returns Crossworks' own.
        return Crossworks.getEntityManager();
    }
}
