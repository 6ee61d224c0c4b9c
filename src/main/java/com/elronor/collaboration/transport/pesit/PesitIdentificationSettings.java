/*
 * Holds a PeSIT identifier, its credentials and a flag saying whether the identifier must be used,
 * as a JPA entity that OpenJPA manages through the PersistenceCapable methods in the lower half of
 * the class. Public getters and setters never touch the fields directly; they go through static pc
 * accessors that report each read and write to the attached StateManager, or act on the field
 * itself when none is attached. OpenJPA addresses the five managed fields by index, so
 * pcFieldNames, pcFieldTypes, pcFieldFlags, every switch and every accessor offset must keep the
 * same order. copy, equals and hashCode all work on the same three business fields and leave id
 * and version aside, and writeExternal and readExternal must use the same stream layout.
 */
package com.elronor.collaboration.transport.pesit;

import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * <P>
 * Contains the PeSIT identification settings.
 * 
 */

@Entity
@Table(name = "PesitIdentificationSettings")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR",
        "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class PesitIdentificationSettings extends AbstractPersistableObject implements Copyable, PersistenceCapable,
        Externalizable {

    // Database primary key, generated on persist; it is managed field index 2 and is also the
    // value carried by the LongId object id.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // JPA version column used for optimistic locking; a non-zero value here is also one of the
    // signs pcIsDetached uses to report a detached instance.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    // When true, isComplete requires an identifier to be set.
    @Column(name = "RestrictedToId")
    private boolean restrictedToId;

    // Loaded lazily and cascaded only on persist, so removing these settings does not remove the
    // referenced RoutingId.
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "IdentifierOID")
    private RoutingId identifier;
    
    // Persisted and removed together with the owning settings; the join column is declared not
    // null, so a row cannot be stored without credentials, even though isComplete does not look at
    // this field.
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn(name = "PasswordOID", nullable = false)
    @Dependent(true)
    private UsernamePasswordCredentials identifierPassword;
    
    // Reads go through pcGetjpaId so an attached StateManager is told of the access before the
    // value is returned.
    public long getJpaId() {
        
        return pcGetjpaId(this);
    }

    public int getJpaVersion() {
        
        return pcGetjpaVersion(this);
    }
    
    /**
     * This will determine whether this {@code PesitTransportEndpoint}
     * has an identifier, and if it has a password to go with
     * it.
     * 
     * @return {@code true} if this {@code PesitTransportEndpoint} 
     * utilizes an identifier and password, {@code false} otherwise.
     */
    public boolean isRestrictedToId() {
        
        // The accessor gives an attached StateManager the chance to load the field before its
        // value is returned.
        return pcGetrestrictedToId(this);
    }
    
    /**
     * This will set whether or not this {@code PesitTransportEndpoint}
     * will use an identifier.
     * 
     * @param isRestrictedToId Determines whether this 
     * {@code PesitTransportEndpoint} will use an identifier and
     * requires a username and password.
     */
    public void setRestrictedToId(final boolean isRestrictedToId) {
        
        // Routed through pcSetrestrictedToId so an attached StateManager receives both the old and
        // the new value; an unmanaged instance simply stores the value.
        pcSetrestrictedToId(this, isRestrictedToId);
    }
    
    /**
     * This is the name which identifies this
     * {@code PesitTransportEndpoint} to a particular
     * server.
     * 
     * @return The identifier used to access this
     * {@code PesitTransportEndpoint}.
     */
    public RoutingId getIdentifier() {
        
        // Because the relation is lazy, the accessor must run before the field is read; reading
        // the field directly on a managed instance could return a value that has not been loaded
        // yet.
        return pcGetidentifier(this);
    }
    
    /**
     * This is the name which identifies this
     * {@code PesitTransportEndpoint} to a particular
     * server.
     * 
     * @param identifierName The identifier used to
     * access this {@code PesitTransportEndpoint}.
     */
    public void setIdentifier(final RoutingId identifierName) {
        
        // No null check: passing null clears the identifier, which makes isComplete return false
        // while restrictedToId is true.
        pcSetidentifier(this, identifierName);
    }
    
    /**
     * This is the password which accompanies the 
     * identifier.
     * 
     * @return The password which needs to be supplied
     * along with the username to gain access to this
     * {@code PesitTransportEndpoint}.
     */
    public UsernamePasswordCredentials getIdentifierPassword() {
        
        return pcGetidentifierPassword(this);
    }
    
    /**
     * Sets the password to accompany the username.
     * 
     * @param identifierPassword The password to accompany 
     * the username.
     */
    public void setIdentifierPassword(final UsernamePasswordCredentials identifierPassword) {
        
        pcSetidentifierPassword(this, identifierPassword);
    }
    
    // Returns a new, unmanaged instance whose id and version stay at their defaults, since
    // copyInto transfers only the flag, the identifier and the password.
    public Object copy() {

        // The new instance has no StateManager, so the setters inside copyInto write its fields
        // directly.
        final PesitIdentificationSettings theCopy = new PesitIdentificationSettings();
        copyInto(theCopy);
        return theCopy;
    }

    
    /**
     * Copy the identification fields from this object into
     * the provided object.
     */
    public void copyInto(final Object destination) {

        // A null destination is ignored silently instead of raising an exception.
        if (destination == null) {
            
            return;
        }
        
        // A destination of any other type throws ClassCastException here.
        final PesitIdentificationSettings theCopy = (PesitIdentificationSettings) destination;
        theCopy.setRestrictedToId(this.isRestrictedToId());
        
        // Null fields in this object are skipped, so the destination keeps whatever it already
        // held; copying settings without an identifier into settings that have identifier X leaves
        // X in place.
        if (this.getIdentifier() != null) {
            
            // The identifier is passed through its own copy method instead of handing over this
            // object's reference.
            theCopy.setIdentifier((RoutingId)this.getIdentifier().copy());
        }
        
        if (this.getIdentifierPassword() != null) {
            
            theCopy.setIdentifierPassword((UsernamePasswordCredentials)this.getIdentifierPassword().copy());
        }
    }
    
    // Settings count as complete unless an identifier is required and missing; the password is not
    // consulted. For example, restrictedToId false with no identifier gives true, while
    // restrictedToId true with no identifier gives false.
    public boolean isComplete() {

        if (this.isRestrictedToId() && this.getIdentifier() == null) {
            
            return false;
        } else {
            
            return true;
        }
    }

    // Combines the same three fields that equals compares, so equal objects produce equal hashes;
    // id and version are left out, so assigning them on save does not change the hash. Example:
    // restrictedToId true with null identifier and password gives 17*31+1 = 528, then 528*31 =
    // 16368, then 16368*31 = 507408.
    public int hashCode() {

        int result = 17;
        result = 31 * result + (this.isRestrictedToId() ? 1 : 0);
        // Null maps to 0, so a missing identifier or password never throws.
        result = 31 * result + (this.getIdentifier() == null ? 0 : this.getIdentifier().hashCode());
        result = 31 * result + (this.getIdentifierPassword() == null ? 0 : this.getIdentifierPassword().hashCode());
        return result;
    }

    // Two settings are equal when flag, identifier and password match, using the related objects'
    // own equals; an unsaved instance and a stored one holding the same values are therefore
    // equal.
    public boolean equals(final Object obj) {

        if (this == obj) {
            
            return true;
        }
        
        // Also rejects null, since instanceof is false for null.
        if (!(obj instanceof PesitIdentificationSettings)) {
            
            return false;
        }
        
        final PesitIdentificationSettings other = (PesitIdentificationSettings)obj;
        // Every comparison goes through the getters, so attached StateManagers can load lazy
        // values on both objects before they are compared.
        if (this.isRestrictedToId() != other.isRestrictedToId()) {
            
            return false;
        }
        
        // Null-safe comparison: both null counts as a match, exactly one null as a mismatch.
        if (this.getIdentifier() == null ? other.getIdentifier() != null : !this.getIdentifier().equals(other.getIdentifier())) {
            
            return false;
        }
        
        if (this.getIdentifierPassword() == null ? other.getIdentifierPassword() != null : !this.getIdentifierPassword().equals(other.getIdentifierPassword())) {
            
            return false;
        }
        
        return true;
    }



    /*
     * Persistence Capable Implementation
     */
    private static int pcInheritedFieldCount;

    // Position 0 is identifier through position 4 restrictedToId; each switch case, accessor
    // offset, pcFieldTypes entry and pcFieldFlags entry uses the same position.
    // pcInheritedFieldCount is never assigned in this class, so it stays 0 and absolute field
    // indices equal relative ones.
    private static String[] pcFieldNames = { "identifier", "identifierPassword", "jpaId", "jpaVersion", "restrictedToId" };

    // Field types in pcFieldNames order; the two reference types are resolved through cached
    // static Class fields filled on first use, and the rest are primitive TYPE constants.
    private static Class[] pcFieldTypes = { PesitIdentificationSettings.routingIdClass != null ? PesitIdentificationSettings.routingIdClass : (PesitIdentificationSettings.routingIdClass = classForName("com.elronor.collaboration.RoutingId")), PesitIdentificationSettings.usernamePasswordCredentialsClass != null ? PesitIdentificationSettings.usernamePasswordCredentialsClass : (PesitIdentificationSettings.usernamePasswordCredentialsClass = classForName("com.elronor.collaboration.UsernamePasswordCredentials")), Long.TYPE, Integer.TYPE, Boolean.TYPE };

    // One flag byte per field, parallel to pcFieldNames; the values are handed unchanged to
    // PCRegistry.
    private static byte[] pcFieldFlags = { 21, 21, 26, 21, 26 };

    // Never assigned, so registration passes null as the persistent superclass.
    private static Class pcPCSuperclass;

    // Raised once a version has been written into jpaVersion by pcReplaceField or pcSetjpaVersion;
    // writeExternal does not write it, and pcIsDetached reads it.
    protected transient boolean pcVersionInit;

    // Null while no persistence context manages this instance; every pc accessor checks it to
    // choose between direct field access and delegation.
    protected transient StateManager pcStateManager;

    // Returns the enhancement contract version number this class declares to OpenJPA.
    public int pcGetEnhancementContractVersion() {

        return 2;
    }

    // Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so the lookup
    // can be used in static field initializers, where checked exceptions are not allowed.
    static Class classForName(final String className) {

        try {
            
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Declared without initializers, so a value assigned while pcFieldTypes was initialized
    // earlier in the class is not reset when this declaration is reached; each cache is filled on
    // first lookup and reused afterwards.
    static Class routingIdClass;

    static Class usernamePasswordCredentialsClass;

    static Class pesitIdentificationSettingsClass;

    // Resets every managed field to its Java default and is called by pcNewInstance only when
    // clearFields is true; pcVersionInit and pcDetachedState are left as they are.
    protected void pcClearFields() {

        this.identifier = null;
        this.identifierPassword = null;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.restrictedToId = false;
    }

    // Creates a fresh instance bound to the given StateManager and takes its primary key from the
    // object id, which must be a LongId or a ClassCastException follows.
    public PersistenceCapable pcNewInstance(final StateManager stateManager, final Object objectId, final boolean clearFields) {

        final PesitIdentificationSettings settings = new PesitIdentificationSettings();
        if (clearFields) {
            
            settings.pcClearFields();
        }
        
        settings.pcStateManager = stateManager;
        // Fields are cleared before the key is copied, so the id from objectId survives even when
        // clearFields is true.
        settings.pcCopyKeyFieldsFromObjectId(objectId);
        return settings;
    }

    // Like the other overload, but jpaId is not taken from any object id and stays 0.
    public PersistenceCapable pcNewInstance(final StateManager stateManager, final boolean clearFields) {

        final PesitIdentificationSettings settings = new PesitIdentificationSettings();
        if (clearFields) {
            
            settings.pcClearFields();
        }
        
        settings.pcStateManager = stateManager;
        return settings;
    }

    // Must equal the number of entries in pcFieldNames and the number of cases in each switch
    // below.
    protected static int pcGetManagedFieldCount() {

        return 5;
    }

    // Asks the StateManager for a new value of one field and stores it directly, bypassing the
    // accessors. Negative relative indices and indices above 4 both throw
    // IllegalArgumentException; index 3, for example, reads an int into jpaVersion.
    public void pcReplaceField(final int fieldIndex) {

        final int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            
            throw new IllegalArgumentException();
        }
        
        switch (relativeIndex) {
            
        case 0: {
                
                this.identifier = (RoutingId) this.pcStateManager.replaceObjectField(this, fieldIndex);
                break;
            }
        case 1: {
                
                this.identifierPassword = (UsernamePasswordCredentials) this.pcStateManager.replaceObjectField(this, fieldIndex);
                break;
            }
        case 2: {
                
                this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
                break;
            }
        case 3: {
                
                this.jpaVersion = this.pcStateManager.replaceIntField(this, fieldIndex);
                // Recording that a version was loaded lets pcIsDetached later report the instance
                // as detached even when the loaded version is 0.
                this.pcVersionInit = true;
                break;
            }
        case 4: {
                
                this.restrictedToId = this.pcStateManager.replaceBooleanField(this, fieldIndex);
                break;
            }
        default:
            throw new IllegalArgumentException();
        }
    }

    // Replaces fields in array order; an invalid index throws after the fields before it have
    // already been replaced.
    public void pcReplaceFields(final int[] fieldIndices) {

        for (int i = 0; i < fieldIndices.length; ++i) {
            
            this.pcReplaceField(fieldIndices[i]);
        }
    }

    // Mirror of pcReplaceField: hands the current raw value of one field to the StateManager
    // through the provided method that matches the field's type.
    public void pcProvideField(final int fieldIndex) {

        final int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            
            throw new IllegalArgumentException();
        }
        
        switch (relativeIndex) {
            
        case 0: {
                
                this.pcStateManager.providedObjectField(this, fieldIndex, this.identifier);
                break;
            }
        case 1: {
                
                this.pcStateManager.providedObjectField(this, fieldIndex, this.identifierPassword);
                break;
            }
        case 2: {
                
                this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
                break;
            }
        case 3: {
                
                this.pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
                break;
            }
        case 4: {
                
                this.pcStateManager.providedBooleanField(this, fieldIndex, this.restrictedToId);
                break;
            }
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(final int[] fieldIndices) {

        for (int i = 0; i < fieldIndices.length; ++i) {
            
            this.pcProvideField(fieldIndices[i]);
        }
    }

    // Copies one raw field from another instance without notifying the StateManager; object fields
    // end up sharing the same reference.
    protected void pcCopyField(final PesitIdentificationSettings source, final int fieldIndex) {

        final int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            
            throw new IllegalArgumentException();
        }
        
        switch (relativeIndex) {
            
        case 0: {
                
                this.identifier = source.identifier;
                break;
            }
        case 1: {
                
                this.identifierPassword = source.identifierPassword;
                break;
            }
        case 2: {
                
                this.jpaId = source.jpaId;
                break;
            }
        case 3: {
                
                this.jpaVersion = source.jpaVersion;
                break;
            }
        case 4: {
                
                this.restrictedToId = source.restrictedToId;
                break;
            }
        default:
            throw new IllegalArgumentException();
        }
    }

    // Another type throws ClassCastException. Both instances must share one non-null StateManager:
    // different managers throw IllegalArgumentException, and when both are null the first check
    // passes but the second throws IllegalStateException.
    public void pcCopyFields(final Object other, final int[] fieldIndices) {

        final PesitIdentificationSettings source = (PesitIdentificationSettings) other;
        if (source.pcStateManager != this.pcStateManager) {
            
            throw new IllegalArgumentException();
        }
        
        if (this.pcStateManager == null) {
            
            throw new IllegalStateException();
        }
        
        for (int i = 0; i < fieldIndices.length; ++i) {
            
            this.pcCopyField(source, fieldIndices[i]);
        }
    }

    // This query and the ones below return a neutral answer, null or false, when no StateManager
    // is attached and otherwise delegate to it.
    public Object pcGetGenericContext() {

        return this.pcStateManager == null ? null : this.pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {

        return this.pcStateManager == null ? null : this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {

        return this.pcStateManager == null ? false : this.pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {

        if (this.pcStateManager == null) {
            
            return false;
        }
        
        StateManager stateManager = this.pcStateManager;
        // Runs OpenJPA's dirty check on the StateManager before its dirty flag is read, so field
        // changes it has not yet been told about are taken into account.
        RedefinitionHelper.dirtyCheck(stateManager);
        return stateManager.isDirty();
    }

    public boolean pcIsNew() {

        return this.pcStateManager == null ? false : this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {

        return this.pcStateManager == null ? false : this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {

        return this.pcStateManager == null ? false : this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {

        return this.pcStateManager == null ? false : this.pcStateManager.serializing();
    }

    // Marks the named field dirty; does nothing on an unmanaged instance.
    public void pcDirty(final String fieldName) {

        if (this.pcStateManager == null) {
            
            return;
        }
        
        this.pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {

        return this.pcStateManager;
    }

    public Object pcGetVersion() {

        // Without a StateManager the version is boxed from jpaVersion, so an unmanaged,
        // never-saved instance reports Integer 0.
        return this.pcStateManager == null ? new Integer(this.jpaVersion) : this.pcStateManager.getVersion();
    }

    // Synchronized so two threads cannot swap managers at the same time; an existing manager
    // decides through replaceStateManager which manager ends up in place, and only an unmanaged
    // instance takes the argument as it is.
    public synchronized void pcReplaceStateManager(final StateManager stateManager) throws SecurityException {

        if (this.pcStateManager != null) {
            
            this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
        } else {
            
            this.pcStateManager = stateManager;
        }
    }

    // Copying key values into an object id is not supported for this type; both overloads throw
    // InternalException.
    public void pcCopyKeyFieldsToObjectId(final FieldSupplier supplier, final Object objectId) {

        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(final Object objectId) {

        throw new InternalException();
    }

    // Feeds the LongId value to the consumer as the jpaId field, index 2 plus the inherited count.
    public void pcCopyKeyFieldsFromObjectId(final FieldConsumer consumer, final Object objectId) {

        final LongId id = (LongId) objectId;
        consumer.storeLongField(2 + pcInheritedFieldCount, id.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(final Object objectId) {

        // Stores the key directly without notifying any StateManager; objectId must be a LongId.
        this.jpaId = ((LongId) objectId).getId();
    }

    // The key is cast to String, so a key of any other type throws ClassCastException; the class
    // comes from the lazily filled cache.
    public Object pcNewObjectIdInstance(final Object key) {

        return new LongId(pesitIdentificationSettingsClass != null ? pesitIdentificationSettingsClass : (pesitIdentificationSettingsClass = classForName("com.elronor.collaboration.transport.pesit.PesitIdentificationSettings")), (String) key);
    }

    public Object pcNewObjectIdInstance() {

        // Reads jpaId directly, without notifying the StateManager, and wraps it together with
        // this class in a LongId.
        return new LongId(pesitIdentificationSettingsClass != null ? pesitIdentificationSettingsClass : (pesitIdentificationSettingsClass = classForName("com.elronor.collaboration.transport.pesit.PesitIdentificationSettings")), this.jpaId);
    }

    // Pattern shared by all five getters: with no StateManager the field is read directly;
    // otherwise accessingField is called with the field index first, so the manager can load the
    // value, and the field is then returned.
    private static final RoutingId pcGetidentifier(final PesitIdentificationSettings settings) {

        if (settings.pcStateManager == null) {
            
            return settings.identifier;
        }
        
        int fieldIndex = pcInheritedFieldCount + 0;
        settings.pcStateManager.accessingField(fieldIndex);
        return settings.identifier;
    }

    private static final void pcSetidentifier(final PesitIdentificationSettings settings, final RoutingId value) {

        if (settings.pcStateManager == null) {
            
            settings.identifier = value;
        } else {
            
            // When managed, the field is not assigned here; the assignment is left to the
            // StateManager, which receives both the old and the new value.
            settings.pcStateManager.settingObjectField(settings, pcInheritedFieldCount + 0, settings.identifier, value, 0);
        }
    }

    private static final UsernamePasswordCredentials pcGetidentifierPassword(final PesitIdentificationSettings settings) {

        if (settings.pcStateManager == null) {
            
            return settings.identifierPassword;
        }
        
        // Offset 1 must match the identifierPassword case in each switch.
        int fieldIndex = pcInheritedFieldCount + 1;
        settings.pcStateManager.accessingField(fieldIndex);
        return settings.identifierPassword;
    }

    private static final void pcSetidentifierPassword(final PesitIdentificationSettings settings, final UsernamePasswordCredentials value) {

        if (settings.pcStateManager == null) {
            
            settings.identifierPassword = value;
        } else {
            
            settings.pcStateManager.settingObjectField(settings, pcInheritedFieldCount + 1, settings.identifierPassword, value, 0);
        }
    }

    private static final long pcGetjpaId(final PesitIdentificationSettings settings) {

        if (settings.pcStateManager == null) {
            
            return settings.jpaId;
        }
        
        int fieldIndex = pcInheritedFieldCount + 2;
        settings.pcStateManager.accessingField(fieldIndex);
        return settings.jpaId;
    }

    private static final void pcSetjpaId(final PesitIdentificationSettings settings, final long value) {

        if (settings.pcStateManager == null) {
            
            settings.jpaId = value;
        } else {
            
            settings.pcStateManager.settingLongField(settings, pcInheritedFieldCount + 2, settings.jpaId, value, 0);
        }
    }

    private static final int pcGetjpaVersion(final PesitIdentificationSettings settings) {

        if (settings.pcStateManager == null) {
            
            return settings.jpaVersion;
        }
        
        int fieldIndex = pcInheritedFieldCount + 3;
        settings.pcStateManager.accessingField(fieldIndex);
        return settings.jpaVersion;
    }

    private static final void pcSetjpaVersion(final PesitIdentificationSettings settings, final int value) {

        // Without a StateManager the version is written directly and pcVersionInit is raised,
        // which pcIsDetached later relies on.
        if (settings.pcStateManager == null) {
            
            settings.jpaVersion = value;
            settings.pcVersionInit = true;
        } else {
            
            settings.pcStateManager.settingIntField(settings, pcInheritedFieldCount + 3, settings.jpaVersion, value, 0);
        }
    }

    private static final boolean pcGetrestrictedToId(final PesitIdentificationSettings settings) {

        if (settings.pcStateManager == null) {
            
            return settings.restrictedToId;
        }
        
        int fieldIndex = pcInheritedFieldCount + 4;
        settings.pcStateManager.accessingField(fieldIndex);
        return settings.restrictedToId;
    }

    private static final void pcSetrestrictedToId(final PesitIdentificationSettings settings, final boolean value) {

        if (settings.pcStateManager == null) {
            
            settings.restrictedToId = value;
        } else {
            
            settings.pcStateManager.settingBooleanField(settings, pcInheritedFieldCount + 4, settings.restrictedToId, value, 0);
        }
    }

    // Returns TRUE, FALSE or null for unknown. A managed instance defers to its StateManager;
    // otherwise it counts as detached when it holds a detached state other than DESERIALIZED, has
    // a non-zero version, or has had a version set. A new instance with none of these yields null,
    // while one with no StateManager and jpaVersion 4 returns TRUE.
    public Boolean pcIsDetached() {

        if (this.pcStateManager != null) {
            
            return this.pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        }
        
        if (this.pcGetDetachedState() != null && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            
            return Boolean.TRUE;
        } else if (this.jpaVersion != 0) {
            
            return Boolean.TRUE;
        } else if (this.pcVersionInit) {
            
            return Boolean.TRUE;
        } else {
            
            return null;
        }
    }

    // Detached state kept outside any StateManager; written and read back by the Externalizable
    // methods when no manager is attached.
    private transient Object pcDetachedState;

    public Object pcGetDetachedState() {

        return this.pcDetachedState;
    }

    public void pcSetDetachedState(final Object detachedState) {

        this.pcDetachedState = detachedState;
    }

    // Reads in exactly the order writeExternal writes: unmanaged data, detached state,
    // StateManager, then the five fields in index order. A change to one method must be mirrored
    // in the other, or values land in the wrong fields.
    public void readExternal(final ObjectInput input) throws IOException, ClassNotFoundException {

        this.pcReadUnmanaged(input);
        this.pcSetDetachedState(input.readObject());
        // Installed through pcReplaceStateManager, so an already attached manager is asked to
        // replace itself instead of being overwritten.
        this.pcReplaceStateManager((StateManager) input.readObject());
        // Fields are assigned directly, not through setters, so no manager is notified while
        // reading.
        this.identifier = (RoutingId) input.readObject();
        this.identifierPassword = (UsernamePasswordCredentials) input.readObject();
        this.jpaId = input.readLong();
        this.jpaVersion = input.readInt();
        this.restrictedToId = input.readBoolean();
    }

    // Reads nothing, matching pcWriteUnmanaged, which writes nothing, so the stream stays aligned.
    protected void pcReadUnmanaged(final ObjectInput input) throws IOException, ClassNotFoundException {

    }

    public void writeExternal(final ObjectOutput output) throws IOException {

        this.pcWriteUnmanaged(output);
        if (this.pcStateManager != null) {
            
            // When the attached StateManager's writeDetached returns true, this method writes
            // nothing more; otherwise the five fields follow.
            if (this.pcStateManager.writeDetached(output)) {
                
                return;
            }
        } else {
            
            // An unmanaged instance writes its detached state and a null placeholder for the
            // StateManager, keeping the layout readExternal expects.
            output.writeObject(this.pcGetDetachedState());
            output.writeObject(null);
        }
        output.writeObject(this.identifier);
        output.writeObject(this.identifierPassword);
        output.writeLong(this.jpaId);
        output.writeInt(this.jpaVersion);
        output.writeBoolean(this.restrictedToId);
    }

    protected void pcWriteUnmanaged(final ObjectOutput output) throws IOException {

    }

    static {

        // Registers the class with PCRegistry when the class is initialized, passing the field
        // tables and a fresh instance; as the last static element it runs after every static field
        // initializer, so the tables are already filled.
        PCRegistry.register(pesitIdentificationSettingsClass != null ? pesitIdentificationSettingsClass : (pesitIdentificationSettingsClass = classForName("com.elronor.collaboration.transport.pesit.PesitIdentificationSettings")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PesitIdentificationSettings", new PesitIdentificationSettings());
    }
}
