package com.elronor.collaboration;

import com.elronor.util.StringConstant;

import java.util.HashMap;

/**
 * This class defines receipt type constants specifying the type of receipt
 * or response returned.
 */
public class ReceiptType extends StringConstant
{
   /**
    * Must be declared before the constants below: each constructor registers itself here and
    * static fields initialize in textual order, so a later declaration would leave the map null
    * when the first constant is built.
    */
   private static HashMap constants = new HashMap( 5 );

   public static final ReceiptType NONE = new ReceiptType( "None" );
   public static final ReceiptType UNSIGNED = new ReceiptType( "Unsigned" );
   public static final ReceiptType SIGNED = new ReceiptType( "Signed" );
   public static final ReceiptType X400_DELIVERY_AND_NON_DELIVERY = new ReceiptType( "X400DN.NDN" );
   public static final ReceiptType X400_NON_DELIVERY_RECEIPT_ONLY = new ReceiptType( "X400NDN" );
   public static final ReceiptType X420_RECEIPT_AND_NON_RECEIPT = new ReceiptType( "X400RN.NRN" );
   public static final ReceiptType X420_NON_RECEIPT_ONLY = new ReceiptType( "X400NRN" );
   public static final ReceiptType X435_CLASS_0 = new ReceiptType( "X435.C0" );
   public static final ReceiptType X435_CLASS_1 = new ReceiptType( "X435.C1" );
   public static final ReceiptType X435_CLASS_2 = new ReceiptType( "X435.C2" );
   public static final ReceiptType X435_CLASS_3 = new ReceiptType( "X435.C3" );
   public static final ReceiptType X435_CLASS_4 = new ReceiptType( "X435.C4" );
   /**
    * An alias, not a new instance, so it adds no map entry and fromString("X435.C2") returns this
    * same object.
    */
   public static final ReceiptType X435_CLASS_DEFAULT = X435_CLASS_2;

   private ReceiptType( String type )
   {
      super( type );
      // A repeated type string would replace the earlier entry, so fromString would return the
      // later constant.
      constants.put( type, this );
   }

   /**
    * Returns the ReceiptType registered under the given string.
    * @param typeString the receipt type string
    * @return the matching ReceiptType, or null if there is none
    */
   public static ReceiptType fromString( String typeString )
   {
      // Exact, case-sensitive match; an unknown string or null gives null.
      return (ReceiptType) constants.get( typeString );
   }

}
