package com.elronor.splitter;

/**
 * A sample implementation of FieldValidator for the fields of a UNB segment.
 * It is called when each UNB field is encountered. The validation method
 * must return the empty string if the field is valid. Otherwise, it must return
 * an appropriate error indicator to indicate why the validation failed. For
 * composite UNB fields, the passed array will contain the values from the
 * individual subfields. 
 */
public class FieldValidatorUNB implements FieldValidator
{  
      /**
       * _len is the exact length when _isFixed and the maximum length otherwise. An empty subfield
       * fails only when _isMandatory.
       */
      private static class VInf
      {
         public int _len;
         public boolean _isFixed;
         public boolean _isMandatory;
           
         VInf(int len, boolean isFixed, boolean isMandatory)
         {
            _len = len;
            _isFixed = isFixed;
            _isMandatory = isMandatory;
         }
      }

      /**
       * Length, fixed-length flag and mandatory flag of all subfields
       */
      private static VInf[][] s_validationInfo = 
                             {
                                   // UNB field 1
                                   { new VInf(4  , true , true ), // syntax identifier
                                     new VInf(1  , true , true ), // version
                                   },
                                   // UNB field 2
                                   { new VInf(35 , false, true ), // sender_id
                                     new VInf(4  , false, false), // sender_id_qual
                                     new VInf(14 , false, false), // routing
                                   },
                                   // UNB field 3
                                   { new VInf(35 , false, true ), // receiver_id
                                     new VInf(4  , false, false), // receiver_id_qual
                                     new VInf(14 , false, false), // routing
                                   },
                                   // UNB field 4
                                   { new VInf(6  , true , true ), // date
                                     new VInf(4  , true , true ), // time
                                   },
                                   // UNB field 5
                                   { new VInf(14 , false, true ), // control number
                                   },
                                   // UNB field 6
                                   { new VInf(14 , false, false), // recipient's password
                                     new VInf(2  , true , false), // recipient's password qual
                                   },
                                   // UNB field 7
                                   { new VInf(14 , false, false), // Application Reference
                                   },
                                   // UNB field 8
                                   { new VInf(1  , true , false), // processing_priority
                                   },
                                   // UNB field 9
                                   { new VInf(1  , true , false), // acknowledgement_request
                                   },
                                   // UNB field 10
                                   { new VInf(35 , false, false), // Communications_agreement_id
                                   },
                                   // UNB field 11
                                   { new VInf(1  , true , false), // test_indicator
                                   },
                             };
    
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
       // Rows of s_validationInfo are indexed by fieldNum - 1, so they must follow the UNB element
       // order. Each row must have exactly as many entries as the subfields the caller passes, or
       // the whole field is reported as mismatched.
       String result = "";

       // Validate field
       if (fieldNum > s_validationInfo.length)
       {
          result = "External validation routine called to validate UNB field " + fieldNum +
                   ", but validation array only expects " + s_validationInfo.length +
                   " fields.  Either the UNB has too many fields, or the array is too short.";
       }
       else
       {
          VInf[] vInf = s_validationInfo[fieldNum - 1];
          int numSubfields = fieldValue.length;
          int numVInfs = vInf.length;
          // A count mismatch is reported before any subfield is examined.
          if (numSubfields != numVInfs)
          {
             result = "External validation routine called to validate UNB field " + fieldNum +
                      " containing " + numSubfields + " subfields, but validation array " +
                      "expects " + numVInfs + " subfields.  Either field " + fieldNum +
                      " contains the wrong number of subfields, or the subfield validation " +
                      "array is incorrect.";          
          }
          else
          {
             // the first failing subfield determines the result
             int len = -1;
             // Subfields are checked in order, and the first failure is returned without checking
             // the rest. Example: a date of "1234" in field 4 returns "has length 4, but should be
             // fixed length 6". A 36-character sender ID in field 2 exceeds the maximum of 35.
             for (int i = 1; i <= numSubfields; i++)
             {
                // prevLen holds the length of the previous subfield; it is -1 only for subfield 1.
                int prevLen = len;
                len = fieldValue[i-1].length();
                VInf vi = vInf[i-1];
                // An empty optional subfield skips every length check.
                if (0 == len)
                {
                   if (vi._isMandatory)
                   {
                      return "Mandatory subfield " + i + " of field " + fieldNum + " missing";
                   }
                }
                else
                {   
                   if (vi._isFixed)
                   {
                      if (len != vi._len)
                      {
                         return "Subfield " + i + " of field " + fieldNum + " has length " +
                                len + ", but should be fixed length " + vi._len;
                      }
                   }
                   else
                   {
                      if (len > vi._len)
                      {
                         return "Subfield " + i + " of field " + fieldNum + " has length " +
                                len + ", but maximum allowed length is " + vi._len;
                      }
                   }
                   // Reached only for a non-empty qualifier that passed its own length check. An
                   // empty password before it fails here.
                   if (6 == fieldNum && 2 == i && 0 == prevLen)
                   {
                      return "Field 6 (recipient's password): Subfield 1 (password) must be " +
                             "present if subfield 2 (password qualifier) is present";
                   }
                }
             }
          }
       }
       return result;
    }
}
