package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;

import java.security.InvalidParameterException;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * Define an action to reject an Message.
 * <p>
 * Doing so will cause the Message to be rejected with the given reason String.
 * This action is commonly used when the Message is deemed to be in error in
 * some way.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class RejectMessageAction extends Action
{
	/**
	 * The reason the Message is rejected.
	 * Cannot be null, empty string, or blank.
	 */
	@Column(name="Reason")
	private String reason;

	/**
	 * Defines a reject message action with a given rejected reason string.
	 * @param reason The reason why the Message is rejected.  This will
	 *  thrown a InvalidParameterException if the reason string is null, empty,
	 *  or blank.
	 * @throws InvalidParameterException Thrown when the rejected reason string
	 *  is null, empty, or blank.
	 */
	public RejectMessageAction(String reason)
		throws InvalidParameterException
	{
		super();

		if(StringUtil.isNullEmptyOrBlank(reason))
		{
			throw new InvalidParameterException("RejectMessageAction cannot take a null or empty rejected reason string.");
		}

		this.reason = reason;
	}

	/**
	 * Defines a reject message action without a reason.
	 */
	public RejectMessageAction()
	{
	}

	/**
	 * Implements the Copyable interface.
	 * @return An exact copy (not a reference) of this object.
	 */
	public Object copy()
	{
		// The copy uses the no-argument constructor, and copyInto then sets the reason as stored.
		Object theCopy = new RejectMessageAction();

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
		// theCopy must be a RejectMessageAction, or this cast throws ClassCastException.
		RejectMessageAction theRejectMessageAction = ((RejectMessageAction) theCopy);

		// This assigns the field directly and skips the blank check that setReason applies.
		theRejectMessageAction.reason = reason;

		super.copyInto(theCopy);
	}

	/**
	 * Gets the reason for the rejection.
	 * @return A String with the reason for the rejection.
	 */
	public String getReason()
	{
		return this.reason;
	}

	/**
	 * Sets the reason for the rejection.  Gives the reason why the Message is rejected.
	 * @param reason A String with the rejection reason.
	 * @throws InvalidParameterException Thrown when the given reason String
	 *  is null, blank or empty.
	 */
	public void setReason(String reason)
		throws InvalidParameterException
	{
		if(StringUtil.isNullEmptyOrBlank(reason))
		{
			throw new InvalidParameterException("RejectMessageAction cannot take a null or empty rejected reason string.");
		}

		this.reason = reason;
	}

    /**
	 * Performs this Action.
	 * @param messageCtx The MessageContext containing the message to reject.
	 * @return A MessageContext array containing the original Message or
	 *  possibly an updated version of the rejected Message.
	 * @throws ActionException Thrown when there is a problem executing this
	 *  Action.
	 */
	protected MessageContext [] doAction(MessageContext messageCtx)
		throws ActionException
	{
		MessageContext [] results = null;

		Message message = messageCtx.getMessage();
		// There is no null check here, so messageCtx and its Message must both be non-null. The
		// reason is passed as stored, and stays null if the no-argument constructor was used and
		// setReason was never called.
		message.reject(reason);
		results = new MessageContext [] { messageCtx };
		return results;
	}

	/**
     * Display the information about this object for debugging purposes.
     * @return A String of information about this object.
     */
	public String toString()
	{
		return super.toString()
			+ ", reason='" + reason;
	}

}
