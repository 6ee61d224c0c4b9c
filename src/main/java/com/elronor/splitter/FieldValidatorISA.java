package com.elronor.splitter;

/**
 * A sample implementation of FieldValidator for the fields of an ISA segment.
 * The validation method must return the empty string if the field is valid.
 * Otherwise, it must return an appropriate error indicator to indicate why the
 * validation failed. Only the first value of the passed array is checked.
 */
public class FieldValidatorISA implements FieldValidator
{
   /**
    * Fixed lengths of the fields in an ISA segment
    */
   private static int[] s_fieldLengths = { 2, 10, 2, 10, 2, 15, 2, 15, 6, 4, 1, 5, 9, 1, 1, 1, 1 };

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
   @Override
   public String validate(int fieldNum, String[] fieldValue)
   {
      String result = "";
    
      // fieldNum counts from 1. Values 1 to 17 index the table; larger values return a message
      // instead of a length check.
      if (fieldNum > s_fieldLengths.length)
      {
         result = "External validation routine called to validate ISA field " + fieldNum +
                  ", but validation array only expects " + s_fieldLengths.length +
                  " fields.  Either the ISA has too many fields, or the array is too short.";
      }
      else
      {
         // Only fieldValue[0] is checked, so it must be present and non-null. Example: field 6
         // expects 15 characters, so "ABC" gives "should be 15 instead of 3".
         int validLen = s_fieldLengths[fieldNum - 1];
         int actualLen = fieldValue[0].length();
         if (actualLen != validLen)
         {
            result = "Length of ISA field number " + fieldNum + " should be " + validLen +
                     " instead of " + actualLen;
         }
      }
      return result;
   }
}
