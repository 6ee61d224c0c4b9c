package com.elronor.tradingengine.transport.connectioncache;

import com.elronor.util.Constant;

/**
 * Base class for std transport response codes: return code + description.
 */
public class ResponseCode extends Constant {

   private String description;

   protected ResponseCode(int codeValue, String description) {
      super(codeValue);
      this.description = description;
   }

   /**
    * The constructor always passes an int code, so the basic value is expected to unbox as an
    * Integer.
    */
   public int getIntegerValue() {
      return (Integer) getBasicValue();
   }

   public String getDescription() {
      return description;
   }
}
