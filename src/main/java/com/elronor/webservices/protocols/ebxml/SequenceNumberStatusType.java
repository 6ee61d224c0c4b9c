/*
 * Holds the two sequence number status constants, RESET and CONTINUE. Each is registered under its
 * string in a static table for reverse lookup.
 */
package com.elronor.webservices.protocols.ebxml;

import com.dalrolia.util.StringUtil;
import com.elronor.util.StringConstant;

import java.util.Hashtable;

public class SequenceNumberStatusType extends StringConstant {

    private static Hashtable constants = new Hashtable();

    public static final SequenceNumberStatusType RESET = new SequenceNumberStatusType("Reset");
    public static final SequenceNumberStatusType CONTINUE = new SequenceNumberStatusType("Continue");

    private SequenceNumberStatusType(String type) {
        super(type);
        constants.put(type, this);
    }

    /**
     * A null, blank or unrecognized string resolves to CONTINUE, so only the exact string "Reset"
     * yields RESET.
     */
    public static SequenceNumberStatusType getStatusType(String type) {
        if (StringUtil.isNullEmptyOrBlank(type)) {
            return CONTINUE;
        }

        SequenceNumberStatusType thisType = (SequenceNumberStatusType) constants.get(type);

        if (thisType == null) {
            thisType = CONTINUE;
        }

        return thisType;
    }
}
