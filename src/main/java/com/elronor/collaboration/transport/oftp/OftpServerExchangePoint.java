/*
 * Holds the OFTP-specific settings of a server exchange point (protocol version,
 * secure-authentication and RFC 2204 flags, credit counter, exchange buffer size and backend
 * receipt flag) as a JPA entity in its own joined table beneath ServerExchangePoint. Public
 * getters and setters route each read and write through private static pcGet/pcSet helpers, which
 * touch the field directly when no OpenJPA state manager is attached and otherwise report the
 * access to it. The six own fields take relative indexes 0 to 5 after the superclass's managed
 * fields, so pcReplaceField, pcProvideField and pcCopyField subtract the inherited count and pass
 * lower indexes to the superclass. readExternal and writeExternal stream inherited and own fields
 * in one fixed order that both sides must keep. isComplete combines SSL, credential, settings and
 * numeric checks into one readiness test.
 */
package com.elronor.collaboration.transport.oftp;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.transport.ServerExchangePoint;

import java.io.Externalizable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PersistenceCapable;

/**
 * OftpServerExchangePoint represents Oftp specific configuration information for a
 * ServerExchangePoint. This class is meant to be abstract.
 *
 */
@Entity
@Table(name = "OftpServerExchangePoints")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = javax.persistence.InheritanceType.JOINED)
public abstract class OftpServerExchangePoint extends ServerExchangePoint implements PersistenceCapable, Externalizable {
    /**
     * Constant for Oftp v1.3
     */
    public static final String TRANSPORT_TYPE_VERSION_1_3 = "1.3";

    /**
     * Constant for Oftp v1.4
     */
    public static final String TRANSPORT_TYPE_VERSION_1_4 = "1.4";

     /**
     * Constant for Oftp v2.0
     */
    public static final String TRANSPORT_TYPE_VERSION_2_0 = "2.0";


    @Column(name = "RequiresSecureAuth")
    boolean requiresSecureAuth;

    /**
     * Null until a constructor or setVersion assigns it; isComplete rejects a null version, and
     * equals and hashCode treat two null versions as equal.
     */
    @Column(name = "Version")
    String version;

    @Column(name = "useRFC2204")
    boolean useRFC2204;

    /**
     * Starts at 999 for a new object; isComplete requires a value above zero, and pcClearFields
     * sets it to 0, so a cleared instance reports incomplete until the value is set again.
     */
    @Column(name = "CreditCounter")
    int creditCounter = 999;

    /**
     * The Java name differs from its column ExchangeBufferSize; it starts at 99999, must be above
     * zero for isComplete, and is reset to 0 by pcClearFields.
     */
    @Column(name = "ExchangeBufferSize")
    int dataExchangeBuffer = 99999;

    /**
     * Copied by copyInto and streamed by the externalization methods, but not compared in equals
     * nor mixed into hashCode.
     */
    @Column(name = "backendGenerateReceipt")
    boolean backendGenerateReceipt = false;

    /**
     * No-argument constructor for JPA; version stays null and the numeric defaults apply, so the
     * instance is incomplete until a version is set.
     */
    public OftpServerExchangePoint() {}

    /**
     * Sets only the version; requiresSecureAuth keeps its false default.
     */
    protected OftpServerExchangePoint(String version) {
        this.version = version;
    }

    protected OftpServerExchangePoint(boolean requiresSecureAuth, String version) {
        this.requiresSecureAuth = requiresSecureAuth;
        this.version = version;
    }

