package com.elronor.collaboration.certificates.selectors;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.query.party.CertificatePartyQuery;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.certificatefilters.CertificateFilterUtils;
import com.elronor.crossworks.certmgmt.certificatefilters.CertificateFilterUtils.UsageType;
import com.elronor.crossworks.x509.X509Certificate;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Matches a certificate against the requested usage types. With an empty usage list every X509
 * certificate matches, and no party lookup is made.
 */
public class UsagesManagedX509CertSelector {

	protected List<UsageType> usagesTypes = new ArrayList<UsageType>();

	public boolean match(final Certificate cert, final CertificateId certId) {
		// only X509 certificates can match
		if (!(cert instanceof X509Certificate)) {
			return false;
		}

		final X509Certificate theX509Cert = (X509Certificate)cert;

		// check usage
		if (this.usagesTypes.size() != 0) {
			// Parties are looked up by the string form of the certificate id. The same string is
			// compared case-insensitively against each party's default certificates below.
			final CertificatePartyQuery certificatePartyQuery = new CertificatePartyQuery(certId.toString());
			final Collection associatedParties = certificatePartyQuery.getPartiesAssociatedWithCertificate();

			// a certificate associated with any party never matches when only the 'unused' usage is requested
			if (associatedParties != null && associatedParties.size() != 0) {
				// The 'unused' usage only rejects here when it is the sole requested usage.
				// Combined with other usages, it reaches the default branch, which never matches.
				if (this.usagesTypes.size() == 1 && this.usagesTypes.get(0) == CertificateFilterUtils.UsageType.unused) {
					return false;
				}
			} else if (this.usagesTypes.contains(CertificateFilterUtils.UsageType.unused)) {
				// a certificate that no party references matches the 'unused' usage
				return true;
			}

			// default value is false - that means NOT matched
			boolean validCertificateForUsagePurpose = false;
			// look for an associated party that uses the certificate for one of the requested usages
			if (associatedParties != null) {
				for (final Object objParty : associatedParties) {
					// The query returns a raw collection, so any element that is not a Party
					// throws ClassCastException here.
					final Party theParty = (Party)objParty;
					for (final UsageType usageType : this.usagesTypes) {
						switch (usageType) {
							case encryption:
								// compare by certificate id
								if (theParty.getDefaultEncryptionCert() != null && certId.toString().equalsIgnoreCase(theParty.getDefaultEncryptionCert().toString())) {
									validCertificateForUsagePurpose = true;
								}
								break;
							case signingAsxAndMDNs:
								// compare by certificate id
								if (theParty.getDefaultSigningCert() != null && certId.toString().equalsIgnoreCase(theParty.getDefaultSigningCert().toString())) {
									validCertificateForUsagePurpose = true;
								}
								break;
							case signingEpedDocs:
								// compare by certificate id
								if (theParty.getDefaultPedigreeSigningCert() != null && certId.toString().equalsIgnoreCase(theParty.getDefaultPedigreeSigningCert().toString())) {
									validCertificateForUsagePurpose = true;
								}
								break;
							case ssl:
								// compare by certificate id
								if (theParty.getDefaultSslCert() != null && certId.toString().equalsIgnoreCase(theParty.getDefaultSslCert().toString())) {
									validCertificateForUsagePurpose = true;
								}
								break;
							// This usage depends only on the certificate's extensions and OU
							// names, not on the party. It is still evaluated only when at least
							// one party is associated.
							case csos:
								// based on certificate extensions
								if (theX509Cert.hasExtensions()) {
									if (theX509Cert.getExtension(ObjectID.id_dea_RegistrantName) != null ||
										theX509Cert.getExtension(ObjectID.id_dea_RegNumber) != null ||
										theX509Cert.getExtension(ObjectID.id_dea_Schedules) != null ||
										theX509Cert.getExtension(ObjectID.id_dea_bcRole) != null ||
										theX509Cert.getExtension(ObjectID.id_dea_postalAddress) != null ||
										theX509Cert.getExtension(ObjectID.id_dea_RegNumSHA1) != null) {
										validCertificateForUsagePurpose = true;
										// This break leaves the switch only. The check after the
										// switch then stops the usage loop, and the flag is never
										// reset, so later parties cannot undo the match.
										break;	// we found what we're looking
									}
								}

								// based on certificate Organization Unit x500 name property
								Collection validCollection = theX509Cert.getSubject().getAVAs(ObjectID.organizationalUnit);
								// The subject's organizational unit is tried first, then the
								// issuer's, against the same four names.
								if (ManagedX509CertSelector.isValidX500NameProperty("E-Commerce", validCollection) || ManagedX509CertSelector.isValidX500NameProperty("Diversion Control", validCollection) || ManagedX509CertSelector.isValidX500NameProperty("DEA", validCollection) || ManagedX509CertSelector.isValidX500NameProperty("Department of Justice", validCollection)) {
									validCertificateForUsagePurpose = true;
									break;	// we found what we're looking - but just for the current party
						       	}

								validCollection = theX509Cert.getIssuer().getAVAs(ObjectID.organizationalUnit);
								if (ManagedX509CertSelector.isValidX500NameProperty("E-Commerce", validCollection) || ManagedX509CertSelector.isValidX500NameProperty("Diversion Control", validCollection) || ManagedX509CertSelector.isValidX500NameProperty("DEA", validCollection) || ManagedX509CertSelector.isValidX500NameProperty("Department of Justice", validCollection)) {
									validCertificateForUsagePurpose = true;
									break;	// we found what we're looking - but just for the current party
						       	}
								break;
							// Covers 'unused' and any other usage, which never sets the flag.
							default:
								break;
						}
						if (validCertificateForUsagePurpose) {
							// stop checking the remaining usage types
							break;
						}
					}
				}
			}

			// Reached with the flag unset when no party uses the certificate for a requested
			// usage, and also when no party is associated at all.
			if (validCertificateForUsagePurpose == false) {
				return false;
			}
		}

		// finally the certificate passed all our selectors and can be returned back to the user
		return true;
	}

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
//
//		get/set of selection's properties
//
//////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public List<UsageType> getUsagesTypes() {
		// Returns the live list, so changes to it change what match requires.
		return this.usagesTypes;
	}

	public void setUsagesTypes(final List<UsageType> usagesTypes) {
		// Keeps the caller's list by reference. A null list makes match and addUsageType throw
		// NullPointerException, while toString tolerates it.
		this.usagesTypes = usagesTypes;
	}

	/**
	 * Keeps the list free of duplicates.
	 */
	public void addUsageType(final UsageType usageType) {
		if (!this.usagesTypes.contains(usageType)) {
			this.usagesTypes.add(usageType);
		}
	}

	public void removeUsageType(final UsageType usageType) {
		if (this.usagesTypes.contains(usageType)) {
			this.usagesTypes.remove(usageType);
		}
	}

	public void clearUsages() {
		// Replaces the list instead of emptying it, so a list obtained earlier from getUsagesTypes
		// or passed to setUsagesTypes keeps its entries.
		this.usagesTypes = new ArrayList<UsageType>();
	}

	public boolean hasUsageType(final UsageType usageType) {
		return this.usagesTypes.contains(usageType);
	}

/////////////////////////////////////////////////////////////////////////////////
//
//	Overriden methods from Object
//
/////////////////////////////////////////////////////////////////////////////////

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		// With encryption and ssl this yields "UiManagedX509CertSelector[Usage types:
		// encryption;ssl;]".
		sb.append("UiManagedX509CertSelector[");

		if (this.usagesTypes != null) {
			sb.append("Usage types: ");
			for (UsageType usageType : this.usagesTypes) {
				sb.append(usageType.name()).append(";");
			}
			sb.append("]");
		}

		return sb.toString();
	}
}
