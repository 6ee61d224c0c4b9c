/*
 * Command-line tool that manages a certificate keystore: it parses flags into instance fields,
 * then runs exactly one command chosen from the first recognised command flag, or the last one if
 * several are given. Most commands open a CycloneKeyStore from the keystore file, alias and store
 * password. They then create or update key pairs through a certificate authority, import or export
 * PKCS#12 files and certificates, list entries, reorder or issue certificate chains, or print file
 * contents. Commands that change entries call store afterwards. All state is held in the fields
 * set during parsing, so defaults must be assigned before parsing for the flags to override them.
 * Printing usage ends the whole process.
 */
package com.elronor.crossworks.tools;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CMPCertificateParameters;
import com.elronor.crossworks.certmgmt.CMPCertificateUpdateParameters;
import com.elronor.crossworks.certmgmt.CertificateStore;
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
import com.elronor.crossworks.pki.SingleSelfCertificateAuthority;
import com.elronor.crossworks.pse.CycloneKeyStore;
import com.elronor.crossworks.util.Util;
import com.elronor.crossworks.x509.GeneralName;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.X509CertificateBuilder;
import com.elronor.crossworks.x509.X509CertificatePath;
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
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Pse is a tool that demonstrates working with keystores using
 * Crossworks. <br> <br>
 *
 *
 * The demo uses the Crossworks PKI and PSE package to validate a full chain and
 * to create and maintain a certificate managed keystore, which internally is 
 * managed by using the standard Java Cryptography Extensions (JCE) KeyStore API.
 */
public class Pse
{
    /**
     * Separator printed between entries by the listing and import methods and by printCerts.
     */
    static final String LINE 			= "********************************************************************************";

    /**
     * Command flags; isCommand matches an argument against these exactly and case-sensitively, and
     * the constructor dispatches on whichever one was parsed last.
     */
    static final String CMD_CREATE_PSE 	= "-createpersonal";  
    static final String CMD_UPDATE_PSE 	= "-updatepersonal"; 
    static final String CMD_EXPORT 		= "-export";
    static final String CMD_EXPORT_USER_CERTS = "-exportcert";
    static final String CMD_HELP 		= "-help";
    static final String CMD_IMPORT 		= "-import";
    static final String CMD_IMPORT_CERTS = "-importcert";
    static final String CMD_LIST_CERTS  = "-listcerts";
    static final String CMD_LIST       = "-list";
    static final String CMD_PRINT_P12  = "-printp12";
    static final String CMD_SELF_CERT  = "-selfcert";
    static final String CMD_ORDER_CHAIN = "-orderchain";
    static final String CMD_ISSUE_CERT = "-issuecert";
    static final String CMD_CERT_REQ   = "-certreq";
    static final String CMD_DELETE    = "-delete";
    static final String CMD_PRINT_ISN  = "-printisn";

    /**
     * Values stored in keyUsage by -sign, -encrypt and -both; when none of these flags is given
     * the field stays 0, and the export methods then fall through to their alias-based branch.
     */
    static final int SIGN = 1;
    static final int ENCRYPT = 2;
    static final int BOTH = 3;

    /**
     * Values accepted by -autoalias; getAlias compares them case-insensitively to pick how an
     * alias is derived from a certificate.
     */
    static final String ISSUER_SERIALNO_BASE64 = "isnb64";
    static final String ISSUER_SERIALNO_HASH = "isnhash";
    static final String CERT_FINGERPRINT = "fingerprint";
    static final String CERT_SUBJECT = "subject";
    static final String CERT_SUBJECTKEYID = "subkeyid";

    /**
     * Parsed option values shared by all command methods; fields without a default in the
     * constructor stay null until a flag sets them, and several commands check for null before
     * use.
     */
    String command;
    int keyUsage;
    String filename;
    String p12Passwd;
    String keystoreFilename;
    String keystoreAlias;
    String keystorePasswd;
    String keyPasswd;
    String host;
    int port;
    String refNum;
    String authCode;
    String dName;
    boolean exportChain;
    boolean exportToDb;
    boolean validate;
    boolean verbose;
    String sigAlg;
    int validity;
    String autoAlias;
    String type;
    /**
     * Null unless -usage is given; getSelfIssuedCertificateParameters may overwrite it with
     * VERIFICATION when a DSA signature algorithm is chosen.
     */
    CertificateUsage certUsage;
    int keyLength;
    String email;

    /**
     * Initializes Crossworks, examines the 
     * command line arguments to attempt to extract a command, after which
     * extraction of the command's arguments begins. The arguments are saved
     * as instance variables, and when the command line has been parsed 
     * a particular method will be called. <br>
     * <br>
     * If the constructor argument evaluates to CMD_CREATE_PSE, then a
     * certificate managed PKCS#12 PSE will be created. 
     * <br> <br> 
     * If the constructor argument evaluates to CMD_IMPORT, then a 
     * certificate managed PSE will be created by importing the PSE from 
     * a file formatted with the PKCS#12 standard. 
     * <br> <br> 
     * If the constructor argument evaluates to CMD_EXPORT, then a 
     * certificate managed PSE will be be exported a file formatted with the 
     * PKCS#12 standard. 
     * <br> <br> 
     * If the constructor argument evaluates to CMD_EXPORT_USER_CERTS, then 
     * the user's certificate(s) will be exported into a file formatted with 
     * the PKCS#7 standard. 
     * <br> <br> 
     * If the constructor argument evaluates to CMD_IMPORT_CERTS, then 
     * trusted certificates will be imported into a managed PSE.
     * <br> <br> 
     * If the constructor argument evaluates to CMD_LIST_CERTS, then 
     * the trusted certificates will be output to standard out.
     * <br> <br> 
     * If the constructor argument evaluates to CMD_DELETE, then 
     * delete a key or trusted certificate associated with the alias. 
     * <br> <br> 
     * If the constructor argument evaluates to CMD_LIST, then 
     * the certificate chain will be output to standard out.
     * <br> <br> 
     * If the constructor argument evaluates to CMD_PRINT_P12, then 
     * the user's credentials in the PKCS#12 file will be output to 
     * standard out.
     * <br> <br> 
     * If the constructor argument evaluates to CMD_SELF_CERT, then 
     * the user's public key will be signed in a self signed certificate.
     * <br> <br> 
     * If the constructor argument evaluates to CMD_CERT_REQ, then 
     * the user's public key will be converted into a certificate request. 
     * <br> <br> 
     * If the constructor argument evaluates to CMD_ORDER_CHAIN, then 
     * the user's certificate chain will be ordered from user up to 
     * root. 
     * <br> <br> 
     * If the constructor argument evaluates to CMD_PRINT_ISN, then 
     * the issuer and serial number will be parsed and output to 
     * standard out.
     * <br> <br> 
     * Construction of this object enables <b> Pse </b> to be used 
     * as a command line tool.
     * 
     * @param args [command] [<command arguments>] 
     */
    public Pse (String[] args) throws Exception {
        // The library is initialized before any keystore, certificate or authority call below,
        // with an empty list of PSE observer descriptors.
        Crossworks.getInstance ().initialize ();
	Crossworks.getInstance ().setPSEObserverDescriptors (new ArrayList ());
	// printUsage ends the process with System.exit, so with no arguments nothing after this point
	// runs.
	if (args.length == 0) {
	    printUsage ();
	}
	// Defaults are set before parsing so that any matching flag overrides them; "none" is not a
	// command, so a run with no command flag reaches printUsage at the end of the dispatch chain.
	verbose = false;
	validate = true;
	exportChain = false;
	exportToDb = false;
	command = "none";
	port = 709;
	sigAlg = "sha256WithRSAEncryption";
	keyLength = 2048;
	validity = 90;
	extractCmdLineValues(args);

	// Dispatch to one command; anything other than a known command ends in printUsage, which
	// exits.
	if (command.equals(CMD_HELP)) {
	    printUsage();
	} else if (command.equals(CMD_CREATE_PSE)) {
	    createPse();
	} else if (command.equals(CMD_UPDATE_PSE)) {
	    updatePse();
	} else if (command.equals(CMD_EXPORT)) {
	    exportP12();
	} else if (command.equals(CMD_EXPORT_USER_CERTS)) {
	    exportUserCerts();
	} else if (command.equals(CMD_IMPORT)) {
	    importP12();
	} else if (command.equals(CMD_IMPORT_CERTS)) {
	    // The certificate import is checked here rather than in a helper; the alias or autoalias
	    // is checked later by getAlias for each certificate.
	    if (keystoreFilename == null) {
		throw new Exception ("keystore filename missing");
	    }
	    if (keystorePasswd == null) {
		throw new Exception ("keystore password missing");
	    }
	    if (filename == null) {
		throw new Exception ("filename.p7c missing");
	    }
	    FileInputStream in = null;
	    try {
		in = new FileInputStream(filename);
		// Files ending in .p7c or .p7b, compared case-sensitively, are read as a PKCS#7
		// certificate bundle, and anything else as one certificate; for example "ca.p7b" takes the
		// bundle path and "ca.cer" the single path.
		importCerts(in, (filename.endsWith(".p7c") || filename.endsWith(".p7b")));
	    } finally {
		// Closed in finally so the input file is released even when parsing or storing throws.
		IoUtil.close(in);
	    }
	} else if (command.equals(CMD_LIST)) {
	    list ();
	} else if (command.equals(CMD_LIST_CERTS)) {
	    listTrustedCerts();
	} else if (command.equals(CMD_PRINT_P12)) {
	    printP12();
	} else if (command.equals(CMD_PRINT_ISN)) {
	    printIsn();
	} else if (command.equals(CMD_SELF_CERT)) {
	    selfSign();
	} else if (command.equals(CMD_ORDER_CHAIN)) {
	    orderCertChain();
	} else if (command.equals(CMD_ISSUE_CERT)) {
	    issueCert();
	} else if (command.equals(CMD_CERT_REQ)) {
	    certReq();
	} else if (command.equals(CMD_DELETE)) {
	    delete ();
	} else {
	    printUsage();
	}
    }

