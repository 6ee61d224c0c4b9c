package com.elronor.collaboration.transport.sftp.server.embedded;

import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint;
import com.elronor.collaboration.transport.ssh.server.embedded.SshEmbeddedServerSettings;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * The SftpEmbeddedServerExchangePoint represents an exchange point of the embedded SFTP server,
 * using {@link SshEmbeddedServerSettings} as its server settings.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class SftpEmbeddedServerExchangePoint extends SftpServerExchangePoint implements PersistenceCapable,
	Externalizable
{
	/** The name of the class we can use for error, warning, debug messages. */
	public static final String CLASS_NAME = "SftpEmbeddedServerExchangePoint";
	/** Logger to handle any error, debug, performance information for SftpEmbeddedServerExchangePoint. */
	private static final Logger logger =
		Logger.getLogger("com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint");

	/** Transport type string that may be used persisted and reloaded. */
	public static final String TRANSPORT_TYPE = ExchangePointType.SFTP_EMBEDDED_SERVER.name();

	/**
	 * Return the SftpEmbeddedServerExchangePoint associated with the specified id.
	 * @param exchangePointId the exchange point id or null
	 * @return the SftpEmbeddedServerExchangePoint associated with the specified id or null
	 */
	public static SftpEmbeddedServerExchangePoint get(DataStoreIdentity<SftpEmbeddedServerExchangePoint> exchangePointId)
	{
		if (exchangePointId == null)
		{
			return null;
		}
		try
		{
			// find() can resolve the id to another exchange point type. The resulting
			// ClassCastException is caught below and turned into null.
			return exchangePointId.find(PersistenceUtil.currentEntityManager());
		}
		catch (ClassCastException e)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("ExchangePoint is not an SftpEmbeddedServerExchangePoint; id=" +
					exchangePointId);
			}
			return null;
		}
	}

	/**
	 * Returns the server settings of this SftpEmbeddedServerExchangePoint; may return null if
	 * not set.
	 *
	 * @return the server settings (may be null)
	 */
	public 	SshEmbeddedServerSettings getServerSettings()
	{
		return (SshEmbeddedServerSettings) pcGetserverSettings(this);
	}

	/**
	 * Sets the server settings of this SftpEmbeddedServerExchangePoint.
	 * @param serverSettings the server settings to set (may be null)
	 */
	public void setServerSettings(SshEmbeddedServerSettings serverSettings)
	{
		pcSetserverSettings(this, serverSettings);
		// The change is recorded by the settings name, or null when the settings are cleared.
		addChange("SetServerSettings", serverSettings == null ? null : serverSettings.getName());
	}

	/**
	 * Gets the standard String name of the type of this exchange point.
	 *
	 * @return The transport type.
	 */
	public String getTransportType()
	{
		return TRANSPORT_TYPE;
	}

	/**
	 * Accepts the specified visitor.
	 *
	 * @param visitor the visitor to accept.
	 * @throws VisitException if unable to complete the Visitor's work.
	 */
	public void accept(ExchangePointVisitor visitor) throws VisitException
	{
		visitor.visitSftpEmbeddedServerExchangePoint(this);
	}


	/**
	 * Creates and returns a copy of this object.
	 *
	 * @return a copy of this instance
	 */
	public Object copy()
	{
		Object clone = new SftpEmbeddedServerExchangePoint();
		copyInto(clone);
		return clone;
	}

	/**
	 * Copies all fields loaded from persistent storage to the instance of SftpEmbeddedServerExchangePoint in
	 * parameter.
	 *
     * @param obj the SftpEmbeddedServerExchangePoint destination object.
	 */
	public void copyInto(Object obj)
	{
		if (obj == null)
		{
			return;
		}
		super.copyInto(obj);

		// no local fields to set - super.copyInto copies the inherited fields
	}

	/**
	 * @return the remote URL suitable for displaying to a user, or an empty string if no
	 * 		 remote URL is set.
	 */
	public String getUrlForDisplay()
	{
		return (getRemoteUrl() == null ? "" : getRemoteUrl());
	}
	/**
	 * This class declares no managed fields of its own. Every valid field index is therefore below
	 * this inherited count, and the empty arrays below match that.
	 */
	private static int pcInheritedFieldCount = SftpServerExchangePoint.pcGetManagedFieldCount();
	private static String[] pcFieldNames = new String[]{};
	private static Class[] pcFieldTypes = new Class[]{};
	private static byte[] pcFieldFlags = new byte[]{};
	/**
	 * The static fields used here are declared further down without initializers. That way the
	 * value cached here is not reset when their declarations run.
	 */
	private static Class pcPCSuperclass = SftpEmbeddedServerExchangePoint.sftpServerExchangePointClass != null ? SftpEmbeddedServerExchangePoint.sftpServerExchangePointClass : (sftpServerExchangePointClass = classForName("com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint"));
	protected transient boolean pcVersionInit;
	
	/**
	 * These are left without initializers on purpose. An initializer would run after the lines
	 * above and overwrite the Class already cached there.
	 */
	static Class sftpServerExchangePointClass;
	
	static Class sftpEmbeddedServerExchangePointClass;
	static
	{
		// Registers the class metadata with OpenJPA. The prototype instance lets the registry
		// create new instances through pcNewInstance.
		PCRegistry.register(
			(sftpEmbeddedServerExchangePointClass != null ? sftpEmbeddedServerExchangePointClass : (sftpEmbeddedServerExchangePointClass = classForName("com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint"))), 
			pcFieldNames, 
			pcFieldTypes, 
			pcFieldFlags, 
			pcPCSuperclass, 
			"SftpEmbeddedServerExchangePoint", 
			new SftpEmbeddedServerExchangePoint()
		);
		
	}
	
	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}
	
	/**
	 * Turns the checked exception into an Error so this can be called from static initializers.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException exception)
		{
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}
	protected void pcClearFields()
	{
		super.pcClearFields();
	}
	
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
	{
		SftpEmbeddedServerExchangePoint result = new SftpEmbeddedServerExchangePoint();
		
		if (clear)
		{
			result.pcClearFields();
		}
    
		result.pcStateManager = sm;
		// The key fields are filled from the given object id after the state manager is set.
		result.pcCopyKeyFieldsFromObjectId(oid);
		
		return result;
	}
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
	{
		SftpEmbeddedServerExchangePoint result = new SftpEmbeddedServerExchangePoint();
		
		if (clear)
		{
			result.pcClearFields();
		}
    
		result.pcStateManager = sm;
		return result;
	}
	
	protected static int pcGetManagedFieldCount()
	{
		// The + 0 is this class's own managed field count.
		return SftpServerExchangePoint.pcGetManagedFieldCount() + 0;
	}
	
	public void pcReplaceField(int fieldIndex)
	{
		// A non-negative result would name a field of this class, and it has none, so such indexes
		// are rejected.
		int result = fieldIndex - pcInheritedFieldCount;
		
		if (result < 0)
		{
			super.pcReplaceField(fieldIndex);
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	public void pcReplaceFields(int[] fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			pcReplaceField (fields[i]);
		}
	}
	public void pcProvideField(int fieldIndex)
	{
		int result = fieldIndex - pcInheritedFieldCount;
		
		if (result < 0)
		{
			super.pcProvideField(fieldIndex);
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	public void pcProvideFields(int[] fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			pcProvideField (fields[i]);
		}
	}
	protected void pcCopyField(SftpEmbeddedServerExchangePoint fromObject, int fieldIndex)
	{
		int result = fieldIndex - pcInheritedFieldCount;
		
		if (result < 0)
		{
			super.pcCopyField(fromObject, fieldIndex);
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	public void pcCopyFields(Object fromObject, int[] fields)
	{
		// Copying is only allowed between instances under the same, non-null state manager.
		SftpEmbeddedServerExchangePoint obj = (SftpEmbeddedServerExchangePoint) fromObject;
		
		if (obj.pcStateManager != pcStateManager)
		{
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null)
		{
			throw new IllegalStateException();
		}
		for (int i = 0; i < fields.length; i++)
		{
			pcCopyField(obj, fields[i]);
		}
	}
	
	/**
	 * Reads the detached state, the state manager and the persistent fields of this
	 * exchange point.
	 */
	public void readExternal(java.io.ObjectInput oi) throws IOException, ClassNotFoundException
	{
		// The reads must follow exactly the order and types written by writeExternal. Changing one
		// side alone corrupts every later field.
		pcReadUnmanaged(oi);

		// This is paired with the detached-state object and null placeholder written by
		// writeExternal when there is no state manager.
		pcSetDetachedState(oi.readObject());
        pcReplaceStateManager((StateManager)oi.readObject());
        className = (java.lang.String)oi.readObject();
        consumptionProps = (com.elronor.collaboration.transport.ConsumptionProperties)oi.readObject();
        dmzZone = (com.dalrolia.dmznode.DmzZone)oi.readObject();
        doBackup = oi.readBoolean();
        documentService = (com.elronor.collaboration.messagingprofile.DocumentService)oi.readObject();
        enabled = oi.readBoolean();
        fingerprint = oi.readInt();
        friendlyName = (java.lang.String)oi.readObject();
        friendlyUrl = (java.lang.String)oi.readObject();
        holdMessagesForPickup = oi.readBoolean();
        inlinePostProcessors = (com.elronor.collaboration.inlineprocessing.InlineProcessorList)oi.readObject();
        inlineProcessors = (com.elronor.collaboration.inlineprocessing.InlineProcessorList)oi.readObject();
        integration = oi.readBoolean();
        isSequenced = oi.readBoolean();
        jpaId = oi.readLong();
        jpaVersion = oi.readInt();
        maxConcurrentConnections = oi.readInt();
        maxConsumableFileSize = oi.readLong();
        maxMessagesPerConnection = oi.readInt();
        metadataTemplateConsumption = (com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties)oi.readObject();
        notifyListeners = oi.readBoolean();
        owningProtocol = (com.elronor.collaboration.BusinessProtocol)oi.readObject();
        party = (com.elronor.collaboration.Party)oi.readObject();
        postProcessingScript = (java.lang.String)oi.readObject();
        privateExchangePoint = (com.elronor.collaboration.transport.ExchangePoint)oi.readObject();
        remoteUrl = (java.lang.String)oi.readObject();
        restrictConsumableFileSize = oi.readBoolean();
        retries = oi.readInt();
        schedule = (java.util.List)oi.readObject();
        if (pcStateManager != null)
        {
			// 28 is schedule's absolute field index, counting className as 0 in this list. Adding
			// or moving a field ahead of it shifts this number and the ones below.
			pcStateManager.proxyDetachedDeserialized(28);
        }
        security = (com.elronor.collaboration.transport.ExchangePointSecurity)oi.readObject();
        sequenceTimeout = oi.readLong();
        url = (java.lang.String)oi.readObject();
        useCommunityMessageDelivery = oi.readBoolean();
        serverSettings = (com.elronor.collaboration.transport.ServerSettings)oi.readObject();
        alwaysConsumeFromSubdirs = oi.readBoolean();
        deleteAfterDownload = oi.readBoolean();
        metadataHierarchy = (java.util.List)oi.readObject();
        if (pcStateManager != null)
        {
			// 36 is metadataHierarchy's index in the same count.
			pcStateManager.proxyDetachedDeserialized (36);
        }
        modifySftpServerDirectory = oi.readBoolean();
        overwriteIfDuplicate = oi.readBoolean();
        preserveFilename = oi.readBoolean();
        sftpSubdirectories = (java.util.List)oi.readObject();
        if (pcStateManager != null)
        {
			// 40 is sftpSubdirectories' index, the last field in the list.
			pcStateManager.proxyDetachedDeserialized (40);
        }
	}

	protected void pcReadUnmanaged(java.io.ObjectInput oi) throws IOException, ClassNotFoundException
	{
		super.pcReadUnmanaged(oi);
	}

	/**
	 * Writes the detached state, the state manager and the persistent fields of this
	 * exchange point, in the order read by {@link #readExternal(java.io.ObjectInput)}.
	 */
	public void writeExternal(java.io.ObjectOutput oo) throws IOException
	{
		pcWriteUnmanaged(oo);	
		
        if (pcStateManager != null)
        {
			// When the state manager writes the detached form itself, the field list below is
			// skipped entirely.
			if (pcStateManager.writeDetached(oo))
			{
				return;
            }
        }
        else
        {
        	oo.writeObject(pcGetDetachedState());
            // This null fills the slot that readExternal reads as the state manager.
            oo.writeObject(null);
        }

        // The order below must match readExternal field for field, including the int, long and
        // boolean write types.
        oo.writeObject(className);
        oo.writeObject(consumptionProps);
        oo.writeObject(dmzZone);
        oo.writeBoolean(doBackup);
        oo.writeObject (documentService);
        oo.writeBoolean (enabled);
        oo.writeInt (fingerprint);
        oo.writeObject(friendlyName);
        oo.writeObject(friendlyUrl);
        oo.writeBoolean(holdMessagesForPickup);
        oo.writeObject(inlinePostProcessors);
        oo.writeObject(inlineProcessors);
        oo.writeBoolean (integration);
        oo.writeBoolean (isSequenced);
        oo.writeLong(jpaId);
        oo.writeInt(jpaVersion);
        oo.writeInt(maxConcurrentConnections);
        oo.writeLong(maxConsumableFileSize);
        oo.writeInt(maxMessagesPerConnection);
        oo.writeObject(metadataTemplateConsumption);
        oo.writeBoolean(notifyListeners);
        oo.writeObject(owningProtocol);
        oo.writeObject(party);
        oo.writeObject(postProcessingScript);
        oo.writeObject(privateExchangePoint);
        oo.writeObject(remoteUrl);
        oo.writeBoolean(restrictConsumableFileSize);
        oo.writeInt(retries);
        oo.writeObject(schedule);
        oo.writeObject(security);
        oo.writeLong(sequenceTimeout);
        oo.writeObject(url);
        oo.writeBoolean(useCommunityMessageDelivery);
        oo.writeObject(serverSettings);
        oo.writeBoolean(alwaysConsumeFromSubdirs);
        oo.writeBoolean(deleteAfterDownload);
        oo.writeObject(metadataHierarchy);
        oo.writeBoolean(modifySftpServerDirectory);
        oo.writeBoolean(overwriteIfDuplicate);
        oo.writeBoolean(preserveFilename);
        oo.writeObject(sftpSubdirectories);
	}
	protected void pcWriteUnmanaged(java.io.ObjectOutput oo) throws IOException
	{
		super.pcWriteUnmanaged(oo);
	}
}
