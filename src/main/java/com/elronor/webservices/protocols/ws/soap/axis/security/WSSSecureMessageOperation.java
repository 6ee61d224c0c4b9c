package com.elronor.webservices.protocols.ws.soap.axis.security;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.webservices.protocols.ws.security.WSSName;
import com.elronor.webservices.protocols.ws.soap.axis.security.xss4j.SecureMessageImpl;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;
import com.elronor.xml.util.Namespace;

import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 *
 * This base class provides data and logic common to signing and encrypting
 * SOAP messages as part of a WS-Security context.  
 *
 */
public class WSSSecureMessageOperation extends WSSOperation {
    /** Logger */
    private static final Log logger =
        LogFactory.getLog(WSSSecureMessageOperation.class.getName());

    /**
     * Start element/attachment name to encrypt
     */
	private Map<String, javax.xml.soap.Name> toEncrypt = new HashMap<String, Name>();
	/**
	 * List of IDRef's to encrypt
	 */
	 private List<String> toEncryptIDRefs = new ArrayList<String>();
	
	/**
	 * Start element/attachment xpath to encrypt
	 */
	private Map<String, String> toEncryptFromXPath = new HashMap<String, String>();
	/**
	 * Namespaces used in toEncryptFromXpath
	 */
	private Map<String, Namespace> toEncryptNamespaces = new HashMap<String, Namespace>();
	/**
     * List of IDRef's to sign
     */
	 private List<String> toSignIDRefs = new ArrayList<String>();
    /**
     * Start element/attachment xpath to sign
     */
    private Map<String, String> toSignFromXPath = new HashMap<String, String>();
    /**
     * Namespaces in toSignFromXPath
     */
    private Map<String, Namespace> toSignNamespaces = new HashMap<String, Namespace>();
	/**
	 * Include KeyInfo flag
	 */
	protected boolean includeKeyInfo = true;
	/**
	 * Encrypt attachments flag
	 */
	protected boolean encryptAttachments = false;
	/**
	 * Sign attachments flag
	 */
	protected boolean signAttachments = false;
	/**
	 * The {@link SecureMessageImpl SecureMessage} component
	 */
	protected SecureMessage secure;
	
	/**
	 * SOAP message should be signed
	 */
	private boolean shouldSign = false;
	/**
	 * SOAP message should be encrypted
	 */
	private boolean shouldEncrypt = false;
	
	public WSSSecureMessageOperation(Message message, PSE pse) throws AxisFault {
		super(message, pse);
		secure = new SecureMessageImpl(this);
	}
	/**
	 * Configures the Operation to sign the SOAP message
	 */
	public void setSignMessage() {
		if (pse == null)
			throw new IllegalArgumentException("PSEId is null");
		if (getDigestAlgorithm() == null)
		    throw new IllegalArgumentException("Signing digest algorithm is null");
		    
		logger.debug("Signing PseId: " + pse + "; " +
                "digestAlgorithm: " + getDigestAlgorithm() + "; " +
                "Signing CertificateId: " + signingCertId);
		setShouldSign(true);
	}

	/**
	 * Configures the Operation to encrypt the SOAP message
	 */
	public void setEncryptMessage() {
		if (encryptionCertId == null)
			throw new IllegalArgumentException("encryption certificate id is null");
		if (pse == null)
			throw new IllegalArgumentException("PSEId is null");

		logger.debug("Set recipientCertificateId: " + getEncryptionCertificateId() + "; " +
					 "keyEncryptionAlgorithm: " + getKeyEncryptionAlgorithm());
		setShouldEncrypt(true);
	}
	
    /**
     * Mark the name of element or attachment that needs to be encrypted.
     *
     * In WS-Security, an element or attachment can be one of the followings:
     *  <ul>
     *      <li>the complete SOAP Envelope</li>
     *      <li>the SOAP Body element</li>
     *      <li>a SOAP Header element</li>
     *      <li>an attachment</li>
     *  </ul>
     *
     * If this name is null, then neither element nor attachment will
     * be encrypted.
     *
     * @param id The Id that will identify this Element to encrypt
     * @param name An {@link javax.xml.soap.Name javax.xml.soap.Name} of the element
     * in the SOAP Envelope or
     * an Atachment.  Null names are ignored.
     */
    public void addElementToEncrypt(String id, javax.xml.soap.Name name)
	{
    	if (name != null) {
        	toEncrypt.put(id, name);
    	}
	}
    
    public Map<String, javax.xml.soap.Name> getElementsToEncrypt() {
    	return Collections.unmodifiableMap(toEncrypt);
    }
    