    /**
     * Removes the entry named by -alias: a trusted certificate entry is deleted as such, and any
     * other entry is treated as a key entry; requires -keystore, -alias and -storepass.
     */
    private void delete () throws Exception {
	CycloneKeyStore cyKeyStore = 
	    CycloneKeyStore.getInstance (keystoreFilename, keystoreAlias,
					 keystorePasswd.toCharArray());
	if (cyKeyStore.isCertificateEntry (keystoreAlias)) {
	    System.out.println ("Deleting trusted entry for alias: " + keystoreAlias);
	    cyKeyStore.deleteCertificateEntry (keystoreAlias);
	} else {
	    System.out.println ("Deleting key for alias: " + keystoreAlias);
	    cyKeyStore.deleteKey(keystoreAlias);
	}
	// Called after the change, as in the other commands that alter entries, so the deletion is
	// written back to the keystore file.
	cyKeyStore.store();
    }

    /**
     * Issue a certificate for the request read from the file, signed with
     * this keystore's signing key, and save it together with the signing
     * chain as a .p7c file.
     * @throws Exception
     */
    public void issueCert () throws Exception {
	// The issued certificate's lifespan is fixed here and does not use -validity; the local sigAlg
	// is the AlgorithmIdentifier that getSigAlgId resolves from the -sigalg string.
	ValidityPeriod lifespan = new ValidityPeriod (2, 1);
	AlgorithmIdentifier sigAlg = getSigAlgId ();
	CycloneKeyStore keystore =
	    CycloneKeyStore.getInstance (keystoreFilename, keystoreAlias,
					 keystorePasswd.toCharArray());

	X509Certificate issuerCert =
	    (X509Certificate) keystore.getSigningCertificate ();
	// The issuer key is read with the store password, not -keypass, so both must match for this
	// command.
	PrivateKey issuerKey = keystore.getSigningKey (keystorePasswd.toCharArray());
	// -file names the certificate request to read; the same name, with its extension replaced, is
	// used for the output.
	CertificateRequest certRequest = new CertificateRequest (Util.readFile (filename));
	X509CertificateBuilder factory = new X509CertificateBuilder ();
	X509Certificate eeCert =
            factory.issueCertificate (certRequest, issuerCert, issuerKey, sigAlg,
				      lifespan, null);

	// construct the output side of the chain.
	X509Certificate [] chain = (X509Certificate []) 
	    keystore.getSigningCertificateChain ();
	// The issuer's signing chain is the base of the output path, and the newly issued end-entity
	// certificate is then added to it.
	X509CertificatePath path = new X509CertificatePath (chain);
	path.addCertificate (eeCert);
	// The output name drops everything from the last dot and appends ".p7c": "req.p10" becomes
	// "req.p7c", and "request" with no dot becomes "request.p7c".
	int length = filename.length ();
	int extension = filename.lastIndexOf(".");
	if (extension != -1) {
	    length = extension;
	}
	String outputFilename = filename.substring(0, length) + ".p7c";
	FileOutputStream out = null;
	try {
	    out = new FileOutputStream(outputFilename);
	    path.writeTo (out);
	} finally {
	    IoUtil.close(out);
	}
	System.out.println ("Saved following certs in : " + outputFilename);
	// Prints the saved path in the order the path reports as ordered, not the order the
	// certificates were added.
	printCerts (path.getOrderedCertificatesAsArray (), System.out, verbose);
    }

    /**
     * Generates and saves a self-signed key pair for -alias through createSelfSignCert, then
     * writes a PKCS#10 request for its public key and subject to -file.
     */
    public void certReq () throws Exception {
	CertificateAndPrivateKey pair = createSelfSignCert ();
	X509Certificate certificate = pair.getCertificate ();
	CertificateRequest certRequest =
	    new CertificateRequest 
		(certificate.getPublicKey (), certificate.getSubject ());
	// The request signature follows the key algorithm rather than -sigalg: a key whose algorithm
	// name equals "DSA", ignoring case, is signed with dsaWithSHA1, and any other key with
	// sha1WithRSAEncryption.
	AlgorithmIdentifier signAlg = AlgorithmIdentifier.sha1WithRSAEncryption;
	if (certificate.getPublicKey ().getAlgorithm().equalsIgnoreCase("DSA")) {
	    signAlg = AlgorithmIdentifier.dsaWithSHA1;
	}
	certRequest.sign(signAlg, pair.getPrivateKey ());
	Util.saveToFile (certRequest.getEncoded (), filename);
	System.out.println ("Saved following certificate request to: " + filename);
    }

    /**
     * Shared by -selfcert and -certreq; requires keystore file, alias, store password and key
     * password, and saves the new pair before returning it.
     */
    private CertificateAndPrivateKey createSelfSignCert () throws Exception {
	checkKeystoreValues();
	System.out.println ("Creating a key pair for: " + keystoreAlias);
	CycloneKeyStore keystore = 
	    CycloneKeyStore.getInstance (keystoreFilename, keystoreAlias,
					 keystorePasswd.toCharArray());
	SelfIssuedCertificateParameters params = 
	    (SelfIssuedCertificateParameters)getSelfIssuedCertificateParameters();
	
	// The "SelfIssued" factory type is cast to SingleSelfCertificateAuthority; register yields the
	// generated certificate-and-key pairs.
	SingleSelfCertificateAuthority ca =
	    (SingleSelfCertificateAuthority)
	    CertificateAuthorityFactory.getInstance ("SelfIssued", params);
	Collection keys = ca.register();
	Iterator i = keys.iterator();
	// An empty result is an error; when several pairs are returned only the first is saved and
	// returned.
	if (!i.hasNext()) {
	    throw new CertificateAuthorityException 
		("No personal certificate was created: " + keys.size()); 
	}
	
	CertificateAndPrivateKey pair = (CertificateAndPrivateKey) i.next();
	saveKeyPair (pair, keystore);
	return pair;
    }

