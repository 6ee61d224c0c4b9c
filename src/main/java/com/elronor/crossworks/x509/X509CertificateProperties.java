package com.elronor.crossworks.x509;

import com.elronor.crossworks.Crypto;
import com.elronor.crossworks.util.Util;
import com.elronor.crossworks.x509.extensions.V3Extension;
import com.elronor.crossworks.x509.extensions.X509Extensions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * X509CertificateProperties are used to
 * easily translate the contents of a certificate
 * into a Map while also presenting the data in
 * a useful manner for textual interpretations.
 */
public class X509CertificateProperties extends TreeMap
{
	/**
	 * property key for the certificate version
	 */
	public static final String VERSION="cert.01.version";
	
	/**
	 * property key for the issuer
	 */
	public static final String ISSUER="cert.02.issuer";

	/**
	 * property key for the serial number
	 */
	public static final String SERIAL_NUMBER="cert.03.serial_number";
	
	/**
	 * property key for the subject
	 */
	public static final String SUBJECT="cert.04.subject";
	
	/**
	 * property key for the end of the validity period
	 */
	public static final String NOT_AFTER="cert.05.not_after";
	
	/**
	 * property key for the start of the validity period
	 */
	public static final String NOT_BEFORE="cert.06.not_before";
	
	/**
	 * property key for the signature algorithm
	 */
	public static final String SIGNATURE_ALG="cert.09.signature_algorithm";
	
	/**
	 * property key for the public key algorithm and key size
	 */
	public static final String PUBLIC_KEY_INFO="cert.10.public_key_info";

	/**
	 * property key for the public key
	 */
	public static final String PUBLIC_KEY="cert.11.public_key";

	/**
	 * property key for the issuer unique id
	 */
	public static final String ISSUER_UNIQUE_ID="cert.12.issuer_unique_id";
	
	/**
	 * property key for the subject unique id
	 */
	public static final String SUBJECT_UNIQUE_ID="cert.13.subject_unique_id";
	
	/**
	 * prefix of the property keys for the extensions in the certificate
	 */	
	public static final String EXTENSION_PREFIX="cert.extension.";

	/**
	 * property key for the MD5 fingerprint
	 */
	public static final String FINGERPRINT_MD5="cert.50.fingerprint_md5";

	/**
	 * property key for the SHA1 fingerprint
	 */
	public static final String FINGERPRINT_SHA1="cert.55.fingerprint_sha1";	
	
	// Key usage property names
	
	/**
	 * The key usage property
	 */
	public static final String KEY_USAGE="keyUsage";
	
	/**
	 * digital signature property 
	 */
	public static final String DIGITAl_SIGNATURE="digitalSignature";

	/**
	 * non-repudiation property 
	 */
	public static final String NON_REPUDIATION="nonRepudiation";

	/**
	 * The certificate for which the information is extracted.
	 */
 	protected X509Certificate certificate;

	/**
	 * Fill the properties out
	 */
 	public X509CertificateProperties(X509Certificate certificate)
	{
		// Store it
		this.certificate=certificate;
		
		// Set all the values
		this.setValues(certificate);		
	}
	
	/**
	 * Set the values for the extracted properties
	 */
	protected void setValues(X509Certificate cert)
	{
		// Set the properties
		setProperty(VERSION,Integer.toString(cert.getVersion()));
		// Hex without padding or a 0x prefix: serial 255 shows as "ff", serial 4096 as "1000".
		setProperty(SERIAL_NUMBER,cert.getSerialNumber().toString(16));
		setProperty(ISSUER,cert.getIssuer().toString());
		setProperty(SUBJECT,cert.getSubject().toString());
		setProperty(NOT_BEFORE,cert.getNotBefore().toString());
		setProperty(NOT_AFTER,cert.getNotAfter().toString());
				
		// The unique ids are optional
		if(cert.getIssuerUniqueID()!=null) setProperty(ISSUER_UNIQUE_ID,Arrays.toString(cert.getIssuerUniqueID()));
		// Both unique ids are optional, so their keys may be absent and getProperty then returns
		// null for them.
		if(cert.getSubjectUniqueID()!=null) setProperty(SUBJECT_UNIQUE_ID,Arrays.toString(cert.getSubjectUniqueID()));
		
		// Set these next
		setProperty(SIGNATURE_ALG,cert.getSignatureAlgorithm().toString());
		
		// Set the public key properties as well as possible
		this.setPublicKeyProperties(cert);
		
		// Set all the extensions in the certificate
		this.setExtensionsProperties(cert);
		
		// Set the fingerprints also
		this.setFingerprintProperties(cert);
	}

