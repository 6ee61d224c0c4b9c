package com.elronor.events2.metadata;

/**
 * This interface allows the contents of a piece of metadata
 * to be accessed in a uniform manner such that
 * it may be searched, filtered, or displayed.
 * <p>
 * Classes implementing this interface MUST have
 * a constructor that takes a single argument of
 * type {@link MetadataEventContent} and construct an
 * instance of the implementing class that uses the instance
 * of <code>MetadataEventContent</code> given to it in its constructor. 
 * <p>
 * A <code>MetadataProcessor</code> should be used whenever
 * metadata needs to be:
 * <ul>
 *   <li>displayed or viewed</li>
 *   <li>searched or filtered</li>
 *   <li>summarized</li>
 * </ul>
 */
public interface MetadataProcessor {
    
  /**
   * Get the underlying {@link MetadataEventContent} that this processor handles.
   * 
   * @return The <code>MetadataEventContent</code> handled by this processor.
   */
  public MetadataEventContent getMetadata();
  
  
  /**
   * NullMetadataProcessor returns true and the other processors here return false. Callers test
   * this instead of checking getMetadata for null.
   */
  public boolean isNull();
}
