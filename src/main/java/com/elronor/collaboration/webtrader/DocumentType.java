/*
 * Typed string constants for document kinds; every instance registers itself in a static map so
 * text can be turned back into its constant.
 */
package com.elronor.collaboration.webtrader;

import com.elronor.util.StringConstant;

import java.util.HashMap;

/**
 * The document type Enum
 *
 */
public class DocumentType extends StringConstant
{
    /**
     * Declared before the constants so the map exists when each of their constructors runs; with
     * the order reversed the first put would throw NullPointerException.
     */
    private static HashMap<String,DocumentType> constants = new HashMap<String,DocumentType>(5);

    public static final DocumentType NORMAL = new DocumentType("Normal");
    public static final DocumentType ERROR = new DocumentType("Error");
    public static final DocumentType IGNORED = new DocumentType("Ignored");
    public static final DocumentType RECEIPT = new DocumentType("Receipt");
    public static final DocumentType RECEIPT_ERROR = new DocumentType("ReceiptError");

    /**
     * Public, so any new instance also registers, replacing an earlier entry with the same string.
     */
    public DocumentType(String type)
    {
        super(type);
        constants.put(type,this);
    }

    /**
     * Exact, case-sensitive lookup; returns null for unregistered text.
     */
    public static DocumentType fromString(String typeString)
    {
        return constants.get(typeString);
    }
}
