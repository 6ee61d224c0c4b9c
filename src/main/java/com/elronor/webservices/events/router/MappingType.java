/*
 * Typed string constants for how an Arg mapping is resolved, with a lookup by name that never
 * returns null.
 */
package com.elronor.webservices.events.router;

import com.dalrolia.util.StringUtil;
import com.elronor.util.StringConstant;

import java.util.Hashtable;

public class MappingType extends StringConstant
{
    /**
     * Declared before the constants because static fields initialize in text order; each
     * constructor call registers itself here, so declaring this later would leave it null.
     */
    private static Hashtable constants = new Hashtable();

    public static final MappingType METADATA_TYPE = new MappingType("Metadata");
    public static final MappingType ACCESSOR_TYPE = new MappingType("Accessor");


    //---------------------------------------------------------------------------------------------
    private MappingType(String type)
    {
        super(type);
        constants.put(type, this);
    }

    //---------------------------------------------------------------------------------------------
    public static MappingType getMappingType(String type)
    {
        // The type attribute defaults to Metadata if missing
        if (StringUtil.isNullEmptyOrBlank(type)) return METADATA_TYPE;

        // Lookup is exact and case-sensitive: "Accessor" finds ACCESSOR_TYPE, while "accessor"
        // falls back to METADATA_TYPE.
        MappingType thisType = (MappingType)constants.get(type);

        // An unknown type defaults to Metadata as well
        if (thisType == null) thisType = METADATA_TYPE;

        return thisType;
    }

}
