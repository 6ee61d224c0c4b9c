/*
 * Represents an authentication failure as an Axis SOAP fault that carries a string reason code and
 * writes itself out as a complete SOAP envelope. The BaseException constructors call init(), which
 * this class overrides so the fault code is a fixed authentication code rather than the prefixed
 * Java-exception code. output() builds an envelope around a SOAPFault for this exception, adds the
 * reason code as an attribute, copies any fault headers into the envelope and serializes it.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.faults;

import java.util.Iterator;

import org.apache.axis.Constants;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPFault;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.soap.SOAPConstants;

public class AuthenticationException extends BaseException {
   private static final String LEGACY_FAULT_CODE = "SOAP-ENV:Server.IDK_AUTHENTICATION";
   /**
    * Reason-code values that callers pass in; output() writes the chosen one as the reason_code
    * attribute of the fault element.
    */
   public static final String AUTHENTICATION_FAILED = "102";
   public static final String UNABLE_TO_DECODE_SIGNED_MESSAGE = "103";
   public static final String INVALID_TOKEN = "104";
   public static final String INVALID_TIMESTAMP = "105";
   public static final String ORGANIZATION_NOT_FOUND = "106";
   public static final String INVALID_SIGNATURE_CERT = "107";
   public static final String METHOD_NOT_IMPLEMENTED = "108";
   private String reasonCode;

   /**
    * Leaves reasonCode null, so output() writes no reason_code attribute; the fault string is also
    * null because no message reaches the superclass.
    */
   public AuthenticationException() {
   }

   public AuthenticationException(String reasonCode) {
      this.reasonCode = reasonCode;
   }

   public AuthenticationException(String reasonCode, String message) {
      super(message);
      this.reasonCode = reasonCode;
   }

   public AuthenticationException(String reasonCode, String message, Throwable t) {
      super(message, t);
      this.reasonCode = reasonCode;
   }

   public AuthenticationException(String reasonCode, Throwable t) {
      super(t);
      this.reasonCode = reasonCode;
   }

   public String getReasonCode() {
      return this.reasonCode;
   }

   public void setReasonCode(String reasonCode) {
      this.reasonCode = reasonCode;
   }

   public void output(SerializationContext context) throws Exception {
      // Uses the Axis default SOAP version only when there is no message context; otherwise it
      // matches the version of the message being processed, so the envelope uses that message's
      // SOAP namespace.
      SOAPConstants soapConstants = Constants.DEFAULT_SOAP_VERSION;
      if(context.getMessageContext() != null) {
         soapConstants = context.getMessageContext().getSOAPConstants();
      }

      SOAPEnvelope envelope = new SOAPEnvelope(soapConstants);
      SOAPFault fault = new SOAPFault(this);
      envelope.addBodyElement(fault);
      if(this.reasonCode != null) {
         // The attribute is added with an empty namespace URI, so it appears unqualified on the
         // fault element.
         fault.addAttribute("", "reason_code", this.reasonCode);
      }

      // faultHeaders is inherited from AxisFault; each entry is cast to SOAPHeaderElement, so an
      // entry of any other type throws ClassCastException here.
      if(this.faultHeaders != null) {
         Iterator headerIterator = this.faultHeaders.iterator();

         while(headerIterator.hasNext()) {
            Object faultHeader = headerIterator.next();
            SOAPHeaderElement header = (SOAPHeaderElement)faultHeader;
            envelope.addHeader(header);
         }
      }

      envelope.output(context);
   }

   /**
    * Runs from the BaseException constructor before this class assigns reasonCode, so it must not
    * read reasonCode.
    */
   protected void init() {
      this.setFaultCodeAsString("SOAP-ENV:Server.IDK_AUTHENTICATION");
      this.setFaultString(this.getMessage());
      this.setFaultActor("/idk");
   }

   protected String getLegacyClassName() {
      return "SOAP-ENV:Server.IDK_AUTHENTICATION";
   }
}
