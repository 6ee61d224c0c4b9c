/*
 * Defines a JPA entity for a binary collaboration that holds its constituent collaborations in a
 * map keyed by idref, and implements OpenJPA's PersistenceCapable contract and Java Externalizable
 * by hand. An instance can be built from a 2.0b Composite, whose constituents are converted one by
 * one and stored in the map. Every read or write of the map goes through the static
 * pcGetconstituents and pcSetconstituents accessors, so an attached OpenJPA state manager is told
 * of each access. The static block registers field names, types and the superclass with
 * PCRegistry, and this class's field indices start after the parent's managed fields. readExternal
 * and writeExternal must keep the same field order.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.PersistentMap;
import org.apache.openjpa.persistence.jdbc.ContainerTable;
import org.apache.openjpa.persistence.jdbc.ElementJoinColumn;
import org.apache.openjpa.persistence.jdbc.KeyColumn;
import org.apache.openjpa.persistence.jdbc.XJoinColumn;

/**
 * This object represents a binary collaboration.  The binary collaboration is
 * comprised of constituent binary collaborations.
 *
 */
@Entity
@Table(name="CpaComposites")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class Composite extends AbstractCompositeListChild implements PersistenceCapable, Externalizable {

    private static final Logger logger = Logger.getLogger(Composite.class.getName());

    /*
     * Contains the constituent binary collaboration objects, keyed by idref.
     */
    @PersistentMap(elementType = Constituent.class, keyType = String.class
            , keyCascade=CascadeType.PERSIST, elementCascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
    @ElementJoinColumn(name="ConstituentOID")
    @KeyColumn(name="ConstituentId")
    @ContainerTable(name="CpaCompositeConstituents", joinColumns={@XJoinColumn(name="CompositeOID")})
    @ElementDependent(true)
    private Map constituents;

    /**
     * Default constructor for JPA.
     */
    public Composite() {
        // JPA needs to create an instance.
    }

    /**
     * Instantiates a Composite from a 2.0b version of Composite.
     *
     * @param binaryCollaboration
     * The 2.0b version of Composite.
     * @throws CpaException
     * Invalid value specified.
     */
    public Composite(com.elronor.webservices.collaboration.profiles.cppa.v20b.Composite binaryCollaboration)
        throws CpaException {
        // The 2.0b object goes to the parent constructor; this class adds its own state only
        // through the init and parseChild overrides below.
        super(binaryCollaboration);
    }

    /*
     * Do per child initialization, such as the initialization of a list.
     * Called from the parent class.
     */
    @Override
    protected void init() {
        // The map is set through the setter so that, if a state manager is attached, it sees the
        // change instead of the field being written directly.
        pcSetconstituents(this, new HashMap());
    }

    /**
     * Gets the constituents of this Composite.
     *
     * @return The Constituents of this Composite.
     */
    public Collection getConstituents() {
        // Both values() and the unmodifiable wrapper are views, so a returned collection reflects
        // later adds and removes but rejects changes made through it.
        return Collections.unmodifiableCollection(pcGetconstituents(this).values());
    }

    /**
     * Gets the Constituent for a specific Idref.
     *
     * @param idref
     * The idref of the Constitutent to return.
     * @return
     * The Constituent for the specificed Idref.
     */
    public Constituent getConstituent(String idref) {
        // Returns null when no constituent has that idref.
        return (Constituent) pcGetconstituents(this).get(idref);
    }

    /**
     * Adds a constituent to the composite.  If a constituent already exists with
     * the same id, the new Constituent will replace the existing Constituent.
     *
     * @param constituent
     * The Constituent add/update.  Passing null will result in a null pointer
     * exception.
     */
    public void addConstituent(Constituent constituent) {
        // The key is taken from the constituent itself, so a null constituent throws here and a
        // second constituent with the same idref replaces the first.
        pcGetconstituents(this).put(constituent.getIdref(), constituent);
    }

    /**
     * Removes the specified Constituent.  Has no effect if a Constituent does not
     * exist with the specified idref.
     *
     * @param idRef
     * Id of the Constituent to remove.
     * @return
     * The constituent that was removed or null if no constituent was removed.
     */
    public Constituent removeConsituent(String idRef) {
        // Map.remove returns the previous value, which gives the null result when the idref is
        // absent.
        return (Constituent) pcGetconstituents(this).remove(idRef);
    }

    /**
     * Removes all constituents from the Composite.
     */
    public void removeAllConstituents() {
        // The field is mapped with @ElementDependent, under which OpenJPA deletes elements removed
        // from the map when changes are flushed.
        pcGetconstituents(this).clear();
    }

    /*
     * Parse the constituent information from a 2.0b Composite object.
     */
    private void parseConstituents(com.elronor.webservices.collaboration.profiles.cppa.v20b.Composite binaryCollaboration)
        throws CpaException {
        Iterator it = binaryCollaboration.getConstituents().iterator();
        Constituent constituent = null;

        while (it.hasNext()) {
            // Each 2.0b constituent is converted; a CpaException from the conversion stops the
            // loop, leaving earlier constituents already in the map.
            constituent = new Constituent((com.elronor.webservices.collaboration.profiles.cppa.v20b.Constituent) it.next());
            // Keyed by idref, so if two source constituents share an idref, the one iterated later
            // wins.
            pcGetconstituents(this).put(constituent.getIdref(), constituent);
        }
    }

    /*
     * Extract information from a 2.0b AbstractCompositeListChild object
     * and store it in this object.
     */
    @Override
    protected void parseChild(com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCompositeListChild abstractCompositeListChild)
        throws CpaException {

        // The parent's fields are parsed first; the cast below throws ClassCastException if the
        // 2.0b child is not a Composite.
        super.parseChild(abstractCompositeListChild);
        parseConstituents((com.elronor.webservices.collaboration.profiles.cppa.v20b.Composite) abstractCompositeListChild);
    }


    /**
     * <B>Inherited from PersistenceCapable</B>
     */
    public int pcGetEnhancementContractVersion() {
        // Reports the version of the PersistenceCapable contract this class implements.
        return 2;
    }

    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing class is turned into an Error, which fails class initialization because
            // the lookups run from static initializers.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Absolute index of this class's first managed field; for example, if the parent reported 6
     * fields, constituents is index 6.
     */
    private static int pcInheritedFieldCount = AbstractCompositeListChild.
            pcGetManagedFieldCount();
    private static String[] pcFieldNames = { "constituents" };
    private static Class[] pcFieldTypes = { Composite.mapClass != null ?
            Composite.mapClass : (Composite.mapClass = class$("java.util.Map")) };
    private static byte[] pcFieldFlags = { 5 };
    private static Class pcPCSuperclass = Composite.abstractCompositeListChildClass != null ?
            Composite.abstractCompositeListChildClass :
            (Composite.abstractCompositeListChildClass = class$(
                    "com.elronor.webservices.collaboration.profiles.cppa.AbstractCompositeListChild"));

    static {
        // Runs after the static arrays above because static initializers execute in textual order;
        // it also creates a throwaway instance with the no-arg constructor.
        PCRegistry.register(
                Composite.compositeClass != null ?
                        Composite.compositeClass : (Composite.compositeClass = class$(
                                "com.elronor.webservices.collaboration.profiles.cppa.Composite")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                "Composite", new Composite());
    }

    protected transient boolean pcVersionInit;

    /**
     * Caches for class$ lookups; each is filled on first use and then reused.
     */
    static Class abstractCompositeListChildClass;

    static Class mapClass;

    protected void pcClearFields() {
        super.pcClearFields();
        this.constituents = null;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager,
            Object objectId, boolean clearFields) {
        // Built with the no-arg constructor; with clearFields the managed fields, constituents
        // included, are nulled before the state manager is attached.
        Composite instance = new Composite();
        if (clearFields)
            instance.pcClearFields();
        instance.pcStateManager = stateManager;
        instance.pcCopyKeyFieldsFromObjectId(objectId);
        return instance;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager,
            boolean clearFields) {
        Composite instance = new Composite();
        if (clearFields)
            instance.pcClearFields();
        instance.pcStateManager = stateManager;
        return instance;
    }

    static Class compositeClass;

    protected static int pcGetManagedFieldCount() {
        // One managed field of its own plus all the parent's, which subclasses rely on to find
        // their own starting index.
        return 1 + AbstractCompositeListChild.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int fieldIndex) {
        // Converts the absolute index to a local one; negative values belong to the parent, 0 is
        // constituents and anything else is rejected.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(fieldIndex);
            return;
        }
        switch (i) {
        case 0:
            // The state manager supplies the new value; no accessingField or settingObjectField
            // call is made here.
            this.constituents = ((Map) this.pcStateManager.replaceObjectField(
                    this, fieldIndex));
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] fieldIndices) {
        // Each index is handled on its own, so an invalid index throws after earlier ones were
        // already replaced.
        for (int i = 0; i < fieldIndices.length; ++i)
            pcReplaceField(fieldIndices[i]);
    }

    public void pcProvideField(int fieldIndex) {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(fieldIndex);
            return;
        }
        switch (i) {
        case 0:
            // Hands the current map to the state manager as the field's value.
            this.pcStateManager.providedObjectField(this, fieldIndex,
                    this.constituents);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; ++i)
            pcProvideField(fieldIndices[i]);
    }

    protected void pcCopyField(Composite source, int fieldIndex) {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(source, fieldIndex);
            return;
        }
        switch (i) {
        case 0:
            // Copies the reference, so both instances then share one Map.
            this.constituents = source.constituents;
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object other, int[] fieldIndices) {
        Composite source = (Composite) other;
        // Copying is only allowed between instances managed by the same state manager, and that
        // manager must not be null.
        if (source.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; ++i)
            pcCopyField(source, fieldIndices[i]);
    }

    private static final Map pcGetconstituents(Composite composite) {
        // Without a state manager the field is read directly; otherwise accessingField lets the
        // state manager load it before it is read, which matters since the map is fetched lazily.
        if (composite.pcStateManager == null)
            return composite.constituents;
        int i = pcInheritedFieldCount + 0;
        composite.pcStateManager.accessingField(i);
        return composite.constituents;
    }

    private static final void pcSetconstituents(Composite composite,
            Map newConstituents) {
        // Without a state manager the field is assigned directly; otherwise the state manager gets
        // the old and new values and assigns the field itself.
        if (composite.pcStateManager == null) {
            composite.constituents = newConstituents;
            return;
        }
        composite.pcStateManager.settingObjectField(composite,
                pcInheritedFieldCount + 0, composite.constituents,
                newConstituents, 0);
    }

    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
        // Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
        // manager, then id, jpaId, jpaVersion, mimeParameters, mimeType and constituents.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager) input.readObject());
        id = (String) input.readObject();
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        mimeParameters = (String) input.readObject();
        mimeType = (String) input.readObject();
        constituents = (Map) input.readObject();
        if (pcStateManager != null) {
            // Lets the newly read state manager process the instance as detached and deserialized.
            pcStateManager.proxyDetachedDeserialized(5);
        }
    }

    protected void pcReadUnmanaged(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
        // Only the parent has unmanaged data to read; this class adds none.
        super.pcReadUnmanaged(input);
        
    }

    public void writeExternal(ObjectOutput output)
            throws IOException {
        pcWriteUnmanaged(output);
        // An attached state manager may write the detached form itself; a true result means
        // nothing more is written here.
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(output))
                return;
        } else {
            // With no state manager, the detached state and a null placeholder are written, and
            // readExternal reads that null back as the state manager.
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        output.writeObject(id);
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeObject(mimeParameters);
        output.writeObject(mimeType);
        output.writeObject(constituents);
    }

    protected void pcWriteUnmanaged(java.io.ObjectOutput output) throws java.io.IOException {
        // Only the parent has unmanaged data to write, mirroring pcReadUnmanaged.
        super.pcWriteUnmanaged(output);
        
    }

}
