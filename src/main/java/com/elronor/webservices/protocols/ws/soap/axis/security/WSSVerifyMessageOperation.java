package com.elronor.webservices.protocols.ws.soap.axis.security;

import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.webservices.protocols.ws.security.util.WSSAlgorithmFactory;
import com.elronor.webservices.protocols.ws.security.util.WSSUtil;
import com.elronor.webservices.protocols.ws.security.xmlenc.WSSKeyInfoResolver;
import com.elronor.webservices.protocols.ws.soap.axis.security.xss4j.VerifyMessageImpl;
import com.elronor.webservices.soap.NonCanonicalizingEntityResolver;
import com.elronor.webservices.soap.security.VerifiedSignatureResults;
import com.elronor.xml.util.XMLUtil;
import com.ibm.xml.dsig.IDResolver;
import com.ibm.xml.enc.AlgorithmFactoryExtn;
import com.ibm.xml.enc.DecryptionContext;
import com.ibm.xml.enc.EncryptedKeyRetriever;
import com.ibm.xml.enc.KeyInfoResolverBase;
import com.ibm.xml.enc.util.AdHocIdResolver;
import com.ibm.xml.enc.util.SameDocumentEncryptedKeyRetriever;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.SOAPPart;
import org.apache.axis.message.SOAPEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This operation verifies the WS-Security signature and performs the decryption.
 */
public class WSSVerifyMessageOperation extends WSSOperation {
    /**
     * SOAP message verifier
     */
    private VerifyMessage verify;
    
    /**
     * Ignore KeyInfo flag
     */
    private boolean ignoreKeyInfo;
    
    /**
     * Signature verification results
     */
    private VerifiedSignatureResults results;
    
    /**
     * Create a WSSVerifyMessageOperation to verify the WS-Security signature found
     * in a SOAP {@link org.apache.axis.Message Message} and decrypt the message
     * using the {@link PSE PSE} selected.
     * 
     * @param message the message to verify
     * @param pse the PSE to use
     */
    public WSSVerifyMessageOperation(Message message, PSE pse) throws AxisFault {
        super(message, pse);
        verify = new VerifyMessageImpl(this);
    }

    /**
     * If the wsse:Security header's first child is &lt;Signature&gt;,
     * parse the security headers, verify, then decrypt.
     * Otherwise decrypt first, then parse the security headers and verify.
     */
    @Override
    public Message invoke() throws AxisFault {
        Element securityElement = WSSUtil.getSecurity(getSOAPDocument());
        Element firstChild = XMLUtil.getFirstChildElement(securityElement);
        if (firstChild != null && "Signature".equals(firstChild.getLocalName())) {
            verify.parseSecurityHeaders();
            results = verify.verifySignature();
            verify.decryptMessage();            
        } else {
            verify.decryptMessage();
            verify.parseSecurityHeaders();
            results = verify.verifySignature();
        }
        
        updateMessage();
        return message;
    }
    
    public VerifiedSignatureResults getSignatureVerificationResults() {
        return results;
    }
    
    /**
     * Get whether or not to ignore KeyInfo element
     * 
     * @return whether or not to ignore KeyInfo element
     */
    public boolean getIgnoreKeyInfo() {
        return ignoreKeyInfo;
    }
    /**
     * Set whether or not to ignore KeyInfo element
     * 
     * @param ignoreKeyInfo
     */
    public void setIgnoreKeyInfo(boolean ignoreKeyInfo) {
        this.ignoreKeyInfo = ignoreKeyInfo;
    } 
    
    protected DecryptionContext createDecryptionContext(KeyInfoResolverBase keyInfoResolver)
        throws AxisFault {
        try {
        	    DecryptionContext dc = new DecryptionContext();
        	    
        	    SOAPPart sPart = (SOAPPart) message.getSOAPPart();
            Document domDocument = ((SOAPEnvelope) sPart.getEnvelope()).getAsDocument();
            
            IDResolver	 ir = new AdHocIdResolver();
            EncryptedKeyRetriever ekr = new SameDocumentEncryptedKeyRetriever(domDocument);
            AlgorithmFactoryExtn af = new WSSAlgorithmFactory();
            
            if (keyInfoResolver == null) {
                keyInfoResolver = new WSSKeyInfoResolver(getPSE());
            }
            
            keyInfoResolver.setOperationMode(2);
            keyInfoResolver.setAlgorithmFactory(af);
            dc.setAlgorithmFactory(af);
            dc.setKeyInfoResolver(keyInfoResolver);
            dc.setIdResolver(ir);
            dc.setEntityResolver(new NonCanonicalizingEntityResolver(message));
            dc.setEncryptedKeyRetriever(ekr);

            return dc;
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
    }
    
    @Override
    protected Document getUpdatedDocument() {
    	return verify.getVerifiedDocument();
    }
}
