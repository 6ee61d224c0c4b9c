/*
 * Links a key identifier to an X.509 certificate through the certificate's SubjectKeyIdentifier.
 * Parsing decodes the element's Base64 text into a SubjectKeyIdentifier and scans the CrossWorks
 * certificate store for a certificate with an equal one. Writing Base64-encodes the held
 * certificate's SubjectKeyIdentifier. Both directions share the cert field, which parsing, the
 * certificate constructor or the setter fills.
 */
package com.elronor.webservices.protocols.ws.security.tokens;

import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.SubjectKeyIdentifier;
import com.elronor.webservices.protocols.ws.security.WSSElementException;
import com.elronor.webservices.protocols.ws.security.WSSInvalidSecurityTokenException;
import com.elronor.xml.util.XMLUtil;
import com.ibm.xml.dsig.util.Base64;

import java.util.Arrays;
import java.util.Iterator;

import javax.xml.soap.SOAPElement;

import org.w3c.dom.Element;

/**
 * X509v3 key identifier based on the certificate's SubjectKeyIdentifier
 */
public class WSSX509v3KeyIdentifier extends WSSKeyIdentifier
{                                                    
	/**
	 * Stays null until set or found. If it is null, getEncodedContent throws
	 * WSSInvalidSecurityTokenException wrapping the resulting NullPointerException.
	 */
	private X509Certificate cert;
	
	/**
	 * Constructs WSSX509v3KeyIdentifier object
	 */
	public WSSX509v3KeyIdentifier()
	{
		super();
		super.setValueType(WSSValueType.X509v3);
	}
	
	/**
	 * Constructs WSSX509v3KeyIdentifier object
	 * 
	 * @param  element  element
	 * @throws WSSElementException
	 */
	public WSSX509v3KeyIdentifier(Element element) throws WSSElementException
	{
		super(element);
	}
	
	/**
	 * Constructs WSSX509v3KeyIdentifier object
	 * 
	 * @param  element  element
	 * @throws WSSElementException
	 */
	public WSSX509v3KeyIdentifier(SOAPElement element) throws WSSElementException
	{
		super(element);
	}
	
	/**
	 * Builds an identifier for writing: it sets the X509v3 value type and stores the certificate
	 * whose SubjectKeyIdentifier getEncodedContent will emit.
	 */
	public WSSX509v3KeyIdentifier(X509Certificate cert)
	{
		super();
		super.setValueType( WSSValueType.X509v3 );
		
		this.setX509Certificate( cert );
	}

	/**
	 * Sets the X509Certificate behind this key identifier
	 *
	 * @param cert X509Certificate
	 */
	public void setX509Certificate( X509Certificate cert )
	{
		this.cert = cert;
	}

	/**
	 * Gets the X509Certificate
	 *
	 * @return  X509Certificate
	 */
	public X509Certificate getX509Certificate()
	{
		return this.cert;
	}
	
	/**
	 * @overrides com.elronor.webservices.protocols.ws.security.tokens.WSSKeyIdentifier#parseEncodedContent(org.w3c.dom.Element)
	 */
	protected void parseEncodedContent( Element element ) throws WSSInvalidSecurityTokenException
	{
		String content = XMLUtil.getChildCharacterData(element);
		// Null character data leaves the certificate unchanged and raises no exception.
		if( null != content)
		{
		   try
		   {
			   SubjectKeyIdentifier ski = new SubjectKeyIdentifier(Base64.decode(content));
			   CertificateStore certStore = Crossworks.getInstance().getCertificateStore();
			   
			   Iterator iter = certStore.getCertificates(null).iterator();
			   
			   while(iter.hasNext())
			   {
				   // The loop casts each store entry to ManagedX509Certificate, so a store
				   // yielding any other type ends in the generic catch below.
				   ManagedX509Certificate managedCert = (ManagedX509Certificate)iter.next();
				   
				   X509Certificate currentCert = managedCert.getCertificate();
				   
				   SubjectKeyIdentifier currentSKI = currentCert.getSubjectKeyIdentifier();
				   
				   // Certificates without the extension are skipped, and the first equal
				   // identifier ends the scan, so later certificates with the same identifier are
				   // never seen.
				   if(null != currentSKI && currentSKI.equals(ski))
				   {
					   this.cert = currentCert;
					   break;
				   }
			   }
			   
			   if( null == cert )
			   {
				   // Arrays.toString prints the raw identifier bytes as signed decimals, e.g.
				   // "[12, -3, ...]".
				   throw new WSSInvalidSecurityTokenException("Unable to retrieve X509Certificate for SubjectKeyIdentifier: " + Arrays.toString(ski.get()));
			   }
		   }
		   catch( WSSInvalidSecurityTokenException wssiste )
		   {
			   // Rethrown unchanged so the generic catch below does not wrap this method's own
			   // failure.
			   throw wssiste;
		   }
		   catch( Exception e )
		   {
			   // Any other exception, such as one from Base64 decoding or store access, is
			   // wrapped.
			   throw new WSSInvalidSecurityTokenException("parseEncodedContent caught Exception",e);
		   }
		}
	}

	/**
	 * @overrides com.elronor.webservices.protocols.ws.security.tokens.WSSKeyIdentifier#getEncodedContent()
	 */
	protected String getEncodedContent() throws WSSInvalidSecurityTokenException
	{
		try
		{
		   SubjectKeyIdentifier ski = this.cert.getSubjectKeyIdentifier();
		   
		   // A certificate lacking the extension cannot be referenced by this identifier type.
		   if( null == ski )
		   {
			   throw new WSSInvalidSecurityTokenException("X509Certificate does not contain a SubjectKeyIdentifier");
		   }
		   
		   return Base64.encode( ski.get() );
		}
		catch( WSSInvalidSecurityTokenException wssiste )
		{
			throw wssiste;
		}
		catch( Exception e )
		{
			throw new WSSInvalidSecurityTokenException("getEncodedContent caught Exception",e);
		}
	}
}
