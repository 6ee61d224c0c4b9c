/*
 * Stores and describes an endpoint that exchanges data over an MLLP stream: host, port, connect
 * and read timeouts in milliseconds, two framing bytes and an acknowledgment flag. Public
 * accessors route every read and write through private static pcGet/pcSet helpers, which use the
 * field directly when no OpenJPA StateManager is attached and otherwise report the access to it.
 * The seven fields are addressed by position, in pcFieldNames order, across the replace, provide,
 * copy and clear methods, offset by the superclass field count. readExternal and writeExternal
 * move the inherited fields and then these seven in one fixed order, so the two must change
 * together.
 */
package com.elronor.collaboration.transport.mllp;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.util.UnitOfTime;
import com.elronor.util.UrlUtil;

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
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Exchange point to push/pull data via MLLP stream
 */
@Entity
@Table(name="MllpExchangePoints")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class MllpExchangePoint extends ExchangePoint implements PersistenceCapable, Externalizable

{

    /**
     * Enum constant name returned by getTransportType, so the transport type string always follows
     * ExchangePointType.MLLP.
     */
    public static final String TRANSPORT_TYPE = ExchangePointType.MLLP.name();

    /**
     * Compared case-insensitively in equals and hashCode; a null or blank host makes isComplete
     * false.
     */
    @Column(name="Host")
    String host;
    @Column(name="Port")
    int port;

    /**
     * Both timeouts are stored as raw milliseconds; the public getters and setters convert to and
     * from UnitOfTime.
     */
    @Column(name="ConnectTimeout")
    long connectTimeout;
    @Column(name="ReadTimeout")
    long readTimeout;

    /**
     * isComplete requires each framing byte to be positive as a signed Java byte, so any value of
     * 0x80 or above, which is negative, counts as incomplete.
     */
    @Column(name="StartBlockCharacter")
    byte startBlockCharacter;
    @Column(name="EndBlockCharacter")
    byte endBlockCharacter;

    @Column(name="AckExpected")
    boolean acknowledgmentExpected;

    /**
     * Defaults give a complete configuration except for the host, which stays null, so isComplete
     * is false until a host is set; pcClearFields later replaces all of these defaults with zeros.
     */
    public MllpExchangePoint()
    {
        host = null;
        port = 2575;
        // Both timeouts default to 30000 ms, that is 30 seconds.
        connectTimeout = 30000;
        readTimeout = 30000;

        // Default bytes that mark the start and end of each framed block.
        startBlockCharacter = 0x0B;
        endBlockCharacter = 0x1C;
        acknowledgmentExpected = true;
    }

    @Override
    public MllpExchangePoint copy()
    {
        // The fresh instance starts with constructor defaults, then copyInto overwrites every
        // field this class and the superclass copy.
        MllpExchangePoint theCopy = new MllpExchangePoint();
        copyInto( theCopy );
        return theCopy;
    }

    @Override
    public void copyInto(Object obj)
    {
        // A null target is ignored silently; a non-null target of another type fails with
        // ClassCastException, but only after super.copyInto has already run on it.
        if (obj == null)
        {
            return;
        }

        super.copyInto(obj);
        MllpExchangePoint theCopy = (MllpExchangePoint)obj;

        theCopy.setHost(getHost());
        theCopy.setPort(getPort());
        // Timeouts are copied through the raw pcSet helpers rather than setConnectTimeout and
        // setReadTimeout, so no SetConnectTimeout or SetReadTimeout change entry is recorded on
        // the copy.
        pcSetconnectTimeout(theCopy, pcGetconnectTimeout(this));
        pcSetreadTimeout(theCopy, pcGetreadTimeout(this));
        theCopy.setStartBlockCharacter(getStartBlockCharacter());
        theCopy.setEndBlockCharacter(getEndBlockCharacter());
        theCopy.setAcknowledgmentExpected(isAcknowledgmentExpected());
    }

    public String getHost()
    {
        return pcGethost(this);
    }

    public void setHost( String theHost )
    {
        pcSethost(this, theHost);
    }

    public int getPort()
    {
        return pcGetport(this);
    }

    public void setPort( int thePort )
    {
        pcSetport(this, thePort);
    }

    public UnitOfTime getConnectTimeout()
    {
        // Wraps the stored millisecond count in a new UnitOfTime on each call; the default 30000
        // yields a 30000 ms value.
        return UnitOfTime.createMilliseconds( pcGetconnectTimeout(this) );
    }

    public void setConnectTimeout( UnitOfTime timeOut )
    {
        // Stores the value in milliseconds and records a SetConnectTimeout change carrying the
        // original UnitOfTime; a null argument throws NullPointerException before anything is
        // stored or recorded.
        pcSetconnectTimeout(this, timeOut.toMilliseconds());
        addChange("SetConnectTimeout", timeOut);
    }

    public UnitOfTime getReadTimeout()
    {
        return UnitOfTime.createMilliseconds( pcGetreadTimeout(this) );
    }

    public void setReadTimeout( UnitOfTime timeOut )
    {
        // Works like setConnectTimeout but records SetReadTimeout; the host, port, framing and
        // acknowledgment setters in this class record no change at all.
        pcSetreadTimeout(this, timeOut.toMilliseconds());
        addChange("SetReadTimeout", timeOut);
    }

    public byte getStartBlockCharacter()
    {
        return pcGetstartBlockCharacter(this);
    }

    public void setStartBlockCharacter( byte theChar )
    {
        pcSetstartBlockCharacter(this, theChar);
    }

    public byte getEndBlockCharacter()
    {
        return pcGetendBlockCharacter(this);
    }

    public void setEndBlockCharacter( byte theChar )
    {
        pcSetendBlockCharacter(this, theChar);
    }

    public boolean isAcknowledgmentExpected()
    {
        return pcGetacknowledgmentExpected(this);
    }

    public void setAcknowledgmentExpected( boolean value )
    {
        pcSetacknowledgmentExpected(this, value);
    }

    @Override
    public boolean isComplete()
    {
        // Complete only when the host has non-blank text, port and both timeouts are strictly
        // positive, both framing bytes are positive and the superclass check passes; e.g. defaults
        // with host "mllp-host" pass, while port 0 or a 0x80 end byte fail.
        return !StringUtil.isNullEmptyOrBlank( pcGethost(this) ) &&
                pcGetport(this) > 0 &&
                pcGetconnectTimeout(this) > 0 &&
                pcGetreadTimeout(this) > 0 &&
                pcGetstartBlockCharacter(this) > 0 &&
                pcGetendBlockCharacter(this) > 0 &&
                super.isComplete(false);
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
            return true;
        if (!(obj instanceof MllpExchangePoint))
            return false;

        MllpExchangePoint that = (MllpExchangePoint) obj;

        // Host comparison ignores case, so "MLLP-HOST" and "mllp-host" match; a null host equals
        // only another null host.
        if ( pcGethost(this) == null ? that.getHost() != null : !pcGethost(this).equalsIgnoreCase( that.getHost() ) )
            return false;

        // The remaining MLLP fields must match exactly before the superclass equality decides.
        if ( pcGetport(this) != pcGetport(that) )
            return false;

        if ( pcGetconnectTimeout(this) != pcGetconnectTimeout(that) )
            return false;

        if ( pcGetreadTimeout(this) != pcGetreadTimeout(that) )
            return false;

        if ( pcGetstartBlockCharacter(this) != pcGetstartBlockCharacter(that) )
            return false;

        if ( pcGetendBlockCharacter(this) != pcGetendBlockCharacter(that) )
            return false;

        if ( pcGetacknowledgmentExpected(this) != pcGetacknowledgmentExpected(that) )
            return false;

        return super.equals( obj );
    }

    @Override
    public String getTransportType()
    {
        return TRANSPORT_TYPE;
    }

    @Override
    public String getUrlForDisplay()
    {
        // The port is turned into text before the URL is built; the host is passed as stored,
        // including null.
        return UrlUtil.buildMllpUrl(pcGethost(this), String.valueOf(pcGetport(this)));
    }

    @Override
    public void accept(ExchangePointVisitor visitor) throws VisitException
    {
        // Double dispatch: the visitor's MLLP-specific method receives this instance.
        visitor.visitMllpExchangePoint(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int createFingerprint()
    {
        // The fingerprint covers only the literal "mllp", host and port, so points differing only
        // in timeouts, framing bytes or acknowledgment share one fingerprint; the host is appended
        // with its case, unlike equals.
        return new HashCodeBuilder().append("mllp")
                .append(getHost())
                .append(getPort())
                .toHashCode();
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Hashes the host case-insensitively to agree with equalsIgnoreCase in equals; a null host
        // contributes 0.
        result = 31 * result + (pcGethost(this) != null ? StringUtil.hashCodeIgnoreCase(pcGethost(this)) : 0);
        result = 31 * result + pcGetport(this);
        // Folds the 64-bit timeout into an int by XORing its high and low halves; for 30000 the
        // high half is 0, so 30000 is mixed in unchanged.
        result = 31 * result + (int) (pcGetconnectTimeout(this) ^ (pcGetconnectTimeout(this) >>> 32));
        result = 31 * result + (int) (pcGetreadTimeout(this) ^ (pcGetreadTimeout(this) >>> 32));
        result = 31 * result + pcGetstartBlockCharacter(this);
        result = 31 * result + pcGetendBlockCharacter(this);
        // The flag contributes 1 when true and 0 when false, matching the exact comparison in
        // equals.
        result = 31 * result + (pcGetacknowledgmentExpected(this) ? 1 : 0);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }
    /**
     * Count of managed fields held by ExchangePoint and its ancestors; subtracting it from an
     * absolute field index gives this class's local index 0 to 6.
     */
    private static int pcInheritedFieldCount;
    /**
     * Class references cached on first use, each loaded by name through loadClass.
     */
    private static Class exchangePointClass;
    private static java.lang.Class stringClass;
    private static java.lang.Class mllpExchangePointClass;
    /**
     * Local field order, from index 0 acknowledgmentExpected to index 6 startBlockCharacter;
     * pcFieldTypes and the switch cases in the replace, provide and copy methods must follow this
     * same order.
     */
    private static final String[] pcFieldNames = { "acknowledgmentExpected", "connectTimeout", "endBlockCharacter", "host", "port", "readTimeout", "startBlockCharacter" };
    private static final java.lang.Class[] pcFieldTypes = { Boolean.TYPE, Long.TYPE, Byte.TYPE, (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")), Integer.TYPE, Long.TYPE, Byte.TYPE };
    private static final byte[] pcFieldFlags = { 26, 26, 26, 26, 26, 26, 26 };
    /**
     * Parent managed class handed to PCRegistry so this entity's metadata is linked to
     * ExchangePoint.
     */
    private static final java.lang.Class pcPCSuperclass = (exchangePointClass != null) ? exchangePointClass : (exchangePointClass = loadClass("com.elronor.collaboration.transport.ExchangePoint"));
    protected transient boolean pcVersionInit;

    /**
     * Loads the named class, reporting a missing class as a NoClassDefFoundError.
     */
    static java.lang.Class loadClass(java.lang.String s)
    {
        try
        {
            // ClassNotFoundException is checked and static field initializers cannot throw it, so
            // it is rethrown as NoClassDefFoundError with the same message.
            return java.lang.Class.forName(s);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static
    {
        //Initializing the field count with the field count of the super-class.
        pcInheritedFieldCount = ExchangePoint.pcGetManagedFieldCount();
        // Registers the class with OpenJPA's PCRegistry along with field names, types, flags,
        // superclass, alias and an instance built by the constructor; pcInheritedFieldCount is
        // assigned on the line before, so it already holds the superclass count here.
        PCRegistry.register((mllpExchangePointClass != null) ? mllpExchangePointClass : (mllpExchangePointClass = loadClass("com.elronor.collaboration.transport.mllp.MllpExchangePoint")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MllpExchangePoint", new MllpExchangePoint() );
    }

    /**
     * {@inheritDoc}
     */
    protected void pcClearFields()
    {
        // Resets to Java defaults, not constructor defaults: port becomes 0 instead of 2575 and
        // both timeouts 0 instead of 30000.
        super.pcClearFields();
        this.acknowledgmentExpected = false;
        this.connectTimeout = 0L;
        this.endBlockCharacter = 0;
        this.host = null;
        this.port = 0;
        this.readTimeout = 0L;
        this.startBlockCharacter = 0;
    }

    /**
     * {@inheritDoc}
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        // Constructor defaults stand unless clear is true; the StateManager is then attached and
        // key fields are filled from the object id.
        MllpExchangePoint result = new MllpExchangePoint();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        MllpExchangePoint result = new MllpExchangePoint();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    /**
     * Number of managed fields of this class including those of the super-class.
     */
    protected static int pcGetManagedFieldCount()
    {
        // Seven is the number of entries in pcFieldNames and must change with that array.
        return 7 + ExchangePoint.pcGetManagedFieldCount();
    }

    /**
     * {@inheritDoc}
     */
    public void pcReplaceField(int fieldIndex)
    {
        // Converts the absolute index to a local one; if ExchangePoint manages N fields, index N+3
        // selects case 3, the host.
        int field = fieldIndex - pcInheritedFieldCount;

        // A negative local index belongs to an inherited field, so the superclass handles it with
        // the original absolute index.
        if (field < 0)
        {
            super.pcReplaceField(fieldIndex);
            return;
        }

        switch(field)
        {
            case 0:
                // Each case takes the new value from the StateManager and assigns the field
                // directly, bypassing the pcSet helpers so no further setting notification is
                // raised.
                this.acknowledgmentExpected = pcStateManager.replaceBooleanField(this, fieldIndex);
                break;
            case 1:
                this.connectTimeout = pcStateManager.replaceLongField(this, fieldIndex);
                break;
            case 2:
                this.endBlockCharacter = pcStateManager.replaceByteField(this, fieldIndex);
                break;
            case 3:
                this.host = pcStateManager.replaceStringField(this, fieldIndex);
                break;
            case 4:
                this.port = pcStateManager.replaceIntField(this, fieldIndex);
                break;
            case 5:
                this.readTimeout = pcStateManager.replaceLongField(this, fieldIndex);
                break;
            case 6:
                this.startBlockCharacter = pcStateManager.replaceByteField(this, fieldIndex);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void pcReplaceFields(int[] fields)
    {
        // Indices are handled in array order; an empty array does nothing.
        for (int i = 0; i < fields.length; i++)
        {
            pcReplaceField(fields[i]);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void pcProvideField(int fieldIndex)
    {
        // Same index mapping as pcReplaceField, but the current field value is handed to the
        // StateManager instead of taken from it.
        int field = fieldIndex - pcInheritedFieldCount;

        if (field < 0)
        {
            super.pcProvideField(fieldIndex);
            return;
        }
        switch(field)
        {
            case 0: {
                pcStateManager.providedBooleanField(this, fieldIndex, this.acknowledgmentExpected);
                break;
            }
            case 1: {
                pcStateManager.providedLongField(this, fieldIndex, this.connectTimeout);
                break;
            }
            case 2: {
                pcStateManager.providedByteField(this, fieldIndex, this.endBlockCharacter);
                break;
            }
            case 3: {
                pcStateManager.providedStringField(this, fieldIndex, this.host);
                break;
            }
            case 4: {
                pcStateManager.providedIntField(this, fieldIndex, this.port);
                break;
            }
            case 5: {
                pcStateManager.providedLongField(this, fieldIndex, this.readTimeout);
                break;
            }
            case 6: {
                pcStateManager.providedByteField(this, fieldIndex, this.startBlockCharacter);
                break;
            }
            default: {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void pcProvideFields(int[] fields)
    {
        for (int i = 0; i < fields.length; i++)
        {
            pcProvideField(fields[i]);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void pcCopyField(MllpExchangePoint from, int fieldNumber)
    {
        // Reuses the parameter as the local index; the superclass call adds the inherited count
        // back so it receives the original absolute index.
        fieldNumber -= pcInheritedFieldCount;

        if (fieldNumber < 0)
        {
            super.pcCopyField(from, fieldNumber + pcInheritedFieldCount);
            return;
        }
        switch(fieldNumber)
        {
            case 0:
                // Plain field assignment from the source instance, with no StateManager
                // notification.
                this.acknowledgmentExpected = from.acknowledgmentExpected;
                break;
            case 1:
                this.connectTimeout = from.connectTimeout;
                break;
            case 2:
                this.endBlockCharacter = from.endBlockCharacter;
                break;
            case 3:
                this.host = from.host;
                break;
            case 4:
                this.port = from.port;
                break;
            case 5:
                this.readTimeout = from.readTimeout;
                break;
            case 6:
                this.startBlockCharacter = from.startBlockCharacter;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void pcCopyFields(Object fromObject, int[] fields)
    {
        // Any other type fails with ClassCastException; both instances must share one non-null
        // StateManager, and because the equality check comes first, two unmanaged instances get
        // IllegalStateException.
        MllpExchangePoint other = (MllpExchangePoint)fromObject;
        if (other.pcStateManager != pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null)
        {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++)
        {
            pcCopyField(other, fields[i]);
        }
    }

    /**
     * <em>OpenJPA-generated method.</em> Extracts the value of the
     * <code>acknowledgmentExpected</code> field from the given instance.
     */
    private static final boolean pcGetacknowledgmentExpected(MllpExchangePoint instance)
    {
        // An unmanaged instance returns the field at once; a managed one first calls
        // accessingField with the absolute index so the StateManager can load the value before it
        // is read.
        if (instance.pcStateManager == null)
        {
            return instance.acknowledgmentExpected;
        }
        // Offset 0 is this field's position in pcFieldNames; each helper below adds its own
        // field's position, 1 to 6.
        int field = pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField(field);
        return instance.acknowledgmentExpected;
    }

    /**
     * <em>OpenJPA-generated method.</em> Injects the given value into the
     * <code>acknowledgmentExpected</code> field in the given instance.
     */
    private static final void pcSetacknowledgmentExpected(MllpExchangePoint instance, boolean value)
    {
        // An unmanaged instance assigns directly; a managed one only passes the old and new values
        // to the StateManager, since this method assigns nothing in that case.
        if (instance.pcStateManager == null)
        {
            instance.acknowledgmentExpected = value;
            return;
        }
        instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 0, instance.acknowledgmentExpected, value, 0);
    }

    /**
     * <em>OpenJPA-generated method.</em> Extracts the value of the
     * <code>connectTimeout</code> field from the given instance.
     */
    private static final long pcGetconnectTimeout(MllpExchangePoint instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.connectTimeout;
        }
        // Offset 1 selects connectTimeout, matching case 1 in pcReplaceField and pcProvideField.
        int field = pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(field);
        return instance.connectTimeout;
    }

    /**
     * <em>OpenJPA-generated method.</em> Injects the given value into the
     * <code>connectTimeout</code> field in the given instance.
     */
    private static final void pcSetconnectTimeout(MllpExchangePoint instance, long value)
    {
        if (instance.pcStateManager == null)
        {
            instance.connectTimeout = value;
            return;
        }
        instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 1, instance.connectTimeout, value, 0);
    }

    /**
     * <em>OpenJPA-generated method.</em> Extracts the value of the
     * <code>endBlockCharacter</code> field from the given instance.
     */
    private static final byte pcGetendBlockCharacter(MllpExchangePoint instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.endBlockCharacter;
        }
        int field = pcInheritedFieldCount + 2;
        instance.pcStateManager.accessingField(field);
        return instance.endBlockCharacter;
    }

    /**
     * <em>OpenJPA-generated method.</em> Injects the given value into the
     * <code>endBlockCharacter</code> field in the given instance.
     */
    private static final void pcSetendBlockCharacter(MllpExchangePoint instance, byte value)
    {
        if (instance.pcStateManager == null)
        {
            instance.endBlockCharacter = value;
            return;
        }
        instance.pcStateManager.settingByteField(instance, pcInheritedFieldCount + 2, instance.endBlockCharacter, value, 0);
    }

    /**
     * <em>OpenJPA-generated method.</em> Extracts the value of the
     * <code>host</code> field from the given instance.
     */
    private static final String pcGethost(MllpExchangePoint instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.host;
        }
        // Offset 3 selects the host, matching case 3 in the index switches.
        int field = pcInheritedFieldCount + 3;
        instance.pcStateManager.accessingField(field);
        return instance.host;
    }

    /**
     * <em>OpenJPA-generated method.</em> Injects the given value into the
     * <code>host</code> field in the given instance.
     */
    private static final void pcSethost(MllpExchangePoint instance, String value)
    {
        if (instance.pcStateManager == null)
        {
            instance.host = value;
            return;
        }
        // The StateManager receives both the old and new host strings; a null new value is passed
        // through as is.
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 3, instance.host, value, 0);
    }

    /**
     * <em>OpenJPA-generated method.</em> Extracts the value of the
     * <code>port</code> field from the given instance.
     */
    private static final int pcGetport(MllpExchangePoint instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.port;
        }
        int field = pcInheritedFieldCount + 4;
        instance.pcStateManager.accessingField(field);
        return instance.port;
    }

    /**
     * <em>OpenJPA-generated method.</em> Injects the given value into the
     * <code>port</code> field in the given instance.
     */
    private static final void pcSetport(MllpExchangePoint instance, int value)
    {
        if (instance.pcStateManager == null)
        {
            instance.port = value;
            return;
        }
        instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 4, instance.port, value, 0);
    }

    /**
     * <em>OpenJPA-generated method.</em> Extracts the value of the
     * <code>readTimeout</code> field from the given instance.
     */
    private static final long pcGetreadTimeout(MllpExchangePoint instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.readTimeout;
        }
        int field = pcInheritedFieldCount + 5;
        instance.pcStateManager.accessingField(field);
        return instance.readTimeout;
    }

    /**
     * <em>OpenJPA-generated method.</em> Injects the given value into the
     * <code>readTimeout</code> field in the given instance.
     */
    private static final void pcSetreadTimeout(MllpExchangePoint instance, long value)
    {
        if (instance.pcStateManager == null)
        {
            instance.readTimeout = value;
            return;
        }
        instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 5, instance.readTimeout, value, 0);
    }

    /**
     * <em>OpenJPA-generated method.</em> Extracts the value of the
     * <code>startBlockCharacter</code> field from the given instance.
     */
    private static final byte pcGetstartBlockCharacter(MllpExchangePoint instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.startBlockCharacter;
        }
        // Offset 6, the last local index, selects startBlockCharacter.
        int field = pcInheritedFieldCount + 6;
        instance.pcStateManager.accessingField(field);
        return instance.startBlockCharacter;
    }

    /**
     * <em>OpenJPA-generated method.</em> Injects the given value into the
     * <code>startBlockCharacter</code> field in the given instance.
     */
    private static final void pcSetstartBlockCharacter(MllpExchangePoint instance, byte value)
    {
        if (instance.pcStateManager == null)
        {
            instance.startBlockCharacter = value;
            return;
        }
        instance.pcStateManager.settingByteField(instance, pcInheritedFieldCount + 6, instance.startBlockCharacter, value, 0);
    }

    /**
     * {@inheritDoc}
     */
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // Reads in exactly the order writeExternal writes: unmanaged data, detached state,
        // StateManager, the inherited fields in alphabetical order, then this class's seven;
        // reordering either side misaligns the stream.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // writeExternal writes null here when the instance had no StateManager, so null is passed
        // on in that case.
        pcReplaceStateManager((StateManager)in.readObject());
        this.className = (java.lang.String)in.readObject();
        this.consumptionProps = (com.elronor.collaboration.transport.ConsumptionProperties)in.readObject();
        this.dmzZone = (com.dalrolia.dmznode.DmzZone)in.readObject();
        this.doBackup = in.readBoolean();
        this.documentService = (com.elronor.collaboration.messagingprofile.DocumentService)in.readObject();
        this.enabled = in.readBoolean();
        this.fingerprint = in.readInt();
        this.friendlyName = (java.lang.String)in.readObject();
        this.friendlyUrl = (java.lang.String)in.readObject();
        this.holdMessagesForPickup = in.readBoolean();
        this.inlinePostProcessors = (com.elronor.collaboration.inlineprocessing.InlineProcessorList)in.readObject();
        this.inlineProcessors = (com.elronor.collaboration.inlineprocessing.InlineProcessorList)in.readObject();
        this.integration = in.readBoolean();
        this.isSequenced = in.readBoolean();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.maxConcurrentConnections = in.readInt();
        this.maxConsumableFileSize = in.readLong();
        this.maxMessagesPerConnection = in.readInt();
        this.metadataTemplateConsumption = (com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties)in.readObject();
        this.notifyListeners = in.readBoolean();
        this.owningProtocol = (com.elronor.collaboration.BusinessProtocol)in.readObject();
        this.party = (com.elronor.collaboration.Party)in.readObject();
        this.postProcessingScript = (java.lang.String)in.readObject();
        this.privateExchangePoint = (com.elronor.collaboration.transport.ExchangePoint)in.readObject();
        this.remoteUrl = (java.lang.String)in.readObject();
        this.restrictConsumableFileSize = in.readBoolean();
        this.retries = in.readInt();
        this.schedule = (java.util.List)in.readObject();
        // Runs right after the schedule list is read, and only when a StateManager was restored.
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized( 28 );
        this.security = (com.elronor.collaboration.transport.ExchangePointSecurity)in.readObject();
        this.sequenceTimeout = in.readLong();
        this.url = (java.lang.String)in.readObject();
        this.useCommunityMessageDelivery = in.readBoolean();
        // This class's fields follow the inherited ones, in pcFieldNames order.
        this.acknowledgmentExpected = in.readBoolean();
        this.connectTimeout = in.readLong();
        this.endBlockCharacter = in.readByte();
        this.host = (java.lang.String)in.readObject();
        this.port = in.readInt();
        this.readTimeout = in.readLong();
        this.startBlockCharacter = in.readByte();
    }

    /**
     * {@inheritDoc}
     */
    protected void pcReadUnmanaged(ObjectInput in)
            throws IOException, ClassNotFoundException
    {
        // Adds nothing of its own; only the superclass's unmanaged data is read, matching
        // pcWriteUnmanaged.
        super.pcReadUnmanaged(in);
    }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(ObjectOutput out)
            throws IOException {
        // Unmanaged data goes first, matching the first read in readExternal.
        pcWriteUnmanaged(out);
        if (pcStateManager != null)
        {
            // When the StateManager writes the detached form itself and reports true, no field is
            // written here.
            if (pcStateManager.writeDetached(out))
                return;
        }
        else
        {
            // Without a StateManager, the detached state and a null in the StateManager slot fill
            // the two objects readExternal reads next.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeObject(this.className);
        out.writeObject(this.consumptionProps);
        out.writeObject(this.dmzZone);
        out.writeBoolean(this.doBackup);
        out.writeObject(this.documentService);
        out.writeBoolean(this.enabled);
        out.writeInt(this.fingerprint);
        out.writeObject(this.friendlyName);
        out.writeObject(this.friendlyUrl);
        out.writeBoolean(this.holdMessagesForPickup);
        out.writeObject(this.inlinePostProcessors);
        out.writeObject(this.inlineProcessors);
        out.writeBoolean(this.integration);
        out.writeBoolean(this.isSequenced);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeInt(this.maxConcurrentConnections);
        out.writeLong(this.maxConsumableFileSize);
        out.writeInt(this.maxMessagesPerConnection);
        out.writeObject(this.metadataTemplateConsumption);
        out.writeBoolean(this.notifyListeners);
        out.writeObject(this.owningProtocol);
        out.writeObject(this.party);
        out.writeObject(this.postProcessingScript);
        out.writeObject(this.privateExchangePoint);
        out.writeObject(this.remoteUrl);
        out.writeBoolean(this.restrictConsumableFileSize);
        out.writeInt(this.retries);
        out.writeObject(this.schedule);
        out.writeObject(this.security);
        out.writeLong(this.sequenceTimeout);
        out.writeObject(this.url);
        out.writeBoolean(this.useCommunityMessageDelivery);
        // This class's own fields go last, in the order readExternal reads them back.
        out.writeBoolean(this.acknowledgmentExpected);
        out.writeLong(this.connectTimeout);
        out.writeByte(this.endBlockCharacter);
        out.writeObject(this.host);
        out.writeInt(this.port);
        out.writeLong(this.readTimeout);
        out.writeByte(this.startBlockCharacter);
    }

    /**
     * {@inheritDoc}
     */
    protected void pcWriteUnmanaged(ObjectOutput out)
            throws IOException
    {
        // Delegates entirely to the superclass, matching pcReadUnmanaged.
        super.pcWriteUnmanaged(out);
    }

}
