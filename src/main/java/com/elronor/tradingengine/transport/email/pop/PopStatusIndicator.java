package com.elronor.tradingengine.transport.email.pop;

import com.elronor.util.StringConstant;

/**
 * Differentiates an OK message from an ERROR message and provides a consistent way to express the response code.
 */
public class PopStatusIndicator extends StringConstant {

    /**
     * These are the only two values a POP status may take; getInstance rejects everything else.
     */
    public final static PopStatusIndicator OK = new PopStatusIndicator("+OK");
    public final static PopStatusIndicator ERROR = new PopStatusIndicator("-ERR");

    /**
     * PopStatusIndicator constructor is private
     */
    private PopStatusIndicator(String value) {
        super(value);
    }

    /**
     * Returns an indicator with the given value.  A PopResponseException will be
     * thrown if the given value does not equal one of the static indicators.
     */
    public static PopStatusIndicator getInstance(String value) throws PopResponseException {
        // A new instance is built and compared with OK and ERROR. This relies on equality by
        // value, not identity, so callers must use equals rather than ==.
        PopStatusIndicator statusIndicator = new PopStatusIndicator(value);
        if (!OK.equals(statusIndicator) && !ERROR.equals(statusIndicator)) {
            throw new PopResponseException("Invalid POP Status Indicator: " + value);
        }
        return statusIndicator;
    }

    public String toString() {
        return getValue();
    }

}
