package com.elronor.tradingengine.transport;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.VirtualData;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.apache.openjpa.util.UserException;

/**
 *
 * Consolidate the logic related to the collaboration message associated with a transport message. 
 * 
 *
 */
public class TransportMessageManager
{
	
	/**
	 * Stored as the collaboration message direction and passed to the query as the "direction"
	 * filter value.
	 */
	public static final String DIRECTION_OUTBOUND = "Outbound";
	public static final String DIRECTION_INBOUND = "Inbound";
	
	private final static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.TransportMessageManager");
	
	/**
	 * Create a new collaboration message. Persist it with the message's entitymanager
	 * @param transportMessage
	 * @param type
	 * @param direction
	 * @param exchangePoint
	 * @param attributes
	 */
	public static void createCollaborationMessage(TransportMessage transportMessage, int type, String direction, ExchangePoint exchangePoint, Map<String, String> attributes)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Creating new collaboration message");
		}
		
		// The transaction below runs on this new message's own entity manager, not on
		// PersistenceUtil.currentEntityManager().
		Message message = new Message(null);
		EntityManager manager = message.getEntityManager();
		try
		{
			// Exchange point and metadata are set only when given, so null leaves the new
			// message's defaults in place.
			manager.getTransaction().begin();
			if (exchangePoint != null)
			{
	            message.setConsumptionExchangePoint(exchangePoint);
			}
			
			if (attributes != null)
			{
				for (Map.Entry<String, String> e: attributes.entrySet())
				{
					message.setMetadata(e.getKey(), e.getValue());
				}
			}

            message.setConsumingState();
            message.setType(type);
            message.setDirection(direction);
            manager.persist(message);
            manager.getTransaction().commit();
            manager = null; // disable the finally call to rollback
        }
		finally
		{
		    try
		    {
		        if (manager != null && manager.getTransaction().isActive())
		        {
		            manager.getTransaction().rollback();
		        }
		    } 
		    catch (Exception e)
            {
                logger.error("Failed to rollback transaction", e);
            }
	        
		}
		// Reached only after a successful commit: if persist or commit throws, the exception
		// propagates after the rollback and the transport message keeps its previous reference.
		setCollaborationMessage(transportMessage, message);
	}
	

	/**
	 * Create a new collaboration message with default message type
	 * @param transportMessage
	 * @param direction
	 * @param exchangePoint
	 * @param attributes
	 */
	public static void createCollaborationMessage(TransportMessage transportMessage, String direction, ExchangePoint exchangePoint, Map<String, String> attributes)
	{
		// Uses type 1, the same value as the two-argument overload, so both create messages of the
		// same type.
		createCollaborationMessage(transportMessage, 1, direction, exchangePoint, attributes);
	}	
	

	/**
	 * Simpler version of createCollaborationMessage
	 * @param transportMessage
	 * @param direction
	 */
	public static void createCollaborationMessage(TransportMessage transportMessage, String direction)
	{
		createCollaborationMessage(transportMessage, 1, direction, null, null);
	}

	
	/**
	 * Find the collaboration message matching the criteria. Retries the query on deadlock.
	 * @param type
	 * @param direction
	 * @param searchingParameters
	 * @param messageStates
	 * @return
	 * @throws UserException
	 */
	private static Message findCollaborationMessage(int type, String direction, Map<String, String> searchingParameters, Collection<String> messageStates)
	{
	    // Each pass takes the current entity manager and rebuilds the query from scratch. The loop
	    // repeats only while the failure text contains "deadlock", compared case-insensitively.
	    // Any other failure ends the loop as a UserException.
	    while (true)
	    {
    		try
    		{
    		    EntityManager manager = PersistenceUtil.currentEntityManager();
    			LegacyQuery<Message> query = PersistenceUtil.createLegacyQuery(manager, Message.class);

    			// A null direction adds no direction clause. The trailing And is there because the
    			// type clause always follows.
    			if (direction != null)
    			{
                    query.appendEQ("direction", direction);
    				query.appendAnd();
    			}
    			
    			query.appendEQ("type", type);
    			
    			// add support for message states to search for
                if (messageStates != null && !messageStates.isEmpty())
                {
                    query.appendAnd();
                    query.appendBeginBlock();
                    Iterator<String> messageStateIterator = messageStates.iterator();
                    while (messageStateIterator.hasNext())
                    {
                        query.appendEQ("currentStateType", messageStateIterator.next());
                        
                        if (messageStateIterator.hasNext())
                        {
                            query.appendOr();
                        }
                    }
                    query.appendEndBlock();
                }
                
                
    			// searchingParameters must not be null here; both public callers return or create
    			// before querying on null or empty. Each entry adds an AND equality on the field
    			// named by its key.
    			for (Map.Entry<String, String> e: searchingParameters.entrySet())
    			{
    				query.appendAnd();
    				query.appendEQ(e.getKey(), e.getValue());
    			}

    			// Callers treat a null result as "no matching message".
    			return query.findOnly();
    		}
    		catch (Exception e)
    		{
                //Detect deadlock
                if (e.getMessage() != null && e.getMessage().toLowerCase().contains( "deadlock" ))
                {
                    //Retry if it was a deadlock
                    logger.warn("Deadlock detected during query.  Retrying");
                    continue;
                }
    			
    			throw new UserException("Error in query execution");
    		}	        
	    }
	}
	
	
	/**
	 * Search if there is an active collaboration message available matching the searching parameters
	 * @param direction
	 * @param type
	 * @param searchingParameters
	 * @return
	 */
	public static boolean isCollaborationMessageBeingConsumed(String direction, int type, Map<String, String> searchingParameters)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Searching for collaboration message with: "
					+ "  - parameters: " + (searchingParameters == null ? -1 : searchingParameters.size()));
		}
		
		// Without criteria, nothing can match, so no query is run.
		if (searchingParameters == null || searchingParameters.size() == 0)
		{
		    return false;
		}
		
		// In this case, our definition of active consuming state is that no other states match
		Message message = findCollaborationMessage(type, direction, searchingParameters, Arrays.asList("Consuming"));
		
		return (message != null);
	}
	
	
	
	/**
	 * Search a collaboration message compatible with the searching parameters.
	 * If none is found, create a new one.
	 * If one if found, change its state, ownership and attributes.
	 * 
	 * @param transportMessage
	 * @param type
	 * @param direction
	 * @param exchangePoint
	 * @param creationAttributes
	 * @param searchingParameters
	 */
	public static void searchOrCreateCollaborationMessage(TransportMessage transportMessage, int type, String direction, ExchangePoint exchangePoint, 
			Map<String, String> creationAttributes, Map<String, String> searchingParameters)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Searching for collaboration message with:"
					+ " direction=" + direction
					+ " - type=" + type
					+ " - parameters: " + (searchingParameters == null ? -1 : searchingParameters.size()));
		}
		
		// No criteria means no reuse is possible, so a new message is always created.
		if (searchingParameters == null || searchingParameters.size() == 0)
		{
			// if not enough parameters provided, new message
			createCollaborationMessage(transportMessage, type, direction, exchangePoint, creationAttributes);
		}
		else
		{
		    // Both Consuming and Interrupted messages are reuse candidates.
		    Message message = findCollaborationMessage(type, direction, searchingParameters, Arrays.asList("Consuming", "Interrupted"));
			
			// search a reusable message
			if (message == null)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("No collaboration message found");
				}
				
				// no reusable message found, create a new one
				createCollaborationMessage(transportMessage, type, direction, exchangePoint, creationAttributes);
			}
			else
			{
				//Message found reuse
				if (logger.isDebugEnabled())
				{
					logger.debug("Found message to reuse:" + message);
				}
				
				// The reused message was loaded through the current entity manager, so its
				// transaction is used here. The create path uses the message's own manager.
				EntityManager manager = PersistenceUtil.currentEntityManager();
				// This is read before setConsumingState so that the Interrupted check below still
				// sees the prior state.
				String previousMessageState = message.getCurrentStateType();

                try
                {
                    manager.getTransaction().begin();
                    if (exchangePoint != null)
                    {
                        message.setConsumptionExchangePoint(exchangePoint);
                    }
                    
                    if (creationAttributes != null)
                    {
                        for (Map.Entry<String, String> e: creationAttributes.entrySet())
                        {
                            message.setMetadata(e.getKey(), e.getValue());
                        }
                    }
                    
                    message.setConsumingState();
                    
                    // If the message was previously interrupted, and doesn't have an explicit direction set, we'll use the direction we're consuming it under
                    if ("Interrupted".equals(previousMessageState) && message.getDirection() == null)
                    {
                        message.setDirection(direction);
                    }

                    manager.persist(message);
                    manager.getTransaction().commit();
                    manager = null; // disable the finally call to rollback
                }
                finally
                {
                    try
                    {
                        if (manager != null && manager.getTransaction().isActive())
                        {
                            manager.getTransaction().rollback();
                        }
                    } 
                    catch (Exception e)
                    {
                        logger.error("Failed to rollback transaction", e);
                    }
                    
                }
                setCollaborationMessage(transportMessage, message);
			}
		}
	}
	
	
	/**
	 * Simpler version of searchOrCreateCollaborationMessage
	 * @param transportMessage
	 * @param direction
	 * @param exchangePoint
	 * @param creationAttributes
	 * @param searchingParameters
	 */
	public static void searchOrCreateCollaborationMessage(TransportMessage transportMessage, String direction, ExchangePoint exchangePoint,
                                                          Map<String, String> creationAttributes, Map<String, String> searchingParameters)
	{
		searchOrCreateCollaborationMessage(transportMessage, 1, direction, exchangePoint, creationAttributes, searchingParameters);
	}
	
	
	/**
	 * Mark the collaboration message as rejected with the provided error
	 * @param transportMessage
	 * @param extendedError
	 */
	public static void rejectCollaborationMessage(TransportMessage transportMessage, String extendedError)
	{
		// A null transport message is a silent no-op. The same holds in interrupt and
		// interruptOrReject.
		if (transportMessage == null)
		{
			return;
		}
		
		Message message = getCollaborationMessage(transportMessage);

		if (message == null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Reject collaboration message - no collaboration message found for transport message");
			}

			return;
		}
		
		if (logger.isDebugEnabled())
		{
			logger.debug("Rejecting message '"+message+"' with error '"+extendedError+"'");
		}

		// The "Error" entry is always "Incomplete data received". The caller's text is added only
		// as "Transport Error", and only when it is not null.
		ExtendedEventContent extendedEventContent = new ExtendedEventContent("Transport Failure");
		extendedEventContent.add("Error", "Incomplete data received");
		if (extendedError != null)
		{
			extendedEventContent.add("Transport Error", extendedError);
		}
		
		// No transaction is opened here, unlike the create and update paths. The event is always a
		// receive failure, whatever the message direction.
		message.setRejectedState(EventType.Messaging_Transport_ReceiveFailure, extendedEventContent);
	}

	
	
    /**
     * Mark the collaboration message as interrupted with the provided reason
     * @param transportMessage
     * @param reason
     */	
	public static void interruptCollaborationMessage(TransportMessage transportMessage, String reason)
	{
		if (transportMessage == null)
		{
			return;
		}
		
		Message message = getCollaborationMessage(transportMessage);

		if (message == null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("Interrupt collaboration message - no message found for transport message");
			}

			return;
		}
		
		if (logger.isDebugEnabled())
		{
			logger.debug("Interrupting message '"+message+"' with reason '"+reason+"'");
		}

		message.setInterruptedState(reason);
		
	}
	
	
	/**
	 * Interrupt the message if a restart is possible, reject otherwise
	 * @param transportMessage
	 * @param reason
	 */
	public static void interruptOrRejectCollaborationMessage(TransportMessage transportMessage, String reason)
	{
		if (transportMessage == null)
		{
			return;
		}
		
		Message message = getCollaborationMessage(transportMessage);

		if (message == null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("No message found for transport message: "+transportMessage);
			}
			
			return;
        }
		
        // A restart id decides between interrupt and reject. The chosen method looks the
        // collaboration message up again from the transport message.
        if (message.getRestartId() != null)
        {
        	interruptCollaborationMessage(transportMessage, reason);
        }
        else
        {
            rejectCollaborationMessage(transportMessage, reason);
        }
	}	
	
	
    /**
     * Retreive the collaboration associated with the transport message
     * @param transportMessage
     */  
    public static Message retreiveCollaborationMessage(TransportMessage transportMessage)
    {
        return getCollaborationMessage(transportMessage);
    }
    
	
    /**
     * Set the message content
     * @param transportMessage
     * @param data
     */
	public static void setCollaborationMessageData(TransportMessage transportMessage, VirtualData data)
	{
		Message message = getCollaborationMessage(transportMessage);
		if (message != null)
		{
			message.setContent(data);
		}
	}	

	
	/**
	 * Associate the transport message with a managed instance of its collaboration message
	 * in the current entity manager
	 */
	public static void setCollaborationMessageNewManagedInstance(TransportMessage transportMessage)
	{
		Message oldMessage = getCollaborationMessage(transportMessage);
		// Recomputes the reference from the instance managed by the current entity manager,
		// replacing the association with that instance.
		Message message = PersistenceUtil.getManagedInstance(PersistenceUtil.currentEntityManager(), oldMessage);
		setCollaborationMessage(transportMessage, message);
	}
	
	
	/**
	 * Check is a transport message is associated with a collaboration message
	 * @param transportMessage
	 * @return
	 */
	public static boolean hasCollaborationMessage(TransportMessage transportMessage)
	{
		// Only checks the stored reference. The message is not loaded, so a reference to a row
		// that no longer exists still returns true.
		return transportMessage != null && transportMessage.getMessageRef() != null;
	}
	
	
	/**
	 * Retreive the collaboration message
	 * @param transportMessage
	 * @return
	 */
	private static Message getCollaborationMessage(TransportMessage transportMessage)
	{
		// transportMessage must not be null. The lookup goes through the current entity manager on
		// every call, so the returned instance belongs to that manager.
		DataStoreIdentity<Message> ref = transportMessage.getMessageRef();
		if (ref != null)
		{
			return ref.find(PersistenceUtil.currentEntityManager());
		}
		return null;
	}

	
	/**
	 * Associate a collaboration message with a transport message
	 * @param transportMessage
	 * @param message
	 */
	private static void setCollaborationMessage(TransportMessage transportMessage, Message message)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Associating Collaboration Message '" + message + "' with Transport Message '" + transportMessage + "'");
		}
		
		// Passing null clears the association instead of storing an identity.
		if (message == null)
		{
			transportMessage.setMessageRef(null);
		}
		else
		{
			transportMessage.setMessageRef(DataStoreIdentity.getDataStoreIdentity(message));
		}
	}
	
	
	/**
	 * Add new attribute values to the collaboration message
	 * @param transportMessage
	 * @param attributes
	 */
	public static void updateCollaborationMessageAttributes(TransportMessage transportMessage, Map<String, String> attributes)
	{
		Message message = getCollaborationMessage(transportMessage);
		
		// With no message or no attributes, returns before any transaction is started.
		if (message == null || attributes == null || attributes.size() == 0)
		{
			return;
		}
		
        // Existing keys are overwritten and other metadata is left as it is. The commit uses the
        // message's own entity manager.
        EntityManager manager = message.getEntityManager();
        try
        {
            manager.getTransaction().begin();
            for (Map.Entry<String, String> e: attributes.entrySet())
            {
            	message.setMetadata(e.getKey(), e.getValue());
            }
            manager.persist(message);
            manager.getTransaction().commit();
            manager = null; // disable the finally call to rollback
        }
        finally
        {
            try
            {
                if (manager != null && manager.getTransaction().isActive())
                {
                    manager.getTransaction().rollback();
                }              
            } 
            catch (Exception e)
            {
                logger.error("Failed to rollback transaction", e);
            }        
        }
	}
	
	
	
	/**
	 * Troubleshooting: clear the local jpa cache of the current entity manager.
	 */
	public static void clearFromCache(TransportMessage transportMessage)
	{
	    // Every branch evicts everything from the current entity manager. The transport message
	    // only selects which debug line is written, and loading it may itself populate the cache
	    // first.
	    EntityManager manager = PersistenceUtil.currentEntityManager();
        
        if (transportMessage == null)
	    {
	        PersistenceUtil.evictAll(manager);
	        logger.debug("Cache cleared");
	    }
	    else
	    {
	    	Message message = getCollaborationMessage(transportMessage);
	    	if (message == null)
	    	{
	            PersistenceUtil.evictAll(manager);
	            logger.debug("Cache cleared");
	    	}
	    	else
	    	{
	    		try
	    		{
	    		    PersistenceUtil.evictAll(manager);
	                logger.debug("Collaboration message cleared from cache");
	    		}
	            catch (Exception e)
	            {
	                logger.debug("Failed to clear message from cache", e);
	                
	                // try to clear the whole cache 
	                PersistenceUtil.evictAll(manager);
	                logger.debug("Cache cleared");
	            }
	    	}
	    }

	}

}
