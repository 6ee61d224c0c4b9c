package com.elronor.webservices.protocols.ws.soap.axis.security.xss4j;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.ValidatedCertificate;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.util.VirtualData;
import com.elronor.webservices.protocols.ws.security.WSSFailedCheckException;
import com.elronor.webservices.protocols.ws.security.tokens.WSSKeyIdentifier;
import com.elronor.webservices.protocols.ws.security.tokens.WSSSecurityTokenReference;
import com.elronor.webservices.protocols.ws.security.tokens.WSSX509Data;
import com.elronor.webservices.protocols.ws.security.tokens.WSSX509v3KeyIdentifier;
import com.elronor.webservices.protocols.ws.security.util.WSSAlgorithmFactory;
import com.elronor.webservices.protocols.ws.security.util.WSSUtil;
import com.elronor.webservices.protocols.ws.security.xmlenc.WSSKeyInfoResolver;
import com.elronor.webservices.protocols.ws.security.xmlenc.WSSKeyInfoResolvingException;
import com.elronor.webservices.protocols.ws.soap.axis.AttachmentPart;
import com.elronor.webservices.protocols.ws.soap.axis.AttachmentsImpl;
import com.elronor.webservices.protocols.ws.soap.axis.security.VerifyMessage;
import com.elronor.webservices.protocols.ws.soap.axis.security.WSSOperation;
import com.elronor.webservices.protocols.ws.soap.axis.security.WSSVerifyMessageOperation;
import com.elronor.webservices.soap.NonCanonicalizingEntityResolver;
import com.elronor.webservices.soap.security.SOAPMessageSignatureException;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;
import com.elronor.webservices.soap.security.VerifiedSignatureResults;
import com.elronor.webservices.soap.security.xmldsig.KeyInfoNotPresentException;
import com.elronor.webservices.soap.security.xmldsig.ReferenceValidity;
import com.elronor.webservices.soap.util.AttachmentDataSource;
import com.elronor.xml.util.XMLUtil;
import com.ibm.xml.dsig.IDResolver;
import com.ibm.xml.dsig.KeyInfo;
import com.ibm.xml.dsig.SignatureContext;
import com.ibm.xml.dsig.Validity;
import com.ibm.xml.enc.AlgorithmFactoryExtn;
import com.ibm.xml.enc.DecryptionContext;
import com.ibm.xml.enc.EncryptedKeyRetriever;
import com.ibm.xml.enc.KeyInfoResolverBase;
import com.ibm.xml.enc.KeyInfoResolvingException;
import com.ibm.xml.enc.util.AdHocIdResolver;
import com.ibm.xml.enc.util.SameDocumentEncryptedKeyRetriever;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class implements a signature verification service.
 *
 */
