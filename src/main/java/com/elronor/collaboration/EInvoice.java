package com.elronor.collaboration;

import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSEId;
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
 * Persistent settings for one service, stored in the EInvoices table. Ids are kept as plain
 * strings and turned back into CertificateId or PSEId objects by the accessors. Every accessor
 * goes through the static pcGet and pcSet helpers, so an attached state manager sees each read and
 * write. Assigning a field directly anywhere outside the pc methods skips that tracking.
 */
@Entity(name="EInvoice")
@Table(name="EInvoices")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
                    justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class EInvoice
    extends AbstractPersistableObject
    implements PersistenceCapable, Externalizable
{
    // id fields
    @Id
    @GeneratedValue
    @Column(name="OID")
    private long jpaId;

    // This is the optimistic-lock column. pcIsDetached also reads it: any non-zero value makes an
    // unmanaged instance report itself as detached.
    @Version
    @Column(name="JdoVersion")
    private int jpaVersion;

    @Column(name="PseId")
    private String pseId;
    
    // values specified on the UI.
    @Column(name="DefaultCertId")
    private String defaultCertId;
    @Column(name="TrustedCertId")
    private String trustedCertId;
    @Column(name="IntegratorMode")
    private String mode;
    @Column(name="MaxMessagesPerMin")
    private long   maxMessagesPerMin;


    // constants
    public static final long DEFAULT_FLOW = 7;

    // Persistent Constructor
    public EInvoice()
    {
        // Only instances built through this constructor start at 7. pcNewInstance with the clear
        // flag set runs pcClearFields right after construction, which drops the value back to 0.
        maxMessagesPerMin = DEFAULT_FLOW;
    }

    /**
     * {@inheritDoc}
     * 
     */
    public long getJpaId()
    {
        // The persistent id can be read but is never set here; it comes from the generated value
        // or from an object id.
        return pcGetjpaId(this);
    }

    /**
     * {@inheritDoc}
     * 
     */
    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }


    /**
     * Default Cert Id of this service.
     */
    public CertificateId getDefaultCertId()
    {
        // Unlike getPseId, this passes the stored string to CertificateId.getInstance even when it
        // is null.
        return CertificateId.getInstance(pcGetdefaultCertId(this));
    }

    /**
     * Default Cert Id of this service.
     */
    public void setDefaultCertId(final CertificateId eInvoiceCertId)
    {
        // A null certificate clears the column; anything else is stored as its toString form.
        pcSetdefaultCertId(this, eInvoiceCertId != null ? eInvoiceCertId.toString() : null);
    }



    /**
     * The certificate that represents the trusted party on
     * the other end.
     */
    public CertificateId getTrustedCertId()
    {
        return CertificateId.getInstance(pcGettrustedCertId(this));
    }

    /**
     * The certificate that represents the trusted party on
     * the other end.
     */
    public void setTrustedCertId(final CertificateId trustedCertId)
    {
        pcSettrustedCertId(this, trustedCertId != null ? trustedCertId.toString() : null);
    }



    /**
     * This is the pse id that is assigned to this service, or null if none is set.
     */
    public PSEId getPseId()
    {
        // Returns null rather than calling PSEId.getInstance when no PSE id has been stored.
        return pcGetpseId(this) != null ? PSEId.getInstance(pcGetpseId(this)) : null;
    }

    /**
     * This is the pse id that is assigned to this service
     */
    public void setPseId(PSEId pseId)
    {
        pcSetpseId(this, pseId != null ? pseId.toString() : null);
    }

    /**
     * Mode is free text that can have any content allowed by the UI.
     */
    public String getMode()
    {
        return pcGetmode(this);
    }

    /**
     * Mode is free text that can have any content allowed by the UI.
     * It is stored unchanged.
     */
    public void setMode(String mode)
    {
        pcSetmode(this, mode);
    }


    /* ---------------------------------------------------------------------- */
    /**
     *  The maximum number of background messages to send each minute.
     */
    /* ---------------------------------------------------------------------- */
    public long getMaxMessagesPerMin()
    {
        // The value is returned as stored, with no range check. Zero or a negative value comes
        // back unchanged.
        return pcGetmaxMessagesPerMin(this);
    }

    /* ---------------------------------------------------------------------- */
    /**
     *  The maximum number of background messages to send each minute.  This is
     *  only the hookup point; the value is only stored here.
     */
    /* ---------------------------------------------------------------------- */
    public void setMaxMessagesPerMin(long maxMessagesPerMin)
    {
        // Any long is accepted, including zero and negative values.
        pcSetmaxMessagesPerMin(this, maxMessagesPerMin);
    }
    
    
    
    