    /**
     * XPath that points to elements or attachment that needs to be encrypted.
     *
     * If this xpath is null or empty, then no element will
     * be encrypted.
     *
     * @param id The id that identifies this Element to encrypt
     * @param xpath XPath of the element that should be encrypted
     */
    public void addElementToEncrypt(String id, String xpath) {
        if (!StringUtil.isNullEmptyOrBlank(xpath)) {
            toEncryptFromXPath.put(id, xpath);
        }
    }
    
    public Map<String, String> getElementsToEncryptXPaths() {
    	return Collections.unmodifiableMap(toEncryptFromXPath);
    }
    
    /**
     * Add IDRef to encrypt to the list.
     *
     * @param idref The id to add
     */
   	public String addIDRefToEncrypt(final String idref) {
   		String realIDRef = idref;
   		if (!StringUtil.isNullEmptyOrBlank(realIDRef)) {
   			if (!realIDRef.startsWith("#"))
   				realIDRef = "#" + realIDRef;
   			toEncryptIDRefs.add(realIDRef);
   		}
   		return realIDRef;
   	}
   	
   	public Iterator<String> getToEncryptIDRefs() {
   		return toEncryptIDRefs.iterator();
   	}
    
    /**
     * Add a {@link com.elronor.xml.util.Namespace Namespace} to the list of Namespaces used in an XPath expression
     * for retrieving a list of Elements to encrypt
     *
     * @param prefix the prefix used in the XPath expression
     * @param namespace a {@link com.elronor.xml.util.Namespace Namespace} used with the prefix
     */
    public void addElementToEncryptNamespace(String prefix, Namespace namespace)
    {
    	if (!StringUtil.isNullEmptyOrBlank(prefix) && namespace != null)
    		toEncryptNamespaces.put(prefix, namespace);
    }
    
    public Map<String, Namespace> getElementsToEncryptNamespaces() {
    	return Collections.unmodifiableMap(toEncryptNamespaces);
    }
    
    /**
     * Add IDRef to sign to the list.
     *
     * @param idref The id to add
     */
   	public String addIDRefToSign(final String idref)
   	{
   		String realIDRef = idref;
   		if (!StringUtil.isNullEmptyOrBlank(realIDRef)) {
   			if (!realIDRef.startsWith("#"))
   				realIDRef = "#" + realIDRef;
   			toSignIDRefs.add(realIDRef);
   		}
   		return realIDRef;
   	}
   	
   	public Iterator<String> getToSignIDRefs() { 
   		return toSignIDRefs.iterator();
   	}
    
    /**
     * XPath that points to elements or attachment that need to be signed.
     *
     * If this xpath is null or empty, then no element will
     * be signed.
     *
     * @param id The id of this element to sign
     * @param xpath XPath of the element that should be signed
     */
    public void addElementToSign(String id, String xpath) {
        if (!StringUtil.isNullEmptyOrBlank(xpath)) {
            toSignFromXPath.put(id, xpath);
        }
    }
    
    public Map<String, String> getElementsToSignXPaths() {
    	return Collections.unmodifiableMap(toSignFromXPath);
    }
    
    /**
     * Add a {@link com.elronor.xml.util.Namespace Namespace} to the list of Namespaces used in an XPath expression
     * for retrieving a list of Elements to sign
     *
     * @param prefix the prefix used in the XPath expression
     * @param namespace a {@link com.elronor.xml.util.Namespace Namespace} used with the prefix
     */
    public void addElementToSignNamespace(String prefix, Namespace namespace)
    {
    	if (!StringUtil.isNullEmptyOrBlank(prefix) && namespace != null)
    		toSignNamespaces.put(prefix, namespace);
    }
    
    public Map<String, Namespace> getElementsToSignNamespaces()
    {
    	return Collections.unmodifiableMap(toSignNamespaces);
    }
	
	/**
	 * Get whether or not to encrypt attachments
	 * @return encrypt attachments or not
	 */
	public boolean getEncryptAttachments() {
		return encryptAttachments;
	}
	/**
	 * Set whether or not to encrypt attachments
	 * @param encrypt
	 */
	public void setEncryptAttachments(final boolean encrypt) {
		encryptAttachments = encrypt;
	}
	/**
	 * Get whether or not to sign attachments
	 * @return sign attachments or not
	 */
	public boolean getSignAttachments() {
		return signAttachments;
	}
	/**
	 * Set whether or not to sign attachments
	 * @param sign
	 */
	public void setSignAttachments(final boolean sign) {
		signAttachments = sign;
	}
	/**
	 * Include <code>&lt;KeyInfo&gt;</code> with signature or encrypted key
	 * @param includeKeyInfo
	 */
	public void setIncludeKeyInfo(boolean includeKeyInfo) {
		this.includeKeyInfo = includeKeyInfo;
	}
	/**
	 * Check if <code>&lt;KeyInfo&gt;</code> is included with signature or encrypted key
	 * @return 
	 */
	public boolean getIncludeKeyInfo() {
		return includeKeyInfo;
	}

