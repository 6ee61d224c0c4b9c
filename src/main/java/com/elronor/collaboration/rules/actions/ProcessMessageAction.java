package com.elronor.collaboration.rules.actions;

import com.elronor.api.inlineprocessing.MessageProcessor;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

/**
 * A ProcessMessageAction executes an inline/serial message processor in the
 * message processing pipeline.
 * 
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ProcessMessageAction extends Action {
	/**
	 * The processor class being referenced.
	 */
	@Column(name = "ClassName")
	private String className;
	
	/**
	 * The optional parameters.
	 */
	@Column(name = "Parameters")
	private String parameters = null;

	private static final Logger logger = Logger.getLogger(ProcessMessageAction.class);
	
	/**
	 * Constructs an empty ProcessMessageAction.
	 */
	public ProcessMessageAction() {
	}
	
	/**
	 * Constructs a new ProcessMessageAction with the processor.
	 */
	public ProcessMessageAction(final String className) {
		super();
		this.className = className;
	}
	
	/**
	 * Constructs a new ProcessMessageAction with the processor and parameters.
	 */
	public ProcessMessageAction(final String className, final String parameters) {
		this(className);
		this.parameters = parameters;
	}
	
	/**
	 * Return a copy of this object.  This is a "functional copy".
	 */
	public Object copy() {
		ProcessMessageAction result = new ProcessMessageAction(className, parameters);
		copyInto(result);
		return result;
	}
	
	/**
	 * Copy this object to the given object.  This is a "functional copy".
	 */
	public void copyInto(Object dest) {
		if (dest == null) {
			return;
		}
		// A null destination is ignored, but a destination of any other type throws
		// ClassCastException.
		ProcessMessageAction other = (ProcessMessageAction)dest;
		other.className = this.className;
		other.parameters = this.parameters;
		super.copyInto(dest);
	} 
	
	/**
	 * Returns the processor class.
	 */
	public String getClassName() {
		return className;
	}
	
	/**
	 * Returns the optional parameters.
	 */
	public String getParameters() {
		return parameters;
	}
	
	/**
	 * Set the optional parameters.
	 */
	public void setParameters(String parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * Executes the action.
	 */
	protected MessageContext[] doAction(MessageContext messageContext) 
		throws ActionException
	{
		// The same context is passed on unchanged, so the pipeline continues with exactly one
		// context.
		MessageContext[] messageContexts = new MessageContext[1];
		messageContexts[0] = messageContext;
		
		Message message = messageContext.getMessage();
		// Stays null until the initiated event is published, so a failure in that publish is
		// reported as "ProcessMessageAction: null".
		String errorString = null;
		try {
			Event.publish(
				EventType.Messaging_Message_InlineProcessing_Initiated,
				message, getExtendedEventContent());
			
			// Each step sets errorString before it runs, so the catch block reports the last step
			// attempted rather than a generic failure.
			errorString = "Unable to get class for " + className;
			// A new processor is loaded and instantiated on every run; the class needs an
			// accessible no-argument constructor.
			Class clazz = Class.forName(className);
			
			errorString = "Unable to create default instance of " + clazz.getName();
			Object obj = clazz.newInstance();
			
			errorString = "Unable to cast " + obj.getClass().getName() + " to MessageProcessor";
			MessageProcessor processor = (MessageProcessor)obj;
			
			errorString = "Error setting parameters in " + processor.getClass().getName() + 
				" message processor";
			processor.setParameters(parameters);
			
			errorString = "Error processing message by " + processor.getClass().getName() + 
				" message processor";
			processor.process(new MessageWrapper(message));
			
			Event.publish(
				EventType.Messaging_Message_InlineProcessing_Performed,
				message, getExtendedEventContent());
			
		} catch (Exception e) {
			// On any failure the message is rejected with the error event, logged and rethrown,
			// and the performed event is never published.
			errorString = "ProcessMessageAction: " + errorString;
			message.reject(
				EventType.Messaging_Message_InlineProcessing_Error,
				getExtendedEventContent(errorString));
			
			logger.error(errorString, e);
			throw new ActionException(errorString, e);
		}
		
		return messageContexts;
	}
	
	/**
	 * Get the extended event content for this action.	
	 */
	public ExtendedEventContent getExtendedEventContent() {
		// Parameters may be null; the entry is added either way.
		return new ExtendedEventContent("ProcessMessageAction")
			.add("className", className)
			.add("parameters", parameters);
	}
	
	/**
	 * Get the extended event content for this action.	
	 */
	public ExtendedEventContent getExtendedEventContent(String error) {
		return new ExtendedEventContent("ProcessMessageAction")
			.add("error", error)
			.add("className", className)
			.add("parameters", parameters);
	}
	
	/**
	 * Return a string representation of this object.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append(", className='").append(className);
		sb.append(", parameters='").append(parameters);
		return sb.toString();
	}
	
}
