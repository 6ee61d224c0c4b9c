package com.elronor.events2.metadata;

import com.dalrolia.util.StringUtil;
import com.elronor.events2.event.EventType;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

/**
 * A MetadataProcessorDescriptor is the glue that ties a class
 * that implements {@link MetadataProcessor} with an
 * {@link EventType}. It essentially provides a factory method
 * for getting a class that may process objects of
 * {@link MetadataEventContent} and provide a consistent
 * view of them, regardless of their type.
 * 
 * @see com.elronor.events2.metadata.MetadataProcessor
 */
public class MetadataProcessorDescriptor {
	
	private EventType eventType;
	
	private Class processorClass;
	
	/**
	 * Resolved once in the constructor, so getProcessor only has to invoke it.
	 */
	private Constructor processorConstructor;
	
	private static final Logger logger = Logger.getLogger(MetadataProcessorDescriptor.class.getName());
	
	/**
	 * Constructs a new MetadataProcessorDescriptor instance for the given
	 * eventType and processorClass. The processorClass
	 * must implement {@link MetadataProcessor MetadataProcessor}.
	 * 
	 * @param eventType An {@link EventType}
   * @param processorClass A class that implements {@link MetadataProcessor}
	 * @throws IllegalArgumentException if eventType or processorClass is null
	 * @throws MetadataProcessorException if processorClass
	 * does not implement <code>MetadataProcessor</code>, or if no suitable constructor can be
	 * found from the given processorClass
	 */
	public MetadataProcessorDescriptor(EventType eventType, Class processorClass)
				throws MetadataProcessorException {
		
		// The message is built before the null check so it can be logged there. Later failures
		// append their reason to it.
		String error = "Unable to construct MetadataProcessorDescriptor for eventType(" + eventType +
				") and processorClass(" + processorClass + ')' ;
		if (eventType == null || processorClass == null) {
			logger.error(error);
			throw new IllegalArgumentException(error);
		}
		
		
		this.eventType = eventType;
		this.processorClass = processorClass;
		
		// Make sure the implementation implements MetadataProcessor
		if (!MetadataProcessor.class.isAssignableFrom(processorClass)) {
			error += ": class does not implement MetadataProcessor interface";
			logger.error(error);
			throw new MetadataProcessorException(error);
		}
		
		// Attempt to get the constructor that accepts
		// an MetadataEventContent
		try {
			// getConstructor finds only a public constructor whose single parameter is exactly
			// MetadataEventContent. One declared with a subtype, such as MessageSnapshot, does not
			// match.
			processorConstructor = processorClass.getConstructor(
				new Class[] {MetadataEventContent.class});
		}
		catch (Exception e) {
			error += ": unable to get constructor";
			logger.error(error, e);
			throw new MetadataProcessorException(error, e);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Constructed MetadataProcessorDescriptor for " +
					eventType.getName() + " and " + processorClass.getName());
		}
	}

	
	/**
	 * Return an instance of MetadataProcessorDescriptor using the given parameters.
   * 
   * @param eventTypeName The name of an {@link EventType}
   * @param processorClassName The name of a metadata processor class
   * @return An instance of MetadataProcessorDescriptor
	 * @throws IllegalArgumentException if eventTypeName or processorClassName is null, the emptry string, or blank
	 * @throws MetadataProcessorException if no {@link EventType} exists for the given name, if no class
	 * exists for the given class name, or if the descriptor could not be constructed
	 */
	public static MetadataProcessorDescriptor getInstance(String eventTypeName, String processorClassName)
			throws MetadataProcessorException {
		
		String error = "Unable to get instance MetadataProcessorDescriptor for " +
				"eventTypeName(" + eventTypeName + ") and " +
				"processorClassName(" + processorClassName + ')' ;

		if (StringUtil.isNullEmptyOrBlank(eventTypeName) || StringUtil.isNullEmptyOrBlank(processorClassName)) {
			logger.error(error);
			throw new IllegalArgumentException(error);
		}
		
		EventType eventType = EventType.getType(eventTypeName);
		if ( eventType == null) {
			error += ": unknown event type";
			logger.error(error);
			throw new MetadataProcessorException(error);
		}
		
		Class processorClass = null;
		try {
			// Class.forName loads the class through this class's loader and runs its static
			// initializers.
			processorClass = Class.forName(processorClassName);
		}
		catch (ClassNotFoundException e) {
			error += ": unknown class";
			logger.error(error);
			throw new MetadataProcessorException(error);
		}
		
		return new MetadataProcessorDescriptor(eventType, processorClass);
	}
	

	/**
   * Whether or not this MetadataProcessorDescriptor is the descriptor for the given
   * event type. This will be the case if the given event type is the same as or is
   * a child of the eventType for this descriptor.
   * 
   * @param otherEventType The event type to test
   * @return Whether or not this MetadataProcessorDescriptor is the descriptor for the
   * given event type
	 * @see EventType#isOneOf(EventType)
	 */
	public boolean isDescriptorFor(EventType otherEventType) {
		if (otherEventType == null) {
			return false;
		}
		// The queried type must be this descriptor's type or a descendant of it. A descriptor for
		// a parent type therefore also serves its children.
		return otherEventType.isOneOf(eventType);
	}
	
	
	/**
	 * @param metadata The metadata to be subjected to the processor class
	 * @return An instance of the {@link MetadataProcessor} implementor
	 * associated with this <code>MetadataProcessorDescriptor</code>
	 */
	public MetadataProcessor getProcessor(MetadataEventContent metadata)
			throws MetadataProcessorException {
		
		if (logger.isDebugEnabled()) {
			logger.debug("Getting metadata event content processor from " + this);
		}
		
		try {
			// Builds a new processor on every call. Exceptions thrown by the processor's
			// constructor arrive wrapped in InvocationTargetException.
			return (MetadataProcessor) processorConstructor.newInstance(metadata);
		}
		catch (InvocationTargetException e) {
			Throwable cause = e.getCause();

			// Just pass the exception along if it is of the appropriate type
			if (cause instanceof MetadataProcessorException) {
				throw (MetadataProcessorException)cause;
			}
			
			String error = "Unable to construct metadata event content processor for " +
					"eventType(" + eventType + ") and " +
					"processorClass(" + processorClass + ')';
			logger.error(error, cause);
			throw new MetadataProcessorException(error, cause);
		}
		catch (Exception e) {
			String error = "Unable to construct metadata event content processor for " +
					"eventType(" + eventType + ") and " +
					"processorClass(" + processorClass + ')';
			logger.error(error, e);
			throw new MetadataProcessorException(error, e);
		}
	}


	/**
	 * Whether or not the argument is another instance of
	 * <code>MetadataProcessorDescriptor</code> and has the same
	 * <code>EventType</code> and metadata processor class
	 * 
	 * @param obj The object to check for equality
	 * @return Whether or not the argument is another instance of
	 * <code>MetadataProcessorDescriptor</code> and has the same
	 * <code>EventType</code> and metadata processor class
	 */
	public boolean equals(Object obj) {
		
		// Check for null object or class
		if (obj != null && obj.getClass().equals(getClass())) {
			if (this == obj) {
				return true;
			}
			
			MetadataProcessorDescriptor other = (MetadataProcessorDescriptor)obj;
			
			// Neither field can be null here, because the constructor rejects null arguments.
			return eventType.equals(other.eventType) && processorClass.equals(other.processorClass);
		}
		
		return false;
	}


	/**
	 * @return The sum of the hash codes of the event type and metadata processor class
	 */
	public int hashCode() {
		// Equal descriptors share both type and class, so the sum of the two hashes stays
		// consistent with equals.
		return eventType.hashCode() + processorClass.hashCode();
	}
	
	
	public String toString() {
		return "MetadataProcessorDescriptor(" + eventType.getName() +
				", " + processorClass.getName() + ')';
	}
}