    /**
     * This method copies the objects attributes into the destination object passed in.
     *
     * @param destination the target of the copy; nothing is copied if null.
     */
    public void copyInto(Object destination) {
        if (destination == null) {
            return;
        }

        // The superclass copies its own state first; destination must be an
        // OftpServerExchangePoint, otherwise the cast below throws ClassCastException after the
        // superclass part has already been copied.
        super.copyInto(destination);
        OftpServerExchangePoint theCopy = (OftpServerExchangePoint) destination;

        // Values move through the pc helpers, so a managed source is loaded on access and a
        // managed destination's state manager sees each change.
        theCopy.pcSetrequiresSecureAuth(theCopy, this.pcGetrequiresSecureAuth(this));
        theCopy.pcSetversion(theCopy, this.pcGetversion(this));
        theCopy.pcSetuseRFC2204(theCopy, this.pcGetuseRFC2204(this));

        // Server settings are duplicated with copy() rather than assigned by reference; when the
        // source has none, the destination keeps whatever settings it already had.
        if (this.pcGetserverSettings(this) != null) {
            theCopy.pcSetserverSettings(theCopy, (OftpServerSettings) this.pcGetserverSettings(this).copy());
        }

        theCopy.pcSetcreditCounter(theCopy, this.pcGetcreditCounter(this));
        theCopy.pcSetdataExchangeBuffer(theCopy, this.pcGetdataExchangeBuffer(this));
        theCopy.pcSetbackendGenerateReceipt(theCopy, this.pcGetbackendGenerateReceipt(this));
    }

    /**
     * Returns a value based on whether this OftpServerExchangePoint is complete or not. If complete it means the
     * exchange point has all the necessary information to be used for sending and receiving
     * documents.
     *
     * @return boolean
     */
    public boolean isComplete() {
        // Becomes true only when security, credentials and a non-blank username all exist.
        boolean ssidCodePresent = false;
        // The SSL check runs first and ends the method at once on failure, so none of the later
        // lookups happen.
        boolean partiallyComplete = isSSLComplete();

        if (!partiallyComplete) {
            return false;
        }

        if (this.getExchangePointSecurity() != null) {
            Credentials credentials = this.getExchangePointSecurity().getCredentials();

            if (credentials != null) {
                UsernamePasswordCredentials upCredentials = credentials.getUsernamePasswordCredentials();

                // A username of null, empty or only spaces leaves ssidCodePresent false, which
                // alone makes the whole result false.
                if ((upCredentials != null) && (!StringUtil.isNullEmptyOrBlank(upCredentials.getUsername()))) {
                    ssidCodePresent = true;
                }
            }
        }

        // Every term must hold. For example, a new instance with complete settings, a version and
        // a username passes the numeric terms with 999 and 99999, while a creditCounter of 0 fails
        // it.
        return ((this.getServerSettings() != null) && this.getServerSettings().isComplete()
            && (this.pcGetversion(this) != null) && ssidCodePresent && super.isComplete(false)
            && (this.pcGetcreditCounter(this) > 0)
            && (this.pcGetdataExchangeBuffer(this) > 0));
    }

    /**
     * Returns the OFTP Server Settings that will be used when sending/receiving messages for this point.
     *
     * @return OftpServerSettings
     */
    public OftpServerSettings getServerSettings() {
        // The inherited serverSettings field is typed as the general ServerSettings and narrowed
        // here by cast; setServerSettings only accepts OftpServerSettings, which keeps the cast
        // valid for values set through it.
        return (OftpServerSettings) this.pcGetserverSettings(this);
    }

    /**
     * Sets the OFTP Server Settings that will used when sending/receiving messages at this point.
     *
     * @param serverSettings OftpServerSettings -
     */
    public void setServerSettings(OftpServerSettings serverSettings) {
        this.pcSetserverSettings(this, serverSettings);
        // Logs the change with the settings name, or null when the settings are cleared, so a null
        // argument is accepted.
        this.addChange("SetServerSettings", (serverSettings == null) ? null : serverSettings.getName());
    }

    /**
     * Returns boolean indicating whether to require remote Secure Authentication
     * (true) or not (false).
     *
     * @return boolean
     */
    public boolean isRequiresSecureAuth() {
        return this.pcGetrequiresSecureAuth(this);
    }

