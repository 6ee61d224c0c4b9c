package com.elronor.webservices.collaboration.ws;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * QNameToEncrypt is a class that is a subclass of PersistableQName. Manipulates the database for QNameToEncrypt.
 * 
 */
@SuppressWarnings("serial")
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class QNameToEncrypt
    extends PersistableQName
    implements PersistenceCapable, Externalizable
{

    /**
     * Constructor.
     * 
     * @param owner The owner.
     * @param namespaceURI The namespace URI.
     * @param localPart The local part.
     * @param prefix The prefix.
     */
    public QNameToEncrypt(WebservicesMessageSecurity owner, String namespaceURI, String localPart, String prefix) {
        // This class adds no persistent fields of its own. All state lives in PersistableQName,
        // and rows share the single table used by the other PersistableQName subclasses.
        super(owner, namespaceURI, localPart, prefix);
    }

    /**
     * Constructor.
     * 
     * @param owner The owner.
     * @param namespaceURI The namespace URI.
     * @param localPart The local part.
     */
    public QNameToEncrypt(WebservicesMessageSecurity owner, String namespaceURI, String localPart) {
        super(owner, namespaceURI, localPart);
    }

    /**
     * Constructor.
     * 
     * @param owner The owner.
     * @param localPart The local part.
     */
    public QNameToEncrypt(WebservicesMessageSecurity owner, String localPart) {
        super(owner, localPart);
    }

    /**
     * Copies the object.
     * 
     * @params copyOwner the copy owner.
     * @return the object.
     */
    public Object copy(WebservicesMessageSecurity copyOwner) {
        // The copy keeps the namespace, local part and prefix but takes the new owner. jpaId and
        // jpaVersion are not carried over.
        return new QNameToEncrypt(copyOwner, getNamespaceURI(), getLocalPart(), getPrefix());
    }

    /**
     * Field indices below this count belong to PersistableQName, and indices at or above it belong
     * to this class. For example, if the parent manages 5 fields, index 3 goes to the parent and
     * index 5 maps to local index 0.
     */
    private static int pcInheritedFieldCount = PersistableQName.pcGetManagedFieldCount();

    /**
     * These arrays are empty because the class declares no managed fields. Names, types and flags
     * must stay the same length, with one entry per own field in index order.
     */
    private static final String[] pcFieldNames = {
    };

    private static final Class[] pcFieldTypes = {
    };

    private static final byte[] pcFieldFlags = {
    };

    /**
     * Cached class objects, resolved lazily by name.
     */
    static Class persistableQNameClass;

    static Class qNameToEncryptClass;

    /**
     * Static fields initialize in textual order, so this field and the arrays above are set before
     * the static block registers the class. Moving the block above them would register nulls.
     */
    private static Class pcPCSuperclass = (persistableQNameClass != null) ? persistableQNameClass
            : (persistableQNameClass = loadClass("com.elronor.webservices.collaboration.ws.PersistableQName"));

    /**
     * Transient, so it is never part of the form written by writeExternal.
     */
    protected transient boolean pcVersionInit;

    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    static {
        // This runs once at class initialization. The instance passed in is built with the public
        // no-argument constructor, so that constructor must stay.
        PCRegistry.register(qNameToEncryptClass != null ? qNameToEncryptClass
                : (qNameToEncryptClass = loadClass("com.elronor.webservices.collaboration.ws.QNameToEncrypt")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "QNameToEncrypt",
                new com.elronor.webservices.collaboration.ws.QNameToEncrypt());
    }

    /**
     * Default constructor.
     */
    public QNameToEncrypt() {
    }

    /**
     * Static initializers cannot throw checked exceptions, so a missing class is rethrown as
     * NoClassDefFoundError and fails class initialization.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Clears the fields.
     */
    protected void pcClearFields() {
        super.pcClearFields();
    }

    /**
     * Creates a persistence capable object.
     * 
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager, java.lang.Object, boolean)
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        // Fields are cleared before the state manager is attached, and only then are the key
        // fields taken from the object id oid.
        QNameToEncrypt result = new QNameToEncrypt();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    /**
     * Creates a persistence capable object.
     * 
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager, boolean)
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        QNameToEncrypt result = new QNameToEncrypt();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    /**
     * Gets the field count.
     * 
     * @return the field count
     */
    protected static int pcGetManagedFieldCount() {
        return 0 + PersistableQName.pcGetManagedFieldCount();
    }

    /**
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceField(int)
     */
    public void pcReplaceField(int index) {
        // With no own fields, any index at or above pcInheritedFieldCount reaches the default
        // branch and throws IllegalArgumentException.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(index);
            return;
        }
        switch (i) {
            default:
                throw new IllegalArgumentException();

        }
    }

    /**
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceFields(int[])
     */
    public void pcReplaceFields(int[] fields) {
        // Indices are handled in array order and an empty array does nothing. An invalid index
        // throws after the earlier ones were already replaced.
        for (int i = 0; i < fields.length; i++)
            pcReplaceField(fields[i]);
    }

    /**
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcProvideField(int)
     */
    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(index);
            return;
        }
        switch (i) {
            default:
                throw new IllegalArgumentException();

        }
    }

    /**
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcProvideFields(int[])
     */
    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++)
            pcProvideField(fields[i]);
    }

    /**
     * Copies a field.
     * 
     * @param inst the persistable object
     * @param index the index
     */
    protected void pcCopyField(QNameToEncrypt inst, int index) {
        // inst is the source object. Only indices below the inherited count can succeed.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(inst, index);
            return;
        }
        switch (i) {
            default:
                throw new IllegalArgumentException();

        }
    }

    /**
     * Copies the fields.
     * 
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyFields(java.lang.Object, int[])
     */
    public void pcCopyFields(Object objectToCopy, int[] fields) {
        // An argument that is not a QNameToEncrypt fails this cast with ClassCastException. Both
        // objects must share one non-null state manager.
        QNameToEncrypt other = (QNameToEncrypt) objectToCopy;
        if (other.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fields.length; i++)
            pcCopyField(other, fields[i]);
    }

    /**
     * Read the external object.
     * 
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    public void readExternal(ObjectInput objectInput)
        throws IOException, ClassNotFoundException {
        // The read order must mirror writeExternal exactly: unmanaged data, detached state, state
        // manager, jpaId as a long, jpaVersion as an int, then localPart, namespaceURI, owner and
        // prefix. Changing one side alone corrupts the stream.
        pcReadUnmanaged(objectInput);
        pcSetDetachedState(objectInput.readObject());
        pcReplaceStateManager((StateManager) objectInput.readObject());
        this.jpaId = objectInput.readLong();
        this.jpaVersion = objectInput.readInt();
        this.localPart = (String) objectInput.readObject();
        this.namespaceURI = (String) objectInput.readObject();
        this.owner = (WebservicesMessageSecurity) objectInput.readObject();
        this.prefix = (String) objectInput.readObject();
    }

    /**
     * Read unmanaged method.
     * 
     * @see com.elronor.webservices.collaboration.ws.PersistableQName#pcReadUnmanaged(java.io.ObjectInput)
     * @param objectInput the objectInput
     * @exception IOException in case of error
     * @exception ClassNotFoundException in case of error
     */
    protected void pcReadUnmanaged(ObjectInput objectInput)
        throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(objectInput);
    }

    /**
     * Writes the external object.
     * 
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    public void writeExternal(ObjectOutput objectOutput)
        throws IOException {
        pcWriteUnmanaged(objectOutput);
        StateManager sm = pcStateManager;
        if (sm != null) {
            // A true result ends the method before any field is written.
            if (sm.writeDetached(objectOutput))
                return;
        } else {
            // Without a state manager, the detached state and a null for the state manager are
            // written, so readExternal finds both slots.
            objectOutput.writeObject(pcGetDetachedState());
            objectOutput.writeObject(null);
        }
        objectOutput.writeLong(this.jpaId);
        objectOutput.writeInt(this.jpaVersion);
        objectOutput.writeObject(this.localPart);
        objectOutput.writeObject(this.namespaceURI);
        objectOutput.writeObject(this.owner);
        objectOutput.writeObject(this.prefix);
    }

    /**
     * Write unmanaged.
     * 
     * @see com.elronor.webservices.collaboration.ws.PersistableQName#pcWriteUnmanaged(java.io.ObjectOutput)
     * @param objectOutput the objectOutput.
     * @exception IOException in case of error.
     */
    protected void pcWriteUnmanaged(ObjectOutput objectOutput)
        throws IOException {
        super.pcWriteUnmanaged(objectOutput);
    }

}
