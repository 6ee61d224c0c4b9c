package com.elronor.tradingengine.throttle;

/**
 * This contract is what needs to be implemented when interested in throttling status.
 * It is registered with the SystemThrottle.  As throttling goes in and out of this
 * 'engaged' state existing listeners will be notified such that their respective
 * closures can be invoked.
 */
public interface SystemThrottleListener {
    
	/**
	 * This method should be implemented as the needed 'closure' upon a change
	 * in status.
	 * 
	 * @param tf a boolean representing the 'throttled' state, true being
	 *        being that the system has been marked for throttle and false
	 *        implies that the system is out of this throttle mode.
	 */
	public void throttleEngaged(boolean tf);
}
