package com.dalrolia.collaboration.certexchange.processing;

import com.dalrolia.collaboration.certexchange.CertExchangeCertificateUsage;
import com.dalrolia.collaboration.certexchange.CertExchangeException;
import com.dalrolia.collaboration.certexchange.CertExchangeRequest;
import com.dalrolia.collaboration.certexchange.CertExchangeTrustRequest;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.MapKeyJoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * Skeletal implementation of a certificate exchange request received from a trading partner. It
 * keeps the request, the core id of the message that carried it and a processing status for each
 * of its trust requests. Subclasses validate each trust request and accept (install the
 * certificate and answer) or reject (answer) it, automatically or after manual review.
 */
@Entity
@Table(name = "certexchReceivedRequests")
@Inheritance(strategy = InheritanceType.JOINED)
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"UWF_UNWRITTEN_FIELD","DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"},justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class ReceivedCertExchangeRequest<T extends CertExchangeTrustRequest> extends AbstractPersistableObject
    implements PersistenceCapable, Externalizable
{
    private static final Logger logger = Logger.getLogger(ReceivedCertExchangeRequest.class);

    @Id
    @Column(name = "OID")
    @GeneratedValue
    protected long jpaId;

    @Version
    @Column(name = "JdoVersion")
    protected int jpaVersion;

    // Core id of the message that carried the request.
    @Column(name = "MessageCoreId")
    protected String messageCoreId;

    // The request is stored and removed together with this object.
    @OneToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.REMOVE })
    @JoinColumn(name = "RequestOID")
    @Dependent(true)
    protected CertExchangeRequest request;

    // One processing status per trust request of the request, stored and removed with this object.
    @OneToMany(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.REMOVE })
    @JoinTable(name = "certexchReceivedReqStatus", joinColumns = @JoinColumn(name = "ReceivedRequestOID"),
        inverseJoinColumns = @JoinColumn(name = "StatusOID"))
    @MapKeyJoinColumn(name = "TrustRequestOID")
    protected Map<CertExchangeTrustRequest, CertExchangeTrustRequestStatus> trustRequestStatus;

    // The message that carried the request; looked up again by core id after loading.
    private transient Message message;

    /**
     * Needed by JPA and by the subclasses' pcNewInstance.
     */
    public ReceivedCertExchangeRequest()
    {
    }

    /**
     * @param message the message that carried the request. Must not be null.
     * @param request the received request. Must not be null.
     */
    public ReceivedCertExchangeRequest(Message message, CertExchangeRequest<T> request)
    {
        if (message == null)
        {
            throw new IllegalArgumentException("Can not create ReceivedCertExchangeRequest with null message");
        }
        if (request == null)
        {
            throw new IllegalArgumentException("Can not create ReceivedCertExchangeRequest with null request");
        }
        this.message = message;
        this.messageCoreId = message.getCoreId();
        this.request = request;
        this.trustRequestStatus = new HashMap<CertExchangeTrustRequest, CertExchangeTrustRequestStatus>();
    }

    public long getJpaId()
    {
        return pcGetjpaId(this);
    }

    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }

    public String getMessageCoreId()
    {
        return pcGetmessageCoreId(this);
    }

    public CertExchangeRequest<T> getRequest()
    {
        return pcGetrequest(this);
    }

    /**
     * @return the processing status of the given trust request of this request, or null
     */
    public CertExchangeTrustRequestStatus getTrustRequestStatus(T trustRequest)
    {
        Map statuses = pcGettrustRequestStatus(this);
        return statuses == null ? null : (CertExchangeTrustRequestStatus) statuses.get(trustRequest);
    }

    /**
     * @return the message that carried the request, or null when it no longer exists
     */
    protected Message getMessage()
    {
        if (message == null && getMessageCoreId() != null)
        {
            message = Message.getInstanceCoreId(getMessageCoreId());
        }
        return message;
    }

    /**
     * Accepts the trust request: installs its certificate and sends an accepting response.
     */
    public abstract void acceptTrustRequest(T trustRequest, CertExchangeTrustRequestStatus.ReviewMethod reviewMethod)
        throws CertExchangeException;

    /**
     * Rejects the trust request and sends a rejecting response with the given reason.
     */
    public abstract void rejectTrustRequest(T trustRequest, CertExchangeTrustRequestStatus.ReviewMethod reviewMethod,
        String reasonForRejection) throws CertExchangeException;

    /**
     * Checks one trust request, rejecting it automatically (see autoRejectTrustRequest) when it
     * can not be trusted.
     */
    protected abstract void validateTrustRequest(T trustRequest);

    /**
     * @return true when the valid trust request may be accepted without manual review
     */
    protected abstract boolean shouldAutomaticallyAcceptTrustRequest(T trustRequest);

    /**
     * Gives each trust request of the request a status and validates it. A valid trust request
     * that may be accepted automatically is accepted; the others wait for manual review.
     */
    public void validateTrustRequests()
    {
        for (T trustRequest : getRequest().getTrustRequests())
        {
            pcGettrustRequestStatus(this).put(trustRequest, new CertExchangeTrustRequestStatus());
            validateTrustRequest(trustRequest);
            if (getTrustRequestStatus(trustRequest).getTrustResponse() == null
                && shouldAutomaticallyAcceptTrustRequest(trustRequest))
            {
                try
                {
                    acceptTrustRequest(trustRequest, CertExchangeTrustRequestStatus.ReviewMethod.AUTOMATIC);
                }
                catch (CertExchangeException e)
                {
                    // The failure event is published by acceptTrustRequest; the trust request
                    // is left for manual review.
                    logger.error("Unable to automatically accept certificate exchange trust request: " + trustRequest, e);
                }
            }
        }
    }

    /**
     * Rejects the trust request automatically with the given reason. A failure to do so is logged;
     * the trust request then waits for manual review.
     */
    protected void autoRejectTrustRequest(T trustRequest, String reasonForRejection)
    {
        try
        {
            rejectTrustRequest(trustRequest, CertExchangeTrustRequestStatus.ReviewMethod.AUTOMATIC, reasonForRejection);
        }
        catch (CertExchangeException e)
        {
            logger.error("Unable to automatically reject certificate exchange trust request: " + trustRequest, e);
        }
    }

    /**
     * @return true if the message that carried the request was signed
     */
    protected boolean wasMessageSigned()
    {
        Message requestMessage = getMessage();
        if (requestMessage == null)
        {
            return false;
        }
        UnpackagedMessageState state = (UnpackagedMessageState) requestMessage.getState("UnpackagedRequest");
        return state != null && state.isSigned();
    }

    /**
     * Installs the trust request's certificate in the party that sent the request, for the
     * usages the trust request names. Runs in the caller's transaction.
     *
     * @throws CertExchangeException if the sending party or the certificate can not be found
     */
    protected void installCertificate(T trustRequest) throws CertExchangeException
    {
        Party senderParty = getSenderParty();
        CertificateId certificateId = trustRequest.getCertificateId();
        if (certificateId == null)
        {
            throw new CertExchangeException("Unable to install certificate of trust request <" + trustRequest
                + "> because the trust request holds no certificate");
        }
        Set<CertExchangeCertificateUsage> certificateUsage = trustRequest.getCertificateUsage();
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
        if (certificateUsage.contains(CertExchangeCertificateUsage.TLS_SERVER))
        {
            ServerSettings serverSettings = trustRequest.getServerSettings();
            if (serverSettings != null && serverSettings.getCredentials() != null
                && serverSettings.getCredentials().getX509CertificateCredentials() != null)
            {
                serverSettings.getCredentials().getX509CertificateCredentials().setCertificateId(certificateId);
            }
            else
            {
                logger.error("Unable to install TLS_SERVER certificate because trust request's server credentials are missing");
            }
        }
        // A certificate used only as TLS server certificate is not one of the party's own.
        if (certificateUsage.isEmpty()
            || certificateUsage.contains(CertExchangeCertificateUsage.DIGITAL_SIGNATURE)
            || certificateUsage.contains(CertExchangeCertificateUsage.KEY_ENCIPHERMENT)
            || certificateUsage.contains(CertExchangeCertificateUsage.TLS_CLIENT))
        {
            senderParty.addCertificateId(certificateId);
        }
        Event.publish(EventType.CertExchange_CertificateInstall_Success,
            new ExtendedEventContent("Details").add("CertId", certificateId.toString()));
    }

    /**
     * Removes a certificate that the installed one replaces from the party that sent the request.
     */
    protected void removeOldCertificate(CertificateId certificateId) throws CertExchangeException
    {
        getSenderParty().removeCertificateId(certificateId);
    }

    private Party getSenderParty() throws CertExchangeException
    {
        Message requestMessage = getMessage();
        Party senderParty = requestMessage == null ? null : requestMessage.getSenderParty();
        if (senderParty == null)
        {
            String error = "Unable to find the party that sent certificate exchange request in message " + getMessageCoreId();
            Event.publish(EventType.CertExchange_CertificateInstall_Failure, new ExtendedEventContent("Error", error));
            throw new CertExchangeException(error);
        }
        return senderParty;
    }

    /**
     * Sorts the list in place by the time the requests' messages originated.
     */
    public static void sortByMessageOriginated(List<ReceivedCertExchangeRequest> requests,
        CertExchangeRequest.SortOrder sortOrder)
    {
        Collections.sort(requests, new MessageOriginatedComparator(sortOrder));
    }

    /**
     * Orders requests by their message's origination time; requests without one come first.
     */
    private static class MessageOriginatedComparator implements Comparator<ReceivedCertExchangeRequest>, Serializable
    {
        private final CertExchangeRequest.SortOrder sortOrder;

        MessageOriginatedComparator(CertExchangeRequest.SortOrder sortOrder)
        {
            this.sortOrder = sortOrder;
        }

        public int compare(ReceivedCertExchangeRequest r1, ReceivedCertExchangeRequest r2)
        {
            Calendar c1 = r1.getRequest().getMessageOriginated();
            Calendar c2 = r2.getRequest().getMessageOriginated();
            int result = (c1 == null) ? ((c2 == null) ? 0 : -1) : ((c2 == null) ? 1 : c1.compareTo(c2));
            return sortOrder == CertExchangeRequest.SortOrder.DESCENDING ? -result : result;
        }
    }

    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    // Resets every managed field to its default.
    protected void pcClearFields()
    {
        jpaId = 0L;
        jpaVersion = 0;
        messageCoreId = null;
        request = null;
        trustRequestStatus = null;
    }

    // The class is abstract, so asking it for a new instance is a user error.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        throw new UserException();
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        throw new UserException();
    }

    // Must equal the length of pcFieldNames, pcFieldTypes and pcFieldFlags.
    protected static int pcGetManagedFieldCount()
    {
        return 5;
    }

    public void pcReplaceField(int field)
    {
        final int pc = field - pcInheritedFieldCount;
        if (pc < 0)
            throw new IllegalArgumentException();
        switch (pc)
        {
            case 0:
                jpaId = pcStateManager.replaceLongField(this, field);
                return;
            case 1:
                jpaVersion = pcStateManager.replaceIntField(this, field);
                pcVersionInit = true;
                return;
            case 2:
                messageCoreId = pcStateManager.replaceStringField(this, field);
                return;
            case 3:
                request = (CertExchangeRequest) pcStateManager.replaceObjectField(this, field);
                return;
            case 4:
                trustRequestStatus = (Map) pcStateManager.replaceObjectField(this, field);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] fields)
    {
        for (int i = 0; i < fields.length; i++)
            pcReplaceField(fields[i]);
    }

    public void pcProvideField(int field)
    {
        final int pc = field - pcInheritedFieldCount;
        if (pc < 0)
            throw new IllegalArgumentException();
        switch (pc)
        {
            case 0:
                pcStateManager.providedLongField(this, field, jpaId);
                return;
            case 1:
                pcStateManager.providedIntField(this, field, jpaVersion);
                return;
            case 2:
                pcStateManager.providedStringField(this, field, messageCoreId);
                return;
            case 3:
                pcStateManager.providedObjectField(this, field, request);
                return;
            case 4:
                pcStateManager.providedObjectField(this, field, trustRequestStatus);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fields)
    {
        for (int i = 0; i < fields.length; i++)
            pcProvideField(fields[i]);
    }

    protected void pcCopyField(ReceivedCertExchangeRequest from, int field)
    {
        final int pc = field - pcInheritedFieldCount;
        if (pc < 0)
            throw new IllegalArgumentException();
        switch (pc)
        {
            case 0:
                jpaId = from.jpaId;
                return;
            case 1:
                jpaVersion = from.jpaVersion;
                return;
            case 2:
                messageCoreId = from.messageCoreId;
                return;
            case 3:
                request = from.request;
                return;
            case 4:
                trustRequestStatus = from.trustRequestStatus;
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object obj, int[] fields)
    {
        ReceivedCertExchangeRequest other = (ReceivedCertExchangeRequest) obj;
        if (other.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fields.length; i++)
            pcCopyField(other, fields[i]);
    }

    public Object pcGetGenericContext()
    {
        return pcStateManager != null ? pcStateManager.getGenericContext() : null;
    }

    public Object pcFetchObjectId()
    {
        return pcStateManager != null ? pcStateManager.fetchObjectId() : null;
    }

    public boolean pcIsDeleted()
    {
        return pcStateManager != null ? pcStateManager.isDeleted() : false;
    }

    public boolean pcIsDirty()
    {
        if (pcStateManager == null)
            return false;
        StateManager sm = pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew()
    {
        return pcStateManager != null ? pcStateManager.isNew() : false;
    }

    public boolean pcIsPersistent()
    {
        return pcStateManager != null ? pcStateManager.isPersistent() : false;
    }

    public boolean pcIsTransactional()
    {
        return pcStateManager != null ? pcStateManager.isTransactional() : false;
    }

    public boolean pcSerializing()
    {
        return pcStateManager != null ? pcStateManager.serializing() : false;
    }

    public void pcDirty(String fieldName)
    {
        if (pcStateManager != null)
            pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }

    public Object pcGetVersion()
    {
        return pcStateManager != null ? pcStateManager.getVersion() : Integer.valueOf(jpaVersion);
    }

    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException
    {
        if (pcStateManager != null)
            pcStateManager = pcStateManager.replaceStateManager(sm);
        else
            pcStateManager = sm;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid)
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid)
    {
        fc.storeLongField(0 + pcInheritedFieldCount, ((LongId) oid).getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
        jpaId = ((LongId) oid).getId();
    }

    public Object pcNewObjectIdInstance(Object o)
    {
        return new LongId(ReceivedCertExchangeRequest.class, (String) o);
    }

    public Object pcNewObjectIdInstance()
    {
        return new LongId(ReceivedCertExchangeRequest.class, jpaId);
    }

    private static final long pcGetjpaId(ReceivedCertExchangeRequest o)
    {
        if (o.pcStateManager == null)
            return o.jpaId;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return o.jpaId;
    }

    private static final int pcGetjpaVersion(ReceivedCertExchangeRequest o)
    {
        if (o.pcStateManager == null)
            return o.jpaVersion;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return o.jpaVersion;
    }

    private static final String pcGetmessageCoreId(ReceivedCertExchangeRequest o)
    {
        if (o.pcStateManager == null)
            return o.messageCoreId;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return o.messageCoreId;
    }

    private static final CertExchangeRequest pcGetrequest(ReceivedCertExchangeRequest o)
    {
        if (o.pcStateManager == null)
            return o.request;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return o.request;
    }

    private static final Map pcGettrustRequestStatus(ReceivedCertExchangeRequest o)
    {
        if (o.pcStateManager == null)
            return o.trustRequestStatus;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return o.trustRequestStatus;
    }

    public Boolean pcIsDetached()
    {
        if (pcStateManager != null)
            return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        if (jpaVersion != 0)
            return Boolean.TRUE;
        if (pcVersionInit)
            return Boolean.TRUE;
        return null;
    }

    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state)
    {
        pcDetachedState = state;
    }

    private static int pcInheritedFieldCount;
    protected transient boolean pcVersionInit;
    protected transient StateManager pcStateManager;
    private static String[] pcFieldNames = { "jpaId", "jpaVersion", "messageCoreId", "request", "trustRequestStatus" };
    private static Class[] pcFieldTypes = { Long.TYPE, Integer.TYPE, String.class, CertExchangeRequest.class, Map.class };
    private static byte[] pcFieldFlags = { 26, 21, 26, 10, 10 };
    private static Class pcPCSuperclass;
    private transient Object pcDetachedState;

    static
    {
        PCRegistry.register(ReceivedCertExchangeRequest.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ReceivedCertExchangeRequest", null);
    }

    // Reads in exactly the order writeExternal writes.
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        messageCoreId = (String) in.readObject();
        request = (CertExchangeRequest) in.readObject();
        trustRequestStatus = (Map) in.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(4);
    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
    {
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        pcWriteUnmanaged(out);
        if (pcStateManager != null)
        {
            if (pcStateManager.writeDetached(out))
                return;
        }
        else
        {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null); // no state manager
        }
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(messageCoreId);
        out.writeObject(request);
        out.writeObject(trustRequestStatus);
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
    {
    }
}
