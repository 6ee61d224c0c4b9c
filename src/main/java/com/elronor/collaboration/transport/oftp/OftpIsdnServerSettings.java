package com.elronor.collaboration.transport.oftp;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.transport.IsdnServerNetworkSettings;
import com.elronor.collaboration.transport.NetworkSettings;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.util.List;
import java.util.SortedSet;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * OFTP ISDN settings.
 */
@Entity
@Inheritance( strategy=InheritanceType.SINGLE_TABLE )
public class OftpIsdnServerSettings extends OftpServerSettings implements PersistenceCapable, Externalizable {

	public static final String SERVER_TYPE = "OFTPISDN";

	public static OftpIsdnServerSettings getInstance()
	{
		return new OftpIsdnServerSettings();
	}

	/**
	 * Retrieves the OFTP ISDN server settings with the given listen MSN.
	 * 
	 * @param listenMSN
	 * @return the desired server settings or null if none is found
	 */
	public static OftpIsdnServerSettings getInstance( String listenMSN )
	{
		if( listenMSN == null )
		{
			return null;
		}
		
		LegacyQuery query = PersistenceUtil.createLegacyQuery(
				PersistenceUtil.currentEntityManager(), OftpIsdnServerSettings.class
			);
		
		List<OftpIsdnServerSettings> serverSettingsList = query.execute();
		for( OftpIsdnServerSettings srvSetting : serverSettingsList )
		{
			if( (srvSetting.getNetworkSettings() != null) && listenMSN.equals( srvSetting.getNetworkSettings().getListenMSN() ) )
			{
				return srvSetting;
			}
		}
		
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.elronor.collaboration.transport.oftp.OftpServerSettings#getDefaultPort()
	 */
	@Override
	public int getDefaultPort()
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.elronor.collaboration.transport.oftp.OftpServerSettings#getServerType()
	 */
	@Override
	public String getServerType()
	{
		return SERVER_TYPE;
	}

	@Override
	public OftpIsdnServerSettings copy()
	{
		OftpIsdnServerSettings theCopy = new OftpIsdnServerSettings();
		copyInto( theCopy );
		return theCopy;
	}
	
	@Override
	public IsdnServerNetworkSettings getNetworkSettings() {
		return (IsdnServerNetworkSettings)super.getNetworkSettings();
	}
	
	@Override
	public void setNetworkSettings(NetworkSettings networkSettings) {
		if( (networkSettings != null) && !(networkSettings instanceof IsdnServerNetworkSettings) ) {
			throw new IllegalArgumentException( "Invalid NetworkSettings type; got " + networkSettings.getClass().getCanonicalName() );
		}
		super.setNetworkSettings( networkSettings );
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.elronor.collaboration.transport.oftp.OftpServerSettings#isComplete()
	 */
	@Override
	public boolean isComplete() {
		return (null != getNetworkSettings()) && super.isComplete();
	}
	
	/* (non-Javadoc)
	 * @see com.elronor.collaboration.HierarchicalEntity#functionallyConflictsWith(java.lang.Object)
	 */
	@Override
	public boolean functionallyConflictsWith(Object obj)
	{
		if(!super.functionallyConflictsWith(obj))
		{
			return false;
		}
		OftpIsdnServerSettings that = (OftpIsdnServerSettings)obj;
		
		// no conflict when both listen MSNs are known and differ
		if(  (this.getNetworkSettings() != null) &&  
				(that.getNetworkSettings() != null)  &&
				!this.getNetworkSettings().getListenMSN().equals(that.getNetworkSettings().getListenMSN()))
		{
			return false;
		}


		return true;
	}
	
	@Override
	public boolean equals( Object obj )
	{
		if( this == obj ) return true;
		if( !(obj instanceof OftpIsdnServerSettings) ) return false;
		return super.equals( obj );
	}
	
	@Override
	public int hashCode()
	{
		return 31 * super.hashCode();
	}

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	public OftpIsdnServerSettings() {
	}

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	public int pcGetEnhancementContractVersion () {
		return 2;
	}


	/**
	 * {@inheritDoc}
	 * @generated
	 */
	protected transient boolean pcVersionInit;


	/**
	 * {@inheritDoc}
	 * @generated
	 */
	static Class oftpServerSettingsClass = null;

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	static Class oftpIsdnServerSettingsClass = null;

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	private static int pcInheritedFieldCount = OftpServerSettings.pcGetManagedFieldCount();

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	private static String[] pcFieldNames = {
	};

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	private static Class[] pcFieldTypes = new Class[] {
	};

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	private static byte[] pcFieldFlags = {
	};

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	private static Class pcPCSuperclass = oftpServerSettingsClass != null ? oftpServerSettingsClass : (oftpServerSettingsClass = loadClass("com.elronor.collaboration.transport.oftp.OftpServerSettings"));

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	static {
		PCRegistry.register(
			oftpIsdnServerSettingsClass != null ? oftpIsdnServerSettingsClass : (oftpIsdnServerSettingsClass = loadClass("com.elronor.collaboration.transport.oftp.OftpIsdnServerSettings")),
			pcFieldNames,
			pcFieldTypes,
			pcFieldFlags,
			pcPCSuperclass,
			"OftpIsdnServerSettings",
			new OftpIsdnServerSettings());  
	}

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	static Class loadClass(String clsName) {
		try {
			return Class.forName(clsName);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}


	/**
	 * {@inheritDoc}
	 * @generated
	 */
	protected void pcClearFields() {
		super.pcClearFields();
	}

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	public PersistenceCapable pcNewInstance (StateManager sm, Object oid, boolean clear) {
		OftpIsdnServerSettings result = new OftpIsdnServerSettings();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	public PersistenceCapable pcNewInstance (StateManager sm, boolean clear) {
		OftpIsdnServerSettings result = new OftpIsdnServerSettings();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	protected static int pcGetManagedFieldCount () {
		return 0 +
			OftpServerSettings.pcGetManagedFieldCount();
	}

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	public void pcReplaceField (int idx) {
		if ((idx - pcInheritedFieldCount) < 0) {
			super.pcReplaceField(idx);
			return;
		}

		throw new IllegalArgumentException();
	}

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	public void pcReplaceFields (int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			pcReplaceField(indices[i]);
		}
	}

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	public void pcProvideField (int idx) {
		if ((idx - pcInheritedFieldCount) < 0) {
			super.pcProvideField(idx);
			return;
		}

		throw new IllegalArgumentException();
	}

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	public void pcProvideFields (int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			pcProvideField(indices[i]);
		}
	}

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	protected void pcCopyField (OftpIsdnServerSettings from, int idx) {
		if ((idx - pcInheritedFieldCount) < 0) {
			super.pcCopyField(from, idx);
			return;
		}

		throw new IllegalArgumentException();
	}

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	public void pcCopyFields (Object from, int[] indices) {
		OftpIsdnServerSettings other = (OftpIsdnServerSettings) from;
		if (other.pcStateManager != pcStateManager) throw new IllegalArgumentException();
		if (pcStateManager == null) throw new IllegalStateException();
		for (int i = 0; i < indices.length; i++) {
			pcCopyField(other, indices[i]);
		}
	}

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	public void readExternal (java.io.ObjectInput in)
		throws java.io.IOException, ClassNotFoundException {
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager)in.readObject());
		this.bindAddresses = (SortedSet) in.readObject();
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(0);
		}
		this.credentials = (Credentials) in.readObject();
		this.dmzZone = (DmzZone) in.readObject();
		this.forwardingEnabled = in.readBoolean();
		this.forwardingRules = (List) in.readObject();
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(4);
		}
		this.id = (String) in.readObject();
		this.isIpAddressCheckEnabled = in.readBoolean();
		this.isIpAddressPartnerMatchEnabled = in.readBoolean();
		this.isSecurityTerminationEnabled = in.readBoolean();
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.localPort = in.readInt();
		this.name = (String) in.readObject();
		this.networkSettings = (NetworkSettings) in.readObject();
		this.readTimeout = in.readLong();
		this.maxThreads = in.readInt();
		this.minThreads = in.readInt();
	}

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	protected void pcReadUnmanaged (java.io.ObjectInput in)
		throws java.io.IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	public void writeExternal (java.io.ObjectOutput out)
		throws java.io.IOException {
		pcWriteUnmanaged(out);
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out)) return;
		} else {
			out.writeObject(pcGetDetachedState());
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
	}

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	protected void pcWriteUnmanaged (java.io.ObjectOutput out)
		throws java.io.IOException {
		super.pcWriteUnmanaged(out);
	}

}
