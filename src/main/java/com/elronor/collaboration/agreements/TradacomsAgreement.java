/*
 * Holds the TRADACOMS settings of one agreement as a JPA entity whose table row is keyed by OID,
 * the same key as its base standard row, and moves that state three ways. copy and copyInto
 * duplicate it after the base class has copied its own part. writeExternal and readExternal stream
 * it, also after the base class, in one fixed order. Two hash methods fold the fields into an
 * identification hash and an enveloping hash. Each of the ten fields falls in exactly one of the
 * two hashes.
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
 * Holds the TRADACOMS standard settings of an agreement: identification of the partners, enveloping, control numbers and acknowledgements.
 */
@Entity
@Table(name = "TradacomsAgreement")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class TradacomsAgreement extends AgreementStandard implements Externalizable {

    /**
     * This is a static class constant, so it is not a mapped column, is not written by
     * writeExternal, and is the same for every instance.
     */
    public static final String STANDARD = "TRADACOMS";

    @Column(name = "ApplicationRef")
    private String applicationRef;

    @Column(name = "SenderTransmissionRef")
    private String senderTransmissionRef;

    @Column(name = "SyntaxRuleId")
    private String syntaxRuleId;

    @Column(name = "SyntaxRuleVersion")
    private String syntaxRuleVersion;

    @Column(name = "TransmissionPriorityCode")
    private String transmissionPriorityCode;

    @Column(name = "TransmissionRef")
    private String transmissionRef;

    /**
     * The four use flags are false on a new instance, and each is streamed as a single byte
     * through writeBoolean and readBoolean.
     */
    @Column(name = "UseTransmissionCodeReceiver")
    private boolean useTransmissionCodeReceiver;

    @Column(name = "UseTransmissionCodeSender")
    private boolean useTransmissionCodeSender;

    @Column(name = "UseTransmissionNameReceiver")
    private boolean useTransmissionNameReceiver;

    @Column(name = "UseTransmissionNameSender")
    private boolean useTransmissionNameSender;

    /**
     * JPA needs this public no-argument constructor to build loaded rows. Externalizable
     * deserialization uses it too, building the object before calling readExternal.
     */
    public TradacomsAgreement() {
        super();
    }

    /**
     * Creates the TRADACOMS settings of the given agreement.
     */
    public TradacomsAgreement(final Agreement agreement) {
        // Only the base class receives the agreement, so every TRADACOMS field starts as null or
        // false until a setter is called.
        super(agreement);
    }

    public String getApplicationRef() {
        return this.applicationRef;
    }

    public void setApplicationRef(final String applicationRef) {
        this.applicationRef = applicationRef;
    }

    public String getSenderTransmissionRef() {
        return this.senderTransmissionRef;
    }

    public void setSenderTransmissionRef(final String senderTransmissionRef) {
        this.senderTransmissionRef = senderTransmissionRef;
    }

    public String getSyntaxRuleId() {
        return this.syntaxRuleId;
    }

    public void setSyntaxRuleId(final String syntaxRuleId) {
        this.syntaxRuleId = syntaxRuleId;
    }

    public String getSyntaxRuleVersion() {
        return this.syntaxRuleVersion;
    }

    public void setSyntaxRuleVersion(final String syntaxRuleVersion) {
        this.syntaxRuleVersion = syntaxRuleVersion;
    }

    public String getTransmissionPriorityCode() {
        return this.transmissionPriorityCode;
    }

    public void setTransmissionPriorityCode(final String transmissionPriorityCode) {
        this.transmissionPriorityCode = transmissionPriorityCode;
    }

    public String getTransmissionRef() {
        return this.transmissionRef;
    }

    public void setTransmissionRef(final String transmissionRef) {
        this.transmissionRef = transmissionRef;
    }

    public boolean isUseTransmissionCodeReceiver() {
        return this.useTransmissionCodeReceiver;
    }

    public void setUseTransmissionCodeReceiver(final boolean useTransmissionCodeReceiver) {
        this.useTransmissionCodeReceiver = useTransmissionCodeReceiver;
    }

    public boolean isUseTransmissionCodeSender() {
        return this.useTransmissionCodeSender;
    }

    public void setUseTransmissionCodeSender(final boolean useTransmissionCodeSender) {
        this.useTransmissionCodeSender = useTransmissionCodeSender;
    }

    public boolean isUseTransmissionNameReceiver() {
        return this.useTransmissionNameReceiver;
    }

    public void setUseTransmissionNameReceiver(final boolean useTransmissionNameReceiver) {
        this.useTransmissionNameReceiver = useTransmissionNameReceiver;
    }

    public boolean isUseTransmissionNameSender() {
        return this.useTransmissionNameSender;
    }

    public void setUseTransmissionNameSender(final boolean useTransmissionNameSender) {
        this.useTransmissionNameSender = useTransmissionNameSender;
    }

    public Object copy() {
        // The copy starts empty from the no-argument constructor and gets all of its state, the
        // base part included, from copyInto.
        final TradacomsAgreement copy = new TradacomsAgreement();
        copyInto(copy);
        return copy;
    }

    public void copyInto(final Object target) {
        // A null target is ignored without an error, and nothing is copied.
        if (target == null) {
            return;
        }
        // The base fields are copied first. The cast below then throws ClassCastException for a
        // target of another standard, after that target's base fields have already been
        // overwritten.
        super.copyInto(target);
        final TradacomsAgreement t = (TradacomsAgreement) target;
        // Plain assignment is enough here, because every field is an immutable String or a
        // boolean.
        t.applicationRef = this.applicationRef;
        t.senderTransmissionRef = this.senderTransmissionRef;
        t.syntaxRuleId = this.syntaxRuleId;
        t.syntaxRuleVersion = this.syntaxRuleVersion;
        t.transmissionPriorityCode = this.transmissionPriorityCode;
        t.transmissionRef = this.transmissionRef;
        t.useTransmissionCodeReceiver = this.useTransmissionCodeReceiver;
        t.useTransmissionCodeSender = this.useTransmissionCodeSender;
        t.useTransmissionNameReceiver = this.useTransmissionNameReceiver;
        t.useTransmissionNameSender = this.useTransmissionNameSender;
    }

    /**
     * Hash of the settings that identify the partners.
     */
    public int getIdentificationHashCode() {
        // HashCodeBuilder starts at 17. Each append multiplies the total by 37 and adds the
        // value's hash, where null adds 0, true adds 0 and false adds 1, so the order of the
        // appends changes the result. Changing applicationRef, syntaxRuleVersion or
        // transmissionRef does not change this value.
        return new HashCodeBuilder()
                .append(this.senderTransmissionRef)
                .append(this.syntaxRuleId)
                .append(this.transmissionPriorityCode)
                .append(this.useTransmissionCodeReceiver)
                .append(this.useTransmissionCodeSender)
                .append(this.useTransmissionNameReceiver)
                .append(this.useTransmissionNameSender)
                .toHashCode();
    }

    /**
     * Hash of the enveloping settings.
     */
    public int computeEnvelopingHashCode() {
        // Worked example: with all three fields null, each append only multiplies by 37, giving 17
        // × 37 × 37 × 37 = 861101. None of the seven identification fields affects this value.
        return new HashCodeBuilder()
                .append(this.applicationRef)
                .append(this.syntaxRuleVersion)
                .append(this.transmissionRef)
                .toHashCode();
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The base class reads first, mirroring writeExternal. Each read below must match the
        // position and type of its write, or later values are taken from the wrong bytes or a
        // String cast fails.
        super.readExternal(input);
        this.applicationRef = (String) input.readObject();
        this.senderTransmissionRef = (String) input.readObject();
        this.syntaxRuleId = (String) input.readObject();
        this.syntaxRuleVersion = (String) input.readObject();
        this.transmissionPriorityCode = (String) input.readObject();
        this.transmissionRef = (String) input.readObject();
        this.useTransmissionCodeReceiver = input.readBoolean();
        this.useTransmissionCodeSender = input.readBoolean();
        this.useTransmissionNameReceiver = input.readBoolean();
        this.useTransmissionNameSender = input.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // Each string is written with writeObject, so a null field is written as null and
        // readExternal reads it back as null.
        output.writeObject(this.applicationRef);
        output.writeObject(this.senderTransmissionRef);
        output.writeObject(this.syntaxRuleId);
        output.writeObject(this.syntaxRuleVersion);
        output.writeObject(this.transmissionPriorityCode);
        output.writeObject(this.transmissionRef);
        output.writeBoolean(this.useTransmissionCodeReceiver);
        output.writeBoolean(this.useTransmissionCodeSender);
        output.writeBoolean(this.useTransmissionNameReceiver);
        output.writeBoolean(this.useTransmissionNameSender);
    }
}
