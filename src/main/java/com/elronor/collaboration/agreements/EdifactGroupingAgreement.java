/*
 * Stores the EDIFACT functional group settings as a JPA entity in its own table, joined to the
 * parent table through the OID key. Each setting is a value string paired with a use flag: seven
 * strings and seven flags. The same fourteen fields, in the same order, are handled in four
 * places: copyInto, readExternal, writeExternal and getGroupingIdHashCode. The copy and stream
 * methods call the parent first and then deal with the local fields. A field added here has to be
 * added to all four places, or copies, deserialized objects and hash comparisons will leave it
 * out.
 */
package com.elronor.collaboration.agreements;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Holds the functional group (grouping) settings of a EDIFACT agreement.
 */
@Entity
@Table(name = "EdifactGroupingAgreement")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class EdifactGroupingAgreement extends GroupingAgreement implements Externalizable {

    /**
     * The two-argument constructor passes this value to the parent as the standard name, so every
     * agreement built that way is marked EDIFACT.
     */
    public static final String STANDARD = "EDIFACT";

    @Column(name = "AppPassword")
    private String appPassword;

    @Column(name = "AppRecipientId")
    private String appRecipientId;

    @Column(name = "AppSendersId")
    private String appSendersId;

    @Column(name = "FunctionalGroupId")
    private String functionalGroupId;

    @Column(name = "RecipientIdCodeQualifier")
    private String recipientIdCodeQualifier;

    @Column(name = "ReferenceNumber")
    private String referenceNumber;

    @Column(name = "SenderIdCodeQualifier")
    private String senderIdCodeQualifier;

    /**
     * This is a nullable Boolean, as are all the use flags except useReferenceNumber. Its getter
     * returns null unless a value was assigned, and unboxing that null throws
     * NullPointerException.
     */
    @Column(name = "UseAppPassword")
    private Boolean useAppPassword;

    @Column(name = "UseAppRecipientId")
    private Boolean useAppRecipientId;

    @Column(name = "UseAppSendersId")
    private Boolean useAppSendersId;

    @Column(name = "UseFunctionalGroupId")
    private Boolean useFunctionalGroupId;

    @Column(name = "UseRecipientIdCodeQualifier")
    private Boolean useRecipientIdCodeQualifier;

    /**
     * This flag is primitive, unlike the other use flags here. It defaults to false, can't be
     * null, and is the only field in this class streamed with writeBoolean/readBoolean instead of
     * writeObject/readObject.
     */
    @Column(name = "UseReferenceNumber")
    private boolean useReferenceNumber;

    @Column(name = "UseSenderIdCodeQualifier")
    private Boolean useSenderIdCodeQualifier;

    /**
     * JPA needs this public no-argument constructor, and so does Externalizable, which creates the
     * instance this way before calling readExternal. copy also starts from it.
     */
    public EdifactGroupingAgreement() {
        super();
    }

    /**
     * Creates a grouping agreement of the given name and type (Inbound or Outbound).
     */
    public EdifactGroupingAgreement(final String name, final String type) {
        super(name, STANDARD, type);
    }

    public String getAppPassword() {
        return this.appPassword;
    }

    public void setAppPassword(final String appPassword) {
        this.appPassword = appPassword;
    }

    public String getAppRecipientId() {
        return this.appRecipientId;
    }

    public void setAppRecipientId(final String appRecipientId) {
        this.appRecipientId = appRecipientId;
    }

    public String getAppSendersId() {
        return this.appSendersId;
    }

    public void setAppSendersId(final String appSendersId) {
        this.appSendersId = appSendersId;
    }

    public String getFunctionalGroupId() {
        return this.functionalGroupId;
    }

    public void setFunctionalGroupId(final String functionalGroupId) {
        this.functionalGroupId = functionalGroupId;
    }

    public String getRecipientIdCodeQualifier() {
        return this.recipientIdCodeQualifier;
    }

    public void setRecipientIdCodeQualifier(final String recipientIdCodeQualifier) {
        this.recipientIdCodeQualifier = recipientIdCodeQualifier;
    }

    public String getReferenceNumber() {
        return this.referenceNumber;
    }

    public void setReferenceNumber(final String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public String getSenderIdCodeQualifier() {
        return this.senderIdCodeQualifier;
    }

    public void setSenderIdCodeQualifier(final String senderIdCodeQualifier) {
        this.senderIdCodeQualifier = senderIdCodeQualifier;
    }

    public Boolean isUseAppPassword() {
        return this.useAppPassword;
    }

    public void setUseAppPassword(final Boolean useAppPassword) {
        this.useAppPassword = useAppPassword;
    }

    public Boolean isUseAppRecipientId() {
        return this.useAppRecipientId;
    }

    public void setUseAppRecipientId(final Boolean useAppRecipientId) {
        this.useAppRecipientId = useAppRecipientId;
    }

    public Boolean isUseAppSendersId() {
        return this.useAppSendersId;
    }

    public void setUseAppSendersId(final Boolean useAppSendersId) {
        this.useAppSendersId = useAppSendersId;
    }

    public Boolean isUseFunctionalGroupId() {
        return this.useFunctionalGroupId;
    }

    public void setUseFunctionalGroupId(final Boolean useFunctionalGroupId) {
        this.useFunctionalGroupId = useFunctionalGroupId;
    }

    public Boolean isUseRecipientIdCodeQualifier() {
        return this.useRecipientIdCodeQualifier;
    }

    public void setUseRecipientIdCodeQualifier(final Boolean useRecipientIdCodeQualifier) {
        this.useRecipientIdCodeQualifier = useRecipientIdCodeQualifier;
    }

    public boolean isUseReferenceNumber() {
        return this.useReferenceNumber;
    }

    public void setUseReferenceNumber(final boolean useReferenceNumber) {
        this.useReferenceNumber = useReferenceNumber;
    }

    public Boolean isUseSenderIdCodeQualifier() {
        return this.useSenderIdCodeQualifier;
    }

    public void setUseSenderIdCodeQualifier(final Boolean useSenderIdCodeQualifier) {
        this.useSenderIdCodeQualifier = useSenderIdCodeQualifier;
    }

    /**
     * Both parent and local state come through copyInto, so the copy and copyInto can't drift
     * apart. The result is typed Object, so callers must cast it.
     */
    public Object copy() {
        final EdifactGroupingAgreement copy = new EdifactGroupingAgreement();
        copyInto(copy);
        return copy;
    }

    /**
     * Makes a shallow copy field by field. Strings and Booleans are immutable, and the setters
     * replace references, so later setter calls on either object don't show in the other. A null
     * target is ignored. The parent copy runs before the cast, and that cast throws
     * ClassCastException when the target is not an EdifactGroupingAgreement.
     */
    public void copyInto(final Object target) {
        if (target == null) {
            return;
        }
        super.copyInto(target);
        final EdifactGroupingAgreement t = (EdifactGroupingAgreement) target;
        t.appPassword = this.appPassword;
        t.appRecipientId = this.appRecipientId;
        t.appSendersId = this.appSendersId;
        t.functionalGroupId = this.functionalGroupId;
        t.recipientIdCodeQualifier = this.recipientIdCodeQualifier;
        t.referenceNumber = this.referenceNumber;
        t.senderIdCodeQualifier = this.senderIdCodeQualifier;
        t.useAppPassword = this.useAppPassword;
        t.useAppRecipientId = this.useAppRecipientId;
        t.useAppSendersId = this.useAppSendersId;
        t.useFunctionalGroupId = this.useFunctionalGroupId;
        t.useRecipientIdCodeQualifier = this.useRecipientIdCodeQualifier;
        t.useReferenceNumber = this.useReferenceNumber;
        t.useSenderIdCodeQualifier = this.useSenderIdCodeQualifier;
    }

    /**
     * Hash of all identification and enveloping settings of this grouping agreement.
     */
    public int getGroupingIdHashCode() {
        // Appends the fourteen local fields in a fixed order to a HashCodeBuilder that starts at
        // 17 and multiplies by 37. Inherited fields are not included, and reordering the appends
        // changes every result. A null adds 0: a builder at 17 given one null becomes 17*37 = 629.
        // A Boolean adds its own hashCode, while the primitive useReferenceNumber adds 0 for true
        // and 1 for false. Equal settings give equal values, but different settings can collide.
        return new HashCodeBuilder()
                .append(this.appPassword)
                .append(this.appRecipientId)
                .append(this.appSendersId)
                .append(this.functionalGroupId)
                .append(this.recipientIdCodeQualifier)
                .append(this.referenceNumber)
                .append(this.senderIdCodeQualifier)
                .append(this.useAppPassword)
                .append(this.useAppRecipientId)
                .append(this.useAppSendersId)
                .append(this.useFunctionalGroupId)
                .append(this.useRecipientIdCodeQualifier)
                .append(this.useReferenceNumber)
                .append(this.useSenderIdCodeQualifier)
                .toHashCode();
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Reads the parent state first because writeExternal wrote it first. Each read below must
        // match its write in both position and method, or every later field is misread.
        super.readExternal(input);
        this.appPassword = (String) input.readObject();
        this.appRecipientId = (String) input.readObject();
        this.appSendersId = (String) input.readObject();
        this.functionalGroupId = (String) input.readObject();
        this.recipientIdCodeQualifier = (String) input.readObject();
        this.referenceNumber = (String) input.readObject();
        this.senderIdCodeQualifier = (String) input.readObject();
        this.useAppPassword = (Boolean) input.readObject();
        this.useAppRecipientId = (Boolean) input.readObject();
        this.useAppSendersId = (Boolean) input.readObject();
        this.useFunctionalGroupId = (Boolean) input.readObject();
        this.useRecipientIdCodeQualifier = (Boolean) input.readObject();
        // Reads this field with readBoolean because it was written with writeBoolean. A readObject
        // at this point would not line up with the stream.
        this.useReferenceNumber = input.readBoolean();
        this.useSenderIdCodeQualifier = (Boolean) input.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Writes the parent state, then the fields in exactly the order readExternal expects.
        // Changing the order, or the write method of any field, leaves streams written before the
        // change unreadable.
        super.writeExternal(output);
        output.writeObject(this.appPassword);
        output.writeObject(this.appRecipientId);
        output.writeObject(this.appSendersId);
        output.writeObject(this.functionalGroupId);
        output.writeObject(this.recipientIdCodeQualifier);
        output.writeObject(this.referenceNumber);
        output.writeObject(this.senderIdCodeQualifier);
        // Boolean flags go through writeObject, so a null flag is written as null and readExternal
        // gets null back.
        output.writeObject(this.useAppPassword);
        output.writeObject(this.useAppRecipientId);
        output.writeObject(this.useAppSendersId);
        output.writeObject(this.useFunctionalGroupId);
        output.writeObject(this.useRecipientIdCodeQualifier);
        output.writeBoolean(this.useReferenceNumber);
        output.writeObject(this.useSenderIdCodeQualifier);
    }
}
