package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.autorec.AutoRec;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.util.VirtualData;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * Act upon an Message by determining the encoding of the payload.
 * <p>
 * The recognized MIME type is stored on the Message so that the content may
 * be read, interpreted and manipulated.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class RecognizeMessageEncodingAction extends Action
{

	/**
	 * Defines the default constructor.
	 */
	public RecognizeMessageEncodingAction()
	{
		super();
	}

	/**
	 * Performs this Action.
	 *
	 * @param messageCtx The MessageContext to act on.
	 * @return The MessageContext results from executing this Action.
	 * @throws ActionException Thrown when there is a problem executing this
	 *  Action.
	 */
	protected MessageContext [] doAction(MessageContext messageCtx)
		throws ActionException
	{
		if (messageCtx == null)
		{
			throw new IllegalArgumentException("MessageContext cannot be null!");
		}
		if(messageCtx.getMessage() == null)
		{
			throw new IllegalArgumentException("Message object within the MessageContext parameter cannot be null!");
		}

		Message message = messageCtx.getMessage();
		// Receipts and messages without a payload are passed through untouched, so they keep
		// whatever content MIME type they already had.
		if(!message.isReceipt() && message.hasContent()) // just determine encoding for normal messages that have a payload
		{
			VirtualData curData = message.getContent();

			// Set the position reader marker to the beginning to recognize the encoding
			curData.setReadPosMarker(0);

			AutoRec recognizer = new AutoRec();
			// Detection reads from the marker reset above, so it sees the payload from its first
			// byte.
			String encoding = recognizer.determineMimeType(curData);

			// The detected type replaces any content MIME type already set on the message.
			message.setContentMimeType(encoding);

			return new MessageContext [] {messageCtx}; // finished processing this message
		}
		else {
			// Both branches return a one-element array holding the same context that came in.
			return new MessageContext [] {messageCtx};
		}
	}

	/**
	 * Implements the Copyable interface.
	 * @return An exact copy (not a reference) of this object.
	 */
	public Object copy()
	{
		Object theCopy = new RecognizeMessageEncodingAction();
		// This class has no fields of its own, so the inherited copyInto carries all the state.
		copyInto(theCopy);
		return theCopy;
	}

	/**
	 * Copies propertied from this into theCopy.
	 * @param theCopy Properties of this are copied into theCopy.
	 */
	public void copyInto(Object theCopy)
	{
		if (theCopy == null)  {
			return;
		}
		super.copyInto(theCopy);
	}

}