    /**
     * Sets boolean value for whether to require remote Secure Authentication (true) or not (false)
     *
     * @param requiresSecureAuth boolean - Value for whether to require remote
     *            Secure Authentication (true) or not (false).
     */
    public void setRequiresSecureAuth(boolean requiresSecureAuth) {
        // Unlike setServerSettings, no addChange entry is logged; only an attached state manager
        // sees the update.
        this.pcSetrequiresSecureAuth(this, requiresSecureAuth);
    }

    /**
     * Returns the Oftp version string.
     *
     * @return String
     */
    public String getVersion() {
        return this.pcGetversion(this);
    }

    /**
     * Sets the Oftp version string.
     *
     * @param version String
     */
    public void setVersion(String version) {
        this.pcSetversion(this, version);
    }

    /**
     * Get the value of useRFC2204.
     *
     * @return Returns useRFC2204 as a boolean
     */
    public boolean isUseRFC2204() {
        return this.pcGetuseRFC2204(this);
    }

    /**
     * Set the value of useRFC2204.
     *
     * @param useRFC2204 The value to assign useRFC2204.
     */
    public void setUseRFC2204(boolean useRFC2204) {
        this.pcSetuseRFC2204(this, useRFC2204);
    }

    /**
     * Returns the number of outstanding files remote is allowed to send.
     *
     * @return int
     */
    public int getCreditCounter() {
        return this.pcGetcreditCounter(this);
    }

    /**
     * Sets the number of outstanding files remote is allowed to send.
     *
     * @param creditCounter int - Number of outstanding files remote is allowed
     */
    public void setCreditCounter(int creditCounter) {
        // No range check is made here; a value of 0 or less makes isComplete return false.
        this.pcSetcreditCounter(this, creditCounter);
    }

    /**
     * Returns the size of the buffer for transmitting data.
     *
     * @return int
     */
    public int getDataExchangeBuffer() {
        return this.pcGetdataExchangeBuffer(this);
    }

    /**
     * Sets the size of the buffer for transmitting data.
     *
     * @param dataExchangeBuffer int - Size of the buffer for transmitting data.
     */
    public void setDataExchangeBuffer(int dataExchangeBuffer) {
        // Accepts any int; isComplete needs a positive buffer size.
        this.pcSetdataExchangeBuffer(this, dataExchangeBuffer);
    }

    /**
     * @return if true, then the backend will generate the receipt.
     */
    public boolean isBackendGenerateReceipt() {
        return this.pcGetbackendGenerateReceipt(this);
    }

    /**
     * @param backendGenerateReceipt if true, then the backend will generate the receipt.
     */
    public void setBackendGenerateReceipt(boolean backendGenerateReceipt) {
        this.pcSetbackendGenerateReceipt(this, backendGenerateReceipt);
    }

    /**
     * Returns a friendly url string for display
     *
     * @return A friendly url string for display.
     */
    public String getUrlForDisplay() {
        // Returns an empty string instead of null, so display code needs no null check.
        return (this.getRemoteUrl() == null) ? "" : this.getRemoteUrl();
    }

