package com.elronor.webservices.protocols.ebxml.utils;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.ibm.xml.enc.KeyInfoResolverBase;
import com.ibm.xml.enc.KeyInfoResolvingException;
import com.ibm.xml.enc.type.EncryptionMethod;
import com.ibm.xml.enc.type.KeyName;

import java.security.Key;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * This resolver is stateful. The candidate certificates found on the first lookup by name are kept
 * across calls, and each call hands out the private key of the next candidate that has a personal
 * certificate in the PSE. Later calls reuse that list whatever name they pass.
 */
public class XmlDecryptKeyInfoResolver extends KeyInfoResolverBase {
	static Logger logger = Logger.getLogger("com.elronor.webservices.protocols.ebxml.utils.XmlDecryptKeyInfoResolver");
	private Collection certs;
	private ManagedX509Certificate mgdCert;
	private Iterator certIterator;
	private PSE pse;
	
	public XmlDecryptKeyInfoResolver(PSE pse) {		
		this.pse = pse;
		certs = null;
		mgdCert = null;
		certIterator = null;	
	}
	
	/**
	 * Lets the base class resolve the key first; if it cannot, looks up the
	 * private key of a certificate whose subject DN matches the key name.
	 */
	@Override
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_LOAD_OF_KNOWN_NULL_VALUE", justification = "testing key for null looks right")
	protected Key resolveKeyName(KeyName keyName, EncryptionMethod encMeth, Key key)
	  throws KeyInfoResolvingException {
	  	  
		if (key == null) {
			key = super.resolveKeyName(keyName, encMeth, key);
		}
		
		// Don't have a way currently to lookup private key using name alias.   So, we just get all certs that
		// have this dn and then just try to find a matching private key for each returned cert.
		// If we don't find a matching private key, we know we can't decrypt the message.
		if (key == null) {
			String dn = keyName.getName(); 
			// A null or blank name skips the lookup and returns the key as the base class resolved
			// it, possibly null.
			if (!StringUtil.isNullEmptyOrBlank(dn)) {
				try {
					if (certs == null) {
						certs = findAllCertificatesBySubjectDN(dn);
						certIterator = certs.iterator();
						if (certIterator.hasNext()) {
							mgdCert = (ManagedX509Certificate) certIterator.next();
						} else {
							throw new KeyInfoResolvingException("No ManagedX509Certificates exist for " + dn);
						}
					} else {
						// Every certificate taken from the iterator is later removed, so a
						// non-empty collection means the iterator still has a next element.
						if (!certs.isEmpty()) { // certs will be empty if we never found a matching private key for any of the returned certs
							mgdCert = (ManagedX509Certificate) certIterator.next();
						} else {
							throw new KeyInfoResolvingException("No ManagedX509Certificates remain to verify for " + dn);
						}
					}
								
					// get the personal cert associated with this managed cert
					PersonalX509Certificate perCert = null;
					// The loop walks candidates until one has a personal certificate. Those
					// without one are removed and never retried.
					while (true) {
						if (perCert == null) {
							perCert = pse.getPersonalCertificate(mgdCert.getId());	
						} else {
							break;
						}
						
						if (perCert == null) {
							certIterator.remove(); // no sense trying to find this cert later.
							if (!certs.isEmpty()) {
								mgdCert = (ManagedX509Certificate) certIterator.next();
							} else {
								break; // we've whittled down certs to an empty set, get outta here!
							}
						}
					} 
					
					// if this is still null, then none of the returned certs had matching private key
					if (perCert != null) {
						key = pse.getPrivateKey(mgdCert.getId());
						certIterator.remove(); // when we return key, next time we're called, we want to try next cert.
					} else {
						throw new KeyInfoResolvingException("No Personal Certificate could be located for " + dn);
					}
				} catch (Exception e) {
					// This also catches the KeyInfoResolvingExceptions thrown above, so callers
					// always see them rewrapped as "Error resolving KeyName".
					logger.error(null, e);
					throw new KeyInfoResolvingException("Error resolving KeyName " + e);
				} 
			}
		}
		
		return key;
	}
	
	
	/**
	 * This returns a non-empty collection or throws. The collection must support Iterator.remove,
	 * because the resolver removes used certificates from it.
	 */
	protected Collection findAllCertificatesBySubjectDN(String distinguishedName)
			throws CertificateManagementException {
		// sanity check
		if (distinguishedName == null) {
			throw new IllegalArgumentException("ManagedX509Certificate.getInstance() with null subject distinguished name not allowed");
		}

		Collection result = null;
		try {
			CertificateStore certStore = Crossworks.getInstance().getCertificateStore();
			ManagedX509CertSelector selector = new ManagedX509CertSelector();
			selector.setSubject(distinguishedName);
			result = certStore.getCertificates(selector);
			if (result.size() == 0) {
				throw new CertificateManagementException("Managed X.509 Certificate with Subject distinguished name " + 
				                                         "\"" + distinguishedName + " " +
				                                         "does not exist");
			}
		} catch(CertificateManagementException exc) {
			// It is rethrown as is so the generic handler below does not wrap it a second time.
			throw exc;
		} catch (Exception e) {
			logger.error(null, e);
			throw new CertificateManagementException("Unable to retreive Managed X.509 Certificate "+
			                                         "with subject distinguished name " + "\"" +
			                                         distinguishedName, e);
		}
		return result;
	}

}
