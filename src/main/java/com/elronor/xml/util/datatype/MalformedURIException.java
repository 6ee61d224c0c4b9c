package com.elronor.xml.util.datatype;

import java.io.IOException;

/**
 * This exception indicates that a URI is malformed.
 *
 */
public class MalformedURIException extends IOException {

   public MalformedURIException() {
      super();
   }

   public MalformedURIException (String p_msg) {
      super(p_msg);
   }

}
