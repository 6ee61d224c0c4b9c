/*
 * Holds the business transaction characteristics of a CPPA profile as a JPA entity and converts
 * them to and from the element type in the v20b package. Four flags are stored as booleans and
 * three levels as strings, while three time limits are stored as longs and the retry count as an
 * int. Every public accessor goes through a static pcGet/pcSet helper, which reads or writes the
 * field directly while no OpenJPA StateManager is attached and otherwise reports the access to
 * that manager. OpenJPA and Java serialization address the thirteen managed fields by one shared
 * index order, the alphabetical order of pcFieldNames. The switch statements, pcFieldTypes,
 * readExternal and writeExternal all depend on that order.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.xml.util.datatype.Duration;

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
 * This is the implementation for the BusinessTransactionCharacteristics element
 * which just maps the external attributes (as attributes) to their
 * corresponding internal database values.
 */

@edu.umd.cs.findbugs.annotations.SuppressWarnings(
      value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR",
            "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
@Entity
@Table(name = "BizTransCharacteristics")
public class BusinessTransactionCharacteristics extends AbstractPersistableObject implements PersistenceCapable,
      Externalizable {

    // Surrogate key, and index 7 in the managed-field order. pcCopyKeyFieldsFromObjectId fills it
    // from a LongId, and pcNewObjectIdInstance() wraps it back into one.
    @Id
    @GeneratedValue
    @Column(name = "OID")
    private long        jpaId;

    // Optimistic-lock version, and index 8 in the managed-field order. When no StateManager is
    // attached, a nonzero value here makes pcIsDetached report TRUE.
    @Version
    @Column(name = "JdoVersion")
    private int         jpaVersion;

    /* External attributes. */

    /* The isNonRepudiationRequired attribute. */
    @Column(name = "NonRepudiationRequired")
    private boolean     isNonRepudiationRequired;

    /* The isNonRepudiationReceiptRequired attribute. */
    @Column(name = "NonRepudiationReceiptRequired")
    private boolean     isNonRepudiationReceiptRequired;

    /* The confidential attribute. */
    @Column(name = "Confidential")
    private String      isConfidential;

    /* The authenticated attribute. */
    @Column(name = "Authenticated")
    private String      isAuthenticated;

    /* The tamperProof attribute. */
    @Column(name = "TamperProof")
    private String      isTamperProof;

    /* The isAuthorizationRequired attribute. */
    @Column(name = "AuthorizationRequired")
    private boolean     isAuthorizationRequired;

    /* The isIntelligibleCheckRequired attribute. */
    @Column(name = "IntelligibleCheckRequired")
    private boolean     isIntelligibleCheckRequired;

    /* The timeToAcknowledgeReceipt attribute. */
    @Column(name = "TimeToAcknowledgeReceipt")
    private long        timeToAcknowledgeReceipt;

    /* The timeToAcknowledgeAcceptence attribute. */
    @Column(name = "TimeToAcknowledgeAcceptance")
    private long        timeToAcknowledgeAcceptance;

    /* The timeToPerform attribute. */
    @Column(name = "TimeToPerform")
    private long        timeToPerform;

    /* The retryCount attribute. */
    @Column(name = "RetryCount")
    private int         retryCount;

    // ////////////////////////////////////////////////////////////////////////
    // PERSISTABLE/OPENJPA
    // ////////////////////////////////////////////////////////////////////////

    private static int pcInheritedFieldCount;
    // Cache for the String Class object, filled the first time a ternary in pcFieldTypes finds it
    // null. Later entries reuse the cached value instead of calling classForName again.
    static Class stringClass;
    // Managed field names in alphabetical order. The position of a name is the local field index
    // that the switch cases and the field constant in each pcGet/pcSet helper use, so inserting a
    // field means renumbering all of them.
    private static String[] pcFieldNames = new String[] { "isAuthenticated",
          "isAuthorizationRequired", "isConfidential",
          "isIntelligibleCheckRequired", "isNonRepudiationReceiptRequired",
          "isNonRepudiationRequired", "isTamperProof", "jpaId", "jpaVersion",
          "retryCount", "timeToAcknowledgeAcceptance", "timeToAcknowledgeReceipt",
          "timeToPerform" };
    // One type per entry of pcFieldNames, at the same positions. The three String fields sit at 0,
    // 2 and 6, the booleans at 1, 3, 4 and 5, and the int and long fields fill 7 to 12.
    private static Class[] pcFieldTypes = new Class[] {
          (stringClass != null) ? stringClass
                : (stringClass = classForName("java.lang.String")),
          boolean.class,
          (stringClass != null) ? stringClass
                : (stringClass = classForName("java.lang.String")),
          boolean.class, boolean.class, boolean.class,
          (stringClass != null) ? stringClass
                : (stringClass = classForName("java.lang.String")),
          long.class, int.class, int.class, long.class, long.class, long.class };
    // One flag byte per managed field, aligned with pcFieldNames. Only the entry at position 8,
    // jpaVersion, differs from the others.
    private static byte[] pcFieldFlags = new byte[] { 26, 26, 26, 26, 26, 26,
          26, 26, 21, 26, 26, 26, 26 };
    // Nothing in this class assigns this field, so it is still null when the static block passes
    // it to PCRegistry.register.
    private static Class pcPCSuperclass;
    // Set once the version has been filled in, either by pcReplaceField case 8 or by
    // pcSetjpaVersion without a StateManager. pcIsDetached returns TRUE when this is set, even if
    // the version is 0.
    protected transient boolean pcVersionInit;
    // Null while the object is unmanaged, and every pcGet/pcSet helper branches on that. Only
    // pcNewInstance, pcReplaceStateManager and readExternal assign it.
    protected transient StateManager pcStateManager;
    // Lazily cached Class object for this type. The static block and both pcNewObjectIdInstance
    // methods share it.
    static Class businessTransactionCharacteristicsClass;
    // Opaque detached state that OpenJPA keeps on the instance. It is written and read back by the
    // Externalizable methods and is also checked by pcIsDetached.
    private transient Object pcDetachedState;

    static {
        // Runs when the class is initialised and registers the field metadata together with a
        // prototype instance built by the no-arg constructor. The class lookup goes through
        // classForName, so a missing class surfaces as NoClassDefFoundError.
        PCRegistry.register(
              (businessTransactionCharacteristicsClass != null) ? businessTransactionCharacteristicsClass
                    : (businessTransactionCharacteristicsClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.BusinessTransactionCharacteristics")),
              pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
              "BusinessTransactionCharacteristics",
              new BusinessTransactionCharacteristics());
    }

    /**
     * Default, no-arg constructor.
     */
    public BusinessTransactionCharacteristics() {
        // do nothing
    }

    /**
     * Create a new instance of a BusinessTransactionCharacteristics element.
     * This will parse the given element for the properties and values.
     * 
     * @param btc The generated interface type for this element.
     */
    public BusinessTransactionCharacteristics(
          com.elronor.webservices.collaboration.profiles.cppa.v20b.BusinessTransactionCharacteristics btc) {
        // The no-arg constructor does nothing, so every field starts at its Java default (null,
        // false or 0) before parsing.
        this();
        // btc must not be null, because the parse dereferences it on its first call.
        parseBusinessTransactionCharacteristics(btc);
    }

    /**
     * Get the internal identifier.
     * 
     * @return the jpaId.
     */
    public long getJpaId() {
        // Goes through pcGetjpaId rather than reading the field, so that an attached StateManager
        // is told the field is being accessed.
        return pcGetjpaId(this);
    }

    /**
     * Get the version.
     * 
     * @return the jpaVersion
     */
    public int getJpaVersion() {
        // Without a StateManager this returns the raw field, which is 0 on a fresh object.
        return pcGetjpaVersion(this);
    }

    /**
     * Get the Non Repudiation Required flag.
     * 
     * @return True if the this option is required.
     */
    public boolean isNonRepudiationRequired() {
        // Returns false until it is set, because booleans default to false and pcClearFields
        // resets them to false.
        return pcGetisNonRepudiationRequired(this);
    }

    /**
     * Set the Non Repudiation Required flag.
     * 
     * @param isNonRepudiationRequired if the this option is required.
     */
    public void setNonRepudiationRequired(boolean isNonRepudiationRequired) {
        // With a StateManager attached, the new value reaches the field only through
        // settingBooleanField, not by direct assignment here.
        this.pcSetisNonRepudiationRequired(this, isNonRepudiationRequired);
    }

    /**
     * Get the Non Repudiation Receipt Required flag.
     * 
     * @return True if the this option is required.
     */
    public boolean isNonRepudiationReceiptRequired() {
        return pcGetisNonRepudiationReceiptRequired(this);
    }

    /**
     * Set the Non Repudiation Receipt Required flag.
     * 
     * @param isNonRepudiationReceiptRequired if the this option is required.
     */
    public void setNonRepudiationReceiptRequired(
          boolean isNonRepudiationReceiptRequired) {
        this.pcSetisNonRepudiationReceiptRequired(this,
              isNonRepudiationReceiptRequired);
    }

    /**
     * Get the confidential flag.
     * 
     * @return The confidential value.
     */
    public com.elronor.webservices.collaboration.profiles.cppa.v20b.types.PersistenceLevelType getConfidential() {
        // The enum is not stored. It is looked up again from the stored string on every call, so
        // the result depends on what getPersistenceLevelType does with that string, including when
        // the string is null.
        return com.elronor.webservices.collaboration.profiles.cppa.v20b.types.PersistenceLevelType
              .getPersistenceLevelType(pcGetisConfidential(this));
    }

    /**
     * Set the confidential flag.
     * 
     * @param confidential The confidential value.
     */
    public void setConfidential(
          com.elronor.webservices.collaboration.profiles.cppa.v20b.types.PersistenceLevelType confidential) {
        // A null argument is ignored and leaves the previous value in place, so it cannot clear
        // the field. Only the string from getValue() is persisted.
        if (confidential != null) {
            pcSetisConfidential(this, confidential.getValue());
        }
    }

    /**
     * Get the authenticated flag.
     * 
     * @return The authenticated value.
     */
    public com.elronor.webservices.collaboration.profiles.cppa.v20b.types.PersistenceLevelType getAuthenticated() {
        // Rebuilt from the string stored in the Authenticated column, the same way as
        // getConfidential.
        return com.elronor.webservices.collaboration.profiles.cppa.v20b.types.PersistenceLevelType
              .getPersistenceLevelType(pcGetisAuthenticated(this));
    }

    /**
     * Set the authenticated flag.
     * 
     * @param authenticated The authenticated value.
     */
    public void setAuthenticated(
          com.elronor.webservices.collaboration.profiles.cppa.v20b.types.PersistenceLevelType authenticated) {
        // As with setConfidential, null leaves the stored string unchanged.
        if (authenticated != null) {
            pcSetisAuthenticated(this, authenticated.getValue());
        }
    }

    /**
     * Get the tamper proof flag.
     * 
     * @return The tamper proof value.
     */
    public com.elronor.webservices.collaboration.profiles.cppa.v20b.types.PersistenceLevelType getTamperProof() {
        // Rebuilt from the string stored in the TamperProof column.
        return com.elronor.webservices.collaboration.profiles.cppa.v20b.types.PersistenceLevelType
              .getPersistenceLevelType(pcGetisTamperProof(this));
    }

    /**
     * Set the tamper proof flag.
     * 
     * @param tamperProof The tamper proof value.
     */
    public void setTamperProof(
          com.elronor.webservices.collaboration.profiles.cppa.v20b.types.PersistenceLevelType tamperProof) {
        // A null tamperProof keeps the existing value.
        if (tamperProof != null) {
            pcSetisTamperProof(this, tamperProof.getValue());
        }
    }

    /**
     * Get the Authorization Required flag.
     * 
     * @return True if the this option is required.
     */
    public boolean isAuthorizationRequired() {
        // Reads the AuthorizationRequired column value, which is index 1 in the managed-field
        // order.
        return pcGetisAuthorizationRequired(this);
    }

    /**
     * Set the Authorization Required flag.
     * 
     * @param isAuthorizationRequired if the this option is required.
     */
    public void setAuthorizationRequired(boolean isAuthorizationRequired) {
        this.pcSetisAuthorizationRequired(this, isAuthorizationRequired);
    }

    /**
     * Get the Intelligible Check Required flag.
     * 
     * @return True if the this option is required.
     */
    public boolean isIntelligibleCheckRequired() {
        // Reads the IntelligibleCheckRequired column value, which is index 3.
        return pcGetisIntelligibleCheckRequired(this);
    }

    /**
     * Set the Intelligible Check Required flag.
     * 
     * @param isIntelligibleCheckRequired if the this option is required.
     */
    public void setIntelligibleCheckRequired(boolean isIntelligibleCheckRequired) {
        this.pcSetisIntelligibleCheckRequired(this,
              isIntelligibleCheckRequired);
    }

    /**
     * Get the maximum time to acknowledge receipt.
     * 
     * @return max time to acknowledge receipt.
     */
    public Duration getTimeToAcknowledgeReceipt() {
        // Returns a new Duration built from the stored long on every call, so changing the
        // returned object does not change this entity.
        return new Duration(pcGettimeToAcknowledgeReceipt(this));
    }

    /**
     * Set the maximum time to acknowledge receipt.
     * 
     * @param timeToAcknowledgeReceipt
     */
    public void setTimeToAcknowledgeReceipt(Duration timeToAcknowledgeReceipt) {
        // Null is ignored. Otherwise only the long from toLong() is kept, and the getter rebuilds
        // a Duration from it.
        if (timeToAcknowledgeReceipt != null) {
            pcSettimeToAcknowledgeReceipt(this, timeToAcknowledgeReceipt.toLong());
        }
    }

    /**
     * Get the maximum time to acknowledge acceptance.
     * 
     * @return max time to acknowledge acceptance.
     */
    public Duration getTimeToAcknowledgeAcceptance() {
        // Stored as a long at index 10 and wrapped in a new Duration on each read.
        return new Duration(pcGettimeToAcknowledgeAcceptance(this));
    }

    /**
     * Set the maximum time to acknowledge acceptance.
     * 
     * @param timeToAcknowledgeAcceptance
     */
    public void setTimeToAcknowledgeAcceptance(
          Duration timeToAcknowledgeAcceptance) {
        // Null leaves the stored acceptance time untouched.
        if (timeToAcknowledgeAcceptance != null) {
            pcSettimeToAcknowledgeAcceptance(this,
                  timeToAcknowledgeAcceptance.toLong());
        }
    }

    /**
     * Get the maximum time to perform.
     * 
     * @return max time to perform.
     */
    public Duration getTimeToPerform() {
        // Stored as a long at index 12 and wrapped in a new Duration on each read.
        return new Duration(pcGettimeToPerform(this));
    }

    /**
     * Set the maximum time to perform.
     * 
     * @param timeToPerform
     */
    public void setTimeToPerform(Duration timeToPerform) {
        // Null leaves the stored time to perform untouched.
        if (timeToPerform != null) {
            pcSettimeToPerform(this, timeToPerform.toLong());
        }
    }

    /**
     * Get the maximum retry count.
     * 
     * @return max retry count.
     */
    public int getRetryCount() {
        // Stored as a plain int with no range check. Any int the setter receives, including a
        // negative one, is returned unchanged.
        return pcGetretryCount(this);
    }

    /**
     * Set the maximum retry count.
     * 
     * @param retryCount
     */
    public void setRetryCount(int retryCount) {
        this.pcSetretryCount(this, retryCount);
    }

    // ////////////////////////////////////////////////////////////////////////
    // PROTECTED
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Parse the Business Transaction Characteristics.
     * 
     * @param btc The Business Transaction Characteristics element.
     */
    protected void parseBusinessTransactionCharacteristics(
          com.elronor.webservices.collaboration.profiles.cppa.v20b.BusinessTransactionCharacteristics btc) {

        /* parse the attributes first. */
        setAuthenticated(btc.getAuthenticated());

        // The setters run in the alphabetical order of pcFieldNames, with authenticated first.
        // Null levels and durations from btc are skipped by their setters, so on a new object
        // those fields stay null or 0.
        setAuthorizationRequired(btc.isAuthorizationRequired());

        // If btc has no confidential level, the column keeps its previous value instead of being
        // cleared.
        setConfidential(btc.getConfidential());

        setIntelligibleCheckRequired(btc.isIntelligibleCheckRequired());

        setNonRepudiationRequired(btc.isNonRepudiationRequired());

        setNonRepudiationReceiptRequired(btc.isNonRepudiationReceiptRequired());

        // Copied as it is. The setter does no bounds checking.
        setRetryCount(btc.getRetryCount());

        setTamperProof(btc.getTamperProof());

        // The three duration setters each convert through Duration.toLong(), and each ignores
        // null.
        setTimeToAcknowledgeAcceptance(btc.getTimeToAcknowledgeAcceptance());

        setTimeToAcknowledgeReceipt(btc.getTimeToAcknowledgeReceipt());

        setTimeToPerform(btc.getTimeToPerform());
    }

    /**
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetEnhancementContractVersion()
     */
    public int pcGetEnhancementContractVersion() {
        // Tells OpenJPA which version of the PersistenceCapable contract these methods implement.
        return 2;
    }

    /**
     * Used to find the class referenced by the specified String. This is used
     * to resolve classes for use in the {@link #pcFieldTypes} array.
     * 
     * @param clsName The fully qualified class name.
     * @return The class corresponding to the given name.
     */
    static Class classForName(String clsName) {
        // Turns the checked ClassNotFoundException into an unchecked error, so the lookup can be
        // used in static field initialisers and the static block, where checked exceptions cannot
        // be thrown.
        try {
            return Class.forName(clsName);
        }
        catch (ClassNotFoundException ex) {
            // Only the message of the original exception is kept, not its cause.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // Resets all thirteen managed fields to Java defaults: null for strings, false for booleans
    // and 0 for numbers. It does not touch pcVersionInit, pcStateManager or pcDetachedState.
    protected void pcClearFields() {
        // null-ing all the pcFields
        this.isAuthenticated = null;
        this.isAuthorizationRequired = false;
        this.isConfidential = null;
        this.isIntelligibleCheckRequired = false;
        this.isNonRepudiationReceiptRequired = false;
        this.isNonRepudiationRequired = false;
        this.isTamperProof = null;
        // The key is cleared too. pcNewInstance therefore restores it from the object id only
        // after clearing.
        this.jpaId = 0;
        this.jpaVersion = 0;
        this.retryCount = 0;
        this.timeToAcknowledgeAcceptance = 0;
        this.timeToAcknowledgeReceipt = 0;
        this.timeToPerform = 0;
    }

    /**
     * @see PersistenceCapable#pcNewInstance(StateManager, Object, boolean)
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
          boolean clear) {
        // Builds the new instance with the no-arg constructor, so the prototype registered in the
        // static block can produce managed copies.
        BusinessTransactionCharacteristics characteristics = new BusinessTransactionCharacteristics();
        // The fields are cleared before the key is copied. Reversing the order would wipe out the
        // jpaId taken from oid.
        if (clear)
            characteristics.pcClearFields();
        // The manager is assigned directly, not through pcReplaceStateManager, because the new
        // object has no earlier manager to hand over from.
        characteristics.pcStateManager = sm;
        // oid must be a LongId, or the cast inside throws ClassCastException. Its id becomes
        // jpaId.
        characteristics.pcCopyKeyFieldsFromObjectId(oid);
        return characteristics;
    }

    /**
     * @see PersistenceCapable#pcNewInstance(StateManager, boolean)
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        // Same as the other pcNewInstance except that no key is copied, so jpaId stays 0 after a
        // clear.
        BusinessTransactionCharacteristics characteristics = new BusinessTransactionCharacteristics();
        if (clear)
            characteristics.pcClearFields();
        characteristics.pcStateManager = sm;
        return characteristics;
    }

    // Must equal the length of pcFieldNames (13) and the number of switch cases, 0 to 12.
    protected static int pcGetManagedFieldCount() {
        return 13;
    }

    /**
     * @see PersistenceCapable#pcReplaceField(int)
     */
    public void pcReplaceField(int index) {
        // Converts the absolute index to a local one. pcInheritedFieldCount is never assigned
        // here, so it stays 0 and, for example, index 7 maps straight to jpaId.
        int field = index - pcInheritedFieldCount;
        // Negative local indexes belong to no field of this class and are rejected here. Indexes
        // above 12 fall through the switch and are rejected after it.
        if (field < 0)
            throw new IllegalArgumentException();
        // Each case pulls the current value from the StateManager with the replace call that
        // matches the field's type in pcFieldTypes.
        switch (field) {
            case 0:
                this.isAuthenticated = this.pcStateManager
                      .replaceStringField(this, index);
                return;
            case 1:
                this.isAuthorizationRequired = this.pcStateManager
                      .replaceBooleanField(this, index);
                return;
            case 2:
                this.isConfidential = this.pcStateManager
                      .replaceStringField(this, index);
                return;
            case 3:
                this.isIntelligibleCheckRequired = this.pcStateManager
                      .replaceBooleanField(this, index);
                return;
            case 4:
                this.isNonRepudiationReceiptRequired = this.pcStateManager
                      .replaceBooleanField(this, index);
                return;
            case 5:
                this.isNonRepudiationRequired = this.pcStateManager
                      .replaceBooleanField(this, index);
                return;
            case 6:
                this.isTamperProof = this.pcStateManager
                      .replaceStringField(this, index);
                return;
            case 7:
                this.jpaId = this.pcStateManager.replaceLongField(this, index);
                return;
            case 8:
                this.jpaVersion = this.pcStateManager.replaceIntField(this,
                      index);
                // Records that the version came from the store, so pcIsDetached can return TRUE
                // even when the version is 0.
                pcVersionInit = true;
                return;
            case 9:
                this.retryCount = this.pcStateManager.replaceIntField(this,
                      index);
                return;
            case 10:
                this.timeToAcknowledgeAcceptance = this.pcStateManager
                      .replaceLongField(this, index);
                return;
            case 11:
                this.timeToAcknowledgeReceipt = this.pcStateManager
                      .replaceLongField(this, index);
                return;
            case 12:
                this.timeToPerform = this.pcStateManager.replaceLongField(this,
                      index);
                return;
        }
        // Reached only for local indexes of 13 or more.
        throw new IllegalArgumentException();
    }

    /**
     * @see PersistenceCapable#pcReplaceFields(int[])
     */
    public void pcReplaceFields(int[] indeces) {
        // Applies pcReplaceField to each index in turn. An invalid index stops the loop with
        // IllegalArgumentException after the earlier indexes were already replaced.
        for (int i = 0; i < indeces.length; i++)
            pcReplaceField(indeces[i]);
    }

    /**
     * @see PersistenceCapable#pcProvideField(int)
     */
    public void pcProvideField(int index) {
        // Uses the same index mapping and range checks as pcReplaceField, but pushes values to the
        // StateManager instead of pulling them.
        int field = index - pcInheritedFieldCount;
        if (field < 0)
            throw new IllegalArgumentException();
        // The case numbers must follow the order of pcFieldNames. For example, case 2 hands over
        // isConfidential as a String field.
        switch (field) {
            case 0:
                this.pcStateManager.providedStringField(this, index,
                      this.isAuthenticated);
                return;
            case 1:
                this.pcStateManager.providedBooleanField(this, index,
                      this.isAuthorizationRequired);
                return;
            case 2:
                this.pcStateManager.providedStringField(this, index,
                      this.isConfidential);
                return;
            case 3:
                this.pcStateManager.providedBooleanField(this, index,
                      this.isIntelligibleCheckRequired);
                return;
            case 4:
                this.pcStateManager.providedBooleanField(this, index,
                      this.isNonRepudiationReceiptRequired);
                return;
            case 5:
                this.pcStateManager.providedBooleanField(this, index,
                      this.isNonRepudiationRequired);
                return;
            case 6:
                this.pcStateManager.providedStringField(this, index,
                      this.isTamperProof);
                return;
            case 7:
                this.pcStateManager.providedLongField(this, index, this.jpaId);
                return;
            case 8:
                this.pcStateManager.providedIntField(this, index,
                      this.jpaVersion);
                return;
            case 9:
                this.pcStateManager.providedIntField(this, index,
                      this.retryCount);
                return;
            case 10:
                this.pcStateManager.providedLongField(this, index,
                      this.timeToAcknowledgeAcceptance);
                return;
            case 11:
                this.pcStateManager.providedLongField(this, index,
                      this.timeToAcknowledgeReceipt);
                return;
            case 12:
                this.pcStateManager.providedLongField(this, index,
                      this.timeToPerform);
                return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * @see PersistenceCapable#pcProvideFields(int[])
     */
    public void pcProvideFields(int[] indeces) {
        for (int i = 0; i < indeces.length; i++)
            pcProvideField(indeces[i]);
    }

    // Copies one field directly from another instance without telling any StateManager. Only
    // pcCopyFields calls it, after checking both objects share one.
    protected void pcCopyField(BusinessTransactionCharacteristics other,
          int index) {
        int field = index - pcInheritedFieldCount;
        if (field < 0)
            throw new IllegalArgumentException();
        switch (field) {
            case 0:
                this.isAuthenticated = other.isAuthenticated;
                return;
            case 1:
                this.isAuthorizationRequired = other.isAuthorizationRequired;
                return;
            case 2:
                this.isConfidential = other.isConfidential;
                return;
            case 3:
                this.isIntelligibleCheckRequired = other.isIntelligibleCheckRequired;
                return;
            case 4:
                this.isNonRepudiationReceiptRequired = other.isNonRepudiationReceiptRequired;
                return;
            case 5:
                this.isNonRepudiationRequired = other.isNonRepudiationRequired;
                return;
            case 6:
                this.isTamperProof = other.isTamperProof;
                return;
            case 7:
                this.jpaId = other.jpaId;
                return;
            case 8:
                this.jpaVersion = other.jpaVersion;
                return;
            case 9:
                this.retryCount = other.retryCount;
                return;
            case 10:
                this.timeToAcknowledgeAcceptance = other.timeToAcknowledgeAcceptance;
                return;
            case 11:
                this.timeToAcknowledgeReceipt = other.timeToAcknowledgeReceipt;
                return;
            case 12:
                this.timeToPerform = other.timeToPerform;
                return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * @see PersistenceCapable#pcCopyFields(Object, int[])
     */
    public void pcCopyFields(Object obj, int[] indeces) {
        // Throws ClassCastException if obj is not this type.
        BusinessTransactionCharacteristics other = (BusinessTransactionCharacteristics) obj;
        // Both instances must be attached to the very same StateManager object.
        if (other.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        // Checked after the equality test. Two unmanaged instances pass the first check and are
        // rejected here.
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < indeces.length; i++)
            pcCopyField(other, indeces[i]);
    }

    /**
     * @see PersistenceCapable#pcGetGenericContext()
     */
    public Object pcGetGenericContext() {
        // Returns null for an unmanaged object. The predicates that follow also answer without
        // asking OpenJPA when no manager is attached, returning null or false.
        return (this.pcStateManager == null) ? null : this.pcStateManager
              .getGenericContext();
    }

    /**
     * @see PersistenceCapable#pcFetchObjectId()
     */
    @Override
    public Object pcFetchObjectId() {
        // Returns null while unmanaged. The key then lives only in jpaId and is not wrapped in a
        // LongId.
        return (this.pcStateManager == null) ? null : this.pcStateManager
              .fetchObjectId();
    }

    /**
     * @see PersistenceCapable#pcIsDeleted()
     */
    @Override
    public boolean pcIsDeleted() {
        return (this.pcStateManager == null) ? false : this.pcStateManager
              .isDeleted();
    }

    /**
     * @see PersistenceCapable#pcIsDirty()
     */
    public boolean pcIsDirty() {
        // An unmanaged object never counts as dirty.
        if (this.pcStateManager == null)
            return false;
        StateManager sm = this.pcStateManager;
        // Runs the dirty check through RedefinitionHelper before asking the manager, so isDirty
        // sees the outcome of that check.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    /**
     * @see PersistenceCapable#pcIsNew()
     */
    public boolean pcIsNew() {
        // False when unmanaged, otherwise whatever the manager reports.
        return (this.pcStateManager == null) ? false : this.pcStateManager
              .isNew();
    }

    /**
     * @see PersistenceCapable#pcIsPersistent()
     */
    public boolean pcIsPersistent() {
        return (this.pcStateManager == null) ? false : this.pcStateManager
              .isPersistent();
    }

    /**
     * @see PersistenceCapable#pcIsTransactional()
     */
    public boolean pcIsTransactional() {
        return (this.pcStateManager == null) ? false : this.pcStateManager
              .isTransactional();
    }

    /**
     * @see PersistenceCapable#pcSerializing()
     */
    public boolean pcSerializing() {
        return (this.pcStateManager == null) ? false : this.pcStateManager
              .serializing();
    }

    /**
     * @see PersistenceCapable#pcDirty(String)
     */
    public void pcDirty(String fieldName) {
        if (this.pcStateManager == null)
            return;
        this.pcStateManager.dirty(fieldName);
    }

    /**
     * @see PersistenceCapable#pcGetStateManager()
     */
    @Override
    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    /**
     * @see PersistenceCapable#pcGetVersion()
     */
    public Object pcGetVersion() {
        // Unmanaged objects report their own version boxed as an Integer, for example 3 when
        // jpaVersion is 3. Managed objects ask the StateManager.
        return (this.pcStateManager == null) ? new Integer(jpaVersion)
              : this.pcStateManager.getVersion();
    }

    /**
     * @see PersistenceCapable#pcReplaceStateManager(StateManager)
     */
    public synchronized void pcReplaceStateManager(StateManager sm)
          throws SecurityException {
        // If a manager is already attached, it decides what the new manager becomes through
        // replaceStateManager. Only an unmanaged instance takes sm directly. The method is
        // synchronized so that two threads cannot both replace the manager at once.
        if (this.pcStateManager != null)
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        else
            this.pcStateManager = sm;
    }

    /**
     * @see PersistenceCapable#pcCopyKeyFieldsToObjectId(FieldSupplier,
     *      Object)
     */
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        // Always throws InternalException. Key values are never copied into an object id through
        // this method.
        throw new InternalException();
    }

    /**
     * @see PersistenceCapable#pcCopyKeyFieldsToObjectId(Object)
     */
    public void pcCopyKeyFieldsToObjectId(Object oid) {
        // Always throws InternalException, like the FieldSupplier variant.
        throw new InternalException();
    }

    /**
     * @see PersistenceCapable#pcCopyKeyFieldsFromObjectId(FieldConsumer,
     *      Object)
     */
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
        // Only LongId is accepted. Any other id type fails this cast.
        LongId o = (LongId) oid;
        // Index 7 is jpaId in the managed-field order, so this stores the id through the consumer
        // under jpaId's absolute index.
        fc.storeLongField(pcInheritedFieldCount + 7, o.getId());
    }

    /**
     * @see PersistenceCapable#pcCopyKeyFieldsFromObjectId(Object)
     */
    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        // Writes jpaId directly without notifying a StateManager, as pcNewInstance needs while it
        // builds a new object.
        LongId o = (LongId) oid;
        this.jpaId = o.getId();
    }

    /**
     * @see PersistenceCapable#pcNewObjectIdInstance(Object)
     */
    public Object pcNewObjectIdInstance(Object oid) {
        // Builds the id from its string form. oid must be a String, or the cast throws
        // ClassCastException.
        return new LongId(
              (businessTransactionCharacteristicsClass != null) ? businessTransactionCharacteristicsClass
                    : (businessTransactionCharacteristicsClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.BusinessTransactionCharacteristics")),
              (String) oid);
    }

    /**
     * @see PersistenceCapable#pcNewObjectIdInstance()
     */
    public Object pcNewObjectIdInstance() {
        // Wraps the current jpaId, which is 0 on an object that has not been given a key.
        return new LongId(
              (businessTransactionCharacteristicsClass != null) ? businessTransactionCharacteristicsClass
                    : (businessTransactionCharacteristicsClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.BusinessTransactionCharacteristics")),
              this.jpaId);
    }

    // This helper and each pcGet helper below follow one pattern: return the raw field when
    // unmanaged, otherwise call accessingField with the absolute index first, so the manager can
    // act before the field is read.
    private static final String pcGetisAuthenticated(
          BusinessTransactionCharacteristics x) {
        // Unmanaged objects skip the callback, so detached or new instances read their fields at
        // no cost.
        if (x.pcStateManager == null)
            return x.isAuthenticated;
        int field = 0;
        // Absolute index 0 plus the inherited count. Using the wrong index here would make the
        // manager track the wrong field.
        x.pcStateManager.accessingField(field + pcInheritedFieldCount);
        return x.isAuthenticated;
    }

    // This helper and each pcSet helper below assign directly when unmanaged. Otherwise they pass
    // the old and new values to the matching settingXField call.
    private static final void pcSetisAuthenticated(
          BusinessTransactionCharacteristics x, String v) {
        int field = 0;
        // Without a manager, the value is stored at once and nothing records the change.
        if (x.pcStateManager == null) {
            x.isAuthenticated = v;
            return;
        }
        // The manager receives the current isAuthenticated as the old value and v as the new one.
        // This helper does not write the field itself.
        x.pcStateManager.settingStringField(x,
              field + pcInheritedFieldCount, x.isAuthenticated, v, 0);
    }

    private static final boolean pcGetisAuthorizationRequired(
          BusinessTransactionCharacteristics x) {
        if (x.pcStateManager == null)
            return x.isAuthorizationRequired;
        int field = 1;
        x.pcStateManager.accessingField(field + pcInheritedFieldCount);
        return x.isAuthorizationRequired;
    }

    private static final void pcSetisAuthorizationRequired(
          BusinessTransactionCharacteristics x, boolean v) {
        int field = 1;
        if (x.pcStateManager == null) {
            x.isAuthorizationRequired = v;
            return;
        }
        x.pcStateManager.settingBooleanField(x, field + pcInheritedFieldCount,
              x.isAuthorizationRequired, v, 0);
    }

    private static final String pcGetisConfidential(
          BusinessTransactionCharacteristics x) {
        if (x.pcStateManager == null)
            return x.isConfidential;
        int field = 2;
        x.pcStateManager.accessingField(field + pcInheritedFieldCount);
        return x.isConfidential;
    }

    private static final void pcSetisConfidential(
          BusinessTransactionCharacteristics x, String v) {
        int field = 2;
        if (x.pcStateManager == null) {
            x.isConfidential = v;
            return;
        }
        x.pcStateManager.settingStringField(x,
              field + pcInheritedFieldCount, x.isConfidential, v, 0);
    }

    private static final boolean pcGetisIntelligibleCheckRequired(
          BusinessTransactionCharacteristics x) {
        if (x.pcStateManager == null)
            return x.isIntelligibleCheckRequired;
        int field = 3;
        x.pcStateManager.accessingField(field + pcInheritedFieldCount);
        return x.isIntelligibleCheckRequired;
    }

    private static final void pcSetisIntelligibleCheckRequired(
          BusinessTransactionCharacteristics x, boolean v) {
        int field = 3;
        if (x.pcStateManager == null) {
            x.isIntelligibleCheckRequired = v;
            return;
        }
        x.pcStateManager.settingBooleanField(x,
              field + pcInheritedFieldCount, x.isIntelligibleCheckRequired, v,
              0);
    }

    private static final boolean pcGetisNonRepudiationReceiptRequired(
          BusinessTransactionCharacteristics x) {
        if (x.pcStateManager == null)
            return x.isNonRepudiationReceiptRequired;
        int field = 4;
        x.pcStateManager.accessingField(field + pcInheritedFieldCount);
        return x.isNonRepudiationReceiptRequired;
    }

    private static final void pcSetisNonRepudiationReceiptRequired(
          BusinessTransactionCharacteristics x, boolean v) {
        int field = 4;
        if (x.pcStateManager == null) {
            x.isNonRepudiationReceiptRequired = v;
            return;
        }
        x.pcStateManager.settingBooleanField(x,
              field + pcInheritedFieldCount,
              x.isNonRepudiationReceiptRequired, v, 0);
    }

    private static final boolean pcGetisNonRepudiationRequired(
          BusinessTransactionCharacteristics x) {
        if (x.pcStateManager == null)
            return x.isNonRepudiationRequired;
        int field = 5;
        x.pcStateManager.accessingField(field + pcInheritedFieldCount);
        return x.isNonRepudiationRequired;
    }

    private static final void pcSetisNonRepudiationRequired(
          BusinessTransactionCharacteristics x, boolean v) {
        int field = 5;
        if (x.pcStateManager == null) {
            x.isNonRepudiationRequired = v;
            return;
        }
        x.pcStateManager.settingBooleanField(x,
              field + pcInheritedFieldCount, x.isNonRepudiationRequired, v, 0);
    }

    private static final String pcGetisTamperProof(
          BusinessTransactionCharacteristics x) {
        if (x.pcStateManager == null)
            return x.isTamperProof;
        int field = 6;
        x.pcStateManager.accessingField(field + pcInheritedFieldCount);
        return x.isTamperProof;
    }

    private static final void pcSetisTamperProof(
          BusinessTransactionCharacteristics x, String v) {
        int field = 6;
        if (x.pcStateManager == null) {
            x.isTamperProof = v;
            return;
        }
        x.pcStateManager.settingStringField(x,
              field + pcInheritedFieldCount, x.isTamperProof, v, 0);
    }

    // Index 7. The public getJpaId reads the key through this helper.
    private static final long pcGetjpaId(BusinessTransactionCharacteristics x) {
        if (x.pcStateManager == null)
            return x.jpaId;
        int field = 7;
        x.pcStateManager.accessingField(field + pcInheritedFieldCount);
        return x.jpaId;
    }

    // Uses settingLongField with index 7 when managed, so the key change goes through the
    // StateManager like any other field.
    private static final void pcSetjpaId(BusinessTransactionCharacteristics x,
          long v) {
        int field = 7;
        if (x.pcStateManager == null) {
            x.jpaId = v;
            return;
        }
        x.pcStateManager.settingLongField(x, field + pcInheritedFieldCount,
              x.jpaId, v, 0);
    }

    private static final int pcGetjpaVersion(
          BusinessTransactionCharacteristics x) {
        if (x.pcStateManager == null)
            return x.jpaVersion;
        int field = 8;
        x.pcStateManager.accessingField(field + pcInheritedFieldCount);
        return x.jpaVersion;
    }

    // The only setter with an extra side effect, and only in the unmanaged branch.
    private static final void pcSetjpaVersion(
          BusinessTransactionCharacteristics x, int v) {
        int field = 8;
        if (x.pcStateManager == null) {
            x.jpaVersion = v;
            // Marks the version as initialised, which makes pcIsDetached return TRUE even when v
            // is 0.
            x.pcVersionInit = true;
            return;
        }
        x.pcStateManager.settingIntField(x, field + pcInheritedFieldCount,
              x.jpaVersion, v, 0);
    }

    private static final int pcGetretryCount(
          BusinessTransactionCharacteristics x) {
        if (x.pcStateManager == null)
            return x.retryCount;
        int field = 9;
        x.pcStateManager.accessingField(field + pcInheritedFieldCount);
        return x.retryCount;
    }

    private static final void pcSetretryCount(
          BusinessTransactionCharacteristics x, int v) {
        int field = 9;
        if (x.pcStateManager == null) {
            x.retryCount = v;
            return;
        }
        x.pcStateManager.settingIntField(x, field + pcInheritedFieldCount,
              x.retryCount, v, 0);
    }

    private static final long pcGettimeToAcknowledgeAcceptance(
          BusinessTransactionCharacteristics x) {
        if (x.pcStateManager == null)
            return x.timeToAcknowledgeAcceptance;
        int field = 10;
        x.pcStateManager.accessingField(field + pcInheritedFieldCount);
        return x.timeToAcknowledgeAcceptance;
    }

    private static final void pcSettimeToAcknowledgeAcceptance(
          BusinessTransactionCharacteristics x, long v) {
        int field = 10;
        if (x.pcStateManager == null) {
            x.timeToAcknowledgeAcceptance = v;
            return;
        }
        x.pcStateManager.settingLongField(x,
              field + pcInheritedFieldCount,
              x.timeToAcknowledgeAcceptance, v, 0);
    }

    private static final long pcGettimeToAcknowledgeReceipt(
          BusinessTransactionCharacteristics x) {
        if (x.pcStateManager == null)
            return x.timeToAcknowledgeReceipt;
        int field = 11;
        x.pcStateManager.accessingField(field + pcInheritedFieldCount);
        return x.timeToAcknowledgeReceipt;
    }

    private static final void pcSettimeToAcknowledgeReceipt(
          BusinessTransactionCharacteristics x, long v) {
        int field = 11;
        if (x.pcStateManager == null) {
            x.timeToAcknowledgeReceipt = v;
            return;
        }
        x.pcStateManager.settingLongField(x, field + pcInheritedFieldCount,
              x.timeToAcknowledgeReceipt, v, 0);
    }

    private static final long pcGettimeToPerform(
          BusinessTransactionCharacteristics x) {
        if (x.pcStateManager == null)
            return x.timeToPerform;
        int field = 12;
        x.pcStateManager.accessingField(field + pcInheritedFieldCount);
        return x.timeToPerform;
    }

    private static final void pcSettimeToPerform(
          BusinessTransactionCharacteristics x, long v) {
        int field = 12;
        if (x.pcStateManager == null) {
            x.timeToPerform = v;
            return;
        }
        x.pcStateManager.settingLongField(x, field + pcInheritedFieldCount,
              x.timeToPerform, v, 0);
    }

    /**
     * @see PersistenceCapable#pcIsDetached()
     */
    public Boolean pcIsDetached() {
        // An attached manager has the final word, and it is turned into a non-null Boolean.
        if (pcStateManager != null)
            return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        // A detached state counts only if it is not the PersistenceCapable.DESERIALIZED marker,
        // which on its own falls through to the checks below.
        if (pcGetDetachedState() != null
              && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        // Without a manager, a nonzero version is taken as evidence of detachment. For example,
        // jpaVersion 2 read back by readExternal gives TRUE.
        if (jpaVersion != 0)
            return Boolean.TRUE;
        // Covers a version of 0 that was still set explicitly, through pcReplaceField case 8 or
        // pcSetjpaVersion.
        if (pcVersionInit)
            return Boolean.TRUE;
        // Returns null to mean undecided. This is the case for a fresh object with no manager, no
        // detached state, version 0 and pcVersionInit false, so callers must handle a null
        // Boolean.
        return null;
    }

    /**
     * @see PersistenceCapable#pcGetDetachedState()
     */
    public Object pcGetDetachedState() {
        // Returns whatever was last stored, including the DESERIALIZED marker that pcIsDetached
        // checks for.
        return pcDetachedState;
    }

    /**
     * @see PersistenceCapable#pcSetDetachedState(Object)
     */
    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }

    /**
     * @see Externalizable#readExternal(ObjectInput)
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException,
          ClassNotFoundException {
        // The read order must match writeExternal exactly: the unmanaged hook, then the detached
        // state, the manager, and the thirteen fields in pcFieldNames order.
        pcReadUnmanaged(in);
        // The first object read is the detached state that writeExternal writes first.
        pcSetDetachedState(in.readObject());
        // When the writer had no manager, this reads the null it wrote. On an instance with no
        // manager yet, pcReplaceStateManager then keeps the manager null.
        pcReplaceStateManager((StateManager) in.readObject());
        // The fields are assigned directly rather than through the pcSet helpers, so restoring
        // them sends nothing to any StateManager.
        this.isAuthenticated = (String) in.readObject();
        this.isAuthorizationRequired = in.readBoolean();
        this.isConfidential = (String) in.readObject();
        this.isIntelligibleCheckRequired = in.readBoolean();
        this.isNonRepudiationReceiptRequired = in.readBoolean();
        this.isNonRepudiationRequired = in.readBoolean();
        this.isTamperProof = (String) in.readObject();
        // The key and version are restored as primitives, so pcIsDetached sees a nonzero version
        // afterwards.
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.retryCount = in.readInt();
        this.timeToAcknowledgeAcceptance = in.readLong();
        this.timeToAcknowledgeReceipt = in.readLong();
        this.timeToPerform = in.readLong();
    }

    // Empty hook run before any managed state is read. Whatever it reads must match what
    // pcWriteUnmanaged writes.
    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
          ClassNotFoundException {
        // do nothing
    }

    /**
     * @see Externalizable#writeExternal(ObjectOutput)
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The unmanaged hook always runs first, mirroring pcReadUnmanaged at the start of
        // readExternal.
        pcWriteUnmanaged(out);
        // With a manager attached, the manager may take over the whole serialised form.
        if (pcStateManager != null) {
            // When writeDetached returns true, nothing more is written here. Otherwise the code
            // falls through to the field writes below.
            if (pcStateManager.writeDetached(out))
                return;
        } else {
            // Without a manager, the detached state is written first because readExternal reads it
            // first.
            out.writeObject(this.pcGetDetachedState());
            // Writes a null placeholder for the manager, so readExternal finds an object where it
            // expects the StateManager.
            out.writeObject(null);
        }
        // The fields follow the order of pcFieldNames. Strings go through writeObject and can be
        // null, while booleans, ints and longs use the primitive writers that readExternal pairs
        // with.
        out.writeObject(this.isAuthenticated);
        out.writeBoolean(this.isAuthorizationRequired);
        out.writeObject(this.isConfidential);
        out.writeBoolean(this.isIntelligibleCheckRequired);
        out.writeBoolean(this.isNonRepudiationReceiptRequired);
        out.writeBoolean(this.isNonRepudiationRequired);
        out.writeObject(this.isTamperProof);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeInt(this.retryCount);
        out.writeLong(this.timeToAcknowledgeAcceptance);
        out.writeLong(this.timeToAcknowledgeReceipt);
        out.writeLong(this.timeToPerform);
    }

    // Empty counterpart of pcReadUnmanaged, called first in writeExternal. Anything added here
    // must be read back in the same order there.
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        // do nothing
    }

}
