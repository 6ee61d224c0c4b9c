package com.elronor.events2.metadata;

import java.util.LinkedHashMap;

/**
 * Holds the given metadata and offers helpers for building property maps and one-line text. The
 * class is not declared abstract, so it can be instantiated directly.
 */
public class AbstractMetadataProcessor implements MetadataProcessor {
	
	private MetadataEventContent metadata;
	
	/**
	 * MetadataProcessorDescriptor looks up this exact public single-argument constructor
	 * reflectively, so subclasses need one of the same shape.
	 */
	public AbstractMetadataProcessor( MetadataEventContent metadata ) {
  	this.metadata = metadata;
  }
  
  
	/**
   * Get the underlying {@link MetadataEventContent} that this processor handles.
   * 
   * @return The underlying <code>MetadataEventContent</code>
   * @see com.elronor.events2.metadata.MetadataProcessor#getMetadata()
   */
  public MetadataEventContent getMetadata() {
  	return metadata;
  }
	

	/**
	 * @return false
	 * @see com.elronor.events2.metadata.MetadataProcessor#isNull()
	 */
  public boolean isNull() {
  	return false;
  }

  
  /**
   * Puts the name/value pair into props unless value is null.
   * 
   * @param props
   * @param name
   * @param value
   */
  protected void addIfNotNull(LinkedHashMap<String, String> props, String name, String value) {
  	if ( value != null ) {
    	props.put(name, value);
    }
  }

  protected void append(StringBuilder sb, String value) {
  	sb.append(' ').append(value);
  }
  
  /**
   * Output is a space, the name, then the value in parentheses. For example, name "id" and value
   * "7" append " id(7)".
   */
  protected void append(StringBuilder sb, String name, String value) {
  	sb.append(' ').append(name)
  	  .append('(').append(value).append(')');
  }
  
  protected void appendIfNotNull(StringBuilder sb, String value) {
  	if (value != null) {
    	append(sb, value);
    }
  }
  
  protected void appendIfNotNull(StringBuilder sb, String name, String value) {
  	if (value != null) {
    	append(sb, name, value);
    }
  }
}