    @Override
    public Message invoke() throws AxisFault {
        buildWSSHeader();
        
        if (shouldSign() && !wasSigned())
            signMessage();
            
        if (shouldEncrypt() && !wasEncrypted())
            encryptMessage();
        
        updateMessage();
        return message;
    }

    protected void encryptMessage() throws AxisFault {
        secure.encryptMessage();
        setWasEncrypted(true);
    }
    
    protected void signMessage() throws AxisFault {
        secure.signMessage();
        setWasSigned(true);
    }
    
    @Override
    protected Document getUpdatedDocument() {
    	return secure.getSecureDocument();
    }

    /**
     * Return the X.509 certificate associated
     * with the signing private key for the {@link PSE} used by
     * this operation.  This method will never return null, it will
     * throw an exception instead.
     *
     * @return The certificate used to sign the message
     * @exception SecureSOAPMessageException a wrapper exception providing additional context
     */
    public X509Certificate getSigningCertificate() throws SecureSOAPMessageException {
       try {
            if (getSigningCertificateId() == null)
                setSigningCertificateId(defaultSigningCertificateId());
           
            PersonalX509Certificate pcert = getPSE().getPersonalCertificate(getSigningCertificateId());
            
            if (pcert == null)
                throw new CrossworksMessageException("No private key associated with CertificateId " + getSigningCertificateId());
            
            X509Certificate cert = pcert.getCertificate();
            
            validateCertificate(cert);
           
            return cert;
        } catch (Exception e) {
            throw new SecureSOAPMessageException("defaultSigningCertificate caught Exception", e);
        }
    }
    
    public PrivateKey defaultSigningKey() throws KeyStoreException, 
    		CertificateManagementException, SecureSOAPMessageException {
    	
		if (pse == null)
			throw new SecureSOAPMessageException("No signing PSEId specified");
			
        CertificateId preferredCertificateId = 
        		(getSigningCertificateId() == null ? pse.getPolicy().getPreferredSigningCertificateId() : getSigningCertificateId());
        return pse.getPrivateKey(preferredCertificateId);
    }
    
    protected CertificateId defaultSigningCertificateId() throws CertificateManagementException {
        return pse.getPolicy().getPreferredSigningCertificateId();
    }
    
    private void setShouldEncrypt(boolean value) {
    	shouldEncrypt = value;
		logger.debug("Set shouldEncrypt: " + value);
    }
    
    protected boolean shouldEncrypt() {
    	return shouldEncrypt;
    }
    
    private void setShouldSign(boolean value) {
    	shouldSign = value;
		logger.debug("Set shouldSign: " + value);
    }
    
    protected boolean shouldSign() {
    	return shouldSign;
    }
    
    @Override
    public AlgorithmIdentifier getDigestAlgorithm() {
    	if (super.getDigestAlgorithm() == null)
    		setDigestAlgorithm(defaultDigestAlgorithm());
    	return super.getDigestAlgorithm();
    }
    
    @Override
    public AlgorithmIdentifier getKeyEncryptionAlgorithm() {
    	if (super.getKeyEncryptionAlgorithm() == null)
    		setKeyEncryptionAlgorithm(AlgorithmIdentifier.rsaEncryption);
    	return super.getKeyEncryptionAlgorithm();
    }
    
    protected AlgorithmIdentifier defaultDigestAlgorithm() {
		return AlgorithmIdentifier.md5;
	}

    protected void buildWSSHeader() throws AxisFault {
        try {
            SOAPHeader header = getSOAPEnvelope().getHeader();
                        
            removeTimestamp(header);
            addTimestampHeader(header);
            addSecurityHeader(header);

        } catch (Exception e) {
        	throw AxisFault.makeFault(e);
        }
    }

    @SuppressWarnings("unchecked")
	private void removeTimestamp(SOAPHeader header) {
        Iterator it = header.getChildElements(WSSName.create("Timestamp", WSSName.WSU_NAMESPACE));

        if (it.hasNext()) {
            SOAPElement ts = (SOAPElement) it.next();
            ts.detachNode();
        }
    }
    
    private void addSecurityHeader(SOAPHeader header) throws SOAPException {
        if (security != null) {
            header.addChildElement(security.createSOAPElement());
        }
    }
    
    private void addTimestampHeader(SOAPHeader header) throws SOAPException {
        if (timestamp != null) {
            header.addChildElement(timestamp.createSOAPElement());
        }
    }
}