    /**
     * Creates keys for -alias through the authority named by -type, with parameters built by
     * getPersonalCertificateParameters, and saves every returned pair into the keystore.
     */
    public void createPse () throws Exception {
	// create a new keystore to store the instance of a PSE.
	PersonalCertificateParameters params = null;

	CycloneKeyStore keystore = 
	    CycloneKeyStore.getInstance (keystoreFilename, keystoreAlias,
					 keystorePasswd.toCharArray());
	params = getPersonalCertificateParameters();

	CertificateAuthority ca = CertificateAuthorityFactory.getInstance(type, params);

	Collection keys = ca.register();

	// No pairs returned means nothing was enrolled, reported as an error with the count 0.
	if (keys.size() < 1) {
	    throw new CertificateAuthorityException 
		("No personal certificate was created: " + keys.size()); 
	}
        
	Iterator i =  keys.iterator();
	// Each pair is saved separately, and saveKeyPair stores the keystore after each one, so two
	// pairs cause two writes.
	while (i.hasNext()) {
	    CertificateAndPrivateKey pair = (CertificateAndPrivateKey) i.next();
	    saveKeyPair (pair, keystore);
	}
	System.out.println ("Created PSE for: " + keystoreAlias);
    }

    /**
     * Routes a pair into the keystore by its certificate usage, in this order: encryption first,
     * then verification (signing), then Any, which sets the same key and path in both roles. A
     * usage matching none of the three sets nothing, but the keystore is still stored and the
     * certificate printed. Keys are protected with the store password.
     */
    protected void saveKeyPair (CertificateAndPrivateKey pair,
				CycloneKeyStore keystore) throws KeyStoreException {
	if (pair.getCertificateUsage().isEncryption()) {
	    keystore.setEncryptionKey (pair.getPrivateKey(),
				       keystorePasswd.toCharArray(),
				       pair.getPathAsArray());
	} else if (pair.getCertificateUsage().isVerification()) {
	    keystore.setSigningKey(pair.getPrivateKey(),
				   keystorePasswd.toCharArray(),
				   pair.getPathAsArray());
	} else if (pair.getCertificateUsage().isAny()) {
	    keystore.setEncryptionKey (pair.getPrivateKey(),
				       keystorePasswd.toCharArray(),
				       pair.getPathAsArray());
	    keystore.setSigningKey(pair.getPrivateKey(),
				   keystorePasswd.toCharArray(),
				   pair.getPathAsArray());
	}
	keystore.store();
	System.out.println("Saved keys for: " + keystoreAlias);
	printCert (pair.getCertificate (), System.out, verbose);
	System.out.println();
    }

    /**
     * Builds enrollment parameters from -type, matched case-insensitively. The two CMP types and
     * the SEP type all produce the same CMPCertificateParameters from -ref, -auth, -host and -port
     * (default 709). "SelfIssued" delegates to the self-issued builder, and any other value is
     * rejected.
     */
    private PersonalCertificateParameters getPersonalCertificateParameters() throws Exception {
	PersonalCertificateParameters params;
	if ((type.equalsIgnoreCase("Entrust/CMP")) || 
	    (type.equalsIgnoreCase("Keon/CMP")))
	{
	    // Both enrollment values are required for the CMP types; they are checked before the host
	    // is used.
	    if (authCode == null) {
		throw new IllegalArgumentException ("authorization code missing");
	    }
	    if (refNum == null) {
		throw new IllegalArgumentException ("reference number missing");
	    }
	    params = new CMPCertificateParameters(refNum,
						  authCode,
						  new HostPort(host, port));
	}
	else if (type.equalsIgnoreCase("Entrust/SEP")) {
	    if (authCode == null) {
		throw new IllegalArgumentException ("authorization code missing");
	    }
	    if (refNum == null) {
		throw new IllegalArgumentException ("reference number missing");
	    }
	    params = new CMPCertificateParameters(refNum,
						  authCode,
						  new HostPort(host, port));
	}
	else if (type.equalsIgnoreCase("SelfIssued")) {
	    params = getSelfIssuedCertificateParameters();
	}
	else {
	    throw new Exception("Unsupported vendor/protocol <<" + type + ">>");
	}
	return params;
    }

    /**
     * Builds self-issued certificate parameters from -dname, -sigalg, -keylength (default 2048),
     * -validity (default 90) and the optional -usage and -email values.
     */
    protected PersonalCertificateParameters getSelfIssuedCertificateParameters() throws Exception { 
	if (dName == null) {
	    throw new IllegalArgumentException ("dname missing");
	}
	// A -sigalg equal to the dsaWithSHA1 name, ignoring case, forces the usage to VERIFICATION
	// whatever -usage said; the shorter "dsa" alias that getSigAlgId accepts does not match here.
	if (sigAlg.equalsIgnoreCase(AlgorithmIdentifier.dsaWithSHA1.getName())) {
	    certUsage = CertificateUsage.VERIFICATION;
	} 
	ValidityPeriod validityPeriod = new ValidityPeriod (validity, 5);
	X500Name subject = X500Name.getInstance (dName); 
        
	// Add some key usage and subject alternative names
	X509Extensions extensions = new X509Extensions();
	// A key usage extension is added only when a usage is known, and a subject alternative name
	// only when -email was given, so the extension set may be empty.
	if (certUsage != null) {
	    extensions.addExtension(certUsage.toKeyUsage());
	}
	if (email != null) {
	    extensions.addExtension (new SubjectAltName (new GeneralName (1, email)));
	}
	return new SelfIssuedCertificateParameters(sigAlg,
                                                   keyLength,
                                                   extensions,
                                                   validityPeriod,
                                                   subject);
    }

    /**
     * Asks the authority named by -type to renew a certificate. The current signing certificate
     * and the signing key, read with -keypass, authenticate the request, and the new pair is saved
     * by its own usage. -usage must be given, because it is read unconditionally below.
     */
    public void updatePse () throws Exception 
    {
	CycloneKeyStore keystore = 
	    CycloneKeyStore.getInstance (keystoreFilename, keystoreAlias,
					 keystorePasswd.toCharArray());
	X509Certificate certToUpdate = 
	    (X509Certificate) keystore.getSigningCertificate ();
	X509Certificate verificationCert = 
	    (X509Certificate) keystore.getSigningCertificate ();
	PrivateKey signingKey = 
	    keystore.getSigningKey (keyPasswd.toCharArray());
	
	// With an encryption usage the certificate to renew becomes the encryption certificate; the
	// verification certificate and signing key stay the signing ones.
	if (certUsage.isEncryption()) {
	    certToUpdate = (X509Certificate) keystore.getEncryptionCertificate();
	}

	PersonalCertificateParameters params = 
	    new CMPCertificateUpdateParameters(certToUpdate,
					       verificationCert,
					       signingKey,
					       new HostPort(host, port));
	CertificateAuthority ca = CertificateAuthorityFactory.getInstance (type, params);
	CertificateAndPrivateKey pair = ca.update();
	saveKeyPair (pair, keystore);
    }

