package com.elronor.collaboration.transport.oftp;

import com.dalrolia.dmznode.DmzZone;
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
import com.elronor.collaboration.transport.ServerSettings;

import java.io.Externalizable;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * A server exchange point for OFTP connections that use ISDN.  
 * 
 */
@Entity
@Inheritance( strategy=InheritanceType.SINGLE_TABLE )
public class OftpIsdnServerExchangePoint extends OftpServerExchangePoint implements PersistenceCapable, Externalizable
{
	public static final String TRANSPORT_TYPE = ExchangePointType.OFTP_ISDN_SERVER.name(); 

	protected OftpIsdnServerExchangePoint(String version) {
		super(version);
	}
	
	public OftpIsdnServerExchangePoint(boolean requiresSecureAuth, String version)
	{
		super(requiresSecureAuth, version);
	}
	
	@Override
	public String getTransportType() {
		return TRANSPORT_TYPE;
	}

	@Override
	public OftpIsdnServerExchangePoint copy()
	{
		OftpIsdnServerExchangePoint theCopy = new OftpIsdnServerExchangePoint();
		copyInto( theCopy );
		return theCopy;
	}
	
	@Override
	public OftpIsdnServerSettings getServerSettings() {
		return (OftpIsdnServerSettings) pcGetserverSettings(this);
	}
	
	@Override
	public void setServerSettings(OftpServerSettings serverSettings) {
		if( (null != serverSettings) && !(serverSettings instanceof OftpIsdnServerSettings) ) {
			throw new IllegalArgumentException( "Invalid OftpServerSettings type; got " + serverSettings.getClass().getCanonicalName() );
		}
		super.setServerSettings( serverSettings );
	}
	
	/* (non-Javadoc)
	 * @see com.elronor.collaboration.transport.ExchangePoint#accept(com.elronor.collaboration.transport.ExchangePointVisitor)
	 */
	@Override
	public void accept( ExchangePointVisitor visitor ) throws VisitException {
	    visitor.visitOftpIsdnServerExchangePoint( this );
	}

