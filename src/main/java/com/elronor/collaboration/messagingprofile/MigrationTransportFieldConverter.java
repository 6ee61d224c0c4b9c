/*
 * Translates human-readable setting labels such as "FTP server" or "SMTP Port" into the property
 * names of FTP and email pickup and delivery transports, then rewrites each value into the form
 * that property takes. There is one tag converter per transport kind, and convertValue keys on the
 * converted name, so a caller translates the tag first and passes the result with its value. Every
 * mapping matches exact, case-sensitive strings and otherwise returns its input unchanged, so
 * unknown tags, unknown values and null pass through. Password values are encrypted through
 * Encryptor, and a failure there surfaces as IllegalStateException.
 */
package com.elronor.collaboration.messagingprofile;

import com.elronor.persistence.configuration.Encryptor;

import org.apache.log4j.Logger;

public class MigrationTransportFieldConverter
{
   /**
    * Used only by convertPasswordValue to log an encryption failure before it is rethrown.
    */
   private static final Logger logger = Logger.getLogger(MigrationTransportFieldConverter.class.getName());

   /**
    * Each comparison calls equals on the literal, so a null tag matches nothing and null is
    * returned; for example "Polling interval" becomes "PollFrequency" and "Port" comes back as
    * "Port".
    */
   public static String convertFtpPickupTag(String tagName)
   {
      if ("FTP server".equals(tagName)) return "Host";
      else if ("Polling interval".equals(tagName)) return "PollFrequency";
      else if ("Account name".equals(tagName)) return "Account";
      else if ("User".equals(tagName)) return "Username";

      return tagName;
   }

   /**
    * Matches the pickup mapping except that "Remote file name" replaces "Polling interval", so a
    * polling label given here keeps its label text as the property name.
    */
   public static String convertFtpDeliveryTag(String tagName)
   {
      if ("FTP server".equals(tagName)) return "Host";
      else if ("Remote file name".equals(tagName)) return "RemoteFileName";
      else if ("Account name".equals(tagName)) return "Account";
      else if ("User".equals(tagName)) return "Username";

      return tagName;
   }

   /**
    * The same word maps differently by section: "User" becomes "Pop3User" but "SMTP User" becomes
    * "Username", and "Password" becomes "Pop3Password", which convertValue encrypts just like
    * "Password".
    */
   public static String convertEmailPickupTag(String tagName)
   {
      if ("POP3 host".equals(tagName)) return "Pop3Host";
      else if ("POP3 Port".equals(tagName)) return "Pop3Port";
      else if ("User".equals(tagName)) return "Pop3User";
      else if ("Password".equals(tagName)) return "Pop3Password";
      else if ("Polling interval".equals(tagName)) return "PollFrequency";
      else if ("Keep message intact".equals(tagName)) return "KeepMessageIntact";
      else if ("Maximum messages to receive".equals(tagName)) return "MaxMsgToRetrieve";
      else if ("Count corrupted emails".equals(tagName)) return "CountCorruptedEmails";
      else if ("Multipart alternative".equals(tagName)) return "MultipartAlternative";
      else if ("Use attachments only".equals(tagName)) return "DisregardBody";

      // Now the SMTP section for this transport
      else if ("Automatically send MDN on request".equals(tagName)) return "UseMDN";
      else if ("MDN description".equals(tagName)) return "MDNDescription";
      else if ("SMTP host".equals(tagName)) return "Host";
      else if ("SMTP Port".equals(tagName)) return "Port";
      else if ("SMTP Domain".equals(tagName)) return "Domain";
      else if ("SMTP User".equals(tagName)) return "Username";
      else if ("SMTP Password".equals(tagName)) return "Password";
      else if ("Use extended SMTP".equals(tagName)) return "UseESMTP";
      else if ("Use command pipelining".equals(tagName)) return "UsePipelining";
      else if ("ESMTP authentication type PLAIN".equals(tagName)) return "AuthenticationTypePlain";
      else if ("ESMTP authentication type CRAM-MD5".equals(tagName)) return "AuthenticationTypeCRAMMD5";

      return tagName;
   }

   /**
    * Here "User" becomes "Username", unlike in convertEmailPickupTag, so the result depends on
    * which converter is chosen. No password label is mapped, but a tag of exactly "Password"
    * passes through unchanged and convertValue still encrypts it.
    */
   public static String convertEmailDeliveryTag(String tagName)
   {
      if ("SMTP host".equals(tagName)) return "Host";
      else if ("User".equals(tagName)) return "Username";
      else if ("Use extended SMTP".equals(tagName)) return "UseESMTP";
      else if ("Use command pipelining".equals(tagName)) return "UsePipelining";
      else if ("ESMTP authentication type PLAIN".equals(tagName)) return "AuthenticationTypePlain";
      else if ("ESMTP authentication type CRAM-MD5".equals(tagName)) return "AuthenticationTypeCRAMMD5";
      else if ("Reply address".equals(tagName)) return "ReplyAddress";
      else if ("Time zone".equals(tagName)) return "TimeZone";
      else if ("Delivery report request".equals(tagName)) return "DeliveryReportRequest";

      return tagName;
   }