    /**
     * Imports a PKCS#12 key into the keystore; requires -file, -keystore, -alias, -storepass and
     * -keypass, and uses -p12passwd if given.
     */
    public void importP12 () throws Exception {
	checkImportExportValues();

	CycloneKeyStore cyKeyStore = 
	    CycloneKeyStore.getInstance (keystoreFilename, keystoreAlias,
					 keystorePasswd.toCharArray());

	X509CertificatePathValidator validator = null; 
	if (validate) {
	    // when we're not validating the incoming key, setting a null value on the P12/PSE API disables validation
	    validator = new X509CertificatePathValidator();
	}
    
	// Without -p12passwd an empty password is passed to the import.
	char[] pkcs12Passwd = "".toCharArray ();
	if (p12Passwd != null) {
	    pkcs12Passwd = p12Passwd.toCharArray();
	}

	FileInputStream stream = null;
	try {
	    stream = new FileInputStream (filename);
	    cyKeyStore.importKey (stream,
				  pkcs12Passwd,
				  keyPasswd.toCharArray (),
				  validator);
	} finally {
	    IoUtil.close(stream);
	    cyKeyStore.store();
	}
    }
   
    /**
     * Writes a key and its certificates to a PKCS#12 file: -encrypt exports the encryption key,
     * -sign the signing key, and -both or no flag exports the key under -alias. Unlike import,
     * -p12passwd is required here.
     */
    public void exportP12() throws Exception 
    {
	checkImportExportValues();

	CycloneKeyStore cyKeyStore = 
	    CycloneKeyStore.getInstance (keystoreFilename, keystoreAlias,
					 keystorePasswd.toCharArray());

	// The output file is opened, and so created or truncated, before the export runs.
	FileOutputStream stream = new FileOutputStream (filename);
	try {
	    if (keyUsage == ENCRYPT) {
		cyKeyStore.exportEncryptionKey 
		    (stream, p12Passwd.toCharArray(), keyPasswd.toCharArray());
	    } else if (keyUsage == SIGN) {
                cyKeyStore.exportSigningKey 
		    (stream, p12Passwd.toCharArray(), keyPasswd.toCharArray());
	    } else {
                cyKeyStore.exportKey 
		    (keystoreAlias, stream, p12Passwd.toCharArray(), keyPasswd.toCharArray());
	    }
	} finally {
	    stream.close();
	}
    }

    /**
     * Exports the user's certificate, or the whole chain with -chain, to -file and/or the
     * certificate store with -tocertsdb; at least one destination must be given.
     */
    public void exportUserCerts () throws Exception 
    {
	if (keystoreFilename == null) {
	    throw new Exception ("keystore filename missing");
	}
	if (keystoreAlias == null) {
	    throw new Exception ("keystore alias missing");
	}
	if (keystorePasswd == null) {
	    throw new Exception ("keystore password missing");
	}
	if ((filename == null) && (!exportToDb)) {
	    throw new Exception ("filename or certsDb missing");
	}

	CycloneKeyStore keyStore = 
	    CycloneKeyStore.getInstance (keystoreFilename, keystoreAlias,
					 keystorePasswd.toCharArray());

	// determine which certificates to be exported.
	if (exportChain) { // export the certificate chain
	    exportUserChain (keyStore, keyUsage);
	} else { // just export the certificate for this alias
	    exportUserCert (keyStore, keyUsage);
	}
    }

    /**
     * Collects the chain selected by keyUsage: -both joins the signing chain followed by the
     * encryption chain, so 3 signing and 2 encryption certificates give 5, with signing at indexes
     * 0 to 2 and encryption at 3 and 4. A missing side is skipped. No flag uses the chain under
     * -alias.
     */
    public void exportUserChain (CycloneKeyStore keyStore, int keyUsage) throws Exception
    {
	X509Certificate[] usersCerts = null;

	if (keyUsage == ENCRYPT) {
	    usersCerts = 
		(X509Certificate[]) keyStore.getEncryptionCertificateChain ();
	} else if (keyUsage == SIGN) {
	    usersCerts = 
		(X509Certificate[]) keyStore.getSigningCertificateChain ();
	} else if (keyUsage == BOTH) {
	    X509Certificate[] encryptCerts =
		(X509Certificate[]) keyStore.getEncryptionCertificateChain ();
	    X509Certificate[] signingCerts = 
		(X509Certificate[]) keyStore.getSigningCertificateChain ();

	    // When both chains are missing, usersCerts stays null and the check below throws after
	    // this message.
	    if (encryptCerts == null && signingCerts == null) {
		System.err.println("No certificates to export");    
	    } else if (encryptCerts == null) {
		usersCerts = new X509Certificate[signingCerts.length];
		System.arraycopy (signingCerts, 0, usersCerts, 0, signingCerts.length);
	    } else if (signingCerts == null) {
		usersCerts = new X509Certificate[encryptCerts.length];
		System.arraycopy (encryptCerts, 0, usersCerts, 0, encryptCerts.length);
	    } else {
		usersCerts =
		    new X509Certificate[signingCerts.length + encryptCerts.length];
		System.arraycopy (signingCerts, 0, usersCerts, 0, signingCerts.length);
		System.arraycopy (encryptCerts, 0, usersCerts, signingCerts.length, encryptCerts.length);
	    }
	} else {
	    usersCerts = (X509Certificate[]) keyStore.getCertificateChain(keystoreAlias);
	}

	if (usersCerts == null) {
	    throw new Exception ("No certificates to export");    
	}
	
	System.out.println ("Number of certificates to export: " + usersCerts.length);

	for (int i = 0; i < usersCerts.length; i++) {
	    System.out.println ("Exporting Certificate: ");
	    System.out.println("\t" + usersCerts[i].getSubject ());
	    // Serial numbers are shown in hexadecimal.
	    System.out.println("\t" + usersCerts[i].getSerialNumber().toString(16));
	}

	// Both destinations may be used in one run: the file gets a PKCS#7 certificates-only structure
	// and the store gets the same certificates as one path.
	if (filename != null) {
	    FileOutputStream out = null;
	    try {
		out = new FileOutputStream(filename);
		CertificatesOnly pkcs7 = new CertificatesOnly(usersCerts);
		pkcs7.writeTo(out);
	    } finally {
		IoUtil.close(out);
	    }
	}

	if (exportToDb) {
	    CertificateStore certStore =
		Crossworks.getInstance ().getCertificateStore ();
	    certStore.addCertificates (new X509CertificatePath (usersCerts));
	}
    }

    /**
     * Exports one certificate chosen the same way as in exportUserChain: encryption, signing, or
     * the entry under -alias.
     */
    public void exportUserCert (CycloneKeyStore keyStore, int keyUsage) throws Exception 
    {        
	X509Certificate usersCert = null;

	// Get the certificate from the keystore. This is performed
	// differently for encryption and signing
	if (keyUsage == ENCRYPT) {
	    usersCert = (X509Certificate) keyStore.getEncryptionCertificate();
	} else if (keyUsage == SIGN) {
	    usersCert = (X509Certificate) keyStore.getSigningCertificate();
	} else {
	    usersCert = (X509Certificate) keyStore.getCertificate(keystoreAlias);
	}

	if (usersCert == null) {
	    throw new Exception ("No certificates to export");    
	}

	System.out.println ("Exporting Certificate: ");
	System.out.println("\t" + usersCert.getSubject ());
	System.out.println("\t" + usersCert.getSerialNumber().toString(16));

	if (filename != null) {
	    // Export to a binary X.509 file
	    FileOutputStream out = null;
	    try {
		out = new FileOutputStream(filename);
		usersCert.writeTo(out);
	    } finally {
		IoUtil.close(out);
	    }
	}

	// Wrapped in an array so the shared exportToDb helper can add it; that helper does nothing
	// unless -tocertsdb was given.
	X509Certificate[] certs = new X509Certificate[] {usersCert};
	exportToDb (certs);
    }

    /**
     * Imports trusted certificates from the stream; the certificates it returns are passed on so
     * that -tocertsdb also adds them to the certificate store.
     */
    public void importCerts(InputStream in, boolean p7c) throws Exception {

	CycloneKeyStore keyStore = 
	    CycloneKeyStore.getInstance (keystoreFilename, keystoreAlias,
					 keystorePasswd.toCharArray());
	// depending on the flag, either import either a pkcs7 cert or a certificate.
	exportToDb (p7c ? importPkcs7Certs(in, keyStore) :
                    importCert(in, keyStore));
    }

