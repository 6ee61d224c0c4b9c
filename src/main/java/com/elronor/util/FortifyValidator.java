package com.elronor.util;

import com.fortify.annotations.FortifyValidate;

/*
 * This class is a place holder for validation mechanisms that are harder to 
 * capture programatically within the Fortify fwk.  Problems identified by Fortify
 * as validation problems like cross site scripting, sql injection, etc.  should be 
 * worked out on an individual basis.
 */
public class FortifyValidator {

    /**
     * Decode a string into a valid Long
     */ 
    @FortifyValidate("return")
    public static Long getValidLong(String codedLong) throws NumberFormatException {
        // Long.decode accepts decimal, hex ("0x", "0X", "#") and octal (leading 0) with an
        // optional sign. "0x10" and "020" both give 16.
        return Long.decode(codedLong);
    }
    
    /**
     * Return the given long as a validated long
     */
    
    @FortifyValidate("return")
    public static long getValidLong(long l) {
        // Returns its argument unchanged. The annotation marks the result as validated for the
        // Fortify analyzer.
        return l;
    }
       
}
