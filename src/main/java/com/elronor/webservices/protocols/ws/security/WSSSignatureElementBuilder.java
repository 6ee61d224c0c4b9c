package com.elronor.webservices.protocols.ws.security;

import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.webservices.protocols.ws.security.util.WSSMessageBuilder;
import com.elronor.webservices.soap.SOAPPartImpl;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;
import com.elronor.webservices.soap.security.xmldsig.AbstractXmlSecuritySOAPMessage;
import com.elronor.webservices.soap.security.xmldsig.XmlSecurityElementBuilder;
import com.elronor.webservices.soap.util.MessageUtil;
import com.ibm.xml.dsig.Reference;
import com.ibm.xml.dsig.TemplateGenerator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds a <code>Signature</code> <code>Element</code> according
 * to the requirements of the Web Service Security Specification, version 1.0.
 *
 */
public class WSSSignatureElementBuilder implements XmlSecurityElementBuilder {

	private List elemRefs;

	/**
	 * Creates a new WSSSignatureElementBuilder that will build an
	 * Element that references the elements identified by the
	 * reference URIs passed in the list parameter.
	 * 
	 * @param theElementReferences reference URIs of the elements to sign
	 */
	public WSSSignatureElementBuilder(List theElementReferences) {
		// The caller's list is kept, not copied. Changes made to it before buildSignatureElement
		// alter which references are signed.
		this.elemRefs = new ArrayList();
		this.elemRefs = theElementReferences;
	}

	@Override
	public Element buildSignatureElement( X509Certificate cert, 
			AbstractXmlSecuritySOAPMessage msg ) throws SecureSOAPMessageException {
		Document envelope = getEnvelope( msg );
		// An existing Signature is returned unchanged and no references are added. Calling this
		// twice therefore does not produce a second signature.
		if( WSSMessageBuilder.isSignatureElementPresent(envelope) ) {
			return WSSMessageBuilder.getSignatureElement(envelope);
		}
		String sigMethod = WSSMessageBuilder.getSignatureAlgorithm(cert);
		TemplateGenerator siggen = new TemplateGenerator(
				envelope, 
				"http://www.w3.org/2000/09/xmldsig#sha1", 
				"http://www.w3.org/2001/10/xml-exc-c14n#", 
				sigMethod );
		siggen.setPrefix("ds");

		// add the references to the SOAP body and other elements passed
		// in the List of elementReferences.
		Iterator it = elemRefs.iterator();
		// Each listed URI gets its own reference, using exclusive canonicalization and a SHA-1
		// digest.
		while (it.hasNext()) {
			Reference headerRef = siggen.createReference((String)it.next());
			headerRef.addTransform("http://www.w3.org/2001/10/xml-exc-c14n#");
			siggen.addReference( headerRef );
		}

		// add references to the attachments
		Iterator attachments = msg.getAttachments();
		while( attachments.hasNext() ) {
			AttachmentPart part = (AttachmentPart) attachments.next();
			// Content ids carry angle brackets. For example, "<part1@host>" becomes
			// "cid:part1@host" as the reference URI.
			String cid = MessageUtil.removeBracketsFromContentId(part.getContentId());
			cid = "cid:" + cid;
			Reference attachment = siggen.createReference(cid);
			attachment.addTransform(
					"http://docs.oasis-open.org/wss/2004/XX/oasis-2004XX-wss-swa-profile-1.0#Attachment-Content-Only-Transform");
			siggen.addReference(attachment);
		}
		Element signature = siggen.getSignatureElement();
		NodeList headers = envelope.getElementsByTagNameNS(
				WSSName.WSSE_NAMESPACE.getURI(), "Security");
		// The signature is appended as the last child of the first wsse:Security element. If there
		// is none, it is returned without being attached.
		if (headers.getLength() > 0) {
			Node header = headers.item(0);
			header.appendChild(signature);
		}
		return signature;
	}

	private Document getEnvelope( SOAPMessage msg ) 
	throws SecureSOAPMessageException {
		try{
			// This assumes the SOAP part is a SOAPPartImpl. Any other type fails the cast, and the
			// failure is wrapped in SecureSOAPMessageException.
			return ((SOAPPartImpl)msg.getSOAPPart()).getContentAsDocument();
		}
		catch( Exception ex ) {
			throw new SecureSOAPMessageException(ex);
		}
	}
}
