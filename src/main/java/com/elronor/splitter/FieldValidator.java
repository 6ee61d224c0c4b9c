package com.elronor.splitter;

/**
 * This interface is implemented by any class which is intended to be specified by a 
 * client application, to be used to validate fields.
 */
public interface FieldValidator
{
   /**
    * Returns the empty string if this field is considered valid, otherwise returns
    * a string describing why the field from the transaction is invalid. 
    * @param fieldNum the number of the field to be validated.
    * @param fieldValue an array containing the value of the field in the actual transaction.
    * Normal fields will consist of an array with a size of one.  Composite fields consist
    * of an array with a number of elements equal to the number of subfields of the composite
    * field.
    * @return a string containing whether the validation failed and if so, why.  If the validation
    * was successful, a zero length string will be returned.
    */
   public String validate(int fieldNum, String[] fieldValue);
}