	/**
	 * Set the fingerprint properties
	 */
	protected void setFingerprintProperties(X509Certificate cert)
	{
		// Set the MD5 fingerprint
		String fingerprint=Util.toString(cert.getFingerprint());
		setProperty(FINGERPRINT_MD5,fingerprint);
		
		// Try to calculate the sha1 fingerprint for completeness
		try
		{
			// Any failure while encoding or hashing leaves only the SHA1 key out. The MD5 key
			// above is already set and stays.
			fingerprint=Util.toString(Crypto.hash("SHA1",cert.getEncoded()));
			setProperty(FINGERPRINT_SHA1,fingerprint);
		}
		catch(Exception e)
		{
			// The SHA1 fingerprint is left out if it cannot be calculated
		}		
	}

	/**
	 * Set the public key properties
	 */
	protected void setPublicKeyProperties(X509Certificate cert)
	{
		// Show the public key algorithm and key size
		StringBuffer buf=new StringBuffer();
		// Reads the key info straight from _certificateInfo. The value has the form
		// "<algorithm>(<bits>)", so a 2048-bit key ends in "(2048)".
		buf.append(cert._certificateInfo.getPublicKeyInfo().getAlgorithm().toString());
		buf.append("(").append(cert.getKeyBitLength()).append(")");
		setProperty(PUBLIC_KEY_INFO,buf.toString());
		
		// Insert the public key, then worry about extracting different components
		if(cert.getPublicKey()!=null)
		{
			// Set the value
			byte[] key=(byte[])cert._certificateInfo.getPublicKeyInfo().getPublicKey().getValue();
			// The printed bytes come from the encoded key in the certificate info. getPublicKey()
			// only decides whether the key is shown at all.
			setProperty(PUBLIC_KEY,Util.toString(key));				
		}
	}
	
	/**
	 * Set all the extension properties from the certificate
	 */
	protected void setExtensionsProperties(X509Certificate cert)
	{
		// If there are any
		if(cert.hasExtensions())
		{
			// What we are building
			String key=null;
			V3Extension ext=null;
			
			// For each of the extensions
			X509Extensions exts=cert.getExtensions();
			// Two extensions that map to the same key leave only the later one, because put
			// replaces the value.
			for(Enumeration enumeration=exts.listExtensions();enumeration.hasMoreElements();)
			{
				ext=(V3Extension)enumeration.nextElement();
				
				// Get the name for this so you know what you're working with, falling back to the id
				String name=ext.getObjectID().getName();
				// Falls back to the dotted id when the object id has no name, so every extension
				// gets a key.
				key=EXTENSION_PREFIX+(name!=null?name:ext.getObjectID().getID());
				
				// Set the property								
				setProperty(key,ext.toString());
			}
		}		
	}

	/**
	 * Set the property into the tree map
	 */
	protected void setProperty(String key,String value)
	{
		// TreeMap keeps keys sorted as strings. The two-digit numbers in the key constants fix the
		// display order, so NOT_BEFORE ("06") lists after NOT_AFTER ("05"). Digits sort before
		// letters, so all "cert.extension." keys list after the fingerprints ("50", "55").
		this.put(key, value);	
	}
	
	/**
	 * Get the property associated with a particular string
	 */
	public String getProperty(String key)
	{
		// Returns null for any key that was never set, such as a missing unique id or SHA1
		// fingerprint.
		return (String)this.get(key);
	}
	
	/**
	 * Return a string representation of the properties
	 */
	public String toString()
	{
		StringBuffer buf=new StringBuffer();
		Collection keys=this.keySet();
		// Walks the keys in sorted order and writes one "key: value" line for each.
		for(Iterator i=keys.iterator();i.hasNext();)
		{
			String key=(String)i.next();
			buf.append(key).append(": ").append(getProperty(key)).append("\n");
		}
		
		return buf.toString();
	}
}
