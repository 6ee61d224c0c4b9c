/*
 * Reads an XML message template and turns it into settings for building a secured SOAP message: a
 * timestamp flag, an optional username token, a parsed WSDL, a PSE with its preferred signing
 * certificate, what to encrypt and for which recipient, a signing reference, and a body payload
 * loaded from a separate document. Both constructors initialize Crossworks and then call
 * parseTemplate, which fills the fields once in a fixed order. Callers then read them through the
 * getters and through the encryptMessage and signMessage checks. Each section is found with
 * getElementsByTagName, so the first matching element at any depth is used and later duplicates
 * are ignored.
 */
package com.elronor.webservices.protocols.ws.template;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.Policy;
import com.elronor.util.io.IoUtil;
import com.elronor.webservices.protocols.ws.security.tokens.WSSPasswordType;
import com.elronor.webservices.protocols.ws.security.tokens.WSSUsernameToken;
import com.elronor.webservices.protocols.ws.security.xmlenc.WSSEncryptionAlgorithmType;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WSMessageTemplate {

	private static final String WSMESSAGE_TEMPLATE_ELEM = "WSMessageTemplate";
	private static final String TIMESTAMP_ELEM = "Timestamp";
	private static final String WSDL_ELEM = "WSDL";
	private static final String SECURITY_ELEM = "Security";
	private static final String USERNAME_TOKEN_ELEM = "UsernameToken";
	private static final String USERNAME_ELEM = "Username";
	private static final String PASSWORD_ELEM = "Password";
	private static final String ENCRYPT_ELEM = "Encrypt";
	private static final String PSE_ELEM = "PSE";
	private static final String FRIENDLY_NAME_ELEM = "FriendlyName";
	private static final String BODY_ELEM = "Body";
	private static final String URI_ELEM = "URI";
	private static final String SIGN_ELEM = "Sign";
	private static final String RECIPIENT_ENCRYPTION_CERT_ELEM = "RecipientEncryptionCert";
	private static final String XPATH_ELEM = "XPath";
	private static final String GENERATE_NONCE_ATTR = "generateNonce";
	private static final String GENERATE_CREATED_ATTR = "generateCreated";
	private static final String ALGORITHM_ATTR = "algorithm";
	private static final String TYPE_ATTR = "type";
  private static final String URI_ATTR = "uri";
  private static final String ID_ATTR = "id";

	/**
	 * Set only by the path constructor, so it stays null when the template comes from a stream.
	 */
	private String templatePath;
	private WSSUsernameToken usernameToken;
	private boolean createTimestamp;
	private WSSEncryptionAlgorithmType encType;
	private ManagedX509Certificate recipientEncryptionCert;
	private Definition wsdl;
	private String toEncryptXPath;
	private String encDataType;
	private String toSignURIRef;
	private PSE pse;
	private ManagedX509Certificate preferredSigningCert;
	private Node payload;
  private String bodyId;

	public WSMessageTemplate(String templatePath) throws WSMessageTemplateException {
    try{
			Crossworks.getInstance().initialize();
      // Both Crossworks calls run before parsing, so the PSE and certificate lookups in parsePSE
      // and parseEncrypt happen after initialization.
      Crossworks.getInstance().setPSEObserverDescriptors(new ArrayList());
      this.templatePath = templatePath;
      FileInputStream fis = new FileInputStream(templatePath);
			// The inner finally closes the file even when parsing throws; a missing file is
			// reported as a WSMessageTemplateException wrapping FileNotFoundException.
			try {
				parseTemplate(fis);
			} finally {
				IoUtil.close(fis);
			}
    }
    catch(FileNotFoundException e){
			throw new WSMessageTemplateException("WSMessageTemplate caught FileNotFoundException", e);
    }
  }

	/**
	 * This constructor does not close the stream itself, so the caller keeps ownership of it.
	 */
	public WSMessageTemplate(InputStream template) throws WSMessageTemplateException {
		Crossworks.getInstance().initialize();
		Crossworks.getInstance().setPSEObserverDescriptors(new ArrayList());
		parseTemplate(template);
  }

  public boolean createUsernameToken(){
    return usernameToken != null;
  }
  
  /**
   * All four settings must be present. For example, an Encrypt element without an algorithm
   * attribute leaves encType null, so this returns false even when the XPath and recipient
   * certificate were read.
   */
  public boolean encryptMessage(){
    boolean encrypt = false;
		if(StringUtil.isNullEmptyOrBlank(toEncryptXPath) == false) {
			if(encType != null) {
				if(pse != null) {
					if(recipientEncryptionCert != null) {
						encrypt = true;
					}
				}
			}
		}
    return encrypt;
  }

	/**
	 * Needs a non-blank Sign uri attribute, a non-blank Body id attribute, a PSE and a preferred
	 * signing certificate. parsePSE throws when the PSE has no preferred certificate, so in
	 * practice a non-null PSE implies the last check passes.
	 */
	public boolean signMessage() {
		boolean sign = false;
		if(StringUtil.isNullEmptyOrBlank(toSignURIRef) == false) {
			if(StringUtil.isNullEmptyOrBlank(bodyId) == false) {
				if(pse != null) {
					if(preferredSigningCert != null) {
						sign = true;
					}
				}
			}
		}
		return sign;
	}

	public WSSUsernameToken getWSSUsernameToken(){
		return usernameToken;
  }

	public boolean createTimestamp() {
		return createTimestamp;
	}

  public String getTemplateFilename(){
    return templatePath;
  }

	public WSSEncryptionAlgorithmType getEncryptionAlgorithm() {
		return encType;
	}

	public Definition getWSDL() {
		return wsdl;
	}

	public String getToEncryptXPath() {
		return toEncryptXPath;
	}
  
	public String getToSignURIRef() {
		return toSignURIRef;
	}

	public ManagedX509Certificate getPreferredSigningCert() {
		return preferredSigningCert;
	}

	public ManagedX509Certificate getRecipientEncryptionCert() {
		return recipientEncryptionCert;
	}

	public PSE getPSE() {
		return pse;
	}

	public Node getBodyPayload() {
		return payload;
	}

  public String getBodyId() {
    return bodyId;
  }

	public String getEncryptedDataType() {
		return encDataType;
	}

	/**
	 * parsePSE must run before parseEncrypt, because parseEncrypt rejects a template without a PSE
	 * and validates the recipient certificate against it. Every exception is wrapped here,
	 * including WSMessageTemplateExceptions thrown by the helpers, so the real cause may sit two
	 * levels down.
	 */
	protected void parseTemplate(InputStream stream) throws WSMessageTemplateException{
    try{
      Document template = MessageUtil.getDOMDocument(stream);
      Element root = template.getDocumentElement();
			parseTimestamp(root);
			parseWSDL(root);
      parseUsernameToken(root);
			parsePSE(root);
			parseEncrypt(root);
			parseSign(root);
			parseBody(root);
    }
    catch(Exception e){
      throw new WSMessageTemplateException("parseTemplate caught Exception", e);
    }
  }

	private void parseTimestamp(Element root) {
		NodeList nl = root.getElementsByTagName(TIMESTAMP_ELEM);
		if(nl.getLength() > 0) {
			Element ts = (Element)nl.item(0);
			String text = XMLUtil.getChildCharacterData(ts);
			if(StringUtil.isNullEmptyOrBlank(text) == false) {
				// Boolean.valueOf is case-insensitive: "TRUE" gives true, while "yes" or "1" gives
				// false. Blank text leaves the default false.
				createTimestamp = Boolean.valueOf(text).booleanValue();
			}
		}
	}

	private void parseWSDL(Element root) throws WSMessageTemplateException {
		try {
			NodeList nl = root.getElementsByTagName(WSDL_ELEM);
			if(nl.getLength() > 0) {
				Element wsdl = (Element)nl.item(0);
				String uri = XMLUtil.getChildCharacterData(wsdl);
				try {
					// The URL is built only as a test. A plain path such as "service.wsdl" has no
					// protocol and throws MalformedURLException, so the catch turns it into an
					// absolute file: URL for the reader.
					new URL(uri); // Is it a legit URL?
				} catch(MalformedURLException e) { // Is a file: path, turn it into a URL
					File file = new File(uri);
					URL url = file.toURL();
					uri = url.toExternalForm();
				}
				WSDLFactory factory = WSDLFactory.newInstance();
				WSDLReader reader = factory.newWSDLReader();
				// Without a WSDL element this is skipped and getWSDL returns null.
				this.wsdl = reader.readWSDL(uri);
			}
		} catch(Exception e) {
			throw new WSMessageTemplateException("WSSMessageTemplate caught Exception", e);
		}
	}

  private void parseUsernameToken(Element root) throws SOAPException {
    NodeList nl = root.getElementsByTagName(USERNAME_TOKEN_ELEM);
    if(nl.getLength() > 0){
      Element ut = (Element)nl.item(0);
      String username = getUsername(ut);
      // A blank or missing Username means no token is created, even if a Password element is
      // present.
      if(StringUtil.isNullEmptyOrBlank(username) == false){
        usernameToken = new WSSUsernameToken(username, getPassword(ut), getPasswordType(ut));
        String genNonce = ut.getAttribute(GENERATE_NONCE_ATTR);
				if(StringUtil.isNullEmptyOrBlank(genNonce) == false) {
					// Only the value "true", in any case, enables the nonce; any other value is
					// ignored.
					if(genNonce.equalsIgnoreCase("true")) {
						usernameToken.setNOnce();
					}
				}
        String genCreated = ut.getAttribute(GENERATE_CREATED_ATTR);
				if(StringUtil.isNullEmptyOrBlank(genCreated) == false) {
					if(genCreated.equalsIgnoreCase("true")) {
						usernameToken.setCreated();
					}
				}
      }
    }
  }

	private void parsePSE(Element root) throws WSMessageTemplateException {
		try {
			NodeList nl = root.getElementsByTagName(PSE_ELEM);
			if(nl.getLength() > 0) {
				Element pse = (Element)nl.item(0);
				String friendlyName = getPSEFriendlyName(pse);
				if(StringUtil.isNullEmptyOrBlank(friendlyName) == false) {
					// An unknown friendly name yields null and is turned into an exception, which
					// the catch below wraps, so the whole template fails.
					this.pse = PSE.getInstanceNamed(friendlyName);
					if(this.pse == null) {
						throw new CertificateManagementException("PSE with friendly name "+friendlyName+" does not exist");
					}
					// Any PSE named in the template must have a preferred signing certificate, or
					// parsing fails.
					setPreferredSigningCert();
				}
			}
		} catch(Exception e) {
			throw new WSMessageTemplateException("parsePSE caught Exception", e);
		}
	}

	/**
	 * Takes the certificate id from the PSE's policy. It throws when none is configured instead of
	 * leaving preferredSigningCert null.
	 */
	private void setPreferredSigningCert() throws CertificateManagementException {
		Policy policy = this.pse.getPolicy();
		CertificateId prefSigningCertId = policy.getPreferredSigningCertificateId();
		if(prefSigningCertId == null) {
			throw new CertificateManagementException("Preferred signing cert is null for PSE "+pse.getFriendlyName());
		} else {
			preferredSigningCert =  ManagedX509Certificate.getInstance(prefSigningCertId);
		}
	}

	private String getPSEFriendlyName(Element pse) {
		String friendlyName = null;
		NodeList nl = pse.getElementsByTagName(FRIENDLY_NAME_ELEM);
		if(nl.getLength() > 0) {
			Element fn = (Element)nl.item(0);
			friendlyName = XMLUtil.getChildCharacterData(fn);
		}
		return friendlyName;
	}

	private void parseEncrypt(Element root) throws WSMessageTemplateException, CertificateManagementException {
		NodeList nl = root.getElementsByTagName(ENCRYPT_ELEM);
		if(nl.getLength() > 0) {
			// An Encrypt element without a usable PSE fails the parse, because the recipient
			// certificate is validated through this.pse.
			if(pse == null) {
				throw new WSMessageTemplateException("Encrypt element specified but PSE is null");
			}
			Element enc = (Element)nl.item(0);
			setToEncryptXPath(enc);
			String alg = enc.getAttribute(ALGORITHM_ATTR);
			if(StringUtil.isNullEmptyOrBlank(alg) == false) {
				// A blank or absent algorithm leaves encType null, which makes encryptMessage
				// return false.
				encType = WSSEncryptionAlgorithmType.getAlgorithmType(alg);
			}
			setEncryptedDataType(enc);
			setRecipientEncryptionCert(enc);
		}
	}

	/**
	 * DOM getAttribute returns an empty string for a missing attribute, so an absent type falls
	 * back to the XML Encryption Element type URI.
	 */
	private void setEncryptedDataType(Element enc) {
		encDataType = enc.getAttribute(TYPE_ATTR);
		if(StringUtil.isNullEmptyOrBlank(encDataType)) {
			encDataType = "http://www.w3.org/2001/04/xmlenc#Element";
		}
	}

	/**
	 * If RecipientEncryptionCert is absent, recipientEncryptionCert stays null and no error is
	 * raised. If it is present with a blank FriendlyName, parsing fails.
	 */
	private void setRecipientEncryptionCert(Element enc) throws WSMessageTemplateException, CertificateManagementException {
		NodeList nl = enc.getElementsByTagName(RECIPIENT_ENCRYPTION_CERT_ELEM);
		if(nl.getLength() > 0) {
			Element rcert = (Element)nl.item(0);
			String friendlyName = getEncryptionCertFriendlyName(rcert);
			if(StringUtil.isNullEmptyOrBlank(friendlyName)) {
				throw new WSMessageTemplateException("Missing "+RECIPIENT_ENCRYPTION_CERT_ELEM+"/"+FRIENDLY_NAME_ELEM+" value");
			} else {
				try {
					ManagedX509Certificate cert = ManagedX509Certificate.getInstanceNamed(friendlyName);
					try {
						this.pse.validate(cert);
						// Assigned only after the PSE validates the certificate; a validation
						// failure becomes a CertificateManagementException naming the friendly
						// name.
						recipientEncryptionCert = cert;
					} catch(CertificateValidationException cve) {
						throw new CertificateManagementException("No trusted recipient encryption certificate for friendly name "+friendlyName);
					}
				} catch(CertificateManagementException e) {
					// Rethrown unchanged so the generic catch below does not wrap it a second
					// time.
					throw(e);
				} catch(Exception e) {
					throw new CertificateManagementException("setRecipientEncryptionCert caught Exception", e);
				}
			}
		}
	}

	private String getEncryptionCertFriendlyName(Element rcert) {
		String friendlyName = null;
		NodeList nl = rcert.getElementsByTagName(FRIENDLY_NAME_ELEM);
		if(nl.getLength() > 0) {
			Element fn = (Element)nl.item(0);
			friendlyName = XMLUtil.getChildCharacterData(fn);
		}
		return friendlyName;
	}

	private void setToEncryptXPath(Element enc) {
		NodeList nl = enc.getElementsByTagName(XPATH_ELEM);
		if(nl.getLength() > 0) {
			Element xpath = (Element)nl.item(0);
			// Without an XPath child, toEncryptXPath stays null and encryptMessage returns false.
			toEncryptXPath = XMLUtil.getChildCharacterData(xpath);
		}
	}

	private void parseSign(Element root) {
		NodeList nl = root.getElementsByTagName(SIGN_ELEM);
		if(nl.getLength() > 0) {
			Element sig = (Element)nl.item(0);
			// A Sign element without a uri attribute gives an empty string, so signMessage returns
			// false.
			toSignURIRef = sig.getAttribute(URI_ATTR);
		}
	}

  private void parseBody(Element root) throws WSMessageTemplateException {
    NodeList nl = root.getElementsByTagName(BODY_ELEM);
		if(nl.getLength() > 0) {
			Element body = (Element)nl.item(0);
      // An absent id attribute gives an empty string, which makes signMessage return false.
      bodyId = body.getAttribute(ID_ATTR);
			String uri = getURI(body);
			if(StringUtil.isNullEmptyOrBlank(uri)) {
				throw new WSMessageTemplateException("No URI specified for WSMessageTemplate/Body");
			} else {
        InputStream data = null;
				try {
					try {
						URL url = new URL(uri);
            data = url.openStream();
					} catch(Exception e) { // Not a URL, read it as a file path
            data = new FileInputStream(new File(uri));
					}
					Document bodyDoc = MessageUtil.getDOMDocument(data);
					// A deep clone still belongs to bodyDoc, so it has to be imported into a
					// target document before it can be inserted there.
					payload = bodyDoc.getDocumentElement().cloneNode(true);
				} catch(Exception e) {
					throw new WSMessageTemplateException("parseBody caught Exception", e);
				} finally {
					IoUtil.close(data);
				}
			}
		}
	}

	private String getURI(Element body) {
		String url = null;
		NodeList nl = body.getElementsByTagName(URI_ELEM);
		if(nl.getLength() > 0) {
			Element uri = (Element)nl.item(0);
			url = XMLUtil.getChildCharacterData(uri);
		}
		return url;
	}

  private String getUsername(Element usernameToken){
    String username = null;
    NodeList nl = usernameToken.getElementsByTagName(USERNAME_ELEM);
    if(nl.getLength() > 0){
      Element user = (Element)nl.item(0);
      username = XMLUtil.getChildCharacterData(user);
    }
    return username;
  }

  private String getPassword(Element usernameToken){
    // Defaults to an empty string rather than null, so the token always receives a password value.
    String password = "";
    NodeList nl = usernameToken.getElementsByTagName(PASSWORD_ELEM);
    if(nl.getLength() > 0){
      Element passwd = (Element)nl.item(0);
      password = XMLUtil.getChildCharacterData(passwd);
    }
    return password;
  }

  private WSSPasswordType getPasswordType(Element usernameToken){
    // Plain-text type is used when there is no Password element or its type attribute is empty.
    WSSPasswordType password = WSSPasswordType.PASSWORD_TEXT;
    NodeList nl = usernameToken.getElementsByTagName(PASSWORD_ELEM);
    if(nl.getLength() > 0){
      Element passwd = (Element)nl.item(0);
      String type = passwd.getAttribute(TYPE_ATTR);
      if((type != null) && (type.length() > 0)){
        password = WSSPasswordType.getPasswordType(type);
      }
    }
    return password;
  }

}
