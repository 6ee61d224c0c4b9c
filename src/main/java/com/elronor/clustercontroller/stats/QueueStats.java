package com.elronor.clustercontroller.stats;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Keeps the most recent values passed to put, up to requestedSize of them, with the time each was
 * posted. It averages the values between the first and last non-zero entries.
 */
public class QueueStats
{
	private static final Logger logger = Logger.getLogger(QueueStats.class);
	
	private ArrayList events;
	private ArrayList eventTimes;		//keep pace with events.
	
	/**
	 * Window length used by the no-argument constructor.
	 */
	private static final int capacity = 15;
	private int totalPosted = 0;
	private int requestedSize;
    
    public static final int PERSECOND = 1;    
    public static final int PERMINUTE = 60;
    public static final int PERHOUR = 60*60;        
    
	public QueueStats()
	{
		init(capacity);
	}

	public QueueStats(int initialSize)
	{
		init(initialSize);
	}
	
	private void init(int initialSize)
	{
		requestedSize = initialSize;
		events = new ArrayList(initialSize);
		eventTimes = new ArrayList(initialSize);
	}
	
	public synchronized int size()
	{
		return events.size();
	}
	
	/**
	 * Once the window is full, the oldest entry is dropped before the new one is added. Negative
	 * values are stored as 0. Returns the window size after the add, e.g. a full window of 15
	 * still returns 15.
	 */
	public int put(int event)
	{
		Date now = new Date();
        
        synchronized(events) {
	        // Both lists are trimmed and appended under one lock, so index i in events and
	        // eventTimes always describes the same put.
	        if (events.size() == requestedSize)
	        {
	        	events.remove(0);
	        }
	        if (event < 0) {
	        	event = 0;
	        }
	        events.add(Integer.valueOf(event));
	
	        if (eventTimes.size() == requestedSize) {
	        	eventTimes.remove(0);
	        }
	        eventTimes.add(Long.valueOf(now.getTime()));
	        totalPosted++;
        }
        return events.size();
	}
    
    /**
     * get an average over the past 1 minute. 
     * May return 0 if no events have yet been 'put'.
     */
    public int getAverage() {
        return getAverage(PERMINUTE);
    }
    
    /** the average number of events posted over the past numSecs.
     * May return 0 if no events have yet been 'put'.
     * numSecs must be positive; otherwise an error is logged and 0 is returned.
     * 
     * @param numSecs
     */
	public int getAverage(int numSecs)
	{
		if (numSecs <= 0) {
            logger.error("invalid seconds unit of time range: " + numSecs);
		    return 0;
		} 

		int calculatedAmt = 0;
		synchronized(events) {
	
	    	Integer val;
	    	int startItem = 0;
	    	int endItem = 0;

	    	//find the oldest non-zero item i.e. the starting point
	    	int nSize = events.size();
	    	// Leading zeros are skipped. If every entry is 0, or the list is empty, startItem
	    	// stays 0.
	    	for (int lp=0; lp<nSize; lp++) {
				val = (Integer)events.get(lp);
				if (val.intValue() > 0) {
	    			startItem = lp;
	    			break;
				}
	    	}
	    	
	    	//find the most recent non-zero item i.e. the ending point
	    	endItem = nSize;
	    	// Trailing zeros are dropped from the range. Example: [0,3,0,5,0] gives startItem 1
	    	// and endItem 4, so the sum is 8 over 3 entries.
	    	for (int lp=nSize-1; lp>=startItem; lp--) {
	    		val = (Integer)events.get(lp);
	    		if (val.intValue() > 0) {
	    			endItem = lp+1;
	    			break;
	    		}
	    	}
	
	    	int calcSize = 0;
	    	for (int lp=startItem; lp<endItem; lp++) {
	    		val = (Integer)events.get(lp);
	    		calculatedAmt = calculatedAmt + val.intValue();
	    		calcSize++;
	    	}
	    	
	    	if (calcSize > 0) {

	        	long startTime = ((Long)eventTimes.get(startItem)).longValue();
	        	long endTime = ((Long)eventTimes.get(endItem-1)).longValue();
	        	long deltaTime = endTime - startTime;				//msec since last
	        	deltaTime = deltaTime / 1000;				//secs since last
	
	        	// Integer division per entry. In the example above, 8 / 3 = 2.
	        	calculatedAmt = calculatedAmt / calcSize;	//avg per time interval 
	
	        	if (deltaTime > 0 && deltaTime < 0) {
	        		calculatedAmt = calculatedAmt / (int)deltaTime;	//avg per second
	        		//avg per specified units of time
	        		calculatedAmt = calculatedAmt * numSecs;
	        	}
	    	}
		}		
		return calculatedAmt;
	}
    
	public int getCountProcessed() {
		return totalPosted;
	}
}
