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
 * The QName to Use MTOM class.
 */
@SuppressWarnings("serial")
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class QNameToUseMtom
    extends PersistableQName
    implements PersistenceCapable, Externalizable
{

    /**
     * Constructor.
     * 
     * @param owner the owner.
     * @param namespaceURI the namespace URI.
     * @param localPart the local part.
     * @param prefix the prefix.
     */
    public QNameToUseMtom(WebservicesMessageSecurity owner, String namespaceURI, String localPart, String prefix) {
        // Declares no persistent fields. Every value is held by PersistableQName, and rows share
        // that class's single table.
        super(owner, namespaceURI, localPart, prefix);
    }

    /**
     * Constructor.
     * 
     * @param owner the owner.
     * @param namespaceURI the namespace URI.
     * @param localPart the local part.
     */
    public QNameToUseMtom(WebservicesMessageSecurity owner, String namespaceURI, String localPart) {
        super(owner, namespaceURI, localPart);
    }

    /**
     * Constructor.
     * 
     * @param owner the owner.
     * @param localPart the local part.
     */
    public QNameToUseMtom(WebservicesMessageSecurity owner, String localPart) {
        super(owner, localPart);
    }

    /**
     * Copies the object.
     * 
     * @params copyOwner the copy owner.
     * @return the object.
     */
    public Object copy(WebservicesMessageSecurity copyOwner) {
        // The copy is a new, unsaved object for copyOwner. The namespace, local part and prefix
        // are kept, while jpaId and jpaVersion are not.
        return new QNameToUseMtom(copyOwner, getNamespaceURI(), getLocalPart(), getPrefix());
    }

    /**
     * Index boundary between inherited and own fields. For example, with 6 parent fields, index 2
     * is handled by PersistableQName and index 6 becomes local index 0.
     */
    private static int pcInheritedFieldCount = PersistableQName.pcGetManagedFieldCount();

    /**
     * These arrays are empty since this class manages no fields itself. Names, types and flags
     * must stay parallel, one entry per own field in index order.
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

    static Class qNameToUseMtomClass;

    /**
     * Static fields are initialized in textual order, so this and the arrays above are ready
     * before the static block runs. Placing the block above them would pass nulls to the registry.
     */
    private static Class pcPCSuperclass = (persistableQNameClass != null) ? persistableQNameClass
            : (persistableQNameClass = loadClass("com.elronor.webservices.collaboration.ws.PersistableQName"));

    /**
     * Transient, and never written or read by the externalization methods below.
     */
    protected transient boolean pcVersionInit;

    /**
     * {@inheritDoc}
     */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    static {
        // Runs once during class initialization and builds its instance with the public
        // no-argument constructor, which must therefore remain.
        PCRegistry.register(qNameToUseMtomClass != null ? qNameToUseMtomClass
                : (qNameToUseMtomClass = loadClass("com.elronor.webservices.collaboration.ws.QNameToUseMtom")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "QNameToUseMtom",
                new com.elronor.webservices.collaboration.ws.QNameToUseMtom());
    }

    /**
     * Constructor.
     */
    public QNameToUseMtom() {
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError because static initializers may not
     * throw checked exceptions.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Clears the fields in the PersistableQName.
     */
    protected void pcClearFields() {
        super.pcClearFields();
    }

    /**
     * Creates a new persistence capable object.
     * 
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager, java.lang.Object, boolean)
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        // Clearing happens before the state manager is set, and the key fields from oid are
        // applied last.
        QNameToUseMtom result = new QNameToUseMtom();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    /**
     * Creates a new persistence capable object.
     * 
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager, boolean)
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        QNameToUseMtom result = new QNameToUseMtom();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    /**
     * Gets the managed field count.
     * 
     * @see com.elronor.webservices.collaboration.ws.PersistableQName#pcGetManagedFieldCount()
     * 
     * @return the managed field count.
     */
    protected static int pcGetManagedFieldCount() {
        return 0 + PersistableQName.pcGetManagedFieldCount();
    }

    /**
     * {@inheritDoc}
     */
    public void pcReplaceField(int index) {
        // This class has no own fields, so every index at or above pcInheritedFieldCount throws
        // IllegalArgumentException.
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
     * {@inheritDoc}
     */
    public void pcReplaceFields(int[] fields) {
        // Processes indices in array order, and an empty array is a no-op. A bad index throws with
        // earlier ones already replaced.
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    /**
     * {@inheritDoc}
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
     * {@inheritDoc}
     */
    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void pcCopyField(QNameToUseMtom inst, int index) {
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
     * {@inheritDoc}
     */
    public void pcCopyFields(Object objectToCopy, int[] fields) {
        // Another type fails this cast with ClassCastException. The two objects must share one
        // state manager, and it must not be null.
        QNameToUseMtom other = (QNameToUseMtom) objectToCopy;
        if (other.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++) {
            pcCopyField(other, fields[i]);
        }
    }

    /**
     * Reads in an external object.
     * 
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     * @param objectInput the objectInput.
     * @exception IOException Signals that an I/O exception has occured.
     * @exception ClassNotFoundException is thrown if the specified class is not defined.
     */
    public void readExternal(ObjectInput objectInput)
        throws IOException, ClassNotFoundException {
        // The read sequence must match writeExternal one for one: unmanaged data, detached state,
        // state manager, jpaId as a long, jpaVersion as an int, localPart, namespaceURI, owner,
        // prefix.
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
     * Reads a non-managed object.
     * 
     * @see com.elronor.webservices.collaboration.ws.PersistableQName#pcReadUnmanaged(java.io.ObjectInput)
     * @param objectInput the objectInput.
     * @exception IOException Signals that an I/O exception has occured.
     * @exception ClassNotFoundException is thrown if the specified class is not defined.
     */
    protected void pcReadUnmanaged(ObjectInput objectInput)
        throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(objectInput);
    }

    /**
     * Writes an external object.
     * 
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     * @param objectOutput the objectOutput.
     * @exception IOException Signals that an I/O exception has occured.
     */
    public void writeExternal(ObjectOutput objectOutput)
        throws IOException {
        pcWriteUnmanaged(objectOutput);
        StateManager sm = pcStateManager;
        if (sm != null) {
            // When this returns true, the method ends and no fields are written.
            if (sm.writeDetached(objectOutput))
                return;
        } else {
            // With no state manager, the detached state and a null state manager are written so
            // the reader's two readObject calls line up.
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
     * Writes unmanaged objects.
     * 
     * @see com.elronor.webservices.collaboration.ws.PersistableQName#pcWriteUnmanaged(java.io.ObjectOutput)
     * @param objectOutput the objectOutput
     * @exception IOException Signals that an I/O exception has occured.
     */
    protected void pcWriteUnmanaged(ObjectOutput objectOutput)
        throws IOException {
        super.pcWriteUnmanaged(objectOutput);
    }

}
