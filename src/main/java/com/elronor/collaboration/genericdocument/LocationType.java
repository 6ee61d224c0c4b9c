package com.elronor.collaboration.genericdocument;

import com.dalrolia.util.StringUtil;
import com.elronor.util.StringConstant;

import java.util.Hashtable;

/**
 * Values for the Location attribute in the MMD document
 */
public class LocationType extends StringConstant {

    /** Table containing all of the location types. */
    private static Hashtable<String, LocationType> constants = new Hashtable<String, LocationType>();

    /**
     * The anyURI data type represents a Uniform Resource Identifier Reference (URI).
     * An anyURI value can be absolute or relative, and may have an optional fragment identifier
     * This is the default value.
     */
    public static final LocationType ANY_URI_TYPE = new LocationType("xs:anyURI");

    /**
     * Specifies the file system path to the root of the payload document.
     */
    public static final LocationType FILE_PATH_TYPE = new LocationType("filePath");

    /**
     * Specified that the base64Binary data type represents binary data (in this case base 64).
     */
    public static final LocationType BASE64_BINARY_TYPE = new LocationType("xs:base64Binary");

    /*
     * Private constructor
     */
    private LocationType(String type) {
        super(type);
        // This works only because the constants table is declared above the three instances.
        // Static fields initialize in text order, so moving the table below them would make this
        // put fail on null.
        constants.put(type, this);
    }

    /**
     * Find the location type based on the string
     *
     * @param type The location type for which this method has to find out
     *
     * @return LocationType
     */
    public static LocationType getLocationType(String type) {
        // Blank or unknown strings fall back to ANY_URI_TYPE. The lookup is exact and
        // case-sensitive, so "filepath" also gives ANY_URI_TYPE.
        if (StringUtil.isNullEmptyOrBlank(type)) {
            return ANY_URI_TYPE;
        }

        LocationType thisType = constants.get(type);

        if(thisType == null) {
            thisType = ANY_URI_TYPE;
        }

        return thisType;
    }
}
