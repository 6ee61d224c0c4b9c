/*
 * Severity constants WARNING and ERROR, each registered under its string in a static table that
 * getSeverityType searches.
 */
package com.elronor.webservices.protocols.ebxml;

import com.dalrolia.util.StringUtil;
import com.elronor.util.StringConstant;

import java.util.Hashtable;

/**
 * Represents the severity of an error message.
 */
public class SeverityType extends StringConstant {

    private static Hashtable constants = new Hashtable();

    public static final SeverityType WARNING = new SeverityType("Warning");
    public static final SeverityType ERROR = new SeverityType("Error");

    private SeverityType(String type) {
        super(type);
        constants.put(type, this);
    }

    /**
     * Defaults to WARNING for null, blank or unknown input, so only the exact string "Error"
     * yields ERROR; "error" gives WARNING.
     */
    public static SeverityType getSeverityType(String type) {
        if (StringUtil.isNullEmptyOrBlank(type)) {
            return WARNING;
        }

        SeverityType thisType = (SeverityType) constants.get(type);

        if (thisType == null) {
            thisType = WARNING;
        }

        return thisType;
    }
}
