package com.elronor.webservices.collaboration.profiles.cppa.util.ebxmlCpaSecurityGuard;

import com.elronor.crossworks.Crossworks;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CPAParser;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CPPAException;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CPPAParserException;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationProtocolAgreement;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.ProcessSpecification;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.Reference;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.Signature;
import com.elronor.xml.util.XMLDomDocumentFactory;
import com.elronor.xml.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.HelperNodeList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EbxmlCpaSecurityGuard {
    private final static Logger logger = Logger.getLogger(EbxmlCpaSecurityGuard.class);
    
    private final static String CPA_URI = "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd";
    private final static String DS_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

    private Options options;
    
    private String cpaURLString;
    private URL cpaURL;
    private CollaborationProtocolAgreement cpa;
    private boolean help = false;
    private boolean info = false;
    private boolean removeAllSignatures = false;
    private boolean validateCpa = false;

    private boolean removeLastSignature = false;

    private boolean removeAllReferences = false;

    private boolean addAllReferences;

    private boolean clean = false;

    private boolean sign = false;

    private boolean force = false;

    private URL certificateURL;

    private String password;

    private String outputDirectoryString;

    private String outputFilenameString;

    private String signingParty;

    /**
     * Performs static initialization.
     */
    public EbxmlCpaSecurityGuard() {

        Init.init();
        

        Crossworks.getInstance().initialize();
    }

    public static void main(String[] args) {

        try {

            // Initialize and validate all arguments and parameters
            EbxmlCpaSecurityGuard ebxmlCpaSecurityGuard = new EbxmlCpaSecurityGuard();
            ebxmlCpaSecurityGuard.parseArguments(args);
            ebxmlCpaSecurityGuard.execute();
            
        } catch (Throwable e) {

            e.printStackTrace();
        }
    }

    /**
     * @throws EbxmlCpaSecurityGuardException
     * @throws CPPAException 
     * @throws SAXException 
     * @throws ParserConfigurationException 
     * @throws IOException 
     * @throws CPPAParserException 
     * 
     */
    public void execute() throws EbxmlCpaSecurityGuardException, CPPAParserException, IOException, ParserConfigurationException, SAXException, CPPAException {

        if (help) {
            displayUsageAndExit();
        }
        
        if (cpaURLString == null) {
            System.out.println("CPA option is required.");
            displayUsageAndExit();
        } else {
            try {
                cpaURL = new URL(cpaURLString);
            } catch (MalformedURLException e) {
                throw new EbxmlCpaSecurityGuardException("The CPA URL entered is not correct " + e.getMessage(), e);
            }
        }

        if (validateCpa) {
            if (validateCPA(cpaURL, force)) {
                System.out.println("CPA signature verification successful.");
            } else {
                System.out.println("CPA signature verification failure.");
            }
            System.exit(0);
        }

        loadCpa();
        
        if (info) {
            displayCpaInfoAndExit();
        }

        if (clean) {
            cleanCpa(cpaURL, outputDirectoryString, outputFilenameString);
            System.exit(0);
        }

        if (removeAllReferences) {
            removeAllReferenceElements(cpaURL, outputDirectoryString, outputFilenameString);
            System.exit(0);
        } 

        if (removeLastSignature) {
            removeLastSignatureElement(cpaURL, outputDirectoryString, outputFilenameString);
            System.exit(0);
        } 

        if (removeAllSignatures) {
            removeAllSignatureElements(cpaURL, outputDirectoryString, outputFilenameString);
            System.exit(0);
        } 

        if (addAllReferences) {
            addAllReferenceElements(cpaURL, outputDirectoryString, outputFilenameString);
            System.exit(0);
        } 

        if (sign) {
            sign(cpaURL, outputDirectoryString, outputFilenameString, certificateURL, password, signingParty, force);
            System.exit(0);
        }
    }

    /**
     * Returns the Security Signing Information of an ebXML CPA (signature information). 
     * 
     * @param cpaUrl
     *            The URL of the ebXML CPA.
     * @return The signature information found as a string.
     * @throws EbxmlCpaSecurityGuardException
     * @throws CPPAParserException 
     */
    public String getCpaSigningInfo(URL cpaUrl) throws EbxmlCpaSecurityGuardException, CPPAParserException {
    	
    	// Return string
        String info;

        // Load the ebXML CPA
        cpaURL = cpaUrl;
        loadCpa();

        // Collect CPA signing information
        try {

            info = cpa.getCpaSigningInfo();
        } catch (Exception e) {
            
            throw new EbxmlCpaSecurityGuardException(e.getMessage(), e);
        }
     
        return info;
    }
    
    /**
     * Validates the ProcessSpecifications of the given cpa are ready for signing and
     * that the signing party may sign the CPA
     * 
     * @param cpaURL the URL of the CPA to be validated
     * @param doc the cpa document
     * @param cycloneCpa the cpa document as a CollaborationProtocolAgreement object
     * @param signatures The ds:Signature elements of CPA.
     * @param forceSign Determines whether to check if cpa can be signed. 
     * 			Forced signing includes a check for any references to complete xml document
     * 			and does not check any xml signatures for being complete.
     * @param signingParty Name of the party for this signature.
     * @throws EbxmlCpaSecurityGuardException
     */
    private void validateReferencesAndSignatures(URL cpaURL, Document doc, CollaborationProtocolAgreement cycloneCpa, 
    		NodeList signatures, boolean forceSign, String signingParty) throws EbxmlCpaSecurityGuardException {
        // Check Parameters
        if(forceSign)
        	checkProcessSpecificationsForReference(doc);
        else
        	validateReferences(doc);

        // Check for any signatures first.
        if (signatures.getLength() >= 3) {

            throw new EbxmlCpaSecurityGuardException("The cpa is already signed by 3 signatures.");
        }

        // Check if the signing party exists in the cpa
        checkSigningParty(signatures, cycloneCpa, signingParty);
        
        // This check is not necessary if just wanting to sign
        if (!forceSign) {
        	
	        for (int i = 0; i < signatures.getLength(); i++) {
	
	            Element dsSignature = (Element) signatures.item(i);
	            try {
	            	
	            	// Validate the existing signatures
	                validateDigitalSignatureElement(dsSignature, cpaURL);
	            } catch (Throwable e) {
	
	                throw new EbxmlCpaSecurityGuardException("A signature in the CPA failed to validate prior signing the CPA. The 'force' option does not check any signature in the CPA but directly signs the CPA." + e.getMessage(), e);
	            }
	        }
        }
    }
    
    /**
     * Sets the appropriate transforms and xpath transforms for the given signature depending
     * on the number of signatures in the CPA already.
     * 
     * @param xthSignature the number of signature of this parsing
     * @param signatures the signatures already in the CPA
     * @param doc the cpa document
     * @param signature the xml signature object
     * @throws EbxmlCpaSecurityGuardException
     */
    private void setTransformsAndXPath(int xthSignature, NodeList signatures, Document doc, XMLSignature signature) throws EbxmlCpaSecurityGuardException {
        String xpath = null;

        // prepare proper xPath transforms
        switch (xthSignature) {
            case 1:
                xpath = "not(ancestor-or-self::ds:Signature)";
                break;
            case 2: {
                    String id = ((Element) signatures.item(0)).getAttribute("Id");
                    xpath = "not(ancestor-or-self::ds:Signature) or ancestor-or-self::ds:Signature[@Id='" + id + "']";
                }
                break;
            case 3: {
                    String id1 = ((Element) signatures.item(0)).getAttribute("Id");
                    String id2 = ((Element) signatures.item(1)).getAttribute("Id");
                    xpath = "not(ancestor-or-self::ds:Signature) or ancestor-or-self::ds:Signature[@Id='" + id1 + "'] or ancestor-or-self::ds:Signature[@Id='" + id2 + "']";
                }
                break;
            default:
                logger.warn("Unknown xthSignature: " + xthSignature);
                break;
        }

        try {
        	
        	// Set up xpath container
            XPathContainer xpathContainer = new XPathContainer(doc);
            xpathContainer.setXPathNamespaceContext("ds", DS_NAMESPACE);
            xpathContainer.setXPath(xpath);

            HelperNodeList helperNodeList = new HelperNodeList();
            helperNodeList.appendChild(doc.createTextNode("\n"));
            helperNodeList.appendChild(xpathContainer.getElement());
            helperNodeList.appendChild(doc.createTextNode("\n"));

            // set up transforms
            Transforms transforms = new Transforms(doc);
            transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
            transforms.addTransform(Transforms.TRANSFORM_XPATH, helperNodeList);
            transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);

            // set up signature object...
            signature.addDocument("",
                                  transforms,
                                  "http://www.w3.org/2000/09/xmldsig#sha1");
            
        } catch (Exception e) {
            
            throw new EbxmlCpaSecurityGuardException("Error adding Transfomrs to signature." + e.getMessage(), e);
        }
    }
    
    /**
     * Prepares the signature element for signing
     * 
     * @param doc the cpa document
     * @param cpaURL URL to the cpa being signed
     * @param signingParty the name of the signing party
     * @param cpa the cpa root node
     * @param xthSignature the number of this signature
     * @param signatures the signatures currently in the CPA
     * @param cert the certificate used to sign the CPA
     * @return the xml signature object for signing
     * @throws EbxmlCpaSecurityGuardException
     */
    private XMLSignature prepareSignature(Document doc, URL cpaURL, String signingParty, Element cpa, int xthSignature, NodeList signatures, X509Certificate cert) throws EbxmlCpaSecurityGuardException {
        // Create XMLSignature object with id
        XMLSignature signature;
        try {
            
            signature = new XMLSignature(doc, cpaURL.toString(), XMLSignature.ALGO_ID_SIGNATURE_RSA);
            signature.setId(signingParty);
        } catch (XMLSecurityException e) {
            
            throw new EbxmlCpaSecurityGuardException("Could not create XMLSignature " + e.getMessage(), e);
        }

        // Add signature to doc in the proper place
        Element signatureElement;
        NodeList signatureNodeList = cpa.getElementsByTagNameNS(CPA_URI, "Signature");
        if(signatureNodeList.getLength() == 0) {
        	
            signatureElement = doc.createElementNS(CPA_URI, "Signature");
        } else {
        	
            signatureElement = (Element) signatureNodeList.item(0);
        }
        signatureElement.appendChild(signature.getElement());
        signatureElement.setPrefix(cpa.getPrefix());
        
        // Add signature right before any comments
        Element comment = (Element) cpa.getElementsByTagNameNS(CPA_URI, "Comment").item(0);
        if(comment == null) {
        	
        	cpa.appendChild(signatureElement);
        } else {
        	
        	cpa.insertBefore(signatureElement, comment);
        }

        // Add the proper trasforms and xPath
        setTransformsAndXPath(xthSignature, signatures, doc, signature);

        // Add associated x509 certificate info to the keyinfo section
        try {
        	
            signature.addKeyInfo(cert);
            signature.addKeyInfo(cert.getPublicKey());
        } catch (XMLSecurityException e) {

            throw new EbxmlCpaSecurityGuardException("Error adding certificate to signature." + e.getMessage(), e);
        }
        
        return signature;
    }
    
    /**
     * Sign the CPA with the given signature object and private key
     * and output it into the given directory with the given file name
     * 
     * @param signature the xml signature
     * @param privateKey the private key for the certificate used to sign
     * @param doc the cpa document
     * @param outputDirectory the directory in which the file will go
     * @param outputFilename the name the file will have
     * @throws EbxmlCpaSecurityGuardException
     */
    private void performSigningAndOutput(XMLSignature signature, PrivateKey privateKey, Document doc, String outputDirectory, String outputFilename) throws EbxmlCpaSecurityGuardException {
        // Sign the file
        try {
            
            signature.sign(privateKey);

        } catch (XMLSignatureException e) {
            
            throw new EbxmlCpaSecurityGuardException("Error signing the CPA." + e.getMessage(), e);
        }

        // Output the file
        try {
         
            OutputStream outputStream = new FileOutputStream(new File(outputDirectory + "/" + outputFilename));
            try {
                XMLUtil.writeTo(doc, outputStream);
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            
            throw new EbxmlCpaSecurityGuardException("Error writing the signed CPA to the output directory and filename. " + e.getMessage(), e);
        }
    }
    
    /**
     * Signs an ebXML CPA using the specified digital certificate. 
     * 
     * @param cpaURL
     *            The URL of the ebXML CPA to sign.
     * @param outputDirectory
     *            The output directory to store the signed ebXML CPA.
     * @param outputFilename
     *            The filename to apply to the file stored in the output directory.
     * @param certURL
     *            The URL of the digital certificate to use to sign the ebXML CPA.
     * @param certPassword
     *            The password to the digital certificate.
     * @param signingParty
     *            The name of the party within the ebXML CPA that will be signing with the digital certificate.
     * @param forceSign
     *            Determines whether to check if cpa can be signed. 
     * 			  Forced signing includes a check for any references to complete xml document
     * 			  and does not check any existing xml signatures for being complete.
     * @throws EbxmlCpaSecurityGuardException
     */
    public void sign(URL cpaURL, String outputDirectory, String outputFilename, URL certURL, String certPassword, String signingParty, boolean forceSign) throws EbxmlCpaSecurityGuardException {
    	
        // Initialize Variables
        Document doc;
        Element cpa;

        // Check Parameters
        checkSigningParameters(cpaURL, outputDirectory, outputFilename, certURL, certPassword, signingParty);

        // Read in CPA
        CollaborationProtocolAgreement cycloneCpa;
        try {
            // read and parse the ebXML Cpa
            InputStream cpaStream = (InputStream) cpaURL.getContent();
            try {
                doc = XMLDomDocumentFactory.getInstance().getXmlDocument(cpaStream, true);
            } finally {
                cpaStream.close();
            }
            cpa = doc.getDocumentElement();
            cycloneCpa = new CollaborationProtocolAgreement(cpa);
        } catch (Exception e) {

            throw new EbxmlCpaSecurityGuardException("Failure reading in CPA from CPA URL. " + e.getMessage(), e);
        }

        // Find existing signatures
        NodeList signatures = cpa.getElementsByTagNameNS(DS_NAMESPACE, "Signature");
        
        // Validate that the cpa is ready
        validateReferencesAndSignatures(cpaURL, doc, cycloneCpa, signatures, forceSign, signingParty);
        
        // Continue with performing the signature
        int xthSignature = (signatures.getLength() + 1);
        if(xthSignature == 1) {
        	
        	changeStatus(cpa);
        }

        // Read in certificate from certUrl
        KeyStore ks;
        try {
        	
            ks = Crossworks.getInstance().getSecurityProvider().getPkcs12Keystore();        
        } catch (Throwable e) {
        	
            throw new EbxmlCpaSecurityGuardException("Error creating a keystore for the certificate. " + e.getMessage(), e);
        } 
        try {
        	
            InputStream certStream = certURL.openStream();
            try {
                ks.load(certStream, certPassword.toCharArray());
            } finally {
                certStream.close();
            }
        } catch (Throwable e) {
        	
            throw new EbxmlCpaSecurityGuardException("Error reading the certificate. Check URL of certificate and password. " + e.getMessage(), e);
        }
        
        // Get the private key from the cert and the cert
        PrivateKey privateKey;
        X509Certificate cert;
        try {
        	
            if(ks.size() > 1) {
            	
            	throw new EbxmlCpaSecurityGuardException("This tool only supports certificates with one private key and one public key");
            }
            String alias = ks.aliases().nextElement();
            privateKey = (PrivateKey) ks.getKey(alias, certPassword.toCharArray());
            if(privateKey == null) {
            	
                throw new EbxmlCpaSecurityGuardException("Error retrieving private key from certificate.");
            }
            cert = (X509Certificate) ks.getCertificate(alias);
        } catch (Throwable e) {
        	
            throw new EbxmlCpaSecurityGuardException("Error retrieving private key from certificate. " + e.getMessage(), e);
        }

        // Prepare Signature
        XMLSignature signature = prepareSignature(doc, cpaURL, signingParty, cpa, xthSignature, signatures, cert);

        // Sign the Signature and output the doc
        performSigningAndOutput(signature, privateKey, doc, outputDirectory, outputFilename);
    }

    /**
     * Changes the status of the given cpa to signed if previously agreed
     * 
     * @param cpa the cpa root element.
     * @throws EbxmlCpaSecurityGuardException
     */
    private void changeStatus(Element cpa) throws EbxmlCpaSecurityGuardException {
        // Find the Status element and switch its value from agreed to signed
        Element status = (Element) cpa.getElementsByTagNameNS(CPA_URI, "Status").item(0);
        String statusString = status.getAttributeNS(CPA_URI, "value");
        if(!statusString.equalsIgnoreCase("agreed")) {
            
            throw new EbxmlCpaSecurityGuardException("CPA's status is already set to signed.  Must be agreed.");
        }
        status.setAttributeNS(CPA_URI, status.getPrefix() + ":value", "signed");
    }

    /**
     * Checks the signing party name given to sign the cpa with that party.
     * 
     * 1. if cpa has no signatures and signing party is equal to one listed in the cpa (first or second) 
     * 2. if cpa has 1 signature and signing party is equal to one listed in the cpa (first or second)
     * 3. if cpa has 2 signatures and signing party is none of the 
     * 		first or second parties listed in the cpa
     * 		
     * @param signatures the parties already signed the cpa if any
     * @param cycloneCpa
     * @param signingParty
     * @throws EbxmlCpaSecurityGuardException
     */
    private void checkSigningParty(NodeList signatures, CollaborationProtocolAgreement cycloneCpa, String signingParty) throws EbxmlCpaSecurityGuardException {

        if(signatures.getLength() == 0 || signatures.getLength() == 1) {
        	
            if(!cycloneCpa.getPartyInfo(0).getPartyName().equals(signingParty) 
                    && !cycloneCpa.getPartyInfo(1).getPartyName().equals(signingParty)) {
                
                throw new EbxmlCpaSecurityGuardException("The first and second party to sign the CPA must be one of the parties listed in the CPA.  This check is done by comparing the signingParty argument (" +
                		signingParty + ") against any partyName attributes of a PartyInfo element of the CPA." + 
                		" Only party " + cycloneCpa.getPartyInfo(0).getPartyName() + " and party " + cycloneCpa.getPartyInfo(1).getPartyName() +
                		" can sign this CPA as the first or second party.");
            }
        }
        else {
        	
            if(cycloneCpa.getPartyInfo(0).getPartyName().equals(signingParty) || cycloneCpa.getPartyInfo(1).getPartyName().equals(signingParty)) {
                
                throw new EbxmlCpaSecurityGuardException("The third party signing this CPA cannot be a party listed in the CPA. This check is done by comparing the signingParty argument (" +
                		signingParty + ") " +
                		"against the partyName attributes of the two PartyInfo elements of the CPA.");
            }
        }
        
        // The case where the party is already signing the CPA
        if(signatures.getLength() == 1) {
            
        	Signature signature;
            try{
            	signature = new Signature((Element) signatures.item(0));
            	if(signature.getId().equals(signingParty)) {

            		throw new EbxmlCpaSecurityGuardException("The CPA already has a signature with ID " + signature.getId() + ".");
                }
            } catch (EbxmlCpaSecurityGuardException e) {
            	throw e;
            } catch (Throwable e) {
            	throw new EbxmlCpaSecurityGuardException("Error checking first Signature element.", e);
            }
            if(signingParty.equals(signature.getId())) {
                
                throw new EbxmlCpaSecurityGuardException("The CPA is already signed by the party with the name " +
                		signingParty + " (Actual signature has an ID with " + signature.getId() + ").");
            }
        }
    }

    /**
     * Removes all references and signatures from the given CPA and then adds all references to
     * all ProcessSpecifications found in the ebXML CPA.
     * 
     * @param cpaURL the cpa to modify
     * @param outputDirectory to put the modified cpa
     * @param outputFileName the name the modified cpa should have
     * 
     * @throws EbxmlCpaSecurityGuardException
     * @throws IOException 
     * @throws CPPAException 
     * @throws CPPAParserException 
     * @throws SAXException 
     * @throws ParserConfigurationException 
     */
    public void addAllReferenceElements(URL cpaURL, String outputDirectory, String outputFileName) throws EbxmlCpaSecurityGuardException, IOException, ParserConfigurationException, SAXException, CPPAParserException, CPPAException {
        // Check Parameters
        checkFileIoParameters(cpaURL, outputDirectory, outputFileName);
        if(outputDirectory.charAt(outputDirectory.length() - 1) != '/' && outputDirectory.charAt(outputDirectory.length() - 1) != '\\') {
        	
            outputDirectory += "/";
        }
        
        // Remove All Ref elements
        OutputStream outputStream = new ByteArrayOutputStream();
        removeAllReferences((InputStream) cpaURL.getContent(), outputStream);
        
        // Remove All Sig elements and put results into output stream
        InputStream inputStream = new ByteArrayInputStream(
                                                           ((ByteArrayOutputStream) outputStream).toByteArray());
        outputStream = new ByteArrayOutputStream();
        removeAllSignatures(inputStream, outputStream, true);
        
        // Add All Ref elements and put results into file
        inputStream = new ByteArrayInputStream(((ByteArrayOutputStream) outputStream).toByteArray());
        outputStream = new FileOutputStream(new File(outputDirectory + outputFileName));
        try {
            addAllReferences(inputStream, outputStream);
        } finally {
            outputStream.close();
        }
    }

    /**
     * Removes all References from the given ebXML CPA.
     * 
     * @param cpaURL the cpa to modify
     * @param outputDirectory to put the modified cpa
     * @param outputFileName the name the modified cpa should have
     * @throws EbxmlCpaSecurityGuardException
     * @throws IOException 
     * @throws SAXException 
     * @throws ParserConfigurationException 
     */
    public void removeAllReferenceElements(URL cpaURL, String outputDirectory, String outputFileName) throws EbxmlCpaSecurityGuardException, IOException, ParserConfigurationException, SAXException {

        // Check Parameters
        checkFileIoParameters(cpaURL, outputDirectory, outputFileName);
        if(outputDirectory.charAt(outputDirectory.length() - 1) != '/' && outputDirectory.charAt(outputDirectory.length() - 1) != '\\') {
        	
            outputDirectory += "/";
        }
        OutputStream outputStream = new FileOutputStream(new File(outputDirectory + outputFileName));
        try {
            InputStream inputStream = (InputStream) cpaURL.getContent();
            try {
                removeAllReferences(inputStream, outputStream);
            } finally {
                inputStream.close();
            }
        } finally {
            outputStream.close();
        }
    }

    /**
     * Removes all ds:Signature elements from a CPA.
     * 
     * @param cpaURL the cpa to modify
     * @param outputDirectory to put the modified cpa
     * @param outputFileName the name the modified cpa should have
     * @throws EbxmlCpaSecurityGuardException
     * @throws SAXException 
     * @throws ParserConfigurationException 
     * @throws IOException 
     */
    public void removeAllSignatureElements(URL cpaURL, String outputDirectory, String outputFileName) throws EbxmlCpaSecurityGuardException, IOException, ParserConfigurationException, SAXException {
        // Check Parameters
        checkFileIoParameters(cpaURL, outputDirectory, outputFileName);
        if(outputDirectory.charAt(outputDirectory.length() - 1) != '/' && outputDirectory.charAt(outputDirectory.length() - 1) != '\\') {
        	
            outputDirectory += "/";
        }
        
        // Remove all signatures
        OutputStream outputStream = new FileOutputStream(new File(outputDirectory + outputFileName));
        try {
            InputStream inputStream = (InputStream) cpaURL.getContent();
            try {
                removeAllSignatures(inputStream, outputStream, true);
            } finally {
                inputStream.close();
            }
        } finally {
            outputStream.close();
        }
    }

    /**
     * Removes the last ds:Signature elements from a CPA.
     * 
     * @param cpaURL the cpa to modify
     * @param outputDirectory to put the modified cpa
     * @param outputFileName the name the modified cpa should have
     * @throws EbxmlCpaSecurityGuardException
     * @throws SAXException 
     * @throws ParserConfigurationException 
     * @throws IOException 
     */
    public void removeLastSignatureElement(URL cpaURL, String outputDirectory, String outputFileName) throws EbxmlCpaSecurityGuardException, IOException, ParserConfigurationException, SAXException {
        // Check Parameters
        checkFileIoParameters(cpaURL, outputDirectory, outputFileName);
        if(outputDirectory.charAt(outputDirectory.length() - 1) != '/' && outputDirectory.charAt(outputDirectory.length() - 1) != '\\') {
        	
            outputDirectory += "/";
        }
        
        // Remove last sig
        OutputStream outputStream = new FileOutputStream(new File(outputDirectory + outputFileName));
        try {
            InputStream inputStream = (InputStream) cpaURL.getContent();
            try {
                removeAllSignatures(inputStream, outputStream, false);
            } finally {
                inputStream.close();
            }
        } finally {
            outputStream.close();
        }
    }

    /**
     * Removes all references and signatures from the given cpa
     * 
     * @param cpaURL the cpa to modify
     * @param outputDirectory to put the modified cpa
     * @param outputFileName the name the modified cpa should have
     * @throws EbxmlCpaSecurityGuardException
     * @throws IOException 
     * @throws SAXException 
     * @throws ParserConfigurationException 
     */
    public void cleanCpa(URL cpaURL, String outputDirectory, String outputFileName) throws EbxmlCpaSecurityGuardException, IOException, ParserConfigurationException, SAXException {
        // Check Parameters
        checkFileIoParameters(cpaURL, outputDirectory, outputFileName);
        if(outputDirectory.charAt(outputDirectory.length() - 1) != '/' && outputDirectory.charAt(outputDirectory.length() - 1) != '\\') {
        	
            outputDirectory += "/";
        }
        
        // Remove All Ref
        OutputStream outputStream = new ByteArrayOutputStream();
        removeAllReferences((InputStream) cpaURL.getContent(), outputStream);

        // Remove all sigs and output
        InputStream inputStream = new ByteArrayInputStream(((ByteArrayOutputStream) outputStream).toByteArray());
        OutputStream outputStreamFile = new FileOutputStream(new File(outputDirectory + outputFileName));
        try {
            removeAllSignatures(inputStream, outputStreamFile, true);
        } finally {
            outputStreamFile.close();
        }
    }

    /**
     * Validates the ebXML CPA digital signatures.  If the CPA is not signed or a signature is not valid, an exception is thrown.
     * 
     * @param cpaURL
     *            The URL of the ebXML CPA.
     * @param force 
     *            Force the verification of the CPA and skip checking for references.
     * @return True if the ebXML CPA is valid.
     * @throws EbxmlCpaSecurityGuardException
     */
    public boolean validateCPA(URL cpaURL, boolean force) throws EbxmlCpaSecurityGuardException {
        boolean returnValue = true;

        // Initial Document
        Document doc;
        Element cpa;
        try { 
        	
            InputStream cpaStream = (InputStream) cpaURL.getContent();
            try {
                doc = XMLDomDocumentFactory.getInstance().getXmlDocument(cpaStream, true);
            } finally {
                cpaStream.close();
            }
            cpa = doc.getDocumentElement();
        } catch (Throwable e) {
        	
            throw new EbxmlCpaSecurityGuardException("Error reading CPA. " + e.getMessage(), e);
        }

        // Check Reference Elements
        if(!force)
        	validateReferences(doc);

        // Validate Signatures
        NodeList signatures = cpa.getElementsByTagNameNS(CPA_URI, "Signature");
        if (signatures.getLength() == 0) {
            throw new EbxmlCpaSecurityGuardException("The given CPA does not include any Signatures.");
        } else {
        	
            Element signatureElement = (Element) signatures.item(0);
            NodeList dsSignatures = signatureElement.getElementsByTagNameNS(DS_NAMESPACE, "Signature");
            if (dsSignatures.getLength() == 0) {
                throw new EbxmlCpaSecurityGuardException("The given CPA does not include any Signatures.");
            } else {
                
                // Check the signature of each ds:Signature element within the Signature element
                for (int i = 0; i < dsSignatures.getLength(); i++) {
                    
                    Element dsSignature = (Element) dsSignatures.item(i);
                    validateDigitalSignatureElement(dsSignature, cpaURL);
                }
            }
        }

        return returnValue;
    }

    /**
     * Validates a signature element.
     * 
     * @param dsSignature the signature to validate
     * @param cpaURL to the cpa the signature is on
     * @throws EbxmlCpaSecurityGuardException
     */
    private void validateDigitalSignatureElement(Element dsSignature, URL cpaURL) throws EbxmlCpaSecurityGuardException {

        try {
            
            XMLSignature signature = new XMLSignature(dsSignature, cpaURL.toString());
            KeyInfo ki = signature.getKeyInfo();
            if (ki == null) {
                
                throw new EbxmlCpaSecurityGuardException("Unable to read the KeyInfo of the Signature.");
            }
            
            X509Certificate cert = ki.getX509Certificate();
            if (cert != null) {
            	
                if (!signature.checkSignatureValue(cert)) {
                	
                    throw new EbxmlCpaSecurityGuardException("Signature with id " + signature.getId() + " fails to verify.");
                }
            } else {
            	
                PublicKey pk = ki.getPublicKey();
                if (pk == null) {
                	
                    throw new EbxmlCpaSecurityGuardException("Unable to read the Public Key from the Signature.");
                }
                
                if (!signature.checkSignatureValue(pk)) {
                    throw new EbxmlCpaSecurityGuardException("Signature with id " + signature.getId() + " fails to verify.");
                }
            }

        } catch (XMLSecurityException e) {
        	
            throw new EbxmlCpaSecurityGuardException("Error reading the Signature. " + e.getMessage() + (e.getOriginalException() != null ? ", reason: " + e.getOriginalException().getMessage() : ""), e);
        }
    }

    /**
     * @param args
     * @throws MalformedURLException 
     * @throws ParseException 
     */
    private void parseArguments(String[] args) throws ParseException, MalformedURLException {

        options = new Options();
        // Main Options
        options.addOption("h", "help", false, "Prints tool usage.");
        options.addOption("i", "info", false, "Prints security information of the given ebXML CPA.");
        options.addOption("r", "remove-all-signatures", false, "Removes all signatures from the ebXML CPA.");
        options.addOption("z", "remove-last-signature", false, "Removes the last signature from the ebXML CPA.");
        options.addOption("y", "remove-all-ds:References", false, "Removes all ds:References elements from each ProcessSpecification in the given ebXML CPA.");
        options.addOption("u", "clean", false, "Is the same as calling r(remove-all-signatures) and y(remove-all-ds:References) together.");
        options.addOption("w", "add-all-ds:References", false, "Removes preexisting ds:Reference and ds:Signature elements, then adds ds:Reference elements to each ProcessSpecification.");
        options.addOption("s", "sign", false, "Signs the given ebXML CPA.");
        options.addOption("o", "force", false, "Forces signing or validating the ebXML CPA without validating the ds:Reference element in each ProcessSpecification element.");

        // Main Suboptions
        options.addOption("n", "party-name", true, "The name of the party that is signing the ebXML CPA. (Must match the partyName attribute of the PartyInfo element of the CPA)");
        options.addOption("x", "certificate", true, "URL of the certificate (.p12) that will be used to sign the ebXML CPA.  i.e. file:///C:/ebXML/certs/signingCert.p12");
        options.addOption("p", "password", true, "The password to the certificate. If the certificate does not have a password or has an empty password this option should be omitted.");
        options.addOption("v", "verify", false, "Verifies the given ebXML CPA.");
        options.addOption("c", "cpa", true, "URL referencing the ebXML CPA.  i.e. file:///C:/ebXML/cpas/cpaToBeSigned.xml");

        // Options for input and output
        options.addOption("d", "directory", true, "Location of the output directory.  i.e. C:/ebXML/signedCpas");
        options.addOption("f", "file-name", true, "The name of the CPA to be written to the output directory.  i.e. signedCpa.xml");

        // Parse the commandline
        CommandLineParser parser = new PosixParser();
        CommandLine line = parser.parse(options, args);

        help = line.hasOption("h");
        cpaURLString = line.getOptionValue("c");
        info = line.hasOption("i");
        removeAllSignatures = line.hasOption("r");
        validateCpa = line.hasOption("v");
        removeLastSignature = line.hasOption("z");
        removeAllReferences = line.hasOption("y");
        clean = line.hasOption("u");
        sign = line.hasOption("s");
        outputDirectoryString = line.getOptionValue("d");
        outputFilenameString = line.getOptionValue("f");
        addAllReferences = line.hasOption("w");
        signingParty = line.getOptionValue("n");
        if(line.hasOption("x")) {
        	
            certificateURL = new URL(line.getOptionValue("x"));
        }
        if(line.hasOption("p")) {
        	
            password = line.getOptionValue("p");
        } else {
        	
            password = "";
        }
    }

    /**
     * Loads the given ebXML CPA for various processing.
     * 
     * @throws CPPAParserException 
     */
    private void loadCpa() throws CPPAParserException {

    	CPAParser parser = new CPAParser(cpaURL);
        cpa = parser.getCPA();
    }

    /**
     * Displays the CPA signing information and exits
     * 
     * @throws EbxmlCpaSecurityGuardException
     */
    private void displayCpaInfoAndExit() throws EbxmlCpaSecurityGuardException {
    	
        // Collect CPA signing information
        try {
        	
            System.out.println(cpa.getCpaSigningInfo());
        } catch (Exception e) {
            
            throw new EbxmlCpaSecurityGuardException(e.getMessage(), e);
        }
        System.exit(1);
    }

    /**
     * Displays the usage information and exits
     */
    private void displayUsageAndExit() {

        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("ebXMLCpaSecurityGuard", options);
        System.exit(1);
    }

    /**
     * Checks the given files IO parameters and validates their validity
     * 
     * @param cpaURL
     * @param outputDirectory
     * @param outputFileName
     * @throws EbxmlCpaSecurityGuardException
     */
    private void checkFileIoParameters(URL cpaURL, String outputDirectory, String outputFileName) throws EbxmlCpaSecurityGuardException {
    	
        // Make sure the outputfileName is not null
        if(outputFileName == null) {
        	
            throw new EbxmlCpaSecurityGuardException("The output filename is null.");
        }

        // Make sure the output directory is a real valid and writable directory
        if(outputDirectory != null && outputDirectory.length() != 0) {
        	
            File outputDirectoryFile = new File(outputDirectory);
            if(outputDirectoryFile.isDirectory() && outputDirectoryFile.canWrite()) {
            	
                if(cpaURL == null) {
                	
                    throw new EbxmlCpaSecurityGuardException("The CPA URL is null.");
                }
            } else {
            	
                throw new EbxmlCpaSecurityGuardException("Output Directory is not valid.");
            }
        } else {
        	
            throw new EbxmlCpaSecurityGuardException("The output directory is null or empty.");
        }
    }

    /**
     * Validations for sign are:
     *  a. File IO information provided is valid plus:
     *  b. Make sure the cert url is not null 
     *  c. Make sure the cert password is not null 
     *  d. Make sure the signing party is not null 
     *  
     * @param cpaURL
     * @param outputDirectory
     * @param outputFilename
     * @param certURL
     * @param certPassword
     * @param signingParty
     * @throws EbxmlCpaSecurityGuardException
     */
    private void checkSigningParameters(URL cpaURL, String outputDirectory, String outputFilename, URL certURL, String certPassword, String signingParty) throws EbxmlCpaSecurityGuardException {

        // Check IO params for validity
        checkFileIoParameters(cpaURL, outputDirectory, outputFilename);

        // Make sure the cert url is not null 
        if(certURL == null) {
        	
            throw new EbxmlCpaSecurityGuardException("The certificate URL is null.");
        }

        // Make sure the cert password is not null 
        if(certPassword == null) {
        	
            throw new EbxmlCpaSecurityGuardException("The certificate password is null.");
        }

        // Make sure the signing party is not null 
        if(signingParty == null) {
        	
            throw new EbxmlCpaSecurityGuardException("The Signing Party is null.");
        }
    }

    /**
     * Removes all ds:Reference elements from an XML doc.
     * 
     * @param inputStream 
     * @param outputStream
     * @throws SAXException 
     * @throws ParserConfigurationException 
     * @throws IOException 
     */
    private void removeAllReferences(InputStream inputStream, OutputStream outputStream) throws IOException, ParserConfigurationException, SAXException {
        
        // Read in doc 
        Document doc = XMLDomDocumentFactory.getInstance().getXmlDocument(inputStream);
        Element cpa = doc.getDocumentElement();

        // Remove all process specification Reference elements
        NodeList processSpecifications = cpa.getElementsByTagNameNS(CPA_URI, "ProcessSpecification");
        for(int i = 0; i < processSpecifications.getLength(); i++) {
            
            Element processSpecification = (Element) processSpecifications.item(i);
            NodeList references = processSpecification.getElementsByTagNameNS(DS_NAMESPACE, "Reference");
            // The node list is live, so remove from the end
            for(int j = references.getLength() - 1; j >= 0; j--) {
                
                processSpecification.removeChild(references.item(j));
            }
        }
        
        // Write out doc
        XMLUtil.writeTo(doc, outputStream);
    }

    /**
     * Removes all ds:Signature elements from an XML doc. <b>Note: Use with Caution.</b> 
     * 
     * @param inputStream 
     * @param outputStream
     * @param removeAll if true, all signatures are removed, if false, only the last one
     * @throws SAXException 
     * @throws ParserConfigurationException 
     * @throws IOException 
     */
    private void removeAllSignatures(InputStream inputStream, OutputStream outputStream, boolean removeAll) throws IOException, ParserConfigurationException, SAXException {
        // Read in doc 
        Document doc = XMLDomDocumentFactory.getInstance().getXmlDocument(inputStream);
        Element cpa = doc.getDocumentElement();

        // Remove signatures
        NodeList signatures = cpa.getElementsByTagNameNS(CPA_URI, "Signature");
        Element signature = (Element) signatures.item(0);                
        if (signature != null) {
        	
            NodeList dsSignatures = signature.getElementsByTagNameNS(DS_NAMESPACE, "Signature");

            if(removeAll) {
            	
                cpa.removeChild(signature);
            } else {
            	
                signature.removeChild(dsSignatures.item(dsSignatures.getLength() - 1));
            }
        }

        // Write out doc
        XMLUtil.writeTo(doc, outputStream);
    }

    /**
     * Adds all references to the process specifications of an XML doc.
     * 
     * @param inputStream 
     * @param outputStream
     * @throws CPPAException 
     * @throws CPPAParserException 
     * @throws SAXException 
     * @throws ParserConfigurationException 
     * @throws IOException 
     */
    private void addAllReferences(InputStream inputStream, OutputStream outputStream) throws IOException, ParserConfigurationException, SAXException, CPPAParserException, CPPAException {
        // Read in doc 
        Document doc = XMLDomDocumentFactory.getInstance().getXmlDocument(inputStream);
        Element cpa = doc.getDocumentElement();

        // Add references to all Process Specifications
        NodeList processSpecifications = cpa.getElementsByTagNameNS(CPA_URI, "ProcessSpecification");
        for(int i = 0; i < processSpecifications.getLength(); i++) {
            
            Element processSpecificationElement = (Element) processSpecifications.item(i);
            ProcessSpecification processSpecification = new ProcessSpecification(processSpecificationElement);
            processSpecification.addAllReferences(doc);

            processSpecificationElement.getParentNode().replaceChild(processSpecification.populateElement(doc, processSpecificationElement.getPrefix()), processSpecificationElement); 
        }
        
        // Write out doc
        XMLUtil.writeTo(doc, outputStream);
    }

    private void addAllReferencesToAProcessSpecification(Element processSpecificationElement, Document doc) throws EbxmlCpaSecurityGuardException {
        // Add references to the Process Specification
        try {
            
            ProcessSpecification processSpecification = new ProcessSpecification(processSpecificationElement);
            processSpecification.addAllReferences(doc);
            processSpecificationElement.getParentNode().replaceChild(processSpecification.populateElement(doc, processSpecificationElement.getPrefix()), processSpecificationElement); 
        } catch (Exception e) {
            
            throw new EbxmlCpaSecurityGuardException("Failure adding Reference to ProcessSpecification " + processSpecificationElement.getAttributeNS(CPA_URI, "name"), e); 
        }
    }

    /**
     * A cpa can only be signed if it has reference elements for every process specification.
     * 
     * @param doc
     * @throws EbxmlCpaSecurityGuardException
     */
    private void checkProcessSpecificationsForReference(Document doc) throws EbxmlCpaSecurityGuardException {
        Element cpa = doc.getDocumentElement();

        // Check that all process specifications have a reference element
        NodeList processSpecifications = cpa.getElementsByTagNameNS(CPA_URI, "ProcessSpecification");
        for(int i = 0; i < processSpecifications.getLength(); i++) {
            
            Element processSpecification = (Element) processSpecifications.item(i);
            NodeList references = processSpecification.getElementsByTagNameNS(DS_NAMESPACE, "Reference");
            if(references.getLength() == 0) {
            	
                throw new EbxmlCpaSecurityGuardException("Process Specification " + processSpecification.getAttributeNS(CPA_URI, "name") + " does not have a reference element.");
            }
        }
    }

    /**
     * Performs validation on all reference elements in the CPA.
     * 
     * @param doc
     * @throws EbxmlCpaSecurityGuardException
     */
    private void validateReferences(Document doc) throws EbxmlCpaSecurityGuardException {
    	
        Element cpa = doc.getDocumentElement();

        // Loop through all process specifications
        NodeList processSpecifications = cpa.getElementsByTagNameNS(CPA_URI, "ProcessSpecification");
        try {
	        for(int i = 0; i < processSpecifications.getLength(); i++) {
	            
	        	Element processSpecification = (Element) processSpecifications.item(i);
	        	NodeList referenceElements = processSpecification.getElementsByTagNameNS(DS_NAMESPACE, "Reference");
	        	
	        	// Add references if the process specification has none
	            if(referenceElements.getLength() == 0) {
	            	
	                addAllReferencesToAProcessSpecification(processSpecification, doc);
	            }

	            // Parse through and validate all reference elements
	            for(int j = 0; j < referenceElements.getLength(); j++) {

	            	Reference reference = new Reference((Element) referenceElements.item(j));

	                if(!reference.validateReference()) {
	                	
	                    throw new EbxmlCpaSecurityGuardException("Failure validating ProcessSpecifcation " + ((Element)processSpecifications.item(i)).getAttributeNS(CPA_URI, "name") + " ds:Reference element " + reference.getUri());
	                }
	            }
	        }
        } catch (Throwable e) {
            
            throw new EbxmlCpaSecurityGuardException("Failure validating ProcessSpecifcation ds:Reference elements. " + e.getMessage(), e);
        }
    }
}
