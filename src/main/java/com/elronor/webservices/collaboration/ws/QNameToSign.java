/*
 * Persistent entity holding one qualified name for a WebservicesMessageSecurity owner, stored in
 * the single table shared with PersistableQName, together with the enhancement hooks OpenJPA calls
 * at runtime. It declares no managed fields of its own, so every field index is handed to
 * PersistableQName's handlers and any index past the inherited count is rejected. The static
 * initializer registers the class with PCRegistry. readExternal must read fields in exactly the
 * order writeExternal writes them.
 */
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
 * The QNameToSign.
 */
@SuppressWarnings("serial")
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class QNameToSign
    extends PersistableQName
    implements PersistenceCapable, Externalizable
{

    /**
     * The construtor.
     * 
     * @param owner the owner.
     * @param namespaceURI the Namespace URI
     * @param localPart the local part.
     * @param prefix the prefix.
     */
    public QNameToSign(WebservicesMessageSecurity owner, String namespaceURI, String localPart, String prefix) {
        super(owner, namespaceURI, localPart, prefix);
    }

    /**
     * The construtor.
     * 
     * @param owner the owner.
     * @param namespaceURI the Namespace URI
     * @param localPart the local part.
     */
    public QNameToSign(WebservicesMessageSecurity owner, String namespaceURI, String localPart) {
        super(owner, namespaceURI, localPart);
    }

    /**
     * The construtor.
     * 
     * @param owner the owner.
     * @param localPart the local part.
     */
    public QNameToSign(WebservicesMessageSecurity owner, String localPart) {
        super(owner, localPart);
    }

    /**
     * {@inheritDoc}
     */
    public Object copy(WebservicesMessageSecurity copyOwner) {
        // Builds a new entity from this one's namespace URI, local part and prefix under
        // copyOwner; the id and version are not passed on.
        return new QNameToSign(copyOwner, getNamespaceURI(), getLocalPart(), getPrefix());
    }

    /**
     * The pc inherited field count.
     */
    private static int pcInheritedFieldCount = PersistableQName.pcGetManagedFieldCount();

    /**
     * Empty because the class adds no persistent fields; the three arrays are index-aligned and
     * passed together to PCRegistry.register.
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

    static Class qNameToSignClass;

    /**
     * Set during static field initialization, which runs before the static block below, so the
     * register call already sees the superclass.
     */
    private static Class pcPCSuperclass = (persistableQNameClass != null) ? persistableQNameClass
            : (persistableQNameClass = loadClass("com.elronor.webservices.collaboration.ws.PersistableQName"));

    protected transient boolean pcVersionInit;

    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    static {
        // Registration takes the class, its field metadata, the superclass, an alias and a
        // template instance built here with the no-argument constructor.
        PCRegistry.register(qNameToSignClass != null ? qNameToSignClass
                : (qNameToSignClass = loadClass("com.elronor.webservices.collaboration.ws.QNameToSign")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "QNameToSign",
                new com.elronor.webservices.collaboration.ws.QNameToSign());
    }

    public QNameToSign() {
    }

    /**
     * Turns the checked ClassNotFoundException into an error so this can run inside static field
     * initializers, which cannot throw checked exceptions.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected void pcClearFields() {
        super.pcClearFields();
    }

    /**
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager, java.lang.Object, boolean)
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        // Fields are cleared first, then the state manager is attached, then the key fields are
        // copied from oid.
        QNameToSign result = new QNameToSign();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    /**
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager, boolean)
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        QNameToSign result = new QNameToSign();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    /**
     * Adds zero because this class declares no managed fields, so its count equals the superclass
     * count.
     */
    protected static int pcGetManagedFieldCount() {
        return 0 + PersistableQName.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int index) {
        // Converts to a local index: with, say, 5 inherited fields, index 3 gives -2 and goes to
        // the superclass, while index 5 gives 0 and, with no local cases, throws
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

    public void pcReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    /**
     * Same dispatch as pcReplaceField: negative local indexes go to PersistableQName, all others
     * are rejected.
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


    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    /**
     * Same dispatch again, copying from inst when the index is inherited.
     */
    protected void pcCopyField(QNameToSign inst, int index) {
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
     * Copying is allowed only between instances with the same non-null state manager; a different
     * type of objectToCopy fails the cast with ClassCastException.
     */
    public void pcCopyFields(Object objectToCopy, int[] fields) {
        QNameToSign other = (QNameToSign) objectToCopy;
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
     * Reads unmanaged data, detached state, state manager, then id, version, local part, namespace
     * URI, owner and prefix, matching writeExternal; changing one method alone misaligns the
     * stream.
     */
    public void readExternal(ObjectInput objectInput)
        throws IOException, ClassNotFoundException {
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

    protected void pcReadUnmanaged(ObjectInput objectInput)
        throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(objectInput);
    }

    public void writeExternal(ObjectOutput objectOutput)
        throws IOException {
        pcWriteUnmanaged(objectOutput);
        StateManager sm = pcStateManager;
        // When writeDetached returns true nothing more is written here. Without a state manager,
        // the detached state and a null in the state manager's place are written so readExternal's
        // two readObject calls line up.
        if (sm != null) {
            if (sm.writeDetached(objectOutput))
                return;
        } else {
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

    protected void pcWriteUnmanaged(ObjectOutput objectOutput)
        throws IOException {
        super.pcWriteUnmanaged(objectOutput);
    }

}
