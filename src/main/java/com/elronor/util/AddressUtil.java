package com.elronor.util;

import com.dalrolia.util.StringUtil;

/**
 * Utility methods for formatting and validating addresses (such as X.121
 * addresses or ISDN numbers).
 */
public class AddressUtil {
    /**
     * Private constructor to prevent unintended instantiation.
     */
    private AddressUtil() {}

    /**
     * Removes any spaces in the <code>srcAddr</code> String and ensures it is
     * a legal X.121 address.
     * 
     * @param srcAddr The source X.121 address.
     * @return String containing the reformatted addr.
     * @exception IllegalArgumentException if the <code>srcAddr</code> is empty 
     * 		or invalid. 
     */
    public static String formatX121Address(String srcAddr) {
        // Inputs caught by this check are reported as empty rather than as too short.
        if (StringUtil.isNullEmptyOrBlank(srcAddr)) {
            throw new IllegalArgumentException("X.121 address is empty");
        } 
        
        StringBuilder sb = new StringBuilder();
        for(int i=0; i < srcAddr.length(); i++) {
            char c = srcAddr.charAt(i);
            // Only the plain space is skipped. Tabs, dashes and every other non-digit are
            // rejected, and Character.isDigit also accepts non-ASCII Unicode digits.
            if (c == ' ') 
                continue;   // Skip any spaces rather than appending.
            else if (Character.isDigit(c)) 
                sb.append(c);   // Append any legal characters.  
            else 
                throw new IllegalArgumentException("Invalid character '" + c + 
                		"'in X.121 address: " + srcAddr);
        }
        
        String formattedAddress =  sb.toString();
        // The five-digit minimum counts after spaces are removed: "12 34" becomes "1234" and is
        // rejected, while "3110 2" becomes "31102" and passes.
        if (formattedAddress.length() < 5) {
            throw new IllegalArgumentException("X.121 address is too short: " + 
            		srcAddr);
        }
        
        return formattedAddress;
    }

    /**
     * Removes any characters in the <code>srcNumber</code> String that are
     * not digits and ensures it is a legal ISDN number.
     * 
     * @param srcNumber The source ISDN number.
     * @return String containing the reformatted addr.
     * @exception IllegalArgumentException if the <code>srcNumber</code> is empty 
     * 		or invalid. 
     */
    public static String formatIsdnNumber(String srcNumber) {
        if (StringUtil.isNullEmptyOrBlank(srcNumber)) {
            throw new IllegalArgumentException("ISDN number is empty");
        } 
        
        StringBuilder sb = new StringBuilder();
        for(int i=0; i < srcNumber.length(); i++) {
            char c = srcNumber.charAt(i);
            // A letter rejects the whole number, and every other non-digit is dropped, so "1-234
            // 567" becomes "1234567".
            if (Character.isDigit(c)) 
                sb.append(c);   // Append any digits.  
            else if (Character.isLetter(c)) 
                throw new IllegalArgumentException("Invalid character '" + c + 
                		"'in ISDN number: " + srcNumber);
            
            // If not a letter, skip the character since most ISDN numbers use
            // - as a separator and the others may use some other kind of char.
        }
        
        String formattedNumber = sb.toString();
        // Catches input made only of separators, such as "---", which leaves no digits.
        if (formattedNumber.length() <= 0) {
            throw new IllegalArgumentException("Formatted ISDN number is empty");
        }
        
        return formattedNumber;
    }

    /**
     * Performs a simple validation of an X.121 address.  A valid address 
     * consists of digits only and is at least five characters long.
     * 
     * @param srcAddr The source address.
     * @return <code>true</code> if the address is valid.
     */
    public static boolean isValidX121Address(String srcAddr) {
        // Validation reuses the formatter, so both always agree on what is legal.
        try {
            AddressUtil.formatX121Address(srcAddr);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Performs a simple validation of an ISDN number.  A valid number 
     * contains no letters and at least one digit once any non-digit
     * characters have been removed.  This does mean that some invalid ISDN
     * numbers may be passed by this method.
     * 
     * @param srcNumber The source ISDN number.
     * @return <code>true</code> if the number is valid.
     */
    public static boolean isValidIsdnNumber(String srcNumber) {
        try {
            AddressUtil.formatIsdnNumber(srcNumber);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
