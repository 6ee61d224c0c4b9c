package com.elronor.crossworks.certmgmt;

import com.elronor.util.GUIDGenerator;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * Uniquely identifies objects used in 
 * the CertificateManagement API.
 * 
 * The provided subclasses <code>CertificateId</code>
 * , <code>CRLId</code>, and <code>PSEId</code>
 * are designed to be instantiated one of two ways:
 *
 * <OL>
 * <LI> <code>CertificateId()</code> --> generates a random Id
 * <LI> <code>CertificateId(String idstring)</code> --> imports an Id
 * </OL>
 *
 * Note that this class itself is declared abstract, so
 * client code of this API should always be referencing one 
 * of CertificateId, CRLId, or PSEId.
 *
 */
 
 
public abstract class SecurityId implements Serializable{
	
	
/**
 * The String containing a GUID, along with any Prefix.
 */
protected String id;



/***************************************************************/
/* 						Constructors						   */
/***************************************************************/
		
/**
 * Generates a new random Id.  This is the most 
 * typical means by which such Id objects will be created.
 */
public SecurityId(){
	// getPrefix() runs here, before any subclass field initializer has run. Implementations must
	// therefore return a constant, not an instance field.
	this.id = createId();
}

/**
 * Creates a new Id from the provided String.
 * <P>
 * The provided String is expected to start with the prefix
 * returned by the subclass's implementation of <code>getPrefix()</code>.
 * An <code>IllegalArgumentException</code> will be thrown if
 * the provided String does not start with the expected prefix.
 * 
 * @param id	The stringified Id to import
 * @throws IllegalArgumentException If the String is <code>null</code>
 * 	or blank or does not start with the expected prefix.
 */
public SecurityId(String id){
      // Null, empty and whitespace-only strings are all rejected before the prefix test, so the
      // indexOf call below never sees null.
      if (StringUtils.isBlank(id)){ 
          throw new IllegalArgumentException("Bad string from which to generate a SecurityId: "
                                            +"\"" +id+"\"");
      }
      // The prefix must open the string (index exactly 0). With prefix "C", both "xC1" and "1C"
      // are rejected.
      if (id.indexOf(getPrefix())!=0){
          throw new IllegalArgumentException("String used to generate a SecurityId "
                                           + "does not contain expected prefix: \""
                                           +id+"\", \""+getPrefix()+"\"");
      }
	this.id = id;
}


/**
 * Generates a new Id String using the CrossWorks 
 * GUIDGenerator, prepended with the prefix of this class.
 *
 * @return An Id as a String
 * @see GUIDGenerator
 */
protected String createId(){
    return getGenerator().getGUID(getPrefix());
}
	
	

	

/***************************************************************/
/* 			 Overriding Object methods						   */
/***************************************************************/
	
    /**
     * Compares the specified object with this id for equality. Returns true if the
     * given object is of the same class and has an ID String that equals this one.
     * 
     * @param other - SecurityId to be compared for equality with this id.
     * @return true if the specified object is equal to this id.
     */
    public boolean equals(Object other) {
        if (other == null) return false;
        // Classes must match exactly. Ids of different subclasses that hold the same string are
        // never equal, and a subclass of a concrete id never equals its parent type.
        if (!other.getClass().equals(getClass())) return false;
        return id.equals(((SecurityId)other).id);
    }


	/**
	 * Returns the String in the Id (including any prefixes).
	 *
	 * @return	 The String in the Id.
	 */
	public String toString(){
		return id;
	}

/***************************************************************/
/* 				 		  Interface 						   */
/***************************************************************/	
	
/**
 * Returns the prefix for the Id.
 * @return The prefix every Id of this class starts with.
 */
protected abstract String getPrefix();
	



	
/***************************************************************/
/* 				 			Helper 							   */
/***************************************************************/
	
/**
 * Returns a reference to the static GUID generator.
 * 
 * @see GUIDGenerator
 */
protected GUIDGenerator getGenerator(){
	return GUIDGenerator.getInstance();
}



/**
 * Generates a hashcode for the Id.  This method
 * simply invokes <code>hashCode()</code> on the Id's
 * instance variable.
 * 
 * @return The integer value for this objects.
 */
public int hashCode(){
    // Hashes the same field that equals compares, so equal ids always share a hash code.
    return id.hashCode();
}
	
}