    /**
     * Determines if two objects are equal.
     *
     * @param o Object to be tested for equality.
     * @return boolean - True if the objects are equal or false if they are not.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof OftpServerExchangePoint)) {
            // The instanceof test lets instances of any subclass compare, and a null argument
            // fails it and returns false.
            return false;
        }

        final OftpServerExchangePoint that = (OftpServerExchangePoint) o;

	// Compares credit counter, buffer size, secure-auth flag, null-safe version and RFC 2204 flag,
	// then the superclass state; server settings and backendGenerateReceipt do not take part,
	// matching hashCode.
	return (this.pcGetcreditCounter(this) == that.pcGetcreditCounter(that)) && (this.pcGetdataExchangeBuffer(this) == that.pcGetdataExchangeBuffer(that))
         && (this.pcGetrequiresSecureAuth(this) == that.pcGetrequiresSecureAuth(that)) && ((this.pcGetversion(this) == null) ? (that.pcGetversion(that) == null) : this.pcGetversion(this).equals(that.pcGetversion(that)))
		&& (this.pcGetuseRFC2204(this) == that.pcGetuseRFC2204(that))
		&& super.equals(that);
    }

    /**
     * Generates a hashcode for this object.
     *
     * @return int - A hashcode for this object.
     */
    public int hashCode() {
        // Mixes the same five fields as equals with the multiply-by-31 scheme, so equal objects
        // hash equally. With super hash 0, secure auth true, null version, RFC off, credit 999 and
        // buffer 99999 the steps give 1, 31, 961, 30790 and 1054489; larger values wrap silently
        // as int overflow.
        int result = super.hashCode();

	result = (31 * result) + (this.pcGetrequiresSecureAuth(this) ? 1 : 0);
	result = (31 * result) + ((this.pcGetversion(this) != null) ? this.pcGetversion(this).hashCode() : 0);
	result = (31 * result) + (this.pcGetuseRFC2204(this) ? 1 : 0);
	result = (31 * result) + this.pcGetcreditCounter(this);
	result = (31 * result) + this.pcGetdataExchangeBuffer(this);

        return result;
    }

    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    /**
     * Count of managed fields the superclass reports; own field indexes start at this offset. If
     * it were 31, creditCounter would have absolute index 32.
     */
    private static int pcInheritedFieldCount = ServerExchangePoint.pcGetManagedFieldCount ();
    private static java.lang.String[] pcFieldNames;
    private static java.lang.Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    /**
     * Superclass Class object, found by name on first use and cached in serverExchangePointClass.
     */
    private static java.lang.Class pcPCSuperclass = (OftpServerExchangePoint.serverExchangePointClass != null) ? OftpServerExchangePoint.serverExchangePointClass : (OftpServerExchangePoint.serverExchangePointClass = classForName("com.elronor.collaboration.transport.ServerExchangePoint"));

    transient protected boolean pcVersionInit;

    /**
     * Class caches filled on first use by the static initializers.
     */
    static Class serverExchangePointClass;
    static Class stringClass;
    static Class oftpServerExchangePointClass;

        /**
         * Turns a missing class into NoClassDefFoundError, since static initializers cannot throw
         * the checked ClassNotFoundException.
         */
        static java.lang.Class classForName(java.lang.String name) {
		try { return Class.forName(name); }
		catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	}
    static {
		// The names are in alphabetical order, and that order fixes the relative indexes 0 to 5
		// used by every switch and pc helper below; the types and flags arrays must line up with
		// it position by position.
		OftpServerExchangePoint.pcFieldNames = new java.lang.String[] { "backendGenerateReceipt", "creditCounter", "dataExchangeBuffer", "requiresSecureAuth", "useRFC2204", "version" };

		OftpServerExchangePoint.pcFieldTypes = new java.lang.Class[] { Boolean.TYPE, Integer.TYPE, Integer.TYPE, Boolean.TYPE, Boolean.TYPE, (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")) };

		OftpServerExchangePoint.pcFieldFlags = new byte[] { 26, 26, 26, 26, 26, 26 };

		// Registers the class with OpenJPA's PCRegistry along with its field metadata, its
		// superclass, the alias OftpServerExchangePoint and no instance.
		org.apache.openjpa.enhance.PCRegistry.register((oftpServerExchangePointClass != null) ? oftpServerExchangePointClass : (oftpServerExchangePointClass = classForName("com.elronor.collaboration.transport.oftp.OftpServerExchangePoint")),

		OftpServerExchangePoint.pcFieldNames, OftpServerExchangePoint.pcFieldTypes, OftpServerExchangePoint.pcFieldFlags, pcPCSuperclass, "OftpServerExchangePoint", null);

	}

    /**
     * After the superclass clears its fields, own fields go to Java defaults; creditCounter and
     * dataExchangeBuffer become 0, not their initial 999 and 99999.
     */
    protected void pcClearFields() {
	super.pcClearFields ();
	this.backendGenerateReceipt = false;
	this.creditCounter = 0;
	this.dataExchangeBuffer = 0;
	this.requiresSecureAuth = false;
	this.useRFC2204 = false;
	this.version = null;
    }

    /**
     * Throws UserException on every call; the class is abstract and cannot create an instance of
     * itself.
     */
    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, java.lang.Object oid, boolean clear) {
        throw new org.apache.openjpa.util.UserException();
    }

    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear) {
        throw new org.apache.openjpa.util.UserException();
    }

