/*
 * Serves pages or index ranges of a LegacyQuery by asking the query for just that range through
 * executeRangedQuery, and counts rows with a separate count query. rowCount and pageSize start at
 * -1 to mark them unset. With autoclose on, the query is closed after the first getRange, so
 * getRowCount must be called before that. With autoclose false, closing is left to the caller
 * through close.
 */
package com.elronor.persistence;

import java.util.List;

import org.apache.log4j.Logger;

public class RangedView 
{
    private static final Logger logger = Logger.getLogger(RangedView.class);

	private LegacyQuery query = null;
	private int rowCount = -1;
	private int pageSize = -1;
	private boolean autoclose = true; // automatically close the query after each call to #getRange

	public RangedView(LegacyQuery query)
	{
		this(query,true);
	}
	
	public RangedView(LegacyQuery query, boolean autoclose)
	{
		if (query == null) {
			throw new IllegalArgumentException();
		}
		this.query  = query;
		this.autoclose = autoclose;
	}
	
	public RangedView(LegacyQuery query, boolean autoclose, int pageSize)
	{
		this(query,autoclose);
		setPageSize(pageSize);
	}

	public int getRowCount()
	{
		if (query == null) {
			throw new NullPointerException("The query object has been closed. This may be due to autoclose set to true (default). Try a different constructor and manually closing the query, or perform a count prior to the actual query.");
		}
		if (rowCount < 0) {
			// The count query runs once, and its result is cached and reused even after the query
			// is closed.
			rowCount = query.executeCountQuery().intValue();
		}
		return rowCount;
	}
	
	public void setPageSize(int pageSize) {
        if (pageSize < 1) {
            throw new IndexOutOfBoundsException("Page size out of range: " + pageSize);
        }
		this.pageSize = pageSize;
	}
	
	public int getPageCount()
	{
		if (pageSize < 1) {
			throw new IndexOutOfBoundsException("Page size has not been set. Execute setPageSize(int) prior to this method.");
		}
		int pageCount = getRowCount() / pageSize;
        // Reads the field that getRowCount has just filled, and rounds up, so 21 rows at 10 per
        // page give 3 pages.
        if (rowCount % pageSize != 0) pageCount++;
        return pageCount;
	}
	
	public List getPage(int pageNumber)
	{
        if (pageNumber < 1) {
            throw new IndexOutOfBoundsException("Page number out of range: " + pageNumber);
        }
		if (pageSize < 1) {
			throw new IndexOutOfBoundsException("Page size has not been set. Execute setPageSize(int) prior to this method.");
		}

		// set range:
		int startIndex = (pageNumber * pageSize) - pageSize;
		// Page 3 of size 10 gives start 20 and an exclusive end of 30, so rows 20 to 29.
		int endIndex = pageNumber * pageSize;
		
		return getRange(startIndex, endIndex);
	}
	
	public List getRange(int startIndex, int endIndex)
	{
		// initial input checking
		if (startIndex < 0) {
			throw new IndexOutOfBoundsException("Range start index out of bounds: " + startIndex);
		}
		if (endIndex < 0 || endIndex < startIndex) {
			throw new IndexOutOfBoundsException("Range end index out of bounds: " + endIndex);
		}
		
		long startTime = System.currentTimeMillis();
		
		List rows = query.executeRangedQuery(startIndex,endIndex);
		if (logger.isDebugEnabled()) 
		{
			logger.debug("getRange ran in " + (System.currentTimeMillis() - startTime) + "ms"); 
		}
        
		// close the query:
		if (this.autoclose) close();
		
		return rows;
	}
	
	/**
	 * Closes the query if it hasn't already been closed.
	 */
	public void close() {
		
		// close the query:
		if (query != null) {
			query.close();
			// Nulling the query makes repeated calls do nothing, and lets getRowCount detect the
			// closed state.
			query = null;
		}
		
	}
	
}