    /**
     * Reads a single certificate, names it with getAlias, stores it as a trusted entry and returns
     * it as a one-element array.
     */
    protected X509Certificate[] importCert(InputStream in, CycloneKeyStore keyStore) throws Exception 
    {
	X509Certificate[] certs = new X509Certificate[1]; 

	try {
	    certs[0] = new X509Certificate( in );
	    String alias = getAlias (certs[0]);
	    System.out.println ("Importing trusted certificate with alias of: " + alias + "\n");

	    printCert (certs[0], System.out, verbose);

	    keyStore.setCertificateEntry (alias, certs[0]);

	    keyStore.store();

	    return certs;
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new Exception ("Certificate file could not be parsed: " + e.getMessage());
	}
    }

    /**
     * Reads a PKCS#7 certificates-only bundle and adds each certificate as a trusted entry. With
     * -alias every certificate gets that same alias; with -autoalias each alias comes from the
     * certificate itself. The keystore is stored once after the loop.
     */
    protected X509Certificate[] importPkcs7Certs(InputStream in, CycloneKeyStore keyStore) throws Exception 
    {
	try {
	    CertificatesOnly p7 = new CertificatesOnly( in );
	    X509Certificate[] certs = p7.getCertificates();

	    System.out.println (LINE);
	    for (int i = 0; i < certs.length; i++) {
		String alias = getAlias(certs[i]);
		keyStore.setCertificateEntry(alias, certs[i]);
		System.out.println("Importing trusted certificate with alias of: " + alias + "\n");
		printCert(certs[i], System.out, verbose);
		System.out.println (LINE);
	    }

	    keyStore.store();
	    return certs;
	} catch(Exception e) {
	    e.printStackTrace ();
	    throw new Exception("Certificate p7c file could not be parsed: " + e.getMessage());
	}
    }

    // Adds the certificates to the certificate store when -tocertsdb was given
    public void exportToDb (X509Certificate[] certs) 
	throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertStoreException 
    {
	// No-op unless -tocertsdb was given; certificates are added one at a time rather than as a
	// path.
	if (exportToDb) {
	    CertificateStore certStore =
		Crossworks.getInstance ().getCertificateStore ();
	    for (int i = 0; i < certs.length; i++) {
		certStore.addCertificate(certs[i]);
	    }
	}
    }

    /**
     * With -alias only that entry is shown, and -keypass is then also needed to read a key;
     * without -alias every entry is listed.
     */
    public void list () throws Exception {
	if(keystoreFilename == null) {
	    throw new Exception("keystore filename missing");
	}
	if(keystorePasswd == null) {
	    throw new Exception("keystore password missing");
	}
	if(keystoreAlias != null) {
	    listEntry ();
	} else {
	    listCerts();
	}
    }

    protected void listCerts () throws Exception {
	// Entry counter shown as [1], [2], and so on, in the order the keystore enumerates its
	// aliases.
	int i = 1;
	CycloneKeyStore keyStore = 
	    CycloneKeyStore.getInstance (keystoreFilename, keystoreAlias,
					 keystorePasswd.toCharArray());

	X509Certificate cert = null;
	X509Certificate[] chain = null;
	String alias = null;
	String entryType = null;

	Enumeration enumeration = keyStore.aliases();

	System.out.println (LINE);

	while(enumeration.hasMoreElements()) {
	    alias = (String)enumeration.nextElement();
	    // Trusted certificate entries give a single certificate; every other entry is treated as a
	    // key entry and its chain is read.
	    if (keyStore.isCertificateEntry(alias)) {
		entryType = "Trusted Certificate";
		cert = (X509Certificate) keyStore.getCertificate(alias);
	    } else {
		entryType = "Subject Certificate";
		chain = (X509Certificate []) keyStore.getCertificateChain(alias);
	    }
	    System.out.println ("[" + i++ + "] Entry");
	    System.out.println ("Entry type: " + entryType);
	    System.out.println ("Alias: '" + alias + "'");
	    System.out.println ();
	    if (chain != null) {
		System.out.println ("Chain length: " + chain.length);
		printCerts (chain, System.out, verbose);
	    } else if (cert != null) {
		printCert (cert, System.out, verbose);
	    } else {
		System.out.println ("No certificate.");
	    }
	    System.out.println (LINE);
	    // The chain is cleared after each entry so that a later trusted entry is not printed with
	    // an earlier key entry's chain.
	    chain = null;
	}
    }

    /**
     * Shows the entry for -alias. For a key entry the key is read with -keypass, and "Key:
     * available" is printed only when that returns a key.
     */
    protected void listEntry () throws Exception {
	PrivateKey key = null;
	X509Certificate cert = null;
	X509Certificate[] chain = null;
	String entryType = null;

	CycloneKeyStore keyStore = 
	    CycloneKeyStore.getInstance (keystoreFilename, keystoreAlias,
					 keystorePasswd.toCharArray());
	if (keyStore.isCertificateEntry (keystoreAlias)) {
	    entryType = "Trusted Certificate";
	    cert = (X509Certificate) keyStore.getCertificate (keystoreAlias);
	} else {
	    entryType = "Subject Certificate";
	    chain = (X509Certificate []) 
		keyStore.getCertificateChain(keystoreAlias);
	    key = keyStore.getKey(keystoreAlias, keyPasswd.toCharArray());
	}

	System.out.println ("Entry type: " + entryType);
	System.out.println ("Alias: '" + keystoreAlias + "'");

	if (key != null) {
	    System.out.println ("Key: available");
	}
	System.out.println ();
	if (chain != null) {
	    System.out.println ("Chain length: " + chain.length);
	    printCerts (chain, System.out, verbose);
	} else if (cert != null) {
	    printCert (cert, System.out, verbose);
	} else {
	    System.out.println ("No certificate.");
	}
    }

    /**
     * Lists only trusted certificate entries, numbered from 1 and skipping key entries.
     */
    public void listTrustedCerts () throws Exception {
	if (keystoreFilename == null) {
	    throw new Exception ("keystore filename missing");
	}
	if (keystorePasswd == null) {
	    throw new Exception ("keystore password missing");
	}
	CycloneKeyStore keyStore = 
	    CycloneKeyStore.getInstance (keystoreFilename, keystoreAlias,
					 keystorePasswd.toCharArray());
	int i = 1;
	X509Certificate cert = null;
	String alias = null;
	Enumeration enumeration = keyStore.aliases();

	System.out.println (LINE);

	while(enumeration.hasMoreElements()) {
	    alias = (String) enumeration.nextElement();
	    if (keyStore.isCertificateEntry (alias)) {
		cert = (X509Certificate) keyStore.getCertificate (alias);
		System.out.println ("Alias: '" + alias + "'");
		System.out.println ();
		System.out.println ("[" + i++ + "] Certificate: ");
		printCert (cert, System.out, verbose);
		System.out.println (LINE);
	    }
	}
    }

    /**
     * Collects the trusted certificates in alias enumeration order into an array whose runtime
     * type is X509Certificate[]; an empty keystore gives an empty array. Copying a non-X.509
     * certificate into it would throw ArrayStoreException.
     */
    public Certificate[] getTrustedCerts(CycloneKeyStore keyStore) throws KeyStoreException {

	Certificate cert = null;
	String alias = null;
	Vector certs = new Vector();

	Enumeration enumeration = keyStore.aliases();
	while(enumeration.hasMoreElements()) {
	    alias = (String)enumeration.nextElement();
	    if(keyStore.isCertificateEntry(alias)) {
		cert = keyStore.getCertificate(alias);
		certs.addElement(cert);
	    }
	}

	Certificate[] certList = new X509Certificate[certs.size()];
	certs.copyInto(certList);

	return certList;
    }

