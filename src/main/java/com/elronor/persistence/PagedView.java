/*
 * Splits the whole result of a LegacyQuery into fixed-size pages in memory. getPage runs
 * executePagedQuery, records the result size as rowCount, copies out one page, and then closes and
 * drops the query. Because the query is dropped, a view serves a single getPage call, and
 * getPageCount reflects real data only after that call.
 */
package com.elronor.persistence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class PagedView 
{
    private static final Logger logger = Logger.getLogger(PagedView.class);

	private LegacyQuery query;

	private int pageSize;
	private int rowCount;
    
    public PagedView(int pageSize, LegacyQuery query)
    {
		this.rowCount = -1;
		this.query = null;

        if (pageSize <= 0)
        {
            throw new IllegalArgumentException();
        }
        if (query == null)
        {
            throw new IllegalArgumentException();
        }
        this.pageSize = pageSize;
        this.query = query;
    }
    
    public int getRowCount()
    {
        return rowCount;
    }
    
    public int getPageCount()
    {
        int pageCount = rowCount / pageSize;
        // Rounds up: 25 rows at 10 per page give 2 full pages plus 1 for the remainder, so 3.
        if (rowCount % pageSize != 0) pageCount++;
        return pageCount;
    }
    
    public List getPage(int page)
    {
        if (page < 1)
        {
            throw new IndexOutOfBoundsException("Page index out of bounds: " + page);
        }
        
        long startTime = System.currentTimeMillis();
        List results;
        try
        {
            List partial =
			    query.executePagedQuery(pageSize);
		    rowCount = partial.size();
            results = getPageFromList(partial, page); 
        }
        finally
        {
            query.close();
            query = null;
        }
        if (logger.isDebugEnabled()) 
		{
			logger.debug("getPage ran in " + (System.currentTimeMillis() - startTime));
		}
        return results;
    }

    private List getPageFromList(List partial, int page)
    {
        // Pages are 1-based. With pageSize 10 and 25 rows, page 3 starts at 20 and copies rows 20
        // to 24, while page 4 starts at 30 and returns the shared empty list.
        int cursor = (page - 1) * pageSize;
        int max = pageSize;
        
        if (cursor >= rowCount) 
        {
            return Collections.EMPTY_LIST;
        }
        
        ArrayList subList = new ArrayList();
        for (int i = cursor; (i < rowCount) && (i < (cursor + max)); i++)
        {
            subList.add(partial.get(i));
        }
        subList.trimToSize(); 
        return subList;
    }
}
