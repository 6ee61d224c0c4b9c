/*
 * Command-line manager for keys and certificates in a CycloneKeyStore. It creates self-issued or
 * CA-registered key pairs, builds and answers PKCS#10 requests, imports and exports PKCS#12 and
 * PKCS#7 files, and lists or reorders entries. getCommands maps each command string to the names
 * of a do-method and a usage printer, and parseOption copies option values into instance fields.
 * Each do-method reads those fields, opens the keystore from file, alias and store password, and
 * runs one operation. Some methods overwrite the shared fields: createCert sets type and
 * keystoreAlias, and doIssueCert forces type.
 */
package com.elronor.crossworks.tools;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CMPCertificateParameters;
import com.elronor.crossworks.certmgmt.CMPCertificateUpdateParameters;
import com.elronor.crossworks.certmgmt.CertificateUsage;
import com.elronor.crossworks.certmgmt.PersonalCertificateParameters;
import com.elronor.crossworks.certmgmt.SelfIssuedCertificateParameters;
import com.elronor.crossworks.certmgmt.ValidityPeriod;
import com.elronor.crossworks.certmgmt.X509CertificatePathValidator;
import com.elronor.crossworks.cms.IssuerAndSerialNumber;
import com.elronor.crossworks.message.CertificatesOnly;
import com.elronor.crossworks.pkcs.pkcs10.CertificateRequest;
import com.elronor.crossworks.pkcs.pkcs12.PKCS12;
import com.elronor.crossworks.pki.CertificateAuthority;
import com.elronor.crossworks.pki.CertificateAuthorityException;
import com.elronor.crossworks.pki.CertificateAuthorityFactory;
import com.elronor.crossworks.pki.HostPort;
import com.elronor.crossworks.pse.CycloneKeyStore;
import com.elronor.crossworks.util.Util;
import com.elronor.crossworks.x509.GeneralName;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.X509CertificateBuilder;
import com.elronor.crossworks.x509.X509CertificatePath;
import com.elronor.crossworks.x509.extensions.BasicConstraints;
import com.elronor.crossworks.x509.extensions.SubjectAltName;
import com.elronor.crossworks.x509.extensions.SubjectKeyIdentifier;
import com.elronor.crossworks.x509.extensions.X509Extensions;
import com.elronor.util.codec.Base64;
import com.elronor.util.io.IoUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * CertTool - command-line tool for managing keys and certificates in a
 * CycloneKeyStore: certificate requests, self-issued and CA-issued
 * certificates, PKCS#12 import/export and trusted certificates.
 * 
 * Supported CA types: Entrust/SEP Keon/CMP Entrust/CMP SelfIssued
 */

public class CertTool extends CommandLineTool {
  /**
   * Separator printed between certificate entries by the list, import and print methods.
   */
  static final String LINE = "********************************************************************************";

  // The commands for the tool:
  // Doesn't follow convention for commands - '-' in front of command name
  static final String CMD_CERT_REQ_CREATE = "-certreq";
  static final String CMD_CERT_REQ_IMPORT = "-importreqcert";
  static final String CMD_CERT_EXPORT = "-export";

  /**
   * These command strings are the keys of the table returned by getCommands, each paired with an
   * action method and a usage printer.
   */
  static final String CMD_CERT_SELFISSUE = "-selfcert";
  static final String CMD_CERT_ISSUE_FROM_REQ = "-issuecert2";
  static final String CMD_CERT_ISSUE = "-issuecert";

  static final String CMD_PCERT_CREATE = "-createpersonal";
  static final String CMD_PCERT_EXPORT = "-exportpersonal";
  static final String CMD_PCERT_IMPORT = "-importpersonal";
  static final String CMD_PCERT_UPDATE = "-updatepersonal";

  static final String CMD_HELP = "-help";

  static final String CMD_LIST = "-list";
  static final String CMD_ORDER_CHAIN = "-orderchain";

  static final String CMD_PRINT_P12 = "-printp12";
  static final String CMD_PRINT_ISN = "-printisn";

  static final String CMD_TRUST_IMPORT = "-importcert";
  static final String CMD_TRUST_LIST = "-listcerts";

  // The options for the tool
  static final String OPT_AUTH = "-auth";
  /**
   * -ca may be followed by an optional numeric path length, read by parseOption only when the next
   * argument does not start with a dash.
   */
  static final String OPT_BASIC_CONSTRAINT = "-ca";
  static final String OPT_CERTID = "-certid";
  static final String OPT_CERT_NAME = "-certname";
  static final String OPT_CHAIN = "-chain";
  static final String OPT_COMMON_NAME = "-cn";
  static final String OPT_DN = "-dname";
  static final String OPT_DNS_NAME = "-dns";
  static final String OPT_EMAIL = "-email";
  static final String OPT_FILE = "-file";
  static final String OPT_HOST = "-host";
  static final String OPT_ISSUER = "-issuer";
  static final String OPT_KEYLEN = "-keylength";
  static final String OPT_KEYSTORE = "-keystore";
  /**
   * parseOption compares -keystore, -storepass, -alias, -keypass, -novalid, -p12pass and
   * -autoalias case-sensitively, and every other option ignoring case.
   */
  static final String OPT_KEYSTORE_PASSWD = "-storepass";
  static final String OPT_KEYSTORE_ALIAS = "-alias";
  static final String OPT_KEYSTORE_KEY_PASSWD = "-keypass";
  static final String OPT_PASSWD = "-passwd";
  static final String OPT_PORT = "-port";
  static final String OPT_REF = "-ref";
  static final String OPT_SIGALG = "-sigalg";
  static final String OPT_SUBKEYID = "-subkeyid";
  static final String OPT_TYPE = "-type";
  static final String OPT_VALIDITY = "-validity";
  static final String OPT_USAGE = "-usage";
  static final String OPT_VERBOSE = "-v";
  static final String OPT_NO_VALIDATION = "-novalid";
  static final String OPT_AUTO_ALIAS = "-autoalias";
  static final String OPT_P12_PASSWD = "-p12pass";

  /**
   * Accepted values of -autoalias, compared ignoring case in getAlias to pick how an alias is
   * derived for an imported certificate.
   */
  static final String ISSUER_SERIALNO_BASE64 = "isnb64";
  static final String ISSUER_SERIALNO_HASH = "isnhash";
  static final String CERT_FINGERPRINT = "fingerprint";
  static final String CERT_SUBJECT = "subject";
  static final String CERT_SUBJECTKEYID = "subkeyid";

  // Instance variables for options
  String keystoreFilename;
  String keystoreAlias;
  String keystorePasswd;
  String keyPasswd;
  boolean verbose;
  String filename;
  /**
   * Null until -p12pass is given: the PKCS#12 import and export replace null with an empty
   * password, while doPrintP12 rejects it.
   */
  String p12Passwd;
  String host;
  /**
   * Paired with host in a HostPort for the CMP and SEP CA types; 709 unless -port is given.
   */
  int port;
  /**
   * CA type name from -type; createCert and doIssueCert overwrite it, and
   * getPersonalCertificateParameters reads it to choose the parameter class.
   */
  String type;
  String reference;
  String authorization;
  String dName;
  String sigAlg;
  /**
   * Count passed together with the fixed unit value 5 to ValidityPeriod for self-issued
   * certificates; default 90.
   */
  int validity;
  /**
   * Null means no key usage extension on a self-issued certificate; in doUpdateCert an encryption
   * usage switches the certificate being updated.
   */
  CertificateUsage certUsage;
  int keyLength;
  String email;
  boolean subjectKeyId;
  String dnsName;
  boolean ca;
  /**
   * Path length put into BasicConstraints; stays -1 when -ca is given without a number.
   */
  int caPathLen;
  boolean exportChain;
  /**
   * Set to false by -novalid, which makes doImportP12 pass no path validator to importKey.
   */
  boolean validate;
  /**
   * Consulted by getAlias only when no -alias was given.
   */
  String autoAlias;