// OPENJPA Enhancer Insert
    protected transient boolean       pcVersionInit;
    // This is null while the object is transient or unmanaged. Every pc helper checks it first and
    // falls back to plain field access.
    protected transient StateManager  pcStateManager;
    private   static int              pcInheritedFieldCount;
    private   static Class            pcSuperclass;
    // This caches String.class after the first lookup. It must be declared before pcFieldTypes,
    // because that initializer reads and assigns it.
    static Class                      stringClass;
    static Class                      eInvoiceClass;
    // These names are in the order that defines the managed field index: defaultCertId is 0 and
    // trustedCertId is 6. pcFieldTypes and pcFieldFlags must match this order entry for entry. The
    // same goes for pcGetManagedFieldCount, the switch cases and the offsets in the pcGet and
    // pcSet helpers.
    private   static String[]         pcFieldNames =
        new String[] { "defaultCertId", "jpaId", "jpaVersion", "maxMessagesPerMin",
                       "mode", "pseId", "trustedCertId" };
    private   static Class[]          pcFieldTypes =
        new Class[] { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), long.class, int.class,
                      long.class, stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
                      stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
                      stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) };
    // This holds one flag byte per field, in pcFieldNames order.
    private   static byte[]           pcFieldFlags =
        new byte[] { 26, 26, 21, 26, 26, 26, 26 };
    private   transient Object        pcDetachedState;

    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }


    // A missing class is rethrown as NoClassDefFoundError, so callers see an Error rather than a
    // checked exception.
    static Class classForName(String paramString)
    {
        try
        {
            return Class.forName(paramString);
        } catch (ClassNotFoundException localClassNotFoundException) {
            throw new NoClassDefFoundError(localClassNotFoundException.getMessage());
        }
    } // end of method classForName 

    // This resets every field to its Java default, including maxMessagesPerMin, which becomes 0
    // rather than DEFAULT_FLOW.
    protected void pcClearFields()
    {
        this.defaultCertId = null;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.maxMessagesPerMin = 0L;
        this.mode = null;
        this.pseId = null;
        this.trustedCertId = null;
    } // end of method pcClearFields 

    // The key field is copied from the given object id, which must be a LongId.
    public PersistenceCapable pcNewInstance(StateManager paramStateManager, Object paramObject, boolean paramBoolean)
    {
        EInvoice localEInvoice = new EInvoice();
        if (paramBoolean) localEInvoice.pcClearFields();
        localEInvoice.pcStateManager = paramStateManager;
        localEInvoice.pcCopyKeyFieldsFromObjectId(paramObject);
        return localEInvoice;
    } // end of method pcNewInstance 

    public PersistenceCapable pcNewInstance(StateManager paramStateManager, boolean paramBoolean)
    {
        EInvoice localEInvoice = new EInvoice();
        if (paramBoolean) localEInvoice.pcClearFields();
        localEInvoice.pcStateManager = paramStateManager;
        return localEInvoice;
    } // end of method pcNewInstance 

    protected static int pcGetManagedFieldCount()
    {
        return 7;
    } // end of method pcGetManagedFieldCount 

    // The absolute field number is shifted by the inherited count to get the local index. Negative
    // results and indexes above 6 both throw IllegalArgumentException.
    public void pcReplaceField(int paramInt)
    {
        int i;
        if (pcInheritedFieldCount != 0) i = paramInt - pcInheritedFieldCount;
        else i = paramInt;
        if (i < 0) throw new IllegalArgumentException();
        switch (i)
        {
         case 0:
                this.defaultCertId = this.pcStateManager.replaceStringField(this, paramInt);
                return;
         case 1:
                this.jpaId = this.pcStateManager.replaceLongField(this, paramInt);
                return;
         case 2:
                // Marks the version as loaded so pcIsDetached can tell a real version 0 from one
                // never set.
                this.jpaVersion = this.pcStateManager.replaceIntField(this, paramInt);
                this.pcVersionInit = true;
                return;
         case 3:
                this.maxMessagesPerMin = this.pcStateManager.replaceLongField(this, paramInt);
                return;
         case 4:
                this.mode = this.pcStateManager.replaceStringField(this, paramInt);
                return;
         case 5:
                this.pseId = this.pcStateManager.replaceStringField(this, paramInt);
                return;
         case 6:
                this.trustedCertId = this.pcStateManager.replaceStringField(this, paramInt);
                return;
        }
        throw new IllegalArgumentException();
    } // end of method pcReplaceField 

    public void pcReplaceFields(int[] paramArrayOfInt)
    {
        for (int i = 0; i < paramArrayOfInt.length; ++i)
            pcReplaceField(paramArrayOfInt[i]);
    } // end of method pcReplaceFields 

    // This hands the current value of one field to the state manager. The index rules are the same
    // as in pcReplaceField.
    public void pcProvideField(int paramInt)
    {
        int i;
        if (pcInheritedFieldCount != 0) i = paramInt - pcInheritedFieldCount;
        else i = paramInt;
        if (i < 0) throw new IllegalArgumentException();
        switch (i)
        {
         case 0:
                this.pcStateManager.providedStringField(this, paramInt, this.defaultCertId);
                return;
         case 1:
                this.pcStateManager.providedLongField(this, paramInt, this.jpaId);
                return;
         case 2:
                this.pcStateManager.providedIntField(this, paramInt, this.jpaVersion);
                return;
         case 3:
                this.pcStateManager.providedLongField(this, paramInt, this.maxMessagesPerMin);
                return;
         case 4:
                this.pcStateManager.providedStringField(this, paramInt, this.mode);
                return;
         case 5:
                this.pcStateManager.providedStringField(this, paramInt, this.pseId);
                return;
         case 6:
                this.pcStateManager.providedStringField(this, paramInt, this.trustedCertId);
                return;
        }
        throw new IllegalArgumentException();
    } // end of method pcProvideField 

    public void pcProvideFields(int[] paramArrayOfInt)
    {
        for (int i = 0; i < paramArrayOfInt.length; ++i)
            pcProvideField(paramArrayOfInt[i]);
    } // end of method pcProvideFields 

    // This copies without going through the state manager, so no change is recorded. The index
    // rules are the same as in pcReplaceField.
    protected void pcCopyField(EInvoice paramEInvoice, int paramInt)
    {
        int i;
        if (pcInheritedFieldCount != 0) i = paramInt - pcInheritedFieldCount;
        else i = paramInt;
        if (i < 0) throw new IllegalArgumentException();
        switch (i)
        {
         case 0:
                this.defaultCertId = paramEInvoice.defaultCertId;
                return;
         case 1:
                this.jpaId = paramEInvoice.jpaId;
                return;
         case 2:
                this.jpaVersion = paramEInvoice.jpaVersion;
                return;
         case 3:
                this.maxMessagesPerMin = paramEInvoice.maxMessagesPerMin;
                return;
         case 4:
                this.mode = paramEInvoice.mode;
                return;
         case 5:
                this.pseId = paramEInvoice.pseId;
                return;
         case 6:
                this.trustedCertId = paramEInvoice.trustedCertId;
                return;
        }
        throw new IllegalArgumentException();
    } // end of method pcCopyField 

    public void pcCopyFields(Object paramObject, int[] paramArrayOfInt)
    {
        EInvoice localEInvoice;
        // Both objects must share the same state manager, otherwise IllegalArgumentException is
        // thrown. That shared manager must also be non-null, otherwise IllegalStateException is
        // thrown. A source that is not an EInvoice fails the cast first.
        if (this.pcStateManager != ((EInvoice)paramObject).pcStateManager) throw new IllegalArgumentException();
        if (this.pcStateManager == null) throw new IllegalStateException();
        localEInvoice = (EInvoice)paramObject;
        for (int i = 0; i < paramArrayOfInt.length; ++i)
        {
            pcCopyField(localEInvoice, paramArrayOfInt[i]);
        }
    } // end of method pcCopyFields 

    public Object pcGetGenericContext()
    {
        if (this.pcStateManager == null) return null;
        return this.pcStateManager.getGenericContext();
    } // end of method pcGetGenericContext 

    public Object pcFetchObjectId()
    {
        if (this.pcStateManager == null) return null;
        return this.pcStateManager.fetchObjectId();
    } // end of method pcFetchObjectId 

    public boolean pcIsDeleted()
    {
        if (this.pcStateManager == null) return false;
        return this.pcStateManager.isDeleted();
    } // end of method pcIsDeleted 

    public boolean pcIsDirty()
    {
        StateManager localStateManager;
        if (this.pcStateManager == null) return false;
        localStateManager = this.pcStateManager;
        RedefinitionHelper.dirtyCheck(localStateManager);
        return localStateManager.isDirty();
    } // end of method pcIsDirty 

    public boolean pcIsNew()
    {
        if (this.pcStateManager == null) return false;
        return this.pcStateManager.isNew();
    } // end of method pcIsNew 

    public boolean pcIsPersistent()
    {
        if (this.pcStateManager == null) return false;
        return this.pcStateManager.isPersistent();
    } // end of method pcIsPersistent 

    public boolean pcIsTransactional()
    {
        if (this.pcStateManager == null) return false;
        return this.pcStateManager.isTransactional();
    } // end of method pcIsTransactional 

    public boolean pcSerializing()
    {
        if (this.pcStateManager == null) return false;
        return this.pcStateManager.serializing();
    } // end of method pcSerializing 

    public void pcDirty(String paramString)
    {
        if (this.pcStateManager == null) return;
        this.pcStateManager.dirty(paramString);
    } // end of method pcDirty 

    public StateManager pcGetStateManager()
    {
        return this.pcStateManager;
    } // end of method pcGetStateManager 

    public Object pcGetVersion()
    {
        // Without a state manager the version is the raw field, boxed.
        if (this.pcStateManager == null) return new Integer(this.jpaVersion);
        return this.pcStateManager.getVersion();
    } // end of method pcGetVersion 

    // If a manager is already attached, it decides what replaces it. Only a null manager is
    // overwritten directly.
    public synchronized void pcReplaceStateManager(StateManager paramStateManager)
        throws SecurityException
    {
            if (this.pcStateManager != null)
        {
                this.pcStateManager = this.pcStateManager.replaceStateManager(paramStateManager);
                return;
            }
            this.pcStateManager = paramStateManager;
    } // end of method pcReplaceStateManager 

    public void pcCopyKeyFieldsToObjectId(FieldSupplier paramFieldSupplier, Object paramObject)
    {
        // This always throws. Object ids for this class are built from jpaId by
        // pcNewObjectIdInstance.
        throw new InternalException();
    } // end of method pcCopyKeyFieldsToObjectId 

    public void pcCopyKeyFieldsToObjectId(Object paramObject)
    {
        throw new InternalException();
    } // end of method pcCopyKeyFieldsToObjectId 

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer paramFieldConsumer, Object paramObject)
    {
        LongId localLongId = (LongId)paramObject;
        // Index 1 plus the inherited count is jpaId. The object id must be a LongId, otherwise the
        // cast fails.
        paramFieldConsumer.storeLongField(1 + pcInheritedFieldCount, localLongId.getId());
    } // end of method pcCopyKeyFieldsFromObjectId 

    public void pcCopyKeyFieldsFromObjectId(Object paramObject)
    {
        LongId localLongId = (LongId)paramObject;
        this.jpaId = localLongId.getId();
    } // end of method pcCopyKeyFieldsFromObjectId 

    public Object pcNewObjectIdInstance(Object paramObject)
    {
        // The key must arrive as a String; LongId is built from it.
        String str = (String)paramObject;
        return new LongId(eInvoiceClass != null ? eInvoiceClass : (eInvoiceClass = classForName("com.elronor.collaboration.EInvoice")), str);
    } // end of method pcNewObjectIdInstance 

    public Object pcNewObjectIdInstance()
    {
        return new LongId(eInvoiceClass != null ? eInvoiceClass : (eInvoiceClass = classForName("com.elronor.collaboration.EInvoice")), this.jpaId);
    } // end of method pcNewObjectIdInstance 

    private static final String pcGetdefaultCertId(EInvoice paramEInvoice)
    {
        // Without a state manager the field is returned as is. With one, accessingField runs first
        // so the manager can load or track the field before it is read.
        if (paramEInvoice.pcStateManager == null)
            return paramEInvoice.defaultCertId;
        int i = pcInheritedFieldCount + 0;
        paramEInvoice.pcStateManager.accessingField(i);
        return paramEInvoice.defaultCertId;
    } // end of method pcGetdefaultCertId 

    private static final void pcSetdefaultCertId(EInvoice paramEInvoice, String paramString)
    {
        if (paramEInvoice.pcStateManager == null)
        {
            paramEInvoice.defaultCertId = paramString;
            return;
        }
        // The field is not assigned here. The state manager receives the old and new values and
        // records the change.
        paramEInvoice.pcStateManager.settingStringField(paramEInvoice, pcInheritedFieldCount + 0, paramEInvoice.defaultCertId, paramString, 0);
    } // end of method pcSetdefaultCertId 

    private static final long pcGetjpaId(EInvoice paramEInvoice)
    {
        if (paramEInvoice.pcStateManager == null)
            return paramEInvoice.jpaId;
        int i = pcInheritedFieldCount + 1;
        paramEInvoice.pcStateManager.accessingField(i);
        return paramEInvoice.jpaId;
    } // end of method pcGetjpaId 

    private static final void pcSetjpaId(EInvoice paramEInvoice, long paramLong)
    {
        if (paramEInvoice.pcStateManager == null)
        {
            paramEInvoice.jpaId = paramLong;
            return;
        }
        paramEInvoice.pcStateManager.settingLongField(paramEInvoice, pcInheritedFieldCount + 1, paramEInvoice.jpaId, paramLong, 0);
    } // end of method pcSetjpaId 

    private static final int pcGetjpaVersion(EInvoice paramEInvoice)
    {
        if (paramEInvoice.pcStateManager == null)
            return paramEInvoice.jpaVersion;
        int i = pcInheritedFieldCount + 2;
        paramEInvoice.pcStateManager.accessingField(i);
        return paramEInvoice.jpaVersion;
    } // end of method pcGetjpaVersion 

    private static final void pcSetjpaVersion(EInvoice paramEInvoice, int paramInt)
    {
        if (paramEInvoice.pcStateManager == null)
        {
            paramEInvoice.jpaVersion = paramInt;
            // Only the unmanaged path sets pcVersionInit here. In the managed path the flag is set
            // when the manager writes the value back through pcReplaceField.
            paramEInvoice.pcVersionInit = true;
            return;
        }
        paramEInvoice.pcStateManager.settingIntField(paramEInvoice, pcInheritedFieldCount + 2, paramEInvoice.jpaVersion, paramInt, 0);
    } // end of method pcSetjpaVersion 

    private static final long pcGetmaxMessagesPerMin(EInvoice paramEInvoice)
    {
        if (paramEInvoice.pcStateManager == null)
            return paramEInvoice.maxMessagesPerMin;
        int i = pcInheritedFieldCount + 3;
        paramEInvoice.pcStateManager.accessingField(i);
        return paramEInvoice.maxMessagesPerMin;
    } // end of method pcGetmaxMessagesPerMin 

    private static final void pcSetmaxMessagesPerMin(EInvoice paramEInvoice, long paramLong)
    {
        if (paramEInvoice.pcStateManager == null)
        {
            paramEInvoice.maxMessagesPerMin = paramLong;
            return;
        }
        paramEInvoice.pcStateManager.settingLongField(paramEInvoice, pcInheritedFieldCount + 3, paramEInvoice.maxMessagesPerMin, paramLong, 0);
    } // end of method pcSetmaxMessagesPerMin 

    private static final String pcGetmode(EInvoice paramEInvoice)
    {
        if (paramEInvoice.pcStateManager == null)
            return paramEInvoice.mode;
        int i = pcInheritedFieldCount + 4;
        paramEInvoice.pcStateManager.accessingField(i);
        return paramEInvoice.mode;
    } // end of method pcGetmode 

    private static final void pcSetmode(EInvoice paramEInvoice, String paramString)
    {
        if (paramEInvoice.pcStateManager == null)
        {
            paramEInvoice.mode = paramString;
            return;
        }
        paramEInvoice.pcStateManager.settingStringField(paramEInvoice, pcInheritedFieldCount + 4, paramEInvoice.mode, paramString, 0);
    } // end of method pcSetmode 

    private static final String pcGetpseId(EInvoice paramEInvoice)
    {
        if (paramEInvoice.pcStateManager == null)
            return paramEInvoice.pseId;
        int i = pcInheritedFieldCount + 5;
        paramEInvoice.pcStateManager.accessingField(i);
        return paramEInvoice.pseId;
    } // end of method pcGetpseId 

    private static final void pcSetpseId(EInvoice paramEInvoice, String paramString)
    {
        if (paramEInvoice.pcStateManager == null)
        {
            paramEInvoice.pseId = paramString;
            return;
        }
        paramEInvoice.pcStateManager.settingStringField(paramEInvoice, pcInheritedFieldCount + 5, paramEInvoice.pseId, paramString, 0);
    } // end of method pcSetpseId 

    private static final String pcGettrustedCertId(EInvoice paramEInvoice)
    {
        if (paramEInvoice.pcStateManager == null)
            return paramEInvoice.trustedCertId;
        int i = pcInheritedFieldCount + 6;
        paramEInvoice.pcStateManager.accessingField(i);
        return paramEInvoice.trustedCertId;
    } // end of method pcGettrustedCertId 

    private static final void pcSettrustedCertId(EInvoice paramEInvoice, String paramString)
    {
        if (paramEInvoice.pcStateManager == null)
        {
            paramEInvoice.trustedCertId = paramString;
            return;
        }
        paramEInvoice.pcStateManager.settingStringField(paramEInvoice, pcInheritedFieldCount + 6, paramEInvoice.trustedCertId, paramString, 0);
    } // end of method pcSettrustedCertId 

    // This returns TRUE, FALSE or null. A state manager answers for itself. Without one, the
    // checks run in order: detached state other than DESERIALIZED, then a non-zero version, then
    // an initialized version. A fresh instance with version 0 that was never set returns null,
    // meaning the state is unknown.
    public Boolean pcIsDetached()
    {
        if (this.pcStateManager != null)
        {
                if (this.pcStateManager.isDetached())
                    return Boolean.TRUE;
                return Boolean.FALSE;
            }
            if ((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED))
                return Boolean.TRUE;
            if (this.jpaVersion != 0) return Boolean.TRUE;
            if (this.pcVersionInit) return Boolean.TRUE;
            return null;
    } // end of method pcIsDetached 

    public Object pcGetDetachedState()
    {
        return this.pcDetachedState;
    } // end of method pcGetDetachedState 

    public void pcSetDetachedState(Object paramObject)
    {
        this.pcDetachedState = paramObject;
    } // end of method pcSetDetachedState 

    // This must read exactly what writeExternal writes, in the same order. First the unmanaged
    // data, then the detached state, then the state manager, then the seven fields in pcFieldNames
    // order with matching types.
    public void readExternal(ObjectInput paramObjectInput)
        throws IOException, ClassNotFoundException
    {
        pcReadUnmanaged(paramObjectInput);
        pcSetDetachedState(paramObjectInput.readObject());
        // On a new instance pcStateManager is still null, so this simply stores what was read.
        // That is null when the writer had no manager.
        pcReplaceStateManager((StateManager)paramObjectInput.readObject());
        this.defaultCertId = ((String)paramObjectInput.readObject());
        this.jpaId = paramObjectInput.readLong();
        this.jpaVersion = paramObjectInput.readInt();
        this.maxMessagesPerMin = paramObjectInput.readLong();
        this.mode = ((String)paramObjectInput.readObject());
        this.pseId = ((String)paramObjectInput.readObject());
        this.trustedCertId = ((String)paramObjectInput.readObject());
    } // end of method readExternal 

    protected void pcReadUnmanaged(ObjectInput paramObjectInput)
        throws IOException, ClassNotFoundException
    {
    } // end of method pcReadUnmanaged 

    public void writeExternal(ObjectOutput paramObjectOutput)
        throws IOException
    {
        pcWriteUnmanaged(paramObjectOutput);
        // If the state manager wrote the detached form itself, the fields are not written again
        // here.
        if (this.pcStateManager != null)
        {
                if (this.pcStateManager.writeDetached(paramObjectOutput))
                    return;
            }
            else
            {
                paramObjectOutput.writeObject(pcGetDetachedState());
                // This writes a null in the slot where readExternal expects a state manager.
                paramObjectOutput.writeObject(null);
            }
            // The field order and the writeLong and writeInt calls must stay in step with
            // readExternal.
            paramObjectOutput.writeObject(this.defaultCertId);
            paramObjectOutput.writeLong(this.jpaId);
            paramObjectOutput.writeInt(this.jpaVersion);
            paramObjectOutput.writeLong(this.maxMessagesPerMin);
            paramObjectOutput.writeObject(this.mode);
            paramObjectOutput.writeObject(this.pseId);
            paramObjectOutput.writeObject(this.trustedCertId);
    } // end of method writeExternal 

    protected void pcWriteUnmanaged(ObjectOutput paramObjectOutput)
        throws IOException
    {
    } // end of method pcWriteUnmanaged 

    // Static initializers run in textual order, so this block must stay after the pcField arrays
    // it passes. It registers the field metadata and a prototype instance. That prototype runs the
    // public constructor once when the class loads.
    static
    {
        PCRegistry.register(eInvoiceClass != null ? eInvoiceClass : (eInvoiceClass = classForName("com.elronor.collaboration.EInvoice")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcSuperclass, "EInvoice", new EInvoice());


    } // end of method static initializations 

} // end of class EInvoice
