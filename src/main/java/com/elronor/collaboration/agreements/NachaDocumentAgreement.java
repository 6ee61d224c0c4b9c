/*
 * Maps a document agreement with three optional addenda settings (type, version and document, each
 * with a boolean "use" flag) to the NachaDocumentAgreements table, joined to the parent table on
 * OID, and makes it work with OpenJPA's PersistenceCapable contract and with Externalizable. Every
 * public accessor goes through a static pcGet or pcSet helper: with no StateManager attached the
 * field is read or written directly, otherwise the manager is told first. The static block
 * registers field names, types and flags with PCRegistry, and each field's absolute index is
 * pcInheritedFieldCount plus its position in pcFieldNames. Manager callbacks (replace, provide,
 * copy) and writeExternal/readExternal all depend on this same field order.
 */
package com.elronor.collaboration.agreements;

import com.elronor.collaboration.messagingprofile.DocumentService;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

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
 * An agreement for a specific document type.
 */
@Entity
@Table(name = "NachaDocumentAgreements")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class NachaDocumentAgreement extends DocumentAgreement implements PersistenceCapable, Externalizable
{
    /**
     * Each addenda value is paired with a "use" flag; equals and hashCode compare the flag and the
     * value separately, so a false flag with a set value still counts toward equality.
     */
    @Column(name = "UseAddendaType")
    private boolean useAddendaType;

    @Column(name = "AddendaType")
    private String addendaType;

    @Column(name = "UseAddendaVersion")
    private boolean useAddendaVersion;

    @Column(name = "AddendaVersion")
    private String addendaVersion;

    @Column(name = "UseAddendaDocument")
    private boolean useAddendaDocument;

    @Column(name = "AddendaDocument")
    private String addendaDocument;

    /**
     * The no-argument constructor is used by copy, by both pcNewInstance overloads and by the
     * PCRegistry registration in the static block, so it must stay public and side-effect free.
     */
    public NachaDocumentAgreement()
    {
        super();
    }

    /**
     * Only the parent fields are set here; all six addenda fields keep their defaults of null and
     * false.
     */
    public NachaDocumentAgreement(String document, String version, String type, DocumentService documentService)
    {
        super(document, version, type, documentService);
    }

    /**
     * Every accessor goes through its pcGet or pcSet helper rather than the field, so an attached
     * StateManager can load the value on read or record a change on write.
     */
    public boolean isUseAddendaType()
    {
        return pcGetuseAddendaType(this);
    }

    public void setUseAddendaType(boolean useAddendaType)
    {
        pcSetuseAddendaType(this, useAddendaType);
    }

    public String getAddendaType()
    {
        return pcGetaddendaType(this);
    }

    public void setAddendaType(String addendaType)
    {
        pcSetaddendaType(this, addendaType);
    }

    public boolean isUseAddendaVersion()
    {
        return pcGetuseAddendaVersion(this);
    }

    public void setUseAddendaVersion(boolean useAddendaVersion)
    {
        pcSetuseAddendaVersion(this, useAddendaVersion);
    }

    public String getAddendaVersion()
    {
        return pcGetaddendaVersion(this);
    }

    public void setAddendaVersion(String addendaVersion)
    {
        pcSetaddendaVersion(this, addendaVersion);
    }

    public boolean isUseAddendaDocument()
    {
        return pcGetuseAddendaDocument(this);
    }

    public void setUseAddendaDocument(boolean useAddendaDocument)
    {
        pcSetuseAddendaDocument(this, useAddendaDocument);
    }

    public String getAddendaDocument()
    {
        return pcGetaddendaDocument(this);
    }

    public void setAddendaDocument(String addendaDocument)
    {
        pcSetaddendaDocument(this, addendaDocument);
    }

    /**
     * Builds a fresh unmanaged instance and fills it through copyInto, so the copy carries the
     * parent state plus the six addenda fields.
     */
    @Override
    public Object copy()
    {
        Object theCopy = new NachaDocumentAgreement();
        copyInto(theCopy);
        return theCopy;
    }

    @Override
    public void copyInto(Object destination)
    {
        // A null destination is ignored silently; a destination that is not a
        // NachaDocumentAgreement gets through super.copyInto and then fails with
        // ClassCastException at the cast below.
        if (destination == null)
        {
            return;
        }

        super.copyInto(destination);

        NachaDocumentAgreement theCopy = (NachaDocumentAgreement) destination;

        // Values are read through the pcGet helpers so a managed source loads them first, and
        // written through the public setters so a managed destination is notified of each change.
        theCopy.setUseAddendaType(pcGetuseAddendaType(this));
        theCopy.setAddendaType(pcGetaddendaType(this));
        theCopy.setUseAddendaVersion(pcGetuseAddendaVersion(this));
        theCopy.setAddendaVersion(pcGetaddendaVersion(this));
        theCopy.setUseAddendaDocument(pcGetuseAddendaDocument(this));
        theCopy.setAddendaDocument(pcGetaddendaDocument(this));
    }

    // Methods defined in object

    @Override
    public boolean equals(Object o)
    {
        // Identity is tested first, then the type, then the parent's equality, then the three
        // flags, and last the three nullable strings.
        if (this == o)
        {
            return true;
        }

        if (!(o instanceof NachaDocumentAgreement))
        {
            return false;
        }

        // Parent state must match before any addenda field is compared, so two agreements for
        // different documents are never equal here.
        if (!super.equals(o))
        {
            return false;
        }

        NachaDocumentAgreement that = (NachaDocumentAgreement) o;

        if (pcGetuseAddendaType(this) != pcGetuseAddendaType(that))
        {
            return false;
        }

        if (pcGetuseAddendaVersion(this) != pcGetuseAddendaVersion(that))
        {
            return false;
        }

        if (pcGetuseAddendaDocument(this) != pcGetuseAddendaDocument(that))
        {
            return false;
        }

        // A null-safe comparison: both null counts as equal, while null on one side only is
        // unequal.
        if (pcGetaddendaType(this) != null ? !pcGetaddendaType(this).equals(pcGetaddendaType(that)) : pcGetaddendaType(that) != null)
        {
            return false;
        }

        if (pcGetaddendaVersion(this) != null ? !pcGetaddendaVersion(this).equals(pcGetaddendaVersion(that)) : pcGetaddendaVersion(that) != null)
        {
            return false;
        }

        if (pcGetaddendaDocument(this) != null ? !pcGetaddendaDocument(this).equals(pcGetaddendaDocument(that)) : pcGetaddendaDocument(that) != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Starting from the parent hash h, with useAddendaDocument true and every other field null
        // or false, the steps give 31*h+1, then 31*(31*h+1) and so on through four more
        // multiplications by 31, since null and false both add 0.
        int result = super.hashCode();
        result = 31 * result + (pcGetuseAddendaDocument(this) ? 1 : 0);
        result = 31 * result + (pcGetaddendaDocument(this) != null ? pcGetaddendaDocument(this).hashCode() : 0);
        result = 31 * result + (pcGetuseAddendaVersion(this) ? 1 : 0);
        result = 31 * result + (pcGetaddendaVersion(this) != null ? pcGetaddendaVersion(this).hashCode() : 0);
        result = 31 * result + (pcGetuseAddendaType(this) ? 1 : 0);
        result = 31 * result + (pcGetaddendaType(this) != null ? pcGetaddendaType(this).hashCode() : 0);
        return result;
    }

    /**
     * Combines type, version and the three addenda strings through HashCodeBuilder; the three use
     * flags and the document name are left out, so agreements that differ only in those give the
     * same value.
     */
    @Override
    public int getDocumentAgreementHashCode()
    {
         return new HashCodeBuilder().append(this.getType()).append(this.getVersion()).append(pcGetaddendaType(this)).append(pcGetaddendaVersion(this)).append(pcGetaddendaDocument(this)).toHashCode();
    }

    /**
     * Reports to OpenJPA which version of the persistence contract these pc methods follow.
     */
    @Override
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    protected transient boolean pcVersionInit;

    /**
     * These Class references start null and are filled by classForName the first time they are
     * needed, so each lookup happens at most once per field.
     */
    static Class documentAgreementClass;

    static Class stringClass;

    static Class nachaDocumentAgreementClass;

    /**
     * Holds the number of fields the parent manages; it must be set before any index arithmetic
     * below, which static initialization order guarantees because it is declared before the static
     * block.
     */
    private static int pcInheritedFieldCount = DocumentAgreement.pcGetManagedFieldCount();

    /**
     * These three arrays run parallel to each other: entry i describes the field at relative index
     * i, and they are filled in the static block before registration.
     */
    private static String[] pcFieldNames;

    private static Class[] pcFieldTypes;

    private static byte[] pcFieldFlags;

    /**
     * Resolved during class initialization so that registration can hand OpenJPA the persistent
     * superclass.
     */
    private static Class pcPCSuperclass = NachaDocumentAgreement.documentAgreementClass != null ? NachaDocumentAgreement.documentAgreementClass
            : (NachaDocumentAgreement.documentAgreementClass = NachaDocumentAgreement.classForName(
                    "com.elronor.collaboration.agreements.DocumentAgreement"));

    static
    {
        // The names are in alphabetical order, and that order fixes each field's relative index:
        // addendaDocument is 0 and useAddendaVersion is 5.
        NachaDocumentAgreement.pcFieldNames = (new String[] { "addendaDocument", "addendaType",
                "addendaVersion", "useAddendaDocument", "useAddendaType", "useAddendaVersion" });
        // The three strings come first, then the three booleans, matching the name order above.
        NachaDocumentAgreement.pcFieldTypes = (new Class[] {
                NachaDocumentAgreement.stringClass != null ? NachaDocumentAgreement.stringClass
                        : (NachaDocumentAgreement.stringClass = NachaDocumentAgreement.classForName("java.lang.String")),
                NachaDocumentAgreement.stringClass != null ? NachaDocumentAgreement.stringClass
                        : (NachaDocumentAgreement.stringClass = NachaDocumentAgreement.classForName("java.lang.String")),
                NachaDocumentAgreement.stringClass != null ? NachaDocumentAgreement.stringClass
                        : (NachaDocumentAgreement.stringClass = NachaDocumentAgreement.classForName("java.lang.String")),
                Boolean.TYPE, Boolean.TYPE, Boolean.TYPE });
        // One flag byte per field, in the same order as the names.
        NachaDocumentAgreement.pcFieldFlags = (new byte[] { 26, 26, 26, 26, 26, 26 });
        // Registers the metadata arrays, the superclass, the alias NachaDocumentAgreement and a
        // template instance; building that instance runs the no-argument constructor during class
        // initialization.
        PCRegistry.register(
                NachaDocumentAgreement.nachaDocumentAgreementClass != null ? NachaDocumentAgreement.nachaDocumentAgreementClass
                        : (NachaDocumentAgreement.nachaDocumentAgreementClass = NachaDocumentAgreement.classForName(
                                "com.elronor.collaboration.agreements.NachaDocumentAgreement")),
                NachaDocumentAgreement.pcFieldNames, NachaDocumentAgreement.pcFieldTypes, NachaDocumentAgreement.pcFieldFlags,
                NachaDocumentAgreement.pcPCSuperclass, "NachaDocumentAgreement", new NachaDocumentAgreement());
    }

    /**
     * Turns a checked ClassNotFoundException into NoClassDefFoundError, so a missing class fails
     * static initialization instead of having to be caught.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Clears the parent fields first, then resets the six addenda fields to the Java defaults,
     * null and false.
     */
    @Override
    protected void pcClearFields()
    {
        super.pcClearFields();
        addendaDocument = null;
        addendaType = null;
        addendaVersion = null;
        useAddendaDocument = false;
        useAddendaType = false;
        useAddendaVersion = false;
    }

    /**
     * Used by OpenJPA to make new managed instances: clear is optional, then the manager is
     * attached and key fields are copied from oid, which sets the identity before any field is
     * loaded.
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        NachaDocumentAgreement result = new NachaDocumentAgreement();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    /**
     * Same as the overload above, but no identity is copied, so key fields keep whatever the
     * constructor or clearing left.
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        NachaDocumentAgreement result = new NachaDocumentAgreement();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    /**
     * Adds this class's six fields to the parent's count; a subclass would use this value as its
     * own inherited offset.
     */
    protected static int pcGetManagedFieldCount()
    {
        return 6 + DocumentAgreement.pcGetManagedFieldCount();
    }

    /**
     * Asks the manager for a new value of one field and stores it directly. For example, if the
     * parent manages 10 fields, index 13 gives relative index 3 and loads useAddendaDocument, and
     * any index below 10 goes to the parent.
     */
    @Override
    public void pcReplaceField(int index)
    {
        int relativeIndex = index - NachaDocumentAgreement.pcInheritedFieldCount;
        if (relativeIndex < 0)
        {
            super.pcReplaceField(index);
            return;
        }
        switch (relativeIndex)
        {
        case 0:
            addendaDocument = pcStateManager.replaceStringField(this, index);
            return;
        case 1:
            addendaType = pcStateManager.replaceStringField(this, index);
            return;
        case 2:
            addendaVersion = pcStateManager.replaceStringField(this, index);
            return;
        case 3:
            useAddendaDocument = pcStateManager.replaceBooleanField(this, index);
            return;
        case 4:
            useAddendaType = pcStateManager.replaceBooleanField(this, index);
            return;
        case 5:
            useAddendaVersion = pcStateManager.replaceBooleanField(this, index);
            return;
        // A relative index of 6 or more belongs to no field of this class, so the call is
        // rejected.
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Replaces each listed field in array order; an empty array does nothing.
     */
    @Override
    public void pcReplaceFields(int[] indices)
    {
        for (int i = 0; i < indices.length; i++)
        {
            pcReplaceField(indices[i]);
        }
    }

    /**
     * The reverse of pcReplaceField: it passes the current raw field value to the manager without
     * calling accessingField, using the same relative index mapping.
     */
    @Override
    public void pcProvideField(int index)
    {
        int relativeIndex = index - NachaDocumentAgreement.pcInheritedFieldCount;
        if (relativeIndex < 0)
        {
            super.pcProvideField(index);
            return;
        }
        switch (relativeIndex)
        {
        case 0:
            pcStateManager.providedStringField(this, index, addendaDocument);
            return;
        case 1:
            pcStateManager.providedStringField(this, index, addendaType);
            return;
        case 2:
            pcStateManager.providedStringField(this, index, addendaVersion);
            return;
        case 3:
            pcStateManager.providedBooleanField(this, index, useAddendaDocument);
            return;
        case 4:
            pcStateManager.providedBooleanField(this, index, useAddendaType);
            return;
        case 5:
            pcStateManager.providedBooleanField(this, index, useAddendaVersion);
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Provides each listed field in array order; an empty array does nothing.
     */
    @Override
    public void pcProvideFields(int[] indices)
    {
        for (int i = 0; i < indices.length; i++)
        {
            pcProvideField(indices[i]);
        }
    }

    /**
     * Copies one raw field value from source with no manager notification; indices below the
     * inherited count are passed to the parent.
     */
    protected void pcCopyField(NachaDocumentAgreement source, int index)
    {
        int relativeIndex = index - NachaDocumentAgreement.pcInheritedFieldCount;
        if (relativeIndex < 0)
        {
            super.pcCopyField(source, index);
            return;
        }
        switch (relativeIndex)
        {
        case 0:
            addendaDocument = source.addendaDocument;
            return;
        case 1:
            addendaType = source.addendaType;
            return;
        case 2:
            addendaVersion = source.addendaVersion;
            return;
        case 3:
            useAddendaDocument = source.useAddendaDocument;
            return;
        case 4:
            useAddendaType = source.useAddendaType;
            return;
        case 5:
            useAddendaVersion = source.useAddendaVersion;
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Copying is allowed only between instances that share the same non-null StateManager; any
     * other case throws before a single field is copied.
     */
    @Override
    public void pcCopyFields(Object obj, int[] indices)
    {
        NachaDocumentAgreement other = (NachaDocumentAgreement) obj;
        if (other.pcStateManager != pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null)
        {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indices.length; i++)
        {
            pcCopyField(other, indices[i]);
        }
    }

    /**
     * In the getter pattern, an unmanaged instance returns the field as is, while a managed one
     * first calls accessingField with index offset 0 so the manager can load the value.
     */
    private static final String pcGetaddendaDocument(NachaDocumentAgreement instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.addendaDocument;
        }
        int i = NachaDocumentAgreement.pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField(i);
        return instance.addendaDocument;
    }

    /**
     * In the setter pattern, an unmanaged instance is assigned directly; with a manager, the field
     * is not assigned here but the old and new values are passed to settingStringField.
     */
    private static final void pcSetaddendaDocument(NachaDocumentAgreement instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.addendaDocument = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, NachaDocumentAgreement.pcInheritedFieldCount + 0,
                instance.addendaDocument, val, 0);
    }

    /**
     * Same read pattern as pcGetaddendaDocument, with index offset 1.
     */
    private static final String pcGetaddendaType(NachaDocumentAgreement instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.addendaType;
        }
        int i = NachaDocumentAgreement.pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(i);
        return instance.addendaType;
    }

    /**
     * Same write pattern as pcSetaddendaDocument, with index offset 1.
     */
    private static final void pcSetaddendaType(NachaDocumentAgreement instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.addendaType = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, NachaDocumentAgreement.pcInheritedFieldCount + 1,
                instance.addendaType, val, 0);
    }

    /**
     * Same read pattern, with index offset 2.
     */
    private static final String pcGetaddendaVersion(NachaDocumentAgreement instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.addendaVersion;
        }
        int i = NachaDocumentAgreement.pcInheritedFieldCount + 2;
        instance.pcStateManager.accessingField(i);
        return instance.addendaVersion;
    }

    /**
     * Same write pattern, with index offset 2.
     */
    private static final void pcSetaddendaVersion(NachaDocumentAgreement instance, String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.addendaVersion = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance, NachaDocumentAgreement.pcInheritedFieldCount + 2,
                instance.addendaVersion, val, 0);
    }

    /**
     * Boolean read with index offset 3.
     */
    private static final boolean pcGetuseAddendaDocument(NachaDocumentAgreement instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.useAddendaDocument;
        }
        int i = NachaDocumentAgreement.pcInheritedFieldCount + 3;
        instance.pcStateManager.accessingField(i);
        return instance.useAddendaDocument;
    }

    /**
     * Boolean write with index offset 3, through settingBooleanField.
     */
    private static final void pcSetuseAddendaDocument(NachaDocumentAgreement instance, boolean val)
    {
        if (instance.pcStateManager == null)
        {
            instance.useAddendaDocument = val;
            return;
        }
        instance.pcStateManager.settingBooleanField(instance, NachaDocumentAgreement.pcInheritedFieldCount + 3,
                instance.useAddendaDocument, val, 0);
    }

    /**
     * Boolean read with index offset 4.
     */
    private static final boolean pcGetuseAddendaType(NachaDocumentAgreement instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.useAddendaType;
        }
        int i = NachaDocumentAgreement.pcInheritedFieldCount + 4;
        instance.pcStateManager.accessingField(i);
        return instance.useAddendaType;
    }

    /**
     * Boolean write with index offset 4.
     */
    private static final void pcSetuseAddendaType(NachaDocumentAgreement instance, boolean val)
    {
        if (instance.pcStateManager == null)
        {
            instance.useAddendaType = val;
            return;
        }
        instance.pcStateManager.settingBooleanField(instance, NachaDocumentAgreement.pcInheritedFieldCount + 4,
                instance.useAddendaType, val, 0);
    }

    /**
     * Boolean read with index offset 5.
     */
    private static final boolean pcGetuseAddendaVersion(NachaDocumentAgreement instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.useAddendaVersion;
        }
        int i = NachaDocumentAgreement.pcInheritedFieldCount + 5;
        instance.pcStateManager.accessingField(i);
        return instance.useAddendaVersion;
    }

    /**
     * Boolean write with index offset 5.
     */
    private static final void pcSetuseAddendaVersion(NachaDocumentAgreement instance, boolean val)
    {
        if (instance.pcStateManager == null)
        {
            instance.useAddendaVersion = val;
            return;
        }
        instance.pcStateManager.settingBooleanField(instance, NachaDocumentAgreement.pcInheritedFieldCount + 5,
                instance.useAddendaVersion, val, 0);
    }

    /**
     * Reads in exactly the order writeExternal writes: unmanaged data, detached state,
     * StateManager, then the parent's fields and this class's six fields, each in alphabetical
     * order; any change to one method must be matched in the other.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // When writeExternal had no manager, it wrote null here, so the instance comes back with
        // no StateManager.
        pcReplaceStateManager((StateManager) in.readObject());
        attributes = (List) in.readObject();
        // Right after each List field is read, an attached manager is asked to rebuild its proxy
        // for that field.
        if (pcStateManager != null)
        {
            pcStateManager.proxyDetachedDeserialized(0);
        }
        document = (String) in.readObject();
        documentAgreementOutputs = (List) in.readObject();
        if (pcStateManager != null)
        {
            pcStateManager.proxyDetachedDeserialized(2);
        }
        documentService = (DocumentService) in.readObject();
        enabled = in.readBoolean();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        owningAgreementStandard = (AgreementStandard) in.readObject();
        type = (String) in.readObject();
        version = (String) in.readObject();
        // The fields are assigned directly, with no setter, so no change tracking is triggered
        // while deserializing.
        addendaDocument = (String) in.readObject();
        addendaType = (String) in.readObject();
        addendaVersion = (String) in.readObject();
        useAddendaDocument = in.readBoolean();
        useAddendaType = in.readBoolean();
        useAddendaVersion = in.readBoolean();
    }

    /**
     * Adds nothing beyond the parent's unmanaged data.
     */
    @Override
    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.pcReadUnmanaged(in);
    }

    /**
     * Starts with the parent's unmanaged data, then either lets an attached manager write the
     * detached form or writes the state by hand.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        pcWriteUnmanaged(out);
        if (pcStateManager != null)
        {
            // If the manager reports that it wrote the detached form itself, nothing more is
            // written.
            if (pcStateManager.writeDetached(out))
            {
                return;
            }
        }
        else
        {
            // With no manager, the detached state is written followed by a null placeholder for
            // the StateManager slot that readExternal expects.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // The field values follow: parent fields first, then the three addenda strings and three
        // flags; the order must match readExternal field for field.
        out.writeObject(attributes);
        out.writeObject(document);
        out.writeObject(documentAgreementOutputs);
        out.writeObject(documentService);
        out.writeBoolean(enabled);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(owningAgreementStandard);
        out.writeObject(type);
        out.writeObject(version);
        out.writeObject(addendaDocument);
        out.writeObject(addendaType);
        out.writeObject(addendaVersion);
        out.writeBoolean(useAddendaDocument);
        out.writeBoolean(useAddendaType);
        out.writeBoolean(useAddendaVersion);
    }

    /**
     * Adds nothing beyond the parent's unmanaged data.
     */
    @Override
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
    {
        super.pcWriteUnmanaged(out);
    }

}
