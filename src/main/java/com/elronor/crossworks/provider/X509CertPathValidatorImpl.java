/*
 * Validates an X.509 certificate chain through the JCA CertPathValidatorSpi interface, where index
 * 0 is the end certificate and each later index is the issuer of the one before it. engineValidate
 * stores the path, a copy of the PKIX parameters and the Crossworks configuration in fields.
 * validate then runs validateCertificate on each index in turn, covering sanity, signature,
 * validity date, extensions, policy and revocation. A trust anchor is recorded when a chain
 * certificate equals an anchor's certificate, or when the last certificate is issued by an anchor
 * certificate that passes the same checks. CRLs come from the first CertStore of the parameters,
 * with fallbacks chosen by the configuration, and because validation keeps its state in fields it
 * is synchronized and relies on engineValidate running first.
 */
package com.elronor.crossworks.provider;

import com.elronor.crossworks.BadCertificateChainException;
import com.elronor.crossworks.CertificateExtensionException;
import com.elronor.crossworks.CertificateInsaneException;
import com.elronor.crossworks.CertificateNotCompliantException;
import com.elronor.crossworks.CertificatePathIncompleteException;
import com.elronor.crossworks.CertificateRevokedException;
import com.elronor.crossworks.CrlNotFoundException;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.CrossworksConfiguration;
import com.elronor.crossworks.TrustAnchorException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.CRLManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509CRL;
import com.elronor.crossworks.certmgmt.ManagedX509CRLSelector;
import com.elronor.crossworks.certmgmt.ManagedX509CRLUpdateSchedule;
import com.elronor.crossworks.x509.InsaneX509CertificateException;
import com.elronor.crossworks.x509.NoncompliantX509CertificateException;
import com.elronor.crossworks.x509.UnverifiedSelfSignedX509CertificateException;
import com.elronor.crossworks.x509.X509CRL;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.BasicConstraints;
import com.elronor.crossworks.x509.extensions.ExtendedKeyUsage;
import com.elronor.crossworks.x509.extensions.KeyUsage;
import com.elronor.crossworks.x509.extensions.PolicyConstraints;
import com.elronor.crossworks.x509.extensions.V3Extension;
import com.elronor.persistence.util.PersistenceUtil;

