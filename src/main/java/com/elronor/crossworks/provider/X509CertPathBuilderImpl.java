/*
 * Builds an X.509 certificate path for a PKIX builder request, from a target certificate up to a
 * self-signed root. engineBuild checks the parameters, stores the first CertStore in a field and
 * passes the target selector to buildPath. buildPath takes the first matching certificate and
 * calls findIssuer over and over. findIssuer queries the same store using the child's issuer name
 * and authority key identifier, and ranks the candidates whose key verifies the child's signature.
 * The chain stops at a self-signed certificate, which becomes the trust anchor. Because the store
 * sits in an instance field that engineBuild sets, the other methods need engineBuild to run
 * first, and concurrent builds on one instance share that field.
 */
package com.elronor.crossworks.provider;

import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.IncompleteCertificatePathException;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.X509CertSelector;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.AuthorityKeyIdentifier;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathBuilderSpi;
import java.security.cert.CertPathParameters;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class X509CertPathBuilderImpl extends CertPathBuilderSpi {
	/**
	 * Set on each engineBuild call and null before the first one; buildPath, createSelector and
	 * findIssuer all dereference it.
	 */
	private CertStore certStore;

    private static final Logger logger = Logger.getLogger("com.elronor.crossworks.provider.X509CertPathBuilderImpl");

	public X509CertPathBuilderImpl() {
	}

	/**
	 * @see java.security.cert.CertPathBuilderSpi#engineBuild(java.security.cert.CertPathParameters)
	 */
	public CertPathBuilderResult engineBuild(CertPathParameters params) throws CertPathBuilderException, InvalidAlgorithmParameterException {
        // Null gets its own message here, although the instanceof test below would also reject it.
        if(params==null) {
            throw new InvalidAlgorithmParameterException("Null parameters not allowed");
        }
        if(!(params instanceof PKIXBuilderParameters)) {
            throw new InvalidAlgorithmParameterException("Expected PKIXBuilderParameters, got " + params.getClass().getName());
        }

        PKIXBuilderParameters parameters = (PKIXBuilderParameters)params;
        List<CertStore> certStores = parameters.getCertStores();
        CertSelector certSelector = parameters.getTargetCertConstraints();

        String error = null;

        // The checks run in order and only the first failing reason is reported, so an empty store
        // list hides a bad selector.
        if(certStores==null || certStores.size()<1) {
            error = "Unable to build X.509 certificate path with null or empty certificate stores";
        } else if(certSelector==null) {
            error = "Unable to build X.509 certificate path with null certificate selector";
        } else if(!(certSelector instanceof X509CertSelector)) {
            error = "X.509 certificate path builder needs X509CertSelector, got " + certSelector.getClass().getName();
        }

        if(error!=null) {
        	logger.error(error);
            throw new InvalidAlgorithmParameterException(error);
        }

        // only the first CertStore is used; it is expected to hold all certificates

        this.certStore = certStores.get(0);

        // CertPathBuilderException and InvalidAlgorithmParameterException are both
        // GeneralSecurityExceptions, so they must be caught before the general case to pass
        // through unwrapped. Other failures, such as the CertStoreException from an empty lookup,
        // are wrapped in a CertPathBuilderException.
        try {
        	return buildPath((X509CertSelector)certSelector);
        } catch(CertPathBuilderException e) {
            // rethrow
            throw e;
        } catch(InvalidAlgorithmParameterException e) {
            // rethrow
            throw e;
        } catch(GeneralSecurityException e) {
            // path building failed
        	String msg = "Unable to build certificate path for:\n" + certSelector;
        	// The log entry has no message text of its own; the details come from the logged
        	// exception.
        	logger.warn(null, e);
        	throw new CertPathBuilderException(msg, e);
        }
	}

	/********************************* PATH BUILDING *********************************/

	protected CertPathBuilderResult buildPath(X509CertSelector certSelector) throws GeneralSecurityException {
		if (logger.isDebugEnabled()) {
            logger.debug("Using " + certStore.getClass().getName() + ", building path for:\n" + certSelector);
        }
		// retrieve matching certificates
		Collection<? extends Certificate>  selectedCerts = certStore.getCertificates(certSelector);

		// With no match there is no target to start from. The CertStoreException reaches
		// engineBuild, which wraps it.
		if(selectedCerts==null || selectedCerts.isEmpty()) {
            // not going to be able to build path without at least one...
            String msg = "Unable to retrieve any certificates from " + certStore.getClass().getName() + " for:\n" + certSelector;
            logger.error(msg);
            throw new CertStoreException(msg);
        } else if(selectedCerts.size()>1) {
            // building path for multiple certs in CertStore...
        	logger.warn("Found " + selectedCerts.size() + " certificates from " + certStore.getClass().getName() + " for:\n" + certSelector);
        }

		// select first cert from those retrieved from certstore
		Certificate cert = (Certificate)selectedCerts.iterator().next();
		// The target is the first certificate in the collection's iteration order; any extra
		// matches are only logged.
		X509Certificate target = X509Certificate.from(cert);
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		certs.add(target);

		// build the path until a self-signed certificate is reached...
        X509Certificate current = target;
        // A self-signed target gives a path of one. Each pass appends one issuer. The contains
        // check stops a cycle, for example A issued by B and B issued by A, and depends on the
        // certificate's equals. A missing issuer also stops the loop, and the exception carries
        // the partial list built so far.
        while(!current.isSelfSigned()) {
            X509Certificate issuer = findIssuer(current);
            if(issuer == null || certs.contains(issuer)) {
                throw new IncompleteCertificatePathException("Unable to retrieve path for:\n" + target + "because unable to find issuer for:\n" + current, certs);
            }
            certs.add(issuer);
            current = issuer;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Found " + certs.size() + " certificates in path for:\n" + cert);
        }

        // the last certificate in the path becomes the trust anchor if it is self-signed
        TrustAnchor trustAnchor = null;
        // The loop exits only when the last certificate is self-signed, so this test holds on
        // every normal return and the anchor is always set. It has no name constraints.
        if(certs.get(certs.size() - 1).isSelfSigned()) {
        	trustAnchor = new TrustAnchor(certs.get(certs.size() - 1), null);
        }

        // create the certpath result
        CertPath certPath = Crossworks.getInstance().getSecurityProvider().getX509CertificateFactory().generateCertPath(certs);
        // The path keeps the self-signed anchor as its last entry. The policy tree is null, and
        // the subject key is the target's public key.
        return new PKIXCertPathBuilderResult(certPath, trustAnchor, null, target.getPublicKey());
	}

	protected X509CertSelector createSelector() {
		// A store of type "JDBC" in any letter case gets the managed selector; every other type
		// gets the plain one.
		if("JDBC".equalsIgnoreCase(certStore.getType())) {
			return new ManagedX509CertSelector();
        } else {
			return new X509CertSelector();
        }
	}

	/**
	 * Finds the "best" issuer of specified cert. The "best" issuer is defined as:
	 * first, any self-signed not-expired issuer;
	 * if none exist, any self-signed expired issuer;
	 * if none exist, any not-expired issuer;
	 * finally, any expired issuer. May return null if none found.
	 *
	 * @param cert X509Certificate
	 * @return X509Certificate
	 */
	protected X509Certificate findIssuer(X509Certificate cert) throws CertStoreException, CertificateManagementException {
		// A candidate issuer must have the child's issuer name as its subject.
		X509CertSelector selector = createSelector();
		selector.setSubject(cert.getIssuer());

		// narrow the selection with the authority key identifier, if present
		AuthorityKeyIdentifier aki = cert.getAuthorityKeyIdentifier();
		// 1. match by the issuer's serial number
        if (aki != null) {
        	// The serial number from the authority key identifier narrows the match to one issuer
        	// certificate; with no serial, the match is by name only.
        	BigInteger serialNumber = aki.getSerialNumber();
			if (serialNumber != null) {
				selector.setSerialNumber(serialNumber);
			}
		}
		// 2. match by the key identifier, without making it mandatory
        if (aki != null) {
        	byte[] keyIdentifier = aki.getKeyIdentifier();
	        if (keyIdentifier != null) {
				selector.setSubjectKeyIdentifier(keyIdentifier);
				selector.setMustMatchSubjectKeyIdentifier(false);
	        }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Finding issuer for:\n" + cert + "using: " + selector);
        }
        // retrieve matches from CertStore
		Collection certs = certStore.getCertificates(selector);
		// The lookup is never narrowed by validity or signature; those are tested per candidate
		// below.
		if (logger.isDebugEnabled()) {
            logger.debug("Found " + certs.size() + " possible issuers for:\n" + cert);
        }
        // no issuer case
		if(certs.size()==0) {
		    return (X509Certificate)null;
        }

		// pick the best of the possible issuers
        X509Certificate bestSelfSignedIssuer = null;
        X509Certificate bestNonSelfSignedIssuer = null;
        // Valid candidates overwrite their slot, so the last valid one wins. Expired ones only
        // fill an empty slot, so they never replace a valid one. Example with candidates in order
        // expired root S1, valid intermediate I1, valid root S2: the self-signed slot holds S1 and
        // then S2, the other slot holds I1, and S2 is returned.
        for(Iterator i=certs.iterator(); i.hasNext();) {
            X509Certificate issuer = X509Certificate.from((Certificate)i.next());
            try {
                // Only a SignatureException marks a candidate as a non-issuer; the candidate's key
                // must actually have signed the child.
                cert.verify(issuer.getPublicKey());
            } catch(SignatureException e) {
                // didn't verify correctly - try the next one
            	if (logger.isDebugEnabled()) {
                    logger.debug("Found non-issuer:\n" + issuer + "for:\n" + cert);
                }
                continue;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Found an issuer:\n" + issuer+ "for:\n" + cert);
            }
            try {
                // Any CertificateException from the validity check puts the candidate in the
                // expired branch.
                issuer.checkValidity();
                // not-expired issuer
                if(issuer.isSelfSigned()) {
                	// self-signed
                    bestSelfSignedIssuer = issuer;
                } else {
                    bestNonSelfSignedIssuer = issuer;
                }
            } catch(CertificateException e) {
                // expired issuer
                if(issuer.isSelfSigned()) {
                    // self-signed
                    if(bestSelfSignedIssuer == null) {
                        bestSelfSignedIssuer = issuer;
                    }
                } else {
                    if(bestNonSelfSignedIssuer == null) {
                        bestNonSelfSignedIssuer = issuer;
                    }
                }
            }
        }
        // A self-signed issuer wins even when expired and the other issuer is valid. This can end
        // the chain a step early, since buildPath stops at the next loop test.
        X509Certificate bestIssuer = bestSelfSignedIssuer!=null?bestSelfSignedIssuer:bestNonSelfSignedIssuer;
        if (logger.isDebugEnabled()) {
            if (bestIssuer != null)
            	logger.debug("Found issuer:\n" + bestIssuer + "for:\n" + cert);
            else
            	logger.debug("No issuer found for:\n" + cert);
        }
        return bestIssuer;
	}

}