    /**
     * Six own fields plus the superclass count; a subclass would use this total as its inherited
     * offset.
     */
    protected static int pcGetManagedFieldCount() {
	return 6 + ServerExchangePoint.pcGetManagedFieldCount ();
    }

    /**
     * Asks the state manager for a new value of one field; negative relative indexes go to the
     * superclass and anything above 5 throws IllegalArgumentException. With an inherited count of
     * 31, index 36 gives i = 5 and replaces version.
     */
    public void pcReplaceField(int index) {
	int i = index - OftpServerExchangePoint.pcInheritedFieldCount;
	if (i < 0) {
		super.pcReplaceField (index);
		return;
	}
	switch (i) {
		case 0: this.backendGenerateReceipt = this.pcStateManager.replaceBooleanField (this, index); return;
		case 1: this.creditCounter = this.pcStateManager.replaceIntField (this, index); return;
		case 2: this.dataExchangeBuffer = this.pcStateManager.replaceIntField (this, index); return;
		case 3: this.requiresSecureAuth = this.pcStateManager.replaceBooleanField (this, index); return;
		case 4: this.useRFC2204 = this.pcStateManager.replaceBooleanField (this, index); return;
		case 5: this.version = this.pcStateManager.replaceStringField (this, index); return;
                default: throw new IllegalArgumentException(); 
	}
    }

    /**
     * Handles indexes in array order; an invalid one throws partway, leaving earlier fields
     * already replaced.
     */
    public void pcReplaceFields(int[] index) {
	for (int i = 0; i < index.length; i++) {
            this.pcReplaceField (index[i]);
	}
    }

    /**
     * Counterpart of pcReplaceField: hands the current raw value of one field to the state
     * manager, using the same index mapping.
     */
    public void pcProvideField(int index) {
	int i = index - OftpServerExchangePoint.pcInheritedFieldCount;
	if (i < 0) {
		super.pcProvideField (index);
		return;
	} 
	switch (i) {
		case 0: this.pcStateManager.providedBooleanField (this, index, this.backendGenerateReceipt); return;
		case 1: this.pcStateManager.providedIntField (this, index, this.creditCounter); return;
		case 2: this.pcStateManager.providedIntField (this, index, this.dataExchangeBuffer); return;
		case 3: this.pcStateManager.providedBooleanField (this, index, this.requiresSecureAuth); return;
		case 4: this.pcStateManager.providedBooleanField (this, index, this.useRFC2204); return;
		case 5: this.pcStateManager.providedStringField (this, index, this.version); return;
                default: throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] index) {
	for (int i = 0; i < index.length; i++) {
            this.pcProvideField (index[i]);
	}
    }

    /**
     * Copies a raw field from another instance without notifying the state manager.
     */
    protected void pcCopyField(OftpServerExchangePoint from, int index) {
	int i = index - OftpServerExchangePoint.pcInheritedFieldCount;
	if (i < 0) {
                super.pcCopyField (from, index);
                return;
	}
        switch (i) { 
                case 0: this.backendGenerateReceipt = from.backendGenerateReceipt; return;
                case 1: this.creditCounter = from.creditCounter; return;
                case 2: this.dataExchangeBuffer = from.dataExchangeBuffer; return;
                case 3: this.requiresSecureAuth = from.requiresSecureAuth; return;
                case 4: this.useRFC2204 = from.useRFC2204; return;
                case 5: this.version = from.version; return;
                default: throw new IllegalArgumentException();
        }
    }

