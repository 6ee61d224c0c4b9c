package com.elronor.collaboration.transport.ebics.users;

import com.elronor.collaboration.Ebics;
import com.elronor.collaboration.EbicsMessageSecurity;
import com.elronor.collaboration.Party;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.persistence.AbstractPersistableObject;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * EbicsSubscription
 * <p>
 * The class EbicsSubscription holds a EBICS subscription, i.e. the mapping between EBICS user and a
 * corresponding party. The subscription is characterized by:
 * <ul>
 * <li>The EBICS user the subscription is attached to</li>
 * <li>The party</li>
 * <li>The customer ID and host ID</li>
 * <li>All certificates: identification, authentication and encryption certificates</li>
 * <li>The EBICS protocol subversion. This decides which versions of parameters
 * Authentication signature and encryption are used.</li>
 * <li>The EBICS signature version</li>
 * </ul>
 */
@Entity
@Table(name = "EbicsSubscriptions")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"NP_BOOLEAN_RETURN_NULL", "UWF_UNWRITTEN_FIELD"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class EbicsSubscription extends AbstractPersistableObject {

    // These match the persistent field names below and must be kept in step when a field is
    // renamed.
    public static final String FIELD_EBICS_USER = "ebicsUser";
    public static final String FIELD_IS_DEFAULT = "isDefaultUser";
    public static final String FIELD_PARTY = "party";
    /**
     * The lots of states of the subscription the status has
     */
    public static final int NOT_AVAILABLE = 0; // The state is not available
    /**
     * Creation and update of the Subscription
     */
    public static final int NOT_INITIALIZED = 1; // The subscription is not initialized with INI
    // These codes are persisted as plain ints in the State column, so renumbering one changes the
    // meaning of rows already stored.
    public static final int INITIALIZING = 2; // The subscription is being initialized with INI
    public static final int INITIALIZED = 3; // The subscription is initialized
    public static final int OUTDATED = 4; // The Subscription's certificates are outdated
    public static final int RENEW_TO_SEND = 5; // The Subscription's certificates are renewed
    public static final int RENEWED = 6; // The Subscription's certificates are renewed
    public static final int SUSPENDED = 7; // The Subscription's is suspended for some reason

    /**
     * Internal unique identifier for the objet for the persistence purpose
     */
    @Id
    @GeneratedValue
    @Column(name = "OID")
    private long jpaId;

    /**
     * The Ebics user bound to this subscription
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "EbicsUserOID")
    private EbicsUser ebicsUser = null;

    /**
     * The {@link Party}
     */
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "PartyOID")
    private Party party = null;

    /**
     * The state of the subscription
     */
    @Column(name = "State")
    private int state = NOT_INITIALIZED;

    /**
     * If this subscription is the default subscription for the user.
     */
    @Column(name = "IsDefaultUser")
    private boolean isDefaultUser;

    /**
     * If the subscription requires to sign also the TS certificate in the flow transactions
     */
    @Column(name = "SignTSFlow")
    private boolean signTSFlow;

    /**
     * The id of the personal certificate in this subscription
     */
    @Column(name = "PersCertId")
    private String persCertId = null;

    /**
     * The id of the authentication certificate in this subscription
     */
    @Column(name = "AuthCertId")
    private String authCertId = null;

    /**
     * The id of the encryption certificate
     */
    @Column(name = "EncrCertId")
    private String encrCertId = null;

    /**
     * The version of the protocol used
     */
    @Column(name = "ProtocolSubversion")
    @Enumerated(EnumType.STRING)
    private Ebics.PROTOCOL_SUBVERSION protocolSubversion = null;

    /**
     * The version of signature used by the Subscription
     */
    @Column(name = "SignatureVersion")
    @Enumerated(EnumType.STRING)
    private Ebics.SIGNATURE_VERSION signatureVersion = null;

    /**
     * The version of the authentication used
     */
    @Column(name = "AuthenticationVersion")
    private String authenticationVersion = null;

    /**
     * The version of encryption used
     */
    @Column(name = "EncryptionVersion")
    private String encryptionVersion = null;

    /**
     * The CustomerID
     */
    @Column(name = "CustomerId")
    private String customerId;

    /**
     * The Host ID
     */
    @Column(name = "HostId")
    private String hostId;

    // Both flags default to false here. The three-argument constructor uses a different default
    // for signTSFlow.
    public EbicsSubscription(EbicsUser _ebicsUser, Party _party) {
        this(_ebicsUser, _party, false, false);
    }

    // signTSFlow defaults to true here, unlike the two-argument constructor.
    public EbicsSubscription(EbicsUser _ebicsUser, Party _party, boolean _isDefaultUser) {
        this(_ebicsUser, _party, _isDefaultUser, true);
    }

    public EbicsSubscription(EbicsUser _ebicsUser, Party _party, boolean _isDefaultUser, boolean _signTSFlow) {
        ebicsUser = _ebicsUser;
        party = _party;
        isDefaultUser = _isDefaultUser;
        signTSFlow = _signTSFlow;
    }

    public long getJpaId() {
        return jpaId;
    }

    public EbicsUser getEbicsUser() {
        return ebicsUser;
    }

    public Party getParty() {
        return party;
    }

    public void setParty(Party _party) {
        party = _party;
    }

    public int getState() {
        return state;
    }

    public void setState(int _state) {
        state = _state;
    }

    @Deprecated
    public boolean isDefaultUser() {
        return isDefaultUser;
    }

    @Deprecated
    public void setDefaultUser(boolean _isDefaultUser) {
        isDefaultUser = _isDefaultUser;
    }

    public boolean isSignTSFlow() {
        return signTSFlow;
    }

    public void setSignTSFlow(boolean _signTSFlow) {
        signTSFlow = _signTSFlow;
    }

    // The id is stored as a String column and wrapped on each read, so every call goes through
    // CertificateId.getInstance.
    public CertificateId getPersCertId() {
        return CertificateId.getInstance(persCertId);
    }

    public void setPersCertId(String _persCertId) {
        persCertId = _persCertId;
    }

    public CertificateId getAuthCertId() {
        return CertificateId.getInstance(authCertId);
    }

    public void setAuthCertId(String _signCertId) {
        authCertId = _signCertId;
    }

    public CertificateId getEncrCertId() {
        return CertificateId.getInstance(encrCertId);
    }

    public void setEncrCertId(String _encrCertId) {
        encrCertId = _encrCertId;
    }

    public Ebics.PROTOCOL_SUBVERSION getProtocolSubversion() {
        return protocolSubversion;
    }

    public void setProtocolSubversion(Ebics.PROTOCOL_SUBVERSION _protocolSubversion) {
        protocolSubversion = _protocolSubversion;
        // Deriving both versions here means any version set earlier through
        // setAuthenticationVersion or setEncryptionVersion is overwritten, so set those after this
        // call. Only H002 maps to X001/E001, and every other subversion maps to X002/E002. A null
        // argument throws a NullPointerException at name().
        authenticationVersion = protocolSubversion.name().equals("H002") ? "X001" : "X002";
        encryptionVersion = protocolSubversion.name().equals("H002") ? "E001" : "E002";
    }

    public Ebics.SIGNATURE_VERSION getSignatureVersion() {
        return signatureVersion;
    }

    public void setSignatureVersion(Ebics.SIGNATURE_VERSION _signatureVersion) {
        signatureVersion = _signatureVersion;
    }

    public String getAuthenticationVersion() {
        return authenticationVersion;
    }

    // Stored as the enum name, so the getter returns a String rather than the enum.
    public void setAuthenticationVersion(Ebics.AUTHENTICATION_VERSION _authenticationVersion) {
        authenticationVersion = _authenticationVersion.name();
    }

    public String getEncryptionVersion() {
        return encryptionVersion;
    }

    public void setEncryptionVersion(Ebics.ENCRYPTION_VERSION _encryptionVersion) {
        encryptionVersion = _encryptionVersion.name();
    }

    // Enum.valueOf throws an IllegalArgumentException for an unknown name and a
    // NullPointerException for null. This overload also derives the authentication and encryption
    // versions.
    public void setProtocolSubversion(String _protocolSubversion) {
        setProtocolSubversion(Ebics.PROTOCOL_SUBVERSION.valueOf(_protocolSubversion));
    }

    public void setSignatureVersion(String _signatureVersion) {
        setSignatureVersion(Ebics.SIGNATURE_VERSION.valueOf(_signatureVersion));
    }

    // The name must match an Ebics.AUTHENTICATION_VERSION constant exactly, or Enum.valueOf
    // throws.
    public void setAuthenticationVersion(String _authenticationVersion) {
        setAuthenticationVersion(Ebics.AUTHENTICATION_VERSION.valueOf(_authenticationVersion));
    }

    // The name must match an Ebics.ENCRYPTION_VERSION constant exactly, or Enum.valueOf throws.
    public void setEncryptionVersion(String _encryptionVersion) {
        setEncryptionVersion(Ebics.ENCRYPTION_VERSION.valueOf(_encryptionVersion));
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String _customerId) {
        customerId = _customerId;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String _hostId) {
        hostId = _hostId;
    }

    /**
     * Return whether the subscription has ever been initialized, i.e. is overall available.
     * 
     * @return true if has been initialized, false otherwise.
     */
    public boolean isInitialized() {
        // True for INITIALIZING, INITIALIZED, OUTDATED, RENEW_TO_SEND and RENEWED, and for any int
        // outside the declared codes. So a subscription still being initialized already counts as
        // available.
        return this.state != NOT_AVAILABLE && this.state != NOT_INITIALIZED && this.state != SUSPENDED;
    }

    // Requires non-null party and ebicsUser, and the party's default business protocol must be an
    // Ebics instance, or this throws a ClassCastException. Message security of any other type is
    // treated as absent.
    public void setDefaultValues() {
        Ebics ebics = (Ebics)party.getDefaultBusinessProtocol();
        EbicsMessageSecurity messageSecurity = ebics.getMessageSecurity() instanceof EbicsMessageSecurity
                        ? (EbicsMessageSecurity)ebics.getMessageSecurity()
                        : null;
        // The protocol subversion goes first because it also fills in the authentication and
        // encryption versions.
        setProtocolSubversion(ebics.getProtocolSubversion());
        setSignatureVersion(ebics.getSignatureVersion());
        // The customer id comes from the EBICS user's own party, while the host id comes from the
        // subscription's party.
        setCustomerId(ebicsUser.getParty().getDefaultRoutingId().getId());
        setHostId(party.getDefaultRoutingId().getId());
        setPersCertId(ebicsUser.getCertId());
        // Preference order: the message security signing certificate, then the user's default
        // authentication certificate, then null.
        setAuthCertId(
                messageSecurity != null && messageSecurity.getSigningCertificateId() != null
                                ? messageSecurity.getSigningCertificateId().toString()
                                : ebicsUser.getDefaultAuthCertId() != null
                                                ? ebicsUser.getDefaultAuthCertId().toString()
                                                : null);
        // Same preference order as the authentication certificate: message security first, then
        // the user's default, then null.
        setEncrCertId(
                messageSecurity != null && messageSecurity.getEncryptionCertId() != null
                                ? messageSecurity.getEncryptionCertId()
                                : ebicsUser.getDefaultEncrCertId() != null
                                                ? ebicsUser.getDefaultEncrCertId().toString()
                                                : null);
    }

    /**
     * In the Subscription instance the business logic to detect whether two subscription objects
     * are equals is one single and very simple: the two subscription are based on the same party,
     * so this method will return only the outcome of the comparison of the two party ids.
     * 
     * @param obj - The object to be compared with this instance
     * @return true if this instance and the object are followed by the same party.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the party id. A null party on either side throws a
        // NullPointerException.
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        if (obj instanceof EbicsSubscription) {
            EbicsSubscription subscription = (EbicsSubscription)obj;
            // There is only one single subscription per party
            return party.getId().equals(subscription.getParty().getId());
        }
        return false;
    }

    /**
     * Consistent with {@link #equals(Object)}: the hash code depends only on the party id.
     * 
     * @return the hash code of the party id.
     */
    @Override
    public int hashCode() {
        // Tied to the party id. Changing the party with setParty while the object sits in a
        // hash-based collection leaves it in the wrong bucket.
        return party.getId().hashCode();
    }

}
