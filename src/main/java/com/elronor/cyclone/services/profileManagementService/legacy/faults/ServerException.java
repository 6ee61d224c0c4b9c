/*
 * Signals a general server error; its fault code is the Java-exception prefix plus the returned
 * name, and a cause passed in is kept as stack-trace text.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.faults;

public class ServerException extends BaseException {
   private static final String LEGACY_CLASS_NAME = "com.elronor.idk.api.ServerException";

   public ServerException() {
   }

   public ServerException(String message) {
      super(message);
   }

   public ServerException(String message, Throwable t) {
      super(message, t);
   }

   public ServerException(Throwable t) {
      super(t);
   }

   protected String getLegacyClassName() {
      return "com.elronor.idk.api.ServerException";
   }
}
