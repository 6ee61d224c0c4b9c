/*
 * Verifies a license file's XML signature. The file is parsed into a DOM, the first XML-DSig
 * Signature element is located, and the signature is checked with the X.509 certificate carried
 * inside its own KeyInfo. Every failure surfaces as an InvalidLicenseException.
 */
package com.elronor.licensing;

import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Validator
{
	static Logger logger =
		Logger.getLogger("com.elronor.licensing.Validator");

    
	/**
	 * Checks the XML signature of the license file against the
	 * certificate embedded in its KeyInfo.
	 * 
	 * @param licenseFile the signed license file
	 *
	 * @throws InvalidLicenseException if the file or its signature is invalid
	 */
	public static void validate(File licenseFile) throws InvalidLicenseException
	{
		try {
			// The XML security library has to be initialised before XMLSignature can be built;
			// repeating this on every call is harmless.
			Init.init();
			Document doc = getDOMDocument(
				new FileInputStream(licenseFile), false);
			// The lookup is namespace-aware, so a Signature element outside the XML-DSig namespace
			// does not count; when several are present, only the first is checked.
			NodeList nodeList = doc.getElementsByTagNameNS(
				"http://www.w3.org/2000/09/xmldsig#", "Signature");
			if (nodeList.getLength() == 0) {
				throw new LicenseException("Invalid document format.");
			}
			Element sigElement = (Element)nodeList.item(0);
			// The file URL acts as the base URI when reference URIs inside the signature are
			// resolved.
			XMLSignature signature = new XMLSignature(sigElement,
				licenseFile.toURL().toString());
			KeyInfo ki = signature.getKeyInfo();
			if (ki == null) {
				throw new InvalidLicenseException("Error in getting KeyInfo");
			}
			X509Certificate cert = ki.getX509Certificate();
			if (cert == null) {
				throw new InvalidLicenseException
					("Error in getting X509 Certificate");
			}
			// The certificate comes from the document itself, so a pass shows that the content
			// matches the key embedded there.
			if (signature.checkSignatureValue(cert) != true) {
				throw new InvalidLicenseException("Signature is invalid");
			}
		}
		catch (Exception ex) {
			// InvalidLicenseExceptions are rethrown unchanged to keep their message. Anything
			// else, including the LicenseException above, is wrapped with its toString as the
			// message.
			if (ex instanceof InvalidLicenseException) {
				throw (InvalidLicenseException)ex;
			}
			throw new InvalidLicenseException(ex.toString());
		}
	}



	private static Document getDOMDocument(InputStream document,
		boolean validate)
		throws ParserConfigurationException, SAXException, IOException
	{
		Document doc =
			XMLDomDocumentFactory.getInstance().getXmlDocument(document, true,
				validate);
		try {
			// The stream is closed once parsing has succeeded, and a failure to close is ignored,
			// so parsing never fails because of the close.
			document.close();
		}
		catch (IOException ignore) {
		}
		return(doc);
	}
}
