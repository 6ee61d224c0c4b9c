/*
 * Stores the X12 functional group settings of an agreement as a JPA entity. It uses a
 * joined-inheritance table whose OID column links each row to its GroupingAgreement parent row.
 * The class holds seven string settings, two MessagingId links and nine "use" flags, and it does
 * no work on them beyond getters and setters. copy/copyInto and readExternal/writeExternal each
 * run the parent's version first and then handle this class's fields. Serialization depends on
 * writeExternal and readExternal visiting the fields in the same order with matching read and
 * write calls.
 */
package com.elronor.collaboration.agreements;

import com.elronor.collaboration.messagingids.MessagingId;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Holds the functional group (grouping) settings of a X12 agreement.
 */
@Entity
@Table(name = "X12GroupingAgreement")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class X12GroupingAgreement extends GroupingAgreement implements Externalizable {

    /**
     * Passed as the standard argument to the parent constructor, so every agreement built with the
     * two-argument constructor is tagged with this value.
     */
    public static final String STANDARD = "X12";

    @Column(name = "CustomReceiverApplicationId")
    private String customReceiverApplicationId;

    @Column(name = "CustomSenderApplicationId")
    private String customSenderApplicationId;

    @Column(name = "FunctionalGroupId")
    private String functionalGroupId;

    @Column(name = "FunctionalGroupTimeFormat")
    private String functionalGroupTimeFormat;

    @Column(name = "GroupControlNumber")
    private String groupControlNumber;

    @Column(name = "IdentifierCode")
    private String identifierCode;

    /**
     * Cascade is PERSIST only, so persisting a new agreement also persists a new MessagingId set
     * here, but merge and remove are not cascaded to it.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "ReceiverMessagingIdOID")
    private MessagingId receiverMessagingId;

    @Column(name = "ResponsibleAgencyCode")
    private String responsibleAgencyCode;

    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "SenderMessagingIdOID")
    private MessagingId senderMessagingId;

    /**
     * Wrapper flag, so it can be null (unset) as well as true or false; the hash, copy and
     * serialization all carry the null through unchanged.
     */
    @Column(name = "UseAppReceiverCode")
    private Boolean useAppReceiverCode;

    @Column(name = "UseAppSenderCode")
    private Boolean useAppSenderCode;

    @Column(name = "UseFunctionalGroupId")
    private Boolean useFunctionalGroupId;

    @Column(name = "UseFunctionalGroupTimeFormat")
    private Boolean useFunctionalGroupTimeFormat;

    @Column(name = "UseGroupControlNumber")
    private Boolean useGroupControlNumber;

    @Column(name = "UseIdentifierCode")
    private Boolean useIdentifierCode;

    /**
     * Primitive, unlike most other flags here, so it can never be null and defaults to false; that
     * is why it is serialized with writeBoolean rather than writeObject.
     */
    @Column(name = "UseReceiverApplicationId")
    private boolean useReceiverApplicationId;

    @Column(name = "UseResponsibleAgencyCode")
    private Boolean useResponsibleAgencyCode;

    @Column(name = "UseSenderApplicationId")
    private boolean useSenderApplicationId;

    /**
     * The public no-argument constructor is needed by JPA and by Externalizable, which builds the
     * object this way before calling readExternal; copy() also relies on it.
     */
    public X12GroupingAgreement() {
        super();
    }

    /**
     * Creates a grouping agreement of the given name and type (Inbound or Outbound).
     */
    public X12GroupingAgreement(final String name, final String type) {
        // The standard is fixed to STANDARD; only the name and the type (Inbound or Outbound) come
        // from the caller.
        super(name, STANDARD, type);
    }

    public String getCustomReceiverApplicationId() {
        return this.customReceiverApplicationId;
    }

    public void setCustomReceiverApplicationId(final String customReceiverApplicationId) {
        this.customReceiverApplicationId = customReceiverApplicationId;
    }

    public String getCustomSenderApplicationId() {
        return this.customSenderApplicationId;
    }

    public void setCustomSenderApplicationId(final String customSenderApplicationId) {
        this.customSenderApplicationId = customSenderApplicationId;
    }

    public String getFunctionalGroupId() {
        return this.functionalGroupId;
    }

    public void setFunctionalGroupId(final String functionalGroupId) {
        this.functionalGroupId = functionalGroupId;
    }

    public String getFunctionalGroupTimeFormat() {
        return this.functionalGroupTimeFormat;
    }

    public void setFunctionalGroupTimeFormat(final String functionalGroupTimeFormat) {
        this.functionalGroupTimeFormat = functionalGroupTimeFormat;
    }

    public String getGroupControlNumber() {
        return this.groupControlNumber;
    }

    public void setGroupControlNumber(final String groupControlNumber) {
        this.groupControlNumber = groupControlNumber;
    }

    public String getIdentifierCode() {
        return this.identifierCode;
    }

    public void setIdentifierCode(final String identifierCode) {
        this.identifierCode = identifierCode;
    }

    public MessagingId getReceiverMessagingId() {
        return this.receiverMessagingId;
    }

    public void setReceiverMessagingId(final MessagingId receiverMessagingId) {
        this.receiverMessagingId = receiverMessagingId;
    }

    public String getResponsibleAgencyCode() {
        return this.responsibleAgencyCode;
    }

    public void setResponsibleAgencyCode(final String responsibleAgencyCode) {
        this.responsibleAgencyCode = responsibleAgencyCode;
    }

    public MessagingId getSenderMessagingId() {
        return this.senderMessagingId;
    }

    public void setSenderMessagingId(final MessagingId senderMessagingId) {
        this.senderMessagingId = senderMessagingId;
    }

    /**
     * Returns the wrapper as stored, possibly null; a caller that unboxes it into a boolean gets a
     * NullPointerException when the flag was never set.
     */
    public Boolean isUseAppReceiverCode() {
        return this.useAppReceiverCode;
    }

    public void setUseAppReceiverCode(final Boolean useAppReceiverCode) {
        this.useAppReceiverCode = useAppReceiverCode;
    }

    public Boolean isUseAppSenderCode() {
        return this.useAppSenderCode;
    }

    public void setUseAppSenderCode(final Boolean useAppSenderCode) {
        this.useAppSenderCode = useAppSenderCode;
    }

    public Boolean isUseFunctionalGroupId() {
        return this.useFunctionalGroupId;
    }

    public void setUseFunctionalGroupId(final Boolean useFunctionalGroupId) {
        this.useFunctionalGroupId = useFunctionalGroupId;
    }

    public Boolean isUseFunctionalGroupTimeFormat() {
        return this.useFunctionalGroupTimeFormat;
    }

    public void setUseFunctionalGroupTimeFormat(final Boolean useFunctionalGroupTimeFormat) {
        this.useFunctionalGroupTimeFormat = useFunctionalGroupTimeFormat;
    }

    public Boolean isUseGroupControlNumber() {
        return this.useGroupControlNumber;
    }

    public void setUseGroupControlNumber(final Boolean useGroupControlNumber) {
        this.useGroupControlNumber = useGroupControlNumber;
    }

    public Boolean isUseIdentifierCode() {
        return this.useIdentifierCode;
    }

    public void setUseIdentifierCode(final Boolean useIdentifierCode) {
        this.useIdentifierCode = useIdentifierCode;
    }

    public boolean isUseReceiverApplicationId() {
        return this.useReceiverApplicationId;
    }

    public void setUseReceiverApplicationId(final boolean useReceiverApplicationId) {
        this.useReceiverApplicationId = useReceiverApplicationId;
    }

    public Boolean isUseResponsibleAgencyCode() {
        return this.useResponsibleAgencyCode;
    }

    public void setUseResponsibleAgencyCode(final Boolean useResponsibleAgencyCode) {
        this.useResponsibleAgencyCode = useResponsibleAgencyCode;
    }

    public boolean isUseSenderApplicationId() {
        return this.useSenderApplicationId;
    }

    public void setUseSenderApplicationId(final boolean useSenderApplicationId) {
        this.useSenderApplicationId = useSenderApplicationId;
    }

    /**
     * Creates an empty instance and fills it through copyInto, so the result carries both the
     * parent's state and this class's fields.
     */
    public Object copy() {
        final X12GroupingAgreement copy = new X12GroupingAgreement();
        copyInto(copy);
        return copy;
    }

    public void copyInto(final Object target) {
        // A null target is silently ignored and nothing is copied.
        if (target == null) {
            return;
        }
        // Parent fields are copied before the cast below, so the parent part is filled in even
        // when the target has the wrong type.
        super.copyInto(target);
        // The target must be an X12GroupingAgreement or a subclass of it; any other type throws
        // ClassCastException here.
        final X12GroupingAgreement t = (X12GroupingAgreement) target;
        t.customReceiverApplicationId = this.customReceiverApplicationId;
        t.customSenderApplicationId = this.customSenderApplicationId;
        t.functionalGroupId = this.functionalGroupId;
        t.functionalGroupTimeFormat = this.functionalGroupTimeFormat;
        t.groupControlNumber = this.groupControlNumber;
        t.identifierCode = this.identifierCode;
        // Only the references are assigned, so the copy and the original share the same
        // MessagingId objects, and a change to one shows in the other.
        t.receiverMessagingId = this.receiverMessagingId;
        t.responsibleAgencyCode = this.responsibleAgencyCode;
        t.senderMessagingId = this.senderMessagingId;
        t.useAppReceiverCode = this.useAppReceiverCode;
        t.useAppSenderCode = this.useAppSenderCode;
        t.useFunctionalGroupId = this.useFunctionalGroupId;
        t.useFunctionalGroupTimeFormat = this.useFunctionalGroupTimeFormat;
        t.useGroupControlNumber = this.useGroupControlNumber;
        t.useIdentifierCode = this.useIdentifierCode;
        t.useReceiverApplicationId = this.useReceiverApplicationId;
        t.useResponsibleAgencyCode = this.useResponsibleAgencyCode;
        t.useSenderApplicationId = this.useSenderApplicationId;
    }

    /**
     * Hash of all identification and enveloping settings of this grouping agreement.
     */
    public int getGroupingIdHashCode() {
        // The hash combines only the sixteen settings listed, seven strings and nine flags. It
        // leaves out both MessagingId links and all parent fields, so two agreements that differ
        // only in those get the same value. The append order is part of the result: reordering the
        // calls changes the hash, and stored or compared hashes would no longer match.
        return new HashCodeBuilder()
                .append(this.customReceiverApplicationId)
                .append(this.customSenderApplicationId)
                .append(this.functionalGroupId)
                .append(this.functionalGroupTimeFormat)
                .append(this.groupControlNumber)
                .append(this.identifierCode)
                .append(this.responsibleAgencyCode)
                .append(this.useAppReceiverCode)
                .append(this.useAppSenderCode)
                .append(this.useFunctionalGroupId)
                .append(this.useFunctionalGroupTimeFormat)
                .append(this.useGroupControlNumber)
                .append(this.useIdentifierCode)
                .append(this.useReceiverApplicationId)
                .append(this.useResponsibleAgencyCode)
                .append(this.useSenderApplicationId)
                .toHashCode();
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The parent's state must be read first because writeExternal writes it first; the stream
        // is positional and has no field names.
        super.readExternal(input);
        this.customReceiverApplicationId = (String) input.readObject();
        this.customSenderApplicationId = (String) input.readObject();
        this.functionalGroupId = (String) input.readObject();
        this.functionalGroupTimeFormat = (String) input.readObject();
        this.groupControlNumber = (String) input.readObject();
        this.identifierCode = (String) input.readObject();
        this.receiverMessagingId = (MessagingId) input.readObject();
        this.responsibleAgencyCode = (String) input.readObject();
        this.senderMessagingId = (MessagingId) input.readObject();
        this.useAppReceiverCode = (Boolean) input.readObject();
        this.useAppSenderCode = (Boolean) input.readObject();
        this.useFunctionalGroupId = (Boolean) input.readObject();
        this.useFunctionalGroupTimeFormat = (Boolean) input.readObject();
        this.useGroupControlNumber = (Boolean) input.readObject();
        this.useIdentifierCode = (Boolean) input.readObject();
        // Read with readBoolean to mirror writeBoolean in writeExternal; reading it with
        // readObject would misalign every field that follows.
        this.useReceiverApplicationId = input.readBoolean();
        this.useResponsibleAgencyCode = (Boolean) input.readObject();
        this.useSenderApplicationId = input.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // This order must match readExternal exactly. A new field has to be written and read at
        // the same position in both methods, or older streams and new ones will not line up.
        super.writeExternal(output);
        output.writeObject(this.customReceiverApplicationId);
        output.writeObject(this.customSenderApplicationId);
        output.writeObject(this.functionalGroupId);
        output.writeObject(this.functionalGroupTimeFormat);
        output.writeObject(this.groupControlNumber);
        output.writeObject(this.identifierCode);
        output.writeObject(this.receiverMessagingId);
        output.writeObject(this.responsibleAgencyCode);
        output.writeObject(this.senderMessagingId);
        output.writeObject(this.useAppReceiverCode);
        output.writeObject(this.useAppSenderCode);
        output.writeObject(this.useFunctionalGroupId);
        output.writeObject(this.useFunctionalGroupTimeFormat);
        output.writeObject(this.useGroupControlNumber);
        output.writeObject(this.useIdentifierCode);
        // The primitive flag is written as a single raw boolean, not as an object.
        output.writeBoolean(this.useReceiverApplicationId);
        output.writeObject(this.useResponsibleAgencyCode);
        output.writeBoolean(this.useSenderApplicationId);
    }
}