import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class X509CertPathValidatorImpl extends CertPathValidatorSpi
{
	private static Logger logger = Logger.getLogger ("com.elronor.crossworks.provider.X509CertPathValidatorImpl");

	// The validation parameters
	PKIXParameters params;
	// The cert path
	CertPath certPath;
	// The corresponding trust anchor for this cert path
	TrustAnchor trustAnchor = null;
	// The Crossworks configuration
	CrossworksConfiguration crossworksConfiguration;

	/**
	 * The parameters are copied, so a missing date is set on the copy and not on the caller's
	 * PKIXParameters object. Every check in one validation then uses the same instant, and each
	 * validation takes its own.
	 */
	protected void setParameters (CertPathParameters params)
		throws InvalidAlgorithmParameterException
	{
		if (params == null) 
		{
			throw new InvalidAlgorithmParameterException ("Expected PKIXParameters not null");
		}
		else if (!(params instanceof PKIXParameters)) 
		{
			throw new InvalidAlgorithmParameterException
				("Expected PKIXParameters not " + params.getClass ().getName ());
		}
		else
		{
			this.params = (PKIXParameters) ((PKIXParameters) params).clone ();
		
			if (this.params.getDate() == null)
			{
				this.params.setDate (new Date ());
			}	
		}
	}

	/**
	 * Synchronized because the path, parameters, trust anchor and configuration of one validation
	 * live in instance fields that the checks read and write. The configuration is loaded before
	 * validate because findCrl consults it through requireCrls and the other flag methods.
	 */
	@Override
	public synchronized CertPathValidatorResult engineValidate
	(CertPath certPath, CertPathParameters params) 
		throws CertPathValidatorException, InvalidAlgorithmParameterException
	{
		this.certPath = certPath;
		// Cleared so an anchor found in an earlier validation on this instance cannot satisfy the
		// final trust anchor check of this one.
		trustAnchor = null;
		setParameters (params);
		crossworksConfiguration = Crossworks.getInstance().getConfiguration();

		return validate (certPath);
	}

	/**
	 * Needs params and crossworksConfiguration already set, as engineValidate does. Every
	 * certificate is validated even after one matches a trust anchor, and the first anchor found
	 * is the one reported.
	 */
	public PKIXCertPathValidatorResult validate (CertPath certPath)
	  throws CertPathValidatorException
	{
		// Declared outside the loop so the catch block below can report the index of the
		// certificate being checked when an unexpected exception occurs.
		int i = 0;
		List certsList;
		X509Certificate[] orderedChain;

		certsList = certPath.getCertificates ();
		// Elements must be Crossworks X509Certificate objects, since toArray into that array type
		// fails with ArrayStoreException otherwise.
		orderedChain = (X509Certificate[]) certsList.toArray
														(new X509Certificate [certsList.size()]);

		try
		{		
			if (logger.isDebugEnabled())
			{
			  logger.debug ("Certificate chain length: " + orderedChain.length);
			  for (int j=0; j<orderedChain.length; ++j)
				logger.debug ("Certificate chain[" + j + "]: " + orderedChain[j].getSubject());
			}
			
			for (; i < orderedChain.length; ++i)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug ("Validating certificate:\n" + orderedChain[i]);
				}

				validateCertificate (orderedChain, i);
				
				// This may have already been set by the methods above if we found a trusted cert
				if (trustAnchor == null)
				{
					// Only the first matching certificate sets the anchor, and later certificates
					// are not looked up once the field is set.
					isTrustedCertificate (orderedChain[i]);
				}
			}
			
			// Can't continue past this point if certificate [i] isn't self signed and there isn't
			// a trust anchor with the subject name as this certificate's issuer
			--i;
			// After the loop i equals the chain length, so the decrement points at the last
			// certificate; for three certificates i goes from 3 to 2. A non-self-signed top
			// certificate can be tied to an issuer only through findIssuerFromTrustAnchors.
			if (!orderedChain[i].isSelfSigned() && !findIssuerFromTrustAnchors (orderedChain[i]))
			{
				throw new CertificatePathIncompleteException
				 ("Certificate path abrubtly stops at:\n" + orderedChain[i], i, certsList);
			}
		}
		catch (CertPathValidatorException e)
		{
		  // Subclasses such as CertificateRevokedException are rethrown unchanged so callers can
		  // tell failures apart; anything else, for example a CertStoreException from a CRL
		  // search, is wrapped with index i below.
		  throw e;
		}
		catch (Exception e)
		{
			String msg = "Certificate path validation error.";
			logger.warn (msg + " At index " + i + ":\n" + orderedChain[i], e);
			throw new CertPathValidatorException (msg, e, certPath, i);
		}
		
		// Find the matching trust anchor
		if (trustAnchor == null)
		{
			// Reached when no chain certificate equals an anchor and the last one was not linked
			// to an anchor, for instance a self-signed root that is not among the trust anchors.
			throw new TrustAnchorException
				("No trust anchor found", null, certPath, (orderedChain.length-1));
		}

		// The policy tree is null since no policy processing is done, and the subject key is that
		// of the end certificate at index 0.
		return new PKIXCertPathValidatorResult
			(trustAnchor, null, orderedChain[0].getPublicKey());
	}

	/** Check the specified certificate against the trust anchors
	 */
	protected boolean findIssuerFromTrustAnchors (X509Certificate targetCert)
		throws CertPathValidatorException, CertStoreException
	{
		// Anchors given only as a name and key, with no certificate, are skipped. For each anchor
		// certificate that issued the target, a two-entry chain puts the target at index 0 and the
		// anchor certificate at index 1, so validateCertificate at index 1 verifies the target's
		// signature with the anchor key and also runs every check on the anchor certificate
		// itself.
		X509Certificate trustedCert;
		CertPathValidatorException certPathValidatorException = null;
		CertStoreException certStoreException = null;
		X509Certificate[] testChain = new X509Certificate [2];
		testChain[0] = targetCert;

		for (TrustAnchor testAnchor : params.getTrustAnchors())
		{
			if (testAnchor.getTrustedCert() != null)
			{
				trustedCert = X509Certificate.from (testAnchor.getTrustedCert());
				
				if (testChain[0].isIssuedBy (trustedCert))
				{
					// Build up a temporary chain
					testChain[1] = trustedCert;
	
					try
					{
						validateCertificate (testChain, 1);		
						if (trustAnchor == null)
						{
							trustAnchor = testAnchor;
						}
						// The first anchor that passes wins; the field is left alone if the loop
						// in validate already set an anchor, though true is still returned.
						return true;
					}
					catch (CertPathValidatorException e)
					{
						// Failures are held so that another anchor that issued the target can
						// still succeed; only the last failure of each kind is kept.
						certPathValidatorException = e;
					}
					catch (CertStoreException e)
					{
						certStoreException = e;
					}
				}
			}
		} 

		// With no passing anchor, a validation failure is preferred over a CertStore failure, and
		// false means no anchor certificate issued the target at all.
		if (certPathValidatorException != null)
		{
			throw certPathValidatorException;
		}
		else if (certStoreException != null)
		{
			throw certStoreException;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Each check throws on failure, so the first failing step ends validation of the path. Sanity
	 * comes first so a malformed certificate is rejected before its signature or extensions are
	 * read, and the CRL lookup, which may retrieve CRLs, runs only for certificates that passed
	 * every earlier step.
	 */
	protected void	validateCertificate (X509Certificate[] orderedChain, int pathIndex)
		throws CertPathValidatorException, CertStoreException
	{
		checkSanity (orderedChain, pathIndex);
		checkSignature (orderedChain, pathIndex);
		checkValidity (orderedChain, pathIndex);
		checkExtensions (orderedChain, pathIndex);
		checkPolicy (orderedChain, pathIndex);
		checkCRL (orderedChain, pathIndex);
	}
	
	protected void checkSanity (X509Certificate[] chain, int pathIndex) 
		throws CertPathValidatorException 
	{
		X509Certificate currentCert;

		// Check the sanity of the general structure of the certificate
		currentCert = chain[pathIndex];
		try 
		{
			// A self-signed certificate whose signature is not verified here is let through;
			// checkSignature verifies it with its own key and the anchor checks in validate decide
			// whether it is trusted. Non-compliant and otherwise invalid certificates are mapped
			// to Crossworks exceptions carrying the path and index.
			currentCert.checkSanity();
		}
		catch (NoncompliantX509CertificateException e) 
		{
			String msg = "Certificate is not compliant with Internet X.509 PKI Profile.";
			logger.warn (msg + " At index " + pathIndex + ":\n" + currentCert, e);
			throw new CertificateNotCompliantException (msg, e, certPath, pathIndex);
		}
		catch (UnverifiedSelfSignedX509CertificateException e) 
		{
			// Check if it's trusted later.
		}
		catch (InsaneX509CertificateException e) 
		{
			String msg = "Certificate is not valid.";
			logger.warn (msg + " At index " + pathIndex + ":\n" + currentCert, e);
			throw new CertificateInsaneException (msg, e, certPath, pathIndex);
		}
	}

	protected void checkSignature (X509Certificate[] chain, int pathIndex) 
		throws CertPathValidatorException 
	{
		X509Certificate currentCert;
		X509Certificate verifyCert = null;
	
		// At index i the signature checked is that of certificate i-1, made with certificate i's
		// key, so each signature is verified when its issuer is reached. For the chain leaf,
		// intermediate, root: index 1 verifies the leaf with the intermediate key, and index 2
		// verifies the intermediate with the root key and then the root with its own key.
		currentCert = chain[pathIndex];
		try 
		{
			// Check the signature of each certificate using the public key of it's next certificate
			if (pathIndex > 0) 
			{
				verifyCert = chain[pathIndex - 1];
			
				// See if this certificate was issued by the next certificate.
				if (!currentCert.getSubject().equals(verifyCert.getIssuer())) 
				{
					String msg = "The certificate:\n" + verifyCert + "\nis not issued by:\n" + currentCert;
					logger.warn (msg);	  		
					throw new BadCertificateChainException (msg, null, certPath, pathIndex);
				}
								 
				verifyCert.verify (currentCert.getPublicKey());	
			}
			
			// Every time you get to a self signed cert, check it
			if (currentCert.isSelfSigned()) 
			{
				verifyCert = currentCert;
				verifyCert.verify (currentCert.getPublicKey());
			}			
		} 
		catch (SignatureException e) 
		{
			String msg = "Unable to verify certificate's integrity:\n" + verifyCert;
			logger.warn (msg + "\nat index " + pathIndex + ":\n" + currentCert, e);
			throw new CertPathValidatorException (msg, e, certPath, pathIndex);
		}
	}
	
	protected void checkValidity (X509Certificate[] chain, int pathIndex) 
		throws CertPathValidatorException 
	{
		X509Certificate currentCert = chain[pathIndex];
		try 
		{
			// The JCA date exceptions are translated into the Crossworks classes of the same
			// simple names, which is why those are written fully qualified below.
			currentCert.checkValidity (params.getDate());
		}
		catch (CertificateExpiredException e) 
		{
			String msg = "Certificate has expired.";
			logger.warn (msg + " At index " + pathIndex + ":\n" + currentCert, e);
			throw new com.elronor.crossworks.CertificateExpiredException (msg, e, certPath, pathIndex);
		}
		catch (CertificateNotYetValidException e) 
		{
			String msg = "Certificate is not yet valid.";
			logger.warn (msg + " At index " + pathIndex + ":\n" + currentCert, e);
			throw new com.elronor.crossworks.CertificateNotYetValidException (msg, e, certPath, pathIndex);
		}
	}

	protected void checkExtensions (X509Certificate[] chain, int pathIndex) 
	  throws CertPathValidatorException 
	{
		X509Certificate currentCert = chain[pathIndex];
		// A certificate above the end certificate must carry basicConstraints unless it is
		// self-signed; the end certificate at index 0 and self-signed roots are exempt. With the
		// chain leaf, intermediate, root, an intermediate without the extension fails at index 1.
		if (pathIndex > 0 && !currentCert.isSelfSigned() && (!currentCert.hasExtensions()
				|| currentCert.getExtension (ObjectID.basicConstraints) == null))
		{
			String msg = "Certificate is not marked as CA certificate";
			logger.warn (msg + " at index " + pathIndex + ":\n" + currentCert);
			throw new CertificateExtensionException (msg, null, certPath, pathIndex);
		}
		// Past the check above, an exempt certificate with no extensions has nothing more to
		// check.
		if (!currentCert.hasExtensions())
		{
			return;
		}
		Enumeration enumeration = currentCert.getExtensions().listExtensions();
		if (enumeration == null) 
		{
			return;
		}
		while (enumeration.hasMoreElements()) 
		{
			V3Extension extension = (V3Extension) enumeration.nextElement();
			ObjectID objectID = extension.getObjectID();
			// The casts rely on the extension object for each of these identifiers being of the
			// matching class. Any other non-critical extension is ignored, while any other
			// critical one rejects the certificate.
			if (objectID.equals (ObjectID.basicConstraints))
				checkBasicConstraints ((BasicConstraints) extension, pathIndex);
			else if (objectID.equals (ObjectID.keyUsage))
				checkKeyUsage ((KeyUsage) extension, pathIndex);
			else if (objectID.equals (ObjectID.extKeyUsage))
				checkExtKeyUsage ((ExtendedKeyUsage) extension, pathIndex);
			else if (objectID.equals (ObjectID.policyConstraints))
				checkPolicyConstraints ((PolicyConstraints) extension, chain, pathIndex);
			else if (extension.isCritical())
			{
				String msg = "Unhandled CRITICAL extension: " + extension.getObjectID();
				logger.warn (msg + " at index " + pathIndex + ":\n" + currentCert.toString (true));
				throw new CertificateExtensionException (msg, null, certPath, pathIndex);
			}
		}
	}

	protected void checkBasicConstraints (BasicConstraints basicConstraints, int pathIndex)
		throws CertPathValidatorException
	{
			// pathIndex-1 is the number of certificates between this one and the end certificate,
			// and a path length of -1 means the field is absent. For a CA at index 3 there are two
			// below it down to index 1, so a limit of 1 fails and a limit of 2 passes. A
			// certificate marked non-CA is accepted only as the end certificate.
			if (basicConstraints.isCA())
			{
				// If the pathLenConstraint field is not present, there is no limit to the chain length
				int j = basicConstraints.getPathLenConstraint();
				if (j != -1 && j < pathIndex-1)
				{
					String msg = "Basic path length constraint violated!";
					logger.warn (msg + " at index " + pathIndex + ": " + basicConstraints);
					throw new CertificateExtensionException (msg, null, certPath, pathIndex);
				}
			}
			else if (pathIndex != 0)
			{
				String msg = "Certificate is marked as non-CA certificate";
				logger.warn (msg + " at index " + pathIndex + ": " + basicConstraints);
				throw new CertificateExtensionException (msg, null,certPath, pathIndex);
			}
	}
		
	protected void checkKeyUsage (KeyUsage keyUsage, int pathIndex) 
		throws CertPathValidatorException 
	{
		// The issuer key usage extension is only relevant when validating certificates after
		// the very first one.
		if (pathIndex > 0)
		{
			// Only the bit mask 4 of the usage value is tested; for example 6 passes because 6 & 4
			// is 4, while 2 fails. The end certificate's usage is not restricted here.
			int k = keyUsage.get();
			if ((k & 4) == 0)
			{
				String msg = "Key usage extension does not allow certificate signing";
				logger.warn (msg + " at index " + pathIndex + ": " + keyUsage);
				throw new CertificateExtensionException (msg, null, certPath, pathIndex);
			}
		}
	}

	protected void checkExtKeyUsage (ExtendedKeyUsage keyUsage, int pathIndex) 
	  throws CertPathValidatorException 
	{
		// A non-critical extended key usage never restricts anything here. A critical one on a
		// certificate above the end certificate must list at least one of email protection, client
		// authentication or server authentication.
		if (!keyUsage.isCritical())
		{
			return;
		}
		
		// The issuer key usage extension is only relevant when validating certificates after
		// the very first one.
		if (pathIndex > 0)
		{
			List<ObjectID> usages = keyUsage.getKeyPurposes();
			if (!(usages.contains (ObjectID.emailProtection) ||
					usages.contains (ObjectID.clientAuth) ||
					usages.contains (ObjectID.serverAuth)))
			{
				String msg = "Extended key usage extension is not allowed for these purposes";
				logger.warn (msg + " at index " + pathIndex + ": " + keyUsage);
				throw new CertificateExtensionException (msg, null, certPath, pathIndex);
			}
		}
	}
	
	protected void checkPolicyConstraints
	(PolicyConstraints policyConstraints, X509Certificate[] chain, int pathIndex)
	  throws CertPathValidatorException 
	{
		// A value of -1 means the field is absent, so a constraint with both fields absent is
		// skipped. The constraint applies to the certificates below this one, so checking starts
		// at pathIndex-1 and an end certificate's own constraint has nothing to apply to.
		int requireExplicitPolicy = policyConstraints.getRequireExplicitPolicy ();
		int inhibitPolicyMapping = policyConstraints.getInhibitPolicyMapping ();

		// Ignore empty policy contstraints
		if (requireExplicitPolicy == -1 && inhibitPolicyMapping == -1)
			return;

		// Verify the policy constraints against the NEXT certificate
		if (pathIndex == 0) 
			return;

		checkPolicyConstraints (chain, pathIndex-1, requireExplicitPolicy, inhibitPolicyMapping);
	}

	protected void checkPolicyConstraints 
	(X509Certificate[] chain, int pathIndex, int requireExplicitPolicy, int inhibitPolicyMapping)
	  throws CertPathValidatorException 
	{
		// Walks down from pathIndex to index 0, one certificate per call. A counter of 0 applies
		// at the current certificate: requireExplicitPolicy then demands a certificatePolicies
		// extension and inhibitPolicyMapping forbids policyMappings. Positive counters drop by one
		// per step and stay at 0 once there, while -1 never applies. Example: a constraint at
		// index 3 with requireExplicitPolicy 1 passes index 2 unchecked, then requires
		// certificatePolicies at indices 1 and 0.
		X509Certificate currentCert = chain[pathIndex];

		if (requireExplicitPolicy == 0) 
		{
			if (currentCert.getExtension (ObjectID.certificatePolicies) == null) 
			{
				String msg = "Certificate violates Policy Constraint of Require Explicit Policy";
				logger.warn (msg + " at index " + pathIndex + ": " + currentCert.toString (true));
				throw new CertificateExtensionException (msg, null, certPath, pathIndex);
			}
		}

		if (inhibitPolicyMapping == 0) 
		{
			if (currentCert.getExtension (ObjectID.policyMappings) != null) 
			{
				String msg = "Certificate violates Policy Constraint of Inhibit Policy Mapping";
				logger.warn (msg + " at index " + pathIndex + ": " + currentCert.toString (true));
				throw new CertificateExtensionException (msg, null, certPath, pathIndex);
			}
		}

		if (pathIndex == 0) 
			return;

		if (requireExplicitPolicy > 0) 
			requireExplicitPolicy--;

		if (inhibitPolicyMapping > 0) 
			inhibitPolicyMapping--;

		checkPolicyConstraints (chain, pathIndex-1, requireExplicitPolicy, inhibitPolicyMapping);
	}
		
	public void checkCRL (X509Certificate[] chain, int pathIndex)
	  throws CertPathValidatorException, CertStoreException
	{
		// Revocation checking follows the PKIX revocation flag, and self-signed certificates are
		// never checked against a CRL.
		if (!params.isRevocationEnabled())
			return;

		boolean incompletePath;
		X509Certificate issuerCert;
		X509Certificate currentCert = chain[pathIndex];

		// Self-signed certificates don't require a CRL
		if (currentCert.isSelfSigned())
		{
			return;
		}

		// Null here means no CRL was found and findCrl decided from the configuration that one is
		// not required; the certificate then passes this check.
		ManagedX509CRL managedCrl = findCrl (chain, pathIndex);
	
		// Return immediately if no CRL was found
		if (managedCrl == null)
			return;

		try
		{
			// First check that we can positively identify the CRL's issuer, or we can't continue
			X509CRL crl = managedCrl.getCRL();
			incompletePath = false;
			issuerCert = null;
			if (currentCert.isSelfSigned())
			{
				issuerCert = currentCert;
			}
			// Get from the path first
			else
			if (pathIndex < (chain.length-1))
			{
				// The CRL issuer is first taken as the next certificate in the chain; for the last
				// certificate there is none, which is remembered to pick the exception thrown if
				// no issuer can be found.
				issuerCert = chain[pathIndex+1];
			}
			else
			{
				incompletePath = true;
			}

			if (issuerCert != null)
			{
				try
				{
					if (logger.isDebugEnabled())
					{
						logger.debug ("Verifying CRL signature: CRL:\n" + managedCrl);
						logger.debug ("Verifying CRL signature: Issuer from path:\n" + issuerCert);
					}
					crl.verify (issuerCert.getPublicKey());
				}
				catch (GeneralSecurityException e)
				{
					// This cert didn't verify.  Get from the cert store instead.
					if (logger.isDebugEnabled())
					{
						logger.debug ("CRL signature verification failed", e);
					}
					// A failed verification is not final: the certificate store gets a second
					// chance below.
					issuerCert = null;
				}
			}

			// If neither of those two options worked, check with the cert store
			if (issuerCert == null)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug ("Searching certificate store for issuer of CRL:\n" + managedCrl);
				}
				// The CRL must also verify with the key of the issuer found this way, or that
				// issuer is dropped.
				issuerCert = managedCrl.findIssuer();
				if (issuerCert != null)
				{
					try
					{
						crl.verify (issuerCert.getPublicKey());
					}
					catch (GeneralSecurityException e)
					{
						if (logger.isDebugEnabled())
						{
							logger.debug ("CRL signature verification with stored issuer failed", e);
						}
						issuerCert = null;
					}
				}
			}

			if (issuerCert == null)
			{
				String msg = "Unable to find CRL's issuer or verify CRL's integrity:\n" + managedCrl;
				logger.warn (msg);
				// An unverifiable CRL at the top of the chain reports an incomplete path; anywhere
				// else the certificate is reported as revoked.
				if (incompletePath)
				{
					throw new CertificatePathIncompleteException (msg);
				}
				else
				{
					throw new CertificateRevokedException (msg, null, certPath, pathIndex);
				}
			}
			
			// Make sure the cert isn't revoked.
			if (crl.isRevoked (currentCert))
			{
				throw new CertificateRevokedException
					("Certificate is revoked", null, certPath, pathIndex);
			}
		}
		catch (CRLManagementException e)
		{
			// CRL management failures are wrapped without the path or index, unlike the other
			// failures here.
			String msg = "Unable to find CRL's issuer or unable to retrieve X509CRL:\n" + managedCrl;
			logger.warn (msg, e);
			throw new CertPathValidatorException (msg, e);
		}
	}

	protected void checkPolicy (X509Certificate[] chain, int pathIndex) 
	  throws CertPathValidatorException 
	{
	}

	public boolean isTrustedCertificate (X509Certificate certificate)
	{
		// See if this cert is a trust anchor
		for (TrustAnchor testAnchor : params.getTrustAnchors())
		{
			if (certificate.equals (testAnchor.getTrustedCert()))
			{
				trustAnchor = testAnchor;
				return true;
			}
		}
		return false;
	}

	/**
	 * These flags read the configuration loaded by engineValidate and steer the CRL search in
	 * findCrl.
	 */
	protected boolean requireCrls ()
	{
		return crossworksConfiguration.requireCrls ();
	}

	protected boolean dontRequireCrlIfNoDistributionPoint ()
	{
		return crossworksConfiguration.dontRequireCrlIfNoDistributionPoint ();
	}

	protected boolean useExpiredCrls ()
	{
		return crossworksConfiguration.useExpiredCrls ();
	}

	protected boolean autoRetrieveCrls ()
	{
		return crossworksConfiguration.autoRetrieveCrls ();
	}

	protected ManagedX509CRL findCrl (X509Certificate[] chain, int pathIndex)
		throws CertPathValidatorException, CertStoreException
	{
		X509Certificate currentCert = chain[pathIndex];
		
		if (logger.isDebugEnabled())
		{
			logger.debug ("Finding CRL for:\n" + currentCert);
		}

		// Only the first CertStore is searched, and having none is an error whenever revocation is
		// enabled and a non-self-signed certificate is reached, even if CRLs are not required.
		List certStores = params.getCertStores();
		if (certStores == null || certStores.size() == 0) 
		{
			throw new CertPathValidatorException ("No certificate stores specified to find CRLs");
		}

		CertStore certStore = (CertStore) certStores.get(0);	// Only the first cert store is used
		// Null when the certificate names no CRL distribution point URL.
		String distributionPoint = getDistributionPoint (currentCert);
		String location = "local";
		String effectivity = "effective";

		// Look for an effective CRL
		ManagedX509CRL managedCrl = findEffectiveCrl (currentCert, certStore, distributionPoint);
		// If not found, and we automatically retrieve them, try to retrieve the CRL
		if (managedCrl == null && autoRetrieveCrls())
		{
			location = location + " and retrieved";
			retrieveCrlForCertificate (currentCert);
			managedCrl = findEffectiveCrl (currentCert, certStore, distributionPoint);
		}
		// If still not found, and we're allowed to use expired CRLs, look for and use an expired CRL
		if (managedCrl == null && useExpiredCrls())
		{
			effectivity = effectivity + " and expired";
			managedCrl = findExpiredCrl (currentCert, certStore, distributionPoint);
		}
		// If the DP wasn't found, and it's not blank, try again without the DP		
		if (managedCrl == null && !StringUtils.isBlank (distributionPoint))
		{
			effectivity = effectivity + " and anonymous effective";
			managedCrl = findEffectiveCrl (currentCert, certStore, null);
			if (managedCrl == null && useExpiredCrls())
			{
				effectivity = effectivity + " and expired";
				managedCrl = findExpiredCrl (currentCert, certStore, null);				
			}
		}
		
		if (managedCrl == null)
		{
			// We've looked around everywhere for a CRL
			if (requireCrls() && 
				  (!StringUtils.isBlank (distributionPoint) || !dontRequireCrlIfNoDistributionPoint()))
			{
				// CRLs are required and either this cert has a DP or we aren't allowing no DP
				// so we don't have any option but to "error out"
				throw new CrlNotFoundException
					("Required CRL not found. Searched " + location +
										' ' + effectivity + " CRLs.", null, certPath, pathIndex);
			}
			
			if (logger.isDebugEnabled())
			{
				logger.debug ("After searching " + location + ' ' + effectivity + 
											" CRLs, unable to find CRL effective on " + params.getDate());
			}
		}
		return managedCrl;
	}

	protected ManagedX509CRL findEffectiveCrl 
	(X509Certificate cert, CertStore certStore, String distributionPoint)
	  throws CertStoreException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug ("Finding effective CRL for distribution point: " + distributionPoint);
		}
		// Matches CRLs from this certificate's issuer for the given distribution point, effective
		// on the validation date.
		ManagedX509CRLSelector selector = new ManagedX509CRLSelector ();
		selector.setIssuer (cert.getIssuer());
		selector.setDistributionPoint (distributionPoint);
		selector.setEffectiveOn (params.getDate());
		return findMostRecentCrl (certStore, selector);
	}	  

	protected ManagedX509CRL findExpiredCrl 
	(X509Certificate cert, CertStore certStore, String distributionPoint)
	  throws CertStoreException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug ("Finding expired CRL for distribution point: " + distributionPoint);
		}
		// Same selector as findEffectiveCrl without the effective date, so the date filter in
		// findMostRecentCrl is the only time limit applied here.
		ManagedX509CRLSelector selector = new ManagedX509CRLSelector ();
		selector.setIssuer (cert.getIssuer());
		selector.setDistributionPoint (distributionPoint);
		ManagedX509CRL expired = findMostRecentCrl (certStore, selector);
		if (expired != null && logger.isInfoEnabled())
		{
			logger.info ("Using expired CRL:\n" + expired + " to check certificate:\n" + cert);
		}
		return (expired);
	}

	protected ManagedX509CRL findMostRecentCrl (CertStore certStore, ManagedX509CRLSelector selector)
	  throws CertStoreException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug ("Finding most recent CRL as of " + params.getDate() + 
																	 " with selector:\n" + selector);
		}
		// Each CRL returned is treated as a ManagedX509CRL, as the cast below requires.
		Collection<? extends CRL> crls = certStore.getCRLs (selector);
		
		if (logger.isDebugEnabled())
		{
			logger.debug ("Found " + crls.size() + " potential CRLs");
		}
		
		ManagedX509CRL mostRecentCrl = null;
		for (CRL aCRL: crls)
		{
			ManagedX509CRL crl = (ManagedX509CRL) aCRL;
			Date thisUpdate = crl.getThisUpdate();
			// Verify that these are effective on getDate() rather than just effective on selectors
			if (thisUpdate.compareTo (params.getDate()) <= 0)
			{
				if (mostRecentCrl == null || thisUpdate.compareTo (mostRecentCrl.getThisUpdate()) > 0)
				{
					mostRecentCrl = crl;
				}
			}
		}
		if (logger.isDebugEnabled())
		{
			if (mostRecentCrl != null)
			{
				logger.debug ("Most recent CRL found:\n" + mostRecentCrl);
			}
			else
			{
				logger.debug ("No most recent CRL found!");
			}
		}
		
		return mostRecentCrl;
	}

	protected String getDistributionPoint (X509Certificate cert)
	{
		// Only the first distribution point URL is used.
		URL url = cert.getFirstCrlDistributionPointUrl();
		return url == null ? null : url.toString();
	}

	/**
	 *  Retrieves the CRL if possible for the given certificate
	 */
	protected void retrieveCrlForCertificate (X509Certificate cert)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug ("Retrieving CRL for certificate with CRL distribution point: " + 
										cert.getFirstCrlDistributionPointUrl());
		}

		ManagedX509CRLUpdateSchedule schedule = 
			ManagedX509CRLUpdateSchedule.getInstance (cert);
		// No schedule for the certificate means no retrieval is attempted.
		if (schedule != null)
		{
			schedule.updateNow ();
		}
	}

	/**
	 * @return the current entity manager
	 */
	protected EntityManager getEntityManager () {
		return PersistenceUtil.currentEntityManager();
	}

}
