/*
 * Builds lookup tables of wrapper objects from a parsed collaboration protocol agreement, each
 * table keyed by the element's id string. The constructor fills all tables once through
 * parseCpaObjects. Packagings are read from the agreement itself; then, for each PartyInfo,
 * certificates, security details, transports, document exchanges, delivery channels and action
 * bindings are loaded in that order. Wrappers other than Packaging and Certificate are built with
 * this repository passed in. Every getter returns null for an id it has not stored.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationProtocolAgreement;
import com.ibm.xml.dsig.KeyInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CpaObjectRepository {
	
	/**
	 * All parties write into these shared maps, so an id that appears again in a later PartyInfo
	 * replaces the earlier entry instead of being kept beside it.
	 */
	private Map deliveryChannels = new HashMap();
	private Map docExchanges = new HashMap();
	private Map transports = new HashMap();
	private Map certificates = new HashMap();
	private Map securityDetails = new HashMap();
	private Map thisPartyActionBindings = new HashMap();
	private Map packagings = new HashMap();

	/**
	 * Any CpaException raised while loading propagates out of the constructor, so no repository
	 * object is returned.
	 */
	public CpaObjectRepository(CollaborationProtocolAgreement cpa) throws CpaException {
		parseCpaObjects(cpa);
	}

	/**
	 * Each getter is a plain map lookup with a cast; an unknown or null id yields null.
	 */
	public Packaging getPackaging(String id) {
		return (Packaging) packagings.get(id);
	}
	
	public Certificate getCertificate(String certId) {
		return (Certificate) certificates.get(certId);
	}
	
	public SecurityDetails getSecurityDetails(String securityId) {
		return (SecurityDetails) securityDetails.get(securityId);
	}

	public Transport getTransport(String transportId) {
		return (Transport) transports.get(transportId);
	}

	public DocExchange getDocExchange(String docExchangeId) {
		return (DocExchange) docExchanges.get(docExchangeId);
	}

	public DeliveryChannel getDeliveryChannel(String channelId) {
		return (DeliveryChannel)deliveryChannels.get(channelId);
	}

	public ThisPartyActionBinding getThisPartyActionBinding(String id) {
		return (ThisPartyActionBinding) thisPartyActionBindings.get(id);
	}

	/**
	 * Packagings are loaded once from the agreement before any party is visited. Each party's
	 * elements are then loaded in a fixed order, so when a wrapper is constructed with this
	 * repository, tables for element kinds loaded earlier in that party are already filled.
	 */
	protected void parseCpaObjects(CollaborationProtocolAgreement cpa) throws CpaException {
		loadPackagings(cpa);
		Iterator partyInfoItr = cpa.getPartyInfos().iterator();
		// Fully qualified names separate the generated v20b types from the wrapper classes in this
		// package that share their simple names.
		com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo = null;
		while(partyInfoItr.hasNext()) {
			partyInfo = (com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo) partyInfoItr.next();
			loadCertificates(partyInfo);
			loadSecurityDetails(partyInfo);
			loadTransports(partyInfo);
			loadDocExchanges(partyInfo);
			loadDeliveryChannels(partyInfo);
			loadThisPartyActionBindings(partyInfo);
		}
	}
	
	private void loadPackagings(CollaborationProtocolAgreement cpa) throws CpaException {
		Iterator pkgItr = cpa.getPackagings().iterator();
		Packaging pkg;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.Packaging tmp = null;
		while(pkgItr.hasNext()) {
			tmp = (com.elronor.webservices.collaboration.profiles.cppa.v20b.Packaging)pkgItr.next();
			// The wrapper is built from the generated element and stored under the id it reports.
			pkg = new Packaging(tmp);
			addPackaging(pkg);
		}
	}
	
	/**
	 * Public, so callers can add packagings after construction; an existing entry with the same id
	 * is overwritten.
	 */
	public void addPackaging(Packaging pkg) {
		packagings.put(pkg.getId(), pkg);
	}
	
	/**
	 * Registers only certificates whose KeyInfo carries X509 data.
	 */
	private void loadCertificates(com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo) throws CpaException {
		Iterator certItr = partyInfo.getCertificates().iterator();
		KeyInfo keyInfo = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.Certificate tmp = null;
		while (certItr.hasNext()) {
			tmp = (com.elronor.webservices.collaboration.profiles.cppa.v20b.Certificate)certItr.next();
			keyInfo = tmp.getKeyInfo();
			// A certificate with no KeyInfo, or with a null or empty X509 data array, is skipped
			// without error, so getCertificate returns null for its id.
			if (keyInfo != null) {
				KeyInfo.X509Data[] x509Data = keyInfo.getX509Data();
				if (x509Data != null && x509Data.length > 0) {
					certificates.put(tmp.getCertId(), new Certificate(tmp));
				}
			}
		}
	}
	
	private void loadSecurityDetails(com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo) throws CpaException {
		Iterator itr = partyInfo.getSecurityDetails().iterator();
		com.elronor.webservices.collaboration.profiles.cppa.v20b.SecurityDetails secDetails = null;
		SecurityDetails sd;
		while(itr.hasNext()) {
			secDetails = (com.elronor.webservices.collaboration.profiles.cppa.v20b.SecurityDetails)itr.next();
			// Null entries in the party's list are skipped rather than wrapped.
			if (secDetails != null) {
				sd = new SecurityDetails(this, secDetails);
				securityDetails.put(secDetails.getSecurityId(), sd);
			}
		}
	}

	private void loadTransports(com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo) throws CpaException {
		Iterator transportItr = partyInfo.getTransports().iterator();
		com.elronor.webservices.collaboration.profiles.cppa.v20b.Transport transport = null;
		Transport t;
		while(transportItr.hasNext()) {
			transport = (com.elronor.webservices.collaboration.profiles.cppa.v20b.Transport)transportItr.next();
			// Unlike securityDetails, no null check is made here, so a null entry in the transport
			// list would throw when its id is read.
			t = new Transport(this, transport);
			transports.put(transport.getTransportId(), t);
		}
	}

	private void loadDocExchanges(com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo) throws CpaException {
		Iterator docExchItr = partyInfo.getDocExchanges().iterator();
		com.elronor.webservices.collaboration.profiles.cppa.v20b.DocExchange docExchange = null;
		while(docExchItr.hasNext()) {
			docExchange = (com.elronor.webservices.collaboration.profiles.cppa.v20b.DocExchange)docExchItr.next();
			docExchanges.put(docExchange.getDocExchangeId(), new DocExchange(this, docExchange));
		}
	}

	private void loadDeliveryChannels(com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo) throws CpaException {
		Iterator dcItr = partyInfo.getDeliveryChannels().iterator();
		com.elronor.webservices.collaboration.profiles.cppa.v20b.DeliveryChannel dc = null;
		while(dcItr.hasNext()) {
			dc = (com.elronor.webservices.collaboration.profiles.cppa.v20b.DeliveryChannel)dcItr.next();
			deliveryChannels.put(dc.getChannelId(), new DeliveryChannel(this, dc));
		}
	}

	/**
	 * Collects the action bindings of every role's service binding, walking
	 * CanReceive/CanSend elements up to three levels deep.
	 */
	private void loadThisPartyActionBindings(com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo partyInfo) throws CpaException {
		// Every binding found for every role of this party goes into one map, so bindings that
		// share an id across roles or nesting levels keep only the last one visited.
		Iterator roleItr = partyInfo.getCollaborationRoles().iterator();
		com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationRole role = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.ServiceBinding svcBinding = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.CanReceive canReceive = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.CanSend canSend = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.ThisPartyActionBinding binding = null; 
		while (roleItr.hasNext()) {
			role = (com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationRole)roleItr.next();
			// getServiceBinding is dereferenced directly, so a role without a service binding ends
			// the load with a NullPointerException.
			svcBinding = role.getServiceBinding();
			Iterator tmpItr = svcBinding.getCanReceives().iterator();
			
			// Receive-first chains are walked as CanReceive, nested CanSend, then CanReceive
			// nested in that; anything nested deeper is not visited.
			while (tmpItr.hasNext()) {
				canReceive = (com.elronor.webservices.collaboration.profiles.cppa.v20b.CanReceive)tmpItr.next();
				binding = canReceive.getThisPartyActionBinding();
				// Each CanReceive and CanSend is expected to carry a binding, because its id is
				// read without a null check.
				thisPartyActionBindings.put(binding.getId(), new ThisPartyActionBinding(this, binding));
				
				Iterator tmpItr2 = canReceive.getCanSends().iterator();
				while (tmpItr2.hasNext()) {
					com.elronor.webservices.collaboration.profiles.cppa.v20b.CanSend cs = (com.elronor.webservices.collaboration.profiles.cppa.v20b.CanSend)tmpItr2.next();
					binding = cs.getThisPartyActionBinding();
					thisPartyActionBindings.put(binding.getId(), new ThisPartyActionBinding(this, binding));
					
					Iterator tmpItr3 = cs.getCanReceives().iterator();
					while (tmpItr3.hasNext()) {
						com.elronor.webservices.collaboration.profiles.cppa.v20b.CanReceive cr = (com.elronor.webservices.collaboration.profiles.cppa.v20b.CanReceive)tmpItr3.next();
						binding = cr.getThisPartyActionBinding();
						thisPartyActionBindings.put(binding.getId(), new ThisPartyActionBinding(this, binding));
					}
				}
			}
			
			// Send-first chains mirror the receive-first walk: CanSend, nested CanReceive, then
			// CanSend nested in that. For example, one CanSend holding one CanReceive that itself
			// holds two CanSends stores four bindings.
			tmpItr = svcBinding.getCanSends().iterator();
			while (tmpItr.hasNext()) {
				canSend = (com.elronor.webservices.collaboration.profiles.cppa.v20b.CanSend)tmpItr.next();
				binding = canSend.getThisPartyActionBinding();
				thisPartyActionBindings.put(binding.getId(), new ThisPartyActionBinding(this, binding));
				
				Iterator tmpItr2 = canSend.getCanReceives().iterator();
				while (tmpItr2.hasNext()) {
					com.elronor.webservices.collaboration.profiles.cppa.v20b.CanReceive cr = (com.elronor.webservices.collaboration.profiles.cppa.v20b.CanReceive)tmpItr2.next();
					binding = cr.getThisPartyActionBinding();
					thisPartyActionBindings.put(binding.getId(), new ThisPartyActionBinding(this, binding));

					// This is the third and last level of the send-first walk.
					Iterator tmpItr3 = cr.getCanSends().iterator();
					while (tmpItr3.hasNext()) {
						com.elronor.webservices.collaboration.profiles.cppa.v20b.CanSend cs = (com.elronor.webservices.collaboration.profiles.cppa.v20b.CanSend)tmpItr3.next();
						binding = cs.getThisPartyActionBinding();
						thisPartyActionBindings.put(binding.getId(), new ThisPartyActionBinding(this, binding));
					}
				}
			}
		}
	}	
}
