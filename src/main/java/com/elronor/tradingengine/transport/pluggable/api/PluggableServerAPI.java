package com.elronor.tradingengine.transport.pluggable.api;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.pluggable.server.PluggableServerExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.throttle.SystemThrottle;
import com.elronor.tradingengine.transport.pluggable.PluggableMessageImpl;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatchException;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatcher;

import org.apache.log4j.Logger;

/**
 * <p>
 * Provides an API for {@link PluggableServer} implementations to dispatch
 * received messages to the Trading Engine runtime
 *
 */
public class PluggableServerAPI
{
	private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.pluggable.api.PluggableServerAPI");

	/**
	 * <p>
	 * Dispatches a {@link PluggableMessage} to the trading engine runtime
	 * @param message
	 * @param serverExchangePointRuntimeIdentifier The unique identifier assigned to the server exchangePoint, that is passed to {@link PluggableServer#init(String, java.util.Properties, long)}
	 * @throws SystemThrottleEngagedException  will be thrown if the message has been dispatched, but the throttle was engaged in the system.
	 * @throws PluggableException will be thrown for all remaining errors that can occur within the api.
	 */
	public static void dispatchMessage(PluggableMessage message, long serverExchangePointRuntimeIdentifier) throws PluggableException, SystemThrottleEngagedException
	{
		if(logger.isDebugEnabled())
		{
			logger.debug("Received message from pluggable server to dispatch");
		}
		
		// This check runs before the try, so a rejected null message never reaches the finally
		// block that closes the entity manager.
		if(message == null)
		{
			throw new PluggableException("Pluggable Message can not be null when dispatching a message");
		}
		
		try 
		{			
			// The runtime identifier is wrapped as an ExchangePoint identity. The cast assumes the
			// identifier names a pluggable server exchange point.
			PluggableServerExchangePoint exchangePoint = (PluggableServerExchangePoint) ExchangePointManager.getInstance().getExchangePoint(new DataStoreIdentity<ExchangePoint>(Long.valueOf(serverExchangePointRuntimeIdentifier), ExchangePoint.class));			

			if(exchangePoint == null)
			{
				throw new PluggableException("Can not find the pluggable server exchangepoint with an identifier of " + serverExchangePointRuntimeIdentifier);
			}

			// Only a copy built from the caller's message is dispatched; the caller's own
			// implementation is not passed on.
			MessageDispatcher.getInstance().dispatch(exchangePoint, buildTransportMessage(message));
			
			// The throttle is checked after dispatch, so SystemThrottleEngagedException means the
			// message was delivered and must not be resent.
			if (SystemThrottle.getInstance().isSystemMaxed())
			{
				logger.warn("Dispatched Message from Pluggable Server, but the system throttle is engaged");
				throw new SystemThrottleEngagedException("Message has been dispatched into the trading engine, but the system throttle is engaged.  Please limit the number of messages sent to the trading engine until the throttle is disengaged.");
			}
			
		}
		catch (ExchangePointManagerException e) 
		{
			// A lookup failure is reported with the same text as a missing exchange point.
			throw new PluggableException("Can not find the pluggable server exchangepoint with an identifier of " + serverExchangePointRuntimeIdentifier);			
		}
		catch (MessageDispatchException e)
		{
			logger.error("Error in dispatching message from pluggable server exchangepoint with an identifier of " + serverExchangePointRuntimeIdentifier, e);
			throw new PluggableException("Error in dispatching message from pluggable server exchangepoint with an identifier of " + serverExchangePointRuntimeIdentifier, e);
		}
		finally
		{
			// This runs on every path out of the try, including success and the throttle
			// exception.
			PersistenceUtil.currentEntityManager().close();
		}
	}
	
	/**
	 * Only data, metadata and filename carry over; the caller's core id is not copied.
	 */
	private static PluggableMessageImpl buildTransportMessage(PluggableMessage message)
	{
		PluggableMessageImpl pluggableMessage = new PluggableMessageImpl();
		pluggableMessage.setData(message.getData());
		pluggableMessage.setMetadata(message.getMetadata());
		pluggableMessage.setFilename(message.getFilename());
		
		return pluggableMessage;
	}
}