	/* (non-Javadoc)
	 * @see com.elronor.collaboration.transport.oftp.OftpServerExchangePoint#createFingerprint()
	 */
	@Override
	protected int createFingerprint() {
		HashCodeBuilder builder = new HashCodeBuilder();
		builder.append( TRANSPORT_TYPE );
		if( (getServerSettings() != null) && (getServerSettings().getNetworkSettings() != null) ) {
			builder.append( getServerSettings().getNetworkSettings().getListenMSN() );
		}
		return builder.toHashCode();
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj ) return true;
		if( !(obj instanceof OftpIsdnServerExchangePoint) ) return false;
		return super.equals( obj );
	}
	
	@Override
	public int hashCode()
	{
		return 29 * super.hashCode();
	}
	
	/**
	 * {@inheritDoc}
	 * @generated
	 */
	public OftpIsdnServerExchangePoint() {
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
	static Class oftpServerExchangePointClass = null;

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	static Class oftpIsdnServerExchangePointClass = null;

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	private static int pcInheritedFieldCount = OftpServerExchangePoint.pcGetManagedFieldCount();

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
	private static Class pcPCSuperclass = oftpServerExchangePointClass != null ? oftpServerExchangePointClass : (oftpServerExchangePointClass = loadClass("com.elronor.collaboration.transport.oftp.OftpServerExchangePoint"));

	/**
	 * {@inheritDoc}
	 * @generated
	 */
	static {
		PCRegistry.register(
			oftpIsdnServerExchangePointClass != null ? oftpIsdnServerExchangePointClass : (oftpIsdnServerExchangePointClass = loadClass("com.elronor.collaboration.transport.oftp.OftpIsdnServerExchangePoint")),
			pcFieldNames,
			pcFieldTypes,
			pcFieldFlags,
			pcPCSuperclass,
			"OftpIsdnServerExchangePoint",
			new OftpIsdnServerExchangePoint());  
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
		OftpIsdnServerExchangePoint result = new OftpIsdnServerExchangePoint();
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
		OftpIsdnServerExchangePoint result = new OftpIsdnServerExchangePoint();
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
			OftpServerExchangePoint.pcGetManagedFieldCount();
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
	protected void pcCopyField (OftpIsdnServerExchangePoint from, int idx) {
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
		OftpIsdnServerExchangePoint other = (OftpIsdnServerExchangePoint) from;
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
		this.className = (String) in.readObject();
		this.consumptionProps = (ConsumptionProperties) in.readObject();
		this.dmzZone = (DmzZone) in.readObject();
		this.doBackup = in.readBoolean();
		this.documentService = (DocumentService) in.readObject();
		this.enabled = in.readBoolean();
		this.fingerprint = in.readInt();
		this.friendlyName = (String) in.readObject();
		this.friendlyUrl = (String) in.readObject();
		this.holdMessagesForPickup = in.readBoolean();
		this.inlinePostProcessors = (InlineProcessorList) in.readObject();
		this.inlineProcessors = (InlineProcessorList) in.readObject();
		this.integration = in.readBoolean();
		this.isSequenced = in.readBoolean();
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.maxConcurrentConnections = in.readInt();
		this.maxConsumableFileSize = in.readLong();
		this.maxMessagesPerConnection = in.readInt();
		this.metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) in.readObject();
		this.notifyListeners = in.readBoolean();
		this.owningProtocol = (BusinessProtocol) in.readObject();
		this.party = (Party) in.readObject();
		this.postProcessingScript = (String) in.readObject();
		this.privateExchangePoint = (ExchangePoint) in.readObject();
		this.remoteUrl = (String) in.readObject();
		this.restrictConsumableFileSize = in.readBoolean();
		this.retries = in.readInt();
		this.schedule = (List) in.readObject();
		if (pcStateManager != null) {
			pcStateManager.proxyDetachedDeserialized(28);
		}
		this.security = (ExchangePointSecurity) in.readObject();
		this.sequenceTimeout = in.readLong();
		this.url = (String) in.readObject();
		this.useCommunityMessageDelivery = in.readBoolean();
		this.serverSettings = (ServerSettings) in.readObject();
		this.backendGenerateReceipt = in.readBoolean();
		this.creditCounter = in.readInt();
		this.dataExchangeBuffer = in.readInt();
		this.requiresSecureAuth = in.readBoolean();
		this.useRFC2204 = in.readBoolean();
		this.version = (String) in.readObject();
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
		out.writeObject(this.className);
		out.writeObject(this.consumptionProps);
		out.writeObject(this.dmzZone);
		out.writeBoolean(this.doBackup);
		out.writeObject(this.documentService);
		out.writeBoolean(this.enabled);
		out.writeInt(this.fingerprint);
		out.writeObject(this.friendlyName);
		out.writeObject(this.friendlyUrl);
		out.writeBoolean(this.holdMessagesForPickup);
		out.writeObject(this.inlinePostProcessors);
		out.writeObject(this.inlineProcessors);
		out.writeBoolean(this.integration);
		out.writeBoolean(this.isSequenced);
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		out.writeInt(this.maxConcurrentConnections);
		out.writeLong(this.maxConsumableFileSize);
		out.writeInt(this.maxMessagesPerConnection);
		out.writeObject(this.metadataTemplateConsumption);
		out.writeBoolean(this.notifyListeners);
		out.writeObject(this.owningProtocol);
		out.writeObject(this.party);
		out.writeObject(this.postProcessingScript);
		out.writeObject(this.privateExchangePoint);
		out.writeObject(this.remoteUrl);
		out.writeBoolean(this.restrictConsumableFileSize);
		out.writeInt(this.retries);
		out.writeObject(this.schedule);
		out.writeObject(this.security);
		out.writeLong(this.sequenceTimeout);
		out.writeObject(this.url);
		out.writeBoolean(this.useCommunityMessageDelivery);
		out.writeObject(this.serverSettings);
		out.writeBoolean(this.backendGenerateReceipt);
		out.writeInt(this.creditCounter);
		out.writeInt(this.dataExchangeBuffer);
		out.writeBoolean(this.requiresSecureAuth);
		out.writeBoolean(this.useRFC2204);
		out.writeObject(this.version);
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