    /**
     * Rewrites the chain under -alias so the user certificate comes first, keeping the same key;
     * requires all four keystore values.
     */
    public void orderCertChain() throws Exception {
	checkKeystoreValues();

	CycloneKeyStore keyStore = 
	    CycloneKeyStore.getInstance (keystoreFilename, keystoreAlias,
					 keystorePasswd.toCharArray());
	Certificate[] chain = keyStore.getCertificateChain (keystoreAlias);
	PrivateKey key = keyStore.getKey (keystoreAlias, keyPasswd.toCharArray());

	// order the certificate path user first, and store
	X509CertificatePath x509Chain = 
	    new X509CertificatePath ((X509Certificate[]) chain);

	x509Chain.orderCertificatesUserFirst();
        
	// toArray reuses the existing chain array when the ordered list fits in it, and the reordered
	// array is then written back with the unchanged key.
	chain = 
	    x509Chain.getOrderedCertificates ().toArray (chain);

	keyStore.setKey(keystoreAlias, key, keyPasswd.toCharArray(), chain);

	keyStore.store();
    }

    /**
     * Prints a PKCS#12 file's structure before and after unprotecting it with -p12passwd, then
     * reopens the file to decode the certificate and key pair and print the private key.
     */
    public void printP12 () throws Exception {
	if(p12Passwd == null) {
	    throw new Exception("keystore password missing");
	}
	if(filename == null) {
	    throw new Exception("filename missing");
	}

	FileInputStream p12Stream = new FileInputStream(filename);
	PKCS12 p12 = new PKCS12(p12Stream);
	System.out.println ("==== Before decryption =====");
	System.out.println (p12);
	System.out.println ("==== Before decryption =====");
	p12.unprotect (p12Passwd.toCharArray ());
	System.out.println ("==== After decryption ====");
	System.out.println (p12);
	System.out.println ("==== After decryption ====");

	p12Stream.close ();

	// A fresh stream is opened because the first one was read and closed by the PKCS12 parsing
	// above.
	p12Stream = new FileInputStream (filename);
	System.out.println ("==== After key decryption ====");
	CertificateAndPrivateKey certKey = 
	    new CertificateAndPrivateKey(p12Stream, p12Passwd);
	System.out.println(certKey.getPrivateKey());
	System.out.println("==== After key decryption ====");
	p12Stream.close();
    }

    /**
     * Reads a file holding "issuer_serial" and prints both parts; the first underscore separates
     * them, which matches the isnb64 alias format built in getAlias.
     */
    private void printIsn() throws Exception 
    {
	byte[] bin_isn = Util.readFile(filename);
	String str_isn = new String(bin_isn, StringUtil.getEncodingName());
	int indexOfSep = str_isn.indexOf("_");
	String strSerialNumber = str_isn.substring(indexOfSep + 1);
	BigInteger serialNumber = null;

	// The serial is tried as decimal, then hexadecimal, then Base64, in that order: "1234" is read
	// as decimal 1234, not 0x1234, while "ff" fails decimal and becomes 255.
	try {
	    serialNumber = new BigInteger(strSerialNumber, 10);
	    System.out.println("Decoded serial number as a radix 10 string");
	} catch (NumberFormatException e1) {
	    try {
		serialNumber = new BigInteger(strSerialNumber, 16);
		System.out.println("Decoded serial number as a radix 16 string");
	    } catch (NumberFormatException e2) {
		try {
		    byte[] serialNumBin = Base64.decode(strSerialNumber);
		    serialNumber = new BigInteger(serialNumBin);
		    System.out.println("Decoded serial number as a base64 encoded BigInteger value");
		} catch (IOException e) {
		    System.out.println ("Unable to parse serial number \"" + strSerialNumber + '"');
		}
	    }
	}

	System.out.println ("Serial Number (hex): " + serialNumber.toString (16));
	System.out.println ("Serial Number      : " + serialNumber.toString (10));

	// Everything before the separator is passed unchanged to X500Name.getInstance as the issuer.
	String issuer64 = str_isn.substring(0, indexOfSep);
	X500Name issuer = X500Name.getInstance(issuer64);
	System.out.println ("Issuer Name        : " + issuer);
    }

    /**
     * Print information about the certificates in an array.
     *
     * @param certs Certificates to print information about.
     * @param out <code>PrintStream</code> to print information to.
     */
    public static void printCerts (X509Certificate[] certs, PrintStream out, boolean verbose) throws Exception {
	X509Certificate cert = null;
	out.println("Number of Certificates: " + certs.length);
	out.println (LINE);
	for (int i=0; i<certs.length; i++) {
	    cert = certs[i];
	    out.println("[" + (i+1) + "]" + " Certificate: ");
	    printCert(cert, out, verbose);
	    out.println(LINE);
	}
    }
    
    /**
     * Print information about the certificates in a collection.
     *
     * @param certs Certificates to print information about.
     * @param out <code>PrintStream</code> to print information to.
     */
    public static void printCerts (Collection certs, PrintStream out, boolean verbose) throws Exception {
	// Elements must be X509Certificate instances, since toArray into an X509Certificate[] throws
	// ArrayStoreException for any other type.
	X509Certificate [] array = 
	    (X509Certificate []) 
	    certs.toArray (new X509Certificate[certs.size()]);
	printCerts (array, out, verbose);
    }

    /**
     * Print information about an X.509 certificate
     *
     * @param cert Certificate to print information about.
     * @param out <code>PrintStream</code> to print information to.
     */
    public static void printCert(X509Certificate cert, PrintStream out, boolean verbose) {
 	// Detail depends on verbose, which -v sets in the tool.
 	out.println(cert.toString(verbose));
    }

    /**
     * The pair from createSelfSignCert is already saved in the keystore, so the returned value is
     * not needed here.
     */
    public void selfSign () throws Exception {
	createSelfSignCert ();
    }

    /**
     * All work runs in the constructor; any exception is reported on standard error with its stack
     * trace instead of being rethrown.
     */
    public static void main(String args[]) {
	try {
	    new Pse(args);
	} catch (Exception e) {
	    System.err.println("Caught exception: " + e);
	    System.err.println();
	    e.printStackTrace();
	}
    }

    /**
     * Exact, case-sensitive match against the command constants; "-HELP" is not a command.
     */
    protected boolean isCommand (String arg) {
	if (arg.equals(CMD_DELETE) ||
	    arg.equals(CMD_EXPORT) ||
	    arg.equals(CMD_IMPORT) ||
	    arg.equals(CMD_IMPORT_CERTS) ||
	    arg.equals(CMD_LIST) ||
	    arg.equals(CMD_LIST_CERTS) ||
	    arg.equals(CMD_EXPORT_USER_CERTS) ||
	    arg.equals(CMD_CREATE_PSE) ||
	    arg.equals(CMD_UPDATE_PSE) ||
	    arg.equals(CMD_PRINT_P12) ||
	    arg.equals(CMD_PRINT_ISN) ||
	    arg.equals(CMD_SELF_CERT) ||
	    arg.equals(CMD_HELP) ||
	    arg.equals(CMD_ORDER_CHAIN) ||
	    arg.equals(CMD_ISSUE_CERT) ||
	    arg.equals(CMD_CERT_REQ) ||
	    arg.equals(CMD_HELP))
	    {
		return true;
	    }
	return false;
    }