  /**
   * Initializes the Crossworks singleton before any keystore is opened and sets defaults; options
   * parsed later overwrite these fields, so the defaults apply only to options that are not given.
   */
  public CertTool() {
    // Init Cross Works
    Crossworks.getInstance().initialize();
    Crossworks.getInstance().setPSEObserverDescriptors(new ArrayList());

    // Direct instance variable initialization
    verbose = false;
    validate = true;
    exportChain = false;
    // Defaults: CA port 709, SHA-256 with RSA signing, key length 2048, validity 90, no CA
    // constraint and caPathLen -1.
    port = 709;
    sigAlg = "sha256WithRSAEncryption";
    keyLength = 2048;
    validity = 90;
    subjectKeyId = false;
    ca = false;
    caPathLen = -1;
  }

  /**
   * Runs the CertTool.
   * 
   * @param args java.lang.String[]
   */
  public static void main(String[] args) {
    // Any failure, including bad options, is printed with its stack trace to standard error, and
    // main then returns normally instead of rethrowing.
    try {
      CertTool tool = new CertTool();
      tool.run(args);
    } catch (Throwable t) {
      System.err.println("Caught exception: " + t);
      System.err.println();
      t.printStackTrace();
    }
  }

  /**
   * Overridden to get CertTool-specific commands.
   * 
   * @return java.lang.Object[][]
   */
  protected Object[][] getCommands() {
    // Each row pairs a command string with a Command holding two method names of this class, the
    // do-method and the usage printer; -issuecert and -issuecert2 share printUsageCertIssue, and
    // -printp12 and -listcerts use printUsageHelp.
    return new Object[][] { { CMD_HELP, new Command("doHelp", "printUsageHelp") },

        { CMD_CERT_REQ_CREATE, new Command("doCreateCertRequest", "printUsageCertReqCreate") },
        { CMD_CERT_REQ_IMPORT, new Command("doImportRequestedCert", "printUsageCertReqImport") },
        { CMD_CERT_EXPORT, new Command("doExportCerts", "printUsageCertExport") },

        { CMD_CERT_SELFISSUE, new Command("doSelfCert", "printUsageSelfCert") },
        { CMD_CERT_ISSUE_FROM_REQ, new Command("doIssueCertFromReq", "printUsageCertIssue") },
        { CMD_CERT_ISSUE, new Command("doIssueCert", "printUsageCertIssue") },

        { CMD_PCERT_CREATE, new Command("doCreateCert", "printUsagePCertCreate") },
        { CMD_PCERT_EXPORT, new Command("doExportP12", "printUsagePCertExport") },
        { CMD_PCERT_IMPORT, new Command("doImportP12", "printUsagePCertImport") },
        { CMD_PCERT_UPDATE, new Command("doUpdateCert", "printUsagePCertUpdate") },

        { CMD_LIST, new Command("doListKeystore", "printUsageList") },

        { CMD_ORDER_CHAIN, new Command("doOrderCertChain", "printUsageOrderChain") },

        { CMD_PRINT_P12, new Command("doPrintP12", "printUsageHelp") },

        { CMD_PRINT_ISN, new Command("doPrintIsn", "printUsagePrintISN") },

        { CMD_TRUST_IMPORT, new Command("doImportCerts", "printUsageTrustImport") },

        { CMD_TRUST_LIST, new Command("doListTrustedCerts", "printUsageHelp") } };
  }

  /**
   * Parses a single option, storing its value in the matching instance
   * variable.
   * 
   * @param arg java.lang.String
   * @param args java.lang.String[]
   * @param i int
   * @exception java.lang.Exception if an option value is missing.
   */
  protected void parseOption(String arg, String[] args, int i) throws Exception {
    // Setup variables
    if (arg.equalsIgnoreCase(OPT_AUTH)) {
      // Authorization code
      if (i == args.length - 1)
        throw new Exception("error: missing authorization");
      // Each option that takes a value throws if it is the last argument, before args[++i] is
      // read; the increment changes only the parameter i and is not returned.
      authorization = args[++i];
    }
    // The checks are separate ifs rather than else-ifs, so a later match would also run, but the
    // option strings all differ.
    if (arg.equalsIgnoreCase(OPT_BASIC_CONSTRAINT)) {
      // Optional path length follows the option
      if ((i != args.length - 1) && (!args[(i + 1)].startsWith("-"))) {
        // Example: '-ca 0 -v' sets caPathLen to 0, while '-ca -v' leaves -1; a value such as 'x'
        // makes Integer.parseInt throw NumberFormatException out of the parse.
        caPathLen = Integer.parseInt(args[++i]);
      } else
        caPathLen = -1;
      ca = true;
    }
    if (arg.equalsIgnoreCase(OPT_CHAIN)) {
      // Export CA cert chain
      exportChain = true;
    }
    if (arg.equalsIgnoreCase(OPT_DN)) {
      // Distinguished Name
      if (i == args.length - 1)
        throw new Exception("error: missing distinguished name");
      dName = args[++i];
    }
    // The -dns value becomes a dNSName subject alternative name when a self-issued certificate is
    // built.
    if (arg.equalsIgnoreCase(OPT_DNS_NAME)) {
      // DNS name
      if (i == args.length - 1)
        throw new Exception("error: missing distinguished name");
      dnsName = args[++i];
    }
    if (arg.equalsIgnoreCase(OPT_EMAIL)) {
      // Email
      if (i == args.length - 1)
        throw new Exception("error: missing email address");
      email = args[++i];
    }
    if (arg.equalsIgnoreCase(OPT_FILE)) {
      // File
      if (i == args.length - 1)
        throw new Exception("error: missing file name");
      filename = args[++i];
    }
    if (arg.equalsIgnoreCase(OPT_HOST)) {
      // Host of the CA
      if (i == args.length - 1)
        throw new Exception("error: missing host name");
      host = args[++i];
    }
    if (arg.equalsIgnoreCase(OPT_KEYLEN)) {
      // Keystore Key Length
      if (i == args.length - 1)
        throw new Exception("error: missing key length value");
      // Key length is passed on to SelfIssuedCertificateParameters; a non-numeric value throws
      // NumberFormatException.
      keyLength = Integer.parseInt(args[++i]);
    }
    if (arg.equals(OPT_KEYSTORE)) {
      // Keystore
      if (i == args.length - 1)
        throw new Exception("error: missing keystore filename");
      keystoreFilename = args[++i];
    }
    if (arg.equals(OPT_KEYSTORE_ALIAS)) {
      // Keystore Alias
      if (i == args.length - 1)
        throw new Exception("error: missing keystore alias");
      keystoreAlias = args[++i];
    }
    if (arg.equals(OPT_KEYSTORE_KEY_PASSWD)) {
      // Keystore Key Password
      if (i == args.length - 1)
        throw new Exception("error: missing keystore password");
      keyPasswd = args[++i];
    }
    if (arg.equals(OPT_KEYSTORE_PASSWD)) {
      // Keystore Password
      if (i == args.length - 1)
        throw new Exception("error: missing keystore password");
      keystorePasswd = args[++i];
    }
    // -passwd sets both the store and the key password, so whichever of -passwd, -storepass or
    // -keypass comes later on the command line wins for its field.
    if (arg.equalsIgnoreCase(OPT_PASSWD)) {
      // Password
      if (i == args.length - 1)
        throw new Exception("error: missing password");
      keystorePasswd = args[++i];
      keyPasswd = keystorePasswd;
    }
    if (arg.equalsIgnoreCase(OPT_PORT)) {
      // Port
      if (i == args.length - 1)
        throw new Exception("error: missing port number");
      // The port must be numeric; it is used only when a HostPort is built for a CA type other
      // than SelfIssued.
      port = Integer.parseInt(args[++i]);
    }
    if (arg.equalsIgnoreCase(OPT_REF)) {
      // Reference code
      if (i == args.length - 1)
        throw new Exception("error: missing reference");
      reference = args[++i];
    }
    if (arg.equalsIgnoreCase(OPT_SIGALG)) {
      // Signature Algorithm
      if (i == args.length - 1)
        throw new Exception("error: missing signature algorithm");
      sigAlg = args[++i];
    }
    if (arg.equalsIgnoreCase(OPT_SUBKEYID)) {
      // Subject key identifier.
      subjectKeyId = true;
    }
    if (arg.equalsIgnoreCase(OPT_TYPE)) {
      // Personal certificate Type
      if (i == args.length - 1)
        throw new Exception("error: missing type");
      type = args[++i];
    }
    if (arg.equalsIgnoreCase(OPT_USAGE)) {
      // Personal certificate usage
      if (i == args.length - 1)
        throw new Exception("error: missing type");
      // getCertificateUsage throws IllegalArgumentException for any text other than Encryption,
      // Verification or Any, which ends the parse.
      certUsage = getCertificateUsage(args[++i]);
    }
    if (arg.equalsIgnoreCase(OPT_VALIDITY)) {
      // Certificate validity
      if (i == args.length - 1)
        throw new Exception("error: missing keystore filename");
      // The validity count must be numeric; it feeds the ValidityPeriod of self-issued
      // certificates only.
      validity = Integer.parseInt(args[++i]);
    }
    if (arg.equalsIgnoreCase(OPT_VERBOSE)) {
      // Verbose or not
      verbose = true;
    }
    // This flag is matched case-sensitively, so '-NOVALID' leaves validation on.
    if (arg.equals(OPT_NO_VALIDATION)) {
      validate = false;
    }
    if (arg.equals(OPT_P12_PASSWD)) {
      // PKCS#12 Password
      if (i == args.length - 1)
        throw new Exception("error: missing pkcs12 password");
      p12Passwd = args[++i];
    }
    if (arg.equals(OPT_AUTO_ALIAS)) {
      // Keystore Alias generation mode
      if (i == args.length - 1)
        throw new Exception("error: missing keystore autoalias parameter");
      autoAlias = args[++i];
    }
  }