    /**
     * Both objects must share one non-null state manager: different managers throw
     * IllegalArgumentException, and when both are null the second check throws
     * IllegalStateException, before any field is copied.
     */
    public void pcCopyFields(java.lang.Object fromObject, int[] index) {
        OftpServerExchangePoint from = (OftpServerExchangePoint) fromObject;
        if (from.pcStateManager != this.pcStateManager) throw new IllegalArgumentException ();
        if (this.pcStateManager == null) throw new IllegalStateException ();
        for (int i = 0; i < index.length; i++) {
                this.pcCopyField (from, index[i]);
        }
    }

    /**
     * Every pc getter follows this pattern: with no state manager the field is read directly;
     * otherwise accessingField is called first so a lazily loaded value is fetched before the
     * return.
     */
    private static final boolean pcGetbackendGenerateReceipt(OftpServerExchangePoint inst) {
	if (inst.pcStateManager == null) return inst.backendGenerateReceipt;
	int index = pcInheritedFieldCount + 0;
	inst.pcStateManager.accessingField (index);
	return inst.backendGenerateReceipt;
    }

    /**
     * Every pc setter follows this pattern: with no state manager the field is assigned here;
     * otherwise it is not assigned here, and the state manager gets the old and new values and is
     * responsible for storing the new one.
     */
    private static final void pcSetbackendGenerateReceipt(OftpServerExchangePoint inst, boolean val) {
	if (inst.pcStateManager == null) {
	    inst.backendGenerateReceipt = val;
	    return;
	}
	inst.pcStateManager.settingBooleanField (inst, pcInheritedFieldCount + 0, inst.backendGenerateReceipt, val, 0);
    }

    /**
     * Relative index 1, matching creditCounter's place in pcFieldNames.
     */
    private static final int pcGetcreditCounter(OftpServerExchangePoint inst) {
	if (inst.pcStateManager == null) return inst.creditCounter;
	int index = pcInheritedFieldCount + 1;
	inst.pcStateManager.accessingField (index);
	return inst.creditCounter;
    }

    private static final void pcSetcreditCounter(OftpServerExchangePoint inst, int val) {
	if (inst.pcStateManager == null) {
	    inst.creditCounter = val;
	    return;
	}
	inst.pcStateManager.settingIntField (inst, pcInheritedFieldCount + 1, inst.creditCounter, val, 0);
    }

    private static final int pcGetdataExchangeBuffer(OftpServerExchangePoint inst) {
	if (inst.pcStateManager == null) return inst.dataExchangeBuffer;
	int index = pcInheritedFieldCount + 2;
	inst.pcStateManager.accessingField (index);
	return inst.dataExchangeBuffer;
    }

    private static final void pcSetdataExchangeBuffer(OftpServerExchangePoint inst, int val) {
	if (inst.pcStateManager == null) {
	    inst.dataExchangeBuffer = val;
	    return;
	}
	inst.pcStateManager.settingIntField (inst, pcInheritedFieldCount + 2, inst.dataExchangeBuffer, val, 0);
    }

    private static final boolean pcGetrequiresSecureAuth(OftpServerExchangePoint inst) {
	if (inst.pcStateManager == null) return inst.requiresSecureAuth;
	int index = pcInheritedFieldCount + 3;
	inst.pcStateManager.accessingField (index);
	return inst.requiresSecureAuth;
    }

    private static final void pcSetrequiresSecureAuth(OftpServerExchangePoint inst, boolean val) {
	if (inst.pcStateManager == null) {
	    inst.requiresSecureAuth = val;
	    return;
	}
	inst.pcStateManager.settingBooleanField (inst, pcInheritedFieldCount + 3, inst.requiresSecureAuth, val, 0);
    }

