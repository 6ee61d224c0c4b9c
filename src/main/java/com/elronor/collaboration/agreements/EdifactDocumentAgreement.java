/*
 * Persists UN/EDIFACT settings for a document agreement in their own joined table on top of the
 * inherited agreement columns. The settings are a flag for detecting BGM segment content and a BGM
 * document name code. Each read or write of the two fields goes through static pc accessors, which
 * use the field directly when no OpenJPA StateManager is attached and notify the manager
 * otherwise. Their indices follow pcInheritedFieldCount in the order of pcFieldNames, with
 * bgmDocNameCode at 0 and detectBGMContent at 1, not in declaration order. copyInto, equals,
 * hashCode and getDocumentAgreementHashCode each add these two fields to the inherited behaviour,
 * and externalization appends them after the inherited fields.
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
 * The EdifactDocumentAgreement is a data object that extends UN/Edifact Specific information to the generic
 * DocumentAgreement class.
 */
@Entity
@Table(name = "EdifactDocumentAgreements")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class EdifactDocumentAgreement extends DocumentAgreement implements PersistenceCapable, Externalizable

{
    /**
     * Whether the content of the UN/Edifact BGM segment is to be detected
     */
    @Column(name = "UseBGMContent")
    private boolean detectBGMContent = false;
    /**
     * Starts as an empty string on a new instance, but pcClearFields sets it to null, so readers
     * such as equals and hashCode must cope with null.
     */
    @Column(name = "BgmDocNameCode")
    private String bgmDocNameCode = "";

    // OpenJPA enhancement metadata
    private static int pcInheritedFieldCount = DocumentAgreement.pcGetManagedFieldCount();
    /**
     * Parallel arrays in index order: bgmDocNameCode is relative index 0 and detectBGMContent is
     * 1. This order, not the declaration order above, drives every switch below.
     */
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    /**
     * Runs before the static block. The documentAgreementClass cache has no initializer, so the
     * class stored here survives when that field's declaration is reached.
     */
    private static Class pcPCSuperclass = EdifactDocumentAgreement.documentAgreementClass != null
            ? EdifactDocumentAgreement.documentAgreementClass
            : (EdifactDocumentAgreement.documentAgreementClass = classForName(
                    "com.elronor.collaboration.agreements.DocumentAgreement"));
    protected transient boolean pcVersionInit;
    /**
     * Lazily filled class caches; giving them initializers would reset values already cached by
     * earlier static initializers.
     */
    static Class documentAgreementClass;
    static Class stringClass;
    static Class edifactDocumentAgreementClass;

    /**
     * Registers both field descriptions and the persistent superclass with PCRegistry along with a
     * newly built instance, so the no-argument constructor runs during class initialization.
     */
    static
    {
        pcFieldNames = new String[]{"bgmDocNameCode", "detectBGMContent"};
        // boolean.class needs no lookup; only String is resolved by name and cached.
        pcFieldTypes = new Class[]{stringClass != null ? stringClass
                : (stringClass = classForName("java.lang.String")), boolean.class};
        pcFieldFlags = new byte[]{26, 26};
        PCRegistry.register(edifactDocumentAgreementClass != null
                ? edifactDocumentAgreementClass
                : (edifactDocumentAgreementClass = classForName("com.elronor.collaboration.agreements.EdifactDocumentAgreement")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "EdifactDocumentAgreement",
                new EdifactDocumentAgreement());
    }

    public EdifactDocumentAgreement()
    {
        super();
    }

    /**
     * Passes everything to DocumentAgreement; the EDIFACT fields keep their defaults of false and
     * an empty string.
     */
    public EdifactDocumentAgreement(String document,
                                    String version,
                                    String type,
                                    com.elronor.collaboration.messagingprofile.DocumentService documentService)
    {
        super(document, version, type, documentService);
    }

    /**
     * @return Returns the detectBGMContent.
     */
    public boolean isDetectBGMContent()
    {
        return pcGetdetectBGMContent(this);
    }

    /**
     * @param detectBGMContent The detectBGMContent to set.
     */
    public void setDetectBGMContent(boolean detectBGMContent)
    {
        pcSetdetectBGMContent(this, detectBGMContent);
    }

    /**
     * @return Returns the bgm doc name code
     */
    public String getBgmDocNameCode()
    {
        return pcGetbgmDocNameCode(this);
    }

    /**
     * @param bgmDocNameCode The BGM doc name code to set.
     */
    public void setBgmDocNameCode(String bgmDocNameCode)
    {
        pcSetbgmDocNameCode(this, bgmDocNameCode);
    }

    /** Used to get a copy of the DocumentAgreement object
     */
    @Override
    public Object copy()
    {
        Object theCopy = new EdifactDocumentAgreement();
        copyInto(theCopy);
        return theCopy;
    }

    /** Used to copy an existing EDIFACT DocumentAgreement object into another object
     *
     * @param aCopy A newly instantiated EDIFACT DocumentAgreement object
     */
    @Override
    public void copyInto(Object aCopy)
    {
        // A null target is skipped. Any other target must be an EdifactDocumentAgreement, or the
        // cast below fails after the inherited fields were already copied into it.
        if (aCopy == null)
        {
            return;
        }
        super.copyInto(aCopy);
        EdifactDocumentAgreement theCopy = (EdifactDocumentAgreement) aCopy;
        // Uses the accessors on both sides, so a managed source can load its values and a managed
        // target reports each change to its state manager.
        pcSetdetectBGMContent(theCopy, pcGetdetectBGMContent(this));
        pcSetbgmDocNameCode(theCopy, pcGetbgmDocNameCode(this));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Rejects null and other classes, though a subclass instance still passes this check.
        if (!(o instanceof EdifactDocumentAgreement))
        {
            return false;
        }
        // Inherited state is compared first, then the two EDIFACT fields.
        if (!super.equals(o))
        {
            return false;
        }

        EdifactDocumentAgreement that = (EdifactDocumentAgreement) o;

        if (pcGetdetectBGMContent(this) != pcGetdetectBGMContent(that))
        {
            return false;
        }
        // Null-safe comparison: two null codes are equal, while null against an empty string is
        // not.
        if (pcGetbgmDocNameCode(this) != null)
        {
            if (!pcGetbgmDocNameCode(this).equals(pcGetbgmDocNameCode(that)))
            {
                return false;
            }
        }
        else if (pcGetbgmDocNameCode(that) != null)
        {
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Mixes in the same two fields that equals compares, so they cannot make equal objects
        // differ in hash. For example, with a super hash h, detection on and a null code, the
        // result is (31*h + 1)*31 + 0.
        int result = super.hashCode();
        result = 31 * result + (pcGetdetectBGMContent(this) ? 1 : 0);
        result = 31 * result + (pcGetbgmDocNameCode(this) != null ? pcGetbgmDocNameCode(this).hashCode() : 0);
        return result;
    }

    /* (non-Javadoc)
     * @see com.elronor.collaboration.agreements.DocumentAgreement#getDocumentAgreementHashCode()
     */
    @Override
    public int getDocumentAgreementHashCode()
    {
        // Uses only type, version, the detection flag and the code, appended in that order, and
        // not the inherited hashCode. Two agreements that differ only in their document get the
        // same result.
        HashCodeBuilder hcb = new HashCodeBuilder();
        return hcb.append(getType()).append(getVersion()).append(pcGetdetectBGMContent(this))
                .append(pcGetbgmDocNameCode(this)).toHashCode();
    }

    @Override
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    /**
     * Turns the checked ClassNotFoundException into an Error so it can be called from static field
     * initializers.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Clears the inherited fields, then sets the code to null and the flag to false, unlike the
     * empty-string default a constructor leaves.
     */
    @Override
    protected void pcClearFields()
    {
        super.pcClearFields();
        bgmDocNameCode = null;
        detectBGMContent = false;
    }

    /**
     * Builds a fresh instance bound to the state manager, optionally wiping defaults, then fills
     * key fields from objectId.
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object objectId, boolean clearFields)
    {
        EdifactDocumentAgreement agreement = new EdifactDocumentAgreement();
        if (clearFields)
        {
            agreement.pcClearFields();
        }
        agreement.pcStateManager = pcStateManager;
        agreement.pcCopyKeyFieldsFromObjectId(objectId);
        return agreement;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clearFields)
    {
        EdifactDocumentAgreement agreement = new EdifactDocumentAgreement();
        if (clearFields)
        {
            agreement.pcClearFields();
        }
        agreement.pcStateManager = pcStateManager;
        return agreement;
    }

    /**
     * Two fields here plus all inherited ones; a subclass would start its own indices at this
     * value.
     */
    protected static int pcGetManagedFieldCount()
    {
        return 2 + DocumentAgreement.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int fieldIndex)
    {
        // For example, if DocumentAgreement manages 11 fields, index 11 is bgmDocNameCode, 12 is
        // detectBGMContent, and 13 is out of range.
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0)
        {
            super.pcReplaceField(fieldIndex);
            return;
        }
        switch (relativeIndex)
        {
            case 0:
                // Stored straight into the fields, bypassing the setters, because the state
                // manager supplies the value.
                bgmDocNameCode = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 1:
                detectBGMContent = pcStateManager.replaceBooleanField(this, fieldIndex);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcReplaceFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; i++)
        {
            pcReplaceField(fieldIndices[i]);
        }
    }

    @Override
    public void pcProvideField(int fieldIndex)
    {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0)
        {
            super.pcProvideField(fieldIndex);
            return;
        }
        switch (relativeIndex)
        {
            case 0:
                // Hands the raw values over without triggering accessingField.
                pcStateManager.providedStringField(this, fieldIndex, bgmDocNameCode);
                return;
            case 1:
                pcStateManager.providedBooleanField(this, fieldIndex, detectBGMContent);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcProvideFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; i++)
        {
            pcProvideField(fieldIndices[i]);
        }
    }

    protected void pcCopyField(EdifactDocumentAgreement agreement, int fieldIndex)
    {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0)
        {
            super.pcCopyField(agreement, fieldIndex);
            return;
        }
        switch (relativeIndex)
        {
            case 0:
                // Copies raw field values from another instance without calling any state manager.
                bgmDocNameCode = agreement.bgmDocNameCode;
                return;
            case 1:
                detectBGMContent = agreement.detectBGMContent;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcCopyFields(Object source, int[] fieldIndices)
    {
        EdifactDocumentAgreement agreement = (EdifactDocumentAgreement) source;
        // Source and target must share one non-null state manager; a source of another class fails
        // at the cast above.
        if (agreement.pcStateManager != pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null)
        {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++)
        {
            pcCopyField(agreement, fieldIndices[i]);
        }
    }

    private static final String pcGetbgmDocNameCode(EdifactDocumentAgreement agreement)
    {
        // Without a state manager the raw value is returned; with one, accessingField lets it load
        // the field first.
        if (agreement.pcStateManager == null)
        {
            return agreement.bgmDocNameCode;
        }
        int fieldIndex = pcInheritedFieldCount + 0;
        agreement.pcStateManager.accessingField(fieldIndex);
        return agreement.bgmDocNameCode;
    }

    private static final void pcSetbgmDocNameCode(EdifactDocumentAgreement agreement, String bgmDocNameCode)
    {
        if (agreement.pcStateManager == null)
        {
            agreement.bgmDocNameCode = bgmDocNameCode;
            return;
        }
        // A managed instance leaves the assignment to the state manager, which receives the old
        // and new values.
        agreement.pcStateManager.settingStringField(agreement, pcInheritedFieldCount + 0, agreement.bgmDocNameCode,
                bgmDocNameCode, 0);
    }

    private static final boolean pcGetdetectBGMContent(EdifactDocumentAgreement agreement)
    {
        if (agreement.pcStateManager == null)
        {
            return agreement.detectBGMContent;
        }
        // Relative index 1, matching detectBGMContent's position in pcFieldNames.
        int fieldIndex = pcInheritedFieldCount + 1;
        agreement.pcStateManager.accessingField(fieldIndex);
        return agreement.detectBGMContent;
    }

    private static final void pcSetdetectBGMContent(EdifactDocumentAgreement agreement, boolean detectBGMContent)
    {
        if (agreement.pcStateManager == null)
        {
            agreement.detectBGMContent = detectBGMContent;
            return;
        }
        agreement.pcStateManager.settingBooleanField(agreement, pcInheritedFieldCount + 1, agreement.detectBGMContent,
                detectBGMContent, 0);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        // Reads in exactly the order writeExternal writes, with the two EDIFACT values last, code
        // before flag.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager) input.readObject());
        attributes = (List) input.readObject();
        if (pcStateManager != null)
        {
            pcStateManager.proxyDetachedDeserialized(0);
        }
        document = (String) input.readObject();
        documentAgreementOutputs = (List) input.readObject();
        if (pcStateManager != null)
        {
            pcStateManager.proxyDetachedDeserialized(2);
        }
        documentService = (DocumentService) input.readObject();
        enabled = input.readBoolean();
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        owningAgreementStandard = (AgreementStandard) input.readObject();
        type = (String) input.readObject();
        version = (String) input.readObject();
        // May come back as null, for example from an instance whose fields were cleared.
        bgmDocNameCode = (String) input.readObject();
        detectBGMContent = input.readBoolean();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.pcReadUnmanaged(input);
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException
    {
        pcWriteUnmanaged(output);
        // If the attached state manager reports that it wrote the object itself, nothing else
        // follows in the stream.
        if (pcStateManager != null)
        {
            if (pcStateManager.writeDetached(output))
            {
                return;
            }
        }
        else
        {
            // Detached state, then null in place of a state manager, matching the two reads at the
            // start of readExternal.
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        // Inherited fields in a fixed order, then the code and the flag. readExternal must read
        // them in this same order and with the same primitive types.
        output.writeObject(attributes);
        output.writeObject(document);
        output.writeObject(documentAgreementOutputs);
        output.writeObject(documentService);
        output.writeBoolean(enabled);
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeObject(owningAgreementStandard);
        output.writeObject(type);
        output.writeObject(version);
        output.writeObject(bgmDocNameCode);
        output.writeBoolean(detectBGMContent);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException
    {
        super.pcWriteUnmanaged(output);
    }
}