  /**
   * Creates an X.509 certificate request suitable for mailing to a certificate
   * authority. A self-signed certificate is created and stored in the keystore,
   * and the request for it is written to the file. Then the request is sent to
   * the CA to fully certify the X.509 certificate.
   * 
   * @exception java.lang.Exception if a required value is missing or creation fails.
   */
  public void doCreateCertRequest() throws Exception {
    // Keystore values are checked first, so a missing keystore value is reported before a missing
    // filename.
    checkKeystoreValues();

    if (filename == null)
      throw new IllegalArgumentException("filename missing");

    // createCert stores a new key pair with a self-issued certificate under the alias; the request
    // reuses that certificate's public key and subject.
    CertificateAndPrivateKey cap = createCert("SelfIssued");

    X509Certificate cert = cap.getCertificate();

    // Create the certificate request.
    CertificateRequest certReq = new CertificateRequest(cert.getPublicKey(), cert.getSubject());

    // The request's signature algorithm follows the key type rather than -sigalg: DSA keys sign
    // with dsaWithSHA1, any other key with sha1WithRSAEncryption.
    AlgorithmIdentifier sigAlgId = AlgorithmIdentifier.sha1WithRSAEncryption;
    if (cert.getPublicKey().getAlgorithm().equalsIgnoreCase("DSA"))
      sigAlgId = AlgorithmIdentifier.dsaWithSHA1;

    // The request is signed with the private key that matches its public key, as PKCS#10 requires.
    certReq.sign(sigAlgId, cap.getPrivateKey());

    // Write the request to a file.
    Util.saveToFile(certReq.getEncoded(), filename);

    System.out.println("Saved following certificate request to: " + filename);
  }

  /**
   * A CA returns the issued certificate. This method imports the certificate
   * into the keystore and links it to the associated private key pair (keypair
   * generated previously to creating this certificate request.)
   */
  public void doImportRequestedCert() throws Exception {
    // Load keystore and get private key
    CycloneKeyStore keystore = CycloneKeyStore.getInstance(keystoreFilename, keystoreAlias,
        keystorePasswd.toCharArray());

    // Parse certificate(s) from reply.
    FileInputStream in = new FileInputStream(filename);
    // The reply file is read as a PKCS#7 certificates-only structure, and all of its certificates
    // become the entry's new chain.
    CertificatesOnly p7c = new CertificatesOnly(in);
    in.close();
    X509Certificate[] certs = p7c.getCertificates();

    // The store password is also used as the key password here and in setKey, the pairing that
    // -passwd sets up.
    PrivateKey privateKey = keystore.getKey(keystoreAlias, keystorePasswd
        .toCharArray());

    // Update keystore entry
    keystore.setKey(keystoreAlias, privateKey, keystorePasswd.toCharArray(), certs);
    // The keystore is stored after setKey so that the replaced chain is written out.
    keystore.store();
  }

  /**
   * Creates a new key pair for an end entity, issues its certificate with the
   * keystore entry's key and exports key and certificate chain to the file.
   */
  public void doIssueCert() throws Exception {
    // The filename is checked before the keystore is opened or any key is generated.
    if (filename == null)
      throw new IllegalArgumentException("Need a filename");

    // getSigAlgId throws for an unknown -sigalg before any other work is done.
    AlgorithmIdentifier sigAlgInUse = this.getSigAlgId();

    // Load keystore and signing credentials
    CycloneKeyStore keystore = CycloneKeyStore.getInstance(keystoreFilename, keystoreAlias,
        keystorePasswd.toCharArray());
    // The entry under -alias is the issuer: its certificate and private key sign the new
    // end-entity certificate.
    X509Certificate issuerCert = (X509Certificate) keystore
        .getCertificate(keystoreAlias);
    PrivateKey issuerKey = keystore.getKey(keystoreAlias, keystorePasswd.toCharArray());

    // REGISTER the new triple of credentials for the end entity
    type = "SelfIssued";
    // type is forced to SelfIssued, so the end-entity key pair is built from -dname, -keylength,
    // -validity and the other self-issue options, replacing any -type value.
    CertificateAuthority ca = CertificateAuthorityFactory.getInstance(type,
        getPersonalCertificateParameters());
    Collection certs = ca.register();

    // Use the first certificate in the collection.
    CertificateAndPrivateKey eeCapk = null;
    if (certs.size() < 1)
      throw new CertificateAuthorityException("No personal certificate was created: " + certs.size());
    // Only the first created pair is used; the size check above guarantees there is one.
    eeCapk = (CertificateAndPrivateKey) certs.iterator().next();

    // ISSUE the public key certificate for the end entity
    X509CertificateBuilder issuer = new X509CertificateBuilder();
    // The self-issued end-entity certificate is passed with the issuer's certificate, key and
    // algorithm to produce the certificate signed by the issuer.
    X509Certificate eeCert = issuer.issueCertificate(eeCapk.getCertificate(),
        issuerCert, issuerKey, sigAlgInUse);

    // The issuer's stored chain plus the new certificate form the path that is exported with the
    // end entity's private key.
    X509Certificate[] caCerts = (X509Certificate[]) keystore.getCertificateChain(keystoreAlias);

    X509CertificatePath path = new X509CertificatePath(caCerts);
    path.addCertificate(eeCert);

    eeCapk = new CertificateAndPrivateKey(eeCapk.getPrivateKey(), path.getCertificates());

    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(filename);
      eeCapk.exportTo(fos, null); // exports cert and key
    } finally {
      // Closing in finally releases the file even when exportTo throws.
      IoUtil.close(fos);
    }

    System.out.println("Saved following certs in : " + filename);

