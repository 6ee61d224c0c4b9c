package com.elronor.collaboration.webservice;

import com.elronor.cachet.security.webservice.InvalidSessionException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Java interface for the WSDL portType
 */
public interface MessageUpdateService_PortType extends Remote{

	/**
	 * Set some metadatas on a message.
	 * The message to be updated must be in a waiting state, it does 
	 * not need to have the update flag set.
	 * 
	 * @param cookie is the session for the message service
	 * @param messageCoreId is the id of the message to update
	 * @param metadatas are the metadatas to set on the message
	 */
	public void setMetadata(byte[] cookie, 
			String messageCoreId, MetadataAttribute[] metadatas)
	throws RemoteException, InvalidSessionException, 
		MessageUpdateException;
	
	/**
	 * Continues processing of a message, should be done only for 
	 * messages that have been waiting for update. This method will
	 * remove the wait update flag, transition the state to queued for
	 * continue and then schedule the protocol sender.
	 * 
	 * The message to be continued must be in a waiting state, it does 
	 * not need to have the update flag set.
	 * 
	 * @param cookie is the session for the message service
	 * @param messageCoreId is the id of the message to continue
	 */
	public void continueMessage(byte[] cookie, String messageCoreId)
	throws RemoteException, InvalidSessionException, 
		MessageUpdateException;
	
	/**
	 * Reject a message, should be done only for messages that
	 * have been waiting for update.
	 * 
	 * @param cookie is the session for the message service
	 * @param messageCoreId is the id of the message to reject
	 * @param reason may be null, an explanation for why the message
	 * has been rejected
	 */
	public void rejectMessage(byte[] cookie, String messageCoreId, String reason)
	throws RemoteException, InvalidSessionException, 
		MessageUpdateException;
}
