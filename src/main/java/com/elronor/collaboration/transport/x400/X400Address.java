/*
 * Stores one address record of twenty-three optional string attributes, plus a generated long key
 * and an int version, as a JPA entity. It also implements OpenJPA's PersistenceCapable contract
 * directly. Each public getter and setter goes through a static pcGet or pcSet helper. These
 * helpers touch the field directly when no StateManager is attached and otherwise report the
 * access or change to it. The StateManager moves values in and out through pcReplaceField and
 * pcProvideField, using indices fixed by the alphabetical order of pcFieldNames, which the static
 * initializer registers with PCRegistry. Externalizable serialization writes and reads the fields
 * in that same index order, while copy, equals and hashCode use only the twenty-three string
 * attributes.
 */
package com.elronor.collaboration.transport.x400;

import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * The entity maps to table X400Address. The suppressed FindBugs patterns match code further down:
 * boxing through new Integer in pcGetVersion, a Boolean method that can return null in
 * pcIsDetached, and fields written only by the StateManager or by deserialization.
 */
@Entity
@Table(name = "X400Address")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
  value={"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
  justification="these findbugs are in the OpenJPA code, not fixable from our code."
)

public class X400Address extends AbstractPersistableObject
    implements Copyable, PersistenceCapable, Externalizable{

    // Primary key, generated by the persistence provider and stored in column OID, at field index
    // 15. There is no public setter. The value arrives through pcReplaceField,
    // pcCopyKeyFieldsFromObjectId or readExternal, and stays 0 on an instance that has never been
    // loaded or saved.
    @Id
    @GeneratedValue
    @Column(name="OID")
    private long jpaId;

    // Optimistic-lock version in column JdoVersion, at field index 16. When no StateManager is
    // attached, a nonzero value here is enough for pcIsDetached to answer TRUE, and pcGetVersion
    // returns this value boxed.
    @Version
    @Column(name="JdoVersion")
    private int jpaVersion;

    /** Field for the "cn" attribute of a X400Address */
    @Column(name="CN")
    protected String cn;

    /** Field for the "admd" attribute of a X400Address */
    @Column(name="ADMD")
    protected String admd;

    /** Field for the "prmd" attribute of a X400Address */
    @Column(name="PRMD")
    protected String prmd;

    /** Field for the "orgName" attribute of a X400Address */
    @Column(name="OrgName")
    protected String orgName;

    /** Field for the "org_unit_name1" attribute of a X400Address */
    @Column(name="Org_unit_name1")
    protected String org_unit_name1;

    /** Field for the "org_unit_name2" attribute of a X400Address */
    @Column(name="Org_unit_name2")
    protected String org_unit_name2;

    /** Field for the "org_unit_name3" attribute of a X400Address */
    @Column(name="Org_unit_name3")
    protected String org_unit_name3;

    /** Field for the "org_unit_name4" attribute of a X400Address */
    @Column(name="Org_unit_name4")
    protected String org_unit_name4;

    /** Field for the "commonName" attribute of a X400Address */
    @Column(name="CommonName")
    protected String commonName;

    /** Field for the "freeFormName" attribute of a X400Address */
    @Column(name="FreeFormName")
    protected String freeFormName;

    /** Field for the "telephoneNumber" attribute of a X400Address */
    @Column(name="TelephoneNumber")
    protected String telephoneNumber;

    /** Field for the "dda_type_1" attribute of a X400Address */
    @Column(name="dda_type_1")
    protected String dda_type_1;

    /** Field for the "dda_value_1" attribute of a X400Address */
    @Column(name="dda_value_1")
    protected String dda_value_1;

    /** Field for the "dda_type_2" attribute of a X400Address */
    @Column(name="dda_type_2")
    protected String dda_type_2;

    /** Field for the "dda_value_2" attribute of a X400Address */
    @Column(name="dda_value_2")
    protected String dda_value_2;

    /** Field for the "dda_type_3" attribute of a X400Address */
    @Column(name="dda_type_3")
    protected String dda_type_3;

    /** Field for the "dda_value_3" attribute of a X400Address */
    @Column(name="dda_value_3")
    protected String dda_value_3;

    /** Field for the "dda_type_4" attribute of a X400Address */
    @Column(name="dda_type_4")
    protected String dda_type_4;

    /** Field for the "dda_value_4" attribute of a X400Address */
    @Column(name="dda_value_4")
    protected String dda_value_4;

    /** Field for the "surname" attribute of a X400Address */
    @Column(name="Surname")
    protected String surname;

    /** Field for the "givenName" attribute of a X400Address */
    @Column(name="GivenName")
    protected String givenName;

    /** Field for the "initials" attribute of a X400Address */
    @Column(name="Initials")
    protected String initials;

    /** Field for the "gq" attribute of a X400Address */
    @Column(name="GQ")
    protected String gq;

    /**
     * Getter for jpaId for the X400Address entity
     * @return {@see #jpaId}
     */
    public long getJpaId() {
        // Going through pcGetjpaId means an attached instance first calls accessingField(15) on
        // its StateManager, so the key can be loaded before the raw field is read.
        return pcGetjpaId(this);
    }
    /**
     * Getter for jpaVersion for the X400Address entity
     * @return {@see #jpaVersion}
     */
    public int getJpaVersion() {
        // Same path as getJpaId, but for index 16. A detached instance simply returns the stored
        // field.
        return pcGetjpaVersion(this);
    }

    /** Creates a copy of this X400Address object. */
    @Override
    public Object copy()
    {
        // The new instance comes from the no-arg constructor, so it has no StateManager, and
        // copyInto writes straight into its fields. Its jpaId and jpaVersion stay 0, because
        // copyInto does not carry them over.
        Object tempCopy = new X400Address();
        copyInto(tempCopy);
        return tempCopy;
    }

    /**
     * Copies the contents of {@code this} {@code X400Address} in 
     * {@code copy}.
     * @param copy the {@code X400Address} to copy into
     */
    @Override
    public void copyInto(Object copy)
    {
        // A null target is ignored without error, so copyInto(null) is a no-op rather than a
        // failure.
        if (copy == null)
        {
            return;
        }
        else
        {
            // The cast throws ClassCastException when the target is any other type. A subclass
            // instance is accepted.
            X400Address tempCopy = (X400Address)copy;
            // Values are read from this object through the pcGet helpers, so an attached source is
            // asked to load each field. They are written through the pcSet helpers, so an attached
            // target's StateManager sees every assignment as a change rather than a silent
            // overwrite.
            pcSetcn(tempCopy, pcGetcn(this)) ;
            pcSetadmd(tempCopy, pcGetadmd(this)) ;
            pcSetprmd(tempCopy, pcGetprmd(this)) ;
            pcSetorgName(tempCopy, pcGetorgName(this)) ;
            pcSetorg_unit_name1(tempCopy, pcGetorg_unit_name1(this)) ;
            pcSetorg_unit_name2(tempCopy, pcGetorg_unit_name2(this)) ;
            pcSetorg_unit_name3(tempCopy, pcGetorg_unit_name3(this)) ;
            pcSetorg_unit_name4(tempCopy, pcGetorg_unit_name4(this)) ;
            pcSetcommonName(tempCopy, pcGetcommonName(this)) ;
            pcSetfreeFormName(tempCopy, pcGetfreeFormName(this)) ;
            pcSettelephoneNumber(tempCopy, pcGettelephoneNumber(this)) ;
            pcSetdda_type_1(tempCopy, pcGetdda_type_1(this)) ;
            pcSetdda_value_1(tempCopy, pcGetdda_value_1(this)) ;
            pcSetdda_type_2(tempCopy, pcGetdda_type_2(this)) ;
            pcSetdda_value_2(tempCopy, pcGetdda_value_2(this)) ;
            pcSetdda_type_3(tempCopy, pcGetdda_type_3(this)) ;
            pcSetdda_value_3(tempCopy, pcGetdda_value_3(this)) ;
            pcSetdda_type_4(tempCopy, pcGetdda_type_4(this)) ;
            pcSetdda_value_4(tempCopy, pcGetdda_value_4(this)) ;
            pcSetsurname(tempCopy, pcGetsurname(this)) ;
            pcSetgivenName(tempCopy, pcGetgivenName(this)) ;
            pcSetinitials(tempCopy, pcGetinitials(this)) ;
            // Only the twenty-three string attributes are transferred. The target keeps its own
            // key and version, so copying into a persisted row does not change which row it is.
            pcSetgq(tempCopy, pcGetgq(this)) ;
            return;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity short-circuits before any field is read, so comparing an attached instance with
        // itself never triggers field loads.
        if (this == o) return true;
        // The instanceof test also rejects null. It accepts subclasses, so a subclass instance
        // with equal attributes compares equal.
        if (!(o instanceof X400Address)) return false;

        final X400Address x400Address = (X400Address) o;

        // Each check treats two nulls as equal and one null as unequal, otherwise it defers to
        // String.equals. The key and version are not compared, so two different rows with
        // identical attributes are equal. The check order differs from hashCode, but both cover
        // the same twenty-three fields, which keeps the two methods consistent.
        if (pcGetadmd(this) != null ? !pcGetadmd(this).equals(pcGetadmd(x400Address)) : pcGetadmd(x400Address) != null) return false;
        if (pcGetcn(this) != null ? !pcGetcn(this).equals(pcGetcn(x400Address)) : pcGetcn(x400Address) != null) return false;
        if (pcGetcommonName(this) != null ? !pcGetcommonName(this).equals(pcGetcommonName(x400Address)) : pcGetcommonName(x400Address) != null) return false;
        if (pcGetdda_type_1(this) != null ? !pcGetdda_type_1(this).equals(pcGetdda_type_1(x400Address)) : pcGetdda_type_1(x400Address) != null) return false;
        if (pcGetdda_type_2(this) != null ? !pcGetdda_type_2(this).equals(pcGetdda_type_2(x400Address)) : pcGetdda_type_2(x400Address) != null) return false;
        if (pcGetdda_type_3(this) != null ? !pcGetdda_type_3(this).equals(pcGetdda_type_3(x400Address)) : pcGetdda_type_3(x400Address) != null) return false;
        if (pcGetdda_type_4(this) != null ? !pcGetdda_type_4(this).equals(pcGetdda_type_4(x400Address)) : pcGetdda_type_4(x400Address) != null) return false;
        if (pcGetdda_value_1(this) != null ? !pcGetdda_value_1(this).equals(pcGetdda_value_1(x400Address)) : pcGetdda_value_1(x400Address) != null) return false;
        if (pcGetdda_value_2(this) != null ? !pcGetdda_value_2(this).equals(pcGetdda_value_2(x400Address)) : pcGetdda_value_2(x400Address) != null) return false;
        if (pcGetdda_value_3(this) != null ? !pcGetdda_value_3(this).equals(pcGetdda_value_3(x400Address)) : pcGetdda_value_3(x400Address) != null) return false;
        if (pcGetdda_value_4(this) != null ? !pcGetdda_value_4(this).equals(pcGetdda_value_4(x400Address)) : pcGetdda_value_4(x400Address) != null) return false;
        if (pcGetfreeFormName(this) != null ? !pcGetfreeFormName(this).equals(pcGetfreeFormName(x400Address)) : pcGetfreeFormName(x400Address) != null) return false;
        if (pcGetgivenName(this) != null ? !pcGetgivenName(this).equals(pcGetgivenName(x400Address)) : pcGetgivenName(x400Address) != null) return false;
        if (pcGetgq(this) != null ? !pcGetgq(this).equals(pcGetgq(x400Address)) : pcGetgq(x400Address) != null) return false;
        if (pcGetinitials(this) != null ? !pcGetinitials(this).equals(pcGetinitials(x400Address)) : pcGetinitials(x400Address) != null) return false;
        if (pcGetorgName(this) != null ? !pcGetorgName(this).equals(pcGetorgName(x400Address)) : pcGetorgName(x400Address) != null) return false;
        if (pcGetorg_unit_name1(this) != null ? !pcGetorg_unit_name1(this).equals(pcGetorg_unit_name1(x400Address)) : pcGetorg_unit_name1(x400Address) != null) return false;
        if (pcGetorg_unit_name2(this) != null ? !pcGetorg_unit_name2(this).equals(pcGetorg_unit_name2(x400Address)) : pcGetorg_unit_name2(x400Address) != null) return false;
        if (pcGetorg_unit_name3(this) != null ? !pcGetorg_unit_name3(this).equals(pcGetorg_unit_name3(x400Address)) : pcGetorg_unit_name3(x400Address) != null) return false;
        if (pcGetorg_unit_name4(this) != null ? !pcGetorg_unit_name4(this).equals(pcGetorg_unit_name4(x400Address)) : pcGetorg_unit_name4(x400Address) != null) return false;
        if (pcGetprmd(this) != null ? !pcGetprmd(this).equals(pcGetprmd(x400Address)) : pcGetprmd(x400Address) != null) return false;
        if (pcGetsurname(this) != null ? !pcGetsurname(this).equals(pcGetsurname(x400Address)) : pcGetsurname(x400Address) != null) return false;
        if (pcGettelephoneNumber(this) != null ? !pcGettelephoneNumber(this).equals(pcGettelephoneNumber(x400Address)) : pcGettelephoneNumber(x400Address) != null) return false;

        // Reached only when all twenty-three attribute pairs matched. Through the pcGet helpers,
        // every field of both objects has been reported to their StateManagers by this point.
        return true;
    }

    @Override
    public int hashCode() {
        int result;
        // Uses the usual multiply-by-31 fold over the same fields equals compares, with a null
        // field contributing 0 and overflow wrapping silently. Example: with every field null the
        // result is 0. With only gq set to "a" (hash 97) the result is 97, since gq is folded
        // last. With only initials set to "a" it is 97 * 31 = 3007.
        result = (pcGetcn(this) != null ? pcGetcn(this).hashCode() : 0);
        result = 31 * result + (pcGetadmd(this) != null ? pcGetadmd(this).hashCode() : 0);
        result = 31 * result + (pcGetprmd(this) != null ? pcGetprmd(this).hashCode() : 0);
        result = 31 * result + (pcGetorgName(this) != null ? pcGetorgName(this).hashCode() : 0);
        result = 31 * result + (pcGetorg_unit_name1(this) != null ? pcGetorg_unit_name1(this).hashCode() : 0);
        result = 31 * result + (pcGetorg_unit_name2(this) != null ? pcGetorg_unit_name2(this).hashCode() : 0);
        result = 31 * result + (pcGetorg_unit_name3(this) != null ? pcGetorg_unit_name3(this).hashCode() : 0);
        result = 31 * result + (pcGetorg_unit_name4(this) != null ? pcGetorg_unit_name4(this).hashCode() : 0);
        result = 31 * result + (pcGetcommonName(this) != null ? pcGetcommonName(this).hashCode() : 0);
        result = 31 * result + (pcGetfreeFormName(this) != null ? pcGetfreeFormName(this).hashCode() : 0);
        result = 31 * result + (pcGettelephoneNumber(this) != null ? pcGettelephoneNumber(this).hashCode() : 0);
        result = 31 * result + (pcGetdda_type_1(this) != null ? pcGetdda_type_1(this).hashCode() : 0);
        result = 31 * result + (pcGetdda_value_1(this) != null ? pcGetdda_value_1(this).hashCode() : 0);
        result = 31 * result + (pcGetdda_type_2(this) != null ? pcGetdda_type_2(this).hashCode() : 0);
        result = 31 * result + (pcGetdda_value_2(this) != null ? pcGetdda_value_2(this).hashCode() : 0);
        result = 31 * result + (pcGetdda_type_3(this) != null ? pcGetdda_type_3(this).hashCode() : 0);
        result = 31 * result + (pcGetdda_value_3(this) != null ? pcGetdda_value_3(this).hashCode() : 0);
        result = 31 * result + (pcGetdda_type_4(this) != null ? pcGetdda_type_4(this).hashCode() : 0);
        result = 31 * result + (pcGetdda_value_4(this) != null ? pcGetdda_value_4(this).hashCode() : 0);
        result = 31 * result + (pcGetsurname(this) != null ? pcGetsurname(this).hashCode() : 0);
        result = 31 * result + (pcGetgivenName(this) != null ? pcGetgivenName(this).hashCode() : 0);
        result = 31 * result + (pcGetinitials(this) != null ? pcGetinitials(this).hashCode() : 0);
        result = 31 * result + (pcGetgq(this) != null ? pcGetgq(this).hashCode() : 0);

        // Because the hash depends on mutable attributes, changing any of them while the object
        // sits in a hash-based collection leaves it in the wrong bucket.
        return result;
    }

    /** Returns the value for the "cn" field. */
    public String getCn() {
        // Every public getter in this group is a one-line delegate to its pcGet helper. This means
        // attached instances notify the StateManager of the read, and detached ones return the raw
        // field with no extra work.
        return pcGetcn(this);
    }

    /** Returns the value for the "admd" field. */
    public String getAdmd() {
        return pcGetadmd(this);
    }

    /** Returns the value for the "prmd" field. */
    public String getPrmd() {
        return pcGetprmd(this);
    }

    /** Returns the value for the "orgName" field. */
    public String getOrgName() {
        return pcGetorgName(this);
    }

    /** Returns the value for the "org_unit_name1" field. */
    public String getOrg_unit_name1() {
        return pcGetorg_unit_name1(this);
    }

    /** Returns the value for the "org_unit_name2" field. */
    public String getOrg_unit_name2() {
        return pcGetorg_unit_name2(this);
    }

    /** Returns the value for the "org_unit_name3" field. */
    public String getOrg_unit_name3() {
        return pcGetorg_unit_name3(this);
    }

    /** Returns the value for the "org_unit_name4" field. */
    public String getOrg_unit_name4() {
        return pcGetorg_unit_name4(this);
    }

    /** Returns the value for the "commonName" field. */
    public String getCommonName() {
        return pcGetcommonName(this);
    }

    /** Returns the value for the "freeFormName" field. */
    public String getFreeFormName() {
        return pcGetfreeFormName(this);
    }

    /** Returns the value for the "telephoneNumber" field. */
    public String getTelephoneNumber() {
        return pcGettelephoneNumber(this);
    }

    /** Returns the value for the "dda_type_1" field. */
    public String getDda_type_1() {
        // The dda_type and dda_value fields come in four numbered pairs, but nothing in this class
        // links a type to its value. Each is stored, compared and serialized as an independent
        // string.
        return pcGetdda_type_1(this);
    }

    /** Returns the value for the "dda_value_1" field. */
    public String getDda_value_1() {
        return pcGetdda_value_1(this);
    }

    /** Returns the value for the "dda_type_2" field. */
    public String getDda_type_2() {
        return pcGetdda_type_2(this);
    }

    /** Returns the value for the "dda_value_2" field. */
    public String getDda_value_2() {
        return pcGetdda_value_2(this);
    }

    /** Returns the value for the "dda_type_3" field. */
    public String getDda_type_3() {
        return pcGetdda_type_3(this);
    }

    /** Returns the value for the "dda_value_3" field. */
    public String getDda_value_3() {
        return pcGetdda_value_3(this);
    }

    /** Returns the value for the "dda_type_4" field. */
    public String getDda_type_4() {
        return pcGetdda_type_4(this);
    }

    /** Returns the value for the "dda_value_4" field. */
    public String getDda_value_4() {
        return pcGetdda_value_4(this);
    }

    /** Returns the value for the "surname" field. */
    public String getSurname() {
        return pcGetsurname(this);
    }

    /** Returns the value for the "givenName" field. */
    public String getGivenName() {
        return pcGetgivenName(this);
    }

    /** Returns the value for the "initials" field. */
    public String getInitials() {
        return pcGetinitials(this);
    }

    /** Returns the value for the "gq" field. */
    public String getGq() {
        return pcGetgq(this);
    }

    /** Sets the value for the "cn" field. */
    public void setCn(String cn) {
        // Every public setter in this group delegates to its pcSet helper. When a StateManager is
        // attached, the new value is handed to it through settingStringField instead of being
        // written here, and that call is how a change gets recorded for flushing.
        pcSetcn(this,cn);
    }

    /** Sets the value for the "admd" field. */
    public void setAdmd(String admd) {
        pcSetadmd(this,admd);
    }

    /** Sets the value for the "prmd" field. */
    public void setPrmd(String prmd) {
        pcSetprmd(this,prmd);
    }

    /** Sets the value for the "orgName" field. */
    public void setOrgName(String orgName) {
        pcSetorgName(this,orgName);
    }

    /** Sets the value for the "org_unit_name1" field. */
    public void setOrg_unit_name1(String org_unit_name1) {
        pcSetorg_unit_name1(this,org_unit_name1);
    }

    /** Sets the value for the "org_unit_name2" field. */
    public void setOrg_unit_name2(String org_unit_name2) {
        pcSetorg_unit_name2(this,org_unit_name2);
    }

    /** Sets the value for the "org_unit_name3" field. */
    public void setOrg_unit_name3(String org_unit_name3) {
        pcSetorg_unit_name3(this,org_unit_name3);
    }

    /** Sets the value for the "org_unit_name4" field. */
    public void setOrg_unit_name4(String org_unit_name4) {
        pcSetorg_unit_name4(this,org_unit_name4);
    }

    /** Sets the value for the "commonName" field. */
    public void setCommonName(String commonName) {
        pcSetcommonName(this,commonName);
    }

    /** Sets the value for the "freeFormName" field. */
    public void setFreeFormName(String freeFormName) {
        pcSetfreeFormName(this,freeFormName);
    }

    /** Sets the value for the "telephoneNumber" field. */
    public void setTelephoneNumber(String telephoneNumber) {
        pcSettelephoneNumber(this,telephoneNumber);
    }

    /** Sets the value for the "dda_type_1" field. */
    public void setDda_type_1(String dda_type_1) {
        pcSetdda_type_1(this,dda_type_1);
    }

    /** Sets the value for the "dda_value_1" field. */
    public void setDda_value_1(String dda_value_1) {
        pcSetdda_value_1(this,dda_value_1);
    }

    /** Sets the value for the "dda_type_2" field. */
    public void setDda_type_2(String dda_type_2) {
        pcSetdda_type_2(this,dda_type_2);
    }

    /** Sets the value for the "dda_value_2" field. */
    public void setDda_value_2(String dda_value_2) {
        pcSetdda_value_2(this,dda_value_2);
    }

    /** Sets the value for the "dda_type_3" field. */
    public void setDda_type_3(String dda_type_3) {
        pcSetdda_type_3(this,dda_type_3);
    }

    /** Sets the value for the "dda_value_3" field. */
    public void setDda_value_3(String dda_value_3) {
        pcSetdda_value_3(this,dda_value_3);
    }

    /** Sets the value for the "dda_type_4" field. */
    public void setDda_type_4(String dda_type_4) {
        pcSetdda_type_4(this,dda_type_4);
    }

    /** Sets the value for the "dda_value_4" field. */
    public void setDda_value_4(String dda_value_4) {
        pcSetdda_value_4(this,dda_value_4);
    }

    /** Sets the value for the "surname" field. */
    public void setSurname(String surname) {
        pcSetsurname(this,surname);
    }

    /** Sets the value for the "givenName" field. */
    public void setGivenName(String givenName) {
        pcSetgivenName(this,givenName);
    }

    /** Sets the value for the "initials" field. */
    public void setInitials(String initials) {
        pcSetinitials(this,initials);
    }

    /** Sets the value for the "gq" field. */
    public void setGq(String gq) {
        pcSetgq(this,gq);
    }

    // Resets all twenty-five managed fields to null or 0, including the key and version. It leaves
    // pcVersionInit, pcDetachedState and pcStateManager alone. pcNewInstance calls it only when
    // its clear flag is true.
    protected void pcClearFields() {
        admd = null;
        cn = null;
        commonName = null;
        dda_type_1 = null;
        dda_type_2 = null;
        dda_type_3 = null;
        dda_type_4 = null;
        dda_value_1 = null;
        dda_value_2 = null;
        dda_value_3 = null;
        dda_value_4 = null;
        freeFormName = null;
        givenName = null;
        gq = null;
        initials = null;
        jpaId = 0;
        jpaVersion = 0;
        orgName = null;
        org_unit_name1 = null;
        org_unit_name2 = null;
        org_unit_name3 = null;
        org_unit_name4 = null;
        prmd = null;
        surname = null;
        telephoneNumber = null;
    }

    /**
     * The version contract for this PersistenceCapable
     */
    public int pcGetEnhancementContractVersion() 
    {
        // Constant reported to the OpenJPA runtime as the PersistenceCapable contract version this
        // class follows.
        return 2;
    }

    // Wraps Class.forName so it can be used inside static field initializers. The checked
    // ClassNotFoundException is turned into a NoClassDefFoundError, which then surfaces as a
    // class-initialization failure.
    static Class loadClass(String className) 
    {
        try 
        {
            return Class.forName(className);
        } catch (ClassNotFoundException e) 
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Zero because no persistent superclass is registered (pcPCSuperclass is null). Every switch
    // subtracts it and every StateManager call adds it back, so the absolute field index equals
    // the position in pcFieldNames.
    private static int pcInheritedFieldCount = 0;

    // The position of a name here is its field index throughout the class: in pcFieldTypes, in
    // pcFieldFlags, in every switch, in each pcGet and pcSet helper, and in the serialization
    // order. For example, "jpaId" is 15 and "telephoneNumber" is 24. Inserting or reordering a
    // name means renumbering all of those places together.
    private static String[] pcFieldNames = new String[]
    {
        "admd",
        "cn",
        "commonName",
        "dda_type_1",
        "dda_type_2",
        "dda_type_3",
        "dda_type_4",
        "dda_value_1",
        "dda_value_2",
        "dda_value_3",
        "dda_value_4",
        "freeFormName",
        "givenName",
        "gq",
        "initials",
        "jpaId",
        "jpaVersion",
        "orgName",
        "org_unit_name1",
        "org_unit_name2",
        "org_unit_name3",
        "org_unit_name4",
        "prmd",
        "surname",
        "telephoneNumber",
    };

    // Cached Class objects, filled lazily by the ternaries in pcFieldTypes and by the registration
    // and object-id code. After the first loadClass call, later uses see a non-null value and skip
    // the lookup.
    static Class stringClass;

    static Class X400AddressClass;

    // Parallel to pcFieldNames. The two primitive entries sit at 15 (long, the key) and 16 (int,
    // the version). The first ternary loads String and stores it in stringClass, so the remaining
    // twenty-two reuse the cached value.
    private static Class[] pcFieldTypes = new Class[]
    {
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        long.class,
        int.class,
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
    };

    // One flag byte per field, in pcFieldNames order, passed unchanged to PCRegistry. Only the
    // jpaVersion entry at index 16 differs from the rest, so a new field needs a byte added here
    // at the matching position.
    private static byte[] pcFieldFlags = new byte[]
    {
        26,
        26,
        26,
        26,
        26,
        26,
        26,
        26,
        26,
        26,
        26,
        26,
        26,
        26,
        26,
        26,
        21,
        26,
        26,
        26,
        26,
        26,
        26,
        26,
        26,
    };

    // No persistent superclass is registered, which is why pcInheritedFieldCount is 0 and this
    // class declares all twenty-five managed fields itself.
    private static Class pcPCSuperclass = null;

    /**
     * Whether the version field has been set
     */
    protected transient boolean pcVersionInit;


    /**
     * Field for StateManager implementation enabling Persistence Capability for this Persistence
     * Capable class
     */
    protected transient StateManager pcStateManager;

    // The static block runs after the static field initializers above it, because Java runs them
    // in textual order. The name, type and flag arrays are therefore already built when they are
    // registered. A new instance is created during class initialization and handed over together
    // with the alias "X400Address".
    static 
    {
        PCRegistry.register(
            X400AddressClass != null ? X400AddressClass : (X400AddressClass = loadClass("com.elronor.collaboration.transport.x400.X400Address")),
            pcFieldNames,
            pcFieldTypes,
            pcFieldFlags,
            pcPCSuperclass,
            "X400Address",
            new X400Address());
    }

    /**
     * Returns a new instance with the specified {@link StateManager} and 
     * (optionally) primary key fields copied.
     * @param pc the {@link StateManager} for the new instance
     * @param oid the primary key {@link Object} to copy, or {@code null}
     * @return the new instance
     */
    public PersistenceCapable pcNewInstance(StateManager pc, Object oid, boolean clear) {
        // Builds a fresh instance, optionally clears it, attaches the given StateManager and then
        // sets jpaId from oid. The key copy casts oid to LongId, so any other identity type fails
        // with ClassCastException.
        X400Address result = new X400Address();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = pc;
        // This runs after the StateManager is attached, but the single-argument key copy writes
        // jpaId directly, so the StateManager is not told about it.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    /** Returns a new instance with the specified {@link StateManager}. */
    public PersistenceCapable pcNewInstance(StateManager pc, boolean clear) {
        // Same as the other pcNewInstance, but without an object id, so jpaId keeps its
        // constructor default of 0 unless clear reset it (also to 0).
        X400Address result = new X400Address();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = pc;
        return result;
    }

    /**
     * Returns the number of managed fields in this non-interface
     * {@link PersistenceCapable} class inclusive of inherited fields.
     */
    protected static int pcGetManagedFieldCount() {
        // Must equal the length of pcFieldNames (twenty-five entries, indices 0 to 24), since this
        // count tells the runtime how many indices the switches below accept.
        return 25;
    }
    /**
     * Replaces the data of the field specified by {@code index}.
     * @param index the zero-based field index in the static array of
     * {@link #pcFieldNames}
     * @throws IllegalArgumentException if {@code index} is invalid
     */
    public void pcReplaceField(int index) {
        // Pulls a value from the StateManager for one absolute index and assigns it straight to
        // the field, without going through the pcSet helpers, so loading does not count as a
        // change. It requires pcStateManager to be non-null. Any index outside 0 to 24 reaches the
        // default branch.
        switch (index = index - pcInheritedFieldCount) {
        case 0:
            this.admd = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 0);
            break;
        case 1:
            this.cn = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 1);
            break;
        case 2:
            this.commonName = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 2);
            break;
        case 3:
            this.dda_type_1 = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 3);
            break;
        case 4:
            this.dda_type_2 = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 4);
            break;
        case 5:
            this.dda_type_3 = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 5);
            break;
        case 6:
            this.dda_type_4 = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 6);
            break;
        case 7:
            this.dda_value_1 = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 7);
            break;
        case 8:
            this.dda_value_2 = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 8);
            break;
        case 9:
            this.dda_value_3 = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 9);
            break;
        case 10:
            this.dda_value_4 = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 10);
            break;
        case 11:
            this.freeFormName = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 11);
            break;
        case 12:
            this.givenName = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 12);
            break;
        case 13:
            this.gq = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 13);
            break;
        case 14:
            this.initials = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 14);
            break;
        case 15:
            this.jpaId = pcStateManager.replaceLongField(this, pcInheritedFieldCount + 15) ;
            break;
        case 16:
            this.jpaVersion = pcStateManager.replaceIntField(this, pcInheritedFieldCount + 16);
            // Records that the version was supplied, so pcIsDetached can treat the instance as
            // detached later even when the loaded version is 0.
            pcVersionInit = true;
            break;
        case 17:
            this.orgName = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 17);
            break;
        case 18:
            this.org_unit_name1 = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 18);
            break;
        case 19:
            this.org_unit_name2 = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 19);
            break;
        case 20:
            this.org_unit_name3 = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 20);
            break;
        case 21:
            this.org_unit_name4 = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 21);
            break;
        case 22:
            this.prmd = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 22);
            break;
        case 23:
            this.surname = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 23);
            break;
        case 24:
            this.telephoneNumber = 
                pcStateManager.replaceStringField(this, pcInheritedFieldCount + 24);
            break;
        default:
            // Thrown with no message for indices outside 0 to 24, including negative ones.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Replaces the data of the field specified by {@code indices}.
     * @param indices the zero-based field indices in the static array of
     * {@link #pcFieldNames}
     * @throws IllegalArgumentException if any of {@code indices} is invalid
     */
    public void pcReplaceFields(int[] indices) {
        // Indices are applied in array order. An invalid one throws partway through, leaving the
        // fields before it already replaced. An empty array does nothing.
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    /**
     * Provides the data of the field specified by {@code index}.
     * @param index the zero-based field index in the static array of
     * {@link #pcFieldNames}
     * @throws IllegalArgumentException if {@code index} is invalid
     */
    public void pcProvideField(int index) {
        // The reverse of pcReplaceField: hands the raw current value of one field to the
        // StateManager, without calling accessingField, so no load is triggered. It also requires
        // an attached StateManager.
        switch (index = index - pcInheritedFieldCount) {
        case 0:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 0, this.admd);
            break;
        case 1:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 1, this.cn);
            break;
        case 2:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 2, this.commonName);
            break;
        case 3:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 3, this.dda_type_1);
            break;
        case 4:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 4, this.dda_type_2);
            break;
        case 5:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 5, this.dda_type_3);
            break;
        case 6:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 6, this.dda_type_4);
            break;
        case 7:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 7, this.dda_value_1);
            break;
        case 8:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 8, this.dda_value_2);
            break;
        case 9:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 9, this.dda_value_3);
            break;
        case 10:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 10, this.dda_value_4);
            break;
        case 11:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 11, this.freeFormName);
            break;
        case 12:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 12, this.givenName);
            break;
        case 13:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 13, this.gq);
            break;
        case 14:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 14, this.initials);
            break;
        case 15:
            pcStateManager.providedLongField(this, pcInheritedFieldCount + 15, this.jpaId);
            break;
        case 16:
            pcStateManager.providedIntField(this, pcInheritedFieldCount + 16, this.jpaVersion);
            break;
        case 17:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 17, this.orgName);
            break;
        case 18:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 18, this.org_unit_name1);
            break;
        case 19:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 19, this.org_unit_name2);
            break;
        case 20:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 20, this.org_unit_name3);
            break;
        case 21:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 21, this.org_unit_name4);
            break;
        case 22:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 22, this.prmd);
            break;
        case 23:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 23, this.surname);
            break;
        case 24:
            pcStateManager.providedStringField(this, pcInheritedFieldCount + 24, this.telephoneNumber);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Provides the data of the field specified by {@code indices}.
     * @param indices the zero-based field indices in the static array of
     * {@link #pcFieldNames}
     * @throws IllegalArgumentException if any of {@code indices} is invalid
     */
    public void pcProvideFields(int[] indices) {
        // Same partial-progress rule as pcReplaceFields: fields before an invalid index have
        // already been provided when the exception is thrown.
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

    /**
     * Copies the data of the field specified by {@code index}.
     * @param other the other persistence-capable instance to copy from
     * @param index the zero-based field index in the static array of
     * {@link #pcFieldNames}
     * @throws IllegalArgumentException if {@code index} is invalid
     */
    protected void pcCopyField(X400Address other, int index) {
        // Copies one raw field from another instance with no StateManager calls on either side.
        // The strings are shared references, which is harmless because String is immutable.
        switch (index = index - pcInheritedFieldCount) {
        case 0:
            this.admd = other.admd;
            break;
        case 1:
            this.cn = other.cn;
            break;
        case 2:
            this.commonName = other.commonName;
            break;
        case 3:
            this.dda_type_1 = other.dda_type_1;
            break;
        case 4:
            this.dda_type_2 = other.dda_type_2;
            break;
        case 5:
            this.dda_type_3 = other.dda_type_3;
            break;
        case 6:
            this.dda_type_4 = other.dda_type_4;
            break;
        case 7:
            this.dda_value_1 = other.dda_value_1;
            break;
        case 8:
            this.dda_value_2 = other.dda_value_2;
            break;
        case 9:
            this.dda_value_3 = other.dda_value_3;
            break;
        case 10:
            this.dda_value_4 = other.dda_value_4;
            break;
        case 11:
            this.freeFormName = other.freeFormName;
            break;
        case 12:
            this.givenName = other.givenName;
            break;
        case 13:
            this.gq = other.gq;
            break;
        case 14:
            this.initials = other.initials;
            break;
        case 15:
            this.jpaId = other.jpaId;
            break;
        case 16:
            this.jpaVersion = other.jpaVersion;
            break;
        case 17:
            this.orgName = other.orgName;
            break;
        case 18:
            this.org_unit_name1 = other.org_unit_name1;
            break;
        case 19:
            this.org_unit_name2 = other.org_unit_name2;
            break;
        case 20:
            this.org_unit_name3 = other.org_unit_name3;
            break;
        case 21:
            this.org_unit_name4 = other.org_unit_name4;
            break;
        case 22:
            this.prmd = other.prmd;
            break;
        case 23:
            this.surname = other.surname;
            break;
        case 24:
            this.telephoneNumber = other.telephoneNumber;
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Copies the data of the field specified by {@code indices}.
     * @param other the other persistent-capable instance to copy from
     * @param indices the zero-based field indices in the static array of
     * {@link #pcFieldNames}
     * @throws IllegalArgumentException if {@code other} is not of the same
     * type or if any of {@code indices} is invalid
     */
    public void pcCopyFields(Object other, int[] indices) {
        // A non-X400Address argument fails the cast with ClassCastException before either state
        // check runs.
        X400Address pc = (X400Address) other;
        // The two instances must share the same StateManager. That check comes first, so a
        // mismatch raises IllegalArgumentException even when one side is detached, and only then
        // does a shared null raise IllegalStateException.
        if (pc.pcStateManager != pcStateManager) throw new IllegalArgumentException();
        if (pcStateManager == null) throw new IllegalStateException();
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(pc, indices[i]);
        }
    }

    /**
     * Returns an the value of the attached {@link StateManager}'s
     * {@link StateManager#getGenericContext generic context} if any,
     * otherwise returns {@code null}.
     */
    public Object pcGetGenericContext() {
        // Without a StateManager there is no context, so detached instances return null.
        return pcStateManager == null ? null : pcStateManager.getGenericContext ();
    }

    /**
     * Returns the object id from the attached {@link StateManager} if any,
     * otherwise returns {@code null}.
     */
    @Override
    public Object pcFetchObjectId() {
        // A detached instance returns null here even if jpaId holds a loaded key. For an id built
        // from the field, use pcNewObjectIdInstance().
        return pcStateManager == null ? null : pcStateManager.fetchObjectId();
    }

    /**
     * Whether attached {@link StateManager#isDeleted} if any,
     * otherwise {@code false}. 
     */
    @Override
    public boolean pcIsDeleted() {   
        // Detached instances always answer false, as do the other status queries below that test
        // pcStateManager first.
        return pcStateManager == null ? false : pcStateManager.isDeleted();
    }

    /**
     * Whether attached {@link StateManager#isDirty} if any,
     * otherwise {@code false}. 
     */
    public boolean pcIsDirty() {
        if (pcStateManager == null) return false;
        // The dirty check runs through RedefinitionHelper before the flag is read, so the answer
        // can take in changes that did not pass through the pcSet helpers.
        RedefinitionHelper.dirtyCheck(pcStateManager);
        return pcStateManager.isDirty ();
    }

    /**
     * Whether attached {@link StateManager#isNew} if any,
     * otherwise {@code false}. 
     */
    public boolean pcIsNew() {
        // pcIsNew, pcIsPersistent, pcIsTransactional and pcSerializing follow one rule: ask the
        // StateManager when one is attached, otherwise answer false.
        return pcStateManager == null ? false : pcStateManager.isNew();
    }

    /**
     * Whether attached {@link StateManager#isPersistent} if any,
     * otherwise {@code false}. 
     */
    public boolean pcIsPersistent() {
        return pcStateManager == null ? false : pcStateManager.isPersistent();
    }

    /**
     * Whether attached {@link StateManager#isTransactional} if any,
     * otherwise {@code false}. 
     */
    public boolean pcIsTransactional() {
        return pcStateManager == null ? false : pcStateManager.isTransactional();
    }

    /**
     * Whether attached {@link StateManager#serializing} if any,
     * otherwise {@code false}. 
     */
    public boolean pcSerializing() {
        return pcStateManager == null ? false : pcStateManager.serializing();
    }

    /**
     * Marks the named field dirty through the attached {@link StateManager};
     * does nothing when none is attached.
     */
    public void pcDirty(String fieldname) {
        // When no StateManager is attached the call is silently ignored, so marking a detached
        // instance dirty by name has no lasting effect.
        if (pcStateManager == null) return;
        pcStateManager.dirty(fieldname);
    }

    /** 
     * Returns the attached {@link StateManager}, or {@code null}.
     */
    @Override
    public StateManager pcGetStateManager() 
    {
        // Exposes the transient reference directly. It is null for new, copied or
        // cleared-and-detached instances.
        return pcStateManager;
    }

    // Detached instances box their own jpaVersion, for example 0 for an instance never loaded.
    // Attached ones return whatever the StateManager reports, which may differ from the field.
    public Object pcGetVersion() {
        if (pcStateManager == null) {
            return new Integer (jpaVersion);
        }
        return pcStateManager.getVersion();
    }

    /**
     * Sets the StateManager if none is attached; otherwise lets the
     * attached one decide its replacement.
     */
    public synchronized void pcReplaceStateManager(StateManager sm)
    throws SecurityException {
        // Synchronized so two threads cannot swap the StateManager at once. When one is already
        // attached, it chooses the result, which may differ from sm.
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        } else {
            this.pcStateManager = sm;
        }
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fm, Object oid) {
        // Both key-to-object-id copies throw InternalException, so identity for this class is
        // always built through pcNewObjectIdInstance instead.
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object o) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object oid) {
        // Casts oid to LongId and pushes its id into the consumer at absolute index 15 (the jpaId
        // slot), rather than writing the field of this instance.
        LongId o = (LongId)oid;
        fm.storeLongField(15 + pcInheritedFieldCount, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object o) {
        // Writes the key field directly with no StateManager notification. A non-LongId argument
        // fails with ClassCastException.
        jpaId = ((LongId)o).getId();
    }

    public Object pcNewObjectIdInstance(Object o) {
        // Builds the identity from a string form. The argument is cast to String, so any other
        // type fails with ClassCastException before LongId sees it.
        return new org.apache.openjpa.util.LongId(
            (X400AddressClass != null ? X400AddressClass : (X400AddressClass = loadClass("com.elronor.collaboration.transport.x400.X400Address"))), (String) o);
    }

    public Object pcNewObjectIdInstance() {
        // Wraps the current raw jpaId without asking the StateManager, so an instance that has
        // never been saved yields an id of 0.
        return new org.apache.openjpa.util.LongId(
            (X400AddressClass != null ? X400AddressClass : (X400AddressClass = loadClass("com.elronor.collaboration.transport.x400.X400Address"))), this.jpaId);
    }

    // Every protected pcGet helper follows this pattern. Detached instances return the field at
    // once. Attached ones call accessingField with the field's absolute index first, giving the
    // StateManager the chance to load the value before it is read.
    protected static final String pcGetadmd(X400Address x) {
        if (x.pcStateManager == null) {
            return x.admd;
        }
        int idx = pcInheritedFieldCount + 0;
        x.pcStateManager.accessingField(idx);
        return x.admd;
    }
    // Every pcSet helper follows this pattern. Detached instances assign directly. Attached ones
    // pass the old and new values with the field's index to the StateManager, and the field is not
    // assigned in this method on that path.
    protected static final void pcSetadmd(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.admd = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 0,
            x.admd, val, 0);
    }

    // The index constant in each helper must match the field's position in pcFieldNames. Here cn
    // is 1, and a mismatch would make the StateManager load or track the wrong column.
    protected static final String pcGetcn(X400Address x) {
        if (x.pcStateManager == null) {
            return x.cn;
        }
        int idx = pcInheritedFieldCount + 1;
        x.pcStateManager.accessingField(idx);
        return x.cn;
    }
    protected static final void pcSetcn(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.cn = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 1,
            x.cn, val, 0);
    }

    protected static final String pcGetcommonName(X400Address x) {
        if (x.pcStateManager == null) {
            return x.commonName;
        }
        int idx = pcInheritedFieldCount + 2;
        x.pcStateManager.accessingField(idx);
        return x.commonName;
    }
    protected static final void pcSetcommonName(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.commonName = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 2,
            x.commonName, val, 0);
    }

    protected static final String pcGetdda_type_1(X400Address x) {
        if (x.pcStateManager == null) {
            return x.dda_type_1;
        }
        int idx = pcInheritedFieldCount + 3;
        x.pcStateManager.accessingField(idx);
        return x.dda_type_1;
    }
    protected static final void pcSetdda_type_1(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.dda_type_1 = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 3,
            x.dda_type_1, val, 0);
    }

    protected static final String pcGetdda_type_2(X400Address x) {
        if (x.pcStateManager == null) {
            return x.dda_type_2;
        }
        int idx = pcInheritedFieldCount + 4;
        x.pcStateManager.accessingField(idx);
        return x.dda_type_2;
    }
    protected static final void pcSetdda_type_2(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.dda_type_2 = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 4,
            x.dda_type_2, val, 0);
    }

    protected static final String pcGetdda_type_3(X400Address x) {
        if (x.pcStateManager == null) {
            return x.dda_type_3;
        }
        int idx = pcInheritedFieldCount + 5;
        x.pcStateManager.accessingField(idx);
        return x.dda_type_3;
    }
    protected static final void pcSetdda_type_3(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.dda_type_3 = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 5,
            x.dda_type_3, val, 0);
    }

    protected static final String pcGetdda_type_4(X400Address x) {
        if (x.pcStateManager == null) {
            return x.dda_type_4;
        }
        int idx = pcInheritedFieldCount + 6;
        x.pcStateManager.accessingField(idx);
        return x.dda_type_4;
    }
    protected static final void pcSetdda_type_4(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.dda_type_4 = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 6,
            x.dda_type_4, val, 0);
    }

    protected static final String pcGetdda_value_1(X400Address x) {
        if (x.pcStateManager == null) {
            return x.dda_value_1;
        }
        int idx = pcInheritedFieldCount + 7;
        x.pcStateManager.accessingField(idx);
        return x.dda_value_1;
    }
    protected static final void pcSetdda_value_1(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.dda_value_1 = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 7,
            x.dda_value_1, val, 0);
    }

    protected static final String pcGetdda_value_2(X400Address x) {
        if (x.pcStateManager == null) {
            return x.dda_value_2;
        }
        int idx = pcInheritedFieldCount + 8;
        x.pcStateManager.accessingField(idx);
        return x.dda_value_2;
    }
    protected static final void pcSetdda_value_2(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.dda_value_2 = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 8,
            x.dda_value_2, val, 0);
    }

    protected static final String pcGetdda_value_3(X400Address x) {
        if (x.pcStateManager == null) {
            return x.dda_value_3;
        }
        int idx = pcInheritedFieldCount + 9;
        x.pcStateManager.accessingField(idx);
        return x.dda_value_3;
    }
    protected static final void pcSetdda_value_3(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.dda_value_3 = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 9,
            x.dda_value_3, val, 0);
    }

    protected static final String pcGetdda_value_4(X400Address x) {
        if (x.pcStateManager == null) {
            return x.dda_value_4;
        }
        int idx = pcInheritedFieldCount + 10;
        x.pcStateManager.accessingField(idx);
        return x.dda_value_4;
    }
    protected static final void pcSetdda_value_4(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.dda_value_4 = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 10,
            x.dda_value_4, val, 0);
    }

    protected static final String pcGetfreeFormName(X400Address x) {
        if (x.pcStateManager == null) {
            return x.freeFormName;
        }
        int idx = pcInheritedFieldCount + 11;
        x.pcStateManager.accessingField(idx);
        return x.freeFormName;
    }
    protected static final void pcSetfreeFormName(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.freeFormName = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 11,
            x.freeFormName, val, 0);
    }

    protected static final String pcGetgivenName(X400Address x) {
        if (x.pcStateManager == null) {
            return x.givenName;
        }
        int idx = pcInheritedFieldCount + 12;
        x.pcStateManager.accessingField(idx);
        return x.givenName;
    }
    protected static final void pcSetgivenName(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.givenName = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 12,
            x.givenName, val, 0);
    }

    protected static final String pcGetgq(X400Address x) {
        if (x.pcStateManager == null) {
            return x.gq;
        }
        int idx = pcInheritedFieldCount + 13;
        x.pcStateManager.accessingField(idx);
        return x.gq;
    }
    protected static final void pcSetgq(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.gq = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 13,
            x.gq, val, 0);
    }

    protected static final String pcGetinitials(X400Address x) {
        if (x.pcStateManager == null) {
            return x.initials;
        }
        int idx = pcInheritedFieldCount + 14;
        x.pcStateManager.accessingField(idx);
        return x.initials;
    }
    protected static final void pcSetinitials(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.initials = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 14,
            x.initials, val, 0);
    }

    // Private, unlike the string helpers, because the key is reachable only through getJpaId. It
    // uses the same detached and attached split, with index 15.
    private static final long pcGetjpaId(X400Address x) {
        if (x.pcStateManager == null) {
            return x.jpaId;
        }
        int idx = pcInheritedFieldCount + 15;
        x.pcStateManager.accessingField(idx);
        return x.jpaId;
    }
    // Passes the old and new long values to settingLongField when attached, so a key change would
    // be reported like any other field change.
    private static final void pcSetjpaId(X400Address x, long val) {
        if (x.pcStateManager == null) {
            x.jpaId = val;
            return;
        }
        x.pcStateManager.settingLongField(x, pcInheritedFieldCount + 15,
            x.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(X400Address x) {
        if (x.pcStateManager == null) {
            return x.jpaVersion;
        }
        int idx = pcInheritedFieldCount + 16;
        x.pcStateManager.accessingField(idx);
        return x.jpaVersion;
    }
    // Unlike the other setters, the detached path also raises pcVersionInit. A version assigned
    // here, even 0, therefore makes pcIsDetached return TRUE afterwards.
    private static final void pcSetjpaVersion(X400Address x, int val) {
        if (x.pcStateManager == null) {
            x.jpaVersion = val;
            x.pcVersionInit = true;
            return;
        }
        // When attached, pcVersionInit is not touched here. Whether it is raised then depends on
        // the StateManager calling back into pcReplaceField for index 16.
        x.pcStateManager.settingIntField(x, pcInheritedFieldCount + 16,
            x.jpaVersion, val, 0);
    }

    protected static final String pcGetorgName(X400Address x) {
        if (x.pcStateManager == null) {
            return x.orgName;
        }
        int idx = pcInheritedFieldCount + 17;
        x.pcStateManager.accessingField(idx);
        return x.orgName;
    }
    protected static final void pcSetorgName(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.orgName = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 17,
            x.orgName, val, 0);
    }

    protected static final String pcGetorg_unit_name1(X400Address x) {
        if (x.pcStateManager == null) {
            return x.org_unit_name1;
        }
        int idx = pcInheritedFieldCount + 18;
        x.pcStateManager.accessingField(idx);
        return x.org_unit_name1;
    }
    protected static final void pcSetorg_unit_name1(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.org_unit_name1 = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 18,
            x.org_unit_name1, val, 0);
    }

    protected static final String pcGetorg_unit_name2(X400Address x) {
        if (x.pcStateManager == null) {
            return x.org_unit_name2;
        }
        int idx = pcInheritedFieldCount + 19;
        x.pcStateManager.accessingField(idx);
        return x.org_unit_name2;
    }
    protected static final void pcSetorg_unit_name2(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.org_unit_name2 = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 19,
            x.org_unit_name2, val, 0);
    }

    protected static final String pcGetorg_unit_name3(X400Address x) {
        if (x.pcStateManager == null) {
            return x.org_unit_name3;
        }
        int idx = pcInheritedFieldCount + 20;
        x.pcStateManager.accessingField(idx);
        return x.org_unit_name3;
    }
    protected static final void pcSetorg_unit_name3(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.org_unit_name3 = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 20,
            x.org_unit_name3, val, 0);
    }

    protected static final String pcGetorg_unit_name4(X400Address x) {
        if (x.pcStateManager == null) {
            return x.org_unit_name4;
        }
        int idx = pcInheritedFieldCount + 21;
        x.pcStateManager.accessingField(idx);
        return x.org_unit_name4;
    }
    protected static final void pcSetorg_unit_name4(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.org_unit_name4 = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 21,
            x.org_unit_name4, val, 0);
    }

    protected static final String pcGetprmd(X400Address x) {
        if (x.pcStateManager == null) {
            return x.prmd;
        }
        int idx = pcInheritedFieldCount + 22;
        x.pcStateManager.accessingField(idx);
        return x.prmd;
    }
    protected static final void pcSetprmd(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.prmd = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 22,
            x.prmd, val, 0);
    }

    protected static final String pcGetsurname(X400Address x) {
        if (x.pcStateManager == null) {
            return x.surname;
        }
        int idx = pcInheritedFieldCount + 23;
        x.pcStateManager.accessingField(idx);
        return x.surname;
    }
    protected static final void pcSetsurname(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.surname = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 23,
            x.surname, val, 0);
    }

    protected static final String pcGettelephoneNumber(X400Address x) {
        if (x.pcStateManager == null) {
            return x.telephoneNumber;
        }
        int idx = pcInheritedFieldCount + 24;
        x.pcStateManager.accessingField(idx);
        return x.telephoneNumber;
    }
    protected static final void pcSettelephoneNumber(X400Address x, String val) {
        if (x.pcStateManager == null) {
            x.telephoneNumber = val;
            return;
        }
        x.pcStateManager.settingStringField(x, pcInheritedFieldCount + 24,
            x.telephoneNumber, val, 0);
    }

    private transient Object pcDetachedState;

    // Returns a three-way answer: TRUE, FALSE or null for "cannot tell". An attached StateManager
    // decides outright. Without one, a detached-state object other than the DESERIALIZED marker, a
    // nonzero version, or a version set through the helpers each give TRUE. Example: a brand-new
    // X400Address has no detached state, version 0 and pcVersionInit false, so it returns null.
    public Boolean pcIsDetached()
    {
        if (pcStateManager != null)
        {
            if (pcStateManager.isDetached())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        }
        // The DESERIALIZED marker alone does not count as proof of detachment. Execution falls
        // through to the version test instead.
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        // Reads the raw field, not pcGetjpaVersion, so no StateManager is consulted. After
        // readExternal with a stored version of 3, this test alone yields TRUE.
        if ((this.jpaVersion != 0) ||
                pcVersionInit)
            return Boolean.TRUE;
        return null;
    }

    public Object pcGetDetachedState()
    {
        // The detached state is an opaque object owned by the persistence runtime. This class only
        // stores it, serializes it and compares it with DESERIALIZED.
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state)
    {
        // Plain assignment with no validation. Setting null removes one of the three ways
        // pcIsDetached can answer TRUE.
        pcDetachedState = state;
    }

      // The read order must mirror writeExternal's stream layout. First comes unmanaged state,
      // then the detached-state object, then the StateManager object, then all twenty-five fields
      // in pcFieldNames index order. Fields are assigned directly, bypassing the pcSet helpers.
      @Override
      public void readExternal(ObjectInput input)
        throws IOException, java.lang.ClassNotFoundException
      {
    // read self's unmanaged state
    pcReadUnmanaged(input);

    // read detached state information
    pcSetDetachedState(input.readObject());

    // read attached detached state manager
    pcReplaceStateManager((StateManager)input.readObject());

    // read field data
        admd = (java.lang.String)input.readObject();
        cn = (java.lang.String)input.readObject();
        commonName = (java.lang.String)input.readObject();
        dda_type_1 = (java.lang.String)input.readObject();
        dda_type_2 = (java.lang.String)input.readObject();
        dda_type_3 = (java.lang.String)input.readObject();
        dda_type_4 = (java.lang.String)input.readObject();
        dda_value_1 = (java.lang.String)input.readObject();
        dda_value_2 = (java.lang.String)input.readObject();
        dda_value_3 = (java.lang.String)input.readObject();
        dda_value_4 = (java.lang.String)input.readObject();
        freeFormName = (java.lang.String)input.readObject();
        givenName = (java.lang.String)input.readObject();
        gq = (java.lang.String)input.readObject();
        initials = (java.lang.String)input.readObject();
        // The key and version were written as primitives with writeLong and writeInt, so they must
        // be read with readLong and readInt at exactly this position, between initials and
        // orgName.
        this.jpaId = input.readLong() ;
        this.jpaVersion = input.readInt();
        orgName = (java.lang.String)input.readObject();
        org_unit_name1 = (java.lang.String)input.readObject();
        org_unit_name2 = (java.lang.String)input.readObject();
        org_unit_name3 = (java.lang.String)input.readObject();
        org_unit_name4 = (java.lang.String)input.readObject();
        prmd = (java.lang.String)input.readObject();
        surname = (java.lang.String)input.readObject();
        // readExternal sets jpaVersion directly but leaves pcVersionInit false, so a deserialized
        // instance with version 0 and no detached state still gets null from pcIsDetached.
        telephoneNumber = (java.lang.String)input.readObject();
    }

    /**
     * Default implementation reads nothing. If writeUnmanaged writes data
     * must override this method to restore unmanaged data
     * written by writeUnmanaged in fixed order.
     */
    protected void pcReadUnmanaged(ObjectInput input)
        throws IOException, java.lang.ClassNotFoundException 
    {
    }

     // When a StateManager is attached and writeDetached returns true, that manager has written
     // the instance and the fields are skipped. When it returns false, only the field data
     // follows. Without a StateManager, the detached state and a null placeholder are written
     // first, so readExternal's two readObject calls stay aligned.
     @Override
     public void writeExternal(ObjectOutput output)
        throws IOException 
     {
         // write self's unmanaged state
         pcWriteUnmanaged(output);

         // write detached state
         if (pcStateManager != null) {
            // stop when the state manager has written the instance itself
            if (pcStateManager.writeDetached(output))
                return;
        } else {
            // The detached-state object is written as is and becomes the value readExternal passes
            // to pcSetDetachedState.
            output.writeObject(pcGetDetachedState());
            // The null stands where readExternal reads a StateManager. On reading,
            // pcReplaceStateManager(null) then leaves the new instance without one.
            output.writeObject(null);
        }

     // write field data
         output.writeObject(admd);
         // Field data is written from the raw fields in pcFieldNames index order, without the
         // pcGet helpers, so serializing does not trigger field loads.
         output.writeObject(cn);
         output.writeObject(commonName);
         output.writeObject(dda_type_1);
         output.writeObject(dda_type_2);
         output.writeObject(dda_type_3);
         output.writeObject(dda_type_4);
         output.writeObject(dda_value_1);
         output.writeObject(dda_value_2);
         output.writeObject(dda_value_3);
         output.writeObject(dda_value_4);
         output.writeObject(freeFormName);
         output.writeObject(givenName);
         output.writeObject(gq);
         output.writeObject(initials);
         // The key and version go out as primitives in the middle of the object writes, and
         // readExternal depends on this exact position.
         output.writeLong(this.jpaId);
         output.writeInt(this.jpaVersion);
         output.writeObject(orgName);
         output.writeObject(org_unit_name1);
         output.writeObject(org_unit_name2);
         output.writeObject(org_unit_name3);
         output.writeObject(org_unit_name4);
         output.writeObject(prmd);
         output.writeObject(surname);
         // telephoneNumber is the last field, at index 24, and closes the record. Anything
         // appended after it must also be read last in readExternal.
         output.writeObject(telephoneNumber);
    }

    /**
     * Default implementation writes nothing. Subclasses with unmanaged
     * state override this together with pcReadUnmanaged.
     */
    protected void pcWriteUnmanaged(ObjectOutput output)
        throws IOException 
    {
    }
}
