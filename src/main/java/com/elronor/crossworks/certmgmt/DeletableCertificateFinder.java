package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.Crossworks;

import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Finds all certificates in a certificate database that are unreferenced and
 * have neither an undeletable ancestor nor an undeletable descendant in this
 * database. <b>Warning,</b> this has the potential to be a fairly high-cost
 * calculation if the database cert count is especially high.
 * 
 * Unreferenced certificates are certificates that are not referenced by any
 * personal or trusted PSE. The user may, through extension of this class and
 * by overriding isCandidate or the other protected methods, establish other
 * criteria by which certificates are deleted. An optional CertificateTester
 * may also be supplied to exclude certificates from deletion.
 */
public class DeletableCertificateFinder {
	protected CertificateTester externalTester = null;
	protected HashMap<CertificateId, ManagedX509Certificate> candidates = new HashMap<CertificateId, ManagedX509Certificate>();
	protected HashMap<CertificateId, Boolean> tested;
	protected HashSet<CertificateId> testing;

	public DeletableCertificateFinder() {
		// Work is done in getDeletableCertificates
	}

	/**
	 * The user may provide an additional tester which will be consulted for
	 * each certificate being tested.
	 */
	public DeletableCertificateFinder(CertificateTester tester) {
		this();
		externalTester = tester;
	}

	public Collection getDeletableCertificates()
			throws CertStoreException, CertificateManagementException {
		loadCandidates();
		removeExternallyUndeletableCandidates();
		removeCandidatesWithUndeletableDescendant();
		removeCandidatesWithUndeletableAncestor();

		return getCandidates();
	}

	protected void removeCandidatesWithUndeletableAncestor()
			throws CertificateManagementException, CertStoreException {
		tested = new HashMap<CertificateId, Boolean>();
		Iterator i = getCandidates().iterator();
		while (i.hasNext()) {
			testing = new HashSet<CertificateId>();
			ManagedX509Certificate candidate = (ManagedX509Certificate) i
					.next();
			if (hasUndeletableAncestor(candidate)) {
				i.remove();
			}
		}
	}

	protected void removeCandidatesWithUndeletableDescendant()
			throws CertificateManagementException, CertStoreException {
		tested = new HashMap<CertificateId, Boolean>();
		Iterator i = getCandidates().iterator();
		while (i.hasNext()) {
			testing = new HashSet<CertificateId>();
			ManagedX509Certificate candidate = (ManagedX509Certificate) i
					.next();
			if (hasUndeletableDescendant(candidate)) {
				i.remove();
			}
		}
	}

	protected void removeExternallyUndeletableCandidates() {
		if (externalTester == null) {
			return;
		}
		Iterator i = getCandidates().iterator();
		while (i.hasNext()) {
			Certificate candidate = (Certificate) i.next();
			if (!(externalTester.isDeletable(candidate))) {
				i.remove();
			}
		}
	}

	protected Collection getCandidates() {
		return candidates.values();
	}

	/*
	 * Test the cert for ancestors. An undeletable ancestor is an issuer
	 * certificate in the database that is not a candidate or that itself has
	 * an undeletable ancestor. Self-signed certificates have no ancestors.
	 */
	protected boolean hasUndeletableAncestor(ManagedX509Certificate cert)
			throws CertificateManagementException, CertStoreException {

		CertificateId certId = cert.getId();
		Boolean result = tested.get(certId);
		if (result != null) {
			return result.booleanValue();
		}

		boolean hasUndeletable = false;
		if (!(cert.isSelfSigned())) {
			testing.add(certId);
			ManagedX509CertSelector selector = new ManagedX509CertSelector();
			selector.setSubject(cert.getCertificate().getIssuer());
			Collection ancestors = getDatabase( ).getCertificates( selector );

			Iterator i = ancestors.iterator();
			while (i.hasNext() && !hasUndeletable) {
				ManagedX509Certificate ancestor = (ManagedX509Certificate) i
						.next();
				if (!(testing.contains(ancestor.getId()))) {
					hasUndeletable = (!(isCandidate(ancestor)) || hasUndeletableAncestor(ancestor));
				}
			}
		}

		tested.put(certId, Boolean.valueOf(hasUndeletable));
		return hasUndeletable;
	}

	protected CertificateStore getDatabase( )
	{
		return Crossworks.getInstance().getCertificateStore();
	}


	/*
	 * Test the cert for descendants. An undeletable certificate has one or more
	 * descendants not in the candidate set or who themselves have an
	 * undeletable descendant.
	 */
	protected boolean hasUndeletableDescendant(ManagedX509Certificate cert)
			throws CertificateManagementException, CertStoreException {

		CertificateId certId = cert.getId();
		Boolean result = tested.get(certId);
		if (result != null) {
			return result.booleanValue();
		}

		boolean hasUndeletable = false;
		testing.add(certId);

		ManagedX509CertSelector selector = new ManagedX509CertSelector();
		selector.setIssuer(cert.getCertificate().getSubject());
		Collection descendants = getDatabase( ).getCertificates( selector );

		Iterator i = descendants.iterator();
		while (i.hasNext() && !hasUndeletable) {
			ManagedX509Certificate descendant = (ManagedX509Certificate) i
					.next();
			if (!(testing.contains(descendant.getId()))) {
				hasUndeletable = (!(isCandidate(descendant)) || hasUndeletableDescendant(descendant));
			}
		}

		tested.put(certId, Boolean.valueOf(hasUndeletable));
		return hasUndeletable;
	}

	// A candidate is a certificate that was loaded by loadCandidates
	protected boolean isCandidate(ManagedX509Certificate cert) {
		return candidates.containsKey(cert.getId());
	}

	// Default retrieve implementation
	protected void loadCandidates() throws CertStoreException,
			CertificateManagementException {
		Collection dbCandidates = retrieveUnreferencedCertificates();
		Iterator i = dbCandidates.iterator();
		while (i.hasNext()) {
			ManagedX509Certificate cert = (ManagedX509Certificate) i.next();
			CertificateId certId = cert.getId();
			candidates.put(certId, cert);
		}
	}

	// Fetches all certificates in the database and keeps the unreferenced ones
	protected Collection retrieveUnreferencedCertificates()
			throws CertificateManagementException, CertStoreException {

		Collection<ManagedX509Certificate> unreferencedCerts = new HashSet<ManagedX509Certificate>();
		ManagedX509CertSelector selector = new ManagedX509CertSelector();
		Collection allCertificates = getDatabase( ).getCertificates( selector );

		Iterator i = allCertificates.iterator();
		while (i.hasNext()) {
			ManagedX509Certificate cert = (ManagedX509Certificate) i.next();
			if (isUnreferencedCertificate(cert)) {
				unreferencedCerts.add(cert);
			}
		}
		return unreferencedCerts;
	}

	// An unreferenced certificate is one which is referenced by no trusted
	// and no personal PSE.
	protected boolean isUnreferencedCertificate(ManagedX509Certificate cert)
			throws CertificateManagementException {

		return (cert.getTrustedPSEs().size() == 0)
				&& (cert.getPersonalPSEs().size() == 0);
	}
}
