/*
 * Defines a persistent JPA entity, stored in the EInvoices table, that holds one service's PSE id,
 * default and trusted certificate ids, a free-text mode and a per-minute message limit. The public
 * getters and setters convert between the CertificateId and PSEId types and the plain strings kept
 * in the columns, and they route every read and write through static pcGet and pcSet helpers.
 * Those helpers use the field directly when no OpenJPA StateManager is attached; otherwise they
 * report each access or change to the manager, which stores values back through pcReplaceField.
 * Field numbering 0 to 6 is shared by the name, type and flag tables, the replace, provide and
 * copy switches, the helpers and the Externalizable stream order, so all of them must change
 * together.
 */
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
 * Implements OpenJPA's PersistenceCapable contract by hand, so a state manager can read and write
 * each field by index, and Externalizable, so a detached copy can be serialized together with its
 * detached state.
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

    // Optimistic-lock version. When no manager is attached, a nonzero value makes pcIsDetached
    // report true, and so does an earlier write through pcSetjpaVersion.
    @Version
    @Column(name="JdoVersion")
    private int jpaVersion;

    // Kept as the string form of a PSEId. getPseId turns it back into a PSEId and returns null
    // when the column is null.
    @Column(name="PseId")
    private String pseId;
    
    // values specified on the UI.
    @Column(name="DefaultCertId")
    private String defaultCertId;
    // String form of the trusted CertificateId, as written by setTrustedCertId from toString(), or
    // null.
    @Column(name="TrustedCertId")
    private String trustedCertId;
    @Column(name="IntegratorMode")
    private String mode;
    // Starts at DEFAULT_FLOW for instances built by the public constructor. pcClearFields sets it
    // to 0.
    @Column(name="MaxMessagesPerMin")
    private long   maxMessagesPerMin;


    // constants
    public static final long DEFAULT_FLOW = 7;

    // Persistent Constructor
    public EInvoice()
    {
        // Runs on every construction path: pcNewInstance, the no-argument constructor call that
        // Externalizable requires before readExternal, and the prototype created in the static
        // block. pcNewInstance with clear set overwrites this value, and so does readExternal.
        maxMessagesPerMin = DEFAULT_FLOW;
    }

    /**
     * {@inheritDoc}
     * 
     */
    public long getJpaId()
    {
        // Goes through pcGetjpaId, so a managed instance notifies its state manager that field 1
        // is being read before the value is returned.
        return pcGetjpaId(this);
    }

    /**
     * {@inheritDoc}
     * 
     */
    public int getJpaVersion()
    {
        // Reads field 2 through the state manager when one is attached. An unmanaged new instance
        // reports 0.
        return pcGetjpaVersion(this);
    }


    /**
     * Default Cert Id of this service.
     */
    public CertificateId getDefaultCertId()
    {
        // Unlike getPseId, the stored string goes to CertificateId.getInstance without a null
        // check, so an id that was never set reaches getInstance as null.
        return CertificateId.getInstance(pcGetdefaultCertId(this));
    }

    /**
     * Default Cert Id of this service.
     */
    public void setDefaultCertId(final CertificateId eInvoiceCertId)
    {
        // Stores the toString() form of the id, or null for a null argument. When the instance is
        // managed, the change is reported as field 0 and is not assigned here.
        pcSetdefaultCertId(this, eInvoiceCertId != null ? eInvoiceCertId.toString() : null);
    }



    /**
     * The certificate that represents the trusted party on
     * the other end.
     */
    public CertificateId getTrustedCertId()
    {
        // Same unchecked conversion as getDefaultCertId, applied to field 6.
        return CertificateId.getInstance(pcGettrustedCertId(this));
    }

    /**
     * The certificate that represents the trusted party on
     * the other end.
     */
    public void setTrustedCertId(final CertificateId trustedCertId)
    {
        // Stores toString() or null as field 6, and reports the change to the state manager when
        // one is attached.
        pcSettrustedCertId(this, trustedCertId != null ? trustedCertId.toString() : null);
    }



    /**
     * This is the pse id that is assigned to this service, or null if none is set.
     */
    public PSEId getPseId()
    {
        // Calls pcGetpseId twice, so a managed instance reports two reads of field 5. The result
        // is null only when the stored string is null.
        return pcGetpseId(this) != null ? PSEId.getInstance(pcGetpseId(this)) : null;
    }

    /**
     * This is the pse id that is assigned to this service
     */
    public void setPseId(PSEId pseId)
    {
        // A null argument clears the column. Otherwise the toString() form of the PSEId is stored
        // as field 5.
        pcSetpseId(this, pseId != null ? pseId.toString() : null);
    }

    /**
     * Mode is free text that can have any content allowed by the UI.
     */
    public String getMode()
    {
        // Returns field 4 exactly as stored, with no conversion.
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
        // Returns field 3. That is 7 for a constructor-built instance that was never set, and 0
        // after pcClearFields.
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
        // No range check is made, so zero or negative values are kept as given.
        pcSetmaxMessagesPerMin(this, maxMessagesPerMin);
    }
    
    
    
    
