package com.elronor.businessprotocols.cxml;

import com.elronor.util.GUIDGenerator;

import java.util.Random;

/**
 * MessageIdGenerator. It generates a message id for a particular message.
 *
 * The format of the messageId is a GUID with prefix "C" followed by a random number.
 */
public class MessageIdGenerator {
	
    private static final Random random = new Random();
    
    /**
     * Access to the shared Random is synchronized. nextInt(Integer.MAX_VALUE) already returns 0 to
     * MAX_VALUE - 1, so Math.abs never changes the value.
     */
    private static synchronized long getRandom() {  
        return Math.abs(random.nextInt(Integer.MAX_VALUE));
    }  
	

    /**
     * Generates a new messageId.
     * @return the messageId
     */
	public static String generate() {

		// The id is the "C"-prefixed GUID followed directly by the random number's decimal digits,
		// with no separator.
		StringBuffer buf = new StringBuffer(GUIDGenerator.getInstance().getGUID("C"));
        buf.append(getRandom());
        
        return buf.toString();
    }
}
