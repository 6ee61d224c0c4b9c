/*
 * Keeps a persistent record of a certificate-exchange trust request that a local party sent,
 * together with the certificate's id, issuer, serial and intended usage, the respond-by date, the
 * recipients keyed by party id and the install scheduling and status. The constructor copies its
 * details from the sent trust request and the certificate store, and callers then add recipients
 * and trust requests. Each received response goes through processTrustResponse, which records it
 * on the recipient, cancels any scheduled automatic install on a rejection, and installs the
 * certificate once every recipient has accepted. Installation sets the party's default
 * certificates or the server credentials for each usage, records the install status and publishes
 * an event. The public mutators wrap their private prim* counterparts in the
 * "CertExchangeProcessing" token, and all field access goes through static pc accessors that
 * consult the OpenJPA StateManager once the instance is managed.
 */
package com.dalrolia.collaboration.certexchange.processing;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.collaboration.certexchange.CertExchangeCertificateStatus;
import com.dalrolia.collaboration.certexchange.CertExchangeCertificateUsage;
import com.dalrolia.collaboration.certexchange.CertExchangeException;
import com.dalrolia.collaboration.certexchange.CertExchangeRequest;
import com.dalrolia.collaboration.certexchange.CertExchangeTrustRequest;
import com.dalrolia.collaboration.certexchange.CertExchangeTrustResponse;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.PersistentMap;
import org.apache.openjpa.persistence.jdbc.ContainerTable;
import org.apache.openjpa.persistence.jdbc.ElementJoinColumn;
import org.apache.openjpa.persistence.jdbc.KeyColumn;
import org.apache.openjpa.persistence.jdbc.XJoinColumn;

/**
 * Stored in table certexchSentTrustRequests; the PersistenceCapable and Externalizable contracts
 * are implemented by the pc* members and readExternal/writeExternal below, and the string
 * constants that follow equal the names of the fields senderPartyId, recipients,
 * certificateIssuerName and certificateSerialNumber.
 */
