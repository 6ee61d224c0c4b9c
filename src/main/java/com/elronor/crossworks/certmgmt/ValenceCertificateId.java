package com.elronor.crossworks.certmgmt;

/**
 * Implementation of CertificateId for Valence.  Valid Certificate
 * Ids for this implementation start with the prefix "C".
 * 
 * @see CertificateId
 */
public class ValenceCertificateId extends CertificateId {

    /**
     * Prefix for an Id.  "C".
     */    
    protected static final String PREFIX = "C";
	
    
    /***************************************************************/
    /*                         Constructors                        */
    /***************************************************************/
        
    /**
    * Generates a new random Id using the guid generator.  
    * 
    * @see SecurityId
    */
    public ValenceCertificateId() {
	    // The SecurityId default constructor generates a new id with this class's prefix.
	    super();
    }


/**
 * Only this package and subclasses can import an id string. It must start with "C", or SecurityId
 * throws IllegalArgumentException.
 */
protected ValenceCertificateId(String id){
	super(id);
}


/**
 * Returns the prefix for the Id.
 * 
 * @return The prefix "C".
 */
protected String getPrefix(){return PREFIX;}
	

}
