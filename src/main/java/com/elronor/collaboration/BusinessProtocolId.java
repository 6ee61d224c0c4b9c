package com.elronor.collaboration;

import com.elronor.lang.Copyable;

/**
 * This class defines the unique identification for a business protocol.
 */
public class BusinessProtocolId implements Copyable
  {

    /**
     * May be null. It is package-private so copyInto can write it on another instance.
     */
    String idString = null;


    /**
     * Constructor
     * @param idString the string identifier
     */
    public BusinessProtocolId(String idString)
    {
        this.idString = idString;
    }


    /**
     * Get the string representation of this business protocol id.
     * @return String representation of this business protocol id
     */
    public String toString()
    {
	// Returns null when the id string is null.
	return idString;
    }


    /**
     * Creates a copy of this object
     *
     * @return a copy of this object
     */
    public Object copy()
    {
        Object theCopy = new BusinessProtocolId(idString);

        copyInto(theCopy);

	return theCopy;
    }


    /**
     * Copies the contents of this object into another object
     *
     * @param theDestination the object to copy to
     */
    public void copyInto(Object theDestination)
    {
        // A null destination is ignored; a destination that is not a BusinessProtocolId throws
        // ClassCastException.
        if(theDestination == null )
        {
            return;
        }

        BusinessProtocolId theCopy =
            (BusinessProtocolId)theDestination;

	theCopy.idString = idString;
    }


    /**
     * Is another object equivalent to this one
     *
     * @param theObj the object to compare with
     */
     public boolean equals(Object theObj)
     {
         if (this == theObj)
         {
             return true;
         }
         else if(!(theObj instanceof BusinessProtocolId))
         {
            return false;
         }
         else
         {
             // Two ids with null strings are equal; a null string never equals a non-null one.
             BusinessProtocolId other =
                 (BusinessProtocolId)theObj;

            // Compare our fields
            if (this.idString != null ?
                !this.idString.equals(other.idString) :
                other.idString != null)
            {
                return false;
            }

            // If we got here then everything is equal
            return true;
         }
     }


    /**
     * Hash code consistent with equals
     *
     * @return the hash code of this object
     */
     public int hashCode()
     {
         return idString != null ? idString.hashCode() : 0;
     }


}
