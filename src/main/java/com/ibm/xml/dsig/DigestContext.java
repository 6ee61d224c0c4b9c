package com.ibm.xml.dsig;

import com.ibm.dom.util.DOMUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.w3c.dom.Element;

public class DigestContext extends SignatureContext {
	/**
	 * Fills in the digests of the Reference children of the &lt;Manifest&gt; element.
	 *
	 * @param manifest An Element to be digested.
	 */
	public Element digestManifest(Element manifest) throws XSignatureException {
		signature=null;owner=manifest;
		try {return digest(this);}
		catch(Exception e) {throw new XSignatureException(e);}
	}

	protected Element digest(SignatureContext context) throws SignatureStructureException, TransformException, IOException, NoSuchAlgorithmException, NoSuchProviderException {
		int refno=0;
		for(Element reference=DOMUtil.getFirstChildElement(context.getOwnerElement());reference!=null;reference=DOMUtil.getNextElement(reference)) if(XSignature.isDsigElement(reference,"Reference")) ReferenceProcessor.substDigest(context,reference,refno++);
		return context.getOwnerElement();
	}
}
