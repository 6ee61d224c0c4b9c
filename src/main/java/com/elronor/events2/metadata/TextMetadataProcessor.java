package com.elronor.events2.metadata;

import java.util.LinkedHashMap;

/**
 * This interface provides additional methods that are useful for working
 * with textual representations of the underlying {@link MetadataEventContent}.
 * 
 * @see com.elronor.events2.metadata.MetadataProcessor
 */
public interface TextMetadataProcessor extends MetadataProcessor {
  
  
  /**
   * An insertion-ordered map, so properties come out in the order the processor added them.
   */
  public LinkedHashMap<String, String> getProperties();

  public String getText();

  public String getMultiLineText();

  public String getMultiLineText(String lineSeparator);
}
