/*
 * Signs and encrypts the SOAP DOM that getDocument returns, driven by settings on the
 * WSSSecureMessageOperation. Signing first reuses or builds a ds:Signature template. Its
 * references come from configured ID refs, XPaths and, optionally, attachments. It then signs
 * every Signature element with the operation's default key and copies each DigestValue text into
 * refDigests. Encryption builds one EncryptionContext backed by the operation's PSE. It replaces
 * elements chosen by name, ID ref and XPath in that order, then optionally swaps each attachment
 * body for ciphertext. The XPath prefix map is shared by both paths and only grows across calls,
 * and initPerfTimes resets both inherited timers and static XSignature counters.
 */
package com.elronor.webservices.protocols.ws.soap.axis.security.xss4j;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.webservices.protocols.ws.security.WSSConstants;
import com.elronor.webservices.protocols.ws.security.WSSName;
import com.elronor.webservices.protocols.ws.security.util.WSSMessageBuilder;
import com.elronor.webservices.protocols.ws.security.util.WSSUtil;
import com.elronor.webservices.protocols.ws.security.xmlenc.WSSKeyInfoResolver;
import com.elronor.webservices.protocols.ws.soap.axis.security.SecureMessage;
import com.elronor.webservices.protocols.ws.soap.axis.security.WSSSecureMessageOperation;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;
import com.elronor.webservices.soap.security.XmlencEncryptionAlgorithms;
import com.elronor.webservices.soap.security.xmldsig.InvalidMessageException;
import com.elronor.webservices.soap.util.AttachmentDataHandler;
import com.elronor.webservices.soap.util.AttachmentDataSource;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.Namespace;
import com.ibm.xml.dsig.KeyInfo;
import com.ibm.xml.dsig.Reference;
import com.ibm.xml.dsig.SignatureContext;
import com.ibm.xml.dsig.TemplateGenerator;
import com.ibm.xml.dsig.XSignature;
import com.ibm.xml.enc.AlgorithmFactoryExtn;
import com.ibm.xml.enc.EncryptionContext;
import com.ibm.xml.enc.type.EncryptedData;
import com.ibm.xml.enc.util.AdHocIdResolver;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecureMessageImpl extends SecurityAction implements SecureMessage {

	private static final Log logger = LogFactory.getLog(SecureMessageImpl.class.getName());

	/**
	 * Filled by buildSignedMessage with one entry per ds:DigestValue in document order; null until
	 * a signing succeeds.
	 */
	private String[] refDigests;

	/**
	 * Prefix map for every XPath evaluated by resolveXPath; prefixes added by addNamespaces stay
	 * bound for later calls on this instance.
	 */
	private SimpleNamespaceContext namespaceContext;

	public SecureMessageImpl(WSSSecureMessageOperation operation) {
		super(operation);
		// Must run here because resolveXPath uses namespaceContext without a null check.
		createNamespaceContext();
	}

	/**
	 * The template must exist before buildSignedMessage, because sign() throws when the document
	 * has no Signature element; every failure surfaces as an AxisFault.
	 */
	public void signMessage() throws AxisFault {
		try {
			checkSOAPDocument();
			createSignatureElement();
			buildSignedMessage();
			logPerfTimes();
		} catch (Exception ex) {
			throw AxisFault.makeFault(ex);
		}
	}

	public void encryptMessage() throws AxisFault {
		try {
			checkSOAPDocument();

			// The same KeyInfo element is passed to every element and attachment encrypted below.
			Element ki = getKeyInfoFromEncryptedKey();
			// Throws before anything is changed when the operation has no PSE.
			EncryptionContext ec = createEncryptionContext();
			// Each selector replaces elements in place, so ID refs and XPaths are resolved against
			// the document as already changed by the earlier selectors.
			encryptFromElementNames(ec, ki);
			encryptFromIDRefs(ec, ki);

			// new XPath style.
			encryptFromXPaths(ec, ki);

			// Attachments are only encrypted when the operation flag is set, and only after all
			// XML parts.
			if (((WSSSecureMessageOperation) this.getWSSOperation()).getEncryptAttachments())
				encryptAttachments(ec, ki);
		} catch (Exception ex) {
			throw AxisFault.makeFault(ex);
		}
	}

	public Document getSecureDocument() {
		return getDocument();
	}

	protected void encryptFromElementNames(EncryptionContext ec, Element keyInfo) throws SecureSOAPMessageException {
		try {
			// Keys are ids looked up via createEncryptedDataElement; values are qualified element
			// names to search for.
			Map<String, Name> names = ((WSSSecureMessageOperation) this.getWSSOperation()).getElementsToEncrypt();
			for (Map.Entry<String, Name> entry : names.entrySet()) {
				Element encData = createEncryptedDataElement(entry.getKey());
				NodeList nl = resolveName(entry.getValue());
				// getElementsByTagNameNS returns a live list, and each replace removes a match
				// from it, so walking backward keeps the remaining indexes valid; with three
				// matches, a forward walk would replace index 0, then index 1 would be the old
				// third match and the second would be skipped. Backward order also reaches nested
				// matches before their ancestors.
				for (int i = nl.getLength() - 1; i >= 0; i--)
					encryptElement((Element) nl.item(i), ec, encData, keyInfo);

			}
		} catch (Exception ex) {
			throw new SecureSOAPMessageException("encryptFromElementNames caught Exception: " + ex.getMessage(), ex);
		}
	}

	protected void encryptFromIDRefs(EncryptionContext ec, Element keyInfo) throws SecureSOAPMessageException {
		try {
			Iterator iterator = ((WSSSecureMessageOperation) this.getWSSOperation()).getToEncryptIDRefs();

			AdHocIdResolver idResolver = new AdHocIdResolver();
			while (iterator.hasNext()) {
				String idref = (String) iterator.next();
				// "#body" becomes "body" for the ID lookup, while the full idref, with its '#', is
				// the key for the EncryptedData template.
				String id = idref.startsWith("#") ? idref.substring(1) : idref;
				Element encData = createEncryptedDataElement(idref);

				// The element comes from an ID-attribute lookup over the whole document.
				encryptElement(idResolver.resolveID(getDocument(), id), ec, encData, keyInfo);
			}
		} catch (SecureSOAPMessageException sm) {
			// Already-wrapped failures pass through unchanged so they are not wrapped twice.
			throw sm;
		} catch (Exception ex) {
			throw new SecureSOAPMessageException("encryptFromIDRef caught Exception: " + ex.getMessage(), ex);
		}
	}

	protected void encryptFromXPaths(EncryptionContext ec, Element keyInfo) throws SecureSOAPMessageException {
		try {
			// add any defined namespaces.
			addNamespaces();

			Map<String, String> xpaths = ((WSSSecureMessageOperation) this.getWSSOperation()).getElementsToEncryptXPaths();
			for (Map.Entry<String, String> entry : xpaths.entrySet()) {

				Element encData = createEncryptedDataElement(entry.getKey());
				// selectNodes returns a List rather than a live NodeList, so replacing matched
				// elements does not shift it and a forward walk is fine.
				List nl = resolveXPath(entry.getValue());
				for (Object aNl : nl) {
					encryptElement((Element) aNl, ec, encData, keyInfo);
				}

			}
		} catch (SecureSOAPMessageException sm) {
			throw sm;
		} catch (Exception ex) {
			throw new SecureSOAPMessageException("encryptFromElementNames caught Exception: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Both the encryption and the signing prefix maps go into the shared context. A prefix present
	 * in both ends up with the signing URI because it is added second, and either map can rebind
	 * the built-in prefixes.
	 */
	private void addNamespaces() {
		// add any defined namespaces.
		Map<String, Namespace> ns = ((WSSSecureMessageOperation) this.getWSSOperation()).getElementsToEncryptNamespaces();
		for (Map.Entry<String, Namespace> entry : ns.entrySet()) {
			namespaceContext.addNamespace(entry.getKey(), entry.getValue().getURI());
		}

		// add any defined namespaces.
		ns = ((WSSSecureMessageOperation) this.getWSSOperation()).getElementsToSignNamespaces();
		for (Map.Entry<String, Namespace> entry : ns.entrySet()) {
			namespaceContext.addNamespace(entry.getKey(), entry.getValue().getURI());
		}
	}

	/**
	 * Encrypts the given element and replaces it in the document.
	 * 
	 * @param toEncrypt
	 *            an Element to be encrypted
	 * @param context
	 *            an EncryptionContext
	 * @param encData
	 *            an Element of type "EncryptedData"
	 * @param keyInfo
	 *            An Element of type "KeyInfo"
	 * @throws SecureSOAPMessageException
	 */
	protected void encryptElement(Element toEncrypt, EncryptionContext context, Element encData, Element keyInfo)
			throws SecureSOAPMessageException {
		try {
			// The steps must run in this order: encrypt needs the data and the EncryptedData
			// template, and replace swaps the source element in the DOM for the encrypted result.
			context.setData(toEncrypt);
			context.setEncryptedType(encData, null, null, keyInfo);
			context.encrypt();
			context.replace();
		} catch (Exception ex) {
			throw new SecureSOAPMessageException(ex);
		}
	}

	protected void encryptAttachments(EncryptionContext ec, Element keyInfo) throws SecureSOAPMessageException {
		// Passing null lets each attachment find or build its own EncryptedData template.
		Iterator it = this.getWSSOperation().getMessage().getAttachments();

		while (it.hasNext()) {
			encryptAttachment(ec, null, keyInfo, (AttachmentPart) it.next());
		}
	}

	protected void encryptAttachment(EncryptionContext encContext, Element encData, Element keyInfo,
			AttachmentPart attachment) throws SecureSOAPMessageException {
		try {
			// See if this attachment is already part of the security;
			// Otherwise,
			if (encData == null) {
				// Reuses a template from the security configuration that references this part, or
				// builds a new one.
				encData = createEncryptedData(attachment);
			} // end if not in security

			// Create Stream to contain results of encryption
			VirtualData data = new VirtualData();
			// Ciphertext goes to an in-memory VirtualData rather than into the document, because
			// it becomes the new attachment body.
			VirtualDataOutputStream vdos = new VirtualDataOutputStream(data);

			InputStream content = getAttachmentContent(attachment);
			try {
				encContext.setData(content);
				encContext.setOutputStream(vdos);
				encContext.setEncryptedType(encData, null, null, keyInfo);
				encContext.encrypt();
			} finally {
				// The attachment stream is closed even when encryption throws.
				content.close();
			}
			// Keeps the original type before it is overwritten below; for example, image/png
			// becomes WSS XML Encryption message; type="image/png".
			attachment.setMimeHeader("Content-Description", "WSS XML Encryption message; type=\""
					+ attachment.getContentType() + "\"");
			attachment.setContentType("application/octet-stream");
			// Overridable hook; by default it marks the ciphertext body as base64.
			setContentTransferEncoding(attachment);

			AttachmentDataSource ads = new AttachmentDataSource(data, "application/octet-stream");
			// Replaces the attachment body with the ciphertext collected in data.
			attachment.setDataHandler(new AttachmentDataHandler(ads));
		} catch (Exception ex) {
			throw new SecureSOAPMessageException("encryptAttachment caught Exception: " + ex.getMessage(), ex);
		}
	}

	/**
	 * A recipient CertificateId with a managed certificate is required before a new template is
	 * built, although the certificate itself is not used in the element.
	 */
	protected Element createEncryptedData(AttachmentPart toEncrypt) throws SOAPException, CertificateManagementException {
		Element encData = getEncryptedData(toEncrypt);

		if (encData == null) {
			CertificateId certId = this.getWSSOperation().getEncryptionCertificateId();
			if (certId == null) {
				throw new SecureSOAPMessageException("Cannot encrypt AttachmentPart, recipient CertificateId is null");
			}

			ManagedX509Certificate managedCert = ManagedX509Certificate.getInstance(certId);
			if (managedCert == null) {
				throw new SecureSOAPMessageException("ManagedX509Certificate does not exist for CertificateId: " + certId.toString());
			}

			// Maps the operation's configured algorithm to its xmlenc URI.
			encData = buildEncryptedDataElement(toEncrypt, XmlencEncryptionAlgorithms
					.getXmlencEncryptonAlgorithm(this.getWSSOperation().getEncryptionAlgorithm()).getValue());
		}

		return encData;
	}

	protected Element buildEncryptedDataElement(AttachmentPart part, String encAlgorithm) throws SecureSOAPMessageException {
		if (encAlgorithm == null) {
			// Triple-DES CBC is used when no algorithm URI is given.
			encAlgorithm = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
		}

		try {
			String cid = MessageUtil.removeBracketsFromContentId(part.getContentId());
			// The content id, prefixed with "cid:", is what ties the EncryptedData to this MIME
			// part.
			cid = "cid:" + cid;

			EncryptedData encData = WSSMessageBuilder.createEncryptedData(encAlgorithm, "encrypted-attachment",
					"http://docs.oasis-open.org/wss/2004/XX/oasis-2004XX-wss-swa-profile-1.0#Attachment-Content-Only",
					part.getContentType(), cid);

			// The element is created against this document so it can be inserted into it.
			return encData.createElement(getDocument(), true);

		} catch (Exception e) {
			throw new SecureSOAPMessageException("buildEncryptedDataElement caught Exception", e);
		}
	}

	protected Element getEncryptedData(AttachmentPart part) throws SecureSOAPMessageException {
		// Without a security configuration there is nothing to reuse, so the caller builds a fresh
		// template.
		if (this.getWSSOperation().getWSSSecurity() == null) {
			return null;
		}

		Iterator it = this.getWSSOperation().getWSSSecurity().getEncryptedDataElements().iterator();

		try {

			while (it.hasNext()) {
				EncryptedData ec = (EncryptedData) it.next();

				// The first configured EncryptedData whose cipher data references this part wins.
				if (WSSUtil.getCipherReference(ec.getCipherData(), part) != null) {
					return ec.createElement(getDocument(), true);
				}
			}
		} catch (Exception e) {
			throw new SecureSOAPMessageException("Exception encountered finding EncryptedData element", e);
		}

		return null;
	}

	protected InputStream getAttachmentContent(AttachmentPart attachment) throws SOAPException, IOException {
		return attachment.getDataHandler().getInputStream();
	}

	protected void setContentTransferEncoding(AttachmentPart attachment) {
		attachment.setMimeHeader("Content-Transfer-Encoding", "base64");
	}

	private NodeList resolveName(Name name) {
		Element root = this.getDocument().getDocumentElement();
		// The search covers only the document element's descendants and returns a live list.
		return root.getElementsByTagNameNS(name.getURI(), name.getLocalName());
	}

	/**
	 * The expression is compiled on every call and uses the namespace context as it stands at that
	 * moment.
	 */
	private List resolveXPath(String xpath) throws JaxenException {
		XPath xp = new DOMXPath(xpath);
		xp.setNamespaceContext(namespaceContext);

		return xp.selectNodes(getDocument());
	}

	/**
	 * Fixed prefixes are bound first; configured prefixes from addNamespaces can later rebind
	 * them.
	 */
	private void createNamespaceContext() {
		namespaceContext = new SimpleNamespaceContext();

		namespaceContext.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
		namespaceContext.addNamespace("wsse",
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		namespaceContext.addNamespace("wsu",
				"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
		namespaceContext.addNamespace("enc", "http://www.w3.org/2001/04/xmlenc#");
		namespaceContext.addNamespace("ds", "http://www.w3.org/2000/09/xmldsig#");

		namespaceContext.addNamespace(WSSConstants.XSD_NAMESPACE.getPrefix(), WSSConstants.XSD_NAMESPACE.getURI());
		namespaceContext.addNamespace(WSSConstants.XSI_NAMESPACE.getPrefix(), WSSConstants.XSI_NAMESPACE.getURI());
		namespaceContext.addNamespace(WSSConstants.XLINK_NAMESPACE.getPrefix(), WSSConstants.XLINK_NAMESPACE.getURI());
	}

	protected Element createEncryptedDataElement(String id) throws SecureSOAPMessageException {
		try {
			EncryptedData encData = this.getWSSOperation().getWSSSecurity().getEncryptedData(id);
			// Returns null when no EncryptedData is configured for this id, and that null is
			// passed on to setEncryptedType.
			return (encData != null) ? encData.createElement(getDocument(), true) : null;
		} catch (Exception ex) {
			throw new SecureSOAPMessageException(ex);
		}
	}

	protected EncryptionContext createEncryptionContext() throws CertificateManagementException {
		PSE pse = this.getWSSOperation().getPSE();
		if (pse == null) {
			throw new CertificateManagementException(
					"PSE must be set in order to verify trust before the message can be encrypted");
		}
		// One algorithm factory is shared by the key resolver and the context so both resolve the
		// same algorithms.
		AlgorithmFactoryExtn af = new AlgorithmFactoryExtn();
		WSSKeyInfoResolver kir = new WSSKeyInfoResolver(pse);
		kir.setOperationMode(1);
		kir.setAlgorithmFactory(af);
		EncryptionContext ec = new EncryptionContext();
		ec.setAlgorithmFactory(af);
		ec.setKeyInfoResolver(kir);

		return ec;
	}

	/**
	 * Returns the digest values for each reference in the message signature.
	 * 
	 * @return the array of digest values
	 */
	public String[] getReferenceDigests() {
		// Returns the stored array itself, so changes by callers are visible here.
		return refDigests;
	}

	/**
	 * Sets the digest values for each reference in the message signature.
	 * 
	 * @param digests
	 *            array of digest values.
	 */
	protected void setReferenceDigests(String[] digests) {
		refDigests = digests;
	}

	/**
	 * Signs the document and collects the digest values of all references.
	 */
	protected void buildSignedMessage() throws SecureSOAPMessageException {
		try {
			sign();

			// grab the digests from each reference, stuff into the array.
			NodeList list = getDocument().getDocumentElement().getElementsByTagNameNS(
					"http://www.w3.org/2000/09/xmldsig#", "DigestValue");

			if ((list == null) || (list.getLength() == 0)) {
				final String msg = "buildSignedDocument determined that there are no DigestValue elements present in the document, throwing InvalidMessageException";
				logger.error(msg);
				throw new InvalidMessageException("No <DigestValue> elements defined in signed document");
			}

			// grab the digest value text of each digest value element.
			final int length = list.getLength();
			// One slot per DigestValue; a message with two References yields a two-element array.
			String[] digests = new String[length];
			for (int i = 0; i < length; i++) {
				Element digestValueElement = (Element) list.item(i);

				Node textNode = digestValueElement.getFirstChild(); // should be
																	// the only
																	// child.

				if ((textNode != null) && (textNode.getNodeType() == Node.TEXT_NODE)) {
					digests[i] = textNode.getNodeValue();
				}
			}

			// set the reference digest values.
			setReferenceDigests(digests);
		} catch (SecureSOAPMessageException ex) {
			final String msg = "buildSignedMessage caught SignedMessageException while signing document: " + ex.getMessage();
			logger.error(msg, ex);
			throw ex;
		} catch (Exception ex) {
			final String msg = "buildSignedMessage caught exception while signing document";
			logger.error(msg, ex);
			throw new SecureSOAPMessageException("buildSignedMessage caught Exception while signing document: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Signs every Signature element defined in the document.
	 * 
	 * @exception SecureSOAPMessageException
	 *                signature element not defined
	 * @exception SecureSOAPMessageException
	 *                signing private key is null
	 */
	protected void sign() throws SecureSOAPMessageException {

		try {

			// Also clears static XSignature counters, which every instance shares.
			initPerfTimes(); // not thread safe!

			long start = System.currentTimeMillis();

			final Document soapDocument = getDocument();
			final WSSSecureMessageOperation operation = (WSSSecureMessageOperation) this.getWSSOperation();

			// find Signature element in document
			NodeList list = soapDocument.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
			if (list.getLength() == 0) {
				throw new InvalidMessageException("No <Signature> element defined in document template");
			}
			// The list is non-empty here, so the loop always runs and overwrites endSign;
			// outputTime then measures only the time after the last signature.
			long endSign = System.currentTimeMillis();

			// Create and configure a signature context
			SignatureContext sigContext = createSignatureContext(soapDocument);

			// retrieve the key to use to sign
			Key signingKey = operation.defaultSigningKey();
			// The key is checked before any Signature element is touched.
			if (signingKey == null) {
				throw new SecureSOAPMessageException("Signing PrivateKey is null");
			}

			// Throws when the signing certificate is null even if includeKeyInfo is false, because
			// it runs before that flag is checked.
			KeyInfo keyInfo = createKeyInfo();

			// sign each signature element
			for (int i = 0; i < list.getLength(); i++) {
				long startSign = System.currentTimeMillis();

				Element signatureElement = (Element) list.item(i);

				// insert the key info into the signature element here.
				logger.debug("AbstractXmldsigSignedSOAPMessage directive includeKeyInfo = " + operation.getIncludeKeyInfo());
				if ((operation.getIncludeKeyInfo()) && (keyInfo != null)) {
					// KeyInfo has to be in place before sign() so it lies inside the signed
					// element.
					keyInfo.insertTo(signatureElement, "ds");
				}

				sigContext.sign(signatureElement, signingKey);

				endSign = System.currentTimeMillis();
				// xsignTime sums the loop bodies only; totalTime below covers the whole method.
				xsignTime += endSign - startSign;
			}

			long endTime = System.currentTimeMillis();

			outputTime += endTime - endSign;
			totalTime += endTime - start;
		} catch (SecureSOAPMessageException ex) {
			final String msg = "setSignMessage caught SignedMessageException: " + ex.getMessage();
			logger.error(msg, ex);
			throw ex;
		} catch (Exception ex) {
			final String msg = "setSignMessage caught Exception";
			logger.error(msg, ex);
			throw new SecureSOAPMessageException("setSignMessage caught Exception: " + ex.getMessage(), ex);
		}
	}

	protected KeyInfo createKeyInfo() throws SOAPException {
		X509Certificate cert = ((WSSSecureMessageOperation) this.getWSSOperation()).getSigningCertificate();

		if (cert == null) {
			throw new SecureSOAPMessageException("Signing certificate is null");
		}

		// create the key info.
		KeyInfo keyInfo = new KeyInfo();

		// Carries the signing certificate as X509Data, and its public key is also added as a
		// KeyValue.
		KeyInfo.X509Data x5data = new KeyInfo.X509Data();
		x5data.setCertificate(cert);
		x5data.setParameters(cert, true, true, true);

		keyInfo.setX509Data(new KeyInfo.X509Data[] { x5data });
		keyInfo.setKeyValue(cert.getPublicKey());

		return keyInfo;
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD" }, justification = "these statics are in IBM code and appear to be OK")
	protected void initPerfTimes() {
		parseTime = 0;
		xsignTime = 0;
		outputTime = 0;
		totalTime = 0;
		// These are static, so resetting them affects timing seen by every other signer.
		XSignature.signTime = 0;
		XSignature.canonicalizeTime = 0;
		XSignature.resetDigestTime();
	}

	/**
	 * Creates the signature element for the signing certificate.
	 */
	protected void createSignatureElement() throws AxisFault {
		try {
			buildSignatureElement(((WSSSecureMessageOperation) this.getWSSOperation()).getSigningCertificate());
		} catch (Exception ex) {
			throw AxisFault.makeFault(ex);
		}
	}

	/**
	 * Returns the existing signature element or builds a new one and appends
	 * it to the first Security header.
	 */
	protected Element buildSignatureElement(com.elronor.crossworks.x509.X509Certificate cert) throws SOAPException {
		final Document soapDocument = this.getDocument();

		// When a Signature already exists it is returned untouched, and none of the configured
		// references are added.
		if (WSSMessageBuilder.isSignatureElementPresent(soapDocument)) {
			return WSSMessageBuilder.getSignatureElement(soapDocument);
		}

		String sigMethod = WSSMessageBuilder.getSignatureAlgorithm(cert);
		// create template. we are hardcoding a lot of algorithms that are
		// already supported
		TemplateGenerator siggen = new TemplateGenerator(soapDocument, "http://www.w3.org/2000/09/xmldsig#sha1",
				"http://www.w3.org/2001/10/xml-exc-c14n#", sigMethod);

		siggen.setPrefix("ds");

		final WSSSecureMessageOperation operation = (WSSSecureMessageOperation) this.getWSSOperation();

		// References are added in this order: ID refs, XPath matches, then attachments.
		addElementsToSignFromIdRefs(operation, siggen);
		addElementsToSignFromXpaths(operation, siggen);
		addAttachmentsToSign(operation, siggen);

		Element signature = siggen.getSignatureElement();

		// append the signature element to the security element.
		NodeList headers = soapDocument.getElementsByTagNameNS(WSSName.WSSE_NAMESPACE.getURI(), "Security");
		// Only the first Security header receives the template; with none, the element is returned
		// without being placed in the document.
		if (headers.getLength() > 0) {
			Node security = headers.item(0);
			security.appendChild(signature);
		}

		return signature;
	}

	private void addAttachmentsToSign(WSSSecureMessageOperation operation, TemplateGenerator siggen) {
		// if we sign attachments, we should add them as references.
		if (operation.getSignAttachments()) {
			Iterator attachments = operation.getMessage().getAttachments();
			while (attachments.hasNext()) {
				final AttachmentPart part = (AttachmentPart) attachments.next();

				String cid = MessageUtil.removeBracketsFromContentId(part.getContentId());
				// Attachment references use "cid:" URIs built from each part's content id.
				cid = "cid:" + cid;
				Reference attachment = siggen.createReference(cid);
				attachment
						.addTransform("http://docs.oasis-open.org/wss/2004/XX/oasis-2004XX-wss-swa-profile-1.0#Attachment-Content-Only-Transform");
				siggen.addReference(attachment);
			}
		}
	}

	private void addElementsToSignFromXpaths(WSSSecureMessageOperation operation, TemplateGenerator siggen)
			throws SecureSOAPMessageException {
		// for xpath
		addNamespaces();

		// list of namespaces and xpaths.
		Map<String, String> xpaths = operation.getElementsToSignXPaths();

		for (Map.Entry<String, String> entry : xpaths.entrySet()) {

			List elements;
			try {
				elements = resolveXPath(entry.getValue());
			} catch (JaxenException e) {
				throw new SecureSOAPMessageException("Error building signature element. Cannot resolve XPATH - "
						+ entry.getValue(), e);
			}

			for (Object element : elements) {
				// getAttribute returns an empty string when the attribute is absent, which the
				// blank check below catches.
				String id = ((Element) element).getAttribute("Id");

				if (StringUtil.isNullEmptyOrBlank(id)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Adding id to element for signature reference: " + id);
					}
					// Matches with no Id take the map key as their Id, so several such matches of
					// one XPath all get the same Id value.
					id = entry.getKey();
					((Element) element).setAttribute("Id", id);
				}

				// Each reference points to its element by Id and uses exclusive canonicalization.
				Reference headerRef = siggen.createReference("#" + id);
				headerRef.addTransform("http://www.w3.org/2001/10/xml-exc-c14n#");
				siggen.addReference(headerRef);
			}
		}
	}

	private void addElementsToSignFromIdRefs(WSSSecureMessageOperation operation, TemplateGenerator siggen) {
		// config driven references.
		Iterator<String> it = operation.getToSignIDRefs();
		while (it.hasNext()) {
			// ID refs are used as given, with no '#' added, unlike encryptFromIDRefs, which strips
			// a leading '#'.
			Reference headerRef = siggen.createReference(it.next());
			headerRef.addTransform("http://www.w3.org/2001/10/xml-exc-c14n#");
			siggen.addReference(headerRef);
		}
	}
}
