/*
 * Persists an FTPS exchange point as a JPA entity joined to its FTP parent table, adding a flag
 * for overriding SSL cipher settings and an ordered list of selected cipher suites kept in a join
 * table. Public accessors reach the two fields only through static helpers that consult the
 * OpenJPA state manager when one is attached. The pc* methods number each field after the
 * superclass's managed fields, so the state manager can provide, replace and copy fields by index.
 * A static initializer registers field names, types and flags with PCRegistry, and Externalizable
 * serialization writes and reads every inherited and own field in one fixed order that both
 * methods must keep in step.
 */
package com.elronor.collaboration.transport.ftp;

import com.elronor.clustercontroller.ciphersuites.CipherSuite;
import com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.transport.ExchangePointType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Entity class to represent an FTPS exchange point.
 */
@Entity
@Table(name = "FtpsExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)

public class FtpsExchangePoint extends FtpExchangePoint implements CipherSuiteConfigurable, PersistenceCapable,
        Externalizable {

    /** 
     * Type name
     */
    public static final String TRANSPORT_TYPE = ExchangePointType.FTPS.name();   
    

    /**
     * Provides the transport type for this type of exchange point.
     * @return  FTPS transport type
     */
    public String getTransportType() {
        // Returns the same FTPS type name for every instance, whatever the field values are.
        return TRANSPORT_TYPE;
    }
    /** 
     * Fields 
     */
    @Column(name = "OverrideSSL")
    private boolean overrideSSL;
    
    /** 
     * List of Ciphers for this Exchange Point.
     */
    @JoinTable(name = "SelectedCipherSuites",
		   joinColumns = @JoinColumn(name = "ServerOID"),
		   inverseJoinColumns = @JoinColumn(name = "SSLCipherOID"))
	@OneToMany(cascade = {javax.persistence.CascadeType.PERSIST},
			   fetch = FetchType.LAZY)
    @OrderColumn(name = "Sequence")
    private List<RestrictedAvailableCipherSuite> cipherSuites = new ArrayList<RestrictedAvailableCipherSuite>();
    
    
    /**
     * Properties
     */
    public boolean isSsl() {    
    	// Reports SSL for every instance of this type, independent of the overrideSSL flag.
    	return true;
    }
    
    /**
     * Stores into the overrideSSL field; this property and isOverrideSSL share that one column.
     */
    public void setOverrideCipherSuites(final boolean overrideCiphers) {
    	// Routed through the helper so an attached state manager sees the change instead of a bare
    	// field write.
    	pcSetoverrideSSL(this, overrideCiphers);
    }
    
    public boolean isOverrideCipherSuites() {
    	// Delegates so both property names read the same overrideSSL value through the
    	// state-manager-aware getter.
    	return this.isOverrideSSL();
    }
    
    public boolean isOverrideSSL() {
		return pcGetoverrideSSL(this);
	}

    public List<RestrictedAvailableCipherSuite> getCipherSuites() {
    	// Returns the live list, not a copy, so callers that modify it change the entity; it can
    	// be null after pcClearFields.
    	return pcGetcipherSuites(this);
    }
    
    /** 
	 * The names of the selected cipher suites.
	 * @return array of cipher suite names, skipping null entries
	 */
	public String[] getCiphersAsArray()
	{
		// Stays null only until the conversion below, so the method never returns null.
		String[] cipherStrings = null;
		ArrayList<String> strings = new ArrayList<String>();
		// A null list, as after pcClearFields, falls through and yields an empty array.
		if (getCipherSuites() != null)
		 for (RestrictedAvailableCipherSuite cipherSuite : getCipherSuites()) {
             // Null entries are dropped, so for a list of suites named A, null, B the result is
             // the two-element array A, B.
             if (cipherSuite != null)
                 strings.add(cipherSuite.getCipherSuitesName());
         }
         // Converting an empty list gives a zero-length array.
         cipherStrings = strings.toArray(new String[0]);
		return cipherStrings;
	}
	
	
    /**
     * Add the specified cipher to this Exchange Point.
     * @param cipher The cipher to add.
     * @return true if the cipher is added, resulting in a change to this entity; false otherwise.
     */
	@Override
    public boolean addCipherSuite(final CipherSuite cipher) {
    	// Rejects null up front rather than letting a null element enter the persisted list.
    	if (cipher == null) {
    		throw new IllegalArgumentException("The Cipher cannot be null");
    	}
    	// The cast throws ClassCastException for any CipherSuite that is not a
    	// RestrictedAvailableCipherSuite; duplicates are appended because the list does not reject
    	// them.
    	return pcGetcipherSuites(this).add((RestrictedAvailableCipherSuite)cipher);
    }    
	
    /**
     * Remove a specific cipher suite from this exchange point.
     * 
     * @param suite
     *            cipher to remove.
     * @return True if the cipher was removed.
     */
	@Override
    public boolean removeCipherSuite(final CipherSuite suite) {
        // Removes only the first equal element; returns false when the suite is not present.
        return pcGetcipherSuites(this).remove(suite);
    }
    
	@Override
    public void clearCipherSuites() {
    	// Empties the list in place; this throws if pcClearFields has left the field null.
    	pcGetcipherSuites(this).clear();
    }
	
    @Override
	public Object copy() {
        // A fresh instance starts with an empty cipher list, so copyInto's appends produce exactly
        // this entity's suites.
        Object theCopy = new FtpsExchangePoint();
        copyInto(theCopy);
        return theCopy;
	}
    
    @Override
	public void copyInto(Object theCopy) {
        // A null target is ignored silently instead of failing.
        if (theCopy == null) {
            return;
        }
        // Inherited fields are copied first; the cast below throws ClassCastException if the
        // target is not an FtpsExchangePoint.
        super.copyInto(theCopy);
        FtpsExchangePoint theCopyObj = (FtpsExchangePoint) theCopy;
        theCopyObj.setOverrideCipherSuites(isOverrideCipherSuites());
        if (getCipherSuites() != null) {
            for (RestrictedAvailableCipherSuite ciphers : getCipherSuites()) {
                // Each suite is copied through its own copy method and appended to whatever the
                // target list already holds.
                theCopyObj.getCipherSuites().add((RestrictedAvailableCipherSuite)ciphers.copy());
            }
        }
        
	}
	/**
	 * Turns the checked ClassNotFoundException into an error so the helper can be used in static
	 * field initializers, which cannot throw checked exceptions.
	 */
	static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

	
	@Override
	protected void pcClearFields() {
		super.pcClearFields();
		// Resets own fields to Java defaults after the superclass resets its own, leaving
		// cipherSuites null rather than empty.
		this.cipherSuites = null;
		this.overrideSSL = false;
	}
	
	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		FtpsExchangePoint result = new FtpsExchangePoint();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}
	
	@Override
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		FtpsExchangePoint result = new FtpsExchangePoint();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}
	
	protected void pcCopyField(FtpsExchangePoint obj, int index) {
		// Absolute field numbers below the inherited count belong to the superclass; for example,
		// if the superclass manages N fields, N maps to cipherSuites and N+1 to overrideSSL.
		int base = index - pcInheritedFieldCount;
		if (base < 0) {
			super.pcCopyField(obj, index);
			return;
		}
		switch (base) {
			case 0:
				// Copies the list reference, so both instances share one list afterwards.
				this.cipherSuites = obj.cipherSuites;
				return;
			case 1:
				this.overrideSSL = obj.overrideSSL;
				return;
			default:
				// Any number beyond this class's two fields is invalid.
				throw new IllegalArgumentException();
		}
		
	}	
	
	@Override
	public int pcGetEnhancementContractVersion() {
		return 2;
	}
	
	@Override 
    public void pcProvideField(int fieldNumber) {
        // Uses the same offset scheme as pcCopyField to choose between superclass and own fields.
        int base = fieldNumber - pcInheritedFieldCount;
        if (base < 0) {
            super.pcProvideField(fieldNumber);
            return;
        }
        switch (base) {
            case 0:
                // Hands the current field value to the state manager, which reads it through this
                // callback.
                pcStateManager.providedObjectField(this, fieldNumber, this.cipherSuites);
            break;
            case 1:
                pcStateManager.providedBooleanField(this, fieldNumber, this.overrideSSL);
            break;
            default:
                throw new IllegalArgumentException();
        }
    }
	
	@Override
	public void pcCopyFields(Object other, int[] fieldNumbers) {
		FtpsExchangePoint obj = (FtpsExchangePoint) other;
		// Both instances must share the same state manager, and it must be present, before any
		// field is copied.
		if (obj.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null) {
			throw new IllegalStateException();
		}
		// Each listed field number is copied individually through pcCopyField, which also
		// dispatches to the superclass.
		for (int i = 0; i < fieldNumbers.length; i++) {
			pcCopyField(obj, fieldNumbers[i]);
		}
	}
	@Override
	public void pcProvideFields(int[] fieldNumbers) {
		for (int i = 0; i < fieldNumbers.length; i++) {
			pcProvideField(fieldNumbers[i]);
		}
	}
	
	
	/**
	 * Without a state manager the field is read directly; with one, accessingField runs first so
	 * the state manager can load the lazily fetched list before it is returned.
	 */
	private static final List pcGetcipherSuites(FtpsExchangePoint pc) {
		if (pc.pcStateManager == null) {
			return pc.cipherSuites;
		}
		// 0 is FtpsExchangePoint.cipherSuites field index
		pc.pcStateManager.accessingField(0 + pcInheritedFieldCount);
		return pc.cipherSuites;
	}
	
	private static final void pcSetcipherSuites(FtpsExchangePoint pc, List val) {
		// Detached or new instances assign directly; managed ones pass old and new values to the
		// state manager.
		if (pc.pcStateManager == null) {
			pc.cipherSuites = val;
			return;
		}
		pc.pcStateManager.settingObjectField(pc, pcInheritedFieldCount + 0, pc.cipherSuites, val, 0);
	}
	
	/**
	 * Same pattern as the list getter, using field offset 1 for overrideSSL.
	 */
	private static final boolean pcGetoverrideSSL(FtpsExchangePoint pc) {
		if (pc.pcStateManager == null) {
			return pc.overrideSSL;
		}
		pc.pcStateManager.accessingField(1 + pcInheritedFieldCount);
		return pc.overrideSSL;
	}
	
	private static final void pcSetoverrideSSL(FtpsExchangePoint pc, boolean val) {
		if (pc.pcStateManager == null) {
			pc.overrideSSL = val;
			return;
		}
		pc.pcStateManager.settingBooleanField(pc, pcInheritedFieldCount + 1, pc.overrideSSL, val, 0);
	}
	
	
	@Override
	public void pcReplaceField(int fieldNumber) {
		int base = fieldNumber - pcInheritedFieldCount;
		if (base < 0) {
			super.pcReplaceField(fieldNumber);
			return;
		}
		switch (base) {
			case 0:
				// Pulls the value held by the state manager into the field, the reverse of
				// pcProvideField.
				this.cipherSuites = (List) pcStateManager.replaceObjectField(this, fieldNumber);
				break;
			case 1:
				this.overrideSSL = pcStateManager.replaceBooleanField(this, fieldNumber);
				break;
			default:
				throw new IllegalArgumentException();
		}
	}
	
	@Override
	public void pcReplaceFields(int[] fieldNumbers) {
		for (int i = 0; i < fieldNumbers.length; i++) {
			pcReplaceField(fieldNumbers[i]);
		}
	}
	protected static int pcGetManagedFieldCount() {
		// This class adds two managed fields on top of the superclass count, matching the two
		// entries in the field arrays below.
		return 2 + FtpExchangePoint.pcGetManagedFieldCount();
	}
	
	// Cached class references, resolved lazily by name
	static Class ftpExchangePointClass;
	static Class listClass;
	static Class ftpsExchangePointClass;
	
	/**
	 * Array order defines the field offsets used in every switch above: 0 is cipherSuites, 1 is
	 * overrideSSL.
	 */
	private static String[] pcFieldNames = { "cipherSuites", "overrideSSL" };
	/**
	 * Static fields initialize in textual order, so listClass is still null here and the List
	 * class is resolved by name.
	 */
	private static Class[] pcFieldTypes = { listClass != null ? listClass : (listClass = classForName("java.util.List")), Boolean.TYPE };
	/**
	 * One flag entry per field, in the same order as the names and types.
	 */
	private static byte[] pcFieldFlags = { 5, 26, };
	
	/**
	 * Captured from the superclass before the static block runs, so field accessors can offset
	 * indices correctly.
	 */
	private static int pcInheritedFieldCount = FtpExchangePoint.pcGetManagedFieldCount();
    private static Class pcPCSuperclass = ftpExchangePointClass != null ? ftpExchangePointClass : (ftpExchangePointClass = classForName("com.elronor.collaboration.transport.ftp.FtpExchangePoint"));
	static {
		// Runs after the arrays above are set, registering this class with its field metadata,
		// superclass, alias and a template instance built during class initialization.
		PCRegistry.register(
			ftpsExchangePointClass != null ? ftpsExchangePointClass : (ftpsExchangePointClass = classForName("com.elronor.collaboration.transport.ftp.FtpsExchangePoint")),
			pcFieldNames, 
			pcFieldTypes, 
			pcFieldFlags, 
			pcPCSuperclass, 
			"FtpsExchangePoint",
			new FtpsExchangePoint()
		);
		
	}
	
	protected transient boolean pcVersionInit;
	
	@Override
	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
		// Reading order must mirror writeExternal exactly: unmanaged data, detached state, state
		// manager, then every field in the same sequence and type.
		pcReadUnmanaged(oi);
		this.pcSetDetachedState(oi.readObject());
		this.pcReplaceStateManager((StateManager) oi.readObject());
		this.className = (java.lang.String) oi.readObject();
		this.consumptionProps = (com.elronor.collaboration.transport.ConsumptionProperties) oi.readObject();
		this.dmzZone = (com.dalrolia.dmznode.DmzZone) oi.readObject();
		this.doBackup = oi.readBoolean();
		this.documentService = (com.elronor.collaboration.messagingprofile.DocumentService) oi.readObject();
		this.enabled = oi.readBoolean();
		this.fingerprint = oi.readInt();
		this.friendlyName = (java.lang.String) oi.readObject();
		this.friendlyUrl = (java.lang.String) oi.readObject();
		this.holdMessagesForPickup = oi.readBoolean();
		this.inlinePostProcessors = (com.elronor.collaboration.inlineprocessing.InlineProcessorList) oi.readObject();
		this.inlineProcessors = (com.elronor.collaboration.inlineprocessing.InlineProcessorList) oi.readObject();
		this.integration = oi.readBoolean();
		this.isSequenced = oi.readBoolean();
		this.jpaId = oi.readLong();
		this.jpaVersion = oi.readInt();
		this.maxConcurrentConnections = oi.readInt();
		this.maxConsumableFileSize = oi.readLong();
		this.maxMessagesPerConnection = oi.readInt();
		this.metadataTemplateConsumption = (com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties) oi.readObject();
		this.notifyListeners = oi.readBoolean();
		this.owningProtocol = (com.elronor.collaboration.BusinessProtocol) oi.readObject();
		this.party = (com.elronor.collaboration.Party) oi.readObject();
		this.postProcessingScript = (java.lang.String) oi.readObject();
		this.privateExchangePoint = (com.elronor.collaboration.transport.ExchangePoint) oi.readObject();
		this.remoteUrl = (java.lang.String) oi.readObject();
		this.restrictConsumableFileSize = oi.readBoolean();
		this.retries = oi.readInt();
		this.schedule = (java.util.List) oi.readObject();
		// After each list field is read, an attached state manager is notified; the same step
		// follows metadataHierarchy and cipherSuites below.
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(28);
		}
		this.security = (com.elronor.collaboration.transport.ExchangePointSecurity) oi.readObject();
		this.sequenceTimeout = oi.readLong();
		this.url = (java.lang.String) oi.readObject();
		this.useCommunityMessageDelivery = oi.readBoolean();
		this.activePorts = (java.lang.String) oi.readObject();
		this.attemptRestarts = oi.readBoolean();
		this.commandSetConfigPath = (java.lang.String) oi.readObject();
		this.connectTimeoutMs = oi.readLong();
		this.deleteAfterDownload = oi.readBoolean();
		this.filterConditions = (java.lang.String) oi.readObject();
		this.filterOption = oi.readBoolean();
		this.fixOutputFilenames = oi.readBoolean();
		this.ftpProcessingMode = (com.elronor.collaboration.transport.ftp.FtpProcessingMode) oi.readObject();
		this.inboxPath = (java.lang.String) oi.readObject();
		this.lineSeparator = (java.lang.String) oi.readObject();
		this.metadataHierarchy = (java.util.List) oi.readObject();
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(44);
		}
		this.negativeFilterOption = oi.readBoolean();
		this.passive = oi.readBoolean();
		this.prependNodeName = oi.readBoolean();
		this.preserveFilename = oi.readBoolean();
		this.preserveFilenameMode = (com.elronor.collaboration.transport.FileNamePreserveMode) oi.readObject();
		this.readTimeoutMs = oi.readLong();
		this.restartableMinBytes = oi.readInt();
		this.tempFileExtension = (java.lang.String) oi.readObject();
		this.tempFileMinutesToLive = oi.readInt();
		this.transferMode = (java.lang.String) oi.readObject();
		this.type = (java.lang.String) oi.readObject();
		this.useDebounce = oi.readBoolean();
		this.useImplicitSSL = oi.readBoolean();
		this.useInbox = oi.readBoolean();
		this.userCmds = (java.lang.String) oi.readObject();
		this.userDefDeliveryFilename = (java.lang.String) oi.readObject();
		this.userDefDuplicateFilename = (java.lang.String) oi.readObject();
		// This class's own fields are read last, after all inherited ones, as writeExternal writes
		// them.
		this.cipherSuites = (java.util.List) oi.readObject();
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(62);
		}
		this.overrideSSL = oi.readBoolean();
	}
	
	@Override
	protected void pcReadUnmanaged(ObjectInput oi) throws java.io.IOException, ClassNotFoundException {
		// Adds no unmanaged data of its own and only delegates to the superclass.
		super.pcReadUnmanaged(oi);
	}
	
	
    
    @Override
	public void writeExternal(ObjectOutput oo) throws IOException {
		pcWriteUnmanaged(oo);
		// When a state manager is attached and its writeDetached returns true, it has written the
		// object itself and nothing more is written here.
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(oo)) {
				return;
			}
		} else {
			// Without a state manager, the detached state and a null placeholder are written, and
			// readExternal reads them back into the detached state and state manager.
			oo.writeObject(pcGetDetachedState());
			oo.writeObject(null);
		}
		// Field order from here on must stay identical to readExternal; adding or reordering a
		// field requires matching changes in both methods.
		oo.writeObject(this.className);
		oo.writeObject(this.consumptionProps);
		oo.writeObject(this.dmzZone);
		oo.writeBoolean(this.doBackup);
		oo.writeObject(this.documentService);
		oo.writeBoolean(this.enabled);
		oo.writeInt(this.fingerprint);
		oo.writeObject(this.friendlyName);
		oo.writeObject(this.friendlyUrl);
		oo.writeBoolean(this.holdMessagesForPickup);
		oo.writeObject(this.inlinePostProcessors);
		oo.writeObject(this.inlineProcessors);
		oo.writeBoolean(this.integration);
		oo.writeBoolean(this.isSequenced);
		oo.writeLong(this.jpaId);
		oo.writeInt(this.jpaVersion);
		oo.writeInt(this.maxConcurrentConnections);
		oo.writeLong(this.maxConsumableFileSize);
		oo.writeInt(this.maxMessagesPerConnection);
		oo.writeObject(this.metadataTemplateConsumption);
		oo.writeBoolean(this.notifyListeners);
		oo.writeObject(this.owningProtocol);
		oo.writeObject(this.party);
		oo.writeObject(this.postProcessingScript);
		oo.writeObject(this.privateExchangePoint);
		oo.writeObject(this.remoteUrl);
		oo.writeBoolean(this.restrictConsumableFileSize);
		oo.writeInt(this.retries);
		oo.writeObject(this.schedule);
		oo.writeObject(this.security);
		oo.writeLong(this.sequenceTimeout);
		oo.writeObject(this.url);
		oo.writeBoolean(this.useCommunityMessageDelivery);
		oo.writeObject(this.activePorts);
		oo.writeBoolean(this.attemptRestarts);
		oo.writeObject(this.commandSetConfigPath);
		oo.writeLong(this.connectTimeoutMs);
		oo.writeBoolean(this.deleteAfterDownload);
		oo.writeObject(this.filterConditions);
		oo.writeBoolean(this.filterOption);
		oo.writeBoolean(this.fixOutputFilenames);
		oo.writeObject(this.ftpProcessingMode);
		oo.writeObject(this.inboxPath);
		oo.writeObject(this.lineSeparator);
		oo.writeObject(this.metadataHierarchy);
		oo.writeBoolean(this.negativeFilterOption);
		oo.writeBoolean(this.passive);
		oo.writeBoolean(this.prependNodeName);
		oo.writeBoolean(this.preserveFilename);
		oo.writeObject(this.preserveFilenameMode);
		oo.writeLong(this.readTimeoutMs);
		oo.writeInt(this.restartableMinBytes);
		oo.writeObject(this.tempFileExtension);
		oo.writeInt(this.tempFileMinutesToLive);
		oo.writeObject(this.transferMode);
		oo.writeObject(this.type);
		oo.writeBoolean(this.useDebounce);
		oo.writeBoolean(this.useImplicitSSL);
		oo.writeBoolean(this.useInbox);
		oo.writeObject(this.userCmds);
		oo.writeObject(this.userDefDeliveryFilename);
		oo.writeObject(this.userDefDuplicateFilename);
		// Own fields are written last, after every inherited field.
		oo.writeObject(this.cipherSuites);
		oo.writeBoolean(this.overrideSSL);
	}
	
	@Override
	protected void pcWriteUnmanaged(ObjectOutput oo) throws java.io.IOException {
		// Delegates so the superclass writes any unmanaged data before the managed fields.
		super.pcWriteUnmanaged(oo);
	}
    
}
