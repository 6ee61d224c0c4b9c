package com.elronor.events2.metadata;

import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

import java.io.Serializable;

/**
 * This is the base interface for all event content metadata
 * items. All metadata for events must extend this
 * interface. Just like the {@link EventContent} interface
 * extends the {@link java.io.Serializable} interface, this
 * interface is semantically equivalent to that one.  It
 * serves the purpose of "marking up" its implementors so it
 * is easy to tell what they are in Java code.
 * 
 * @see com.elronor.events2.event.EventContent
 */

public interface MetadataEventContent extends Serializable {
	
	/**
	 * This method is used to snapshot a piece of Metadata.
	 * It will be called when the hints for whether the data
	 * should be persisted are all set, and before it is
	 * injected into the event life cycle.
	 * 
	 * @return A <code>MetadataEventContent</code> that is
	 * the snapshotted version of this instance
	 */
	public MetadataEventContent takeSnapshot();
	
  /**
   * This method is used to pre-process an event.  It will be called
   * as an event is transitioning from core to placed
   * state.  Pre-processing may include telling the event or its
   * metadata how to handle itself when it is received or delivered.
   * Implementing this method is entirely optional, even though it is
   * being called during an event's life cycle.  There may be no
   * reason to pre-process a particular type of metadata, and if it
   * is determined that none is necessary, simply return and
   * no pre-processing is done.
   * 
   * @param type
   * @param owner The owner is the {@link ExtendedEventContent}
   * that this <code>MetadataEventContent</code> belongs to.  This
   * are passed to this method when it is called by the event processor.
   */
  public void preProcessEvent(EventType type, ExtendedEventContent owner);
  
	/**
	 * By default an XFBMetadataEventContent does not know how it should be
	 * represented in the events log; when giving it to the xfb logger,
	 * the grid framework tries this method to get an alternate representation,
	 * in case the default string converter is not appropriate.
	 *
	 * @return A log-friendly representation of this metadata, or "" if this
	 * {@link MetadataEventContent} does not support a log-friendly representation
	 */
	public String getXFBLogMessage();
}
