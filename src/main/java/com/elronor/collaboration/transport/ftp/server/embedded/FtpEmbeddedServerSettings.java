/*
 * Holds the JPA-persisted settings of an embedded FTP server, adding no persistent fields beyond
 * those of its FTP server superclass and reporting a fixed server type. New instances come from
 * getInstance(), which runs the inherited initialisation, and stored ones are looked up by id
 * through a legacy query. The OpenJPA PersistenceCapable methods register the class with a
 * prototype instance at class load, pass every field number below the inherited count to the
 * superclass and reject the rest. Java serialization is custom: writeExternal and readExternal
 * stream the unmanaged state, the detached state, the state manager and then every inherited field
 * in one fixed order that both methods must keep identical.
 */
package com.elronor.collaboration.transport.ftp.server.embedded;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.transport.NetworkSettings;
import com.elronor.collaboration.transport.ServerSettingsId;
import com.elronor.collaboration.transport.ftp.server.FtpServerSettings;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.SortedSet;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class FtpEmbeddedServerSettings extends FtpServerSettings implements PersistenceCapable, Externalizable {
	
	/**
	 * Returned by getServerType for every instance, whatever its field values.
	 */
	public static final String SERVER_TYPE = "EMBEDDED_FTP";
	
	public FtpEmbeddedServerSettings()
	{
		
	}
	
	/**
	 * Unlike the bare constructor, this runs the inherited initInstance before returning, so it is
	 * the one to use for new settings.
	 */
	public static FtpEmbeddedServerSettings getInstance() {
        FtpEmbeddedServerSettings result = new FtpEmbeddedServerSettings();
        result.initInstance();
        return result;
    }

    /**
     * Matches stored rows whose id equals id.toString() in the current entity manager and casts
     * whatever findFirst returns; a null id throws NullPointerException before any query is built.
     */
    public static FtpEmbeddedServerSettings getInstance(ServerSettingsId id) {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), FtpEmbeddedServerSettings.class);
        query.appendEQ("id", id.toString());
        return (FtpEmbeddedServerSettings) query.findFirst();
    }
	
	/**
	 * The inherited copyInto is enough here because this class declares no fields of its own.
	 */
	public Object copy()
	{
		 FtpEmbeddedServerSettings theCopy = new FtpEmbeddedServerSettings();
		 copyInto((Object)theCopy);
		return theCopy; 
	}

	public String getServerType() {
		return SERVER_TYPE;
	}

	
	
	
	/**
	 * Number of managed fields owned by superclasses; field numbers at or above it would belong to
	 * this class, which has none.
	 */
	private static int pcInheritedFieldCount = FtpServerSettings.pcGetManagedFieldCount ();
	private static String[] pcFieldNames = new String[]{};
	private static Class[] pcFieldTypes = new Class[]{};
	private static byte[] pcFieldFlags = new byte[]{};
	/**
	 * Resolves the superclass lazily through the cached Class field; that field's later
	 * declaration has no initializer, so the value set here is kept.
	 */
	private static Class pcPCSuperclass = FtpEmbeddedServerSettings.ftpServerSettingsClass != null ? FtpEmbeddedServerSettings.ftpServerSettingsClass : (FtpEmbeddedServerSettings.ftpServerSettingsClass = FtpEmbeddedServerSettings.classForName ("com.elronor.collaboration.transport.ftp.server.FtpServerSettings"));
	protected transient boolean pcVersionInit;
	static Class ftpServerSettingsClass;
	static Class ftpEmbeddedServerSettingsClass;
	
	static {
		// Registers the class, its empty field metadata, its persistence-capable superclass, its
		// alias and a prototype instance on which the runtime can call pcNewInstance.
		PCRegistry.register(ftpEmbeddedServerSettingsClass != null ? ftpEmbeddedServerSettingsClass : (ftpEmbeddedServerSettingsClass = classForName("com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerSettings")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "FtpEmbeddedServerSettings",
				new FtpEmbeddedServerSettings());
	}
	
	
	
	                     
	// helper method
	static Class classForName(String name) {
	    // Turns a missing class into NoClassDefFoundError so the static initialisers need not
	    // handle a checked exception.
	    try {
	        return Class.forName(name);
	    }
	    catch (ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
	    }                                           
	}                                               
	                                                
	// interface PersistenceCapable implementation  
	
	public int pcGetEnhancementContractVersion() {
		return 2;
	}
	
	protected void pcClearFields() {           
	    super.pcClearFields();
	}                                          
	                                           
	/**
	 * Builds a fresh instance bound to sm and fills its key fields from oid; clearing is optional
	 * and done wholly by the superclass.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
	    FtpEmbeddedServerSettings result = new FtpEmbeddedServerSettings();
	    if (clear)
	        result.pcClearFields();
	    result.pcStateManager = sm;
	    result.pcCopyKeyFieldsFromObjectId(oid);
	    return result;                         
	}                                          
	                                           
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
	    FtpEmbeddedServerSettings result = new FtpEmbeddedServerSettings();
	    if (clear)
		result.pcClearFields();
	    result.pcStateManager = sm;
	    return result;
	}           
	
	protected static int pcGetManagedFieldCount() {
	    
	    return 0 + FtpServerSettings.pcGetManagedFieldCount();
	}

	
	public void pcReplaceField(int fieldNumber) {
		
		// For example, if the superclass manages 20 fields, field 19 gives -1 and is delegated,
		// while field 20 gives 0 and is rejected because no own field exists.
		int pick = fieldNumber - pcInheritedFieldCount;
		if (pick < 0)
		{
			super.pcReplaceField(fieldNumber);
			return;
		}

		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int[] fields) 
	{
		for(int i=0;i<fields.length;i++)
		{
			pcReplaceField(fields[i]);
		}
	}

	public void pcProvideField(int fieldNumber) 
	{
		int inheritedOffset = fieldNumber - pcInheritedFieldCount;
		if (inheritedOffset < 0) {
			super.pcProvideField (fieldNumber);
			return;
		}
		throw new IllegalArgumentException();
	}
	
	public void pcProvideFields(int[] fields) 
	{
		for(int i=0;i<fields.length;i++)
		{
			pcProvideField(fields[i]);
		}
	}

	protected void pcCopyField(FtpEmbeddedServerSettings obj, int fieldNumber) 
	{
		int rel = fieldNumber - pcInheritedFieldCount;
		if (rel < 0) 
		{
			super.pcCopyField (obj, fieldNumber);
			return;
		} 
		throw new IllegalArgumentException();
	}

	public void pcCopyFields(Object obj, int[] fields) 
	{
		FtpEmbeddedServerSettings other = (FtpEmbeddedServerSettings)obj;
		// Both objects must share one state manager: a mismatch throws IllegalArgumentException
		// first, and only then does a shared null manager throw IllegalStateException.
		if (other.pcStateManager != this.pcStateManager)
		    throw new IllegalArgumentException();
		if (this.pcStateManager == null)
		    throw new IllegalStateException();
		
		for(int i=0;i<fields.length;i++)
		{
			pcCopyField(other, fields[i]);
		}
	}
	
	
	
	//	Externalizable stuff
	
	
	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
	}

	public void readExternal(ObjectInput objInput) throws IOException, ClassNotFoundException {
		
		
		
		// Reads in exactly the order writeExternal writes; any change to one sequence must be
		// mirrored in the other or values land in the wrong fields.
		pcReadUnmanaged(objInput);
		
		this.pcSetDetachedState(objInput.readObject());

		// Second object of the header pair; when the writer had no state manager this is the null
		// placeholder.
		this.pcReplaceStateManager((StateManager) objInput.readObject());
		
		this.bindAddresses = (SortedSet) objInput.readObject(); 
		
		if (this.pcStateManager != null) {
			// Lets the state manager proxy the collection just read; 0 is its field index, counted
			// in this read order from bindAddresses.
			this.pcStateManager.proxyDetachedDeserialized(0);
		}
		
		this.credentials = (Credentials) objInput.readObject();

		this.dmzZone = (DmzZone) objInput.readObject();

		this.forwardingEnabled = objInput.readBoolean();

		this.forwardingRules = (List) objInput.readObject();

		if (this.pcStateManager != null) {
			// Index 4 is forwardingRules: bindAddresses 0, credentials 1, dmzZone 2,
			// forwardingEnabled 3, forwardingRules 4.
			this.pcStateManager.proxyDetachedDeserialized(4);
		}

		this.id = (String) objInput.readObject();
		
		this.isIpAddressCheckEnabled = objInput.readBoolean();
		
		this.isIpAddressPartnerMatchEnabled = objInput.readBoolean();

		this.isSecurityTerminationEnabled = objInput.readBoolean();

		this.jpaId = objInput.readLong();
		
		this.jpaVersion = objInput.readInt();

		this.localPort = objInput.readInt(); 
		
		this.name = (String) objInput.readObject();	
		
		this.networkSettings = (NetworkSettings) objInput.readObject();
		
		this.readTimeout = objInput.readLong();
				
		this.cipherSuites = (List) objInput.readObject();
		
		if (this.pcStateManager != null) {
			// Index 15 is cipherSuites, continuing the count from id at 5 through readTimeout at
			// 14.
			this.pcStateManager.proxyDetachedDeserialized(15);
		}		
		// FtpServerSettings fields start here
		this.implicitSSL = objInput.readBoolean();
		
		this.maxConnections = objInput.readInt();

		this.namespace = (String) objInput.readObject();
		
		this.onlyPassiveMode = objInput.readBoolean();
		
		this.overrideSSL = objInput.readBoolean();
		
		this.passivePorts = (String) objInput.readObject();
		
		this.passiveRemoteHost = (String) objInput.readObject();

		this.remoteHost = (String) objInput.readObject();
		
		this.remotePort = objInput.readInt(); 
	}


	public void writeExternal(ObjectOutput objOutput) throws IOException {
		
		// Unmanaged state goes first so that pcReadUnmanaged at the start of readExternal consumes
		// it before anything else.
		this.pcWriteUnmanaged(objOutput);
		
		if (this.pcStateManager != null) {
			// When the state manager writes the detached form itself and reports true, no field
			// values follow from this method.
			if(this.pcStateManager.writeDetached(objOutput))
				return;
		} 
		else 
		{
			// no state manager
			objOutput.writeObject(this.pcGetDetachedState());
			// Placeholder for the state manager, keeping the stream aligned with the two
			// readObject calls near the start of readExternal.
			objOutput.writeObject(null);
		}


		objOutput.writeObject(this.bindAddresses);
		
		objOutput.writeObject(this.credentials);
		
		objOutput.writeObject(this.dmzZone);

		objOutput.writeBoolean(this.forwardingEnabled);
		
		objOutput.writeObject(this.forwardingRules);
		
		objOutput.writeObject(this.id);

		objOutput.writeBoolean(this.isIpAddressCheckEnabled);
		
		objOutput.writeBoolean(this.isIpAddressPartnerMatchEnabled);
		
		objOutput.writeBoolean(this.isSecurityTerminationEnabled);

		objOutput.writeLong(this.jpaId);
		
		objOutput.writeInt(this.jpaVersion);
		
		objOutput.writeInt(this.localPort); 
		
		objOutput.writeObject(this.name);
		
		objOutput.writeObject(this.networkSettings);
		
		objOutput.writeLong(this.readTimeout);
		
		objOutput.writeObject(this.cipherSuites);
		
		objOutput.writeBoolean(this.implicitSSL);

		objOutput.writeInt(this.maxConnections);
		
		objOutput.writeObject(this.namespace);

		objOutput.writeBoolean(this.onlyPassiveMode);
		 
		objOutput.writeBoolean(this.overrideSSL);
		
		objOutput.writeObject(this.passivePorts);
		
		objOutput.writeObject(this.passiveRemoteHost);
		
		objOutput.writeObject(this.remoteHost);
		
		objOutput.writeInt(this.remotePort); 
	}
}