// OPENJPA Enhancer Insert
    protected transient boolean       pcVersionInit;
    // Null while the object is unmanaged. Every pc helper tests it first and, when it is null,
    // falls back to plain field access or a fixed answer.
    protected transient StateManager  pcStateManager;
    // Not assigned in this class, so it stays 0 and absolute field indices equal the local indices
    // 0 to 6. Each switch subtracts it before choosing a case.
    private   static int              pcInheritedFieldCount;
    // Not assigned in this class, so the registry receives null as the superclass.
    private   static Class            pcSuperclass;
    // Filled on first use by the ternary expressions in pcFieldTypes. After the first classForName
    // lookup, later uses take the cached value.
    static Class                      stringClass;
    // Cached in the same way and used by pcNewObjectIdInstance and by the static registration.
    static Class                      eInvoiceClass;
    // Persistent field names in index order. The name at position n is the field handled by case n
    // of every switch and by offset n in the pcGet and pcSet helpers.
    private   static String[]         pcFieldNames =
        new String[] { "defaultCertId", "jpaId", "jpaVersion", "maxMessagesPerMin",
                       "mode", "pseId", "trustedCertId" };
    // Field types in the same order: String, long, int, long, then three Strings.
    private   static Class[]          pcFieldTypes =
        new Class[] { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), long.class, int.class,
                      long.class, stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
                      stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
                      stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")) };
    // One flag per field in the same index order, passed to PCRegistry alongside the names and
    // types.
    private   static byte[]           pcFieldFlags =
        new byte[] { 26, 26, 21, 26, 26, 26, 26 };
    // Transient detached state. writeExternal writes it first when no manager is attached, and
    // pcIsDetached checks it.
    private   transient Object        pcDetachedState;

    // Reports which version of the PersistenceCapable contract these methods follow.
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }


    // Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so the lookup can run
    // inside static field initializers and the static block, which cannot throw checked
    // exceptions.
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    } // end of method classForName 

    // Resets every managed field to its Java default, so maxMessagesPerMin drops from DEFAULT_FLOW
    // to 0. pcVersionInit and pcDetachedState are left unchanged.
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

    // Builds a fresh instance bound to sm and takes jpaId from the LongId oid. The manager is
    // assigned directly, not through pcReplaceStateManager. For example, clear false keeps
    // maxMessagesPerMin at 7, while clear true leaves it at 0.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        EInvoice result = new EInvoice();
        if (clear) result.pcClearFields();
        result.pcStateManager = sm;
        // Casts oid to LongId, so any other id type throws ClassCastException.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    } // end of method pcNewInstance 

    // Works like the other overload but copies no key, so jpaId keeps its constructor or cleared
    // value.
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        EInvoice result = new EInvoice();
        if (clear) result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    } // end of method pcNewInstance 

    // Must equal the length of pcFieldNames and the number of switch cases.
    protected static int pcGetManagedFieldCount()
    {
        return 7;
    } // end of method pcGetManagedFieldCount 

    // The state manager calls this to store a value into the field at an absolute index. The index
    // is shifted by pcInheritedFieldCount, and a negative result or one past 6 throws
    // IllegalArgumentException. For example, index 3 with no inherited fields selects case 3 and
    // stores the result of replaceLongField in maxMessagesPerMin.
    public void pcReplaceField(int index)
    {
        int i;
        if (pcInheritedFieldCount != 0) i = index - pcInheritedFieldCount;
        else i = index;
        if (i < 0) throw new IllegalArgumentException();
        switch (i)
        {
         case 0:
                this.defaultCertId = this.pcStateManager.replaceStringField(this, index);
                return;
         case 1:
                this.jpaId = this.pcStateManager.replaceLongField(this, index);
                return;
         case 2:
                this.jpaVersion = this.pcStateManager.replaceIntField(this, index);
                // Marks the version as loaded, so an unmanaged copy later counts as detached in
                // pcIsDetached even when the version is 0.
                this.pcVersionInit = true;
                return;
         case 3:
                this.maxMessagesPerMin = this.pcStateManager.replaceLongField(this, index);
                return;
         case 4:
                this.mode = this.pcStateManager.replaceStringField(this, index);
                return;
         case 5:
                this.pseId = this.pcStateManager.replaceStringField(this, index);
                return;
         case 6:
                this.trustedCertId = this.pcStateManager.replaceStringField(this, index);
                return;
        }
        throw new IllegalArgumentException();
    } // end of method pcReplaceField 

    // Replaces fields in array order. An invalid index stops the loop with an exception and leaves
    // the earlier fields already replaced.
    public void pcReplaceFields(int[] fields)
    {
        for (int i = 0; i < fields.length; ++i)
            pcReplaceField(fields[i]);
    } // end of method pcReplaceFields 

    // Mirror of pcReplaceField. It hands the current raw value of one field to the state manager
    // without calling accessingField.
    public void pcProvideField(int index)
    {
        int i;
        if (pcInheritedFieldCount != 0) i = index - pcInheritedFieldCount;
        else i = index;
        if (i < 0) throw new IllegalArgumentException();
        switch (i)
        {
         case 0:
                this.pcStateManager.providedStringField(this, index, this.defaultCertId);
                return;
         case 1:
                this.pcStateManager.providedLongField(this, index, this.jpaId);
                return;
         case 2:
                this.pcStateManager.providedIntField(this, index, this.jpaVersion);
                return;
         case 3:
                this.pcStateManager.providedLongField(this, index, this.maxMessagesPerMin);
                return;
         case 4:
                this.pcStateManager.providedStringField(this, index, this.mode);
                return;
         case 5:
                this.pcStateManager.providedStringField(this, index, this.pseId);
                return;
         case 6:
                this.pcStateManager.providedStringField(this, index, this.trustedCertId);
                return;
        }
        throw new IllegalArgumentException();
    } // end of method pcProvideField 

    // Provides fields in array order, with the same early stop on an invalid index.
    public void pcProvideFields(int[] fields)
    {
        for (int i = 0; i < fields.length; ++i)
            pcProvideField(fields[i]);
    } // end of method pcProvideFields 

    // Copies one raw field from source, using the same index shifting and bounds rules as
    // pcReplaceField.
    protected void pcCopyField(EInvoice source, int fieldIndex)
    {
        int i;
        if (pcInheritedFieldCount != 0) i = fieldIndex - pcInheritedFieldCount;
        else i = fieldIndex;
        if (i < 0) throw new IllegalArgumentException();
        switch (i)
        {
         case 0:
                this.defaultCertId = source.defaultCertId;
                return;
         case 1:
                this.jpaId = source.jpaId;
                return;
         case 2:
                this.jpaVersion = source.jpaVersion;
                return;
         case 3:
                this.maxMessagesPerMin = source.maxMessagesPerMin;
                return;
         case 4:
                this.mode = source.mode;
                return;
         case 5:
                this.pseId = source.pseId;
                return;
         case 6:
                this.trustedCertId = source.trustedCertId;
                return;
        }
        throw new IllegalArgumentException();
    } // end of method pcCopyField 

    // Both instances must share one non-null state manager. Different managers throw
    // IllegalArgumentException, and both null throws IllegalStateException. An argument that is
    // not an EInvoice fails the cast with ClassCastException before either check.
    public void pcCopyFields(Object other, int[] fieldIndices)
    {
        EInvoice source;
        if (this.pcStateManager != ((EInvoice)other).pcStateManager) throw new IllegalArgumentException();
        if (this.pcStateManager == null) throw new IllegalStateException();
        source = (EInvoice)other;
        for (int i = 0; i < fieldIndices.length; ++i)
        {
            pcCopyField(source, fieldIndices[i]);
        }
    } // end of method pcCopyFields 

    // This and the status queries that follow return null or false when unmanaged, and otherwise
    // delegate to the state manager.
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

    // Runs RedefinitionHelper.dirtyCheck on the manager before reading its dirty flag. An
    // unmanaged instance is never reported dirty.
    public boolean pcIsDirty()
    {
        StateManager sm;
        if (this.pcStateManager == null) return false;
        sm = this.pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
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

    // Ignored when unmanaged, so marking a field dirty has no effect until a manager is attached.
    public void pcDirty(String fieldName)
    {
        if (this.pcStateManager == null) return;
        this.pcStateManager.dirty(fieldName);
    } // end of method pcDirty 

    public StateManager pcGetStateManager()
    {
        return this.pcStateManager;
    } // end of method pcGetStateManager 

    // An unmanaged instance boxes jpaVersion itself. A managed one returns the manager's version
    // object instead.
    public Object pcGetVersion()
    {
        if (this.pcStateManager == null) return new Integer(this.jpaVersion);
        return this.pcStateManager.getVersion();
    } // end of method pcGetVersion 

    // Synchronized on the instance. An attached manager decides its successor through
    // replaceStateManager, and only an unmanaged instance takes sm exactly as given.
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException
    {
            if (this.pcStateManager != null)
        {
                this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
                return;
            }
            this.pcStateManager = sm;
    } // end of method pcReplaceStateManager 

    // Both overloads throw InternalException and copy nothing. LongId values for this class come
    // from pcNewObjectIdInstance.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid)
    {
        throw new InternalException();
    } // end of method pcCopyKeyFieldsToObjectId 

    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        throw new InternalException();
    } // end of method pcCopyKeyFieldsToObjectId 

    // Writes the value of the LongId into the consumer at absolute index 1, the jpaId slot. An oid
    // that is not a LongId throws ClassCastException.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid)
    {
        LongId o = (LongId)oid;
        fc.storeLongField(1 + pcInheritedFieldCount, o.getId());
    } // end of method pcCopyKeyFieldsFromObjectId 

    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
        LongId o = (LongId)oid;
        this.jpaId = o.getId();
    } // end of method pcCopyKeyFieldsFromObjectId 

    // Builds a LongId from the string form of an id. oid must be a String, or the cast throws
    // ClassCastException.
    public Object pcNewObjectIdInstance(Object oid)
    {
        String str = (String)oid;
        return new LongId(eInvoiceClass != null ? eInvoiceClass : (eInvoiceClass = classForName("com.elronor.collaboration.EInvoice")), str);
    } // end of method pcNewObjectIdInstance 

    // Wraps the current raw jpaId in a LongId for this class. The value is read without notifying
    // the state manager.
    public Object pcNewObjectIdInstance()
    {
        return new LongId(eInvoiceClass != null ? eInvoiceClass : (eInvoiceClass = classForName("com.elronor.collaboration.EInvoice")), this.jpaId);
    } // end of method pcNewObjectIdInstance 

    // Each pcGet helper returns the raw field when unmanaged. Otherwise it first calls
    // accessingField with the absolute index, so the manager sees the read before the field is
    // returned.
    private static final String pcGetdefaultCertId(EInvoice instance)
    {
        if (instance.pcStateManager == null)
            return instance.defaultCertId;
        int i = pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField(i);
        return instance.defaultCertId;
    } // end of method pcGetdefaultCertId 

    // Each pcSet helper assigns directly when unmanaged. Otherwise it passes the old and new
    // values to the manager's setting call and does not assign the field itself, so the new value
    // arrives only through the manager.
    private static final void pcSetdefaultCertId(EInvoice instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.defaultCertId = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.defaultCertId, val, 0);
    } // end of method pcSetdefaultCertId 

    private static final long pcGetjpaId(EInvoice instance)
    {
        if (instance.pcStateManager == null)
            return instance.jpaId;
        int i = pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(i);
        return instance.jpaId;
    } // end of method pcGetjpaId 

    private static final void pcSetjpaId(EInvoice instance, long val)
    {
        if (instance.pcStateManager == null)
        {
            instance.jpaId = val;
            return;
        }
        instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 1, instance.jpaId, val, 0);
    } // end of method pcSetjpaId 

    private static final int pcGetjpaVersion(EInvoice instance)
    {
        if (instance.pcStateManager == null)
            return instance.jpaVersion;
        int i = pcInheritedFieldCount + 2;
        instance.pcStateManager.accessingField(i);
        return instance.jpaVersion;
    } // end of method pcGetjpaVersion 

    // Unmanaged writes also set pcVersionInit, which pcIsDetached treats as a sign of detachment.
    private static final void pcSetjpaVersion(EInvoice instance, int val)
    {
        if (instance.pcStateManager == null)
        {
            instance.jpaVersion = val;
            instance.pcVersionInit = true;
            return;
        }
        instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 2, instance.jpaVersion, val, 0);
    } // end of method pcSetjpaVersion 

    private static final long pcGetmaxMessagesPerMin(EInvoice instance)
    {
        if (instance.pcStateManager == null)
            return instance.maxMessagesPerMin;
        int i = pcInheritedFieldCount + 3;
        instance.pcStateManager.accessingField(i);
        return instance.maxMessagesPerMin;
    } // end of method pcGetmaxMessagesPerMin 

    private static final void pcSetmaxMessagesPerMin(EInvoice instance, long val)
    {
        if (instance.pcStateManager == null)
        {
            instance.maxMessagesPerMin = val;
            return;
        }
        instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 3, instance.maxMessagesPerMin, val, 0);
    } // end of method pcSetmaxMessagesPerMin 

    private static final String pcGetmode(EInvoice instance)
    {
        if (instance.pcStateManager == null)
            return instance.mode;
        int i = pcInheritedFieldCount + 4;
        instance.pcStateManager.accessingField(i);
        return instance.mode;
    } // end of method pcGetmode 

    private static final void pcSetmode(EInvoice instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.mode = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 4, instance.mode, val, 0);
    } // end of method pcSetmode 

    private static final String pcGetpseId(EInvoice instance)
    {
        if (instance.pcStateManager == null)
            return instance.pseId;
        int i = pcInheritedFieldCount + 5;
        instance.pcStateManager.accessingField(i);
        return instance.pseId;
    } // end of method pcGetpseId 

    private static final void pcSetpseId(EInvoice instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.pseId = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 5, instance.pseId, val, 0);
    } // end of method pcSetpseId 

    private static final String pcGettrustedCertId(EInvoice instance)
    {
        if (instance.pcStateManager == null)
            return instance.trustedCertId;
        int i = pcInheritedFieldCount + 6;
        instance.pcStateManager.accessingField(i);
        return instance.trustedCertId;
    } // end of method pcGettrustedCertId 

    private static final void pcSettrustedCertId(EInvoice instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.trustedCertId = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 6, instance.trustedCertId, val, 0);
    } // end of method pcSettrustedCertId 

    // With a manager, its isDetached answer is returned. Without one, the object counts as
    // detached if it holds a detached state other than DESERIALIZED, a nonzero version, or a set
    // pcVersionInit; otherwise null means no answer can be decided. For example, new EInvoice()
    // gives null, while an instance whose version was replaced with 3 gives TRUE.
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

    public void pcSetDetachedState(Object state)
    {
        this.pcDetachedState = state;
    } // end of method pcSetDetachedState 

    // Reads in exactly the order writeExternal writes: the unmanaged hook, the detached state, the
    // state manager, then the seven fields in index order. Fields are assigned directly, so no
    // manager is notified.
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // Installed through pcReplaceStateManager. On a freshly constructed instance the current
        // manager is null, so the value read from the stream is taken as it is.
        pcReplaceStateManager((StateManager)in.readObject());
        this.defaultCertId = ((String)in.readObject());
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.maxMessagesPerMin = in.readLong();
        this.mode = ((String)in.readObject());
        this.pseId = ((String)in.readObject());
        this.trustedCertId = ((String)in.readObject());
    } // end of method readExternal 

    // Empty hook paired with pcWriteUnmanaged. If either is extended, both must handle the same
    // data in the same order.
    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
    } // end of method pcReadUnmanaged 

    // An attached manager goes first through writeDetached. If that returns true, the manager has
    // written the object and nothing more is written here; if it returns false, the seven fields
    // follow. Without a manager, the detached state and a null manager placeholder come before the
    // fields, which matches what readExternal expects.
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        pcWriteUnmanaged(out);
        if (this.pcStateManager != null)
        {
                if (this.pcStateManager.writeDetached(out))
                    return;
            }
            else
            {
                out.writeObject(pcGetDetachedState());
                out.writeObject(null);
            }
            out.writeObject(this.defaultCertId);
            out.writeLong(this.jpaId);
            out.writeInt(this.jpaVersion);
            out.writeLong(this.maxMessagesPerMin);
            out.writeObject(this.mode);
            out.writeObject(this.pseId);
            out.writeObject(this.trustedCertId);
    } // end of method writeExternal 

    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException
    {
    } // end of method pcWriteUnmanaged 

    // Registers the class with PCRegistry during class initialization, under the alias EInvoice
    // and with a prototype built by the public constructor. Static initializers run in textual
    // order, so the field tables above are already filled when this block runs.
    static
    {
        PCRegistry.register(eInvoiceClass != null ? eInvoiceClass : (eInvoiceClass = classForName("com.elronor.collaboration.EInvoice")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcSuperclass, "EInvoice", new EInvoice());


    } // end of method static initializations 

} // end of class EInvoice
