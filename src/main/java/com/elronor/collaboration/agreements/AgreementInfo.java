/*
 * Persists the link between a sender party, a receiver party and an agreement, plus an optional
 * delivery exchange and an optional transport receiver with its routing ID, as an OpenJPA-managed
 * entity that can also be externalized. Every public accessor goes through a static pcGet/pcSet
 * helper that touches the field directly when no state manager is attached, and otherwise reports
 * the access or routes the change through OpenJPA's StateManager. The nine persistent fields are
 * addressed by a fixed index from 0 to 8 in alphabetical order. pcFieldNames, pcFieldTypes, the
 * replace/provide/copy switches and the readExternal/writeExternal sequence all share that order,
 * so they must change together. Loading the class runs the static initializer, which registers the
 * field metadata and a prototype instance with PCRegistry. A null sender or receiver means "any",
 * shown and accepted as "[ANY]" by the name-based accessors.
 */
package com.elronor.collaboration.agreements;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

/**
 * Implements PersistenceCapable and Externalizable itself, so state tracking by OpenJPA and Java
 * serialization both depend on the pc* methods and the field index order kept in this class.
 */
@Entity
@Table(name = "AgreementInfos")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these are OpenJpa findbug errors")
public class AgreementInfo
    extends AbstractPersistableObject
    implements Copyable, org.apache.openjpa.enhance.PersistenceCapable, Externalizable {

    // Primary key at field index 2. pcCopyKeyFieldsFromObjectId fills it from a LongId, and
    // pcNewObjectIdInstance wraps it back into one.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // Optimistic-lock version at index 3. A nonzero value is one of the signals pcIsDetached uses
    // to answer TRUE for an unmanaged instance.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    // Field index 6. Null stands for any sender, so getSenderName reports it as "[ANY]".
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @Column(name = "SenderOID")
    private Party sender;

    // Field index 5. Null stands for any receiver, reported as "[ANY]" by getReceiverName.
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @Column(name = "ReceiverOID")
    private Party receiver;

    // Field index 0. When it is null, getAgreementName and getAgreementId return empty strings.
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @Column(name = "AgreementOID")
    private Agreement agreement;

    // Field index 1. When it is null, toString prints NONE and getDeliveryExchangeOverrideId
    // returns an empty string.
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @Column(name = "DeliveryExchangeOID")
    private ExchangePoint deliveryExchange;

    // Field index 4, a primitive that defaults to false and contributes 1 or 0 to hashCode.
    @Column(name = "OverrideTransportReceiver")
    private boolean overrideTransportReceiver;

    // Field index 7. When it is null, its name and id getters return empty strings rather than
    // "[ANY]".
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @Column(name = "TransportReceiverOID")
    private Party transportReceiver;

    // Field index 8, the last managed field. readExternal and writeExternal handle it last.
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @Column(name = "TransportReceiverRoutingIdOID")
    private RoutingId transportReceiverRoutingId;

    // Offset subtracted from absolute field indexes before the switches pick a case. Nothing here
    // assigns it, so it holds 0 and absolute and local indexes coincide.
    private static int pcInheritedFieldCount;

    // pcNewInstance, copy and the PCRegistry registration all build instances through this
    // no-argument constructor.
    public AgreementInfo() {
        super();
    }

    // Assigns the fields directly. A brand-new instance has no state manager, so nothing needs
    // notifying, and null parties mean "any".
    public AgreementInfo(final Party sender, final Party receiver, final Agreement agreement) {
        this.sender = sender;
        this.receiver = receiver;
        this.agreement = agreement;
    }

    // The sender lookup runs before the receiver lookup, so a PartyManagerException on the sender
    // name aborts construction before the receiver is resolved.
    public AgreementInfo(final String senderName, final String receiverName, final Agreement agreement)
        throws PartyManagerException {

        setSender(senderName);
        setReceiver(receiverName);
        this.agreement = agreement;
    }

    public Party getSender() {
        return pcGetsender(this);
    }

    // Returns "[ANY]" for a null sender, the same token setSender(String) maps back to null. A
    // null sender therefore round-trips: null -> "[ANY]" -> setSender("[ANY]") -> null.
    public String getSenderName() {
        return pcGetsender(this) != null ? pcGetsender(this).getPartyName() : "[ANY]";
    }

    // Returns an empty string for a null sender, unlike the name getter, which returns "[ANY]".
    public String getSenderId() {
        return pcGetsender(this) != null ? pcGetsender(this).getObjectIdAsString() : "";
    }

    public void setSender(final Party sender) {
        pcSetsender(this, sender);
    }

    // A null, empty or "[ANY]" name clears the sender. Any other name goes to the party manager,
    // and whatever the lookup returns for that name is stored unchanged.
    public void setSender(final String senderName)
        throws PartyManagerException {
        if (StringUtil.isNullOrEmpty(senderName) || "[ANY]".equals(senderName)) {
            pcSetsender(this, null);
        } else {
            pcSetsender(this, PartyManagerFactory.getPartyManager().getPartyByName(senderName));
        }
    }

    public Party getReceiver() {
        return pcGetreceiver(this);
    }

    // Same null handling as getSenderName, so a missing receiver is reported as "[ANY]".
    public String getReceiverName() {
        return pcGetreceiver(this) != null ? pcGetreceiver(this).getPartyName() : "[ANY]";
    }

    public String getReceiverId() {
        return pcGetreceiver(this) != null ? pcGetreceiver(this).getObjectIdAsString() : "";
    }

    public void setReceiver(final Party receiver) {
        pcSetreceiver(this, receiver);
    }

    // Same rules as setSender(String): null, "" and "[ANY]" clear the receiver, and every other
    // name is resolved through the party manager, whose exception propagates.
    public void setReceiver(final String receiverName)
        throws PartyManagerException {
        if (StringUtil.isNullOrEmpty(receiverName) || "[ANY]".equals(receiverName)) {
            pcSetreceiver(this, null);
        } else {
            pcSetreceiver(this, PartyManagerFactory.getPartyManager().getPartyByName(receiverName));
        }
    }

    public Agreement getAgreement() {
        return pcGetagreement(this);
    }

    // Returns an empty string rather than "[ANY]" when no agreement is set. toString shows that
    // empty name for a missing agreement.
    public String getAgreementName() {
        return pcGetagreement(this) != null ? pcGetagreement(this).getName() : "";
    }

    public String getAgreementId() {
        return pcGetagreement(this) != null ? pcGetagreement(this).getObjectIdAsString() : "";
    }

    public void setAgreement(final Agreement agreement) {
        pcSetagreement(this, agreement);
    }

    public ExchangePoint getDeliveryExchange() {
        return pcGetdeliveryExchange(this);
    }

    public void setDeliveryExchange(final ExchangePoint deliveryExchange) {
        pcSetdeliveryExchange(this, deliveryExchange);
    }

    // Returns the delivery exchange's object id as a string, or "" when none is set.
    public String getDeliveryExchangeOverrideId() {
        return pcGetdeliveryExchange(this) != null ? pcGetdeliveryExchange(this).getObjectIdAsString() : "";
    }

    public boolean isOverrideTransportReceiver() {
        return pcGetoverrideTransportReceiver(this);
    }

    public void setOverrideTransportReceiver(final boolean overrideTransportReceiver) {
        pcSetoverrideTransportReceiver(this, overrideTransportReceiver);
    }

    public Party getTransportReceiver() {
        return pcGettransportReceiver(this);
    }

    // Unlike the sender and receiver, a missing transport receiver yields "", not "[ANY]".
    public String getTransportReceiverName() {
        return pcGettransportReceiver(this) != null ? pcGettransportReceiver(this).getPartyName() : "";
    }

    public String getTransportReceiverId() {
        return pcGettransportReceiver(this) != null ? pcGettransportReceiver(this).getObjectIdAsString() : "";
    }

    public void setTransportReceiver(final Party transportReceiver) {
        pcSettransportReceiver(this, transportReceiver);
    }

    public RoutingId getTransportReceiverRoutingId() {
        return pcGettransportReceiverRoutingId(this);
    }

    public void setTransportReceiverRoutingId(final RoutingId transportReceiverRoutingId) {
        pcSettransportReceiverRoutingId(this, transportReceiverRoutingId);
    }

    // The copy starts from the no-argument constructor, and copyInto transfers only the seven
    // business fields. The copy's jpaId and jpaVersion therefore stay 0, so an original with id 42
    // and version 1 does not equal its copy.
    public Object copy() {
        final AgreementInfo theCopy = new AgreementInfo();

        copyInto(theCopy);

        return theCopy;
    }

    // Copies references, not nested objects, so both instances share the same Party, Agreement,
    // ExchangePoint and RoutingId objects. Writes go through the destination's setters, so a
    // managed destination's state manager sees them. A null destination is ignored, and a
    // non-AgreementInfo destination fails with ClassCastException.
    public void copyInto(final Object destination) {
        if (destination == null) {
            return;
        }

        final AgreementInfo theCopy = (AgreementInfo) destination;

        pcSetsender(theCopy, pcGetsender(this));
        pcSetreceiver(theCopy, pcGetreceiver(this));
        pcSetagreement(theCopy, pcGetagreement(this));
        pcSetdeliveryExchange(theCopy, pcGetdeliveryExchange(this));
        pcSetoverrideTransportReceiver(theCopy, pcGetoverrideTransportReceiver(this));
        pcSettransportReceiver(theCopy, pcGettransportReceiver(this));
        pcSettransportReceiverRoutingId(theCopy, pcGettransportReceiverRoutingId(this));
    }

    // Folds the 64-bit id into 32 bits by XOR-ing its high and low halves, then mixes in the
    // version and every field with multiplier 31. For example, id 5 and version 1 give 5, then
    // 31*5+1 = 156 before the references are added. Because every field is included, the hash
    // changes whenever any setter changes a value.
    public int hashCode() {
        int result;

        result = (int) (pcGetjpaId(this) ^ (pcGetjpaId(this) >>> 32));
        result = 31 * result + pcGetjpaVersion(this);
        result = 31 * result + (pcGetsender(this) != null ? pcGetsender(this).hashCode() : 0);
        result = 31 * result + (pcGetreceiver(this) != null ? pcGetreceiver(this).hashCode() : 0);
        result = 31 * result + (pcGetagreement(this) != null ? pcGetagreement(this).hashCode() : 0);
        result = 31 * result + (pcGetdeliveryExchange(this) != null ? pcGetdeliveryExchange(this).hashCode() : 0);
        result = 31 * result + (pcGetoverrideTransportReceiver(this) ? 1 : 0);
        result = 31 * result + (pcGettransportReceiver(this) != null ? pcGettransportReceiver(this).hashCode() : 0);
        result = 31 * result + (
            pcGettransportReceiverRoutingId(this) != null ? pcGettransportReceiverRoutingId(this).hashCode() : 0);

        return result;
    }

    // Requires the exact same runtime class, then compares id, version, the override flag and each
    // reference field with null-safe equals. Two fresh instances with id 0, version 0 and equal
    // parties and agreement are equal.
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final AgreementInfo agreementInfo = (AgreementInfo) o;

        if (pcGetjpaId(this) != pcGetjpaId(agreementInfo)) {
            return false;
        }

        if (pcGetjpaVersion(this) != pcGetjpaVersion(agreementInfo)) {
            return false;
        }

        if (pcGetoverrideTransportReceiver(this)
            != pcGetoverrideTransportReceiver(agreementInfo)) {
            return false;
        }

        // A null sender on this side matches only a null sender on the other side. A non-null
        // sender delegates to Party.equals.
        if (pcGetsender(this) != null ? !pcGetsender(this).equals(pcGetsender(agreementInfo))
                           : pcGetsender(agreementInfo) != null) {
            return false;
        }

        if (pcGetreceiver(this) != null ? !pcGetreceiver(this).equals(pcGetreceiver(agreementInfo))
                             : pcGetreceiver(agreementInfo) != null) {
            return false;
        }

        if (pcGetagreement(this) != null
            ? !pcGetagreement(this).equals(pcGetagreement(agreementInfo))
            : pcGetagreement(agreementInfo) != null) {
            return false;
        }

        if (pcGetdeliveryExchange(this) != null
            ? !pcGetdeliveryExchange(this).equals(pcGetdeliveryExchange(agreementInfo))
            : pcGetdeliveryExchange(agreementInfo) != null) {
            return false;
        }

        if (pcGettransportReceiver(this) != null
            ? !pcGettransportReceiver(this).equals(pcGettransportReceiver(agreementInfo))
            : pcGettransportReceiver(agreementInfo) != null) {
            return false;
        }

        if (pcGettransportReceiverRoutingId(this) != null
            ? !pcGettransportReceiverRoutingId(this).equals(pcGettransportReceiverRoutingId(agreementInfo))
            : pcGettransportReceiverRoutingId(agreementInfo) != null) {
            return false;
        }

        return true;
    }

    // Builds the text through the name getters, so a missing sender or receiver appears as "[ANY]"
    // and a missing agreement as an empty name. The other three references appear as NONE when
    // null.
    public String toString() {
        final StringBuilder result = new StringBuilder();

        result.append("AgreementInfo");
        result.append("  AgreementName:");
        result.append(getAgreementName());
        result.append(" Sender:");
        result.append(getSenderName());
        result.append(" Receiver:");
        result.append(getReceiverName());
        result.append(" Delivery Exchange:");
        result.append(pcGetdeliveryExchange(this) == null ? "NONE" : pcGetdeliveryExchange(this).toString());
        result.append(" Override transport receiver:");
        result.append(pcGetoverrideTransportReceiver(this));
        result.append(" Transport receiver:");
        result.append(pcGettransportReceiver(this) == null ? "NONE" : pcGettransportReceiver(this).toString());
        result.append(" Transport receiver routing ID:");
        result.append(pcGettransportReceiverRoutingId(this) == null ? "NONE"
            : pcGettransportReceiverRoutingId(this).toString());

        return result.toString();
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Returns the number of managed fields. It must match the nine entries in pcFieldNames,
    // pcFieldTypes and pcFieldFlags and the switch cases 0 to 8.
    protected static int pcGetManagedFieldCount() {
        return 9;
    }

    // Resets all nine fields to Java defaults by direct assignment, without notifying any state
    // manager.
    protected void pcClearFields() {
        agreement = null;
        deliveryExchange = null;
        jpaId = 0L;
        jpaVersion = 0;
        overrideTransportReceiver = false;
        receiver = null;
        sender = null;
        transportReceiver = null;
        transportReceiverRoutingId = null;
    }

    // Builds an instance, optionally clears its fields, attaches the given state manager, and then
    // fills jpaId from the object id. The oid must be a LongId or the cast in
    // pcCopyKeyFieldsFromObjectId fails.
    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(final org.apache.openjpa.enhance.StateManager sm,
        final Object oid,
        final boolean clear) {
        final AgreementInfo result = new AgreementInfo();

        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    // Same as the overload above but leaves jpaId unset, at 0 from construction or clearing.
    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(final org.apache.openjpa.enhance.StateManager sm,
        final boolean clear) {
        final AgreementInfo result = new AgreementInfo();

        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    // Pulls a fresh value for one field from the state manager and assigns it directly. It needs
    // pcStateManager to be non-null. Any index outside 0 to 8, after subtracting the inherited
    // count, falls through to IllegalArgumentException.
    public void pcReplaceField(final int index) {
        switch (index - AgreementInfo.pcInheritedFieldCount) {
            case 0:
                agreement =
                    (Agreement) pcStateManager.replaceObjectField(
                        this,
                        index);

                return;

            case 1:
                deliveryExchange
                    = (ExchangePoint)
                    pcStateManager.replaceObjectField(
                        this,
                        index);

                return;

            case 2:
                jpaId = pcStateManager.replaceLongField(this, index);

                return;

            case 3:
                jpaVersion = pcStateManager.replaceIntField(this, index);
                // Records that a version value has been loaded. pcIsDetached relies on this flag
                // even when the version itself is 0.
                pcVersionInit = true;

                return;

            case 4:
                overrideTransportReceiver = pcStateManager.replaceBooleanField(this, index);

                return;

            case 5:
                receiver =
                    (Party) pcStateManager.replaceObjectField(this, index);

                return;

            case 6:
                sender = (Party) pcStateManager.replaceObjectField(this, index);

                return;

            case 7:
                transportReceiver = (Party) pcStateManager.replaceObjectField(this, index);

                return;

            case 8:
                transportReceiverRoutingId
                    = (RoutingId) pcStateManager.replaceObjectField(this, index);

                return;
        }

        throw new IllegalArgumentException();
    }

    // Replaces fields in array order. An invalid index throws partway through, leaving the earlier
    // fields already replaced.
    public void pcReplaceFields(final int[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            pcReplaceField(indexes[i]);
        }
    }

    // Hands the raw current value of one field to the state manager. It reads the field directly
    // rather than through the pcGet helpers, so no access notification is triggered.
    public void pcProvideField(final int index) {
        switch (index - AgreementInfo.pcInheritedFieldCount) {
            case 0:
                pcStateManager.providedObjectField(this, index, agreement);

                return;

            case 1:
                pcStateManager.providedObjectField(this, index, deliveryExchange);

                return;

            case 2:
                pcStateManager.providedLongField(this, index, jpaId);

                return;

            case 3:
                pcStateManager.providedIntField(this, index, jpaVersion);

                return;

            case 4:
                pcStateManager.providedBooleanField(this, index, overrideTransportReceiver);

                return;

            case 5:
                pcStateManager.providedObjectField(this, index, receiver);

                return;

            case 6:
                pcStateManager.providedObjectField(this, index, sender);

                return;

            case 7:
                pcStateManager.providedObjectField(this, index, transportReceiver);

                return;

            case 8:
                pcStateManager.providedObjectField(this, index, transportReceiverRoutingId);

                return;
        }

        throw new IllegalArgumentException();
    }

    // Provides fields in array order and stops at the first invalid index with
    // IllegalArgumentException.
    public void pcProvideFields(final int[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            pcProvideField(indexes[i]);
        }
    }

    // Copies one field from source with no state-manager notification; pcCopyFields checks the
    // managers before calling this.
    protected void pcCopyField(final AgreementInfo source,
                               final int index) {
        switch (index - AgreementInfo.pcInheritedFieldCount) {
            case 0:
                agreement = source.agreement;

                break;

            case 1:
                deliveryExchange = source.deliveryExchange;

                break;

            case 2:
                jpaId = source.jpaId;

                break;

            case 3:
                jpaVersion = source.jpaVersion;

                break;

            case 4:
                overrideTransportReceiver = source.overrideTransportReceiver;

                break;

            case 5:
                receiver = source.receiver;

                break;

            case 6:
                sender = source.sender;

                break;

            case 7:
                transportReceiver = source.transportReceiver;

                break;

            case 8:
                transportReceiverRoutingId
                    = source.transportReceiverRoutingId;

                break;

            default:
                throw new IllegalArgumentException();
        }
    }

    // Both objects must share the same state manager, and that manager must be non-null. Two
    // unmanaged instances pass the first check but then fail with IllegalStateException. A
    // non-AgreementInfo argument fails earlier with ClassCastException.
    public void pcCopyFields(final Object obj,
                             final int[] indexes) {
        final AgreementInfo other = (AgreementInfo) obj;

        if (other.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }

        if (pcStateManager == null) {
            throw new IllegalStateException();
        }

        for (int i = 0; i < indexes.length; i++) {
            pcCopyField(other, indexes[i]);
        }
    }

    // This and the following state queries return null or false when no state manager is attached,
    // and otherwise delegate to the manager.
    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        }

        return pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        }

        return pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.isDeleted();
    }

    // Runs RedefinitionHelper.dirtyCheck on the attached manager before reading isDirty, so the
    // answer comes after that check.
    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }

        final org.apache.openjpa.enhance.StateManager sm
            = pcStateManager;

        org.apache.openjpa.enhance.RedefinitionHelper
            .dirtyCheck(sm);

        return sm.isDirty();
    }

    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.serializing();
    }

    // Without a state manager the dirty mark is dropped, since nothing tracks changes for an
    // unmanaged instance.
    public void pcDirty(final String fieldName) {
        if (pcStateManager == null) {
            return;
        }

        pcStateManager.dirty(fieldName);
    }

    public org.apache.openjpa.enhance.StateManager pcGetStateManager() {
        return pcStateManager;
    }

    // Unmanaged instances return their own version field boxed, for example 3 -> Integer 3.
    // Managed ones return whatever the state manager reports.
    public Object pcGetVersion() {
        if (pcStateManager == null) {
            return new Integer(jpaVersion);
        }

        return pcStateManager.getVersion();
    }

    // Synchronized so concurrent replacements happen one at a time. An existing manager chooses
    // its successor through replaceStateManager, and only when none is attached is the argument
    // stored directly.
    @Override
    public synchronized void pcReplaceStateManager(final org.apache.openjpa.enhance.StateManager sm)
        throws SecurityException {
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
        } else {
            pcStateManager = sm;
        }
    }

    // Both overloads that copy keys into an object id throw InternalException. The only supported
    // direction is from a LongId into jpaId.
    public void pcCopyKeyFieldsToObjectId(
        final org.apache.openjpa.enhance.FieldSupplier fs,
        final Object oid) {
        throw new org.apache.openjpa.util.InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(final Object oid) {
        throw new org.apache.openjpa.util.InternalException();
    }

    // Casts the object id to LongId and hands its value to the consumer as field index 2, the
    // jpaId slot.
    public void pcCopyKeyFieldsFromObjectId(
        final org.apache.openjpa.enhance.FieldConsumer fc,
        final Object obj) {
        final org.apache.openjpa.util.LongId oid
            = (org.apache.openjpa.util.LongId) obj;

        fc.storeLongField(
            2
            + AgreementInfo.pcInheritedFieldCount,
            oid.getId());
    }

    // Assigns jpaId straight from the LongId, bypassing any state manager. pcNewInstance relies on
    // this right after attaching one.
    public void pcCopyKeyFieldsFromObjectId(final Object obj) {
        final org.apache.openjpa.util.LongId oid = (org.apache.openjpa.util.LongId) obj;

        jpaId = oid.getId();
    }

    // oid is cast to String, so any other type fails with ClassCastException. The class object is
    // loaded once and cached in agreementInfoClass.
    public Object pcNewObjectIdInstance(final Object oid) {
        return new org.apache.openjpa.util.LongId(AgreementInfo.agreementInfoClass != null ? AgreementInfo.agreementInfoClass
            : (AgreementInfo.agreementInfoClass = AgreementInfo.loadClass(
            "com.elronor.collaboration.agreements.AgreementInfo")),
            (String) oid);
    }

    // Wraps the current jpaId in a LongId for this class. The class object is resolved once and
    // then reused from agreementInfoClass.
    public Object pcNewObjectIdInstance() {
        return new org.apache.openjpa.util.LongId(AgreementInfo.agreementInfoClass != null ? AgreementInfo.agreementInfoClass
            : (AgreementInfo.agreementInfoClass = AgreementInfo.loadClass(
            "com.elronor.collaboration.agreements.AgreementInfo")),
            this.jpaId);
    }

    // The getters share one pattern: when managed, accessingField is called before the read so the
    // state manager can load the LAZY relation first. Unmanaged instances return the field as it
    // is.
    private final static Agreement pcGetagreement(final AgreementInfo o) {
        if (o.pcStateManager == null) {
            return o.agreement;
        }

        o.pcStateManager.accessingField(
            AgreementInfo.pcInheritedFieldCount
            + 0);

        return o.agreement;
    }

    // The setters share one pattern: unmanaged instances assign directly, while managed ones pass
    // the old and new values to the state manager and never assign the field themselves. The
    // manager is then responsible for storing the value through pcReplaceField.
    private final static void pcSetagreement(final AgreementInfo o,
                                             final Agreement val) {
        if (o.pcStateManager == null) {
            o.agreement = val;

            return;
        }

        o.pcStateManager.settingObjectField(
            o,
            AgreementInfo.pcInheritedFieldCount
            + 0,
            o.agreement,
            val,
            0);
    }

    private final static ExchangePoint pcGetdeliveryExchange(final AgreementInfo o) {
        if (o.pcStateManager == null) {
            return o.deliveryExchange;
        }

        o.pcStateManager.accessingField(
            AgreementInfo.pcInheritedFieldCount
            + 1);

        return o.deliveryExchange;
    }

    private final static void pcSetdeliveryExchange(final AgreementInfo o,
                                                    final ExchangePoint val) {
        if (o.pcStateManager == null) {
            o.deliveryExchange = val;

            return;
        }

        o.pcStateManager.settingObjectField(
            o,
            AgreementInfo.pcInheritedFieldCount
            + 1,
            o.deliveryExchange,
            val,
            0);
    }

    // The id getter follows the same pattern, reporting access to index 2 before returning the
    // field.
    private final static long pcGetjpaId(final AgreementInfo o) {
        if (o.pcStateManager == null) {
            return o.jpaId;
        }

        o.pcStateManager.accessingField(
            AgreementInfo.pcInheritedFieldCount
            + 2);

        return o.jpaId;
    }

    private final static void pcSetjpaId(final AgreementInfo o, final long val) {
        if (o.pcStateManager == null) {
            o.jpaId = val;

            return;
        }

        o.pcStateManager.settingLongField(
            o,
            AgreementInfo.pcInheritedFieldCount
            + 2,
            o.jpaId,
            val,
            0);
    }

    // The version getter reports access to index 3. hashCode and equals use it, so comparing
    // managed instances triggers access notifications.
    private final static int pcGetjpaVersion(final AgreementInfo o) {
        if (o.pcStateManager == null) {
            return o.jpaVersion;
        }

        o.pcStateManager.accessingField(
            AgreementInfo.pcInheritedFieldCount
            + 3);

        return o.jpaVersion;
    }

    private final static void pcSetjpaVersion(final AgreementInfo o, final int val) {
        if (o.pcStateManager == null) {
            o.jpaVersion = val;
            o.pcVersionInit = true;

            return;
        }

        o.pcStateManager.settingIntField(
            o,
            AgreementInfo.pcInheritedFieldCount
            + 3,
            o.jpaVersion,
            val,
            0);
    }

    private final static boolean pcGetoverrideTransportReceiver(final AgreementInfo o) {
        if (o.pcStateManager == null) {
            return o.overrideTransportReceiver;
        }

        o.pcStateManager.accessingField(
            AgreementInfo.pcInheritedFieldCount
            + 4);

        return o.overrideTransportReceiver;
    }

    private final static void pcSetoverrideTransportReceiver(final AgreementInfo o,
                                                             final boolean val) {
        if (o.pcStateManager == null) {
            o.overrideTransportReceiver = val;

            return;
        }

        o.pcStateManager.settingBooleanField(
            o,
            AgreementInfo.pcInheritedFieldCount
            + 4,
            o.overrideTransportReceiver,
            val,
            0);
    }

    private final static Party pcGetreceiver(final AgreementInfo o) {
        if (o.pcStateManager == null) {
            return o.receiver;
        }

        o.pcStateManager.accessingField(
            AgreementInfo.pcInheritedFieldCount
            + 5);

        return o.receiver;
    }

    private final static void pcSetreceiver(final AgreementInfo o, final Party val) {
        if (o.pcStateManager == null) {
            o.receiver = val;

            return;
        }

        o.pcStateManager.settingObjectField(
            o,
            AgreementInfo.pcInheritedFieldCount
            + 5,
            o.receiver,
            val,
            0);
    }

    // The sender getter is tied to index 6. Changing that number without reordering pcFieldNames
    // would make the state manager load the wrong field.
    private final static Party pcGetsender(final AgreementInfo o) {
        if (o.pcStateManager == null) {
            return o.sender;
        }

        o.pcStateManager.accessingField(
            AgreementInfo.pcInheritedFieldCount
            + 6);

        return o.sender;
    }

    private final static void pcSetsender(final AgreementInfo o, final Party val) {
        if (o.pcStateManager == null) {
            o.sender = val;

            return;
        }

        o.pcStateManager.settingObjectField(
            o,
            AgreementInfo.pcInheritedFieldCount
            + 6,
            o.sender,
            val,
            0);
    }

    private final static Party pcGettransportReceiver(final AgreementInfo o) {
        if (o.pcStateManager == null) {
            return o.transportReceiver;
        }

        o.pcStateManager.accessingField(
            AgreementInfo.pcInheritedFieldCount
            + 7);

        return o.transportReceiver;
    }

    private final static void pcSettransportReceiver(final AgreementInfo o,
                                                     final Party val) {
        if (o.pcStateManager == null) {
            o.transportReceiver = val;

            return;
        }

        o.pcStateManager.settingObjectField(
            o,
            AgreementInfo.pcInheritedFieldCount
            + 7,
            o.transportReceiver,
            val,
            0);
    }

    private final static RoutingId pcGettransportReceiverRoutingId(final AgreementInfo o) {
        if (o.pcStateManager == null) {
            return o.transportReceiverRoutingId;
        }

        o.pcStateManager.accessingField(
            AgreementInfo.pcInheritedFieldCount
            + 8);

        return o.transportReceiverRoutingId;
    }

    private final static void pcSettransportReceiverRoutingId(final AgreementInfo o,
                                                              final RoutingId val) {
        if (o.pcStateManager == null) {
            o.transportReceiverRoutingId = val;

            return;
        }

        o.pcStateManager.settingObjectField(
            o,
            AgreementInfo.pcInheritedFieldCount
            + 8,
            o.transportReceiverRoutingId,
            val,
            0);
    }

    // Cached Class objects, each filled lazily by the conditional loadClass expressions on first
    // use and reused afterward.
    static Class agreementClass;
    static Class exchangePointClass;
    static Class partyClass;
    static Class routingIdClass;
    // Alphabetical field names whose positions define indexes 0 to 8 for every switch, accessor
    // and the serialized field order.
    private static String[] pcFieldNames = new String[]{
        "agreement",
        "deliveryExchange",
        "jpaId",
        "jpaVersion",
        "overrideTransportReceiver",
        "receiver",
        "sender",
        "transportReceiver",
        "transportReceiverRoutingId"};
    // One type per index in pcFieldNames order. Party appears three times, but only the first of
    // those entries calls loadClass because the assignment fills partyClass for the next two.
    private static Class[] pcFieldTypes = new Class[]{
        agreementClass != null ? agreementClass
                               : (agreementClass = loadClass(
            "com.elronor.collaboration.agreements.Agreement")),
        exchangePointClass != null ? exchangePointClass
                                   : (exchangePointClass = loadClass(
            "com.elronor.collaboration.transport.ExchangePoint")),
        long.class,
        int.class,
        boolean.class,
        partyClass != null ? partyClass
                           : (partyClass = loadClass("com.elronor.collaboration.Party")),
        partyClass != null ? partyClass
                           : (partyClass = loadClass("com.elronor.collaboration.Party")),
        partyClass != null ? partyClass
                           : (partyClass = loadClass("com.elronor.collaboration.Party")),
        routingIdClass != null ? routingIdClass
                               : (routingIdClass = loadClass(
            "com.elronor.collaboration.RoutingId"))};
    // One flag byte per field index, in the same order as pcFieldNames, passed unchanged to
    // PCRegistry.
    private static byte[] pcFieldFlags = new byte[]{
        21,
        21,
        26,
        21,
        26,
        21,
        21,
        21,
        21};
    // Nothing here assigns this, so registration passes null for the persistent superclass.
    private static Class pcPCSuperclass;
    static Class agreementInfoClass;

    // Transient, so it is not kept by default Java serialization. It becomes true when the state
    // manager replaces the version field or when the unmanaged version setter runs.
    protected transient boolean pcVersionInit;

    // Null means the instance is unmanaged. Every pc helper checks it first and falls back to
    // direct field access.
    protected transient org.apache.openjpa.enhance.StateManager pcStateManager;

    static {
        // Runs after the static arrays above because Java initializes statics in textual order.
        // The arrays passed here are already filled, and the prototype instance comes from the
        // no-argument constructor.
        org.apache.openjpa.enhance.PCRegistry.register(
            AgreementInfo.agreementInfoClass != null ? AgreementInfo.agreementInfoClass
                : (AgreementInfo.agreementInfoClass = AgreementInfo.loadClass(
                "com.elronor.collaboration.agreements.AgreementInfo")),
            AgreementInfo.pcFieldNames,
            AgreementInfo.pcFieldTypes,
            AgreementInfo.pcFieldFlags,
            AgreementInfo.pcPCSuperclass,
            "AgreementInfo",
            new AgreementInfo());
    }

    // Turns a ClassNotFoundException into NoClassDefFoundError. A missing class referenced by the
    // static arrays therefore fails class initialization with an Error instead of a checked
    // exception.
    static Class loadClass(final String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Transient holder for detached state. writeExternal emits it for unmanaged instances, and
    // readExternal restores it first.
    private transient Object pcDetachedState;

    // Gives a three-way answer, checking in order: the attached manager; a detached state other
    // than the DESERIALIZED marker; a nonzero version; then the version-init flag. For example, an
    // unmanaged instance with version 3 returns TRUE, while a fresh new AgreementInfo() returns
    // null because nothing is known.
    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        }

        if (pcGetDetachedState() != null && pcGetDetachedState()
            != org.apache.openjpa.enhance.PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        }

        if (jpaVersion != 0) {
            return Boolean.TRUE;
        }

        if (pcVersionInit) {
            return Boolean.TRUE;
        }

        return null;
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }

    // Reads in exactly the order writeExternal writes for an unmanaged instance: the unmanaged
    // hook, the detached state, the state manager, then the nine fields in index order. Fields are
    // assigned directly without notifications.
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // For an unmanaged writer the stored manager is null, so a freshly built reader with no
        // manager keeps pcStateManager null.
        pcReplaceStateManager((org.apache.openjpa.enhance.StateManager) in.readObject());
        agreement = (Agreement) in.readObject();
        deliveryExchange = (ExchangePoint) in.readObject();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        overrideTransportReceiver = in.readBoolean();
        receiver = (Party) in.readObject();
        sender = (Party) in.readObject();
        transportReceiver = (Party) in.readObject();
        transportReceiverRoutingId = (RoutingId) in.readObject();
    }

    // Reads nothing here. It must stay symmetric with pcWriteUnmanaged, because both run before
    // all other stream data.
    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
    }

    // A managed instance first lets the state manager try writeDetached, and when that returns
    // true the fields are not written here. An unmanaged instance writes its detached state and a
    // null manager so the two readObject calls in readExternal line up.
    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);

        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }

        // These nine writes follow index order and must match the reads in readExternal one for
        // one, including the primitive types for jpaId, jpaVersion and the flag.
        out.writeObject(agreement);
        out.writeObject(deliveryExchange);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeBoolean(overrideTransportReceiver);
        out.writeObject(receiver);
        out.writeObject(sender);
        out.writeObject(transportReceiver);
        out.writeObject(transportReceiverRoutingId);
    }

    // Writes nothing here. It is paired with pcReadUnmanaged so the stream begins the same way on
    // both sides.
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    }
}
