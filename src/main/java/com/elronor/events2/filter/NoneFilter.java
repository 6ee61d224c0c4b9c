package com.elronor.events2.filter;

import com.elronor.events2.event.EventType;

import org.apache.log4j.Logger;

/**
 * Always rejects. One shared instance serves every caller.
 */
public class NoneFilter extends AbstractEventFilter {
	
	private static NoneFilter instance = null;
	
	private static final Logger logger = Logger.getLogger(NoneFilter.class.getName());

	
	// Singleton pattern
	private NoneFilter () {
		super();
	}
	
	/**
	 * Creates the single instance on first call; every later call returns that same object.
	 */
	public static NoneFilter getInstance() {
		if (instance == null) {
			instance = new NoneFilter();
		}
		return instance;
	}
	
	
	/**
	 * @param eventType
	 * @return This NoneFilter will never pass any event type
	 */
	public boolean doesPass(EventType eventType) {
		// The argument is still validated as in other filters before the fixed result is returned.
		validate(eventType);
		return false;
	}

}