@Entity
@Table(name = "certexchSentTrustRequests")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class SentCertExchangeTrustRequest extends AbstractPersistableObject implements PersistenceCapable,
    Externalizable
{

    /** <code>SENDER_PARTY_ID_ATTRIBUTE</code> field declaration. */
    public static final String SENDER_PARTY_ID_ATTRIBUTE = "senderPartyId";

    /** <code>RECIPIENT_MAP_ATTRIBUTE</code> field declaration. */
    public static final String RECIPIENT_MAP_ATTRIBUTE = "recipients";

    /** <code>CERTIFICATE_ISSUER_NAME_ATTRIBUTE</code> field declaration.*/
    public static final String CERTIFICATE_ISSUER_NAME_ATTRIBUTE = "certificateIssuerName";

    /** <code>CERTIFICATE_SERIAL_NUMBER_ATTRIBUTE</code> field declaration.*/
    public static final String CERTIFICATE_SERIAL_NUMBER_ATTRIBUTE = "certificateSerialNumber";

    // Shared logger; debug messages are guarded by isDebugEnabled so toString, which looks up the
    // sender party, only runs when debug output is on.
    private static final Logger logger = Logger.getLogger(SentCertExchangeTrustRequest.class);

    // Primary key assigned by JPA on persist, 0 on a newly constructed instance; it is the value
    // wrapped in a LongId by pcNewObjectIdInstance and filled by pcCopyKeyFieldsFromObjectId.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // Optimistic-lock version maintained by JPA; a non-zero value is also one of the hints
    // pcIsDetached uses to report the instance as detached.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    // Creation time in epoch milliseconds, set once by the constructor and used for ordering by
    // MessageOriginatedComparator.
    @Column(name = "Created")
    private long created;

    // String form of the sending party's PartyId; getSenderPartyId rebuilds a PartyId from it on
    // every call and all party lookups go through that.
    @Column(name = "SenderPartyId")
    private String senderPartyId;

    // Persisted encoding of the usage set produced by CertExchangeCertificateUsage.setToString; it
    // is the only form of the usage that reaches the database.
    @Column(name = "CertUsage")
    private String certificateUsageString;

    // Decoded usage cache; transient, so it is neither stored nor serialized and is rebuilt from
    // certificateUsageString by getCertificateUsage whenever it is null.
    private transient Set<CertExchangeCertificateUsage> certificateUsage;

    // String form of the CertificateId; getCertificateId turns it back with
    // CertificateId.getInstance.
    @Column(name = "CertId")
    private String certificateId;

    // Issuer in its string form, captured at construction so it stays available without loading
    // the certificate again.
    @Column(name = "CertIssuerName")
    private String certificateIssuerName;

    // Serial number as a decimal string from BigInteger.toString, parsed back by
    // getCertificateSerialNumber; a serial of 4660 is stored as "4660".
    @Column(name = "CertSerialNumber")
    private String certificateSerialNumber;

    // Respond-by deadline in epoch milliseconds, copied from the trust request's Calendar at
    // construction.
    @Column(name = "RespondByDate")
    private long respondByDate;

    // Server settings taken from the trust request; only a TLS_SERVER usage reads them, when
    // installation writes the certificate id into their X509 credentials. Persist cascades,
    // removal does not.
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "ServerSettingsOID")
    private ServerSettings serverSettings;

    // Set once the certificate has been installed; hasCertificateBeenInstalled tests exactly that,
    // and processTrustResponse relies on it to avoid installing twice. Marked dependent, so it is
    // owned by this record.
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn(name = "CertInstallStatusOID", nullable = false)
    @Dependent(true)
    private CertExchangeCertInstallStatus certInstallStatus;

    // Set while an automatic installation is scheduled; scheduling stores a fresh instance and
    // cancelling nulls it. Being dependent, an instance dropped from this field is deleted by
    // OpenJPA instead of being left behind.
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn(name = "CertInstallInfoOID", nullable = false)
    @Dependent(true)
    private CertExchangeCertInstallInfo certInstallInfo;

    // Trust requests sent under this record, linked through the SentTrustRequestOID column;
    // remove() walks them to delete either each of them or its emptied parent request.
    @JoinColumn(name = "SentTrustRequestOID")
    @OneToMany(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    private Set<CertExchangeTrustRequest> trustRequests;

    // Map key is recipient party id
    @PersistentMap(keyCascade = CascadeType.PERSIST, elementCascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @ElementJoinColumn(name = "RecipientOID")
    @KeyColumn(name = "PartyId")
    @ContainerTable(name = "certexchSentTrustReqRecipMaps", joinColumns = @XJoinColumn(name = "OwnerOID"))
    @ElementDependent(true)
    private Map<String, SentCertExchangeTrustRequestRecipient> recipients;


    /** 
     * Create a SentCertExchangeTrustRequest for the given sender party and trust request. 
     * @param senderParty the local party sending the trust request
     * @param trustRequest the trust request that was sent
     */
    public SentCertExchangeTrustRequest(Party senderParty,
        CertExchangeTrustRequest trustRequest)
    {
        // The collections are created here rather than at declaration, so the no-argument
        // constructor used by OpenJPA and deserialization leaves them null until the state manager
        // or readExternal fills them.
        trustRequests = new HashSet<CertExchangeTrustRequest>();
        recipients = new HashMap<String, SentCertExchangeTrustRequestRecipient>();
        // Preconditions are checked in order: the sender must be non-null and local, then the
        // trust request must be non-null; each failure throws IllegalArgumentException.
        if (null == senderParty)
        {
            throw new IllegalArgumentException("Can not construct SentCertExchangeTrustRequest with null senderParty");
        }
        else if (!senderParty.isLocal())
        {
            throw new IllegalArgumentException("Can not construct SentCertExchangeTrustRequest with non-local sender party: "
                + senderParty);
        }
        else if (null == trustRequest)
        {
            throw new IllegalArgumentException("Can not construct SentCertExchangeRequest with null trustRequest");
        }
        // The respond-by date and the certificate id are copied as values, so later changes to the
        // trust request's date or id do not reach this record.
        this.created = System.currentTimeMillis();
        this.respondByDate = trustRequest.getRespondByDate().getTimeInMillis();
        this.senderPartyId = senderParty.getId().toString();
        this.serverSettings = trustRequest.getServerSettings();
        // Stored before the certificate lookup so the error message in the catch block can name
        // the id.
        this.certificateId = trustRequest.getCertificateId().toString();
        try
        {
            // Loads the managed certificate to read issuer and serial; a lookup failure is logged
            // and rethrown as IllegalArgumentException with the cause attached, so no record is
            // built for a certificate that cannot be found.
            ManagedX509Certificate cert = ManagedX509Certificate.getInstance(trustRequest.getCertificateId());
            this.certificateIssuerName = cert.getCertificate().getIssuer().toString();
            setCertificateSerialNumber(cert.getCertificate().getSerialNumber());
        }
        catch (CertificateManagementException e)
        {
            String message = "Can not construct SentCertExchangeTrustRequest: can not find certificate with id "
                + this.certificateId;
            logger.error(message, e);
            throw new IllegalArgumentException(message, e);
        }
        // Done last; a null usage from the trust request becomes an empty set, which
        // installCertificate treats as no specific usage.
        setCertificateUsage(trustRequest.getCertificateUsage());
    }

    // ======================= Getters/Setters  ==========================

    public long getJpaId()
    {
        // Like every getter here, reads through the static pc accessor so a managed instance lets
        // the state manager load the field first.
        return pcGetjpaId(this);
    }

    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }

    public PartyId getSenderPartyId()
    {
        // Builds a new PartyId from the stored string on each call.
        return new PartyId(pcGetsenderPartyId(this));
    }

    /** 
     * Get the local party associated with this sent trust request, null if none found (this generally indicates
     * that the community has been removed).
     */
    public Party getSenderParty()
    {
        // Resolves the party at call time, so the result reflects whether the community exists
        // now, not when the request was sent.
        return Party.getInstance(getSenderPartyId());
    }

    /** Get name of local party, or "&lt;unknown&gt;" if local party can not be found. */
    public String getSenderPartyName()
    {
        Party party = getSenderParty();
        // The "<unknown>" fallback lets log and event text still be built after the community is
        // gone.
        return (null == party) ? "<unknown>" : party.getPartyName();
    }

    public Date getCreatedDate()
    {
        // Returns a new Date each call, so callers may change it without affecting the stored
        // milliseconds.
        return new Date(pcGetcreated(this));
    }

    public Calendar getRespondByDate()
    {
        // A fresh Calendar in the default time zone and locale is filled from the stored
        // milliseconds; changing it does not move the deadline.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(pcGetrespondByDate(this));
        return cal;
    }

    public CertificateId getCertificateId()
    {
        // Rebuilds the id from its stored string form.
        return CertificateId.getInstance(pcGetcertificateId(this));
    }

    public String getCertificateIssuerName()
    {
        return pcGetcertificateIssuerName(this);
    }

    public BigInteger getCertificateSerialNumber()
    {
        // Parses the decimal string written by setCertificateSerialNumber, so "4660" gives 4660.
        return new BigInteger(pcGetcertificateSerialNumber(this));
    }

    public ServerSettings getServerSettings()
    {
        // Returns the referenced settings object itself, so changes made through it, as
        // installCertificate does for TLS_SERVER, act on the object this record points to.
        return pcGetserverSettings(this);
    }

    public void addRecipient(SentCertExchangeTrustRequestRecipient recipient)
    {
        // Keyed by the recipient's party id string; a second recipient with the same id replaces
        // the first, so there is one entry per party.
        pcGetrecipients(this).put(recipient.getRecipientPartyId().toString(), recipient);
    }

    public void addTrustRequest(CertExchangeTrustRequest trustRequest)
    {
        // Set semantics: adding a trust request already present by equals leaves
        // countUniqueTrustRequests unchanged.
        pcGettrustRequests(this).add(trustRequest);
    }

    /** Returns trust request with given request id, null if can't be found */
    public CertExchangeTrustRequest findTrustRequest(String requestId)
    {
        // Linear scan over the trust requests; requestId must be non-null because equals is called
        // on it.
        for (CertExchangeTrustRequest trustRequest : (Set<CertExchangeTrustRequest>) pcGettrustRequests(this))
        {
            if (requestId.equals(trustRequest.getRequestId()))
                return trustRequest;
        }
        return null;
    }

    /** Get a collection of all {@link SentCertExchangeTrustRequestRecipient} objects for this sent request. */
    public Collection<SentCertExchangeTrustRequestRecipient> getRecipients()
    {
        // Values of the recipient map, one per distinct party id.
        return pcGetrecipients(this).values();
    }

    /** Get recipient with given id, null if can't be found. */
    public SentCertExchangeTrustRequestRecipient getRecipient(final String partyId)
    {
        // Key is the PartyId string form, as used by addRecipient.
        return (SentCertExchangeTrustRequestRecipient) pcGetrecipients(this).get(partyId);
    }

    public CertExchangeCertInstallStatus getCertInstallStatus()
    {
        // Null until installCertificate records how the certificate was installed.
        return pcGetcertInstallStatus(this);
    }

    /**	Schedule cert install for automatic install after the respond-by-date.
     * Must be in a transaction. */
    public void scheduleCertificateInstallation()
    {
        // The work runs between getToken and returnToken on the same "CertExchangeProcessing"
        // token, with the return in finally so it happens even when the work throws; the other
        // public mutators follow the same pattern.
        TokenManager.getInstance().getToken("CertExchangeProcessing");
        try
        {
            primScheduleCertificateInstallation();
        }
        finally
        {
            TokenManager.getInstance().returnToken("CertExchangeProcessing");
        }
    }

    /**	Schedule cert install for automatic install after the respond-by-date.
     * Must be in a transaction. */
    private void primScheduleCertificateInstallation()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Scheduling automatic certificate installation for sent trust request: " + this);
        }
        // Replaces any existing schedule with a new CertExchangeCertInstallInfo built from this
        // record, so scheduling twice leaves a single schedule.
        pcSetcertInstallInfo(this, new CertExchangeCertInstallInfo(this));
    }

    /** Cancel a scheduled certificate installation. */
    public void cancelScheduledCertificateInstallation()
    {
        // Same token bracketing as scheduleCertificateInstallation.
        TokenManager.getInstance().getToken("CertExchangeProcessing");
        try
        {
            primCancelScheduledCertificateInstallation();
        }
        finally
        {
            TokenManager.getInstance().returnToken("CertExchangeProcessing");
        }
    }

    /** Return true if certificate has been scheduled for automatic install. */
    public boolean hasScheduledCertificateInstallation()
    {
        // Scheduled means certInstallInfo is set; cancellation, including the one that follows a
        // successful install, clears it.
        return (pcGetcertInstallInfo(this) != null);
    }

    /** Return true if certificate has been installed. */
    public boolean hasCertificateBeenInstalled()
    {
        // Installed means certInstallStatus is set, which in this class only
        // primInstallCertificate does.
        return (pcGetcertInstallStatus(this) != null);
    }

    /**  Get whether a response from the recipient with the given {@link Party} has been received. */
    public boolean hasResponseBeenReceived(final Party party)
    {
        // Looks up by the party's id string, matching the keys used by addRecipient.
        SentCertExchangeTrustRequestRecipient recipient = (SentCertExchangeTrustRequestRecipient) pcGetrecipients(this)
            .get(party.getId().toString());
        // An unknown recipient is logged and reported as no response instead of throwing, unlike
        // primProcessTrustResponse, which throws CertExchangeException in the same case.
        if (recipient == null)
        {
            String error = "Unable to find recipient " + party.getPartyName() +
                " of certificate exchange request previously sent by " + this.getSenderPartyName();
            logger.error(error);
            return false;
        }
        // A response counts as received when the recipient's status holds any trust response,
        // whatever its certificate status.
        return (recipient.getTrustRequestStatus().getTrustResponse() != null);
    }

    /** Cancel a scheduled certificate installation. */
    private void primCancelScheduledCertificateInstallation()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Cancelling automatic certificate installation for sent trust request: " + this);
        }
        // Cancelling is idempotent: when nothing is scheduled only a debug message is written and
        // no transaction is opened.
        if (pcGetcertInstallInfo(this) != null)
        {
            // Clears the schedule in its own begin/commit on this object's EntityManager; as the
            // field is dependent, the dropped install info goes with the commit.
            getEntityManager().getTransaction().begin();
            pcSetcertInstallInfo(this, null);
            getEntityManager().getTransaction().commit();
            if (logger.isDebugEnabled())
            {
                logger.debug("Cancelled automatic certificate installation for sent trust request: " + this);
            }
        }
        else if (logger.isDebugEnabled())
        {
            logger.debug("Ignoring attempt to cancel already cancelled automatic certificate installation for sent trust request: "
                + this);
        }
    }

    public int countRecipients()
    {
        // Number of distinct recipient party ids, whether or not they have responded.
        return pcGetrecipients(this).size();
    }

    public int countRecipientsAccepted()
    {
        return countRecipients(CertExchangeCertificateStatus.ACCEPTED);
    }

    public int countRecipientsRejected()
    {
        return countRecipients(CertExchangeCertificateStatus.REJECTED);
    }

    public int countRecipientsResponded()
    {
        // Only ACCEPTED and REJECTED responses count; a recipient with no response or any other
        // status is left out. Example: three recipients, one accepted, one rejected and one silent
        // give 2.
        return countRecipientsAccepted() + countRecipientsRejected();
    }

    public boolean haveAllRecipientsResponded()
    {
        // In the example above this is 2 == 3, false. With zero recipients all three haveAll*
        // checks compare 0 == 0 and return true.
        return countRecipientsResponded() == countRecipients();
    }

    public boolean haveAllRecipientsAccepted()
    {
        // True only when every recipient's response is ACCEPTED; processTrustResponse uses the
        // same comparison to trigger installation.
        return countRecipientsAccepted() == countRecipients();
    }

    public boolean haveAllRecipientsRejected()
    {
        // True only when every recipient has rejected.
        return countRecipientsRejected() == countRecipients();
    }

    public int countRecipients(final CertExchangeCertificateStatus certStatus)
    {
        // Walks every recipient, skips those whose status holds no response, and counts those
        // whose response status matches the given one, compared with ==.
        int count = 0;
        for (SentCertExchangeTrustRequestRecipient recipient : (Collection<SentCertExchangeTrustRequestRecipient>) pcGetrecipients(this)
            .values())
        {
            // Each recipient's trust request status is dereferenced directly; only the response
            // inside it may be null.
            CertExchangeTrustResponse trustResponse = recipient.getTrustRequestStatus().getTrustResponse();
            if (trustResponse != null)
            {
                if (trustResponse.getCertificateStatus() == certStatus)
                {
                    count++;
                }
            }
        }
        return count;
    }

    /** 
	 * Get number of unique trust requests.
	 */
    public int countUniqueTrustRequests()
    {
        // Size of the trust request set, so duplicates added through addTrustRequest are counted
        // once.
        return pcGettrustRequests(this).size();
    }

    /**
	 * This method is called when a trustResponse is received to
	 * record that trustResponse in this sent trust request. It
	 * can be called multiple times, once for each response received.
	 * A rejection cancels any scheduled certificate installation; once
	 * all recipients have accepted, the certificate is installed.
	 */
    public void processTrustResponse(final Message message, final CertExchangeTrustResponse trustResponse)
        throws CertExchangeException
    {
        // Same token bracketing; the cancellation and installation called from inside take the
        // same token again through their public methods.
        TokenManager.getInstance().getToken("CertExchangeProcessing");
        try
        {
            primProcessTrustResponse(message, trustResponse);
        }
        finally
        {
            TokenManager.getInstance().returnToken("CertExchangeProcessing");
        }
    }

    /**
	 * Records a received trust response for its recipient, see
	 * {@link #processTrustResponse(Message, CertExchangeTrustResponse)}.
	 */
    private void primProcessTrustResponse(final Message message, final CertExchangeTrustResponse trustResponse)
        throws CertExchangeException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Processing trust response <" + trustResponse + "> received by " + this.debugSenderPartyName());
        }
        // The recipient is found from the party that sent the message, not from any field of the
        // response itself.
        Party responseSender = message.getSenderParty();
        SentCertExchangeTrustRequestRecipient recipient = (SentCertExchangeTrustRequestRecipient) pcGetrecipients(this)
            .get(responseSender.getId().toString());
        // A response from a party that is not a recipient is logged and rejected with
        // CertExchangeException, leaving this record unchanged.
        if (recipient == null)
        {
            String error = "Unable to find recipient " + responseSender.getPartyName() +
                " of certificate exchange request previously sent by " + this.getSenderPartyName()
                + " to process received trust response: " + trustResponse;
            logger.error(error);
            throw new CertExchangeException(error);
        }
        // The recipient records the response first; the counts below read that recorded status, so
        // this call must come before them.
        recipient.processTrustResponse(message, this, trustResponse);

        // Any rejection cancels a scheduled automatic install, even when other recipients have
        // already accepted.
        if (CertExchangeCertificateStatus.REJECTED.equals(trustResponse.getCertificateStatus()))
        {
            cancelScheduledCertificateInstallation();
        }
        // Installs when the last acceptance arrives. Example with two recipients: the first
        // acceptance gives 1 != 2 and nothing happens; the second gives 2 == 2 and, with nothing
        // installed yet, installs with ALL_PARTNERS_ACCEPTED. A repeated acceptance afterwards is
        // skipped by hasCertificateBeenInstalled.
        if (countRecipientsAccepted() == countRecipients()
            && !this.hasCertificateBeenInstalled())
        {
            installCertificate(CertExchangeCertInstallStatus.InstallMethod.ALL_PARTNERS_ACCEPTED);
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Processed trust response <" + trustResponse + "> received by " + this.debugSenderPartyName());
        }
    }

    /** This method installs the certificate into the local {@link Party}
	 * that represents this community, records the install status and
	 * cancels any scheduled certificate installation. */
    public void installCertificate(final CertExchangeCertInstallStatus.InstallMethod installMethod)
    {
        // Same token bracketing as the other public mutators.
        TokenManager.getInstance().getToken("CertExchangeProcessing");
        try
        {
            primInstallCertificate(installMethod);
        }
        finally
        {
            TokenManager.getInstance().returnToken("CertExchangeProcessing");
        }
    }

    /** Installs the certificate, see
	 * {@link #installCertificate(CertExchangeCertInstallStatus.InstallMethod)}. */
    private void primInstallCertificate(final CertExchangeCertInstallStatus.InstallMethod installMethod)
    {
        // A null method is rejected before anything is read or written.
        if (installMethod == null)
        {
            throw new IllegalArgumentException("Unable to install certificate exchange certificate with null install method");
        }
        // If the sender community no longer resolves, installation is abandoned: the failure is
        // logged, published as a CertExchange_CertificateInstall_Failure event and any schedule
        // cancelled, so no later automatic attempt is made and the install status stays null.
        Party senderParty = getSenderParty();
        if (senderParty == null)
        {
            String error = "Unable to perform " + installMethod + " install of certificate exchange certificate for sent trust request <" +
                this + "> because can not find community for id " + pcGetsenderPartyId(this) + ". Most likely the community has been deleted.";
            logger.error(error);
            Event.publish(EventType.CertExchange_CertificateInstall_Failure, new ExtendedEventContent("Error", error));
            cancelScheduledCertificateInstallation();
            return;
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Installing certificate exchange certificate in party <" + senderParty + "> for sent trust request: " + this);
        }
        // Party defaults, server settings and the install status all change inside this
        // transaction, committed at the end of the method.
        getEntityManager().getTransaction().begin();
        // Each usage flag maps independently onto a party setting, so a certificate with several
        // usages becomes the default for each of them.
        Set<CertExchangeCertificateUsage> certificateUsage = this.getCertificateUsage();
        CertificateId certificateId = this.getCertificateId();
        if (certificateUsage.contains(CertExchangeCertificateUsage.DIGITAL_SIGNATURE))
        {
            senderParty.setDefaultSigningCert(certificateId);
        }
        if (certificateUsage.contains(CertExchangeCertificateUsage.KEY_ENCIPHERMENT))
        {
            senderParty.setDefaultEncryptionCert(certificateId);
        }
        if (certificateUsage.contains(CertExchangeCertificateUsage.TLS_CLIENT))
        {
            senderParty.setDefaultSslCert(certificateId);
        }
        // TLS_SERVER writes the certificate id into the server settings' X509 credentials; when
        // the settings, the credentials or the X509 credentials are null, the error is logged and
        // the remaining steps still run.
        if (certificateUsage.contains(CertExchangeCertificateUsage.TLS_SERVER))
        {
            ServerSettings serverSettings = this.getServerSettings();
            if (serverSettings == null)
            {
                logger.error("Unable to install TLS_SERVER certificate because trust request's server settings are null");
            }
            else
            {
                if (serverSettings.getCredentials() == null)
                {
                    logger.error("Unable to install TLS_SERVER certificate because trust request's credentials are null");
                }
                else
                {
                    if (serverSettings.getCredentials().getX509CertificateCredentials() == null)
                    {
                        logger.error("Unable to install TLS_SERVER certificate because trust request's X509 credentials are null");
                    }
                    else
                    {
                        serverSettings.getCredentials().getX509CertificateCredentials().setCertificateId(certificateId);
                    }
                }
            }
        }
        // The certificate joins the party's certificate list when it has no usage or any
        // party-level usage. Example: {TLS_SERVER} alone only updates the server credentials and
        // is not added; {DIGITAL_SIGNATURE, TLS_SERVER} sets the signing default, updates the
        // credentials and is added.
        if (certificateUsage.isEmpty())
        { // Cert not designated for a specific usage, so add it to the party's certificates.
            senderParty.addCertificateId(certificateId);
        }
        else if (certificateUsage.contains(CertExchangeCertificateUsage.DIGITAL_SIGNATURE)
            || certificateUsage.contains(CertExchangeCertificateUsage.KEY_ENCIPHERMENT)
            || certificateUsage.contains(CertExchangeCertificateUsage.TLS_CLIENT))
        {
            senderParty.addCertificateId(certificateId);
        }
        // Recording the status makes hasCertificateBeenInstalled true, which keeps
        // processTrustResponse from installing again.
        pcSetcertInstallStatus(this, new CertExchangeCertInstallStatus(installMethod));
        // The success event carries this record's event content plus the install method name.
        Event.publish(EventType.CertExchange_CertificateInstall_Success, new ExtendedEventContent("Details").add(this.getExtendedEventContent())
            .add(new ExtendedEventContent("InstallMethod", installMethod.toString())));
        // Drops any pending schedule so the automatic install does not run after this one; it
        // happens before the commit.
        this.cancelScheduledCertificateInstallation();
        getEntityManager().getTransaction().commit();
        if (logger.isDebugEnabled())
        {
            logger.debug("Installed certificate exchange certificate in party <" + senderParty + "> for sent trust request: " + this);
        }
    }

    /** Return for debugging "&lt;partyName&gt;(&lt;communityId&gt;)". */
    public String debugSenderPartyName()
    {
        // Combines the resolved name with the raw stored id, giving for example "<unknown>(id)"
        // when the community is gone, so the id stays visible.
        return this.getSenderPartyName() + '(' + pcGetsenderPartyId(this) + ')';
    }

    /**
	 * Sort a list of sent trust requests by creation date.
	 */
    public static void sortByCreated(final List<SentCertExchangeTrustRequest> requests,
        final CertExchangeRequest.SortOrder sortOrder)
    {
        // Sorts the caller's list in place; Collections.sort is stable, so requests created in the
        // same millisecond keep their relative order.
        Collections.sort(requests, new MessageOriginatedComparator(sortOrder));
    }

    /**
	 *	Comparator used to sort sent trust requests by creation date.
	 */
    private static class MessageOriginatedComparator<T extends SentCertExchangeTrustRequest>
        implements Comparator<T>, Serializable
    {
        /**
         * Any value other than DESCENDING, null included, yields ascending order.
         */
        CertExchangeRequest.SortOrder sortOrder;

        MessageOriginatedComparator(final CertExchangeRequest.SortOrder sortOrder)
        {
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(final T o1, final T o2)
        {
            // Compared with explicit tests rather than by subtracting, so a large gap between two
            // long timestamps cannot overflow an int result.
            long o1Created = o1.getCreatedDate().getTime();
            long o2Created = o2.getCreatedDate().getTime();
            int value = (o1Created < o2Created) ? -1
            : ((o1Created > o2Created) ? 1
            : 0);
            // Example: created 1000 and 2000 give -1, so the older sorts first; with DESCENDING
            // the result becomes 1 and the newer sorts first.
            return CertExchangeRequest.SortOrder.DESCENDING.equals(sortOrder) ? -value : value;
        }
    }

    /** Set the certificate serial number. */
    private void setCertificateSerialNumber(BigInteger serialNumber)
    {
        // Stored in decimal via BigInteger.toString; the argument must be non-null.
        pcSetcertificateSerialNumber(this, serialNumber.toString());
    }

    /** 
      * The intended usage of the certificate.
      */
    public Set<CertExchangeCertificateUsage> getCertificateUsage()
    {
        // Decoded on first use and cached in the transient field; changes made to the returned set
        // are not written to certificateUsageString, which only setCertificateUsage updates.
        if (certificateUsage == null)
        {
            this.certificateUsage = CertExchangeCertificateUsage.setFromString(pcGetcertificateUsageString(this));
        }
        return this.certificateUsage;
    }

    /** 
      * Set the intended usage of the certificate; null is treated as no usage.
      */
    public void setCertificateUsage(final Set<CertExchangeCertificateUsage> certificateUsage)
    {
        // Copies into a fresh EnumSet, so later changes to the caller's set do not reach this
        // object, and null becomes the empty set.
        this.certificateUsage = EnumSet.noneOf(CertExchangeCertificateUsage.class);
        if (certificateUsage != null)
        {
            this.certificateUsage.addAll(certificateUsage);
        }
        // Keeps the persisted string in step with the cache; the two must always be updated
        // together.
        pcSetcertificateUsageString(this, CertExchangeCertificateUsage.setToString(this.certificateUsage));
    }
    // ======================= PersistableObject Interface Methods  ==========================

    /**
	 * Remove a sent trust request making sure that all unique corresponding
	 * received trust requests are deleted. 
	 */
    @Override
    public void remove()
    {
        // Without an EntityManager nothing can be deleted, so the call only logs at debug level
        // and returns.
        EntityManager entityManager = getEntityManager();
        if (null == entityManager)
        {
            if (logger.isDebugEnabled())
                logger.debug("No EntityManager found for SentCertExchangeTrustRequest<" + this +
                    ">, ignoring delete request");
            return;
        }

        // All deletions below happen in one transaction, committed after this object itself is
        // removed.
        entityManager.getTransaction().begin();

        // Each trust request is first taken out of its parent request; if that leaves the parent
        // empty the parent is removed, otherwise only the trust request. Example: a parent holding
        // two trust requests, one listed here, keeps the other and loses only this one.
        for (CertExchangeTrustRequest trustRequest : (Set<CertExchangeTrustRequest>) pcGettrustRequests(this))
        {
            CertExchangeRequest request = trustRequest.getRequest();
            // Must come before the isEmpty check, which has to see the parent's trust requests
            // after this one is gone.
            request.removeTrustRequest(trustRequest);
            if (request.getTrustRequests().isEmpty())
            {
                entityManager.remove(request);
            }
            else
            {
                entityManager.remove(trustRequest);
            }
        }

        // This record goes last; its install status, install info and recipient entries follow
        // through their cascade and dependent settings.
        entityManager.remove(this);
        entityManager.getTransaction().commit();
    }

    @Override
    public String toString()
    {
        // Built from the stored raw values (usage string, id string, serial string), so it neither
        // decodes the usage set nor loads the certificate; only the sender name lookup reaches
        // other objects.
        StringBuilder sb = new StringBuilder();
        sb.append("senderParty=").append(debugSenderPartyName());
        sb.append(", certificateUsage=").append(pcGetcertificateUsageString(this));
        sb.append(", certificateId=").append(pcGetcertificateId(this));
        sb.append(", certificateIssuerName=").append(pcGetcertificateIssuerName(this));
        sb.append(", certificateSerialNumber=").append(pcGetcertificateSerialNumber(this));
        sb.append(", respondByDate=").append(new Date(pcGetrespondByDate(this)));
        sb.append(", recipientCount=").append(pcGetrecipients(this).size());
        return sb.toString();
    }

    public ExtendedEventContent getExtendedEventContent()
    {
        // Same details as toString, grouped under "SentTrustRequest" for events such as the
        // install success event.
        ExtendedEventContent eec = new ExtendedEventContent("SentTrustRequest");
        eec.add("SenderParty", this.getSenderPartyName());
        eec.add("CertificateId", pcGetcertificateId(this));
        eec.add("CertificateIssuerName", pcGetcertificateIssuerName(this));
        eec.add("CertificateSerialNumber", pcGetcertificateSerialNumber(this));
        eec.add("CertificateUsage", pcGetcertificateUsageString(this));
        eec.add("RespondByDate", new Date(pcGetrespondByDate(this)));
        // Recipient count is the size of the recipient map, one per party id.
        eec.add("RecipientCount", Integer.valueOf(pcGetrecipients(this).size()));
        return eec;
    }

    // Nothing in this class assigns it, so it holds 0 and every absolute field index below equals
    // the local position in pcFieldNames.
    @SuppressWarnings("unused")
    private static int pcInheritedFieldCount;

    // Field names in the order that fixes each field's index; the switch cases, the type and flag
    // arrays and readExternal/writeExternal all follow this order, so adding or reordering a field
    // means updating all of them together.
    @SuppressWarnings("unused")
    private static java.lang.String[] pcFieldNames = new String[] {"certInstallInfo", "certInstallStatus", "certificateId", "certificateIssuerName", "certificateSerialNumber", "certificateUsageString", "created", "jpaId", "jpaVersion", "recipients", "respondByDate", "senderPartyId", "serverSettings", "trustRequests"};

    // Field types in pcFieldNames order; each non-primitive entry is resolved once through
    // classForName and cached in the matching static class field.
    @SuppressWarnings("unused")
    private static java.lang.Class[] pcFieldTypes = new Class[] {com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classCertInstallInfo != null ? com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classCertInstallInfo : (com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classCertInstallInfo = com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classForName("com.dalrolia.collaboration.certexchange.processing.CertExchangeCertInstallInfo")), com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classCertInstallStatus != null ? com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classCertInstallStatus : (com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classCertInstallStatus = com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classForName("com.dalrolia.collaboration.certexchange.processing.CertExchangeCertInstallStatus")), com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classString != null ? com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classString : (com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classString = com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classForName("java.lang.String")), com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classString != null ? com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classString : (com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classString = com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classForName("java.lang.String")), com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classString != null ? com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classString : (com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classString = com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classForName("java.lang.String")), com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classString != null ? com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classString : (com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classString = com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classForName("java.lang.String")), long.class, long.class, int.class, com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classMap != null ? com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classMap : (com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classMap = com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classForName("java.util.Map")), long.class, com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classString != null ? com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classString : (com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classString = com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classForName("java.lang.String")), com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classServerSettings != null ? com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classServerSettings : (com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classServerSettings = com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classForName("com.elronor.collaboration.transport.ServerSettings")), com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classSet != null ? com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classSet : (com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classSet = com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classForName("java.util.Set"))};

    // One flag byte per field in pcFieldNames order, passed to OpenJPA at registration.
    @SuppressWarnings("unused")
    private static byte[] pcFieldFlags = new byte[] {21, 21, 26, 26, 26, 26, 26, 26, 21, 5, 26, 26, 21, 5};

    // No persistence-capable superclass is registered for this class.
    @SuppressWarnings("unused")
    private static java.lang.Class pcPCSuperclass = null;

    // Registers the field metadata with OpenJPA's PCRegistry under alias
    // "SentCertExchangeTrustRequest", with a prototype from the no-argument constructor; it must
    // stay below the array declarations, because static initializers run in textual order and the
    // arrays would otherwise still be null.
    static
    {
        org.apache.openjpa.enhance.PCRegistry.register(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classSentCertExchangeTrustRequest != null ? com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classSentCertExchangeTrustRequest : (com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.classSentCertExchangeTrustRequest = classForName("com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "SentCertExchangeTrustRequest", new com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest());
    }

    // Set whenever jpaVersion is assigned through pcSetjpaVersion or pcReplaceField, so
    // pcIsDetached can tell a version was loaded even when it is 0.
    @SuppressWarnings("unused")
    protected transient boolean pcVersionInit;

    // Null while the instance is unmanaged; every pc accessor checks it to choose between direct
    // field access and going through OpenJPA.
    @SuppressWarnings("unused")
    protected transient org.apache.openjpa.enhance.StateManager pcStateManager;

    public int pcGetEnhancementContractVersion()
    {
        // Contract version reported to the OpenJPA runtime.
        return 2;
    }

    /**
   * @see java.io.Externalizable
   */
    public SentCertExchangeTrustRequest()
    {
        // Public no-argument constructor needed by Externalizable and used by pcNewInstance and
        // the registry prototype; it creates no collections and sets no field.
        super();
    }

    static java.lang.Class classForName(String name)
    {
        // Turns ClassNotFoundException into NoClassDefFoundError so the static type table can be
        // built without checked exceptions.
        try
        {
            return java.lang.Class.forName(name);
        }
        catch (java.lang.ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Class caches filled on first use by pcFieldTypes, the registration and the object-id
    // methods.
    static java.lang.Class classCertInstallInfo;

    static java.lang.Class classCertInstallStatus;

    static java.lang.Class classString;

    static java.lang.Class classMap;

    static java.lang.Class classServerSettings;

    static java.lang.Class classSet;

    static java.lang.Class classSentCertExchangeTrustRequest;

    @SuppressWarnings("unused")
    protected void pcClearFields()
    {
        // Resets every managed field to its Java default; pcNewInstance calls it when clear is
        // true.
        this.certInstallInfo = null;
        this.certInstallStatus = null;
        this.certificateId = null;
        this.certificateIssuerName = null;
        this.certificateSerialNumber = null;
        this.certificateUsageString = null;
        this.created = 0L;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.recipients = null;
        this.respondByDate = 0L;
        this.senderPartyId = null;
        this.serverSettings = null;
        this.trustRequests = null;
    }

    @SuppressWarnings("unused")
    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, java.lang.Object oid, boolean clear)
    {
        // New instance for OpenJPA from the no-argument constructor, optionally cleared, bound to
        // sm, with jpaId taken from the LongId oid.
        com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest result = new com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    @SuppressWarnings("unused")
    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear)
    {
        // Same without an object id, so jpaId stays at its default.
        com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest result = new com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount()
    {
        // Must equal the number of entries in pcFieldNames.
        return 14;
    }

    @SuppressWarnings("unused")
    public void pcReplaceField(int index)
    {
        // The index is absolute; subtracting the inherited count gives the local case number, and
        // negative or out-of-range values throw IllegalArgumentException. Example: index 9 selects
        // recipients.
        int i = index - com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
            {
                // Each case asks the state manager for its field's new value and stores it
                // directly, bypassing the pc setters and their change notification.
                this.certInstallInfo = (CertExchangeCertInstallInfo)this.pcStateManager.replaceObjectField(this, index);
                return;
            }
            case 1:
            {
                this.certInstallStatus = (CertExchangeCertInstallStatus)this.pcStateManager.replaceObjectField(this, index);
                return;
            }
            case 2:
            {
                this.certificateId = this.pcStateManager.replaceStringField(this, index);
                return;
            }
            case 3:
            {
                this.certificateIssuerName = this.pcStateManager.replaceStringField(this, index);
                return;
            }
            case 4:
            {
                this.certificateSerialNumber = this.pcStateManager.replaceStringField(this, index);
                return;
            }
            case 5:
            {
                this.certificateUsageString = this.pcStateManager.replaceStringField(this, index);
                return;
            }
            case 6:
            {
                this.created = this.pcStateManager.replaceLongField(this, index);
                return;
            }
            case 7:
            {
                this.jpaId = this.pcStateManager.replaceLongField(this, index);
                return;
            }
            case 8:
            {
                this.jpaVersion = this.pcStateManager.replaceIntField(this, index);
                // Marks the version as loaded for pcIsDetached.
                this.pcVersionInit = true;
                return;
            }
            case 9:
            {
                this.recipients = (Map)this.pcStateManager.replaceObjectField(this, index);
                return;
            }
            case 10:
            {
                this.respondByDate = this.pcStateManager.replaceLongField(this, index);
                return;
            }
            case 11:
            {
                this.senderPartyId = this.pcStateManager.replaceStringField(this, index);
                return;
            }
            case 12:
            {
                this.serverSettings = (ServerSettings)this.pcStateManager.replaceObjectField(this, index);
                return;
            }
            case 13:
            {
                this.trustRequests = (Set)this.pcStateManager.replaceObjectField(this, index);
                return;
            }
            default:
            {
                throw new IllegalArgumentException();
            }
        }
    }

    public void pcReplaceFields(int[] fields)
    {
        // Applies pcReplaceField to each index in the given order.
        for (int i = 0; i < fields.length; i++)
        {
            pcReplaceField(fields[i]);
        }
    }

    @SuppressWarnings("unused")
    public void pcProvideField(int index)
    {
        // Mirror of pcReplaceField: each case hands the current field value to the state manager
        // instead of receiving one.
        int i = index - com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
            {
                this.pcStateManager.providedObjectField(this, index, this.certInstallInfo);
                return;
            }
            case 1:
            {
                this.pcStateManager.providedObjectField(this, index, this.certInstallStatus);
                return;
            }
            case 2:
            {
                this.pcStateManager.providedStringField(this, index, this.certificateId);
                return;
            }
            case 3:
            {
                this.pcStateManager.providedStringField(this, index, this.certificateIssuerName);
                return;
            }
            case 4:
            {
                this.pcStateManager.providedStringField(this, index, this.certificateSerialNumber);
                return;
            }
            case 5:
            {
                this.pcStateManager.providedStringField(this, index, this.certificateUsageString);
                return;
            }
            case 6:
            {
                this.pcStateManager.providedLongField(this, index, this.created);
                return;
            }
            case 7:
            {
                this.pcStateManager.providedLongField(this, index, this.jpaId);
                return;
            }
            case 8:
            {
                this.pcStateManager.providedIntField(this, index, this.jpaVersion);
                return;
            }
            case 9:
            {
                this.pcStateManager.providedObjectField(this, index, this.recipients);
                return;
            }
            case 10:
            {
                this.pcStateManager.providedLongField(this, index, this.respondByDate);
                return;
            }
            case 11:
            {
                this.pcStateManager.providedStringField(this, index, this.senderPartyId);
                return;
            }
            case 12:
            {
                this.pcStateManager.providedObjectField(this, index, this.serverSettings);
                return;
            }
            case 13:
            {
                this.pcStateManager.providedObjectField(this, index, this.trustRequests);
                return;
            }
            default:
            {
                throw new IllegalArgumentException();
            }
        }
    }

    public void pcProvideFields(int[] fields)
    {
        // Applies pcProvideField to each index in the given order.
        for (int i = 0; i < fields.length; i++)
        {
            pcProvideField(fields[i]);
        }
    }

    @SuppressWarnings("unused")
    protected void pcCopyField(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest that, int index)
    {
        // Copies one field by index from another instance straight into this one, with no state
        // manager notification.
        int i = index - com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
            {
                this.certInstallInfo = that.certInstallInfo;
                return;
            }
            case 1:
            {
                this.certInstallStatus = that.certInstallStatus;
                return;
            }
            case 2:
            {
                this.certificateId = that.certificateId;
                return;
            }
            case 3:
            {
                this.certificateIssuerName = that.certificateIssuerName;
                return;
            }
            case 4:
            {
                this.certificateSerialNumber = that.certificateSerialNumber;
                return;
            }
            case 5:
            {
                this.certificateUsageString = that.certificateUsageString;
                return;
            }
            case 6:
            {
                this.created = that.created;
                return;
            }
            case 7:
            {
                this.jpaId = that.jpaId;
                return;
            }
            case 8:
            {
                this.jpaVersion = that.jpaVersion;
                return;
            }
            case 9:
            {
                // Assigns the other instance's map reference; the collection itself is shared.
                this.recipients = that.recipients;
                return;
            }
            case 10:
            {
                this.respondByDate = that.respondByDate;
                return;
            }
            case 11:
            {
                this.senderPartyId = that.senderPartyId;
                return;
            }
            case 12:
            {
                this.serverSettings = that.serverSettings;
                return;
            }
            case 13:
            {
                this.trustRequests = that.trustRequests;
                return;
            }
            default:
            {
                throw new IllegalArgumentException();
            }
        }
    }

    public void pcCopyFields(Object from, int[] fields)
    {
        com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest that = (com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest)from;
        // Both instances must share the same non-null state manager; a different manager throws
        // IllegalArgumentException and a null one IllegalStateException.
        if (that.pcStateManager != this.pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null)
        {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++)
        {
            pcCopyField(that, fields[i]);
        }
    }

    @SuppressWarnings("unused")
    public java.lang.Object pcGetGenericContext()
    {
        // Unmanaged instances have no context and return null.
        if (this.pcStateManager == null)
        {
            return null;
        }
        return this.pcStateManager.getGenericContext();
    }

    public java.lang.Object pcFetchObjectId()
    {
        // Null when unmanaged, otherwise the state manager's object id.
        if (this.pcStateManager == null)
        {
            return null;
        }
        return this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted()
    {
        // This and the other pcIs* checks below answer false when unmanaged and otherwise ask the
        // state manager.
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.isDeleted();
    }

    public boolean pcIsDirty()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        org.apache.openjpa.enhance.StateManager sm = this.pcStateManager;
        // Lets OpenJPA detect changes made without the pc setters before the dirty flag is read.
        org.apache.openjpa.enhance.RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.serializing();
    }

    public void pcDirty(String field)
    {
        // Marking a field dirty has no effect on an unmanaged instance.
        if (this.pcStateManager == null)
        {
            return;
        }
        this.pcStateManager.dirty(field);
    }

    public org.apache.openjpa.enhance.StateManager pcGetStateManager()
    {
        return this.pcStateManager;
    }

    public java.lang.Object pcGetVersion()
    {
        if (this.pcStateManager == null)
        {
            // Unmanaged instances report their own jpaVersion boxed as an Integer.
            return (Object)new java.lang.Integer(jpaVersion);
        }
        return this.pcStateManager.getVersion();
    }

    public synchronized void pcReplaceStateManager(org.apache.openjpa.enhance.StateManager sm) throws SecurityException
    {
        // An existing state manager decides its replacement through replaceStateManager and its
        // answer is kept; only a null manager is overwritten directly. The method is synchronized,
        // so concurrent replacements run one at a time.
        if (this.pcStateManager != null)
        {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
            return;
        }
        this.pcStateManager = sm;
    }

    public void pcCopyKeyFieldsToObjectId(org.apache.openjpa.enhance.FieldSupplier fm, Object _oid)
    {
        // Both overloads of this method throw InternalException unconditionally.
        throw new org.apache.openjpa.util.InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(java.lang.Object _oid)
    {
        throw new org.apache.openjpa.util.InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(org.apache.openjpa.enhance.FieldConsumer fm, Object _oid)
    {
        // Expects a LongId, so any other id type fails with ClassCastException; the value goes to
        // local index 7, which is jpaId in pcFieldNames.
        org.apache.openjpa.util.LongId o = (org.apache.openjpa.util.LongId)_oid;
        fm.storeLongField(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 7, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(java.lang.Object _oid)
    {
        org.apache.openjpa.util.LongId o = (org.apache.openjpa.util.LongId)_oid;
        // Direct variant that writes the LongId value into jpaId.
        this.jpaId = o.getId();
    }

    public java.lang.Object pcNewObjectIdInstance(Object oid)
    {
        // Builds a LongId for this class from the string form of an id.
        return (Object)new org.apache.openjpa.util.LongId(classSentCertExchangeTrustRequest != null ? classSentCertExchangeTrustRequest : (classSentCertExchangeTrustRequest = classForName("com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest")), (java.lang.String)oid);
    }

    public java.lang.Object pcNewObjectIdInstance()
    {
        // Builds a LongId from this instance's current jpaId.
        return (Object)new org.apache.openjpa.util.LongId(classSentCertExchangeTrustRequest != null ? classSentCertExchangeTrustRequest : (classSentCertExchangeTrustRequest = classForName("com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest")), this.jpaId);
    }

    private static final com.dalrolia.collaboration.certexchange.processing.CertExchangeCertInstallInfo pcGetcertInstallInfo(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToGet)
    {
        // Pattern shared by all pc getters: unmanaged instances read the field directly, managed
        // ones first call accessingField with the field's index so OpenJPA can load a lazy field
        // before it is read.
        if (objectToGet.pcStateManager == null)
        {
            return objectToGet.certInstallInfo;
        }
        objectToGet.pcStateManager.accessingField(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 0);
        return objectToGet.certInstallInfo;
    }

    private static final void pcSetcertInstallInfo(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToSet, com.dalrolia.collaboration.certexchange.processing.CertExchangeCertInstallInfo newValue)
    {
        // Pattern shared by all pc setters: unmanaged instances assign directly, managed ones pass
        // old and new values to the state manager and do not assign the field here.
        if (objectToSet.pcStateManager == null)
        {
            objectToSet.certInstallInfo = newValue;
            return;
        }
        objectToSet.pcStateManager.settingObjectField(objectToSet, com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 0, objectToSet.certInstallInfo, newValue, 0);
    }

    private static final com.dalrolia.collaboration.certexchange.processing.CertExchangeCertInstallStatus pcGetcertInstallStatus(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToGet)
    {
        if (objectToGet.pcStateManager == null)
        {
            return objectToGet.certInstallStatus;
        }
        objectToGet.pcStateManager.accessingField(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 1);
        return objectToGet.certInstallStatus;
    }

    private static final void pcSetcertInstallStatus(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToSet, com.dalrolia.collaboration.certexchange.processing.CertExchangeCertInstallStatus newValue)
    {
        if (objectToSet.pcStateManager == null)
        {
            objectToSet.certInstallStatus = newValue;
            return;
        }
        objectToSet.pcStateManager.settingObjectField(objectToSet, com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 1, objectToSet.certInstallStatus, newValue, 0);
    }

    private static final java.lang.String pcGetcertificateId(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToGet)
    {
        if (objectToGet.pcStateManager == null)
        {
            return objectToGet.certificateId;
        }
        objectToGet.pcStateManager.accessingField(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 2);
        return objectToGet.certificateId;
    }

    private static final void pcSetcertificateId(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToSet, java.lang.String newValue)
    {
        if (objectToSet.pcStateManager == null)
        {
            objectToSet.certificateId = newValue;
            return;
        }
        objectToSet.pcStateManager.settingStringField(objectToSet, com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 2, objectToSet.certificateId, newValue, 0);
    }

    private static final java.lang.String pcGetcertificateIssuerName(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToGet)
    {
        if (objectToGet.pcStateManager == null)
        {
            return objectToGet.certificateIssuerName;
        }
        objectToGet.pcStateManager.accessingField(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 3);
        return objectToGet.certificateIssuerName;
    }

    private static final void pcSetcertificateIssuerName(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToSet, java.lang.String newValue)
    {
        if (objectToSet.pcStateManager == null)
        {
            objectToSet.certificateIssuerName = newValue;
            return;
        }
        objectToSet.pcStateManager.settingStringField(objectToSet, com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 3, objectToSet.certificateIssuerName, newValue, 0);
    }

    private static final java.lang.String pcGetcertificateSerialNumber(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToGet)
    {
        if (objectToGet.pcStateManager == null)
        {
            return objectToGet.certificateSerialNumber;
        }
        objectToGet.pcStateManager.accessingField(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 4);
        return objectToGet.certificateSerialNumber;
    }

    private static final void pcSetcertificateSerialNumber(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToSet, java.lang.String newValue)
    {
        if (objectToSet.pcStateManager == null)
        {
            objectToSet.certificateSerialNumber = newValue;
            return;
        }
        objectToSet.pcStateManager.settingStringField(objectToSet, com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 4, objectToSet.certificateSerialNumber, newValue, 0);
    }

    private static final java.lang.String pcGetcertificateUsageString(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToGet)
    {
        if (objectToGet.pcStateManager == null)
        {
            return objectToGet.certificateUsageString;
        }
        objectToGet.pcStateManager.accessingField(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 5);
        return objectToGet.certificateUsageString;
    }

    private static final void pcSetcertificateUsageString(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToSet, java.lang.String newValue)
    {
        if (objectToSet.pcStateManager == null)
        {
            objectToSet.certificateUsageString = newValue;
            return;
        }
        objectToSet.pcStateManager.settingStringField(objectToSet, com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 5, objectToSet.certificateUsageString, newValue, 0);
    }

    private static final long pcGetcreated(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToGet)
    {
        if (objectToGet.pcStateManager == null)
        {
            return objectToGet.created;
        }
        objectToGet.pcStateManager.accessingField(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 6);
        return objectToGet.created;
    }

    private static final void pcSetcreated(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToSet, long newValue)
    {
        if (objectToSet.pcStateManager == null)
        {
            objectToSet.created = newValue;
            return;
        }
        objectToSet.pcStateManager.settingLongField(objectToSet, com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 6, objectToSet.created, newValue, 0);
    }

    private static final long pcGetjpaId(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToGet)
    {
        if (objectToGet.pcStateManager == null)
        {
            return objectToGet.jpaId;
        }
        objectToGet.pcStateManager.accessingField(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 7);
        return objectToGet.jpaId;
    }

    private static final void pcSetjpaId(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToSet, long newValue)
    {
        if (objectToSet.pcStateManager == null)
        {
            objectToSet.jpaId = newValue;
            return;
        }
        objectToSet.pcStateManager.settingLongField(objectToSet, com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 7, objectToSet.jpaId, newValue, 0);
    }

    private static final int pcGetjpaVersion(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToGet)
    {
        if (objectToGet.pcStateManager == null)
        {
            return objectToGet.jpaVersion;
        }
        objectToGet.pcStateManager.accessingField(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 8);
        return objectToGet.jpaVersion;
    }

    private static final void pcSetjpaVersion(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToSet, int newValue)
    {
        if (objectToSet.pcStateManager == null)
        {
            objectToSet.jpaVersion = newValue;
            // A direct assignment also marks the version as initialised, as pcReplaceField does.
            objectToSet.pcVersionInit = true;
            return;
        }
        objectToSet.pcStateManager.settingIntField(objectToSet, com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 8, objectToSet.jpaVersion, newValue, 0);
    }

    private static final java.util.Map pcGetrecipients(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToGet)
    {
        if (objectToGet.pcStateManager == null)
        {
            return objectToGet.recipients;
        }
        // Index 9 is recipients; notifying access lets OpenJPA load the lazily fetched map before
        // it is used.
        objectToGet.pcStateManager.accessingField(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 9);
        return objectToGet.recipients;
    }

    private static final void pcSetrecipients(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToSet, java.util.Map newValue)
    {
        if (objectToSet.pcStateManager == null)
        {
            objectToSet.recipients = newValue;
            return;
        }
        objectToSet.pcStateManager.settingObjectField(objectToSet, com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 9, objectToSet.recipients, newValue, 0);
    }

    private static final long pcGetrespondByDate(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToGet)
    {
        if (objectToGet.pcStateManager == null)
        {
            return objectToGet.respondByDate;
        }
        objectToGet.pcStateManager.accessingField(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 10);
        return objectToGet.respondByDate;
    }

    private static final void pcSetrespondByDate(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToSet, long newValue)
    {
        if (objectToSet.pcStateManager == null)
        {
            objectToSet.respondByDate = newValue;
            return;
        }
        objectToSet.pcStateManager.settingLongField(objectToSet, com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 10, objectToSet.respondByDate, newValue, 0);
    }

    private static final java.lang.String pcGetsenderPartyId(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToGet)
    {
        if (objectToGet.pcStateManager == null)
        {
            return objectToGet.senderPartyId;
        }
        objectToGet.pcStateManager.accessingField(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 11);
        return objectToGet.senderPartyId;
    }

    private static final void pcSetsenderPartyId(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToSet, java.lang.String newValue)
    {
        if (objectToSet.pcStateManager == null)
        {
            objectToSet.senderPartyId = newValue;
            return;
        }
        objectToSet.pcStateManager.settingStringField(objectToSet, com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 11, objectToSet.senderPartyId, newValue, 0);
    }

    private static final com.elronor.collaboration.transport.ServerSettings pcGetserverSettings(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToGet)
    {
        if (objectToGet.pcStateManager == null)
        {
            return objectToGet.serverSettings;
        }
        objectToGet.pcStateManager.accessingField(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 12);
        return objectToGet.serverSettings;
    }

    private static final void pcSetserverSettings(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToSet, com.elronor.collaboration.transport.ServerSettings newValue)
    {
        if (objectToSet.pcStateManager == null)
        {
            objectToSet.serverSettings = newValue;
            return;
        }
        objectToSet.pcStateManager.settingObjectField(objectToSet, com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 12, objectToSet.serverSettings, newValue, 0);
    }

    private static final java.util.Set pcGettrustRequests(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToGet)
    {
        if (objectToGet.pcStateManager == null)
        {
            return objectToGet.trustRequests;
        }
        // Index 13 is trustRequests, also lazily fetched.
        objectToGet.pcStateManager.accessingField(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 13);
        return objectToGet.trustRequests;
    }

    private static final void pcSettrustRequests(com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest objectToSet, java.util.Set newValue)
    {
        if (objectToSet.pcStateManager == null)
        {
            objectToSet.trustRequests = newValue;
            return;
        }
        objectToSet.pcStateManager.settingObjectField(objectToSet, com.dalrolia.collaboration.certexchange.processing.SentCertExchangeTrustRequest.pcInheritedFieldCount + 13, objectToSet.trustRequests, newValue, 0);
    }

    // Written into and read from the stream by writeExternal and readExternal; transient so
    // default serialization ignores it.
    @SuppressWarnings("unused")
    private transient Object pcDetachedState;

    /**
   * Indicates whether the instance is detached, or null if this can not be determined.
   */
    public Boolean pcIsDetached()
    {
        // A state manager gives a definite answer either way.
        if (pcStateManager != null)
        {
            if (pcStateManager.isDetached())
            {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        // Without one, a stored detached state other than the DESERIALIZED marker, a non-zero
        // version or a version marked initialised each mean detached; otherwise null means
        // undetermined. Example: a record fresh from the public constructor has none of these and
        // returns null.
        if (this.pcGetDetachedState() != null && pcGetDetachedState() != org.apache.openjpa.enhance.PersistenceCapable.DESERIALIZED)
        {
            return Boolean.TRUE;
        }
        if (jpaVersion != 0)
        {
            return Boolean.TRUE;
        }
        if (this.pcVersionInit)
        {
            return Boolean.TRUE;
        }
        return null;
    }

    /**
   * Returns the state used to indicate whether the instance is detached.
   */
    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    /**
   * Sets the state used to indicate whether the instance is detached.
   */
    public void pcSetDetachedState(Object state)
    {
        pcDetachedState = state;
    }

    public void readExternal(java.io.ObjectInput stream) throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Reads in exactly the order writeExternal writes: unmanaged extras, detached state, state
        // manager, then the fields in pcFieldNames order.
        pcReadUnmanaged(stream);
        pcSetDetachedState(stream.readObject());
        // When writeExternal ran without a state manager this reads the null placeholder, leaving
        // this instance unmanaged.
        pcReplaceStateManager((org.apache.openjpa.enhance.StateManager)stream.readObject());
        this.certInstallInfo = (com.dalrolia.collaboration.certexchange.processing.CertExchangeCertInstallInfo)stream.readObject();
        this.certInstallStatus = (com.dalrolia.collaboration.certexchange.processing.CertExchangeCertInstallStatus)stream.readObject();
        this.certificateId = (java.lang.String)stream.readObject();
        this.certificateIssuerName = (java.lang.String)stream.readObject();
        this.certificateSerialNumber = (java.lang.String)stream.readObject();
        this.certificateUsageString = (java.lang.String)stream.readObject();
        this.created = stream.readLong();
        this.jpaId = stream.readLong();
        this.jpaVersion = stream.readInt();
        this.recipients = (java.util.Map)stream.readObject();
        if (pcStateManager != null)
        {
            // Once the recipient map is read, a present state manager re-proxies it; the same
            // follows for trustRequests below.
            pcStateManager.proxyDetachedDeserialized(SentCertExchangeTrustRequest.pcInheritedFieldCount + 9);
        }
        this.respondByDate = stream.readLong();
        this.senderPartyId = (java.lang.String)stream.readObject();
        this.serverSettings = (com.elronor.collaboration.transport.ServerSettings)stream.readObject();
        this.trustRequests = (java.util.Set)stream.readObject();
        if (pcStateManager != null)
        {
            pcStateManager.proxyDetachedDeserialized(SentCertExchangeTrustRequest.pcInheritedFieldCount + 13);
        }
    }

    // Empty hook, so nothing outside the managed fields is read; the transient usage cache comes
    // back null and is rebuilt on the first getCertificateUsage call.
    protected void pcReadUnmanaged(java.io.ObjectInput stream) throws java.io.IOException, java.lang.ClassNotFoundException
    {
    }

    public void writeExternal(java.io.ObjectOutput stream) throws java.io.IOException
    {
        // The empty hook runs first to match pcReadUnmanaged on the reading side.
        pcWriteUnmanaged(stream);
        if (pcStateManager != null)
        {
            // A managed instance lets the state manager write the detached form; when it reports
            // having done so, the fields below are not written.
            if (pcStateManager.writeDetached(stream))
            {
                return;
            }
        }
        else
        {
            // Unmanaged: writes the detached state and a null placeholder for the state manager,
            // which readExternal reads back in that position.
            stream.writeObject(pcGetDetachedState());
            stream.writeObject(null);
        }
        // Fields follow pcFieldNames order, which readExternal depends on.
        stream.writeObject(this.certInstallInfo);
        stream.writeObject(this.certInstallStatus);
        stream.writeObject(this.certificateId);
        stream.writeObject(this.certificateIssuerName);
        stream.writeObject(this.certificateSerialNumber);
        stream.writeObject(this.certificateUsageString);
        stream.writeLong(this.created);
        stream.writeLong(this.jpaId);
        stream.writeInt(this.jpaVersion);
        stream.writeObject(this.recipients);
        stream.writeLong(this.respondByDate);
        stream.writeObject(this.senderPartyId);
        stream.writeObject(this.serverSettings);
        stream.writeObject(this.trustRequests);
    }

    // Empty hook that writes nothing.
    protected void pcWriteUnmanaged(java.io.ObjectOutput stream) throws java.io.IOException
    {
    }
}
