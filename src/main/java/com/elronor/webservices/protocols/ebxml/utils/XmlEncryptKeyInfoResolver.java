/*
 * Resolves XML-encryption KeyName elements to public keys. The base resolver is tried first. Only
 * when it yields no key is the name treated as a subject DN and looked up in the Crossworks
 * certificate store. The certificate is then validated through the PSE, and its public key is
 * returned. Lookup or validation failures are logged and rethrown as KeyInfoResolvingException,
 * while a blank name leaves the key null.
 */
package com.elronor.webservices.protocols.ebxml.utils;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.ibm.xml.enc.KeyInfoResolverBase;
import com.ibm.xml.enc.KeyInfoResolvingException;
import com.ibm.xml.enc.type.EncryptionMethod;
import com.ibm.xml.enc.type.KeyName;

import java.security.Key;
import java.util.Collection;

import org.apache.log4j.Logger;

public class XmlEncryptKeyInfoResolver extends KeyInfoResolverBase {
	static Logger logger = Logger.getLogger("com.elronor.webservices.protocols.ebxml.utils.XmlEncryptKeyInfoResolver");

	private PSE pse;
	
	public XmlEncryptKeyInfoResolver(PSE pse) {		
		this.pse = pse;
	}
	

	@Override
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_LOAD_OF_KNOWN_NULL_VALUE", justification = "testing key for null looks right")
	protected Key resolveKeyName(KeyName keyName, EncryptionMethod encMeth, Key key)
	  throws KeyInfoResolvingException {
	  	  
		// A key already supplied by the caller bypasses both the base resolver and the DN lookup.
		if (key == null) {
			key = super.resolveKeyName(keyName, encMeth, key);
		}
		
		ManagedX509Certificate mgdCert = null;
		if (key == null) {
			// look up the certificate whose subject DN matches the key name
			String dn = keyName.getName(); 
			// A null, empty or blank name skips the lookup and returns null without an exception.
			if (!StringUtil.isNullEmptyOrBlank(dn)) {
				try {
					mgdCert = findCertificateBySubjectDN(dn);

					// The certificate must pass PSE validation before its public key is used; any
					// exception here aborts resolution.
					pse.validate(mgdCert);
					
					key = mgdCert.getPublicKey();							
									
				} catch (Exception e) {
					logger.error(null, e);
					// The underlying cause is only logged, not chained, so the thrown exception
					// names just the DN.
					throw new KeyInfoResolvingException("Could not resolve KeyName " + dn);
				} 
			}
		}
		
		return key;
	}

	
	protected ManagedX509Certificate findCertificateBySubjectDN(String distinguishedName)
			throws CertificateManagementException {
		// sanity check
		if (distinguishedName == null) {
			throw new IllegalArgumentException("ManagedX509Certificate.getInstance() with null subject distinguished name not allowed");
		}

		ManagedX509Certificate mgdCert = null;
		try {
			CertificateStore certStore = Crossworks.getInstance().getCertificateStore();
			ManagedX509CertSelector selector = new ManagedX509CertSelector();
			selector.setSubject(distinguishedName);
			Collection results = certStore.getCertificates(selector);
			// An empty result throws a CertificateManagementException, which the next catch
			// rethrows unwrapped.
			if (results.size() == 0) {
				throw new CertificateManagementException("Managed X.509 Certificate with Subject distinguished name " + 
				                                         "\"" + distinguishedName + " " +
				                                         "does not exist");
			}
			// When several certificates share the DN, the first one from the collection's iterator
			// is used, in whatever order the store returns them.
			mgdCert = (ManagedX509Certificate) results.iterator().next();
		} catch(CertificateManagementException exc) {
			throw exc;
		} catch (Exception e) {
			logger.error(null, e);
			// Any other failure is wrapped with its cause kept.
			throw new CertificateManagementException("Unable to retreive Managed X.509 Certificate "+
			                                         "with subject distinguished name " + "\"" +
			                                         distinguishedName, e);
		}
		return mgdCert;
	}
}
