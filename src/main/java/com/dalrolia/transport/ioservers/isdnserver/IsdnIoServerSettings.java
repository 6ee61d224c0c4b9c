/*
 * Holds the configuration of the ISDN server. It adds a server MSN to the generic server settings
 * and passes every IsdnIoCommonSettings getter and setter straight to a delegate, which is
 * labelled with this class's name. validate() checks the inherited settings, then the delegate's,
 * then the MSN, and reports any failure as an IoServerSettingsException.
 */
package com.dalrolia.transport.ioservers.isdnserver;

import com.dalrolia.transport.ioservers.IoServerSettings;
import com.dalrolia.transport.ioservers.IoServerSettingsException;
import com.dalrolia.transport.isdn.IsdnIoCommonSettings;
import com.dalrolia.transport.isdn.IsdnIoCommonSettingsDelegate;
import com.dalrolia.transport.isdn.IsdnLink;
import com.elronor.util.AddressUtil;

import java.util.List;

/**
 * IsdnIoServerSettings contains common configuration settings for an IsdnIoServer.
 */
public class IsdnIoServerSettings extends IoServerSettings implements IsdnIoCommonSettings
{
	/**
	 * Starts the MSN error message, labels the delegate and is written out by appendClassName.
	 */
	private static final String CLASS_NAME = "IsdnIoServerSettings";

	/** methods from IsdnIoCommonSettings are redirected to delegate */
	private final IsdnIoCommonSettingsDelegate delegate;

	/** MSN enabled for incoming transfers on the server side. */
	private String serverMSN;

	/**
	 * Create an instance of IsdnIoServerSettings
	 */
	public IsdnIoServerSettings()
	{
		super();
		// The delegate is created here and is final, so the forwarding methods below never see it
		// missing.
		delegate = new IsdnIoCommonSettingsDelegate(CLASS_NAME);
	}

	/**
	 * Null until setServerMSN is called; validate() rejects any value that
	 * AddressUtil.isValidIsdnNumber does not accept.
	 */
	public String getServerMSN()
	{
		return serverMSN;
	}

	public void setServerMSN(String serverMSN)
	{
		this.serverMSN = serverMSN;
	}

	@Override
	public void validate() throws IoServerSettingsException
	{
		// The base checks run first, so a base error is reported before any ISDN-specific one.
		super.validate();

		try
		{
			delegate.validate();
		} catch (IllegalArgumentException ex)
		{
			// The delegate signals bad link or channel values with IllegalArgumentException; only
			// its message is carried into the settings exception, so callers handle one exception
			// type.
			throw new IoServerSettingsException(ex.getMessage());
		}

		// The MSN is checked last, after the link and channel settings have passed.
		if (!AddressUtil.isValidIsdnNumber(serverMSN))
		{
			throw new IoServerSettingsException(CLASS_NAME + " server MSN is invalid: " + serverMSN);
		}
	}

	@Override
	protected void appendClassName(StringBuilder builder)
	{
		builder.append(CLASS_NAME);
	}

	@Override
	protected void buildFieldsString(StringBuilder builder)
	{
		// The base fields come first, then the MSN, then the delegate's ISDN fields.
		super.buildFieldsString(builder);
		builder.append(", serverMSN=").append(serverMSN);
		delegate.buildFieldsString(builder);
	}

	/* ------------ delegate methods (IsdnIoCommonSettings impl) --------------- */
	@Override
	public void addIsdnLink(IsdnLink isdnLink)
	{
		// This object stores none of the link, channel, window, packet or data-size values itself;
		// each method below only forwards to the delegate.
		delegate.addIsdnLink(isdnLink);
	}

	@Override
	public int getHighestIncomingChannel()
	{
		// The ISDN server passes a channel bound to its listen information only when the value is
		// zero or more, so a negative value leaves that bound unset.
		return delegate.getHighestIncomingChannel();
	}

	@Override
	public int getHighestOutgoingChannel()
	{
		return delegate.getHighestOutgoingChannel();
	}

	@Override
	public int getHighestTwoWayChannel()
	{
		return delegate.getHighestTwoWayChannel();
	}

	@Override
	public List<IsdnLink> getIsdnLinks()
	{
		// The ISDN server reads only the entry at index 0 of this list when it starts listening.
		return delegate.getIsdnLinks();
	}

	@Override
	public int getLayer2WindowSize()
	{
		// The server passes a layer size only when it is above zero; zero or a negative value
		// leaves it unset.
		return delegate.getLayer2WindowSize();
	}

	@Override
	public int getLayer3PacketSize()
	{
		return delegate.getLayer3PacketSize();
	}

	@Override
	public int getLayer3WindowSize()
	{
		return delegate.getLayer3WindowSize();
	}

	@Override
	public int getLowestIncomingChannel()
	{
		return delegate.getLowestIncomingChannel();
	}

	@Override
	public int getLowestOutgoingChannel()
	{
		return delegate.getLowestOutgoingChannel();
	}

	@Override
	public int getLowestTwoWayChannel()
	{
		return delegate.getLowestTwoWayChannel();
	}

	@Override
	public int getMaximumDataSize()
	{
		return delegate.getMaximumDataSize();
	}

	@Override
	public boolean isBandwidthLimitedTo56k()
	{
		return delegate.isBandwidthLimitedTo56k();
	}

	@Override
	public void setBandwidthLimitedTo56k(boolean bandwidthLimitedTo56k)
	{
		delegate.setBandwidthLimitedTo56k(bandwidthLimitedTo56k);
	}

	@Override
	public void setHighestIncomingChannel(int highestIncomingChannel)
	{
		delegate.setHighestIncomingChannel(highestIncomingChannel);
	}

	@Override
	public void setHighestOutgoingChannel(int highestOutgoingChannel)
	{
		delegate.setHighestOutgoingChannel(highestOutgoingChannel);
	}

	@Override
	public void setHighestTwoWayChannel(int highestTwoWayChannel)
	{
		delegate.setHighestTwoWayChannel(highestTwoWayChannel);
	}

	@Override
	public void setLayer2WindowSize(int layer2WindowSize)
	{
		delegate.setLayer2WindowSize(layer2WindowSize);
	}

	@Override
	public void setLayer3PacketSize(int layer3PacketSize)
	{
		delegate.setLayer3PacketSize(layer3PacketSize);
	}

	@Override
	public void setLayer3WindowSize(int layer3WindowSize)
	{
		delegate.setLayer3WindowSize(layer3WindowSize);
	}

	@Override
	public void setLowestIncomingChannel(int lowestIncomingChannel)
	{
		delegate.setLowestIncomingChannel(lowestIncomingChannel);
	}

	@Override
	public void setLowestOutgoingChannel(int lowestOutgoingChannel)
	{
		delegate.setLowestOutgoingChannel(lowestOutgoingChannel);
	}

	@Override
	public void setLowestTwoWayChannel(int lowestTwoWayChannel)
	{
		delegate.setLowestTwoWayChannel(lowestTwoWayChannel);
	}

	@Override
	public void setMaximumDataSize(int maximumDataSize)
	{
		delegate.setMaximumDataSize(maximumDataSize);
	}
}
