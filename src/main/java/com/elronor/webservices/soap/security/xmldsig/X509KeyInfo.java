/*
 * Resolves the certificate named by an XML-signature KeyInfo into a certificate managed by the
 * Crossworks certificate store. getManagedX509Certificate tries the sources in order: first an
 * embedded certificate added to the store, then store searches by issuer name with serial number,
 * by subject name and by subject key identifier, and last the KeyName. The instance helpers throw
 * CrossworksException when more than one X509Data or KeyName element is present, and return null
 * when the element is absent. The static finders all query the shared store returned by
 * Crossworks.getInstance().
 */
package com.elronor.webservices.soap.security.xmldsig;

import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.CrossworksException;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.x509.X509CertificatePath;
import com.elronor.crossworks.x509.extensions.SubjectKeyIdentifier;
import com.ibm.xml.dsig.KeyInfo;
import com.ibm.xml.dsig.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.CertStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class X509KeyInfo
{
	/**
	 * Set in the static block to a fixed category name that is not this class's own name, so log
	 * configuration must target that name.
	 */
	static Logger logger;
	private KeyInfo keyInfo;

	/**
	 * Returns null when no source in getManagedX509Certificate yields a certificate.
	 */
	public static ManagedX509Certificate getManagedX509CertFromSingleCertKeyInfo(KeyInfo keyInfo)
			throws GeneralSecurityException, IOException
	{
		return (new X509KeyInfo(keyInfo)).getManagedX509Certificate();
	}

	public X509KeyInfo(KeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}

	public ManagedX509Certificate getManagedX509Certificate() throws GeneralSecurityException, IOException
	{
		ManagedX509Certificate managedCert = null;
		X509Certificate cert = getX509DataCertificate();
		if(cert != null)
		{
			// If the store returns null for the added certificate, control falls through to the
			// store searches below.
			managedCert = getCertificateStore().addCertificate(cert);
			if(managedCert != null)
				return managedCert;
		}
		KeyInfo.X509Data x509KeyData = getX509KeyData();
		if(x509KeyData != null)
		{
			managedCert = findCertificate(x509KeyData);
			if(managedCert != null)
				return managedCert;
		}
		// Both branches return the KeyName result, which is null when no source matched.
		managedCert = getCertForKeyName();
		if(managedCert != null)
			return managedCert;
		else
			return managedCert;
	}

	/**
	 * Throws when KeyInfo has more than one X509Data element. Otherwise it wraps the embedded
	 * certificates in an X509CertificatePath and returns the first entry of the path's array form.
	 */
	public X509Certificate getX509DataCertificate() throws GeneralSecurityException
	{
		KeyInfo.X509Data x509Data = getX509KeyData();
		if(x509Data != null)
		{
			X509Certificate certs[] = x509Data.getCertificates();
			if(certs != null && certs.length > 0)
			{
				X509CertificatePath path = new X509CertificatePath(Arrays.asList(certs));
				return path.toArray()[0];
			}
		}
		return null;
	}

	protected ManagedX509Certificate getCertForKeyName() throws CrossworksException
	{
		String name = getKeyName();
		if(name == null)
			return null;
		else
			return ManagedX509Certificate.getInstanceNamed(name);
	}

	/**
	 * No names are logged at debug level and give null. More than one name is logged as an error
	 * and thrown. Exactly one name is returned.
	 */
	protected String getKeyName() throws CrossworksException
	{
		String names[] = keyInfo.getKeyNames();
		if(names == null || names.length == 0)
		{
			String msg = (new StringBuilder()).append("No KeyNames found in KeyInfo: ").append(keyInfo).toString();
			logger.debug(msg);
			return null;
		}
		if(names.length > 1)
		{
			String msg = (new StringBuilder()).append("Expected only a single KeyName element but found more in KeyInfo: ").append(keyInfo).toString();
			logger.error(msg);
			throw new CrossworksException(msg);
		}
		else
		{
			return names[0];
		}
	}

	/**
	 * Applies the same rule as getKeyName to X509Data elements: none gives null, exactly one is
	 * returned, and more than one throws.
	 */
	protected KeyInfo.X509Data getX509KeyData() throws CrossworksException
	{
		KeyInfo.X509Data x509Data[] = keyInfo.getX509Data();
		if(x509Data == null || x509Data.length == 0)
		{
			String msg = (new StringBuilder()).append("No X509 data found in KeyInfo: ").append(keyInfo).toString();
			logger.debug(msg);
			return null;
		}
		if(x509Data.length > 1)
		{
			String msg = (new StringBuilder()).append("Expected only a single X509data element but found more in KeyInfo: ").append(keyInfo).toString();
			logger.error(msg);
			throw new CrossworksException(msg);
		}
		else
		{
			return x509Data[0];
		}
	}

	/**
	 * Unlike getX509KeyData, this accepts any number of elements as present, without logging or
	 * throwing.
	 */
	public boolean hasX509Data()
	{
		KeyInfo.X509Data x509Data[] = keyInfo.getX509Data();
		return x509Data != null && x509Data.length != 0;
	}

	/**
	 * Each search runs only when the one before it returned null or an empty collection. The
	 * result is the first element of the first non-empty collection, cast to
	 * ManagedX509Certificate, or null.
	 */
	public static ManagedX509Certificate findCertificate(KeyInfo.X509Data x5data)
			throws CertStoreException, CertificateManagementException, IOException
	{
		Collection certsCollection = findCertsByIssuerNameSerialNum(x5data);
		if(certsCollection == null || certsCollection.size() == 0)
		{
			certsCollection = findCertsBySubjectName(x5data);
			if(certsCollection == null || certsCollection.size() == 0)
				certsCollection = findCertsBySubjectKeyIdentifier(x5data);
		}
		return certsCollection != null && certsCollection.size() != 0 ? (ManagedX509Certificate) certsCollection.iterator().next() : null;
	}

	/**
	 * Uses only the first SKI entry. It Base64-decodes that entry and compares it with equals
	 * against the subject key identifier of each certificate the store returns for a null
	 * selector. It stops at the first match and returns that certificate in a one-element list, or
	 * null.
	 */
	public static Collection findCertsBySubjectKeyIdentifier(KeyInfo.X509Data x5data)
			throws CertStoreException, CertificateManagementException
	{
		Object skis[] = x5data.getSKIs();
		if(skis.length > 0)
		{
			byte derSki[] = (byte[]) skis[0];
			SubjectKeyIdentifier ski = new SubjectKeyIdentifier(Base64.decode(derSki));
			CertificateStore certStore = Crossworks.getInstance().getCertificateStore();
			Iterator certs = certStore.getCertificates(null).iterator();
			ManagedX509Certificate managedCert = null;
			SubjectKeyIdentifier tempSki = null;
			do
			{
				if(!certs.hasNext())
					break;
				managedCert = (ManagedX509Certificate) certs.next();
				tempSki = managedCert.getCertificate().getSubjectKeyIdentifier();
				if(tempSki != null && tempSki.equals(ski))
				{
					ArrayList list = new ArrayList();
					list.add(managedCert);
					return list;
				}
			} while(true);
		}
		return null;
	}

	/**
	 * Pairs issuer names with serial numbers by index. With names [A, B] and serials [1, 2], it
	 * queries (A, 1) and then, if that finds nothing, (B, 2). It skips an index where both values
	 * are null, stops at the first non-empty result, and returns an empty list when either array
	 * is null.
	 */
	public static Collection findCertsByIssuerNameSerialNum(KeyInfo.X509Data x5data)
			throws CertStoreException, IOException
	{
		Collection certsCollection = new LinkedList();
		String names[] = x5data.getIssuerNames();
		BigInteger serialNumbers[] = x5data.getSerialNumbers();
		BigInteger serialNum = null;
		CertificateStore certStore = getCertificateStore();
		if(names != null && serialNumbers != null)
		{
			for(int j = 0; j < names.length; j++)
			{
				if(j < serialNumbers.length)
					serialNum = serialNumbers[j];
				if(names[j] == null && serialNum == null)
					continue;
				ManagedX509CertSelector certSelector = new ManagedX509CertSelector();
				certSelector.setIssuer(names[j]);
				certSelector.setSerialNumber(serialNum);
				certsCollection = certStore.getCertificates(certSelector);
				if(certsCollection != null && certsCollection.size() > 0)
					break;
			}

		}
		return certsCollection;
	}

	/**
	 * Queries the store once per non-null subject name and stops at the first non-empty result. If
	 * every query finds nothing, it returns the last query's empty collection, or the initial
	 * empty list.
	 */
	public static Collection findCertsBySubjectName(KeyInfo.X509Data x5data)
			throws CertStoreException, IOException
	{
		Collection certsCollection = new LinkedList();
		String subNames[] = x5data.getSubjectNames();
		if(subNames != null)
		{
			for(int i = 0; i < subNames.length; i++)
			{
				if(subNames[i] == null)
					continue;
				ManagedX509CertSelector certSelector = new ManagedX509CertSelector();
				certSelector.setSubject(subNames[i]);
				certsCollection = getCertificateStore().getCertificates(certSelector);
				if(certsCollection.size() > 0)
					break;
			}

		}
		return certsCollection;
	}

	protected static CertificateStore getCertificateStore()
	{
		return Crossworks.getInstance().getCertificateStore();
	}

	/**
	 * Unlike the instance path, this throws when there is no X509Data and walks every element. An
	 * element without certificates goes through findCertificate and moves on if nothing matches.
	 * The first element that carries certificates has its whole chain added to the store, the
	 * first managed entry is returned, and the loop ends. Returns null if no element matched.
	 */
	protected static ManagedX509Certificate getManagedX509CertificateFromKeyInfoEx(KeyInfo keyInfo) throws Exception
	{
		KeyInfo.X509Data x509Data[] = keyInfo.getX509Data();
		if(x509Data == null || x509Data.length == 0)
		{
			String msg = (new StringBuilder()).append("No X509 data found in KeyInfo: ").append(keyInfo).toString();
			logger.error(msg);
			throw new CrossworksException(msg);
		}
		logger.debug("The KeyInfo has one or more X509Data elements.");
		ManagedX509Certificate cert = null;
		for(int i = 0; i < x509Data.length; i++)
		{
			X509Certificate certs[] = x509Data[i].getCertificates();
			if(certs == null || certs.length == 0)
			{
				cert = findCertificate(x509Data[i]);
				if(cert != null)
					break;
				continue;
			}
			cert = (ManagedX509Certificate) getCertificateStore().addCertificates(new X509CertificatePath(Arrays.asList(certs))).get(0);
			break;
		}

		return cert;
	}

	static
	{
		logger = Logger.getLogger("com.elronor.webservices.soap.security.xmldsig.SingleCertificateKeyInfo");
	}
}