    /**
     * Scans arguments left to right; only arguments starting with "-" are examined. Options that
     * take a value consume the next argument, so a value such as "-x" is not read as a flag, and a
     * later occurrence overrides an earlier one. For example, "-passwd a -keypass b" sets the
     * store password to a and the key password to b, while "-keypass b -passwd a" sets both to a.
     */
    void extractCmdLineValues (String[] args) 
	throws Exception 
    {
	String arg = null;
    	for (int i = 0; i < args.length; i++) {
	    arg = args[i];
	    if (arg.startsWith("-")) {
		if (isCommand(arg)) {
		    command = arg;
		}
		if (arg.equals("-both")) {
		    keyUsage = BOTH;
		}
		if (arg.equals("-sign")) {
		    keyUsage = SIGN;
		}
		if (arg.equals("-encrypt")) {
		    keyUsage = ENCRYPT;
		}
		if (arg.equals("-chain")) {
		    exportChain = true;
		}
		if (arg.equals("-tocertsdb")) {
		    exportToDb = true;
		}
		if (arg.equals("-novalid")) {
		    validate = false;
		}
		if (arg.equals("-v")) {
		    verbose = true;
		}
		if (arg.equals("-file")) {
		    // An option that needs a value may not be the last argument, otherwise parsing stops
		    // with this error.
		    if (i == (args.length - 1)) {
			throw new Exception("error: missing pkcs12 filename");
		    }
		
		    i++;
		    filename = args[i];
		}
		if (arg.equals("-p12passwd")) {
		    if (i == (args.length - 1)) {
			throw new Exception("error: missing pkcs12 password");
		    }
		
		    i++;
		    p12Passwd = args[i];
		}
		
		if (arg.equals("-keystore")) {
		    if (i == (args.length - 1)) {
			throw new Exception("error: missing keystore filename");
		    }
		
		    i++;
		    keystoreFilename = args[i];
		}

		if (arg.equals("-storepass")) {
		    if (i == (args.length - 1)) {
			throw new Exception("error: missing keystore password");
		    }
		
		    i++;
		    keystorePasswd = args[i];
		}
		if (arg.equals("-keypass")) {
		    if (i == (args.length - 1)) {
			throw new Exception("error: missing keystore password");
		    }
		
		    i++;
		    keyPasswd = args[i];
		}
		if (arg.equals("-passwd")) {
		    if (i == (args.length - 1)) {
			throw new Exception("error: missing keystore passwords");
		    }
		
		    i++;
		    keystorePasswd = args[i];
		    // -passwd sets the store and key passwords to the same value.
		    keyPasswd = keystorePasswd;
		}
		if (arg.equals("-alias")) {
		    if (i == (args.length - 1)) {
			throw new Exception("error: missing keystore alias");
		    }
		
		    i++;
		    keystoreAlias = args[i];
		}
		if (arg.equals("-autoalias")) {
		    if (i == (args.length - 1)) {
			throw new Exception("error: missing keystore autoalias parameter");
		    }
		
		    i++;
		    autoAlias = args[i];
		}
		if (arg.equals("-host")) {
		    if (i == (args.length - 1)) {
			throw new Exception("error: missing host name");
		    }
		
		    i++;
		    host = args[i];
		}
		if (arg.equals("-port")) {
		    if (i == (args.length - 1)) {
			throw new Exception("error: missing port number");
		    }
		
		    i++;
		    String portStr = args[i];
		    // A non-numeric port throws NumberFormatException from parsing.
		    port = Integer.parseInt(portStr);
		}
		if (arg.equals("-auth")) {
		    if (i == (args.length - 1)) {
			throw new Exception("error: missing authorization code");
		    }
		
		    i++;
		    authCode = args[i];
		}
		if (arg.equals("-ref")) {
		    if (i == (args.length - 1)) {
			throw new Exception("error: missing reference number");
		    }
		
		    i++;
		    refNum = args[i];
		}
		if (arg.equals("-dname")) {
		    if (i == (args.length - 1)) {
			throw new Exception("error: missing distinguished name");
		    }
		
		    i++;
		    dName = args[i];
		}
		if (arg.equals("-email")) {
		    if (i == (args.length - 1)) {
			throw new Exception("error: missing email address");
		    }
		
		    i++;
		    email = args[i];
		}
		if (arg.equals("-sigalg")) {
		    if (i == (args.length - 1)) {
			throw new Exception("error: missing signature algorithm");
		    }
		
		    i++;
		    sigAlg = args[i];
		}
		if (arg.equals("-validity")) {
		    if (i == (args.length - 1)) {
			throw new Exception("error: missing validity period");
		    }
		
		    i++;
		    // An empty validity string keeps the default of 90 days.
		    if (args[i].length() > 0) {
			validity = Integer.parseInt(args[i]);
		    }
		}
		if (arg.equals("-type")) {
		    if (i == (args.length - 1)) {
			throw new Exception("error: missing type");
		    }
		
		    i++;
		    type = args[i];
		}
		if (arg.equals("-usage")) {
		    if (i == (args.length - 1)) {
			throw new Exception("error: missing type");
		    }
		
		    i++;
		    // Converted at once, so an unknown usage fails during parsing, before any command
		    // runs.
		    certUsage = getCertificateUsage (args[i]);
		}
		if (arg.equals("-keylength")) {
		    if (i == (args.length - 1)) {
			throw new Exception("error: missing key length value");
		    }
		
		    i++;
		    keyLength = Integer.parseInt (args[i]);
		}
	    }
	}
    }

    /**
     * Maps "Encryption", "Verification" or "Any", ignoring case, to the matching usage; any other
     * string throws IllegalArgumentException.
     */
    protected CertificateUsage getCertificateUsage (String usage) {
	String ENCRYPTION = "Encryption";
	String VERIFICATION = "Verification";
	String ANY = "Any";
	
	if (ENCRYPTION.equalsIgnoreCase (usage)) {
	    return CertificateUsage.ENCRYPTION;
	} else if (VERIFICATION.equalsIgnoreCase (usage)) {
	    return CertificateUsage.VERIFICATION;
	} else if (ANY.equalsIgnoreCase (usage)) {
	    return CertificateUsage.ANY;
	} else {
	    throw new IllegalArgumentException ("Invalid usage: " + usage);
	}
    }
    
    /**
     * Required by both PKCS#12 import and export; the PKCS#12 password is not part of this check.
     */
    void checkImportExportValues() throws Exception
    {
	if (filename == null) {
	    throw new Exception("PKCS#12 filename missing");
	}
	if (keystoreFilename == null) {
	    throw new Exception("keystore filename missing");
	}
	if (keystoreAlias == null) {
	    throw new Exception("keystore alias missing");
	}
	if (keystorePasswd == null) {
	    throw new Exception("keystore password missing");
	}
	if (keyPasswd == null) {
	    throw new Exception("key password missing");
	}
    }
    
    /**
     * Requires -host in addition to the four keystore values.
     */
    void checkEntrustValues() throws Exception
    {
	if (host == null) {
	    throw new Exception("host missing");
	}
	checkKeystoreValues();
    }

    /**
     * Requires keystore file, alias, store password and key password, checked in that order, so
     * only the first missing one is reported.
     */
    void checkKeystoreValues() throws Exception
    {
	if (keystoreFilename == null) {
	    throw new Exception("keystore filename missing");
	}
	if (keystoreAlias == null) {
	    throw new Exception("keystore alias missing");
	}
	if (keystorePasswd == null) {
	    throw new Exception("keystore password missing");
	}
	if (keyPasswd == null) {
	    throw new Exception("key password missing");
	}
    }

