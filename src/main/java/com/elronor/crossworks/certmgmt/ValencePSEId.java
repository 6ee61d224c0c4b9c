package com.elronor.crossworks.certmgmt;

/**
 * Implementation of PSEId for Valence.  Valid PSE
 * Ids for this implementation start with the prefix "P".
 * 
 * @see SecurityId
 */
public class ValencePSEId extends PSEId{

/**
 * Prefix for an Id.  "P".
 */	
	public static final String PREFIX = "P";
	
	
	/***************************************************************/
	/* 						Constructors						   */
	/***************************************************************/
		
/**
 * Generates a new random Id using the guid generator.  
 * 
 * @see SecurityId
 */
public ValencePSEId(){
	super();
}


/**
 * Inherits Javadoc from superclass.  Note that 
 * the String is checked for the expected prefix.
 * 
 * @see SecurityId
 */
public ValencePSEId(String id){
	// Unlike the certificate id, this import constructor is public. The string must start with
	// "P".
	super(id);
}


/**
 * Returns the prefix for the Id.
 * 
 * @return The prefix "P".
 */
protected String getPrefix(){return PREFIX;}
	
/**
 * Creates an Id from a keystore alias by prepending the prefix.
 */
public static ValencePSEId fromAlias(String alias){
    // Prepending the prefix means the import constructor's prefix check always passes for the
    // result.
    return new ValencePSEId(PREFIX+alias);
}

/**
 * Returns the Id without its prefix.
 */
public String getAlias(){
    // Drops exactly the prefix length. For example, "Pkey1" gives "key1", so
    // fromAlias("key1").getAlias() returns "key1".
    return toString().substring(getPrefix().length());
}

}
