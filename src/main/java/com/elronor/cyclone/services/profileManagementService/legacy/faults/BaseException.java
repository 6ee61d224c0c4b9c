/*
 * Provides the common base for the legacy SOAP faults. Each constructor passes the message to
 * AxisFault and then calls init(), which sets the fault code to a fixed Java-exception prefix plus
 * the subclass's getLegacyClassName(), the fault string to the message and the actor to "/idk". A
 * Throwable cause is kept only as its printed stack-trace text in remoteCause, not as a chained
 * cause.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.faults;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.axis.AxisFault;

public abstract class BaseException extends AxisFault {
   private static final String FAULT_CODE_SERVER = "SOAP-ENV:Server";
   private static final String JAVA_EXCEPTION_FAULT_PREFIX = "SOAP-ENV:Server.JAVA_EXCEPTION.";
   private String remoteCause;

   public BaseException() {
      // init() runs during construction, before any subclass field is assigned, so subclass
      // overrides and getLegacyClassName() may only use constants.
      this.init();
   }

   public BaseException(String message) {
      super(message);
      this.init();
   }

   public BaseException(String message, Throwable t) {
      super(message);
      this.setRemoteCause(t);
      this.init();
   }

   public BaseException(Throwable t) {
      // t must not be null; its message becomes the fault message and its stack trace the remote
      // cause.
      super(t.getMessage());
      this.setRemoteCause(t);
      this.init();
   }

   public String getRemoteCause() {
      return this.remoteCause;
   }

   public void setRemoteCause(String remoteCause) {
      this.remoteCause = remoteCause;
   }

   /**
    * Prints the full stack trace, including nested causes, into a StringWriter whose
    * 1024-character initial buffer grows as needed.
    */
   private void setRemoteCause(Throwable cause) {
      StringWriter sw = new StringWriter(1024);
      cause.printStackTrace(new PrintWriter(sw));
      this.remoteCause = sw.toString();
   }

   protected abstract String getLegacyClassName();

   /**
    * For ServerException the code becomes
    * "SOAP-ENV:Server.JAVA_EXCEPTION.com.elronor.idk.api.ServerException".
    */
   protected void init() {
      this.setFaultCodeAsString("SOAP-ENV:Server.JAVA_EXCEPTION." + this.getLegacyClassName());
      this.setFaultString(this.getMessage());
      this.setFaultActor("/idk");
   }
}
