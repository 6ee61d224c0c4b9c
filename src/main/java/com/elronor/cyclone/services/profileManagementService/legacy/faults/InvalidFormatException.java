/*
 * Signals invalid input format; the inherited init() makes its fault code the Java-exception
 * prefix followed by the name returned from getLegacyClassName().
 */
package com.elronor.cyclone.services.profileManagementService.legacy.faults;

public class InvalidFormatException extends BaseException {
   private static final String LEGACY_CLASS_NAME = "com.elronor.idk.api.InvalidFormatException";

   public InvalidFormatException() {
   }

   public InvalidFormatException(String message) {
      super(message);
   }

   public InvalidFormatException(String message, Throwable t) {
      super(message, t);
   }

   protected String getLegacyClassName() {
      return "com.elronor.idk.api.InvalidFormatException";
   }
}
