/*
 * Wraps metadata that must be a MessageSnapshot and exposes it both as generic metadata and as the
 * snapshot type; the type is checked once in the constructor, so every constructed instance holds
 * a non-null snapshot.
 */
package com.elronor.events2.metadata;

import com.elronor.collaboration.events.MessageSnapshot;

import org.apache.log4j.Logger;

public class MdnReceiptMetadataProcessor implements MetadataProcessor {
	
	private MetadataEventContent _metadata;
	private MessageSnapshot _snapshot = null;
	
	private static final Logger logger = Logger.getLogger(MdnReceiptMetadataProcessor.class);

	public MdnReceiptMetadataProcessor( MetadataEventContent metadata ) {
		_metadata = metadata;

		// The error is collected first so the null and wrong-type cases share one log-and-throw
		// path; the null check must come first because the second branch calls getClass on
		// metadata.
		String error = null;
  	if ( metadata == null) {
  		error = "Unable to construct MdnReceiptMetadataProcessor with null MetadataEventContent";
  	}
  	else if (!(metadata instanceof MessageSnapshot)) {
  		error = "Unable to construct MdnReceiptMetadataProcessor with a " + 
  		        metadata.getClass().getName() + ", must be a " + 
  		        MessageSnapshot.class.getName();
  	}

  	if (error != null) {
			logger.error(error);
			throw new IllegalArgumentException(error);
		}
    
		_snapshot = (MessageSnapshot)metadata;
	}
  
  
	/**
   * Get the underlying {@link MetadataEventContent} that this processor handles.
   * 
   * @return The underlying <code>MetadataEventContent</code>
   * @see com.elronor.events2.metadata.MetadataProcessor#getMetadata()
   */
  public MetadataEventContent getMetadata() {
  	return _metadata;
  }
  
  /**
   * Returns the same object as getMetadata, already cast.
   */
  public MessageSnapshot getMessageSnapshot() {
  	return _snapshot;
  }

	/**
	 * @return false
	 * @see com.elronor.events2.metadata.MetadataProcessor#isNull()
	 */
  public boolean isNull() {
  	return false;
  }
}
