package com.elronor.tradingengine.throttle;

import com.elronor.tradingengine.util.FileSystemHealth;

/**
 * This {@link SystemThrottleChecker} is responsible for indicating when the
 * underlying file system has been deemed {@link FileSystemHealth unhealthy}.
 * 
 */
public class FileSystemHealthThrottleChecker extends SystemThrottleChecker {

	/**
	 * Constructs a new {@link SystemThrottleChecker} implementation.
	 */
	public FileSystemHealthThrottleChecker() {
		super("File system health");
	}
	
	/**
	 * This method returns a boolean value indicating whether this checker has 
	 * determined the system should be throttled.<br /><br />
	 * 
	 * Note that the response from this method does not necessarily indicate if
	 * the system is throttled.  Other checkers could also indicate a throttled
	 * state.
	 * 
	 * @param   force 
	 * 
	 *          If 'true', the reason is updated even when the engaged
	 *          state has not changed.
     *     
	 * @return  A boolean specifying whether the system should be throttled (from
	 *          the perspective of this particular checker implementation).
	 */
	@Override
	public boolean shouldThrottleEngage(boolean force) {	
		// A non-null health message means the file system is unhealthy, and null means it is fine.
		String fileSystemHealthMsg = FileSystemHealth.getInstance().getHealth();
		boolean engage = (fileSystemHealthMsg != null );		
		
		// The reason is refreshed only on a state change or when forced. A changed message while
		// still engaged is not picked up until the next forced call. lastEngage must be updated
		// here because SystemThrottle reads it.
		if (engage != lastEngage || force) {
            if(engage && fileSystemHealthMsg != null)
            	setReason("status is " + fileSystemHealthMsg);            
			else				
				setReason("status is ok");

            lastEngage = engage;
		}

		return engage;
	}
}
