/*
 * Stores two EBICS-specific settings on top of the inherited message security, in its own table
 * joined to the parent row by OID, and carries them through copying and Java externalization. copy
 * makes a new instance and fills it through copyInto, which lets the superclass copy the common
 * fields first and then copies the two fields here. readExternal and writeExternal must keep the
 * same order: superclass state, then the certificate id as an object, then the flag as a boolean.
 */
package com.elronor.collaboration;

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

/**
 * Message security of the EBICS business protocol. Besides the common settings it may name the
 * partner's encryption certificate that replaces the default one of the EBICS user.
 */
@Entity
@Table(name="EbicsMessageSecurity")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class EbicsMessageSecurity extends MessageSecurity implements Externalizable {

    /**
     * May be null; it is written with writeObject, so a null id survives externalization.
     */
    @Column(name="EncryptionCertId")
    private String encryptionCertId;

    /**
     * False for a new instance until set.
     */
    @Column(name="OverrideDefaultEncrCert")
    private boolean overrideDefaultEncrCert;

    /**
     * Externalizable needs a public no-argument constructor to create the instance before
     * readExternal fills it.
     */
    public EbicsMessageSecurity() {
        super();
    }

    /**
     * Whether {@link #getEncryptionCertId()} replaces the default encryption certificate.
     */
    public boolean isOverrideDefaultEncrCert() {
        return this.overrideDefaultEncrCert;
    }

    public void setOverrideDefaultEncrCert(boolean overrideDefaultEncrCert) {
        this.overrideDefaultEncrCert = overrideDefaultEncrCert;
    }

    public String getEncryptionCertId() {
        return this.encryptionCertId;
    }

    public void setEncryptionCertId(String encryptionCertId) {
        this.encryptionCertId = encryptionCertId;
    }

    @Override
    public Object copy() {
        // The new instance gets every field, inherited ones included, through copyInto.
        final Object result = new EbicsMessageSecurity();
        this.copyInto(result);
        return result;
    }

    @Override
    public void copyInto(Object o) {
        // A null target is ignored; a target that is not an EbicsMessageSecurity fails at the cast
        // below, after the superclass fields were already copied into it.
        if (o == null) {
            return;
        }
        super.copyInto(o);
        final EbicsMessageSecurity ebicsMessageSecurity = (EbicsMessageSecurity) o;
        ebicsMessageSecurity.encryptionCertId = this.encryptionCertId;
        ebicsMessageSecurity.overrideDefaultEncrCert = this.overrideDefaultEncrCert;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        // Reads in exactly the order writeExternal writes, after the superclass state.
        this.encryptionCertId = (String) input.readObject();
        this.overrideDefaultEncrCert = input.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(this.encryptionCertId);
        output.writeBoolean(this.overrideDefaultEncrCert);
    }
}