   /**
    * The first nine mappings repeat convertEmailDeliveryTag, so a label shared by both is
    * translated separately in each; the rest add MIME and MDN settings.
    */
   public static String convertMimeEmailDeliveryTag(String tagName)
   {
      if ("SMTP host".equals(tagName)) return "Host";
      else if ("User".equals(tagName)) return "Username";
      else if ("Use extended SMTP".equals(tagName)) return "UseESMTP";
      else if ("Use command pipelining".equals(tagName)) return "UsePipelining";
      else if ("ESMTP authentication type PLAIN".equals(tagName)) return "AuthenticationTypePlain";
      else if ("ESMTP authentication type CRAM-MD5".equals(tagName)) return "AuthenticationTypeCRAMMD5";
      else if ("Reply address".equals(tagName)) return "ReplyAddress";
      else if ("Time zone".equals(tagName)) return "TimeZone";
      else if ("Delivery report request".equals(tagName)) return "DeliveryReportRequest";
      else if ("Use MIME".equals(tagName)) return "EnableMIME";
      else if ("MIME version".equals(tagName)) return "MimeVersion";
      else if ("Content type".equals(tagName)) return "MimeContentType";
      else if ("Content subtype".equals(tagName)) return "MimeContentSubtype";
      else if ("Transfer encoding".equals(tagName)) return "MimeTransferEncoding";
      else if ("Character set".equals(tagName)) return "MimeCharacterSet";
      else if ("Description".equals(tagName)) return "MimeDescription";
      else if ("Attachment file name".equals(tagName)) return "MimeAttachmentFileName";
      else if ("Disposition".equals(tagName)) return "MimeDisposition";
      else if ("Body".equals(tagName)) return "MimeBody";
      else if ("Request MDN".equals(tagName)) return "RequestMDN";
      else if ("MDN Timeout (dd:hh:mm)".equals(tagName)) return "MDNTimeout";
      else if ("Use sender address as MDN reply address".equals(tagName)) return "MDNUseSenderAddress";
      else if ("MDN reply address".equals(tagName)) return "MDNReplyAddress";

      return tagName;
   }

   /**
    * Converts a value into the form expected for the given (already converted) tag name.
    * Passwords are encrypted; unknown tags keep their value unchanged.
    */
   public static String convertValue(String tagName, String value)
   {
      // These names are the outputs of the tag converters, not the original labels; for example
      // ("UseESMTP", "Yes") returns "true", while ("Use extended SMTP", "Yes") falls to the final
      // branch and returns "Yes" unchanged.
      if ("UseESMTP".equals(tagName) ||
          "UsePipelining".equals(tagName) ||
          "AuthenticationTypePlain".equals(tagName) ||
          "AuthenticationTypeCRAMMD5".equals(tagName) ||
          "EnableMIME".equals(tagName) ||
          "RequestMDN".equals(tagName) ||
          "MDNUseSenderAddress".equals(tagName) ||
          "KeepMessageIntact".equals(tagName) ||
          "CountCorruptedEmails".equals(tagName) ||
          "DisregardBody".equals(tagName) ||
          "UseMDN".equals(tagName))
      {
         return convertYesNoToTrueFalse(value);
      }
      else if ("DeliveryReportRequest".equals(tagName))
      {
         return convertDeliveryReportRequestValue(value);
      }
      else if ("MimeVersion".equals(tagName))
      {
         return convertMimeVersionValue(value);
      }
      else if ("MimeContentType".equals(tagName))
      {
         return convertMimeContentTypeValue(value);
      }
      else if ("MimeContentSubtype".equals(tagName))
      {
         return convertMimeContentSubtypeValue(value);
      }
      else if ("MimeTransferEncoding".equals(tagName))
      {
         return convertMimeTransferEncodingValue(value);
      }
      else if ("MimeDisposition".equals(tagName))
      {
         return convertMimeDispositionValue(value);
      }
      else if ("MultipartAlternative".equals(tagName))
      {
         return convertMultipartAlternativeValue(value);
      }
      else if ("Usage".equals(tagName))
      {
         // None of the tag converters here returns "Usage", so this branch fires only when that
         // exact name is passed in.
         return convertUsageValue(value);
      }
      else if ("Password".equals(tagName) || "Pop3Password".equals(tagName))
      {
         // Both the SMTP password and the POP3 password take this path, so both are stored
         // encrypted.
         return convertPasswordValue(value);
      }
      else
      {
         return value;
      }
   }

