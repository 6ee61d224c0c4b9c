/*
 * Serves three SOAP operations on a message that is waiting for an update: setting metadata,
 * continuing it and rejecting it. Each operation first refreshes the caller's session from the
 * cookie, then opens a transaction on the current EntityManager. It loads the message through
 * lockAndLoadWaitingMessage, changes it and commits. Any exception inside the try block rolls the
 * transaction back and reaches the caller as a MessageUpdateException that carries only a text
 * message. The metadata event and the failover broadcast are sent only once the commit has
 * succeeded.
 */
package com.elronor.collaboration.webservice;

import com.elronor.cachet.security.webservice.InvalidSessionException;
import com.elronor.cachet.security.webservice.SessionServiceSoapBindingImpl;
import com.elronor.collaboration.ChildMessageState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageLockManager;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.MessageWaitingUpdateState;
import com.elronor.collaboration.QueuedForContinueState;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.cluster.failover.FailoverTriggerMessageNotifier;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.tradingengine.messaging.handler.ProtocolSenderState;

import java.rmi.RemoteException;

import javax.persistence.EntityManager;

import org.apache.axis.AxisFault;

/**
 * Implementation of the code related to update related operations on a
 * message
 */
public class MessageUpdateServiceSoapBindingImpl implements MessageUpdateService_PortType{
	/**
	 * Each service instance makes its own session helper, and only refreshSession is called on it.
	 * That call runs before any transaction opens, so an invalid session throws
	 * InvalidSessionException with nothing to roll back.
	 */
	private SessionServiceSoapBindingImpl sessionService = new SessionServiceSoapBindingImpl();
	
	public MessageUpdateServiceSoapBindingImpl() throws AxisFault{
		super();
	}
	
	/**
	 * Sets the pairs in array order, so when a name appears twice the value set last is the later
	 * one. A null array throws inside the try and is reported as MessageUpdateException. An empty
	 * array still commits and still publishes the event.
	 */
	public void setMetadata(byte[] cookie, String messageCoreId,
			MetadataAttribute[] metadatas) 
	throws RemoteException, InvalidSessionException, MessageUpdateException
	{
		sessionService.refreshSession(cookie);
		
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		try{
			dsm.getTransaction().begin();
			
			Message message = lockAndLoadWaitingMessage(messageCoreId);
			
			for(int i=0; i<metadatas.length; i++){
				MetadataAttribute metadata = metadatas[i];
				
				message.setMetadata(metadata.getName(), metadata.getValue());
			}
			
			dsm.getTransaction().commit();
			
			// Publish the metadata change event
			Event.publish(EventType.Messaging_Message_Metadata, message);
		}catch(Exception e){
			dsm.getTransaction().rollback();
			throw new MessageUpdateException(
					"Internal error while setting metadata on message with core id " 
						+ messageCoreId);
		}
	}

	/**
	 * Removes the wait flag, moves the message to QueuedForContinueState with its current content
	 * and persists a handler job, all inside one transaction.
	 */
	public void continueMessage(byte[] cookie, String messageCoreId)
			throws RemoteException, InvalidSessionException, 
					MessageUpdateException
	{
		sessionService.refreshSession(cookie);
		
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		try{
			dsm.getTransaction().begin();
			Message message = lockAndLoadWaitingMessage(messageCoreId);
			
			// Remove the update flag
			message.removeMetadata("message.waitUpdate");
			
			// Queue the message for continuation
			message.transitionState(new QueuedForContinueState(), 
					message.getContent());
			
			// Call protocol sender on the message
			MessageHandlerJob job = new MessageHandlerJob(message);
			// The job is persisted in the same transaction as the state change, so the state
			// change and the scheduled protocol sender step commit or roll back together.
			job.setNextState(new ProtocolSenderState());
			job.persist();
			
			// Commit the changes
			dsm.getTransaction().commit();
			// Broadcast a failover trigger message
			FailoverTriggerMessageNotifier.broadcastFailoverTriggerMessage("MessageUpdateServiceSoapBindingImpl:continueMessage", "TE");
		}catch(Exception e){
			dsm.getTransaction().rollback();
			throw new MessageUpdateException(
					"Unable to continue message with core id: " + messageCoreId);
		}
	}

	/**
	 * Unlike the other two operations, begin() sits outside the try, so a failure to begin
	 * propagates as thrown rather than as MessageUpdateException.
	 */
	public void rejectMessage(byte[] cookie, String messageCoreId,
			String reason) throws RemoteException, 
			InvalidSessionException, MessageUpdateException
	{
		sessionService.refreshSession(cookie);
		
		// Lock and get the waiting message
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		dsm.getTransaction().begin();
		try{
			Message message = lockAndLoadWaitingMessage(messageCoreId);
			
			// A null or empty reason is replaced with a default rejection text.
			message.reject( 
					(reason == null || reason.equals("")) ? "Rejected through message service" : reason);
		
			dsm.getTransaction().commit();
		}catch(Exception e){
			dsm.getTransaction().rollback();
			// A non-null reason, even an empty one, becomes the exception text. The core-id text
			// is used only when the reason is null.
			throw new MessageUpdateException( 
					(reason != null) ? reason : "Unable to reject message with core id: " + messageCoreId);
		}
	}
	
	/**
	 * Must run inside an open transaction. A child message is swapped for its parent through its
	 * "Child" state, so the parent is the one that gets validated, locked and returned.
	 */
	private Message lockAndLoadWaitingMessage(String messageCoreId)
		throws MessageUpdateException
	{
		Message message = Message.getInstanceCoreId(messageCoreId);
		if(message == null)
			throw new MessageUpdateException(
					"Unknown message with message core id: " + messageCoreId
					);
		
		if (message.isChild())
		{
			MessageState childMessageState = message.getState("Child");
			if (childMessageState == null){
				throw new MessageUpdateException(
						"Cannot identify the parent of the child message with coreId " + messageCoreId
						);
			}
				
			message = ((ChildMessageState)childMessageState).getParent();
		}
		
		// Checked before locking so a message that is not waiting fails without a lock being
		// taken. It is checked again on the locked, reloaded copy because the state may change
		// between the first read and the lock.
		validateWaitingState(message);
		
		message = MessageLockManager.getInstance().lockAndLoadMessage(message.getIdentity(), message.getCoreId(), true);
			
		validateWaitingState(message);
		
		return message;
	}
	
	/**
	 * Uses instanceof, so subclasses of MessageWaitingUpdateState pass and a null current state
	 * fails.
	 */
	private void validateWaitingState(Message message) 
		throws MessageUpdateException
	{
		if(! (message.getCurrentState() instanceof MessageWaitingUpdateState))
			throw new MessageUpdateException(
					"Message with core id "
					+ message.getCoreId()
					+ " is not in waiting state");
	}
}
