/*
 * Holds the persisted settings of an OFTP server reached over TLS: whether its own cipher suite
 * list replaces the default one, and the ordered list of chosen suites, on top of the TCP settings
 * it inherits. Public accessors and the cipher suite methods never touch the two fields directly;
 * they go through the static pcGet/pcSet helpers, which notify the OpenJPA StateManager when one
 * is attached so that lazy loading and change tracking work. The pcReplaceField, pcProvideField
 * and pcCopyField family maps absolute field indices onto the two local fields and passes lower
 * indices to the superclass. Externalization writes and reads every field, inherited ones
 * included, in one fixed order that both sides must keep in step.
 */
package com.elronor.collaboration.transport.oftp;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.clustercontroller.ciphersuites.CipherSuite;
import com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.transport.NetworkSettings;
import com.elronor.collaboration.transport.ServerSettingsId;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

import javax.persistence.Column;
import javax.persistence.Entity;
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
 * <p>Class <code>OftpTLSServerSettings</code> represents the
 * configuration settings of an OFTP server using TLS (transport 
 * layer security).
 * </p>
 *
 */
@Entity
@Table(name="OftpTLSServerSettings")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class OftpTLSServerSettings
	extends OftpTcpServerSettings
    implements CipherSuiteConfigurable, PersistenceCapable, Externalizable
{

	/**
	 * String representation of the server type.
	 */
	public static final String SERVER_TYPE = "OFTPTLS";
	
	/**
	 * The default (tls) port.
	 */
	public static final int DEFAULT_PORT = 6619;
	
	/** 
	 * Flag to indicate if overriding ciphers suites with this configuration.
	 */
	@Column(name="OverrideSSL")
	private boolean overrideSSL;
	
	/** Selected cipher suites for this server. 
	 */
	@JoinTable(name="SelectedCipherSuites",
		joinColumns = @JoinColumn(name="ServerOID"),
		inverseJoinColumns = @JoinColumn(name="SSLCipherOID"))
	@OneToMany(cascade = javax.persistence.CascadeType.PERSIST, fetch = javax.persistence.FetchType.LAZY)
	@OrderColumn(name="Sequence")
	private List<RestrictedAvailableCipherSuite> cipherSuites = new ArrayList<RestrictedAvailableCipherSuite>();

	/**
	 * Number of managed fields declared by the superclass chain; local field indices are offsets
	 * from this value, so cipherSuites is at this count plus 0 and overrideSSL at this count plus
	 * 1.
	 */
	private static int pcInheritedFieldCount = OftpTcpServerSettings.pcGetManagedFieldCount();
	static Class class$Lcom$elronor$collaboration$transport$oftp$OftpTcpServerSettings;
	static Class class$Ljava$util$List;
	static Class class$Lcom$elronor$collaboration$transport$oftp$OftpTLSServerSettings;

	/**
	 * The order of names here fixes the local indices used by every switch below: cipherSuites is
	 * 0 and overrideSSL is 1.
	 */
	private static String[] pcFieldNames = new String[] {"cipherSuites", "overrideSSL"};
	private static Class[] pcFieldTypes = new Class[] {(class$Ljava$util$List != null ? class$Ljava$util$List : (class$Ljava$util$List = class$("java.util.List"))), Boolean.TYPE};
	private static byte[] pcFieldFlags = new byte[] {5, 26};
	private static Class pcPCSuperclass = class$Lcom$elronor$collaboration$transport$oftp$OftpTcpServerSettings != null ? class$Lcom$elronor$collaboration$transport$oftp$OftpTcpServerSettings : (class$Lcom$elronor$collaboration$transport$oftp$OftpTcpServerSettings = class$("com.elronor.collaboration.transport.oftp.OftpTcpServerSettings"));
	protected transient boolean pcVersionInit;
	
	static {PCRegistry.register(
        (class$Lcom$elronor$collaboration$transport$oftp$OftpTLSServerSettings != null ? class$Lcom$elronor$collaboration$transport$oftp$OftpTLSServerSettings : (class$Lcom$elronor$collaboration$transport$oftp$OftpTLSServerSettings = class$("com.elronor.collaboration.transport.oftp.OftpTLSServerSettings"))),
        pcFieldNames,
        pcFieldTypes,
        pcFieldFlags,
        pcPCSuperclass,
        "OftpTLSServerSettings",
        new OftpTLSServerSettings());
	}
	
	/**
	 * Returns a new instance of the server settings that can be persisted.
	 * @return the new instance
	 */
	public static OftpTLSServerSettings getInstanceEx() {
		// Unlike copy() and pcNewInstance, this factory calls initCredentials before handing the
		// object out.
		OftpTLSServerSettings settings = new OftpTLSServerSettings();
		settings.initCredentials();
		return settings;
	}
	
	/**
	 * Search for the server settings matching the given ID.
	 * @param  id the ID.
	 * @return the matching entity or null.
	 */
	public static OftpTLSServerSettings getInstanceEx(
		ServerSettingsId id)
	{
		// Builds a query over this entity type in the current entity manager; id must not be null,
		// because its toString is the value matched against the id field.
		LegacyQuery query = PersistenceUtil.createLegacyQuery(
			PersistenceUtil.currentEntityManager(),
			OftpTLSServerSettings.class);
		query.appendEQ("id", id.toString());
		// findFirst is returned as is, so the result is null when no stored settings have this id.
		return (OftpTLSServerSettings) query.findFirst();
	}

	/**
	 * Gets the server type.
	 *
	 * @return The server type.
	 */
	public String getServerType() {
		return SERVER_TYPE;
	}

	/**
	 * Gets the global name of the server. 
	 * This server type has no global name.
	 * 
	 * @return Always null.
	 */
	protected String getGlobalName() {
		return null;
	}

	/**
	 * Gets the default port for TCP Servers of this type.
	 *
	 * @return The port.
	 */
	public int getDefaultPort() {
	    return DEFAULT_PORT;
	}

	/**
	 * Sets if overriding ciphers suites with this configuration.
	 * 
	 * @param override Override ciphers suites.
	 */
	public void setOverrideCipherSuites(boolean override) {
		// Goes through the helper so a managed instance reports the change to its StateManager
		// instead of only writing the field.
		pcSetoverrideSSL(this, override);
	}

	/**
	 * Checks to see if the user sets override ciphers suites.
	 * 
	 * @return True if override ciphers suites.
	 */
	public boolean isOverrideCipherSuites() {
		return isOverrideSSL();
	}

    /** 
 	* Checks if the cipher suites of this server are overridden.
 	*
 	* @return True if the cipher suites are overridden.
 	*/
	public boolean isOverrideSSL() {
		return pcGetoverrideSSL(this);
	}

	/**
	 * Get a List of user selected cipher suites's.
	 * 
	 * @return List of RestrictedAvailableCipherSuites.
	 */ 
	public List<RestrictedAvailableCipherSuite> getCipherSuites() {
		// Returns the live list, so changes made by the caller change this entity; it is null
		// after pcClearFields until the field is replaced.
		return pcGetcipherSuites(this);
	}
	
	/**
	 * Returns the enabled ciphers as String array.
	 * @return the cipher array 
	 */
	public String[] getCiphersAsArray() {
	    ArrayList<String> restrictedCipherSuites =  new ArrayList<String>();
	    // Null entries are skipped; for a list holding suites named A, null and B, the result is
	    // the array {A, B}, in list order.
	    for (RestrictedAvailableCipherSuite restrictedAvailableCipherSuite : (List<RestrictedAvailableCipherSuite>) pcGetcipherSuites(this)) {
	        if (null != restrictedAvailableCipherSuite) {
	            restrictedCipherSuites.add(restrictedAvailableCipherSuite.getCipherSuitesName());
	        }
	    }
	    return restrictedCipherSuites.toArray(new String[0]);
	}

	/**
 	* @see com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable#addCipherSuite(com.elronor.clustercontroller.ciphersuites.CipherSuite)
 	*/
	public boolean addCipherSuite(CipherSuite ciphers) {
	    // A null suite is rejected here, so the list only gains non-null entries through this
	    // method.
	    if (null == ciphers) {
	        throw new IllegalArgumentException("The Cipher cannot be null");
	    }
		// The cast makes any CipherSuite that is not a RestrictedAvailableCipherSuite fail with a
		// ClassCastException before the list is touched.
		return pcGetcipherSuites(this).add((RestrictedAvailableCipherSuite) ciphers);
	}

	/**
 	* @see com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable#removeCipherSuite(com.elronor.clustercontroller.ciphersuites.CipherSuite)
 	*/
	public boolean removeCipherSuite(CipherSuite suite) {
		return pcGetcipherSuites(this).remove(suite);
	}
	
	/**
 	* @see com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable#clearCipherSuites()
 	*/
	public void clearCipherSuites() {
        pcGetcipherSuites(this).clear();
    }

	/**
	 * Creates a copy of this object.
	 * 
	 * @return The copy.
	 */
	@Override
	public Object copy() {
		// The copy starts from the plain constructor, so it has no StateManager and its fields are
		// written directly.
		Object theCopy = new OftpTLSServerSettings();
		copyInto(theCopy);
		return theCopy;
	}
	
	/**
	 * Copies the state of <i>this</i> into the specified object.
	 *
	 * @param theCopy the object which the state of <i>this</i> to be copied.
	 */
	public void copyInto(Object theCopy) {
		// A null target is ignored silently rather than raising an error.
		if (theCopy == null) return;

		//copy the top level instance variables
		super.copyInto(theCopy);
		
		// The target must be an OftpTLSServerSettings or a subclass; any other type fails on this
		// cast after the superclass fields have already been copied.
		OftpTLSServerSettings newCopy = (OftpTLSServerSettings)theCopy;

		//deep copy of ssl override
		pcSetoverrideSSL(newCopy, pcGetoverrideSSL(this));

		//deep copy the list of cipher suites
		if (pcGetcipherSuites(this) != null) {
			// Each suite is copied with its own copy() and appended to whatever list the target
			// already holds, so the copy does not share suite objects with this instance.
			Iterator<RestrictedAvailableCipherSuite> iter = pcGetcipherSuites(this).iterator();
			while (iter.hasNext()) {
				RestrictedAvailableCipherSuite ciphers = iter.next();
				pcGetcipherSuites(newCopy).add((RestrictedAvailableCipherSuite) ciphers.copy());
			}
		}
	}

	/**
	 * @see com.elronor.collaboration.transport.GatewaySettings#isComplete()
	 */
	@Override
	public boolean isComplete() {		
		// Needs a certificate id in addition to everything the superclass checks; the null test
		// runs first, so super.isComplete is skipped when it fails.
		return (null != getCertificateId() && super.isComplete());
	}
	
	/**
	 * @see java.lang.Object#equals(Object)
	 */
	public boolean equals(Object o) {
        if (this == o) { return true; }
        // getClass is compared rather than instanceof, so a subclass instance is never equal to an
        // instance of this class, even with the same values.
        if (o == null || getClass() != o.getClass()) { return false; }
        if (!super.equals(o)) { return false; }

        OftpTLSServerSettings server = (OftpTLSServerSettings)o;
        if (pcGetoverrideSSL(this) != pcGetoverrideSSL(server)) { return false; }
        // Lists compare element by element in order, so the same suites in a different sequence
        // make the settings unequal.
        if (pcGetcipherSuites(this) != null ? !pcGetcipherSuites(this).equals(pcGetcipherSuites(server)) : pcGetcipherSuites(server) != null) { return false; }

        return true;
    }

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
        // Mixes in the same two fields equals checks; for example with super hash h, override on
        // and an empty list whose hash is 1, the result is 31 * (31 * h + 1) + 1.
        int result = super.hashCode();
        result = 31 * result + (pcGetoverrideSSL(this) ? 1 : 0);
        result = 31 * result + (pcGetcipherSuites(this) != null ? pcGetcipherSuites(this).hashCode() : 0);
        return result;
    }
    
    /**
     * {@inheritDoc}
     */
    public com.dalrolia.dmznode.TerminationSecurityParams getSecurityTerminationParams() {
        // Returns null when security termination is off, so callers get no TLS parameters at all
        // in that case.
        if (!isSecurityTerminationEnabled()) {
            return null;
        }
        // The PSE id from the X.509 credentials is passed twice, followed by the certificate id
        // and the credentials' authentication flag.
        com.dalrolia.dmznode.TerminationSecurityParamsTLS secParms = 
            new com.dalrolia.dmznode.TerminationSecurityParamsTLS( getCredentials().getX509CertificateCredentials().getPseId(), 
                                                                getCredentials().getX509CertificateCredentials().getPseId(), 
                                                                getCertificateId(), 
                                                                getCredentials().getX509CertificateCredentials().shouldAuthenticate());
        secParms.setSSL(true);
        secParms.setProtocols(com.dalrolia.transport.util.TLSProtocolsUtil.OftpTLS.getEnabledServerProtocols());
        // Suites are set only when overriding is on; otherwise the parameters carry no cipher list
        // of their own.
        if (pcGetoverrideSSL(this)) {
            secParms.setCipherSuites(getCiphersAsArray());
        }
        return secParms;
    }

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Loads a class by name and turns a missing class into NoClassDefFoundError, an Error rather
	 * than a checked exception.
	 */
	static Class class$(String s) {
		try { return Class.forName(s); }
		catch (ClassNotFoundException cnfe) { throw new NoClassDefFoundError(cnfe.getMessage()); }
	}

	/**
	 * Resets both local fields after the superclass ones; cipherSuites becomes null, not an empty
	 * list.
	 */
	protected void pcClearFields() {
		super.pcClearFields();
		cipherSuites = null;
		overrideSSL = false;
	}

	/**
	 * With clear set, the empty list made by the field initializer is dropped so the StateManager
	 * can fill every field; the key fields are then taken from the object id.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		OftpTLSServerSettings result = new OftpTLSServerSettings();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		OftpTLSServerSettings result = new OftpTLSServerSettings();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	protected static int pcGetManagedFieldCount() {
		// Adds this class's two fields to the superclass total, which is how pcInheritedFieldCount
		// of any subclass is computed.
		return 2 + OftpTcpServerSettings.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int index) {
		// Example: with an inherited count of 17, index 17 gives 0 for cipherSuites, index 18
		// gives 1 for overrideSSL, and index 5 is negative and goes to the superclass.
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}
		switch (i) {
		case 0:
			cipherSuites = (List)pcStateManager.replaceObjectField(this, index);
			return;
		case 1:
			overrideSSL = pcStateManager.replaceBooleanField(this, index);
			return;
		default:
			// An index beyond the two local fields is rejected.
			throw new IllegalArgumentException();
		}
	}

	public void pcReplaceFields(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			pcReplaceField(indices[i]);
		}
	}

	/**
	 * Hands the current raw field value to the StateManager, using the same index arithmetic as
	 * pcReplaceField.
	 */
	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}
		switch (i) {
		case 0:
			pcStateManager.providedObjectField(this, index, cipherSuites);
			return;
		case 1:
			pcStateManager.providedBooleanField(this, index, overrideSSL);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			pcProvideField(indices[i]);
		}
	}

	/**
	 * Shares the source's list reference rather than copying its elements.
	 */
	protected void pcCopyField(OftpTLSServerSettings source, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(source, index);
			return;
		}
		switch (i) {
		case 0:
			cipherSuites = source.cipherSuites;
			return;
		case 1:
			overrideSSL = source.overrideSSL;
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcCopyFields(Object obj, int[] indices) {
		OftpTLSServerSettings other = (OftpTLSServerSettings)obj;
		// Copying is only allowed between instances managed by the same StateManager, and that
		// StateManager must not be null.
		if (other.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < indices.length; i++) {
			pcCopyField(other, indices[i]);
		}
	}

	/**
	 * Without a StateManager the raw field is returned; with one, accessingField is called first
	 * so a lazily fetched list can be loaded before the field is read.
	 */
	private static final List pcGetcipherSuites(OftpTLSServerSettings obj) {
		if (obj.pcStateManager == null) {
			return obj.cipherSuites;
		}
		int index = OftpTLSServerSettings.pcInheritedFieldCount + 0;
		obj.pcStateManager.accessingField(index);
		return obj.cipherSuites;
	}

	private static final void pcSetcipherSuites(OftpTLSServerSettings obj, List val) {
		if (obj.pcStateManager == null) {
			obj.cipherSuites = val;
			return;
		}
		// When managed, the old and new values go to the StateManager instead of being assigned
		// here.
		obj.pcStateManager.settingObjectField(obj, OftpTLSServerSettings.pcInheritedFieldCount + 0, obj.cipherSuites, val, 0);
	}

	private static final boolean pcGetoverrideSSL(OftpTLSServerSettings obj) {
		if (obj.pcStateManager == null) {
			return obj.overrideSSL;
		}
		int index = OftpTLSServerSettings.pcInheritedFieldCount + 1;
		obj.pcStateManager.accessingField(index);
		return obj.overrideSSL;
	}

	/**
	 * Same pattern as pcSetcipherSuites, for the boolean field.
	 */
	private static final void pcSetoverrideSSL(OftpTLSServerSettings obj, boolean val) {
		if (obj.pcStateManager == null) {
			obj.overrideSSL = val;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, OftpTLSServerSettings.pcInheritedFieldCount + 1, obj.overrideSSL, val, 0);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	    // Reads must follow the exact order writeExternal used: unmanaged state, detached state,
	    // StateManager, then each field.
	    pcReadUnmanaged(in);
	    pcSetDetachedState(in.readObject());
	    pcReplaceStateManager((StateManager)in.readObject());
	    this.bindAddresses = (SortedSet)in.readObject();
	    // Collection fields are passed to proxyDetachedDeserialized by absolute index:
	    // bindAddresses at 0, forwardingRules at 4 and cipherSuites at 17, matching their
	    // positions in the stream.
	    if (pcStateManager != null) { pcStateManager.proxyDetachedDeserialized(0); }
	    this.credentials = (Credentials)in.readObject();
	    this.dmzZone = (DmzZone)in.readObject();
	    this.forwardingEnabled = in.readBoolean();
	    this.forwardingRules = (List)in.readObject();
	    if (pcStateManager != null) { pcStateManager.proxyDetachedDeserialized(4); }
	    this.id = (String)in.readObject();
	    this.isIpAddressCheckEnabled = in.readBoolean();
	    this.isIpAddressPartnerMatchEnabled = in.readBoolean();
	    this.isSecurityTerminationEnabled = in.readBoolean();
	    this.jpaId = in.readLong();
	    this.jpaVersion = in.readInt();
	    this.localPort = in.readInt();
	    this.name = (String)in.readObject();
	    this.networkSettings = (NetworkSettings)in.readObject();
	    this.readTimeout = in.readLong();
	    this.maxThreads = in.readInt();
	    this.minThreads = in.readInt();
	    this.cipherSuites = (List)in.readObject();
	    if (pcStateManager != null) { pcStateManager.proxyDetachedDeserialized(17); }
	    this.overrideSSL = in.readBoolean();
	}

	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	/**
	 * Field values are written directly, without the tracking helpers, so no StateManager
	 * callbacks happen while writing.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
	    pcWriteUnmanaged(out);
	    if (pcStateManager != null) {
	        // When the attached StateManager writes the detached form itself and returns true,
	        // nothing further is written.
	        if (pcStateManager.writeDetached(out)) {
	            return;
	        }
	    } else {
	        out.writeObject(pcGetDetachedState());
	        // A null takes the StateManager's place so readExternal's second readObject still
	        // lines up.
	        out.writeObject(null);
	    }

	    out.writeObject(this.bindAddresses);
	    out.writeObject(this.credentials);
	    out.writeObject(this.dmzZone);
	    out.writeBoolean(this.forwardingEnabled);
	    out.writeObject(this.forwardingRules);
	    out.writeObject(this.id);
	    out.writeBoolean(this.isIpAddressCheckEnabled);
	    out.writeBoolean(this.isIpAddressPartnerMatchEnabled);
	    out.writeBoolean(this.isSecurityTerminationEnabled);
	    out.writeLong(this.jpaId);
	    out.writeInt(this.jpaVersion);
	    out.writeInt(this.localPort);
	    out.writeObject(this.name);
	    out.writeObject(this.networkSettings);
	    out.writeLong(this.readTimeout);
	    out.writeInt(this.maxThreads);
	    out.writeInt(this.minThreads);
	    // cipherSuites and overrideSSL come last, after every inherited field, and readExternal
	    // reads them back in that same position.
	    out.writeObject(this.cipherSuites);
	    out.writeBoolean(this.overrideSSL);
	}

	/**
	 * Adds nothing of its own to the unmanaged state written by the superclass.
	 */
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
	}
}
