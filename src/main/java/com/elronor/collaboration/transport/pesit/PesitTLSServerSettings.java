/*
 * Holds the persisted settings for a PeSIT server over TLS, extending the PeSIT server settings
 * with an override flag and an ordered list of restricted cipher suites, and builds the TLS
 * termination parameters from them. Both extra fields are read and written through the pcGet/pcSet
 * helpers, which go straight to the field when no OpenJPA StateManager is attached and otherwise
 * report the access or change to it first. The static block registers the two fields with
 * PCRegistry, and the index-based pcReplaceField, pcProvideField and pcCopyField methods map
 * absolute field indexes to them by subtracting the superclass field count. writeExternal and
 * readExternal stream every inherited and local field in one fixed order, so each must mirror the
 * other.
 */
package com.elronor.collaboration.transport.pesit;

import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.dmznode.TerminationSecurityParams;
import com.dalrolia.dmznode.TerminationSecurityParamsTLS;
import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.elronor.clustercontroller.ciphersuites.CipherSuite;
import com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.transport.NetworkSettings;
import com.elronor.collaboration.transport.ServerSettingsId;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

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

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Class PesitTLSServerSettings
 * Subclass of the PesitServerSettings object, with custom CipherSuite support.
 */
@Entity
@Table(name="PesitTLSServerSettings")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class PesitTLSServerSettings extends PesitServerSettings implements CipherSuiteConfigurable, PersistenceCapable,
        Externalizable {
    /**
     * Value returned by getServerType to identify this settings type.
     */
    public static final String SERVER_TYPE = "PESITTLS";
    public static final int DEFAULT_PORT = 1761;

    /**
     * When true, getSecurityTerminationParams hands the selected cipher suite names to the TLS
     * parameters; when false it leaves them unset on the parameters.
     */
    @Column(name="OverrideSSL")
    private boolean overrideSSL;

    /**
     * Selected suites, kept in list order through the Sequence column; the list starts empty but
     * pcClearFields sets it to null, which is why copyInto, equals and hashCode check for null.
     */
    @OrderColumn(name="Sequence")
    @OneToMany(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
    @JoinTable(
            name="SelectedCipherSuites",
            joinColumns=@JoinColumn(name="ServerOID"),
            inverseJoinColumns=@JoinColumn(name="SSLCipherOID")
    )
    private List<RestrictedAvailableCipherSuite> cipherSuites = new ArrayList<RestrictedAvailableCipherSuite>();

    private static final Logger logger = Logger.getLogger(PesitTLSServerSettings.class);

     /**
     * Returns a new instance of PesitTLSServerSettings with initialized credentials.
     *
     * @return a new instance of PesitTLSServerSettings
     */
    public static PesitTLSServerSettings getInstanceEx() {
        // Credentials are initialised before the instance is handed out, since
        // getSecurityTerminationParams reads them without a null check.
        PesitTLSServerSettings newInstance = new PesitTLSServerSettings();
        newInstance.initCredentials();
        return newInstance;
    }

    /**
     * Returns a PesitTLSServerSettings based on the supplied {@link ServerSettingsId}, or null if none is found.
     *
     * @param id the <code>ServerSettingsId</code> to search for
     * @return the <code>PesitTLSServerSettings</code> instance correlated to the id, or null of none found
     */
    public static PesitTLSServerSettings getInstanceEx(final ServerSettingsId id) {
        // Query runs against the current entity manager; id.toString() is called, so a null id
        // throws NullPointerException instead of returning null.
        final LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), PesitTLSServerSettings.class);
        query.appendEQ("id", id.toString());

        // findFirst yields the first match, or null when no row has that id.
        return (PesitTLSServerSettings)query.findFirst();
    }

    @Override
    public String getServerType() {
        return SERVER_TYPE;
    }

    /**
     * This server has no global name.
     */
    @Override
    protected String getGlobalName() {
        return null;
    }

    @Override
    public int getDefaultPort() {
        return DEFAULT_PORT;
    }

    @Override
    public void setOverrideCipherSuites(boolean flag) {
        // The interface's cipher-suite override flag and overrideSSL are the same field, written
        // through the state-manager-aware setter.
        pcSetoverrideSSL(this, flag);
    }

    @Override
    public boolean isOverrideCipherSuites() {
        return isOverrideSSL();
    }

    public boolean isOverrideSSL() {
        return pcGetoverrideSSL(this);
    }
	
    /**
     * Returns the entity's own list rather than a copy, so changes made by the caller change the
     * persisted selection.
     */
    public List<RestrictedAvailableCipherSuite> getCipherSuites() {
		return pcGetcipherSuites(this);
	}

	/**
	 * Retrieve the list of cipher suites stored as strings.
	 * 
	 * @return the names of the selected cipher suites
	 */
	public String[] getCiphersAsArray() {
		// Collects names in list order and skips null entries; for example suites A, null, B give
		// the array ["A", "B"].
		final ArrayList<String> restrictedCipherSuites = new ArrayList<String>();
		for (final RestrictedAvailableCipherSuite restrictedAvailableCipherSuite : (List<RestrictedAvailableCipherSuite>) pcGetcipherSuites(this)) {
			if (null != restrictedAvailableCipherSuite) {
				restrictedCipherSuites.add(restrictedAvailableCipherSuite.getCipherSuitesName());
			}
		}
		return restrictedCipherSuites.toArray(new String[restrictedCipherSuites.size()]);
	}

	/**
	 * Adds the supplied CipherSuite to the PesitTLSServerSettings instance.
	 * <p>
	 * This method is backed by an interface mandated overload of an inherently type-safe
	 * operation.  This will simply throw a ClassCastException if added to the wrong settings type.
	 * </p>
	 * @param suite the CipherSuite to add
	 * @throws IllegalArgumentException if suite is null
	 * @return the results of the underlying <code>List</code> <code>add</code> operation
	 */
	@Override
	public boolean addCipherSuite(CipherSuite suite) {
		// Null is rejected before the cast so that it cannot be silently appended to the list.
		if (null == suite) {
			throw new IllegalArgumentException("The Cipher cannot be null");
		}
		return pcGetcipherSuites(this).add((RestrictedAvailableCipherSuite)suite);
	}

	@Override
	public boolean removeCipherSuite(CipherSuite suite) {
		// Removal relies on the suites' equals and removes only the first matching entry.
		return pcGetcipherSuites(this).remove(suite);
	}

	@Override
	public void clearCipherSuites() {
		pcGetcipherSuites(this).clear();
	}

	@Override
	public Object copy() {
        // A fresh instance is filled by copyInto, so copy and copyInto share one copying path.
        Object theCopy = new PesitTLSServerSettings();
        copyInto(theCopy);
        return theCopy;
	}

	@Override
	public void copyInto(Object destination) {

		// A null destination is ignored rather than raising an error.
		if (null == destination) {
			return;
		}

		// Inherited fields are copied first; the cast below throws ClassCastException if
		// destination is not this type.
		super.copyInto(destination);

		final PesitTLSServerSettings theCopy = (PesitTLSServerSettings)destination;

		pcSetoverrideSSL(theCopy, pcGetoverrideSSL(this));

        // Copy the cipher suites.
		if (null != pcGetcipherSuites(this)) {
			// Each suite is copied with its own copy() and appended, so destination entries
			// already present are kept and the two objects share no suite instances.
			for (final RestrictedAvailableCipherSuite ciphers : (List<RestrictedAvailableCipherSuite>) pcGetcipherSuites(this)) {
				pcGetcipherSuites(theCopy).add((RestrictedAvailableCipherSuite)ciphers.copy());
			}
		}
	}

    /**
     * Ensure that all required fields are available for the use of this
     * instance. All security settings are considered optional.
     *
     * @return <code>true</code> if all required fields are set prior to use
     */
    @Override
	public boolean isComplete()
	{
	    // a server is optionally secure; all is complete if we have our own id
	    return ( ( null != getCertificateId() ) &&  (super.isComplete()));
	}

	/**
	 * Compare this object against another to see if they are equal.
	 * Because this class extends a base class, it must call equals on the 
	 * base class first. <code> o </code> is the attribute that will be compared to
	 * this instance.
	 * @param o the object to compare against this
	 * @return true if o is equal to this
	 */
	@Override
	public boolean equals(Object o) {
        // Equality requires the exact same runtime class, equal inherited state, the same override
        // flag and equal lists.
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        final PesitTLSServerSettings server = (PesitTLSServerSettings)o;
        if (pcGetoverrideSSL(this) != pcGetoverrideSSL(server))
		{
            return false;
        }
        // List equality is order-sensitive, so the same suites in a different order make the
        // settings unequal.
        if (pcGetcipherSuites(this) != null ? !pcGetcipherSuites(this).equals(pcGetcipherSuites(server))
                : pcGetcipherSuites(server) != null)
		{
			return false;
		}
        return true;
	}

	/**
	 * This method from the Object superclass needs to be overridden (along with
	 * <code> equals </code>) in order for the comparison on the object to work in 
	 * the Collections.
	 */
	@Override
	public int hashCode() {
		int result = super.hashCode();
        // Mixes in the same fields equals compares; with a superclass hash h, override true and
        // list hash L the result is 31 * (31 * h + 1) + L.
        result = 31 * result + (pcGetoverrideSSL(this) ? 1 : 0);
        result = 31 * result + (pcGetcipherSuites(this) != null ? pcGetcipherSuites(this).hashCode() : 0);
        return result;
	}

    /**
     * Sets the integration PSE as this server's PSE.
     */
    public void initIntegrationPse() {

        // When lookup fails the error is logged and the current PSE setting is left unchanged.
        final PSE pse = getPse("_HaboobTrustedCertificate_Integration");
        if (pse == null) {
    		logger.error("Error setting PeSIT server PSE; namespace=_HaboobTrustedCertificate_Integration");
        }
        else
        {
    	setPSE(pse.getId());
        }
    }

    private static PSE getPse(String pseFriendlyName) {
        PSE pse;
        try {
            // Tries the friendly-name lookup first; any exception is logged and null returned
            // without attempting the second call.
            pse = PSE.getInstanceNamed(pseFriendlyName);
        } catch (final Exception e) {
    		logger.error("Error looking up PeSIT server PSE with friendly name=" + pseFriendlyName, e);
            return null;
        }
        if (pse == null) {
            try {
                // Reached only when the named lookup returned null; it calls PSE.getInstance with
                // the same name.
                pse = PSE.getInstance(pseFriendlyName);
            } catch (final Exception e) {
                logger.error("Unable to create PeSIT server PSE with friendly name=" + pseFriendlyName, e);
                return null;
            }
        }
        return pse;
    }


	/**
	 * Override that sets all possible security termination parameters. Extended 
	 * servers should override this to provide the required security infrastructure 
	 * for terminating the secure transfer.
	 * @return an instance of <code> TerminationSecurityParams </code> or null if security is not enabled.
	 */
	@Override
	public TerminationSecurityParams getSecurityTerminationParams() {
	    // Returns null when security termination is disabled, so callers must null-check the
	    // result.
	    if (!isSecurityTerminationEnabled()) {
	        return null;
	    }
	    // The X509 credentials' PSE id is passed as both of the first two arguments, followed by
	    // the certificate id and whether the credentials require authentication.
	    TerminationSecurityParamsTLS secParms =
		    new TerminationSecurityParamsTLS(
		        getCredentials().getX509CertificateCredentials().getPseId(),
		        getCredentials().getX509CertificateCredentials().getPseId(),
		        getCertificateId(),
		        getCredentials().getX509CertificateCredentials()
		        .shouldAuthenticate());

        // Set to create SSLSocket.
        secParms.setSSL(true);

        // Enabled protocols come from the PeSIT TLS server protocol list in TLSProtocolsUtil.
        secParms.setProtocols(TLSProtocolsUtil.PeSitTLS.getEnabledServerProtocols());
        
        // set cipher suites, if necessary
        if (pcGetoverrideSSL(this)) {
        	// Only reached when overrideSSL is set; null entries in the list are dropped by
        	// getCiphersAsArray.
        	secParms.setCipherSuites(getCiphersAsArray());
        }


	    return secParms;

	}

    // *******************************************************************************
    // 				Persistence-capable and serialization methods
	// *******************************************************************************

    @Override
    public int pcGetEnhancementContractVersion()
    {
        // Enhancement contract version reported to OpenJPA.
        return 2;
    }

    /**
     * Class objects cached on first use by the static initializer.
     */
    static Class pesitServerSettingsClass;
    static Class listClass;
    static Class pesitTlsServerSettingsClass;

    /**
     * Turns a missing class into NoClassDefFoundError so it can be used inside the static
     * initializer.
     */
    static Class classForName(String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Number of fields the superclass manages; local field 0 (cipherSuites) has this absolute
     * index and local field 1 (overrideSSL) the next one.
     */
    private static int pcInheritedFieldCount = PesitServerSettings.pcGetManagedFieldCount();

    static {
        // Names, types and flags are listed in local-index order, cipherSuites then overrideSSL,
        // and that order must match the switch cases and the accessors' index offsets; the last
        // argument is a prototype instance.
        PCRegistry.register(
            (pesitTlsServerSettingsClass != null) ? pesitTlsServerSettingsClass
                                                  : (pesitTlsServerSettingsClass = classForName("com.elronor.collaboration.transport.pesit.PesitTLSServerSettings")),
            pcFieldNames = new String[] {
                "cipherSuites", "overrideSSL"
            },
            pcFieldTypes = new Class[] {
                (listClass != null) ? listClass : (listClass = classForName("java.util.List")),
                Boolean.TYPE
            },
            pcFieldFlags = new byte[] {
                5, 26
            },
            pcPCSuperclass = (pesitServerSettingsClass != null) ? pesitServerSettingsClass
                                                                : (pesitServerSettingsClass = classForName("com.elronor.collaboration.transport.pesit.PesitServerSettings")), "PesitTLSServerSettings",
            new PesitTLSServerSettings()
        );
    }

    @Override
    protected void pcClearFields()
    {
        // Inherited fields are cleared first, then both local fields are reset to their JVM
        // defaults.
        super.pcClearFields();
        cipherSuites = null;
        overrideSSL = false;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm,
                                            Object id,
                                            boolean clear)
    {
        // Builds a blank instance, optionally clears it, attaches the given StateManager and fills
        // key fields from the object id.
        PesitTLSServerSettings result = new PesitTLSServerSettings();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(id);
        return result;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm,
                                            boolean clear)
    {
        PesitTLSServerSettings result = new PesitTLSServerSettings();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount()
    {
        // Adds this class's two managed fields to the superclass count; with a superclass count of
        // N the result is N + 2.
        return 2 + PesitServerSettings.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int index)
    {
        // Converts an absolute index to a local one; with N inherited fields, index N + 1 gives i
        // = 1 and loads overrideSSL, while any index below N goes to the superclass.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(index);
            return;
        }
        switch (i)
        {
        case 0:
            cipherSuites = (List)pcStateManager.replaceObjectField(this, index);
            break;
        case 1:
            overrideSSL = pcStateManager.replaceBooleanField(this, index);
            break;
        default:
            // Indexes beyond the two local fields are rejected.
            throw new IllegalArgumentException();
        }

    }

    @Override
    public void pcReplaceFields(int[] indices)
    {
        // Each index is handled in array order by pcReplaceField.
        int count = indices.length;
        for (int i = 0; i < count; i++) {
            pcReplaceField(indices[i]);
        }
    }

    @Override
    public void pcProvideField(int index)
    {
        // Uses the same index mapping as pcReplaceField, here passing the current value to the
        // StateManager.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(index);
            return;
        }
        switch (i)
        {
        case 0:
            pcStateManager.providedObjectField(this, index, cipherSuites);
            break;
        case 1:
            pcStateManager.providedBooleanField(this, index, overrideSSL);
            break;
        default:
            throw new IllegalArgumentException();
        }

    }

    @Override
    public void pcProvideFields(int[] indices)
    {
        int count = indices.length;
        for (int i = 0; i < count; i++) {
            pcProvideField(indices[i]);
        }
    }

    protected void pcCopyField(PesitTLSServerSettings obj, int index)
    {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(obj, index);
            return;
        }
        switch (i)
        {
        case 0:
            // The list reference is shared, not copied, unlike copyInto, which copies each suite.
            this.cipherSuites = obj.cipherSuites;
            break;
        case 1:
            this.overrideSSL = obj.overrideSSL;
            break;
        default:
            throw new IllegalArgumentException();
        }

    }

    @Override
    public void pcCopyFields(Object fromObj, int[] indices)
    {
        // Copying is only allowed between instances attached to the same non-null StateManager.
        PesitTLSServerSettings other = (PesitTLSServerSettings)fromObj;
        if (other.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        int count = indices.length;
        for (int i = 0; i < count; i++) {
            pcCopyField(other, indices[i]);
        }
    }

    private static final List pcGetcipherSuites(PesitTLSServerSettings obj)
    {
        // Detached or unmanaged instances read the field directly; managed ones call
        // accessingField first so a lazily fetched list is loaded before it is returned.
        if (obj.pcStateManager == null) {
            return obj.cipherSuites;
        }
        int index = 0 + pcInheritedFieldCount;
        obj.pcStateManager.accessingField(index);
        return obj.cipherSuites;
    }

    private static final void pcSetcipherSuites(PesitTLSServerSettings obj, List val)
    {
        if (obj.pcStateManager == null) {
            obj.cipherSuites = val;
        }
        else {
            obj.pcStateManager.settingObjectField(obj, 0 + pcInheritedFieldCount, obj.cipherSuites, val, 0);
        }
    }

    private static final boolean pcGetoverrideSSL(PesitTLSServerSettings obj)
    {
        if (obj.pcStateManager == null) {
            return obj.overrideSSL;
        }
        int index = 1 + pcInheritedFieldCount;
        obj.pcStateManager.accessingField(index);
        return obj.overrideSSL;
    }

    private static final void pcSetoverrideSSL(PesitTLSServerSettings obj, boolean val)
    {
        // Managed instances route the change through settingBooleanField with old and new values
        // so the StateManager records it.
        if (obj.pcStateManager == null) {
            obj.overrideSSL = val;
        }
        else {
            obj.pcStateManager.settingBooleanField(obj, 1 + pcInheritedFieldCount, obj.overrideSSL, val, 0);
        }
    }

    protected transient boolean pcVersionInit;
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;

    private static Class pcPCSuperclass;

    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Fields are read in exactly the order writeExternal writes them; any change to one must
        // be made to the other.
        pcReadUnmanaged(in);
        // Detached state and StateManager come first, matching the two objects writeExternal
        // writes ahead of the fields.
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager)in.readObject());
        // Inherited fields are assigned directly, bypassing the accessors, since the StateManager
        // is restored just before them.
        bindAddresses = (SortedSet)in.readObject();
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(0);
        credentials = (Credentials)in.readObject();
        dmzZone = (DmzZone)in.readObject();
        forwardingEnabled = in.readBoolean();
        forwardingRules = (List)in.readObject();
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(4);
        id = (String)in.readObject();
        isIpAddressCheckEnabled = in.readBoolean();
        isIpAddressPartnerMatchEnabled = in.readBoolean();
        isSecurityTerminationEnabled = in.readBoolean();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        localPort = in.readInt();
        name = (String)in.readObject();
        networkSettings = (NetworkSettings)in.readObject();
        readTimeout = in.readLong();
        bufferSize = in.readInt();
        connectionTimeoutSecs = in.readInt();
        isIntegration = in.readBoolean();
        kbPerSyncPoint = in.readInt();
        maxOutstandingSyncPoints = in.readInt();
        maxThreads = in.readInt();
        minThreads = in.readInt();
        networkTimeoutSecs = in.readInt();
        protocolTimeoutSecs = in.readInt();
        serverTimeoutMillisecs = in.readInt();
        transferTimeoutSecs = in.readInt();
        // Local fields come last, after all inherited ones, as in writeExternal.
        cipherSuites = (List)in.readObject();
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(26);
        overrideSSL = in.readBoolean();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        super.pcReadUnmanaged(in);
    }

    @Override
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        // If an attached StateManager reports it wrote the detached form itself, nothing else is
        // written.
        pcWriteUnmanaged(out);
        if(pcStateManager != null)
        {
            if(pcStateManager.writeDetached(out))
                return;
        } else
        {
            // Without a StateManager the detached state is written, then null in place of the
            // manager, so readExternal always finds two objects before the fields.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeObject(bindAddresses);
        out.writeObject(credentials);
        out.writeObject(dmzZone);
        out.writeBoolean(forwardingEnabled);
        out.writeObject(forwardingRules);
        out.writeObject(id);
        out.writeBoolean(isIpAddressCheckEnabled);
        out.writeBoolean(isIpAddressPartnerMatchEnabled);
        out.writeBoolean(isSecurityTerminationEnabled);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeInt(localPort);
        out.writeObject(name);
        out.writeObject(networkSettings);
        out.writeLong(readTimeout);
        out.writeInt(bufferSize);
        out.writeInt(connectionTimeoutSecs);
        out.writeBoolean(isIntegration);
        out.writeInt(kbPerSyncPoint);
        out.writeInt(maxOutstandingSyncPoints);
        out.writeInt(maxThreads);
        out.writeInt(minThreads);
        out.writeInt(networkTimeoutSecs);
        out.writeInt(protocolTimeoutSecs);
        out.writeInt(serverTimeoutMillisecs);
        out.writeInt(transferTimeoutSecs);
        // Local fields are written after all inherited ones, matching the read order.
        out.writeObject(cipherSuites);
        out.writeBoolean(overrideSSL);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException
    {
        super.pcWriteUnmanaged(out);
    }


}
