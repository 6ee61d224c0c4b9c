package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.util.CrossworksStringConstant;

/**
 * Enumeration of CRL checking policy settings.
 */
public class RevocationCheckingPolicy extends CrossworksStringConstant {

    /**
     * Revocation checking must occur.
     */
    public static final RevocationCheckingPolicy YES = 
    	new RevocationCheckingPolicy("Yes");

    /**
     * Revocation checking must not occur.
     */
    public static final RevocationCheckingPolicy NO = 
    	new RevocationCheckingPolicy("No");
    
    /**
     * Revocation checking is optional.
     */
    public static final RevocationCheckingPolicy MAYBE = 
    	new RevocationCheckingPolicy("Maybe");

    
    /**
     * Constructor for <tt>RevocationCheckingPolicy</tt>.
     *
     * @param state The enumerated state. 
     */ 
    protected RevocationCheckingPolicy(String state) {
        // The constructor is protected, so only subclasses can add states; this class itself
        // creates just the three constants.
        super(state);
    }

    
    /**
     * Checks for the 'Maybe' enumerated constant.
     */
    public boolean isMaybe() {
        // Uses equals rather than ==, so any instance the superclass considers equal to MAYBE also
        // passes, not only the constant itself.
        return equals(MAYBE);
    }

    /**
     * Checks for the 'No' enumerated constant.
     */
    public boolean isNo() {
        return equals(NO);
    }

    /**
     * Checks for the 'Yes' enumerated constant.
     */
    public boolean isYes() {
        return equals(YES);
    }

}