public class VerifyMessageImpl extends SecurityAction implements VerifyMessage
    {
 
    /**
     * Instantiate a VerifyMessageImpl that will verify a digital signature on a SOAP message and optionally
     * decrypt its body, if it is encrypted per Web Services Security. 
     * <P>
     * @param operation WSSVerifyMessageOperation
     */
    public VerifyMessageImpl(WSSVerifyMessageOperation operation)
        {
        super(operation);
        }

    /**
     * Verify the digital signature on the SOAP message
     * @return VerifiedSignatureResults the results of signature verification
     * @throws AxisFault
     */
    public VerifiedSignatureResults verifySignature()
        throws AxisFault
        {
        try
            {
            // The document is checked before verifying. Any failure, including a signature
            // failure, reaches the caller as an AxisFault.
            checkSOAPDocument();
            return doVerifySignature();
            }
        catch (Exception e)
            {
            throw AxisFault.makeFault(e);
            }
        }

    /**
     * Decrypt the encrypted body of the SOAP message, using Web Services Security.
     * @throws AxisFault
     */
    public void decryptMessage()
        throws AxisFault
        {
        try
            {
            // The same check as verifySignature. Decryption failures are also wrapped as
            // AxisFault.
            checkSOAPDocument();
            handleEncryptedMessage();
            }
        catch (Exception e)
            {
            throw AxisFault.makeFault(e);
            }
        }
        
    /**
     * Return the Document that has been verified/decrypted
     */
    public Document getVerifiedDocument()
        {
        return getDocument();
        }

    /**
     * This method does the actual signature verification
     * @return VerifiedSignatureResults - results of the signature verification test
     * @throws SecureSOAPMessageException
     */
    protected VerifiedSignatureResults doVerifySignature()
        throws SecureSOAPMessageException
        {
        // fails if no PSE is available for verification
        getPSEForSignatureVerification();
        try
            {
            // Initialize values so they can be logged if an exception should occur
            initPerfTimes();

            // Accumulate the verification report
            StringBuffer results = new StringBuffer();
            
            // Retrieve the document in its current state
            Document document = getDocument();

            // get the signature from the SOAP Document
            NodeList list = document.getDocumentElement().
                getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
        
            if (list.getLength()==0)
                { // no signature
                // An unsigned message is not an error here. It returns empty results before the
                // certificate store check and before the operation is marked as signed.
                return new VerifiedSignatureResults(null, null);
                }
            
            // make sure we have a CertificateStore to lookup certs to verify the signature
            checkForCertificateStore();
            // indicate that the message has been digitally signed
            getWSSOperation().setWasSigned(true);
            
            // Only the first ds:Signature in document order is verified. Any others are ignored.
            Element signature = (Element)list.item(0);
            X509Certificate publicKey;
            try
                {
                // extract signing cert from ds:KeyInfo
                publicKey = getSigningKey(signature, results);
                // set unsolicited Signing CertificateId
                setUnpackagedSigningCertificateId(publicKey);
                }
            catch (KeyInfoNotPresentException e)
                {
                if (logger.isDebugEnabled())
                    logger.debug(
                        "getSigningKey determined that the XMLDSIG ds:KeyInfo element is not present in the message");
                // the message should be verified with each Partner certificate
                return verifySignatureFromPartnerCertificates(document, signature);
                }

            // create the signature context
            SignatureContext sigContext = createSignatureContext(document);

            // verify the signature
            long startTime = System.currentTimeMillis();
            // The certificate's own public key is used. The certificate itself was checked earlier
            // by getValidatedSigningCert or the operation.
            Validity v = sigContext.verify(signature, publicKey.getPublicKey());
            long elapsedTime = System.currentTimeMillis()-startTime;

            // parse the Validity object for verification results
            ReferenceValidity rValidity = processVerificationResults(v, results, elapsedTime);

            String statement = results.toString();
                    
            // if signature failed verification, throw a Signature Exception
            if (v.getCoreValidity() == false)
                {
                // A failed reference is reported with its URI and message. If every reference
                // passed (so SignedInfo failed), or there were no references, the exception
                // carries nulls.
                if (rValidity.isValid() == false && rValidity.getNumberOfReferences() > 0)
                    throw new SOAPMessageSignatureException(statement,
                                rValidity.getReferenceURI(), rValidity.getMessage());
                throw new SOAPMessageSignatureException(statement, null, null);
                }
                    
            // log results
            String resultStr = results.toString();
            if (logger.isDebugEnabled())
                logger.debug(resultStr);
            
            // The certificate is marked validated only after core validity has passed.
            VerifiedSignatureResults sigResults = 
                new VerifiedSignatureResults(new ValidatedCertificate(true, publicKey), resultStr);
            setDigestInfo(sigResults, signature);

            return sigResults;
            }
        catch (SecureSOAPMessageException e)
            {
            // SecureSOAPMessageException and its subtypes pass through unchanged; everything else
            // is wrapped below with its message.
            throw e;
            }
        catch (Exception e)
            {
            throw new SecureSOAPMessageException("verify caught Exception: " + e.getMessage(), e);
            }
        }
    

    /**
     * Process the Validity object, append a report to results and produce a
     * ReferenceValidity object.
     */
    protected ReferenceValidity processVerificationResults(Validity v, StringBuffer results,
        long elapsedTime)
        {
        // log elapsed time to verify the signature
        results.append("\nTime to verify: ").append(elapsedTime).append(" [msec]");
            
        // log the coreValidity
        results.append("\n");
        results.append(v.getCoreValidity() ? "Core Validity: OK" : "Core Validity: NG");
            
        // log signature info
        results.append("\n");
        results.append(
            v.getSignedInfoValidity() ? 
            "Signature Validity: OK" : "Signature Validity: NG (" + v.getSignedInfoMessage() + ")");
        results.append("\n");
            
        // check the reference validities, stopping at the first invalid one
        int refs = v.getNumberOfReferences();
        boolean refValidity = false;
        String refUri = null;
        String refMessage = null;
        for (int i = 0; i < refs; i++)
            {
            refValidity = v.getReferenceValidity(i);
            refUri = v.getReferenceURI(i);
            refMessage = v.getReferenceMessage(i);
            results.append("Reference[").append(i).append("] type: ")
                .append(v.getReferenceType(i));
            results.append("\n");
            results.append("Reference[").append(i).append("] message: ").append(refMessage);
            results.append("\n");
            results.append("Reference[").append(i).append("] URI: ").append(refUri);
            results.append("\n");
            results.append(refValidity ? 
                           "Reference[" + i + "] Validity: OK" : "Reference[" + i + "] Validity: NG");
            if (!refValidity)
                break;
            }
            
        // The result holds the last reference examined: the first invalid one, or the last
        // reference when all pass. For example, with 3 references where Reference[1] fails, the
        // report lists 0 and 1 and this returns (false, URI of 1, message of 1, 3). With zero
        // references it returns (false, null, null, 0).
        return new ReferenceValidity(refValidity, refUri, refMessage, refs);
        }

    /**
     * Attempt to determine the ManagedX509Certificate of the SOAP Signer.  Save it for later
     * retrieval if available.  If lookup is not successful a message is logged, but no Exception is
     * thrown.
     */
    protected void setUnpackagedSigningCertificateId(X509Certificate signingCert)
        {
        // A null certificate is tolerated and leaves the signing CertificateId unset.
        if (signingCert == null)
            return;
             
        // get the certificate from the CertificateStore
        try
            {
            // The managed certificate is looked up by issuer DN and serial number. Failure or no
            // match only logs, so verification is never failed by this step.
            ManagedX509Certificate managedCert = 
                ManagedX509Certificate.getInstance(X500Name.getInstance(
                        signingCert.getIssuerDN().getName()), signingCert.getSerialNumber());
            if (logger.isDebugEnabled())
                logger.debug("Signing ManagedX509Certificate " + 
                              (managedCert != null ? managedCert.getId().toString() : null) + 
                             " found for IssuerDN: " + signingCert.getIssuerDN().getName() + 
                             " and SerialNumber: " + signingCert.getSerialNumber().toString());


            if (managedCert != null)
                getWSSOperation().setSigningCertificateId(managedCert.getId());                
            }
        catch(Exception e)
            {
            logger.error("Exception caught while retrieving signing CertificateId, " + 
                         "cannot set UnpackagedState signature info", e);
            }
        }

    /**
     * Return the signing key to be used to verify the SOAP message
     * The signing Certificate is obtained by parsing the XMLDSIG ds:KeyInfo
     */
    protected X509Certificate getSigningKey(Element signature, StringBuffer results)
        throws SecureSOAPMessageException, CertificateValidationException
        {
        X509Certificate publicKey = null;
        try
            {
            // The cast relies on the constructor, which accepts only a WSSVerifyMessageOperation.
            boolean ignoreKeyInfo = ((WSSVerifyMessageOperation)getWSSOperation()).getIgnoreKeyInfo();
            if (logger.isDebugEnabled())
                logger.debug("AbstractXmldsigSignedSOAPMessage directive ignoreKeyInfo = "+
                              ignoreKeyInfo);
            if (!ignoreKeyInfo)
                {
                if (logger.isDebugEnabled())
                    logger.debug("getSigningKey parsing ds:KeyInfo element to extract Certificate");
                publicKey = parseKeyInfo(signature, results);
                }
            // if no certificate was found, throw an KeyInfoNotPresentException
            if (publicKey == null)
                throw new KeyInfoNotPresentException("IgnoreKeyInfo is true");
            }
        catch (KeyInfoNotPresentException e)
            {
            // Rethrown unwrapped so the catch in doVerifySignature still sees this type and takes
            // the partner-certificate fallback. Wrapping it at the next catch would turn a missing
            // KeyInfo into a hard failure.
            throw e;
            }
        catch (Exception e)
            {
            throw new SecureSOAPMessageException("getSigningKey caught Exception: " + e.getMessage(), e);
            }
        return publicKey;
        }
        
    /**
     * Inspects the ds:KeyInfo element of the signature for ds:X509Data elements or a
     * SecurityTokenReference, and returns the signing certificate found through them.
     */
    public X509Certificate parseKeyInfo(Element signature, StringBuffer results)
        throws SecureSOAPMessageException
        {
        // Create a KeyInfo from the first ds:KeyInfo element under the ds:Signature element
        // (we only consider the first such KeyInfo element)
        // First find the ds:KeyInfo element under the ds:Signature element:
        Element keyInfoElement = KeyInfo.searchForKeyInfo(signature);
        if (keyInfoElement == null)
            {
            if (logger.isInfoEnabled()) 
                logger.info("parseKeyInfo determined that there is no KeyInfo element present in the message");
            // No KeyInfo leads to the partner-certificate fallback in doVerifySignature.
            throw new KeyInfoNotPresentException("KeyInfo element not present in message");
            }
        else try
            {
            KeyInfo keyInfo = new KeyInfo(keyInfoElement);
        
            // See if the KeyInfo contains an X509Data element
            KeyInfo.X509Data[] x509DataArray = keyInfo.getX509Data();
            // X509Data directly under KeyInfo takes precedence over a SecurityTokenReference.
            if (x509DataArray == null || x509DataArray.length == 0)
                { // KeyInfo element does not contain X509Data
                // search for SecurityTokenReference
                NodeList elements = 
                  keyInfo.getKeyInfo().getElementsByTagNameNS(
                         "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", 
                         "SecurityTokenReference");
                if (elements == null || elements.getLength() == 0)
                    { // KeyInfo does not contain a SecurityTokenReference either
                    // Neither X509Data nor a SecurityTokenReference counts as no KeyInfo at all,
                    // which also triggers the fallback.
                    throw new KeyInfoNotPresentException(
                        "KeyInfo element does not contain any X509Data elements or SecurityTokenReference.");
                    }
                else
                    { // ST Ref exists, get first one
                    // Only the first SecurityTokenReference is used. Its mechanisms are tried in a
                    // fixed order: X509Data, then Reference, then KeyIdentifier.
                    WSSSecurityTokenReference securityTokenReference = 
                        new WSSSecurityTokenReference((Element)elements.item(0));
                    
                    // determine the SecurityTokenReference reference mechanism.
                    // The X509Data, Reference and KeyIdentifier child elements are supported.
                    WSSX509Data x509Data = securityTokenReference.getX509Data();
                    if (x509Data != null)
                        { // got X509Data, get Cert and return it.
                        return getCertificateFromX509Data(x509Data, results);
                        }
                    else
                    if (securityTokenReference.getReference() != null)
                        { // Cannot use WSSReference.getSigningKey() 
                        return WSSKeyInfoResolver.handleReference(securityTokenReference, 
                                                                    (Element)elements.item(0));
                        }
                    else
                        { // ok I give, have a try at it.
                        // Cannot use WSSKeyInfoResolver.getValidCertificateFromKeyIdentifier
                        WSSKeyIdentifier keyIdent = securityTokenReference.getKeyIdentifier();
                        if (!(keyIdent instanceof WSSX509v3KeyIdentifier))
                            { // unsupported key identifier
                            // Unlike a missing KeyInfo, an unsupported key identifier is wrapped
                            // at the outer catch as SecureSOAPMessageException, so no
                            // partner-certificate fallback happens.
                            throw new KeyInfoResolvingException(
                                "WSSKeyIdentifer not instanceof WSSX509v3KeyIdentifier");
                            }
                        // return validated Cert from WSSX509v3KeyIdentifier
                        X509Certificate keyIdentCert = ((WSSX509v3KeyIdentifier)keyIdent).getX509Certificate();
                        // A key identifier that resolves to no certificate returns null.
                        // getSigningKey then throws KeyInfoNotPresentException, which leads to the
                        // partner-certificate fallback rather than an error.
                        if (keyIdentCert == null)
                            return null;
                        return getValidatedSigningCert(new X509Certificate[] { keyIdentCert }, results);
                        }
                    }
                }
            else
                {// KeyInfo contains a X509Data - use it to lookup Cert if it is not included.
                return getCertificateFromKeyInfo(keyInfo, results);
                }
            }
        catch(KeyInfoNotPresentException e)
            {
            // Rethrown unwrapped so callers can still tell a missing KeyInfo apart from other
            // failures.
            throw e;
            }
        catch(Exception e)
            {
            throw new SecureSOAPMessageException("parseKeyInfo caught Exception: "+e.getMessage(), e);
            }
        }
        
    /**
     * Attempt to find X509Cert in the CertificateStore using the contents of the X509Data
     * element.
     */
    public X509Certificate getCertificateFromX509Data(WSSX509Data x509Data, StringBuffer results
        )
        throws SecureSOAPMessageException
        {
        try
            {
            Collection certsCollection = getCertsByIssuerNameSerialNum(x509Data);
            int size = certsCollection.size();
            X509Certificate[] certs = new X509Certificate[size];
            Object[] objs = certsCollection.toArray();
            for (int i=0; i<size; i++)
                {
                // The issuer/serial lookup for WSSX509Data yields ManagedX509Certificate objects,
                // which are unwrapped here. An empty collection passes an empty array to
                // getValidatedSigningCert.
                certs[i] = ((ManagedX509Certificate)objs[i]).getCertificate();
                }
            return getValidatedSigningCert(certs, results);
            }
        catch (CertificateManagementException e)
            {
            throw new SecureSOAPMessageException(
                "getCertificateFromX509Data caught Exception: " + e.getMessage(), e);
            }
        }

    /**
     * Attempt to find X509Cert using the X509Data elements of the KeyInfo.
     * Return cert if found, otherwise null.
     */
    public X509Certificate getCertificateFromKeyInfo(KeyInfo keyInfo, StringBuffer results)
        throws SecureSOAPMessageException
        {
        // retrieves X509 certificate from KeyInfo X509Data element
        X509Certificate key = null;
        
        try
            {
            KeyInfo.X509Data[] x509DataArray = keyInfo.getX509Data();
            if (x509DataArray != null && x509DataArray.length > 0)
                { // then we try to get public key from the X509Data element
                if (logger.isDebugEnabled())
                    logger.debug("The signature has one or more X509Data elements.");
                // Every X509Data is processed and key is overwritten each time, so the result for
                // the last X509Data element is the one returned.
                for (int i = 0; i < x509DataArray.length; i++)
                    {
                    results.append("X509Data:\n");
                    KeyInfo.X509Data x509Data = x509DataArray[i];
                    X509Certificate[] certs = x509Data.getCertificates();
                    if (certs == null || certs.length == 0)
                        { // we obtain rootCerts from the CertificateStore by looking
                        // up the issuerName and serialNumber of the specified X509Data
                        Collection certsCollection = getCertsByIssuerNameSerialNum(x509Data);
                        // Falls back to a subject-name lookup only when the issuer/serial lookup
                        // finds nothing.
                        if (certsCollection.size()==0)
                            certsCollection = getCertsBySubjectName(x509Data);
                        int size = certsCollection.size();
                        certs = new X509Certificate[size];
                        Object[] objs = certsCollection.toArray();
                        for (int j=0; j<size; j++)
                            {
                            // Elements from this lookup are cast to X509Certificate, unlike
                            // getCertificateFromX509Data, which casts to ManagedX509Certificate.
                            // Any other element type fails with ClassCastException, which is
                            // wrapped below.
                            certs[j] = (X509Certificate)objs[j];
                            }
                        }
                    key = getValidatedSigningCert(certs, results);
                    }
                }
            }
        catch (Exception e)
            {
            throw new SecureSOAPMessageException(
                "getCertificateFromKeyInfo caught Exception: " + 
                e.getMessage(), e);
            }
        
        // Null when the KeyInfo holds no X509Data elements.
        return key;
        }

    /**
     * doVerifySignature calls this only for its exception, before it looks for a signature. A
     * missing PSE therefore fails even an unsigned message.
     */
    private PSE getPSEForSignatureVerification()
        throws SecureSOAPMessageException
        {
        PSE pse = getPSE();
        if (pse == null)
            throw new SecureSOAPMessageException("Cannot validate the Signature, PSE is null" );
        return pse;
        }
        
    private void setDigestInfo(VerifiedSignatureResults sigResults, Element signature)
        {

        // Only the first Reference is read. The digest algorithm is set only when its Algorithm
        // attribute is non-blank. The digest value is set independently of the algorithm.
        Element reference = XMLUtil.getFirstChildElementNS(signature, "Reference", "http://www.w3.org/2000/09/xmldsig#");
        if (reference != null)
            {
            Element digMethod = XMLUtil.getFirstChildElementNS(reference, "DigestMethod", "http://www.w3.org/2000/09/xmldsig#");
            if (digMethod != null)
                {
                String algorithm = digMethod.getAttribute("Algorithm");
                if (!StringUtil.isNullEmptyOrBlank(algorithm))
                    {
                    sigResults.setDigestAlgorithm(
                        AlgorithmIdentifier.getInstance(extractAlgorithmFromUri(algorithm)));
                    }
                }
            Element digest = XMLUtil.getFirstChildElementNS(reference, "DigestValue", "http://www.w3.org/2000/09/xmldsig#");
            if (digest != null)
                sigResults.setSOAPPartDigest(XMLUtil.getChildCharacterData(digest));
            }
        }


    /**
     * Iterate over the Partner Certificates currently set in the OperationFilter.
     */
    protected VerifiedSignatureResults verifySignatureFromPartnerCertificates(Document soapPart, Element signature)
        throws SecureSOAPMessageException
        {
        try
            {
            // If there are no partner certificates, the loop never runs and these empty results
            // are returned, the same as for an unsigned message.
            VerifiedSignatureResults 
                sigResults = new VerifiedSignatureResults(null, null);
            
            // loop over all available PartnerCerts and attempt verification with
            // each one until one is found that validates the signature or until they're
            // all tried and all fail.
            Iterator partnerCerts = getPartnerCertificates().iterator();
            if (logger.isDebugEnabled())
                logger.debug("KeyInfo is not present, iterating over Partner certificates");
            while (partnerCerts.hasNext())
                {
                StringBuffer results = new StringBuffer();
                    
                // Attempt to lookup certificate using the CertificateId
                CertificateId certId = (CertificateId)partnerCerts.next();
                X509Certificate publicKey = getWSSOperation().getValidCertificate(certId);
                    
                // A partner CertificateId with no valid certificate aborts the whole loop. Partner
                // certificates after it are never tried.
                if (publicKey == null)
                    throw new SOAPMessageSignatureException(
                            "No certificate found for CertificateId: "+certId.toString(), null, null);
                if (logger.isDebugEnabled())
                    logger.debug("Attempting to validate signature with Partner certificate: " + 
                                  publicKey.getIssuerDN().toString());
           
                // create the signature context
                SignatureContext sigContext = createSignatureContext(soapPart);
                    
                // verify the signature
                long startTime = System.currentTimeMillis();
                Validity v = sigContext.verify(signature, publicKey.getPublicKey());
                long elapsedTime = System.currentTimeMillis()-startTime;
                   
                // parse the Validity object for verification results
                ReferenceValidity rValidity = 
                  processVerificationResults(v, results, elapsedTime);

                // the results string variable is set in processVerificationResults, anything
                // after that should reference the local variable
                String statement = results.toString();
            
                if (v.getCoreValidity() == false)
                    {
                    // A failure is skipped silently while more partner certificates remain. Only
                    // the last certificate's failure report is thrown.
                    if (partnerCerts.hasNext())
                        {
                        if (logger.isDebugEnabled())
                            logger.debug("Signature validation with Partner certificate: " + 
                                     publicKey.getIssuerDN().toString() + 
                                     " failed, continuing to next Certificate");
                        // try next cert
                        continue;
                        }
                    if (rValidity.isValid() == false && rValidity.getNumberOfReferences() > 0)
                        throw new SOAPMessageSignatureException(statement, 
                                    rValidity.getReferenceURI(), rValidity.getMessage());
                    throw new SOAPMessageSignatureException(statement, null, null);
                    }
                    
                // if here, then one of partner certs has been found to validate the message
                if (logger.isDebugEnabled())
                    logger.debug(statement);

                sigResults = 
                        new VerifiedSignatureResults(new ValidatedCertificate(true, publicKey), statement);
                setDigestInfo(sigResults, signature);

                // The signing CertificateId comes from the partner certificate that verified the
                // signature.
                setUnpackagedSigningCertificateId(publicKey);
                    
                break; // loop
                }
           return sigResults;
           }
        catch (CertificateManagementException e)
            {
            // Signature failures thrown in the loop are not caught here and propagate unchanged.
            throw new SecureSOAPMessageException("verify caught Exception: " + e.getMessage(), e);
            }
        catch (CertificateValidationException e)
            {
            throw new SecureSOAPMessageException("verify caught Exception: " + e.getMessage(), e);
            }
        }

    /**
     * Treat the message as having encrypted content, and attempt to decrypt.
     * The symmetric key used to decrypt the content will be contained in the SOAP Header
     * as an xmlenc EncryptedKey element according to Web Services Security.
     */
    protected void handleEncryptedMessage()
        throws WSSKeyInfoResolvingException, WSSFailedCheckException
        {
        try
            {
            Iterator encDataElements = 
                        WSSUtil.getEncryptedDataElements(getDocument()).iterator();
            while(encDataElements.hasNext())
                { // might be alot of these per message
                Element encData = (Element)encDataElements.next();
                // create a new KeyInfoResolver for each element being decrypted
                WSSKeyInfoResolver keyInfoResolver = new WSSKeyInfoResolver(getPSE());

                if (logger.isDebugEnabled())
                    logger.debug("Decrypting element id="+encData.getAttribute("Id"));
                // We have a ds:KeyInfo that's actually a Web Services Security SecurityToken.
                // So pass that KeyInfo to the KeyInfoResolver
                DecryptionContext decryptionContext = createDecryptionContext(keyInfoResolver);
                decryptionContext.setEncryptedType(encData, null, null, getKeyInfoFromEncryptedKey());
                // decrypt it
                decryptionContext.decrypt();
                    
                // need to check for detached, encrypted data.
                if (isAttachmentEncrypted(decryptionContext.getType()))
                    { // handle appropriately
                    // Attachment ciphertext is written back into the MIME part. The EncryptedData
                    // element is left in the envelope rather than replaced.
                    handleEncryptedAttachment(encData, decryptionContext);
                    }
                else
                    {
                    // replace the EncryptedData element with the decrypted content
                    decryptionContext.replace();
                    }
                // indicate that the body was encrypted
                getWSSOperation().setWasEncrypted(true);
                
                // set up logging attributes
                Element security = WSSUtil.getSecurity(getDocument());
                ManagedX509Certificate mgdCert = keyInfoResolver.getManagedCertificate();
                WSSOperation operation = getWSSOperation();
                
                // set encryptionCertId
                if (mgdCert != null)
                    {
                operation.setEncryptionCertId(mgdCert.getId());
                    }
                
                // Key Encryption Algorithm
                AlgorithmIdentifier encAlg = 
                    getEncryptionAlgorithmIdentifier(extractAlgorithmFromUri(getKeyEncryptionAlgorithm(security)));
                // A null algorithm identifier leaves any value set by an earlier element in place.
                if (encAlg != null)
                    operation.setKeyEncryptionAlgorithm(encAlg);

                // Body Encryption Algorithm
                AlgorithmIdentifier symEncAlg = 
                    getEncryptionAlgorithmIdentifier(
                extractAlgorithmFromUri(getSymmetricEncryptionAlgorithm(encData)));

                // The key length is derived only from a recognised symmetric algorithm.
                if (symEncAlg != null)
                    {
                    operation.setEncryptionAlgorithm(symEncAlg);

                    // Body Encryption Key Length
                    operation.setEncryptionKeyLength(getEncryptionKeyLength(symEncAlg));
                    }
                }
            }
        catch (WSSKeyInfoResolvingException e)
            {
            // Rethrown unwrapped; every other failure becomes WSSFailedCheckException.
            throw e;
            }
        catch (Exception e)
            {
            throw new WSSFailedCheckException("handleEncryptedMessage caught Exception: " + e.getMessage(), e);
            }
        }

    /**
     * The DecryptionContext holds the decrypted attachment contents; look up the attachment
     * using the URI of the XMLENC CipherReference and replace its data with the decrypted data.
     */
    protected void handleEncryptedAttachment(Element encData, DecryptionContext context)
        throws SOAPException, IOException
        {
        InputStream stream = null;
        Object payload = context.getData();// get the decrypted message component
        if (payload instanceof NodeList)
            stream = getInputStreamFromElement((NodeList)payload);
        else if (payload instanceof InputStream)
            stream = (InputStream)payload;
        Message message = getSOAPMessage();
        Element cipherReference = getCipherReferenceFromEncryptedData(encData);
        // No CipherReference means no attachment URI to resolve.
        if (cipherReference == null)
            throw new SecureSOAPMessageException("EncryptedData missing CipherReference element");
        // find AttachmentPart of SOAPMessage referenced by the CipherReference URI
        AttachmentPart attachment = (AttachmentPart)message.getAttachmentsImpl().
                getAttachmentByReference(cipherReference.getAttribute("URI"));
        if (attachment==null)
            throw new SecureSOAPMessageException(
              "Cannot find AttachmentPart for cid: "+cipherReference.getAttribute("URI"));
                
        // set content type on attachment
        // this value is actually the MimeType attribute on the EncryptedData element
        attachment.setContentType(context.getMimeType());
                
        // The whole decrypted stream is read into memory-backed VirtualData before the data
        // handler is replaced.
        VirtualData decryptedData = new VirtualData();
        decryptedData.readFrom(stream);
        // The content type has already been set from this value before the blank check. A blank
        // MIME type fails only after that.
        String mimeType = context.getMimeType();
        if (StringUtil.isNullEmptyOrBlank(mimeType))
            throw new 
                SecureSOAPMessageException("EncryptedData element is missing the mimeType attribute");
        AttachmentDataSource attachmentDataSource = new AttachmentDataSource(decryptedData, mimeType);
        attachment.setDataHandler(attachmentDataSource);
        // remember whether the attachment was compressed
        boolean wasCompressed = attachment.wasCompressed();
        // Remove the MIME headers that were populated from decoding the XML data, so that Axis will
        // not try to attempt to Base64 decode the attachment data.
        attachment.removeMimeHeader("Content-Description");
        
        // so wasCompressed flag can be set in Attachments instance.
        // This flag is required to determine if the AttachmentDataSource requires data base64
        // decoding when its getInputStream invoked by the JavaActivationFramework.
        ((AttachmentsImpl)message.getAttachmentsImpl()).setWasCompressed(wasCompressed);
        }
        
    /**
     * Return the first XMLENC CipherReference element under the EncryptedData element.
     */
    protected Element getCipherReferenceFromEncryptedData(Element encData)
        throws SOAPException
        {
        NodeList cipherRefs = encData.
            getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "CipherReference");
        if (cipherRefs == null)
            throw new SecureSOAPMessageException(
                "XMLENC element EncryptedData does not contain a XMLENC CipherReference element");
        // item(0) on an empty list yields null, which handleEncryptedAttachment checks. The search
        // covers all descendants, so the first CipherReference in document order is used.
        return (Element)cipherRefs.item(0);
        }
        
    /**
     * Check whether the EncryptedData type marks an encrypted attachment
     * (Attachment-Content-Only or Attachment-Complete) and the message has attachments.
     */
    private boolean isAttachmentEncrypted(String type)
        {
        // The type must equal one of the two URIs exactly. The message must also carry at least
        // one attachment; otherwise the decrypted content is treated as inline and replaces the
        // EncryptedData element.
        return !StringUtil.isNullEmptyOrBlank(type) && 
            (
                type.equals(
                "http://docs.oasis-open.org/wss/2004/XX/oasis-2004XX-wss-swa-profile-1.0#Attachment-Content-Only") ||
                type.equals(
                "http://docs.oasis-open.org/wss/2004/XX/oasis-2004XX-wss-swa-profile-1.0#Attachment-Complete")
            )&& getSOAPMessage().countAttachments()>0;
        }
            
    /**
     * Construct an xss4j concrete DecryptionContext
     */
    protected DecryptionContext createDecryptionContext(KeyInfoResolverBase keyInfoResolver)
        throws AxisFault
        {
        try
            {
            // handleEncryptedMessage always passes a resolver, so the null branch below serves
            // only other callers.
            DecryptionContext decryptionContext = new DecryptionContext();
            Document domDocument = getDocument(); 
    
            // create components needed by DecryptionContext
            IDResolver idResolver = new AdHocIdResolver();
            // Encrypted keys are searched for only in the document captured at this point.
            EncryptedKeyRetriever encryptedKeyRetriever = new SameDocumentEncryptedKeyRetriever(domDocument);
            AlgorithmFactoryExtn algorithmFactory = new WSSAlgorithmFactory();
            // add KeyInfo resolver
            if (keyInfoResolver == null)
                keyInfoResolver = new WSSKeyInfoResolver(getPSE());
            // decrypt operation mode
            keyInfoResolver.setOperationMode(2);
            // The resolver and the context share one algorithm factory instance.
            keyInfoResolver.setAlgorithmFactory(algorithmFactory);

            // add the components to the DecryptionContext
            decryptionContext.setAlgorithmFactory(algorithmFactory);
            decryptionContext.setKeyInfoResolver(keyInfoResolver);
            decryptionContext.setIdResolver(idResolver);
            decryptionContext.setEntityResolver(
                                        new NonCanonicalizingEntityResolver(getSOAPMessage()));
            decryptionContext.setEncryptedKeyRetriever(encryptedKeyRetriever);
            return decryptionContext;
            }
        catch(Exception e)
            {
            // Any setup failure surfaces as an AxisFault.
            throw AxisFault.makeFault(e);
            }
        }
    }
