/*
 * Base class for throttle checks. Each subclass reports engagement from shouldThrottleEngage and
 * keeps a type label, a reason and its last engaged state for SystemThrottle to read.
 */
package com.elronor.tradingengine.throttle;

public abstract class SystemThrottleChecker {
    
    protected String checkType = "undefined";
    protected String engageReason = "undefined";
    /**
     * Subclasses must store their latest result here, because SystemThrottle reads it to detect
     * transitions and to list engaged checks.
     */
    protected boolean lastEngage;
    
    public SystemThrottleChecker(String type) {
        this.checkType = type;
    }
    
    public String getType() {
    	return this.checkType;
    }

    public String getReason() {
        return this.engageReason;
    }

    public void setReason(String engageReason) {
        this.engageReason = engageReason;
    }

    public boolean isMemoryCheck() {
        return false;
    }

    public boolean isHalfMaxed() {
        return false;
    }    
    
	public abstract boolean shouldThrottleEngage(boolean force);
}
