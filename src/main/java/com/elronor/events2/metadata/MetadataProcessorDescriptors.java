package com.elronor.events2.metadata;

import com.dalrolia.util.StringUtil;
import com.elronor.events2.event.EventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A MetadataProcessorDescriptors instance is a list of
 * {@link MetadataProcessorDescriptor} instances. It also
 * contains the logic to find a matching
 * MetadataProcessorDescriptor given an
 * {@link EventType}.
 */
public class MetadataProcessorDescriptors  {
	
	private String id;
	private List descriptors;
	
	/**
	 * A registry for the whole process, keyed by id. getInstance keeps returning the same object
	 * for an id until resetDescriptorLists replaces the map.
	 */
	private static Map descriptorLists;
	
	private static final Logger logger = Logger.getLogger(MetadataProcessorDescriptors.class.getName());
	
	// Initialize this class by resetting the list of descriptor lists 
	static {
		resetDescriptorLists();
	}
	
	
	private MetadataProcessorDescriptors(String id) {
		if (logger.isDebugEnabled()) {
			logger.debug("Creating new MetadataProcessorDescriptors with id \"" + id + '"');
		}
		
		this.id = id;
		
		// The backing list exists from construction on, so a new instance is immediately usable
		// and empty.
		resetDescriptors();
	}
	
	
	/**
	 * Returns an instance of a MetadataProcessorDescriptors with the given id.
	 * 
	 * @param id The ID of the desired descriptor list
	 * @return An instance of a MetadataProcessorDescriptors with the given ID
	 * @throws IllegalArgumentException if the id is null, the empty string, or blank
	 */
	public static MetadataProcessorDescriptors getInstance(String id) {

		if ( StringUtil.isNullEmptyOrBlank(id) ) {
			String error = "Tried to get instance of MetadataProcessorDescriptors with " +
					"invalid id{" + id + ')';
			logger.error(error);
			throw new IllegalArgumentException(error);
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Getting MetadataProcessorDescriptors with id \"" + id + '"');
		}

		// An unknown id creates and registers an empty list, so this method never returns null.
		MetadataProcessorDescriptors list = (MetadataProcessorDescriptors)descriptorLists.get(id);
		if (list == null) {
			list = new MetadataProcessorDescriptors(id);
			descriptorLists.put(id, list);
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Returning " + list);
		}
		
		return list;
	}

	
	/**
	 * Resets the list of descriptor lists.
	 */
	public static void resetDescriptorLists() {
		if (logger.isDebugEnabled()) {
			logger.debug("Resetting map of metadata event content processor descriptor lists");
		}
		// Lists already handed out are not emptied. Holders keep their descriptors, but later
		// lookups by the same id get new, empty lists.
		descriptorLists = new HashMap();
	}
	
	
	/**
	 * Get the {@link MetadataProcessor} for the given event type from the
	 * first descriptor, in the order they were added, that matches it.
	 * 
	 * @param eventType The event type for which to find a metadata processor
	 * @param metadata The metadata to be subjected to the processor class
   * @return The matching <code>MetadataProcessor</code> for the
   * given <code>EventType</code> from these <code>MetadataProcessorDescriptors</code>. 
   * If metadata is null or no suitable one is found, then an instance of the
   * {@link NullMetadataProcessor} is returned.
	 */
	public MetadataProcessor getProcessor(EventType eventType, MetadataEventContent metadata)
			throws MetadataProcessorException {
		
		// Must use an event type
		if (eventType == null) {
			String error = "Tried to find metadata event content processor for null event type" +
					" from " + this;
			logger.error(error);
			throw new IllegalArgumentException(error);
		}
		
		// Null metadata is answered before the scan, so no processor constructor is ever called
		// with null.
		if (metadata == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Returning null metadata event content processor for " +
						eventType.getName() + " and null metadata" +
						" from " + this);
			}
			return NullMetadataProcessor.getInstance();
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Getting metadata event content processor for " +
					eventType.getName() + " from " + this);
		}
		
		// Use the first descriptor, in the order they were
		// added, that matches this event type
		for (Iterator i = descriptors.iterator(); i.hasNext(); ) {
			MetadataProcessorDescriptor descriptor = (MetadataProcessorDescriptor)i.next();
			if (descriptor.isDescriptorFor(eventType)) {
				return descriptor.getProcessor(metadata);
			}
		}
		
		// If we couldn't find a processor,  
		// return the null processor
		return NullMetadataProcessor.getInstance();
	}

	
	/**
	 * Adds a MetadataProcessorDescriptor instance to this object.
	 * 
	 * @param descriptor The descriptor to add
	 * @throws IllegalArgumentException if descriptor is null
	 */
	public void add(MetadataProcessorDescriptor descriptor) {

		if (descriptor == null) {
			String error = "Tried to add null metadata processor descriptor to " + this;
			logger.error(error);
			throw new IllegalArgumentException(error);
		}
		
		// Duplicates by equals, meaning the same event type and class, are ignored, so a
		// descriptor added twice keeps its first position.
		if (!descriptors.contains(descriptor)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Adding " + descriptor + " to " + this);
			}
			descriptors.add(descriptor);
		}
	}

	
	/**
	 * @return The number of descriptors
	 */
	public int size() {
		return descriptors.size();
	}
	
	
	/**
	 * Clears this <code>MetadataProcessorDescriptors</code>, removing all 
	 * <code>MetadataProcessorDescriptor</code> instances
	 */
	public void clear() {
		resetDescriptors();
	}
	
	
	public String toString() {
		return "MetadataProcessorDescriptors(" + id + ", " +
				(descriptors == null ? 0 : descriptors.size()) + ')' ;
	}
	
	protected void resetDescriptors() {
		if (logger.isDebugEnabled()) {
			logger.debug("Resetting list of descriptors for " + this);
		}
		// Clearing swaps in a new list rather than emptying the old one.
		descriptors = new ArrayList();
	}
}