   /**
    * Only "Yes" and "No" are recognised; "yes", "Y", "true" and null are returned as given.
    */
   private static String convertYesNoToTrueFalse(String value)
   {
      if ("Yes".equals(value))
         return "true";
      else if ("No".equals(value))
         return "false";

      return value;
   }

   /**
    * The third output spells "Deliveryreport" with a lower-case r, unlike the other two.
    */
   private static String convertDeliveryReportRequestValue(String value)
   {
      if ("No delivery report requested".equals(value))
         return "NoDeliveryReportRequested";
      else if ("Delivery report for failure requested".equals(value))
         return "DeliveryReportForFailureRequested";
      else if ("Delivery report for success and failure requested".equals(value))
         return "DeliveryreportForSuccessAndFailureRequested";

      return value;
   }

   /**
    * Only "1.0" is mapped, to "V1_0"; any other version string is kept as given.
    */
   private static String convertMimeVersionValue(String value)
   {
      if ("1.0".equals(value))
         return "V1_0";

      return value;
   }

   /**
    * Lower-case MIME type names are capitalised; "Text" is already in the target form and passes
    * through unchanged.
    */
   private static String convertMimeContentTypeValue(String value)
   {
      if ("text".equals(value))
         return "Text";
      else if ("application".equals(value))
         return "Application";
      else if ("image".equals(value))
         return "Image";
      else if ("audio".equals(value))
         return "Audio";
      else if ("video".equals(value))
         return "Video";

      return value;
   }

   /**
    * Both spellings are accepted for the two EDI subtypes, but only the lower-case spellings for
    * the others: "edifact" becomes "EDIFACT", while "EDIFACT" passes through because it already
    * equals the output.
    */
   private static String convertMimeContentSubtypeValue(String value)
   {
      if ("plain".equals(value))
         return "Plain";
      else if ("edifact".equals(value))
         return "EDIFACT";
      else if ("edi-consent".equals(value) || "EDI-Consent".equals(value))
         return "EDI_Consent";
      else if ("octet-stream".equals(value))
         return "Octet_stream";
      else if ("edi-x12".equals(value) || "EDI-X12".equals(value))
         return "EDI_X12";
      else if ("jpeg".equals(value))
         return "JPEG";
      else if ("mpeg".equals(value))
         return "MPEG";
      else if ("basic".equals(value))
         return "Basic";
      else if ("xml".equals(value))
         return "XML";

      return value;
   }

   /**
    * The numeric and word forms are aliases, so "8bit" and "eightbit" both give "Eightbit".
    */
   private static String convertMimeTransferEncodingValue(String value)
   {
      if ("none".equals(value))
         return "None";
      else if ("base64".equals(value))
         return "Base64";
      else if ("quoted-printable".equals(value))
         return "Quoted_printable";
      else if ("eightbit".equals(value) || "8bit".equals(value))
         return "Eightbit";
      else if ("sevenbit".equals(value) || "7bit".equals(value))
         return "Sevenbit";
      else if ("binary".equals(value))
         return "Binary";

      return value;
   }

   /**
    * "none" maps to "None", the same output as the transfer-encoding converter produces for that
    * input.
    */
   private static String convertMimeDispositionValue(String value)
   {
      if ("none".equals(value))
         return "None";
      else if ("attachment".equals(value))
         return "Attachment";
      else if ("inline".equals(value))
         return "Inline";

      return value;
   }

   /**
    * "Both" becomes "All" here, whereas convertUsageValue produces "Both" from "All MIME
    * Messages", so the same word means different things in the two settings.
    */
   private static String convertMultipartAlternativeValue(String value)
   {
      if ("Both".equals(value))
         return "All";
      else if ("text/plain".equals(value))
         return "Text_Plain";
      else if ("text/html".equals(value))
         return "HTML";

      return value;
   }

   /**
    * Maps the three MDN filter labels to "OnlyMessages", "OnlyReceipts" and "Both"; other text is
    * kept.
    */
   private static String convertUsageValue(String value)
   {
      if ("Only MIME messages that are not MDNs".equals(value))
         return "OnlyMessages";
      else if ("Only MDNs".equals(value))
         return "OnlyReceipts";
      else if ("All MIME Messages".equals(value))
         return "Both";

      return value;
   }

   private static String convertPasswordValue(String value)
   {
      // Every exception from encryption is caught here, logged with its stack trace and rethrown
      // unchecked, so no value that failed to encrypt is returned for password tags. An unset
      // password stays unset.
      try
      {
         return value == null ? null : Encryptor.encryptString(value);
      }
      catch (Exception e)
      {
         // String concatenation turns a null exception message into the text "null", so the
         // message is still built when the cause has none.
         String errorMsg = "Error encrypting value: " + e.getMessage();
         logger.error(errorMsg, e);
         throw new IllegalStateException(errorMsg, e);
      }
   }
}
