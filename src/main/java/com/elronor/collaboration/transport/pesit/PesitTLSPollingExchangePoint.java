/*
 * Persistent, serializable settings for a TLS-secured PeSIT polling exchange point. It adds three
 * values to the inherited polling settings: an override flag for cipher suites, a CFT
 * compatibility flag and an ordered list of selected cipher suites. The accessors and copy methods
 * reach these fields only through the static pcGet/pcSet helpers. When an OpenJPA StateManager is
 * attached, those helpers report each read and write to it; otherwise they use the fields as plain
 * values. The pcReplace, pcProvide and pcCopy methods turn absolute field indexes into local ones
 * by subtracting pcInheritedFieldCount. readExternal and writeExternal stream inherited and local
 * state in one fixed order.
 */
package com.elronor.collaboration.transport.pesit;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.clustercontroller.ciphersuites.CipherSuite;
import com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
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

@Entity
@Table(name = "PesitTLSPollingExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class PesitTLSPollingExchangePoint extends PesitPollingExchangePoint implements CipherSuiteConfigurable,
		PersistenceCapable, Externalizable {

	/**
	 * Built from the enum constant's name, so it always matches
	 * ExchangePointType.PESIT_TLS_POLLING.name() and round-trips through
	 * ExchangePointType.valueOf.
	 */
	public static final String TRANSPORT_TYPE = ExchangePointType.PESIT_TLS_POLLING.name();

	@Override
	public String getTransportType() {
		return TRANSPORT_TYPE;
	}

	/**
	 * Always true for this type, whatever overrideSSL or the cipher list hold.
	 */
	@Override
	public boolean isSsl() {
		return true;
	}

	/**
	 * Local managed field index 2; it backs both isOverrideSSL and isOverrideCipherSuites, so the
	 * two always agree.
	 */
	@Column(name = "OverrideSSL")
	private boolean overrideSSL;

	/**
	 * Local managed field index 0, the first entry in pcFieldNames.
	 */
	@Column(name = "CFTComptatibilityEnabled")
	private boolean cftComptatibilityEnabled;

	/**
	 * Local managed field index 1. The Sequence order column keeps list order in the join table.
	 * The list is fetched lazily, so reads must go through pcGetcipherSuites to let the state
	 * manager load it first. Only persist is cascaded, so newly added suites are saved together
	 * with this entity.
	 */
	@JoinTable(name = "SelectedCipherSuites", joinColumns = @JoinColumn(name = "ServerOID"),
			inverseJoinColumns = @JoinColumn(name = "SSLCipherOID"))
	@OrderColumn(name = "Sequence")
	@OneToMany(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
	private List<RestrictedAvailableCipherSuite> cipherSuites = new ArrayList<RestrictedAvailableCipherSuite>();

	/**
	 * Writes the argument unchanged into overrideSSL, so a following isOverrideCipherSuites call
	 * returns the same value.
	 */
	@Override
	public void setOverrideCipherSuites(boolean useServerDefault) {
		pcSetoverrideSSL(this, useServerDefault);
	}

	@Override
	public boolean isOverrideCipherSuites() {
		return isOverrideSSL();
	}

	public boolean isOverrideSSL() {
		return pcGetoverrideSSL(this);
	}

	public List<RestrictedAvailableCipherSuite> getCipherSuites() {
		return pcGetcipherSuites(this);
	}

	/**
	 * Collects the names of the non-null entries in list order; for example, entries [A, null, B]
	 * yield a two-element array holding A's name and B's name.
	 */
	public String[] getCiphersAsArray() {
		final ArrayList<String> restrictedCipherSuites = new ArrayList<String>();
		for (final RestrictedAvailableCipherSuite restrictedAvailableCipherSuite : (List<RestrictedAvailableCipherSuite>) pcGetcipherSuites(this)) {
			if (restrictedAvailableCipherSuite != null) {
				restrictedCipherSuites.add(restrictedAvailableCipherSuite.getCipherSuitesName());
			}
		}
		return restrictedCipherSuites.toArray(new String[restrictedCipherSuites.size()]);
	}

	/**
	 * The cast means any CipherSuite that is not a RestrictedAvailableCipherSuite fails with
	 * ClassCastException. Because it uses List.add, duplicates are accepted and the result is
	 * always true.
	 */
	@Override
	public boolean addCipherSuite(CipherSuite cipher) {
		if (cipher == null) {
			throw new IllegalArgumentException("The Cipher cannot be null");
		}
		return pcGetcipherSuites(this).add((RestrictedAvailableCipherSuite) cipher);
	}

	/**
	 * Uses List.remove(Object), so only the first entry equal to the argument is removed, and the
	 * result is false when none matches.
	 */
	@Override
	public boolean removeCipherSuite(CipherSuite cipher) {
		return pcGetcipherSuites(this).remove(cipher);
	}

	@Override
	public void clearCipherSuites() {
		pcGetcipherSuites(this).clear();
	}

	/**
	 * Starts from a fresh instance with no state manager, so copyInto fills it through plain field
	 * writes.
	 */
	@Override
	public Object copy() {
		final Object theCopy = new PesitTLSPollingExchangePoint();
		copyInto(theCopy);
		return theCopy;
	}

	/**
	 * A null destination is ignored. Inherited settings are copied first, then the override flag,
	 * the cipher suites and the CFT flag.
	 */
	@Override
	public void copyInto(Object destination) {
		if (destination == null) {
			return;
		}
		super.copyInto(destination);
		final PesitTLSPollingExchangePoint theCopy = (PesitTLSPollingExchangePoint) destination;
		pcSetoverrideSSL(theCopy, pcGetoverrideSSL(this));
		if (pcGetcipherSuites(this) != null) {
			for (final RestrictedAvailableCipherSuite ciphers : (List<RestrictedAvailableCipherSuite>) pcGetcipherSuites(this)) {
				// Each suite is copied on its own and appended, so the two objects never share
				// suite instances. Suites already in the destination list are kept.
				pcGetcipherSuites(theCopy).add((RestrictedAvailableCipherSuite) ciphers.copy());
			}
		}
		pcSetcftComptatibilityEnabled(theCopy, pcGetcftComptatibilityEnabled(this));
	}

	//
	// Visitor Pattern Support
	//
	@Override
	public void accept(ExchangePointVisitor visitor) throws VisitException {
		// Double dispatch: the visitor receives this object through its TLS-polling-specific
		// method rather than a general exchange point one.
		visitor.visitPesitTLSPollingExchangePoint(this);
	}

	/**
	 * @return the cftComptatibilityEnabled
	 */
	public boolean isCFTCompatibilityEnabled() {
		return pcGetcftComptatibilityEnabled(this);
	}

	/**
	 * @param cftComptatibilityEnabled the cftComptatibilityEnabled to set
	 */
	public void setCFTCompatibilityEnabled(boolean cftComptatibilityEnabled) {
		pcSetcftComptatibilityEnabled(this, cftComptatibilityEnabled);
	}

// [OPENJPA SYNTHETIC CODE]

    public PesitTLSPollingExchangePoint() {
    }

    /**
     * Reports to the OpenJPA runtime which persistence contract the pc methods in this class
     * follow.
     */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Resets the local fields after the superclass fields. cipherSuites becomes null rather than
     * an empty list, so callers must let the state manager load it before use.
     */
    protected void pcClearFields() {
        super.pcClearFields();
        cftComptatibilityEnabled = false;
        cipherSuites = null;
        overrideSSL = false;
    }

    /**
     * Creates a blank instance, optionally cleared, then attaches the given state manager. It
     * fills the key fields from the supplied object id so the instance matches that database
     * identity.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clearFields) {
        PesitTLSPollingExchangePoint point = new PesitTLSPollingExchangePoint();
        if(clearFields)
            point.pcClearFields();
        point.pcStateManager = stateManager;
        point.pcCopyKeyFieldsFromObjectId(oid);
        return point;
    }

    /**
     * Same as the id-taking overload but leaves key fields at their defaults.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
        PesitTLSPollingExchangePoint point = new PesitTLSPollingExchangePoint();
        if(clearFields)
            point.pcClearFields();
        point.pcStateManager = stateManager;
        return point;
    }

    /**
     * Subclasses use this total as their own inherited count, so adding a managed field here
     * shifts every subclass index by one.
     */
    protected static int pcGetManagedFieldCount() {
        return 3 + PesitPollingExchangePoint.pcGetManagedFieldCount();
    }

    /**
     * With, say, 60 inherited fields, index 61 gives i = 1 and reloads cipherSuites from the state
     * manager; any index below 60 goes to the superclass.
     */
    public void pcReplaceField(int index) {
        int i = index - pcInheritedFieldCount;
        if(i < 0) {
            super.pcReplaceField(index);
            return;
        }
        switch(i) {
        case 0:
            cftComptatibilityEnabled = pcStateManager.replaceBooleanField(this, index);
            return;

        case 1:
            cipherSuites = (List)pcStateManager.replaceObjectField(this, index);
            return;

        case 2:
            overrideSSL = pcStateManager.replaceBooleanField(this, index);
            return;
        }
        // An index past the three local fields is rejected rather than ignored.
        throw new IllegalArgumentException();
    }

    /**
     * Applies pcReplaceField to each index in array order; an empty array does nothing.
     */
    public void pcReplaceFields(int fields[]) {
        int i = 0;
        do {
            if(i >= fields.length)
                break;
            pcReplaceField(fields[i]);
            i++;
        } while(true);
    }

    /**
     * Mirrors pcReplaceField, handing the current field value to the state manager instead of
     * taking one from it.
     */
    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if(i < 0) {
            super.pcProvideField(index);
            return;
        }
        switch(i) {
        case 0:
            pcStateManager.providedBooleanField(this, index, cftComptatibilityEnabled);
            return;

        case 1:
            pcStateManager.providedObjectField(this, index, cipherSuites);
            return;

        case 2:
            pcStateManager.providedBooleanField(this, index, overrideSSL);
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Applies pcProvideField to each index in array order.
     */
    public void pcProvideFields(int fields[]) {
        int i = 0;
        do {
            if(i >= fields.length)
                break;
            pcProvideField(fields[i]);
            i++;
        } while(true);
    }

    /**
     * Copies raw values with no state manager callbacks. cipherSuites is copied by reference, so
     * both objects then hold the same list.
     */
    protected void pcCopyField(PesitTLSPollingExchangePoint point, int index) {
        int i = index - pcInheritedFieldCount;
        if(i < 0) {
            super.pcCopyField(point, index);
            return;
        }
        switch(i) {
        case 0:
            cftComptatibilityEnabled = point.cftComptatibilityEnabled;
            return;

        case 1:
            cipherSuites = point.cipherSuites;
            return;

        case 2:
            overrideSSL = point.overrideSSL;
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Both objects must share the same, non-null state manager, otherwise IllegalArgumentException
     * or IllegalStateException is thrown before any field is copied.
     */
    public void pcCopyFields(Object obj, int fields[]) {
        PesitTLSPollingExchangePoint point = (PesitTLSPollingExchangePoint)obj;
        if(point.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if(pcStateManager == null)
            throw new IllegalStateException();
        int i = 0;
        do {
            if(i >= fields.length)
                break;
            pcCopyField(point, fields[i]);
            i++;
        } while(true);
    }

    /**
     * With no state manager the field is read as a plain value; otherwise accessingField is called
     * first so the manager can load the value or record the read.
     */
    private static final boolean pcGetcftComptatibilityEnabled(PesitTLSPollingExchangePoint point) {
        if(point.pcStateManager == null)
            return point.cftComptatibilityEnabled;
        int i = pcInheritedFieldCount + 0;
        point.pcStateManager.accessingField(i);
        return point.cftComptatibilityEnabled;
    }

    /**
     * With a state manager attached, the old and new values both go to settingBooleanField, which
     * performs the write. That lets the manager record the change.
     */
    private static final void pcSetcftComptatibilityEnabled(PesitTLSPollingExchangePoint point, boolean value) {
        if(point.pcStateManager == null) {
            point.cftComptatibilityEnabled = value;
            return;
        } else {
            point.pcStateManager.settingBooleanField(point, pcInheritedFieldCount + 0, point.cftComptatibilityEnabled, value, 0);
            return;
        }
    }

    /**
     * Signalling access before returning the field lets the lazily fetched list be loaded; without
     * it the field could still be null.
     */
    private static final List pcGetcipherSuites(PesitTLSPollingExchangePoint point) {
        if(point.pcStateManager == null)
            return point.cipherSuites;
        int i = pcInheritedFieldCount + 1;
        point.pcStateManager.accessingField(i);
        return point.cipherSuites;
    }

    /**
     * Routes list replacement through settingObjectField so the state manager sees the old and new
     * list.
     */
    private static final void pcSetcipherSuites(PesitTLSPollingExchangePoint point, List list) {
        if(point.pcStateManager == null) {
            point.cipherSuites = list;
            return;
        } else {
            point.pcStateManager.settingObjectField(point, pcInheritedFieldCount + 1, point.cipherSuites, list, 0);
            return;
        }
    }

    /**
     * Same pattern as the other getters, for local index 2.
     */
    private static final boolean pcGetoverrideSSL(PesitTLSPollingExchangePoint point) {
        if(point.pcStateManager == null)
            return point.overrideSSL;
        int i = pcInheritedFieldCount + 2;
        point.pcStateManager.accessingField(i);
        return point.overrideSSL;
    }

    /**
     * Same pattern as the other setters, for local index 2.
     */
    private static final void pcSetoverrideSSL(PesitTLSPollingExchangePoint point, boolean value) {
        if(point.pcStateManager == null) {
            point.overrideSSL = value;
            return;
        } else {
            point.pcStateManager.settingBooleanField(point, pcInheritedFieldCount + 2, point.overrideSSL, value, 0);
            return;
        }
    }

    /**
     * Reads values in exactly the order writeExternal writes them. Any field added or reordered on
     * one side must change on the other, or later values are read into the wrong fields.
     */
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException {
        // Unmanaged state comes first, matching pcWriteUnmanaged being called first in
        // writeExternal.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        // The stored state manager is installed before the managed fields are read, so the
        // proxyDetachedDeserialized calls below can reach it.
        pcReplaceStateManager((StateManager)input.readObject());
        className = (String)input.readObject();
        consumptionProps = (ConsumptionProperties)input.readObject();
        dmzZone = (DmzZone)input.readObject();
        doBackup = input.readBoolean();
        documentService = (DocumentService)input.readObject();
        enabled = input.readBoolean();
        fingerprint = input.readInt();
        friendlyName = (String)input.readObject();
        friendlyUrl = (String)input.readObject();
        holdMessagesForPickup = input.readBoolean();
        inlinePostProcessors = (InlineProcessorList)input.readObject();
        inlineProcessors = (InlineProcessorList)input.readObject();
        integration = input.readBoolean();
        isSequenced = input.readBoolean();
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        maxConcurrentConnections = input.readInt();
        maxConsumableFileSize = input.readLong();
        maxMessagesPerConnection = input.readInt();
        metadataTemplateConsumption = (MetadataTemplateConsumptionProperties)input.readObject();
        notifyListeners = input.readBoolean();
        owningProtocol = (BusinessProtocol)input.readObject();
        party = (Party)input.readObject();
        postProcessingScript = (String)input.readObject();
        privateExchangePoint = (ExchangePoint)input.readObject();
        remoteUrl = (String)input.readObject();
        restrictConsumableFileSize = input.readBoolean();
        retries = input.readInt();
        schedule = (List)input.readObject();
        // Called only when a state manager was restored, right after the schedule list is read.
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(28);
        security = (ExchangePointSecurity)input.readObject();
        sequenceTimeout = input.readLong();
        url = (String)input.readObject();
        useCommunityMessageDelivery = input.readBoolean();
        allocationSizePercentage = input.readInt();
        bufferSize = input.readInt();
        compressionType = input.readInt();
        connectTimeout = input.readLong();
        connectionTimeoutSecs = input.readInt();
        customFilename = (String)input.readObject();
        dataEncoding = input.readInt();
        enableAcks = input.readBoolean();
        fileType = input.readInt();
        finalDestinationEnabled = input.readBoolean();
        host = (String)input.readObject();
        kbPerSyncPoint = input.readInt();
        localIdentification = (PesitIdentificationSettings)input.readObject();
        logicalName = (String)input.readObject();
        maxOutstandingSyncPoints = input.readInt();
        networkTimeoutSecs = input.readInt();
        pesitReceiverID = (String)input.readObject();
        pesitSenderID = (String)input.readObject();
        pollingExchangePoint = (PesitPollingExchangePoint)input.readObject();
        port = input.readInt();
        priority = input.readInt();
        protocolTimeoutSecs = input.readInt();
        readTimeout = input.readLong();
        recordFormat = input.readInt();
        recordLength = input.readInt();
        remoteIdentification = (PesitIdentificationSettings)input.readObject();
        serviceParam = (String)input.readObject();
        shouldOverrideCommunitySettings = input.readBoolean();
        shouldOverridePasswordSettings = input.readBoolean();
        supportNegativeAcknowledgement = input.readBoolean();
        tcpNoDelay = input.readBoolean();
        transferTimeoutSecs = input.readInt();
        filename = (String)input.readObject();
        remotePesitExchangePoint = (PesitExchangePoint)input.readObject();
        cftComptatibilityEnabled = input.readBoolean();
        // Read back as a raw List; with a state manager present it is handed to
        // proxyDetachedDeserialized right after.
        cipherSuites = (List)input.readObject();
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(68);
        overrideSSL = input.readBoolean();
    }

    /**
     * Adds no unmanaged state of its own; it only keeps the superclass part of the stream.
     */
    protected void pcReadUnmanaged(ObjectInput input)
        throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(input);
    }

    /**
     * Writes unmanaged state, then the detached state and state manager slots, then every managed
     * field from the root class down to this class.
     */
    public void writeExternal(ObjectOutput output)
        throws IOException {
        pcWriteUnmanaged(output);
        // When an attached state manager reports that it wrote the detached form itself, none of
        // the fields below are written.
        if(pcStateManager == null || !pcStateManager.writeDetached(output)) {
            // Without a state manager, the detached state and a null placeholder are written.
            // readExternal reads the placeholder back as its state manager.
            if(pcStateManager == null) {
                output.writeObject(pcGetDetachedState());
                output.writeObject(null);
            }
            output.writeObject(className);
            output.writeObject(consumptionProps);
            output.writeObject(dmzZone);
            output.writeBoolean(doBackup);
            output.writeObject(documentService);
            output.writeBoolean(enabled);
            output.writeInt(fingerprint);
            output.writeObject(friendlyName);
            output.writeObject(friendlyUrl);
            output.writeBoolean(holdMessagesForPickup);
            output.writeObject(inlinePostProcessors);
            output.writeObject(inlineProcessors);
            output.writeBoolean(integration);
            output.writeBoolean(isSequenced);
            output.writeLong(jpaId);
            output.writeInt(jpaVersion);
            output.writeInt(maxConcurrentConnections);
            output.writeLong(maxConsumableFileSize);
            output.writeInt(maxMessagesPerConnection);
            output.writeObject(metadataTemplateConsumption);
            output.writeBoolean(notifyListeners);
            output.writeObject(owningProtocol);
            output.writeObject(party);
            output.writeObject(postProcessingScript);
            output.writeObject(privateExchangePoint);
            output.writeObject(remoteUrl);
            output.writeBoolean(restrictConsumableFileSize);
            output.writeInt(retries);
            output.writeObject(schedule);
            output.writeObject(security);
            output.writeLong(sequenceTimeout);
            output.writeObject(url);
            output.writeBoolean(useCommunityMessageDelivery);
            output.writeInt(allocationSizePercentage);
            output.writeInt(bufferSize);
            output.writeInt(compressionType);
            output.writeLong(connectTimeout);
            output.writeInt(connectionTimeoutSecs);
            output.writeObject(customFilename);
            output.writeInt(dataEncoding);
            output.writeBoolean(enableAcks);
            output.writeInt(fileType);
            output.writeBoolean(finalDestinationEnabled);
            output.writeObject(host);
            output.writeInt(kbPerSyncPoint);
            output.writeObject(localIdentification);
            output.writeObject(logicalName);
            output.writeInt(maxOutstandingSyncPoints);
            output.writeInt(networkTimeoutSecs);
            output.writeObject(pesitReceiverID);
            output.writeObject(pesitSenderID);
            output.writeObject(pollingExchangePoint);
            output.writeInt(port);
            output.writeInt(priority);
            output.writeInt(protocolTimeoutSecs);
            output.writeLong(readTimeout);
            output.writeInt(recordFormat);
            output.writeInt(recordLength);
            output.writeObject(remoteIdentification);
            output.writeObject(serviceParam);
            output.writeBoolean(shouldOverrideCommunitySettings);
            output.writeBoolean(shouldOverridePasswordSettings);
            output.writeBoolean(supportNegativeAcknowledgement);
            output.writeBoolean(tcpNoDelay);
            output.writeInt(transferTimeoutSecs);
            output.writeObject(filename);
            output.writeObject(remotePesitExchangePoint);
            // The local fields go last, in the same order as pcFieldNames.
            output.writeBoolean(cftComptatibilityEnabled);
            output.writeObject(cipherSuites);
            output.writeBoolean(overrideSSL);
        }
    }

    protected void pcWriteUnmanaged(ObjectOutput output)
        throws IOException {
        super.pcWriteUnmanaged(output);
    }

    /**
     * Parallel metadata arrays: position k describes local field k, so their order must match the
     * switch cases above.
     */
    private static String pcFieldNames[];
    private static Class pcFieldTypes[];
    private static byte pcFieldFlags[];
    private static Class pcPCSuperclass;
    /**
     * Set once in the static block from the superclass count; every index calculation in this
     * class adds to or subtracts from it.
     */
    private static int pcInheritedFieldCount;
    protected transient boolean pcVersionInit;

    /**
     * Loads a class by name, turning ClassNotFoundException into NoClassDefFoundError so the
     * static block can run without a checked exception.
     */
    static Class class$(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

// cached class literals used by the registration below
    static Class classPesitPollingExchangePoint;
    /**
     * Filled on first use by the static block and reused afterwards.
     */
    static Class classList;
    static Class classPesitTLSPollingExchangePoint;
    /**
     * Runs once when the class loads. The inherited count and superclass are set before the
     * metadata is registered.
     */
    static
    {
        // Taken from the superclass so local index 0 comes right after the last inherited field.
        pcInheritedFieldCount = PesitPollingExchangePoint.pcGetManagedFieldCount();
        pcPCSuperclass = classPesitPollingExchangePoint != null ? classPesitPollingExchangePoint : (classPesitPollingExchangePoint = class$("com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint"));
        pcFieldNames = (new String[] {
            "cftComptatibilityEnabled", "cipherSuites", "overrideSSL"
        });
        pcFieldTypes = (new Class[] {
            Boolean.TYPE, classList != null ? classList : (classList = class$("java.util.List")), Boolean.TYPE
        });
        pcFieldFlags = (new byte[] {
            26, 5, 26
        });
        // Registers the class with OpenJPA together with its field metadata, superclass and a
        // prototype instance. The runtime can then make new instances through pcNewInstance
        // without reflection.
        PCRegistry.register(classPesitTLSPollingExchangePoint != null ? classPesitTLSPollingExchangePoint : (classPesitTLSPollingExchangePoint = class$("com.elronor.collaboration.transport.pesit.PesitTLSPollingExchangePoint")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PesitTLSPollingExchangePoint", new PesitTLSPollingExchangePoint());
    }
}
