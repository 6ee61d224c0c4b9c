package com.elronor.api.splitter;

/**
 *	Enumeration of reasons why a split may abort
 *
 */
public enum SplitAbortReason {

	/** Batch is missing a trailer segment */
	TRAILER_MISSING,
	
	/** Header envelope and Trailer envelope do not match */
	NON_MATCHING_SENDER_ID,

	/** Header envelope and Trailer envelope do not match */
	NON_MATCHING_CONTROL_NUM,
	
	/** Header envelope is invalid */	
	BAD_HEADER_FIELD,
	
	/** Fatal parsing error (e.g. SAX exception) */
	FATAL_PARSING_ERROR,
	
	/** Some other reason... */
	OTHER;	
	
	private SplitAbortReason()
	{
		
	}
	
	/** Returns true if the reason indicates a fatal parsing error, else false */
	public boolean isFatal()
	{
		return equals(FATAL_PARSING_ERROR);		
	}

}
