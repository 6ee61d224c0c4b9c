/*
 * Abstract persistent base for exchange points that accept inbound connections. Each one holds a
 * lazily loaded, persist-cascaded one-to-one ServerSettings. Removing one registers a post-commit
 * action that deletes those settings through deleteIfNotGlobal, but only when they are still
 * managed, not yet removed, and the named query FindServerSettings returns no rows for their id.
 * isSSLComplete reports whether SSL client authentication has trusted certificates to check
 * against. The remaining methods implement the OpenJPA PersistenceCapable contract, routing the
 * single local field through the state manager, and Externalizable serialization, which writes the
 * inherited fields in a fixed order and then serverSettings.
 */
package com.elronor.collaboration.transport;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.TypedQuery;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.UserException;

/**
 * <p/>
 * This is the superclass for the ServerExchangePoint service classes. All ServerExchangePoint service objects will subclass
 * this class.
 */

@Entity
@Table(name = "ServerExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class ServerExchangePoint extends ExchangePoint implements PersistenceCapable, Externalizable {

    /**
     * Same text as the persistent field name listed in pcFieldNames.
     */
    public static final String SETTINGS = "serverSettings";

    /**
     * The {@link ServerSettings} attached to the ServerExchangePoint.
     */
    @OneToOne(cascade = {CascadeType.PERSIST}, fetch = FetchType.LAZY)
    @JoinColumn(name = "ServerSettingsOID")
    protected ServerSettings serverSettings;

    /**
     * The settings are captured before the exchange point is removed and handed to an action that
     * runs only after the transaction ends, so the shared-settings check sees committed data.
     */
    @Override
    protected void preRemove() {
        // Reads through the abstract getter rather than the field, so subclasses decide which
        // settings are captured.
        PersistenceUtil.registerTransactionAction(getEntityManager(), new PostRemove(getServerSettings()));
        // Registration comes before the superclass removal logic, so the action exists even if
        // super.preRemove changes further state.
        super.preRemove();
    }

    /**
     * Both preRemove and isSSLComplete rely on this getter, so a subclass returning null skips
     * settings cleanup and makes isSSLComplete return true.
     */
    public abstract ServerSettings getServerSettings();

    /**
     * Deferred cleanup bound to one ServerSettings instance. It is registered per removal and acts
     * only on commit.
     */
    private static class PostRemove implements PostTransactionAction {

        private ServerSettings serverSettings;

        public PostRemove(ServerSettings serverSettings) {
            this.serverSettings = serverSettings;
        }

        /**
         * A rollback leaves the exchange point in place, so its settings must stay untouched.
         */
        @Override
        public void postRollback() {
            //do nothing here.
        }

        @Override
        public void postCommit() {
            // All three checks must pass. Null settings, settings that are detached or already
            // removed, and settings still referenced by any row all leave them in place.
            if (serverSettings != null && isRemoved() && isLastReferenceToServerSettings(serverSettings)) {
                serverSettings.deleteIfNotGlobal();
            }
        }

        /**
         * A false result stops deletion when the settings were already removed in the same
         * transaction or are no longer attached to an entity manager.
         */
        private boolean isRemoved() {
            //true while the settings are still managed and have not been removed themselves
            return (PersistenceUtil.getEntityManager(serverSettings) != null && !PersistenceUtil.isRemoved(serverSettings));
        }

        private boolean isLastReferenceToServerSettings(ServerSettings serverSettings) {
            // Uses the entity manager current at commit time, not the one from preRemove, so it
            // sees the removal that was just committed.
            TypedQuery<Long> query = PersistenceUtil.currentEntityManager().createNamedQuery("FindServerSettings", Long.class);
            // The id is boxed to Long to match the query parameter. An empty result list means
            // nothing still points at these settings.
            query.setParameter("ssId", Long.valueOf(serverSettings.getJpaId()));
            return query.getResultList().isEmpty();
        }
    }


    /**
     * Server exchange points are never pollable.
     *
     * @return boolean false
     */
    @Override
    public boolean isPollable() {
        return false;
    }

    /**
     * Checks for the PSE on server settings and looks at SSL cert
     */
    protected boolean isSSLComplete() {
        // Any missing piece along the way (settings, credentials, non-SSL, no certificate
        // credentials, no authentication required) means no SSL check applies, and the method
        // falls through to true.
        Party party = getOwningParty();
        ServerSettings serverSettings = getServerSettings();
        if (serverSettings != null) {
            Credentials creds = serverSettings.getCredentials();
            if (creds != null) {
                if (isSsl()) {
                    X509CertificateCredentials certCreds = creds.getX509CertificateCredentials();
                    if (certCreds != null) {
                        if (creds.getX509CertificateCredentials().shouldAuthenticate()) {
                            // With an owning party, only a LocalParty can pass. Its transports PSE
                            // must hold at least one trusted certificate. For example, SSL with
                            // authentication and a non-local party yields false.
                            if (party != null) {
                                try {
                                    if (party instanceof LocalParty) {
                                        Collection<ManagedX509Certificate> certs = PSE.getInstance(((LocalParty) party).getTransportsPseId()).getTrustedCertificates();
                                        return certs.size() != 0;
                                    } else {
                                        return false;
                                    }
                                } catch (CertificateManagementException cme) {
                                    // A certificate-store failure counts as incomplete rather than
                                    // propagating.
                                    return false;
                                }
                            } else {
                                // Without a party, only integration exchange points are checked,
                                // against the PSE of the certificate credentials themselves. A
                                // non-integration point with no party falls through to true.
                                if (isIntegration()) {
                                    try {
                                        Collection<ManagedX509Certificate> certs = certCreds.getPse().getTrustedCertificates();
                                        return certs.size() != 0;
                                    } catch (CertificateManagementException cme) {
                                        return false;
                                    }
                                }
                            }
                        }


                    }
                }

            }
        }
        // Reached whenever no branch above found a certificate requirement to test.
        return true;
    }

    /** {@inheritDoc}
     * @see ExchangePoint#pcGetEnhancementContractVersion()
     */
    @Override
	public int pcGetEnhancementContractVersion() { return 2; }
    /**
     * Turns a checked ClassNotFoundException into an Error so it can be called from the static
     * field initializers below.
     */
    static Class classForName(String s) { try { return Class.forName(s); } catch (java.lang.ClassNotFoundException e) { throw new java.lang.NoClassDefFoundError(e.getMessage()); } }
    /** {@inheritDoc}
     * @see ExchangePoint#pcClearFields()
     */
    @Override
    protected void pcClearFields() { super.pcClearFields();
    // Resets the only local managed field after the superclass clears its own.
    serverSettings = null;
    }
    /** {@inheritDoc}
     * @see ExchangePoint#pcNewInstance(StateManager, Object, boolean)
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) { throw new UserException(); }
    /** {@inheritDoc}
     * @see ExchangePoint#pcNewInstance(StateManager, boolean)
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) { throw new UserException(); }
    /** {@inheritDoc}
     * @see ExchangePoint#pcGetManagedFieldCount()
     */
    protected static int pcGetManagedFieldCount() { return 1+ExchangePoint.pcGetManagedFieldCount(); }
    /** {@inheritDoc}
     * @see ExchangePoint#pcReplaceField(int)
     */
    @Override
    public void pcReplaceField(int index) { if ((index -= pcInheritedFieldCount) < 0) { super.pcReplaceField(index+pcInheritedFieldCount); return; }
    // The index is now local. With, say, 10 inherited fields, absolute index 10 becomes 0 and
    // selects serverSettings, while absolute 9 becomes -1 and went back to super as 9.
    switch (index) {
        // The state manager supplies the new value. The write goes straight to the field and does
        // not pass through pcSetserverSettings.
        case 0: this.serverSettings = (ServerSettings) this.pcStateManager.replaceObjectField(this, pcInheritedFieldCount + 0); break;
        // Only one field is managed here, so any other local index is out of range.
        default: throw new IllegalArgumentException();
    }
    }
    /** {@inheritDoc}
     * @see ExchangePoint#pcReplaceFields(int[])
     */
    @Override
    public void pcReplaceFields(int[] indices) { for (int i = 0; i < indices.length; i++) pcReplaceField(indices[i]); }
    /** {@inheritDoc}
     * @see ExchangePoint#pcProvideField(int)
     */
    @Override
    public void pcProvideField(int index) { if ((index -= pcInheritedFieldCount) < 0) { super.pcProvideField(index+pcInheritedFieldCount); return; }
    switch (index) {
        // Hands the current field value to the state manager under its absolute index.
        case 0: pcStateManager.providedObjectField(this, pcInheritedFieldCount+0, this.serverSettings); break;
        default: throw new IllegalArgumentException();
    }
    }
    /** {@inheritDoc}
     * @see ExchangePoint#pcProvideFields(int[])
     */
    @Override
    public void pcProvideFields(int[] indices) { for (int i = 0; i < indices.length; i++) pcProvideField(indices[i]); }
    /** {@inheritDoc}
     * @see ExchangePoint#pcCopyField(ExchangePoint, int)
     */
    protected void pcCopyField(ServerExchangePoint sourceEntity, int index) { if ((index -= pcInheritedFieldCount) < 0) { super.pcCopyField(sourceEntity, index+pcInheritedFieldCount); return; }
    switch (index) {
        // Plain reference copy from the source instance, with no state-manager notification.
        case 0: this.serverSettings = sourceEntity.serverSettings; break;
        default: throw new IllegalArgumentException();
    }
    }
    /** {@inheritDoc}
     * @see ExchangePoint#pcCopyFields(Object, int[])
     */
    @Override
    public void pcCopyFields(Object obj, int[] indices) { ServerExchangePoint sourceEntity = (ServerExchangePoint) obj; if (sourceEntity.pcStateManager != this.pcStateManager) throw new IllegalArgumentException();
    StateManager sm = this.pcStateManager;
    // Even when both instances share a state manager, a null one, meaning an unmanaged instance,
    // is rejected.
    if (sm == null) throw new IllegalStateException();
    for (int i = 0; i < indices.length; i++) pcCopyField(sourceEntity, indices[i]); }
    /**
     * An unmanaged instance just reads the field. A managed one first tells the state manager, so
     * a lazily fetched value can be loaded before the return.
     */
    protected static final ServerSettings pcGetserverSettings(ServerExchangePoint _this) { if (_this.pcStateManager == null) return _this.serverSettings;
    int ordinal = pcInheritedFieldCount + 0;
    _this.pcStateManager.accessingField(ordinal);
    return _this.serverSettings; }
    /**
     * For a managed instance, the state manager receives the old and new values and performs the
     * assignment itself, which lets it track the change.
     */
    protected static final void pcSetserverSettings(ServerExchangePoint _this, ServerSettings val) { if (_this.pcStateManager == null) { _this.serverSettings = val; return; }
    _this.pcStateManager.settingObjectField(_this, pcInheritedFieldCount + 0, _this.serverSettings, val, 0); }
    /** {@inheritDoc}
     * @see ExchangePoint#readExternal(ObjectInput)
     */
    @Override
    public void readExternal(ObjectInput instream) throws IOException, java.lang.ClassNotFoundException {
		// Reads must mirror writeExternal exactly: unmanaged data, detached state, state manager,
		// the inherited fields in the same order, then serverSettings.
		this.pcReadUnmanaged(instream);
		// The second object is whatever writeExternal wrote in that slot, a null when the instance
		// had no state manager.
		this.pcSetDetachedState(instream.readObject()); this.pcReplaceStateManager((StateManager)instream.readObject());
		super.className = (java.lang.String)instream.readObject();
		super.consumptionProps = (ConsumptionProperties)instream.readObject();
		super.dmzZone = (DmzZone)instream.readObject();
		super.doBackup = instream.readBoolean();
		super.documentService = (DocumentService)instream.readObject();
		super.enabled = instream.readBoolean();
		super.fingerprint = instream.readInt();
		super.friendlyName = (java.lang.String)instream.readObject();
		super.friendlyUrl = (java.lang.String)instream.readObject();
		super.holdMessagesForPickup = instream.readBoolean();
		super.inlinePostProcessors = (InlineProcessorList)instream.readObject();
		super.inlineProcessors = (InlineProcessorList)instream.readObject();
		super.integration = instream.readBoolean();
		super.isSequenced = instream.readBoolean();
		super.jpaId = instream.readLong();
		super.jpaVersion = instream.readInt();
		super.maxConcurrentConnections = instream.readInt();
		super.maxConsumableFileSize = instream.readLong();
		super.maxMessagesPerConnection = instream.readInt();
		super.metadataTemplateConsumption = (MetadataTemplateConsumptionProperties)instream.readObject();
		super.notifyListeners = instream.readBoolean();
		super.owningProtocol = (BusinessProtocol)instream.readObject();
		super.party = (Party)instream.readObject();
		super.postProcessingScript = (java.lang.String)instream.readObject();
		super.privateExchangePoint = (ExchangePoint)instream.readObject();
		super.remoteUrl = (java.lang.String)instream.readObject();
		super.restrictConsumableFileSize = instream.readBoolean();
		super.retries = instream.readInt();
		// Asks the state manager to proxy the deserialized schedule list at absolute field index
		// 28, so later changes to it are tracked.
		super.schedule = (List)instream.readObject(); if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(28);
		super.security = (ExchangePointSecurity)instream.readObject();
		super.sequenceTimeout = instream.readLong();
		super.url = (java.lang.String)instream.readObject();
		super.useCommunityMessageDelivery = instream.readBoolean();
	// Last value read, matching the final write in writeExternal.
	this.serverSettings = (ServerSettings)instream.readObject();
	}
    /** {@inheritDoc}
     * @see ExchangePoint#pcReadUnmanaged(ObjectInput)
     */
    @Override
    protected void pcReadUnmanaged(ObjectInput instream) throws IOException, java.lang.ClassNotFoundException {
		// No unmanaged state of its own, so the superclass handles this step.
		super.pcReadUnmanaged(instream);
	}
    /** {@inheritDoc}
     * @see ExchangePoint#pcWriteUnmanaged(ObjectOutput)
     */
    @Override
    protected void pcWriteUnmanaged(ObjectOutput outstream) throws IOException {
		// Mirrors pcReadUnmanaged. Only superclass unmanaged data is written.
		super.pcWriteUnmanaged(outstream);
	}
    /** {@inheritDoc}
     * @see ExchangePoint#writeExternal(ObjectOutput)
     */
    @Override
    public void writeExternal(ObjectOutput outstream) throws IOException {
		this.pcWriteUnmanaged(outstream);
		// A managed instance first offers the stream to its state manager.
		if (this.pcStateManager != null) {
            // When the state manager has written the detached form itself, none of the field
            // writes below happen.
            if (this.pcStateManager.writeDetached(outstream)) return;
        } else {
            // An unmanaged instance writes its detached state followed by a null placeholder for
            // the state manager, keeping the two reads in readExternal aligned.
            outstream.writeObject(this.pcGetDetachedState()); outstream.writeObject(null);
        }
		outstream.writeObject(super.className);
		outstream.writeObject(super.consumptionProps);
		outstream.writeObject(super.dmzZone);
		outstream.writeBoolean(super.doBackup);
		outstream.writeObject(super.documentService);
		outstream.writeBoolean(super.enabled);
		outstream.writeInt(super.fingerprint);
		outstream.writeObject(super.friendlyName);
		outstream.writeObject(super.friendlyUrl);
		outstream.writeBoolean(super.holdMessagesForPickup);
		outstream.writeObject(super.inlinePostProcessors);
		outstream.writeObject(super.inlineProcessors);
		outstream.writeBoolean(super.integration);
		outstream.writeBoolean(super.isSequenced);
		outstream.writeLong(super.jpaId);
		outstream.writeInt(super.jpaVersion);
		outstream.writeInt(super.maxConcurrentConnections);
		outstream.writeLong(super.maxConsumableFileSize);
		outstream.writeInt(super.maxMessagesPerConnection);
		outstream.writeObject(super.metadataTemplateConsumption);
		outstream.writeBoolean(super.notifyListeners);
		outstream.writeObject(super.owningProtocol);
		outstream.writeObject(super.party);
		outstream.writeObject(super.postProcessingScript);
		outstream.writeObject(super.privateExchangePoint);
		outstream.writeObject(super.remoteUrl);
		outstream.writeBoolean(super.restrictConsumableFileSize);
		outstream.writeInt(super.retries);
		outstream.writeObject(super.schedule);
		outstream.writeObject(super.security);
		outstream.writeLong(super.sequenceTimeout);
		outstream.writeObject(super.url);
		outstream.writeBoolean(super.useCommunityMessageDelivery);
		// Written last. Any new field must be added at the same position in readExternal.
		outstream.writeObject(this.serverSettings);
	}
    /**
     * Class references are cached lazily through classForName by the initializers below.
     */
    static Class exchangePointClass;
    static Class serverSettingsClass;
    static Class serverExchangePointClass;
    /**
     * One entry, at local index 0, matching the single case in the replace, provide and copy
     * switches.
     */
    private static String[] pcFieldNames = new String[] {
        "serverSettings",
    };
    private static Class[] pcFieldTypes = new Class[] {
        (serverSettingsClass != null) ? serverSettingsClass : (serverSettingsClass = classForName("com.elronor.collaboration.transport.ServerSettings")),
    };
    private static byte[] pcFieldFlags = new byte[] {
        21,
    };
    /**
     * Tells the registry which persistent superclass owns the lower field indices.
     */
    private static Class pcPCSuperclass = (exchangePointClass != null) ? exchangePointClass : (exchangePointClass = classForName("com.elronor.collaboration.transport.ExchangePoint"));
    /**
     * Computed once at class initialization. Every local index is offset by this count.
     */
    private static int pcInheritedFieldCount = ExchangePoint.pcGetManagedFieldCount();
    static { PCRegistry.register(((serverExchangePointClass != null) ? serverExchangePointClass : (serverExchangePointClass = classForName("com.elronor.collaboration.transport.ServerExchangePoint"))),
        pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ServerExchangePoint",
        null); }
    protected transient boolean pcVersionInit;
}