    private static final boolean pcGetuseRFC2204(OftpServerExchangePoint inst) {
	if (inst.pcStateManager == null) return inst.useRFC2204;
	int index = pcInheritedFieldCount + 4;
	inst.pcStateManager.accessingField (index);
	return inst.useRFC2204;
    }

    private static final void pcSetuseRFC2204(OftpServerExchangePoint inst, boolean val) {
	if (inst.pcStateManager == null) {
	    inst.useRFC2204 = val;
	    return;
	}
	inst.pcStateManager.settingBooleanField (inst, pcInheritedFieldCount + 4, inst.useRFC2204, val, 0);
    }

    /**
     * Relative index 5, the last own field, matching version's place in pcFieldNames.
     */
    private static final java.lang.String pcGetversion(OftpServerExchangePoint inst) {
	if (inst.pcStateManager == null) return inst.version;
	int index = pcInheritedFieldCount + 5;
	inst.pcStateManager.accessingField (index);
	return inst.version;
    }

    private static final void pcSetversion(OftpServerExchangePoint inst, java.lang.String val) {
	if (inst.pcStateManager == null) {
	    inst.version = val;
	    return;
	}
	inst.pcStateManager.settingStringField (inst, pcInheritedFieldCount + 5, inst.version, val, 0);
    }

    /**
     * Reads in exactly the order writeExternal writes: unmanaged superclass data, detached state,
     * state manager, the inherited fields, then the six own fields; changing the order on one side
     * only garbles every value after that point.
     */
    public void readExternal (java.io.ObjectInput in)
	throws java.io.IOException, java.lang.ClassNotFoundException {
            pcReadUnmanaged (in);
            pcSetDetachedState (in.readObject ());
            pcReplaceStateManager ((org.apache.openjpa.enhance.StateManager) in.readObject ());
            // Fields are assigned directly, bypassing the pc setters, so no change tracking
            // happens while restoring.
            this.className = (java.lang.String) in.readObject ();
            this.consumptionProps = (com.elronor.collaboration.transport.ConsumptionProperties) in.readObject ();
            this.dmzZone = (com.dalrolia.dmznode.DmzZone) in.readObject ();
            this.doBackup = in.readBoolean ();
            this.documentService = (com.elronor.collaboration.messagingprofile.DocumentService) in.readObject ();
            this.enabled = in.readBoolean ();
            this.fingerprint = in.readInt ();
            this.friendlyName = (java.lang.String) in.readObject ();
            this.friendlyUrl = (java.lang.String) in.readObject ();
            this.holdMessagesForPickup = in.readBoolean ();
            this.inlinePostProcessors = (com.elronor.collaboration.inlineprocessing.InlineProcessorList) in.readObject ();
            this.inlineProcessors = (com.elronor.collaboration.inlineprocessing.InlineProcessorList) in.readObject ();
            this.integration = in.readBoolean ();
            this.isSequenced = in.readBoolean ();
            this.jpaId = in.readLong ();
            this.jpaVersion = in.readInt ();
            this.maxConcurrentConnections = in.readInt ();
            this.maxConsumableFileSize = in.readLong ();
            this.maxMessagesPerConnection = in.readInt ();
            this.metadataTemplateConsumption = (com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties) in.readObject ();
            this.notifyListeners = in.readBoolean ();
            this.owningProtocol = (com.elronor.collaboration.BusinessProtocol) in.readObject ();
            this.party = (com.elronor.collaboration.Party) in.readObject ();
            this.postProcessingScript = (java.lang.String) in.readObject ();
            this.privateExchangePoint = (com.elronor.collaboration.transport.ExchangePoint) in.readObject ();
            this.remoteUrl = (java.lang.String) in.readObject ();
            this.restrictConsumableFileSize = in.readBoolean ();
            this.retries = in.readInt ();
            this.schedule = (java.util.List) in.readObject ();
            // Runs right after schedule is read, and only when a state manager was restored.
            if (this.pcStateManager != null) {
	      this.pcStateManager.proxyDetachedDeserialized (28);
	    }
            this.security = (com.elronor.collaboration.transport.ExchangePointSecurity) in.readObject ();
            this.sequenceTimeout = in.readLong ();
            this.url = (java.lang.String) in.readObject ();
            this.useCommunityMessageDelivery = in.readBoolean ();
            // Server settings arrive as the general ServerSettings type; the own fields follow in
            // the same alphabetical order as pcFieldNames.
            this.serverSettings = (com.elronor.collaboration.transport.ServerSettings) in.readObject ();
            this.backendGenerateReceipt = in.readBoolean ();
            this.creditCounter = in.readInt ();
            this.dataExchangeBuffer = in.readInt ();
            this.requiresSecureAuth = in.readBoolean ();
            this.useRFC2204 = in.readBoolean ();
            this.version = (java.lang.String) in.readObject ();
    }

