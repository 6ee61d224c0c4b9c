/*
 * Stands in when no processor matches or the metadata is null, answering with empty values rather
 * than null so callers need no special cases; isNull returning true is how callers tell it apart.
 */
package com.elronor.events2.metadata;

import java.util.LinkedHashMap;

public class NullMetadataProcessor implements MetadataProcessor, TextMetadataProcessor {
	
	private static NullMetadataProcessor instance = null;
	
	// Singleton pattern
	private NullMetadataProcessor() {
	}
	
	public static NullMetadataProcessor getInstance() {
		if (instance == null) {
			instance = new NullMetadataProcessor();
		}
		return instance;
	}
	
	/**
	 * @return null
	 * @see com.elronor.events2.metadata.MetadataProcessor#getMetadata()
	 */
	public MetadataEventContent getMetadata() {
		return null;
	}

	/**
	 * @return true
	 * @see com.elronor.events2.metadata.MetadataProcessor#isNull()
	 */
  public boolean isNull() {
  	return true;
  }

 	public LinkedHashMap getProperties() {
		// A new map on each call, so a caller that changes it affects no other caller.
		return new LinkedHashMap();
	}

	public String getText() {
		return "";
	}
	
	public String getMultiLineText() {
		return "";
	}
  
	public String getMultiLineText(String lineSeparator) {
		return "";
  }

}
