package com.elronor.events2.metadata;

import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

/**
 * Supplies no-op defaults for the optional hooks. takeSnapshot is left for subclasses to
 * implement.
 */
public abstract class AbstractMetadataEventContent implements MetadataEventContent {

	/** 
  * In this default implementation, this method does nothing.  Subclasses 
  * should override this method to implement custom pre-processing.
  * 
  * @param type
  * @param owner
  * @see com.elronor.events2.metadata.MetadataEventContent#preProcessEvent(com.elronor.events2.event.EventType, com.elronor.events2.event.ExtendedEventContent)
  */
 public void preProcessEvent(EventType type, ExtendedEventContent owner) {
 }

	/**
	 * In this default implementation, this method returns "".  Subclasses
	 * should override this method if their metadata can contain sensitive
	 * content (eg EDI/XML content in a MessageHeader) which might cause
	 * problems when passed to log files.
	 *
	 * @return A log-friendly representation of this metadata, or "" if this
	 * {@link MetadataEventContent} does not support a log-friendly representation
	 * @see com.elronor.events2.metadata.MetadataEventContent#getXFBLogMessage()
	 */
	public String getXFBLogMessage() {
		// The empty string means no log-friendly form is supported, as the interface contract
		// defines.
		return "";
	}
	
}
