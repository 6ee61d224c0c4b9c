/*
 * Defines a closed set of error code constants. Each constant registers itself under its string
 * value in a shared static table as it is built, so getErrorCodeType can map a string back to that
 * same instance.
 */
package com.elronor.webservices.protocols.ebxml;

import com.dalrolia.util.StringUtil;
import com.elronor.util.StringConstant;

import java.util.Hashtable;

public class ErrorCodeType extends StringConstant {

    /**
     * This must stay declared above the constants. Static fields initialize in text order, and
     * each constructor puts into this table, which would still be null if it were declared later.
     */
    private static Hashtable constants = new Hashtable();

    public static final ErrorCodeType NOT_RECOGNIZED = new ErrorCodeType("NotRecognized");
    public static final ErrorCodeType VALUE_NOT_RECOGNIZED = new ErrorCodeType("ValueNotRecognized");
    public static final ErrorCodeType NOT_SUPPORTED = new ErrorCodeType("NotSupported");
    public static final ErrorCodeType INCONSISTENT = new ErrorCodeType("Inconsistent");
    public static final ErrorCodeType OTHER_XML = new ErrorCodeType("OtherXml");
    public static final ErrorCodeType DELIVERY_FAILURE = new ErrorCodeType("DeliveryFailure");
    public static final ErrorCodeType TIME_TO_LIVE_EXPIRED = new ErrorCodeType("TimeToLiveExpired");
    public static final ErrorCodeType SECURITY_FAILURE = new ErrorCodeType("SecurityFailure");
    public static final ErrorCodeType MIME_PROBLEM = new ErrorCodeType("MimeProblem");

    // SOAP_FAULT is not an Ebxml error code; it is used for reporting SOAP faults.
    public static final ErrorCodeType UNKNOWN = new ErrorCodeType("Unknown");
    public static final ErrorCodeType SOAP_FAULT = new ErrorCodeType("Fault");

    private ErrorCodeType(String type) {
        super(type);
        constants.put(type, this);
    }

    /**
     * Lookup uses the exact, case-sensitive key, so "Fault" yields SOAP_FAULT while "fault",
     * "Fault " or null yield UNKNOWN.
     */
    public static ErrorCodeType getErrorCodeType(String type) {
        if (StringUtil.isNullEmptyOrBlank(type)) {
            return UNKNOWN;
        }

        ErrorCodeType thisType = (ErrorCodeType) constants.get(type);

        if (thisType == null) {
            thisType = UNKNOWN;
        }

        return thisType;
    }
}
