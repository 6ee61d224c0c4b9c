package com.elronor.collaboration.metadata.management;

import com.elronor.collaboration.metadata.type.BooleanType;
import com.elronor.collaboration.metadata.type.EnumerationType;
import com.elronor.collaboration.metadata.type.HexaType;
import com.elronor.collaboration.metadata.type.IntegerType;
import com.elronor.collaboration.metadata.type.ListType;
import com.elronor.collaboration.metadata.type.StringType;

/**
 * Registered first in MetadataManager, so its names take precedence over later dictionaries on
 * duplicates. Interface constants are implicitly public, so getFields sees them; the unannotated
 * UNKNOWN_METADATA_TYPE is skipped by parse.
 */
public interface SetOfMetadataForTest {
	/** Name defining a BOOLEAN metadata type */
	@BooleanType
	public static final String BOOLEAN_METADATA_TYPE = "boolean.metadata.type";

	/** Name defining an INTEGER metadata type */
	@IntegerType(maxValue = 200)
	public static final String INTEGER_METADATA_TYPE = "integer.metadata.type";

	/** Name defining a STRING metadata type */
	@StringType(minLength = 5, illegalCharacters = { '$', '#', '&' })
	public static final String STRING_METADATA_TYPE = "string.metadata.type";

	/** Name defining a LIST metadata type */
	@ListType(values = { "SIGNED", "COMPRESSED" })
	public static final String LIST_METADATA_TYPE = "list.metadata.type";

	/** Name defining a ENUMERATION metadata type */
	@EnumerationType(names = { "SIGNED", "COMPRESSED" }, values={"0", "1"})
	public static final String ENUMERATION_METADATA_TYPE = "enumeration.metadata.type";

	/** Name defining a HEXA metadata type */
	@HexaType
	public static final String HEXA_METADATA_TYPE = "hexa.metadata.type";
	
	/** Name defining a metadata without any type annotation */
	public static final String UNKNOWN_METADATA_TYPE = "unknown.metadata.type";
}
