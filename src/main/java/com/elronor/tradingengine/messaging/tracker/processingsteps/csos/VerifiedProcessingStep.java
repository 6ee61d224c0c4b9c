package com.elronor.tradingengine.messaging.tracker.processingsteps.csos;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStep;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * This is a processing step that will hold additional information about the message failure
 * reason if any when returning its metadata.
 */
public class VerifiedProcessingStep extends ProcessingStep
{
	private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.messaging.tracker.processingsteps.csos.VerifiedProcessingStep"); 
	/**
	 * Stays null when the state has no failure reason or the lookup below fails.
	 */
	private String	failureReason;
	
	
	/**
	 * Creates a new processing step from a given processing step of type.
	 * 
	 * @param type The type of this processing step.
	 * @param deliveryState The delivery state at this step.
	 * @param packagingState The packaging state at this step.
	 * @param associatedMessage The generating message.
	 */
	public VerifiedProcessingStep(String type, MessageState deliveryState,
		PackagingMessageState packagingState, Message associatedMessage)
	{
		super(type, deliveryState, packagingState, associatedMessage);
		
		// try to get the failure reason if any
		try
		{
			// Looked up by name and called by reflection, so this class needs no compile-time link
			// to the CSOS state class. If that class is absent, or deliveryState is not of that
			// type, the exception is logged and construction still succeeds.
			Class verifiedMessageStateClass = Class.forName("com.elronor.csos.messagestates.VerifiedMessageState");
			Method getFailureReasonMethod = verifiedMessageStateClass.getMethod("getFailureReason");
			failureReason = (String)getFailureReasonMethod.invoke(deliveryState);
		}
		catch(Exception e)
		{
			logger.warn("Error getting the message failure reason", e);
		}
	}


	/**
	 * Gets the requested metadata for this step.
	 * In case of a verified step the failure reason is returned.
	 * 
	 * @see com.elronor.tradingengine.messaging.tracker.processingsteps.ProcessingStep#getMetadata(String)
	 */
	@Override
	public String getMetadata(String metadataName)
	{
		if (StringUtil.isNullEmptyOrBlank(metadataName))
			return null;
		
		// Only the FailureReason name is answered. Every other name, including null or blank, gets
		// null rather than any superclass metadata.
		if (metadataName.equals("FailureReason"))
		{
			return failureReason;
		}
		
		return null;
	}


	/**
	 * Simple equality, delegating to the superclass.
	 * 
	 * @param s
	 * @return boolean
	 */
	@Override
	public boolean equals(Object s)
	{
		// Adds nothing to the superclass check.
		return super.equals(s);
	}
}
