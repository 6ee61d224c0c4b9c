package com.elronor.collaboration.transport.http;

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
import com.elronor.util.UnitOfTime;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * An exchange point for sending messages to a partner's HTTP URL. It holds the connection,
 * read and response timeouts, the chunking and restart settings and the custom gateway type.
 */
@Entity
@Table(name = "HttpExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class HttpExchangePoint extends ExchangePoint implements PersistenceCapable, Externalizable
{
	/**
	 * The transport type name for the represented type of exchange point.
	 */
	public static final String TRANSPORT_TYPE = ExchangePointType.HTTP.name();

	@Column(name = "AttemptRestarts")
	public boolean attemptRestarts = false;

	@Column(name = "ConnectTimeoutMs")
	public long connectTimeoutMs = 30000;

	/**
	 * The custom gateway type; 0 is a plain HTTP partner.
	 */
	@Column(name = "CustomType")
	public int customType;

	@Column(name = "DynamicResponseTimeoutMsPerMB")
	public long dynamicResponseTimeoutMsPerMB;

	@Column(name = "Enable102Processing")
	public boolean enable102Processing;

	@Column(name = "ReadTimeoutMs")
	public long readTimeoutMs = 30000;

	@Column(name = "ResponseTimeoutMs")
	public long responseTimeoutMs = 300000;

	@Column(name = "SendChunked")
	public boolean sendChunked;

	@Column(name = "SendChunkedIfLarge")
	public boolean sendChunkedIfLarge;

	@Column(name = "UseDynamicResponseTimeout")
	public boolean useDynamicResponseTimeout;

	public HttpExchangePoint()
	{
	}

	@Override
	public String getTransportType()
	{
		return TRANSPORT_TYPE;
	}

	/**
	 * False for plain HTTP; HttpsExchangePoint answers true.
	 */
	public boolean isSsl()
	{
		return false;
	}

	@Override
	public String getUrlForDisplay()
	{
		return getUrl() == null ? "" : getUrl();
	}

	@Override
	public void accept(ExchangePointVisitor visitor) throws VisitException
	{
		visitor.visitHttpExchangePoint(this);
	}

	/**
	 * Based on the transport type and the URL.
	 */
	@Override
	protected int createFingerprint()
	{
		return new HashCodeBuilder().append(getTransportType()).append(getUrl()).toHashCode();
	}

	@Override
	public Object copy()
	{
		HttpExchangePoint theCopy = new HttpExchangePoint();
		copyInto(theCopy);
		return theCopy;
	}

	@Override
	public void copyInto(Object destination)
	{
		if (destination == null) {
			return;
		}
		super.copyInto(destination);
		HttpExchangePoint theCopy = (HttpExchangePoint) destination;
		pcSetattemptRestarts(theCopy, pcGetattemptRestarts(this));
		pcSetconnectTimeoutMs(theCopy, pcGetconnectTimeoutMs(this));
		pcSetcustomType(theCopy, pcGetcustomType(this));
		pcSetdynamicResponseTimeoutMsPerMB(theCopy, pcGetdynamicResponseTimeoutMsPerMB(this));
		pcSetenable102Processing(theCopy, pcGetenable102Processing(this));
		pcSetreadTimeoutMs(theCopy, pcGetreadTimeoutMs(this));
		pcSetresponseTimeoutMs(theCopy, pcGetresponseTimeoutMs(this));
		pcSetsendChunked(theCopy, pcGetsendChunked(this));
		pcSetsendChunkedIfLarge(theCopy, pcGetsendChunkedIfLarge(this));
		pcSetuseDynamicResponseTimeout(theCopy, pcGetuseDynamicResponseTimeout(this));
	}

	public boolean isAttemptRestarts()
	{
		return pcGetattemptRestarts(this);
	}

	public void setAttemptRestarts(boolean attemptRestarts)
	{
		pcSetattemptRestarts(this, attemptRestarts);
		addChange("SetAttemptRestarts", attemptRestarts);
	}

	public long getConnectTimeoutMs()
	{
		return pcGetconnectTimeoutMs(this);
	}

	public void setConnectTimeoutMs(long connectTimeoutMs)
	{
		pcSetconnectTimeoutMs(this, connectTimeoutMs);
		addChange("SetConnectTimeoutMs", connectTimeoutMs);
	}

	public UnitOfTime getConnectTimeout()
	{
		return UnitOfTime.createMilliseconds(pcGetconnectTimeoutMs(this));
	}

	public void setConnectTimeout(UnitOfTime connectTimeout)
	{
		setConnectTimeoutMs(connectTimeout.toMilliseconds());
	}

	public long getReadTimeoutMs()
	{
		return pcGetreadTimeoutMs(this);
	}

	public void setReadTimeoutMs(long readTimeoutMs)
	{
		pcSetreadTimeoutMs(this, readTimeoutMs);
		addChange("SetReadTimeoutMs", readTimeoutMs);
	}

	public UnitOfTime getReadTimeout()
	{
		return UnitOfTime.createMilliseconds(pcGetreadTimeoutMs(this));
	}

	public void setReadTimeout(UnitOfTime readTimeout)
	{
		setReadTimeoutMs(readTimeout.toMilliseconds());
	}

	public long getResponseTimeoutMs()
	{
		return pcGetresponseTimeoutMs(this);
	}

	public void setResponseTimeoutMs(long responseTimeoutMs)
	{
		pcSetresponseTimeoutMs(this, responseTimeoutMs);
		addChange("SetResponseTimeoutMs", responseTimeoutMs);
	}

	public UnitOfTime getResponseTimeout()
	{
		return UnitOfTime.createMilliseconds(pcGetresponseTimeoutMs(this));
	}

	public void setResponseTimeout(UnitOfTime responseTimeout)
	{
		setResponseTimeoutMs(responseTimeout.toMilliseconds());
	}

	/**
	 * Whether the response timeout grows with the message size, by
	 * {@link #getDynamicResponseTimeoutMsPerMB()} for each megabyte.
	 */
	public boolean useDynamicResponseTimeout()
	{
		return pcGetuseDynamicResponseTimeout(this);
	}

	public void setUseDynamicResponseTimeout(boolean useDynamicResponseTimeout)
	{
		pcSetuseDynamicResponseTimeout(this, useDynamicResponseTimeout);
		addChange("SetUseDynamicResponseTimeout", useDynamicResponseTimeout);
	}

	public long getDynamicResponseTimeoutMsPerMB()
	{
		return pcGetdynamicResponseTimeoutMsPerMB(this);
	}

	public void setDynamicResponseTimeoutMsPerMB(long dynamicResponseTimeoutMsPerMB)
	{
		pcSetdynamicResponseTimeoutMsPerMB(this, dynamicResponseTimeoutMsPerMB);
		addChange("SetDynamicResponseTimeoutMsPerMB", dynamicResponseTimeoutMsPerMB);
	}

	public boolean isSendChunked()
	{
		return pcGetsendChunked(this);
	}

	public void setSendChunked(boolean sendChunked)
	{
		pcSetsendChunked(this, sendChunked);
		addChange("SetSendChunked", sendChunked);
	}

	public boolean isSendChunkedIfLarge()
	{
		return pcGetsendChunkedIfLarge(this);
	}

	public void setSendChunkedIfLarge(boolean sendChunkedIfLarge)
	{
		pcSetsendChunkedIfLarge(this, sendChunkedIfLarge);
		addChange("SetSendChunkedIfLarge", sendChunkedIfLarge);
	}

	/**
	 * Whether interim "102 Processing" responses are honoured while waiting for the response.
	 */
	public boolean is102ProcessingEnabled()
	{
		return pcGetenable102Processing(this);
	}

	public void set102ProcessingEnabled(boolean enable102Processing)
	{
		pcSetenable102Processing(this, enable102Processing);
		addChange("Set102ProcessingEnabled", enable102Processing);
	}

	public int getCustomType()
	{
		return pcGetcustomType(this);
	}

	public void setCustomType(int customType)
	{
		pcSetcustomType(this, customType);
		addChange("SetCustomType", customType);
	}

	protected static int pcGetManagedFieldCount()
	{
		return 10 + ExchangePoint.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int index)
	{
		int i = index - HttpExchangePoint.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcReplaceField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.attemptRestarts = pcStateManager.replaceBooleanField(this, index);
				return;
			case 1:
				this.connectTimeoutMs = pcStateManager.replaceLongField(this, index);
				return;
			case 2:
				this.customType = pcStateManager.replaceIntField(this, index);
				return;
			case 3:
				this.dynamicResponseTimeoutMsPerMB = pcStateManager.replaceLongField(this, index);
				return;
			case 4:
				this.enable102Processing = pcStateManager.replaceBooleanField(this, index);
				return;
			case 5:
				this.readTimeoutMs = pcStateManager.replaceLongField(this, index);
				return;
			case 6:
				this.responseTimeoutMs = pcStateManager.replaceLongField(this, index);
				return;
			case 7:
				this.sendChunked = pcStateManager.replaceBooleanField(this, index);
				return;
			case 8:
				this.sendChunkedIfLarge = pcStateManager.replaceBooleanField(this, index);
				return;
			case 9:
				this.useDynamicResponseTimeout = pcStateManager.replaceBooleanField(this, index);
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcReplaceFields(int[] fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			pcReplaceField(fields[i]);
		}
	}

	@Override
	public void pcProvideField(int index)
	{
		int i = index - HttpExchangePoint.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcProvideField(index);
			return;
		}
		switch (i)
		{
			case 0:
				this.pcStateManager.providedBooleanField(this, index, this.attemptRestarts);
				return;
			case 1:
				this.pcStateManager.providedLongField(this, index, this.connectTimeoutMs);
				return;
			case 2:
				this.pcStateManager.providedIntField(this, index, this.customType);
				return;
			case 3:
				this.pcStateManager.providedLongField(this, index, this.dynamicResponseTimeoutMsPerMB);
				return;
			case 4:
				this.pcStateManager.providedBooleanField(this, index, this.enable102Processing);
				return;
			case 5:
				this.pcStateManager.providedLongField(this, index, this.readTimeoutMs);
				return;
			case 6:
				this.pcStateManager.providedLongField(this, index, this.responseTimeoutMs);
				return;
			case 7:
				this.pcStateManager.providedBooleanField(this, index, this.sendChunked);
				return;
			case 8:
				this.pcStateManager.providedBooleanField(this, index, this.sendChunkedIfLarge);
				return;
			case 9:
				this.pcStateManager.providedBooleanField(this, index, this.useDynamicResponseTimeout);
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcProvideFields(int[] fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			pcProvideField(fields[i]);
		}
	}

	protected void pcCopyField(HttpExchangePoint source, int index)
	{
		int i = index - HttpExchangePoint.pcInheritedFieldCount;
		if (i < 0)
		{
			super.pcCopyField(source, index);
			return;
		}
		switch (i)
		{
			case 0:
				this.attemptRestarts = source.attemptRestarts;
				return;
			case 1:
				this.connectTimeoutMs = source.connectTimeoutMs;
				return;
			case 2:
				this.customType = source.customType;
				return;
			case 3:
				this.dynamicResponseTimeoutMsPerMB = source.dynamicResponseTimeoutMsPerMB;
				return;
			case 4:
				this.enable102Processing = source.enable102Processing;
				return;
			case 5:
				this.readTimeoutMs = source.readTimeoutMs;
				return;
			case 6:
				this.responseTimeoutMs = source.responseTimeoutMs;
				return;
			case 7:
				this.sendChunked = source.sendChunked;
				return;
			case 8:
				this.sendChunkedIfLarge = source.sendChunkedIfLarge;
				return;
			case 9:
				this.useDynamicResponseTimeout = source.useDynamicResponseTimeout;
				return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields(Object other, int[] fields)
	{
		HttpExchangePoint source = (HttpExchangePoint) other;
		if (source.pcStateManager != this.pcStateManager)
		{
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null)
		{
			throw new IllegalStateException();
		}
		for (int i = 0; i < fields.length; i++)
		{
			pcCopyField(source, fields[i]);
		}
	}

	protected static final boolean pcGetattemptRestarts(HttpExchangePoint obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.attemptRestarts;
		}
		obj.pcStateManager.accessingField(HttpExchangePoint.pcInheritedFieldCount + 0);
		return obj.attemptRestarts;
	}

	protected static final void pcSetattemptRestarts(HttpExchangePoint obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.attemptRestarts = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HttpExchangePoint.pcInheritedFieldCount + 0, obj.attemptRestarts, value, 0);
	}

	protected static final long pcGetconnectTimeoutMs(HttpExchangePoint obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.connectTimeoutMs;
		}
		obj.pcStateManager.accessingField(HttpExchangePoint.pcInheritedFieldCount + 1);
		return obj.connectTimeoutMs;
	}

	protected static final void pcSetconnectTimeoutMs(HttpExchangePoint obj, long value)
	{
		if (obj.pcStateManager == null)
		{
			obj.connectTimeoutMs = value;
			return;
		}
		obj.pcStateManager.settingLongField(obj, HttpExchangePoint.pcInheritedFieldCount + 1, obj.connectTimeoutMs, value, 0);
	}

	protected static final int pcGetcustomType(HttpExchangePoint obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.customType;
		}
		obj.pcStateManager.accessingField(HttpExchangePoint.pcInheritedFieldCount + 2);
		return obj.customType;
	}

	protected static final void pcSetcustomType(HttpExchangePoint obj, int value)
	{
		if (obj.pcStateManager == null)
		{
			obj.customType = value;
			return;
		}
		obj.pcStateManager.settingIntField(obj, HttpExchangePoint.pcInheritedFieldCount + 2, obj.customType, value, 0);
	}

	protected static final long pcGetdynamicResponseTimeoutMsPerMB(HttpExchangePoint obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.dynamicResponseTimeoutMsPerMB;
		}
		obj.pcStateManager.accessingField(HttpExchangePoint.pcInheritedFieldCount + 3);
		return obj.dynamicResponseTimeoutMsPerMB;
	}

	protected static final void pcSetdynamicResponseTimeoutMsPerMB(HttpExchangePoint obj, long value)
	{
		if (obj.pcStateManager == null)
		{
			obj.dynamicResponseTimeoutMsPerMB = value;
			return;
		}
		obj.pcStateManager.settingLongField(obj, HttpExchangePoint.pcInheritedFieldCount + 3, obj.dynamicResponseTimeoutMsPerMB, value, 0);
	}

	protected static final boolean pcGetenable102Processing(HttpExchangePoint obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.enable102Processing;
		}
		obj.pcStateManager.accessingField(HttpExchangePoint.pcInheritedFieldCount + 4);
		return obj.enable102Processing;
	}

	protected static final void pcSetenable102Processing(HttpExchangePoint obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.enable102Processing = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HttpExchangePoint.pcInheritedFieldCount + 4, obj.enable102Processing, value, 0);
	}

	protected static final long pcGetreadTimeoutMs(HttpExchangePoint obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.readTimeoutMs;
		}
		obj.pcStateManager.accessingField(HttpExchangePoint.pcInheritedFieldCount + 5);
		return obj.readTimeoutMs;
	}

	protected static final void pcSetreadTimeoutMs(HttpExchangePoint obj, long value)
	{
		if (obj.pcStateManager == null)
		{
			obj.readTimeoutMs = value;
			return;
		}
		obj.pcStateManager.settingLongField(obj, HttpExchangePoint.pcInheritedFieldCount + 5, obj.readTimeoutMs, value, 0);
	}

	protected static final long pcGetresponseTimeoutMs(HttpExchangePoint obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.responseTimeoutMs;
		}
		obj.pcStateManager.accessingField(HttpExchangePoint.pcInheritedFieldCount + 6);
		return obj.responseTimeoutMs;
	}

	protected static final void pcSetresponseTimeoutMs(HttpExchangePoint obj, long value)
	{
		if (obj.pcStateManager == null)
		{
			obj.responseTimeoutMs = value;
			return;
		}
		obj.pcStateManager.settingLongField(obj, HttpExchangePoint.pcInheritedFieldCount + 6, obj.responseTimeoutMs, value, 0);
	}

	protected static final boolean pcGetsendChunked(HttpExchangePoint obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.sendChunked;
		}
		obj.pcStateManager.accessingField(HttpExchangePoint.pcInheritedFieldCount + 7);
		return obj.sendChunked;
	}

	protected static final void pcSetsendChunked(HttpExchangePoint obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.sendChunked = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HttpExchangePoint.pcInheritedFieldCount + 7, obj.sendChunked, value, 0);
	}

	protected static final boolean pcGetsendChunkedIfLarge(HttpExchangePoint obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.sendChunkedIfLarge;
		}
		obj.pcStateManager.accessingField(HttpExchangePoint.pcInheritedFieldCount + 8);
		return obj.sendChunkedIfLarge;
	}

	protected static final void pcSetsendChunkedIfLarge(HttpExchangePoint obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.sendChunkedIfLarge = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HttpExchangePoint.pcInheritedFieldCount + 8, obj.sendChunkedIfLarge, value, 0);
	}

	protected static final boolean pcGetuseDynamicResponseTimeout(HttpExchangePoint obj)
	{
		if (obj.pcStateManager == null)
		{
			return obj.useDynamicResponseTimeout;
		}
		obj.pcStateManager.accessingField(HttpExchangePoint.pcInheritedFieldCount + 9);
		return obj.useDynamicResponseTimeout;
	}

	protected static final void pcSetuseDynamicResponseTimeout(HttpExchangePoint obj, boolean value)
	{
		if (obj.pcStateManager == null)
		{
			obj.useDynamicResponseTimeout = value;
			return;
		}
		obj.pcStateManager.settingBooleanField(obj, HttpExchangePoint.pcInheritedFieldCount + 9, obj.useDynamicResponseTimeout, value, 0);
	}

	protected void pcReadUnmanaged(ObjectInput input)
			throws IOException, ClassNotFoundException
	{
		super.pcReadUnmanaged(input);
	}

	@Override
	public void readExternal(ObjectInput input)
			throws IOException, ClassNotFoundException
	{
		pcReadUnmanaged(input);
		pcSetDetachedState(input.readObject());
		pcReplaceStateManager((StateManager) input.readObject());
		this.className = (String) input.readObject();
		this.consumptionProps = (ConsumptionProperties) input.readObject();
		this.dmzZone = (DmzZone) input.readObject();
		this.doBackup = input.readBoolean();
		this.documentService = (DocumentService) input.readObject();
		this.enabled = input.readBoolean();
		this.fingerprint = input.readInt();
		this.friendlyName = (String) input.readObject();
		this.friendlyUrl = (String) input.readObject();
		this.holdMessagesForPickup = input.readBoolean();
		this.inlinePostProcessors = (InlineProcessorList) input.readObject();
		this.inlineProcessors = (InlineProcessorList) input.readObject();
		this.integration = input.readBoolean();
		this.isSequenced = input.readBoolean();
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.maxConcurrentConnections = input.readInt();
		this.maxConsumableFileSize = input.readLong();
		this.maxMessagesPerConnection = input.readInt();
		this.metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) input.readObject();
		this.notifyListeners = input.readBoolean();
		this.owningProtocol = (BusinessProtocol) input.readObject();
		this.party = (Party) input.readObject();
		this.postProcessingScript = (String) input.readObject();
		this.privateExchangePoint = (ExchangePoint) input.readObject();
		this.remoteUrl = (String) input.readObject();
		this.restrictConsumableFileSize = input.readBoolean();
		this.retries = input.readInt();
		this.schedule = (List) input.readObject();
		this.security = (ExchangePointSecurity) input.readObject();
		this.sequenceTimeout = input.readLong();
		this.url = (String) input.readObject();
		this.useCommunityMessageDelivery = input.readBoolean();
		this.attemptRestarts = input.readBoolean();
		this.connectTimeoutMs = input.readLong();
		this.customType = input.readInt();
		this.dynamicResponseTimeoutMsPerMB = input.readLong();
		this.enable102Processing = input.readBoolean();
		this.readTimeoutMs = input.readLong();
		this.responseTimeoutMs = input.readLong();
		this.sendChunked = input.readBoolean();
		this.sendChunkedIfLarge = input.readBoolean();
		this.useDynamicResponseTimeout = input.readBoolean();
	}

	protected void pcWriteUnmanaged(ObjectOutput output)
			throws IOException
	{
		super.pcWriteUnmanaged(output);
	}

	@Override
	public void writeExternal(ObjectOutput output)
			throws IOException
	{
		pcWriteUnmanaged(output);
		if (this.pcStateManager != null)
		{
			if (this.pcStateManager.writeDetached(output)) {
				return;
			}
		}
		else
		{
			output.writeObject(pcGetDetachedState());
			output.writeObject(null);
		}
		output.writeObject(this.className);
		output.writeObject(this.consumptionProps);
		output.writeObject(this.dmzZone);
		output.writeBoolean(this.doBackup);
		output.writeObject(this.documentService);
		output.writeBoolean(this.enabled);
		output.writeInt(this.fingerprint);
		output.writeObject(this.friendlyName);
		output.writeObject(this.friendlyUrl);
		output.writeBoolean(this.holdMessagesForPickup);
		output.writeObject(this.inlinePostProcessors);
		output.writeObject(this.inlineProcessors);
		output.writeBoolean(this.integration);
		output.writeBoolean(this.isSequenced);
		output.writeLong(this.jpaId);
		output.writeInt(this.jpaVersion);
		output.writeInt(this.maxConcurrentConnections);
		output.writeLong(this.maxConsumableFileSize);
		output.writeInt(this.maxMessagesPerConnection);
		output.writeObject(this.metadataTemplateConsumption);
		output.writeBoolean(this.notifyListeners);
		output.writeObject(this.owningProtocol);
		output.writeObject(this.party);
		output.writeObject(this.postProcessingScript);
		output.writeObject(this.privateExchangePoint);
		output.writeObject(this.remoteUrl);
		output.writeBoolean(this.restrictConsumableFileSize);
		output.writeInt(this.retries);
		output.writeObject(this.schedule);
		output.writeObject(this.security);
		output.writeLong(this.sequenceTimeout);
		output.writeObject(this.url);
		output.writeBoolean(this.useCommunityMessageDelivery);
		output.writeBoolean(this.attemptRestarts);
		output.writeLong(this.connectTimeoutMs);
		output.writeInt(this.customType);
		output.writeLong(this.dynamicResponseTimeoutMsPerMB);
		output.writeBoolean(this.enable102Processing);
		output.writeLong(this.readTimeoutMs);
		output.writeLong(this.responseTimeoutMs);
		output.writeBoolean(this.sendChunked);
		output.writeBoolean(this.sendChunkedIfLarge);
		output.writeBoolean(this.useDynamicResponseTimeout);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = ExchangePoint.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {"attemptRestarts", "connectTimeoutMs", "customType", "dynamicResponseTimeoutMsPerMB", "enable102Processing", "readTimeoutMs", "responseTimeoutMs", "sendChunked", "sendChunkedIfLarge", "useDynamicResponseTimeout"};
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags = {26, 26, 26, 26, 26, 26, 26, 26, 26, 26};
	static Class exchangePointClass;
	static Class httpExchangePointClass;

	static
	{
		pcFieldTypes = new Class[] {Boolean.TYPE, Long.TYPE, Integer.TYPE, Long.TYPE, Boolean.TYPE, Long.TYPE, Long.TYPE, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE};
		PCRegistry.register(httpExchangePointClass != null ? httpExchangePointClass : (httpExchangePointClass = classForName("com.elronor.collaboration.transport.http.HttpExchangePoint")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				exchangePointClass != null ? exchangePointClass : (exchangePointClass = classForName("com.elronor.collaboration.transport.ExchangePoint")), "HttpExchangePoint", new HttpExchangePoint());
	}

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	protected void pcClearFields()
	{
		super.pcClearFields();
		this.attemptRestarts = false;
		this.connectTimeoutMs = 0L;
		this.customType = 0;
		this.dynamicResponseTimeoutMsPerMB = 0L;
		this.enable102Processing = false;
		this.readTimeoutMs = 0L;
		this.responseTimeoutMs = 0L;
		this.sendChunked = false;
		this.sendChunkedIfLarge = false;
		this.useDynamicResponseTimeout = false;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
	{
		HttpExchangePoint obj = new HttpExchangePoint();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		return obj;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
	{
		HttpExchangePoint obj = new HttpExchangePoint();
		if (clear)
		{
			obj.pcClearFields();
		}
		obj.pcStateManager = stateManager;
		obj.pcCopyKeyFieldsFromObjectId(objectId);
		return obj;
	}
}