    /**
     * Has no unmanaged fields of its own, so it only delegates to the superclass.
     */
    protected void pcReadUnmanaged (java.io.ObjectInput in)
	throws java.io.IOException, java.lang.ClassNotFoundException {
	super.pcReadUnmanaged (in);
    }

    public void writeExternal (java.io.ObjectOutput out)
	throws java.io.IOException {
        // Unmanaged data is written first, matching the first read in readExternal.
        pcWriteUnmanaged (out);
        if (this.pcStateManager != null) {
            // When the state manager writes the detached form itself, the method ends here and
            // none of the fields below are written.
            if (this.pcStateManager.writeDetached (out))
            return;
        }
        else {
            // With no state manager, the detached state and a null state-manager slot are written,
            // which readExternal passes to pcSetDetachedState and pcReplaceStateManager.
            out.writeObject (this.pcGetDetachedState ());
            out.writeObject (null);
        }
        out.writeObject (this.className);
        out.writeObject (this.consumptionProps);
        out.writeObject (this.dmzZone);
        out.writeBoolean (this.doBackup);
        out.writeObject (this.documentService);
        out.writeBoolean (this.enabled);
        out.writeInt (this.fingerprint);
        out.writeObject (this.friendlyName);
        out.writeObject (this.friendlyUrl);
        out.writeBoolean (this.holdMessagesForPickup);
        out.writeObject (this.inlinePostProcessors);
        out.writeObject (this.inlineProcessors);
        out.writeBoolean (this.integration);
        out.writeBoolean (this.isSequenced);
        out.writeLong (this.jpaId);
        out.writeInt (this.jpaVersion);
        out.writeInt (this.maxConcurrentConnections);
        out.writeLong (this.maxConsumableFileSize);
        out.writeInt (this.maxMessagesPerConnection);
        out.writeObject (this.metadataTemplateConsumption);
        out.writeBoolean (this.notifyListeners);
        out.writeObject (this.owningProtocol);
        out.writeObject (this.party);
        out.writeObject (this.postProcessingScript);
        out.writeObject (this.privateExchangePoint);
        out.writeObject (this.remoteUrl);
        out.writeBoolean (this.restrictConsumableFileSize);
        out.writeInt (this.retries);
        out.writeObject (this.schedule);
        out.writeObject (this.security);
        out.writeLong (this.sequenceTimeout);
        out.writeObject (this.url);
        out.writeBoolean (this.useCommunityMessageDelivery);
        // Own fields come last, in the same order readExternal reads them.
        out.writeObject (this.serverSettings);
        out.writeBoolean (this.backendGenerateReceipt);
        out.writeInt (this.creditCounter);
        out.writeInt (this.dataExchangeBuffer);
        out.writeBoolean (this.requiresSecureAuth);
        out.writeBoolean (this.useRFC2204);
        out.writeObject (this.version);
    }

    /**
     * Only delegates, as pcReadUnmanaged does on the reading side.
     */
    protected void pcWriteUnmanaged (java.io.ObjectOutput out)
	throws java.io.IOException {
	super.pcWriteUnmanaged (out);
    }

}
