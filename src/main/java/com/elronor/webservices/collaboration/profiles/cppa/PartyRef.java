/*
 * Persists a party reference read from a v20b CPA document as a JPA entity in the CpaPartyRefs
 * table. It holds four attribute strings, a generated id and a version. Every public getter and
 * setter goes through a static pcGet/pcSet helper, so once OpenJPA attaches a StateManager, reads
 * and writes are reported to it; without one, they touch the fields directly. The StateManager
 * loads and flushes fields by index through pcReplaceField and pcProvideField. One index order
 * ties together the registry arrays, those switches, the accessor offsets and the Externalizable
 * stream layout.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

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

@Entity
@Table(name = "CpaPartyRefs")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
justification = "these findbugs are in the OpenJPA code, not fixable from our code."
)
public class PartyRef extends AbstractPersistableObject implements
                PersistenceCapable, Externalizable {
        // Database key in column OID, assigned by JPA through @GeneratedValue; it stays 0 until
        // the entity is persisted or loaded.
        @Id
        @Column(name = "OID")
        @GeneratedValue
        private long jpaId;

        // JPA version for optimistic locking, stored in column JdoVersion; pcIsDetached also
        // treats a nonzero value as a sign the instance was loaded before.
        @Version
        @Column(name = "JdoVersion")
        private int jpaVersion;

        @Column(name = "XlinkType")
        private String xlinkType;

        @Column(name = "XlinkHref")
        private String xlinkHref;

        @Column(name = "Type")
        private String type;

        @Column(name = "SchemaLocation")
        private String schemaLocation;

        public PartyRef() {
                // This constructor is required for JPA
        }

        // Copies the four attribute values from the parsed element; jpaId and jpaVersion keep
        // their defaults of 0. No StateManager exists yet, so the pcSet helpers assign the fields
        // directly.
        public PartyRef(com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyRef partyReference) throws CpaException {
                this.parsePartyRef(partyReference);
        }

        // Routed through pcGetjpaId so a managed instance tells the StateManager the field is
        // being read before the value is returned.
        public long getJpaId() {
                return pcGetjpaId(this);
        }

        public int getJpaVersion() {
                return pcGetjpaVersion(this);
        }

        public String getXlinkType() {
                return pcGetxlinkType(this);
        }

        public void setXlinkType(String xlinkType) {
                pcSetxlinkType(this, xlinkType);
        }

        public String getXlinkHref() {
                return pcGetxlinkHref(this);
        }

        public void setXlinkHref(String xlinkHref) {
                pcSetxlinkHref(this, xlinkHref);
        }

        public String getType() {
                return pcGettype(this);
        }

        public void setType(String type) {
                pcSettype(this, type);
        }

        public String getSchemaLocation() {
                return pcGetschemaLocation(this);
        }

        public void setSchemaLocation(String schemaLocation) {
                pcSetschemaLocation(this, schemaLocation);
        }

        // Uses the pcSet helpers rather than plain assignment, so calling this on a managed
        // instance still reports each change to the StateManager. The order of the four calls does
        // not matter because each touches a separate field.
        protected void parsePartyRef(com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyRef parsed) throws CpaException {
                pcSetxlinkType(this, parsed.getXlinkType());
                pcSetxlinkHref(this, parsed.getXlinkHref());
                pcSetschemaLocation(this, parsed.getSchemaLocation());
                pcSettype(this, parsed.getType());
        }

        // Tells OpenJPA which PersistenceCapable contract version this class implements.
        public int pcGetEnhancementContractVersion() {
                return 2;
        }
        // generated code
        private static Class stringClass;
        // Wraps Class.forName because it is called from static initializers, where a checked
        // ClassNotFoundException cannot be thrown; it is rethrown as NoClassDefFoundError with the
        // same message.
        static Class classForName(String className) {
                try {
                        return Class.forName(className);
                } catch (ClassNotFoundException cnfe) {
                        throw new NoClassDefFoundError(cnfe.getMessage());
                }
        }




        // Zero because pcPCSuperclass is null, so absolute and relative field indices are equal:
        // index 4 minus 0 gives 4, which is xlinkHref.
        private static int pcInheritedFieldCount = 0;
        // The position of each name here is that field's index everywhere else: the switch cases,
        // the pcGet/pcSet offsets and pcClearFields. Reordering this array without changing those
        // breaks the mapping.
        private static String[] pcFieldNames = new String[] { "jpaId",
        				"jpaVersion", "schemaLocation", "type", "xlinkHref", "xlinkType" };
        // The first String entry loads the class into stringClass through classForName; the next
        // three find it cached. This works because stringClass is declared, and so null, before
        // this initializer runs.
        private static Class[] pcFieldTypes = new Class[] { Long.TYPE,
        				Integer.TYPE, stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
                stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
                stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),
                stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))};
        // One flag byte per field, in the same order as pcFieldNames, passed unchanged to
        // PCRegistry.
        private static byte[] pcFieldFlags = new byte[] { 26, 21, 26, 26, 26, 26 };

        private static Class pcPCSuperclass = null;
        static Class partyRefClass = null;


        // Set when a version value is written in while unmanaged or supplied by the StateManager;
        // pcIsDetached reads it after the other checks fail.
        protected transient boolean pcVersionInit;
        // Null while the object is unmanaged; every pc method checks for null first and then falls
        // back to direct field access or a default answer.
        protected transient StateManager pcStateManager;

        static {
                // Static field initializers run in textual order before this block, so the names,
                // types and flags arrays are already filled. The registered prototype comes from
                // the no-argument constructor.
                PCRegistry.register((partyRefClass != null
                            ? partyRefClass
                            : (partyRefClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.PartyRef"))),
                        pcFieldNames,
                        pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                        "PartyRef", new PartyRef());
        }

        // Resets every managed field to its Java default; pcVersionInit and pcDetachedState are
        // left as they are.
        protected void pcClearFields() {
                jpaId = 0L;
                jpaVersion = 0;
                schemaLocation = null;
                type = null;
                xlinkHref = null;
                xlinkType = null;
        }

        // Creates an instance bound to the given StateManager. It sets the manager before copying
        // the key from oid, which must be a LongId or the cast fails.
        public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oid, boolean clearFields) {
                PartyRef ref = new PartyRef();
                if (clearFields)
                        ref.pcClearFields();
                ref.pcStateManager = pcStateManager;
                ref.pcCopyKeyFieldsFromObjectId(oid);
                return ref;
        }

        // Same as the other overload but without an id, so jpaId keeps whatever value construction
        // or clearing left.
        public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clearFields) {
                PartyRef ref = new PartyRef();
                if (clearFields)
                        ref.pcClearFields();
                ref.pcStateManager = pcStateManager;
                return ref;
        }

        // Must equal the length of pcFieldNames; both are 6.
        protected static int pcGetManagedFieldCount() {
                return 6;
        }

        // Pulls one value from the StateManager into a field. A negative relative index throws at
        // once, and an index of 6 or more matches no case and reaches the final throw.
        public void pcReplaceField(int fieldIndex) {
                int i = fieldIndex - pcInheritedFieldCount;
                if (i < 0)
                        throw new IllegalArgumentException();
                switch (i) {
                case 0:
                        this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
                        return;
                case 1:
                        // Receiving a version from the StateManager also marks the version as
                        // initialised for pcIsDetached.
                        this.jpaVersion = this.pcStateManager.replaceIntField(this, fieldIndex);
                        this.pcVersionInit = true;
                        return;
                case 2:
                        this.schemaLocation = this.pcStateManager.replaceStringField(this, fieldIndex);
                        return;
                case 3:
                        this.type = this.pcStateManager.replaceStringField(this, fieldIndex);
                        return;
                case 4:
                        this.xlinkHref = this.pcStateManager.replaceStringField(this, fieldIndex);
                        return;
                case 5:
                        this.xlinkType = this.pcStateManager.replaceStringField(this, fieldIndex);
                        return;
                }
                throw new IllegalArgumentException();
        }

        public void pcReplaceFields(int[] fieldIndices) {
                for (int i = 0; i < fieldIndices.length; i++) {
                        pcReplaceField(fieldIndices[i]);
                }
        }

        // The reverse of pcReplaceField: it hands the field's current value to the StateManager,
        // with the same index checks.
        public void pcProvideField(int fieldIndex)
        {
                int i = fieldIndex - pcInheritedFieldCount;
                if (i < 0)
                        throw new IllegalArgumentException();
                switch (i) {
                case 0:
                        this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
                        return;
                case 1:
                        this.pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
                        return;
                case 2:
                        this.pcStateManager.providedStringField(this, fieldIndex, this.schemaLocation);
                        return;
                case 3:
                        this.pcStateManager.providedStringField(this, fieldIndex, this.type);
                        return;
                case 4:
                        this.pcStateManager.providedStringField(this, fieldIndex, this.xlinkHref);
                        return;
                case 5:
                        this.pcStateManager.providedStringField(this, fieldIndex, this.xlinkType);
                        return;
                }
                throw new IllegalArgumentException();
        }

        public void pcProvideFields(int[] fieldIndices) {
                for (int i = 0; i < fieldIndices.length; i++)
                        pcProvideField(fieldIndices[i]);
        }

        // Copies raw field values with no StateManager notification, so callers must do their own
        // bookkeeping.
        protected void pcCopyField(PartyRef source, int fieldIndex) {
                int i = fieldIndex - pcInheritedFieldCount;
                if (i < 0)
                        throw new IllegalArgumentException();
                switch (i) {
                case 0:
                        this.jpaId = source.jpaId;
                        return;
                case 1:
                        this.jpaVersion = source.jpaVersion;
                        return;
                case 2:
                        this.schemaLocation = source.schemaLocation;
                        return;
                case 3:
                        this.type = source.type;
                        return;
                case 4:
                        this.xlinkHref = source.xlinkHref;
                        return;
                case 5:
                        this.xlinkType = source.xlinkType;
                        return;
                }
                throw new IllegalArgumentException();
        }

        // The first check fails when the two objects have different managers; when both are null
        // it passes, and the second check then throws IllegalStateException.
        public void pcCopyFields(Object sourceObject, int[] fieldIndices) {
                PartyRef source = (PartyRef)sourceObject;
                if (source.pcStateManager != this.pcStateManager)
                        throw new IllegalArgumentException();
                if (this.pcStateManager == null)
                        throw new IllegalStateException();
                for (int i = 0; i < fieldIndices.length; i++)
                        pcCopyField(source, fieldIndices[i]);
        }

        public Object pcGetGenericContext() {
                return (this.pcStateManager == null) ? null : this.pcStateManager
                        .getGenericContext();
        }

        public Object pcFetchObjectId() {
                return (this.pcStateManager == null) ? null : this.pcStateManager
                        .fetchObjectId();
        }

        public boolean pcIsDeleted() {
                return (this.pcStateManager == null) ? false : this.pcStateManager.isDeleted();
        }

        // Runs RedefinitionHelper.dirtyCheck on the manager before asking isDirty, and reports
        // false when unmanaged.
        public boolean pcIsDirty() {
                if (this.pcStateManager == null)
                        return false;
                StateManager stateManager = this.pcStateManager;
                RedefinitionHelper.dirtyCheck(stateManager);
                return stateManager.isDirty();
        }

        public boolean pcIsNew() {
                return (this.pcStateManager == null) ? false : this.pcStateManager.isNew();
        }

        public boolean pcIsPersistent() {
                return (this.pcStateManager == null) ? false : this.pcStateManager
                        .isPersistent();
        }

        public boolean pcIsTransactional() {
                return (this.pcStateManager == null) ? false : this.pcStateManager
                        .isTransactional();
        }

        public boolean pcSerializing() {
                return (this.pcStateManager == null) ? false : this.pcStateManager
                        .serializing();
        }

        public void pcDirty(String fieldName) {
                if (this.pcStateManager == null)
                        return;
                this.pcStateManager.dirty(fieldName);
        }

        public StateManager pcGetStateManager() {
                return this.pcStateManager;
        }

        // Unmanaged instances box their own jpaVersion; managed ones ask the StateManager.
        public Object pcGetVersion() {
                return (this.pcStateManager == null)
                        ? new Integer(this.jpaVersion)
                        : this.pcStateManager.getVersion();
        }

        // If a manager is already set, the current manager decides the replacement and its return
        // value is stored; only a null manager is overwritten directly.
        public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException
        {
                if (this.pcStateManager != null) {
                        this.pcStateManager = this.pcStateManager
                                .replaceStateManager(stateManager);
                        return;
                }
                this.pcStateManager = stateManager;
        }

        // Both overloads throw InternalException instead of writing jpaId into an id object.
        public void pcCopyKeyFieldsToObjectId(FieldSupplier fieldSupplier, Object oid)
        {
                throw new InternalException();
        }

        public void pcCopyKeyFieldsToObjectId(Object oid)
        {
                throw new InternalException();
        }

        // Expects a LongId and sends its value to the consumer as field index 0, which is jpaId.
        public void pcCopyKeyFieldsFromObjectId(FieldConsumer fieldConsumer, Object oid)
        {
                LongId id = (LongId)oid;
                fieldConsumer.storeLongField(pcInheritedFieldCount + 0, id.getId());
        }


        public void pcCopyKeyFieldsFromObjectId(Object oid)
        {
                LongId id = (LongId)oid;
                this.jpaId = id.getId();
        }

        // Builds an id from a key that must be a String; any other key type fails the cast.
        public Object pcNewObjectIdInstance(Object key)
        {
                return new LongId((partyRefClass != null
                        ? partyRefClass
                        : (partyRefClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.PartyRef"))),
                        (String)key);
        }

        // Wraps the current jpaId, so an instance that has never been persisted yields an id of 0.
        public Object pcNewObjectIdInstance()
        {
                return new LongId((partyRefClass != null
                        ? partyRefClass
                        : (partyRefClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.PartyRef"))),
                        this.jpaId);
        }


        // Unmanaged instances return the field at once; managed ones first call accessingField so
        // the manager can load the value before it is read.
        private static final long pcGetjpaId(PartyRef ref)
        {
            if (ref.pcStateManager == null)
              return ref.jpaId;
            int i = pcInheritedFieldCount + 0;
            ref.pcStateManager.accessingField(i);
            return ref.jpaId;
          }

        // When managed, this does not assign the field; it passes the old and new values to the
        // StateManager, which handles the change. The same holds for the other pcSet helpers.
        private static final void pcSetjpaId(PartyRef ref, long jpaId)
        {
                if (ref.pcStateManager == null) {
                        ref.jpaId = jpaId;
                        return;
                }
                ref.pcStateManager.settingLongField(ref, pcInheritedFieldCount + 0,
                        ref.jpaId, jpaId, 0);
        }

        private static final int pcGetjpaVersion(PartyRef ref)
        {
                if (ref.pcStateManager == null)
                        return ref.jpaVersion;
                int i = pcInheritedFieldCount + 1;
                ref.pcStateManager.accessingField(i);

                return ref.jpaVersion;
        }

        // Unlike the other setters, the unmanaged path also sets pcVersionInit.
        private static final void pcSetjpaVersion(PartyRef ref, int jpaVersion)
        {
                if (ref.pcStateManager == null) {
                        ref.jpaVersion = jpaVersion;
                        ref.pcVersionInit = true;
                        return;
                }
                ref.pcStateManager.settingIntField(ref, pcInheritedFieldCount + 1,
                        ref.jpaVersion, jpaVersion, 0);
        }

        private static final String pcGetschemaLocation(PartyRef ref)
        {
                if (ref.pcStateManager == null)
                        return ref.schemaLocation;
                int i = pcInheritedFieldCount + 2;
                ref.pcStateManager.accessingField(i);

                return ref.schemaLocation;
        }

        // Offset 2 must match the position of schemaLocation in pcFieldNames and its case in the
        // switches.
        private static final void pcSetschemaLocation(PartyRef ref, String schemaLocation)
        {
                if (ref.pcStateManager == null) {
                        ref.schemaLocation = schemaLocation;
                        return;
                }
                ref.pcStateManager.settingStringField(ref,
                        pcInheritedFieldCount + 2, ref.schemaLocation, schemaLocation, 0);
        }

        private static final String pcGettype(PartyRef ref)
        {
                if (ref.pcStateManager == null)
                        return ref.type;
                int i = pcInheritedFieldCount + 3;
                ref.pcStateManager.accessingField(i);

                return ref.type;
        }

        // Offset 3 must match the position of type in pcFieldNames.
        private static final void pcSettype(PartyRef ref, String type)
        {
                if (ref.pcStateManager == null) {
                        ref.type = type;
                        return;
                }
                ref.pcStateManager.settingStringField(ref,
                        pcInheritedFieldCount + 3, ref.type, type, 0);
        }

        private static final String pcGetxlinkHref(PartyRef ref)
        {
                if (ref.pcStateManager == null)
                        return ref.xlinkHref;
                int i = pcInheritedFieldCount + 4;
                ref.pcStateManager.accessingField(i);

                return ref.xlinkHref;
        }

        // Offset 4 must match the position of xlinkHref in pcFieldNames.
        private static final void pcSetxlinkHref(PartyRef ref, String xlinkHref)
        {
                if (ref.pcStateManager == null) {
                        ref.xlinkHref = xlinkHref;
                        return;
                }
                ref.pcStateManager.settingStringField(ref,
                        pcInheritedFieldCount + 4, ref.xlinkHref, xlinkHref, 0);
        }

        private static final String pcGetxlinkType(PartyRef ref)
        {
                if (ref.pcStateManager == null)
                        return ref.xlinkType;
                int i = pcInheritedFieldCount + 5;
                ref.pcStateManager.accessingField(i);
                return ref.xlinkType;
        }

        // Offset 5 must match the position of xlinkType in pcFieldNames.
        private static final void pcSetxlinkType(PartyRef ref, String xlinkType)
        {
                if (ref.pcStateManager == null) {
                        ref.xlinkType = xlinkType;
                        return;
                }
                ref.pcStateManager.settingStringField(ref,
                        pcInheritedFieldCount + 5, ref.xlinkType, xlinkType, 0);
        }

        // Detached-state marker written and read by writeExternal and readExternal; transient, so
        // default serialization ignores it.
        private transient Object pcDetachedState;

        // Answers TRUE, FALSE or null for undetermined. With a manager, the manager decides.
        // Otherwise it checks, in order, a detached state other than DESERIALIZED, a nonzero
        // version and pcVersionInit. A fresh PartyRef() has none of these and returns null.
        public Boolean pcIsDetached()
        {
                if (this.pcStateManager != null) {
                        if (this.pcStateManager.isDetached())
                                return Boolean.TRUE;
                        return Boolean.FALSE;
                }
                if ((pcGetDetachedState() != null)
                        && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED))
                        return Boolean.TRUE;
                if (this.jpaVersion != 0)
                        return Boolean.TRUE;
                if (this.pcVersionInit) {
                        return Boolean.TRUE;
                }
                return null;
        }

        // Empty hook called first in readExternal, so any data an override reads comes before the
        // managed fields.
        protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
        }

        public Object pcGetDetachedState()
        {
                return this.pcDetachedState;
        }

        public void pcSetDetachedState(Object detachedState) {
                this.pcDetachedState = detachedState;
        }

        protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        }

        // Reads in the same order writeExternal writes: the detached state, a StateManager object,
        // then jpaId, jpaVersion and the four strings. For a fresh instance, the null manager
        // written by an unmanaged writer leaves pcStateManager null.
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
                pcReadUnmanaged(in);
                pcSetDetachedState(in.readObject());
                pcReplaceStateManager((StateManager)in.readObject());
                this.jpaId = in.readLong();
                this.jpaVersion = in.readInt();
                this.schemaLocation = ((String)in.readObject());
                this.type = ((String)in.readObject());
                this.xlinkHref = ((String)in.readObject());
                this.xlinkType = ((String)in.readObject());
        }

        // A managed instance lets writeDetached write its own form and stops if that returns true.
        // An unmanaged one writes its detached state and a null manager, so readExternal's two
        // readObject calls line up before the field values.
        public void writeExternal(ObjectOutput out) throws IOException {
                pcWriteUnmanaged(out);
                if (this.pcStateManager != null) {
                        if (this.pcStateManager.writeDetached(out))
                                return;
                }
                else {
                        out.writeObject(pcGetDetachedState());
                        out.writeObject(null);
                }
                out.writeLong(this.jpaId);
                out.writeInt(this.jpaVersion);
                out.writeObject(this.schemaLocation);
                out.writeObject(this.type);
                out.writeObject(this.xlinkHref);
                out.writeObject(this.xlinkType);
        }
}
