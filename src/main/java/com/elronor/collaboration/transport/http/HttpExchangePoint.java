/*
 * Holds the settings of an exchange point that sends messages to an HTTP URL: connection, read and
 * response timeouts, an optional response timeout that grows with message size, chunked sending,
 * restart attempts, handling of 102 responses and a custom type. Each setter stores its value and
 * records it through addChange() under a name of the form "Set...". The UnitOfTime accessors
 * convert to and from the millisecond fields. copyInto() and the Externalizable methods carry
 * every persistent field of this class after the superclass's data, so all three must stay in step
 * with the field list.
 */
package com.elronor.collaboration.transport.http;

import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.util.UnitOfTime;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * An exchange point for sending messages to a partner's HTTP URL. It holds the connection,
 * read and response timeouts, the chunking and restart settings and the custom gateway type.
 */
@Entity
@Table(name = "HttpExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class HttpExchangePoint extends ExchangePoint implements Externalizable
{
	/**
	 * The transport type name for the represented type of exchange point.
	 */
	public static final String TRANSPORT_TYPE = ExchangePointType.HTTP.name();

	@Column(name = "AttemptRestarts")
	public boolean attemptRestarts = false;

	/**
	 * Defaults for a new point: 30000 ms is 30 seconds to connect. The read timeout below uses the
	 * same value, and the response timeout defaults to 300000 ms, five minutes.
	 */
	@Column(name = "ConnectTimeoutMs")
	public long connectTimeoutMs = 30000;

	/**
	 * The custom gateway type; 0 is a plain HTTP partner.
	 */
	@Column(name = "CustomType")
	public int customType;

	/**
	 * Starts at 0, so by the accessor's own description, turning on the dynamic timeout alone adds
	 * nothing until a per-megabyte value is set.
	 */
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
		// Returns the HTTP type name fixed when the class loads; this value is also part of
		// createFingerprint().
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
		// A point without a URL shows an empty string instead of null.
		return getUrl() == null ? "" : getUrl();
	}

	@Override
	public void accept(ExchangePointVisitor visitor) throws VisitException
	{
		// Double dispatch: the visitor's HTTP-specific method receives this point.
		visitor.visitHttpExchangePoint(this);
	}

	/**
	 * Based on the transport type and the URL.
	 */
	@Override
	protected int createFingerprint()
	{
		// Two points with the same transport type and URL give the same fingerprint whatever their
		// timeouts or flags. A subclass that reports another transport type gets a different one.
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
		// A null destination is ignored without error. Any other object that is not an
		// HttpExchangePoint fails at the cast below with a ClassCastException, once the superclass
		// has copied its part.
		if (destination == null) {
			return;
		}
		super.copyInto(destination);
		HttpExchangePoint theCopy = (HttpExchangePoint) destination;
		// Fields are assigned directly rather than through the setters, so copying records nothing
		// through addChange().
		theCopy.attemptRestarts = this.attemptRestarts;
		theCopy.connectTimeoutMs = this.connectTimeoutMs;
		theCopy.customType = this.customType;
		theCopy.dynamicResponseTimeoutMsPerMB = this.dynamicResponseTimeoutMsPerMB;
		theCopy.enable102Processing = this.enable102Processing;
		theCopy.readTimeoutMs = this.readTimeoutMs;
		theCopy.responseTimeoutMs = this.responseTimeoutMs;
		theCopy.sendChunked = this.sendChunked;
		theCopy.sendChunkedIfLarge = this.sendChunkedIfLarge;
		theCopy.useDynamicResponseTimeout = this.useDynamicResponseTimeout;
	}

	public boolean isAttemptRestarts()
	{
		return this.attemptRestarts;
	}

	public void setAttemptRestarts(boolean attemptRestarts)
	{
		this.attemptRestarts = attemptRestarts;
		addChange("SetAttemptRestarts", attemptRestarts);
	}

	public long getConnectTimeoutMs()
	{
		return this.connectTimeoutMs;
	}

	public void setConnectTimeoutMs(long connectTimeoutMs)
	{
		this.connectTimeoutMs = connectTimeoutMs;
		addChange("SetConnectTimeoutMs", connectTimeoutMs);
	}

	public UnitOfTime getConnectTimeout()
	{
		// Wraps the stored milliseconds; for example, the default 30000 becomes a UnitOfTime of
		// 30000 ms.
		return UnitOfTime.createMilliseconds(this.connectTimeoutMs);
	}

	public void setConnectTimeout(UnitOfTime connectTimeout)
	{
		// Goes through setConnectTimeoutMs() so the change is recorded. A null argument throws a
		// NullPointerException.
		setConnectTimeoutMs(connectTimeout.toMilliseconds());
	}

	public long getReadTimeoutMs()
	{
		return this.readTimeoutMs;
	}

	public void setReadTimeoutMs(long readTimeoutMs)
	{
		this.readTimeoutMs = readTimeoutMs;
		addChange("SetReadTimeoutMs", readTimeoutMs);
	}

	public UnitOfTime getReadTimeout()
	{
		return UnitOfTime.createMilliseconds(this.readTimeoutMs);
	}

	public void setReadTimeout(UnitOfTime readTimeout)
	{
		setReadTimeoutMs(readTimeout.toMilliseconds());
	}

	public long getResponseTimeoutMs()
	{
		return this.responseTimeoutMs;
	}

	public void setResponseTimeoutMs(long responseTimeoutMs)
	{
		this.responseTimeoutMs = responseTimeoutMs;
		addChange("SetResponseTimeoutMs", responseTimeoutMs);
	}

	public UnitOfTime getResponseTimeout()
	{
		return UnitOfTime.createMilliseconds(this.responseTimeoutMs);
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
		return this.useDynamicResponseTimeout;
	}

	public void setUseDynamicResponseTimeout(boolean useDynamicResponseTimeout)
	{
		this.useDynamicResponseTimeout = useDynamicResponseTimeout;
		addChange("SetUseDynamicResponseTimeout", useDynamicResponseTimeout);
	}

	public long getDynamicResponseTimeoutMsPerMB()
	{
		return this.dynamicResponseTimeoutMsPerMB;
	}

	public void setDynamicResponseTimeoutMsPerMB(long dynamicResponseTimeoutMsPerMB)
	{
		this.dynamicResponseTimeoutMsPerMB = dynamicResponseTimeoutMsPerMB;
		addChange("SetDynamicResponseTimeoutMsPerMB", dynamicResponseTimeoutMsPerMB);
	}

	public boolean isSendChunked()
	{
		return this.sendChunked;
	}

	public void setSendChunked(boolean sendChunked)
	{
		this.sendChunked = sendChunked;
		addChange("SetSendChunked", sendChunked);
	}

	public boolean isSendChunkedIfLarge()
	{
		return this.sendChunkedIfLarge;
	}

	public void setSendChunkedIfLarge(boolean sendChunkedIfLarge)
	{
		this.sendChunkedIfLarge = sendChunkedIfLarge;
		addChange("SetSendChunkedIfLarge", sendChunkedIfLarge);
	}

	/**
	 * Whether interim "102 Processing" responses are honoured while waiting for the response.
	 */
	public boolean is102ProcessingEnabled()
	{
		// Stored in the Enable102Processing column but read and written through
		// is/set102ProcessingEnabled.
		return this.enable102Processing;
	}

	public void set102ProcessingEnabled(boolean enable102Processing)
	{
		this.enable102Processing = enable102Processing;
		addChange("Set102ProcessingEnabled", enable102Processing);
	}

	public int getCustomType()
	{
		return this.customType;
	}

	public void setCustomType(int customType)
	{
		this.customType = customType;
		// No range is checked, so any int, not only 0 for plain HTTP, is stored and recorded.
		addChange("SetCustomType", customType);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		// Read in the same order and with the same types (boolean, long, int) that writeExternal()
		// writes; a change to one list must be made to the other.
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

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		// The superclass writes first so that readExternal() reads its data back before these
		// fields.
		super.writeExternal(output);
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
}
