/*
 * Stores an outbound PeSIT connection configuration as a JPA entity joined to the ExchangePoint
 * table. It holds host, port, timeouts, PeSIT identifiers, file transfer codes and two owned
 * identification settings. Every public getter and setter goes through a static pcGet or pcSet
 * helper; a helper consults the OpenJPA StateManager when the entity is managed and reads or
 * writes the field directly when it is not. isComplete, getRequesterId and getResponderId work out
 * validity and routing identifiers from these settings and from the owning parties. Removing the
 * entity registers a NotifyDelete action, which detaches or removes the linked polling exchange
 * points after commit. writeExternal and readExternal must stream the inherited fields and the
 * local fields in exactly the same order.
 */
package com.elronor.collaboration.transport.pesit;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.haboob.util.DBUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;
import com.elronor.util.UnitOfTime;
import com.elronor.util.UrlUtil;
import com.fortify.annotations.FortifyNotPassword;
import com.fortify.annotations.FortifyNotPrivate;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;

/**
 * Exchange Point that talks with PeSIT servers.
 */
@Entity
@Table(name = "PesitExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class PesitExchangePoint extends ExchangePoint implements PersistenceCapable, Externalizable
{

	/**
	 * Name of the PESIT enum constant, returned by getTransportType for this class; isPolling
	 * compares the runtime transport type against the polling classes' constants instead.
	 */
	public static final String TRANSPORT_TYPE = ExchangePointType.PESIT.name();
	/**
	 * Shared logger; NotifyDelete reports the failures of its post-commit cleanup through it.
	 */
	public static final Logger logger = Logger.getLogger(PesitExchangePoint.class);

	/**
	 * Host name or IP address. isComplete rejects a null, empty or blank value, and the host is
	 * half of the fingerprint, together with the port.
	 */
	@Column(name = "Host")
	@FortifyNotPrivate
	String host;

	/**
	 * The default of 1761 applies only to instances built by the constructor. pcClearFields resets
	 * it to 0, and isComplete treats any port of 0 or less as incomplete.
	 */
	@Column(name = "Port")
	@FortifyNotPrivate
	int port = 1761;

	/**
	 * Stored in milliseconds: 30 * 1000 is 30000, which getConnectTimeout wraps with
	 * UnitOfTime.createMilliseconds to give back a 30-second value.
	 */
	@Column(name = "ConnectTimeout")
	long connectTimeout = 30 * 1000;

	/**
	 * Also stored in milliseconds. The 30000 initializer is overwritten by the constructor's
	 * 120-second setReadTimeout call, so new instances start at 120 seconds.
	 */
	@Column(name = "ReadTimeout")
	long readTimeout = 30 * 1000;

	@Column(name = "PesitSenderID")
	String pesitSenderID;

	/**
	 * For integration exchange points with finalDestinationEnabled false, isComplete requires this
	 * to be non-blank.
	 */
	@Column(name = "PesitReceiverID")
	String pesitReceiverID;

	/**
	 * In getRequesterId this decides whether the local identification replaces the party's default
	 * routing ID. In isComplete it decides whether non-integration, non-polling points also need a
	 * complete local identification.
	 */
	@Column(name = "OverrideCommunitySettings")
	boolean shouldOverrideCommunitySettings;

	@OneToOne(cascade =
	{ CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@JoinColumn(name = "LocalIdentificationOID", nullable = false)
	@Dependent(true)
	PesitIdentificationSettings localIdentification;

	/**
	 * Identification of the remote side, under the same ownership rules. isComplete requires it to
	 * be complete for points that are neither integration nor polling, and getResponderId prefers
	 * its identifier when it is restricted to that ID.
	 */
	@OneToOne(cascade =
	{ CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@JoinColumn(name = "RemoteIdentificationOID", nullable = false)
	@Dependent(true)
	PesitIdentificationSettings remoteIdentification;

	/**
	 * Lets an integration exchange point pass isComplete without a receiver ID.
	 */
	@Column(name = "FinalDestinationEnabled")
	boolean finalDestinationEnabled;

	/**
	 * Stored and copied only; no method in this class reads it apart from its getter.
	 */
	@Column(name = "OverridePasswordSettings")
	@FortifyNotPassword
	boolean shouldOverridePasswordSettings;

	/**
	 * Stored, copied and streamed like the other flags; this class applies no logic to it.
	 */
	@Column(name = "SupportNegativeAcknowledgement")
	boolean supportNegativeAcknowledgement;

	/**
	 * Defaults to 32700, and kbPerSyncPoint and maxOutstandingSyncPoints below default to 1024 and
	 * 3. These defaults exist only after the constructor runs, because pcClearFields sets all of
	 * them to 0 when OpenJPA asks for a cleared instance.
	 */
	@Column(name = "BufferSize")
	int bufferSize = 32700;

	@Column(name = "KbPerSyncPoint")
	int kbPerSyncPoint = 1024;

	@Column(name = "maxOutstandingSyncPoints")
	int maxOutstandingSyncPoints = 3;

	/**
	 * Shown by toString as whether ACKs are expected. NotifyDelete turns it off on linked
	 * integration polling points.
	 */
	@Column(name = "EnableAcks")
	boolean enableAcks;

	@Column(name = "TcpNoDelay")
	boolean tcpNoDelay;

	@Column(name = "LogicalName")
	String logicalName;

	@Column(name = "CustomFilename")
	String customFilename;

	@Column(name = "ServiceParam")
	String serviceParam;

	/**
	 * The integer codes for file type, data encoding, record format, record length, priority and
	 * compression are stored, copied and streamed unchanged; nothing in this class interprets or
	 * validates them.
	 */
	@Column(name = "FileType")
	int fileType;

	@Column(name = "DataEncoding")
	int dataEncoding;

	@Column(name = "RecordFormat")
	int recordFormat;

	@Column(name = "RecordLength")
	int recordLength;

	@Column(name = "Priority")
	int priority;

	@Column(name = "CompressionType")
	int compressionType;

	/**
	 * These four timeouts are whole seconds, unlike connectTimeout and readTimeout, which are
	 * milliseconds. The defaults are 90, 120, 45 and 120 seconds for connection, transfer, network
	 * and protocol.
	 */
	@Column(name = "ConnectionTimeoutSecs")
	int connectionTimeoutSecs = 90;

	@Column(name = "TransferTimeoutSecs")
	int transferTimeoutSecs = 120;

	@Column(name = "NetworkTimeoutSecs")
	int networkTimeoutSecs = 45;

	@Column(name = "ProtocolTimeoutSecs")
	int protocolTimeoutSecs = 120;

	/**
	 * Starts at 0 explicitly, the same value pcClearFields gives it.
	 */
	@Column(name = "AllocationSizePercentage")
	int allocationSizePercentage = 0;

	/**
	 * Link to a polling exchange point. Only persist cascades, so removing this entity does not
	 * remove the polling point. preRemove treats a non-null value here as the trigger for
	 * NotifyDelete.
	 */
	@OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@JoinColumn(name = "PollingExchangePointOID")
	PesitPollingExchangePoint pollingExchangePoint;

	// Getters / Setters / Other helpers
	public PesitExchangePoint()
	{
		// Overrides the 30-second readTimeout initializer with 120 seconds. Because it goes
		// through setReadTimeout, the value is also passed to addChange, and this runs before any
		// state manager is attached.
		setReadTimeout(UnitOfTime.createSeconds(120));
	}

	public String getTransportType()
	{
		return PesitExchangePoint.TRANSPORT_TYPE;
	}

	/**
	 * @return url compatible with the url format utils.
	 */
	public String getUrlForDisplay()
	{
		// The port is turned into a string for buildPeSITUrl; with the defaults the inputs are the
		// host and "1761".
		return UrlUtil.buildPeSITUrl(getHost(), String.valueOf(getPort()));
	}

	/**
	 * Makes an exact copy of this <code>PesitExchangePoint</code>
	 * @return a new <code>PesitExchangePoint</code> instance with the same settings as this
	 * <code>PesitExchangePoint</code>
	 */
	public Object copy()
	{
		// The new instance starts with the constructor defaults, and copyInto then overwrites them
		// with this instance's settings.
		PesitExchangePoint theCopy = new PesitExchangePoint();
		copyInto(theCopy);
		return theCopy;
	}

	public void copyInto(Object destination)
	{
		// A null destination is ignored. A destination that is not a PesitExchangePoint throws
		// ClassCastException at the cast, after the superclass has already copied its part.
		if (destination == null)
			return;

		// Common exchange point fields are copied first, and the PeSIT settings are layered on top
		// of them.
		super.copyInto(destination);
		PesitExchangePoint theCopy = (PesitExchangePoint) destination;
		// Each copy reads and writes through the pc helpers, so a managed source has lazy fields
		// loaded first and a managed copy reports every change to its state manager.
		pcSethost(theCopy, pcGethost(this));
		pcSetport(theCopy, pcGetport(this));
		pcSetpesitSenderID(theCopy, pcGetpesitSenderID(this));
		pcSetpesitReceiverID(theCopy, pcGetpesitReceiverID(this));
		pcSetshouldOverrideCommunitySettings(theCopy, pcGetshouldOverrideCommunitySettings(this));
		// Each identification is copied through its own copy method so the two entities never
		// share a dependent row; a null source leaves the copy's field as constructed.
		if (pcGetlocalIdentification(this) != null)
			pcSetlocalIdentification(theCopy, (PesitIdentificationSettings) pcGetlocalIdentification(this).copy());
		if (pcGetremoteIdentification(this) != null)
			pcSetremoteIdentification(theCopy, (PesitIdentificationSettings) pcGetremoteIdentification(this).copy());
		pcSetfinalDestinationEnabled(theCopy, pcGetfinalDestinationEnabled(this));
		pcSetshouldOverridePasswordSettings(theCopy, pcGetshouldOverridePasswordSettings(this));
		pcSetsupportNegativeAcknowledgement(theCopy, pcGetsupportNegativeAcknowledgement(this));
		pcSetenableAcks(theCopy, pcGetenableAcks(this));
		pcSettcpNoDelay(theCopy, pcGettcpNoDelay(this));
		pcSetlogicalName(theCopy, pcGetlogicalName(this));
		pcSetcustomFilename(theCopy, pcGetcustomFilename(this));
		pcSetserviceParam(theCopy, pcGetserviceParam(this));
		pcSetfileType(theCopy, pcGetfileType(this));
		pcSetdataEncoding(theCopy, pcGetdataEncoding(this));
		pcSetrecordLength(theCopy, pcGetrecordLength(this));
		pcSetrecordFormat(theCopy, pcGetrecordFormat(this));
		pcSetcompressionType(theCopy, pcGetcompressionType(this));
		pcSetpriority(theCopy, pcGetpriority(this));
		pcSetconnectTimeout(theCopy, pcGetconnectTimeout(this));
		pcSetreadTimeout(theCopy, pcGetreadTimeout(this));
		pcSetmaxOutstandingSyncPoints(theCopy, pcGetmaxOutstandingSyncPoints(this));
		pcSetkbPerSyncPoint(theCopy, pcGetkbPerSyncPoint(this));
		pcSetbufferSize(theCopy, pcGetbufferSize(this));
		pcSetconnectionTimeoutSecs(theCopy, pcGetconnectionTimeoutSecs(this));
		pcSettransferTimeoutSecs(theCopy, pcGettransferTimeoutSecs(this));
		pcSetnetworkTimeoutSecs(theCopy, pcGetnetworkTimeoutSecs(this));
		pcSetprotocolTimeoutSecs(theCopy, pcGetprotocolTimeoutSecs(this));
		pcSetallocationSizePercentage(theCopy, pcGetallocationSizePercentage(this));
	}

	/**
	 * @return host name or IP address
	 */
	public String getHost()
	{
		return pcGethost(this);
	}

	/**
	 * @param host host name or IP address
	 */
	public void setHost(String host)
	{
		// Writes through pcSethost and then hands the new value to addChange under "SetHost". In
		// this class only the host, the port, the two millisecond timeouts and the polling link
		// call addChange.
		pcSethost(this, host);
		addChange("SetHost", host);
	}

	/**
	 * @return peSIT port number
	 */
	public int getPort()
	{
		return pcGetport(this);
	}

	/**
	 * @param port peSIT port number
	 */
	public void setPort(int port)
	{
		pcSetport(this, port);
		// The port is boxed with Integer.valueOf before it is passed to addChange.
		addChange("SetPort", Integer.valueOf(port));
	}

	/**
	 * @return amount of time to wait for a connect to complete.
	 */
	public UnitOfTime getConnectTimeout()
	{
		// Converts the stored milliseconds back into a UnitOfTime; the default 30000 gives 30
		// seconds.
		return UnitOfTime.createMilliseconds(pcGetconnectTimeout(this));
	}

	/**
	 * @param timeout amount of time to wait for a connect to complete.
	 */
	public void setConnectTimeout(UnitOfTime timeout)
	{
		// A null timeout throws NullPointerException at toMilliseconds before anything is stored.
		// addChange receives the UnitOfTime object itself, not the millisecond count.
		pcSetconnectTimeout(this, timeout.toMilliseconds());
		addChange("SetConnectTimeout", timeout);
	}

	/**
	 * @return amount of time to wait for a read.
	 */
	public UnitOfTime getReadTimeout()
	{
		return UnitOfTime.createMilliseconds(pcGetreadTimeout(this));
	}

	/**
	 * @param timeout amount of time to wait for a read.
	 */
	public void setReadTimeout(UnitOfTime timeout)
	{
		// Same conversion as setConnectTimeout. When called from the constructor there is no state
		// manager yet, so pcSetreadTimeout assigns the field directly.
		pcSetreadTimeout(this, timeout.toMilliseconds());
		addChange("SetReadTimeout", timeout);
	}

	public PesitPollingExchangePoint getPollingExchangePoint()
	{
		return pcGetpollingExchangePoint(this);
	}

	public void setPollingExchangePoint(PesitPollingExchangePoint pollingExchangePoint)
	{
		// A non-null link set here later makes preRemove schedule NotifyDelete for this point.
		pcSetpollingExchangePoint(this, pollingExchangePoint);
		addChange("SetPollingExchangePoint", pollingExchangePoint);
	}

	public boolean isComplete()
	{
		// The checks return false at the first failure. A zero or negative timeout or port counts
		// as missing, so an instance cleared by pcClearFields is never complete.
		if (pcGetconnectTimeout(this) <= 0)
			return false;
		if (pcGetreadTimeout(this) <= 0)
			return false;
		if (pcGetport(this) <= 0)
			return false;
		if (StringUtil.isNullEmptyOrBlank(pcGethost(this)))
			return false;

		// For integration points the condition groups as (not finalDestinationEnabled and blank
		// receiver ID) or local identification incomplete. With finalDestinationEnabled false and
		// a receiver of "  ", the result is false; with finalDestinationEnabled true and a blank
		// receiver, the point passes this step if its local identification is complete.
		if (isIntegration())
		{
			if ((!pcGetfinalDestinationEnabled(this)) && (StringUtil.isNullEmptyOrBlank(pcGetpesitReceiverID(this)))
					|| !getLocalIdentification().isComplete())
			{
				return false;
			}
		}
		else if (!isPolling())
		{
			// Points that are neither integration nor polling need a complete remote
			// identification, and also a complete local one when community settings are
			// overridden. Polling points skip both identification checks.
			if (!getRemoteIdentification().isComplete())
				return false;
			else if (pcGetshouldOverrideCommunitySettings(this) && !getLocalIdentification().isComplete())
				return false;
		}

		// The superclass applies its own rules only after every PeSIT-specific check has passed.
		return super.isComplete();
	}

	public void accept(ExchangePointVisitor visitor)
		throws VisitException
	{
		// Double dispatch: the visitor learns the concrete type through its PeSIT-specific
		// callback.
		visitor.visitPesitExchangePoint(this);
	}

	public String toString()
	{
		// Combines this class's host, port and ACK flag with getUrl and getInExchange from the
		// superclass.
		return "PESIT client (speaker) on host " + getHost() + " talking to: " + getUrl() + " at port " + getPort() +
			getInExchange() + ", expecting ACKs: " + isEnableAcks();
	}

	public String getUIName()
	{
		return "pesit://" + getHost() + ":" + getPort() + (getFriendlyName() != null ? " (" + getFriendlyName() + ")" : "");
	}

	protected int createFingerprint()
	{
		// The fingerprint depends only on the host and port, so two points that differ only in
		// IDs, timeouts or transfer codes get the same value.
		return new HashCodeBuilder().append(getHost()).append(getPort()).toHashCode();
	}

	public String getPesitSenderID()
	{
		return pcGetpesitSenderID(this);
	}

	public void setPesitSenderID(String pesitSenderID)
	{
		// This setter and the other plain setters below only assign through their pc helper; none
		// of them calls addChange.
		pcSetpesitSenderID(this, pesitSenderID);
	}

	public String getPesitReceiverID()
	{
		return pcGetpesitReceiverID(this);
	}

	public void setPesitReceiverID(String pesitReceiverID)
	{
		pcSetpesitReceiverID(this, pesitReceiverID);
	}

	public boolean isEnableAcks()
	{
		return pcGetenableAcks(this);
	}

	public void setEnableAcks(boolean enableAcks)
	{
		pcSetenableAcks(this, enableAcks);
	}

	public String getLogicalName()
	{
		return pcGetlogicalName(this);
	}

	public void setLogicalName(String logicalName)
	{
		pcSetlogicalName(this, logicalName);
	}

	public String getCustomFilename()
	{
		return pcGetcustomFilename(this);
	}

	public void setCustomFilename(String customFilename)
	{
		pcSetcustomFilename(this, customFilename);
	}

	public String getServiceParam()
	{
		return pcGetserviceParam(this);
	}

	public void setServiceParam(String serviceParam)
	{
		pcSetserviceParam(this, serviceParam);
	}

	public int getFileType()
	{
		return pcGetfileType(this);
	}

	public void setFileType(int fileType)
	{
		pcSetfileType(this, fileType);
	}

	public int getDataEncoding()
	{
		return pcGetdataEncoding(this);
	}

	public void setDataEncoding(int dataEncoding)
	{
		pcSetdataEncoding(this, dataEncoding);
	}

	public int getRecordFormat()
	{
		return pcGetrecordFormat(this);
	}

	public void setRecordFormat(int recordFormat)
	{
		pcSetrecordFormat(this, recordFormat);
	}

	public int getRecordLength()
	{
		return pcGetrecordLength(this);
	}

	public void setRecordLength(int recordLength)
	{
		pcSetrecordLength(this, recordLength);
	}

	public int getPriority()
	{
		return pcGetpriority(this);
	}

	public void setPriority(int priority)
	{
		pcSetpriority(this, priority);
	}

	public int getBufferSize()
	{
		return pcGetbufferSize(this);
	}

	public void setBufferSize(int bufferSize)
	{
		pcSetbufferSize(this, bufferSize);
	}

	public int getKbPerSyncPoint()
	{
		return pcGetkbPerSyncPoint(this);
	}

	public void setKbPerSyncPoint(int kbPerSyncPoint)
	{
		pcSetkbPerSyncPoint(this, kbPerSyncPoint);
	}

	public int getMaxOutstandingSyncPoints()
	{
		return pcGetmaxOutstandingSyncPoints(this);
	}

	public void setMaxOutstandingSyncPoints(int maxOutstandingSyncPoints)
	{
		pcSetmaxOutstandingSyncPoints(this, maxOutstandingSyncPoints);
	}

	public boolean getSupportNegativeAcknowledgement()
	{
		return pcGetsupportNegativeAcknowledgement(this);
	}

	public void setSupportNegativeAcknowledgement(boolean nackSupport)
	{
		pcSetsupportNegativeAcknowledgement(this, nackSupport);
	}

	public int getCompressionType()
	{
		return pcGetcompressionType(this);
	}

	public void setCompressionType(int compressionType)
	{
		pcSetcompressionType(this, compressionType);
	}

	public PesitIdentificationSettings getLocalIdentification()
	{
		return pcGetlocalIdentification(this);
	}

	public void setLocalIdentification(PesitIdentificationSettings localIdentification)
	{
		// Replaces the reference without copying it; under @Dependent, a previous value that is no
		// longer referenced can be deleted by OpenJPA.
		pcSetlocalIdentification(this, localIdentification);
	}

	public PesitIdentificationSettings getRemoteIdentification()
	{
		return pcGetremoteIdentification(this);
	}

	public void setRemoteIdentification(PesitIdentificationSettings remoteIdentification)
	{
		pcSetremoteIdentification(this, remoteIdentification);
	}

	public boolean isFinalDestinationEnabled()
	{
		return pcGetfinalDestinationEnabled(this);
	}

	public void setFinalDestinationEnabled(boolean finalDestinationEnabled)
	{
		pcSetfinalDestinationEnabled(this, finalDestinationEnabled);
	}

	public boolean shouldOverridePasswordSettings()
	{
		return pcGetshouldOverridePasswordSettings(this);
	}

	public void setShouldOverridePasswordSettings(boolean shouldOverridePasswordSettings)
	{
		pcSetshouldOverridePasswordSettings(this, shouldOverridePasswordSettings);
	}

	public boolean shouldOverrideCommunitySettings()
	{
		return pcGetshouldOverrideCommunitySettings(this);
	}

	public void setShouldOverrideCommunitySettings(boolean shouldOverrideCommunitySettings)
	{
		pcSetshouldOverrideCommunitySettings(this, shouldOverrideCommunitySettings);
	}

	public int getConnectionTimeoutSecs()
	{
		return pcGetconnectionTimeoutSecs(this);
	}

	public void setConnectionTimeoutSecs(int connectionTimeoutSecs)
	{
		pcSetconnectionTimeoutSecs(this, connectionTimeoutSecs);
	}

	public int getTransferTimeoutSecs()
	{
		return pcGettransferTimeoutSecs(this);
	}

	public void setTransferTimeoutSecs(int transferTimeoutSecs)
	{
		pcSettransferTimeoutSecs(this, transferTimeoutSecs);
	}

	public int getNetworkTimeoutSecs()
	{
		return pcGetnetworkTimeoutSecs(this);
	}

	public void setNetworkTimeoutSecs(int networkTimeoutSecs)
	{
		pcSetnetworkTimeoutSecs(this, networkTimeoutSecs);
	}

	public int getProtocolTimeoutSecs()
	{
		return pcGetprotocolTimeoutSecs(this);
	}

	public void setProtocolTimeoutSecs(int protocolTimeoutSecs)
	{
		pcSetprotocolTimeoutSecs(this, protocolTimeoutSecs);
	}

	public int getAllocationSizePercentage()
	{
		return pcGetallocationSizePercentage(this);
	}

	public void setAllocationSizePercentage(int allocationSizePercentage)
	{
		pcSetallocationSizePercentage(this, allocationSizePercentage);
	}

	public boolean isTcpNoDelay()
	{
		return pcGettcpNoDelay(this);
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		pcSettcpNoDelay(this, tcpNoDelay);
	}

	public String getRequesterId(Party localParty)
	{
		// The default routing ID is computed before the branch, but it is returned only when the
		// override branch is not taken.
		String defaultCommunityId = getDefaultRoutingId(localParty);

		// The override applies only when the flag is set and a local identification with an
		// identifier exists. In that case a restricted identification yields its ID and an
		// unrestricted one yields null, never the default. For example: flag true, restricted, ID
		// "A" gives "A"; flag true, not restricted, gives null; flag false gives the party
		// default.
		if (shouldOverrideCommunitySettings() &&
			getLocalIdentification() != null &&
			getLocalIdentification().getIdentifier() != null)
		{
			if (getLocalIdentification().isRestrictedToId())
				return getLocalIdentification().getIdentifier().getId();
			else
				return null;
		}
		else
		{
			return defaultCommunityId;
		}
	}

	public String getResponderId()
	{
		// The responder uses the owning party's default unless the remote identification has an
		// identifier and is restricted to it. Unlike getRequesterId, no override flag is
		// consulted.
		String defaultPartnerId = getDefaultRoutingId(getOwningParty());

		if (getRemoteIdentification() != null &&
			getRemoteIdentification().getIdentifier() != null &&
			getRemoteIdentification().isRestrictedToId())
		{
			return getRemoteIdentification().getIdentifier().getId();
		}
		else
		{
			return defaultPartnerId;
		}
	}

	protected String getDefaultRoutingId(Party party)
	{
		// A null party, or a party without a default routing ID, gives null, which the two methods
		// above then pass on.
		if (party != null && 
			party.getDefaultRoutingId() != null)
		{
			return party.getDefaultRoutingId().getId();
		}
		else
		{
			return null;
		}
	}

	@Override
	protected void preRemove()
	{
		// Once the delete commits, update the polling exchange points that reference this exchange point
		if (!isDuringImport() && !isPolling() && getPollingExchangePoint() != null)
		{
			// Only the object ID is captured, because NotifyDelete finds the linked polling points
			// through that ID after commit. Imports, polling points themselves and points without
			// a polling link register nothing.
			PersistenceUtil.registerTransactionAction(getEntityManager(), new PesitExchangePoint.NotifyDelete(getIdentity().getObjectId()));
		}
		
		// The superclass removal logic runs after the registration in every case.
		super.preRemove();
	}

	/**
	 * getTransportType is public and can be overridden, so a subclass that reports a polling
	 * transport type makes isComplete skip the identification checks and makes preRemove skip the
	 * notification.
	 */
	private boolean isPolling()
	{
		// polling exchange points are recognised by their transport type
		return getTransportType().equals(PesitPollingExchangePoint.TRANSPORT_TYPE) ||
			getTransportType().equals(PesitTLSPollingExchangePoint.TRANSPORT_TYPE);
	}

	/**
	 * OpenJPA PersistenceCapable contract
	 */
	private static Class exchangePointClass;
	/**
	 * Lazily filled Class caches: classForName sets each one the first time an initializer below
	 * needs it, and later uses reuse it.
	 */
	private static Class stringClass;
	private static Class identificationSettingsClass;
	private static Class pollingExchangePointClass;
	private static Class pesitExchangePointClass;
	/**
	 * Number of managed fields declared by ExchangePoint. A local field's absolute index is this
	 * count plus its position in pcFieldNames; host, for example, is this count plus 10.
	 */
	private static int pcInheritedFieldCount = ExchangePoint.pcGetManagedFieldCount();
	/**
	 * Field names in alphabetical order. A name's position is the relative index used by every
	 * switch and pc helper. Adding a field therefore means updating the names, types, flags, all
	 * switches, pcClearFields, pcGetManagedFieldCount and both externalization methods together.
	 */
	private static String[] pcFieldNames =
	{ "allocationSizePercentage", "bufferSize", "compressionType", "connectTimeout", "connectionTimeoutSecs", "customFilename", "dataEncoding", "enableAcks", "fileType", "finalDestinationEnabled", "host", "kbPerSyncPoint", "localIdentification", "logicalName", "maxOutstandingSyncPoints", "networkTimeoutSecs", "pesitReceiverID", "pesitSenderID", "pollingExchangePoint", "port", "priority", "protocolTimeoutSecs", "readTimeout", "recordFormat", "recordLength", "remoteIdentification", "serviceParam", "shouldOverrideCommunitySettings", "shouldOverridePasswordSettings", "supportNegativeAcknowledgement", "tcpNoDelay", "transferTimeoutSecs" };
	/**
	 * Types in the same order as the names. Primitives use their TYPE constants, and reference
	 * types are resolved once through the cached Class fields.
	 */
	private static Class[] pcFieldTypes =
	{ Integer.TYPE, Integer.TYPE, Integer.TYPE, Long.TYPE, Integer.TYPE, (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), Integer.TYPE, Boolean.TYPE, Integer.TYPE, Boolean.TYPE, (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), Integer.TYPE, (identificationSettingsClass != null) ? identificationSettingsClass : (identificationSettingsClass = classForName("com.elronor.collaboration.transport.pesit.PesitIdentificationSettings")), (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), Integer.TYPE, Integer.TYPE, (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), (pollingExchangePointClass != null) ? pollingExchangePointClass : (pollingExchangePointClass = classForName("com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint")), Integer.TYPE, Integer.TYPE, Integer.TYPE, Long.TYPE, Integer.TYPE, Integer.TYPE, (identificationSettingsClass != null) ? identificationSettingsClass : (identificationSettingsClass = classForName("com.elronor.collaboration.transport.pesit.PesitIdentificationSettings")), (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, Integer.TYPE };
	/**
	 * One flag per field, in the same order as pcFieldNames; the array must stay as long as the
	 * name array.
	 */
	private static byte[] pcFieldFlags =
	{ 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 21, 26, 26, 26, 26, 26, 21, 26, 26, 26, 26, 26, 26, 21, 26, 26, 26, 26, 26, 26 };
	/**
	 * Declares ExchangePoint as the persistent superclass, whose managed fields come before the
	 * ones listed here.
	 */
	private static Class pcPCSuperclass = (exchangePointClass != null) ? exchangePointClass : (exchangePointClass = classForName("com.elronor.collaboration.transport.ExchangePoint"));
	protected transient boolean pcVersionInit;
	static
	{
		// Runs once at class load and registers the metadata together with a template instance,
		// whose pcNewInstance methods can create further instances. Building the template runs the
		// constructor, including setReadTimeout.
		PCRegistry.register((pesitExchangePointClass != null) ? pesitExchangePointClass : (pesitExchangePointClass = classForName("com.elronor.collaboration.transport.pesit.PesitExchangePoint")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PesitExchangePoint", new PesitExchangePoint());
	}

	public int pcGetEnhancementContractVersion()
	{
		// Tells OpenJPA which version of the PersistenceCapable contract these methods follow.
		return 2;
	}

	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			// A missing class becomes NoClassDefFoundError, so a failure during the static
			// initializers stops this class from loading.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	@Override
	protected void pcClearFields()
	{
		// Inherited fields are cleared first. Every local field then gets its Java default,
		// replacing initializer values such as port 1761 and bufferSize 32700, so only loaded data
		// fills the instance.
		super.pcClearFields();
		allocationSizePercentage = 0;
		bufferSize = 0;
		compressionType = 0;
		connectTimeout = 0L;
		connectionTimeoutSecs = 0;
		customFilename = null;
		dataEncoding = 0;
		enableAcks = false;
		fileType = 0;
		finalDestinationEnabled = false;
		host = null;
		kbPerSyncPoint = 0;
		localIdentification = null;
		logicalName = null;
		maxOutstandingSyncPoints = 0;
		networkTimeoutSecs = 0;
		pesitReceiverID = null;
		pesitSenderID = null;
		pollingExchangePoint = null;
		port = 0;
		priority = 0;
		protocolTimeoutSecs = 0;
		readTimeout = 0L;
		recordFormat = 0;
		recordLength = 0;
		remoteIdentification = null;
		serviceParam = null;
		shouldOverrideCommunitySettings = false;
		shouldOverridePasswordSettings = false;
		supportNegativeAcknowledgement = false;
		tcpNoDelay = false;
		transferTimeoutSecs = 0;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
	{
		// The constructor defaults apply first, then the optional clearing. The state manager is
		// assigned directly, and the key fields are copied from the given object ID.
		PesitExchangePoint pc = new PesitExchangePoint();
		if (clear)
		{
			pc.pcClearFields();
		}
		pc.pcStateManager = sm;
		pc.pcCopyKeyFieldsFromObjectId(oid);
		return pc;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
	{
		PesitExchangePoint pc = new PesitExchangePoint();
		if (clear)
		{
			pc.pcClearFields();
		}
		// Same as the overload above but without an object ID, so no key fields are set.
		pc.pcStateManager = sm;
		return pc;
	}

	protected static int pcGetManagedFieldCount()
	{
		// 32 matches the length of pcFieldNames; added to the inherited count, it gives any
		// subclass its starting index.
		return 32 + ExchangePoint.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int field)
	{
		// Converts the absolute index into this class's relative one; a negative value belongs to
		// ExchangePoint. For example, pcInheritedFieldCount + 19 gives 19, which reloads the port
		// from the state manager.
		int relativeField = field - pcInheritedFieldCount;
		if (relativeField < 0)
		{
			super.pcReplaceField(field);
			return;
		}

		// Each case takes the typed value from the state manager and writes it into the raw field;
		// object fields are cast to their concrete entity type.
		switch (relativeField)
		{
		case 0:
			this.allocationSizePercentage = pcStateManager.replaceIntField(this, field);
			return;
		case 1:
			this.bufferSize = pcStateManager.replaceIntField(this, field);
			return;
		case 2:
			this.compressionType = pcStateManager.replaceIntField(this, field);
			return;
		case 3:
			this.connectTimeout = pcStateManager.replaceLongField(this, field);
			return;
		case 4:
			this.connectionTimeoutSecs = pcStateManager.replaceIntField(this, field);
			return;
		case 5:
			this.customFilename = pcStateManager.replaceStringField(this, field);
			return;
		case 6:
			this.dataEncoding = pcStateManager.replaceIntField(this, field);
			return;
		case 7:
			this.enableAcks = pcStateManager.replaceBooleanField(this, field);
			return;
		case 8:
			this.fileType = pcStateManager.replaceIntField(this, field);
			return;
		case 9:
			this.finalDestinationEnabled = pcStateManager.replaceBooleanField(this, field);
			return;
		case 10:
			this.host = pcStateManager.replaceStringField(this, field);
			return;
		case 11:
			this.kbPerSyncPoint = pcStateManager.replaceIntField(this, field);
			return;
		case 12:
			this.localIdentification = ((PesitIdentificationSettings) pcStateManager.replaceObjectField(this, field));
			return;
		case 13:
			this.logicalName = pcStateManager.replaceStringField(this, field);
			return;
		case 14:
			this.maxOutstandingSyncPoints = pcStateManager.replaceIntField(this, field);
			return;
		case 15:
			this.networkTimeoutSecs = pcStateManager.replaceIntField(this, field);
			return;
		case 16:
			this.pesitReceiverID = pcStateManager.replaceStringField(this, field);
			return;
		case 17:
			this.pesitSenderID = pcStateManager.replaceStringField(this, field);
			return;
		case 18:
			this.pollingExchangePoint = ((PesitPollingExchangePoint) pcStateManager.replaceObjectField(this, field));
			return;
		case 19:
			this.port = pcStateManager.replaceIntField(this, field);
			return;
		case 20:
			this.priority = pcStateManager.replaceIntField(this, field);
			return;
		case 21:
			this.protocolTimeoutSecs = pcStateManager.replaceIntField(this, field);
			return;
		case 22:
			this.readTimeout = pcStateManager.replaceLongField(this, field);
			return;
		case 23:
			this.recordFormat = pcStateManager.replaceIntField(this, field);
			return;
		case 24:
			this.recordLength = pcStateManager.replaceIntField(this, field);
			return;
		case 25:
			this.remoteIdentification = ((PesitIdentificationSettings) pcStateManager.replaceObjectField(this, field));
			return;
		case 26:
			this.serviceParam = pcStateManager.replaceStringField(this, field);
			return;
		case 27:
			this.shouldOverrideCommunitySettings = pcStateManager.replaceBooleanField(this, field);
			return;
		case 28:
			this.shouldOverridePasswordSettings = pcStateManager.replaceBooleanField(this, field);
			return;
		case 29:
			this.supportNegativeAcknowledgement = pcStateManager.replaceBooleanField(this, field);
			return;
		case 30:
			this.tcpNoDelay = pcStateManager.replaceBooleanField(this, field);
			return;
		case 31:
			this.transferTimeoutSecs = pcStateManager.replaceIntField(this, field);
			return;
		}
		// An index past the 32 local fields throws IllegalArgumentException.
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int[] fields)
	{
		// Fields are processed in array order. An invalid index throws partway through, leaving
		// the earlier fields already replaced.
		for (int i = 0; i < fields.length; i++)
			pcReplaceField(fields[i]);
	}

	public void pcProvideField(int field)
	{
		// Hands the raw field values to the state manager. Fields are read directly rather than
		// through the pcGet helpers, so no accessingField call is made.
		int relativeField = field - pcInheritedFieldCount;
		if (relativeField < 0)
		{
			super.pcProvideField(field);
			return;
		}

		switch (relativeField)
		{
		case 0:
			pcStateManager.providedIntField(this, field, this.allocationSizePercentage);
			return;
		case 1:
			pcStateManager.providedIntField(this, field, this.bufferSize);
			return;
		case 2:
			pcStateManager.providedIntField(this, field, this.compressionType);
			return;
		case 3:
			pcStateManager.providedLongField(this, field, this.connectTimeout);
			return;
		case 4:
			pcStateManager.providedIntField(this, field, this.connectionTimeoutSecs);
			return;
		case 5:
			pcStateManager.providedStringField(this, field, this.customFilename);
			return;
		case 6:
			pcStateManager.providedIntField(this, field, this.dataEncoding);
			return;
		case 7:
			pcStateManager.providedBooleanField(this, field, this.enableAcks);
			return;
		case 8:
			pcStateManager.providedIntField(this, field, this.fileType);
			return;
		case 9:
			pcStateManager.providedBooleanField(this, field, this.finalDestinationEnabled);
			return;
		case 10:
			pcStateManager.providedStringField(this, field, this.host);
			return;
		case 11:
			pcStateManager.providedIntField(this, field, this.kbPerSyncPoint);
			return;
		case 12:
			pcStateManager.providedObjectField(this, field, this.localIdentification);
			return;
		case 13:
			pcStateManager.providedStringField(this, field, this.logicalName);
			return;
		case 14:
			pcStateManager.providedIntField(this, field, this.maxOutstandingSyncPoints);
			return;
		case 15:
			pcStateManager.providedIntField(this, field, this.networkTimeoutSecs);
			return;
		case 16:
			pcStateManager.providedStringField(this, field, this.pesitReceiverID);
			return;
		case 17:
			pcStateManager.providedStringField(this, field, this.pesitSenderID);
			return;
		case 18:
			pcStateManager.providedObjectField(this, field, this.pollingExchangePoint);
			return;
		case 19:
			pcStateManager.providedIntField(this, field, this.port);
			return;
		case 20:
			pcStateManager.providedIntField(this, field, this.priority);
			return;
		case 21:
			pcStateManager.providedIntField(this, field, this.protocolTimeoutSecs);
			return;
		case 22:
			pcStateManager.providedLongField(this, field, this.readTimeout);
			return;
		case 23:
			pcStateManager.providedIntField(this, field, this.recordFormat);
			return;
		case 24:
			pcStateManager.providedIntField(this, field, this.recordLength);
			return;
		case 25:
			pcStateManager.providedObjectField(this, field, this.remoteIdentification);
			return;
		case 26:
			pcStateManager.providedStringField(this, field, this.serviceParam);
			return;
		case 27:
			pcStateManager.providedBooleanField(this, field, this.shouldOverrideCommunitySettings);
			return;
		case 28:
			pcStateManager.providedBooleanField(this, field, this.shouldOverridePasswordSettings);
			return;
		case 29:
			pcStateManager.providedBooleanField(this, field, this.supportNegativeAcknowledgement);
			return;
		case 30:
			pcStateManager.providedBooleanField(this, field, this.tcpNoDelay);
			return;
		case 31:
			pcStateManager.providedIntField(this, field, this.transferTimeoutSecs);
			return;
		}
		// As in pcReplaceField, an out-of-range index throws IllegalArgumentException.
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] fields)
	{
		for (int i = 0; i < fields.length; i++)
			pcProvideField(fields[i]);
	}

	protected void pcCopyField(PesitExchangePoint source, int field)
	{
		// Copies raw values from another instance by relative index. References such as
		// localIdentification end up shared, whereas copyInto makes separate copies.
		int relativeField = field - pcInheritedFieldCount;
		if (relativeField < 0)
		{
			super.pcCopyField(source, field);
			return;
		}

		switch (relativeField)
		{
		case 0:
			this.allocationSizePercentage = source.allocationSizePercentage;
			return;
		case 1:
			this.bufferSize = source.bufferSize;
			return;
		case 2:
			this.compressionType = source.compressionType;
			return;
		case 3:
			this.connectTimeout = source.connectTimeout;
			return;
		case 4:
			this.connectionTimeoutSecs = source.connectionTimeoutSecs;
			return;
		case 5:
			this.customFilename = source.customFilename;
			return;
		case 6:
			this.dataEncoding = source.dataEncoding;
			return;
		case 7:
			this.enableAcks = source.enableAcks;
			return;
		case 8:
			this.fileType = source.fileType;
			return;
		case 9:
			this.finalDestinationEnabled = source.finalDestinationEnabled;
			return;
		case 10:
			this.host = source.host;
			return;
		case 11:
			this.kbPerSyncPoint = source.kbPerSyncPoint;
			return;
		case 12:
			this.localIdentification = source.localIdentification;
			return;
		case 13:
			this.logicalName = source.logicalName;
			return;
		case 14:
			this.maxOutstandingSyncPoints = source.maxOutstandingSyncPoints;
			return;
		case 15:
			this.networkTimeoutSecs = source.networkTimeoutSecs;
			return;
		case 16:
			this.pesitReceiverID = source.pesitReceiverID;
			return;
		case 17:
			this.pesitSenderID = source.pesitSenderID;
			return;
		case 18:
			this.pollingExchangePoint = source.pollingExchangePoint;
			return;
		case 19:
			this.port = source.port;
			return;
		case 20:
			this.priority = source.priority;
			return;
		case 21:
			this.protocolTimeoutSecs = source.protocolTimeoutSecs;
			return;
		case 22:
			this.readTimeout = source.readTimeout;
			return;
		case 23:
			this.recordFormat = source.recordFormat;
			return;
		case 24:
			this.recordLength = source.recordLength;
			return;
		case 25:
			this.remoteIdentification = source.remoteIdentification;
			return;
		case 26:
			this.serviceParam = source.serviceParam;
			return;
		case 27:
			this.shouldOverrideCommunitySettings = source.shouldOverrideCommunitySettings;
			return;
		case 28:
			this.shouldOverridePasswordSettings = source.shouldOverridePasswordSettings;
			return;
		case 29:
			this.supportNegativeAcknowledgement = source.supportNegativeAcknowledgement;
			return;
		case 30:
			this.tcpNoDelay = source.tcpNoDelay;
			return;
		case 31:
			this.transferTimeoutSecs = source.transferTimeoutSecs;
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcCopyFields(Object obj, int[] fields)
	{
		// Any other type fails at the cast. Both instances must share one non-null state manager:
		// different managers give IllegalArgumentException, and two unmanaged instances give
		// IllegalStateException.
		PesitExchangePoint other = (PesitExchangePoint) obj;
		if (other.pcStateManager != this.pcStateManager)
			throw new IllegalArgumentException();
		if (this.pcStateManager == null)
		{
			throw new IllegalStateException();
		}
		for (int i = 0; i < fields.length; i++)
			pcCopyField(other, fields[i]);
	}

	private static final int pcGetallocationSizePercentage(PesitExchangePoint instance)
	{
		// An unmanaged instance reads the field directly. A managed one first calls accessingField
		// with the absolute index, pcInheritedFieldCount + 0 here, so OpenJPA can load the value
		// before it is returned.
		if (instance.pcStateManager == null)
			return instance.allocationSizePercentage;
		int i = pcInheritedFieldCount + 0;
		instance.pcStateManager.accessingField(i);
		return instance.allocationSizePercentage;
	}

	private static final void pcSetallocationSizePercentage(PesitExchangePoint instance, int allocationSizePercentage)
	{
		// An unmanaged instance assigns directly. A managed one passes the old and new values to
		// settingIntField and leaves the assignment to the state manager, which writes it back
		// through pcReplaceField.
		if (instance.pcStateManager == null)
		{
			instance.allocationSizePercentage = allocationSizePercentage;
			return;
		}
		// The absolute index must match position 0 in pcFieldNames, or the state manager would
		// track the wrong field.
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 0, instance.allocationSizePercentage, allocationSizePercentage, 0);
	}

	private static final int pcGetbufferSize(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.bufferSize;
		int i = pcInheritedFieldCount + 1;
		instance.pcStateManager.accessingField(i);
		return instance.bufferSize;
	}

	private static final void pcSetbufferSize(PesitExchangePoint instance, int bufferSize)
	{
		if (instance.pcStateManager == null)
		{
			instance.bufferSize = bufferSize;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 1, instance.bufferSize, bufferSize, 0);
	}

	private static final int pcGetcompressionType(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.compressionType;
		int i = pcInheritedFieldCount + 2;
		instance.pcStateManager.accessingField(i);
		return instance.compressionType;
	}

	private static final void pcSetcompressionType(PesitExchangePoint instance, int compressionType)
	{
		if (instance.pcStateManager == null)
		{
			instance.compressionType = compressionType;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 2, instance.compressionType, compressionType, 0);
	}

	private static final long pcGetconnectTimeout(PesitExchangePoint instance)
	{
		// Same pattern, with the long variant, because connectTimeout is stored as milliseconds in
		// a long.
		if (instance.pcStateManager == null)
			return instance.connectTimeout;
		int i = pcInheritedFieldCount + 3;
		instance.pcStateManager.accessingField(i);
		return instance.connectTimeout;
	}

	private static final void pcSetconnectTimeout(PesitExchangePoint instance, long connectTimeout)
	{
		if (instance.pcStateManager == null)
		{
			instance.connectTimeout = connectTimeout;
			return;
		}
		// settingLongField is used here to match the long type declared for this field in
		// pcFieldTypes.
		instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 3, instance.connectTimeout, connectTimeout, 0);
	}

	private static final int pcGetconnectionTimeoutSecs(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.connectionTimeoutSecs;
		int i = pcInheritedFieldCount + 4;
		instance.pcStateManager.accessingField(i);
		return instance.connectionTimeoutSecs;
	}

	private static final void pcSetconnectionTimeoutSecs(PesitExchangePoint instance, int connectionTimeoutSecs)
	{
		if (instance.pcStateManager == null)
		{
			instance.connectionTimeoutSecs = connectionTimeoutSecs;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 4, instance.connectionTimeoutSecs, connectionTimeoutSecs, 0);
	}

	private static final String pcGetcustomFilename(PesitExchangePoint instance)
	{
		// String fields follow the same pattern, through the string variants of the state manager
		// calls.
		if (instance.pcStateManager == null)
			return instance.customFilename;
		int i = pcInheritedFieldCount + 5;
		instance.pcStateManager.accessingField(i);
		return instance.customFilename;
	}

	private static final void pcSetcustomFilename(PesitExchangePoint instance, String customFilename)
	{
		if (instance.pcStateManager == null)
		{
			instance.customFilename = customFilename;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 5, instance.customFilename, customFilename, 0);
	}

	private static final int pcGetdataEncoding(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.dataEncoding;
		int i = pcInheritedFieldCount + 6;
		instance.pcStateManager.accessingField(i);
		return instance.dataEncoding;
	}

	private static final void pcSetdataEncoding(PesitExchangePoint instance, int dataEncoding)
	{
		if (instance.pcStateManager == null)
		{
			instance.dataEncoding = dataEncoding;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 6, instance.dataEncoding, dataEncoding, 0);
	}

	private static final boolean pcGetenableAcks(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.enableAcks;
		int i = pcInheritedFieldCount + 7;
		instance.pcStateManager.accessingField(i);
		return instance.enableAcks;
	}

	private static final void pcSetenableAcks(PesitExchangePoint instance, boolean enableAcks)
	{
		if (instance.pcStateManager == null)
		{
			instance.enableAcks = enableAcks;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 7, instance.enableAcks, enableAcks, 0);
	}

	private static final int pcGetfileType(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.fileType;
		int i = pcInheritedFieldCount + 8;
		instance.pcStateManager.accessingField(i);
		return instance.fileType;
	}

	private static final void pcSetfileType(PesitExchangePoint instance, int fileType)
	{
		if (instance.pcStateManager == null)
		{
			instance.fileType = fileType;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 8, instance.fileType, fileType, 0);
	}

	private static final boolean pcGetfinalDestinationEnabled(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.finalDestinationEnabled;
		int i = pcInheritedFieldCount + 9;
		instance.pcStateManager.accessingField(i);
		return instance.finalDestinationEnabled;
	}

	private static final void pcSetfinalDestinationEnabled(PesitExchangePoint instance, boolean finalDestinationEnabled)
	{
		if (instance.pcStateManager == null)
		{
			instance.finalDestinationEnabled = finalDestinationEnabled;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 9, instance.finalDestinationEnabled, finalDestinationEnabled, 0);
	}

	private static final String pcGethost(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.host;
		// Host is relative field 10, so the state manager sees pcInheritedFieldCount + 10.
		int i = pcInheritedFieldCount + 10;
		instance.pcStateManager.accessingField(i);
		return instance.host;
	}

	private static final void pcSethost(PesitExchangePoint instance, String host)
	{
		if (instance.pcStateManager == null)
		{
			instance.host = host;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 10, instance.host, host, 0);
	}

	private static final int pcGetkbPerSyncPoint(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.kbPerSyncPoint;
		int i = pcInheritedFieldCount + 11;
		instance.pcStateManager.accessingField(i);
		return instance.kbPerSyncPoint;
	}

	private static final void pcSetkbPerSyncPoint(PesitExchangePoint instance, int kbPerSyncPoint)
	{
		if (instance.pcStateManager == null)
		{
			instance.kbPerSyncPoint = kbPerSyncPoint;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 11, instance.kbPerSyncPoint, kbPerSyncPoint, 0);
	}

	private static final PesitIdentificationSettings pcGetlocalIdentification(PesitExchangePoint instance)
	{
		// For this lazily fetched relation, accessingField on a managed instance is what gets the
		// identification loaded before it is returned.
		if (instance.pcStateManager == null)
			return instance.localIdentification;
		int i = pcInheritedFieldCount + 12;
		instance.pcStateManager.accessingField(i);
		return instance.localIdentification;
	}

	private static final void pcSetlocalIdentification(PesitExchangePoint instance, PesitIdentificationSettings localIdentification)
	{
		if (instance.pcStateManager == null)
		{
			instance.localIdentification = localIdentification;
			return;
		}
		// Object-valued setters go through settingObjectField, giving the state manager the old
		// and the new reference.
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 12, instance.localIdentification, localIdentification, 0);
	}

	private static final String pcGetlogicalName(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.logicalName;
		int i = pcInheritedFieldCount + 13;
		instance.pcStateManager.accessingField(i);
		return instance.logicalName;
	}

	private static final void pcSetlogicalName(PesitExchangePoint instance, String logicalName)
	{
		if (instance.pcStateManager == null)
		{
			instance.logicalName = logicalName;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 13, instance.logicalName, logicalName, 0);
	}

	private static final int pcGetmaxOutstandingSyncPoints(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.maxOutstandingSyncPoints;
		int i = pcInheritedFieldCount + 14;
		instance.pcStateManager.accessingField(i);
		return instance.maxOutstandingSyncPoints;
	}

	private static final void pcSetmaxOutstandingSyncPoints(PesitExchangePoint instance, int maxOutstandingSyncPoints)
	{
		if (instance.pcStateManager == null)
		{
			instance.maxOutstandingSyncPoints = maxOutstandingSyncPoints;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 14, instance.maxOutstandingSyncPoints, maxOutstandingSyncPoints, 0);
	}

	private static final int pcGetnetworkTimeoutSecs(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.networkTimeoutSecs;
		int i = pcInheritedFieldCount + 15;
		instance.pcStateManager.accessingField(i);
		return instance.networkTimeoutSecs;
	}

	private static final void pcSetnetworkTimeoutSecs(PesitExchangePoint instance, int networkTimeoutSecs)
	{
		if (instance.pcStateManager == null)
		{
			instance.networkTimeoutSecs = networkTimeoutSecs;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 15, instance.networkTimeoutSecs, networkTimeoutSecs, 0);
	}

	private static final String pcGetpesitReceiverID(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.pesitReceiverID;
		int i = pcInheritedFieldCount + 16;
		instance.pcStateManager.accessingField(i);
		return instance.pesitReceiverID;
	}

	private static final void pcSetpesitReceiverID(PesitExchangePoint instance, String pesitReceiverID)
	{
		if (instance.pcStateManager == null)
		{
			instance.pesitReceiverID = pesitReceiverID;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 16, instance.pesitReceiverID, pesitReceiverID, 0);
	}

	private static final String pcGetpesitSenderID(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.pesitSenderID;
		int i = pcInheritedFieldCount + 17;
		instance.pcStateManager.accessingField(i);
		return instance.pesitSenderID;
	}

	private static final void pcSetpesitSenderID(PesitExchangePoint instance, String pesitSenderID)
	{
		if (instance.pcStateManager == null)
		{
			instance.pesitSenderID = pesitSenderID;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 17, instance.pesitSenderID, pesitSenderID, 0);
	}

	private static final PesitPollingExchangePoint pcGetpollingExchangePoint(PesitExchangePoint instance)
	{
		// The polling link is also lazily fetched, so preRemove's null check on a managed instance
		// first goes through accessingField.
		if (instance.pcStateManager == null)
			return instance.pollingExchangePoint;
		int i = pcInheritedFieldCount + 18;
		instance.pcStateManager.accessingField(i);
		return instance.pollingExchangePoint;
	}

	private static final void pcSetpollingExchangePoint(PesitExchangePoint instance, PesitPollingExchangePoint pollingExchangePoint)
	{
		if (instance.pcStateManager == null)
		{
			instance.pollingExchangePoint = pollingExchangePoint;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 18, instance.pollingExchangePoint, pollingExchangePoint, 0);
	}

	private static final int pcGetport(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.port;
		int i = pcInheritedFieldCount + 19;
		instance.pcStateManager.accessingField(i);
		return instance.port;
	}

	private static final void pcSetport(PesitExchangePoint instance, int port)
	{
		if (instance.pcStateManager == null)
		{
			instance.port = port;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 19, instance.port, port, 0);
	}

	private static final int pcGetpriority(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.priority;
		int i = pcInheritedFieldCount + 20;
		instance.pcStateManager.accessingField(i);
		return instance.priority;
	}

	private static final void pcSetpriority(PesitExchangePoint instance, int priority)
	{
		if (instance.pcStateManager == null)
		{
			instance.priority = priority;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 20, instance.priority, priority, 0);
	}

	private static final int pcGetprotocolTimeoutSecs(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.protocolTimeoutSecs;
		int i = pcInheritedFieldCount + 21;
		instance.pcStateManager.accessingField(i);
		return instance.protocolTimeoutSecs;
	}

	private static final void pcSetprotocolTimeoutSecs(PesitExchangePoint instance, int protocolTimeoutSecs)
	{
		if (instance.pcStateManager == null)
		{
			instance.protocolTimeoutSecs = protocolTimeoutSecs;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 21, instance.protocolTimeoutSecs, protocolTimeoutSecs, 0);
	}

	/**
	 * The read timeout is relative field 22 and is stored in milliseconds as a long.
	 */
	private static final long pcGetreadTimeout(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.readTimeout;
		int i = pcInheritedFieldCount + 22;
		instance.pcStateManager.accessingField(i);
		return instance.readTimeout;
	}

	private static final void pcSetreadTimeout(PesitExchangePoint instance, long readTimeout)
	{
		if (instance.pcStateManager == null)
		{
			instance.readTimeout = readTimeout;
			return;
		}
		instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 22, instance.readTimeout, readTimeout, 0);
	}

	private static final int pcGetrecordFormat(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.recordFormat;
		int i = pcInheritedFieldCount + 23;
		instance.pcStateManager.accessingField(i);
		return instance.recordFormat;
	}

	private static final void pcSetrecordFormat(PesitExchangePoint instance, int recordFormat)
	{
		if (instance.pcStateManager == null)
		{
			instance.recordFormat = recordFormat;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 23, instance.recordFormat, recordFormat, 0);
	}

	private static final int pcGetrecordLength(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.recordLength;
		int i = pcInheritedFieldCount + 24;
		instance.pcStateManager.accessingField(i);
		return instance.recordLength;
	}

	private static final void pcSetrecordLength(PesitExchangePoint instance, int recordLength)
	{
		if (instance.pcStateManager == null)
		{
			instance.recordLength = recordLength;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 24, instance.recordLength, recordLength, 0);
	}

	private static final PesitIdentificationSettings pcGetremoteIdentification(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.remoteIdentification;
		int i = pcInheritedFieldCount + 25;
		instance.pcStateManager.accessingField(i);
		return instance.remoteIdentification;
	}

	private static final void pcSetremoteIdentification(PesitExchangePoint instance, PesitIdentificationSettings remoteIdentification)
	{
		if (instance.pcStateManager == null)
		{
			instance.remoteIdentification = remoteIdentification;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 25, instance.remoteIdentification, remoteIdentification, 0);
	}

	private static final String pcGetserviceParam(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.serviceParam;
		int i = pcInheritedFieldCount + 26;
		instance.pcStateManager.accessingField(i);
		return instance.serviceParam;
	}

	private static final void pcSetserviceParam(PesitExchangePoint instance, String serviceParam)
	{
		if (instance.pcStateManager == null)
		{
			instance.serviceParam = serviceParam;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 26, instance.serviceParam, serviceParam, 0);
	}

	private static final boolean pcGetshouldOverrideCommunitySettings(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.shouldOverrideCommunitySettings;
		int i = pcInheritedFieldCount + 27;
		instance.pcStateManager.accessingField(i);
		return instance.shouldOverrideCommunitySettings;
	}

	private static final void pcSetshouldOverrideCommunitySettings(PesitExchangePoint instance, boolean shouldOverrideCommunitySettings)
	{
		if (instance.pcStateManager == null)
		{
			instance.shouldOverrideCommunitySettings = shouldOverrideCommunitySettings;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 27, instance.shouldOverrideCommunitySettings, shouldOverrideCommunitySettings, 0);
	}

	private static final boolean pcGetshouldOverridePasswordSettings(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.shouldOverridePasswordSettings;
		int i = pcInheritedFieldCount + 28;
		instance.pcStateManager.accessingField(i);
		return instance.shouldOverridePasswordSettings;
	}

	private static final void pcSetshouldOverridePasswordSettings(PesitExchangePoint instance, boolean shouldOverridePasswordSettings)
	{
		if (instance.pcStateManager == null)
		{
			instance.shouldOverridePasswordSettings = shouldOverridePasswordSettings;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 28, instance.shouldOverridePasswordSettings, shouldOverridePasswordSettings, 0);
	}

	private static final boolean pcGetsupportNegativeAcknowledgement(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.supportNegativeAcknowledgement;
		int i = pcInheritedFieldCount + 29;
		instance.pcStateManager.accessingField(i);
		return instance.supportNegativeAcknowledgement;
	}

	private static final void pcSetsupportNegativeAcknowledgement(PesitExchangePoint instance, boolean supportNegativeAcknowledgement)
	{
		if (instance.pcStateManager == null)
		{
			instance.supportNegativeAcknowledgement = supportNegativeAcknowledgement;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 29, instance.supportNegativeAcknowledgement, supportNegativeAcknowledgement, 0);
	}

	private static final boolean pcGettcpNoDelay(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.tcpNoDelay;
		int i = pcInheritedFieldCount + 30;
		instance.pcStateManager.accessingField(i);
		return instance.tcpNoDelay;
	}

	private static final void pcSettcpNoDelay(PesitExchangePoint instance, boolean tcpNoDelay)
	{
		if (instance.pcStateManager == null)
		{
			instance.tcpNoDelay = tcpNoDelay;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 30, instance.tcpNoDelay, tcpNoDelay, 0);
	}

	/**
	 * The last local field, relative index 31, one less than the 32 that pcGetManagedFieldCount
	 * adds.
	 */
	private static final int pcGettransferTimeoutSecs(PesitExchangePoint instance)
	{
		if (instance.pcStateManager == null)
			return instance.transferTimeoutSecs;
		int i = pcInheritedFieldCount + 31;
		instance.pcStateManager.accessingField(i);
		return instance.transferTimeoutSecs;
	}

	private static final void pcSettransferTimeoutSecs(PesitExchangePoint instance, int transferTimeoutSecs)
	{
		if (instance.pcStateManager == null)
		{
			instance.transferTimeoutSecs = transferTimeoutSecs;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 31, instance.transferTimeoutSecs, transferTimeoutSecs, 0);
	}

	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		// Reading mirrors writeExternal exactly: unmanaged data, detached state, state manager,
		// then the inherited fields alphabetically, then the 32 local fields in pcFieldNames
		// order. Any reordering on one side misaligns every later value.
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		// The second object is the state manager, or the null placeholder that writeExternal
		// writes when it has none.
		pcReplaceStateManager((StateManager) in.readObject());
		this.className = ((String) in.readObject());
		this.consumptionProps = ((ConsumptionProperties) in.readObject());
		this.dmzZone = ((DmzZone) in.readObject());
		this.doBackup = in.readBoolean();
		this.documentService = ((DocumentService) in.readObject());
		this.enabled = in.readBoolean();
		this.fingerprint = in.readInt();
		this.friendlyName = ((String) in.readObject());
		this.friendlyUrl = ((String) in.readObject());
		this.holdMessagesForPickup = in.readBoolean();
		this.inlinePostProcessors = ((InlineProcessorList) in.readObject());
		this.inlineProcessors = ((InlineProcessorList) in.readObject());
		this.integration = in.readBoolean();
		this.isSequenced = in.readBoolean();
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.maxConcurrentConnections = in.readInt();
		this.maxConsumableFileSize = in.readLong();
		this.maxMessagesPerConnection = in.readInt();
		this.metadataTemplateConsumption = ((MetadataTemplateConsumptionProperties) in.readObject());
		this.notifyListeners = in.readBoolean();
		this.owningProtocol = ((BusinessProtocol) in.readObject());
		this.party = ((Party) in.readObject());
		this.postProcessingScript = ((String) in.readObject());
		this.privateExchangePoint = ((ExchangePoint) in.readObject());
		this.remoteUrl = ((String) in.readObject());
		this.restrictConsumableFileSize = in.readBoolean();
		this.retries = in.readInt();
		this.schedule = ((List) in.readObject());
		// After the schedule list is read, an attached state manager is notified through
		// proxyDetachedDeserialized before reading continues.
		if (this.pcStateManager != null)
			this.pcStateManager.proxyDetachedDeserialized(28);
		this.security = ((ExchangePointSecurity) in.readObject());
		this.sequenceTimeout = in.readLong();
		this.url = ((String) in.readObject());
		this.useCommunityMessageDelivery = in.readBoolean();
		// Local fields are read straight into the fields, bypassing the pcSet helpers, so nothing
		// is reported to a state manager during deserialization.
		this.allocationSizePercentage = in.readInt();
		this.bufferSize = in.readInt();
		this.compressionType = in.readInt();
		this.connectTimeout = in.readLong();
		this.connectionTimeoutSecs = in.readInt();
		this.customFilename = ((String) in.readObject());
		this.dataEncoding = in.readInt();
		this.enableAcks = in.readBoolean();
		this.fileType = in.readInt();
		this.finalDestinationEnabled = in.readBoolean();
		this.host = ((String) in.readObject());
		this.kbPerSyncPoint = in.readInt();
		this.localIdentification = ((PesitIdentificationSettings) in.readObject());
		this.logicalName = ((String) in.readObject());
		this.maxOutstandingSyncPoints = in.readInt();
		this.networkTimeoutSecs = in.readInt();
		this.pesitReceiverID = ((String) in.readObject());
		this.pesitSenderID = ((String) in.readObject());
		this.pollingExchangePoint = ((PesitPollingExchangePoint) in.readObject());
		this.port = in.readInt();
		this.priority = in.readInt();
		this.protocolTimeoutSecs = in.readInt();
		this.readTimeout = in.readLong();
		this.recordFormat = in.readInt();
		this.recordLength = in.readInt();
		this.remoteIdentification = ((PesitIdentificationSettings) in.readObject());
		this.serviceParam = ((String) in.readObject());
		this.shouldOverrideCommunitySettings = in.readBoolean();
		this.shouldOverridePasswordSettings = in.readBoolean();
		this.supportNegativeAcknowledgement = in.readBoolean();
		this.tcpNoDelay = in.readBoolean();
		this.transferTimeoutSecs = in.readInt();
	}

	protected void pcReadUnmanaged(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		// Only delegates to ExchangePoint; it is paired with pcWriteUnmanaged.
		super.pcReadUnmanaged(in);
	}

	public void writeExternal(ObjectOutput out)
		throws IOException
	{
		// Unmanaged data goes first, matching pcReadUnmanaged at the start of readExternal.
		pcWriteUnmanaged(out);
		if (this.pcStateManager != null)
		{
			// When writeDetached returns true, the state manager has written the object itself,
			// and nothing more is written here.
			if (this.pcStateManager.writeDetached(out))
			{
				return;
			}
		}
		else {
			// Without a state manager, the detached state and a null placeholder fill the two
			// slots that readExternal reads before the field values.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		// Fields are written directly rather than through the pcGet helpers, in the same order
		// that readExternal reads them.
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
		// The local fields follow in pcFieldNames order, from allocationSizePercentage to
		// transferTimeoutSecs.
		out.writeInt(this.allocationSizePercentage);
		out.writeInt(this.bufferSize);
		out.writeInt(this.compressionType);
		out.writeLong(this.connectTimeout);
		out.writeInt(this.connectionTimeoutSecs);
		out.writeObject(this.customFilename);
		out.writeInt(this.dataEncoding);
		out.writeBoolean(this.enableAcks);
		out.writeInt(this.fileType);
		out.writeBoolean(this.finalDestinationEnabled);
		out.writeObject(this.host);
		out.writeInt(this.kbPerSyncPoint);
		out.writeObject(this.localIdentification);
		out.writeObject(this.logicalName);
		out.writeInt(this.maxOutstandingSyncPoints);
		out.writeInt(this.networkTimeoutSecs);
		out.writeObject(this.pesitReceiverID);
		out.writeObject(this.pesitSenderID);
		out.writeObject(this.pollingExchangePoint);
		out.writeInt(this.port);
		out.writeInt(this.priority);
		out.writeInt(this.protocolTimeoutSecs);
		out.writeLong(this.readTimeout);
		out.writeInt(this.recordFormat);
		out.writeInt(this.recordLength);
		out.writeObject(this.remoteIdentification);
		out.writeObject(this.serviceParam);
		out.writeBoolean(this.shouldOverrideCommunitySettings);
		out.writeBoolean(this.shouldOverridePasswordSettings);
		out.writeBoolean(this.supportNegativeAcknowledgement);
		out.writeBoolean(this.tcpNoDelay);
		out.writeInt(this.transferTimeoutSecs);
	}

	protected void pcWriteUnmanaged(ObjectOutput out)
		throws IOException
	{
		// Only delegates to ExchangePoint, keeping the unmanaged section symmetric with
		// pcReadUnmanaged.
		super.pcWriteUnmanaged(out);
	}

	/**
	 * Post-transaction action registered by preRemove; its only state is the deleted point's
	 * object ID.
	 */
	private static final class NotifyDelete
		implements PostTransactionAction
	{
		private long pesitExchangePointOID;

		private NotifyDelete(long pesitExchangePointOID)
		{
			this.pesitExchangePointOID = pesitExchangePointOID;
		}

		public void postCommit()
		{
			// The cleanup runs in a Runnable on a separate EventedThread, and postCommit joins
			// that thread, so the committing caller waits for the cleanup to finish.
			Runnable runnable = new Runnable()
			{
				public void run()
				{
					// The entity manager is obtained inside run, on the new thread, and the JDBC
					// connection comes from it.
					EntityManager entityManager = PersistenceUtil.currentEntityManager();
					Connection conn = null;
					PreparedStatement queryStmt = null;
					ResultSet results = null;

					try
					{
						conn = PersistenceUtil.getConnection(entityManager);
						// Finds every polling exchange point whose ExchangePointOID column holds
						// the deleted point's object ID.
						queryStmt = conn.prepareStatement("SELECT OID FROM PesitPollingExchangePoints WHERE ExchangePointOID = ?");
						queryStmt.setLong(1, pesitExchangePointOID);
						results = queryStmt.executeQuery();
						// The transaction begins after the query has run, so all the changes made
						// in the loop are committed together.
						entityManager.getTransaction().begin();

						while (results.next())
						{
							// Each OID is read as a string for the manager lookup and cast to the
							// polling type; a ClassCastException here is not caught, but the
							// finally block still rolls back and closes.
							PesitPollingExchangePoint ep = (PesitPollingExchangePoint) ExchangePointManager.getInstance()
									.getExchangePoint(results.getString(1));

							// A non-integration polling point has its business protocol removed
							// from the owning party. An integration one is kept, but its ACKs are
							// disabled and its remote link is cleared.
							if (!ep.isIntegration())
							{
								BusinessProtocol bp = BusinessProtocol.getInstance(ep);
								bp.getOwningParty().removeBusinessProtocol(bp);
							}
							else
							{
								ep.setEnableAcks(false);
								ep.setRemotePesitExchangePoint(null);
							}
						}

						// A single commit covers every row; with no matching rows the transaction
						// commits empty.
						entityManager.getTransaction().commit();
					}
					catch (SQLException | ExchangePointManagerException e)
					{
						// SQL and lookup failures are only logged, and the finally block then
						// rolls back the still-active transaction.
						PesitExchangePoint.logger.error("Error running PesitExchangePoint postCommit", e);
					}
					finally
					{
						// Rollback happens only if commit was not reached. The result set,
						// statement and connection are then closed in the reverse of the order
						// they were opened.
						if (entityManager.getTransaction().isActive())
							entityManager.getTransaction().rollback();
						DBUtil.close(results);
						DBUtil.close(queryStmt);
						DBUtil.close(conn);
					}
				}
			};

			// The thread name identifies this cleanup for anything that reports on running
			// threads.
			EventedThread et = new EventedThread(runnable, "PesitExchangePoint$NotifyDelete.postCommit");
			et.start();

			try
			{
				// Blocks until the cleanup thread ends. If interrupted, postCommit returns without
				// waiting further while that thread keeps running.
				et.join();
			}
			catch (InterruptedException e)
			{
			}
		}

		/**
		 * Nothing to do on rollback: the delete never happened, so the linked polling points keep
		 * their current settings.
		 */
		public void postRollback()
		{
		}

	}
}