    /**
     * Resolves -sigalg case-insensitively, accepting both the full and short names:
     * "SHA384withRSA" maps to sha384WithRSAEncryption, and "dsa" maps to dsaWithSHA1. A null value
     * gives SHA-256 with RSA, and an unknown name throws IllegalArgumentException.
     */
    AlgorithmIdentifier getSigAlgId ()
    {
	if (sigAlg == null) {
	    return AlgorithmIdentifier.sha256WithRSAEncryption;
	} else if (sigAlg.equalsIgnoreCase("sha1WithRSAEncryption") || 
	    sigAlg.equalsIgnoreCase("sha1WithRSA")) 
	    {
		return AlgorithmIdentifier.sha1WithRSAEncryption;
	    } else if (sigAlg.equalsIgnoreCase("sha256WithRSAEncryption") || 
		       sigAlg.equalsIgnoreCase("sha256WithRSA")) 
	    {
		return AlgorithmIdentifier.sha256WithRSAEncryption;
	    } else if (sigAlg.equalsIgnoreCase("sha384WithRSAEncryption") || 
		       sigAlg.equalsIgnoreCase("sha384WithRSA")) 
	    {
		return AlgorithmIdentifier.sha384WithRSAEncryption;
	    } else if (sigAlg.equalsIgnoreCase("sha512WithRSAEncryption") || 
		       sigAlg.equalsIgnoreCase("sha512WithRSA")) 
	    {
		return AlgorithmIdentifier.sha512WithRSAEncryption;
	    } else if (sigAlg.equalsIgnoreCase("md5WithRSAEncryption") ||
		       sigAlg.equalsIgnoreCase("md5WithRSA")) 
	    {
		return AlgorithmIdentifier.md5WithRSAEncryption;
	    } else if (sigAlg.equalsIgnoreCase("SHA1withDSA") ||
		       sigAlg.equalsIgnoreCase("dsaWithSHA1") ||
		       sigAlg.equalsIgnoreCase("dsa")) 
	    {
		return AlgorithmIdentifier.dsaWithSHA1;
	    }
	else {
	    throw new IllegalArgumentException ("Invalid sigalg: " + sigAlg);
	}
    }

    String getAlias (X509Certificate cert) throws Exception
    {
	// An explicit -alias always wins, so with it every imported certificate gets that same alias
	// and -autoalias is ignored.
	if (keystoreAlias != null) {
	     return keystoreAlias;
	}
	
	String alias = null;
	if (autoAlias == null) {
	    throw new Exception ("Missing alias or autoalias.");
	}else if (autoAlias.equalsIgnoreCase(ISSUER_SERIALNO_BASE64)) {
	    // isnb64 joins the Base64 issuer encoding and the Base64 serial bytes with "_", the format
	    // that -printisn splits again.
	    String issuer = Base64.encodeWithoutLineSuffix(cert.getIssuer().getEncoded());
	    String serialNum = Base64.encodeWithoutLineSuffix(cert.getSerialNumber().toByteArray());
	    alias = issuer + "_" + serialNum;
	} else if (autoAlias.equalsIgnoreCase(ISSUER_SERIALNO_HASH)) {
	    IssuerAndSerialNumber isn = new IssuerAndSerialNumber(cert);
	    alias = Util.toString (isn.getFingerprint());
	} else if (autoAlias.equalsIgnoreCase (CERT_FINGERPRINT)) {
	    alias = Util.toString (cert.getFingerprint());
	} else if (autoAlias.equalsIgnoreCase (CERT_SUBJECT)) { 
	    alias = cert.getSubject().toString ();
	} else if (autoAlias.equalsIgnoreCase (CERT_SUBJECTKEYID)) {
	    // subkeyid works only for certificates with a SubjectKeyIdentifier extension; others stop
	    // the import with this error.
	    SubjectKeyIdentifier subKeyId = cert.getSubjectKeyIdentifier();
	    if (subKeyId == null) {
		throw new Exception ("Certificate doesn't contain a SubjectKeyIdentifier extension.");
	    }
	    alias = subKeyId.toString();
	} else {
	    throw new Exception ("Unknown autoalias option.");
	}
	return alias;
    }

    /**
     * Prints the options of every command and then calls System.exit(0), so any call to it ends
     * the process, even from inside the constructor.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
	    value = "DM_EXIT",
	    justification = "We really do want to exit here.")
	void printUsage()
    {
	final String USAGE = "Pse usage: ";
	System.out.println();
	System.out.println();
	System.out.println(USAGE);
	System.out.println();
	System.out.println("-help");
	System.out.println();
	System.out.println("-certreq");
	System.out.println("\t -keystore <keystore file> -storepass <keystore passwd>");
	System.out.println("\t -alias <alias> -keypass <alias passwd>");
	System.out.println("\t [-dname <X.500 distinguished name> [-keylength <keylength>][-sigalg <sigalg>] [-validity <validity_in_days>] [-usage <usage>]]");
	System.out.println("\t [[-sigalg <cert sign alg>] [-validity <validity_in_days>] [-usage <Encryption | Verification | Any>]]");
	System.out.println("\t -file <outputfile>");
	System.out.println();
	System.out.println("-createpersonal");
	System.out.println("\t -type <vendor/protocol - SelfIssued | Keon/CMP | Entrust/CMP | Entrust/SEP>");
	System.out.println("\t -keystore <keystore file> -storepass <keystore passwd>");
	System.out.println("\t -alias <alias> -keypass <alias passwd>");
	System.out.println("\t [[-host <host>] [-port <port>]] ");
	System.out.println("\t [-ref <reference number> -auth <auth code>]");
	System.out.println("\t [-dname <X.500 distinguished name> [-keylength <keylength>][-sigalg <sigalg>] [-validity <validity_in_days>] [-usage <usage>]]");
	System.out.println("\t [[-sigalg <cert sign alg>] [-validity <validity_in_days>] [-usage <Encryption | Verification | Any>]]");
	System.out.println();
	System.out.println("-export\t -keystore <keystore file> -storepass <keystore passwd>");
	System.out.println("\t -alias <alias> -keypass <alias passwd>");
	System.out.println("\t [-sign | -encrypt] -file <*.p12> -p12passwd <p12 passwd>");
	System.out.println();
	System.out.println("-exportcert");
	System.out.println("\t -keystore <keystore file> -storepass <keystore passwd>");
	System.out.println("\t -alias <alias> [-sign | -encrypt] [-chain]");
	System.out.println("\t [-file <outputfile> | -tocertsdb]");
	System.out.println();
	System.out.println("-import\t -keystore <keystore file> -storepass <keystore passwd>");
	System.out.println("\t -alias <alias> -keypass <alias passwd>");
	System.out.println("\t -file <*.p12> -p12passwd <p12 passwd> [-novalid]");
	System.out.println();
	System.out.println("-importcert");
	System.out.println("\t -keystore <keystore file> -storepass <keystore passwd>");
	System.out.println("\t [-alias <alias> |");
	System.out.println("\t  -autoalias <isnb64,isnhash,fingerprint,subject,subkeyid>]");
	System.out.println("\t [-file <outputfile> | -tocertsdb]");
	System.out.println();
	System.out.println("-list\t -keystore <keystore file> -storepass <keystore passwd>");
	System.out.println("\t -v [-alias <alias> -keypass <alias passwd>]");
	System.out.println();
	System.out.println("-orderchain");
	System.out.println("\t -keystore <keystore file> -storepass <keystore passwd>");
	System.out.println("\t -alias <alias> -keypass <alias passwd>");
	System.out.println();
	System.out.println("-selfcert");
	System.out.println("\t -keystore <keystore file> -storepass <keystore passwd>");
	System.out.println("\t -alias <alias> -keypass <alias passwd>");
	System.out.println("\t -dname <X.500 distinguished name> [-sigalg <cert sign alg>]");
	System.out.println();
	System.out.println("-updatepersonal");
	System.out.println("\t -type <vendor/protocol - Entrust/SEP | Entrust/CMP>");
	System.out.println("\t -keystore <keystore file> -storepass <keystore passwd>");
	System.out.println("\t -alias <alias> -keypass <alias passwd>");
	System.out.println("\t [[-host <host>] [-port <port>]] [-usage <usage of cert to update. ANY=Verification>]");
	System.out.println();
	System.out.println("-printisn");
	System.out.println("\t -file <with a base64issuer_base64serialno>");
	System.out.println();
	System.exit(0);
    }
}
