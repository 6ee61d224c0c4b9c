/*
 * Fixed set of WS-Security fault codes as StringConstant objects, with lookup from a code string
 * back to its object. Each constant's constructor registers it in a static table keyed by its
 * string, and getFaultCode reads that table.
 */
package com.elronor.webservices.protocols.ws.security;

import com.elronor.util.StringConstant;

import java.util.Hashtable;

public class WSSFaultCode
    extends StringConstant
{
    /**
     * Must be declared above the constants. Static initializers run in textual order, so a table
     * declared below them would still be null when their constructors call put.
     */
    private static Hashtable constants = new Hashtable();

    public static final WSSFaultCode UNSUPPORTED_SECURITY_TOKEN =
        new WSSFaultCode(WSSConstants.FAULT_UNSUPPORTED_SECURITY_TOKEN);
    public static final WSSFaultCode UNSUPPORTED_ALGORITHM =
        new WSSFaultCode(WSSConstants.FAULT_UNSUPPORTED_ALGORITHM);
    public static final WSSFaultCode INVALID_SECURITY =
        new WSSFaultCode(WSSConstants.FAULT_INVALID_SECURITY);
    public static final WSSFaultCode INVALID_SECURITY_TOKEN =
        new WSSFaultCode(WSSConstants.FAULT_INVALID_SECURITY_TOKEN);
    public static final WSSFaultCode FAILED_AUTHENTICATION =
        new WSSFaultCode(WSSConstants.FAULT_FAILED_AUTHENTICATION);
    public static final WSSFaultCode FAILED_CHECK =
        new WSSFaultCode(WSSConstants.FAULT_FAILED_CHECK);
    public static final WSSFaultCode SECURITY_TOKEN_UNAVAILABLE =
        new WSSFaultCode(WSSConstants.FAULT_SECURITY_TOKEN_UNAVAILABLE);

    // Proprietary fault codes
    public static final WSSFaultCode FAILED_ENCRYPTION =
        new WSSFaultCode(WSSConstants.FAULT_FAILED_ENCRYPTION);
    public static final WSSFaultCode FAILED_DECRYPTION =
        new WSSFaultCode(WSSConstants.FAULT_FAILED_DECRYPTION);

    /**
     * The constructor is private, so the constants declared here are the only instances. A
     * repeated type string would replace the earlier entry in the table.
     */
    private WSSFaultCode(String type)
    {
        super(type);
        constants.put(type, this);
    }

    /**
     * Returns null for any string that is not one of the codes. The match is exact, so
     * "wsse:FailedCheck" finds FAILED_CHECK, but "FailedCheck" finds nothing.
     */
    public static WSSFaultCode getFaultCode(String type)
    {
        return (WSSFaultCode)constants.get(type);
    }
}