    printCerts(path.getOrderedCertificatesAsArray(), System.out, verbose);
  }

  /**
   * Issues a certificate for the request (or certificate) in the file with the
   * keystore entry's key and writes the chain to a .p7c file.
   */
  public void doIssueCertFromReq() throws Exception {
    // The validity period here is fixed at ValidityPeriod(2, 1); -validity does not affect
    // certificates issued from a request.
    int numTimeUnits = 2;
    int timeUnit = 1;

    ValidityPeriod period = new ValidityPeriod(numTimeUnits, timeUnit);

    // Calculate need signature algorithm.
    AlgorithmIdentifier sigAlgInUse = this.getSigAlgId();

    // Load keystore and get private key
    CycloneKeyStore keystore = CycloneKeyStore.getInstance(keystoreFilename, keystoreAlias,
        keystorePasswd.toCharArray());

    // As in doIssueCert, the entry under -alias supplies the issuer certificate and key.
    X509Certificate issuerCert = (X509Certificate) keystore
        .getCertificate(keystoreAlias);
    PrivateKey issuerKey = keystore.getKey(keystoreAlias, keystorePasswd.toCharArray());

    X509Certificate eeCert = null;

    try {
      // The file is first treated as a PKCS#10 request; a GeneralSecurityException from either
      // parsing or issuing makes the catch block read the same file as a certificate instead.
      CertificateRequest certReq = new CertificateRequest(Util.readFile(filename));
      X509CertificateBuilder issuer = new X509CertificateBuilder();
      eeCert = issuer.issueCertificate(certReq, issuerCert, issuerKey, sigAlgInUse, period, null);
    } catch (GeneralSecurityException e) {
      // Not a request; treat the file as a certificate
      X509Certificate cert = new X509Certificate(Util.readFile(filename));
      X509CertificateBuilder issuer = new X509CertificateBuilder();
      eeCert = issuer.issueCertificate(cert,
          issuerCert, issuerKey, sigAlgInUse);
    }

    // Build the certificate path
    X509Certificate[] caCerts = (X509Certificate[]) keystore.getCertificateChain(keystoreAlias);
    // The issuer chain from the keystore is extended by the issued certificate to form the output
    // path.
    X509CertificatePath path = new X509CertificatePath(caCerts);
    path.addCertificate(eeCert);

    // Using the input name, change the extension to .p7c..
    int len = filename.length();
    // Output name: the text after the last dot is replaced, so 'bob.req' becomes 'bob.p7c', and a
    // name with no dot such as 'bob' gets '.p7c' appended.
    int offset = filename.lastIndexOf(".");
    if (offset != -1)
      len = offset;
    String newFilename = filename.substring(0, len) + ".p7c";
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(newFilename);
      // The .p7c extension makes doImportCerts read the written file back as a PKCS#7 bundle.
      path.writeTo(fos);
    } finally {
      IoUtil.close(fos);
    }

    System.out.println("Saved following certs in : " + newFilename);

    printCerts(path.getOrderedCertificatesAsArray(), System.out, verbose);
  }

  public void doHelp() {
    printUsage();
  }

  /**
   * Creates a personal certificate using the configured CA type.
   */
  public void doCreateCert() throws Exception {
    // The -type value selects the CA; createCert writes the same value back into the field.
    createCert(type);
  }

  /**
   * Used to create a self-signed certificate.
   * 
   * @exception java.lang.Exception if a required value is missing or creation fails.
   */
  public void doSelfCert() throws Exception {
    // Same as -createpersonal with type SelfIssued; any -type value is replaced.
    createCert("SelfIssued");
  }

  /**
   * Registers with the CA of the given type and stores the resulting key
   * pair(s) in the keystore.
   * 
   * @return the first created key pair
   */
  private CertificateAndPrivateKey createCert(String type) throws Exception {
    // All four keystore values are required because the new pair is stored under the alias with
    // the store password.
    checkKeystoreValues();

    System.out.println("Creating a keypair for: " + keystoreAlias);

    // Load keystore
    CycloneKeyStore keystore = CycloneKeyStore.getInstance(keystoreFilename, keystoreAlias,
        keystorePasswd.toCharArray());

    // The field must be set before getPersonalCertificateParameters, which reads this.type rather
    // than the parameter.
    this.type = type;
    PersonalCertificateParameters param = getPersonalCertificateParameters();

    CertificateAuthority ca = CertificateAuthorityFactory.getInstance(type, param);
    // register returns the created key pairs; an empty collection is treated as failure.
    Collection certs = ca.register();

    if (certs.size() < 1)
      throw new CertificateAuthorityException("No personal certificate was created: " + certs.size());

    // Save every created key pair in the keystore.
    Iterator iter = certs.iterator();
    int i = 0;
    while (iter.hasNext()) {
      CertificateAndPrivateKey cap = (CertificateAndPrivateKey) iter.next();
      keystoreAlias = (i == 0) ? keystoreAlias : "_" + i++;

      // saveKeyPair writes under the current keystoreAlias field and stores the keystore after
      // each pair.
      this.saveKeyPair(cap, keystore);
    }

    System.out.println("Created PSE for: " + keystoreAlias);

    // A fresh iterator yields the first pair again, which doCreateCertRequest uses to build its
    // request.
    return (CertificateAndPrivateKey) certs.iterator().next();
  }

  /**
   * Stores the key pair under the current alias and prints its certificate.
   * 
   * @param cap
   * @param keystore
   */
  protected void saveKeyPair(CertificateAndPrivateKey cap, CycloneKeyStore keystore)
      throws KeyStoreException {
    // The private key is protected with the store password rather than keyPasswd, and the pair's
    // full path becomes the entry's chain.
    keystore.setKey(keystoreAlias, cap.getPrivateKey(), keystorePasswd.toCharArray(), cap
        .getPathAsArray());

    // Storing here writes each pair as soon as it is set.
    keystore.store();

    System.out.println("Saved key for: " + keystoreAlias);
    printCert(cap.getCertificate(), System.out, verbose);
    System.out.println();
  }

  private PersonalCertificateParameters getPersonalCertificateParameters() throws Exception {
    PersonalCertificateParameters params = null;

    // Type names compare ignoring case; the CMP and SEP branches all build the same
    // CMPCertificateParameters, require -ref and -auth, and use host and port as given without
    // checking host.
    if (type.equalsIgnoreCase("Entrust/CMP") || type.equalsIgnoreCase("Keon/CMP")) {
      if (authorization == null)
        throw new IllegalArgumentException("authorization code missing");
      if (reference == null)
        throw new IllegalArgumentException("reference number missing");

      params = new CMPCertificateParameters(reference, authorization, new HostPort(host, port));
    } else if (type.equalsIgnoreCase("Entrust/SEP")) {
      if (authorization == null)
        throw new IllegalArgumentException("authorization code missing");
      if (reference == null)
        throw new IllegalArgumentException("reference number missing");

      params = new CMPCertificateParameters(reference, authorization, new HostPort(host, port));
    } else if (type.equalsIgnoreCase("SelfIssued")) {
      // SelfIssued needs no CA connection; its parameters come entirely from local options.
      params = getSelfIssuedCertificateParameters();
    } else
      throw new Exception("Unsupported vendor/protocol <<" + type + ">>");

    return params;
  }

  /**
   * Return the parameters to create a self-signed certificate.
   */
  protected PersonalCertificateParameters getSelfIssuedCertificateParameters() throws Exception {
    // -dname is the only option required for self-issued parameters; everything else has a default
    // or is optional.
    if (dName == null)
      throw new IllegalArgumentException("dname missing");

    // A dsaWithSHA1 signature algorithm forces verification usage, overriding any -usage, since
    // DSA keys can only sign.
    if (sigAlg.equalsIgnoreCase(AlgorithmIdentifier.dsaWithSHA1.getName())) {
      certUsage = CertificateUsage.VERIFICATION;
    }

    // The validity count is combined with the fixed unit value 5.
    ValidityPeriod validityPeriod = new ValidityPeriod(validity, 5);

    X500Name subject = X500Name.getInstance(dName);

    X509Extensions selfExts = new X509Extensions();

    // Extensions are added only for options that were given, so a run with only -dname yields an
    // empty set; -email and -dns each add their own SubjectAltName extension.
    if (certUsage != null) {
      selfExts.addExtension(certUsage.toKeyUsage());
    }
    if (email != null) {
      // 1 = rfc822Name
      selfExts.addExtension(new SubjectAltName(new GeneralName(1, email)));
    }
    if (dnsName != null) {
      // 2 = dNSName
      selfExts.addExtension(new SubjectAltName(new GeneralName(2, dnsName)));
    }
    if (subjectKeyId) {
      SubjectKeyIdentifier ski = new SubjectKeyIdentifier();
      selfExts.addExtension(ski);
    }
    // With -ca, BasicConstraints carries caPathLen, which is -1 when no length followed the
    // option.
    if (ca && (caPathLen > -2)) {
      BasicConstraints bc = new BasicConstraints(ca, caPathLen);
      selfExts.addExtension(bc);
    }

    return new SelfIssuedCertificateParameters(sigAlg, keyLength, selfExts, validityPeriod, subject);
  }

  /**
   * Update the X.509 digital certificate in the keystore.
   * 
   * @exception java.lang.Exception if the update fails.
   */
  public void doUpdateCert() throws Exception {
    // Load the keystore
    CycloneKeyStore keystore = CycloneKeyStore.getInstance(keystoreFilename, keystoreAlias,
        keystorePasswd.toCharArray());

    // currentCert is the certificate to be updated and signingCert with signingKey authenticates
    // the request; both start as the signing certificate.
    X509Certificate currentCert = (X509Certificate) keystore.getSigningCertificate();
    X509Certificate signingCert = (X509Certificate) keystore.getSigningCertificate();
    PrivateKey signingKey = keystore.getSigningKey(keyPasswd.toCharArray());

    // When the requested usage reports encryption, only the certificate to update changes; the
    // signing credentials stay the same.
    if (certUsage != null && certUsage.isEncryption()) {
      currentCert = (X509Certificate) keystore.getEncryptionCertificate();
    }

    PersonalCertificateParameters pcp = new CMPCertificateUpdateParameters(currentCert, signingCert,
        signingKey, new HostPort(host, port));

    // -type selects the CA implementation; it is passed on without a check here.
    CertificateAuthority ca = CertificateAuthorityFactory.getInstance(type, pcp);
    // update returns one new key pair, which saveKeyPair stores under the alias with the store
    // password.
    CertificateAndPrivateKey cap = ca.update();

    // Save the keypair.
    saveKeyPair(cap, keystore);
  }

  /**
   * Imports a PKCS#12 key pair from a file.
   * 
   * @exception java.lang.Exception if a required value is missing or the import fails.
   */
  public void doImportP12() throws Exception {
    // All five values, including the PKCS#12 file name, are checked before the keystore is opened.
    checkImportExportValues();
    CycloneKeyStore cyKeyStore = CycloneKeyStore.getInstance(keystoreFilename, keystoreAlias,
        keystorePasswd.toCharArray());

    // Set the validator.
    X509CertificatePathValidator val = null;
    // Without -novalid a path validator checks the imported chain; with it null is passed.
    if (validate)
      val = new X509CertificatePathValidator();

    // A missing -p12pass becomes an empty password rather than an error.
    if (p12Passwd == null)
      p12Passwd = "";

    // Import the item into the keystore.
    FileInputStream p12Stream = null;
    try {
      p12Stream = new FileInputStream(filename);
      // importKey reads the PKCS#12 file with -p12pass and protects the stored key with -keypass.
      cyKeyStore.importKey(p12Stream, p12Passwd.toCharArray(), keyPasswd.toCharArray(), val);
    } finally {
      IoUtil.close(p12Stream);
      // store sits in finally, so the keystore is written even when importKey throws.
      cyKeyStore.store();
    }
  }

  /**
   * Exports a PKCS#12 key pair to a file
   * 
   * @exception java.lang.Exception if a required value is missing or the export fails.
   */
  public void doExportP12() throws Exception {
    // The same five values are required as for import.
    checkImportExportValues();

    if (p12Passwd == null)
      p12Passwd = "";

    // Get the PKCS#12 item and save it to a file
    CycloneKeyStore cyKeyStore = CycloneKeyStore.getInstance(keystoreFilename, keystoreAlias,
        keystorePasswd.toCharArray());

    // The output file is created or truncated before exportKey runs, so a failed export can leave
    // an empty or partial file.
    FileOutputStream fos = new FileOutputStream(filename);
    try {
      // The entry under -alias is read with -keypass and written as PKCS#12 protected by -p12pass.
      cyKeyStore.exportKey(keystoreAlias, fos, p12Passwd.toCharArray(), keyPasswd.toCharArray());
    } finally {
      fos.close();
    }
  }

  /**
   * Exports certificates.
   * 
   * @exception java.lang.Exception if a required value is missing or the export fails.
   */
  public void doExportCerts() throws Exception {
    // The checks throw in this order, so the first missing value is the one reported.
    if (keystoreFilename == null)
      throw new Exception("keystore filename missing");
    if (keystoreAlias == null)
      throw new Exception("keystore alias missing");
    if (keystorePasswd == null)
      throw new Exception("keystore password missing");
    if (filename == null)
      throw new Exception("filename or certsDb missing");

    // Load keystore
    CycloneKeyStore keyStore = CycloneKeyStore.getInstance(keystoreFilename, keystoreAlias,
        keystorePasswd.toCharArray());

    // -chain writes the whole chain as PKCS#7; otherwise only the entry's own certificate is
    // written.
    if (exportChain) {
      exportChain(keyStore);
    } else {
      exportUserCert(keyStore);
    }
  }

  /**
   * Public, so it can be called with a null filename, in which case it only lists the
   * certificates.
   */
  public void exportChain(CycloneKeyStore keyStore) throws Exception {
    X509Certificate[] usersCerts = null;

    usersCerts = (X509Certificate[]) keyStore.getCertificateChain(keystoreAlias);

    if (usersCerts == null) {
      throw new Exception("No certificates to export");
    }
    // Show the certificates to export
    System.out.println("Number of certificates to export: " + usersCerts.length);
    for (int i = 0; i < usersCerts.length; i++) {
      System.out.println("Exporting Certificate: ");
      System.out.println("\t" + usersCerts[i].getSubject());
      // Serial numbers are printed in hex, for example 255 as 'ff'.
      System.out.println("\t" + usersCerts[i].getSerialNumber().toString(16));
    }

    if (filename == null)
      return;

    FileOutputStream out = null;
    try {
      out = new FileOutputStream(filename);
      // The chain is written as a certificates-only PKCS#7 structure, the format doImportCerts
      // expects for .p7c and .p7b files.
      CertificatesOnly pkcs7 = new CertificatesOnly(usersCerts);
      pkcs7.writeTo(out);
    } finally {
      IoUtil.close(out);
    }
  }

  /**
   * Writes only the entry's first certificate; the same null-filename rule as exportChain applies.
   */
  public void exportUserCert(CycloneKeyStore keyStore) throws Exception {
    X509Certificate usersCert = null;

    usersCert = (X509Certificate) keyStore.getCertificate(keystoreAlias);

    if (usersCert == null) {
      throw new Exception("No certificates to export");
    }
    // Show the certificate to export
    System.out.println("Exporting Certificate: ");
    System.out.println("\t" + usersCert.getSubject());
    System.out.println("\t" + usersCert.getSerialNumber().toString(16));

    if (filename == null)
      return;

    FileOutputStream out = null;
    try {
      out = new FileOutputStream(filename);
      usersCert.writeTo(out);
    } finally {
      IoUtil.close(out);
    }
  }

  /**
   * Imports certificates.
   * 
   * @exception java.lang.Exception if a required value is missing or the import fails.
   */
  public void doImportCerts() throws Exception {
    // No alias check here: getAlias supplies one per certificate from -alias or -autoalias.
    if (keystoreFilename == null)
      throw new Exception("keystore filename missing");
    if (keystorePasswd == null)
      throw new Exception("keystore password missing");
    if (filename == null)
      throw new Exception("filename.p7c missing");

    FileInputStream in = null;
    try {
      in = new FileInputStream(filename);
      // The format is chosen by extension, case-sensitively: 'ca.p7c' and 'ca.p7b' are read as
      // PKCS#7 bundles, while 'ca.P7C' or 'ca.cer' is read as a single certificate.
      boolean isPkcs7 = filename.endsWith(".p7c") || filename.endsWith(".p7b");
      importCerts(in, isPkcs7);
    } finally {
      IoUtil.close(in);
    }
  }

  /**
   * Opens the keystore and sends the stream to the parser for the chosen format; the caller owns
   * and closes the stream.
   */
  public void importCerts(InputStream in, boolean isPkcs7) throws Exception {
    // Load the keystore
    CycloneKeyStore keyStore = CycloneKeyStore.getInstance(keystoreFilename, keystoreAlias,
        keystorePasswd.toCharArray());

    if (isPkcs7) {
      importPkcs7Certs(in, keyStore);
    } else {
      importCert(in, keyStore);
    }
  }

  /**
   * Returns the one imported certificate in an array, matching importPkcs7Certs.
   */
  protected X509Certificate[] importCert(InputStream in, CycloneKeyStore keyStore) throws Exception {
    X509Certificate[] certs = new X509Certificate[1];
    try {
      certs[0] = new X509Certificate(in);

      // getAlias runs before anything is stored, so a missing alias leaves the keystore unchanged.
      String alias = getAlias(certs[0]);

      System.out.println("Importing trusted certificate with alias of: " + alias + "\n");
      printCert(certs[0], System.out, verbose);

      keyStore.setCertificateEntry(alias, certs[0]);
      keyStore.store();

      return certs;
    } catch (Exception e) {
      // Any failure, whether in parsing, alias derivation or storing, is printed and rethrown
      // under the parse message.
      e.printStackTrace();
      throw new Exception("Certificate file could not be parsed: " + e.getMessage());
    }
  }

  /**
   * All certificates of the bundle become trusted certificate entries.
   */
  protected X509Certificate[] importPkcs7Certs(InputStream in, CycloneKeyStore keyStore)
      throws Exception {
    try {
      // Import the trusted PSE
      CertificatesOnly certs = new CertificatesOnly(in);
      X509Certificate[] certsArray = certs.getCertificates();

      System.out.println(LINE);
      // Save them
      for (int i = 0; i < certsArray.length; i++) {
        // With -alias set, getAlias returns that same alias for every certificate in the bundle;
        // with -autoalias each certificate gets its own derived alias.
        String alias = getAlias(certsArray[i]);

        keyStore.setCertificateEntry(alias, certsArray[i]);
        System.out.println("Importing trusted certificate with alias of: " + alias + "\n");
        printCert(certsArray[i], System.out, verbose);
        System.out.println(LINE);
      }

      // The keystore is written once, after every certificate has been set.
      keyStore.store();

      return certsArray;
    } catch (Exception e) {
      e.printStackTrace();
      throw new Exception("Certificate p7c file could not be parsed: " + e.getMessage());
    }
  }

  /**
   * Lists the whole keystore, or only the entry for the given alias.
   */
  public void doListKeystore() throws Exception {
    if (keystoreFilename == null)
      throw new Exception("keystore filename missing");
    if (keystorePasswd == null)
      throw new Exception("keystore password missing");

    // With -alias, one entry is listed together with its key availability; without it, every entry
    // is listed.
    if (keystoreAlias != null)
      this.listEntry();
    else
      listCerts();
  }

  /**
   * Print out the certificates and entries for a keystore.
   * 
   * @exception java.lang.Exception if the keystore cannot be read.
   */
  protected void listCerts() throws Exception {
    int idx = 1;

    // Load keystore
    CycloneKeyStore keyStore = CycloneKeyStore.getInstance(keystoreFilename, keystoreAlias,
        keystorePasswd.toCharArray());

    X509Certificate cert = null;
    X509Certificate[] chain = null;
    String alias = null;
    String entryType = null;

    // Display the certificates
    Enumeration enumeration = keyStore.aliases();
    System.out.println(LINE);
    while (enumeration.hasMoreElements()) {
      alias = (String) enumeration.nextElement();

      // Any entry that is not a trusted certificate is treated as a subject entry and shown with
      // its chain.
      if (keyStore.isCertificateEntry(alias)) {
        entryType = "Trusted Certificate";
        cert = (X509Certificate) keyStore.getCertificate(alias);
      } else {
        entryType = "Subject Certificate";
        chain = (X509Certificate[]) keyStore.getCertificateChain(alias);
      }

      System.out.println("[" + idx++ + "] Entry");
      System.out.println("Entry type: " + entryType);
      System.out.println("Alias: '" + alias + "'");
      System.out.println();
      if (chain != null) {
        System.out.println("Chain length: " + chain.length);
        printCerts(chain, System.out, verbose);
      } else if (cert != null)
        printCert(cert, System.out, verbose);
      else
        System.out.println("No certificate.");
      System.out.println(LINE);

      // chain is reset after each entry so that a following trusted entry does not print this
      // chain, since the chain branch is tested before cert.
      chain = null;
    } // while
  }

  /**
   * Print out the certificates and key availability for the keystore entry of
   * the given alias.
   * 
   * @exception java.lang.Exception if the keystore cannot be read.
   */
  protected void listEntry() throws Exception {
    PrivateKey key = null;
    X509Certificate cert = null;
    X509Certificate[] chain = null;
    String entryType = null;

    // Load keystore
    CycloneKeyStore keyStore = CycloneKeyStore.getInstance(keystoreFilename, keystoreAlias,
        keystorePasswd.toCharArray());

    // Get the certificate(s)
    if (keyStore.isCertificateEntry(keystoreAlias)) {
      entryType = "Trusted Certificate";
      cert = (X509Certificate) keyStore.getCertificate(keystoreAlias);
    } else {
      entryType = "Subject Certificate";
      chain = (X509Certificate[]) keyStore.getCertificateChain(keystoreAlias);
      // The key is read only for subject entries and uses -keypass, so listing a single subject
      // entry needs -keypass.
      key = keyStore.getKey(keystoreAlias, this.keyPasswd.toCharArray());
    }

    // Print them
    System.out.println("Entry type: " + entryType);
    System.out.println("Alias: '" + keystoreAlias + "'");
    // Only a key that could be read is reported; nothing is printed when it is absent.
    if (key != null)
      System.out.println("Key: available");
    System.out.println();
    if (chain != null) {
      System.out.println("Chain length: " + chain.length);
      printCerts(chain, System.out, verbose);
    } else if (cert != null)
      printCert(cert, System.out, verbose);
    else
      System.out.println("No certificate.");
  }

  /**
   * Get the trusted certs from the keystore.
   * 
   * @exception java.lang.Exception if a required value is missing or the keystore cannot be read.
   */
  public void doListTrustedCerts() throws Exception {
    if (keystoreFilename == null)
      throw new Exception("keystore filename missing");
    if (keystorePasswd == null)
      throw new Exception("keystore password missing");

    // Load the keystore
    CycloneKeyStore keyStore = CycloneKeyStore.getInstance(keystoreFilename, keystoreAlias,
        keystorePasswd.toCharArray());

    int idx = 1;
    X509Certificate cert = null;
    String alias = null;

    // Print out the trusted certs
    Enumeration enumeration = keyStore.aliases();
    System.out.println(LINE);
    while (enumeration.hasMoreElements()) {
      alias = (String) enumeration.nextElement();

      // Key entries are skipped, so idx counts only trusted certificates.
      if (keyStore.isCertificateEntry(alias)) {
        cert = (X509Certificate) keyStore.getCertificate(alias);

        System.out.println("Alias: '" + alias + "'");
        System.out.println();

        // Print them
        System.out.println("[" + idx++ + "] Certificate: ");
        printCert(cert, System.out, verbose);
        System.out.println(LINE);
      }
    }
  }

  /**
   * Reorders the certificate chain of the entry with the user certificate
   * first and stores it.
   */
  public void doOrderCertChain() throws Exception {
    // All keystore values are needed because the key is read and written back with -keypass.
    checkKeystoreValues();

    // Load the keystore
    CycloneKeyStore keyStore = CycloneKeyStore.getInstance(keystoreFilename, keystoreAlias,
        keystorePasswd.toCharArray());

    Certificate[] certs = keyStore.getCertificateChain(keystoreAlias);
    PrivateKey key = keyStore.getKey(keystoreAlias, keyPasswd.toCharArray());

    // orderCertificatesUserFirst puts the user certificate first, and toArray copies the new order
    // into the same array type for setKey.
    X509CertificatePath x509Chain = new X509CertificatePath((X509Certificate[]) certs);
    x509Chain.orderCertificatesUserFirst();
    // The key is written back unchanged with the reordered chain, and store then saves the entry.
    certs = x509Chain.getOrderedCertificates().toArray(certs);

    // Update keystore entry
    keyStore.setKey(keystoreAlias, key, keyPasswd.toCharArray(), certs);
    keyStore.store();
  }

  /**
   * Print the contents of a PKCS12 object
   * 
   * @exception java.lang.Exception if a required value is missing or the file cannot be read.
   */
  public void doPrintP12() throws Exception {
    if (p12Passwd == null)
      throw new Exception("p12 password missing");
    if (filename == null)
      throw new Exception("filename missing");

    FileInputStream p12Stream = new FileInputStream(filename);
    PKCS12 p12 = new PKCS12(p12Stream);

    System.out.println("==== Before decryption =====");
    // The PKCS#12 contents are printed once before and once after unprotect, so the output shows
    // them both protected and with the password applied.
    System.out.println(p12.toString());
    System.out.println("==== Before decryption =====");

    p12.unprotect(p12Passwd.toCharArray());

    System.out.println("==== After decryption ====");
    System.out.println(p12.toString());
    System.out.println("==== After decryption ====");

    p12Stream.close();
  }

  /**
   * Print the contents of a IssuerAndSerialNumber base 64 encoded text file.
   */
  public void doPrintIsn() throws Exception {
    // Read the file contents from the specified ISN file.
    byte[] bin_isn = Util.readFile(filename);
    // The file holds the issuer, an underscore, then the serial number, the same form the isnb64
    // alias mode builds.
    String str_isn = new String(bin_isn, StringUtil.getEncodingName());

    // Standard Base64 has no underscore, so the first one separates issuer from serial.
    int indexOfSep = str_isn.indexOf("_");
    String strSerialNumber = str_isn.substring(indexOfSep + 1);

    BigInteger serialNumber = null;
    // Radix 10 is tried, then 16, then Base64 bytes, and the first that parses wins: '10' reads as
    // decimal 10, 'ff' as hex 255, and 'AP8=' only as Base64.
    try {
      serialNumber = new BigInteger(strSerialNumber, 10);
      System.out.println("Decoded serial number as a radix 10 string");
    } catch (NumberFormatException nfe) {
      try {
        serialNumber = new BigInteger(strSerialNumber, 16);
        System.out.println("Decoded serial number as a radix 16 string");
      } catch (NumberFormatException nfe2) {
        try {
          byte[] serialNumBin = Base64.decode(strSerialNumber);
          // new BigInteger(bytes) reads two's complement, the inverse of toByteArray in getAlias,
          // so 'AP8=' (bytes 00 FF) gives 255, kept positive by the leading 00.
          serialNumber = new BigInteger(serialNumBin);
          System.out.println("Decoded serial number as a base64 encoded BigInteger value");
        } catch (IOException ioe) {
          System.out.println("Unable to parse serial number \"" + strSerialNumber + '"');
        }
      }
    }

    System.out.println("Serial Number (hex): " + serialNumber.toString(16));
    System.out.println("Serial Number      : " + serialNumber.toString(10));

    // The text before the separator is passed unchanged to X500Name.getInstance.
    String issuer64 = str_isn.substring(0, indexOfSep);
    X500Name issuer = X500Name.getInstance(issuer64);
    System.out.println("Issuer Name        : " + issuer);
  }

  /**
   * Prints the certificates to the given stream.
   * 
   * @param certs the certificates to print
   * @exception java.lang.Exception if printing fails.
   */
  public static void printCerts(X509Certificate[] certs, PrintStream out, boolean verbose)
      throws Exception {
    X509Certificate cert = null;

    // Entries are numbered from 1, with a separator line after each.
    out.println("Number of Certificates: " + certs.length);
    out.println(LINE);
    for (int i = 0; i < certs.length; i++) {
      cert = certs[i];

      out.println("[" + (i + 1) + "]" + " Certificate: ");
      printCert(cert, out, verbose);

      out.println(LINE);
    }
  }

  public static void printCerts(Collection certs, PrintStream out, boolean verbose)
      throws Exception {
    // Copying into a typed array throws ArrayStoreException if an element is not an
    // X509Certificate.
    X509Certificate[] array = (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
    printCerts(array, out, verbose);
  }

  /**
   * Prints X509 certificate to the given stream
   * 
   * @param cert the certificate to print
   */
  public static void printCert(X509Certificate cert, PrintStream out, boolean verbose) {
    // verbose is passed to the certificate's own toString to choose the detail level.
    out.println(cert.toString(verbose));
  }

  /**
   * Converts the users wants in a readable format to the correct X509 cert
   * usage.
   * 
   * @param usage java.lang.String Text given by the user
   * @return the matching CertificateUsage
   */
  protected CertificateUsage getCertificateUsage(String usage) {
    final String ENCRYPTION = "Encryption";
    final String VERIFICATION = "Verification";
    final String ANY = "Any";

    // Matching ignores case, so 'encryption' maps to ENCRYPTION; null or any other text throws.
    if (ENCRYPTION.equalsIgnoreCase(usage))
      return CertificateUsage.ENCRYPTION;
    else if (VERIFICATION.equalsIgnoreCase(usage))
      return CertificateUsage.VERIFICATION;
    else if (ANY.equalsIgnoreCase(usage))
      return CertificateUsage.ANY;
    else
      throw new IllegalArgumentException("Invalid usage: " + usage);
  }

  void checkImportExportValues() throws Exception {
    // Unlike checkKeystoreValues, this also requires the PKCS#12 file name, and checks it first.
    if (filename == null)
      throw new Exception("PKCS#12 filename missing");
    if (keystoreFilename == null)
      throw new Exception("keystore filename missing");
    if (keystoreAlias == null)
      throw new Exception("keystore alias missing");
    if (keystorePasswd == null)
      throw new Exception("keystore password missing");
    if (keyPasswd == null)
      throw new Exception("key password missing");
  }

  void checkEntrustValues() throws Exception {
    // host is checked before the keystore values.
    if (host == null)
      throw new Exception("host missing");
    this.checkKeystoreValues();
  }

  void checkKeystoreValues() throws Exception {
    // Used by createCert, doCreateCertRequest and doOrderCertChain; the first missing value in
    // this order is the one reported.
    if (keystoreFilename == null)
      throw new Exception("keystore filename missing");
    if (keystoreAlias == null)
      throw new Exception("keystore alias missing");
    if (keystorePasswd == null)
      throw new Exception("keystore password missing");
    if (keyPasswd == null)
      throw new Exception("key password missing");

  }

  /**
   * Maps the signature algorithm option to its AlgorithmIdentifier.
   */
  AlgorithmIdentifier getSigAlgId() {
    AlgorithmIdentifier AlgId = null;

    // null falls back to SHA-256 with RSA, the same as the constructor default.
    if (sigAlg == null)
      AlgId = AlgorithmIdentifier.sha256WithRSAEncryption;
    else {
      // Names compare ignoring case and each has a short form, e.g. 'SHA256withRSA' maps to
      // sha256WithRSAEncryption; DSA also accepts 'dsa'. Any other name throws
      // IllegalArgumentException.
      if (sigAlg.equalsIgnoreCase("sha1WithRSAEncryption") || sigAlg.equalsIgnoreCase("sha1WithRSA"))
        AlgId = AlgorithmIdentifier.sha1WithRSAEncryption;
      else if (sigAlg.equalsIgnoreCase("sha256WithRSAEncryption")
          || sigAlg.equalsIgnoreCase("sha256WithRSA"))
        AlgId = AlgorithmIdentifier.sha256WithRSAEncryption;
      else if (sigAlg.equalsIgnoreCase("sha384WithRSAEncryption")
          || sigAlg.equalsIgnoreCase("sha384WithRSA"))
        AlgId = AlgorithmIdentifier.sha384WithRSAEncryption;
      else if (sigAlg.equalsIgnoreCase("sha512WithRSAEncryption")
          || sigAlg.equalsIgnoreCase("sha512WithRSA"))
        AlgId = AlgorithmIdentifier.sha512WithRSAEncryption;
      else if (sigAlg.equalsIgnoreCase("md5WithRSAEncryption")
          || sigAlg.equalsIgnoreCase("md5WithRSA"))
        AlgId = AlgorithmIdentifier.md5WithRSAEncryption;
      else if (sigAlg.equalsIgnoreCase("SHA1withDSA") || sigAlg.equalsIgnoreCase("dsaWithSHA1")
          || sigAlg.equalsIgnoreCase("dsa"))
        AlgId = AlgorithmIdentifier.dsaWithSHA1;
      else
        throw new IllegalArgumentException("Invalid sigalg: " + sigAlg);
    }

    return AlgId;
  }

  /**
   * Returns the alias to store the certificate under: the given alias, or one
   * generated according to the autoalias option.
   * 
   * @param cert
   */
  String getAlias(X509Certificate cert) throws Exception {
    // Try to use the alias if specified.
    if (keystoreAlias != null)
      return keystoreAlias;

    // An explicit -alias always wins; -autoalias is consulted only without it, and giving neither
    // throws.
    String alias = null;
    // If not available, then auto generate one if possible.
    // (must have specified either alias or autoalias)
    if (autoAlias == null)
      throw new Exception("Missing alias or autoalias.");

    if (autoAlias.equalsIgnoreCase(ISSUER_SERIALNO_BASE64)) {
      // isnb64 joins the Base64 of the issuer's DER encoding and of the serial's two's-complement
      // bytes with an underscore; serial 255 gives bytes 00 FF and text 'AP8=', which doPrintIsn
      // parses back.
      String issuer = Base64.encodeWithoutLineSuffix(cert.getIssuer().getEncoded());
      String serialNum = Base64.encodeWithoutLineSuffix(cert.getSerialNumber().toByteArray());
      alias = issuer + "_" + serialNum;
    } else if (autoAlias.equalsIgnoreCase(ISSUER_SERIALNO_HASH)) {
      IssuerAndSerialNumber isn = new IssuerAndSerialNumber(cert);
      // isnhash and fingerprint use the text form of a fingerprint computed by the library, over
      // issuer and serial or over the whole certificate.
      alias = Util.toString(isn.getFingerprint());
    } else if (autoAlias.equalsIgnoreCase(CERT_FINGERPRINT)) {
      alias = Util.toString(cert.getFingerprint());
    } else if (autoAlias.equalsIgnoreCase(CERT_SUBJECT)) {
      // subject uses the subject name's string form, so two certificates with the same subject get
      // the same alias.
      alias = cert.getSubject().toString();
    } else if (autoAlias.equalsIgnoreCase(CERT_SUBJECTKEYID)) {
      SubjectKeyIdentifier subKeyId = cert.getSubjectKeyIdentifier();
      // subkeyid needs the SubjectKeyIdentifier extension and throws for a certificate without it.
      if (subKeyId != null)
        alias = subKeyId.toString();
      else
        throw new Exception("Certificate doesn't contain a SubjectKeyIdentifier extension.");
    } else
      throw new Exception("Unknown autoalias option.");

    return alias;
  }

  public void printUsageCertExport() {
    System.out.println("");
    System.out.println("-export");
    System.out.println("\t -keystore <keystore file> -storepass <keystore passwd>");
    System.out.println("\t -alias <alias> [-sign | -encrypt] [-chain]");
    System.out.println("\t -file <outputfile>");
    System.out.println("");
  }

  public void printUsageCertReqCreate() {
    System.out.println("");
    System.out.println("-certreq");
    System.out.println("\t -keystore <keystore file> -storepass <keystore passwd>");
    System.out.println("\t -alias <alias> -keypass <alias passwd>");
    // -keylength and -sigalg feed the self-issued parameters that are built from -dname.
    System.out.println("\t [-dname <X.500 distinguished name> [-keylength <keylength>]"
        + "[-sigalg <sigalg>]]");
    System.out.println("\t [[-sigalg <cert sign alg>] [-validity <validity_in_days>]]");
    System.out.println("\t [[-usage <Encryption | Verification | Any>]]");
    System.out.println("\t [[-email <email address>] [-dnsname <name>] [-subjectkeyid]]");
    System.out.println("\t -file <outputfile>");
    System.out.println("");
  }

  public void printUsageCertReqImport() {
    System.out.println("");
    System.out.println("-importreqcert");
    System.out.println("\t -keystore <keystore file> -storepass <keystore passwd>");
    System.out.println("\t -alias <alias> -keypass <alias passwd>");
    System.out.println("\t -file <issued cert chain file>");
    System.out.println("");
  }

  public void printUsagePCertCreate() {

    System.out.println("");
    System.out.println("-createpersonal");
    // These are the type names getPersonalCertificateParameters accepts, compared ignoring case.
    System.out.println("\t -type <vendor/protocol - SelfIssued | Keon/CMP | Entrust/CMP | Entrust/SEP>");
    System.out.println("\t -keystore <keystore file> -storepass <keystore passwd>");
    System.out.println("\t -alias <alias> -keypass <alias passwd>");
    System.out.println("\t [[-host <host>] [-port <port>]] ");
    System.out.println("\t [-ref <reference number> -auth <auth code>]");
    System.out.println("\t [-dname <X.500 distinguished name> [-keylength <keylength>]"
        + "[-sigalg <sigalg>]]");
    System.out.println("\t [[-sigalg <cert sign alg>] [-validity <validity_in_days>]]");
    System.out.println("\t [[-usage <Encryption | Verification | Any>]]");
    System.out.println("\t [[-email <email address>] [-dnsname <name>] [-subjectkeyid]]");
    System.out.println("");
  }

  public void printUsagePCertExport() {
    System.out.println("");
    System.out.println("-exportpersonal"
        + "\t -keystore <keystore file> -storepass <keystore passwd>");
    System.out.println("\t -alias <alias> -keypass <alias passwd>");
    System.out.println("\t -file <*.p12> -p12pass <p12 passwd>");
    System.out.println("");
  }

  public void printUsagePCertImport() {
    System.out.println("");
    System.out.println("-importpersonal"
        + "\t -keystore <keystore file> -storepass <keystore passwd>");
    System.out.println("\t -alias <alias> -keypass <alias passwd>");
    // -novalid must be written exactly so, because parseOption matches it case-sensitively.
    System.out.println("\t -file <*.p12> -p12pass <p12 passwd> [-novalid]");
    System.out.println("");
  }

  public void printUsagePCertUpdate() {
    System.out.println("");
    System.out.println("");
    System.out.println("-updatepersonal");
    System.out.println("\t -type <vendor/protocol - Entrust/SEP | Entrust/CMP>");
    System.out.println("\t -keystore <keystore file> -storepass <keystore passwd>");
    System.out.println("\t -alias <alias> -keypass <alias passwd>");
    // In doUpdateCert, only an encryption usage switches to the encryption certificate; other
    // usages update the signing certificate.
    System.out
        .println("\t [[-host <host>] [-port <port>]] [-usage <usage of cert to update. ANY=Verification>]");
    System.out.println("");
  }

  public void printUsageTrustImport() {
    System.out.println("");
    System.out.println("-importcert");
    System.out.println("\t -keystore <keystore file> -storepass <keystore passwd>");
    System.out.println("\t [-alias <alias> |");
    // These autoalias values are the constants that getAlias compares against.
    System.out.println("\t  -autoalias <isnb64,isnhash,fingerprint,subject,subkeyid>]");
    System.out.println("\t -file <outputfile>");
    System.out.println("");
  }

  public void printUsageList() {
    System.out.println("");
    System.out.println("-list"
        + "\t -keystore <keystore file> -storepass <keystore passwd>");
    // -keypass is read only when -alias is given, for the key lookup in listEntry.
    System.out.println("\t -v [-alias <alias> -keypass <alias passwd>]");
    System.out.println("");
  }

  public void printUsageOrderChain() {
    System.out.println("");
    System.out.println("-orderchain");
    System.out.println("\t -keystore <keystore file> -storepass <keystore passwd>");
    System.out.println("\t -alias <alias> -keypass <alias passwd>");
    System.out.println("");
  }

  public void printUsagePrintISN() {
    System.out.println("");
    System.out.println("-printisn");
    // The file content expected here is the isnb64 alias form: issuer, underscore, serial.
    System.out.println("\t -file <with a base64issuer_base64serialno>");
    System.out.println("");
  }

  public void printUsageSelfCert() {
    System.out.println("");
    System.out.println("-selfcert");
    System.out.println("\t -keystore <keystore file> -storepass <keystore passwd>");
    System.out.println("\t -alias <alias> -keypass <alias passwd>  [-single]");
    System.out.println("\t -dname <X.500 distinguished name> [-sigalg <cert sign alg>]");
    System.out.println("");
  }

  public void printUsageCertIssue() {
    System.out.println("");
    System.out.println("-issuecert");
    System.out.println("\t -keystore <keystore file> -storepass <keystore passwd>");
    System.out.println("\t -alias <signer's alias> -keypass <signer's  passwd>");
    // This text serves both -issuecert and -issuecert2, as set in getCommands.
    System.out.println("\t [-sigalg <sigalg>] -file <cert request> ");
    System.out.println("");
  }

  public void printUsageHelp() {
    System.out.println("");
    System.out.println("-help");
    System.out.println("");
  }

  public void printUsageNone() {
    System.out.println("");
    System.out.println("No help provided for command");
    System.out.println("");
  }

}
