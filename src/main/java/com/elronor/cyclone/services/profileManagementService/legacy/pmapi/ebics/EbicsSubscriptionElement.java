/*
 * Flattens one EbicsSubscription into text fields for a party, copying state, ids, versions and
 * certificate identifiers once in the constructor. The values are snapshots: later changes to the
 * source subscription are not reflected here, and the setters change only this object. The party
 * element is stored as given, tying each subscription view to its party.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.pmapi.ebics;

import com.elronor.collaboration.transport.ebics.users.EbicsSubscription;

public class EbicsSubscriptionElement {

	private EbicsPartyElement ebicsPartyElement;
	private String subscriptionState;
	private String subscriptionOID;
	private String hostId;
	private String customerId;
	private String protocolVersion;
	private String signatureVersion;
	private String authenticationVersion;
	private String encryptionVersion;
	private String signatureCertId;
	private String authenticationCertId;
	private String encryptionCertId;

	/**
	 * Needs a non-null subscription whose signature version, protocol subversion and three
	 * certificate ids are also non-null. Each of these is dereferenced with name() or toString(),
	 * so a null throws NullPointerException before the object exists. There is no no-argument
	 * constructor, so every instance starts from a subscription.
	 */
	public EbicsSubscriptionElement(EbicsPartyElement ebicsPartyElement, EbicsSubscription subscription){
		this.ebicsPartyElement = ebicsPartyElement;
		// The numeric state becomes its decimal text; for example, state 2 is stored as "2".
		subscriptionState = Integer.toString(subscription.getState());
		subscriptionOID = subscription.getObjectIdAsString();
		hostId = subscription.getHostId();
		customerId = subscription.getCustomerId();
		signatureVersion = subscription.getSignatureVersion().name();
		// The protocol version field is filled from the protocol subversion, not from a separate
		// protocol version value.
		protocolVersion = subscription.getProtocolSubversion().name();
		// These two are assigned without conversion, so a null from the subscription is kept as
		// null here instead of throwing.
		authenticationVersion = subscription.getAuthenticationVersion();
		encryptionVersion = subscription.getEncryptionVersion();
		signatureCertId = subscription.getPersCertId().toString();
		authenticationCertId = subscription.getAuthCertId().toString();
		encryptionCertId = subscription.getEncrCertId().toString();



	}

	public EbicsPartyElement getEbicsPartyElement() {
		return ebicsPartyElement;
	}

	public void setEbicsPartyElement(EbicsPartyElement ebicsPartyElement) {
		this.ebicsPartyElement = ebicsPartyElement;
	}

	public String getSubscriptionState() {
		return subscriptionState;
	}

	public void setSubscriptionState(String subscriptionState) {
		this.subscriptionState = subscriptionState;
	}

	public String getSubscriptionOID() {
		return subscriptionOID;
	}

	public void setSubscriptionOID(String subscriptionOID) {
		this.subscriptionOID = subscriptionOID;
	}

	public String getHostId() {
		return hostId;
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public String getSignatureVersion() {
		return signatureVersion;
	}

	public void setSignatureVersion(String signatureVersion) {
		this.signatureVersion = signatureVersion;
	}

	public String getAuthenticationVersion() {
		return authenticationVersion;
	}

	public void setAuthenticationVersion(String authenticationVersion) {
		this.authenticationVersion = authenticationVersion;
	}

	public String getEncryptionVersion() {
		return encryptionVersion;
	}

	public void setEncryptionVersion(String encryptionVersion) {
		this.encryptionVersion = encryptionVersion;
	}

	public String getSignatureCertId() {
		return signatureCertId;
	}

	public void setSignatureCertId(String signatureCertId) {
		this.signatureCertId = signatureCertId;
	}

	public String getAuthenticationCertId() {
		return authenticationCertId;
	}

	public void setAuthenticationCertId(String authenticationCertId) {
		this.authenticationCertId = authenticationCertId;
	}

	public String getEncryptionCertId() {
		return encryptionCertId;
	}

	public void setEncryptionCertId(String encryptionCertId) {
		this.encryptionCertId = encryptionCertId;
	}

}
