/*
 * Wraps OFTP negative-response reason codes as typed constants, each holding its int. getReason
 * turns a received number back into the matching shared constant. For a number it does not list,
 * it logs a warning and builds a new instance instead, so callers always get a non-null object. No
 * equals is defined, so objects compare by identity: getReason(33) == FILE_DECRYPTION_FAILED
 * holds, but two calls with an unlisted code such as 42 give two distinct objects.
 */
package com.elronor.businessprotocols.oftp2;

import org.apache.log4j.Logger;

/**
 * Oftp2ErrorCodes
 * 
 * This class holds various defines for the negative response error codes.
 * 
 */

public class Oftp2ErrorCodes {

   // =============================
   // Member Data
   // =============================
   private static final Logger logger = Logger.getLogger("com.elronor.businessprotocols.oftp2.Oftp2ErrorCodes");

   /**
    * The numbers are sparse: 11 to 16, 20 to 36, 50, 90 and 99; no other number maps to a shared
    * constant.
    */
   public static final Oftp2ErrorCodes INVALID_FILE_NAME = new Oftp2ErrorCodes(11);
   public static final Oftp2ErrorCodes INVALID_DESTINATION = new Oftp2ErrorCodes(12);
   public static final Oftp2ErrorCodes INVALID_ORIGIN = new Oftp2ErrorCodes(13);
   public static final Oftp2ErrorCodes INVALID_STORAGE_RECORD_FORMAT = new Oftp2ErrorCodes(14);
   public static final Oftp2ErrorCodes MAX_RECORD_LENGTH_NOT_SUPPORTED = new Oftp2ErrorCodes(15);
   public static final Oftp2ErrorCodes FILE_SIZE_TOO_LARGE = new Oftp2ErrorCodes(16);
   public static final Oftp2ErrorCodes INVALID_RECORD_COUNT = new Oftp2ErrorCodes(20);
   public static final Oftp2ErrorCodes INVALID_BYTE_COUNT = new Oftp2ErrorCodes(21);
   public static final Oftp2ErrorCodes ACCESS_METHOD_FAILURE = new Oftp2ErrorCodes(22);
   public static final Oftp2ErrorCodes DUPLICATE_FILE = new Oftp2ErrorCodes(23);
   public static final Oftp2ErrorCodes FILE_DIRECTION_REFUSED = new Oftp2ErrorCodes(24);
   public static final Oftp2ErrorCodes CIPHER_SUITE_NOT_SUPPORTED = new Oftp2ErrorCodes(25);
   public static final Oftp2ErrorCodes ENCRYPTED_FILE_NOT_ALLOWED = new Oftp2ErrorCodes(26);
   public static final Oftp2ErrorCodes UNENCRYPTED_FILE_NOT_ALLOWED = new Oftp2ErrorCodes(27);
   public static final Oftp2ErrorCodes COMPRESSION_NOT_ALLOWED = new Oftp2ErrorCodes(28);
   public static final Oftp2ErrorCodes SIGNED_FILE_NOT_ALLOWED = new Oftp2ErrorCodes(29);
   public static final Oftp2ErrorCodes UNSIGNED_FILE_NOT_ALLOWED = new Oftp2ErrorCodes(30);
   public static final Oftp2ErrorCodes FILE_SIGNATURE_NOT_VALID = new Oftp2ErrorCodes(31);
   public static final Oftp2ErrorCodes FILE_DECOMPRESSION_FAILED = new Oftp2ErrorCodes(32);
   public static final Oftp2ErrorCodes FILE_DECRYPTION_FAILED = new Oftp2ErrorCodes(33);
   public static final Oftp2ErrorCodes FILE_PROCESSION_FAILED = new Oftp2ErrorCodes(34);
   public static final Oftp2ErrorCodes NOT_DELIVERED_TO_RECIPIENT = new Oftp2ErrorCodes(35);
   public static final Oftp2ErrorCodes NOT_ACKNOWLEDGED_BY_RECIPIENT = new Oftp2ErrorCodes(36);
   public static final Oftp2ErrorCodes TRANSMISSION_STOPPED_BY_THE_OPERATOR = new Oftp2ErrorCodes(50);
   public static final Oftp2ErrorCodes FILE_SIZE_INCOMPATIBLE = new Oftp2ErrorCodes(90);
   public static final Oftp2ErrorCodes UNSPECIFIED_REASON = new Oftp2ErrorCodes(99);

   /**
    * Package-private, like the constructor, so outside this package instances come only from the
    * constants and getReason, and the number is read through getValue.
    */
   int value;

   // =============================
   // Methods
   // =============================

   Oftp2ErrorCodes(int value) {
      this.value = value;
   }

   /**
    * Method getValue
    *
    * @return int
    */
   public int getValue() {
      return value;
   }

   /**
    * Method getReason Gets the reason for an error.
    * 
    * @param reasonCode int - an int value for the error reason.
    * @return Oftp2ErrorCodes the applicable error reason.
    */
   public static Oftp2ErrorCodes getReason(int reasonCode) {
      // Each case must mirror a constant above; a constant added without its case would come back
      // from getReason as a fresh, non-identical instance with a warning.
      switch(reasonCode) {
      case 11:
         return INVALID_FILE_NAME;
      case 12:
         return INVALID_DESTINATION;
      case 13:
         return INVALID_ORIGIN;
      case 14:
         return INVALID_STORAGE_RECORD_FORMAT;
      case 15:
         return MAX_RECORD_LENGTH_NOT_SUPPORTED;
      case 16:
         return FILE_SIZE_TOO_LARGE;
      case 20:
         return INVALID_RECORD_COUNT;
      case 21:
         return INVALID_BYTE_COUNT;
      case 22:
         return ACCESS_METHOD_FAILURE;
      case 23:
         return DUPLICATE_FILE;
      case 24:
         return FILE_DIRECTION_REFUSED;
      case 25:
         return CIPHER_SUITE_NOT_SUPPORTED;
      case 26:
         return ENCRYPTED_FILE_NOT_ALLOWED;
      case 27:
         return UNENCRYPTED_FILE_NOT_ALLOWED;
      case 28:
         return COMPRESSION_NOT_ALLOWED;
      case 29:
         return SIGNED_FILE_NOT_ALLOWED;
      case 30:
         return UNSIGNED_FILE_NOT_ALLOWED;
      case 31:
         return FILE_SIGNATURE_NOT_VALID;
      case 32:
         return FILE_DECOMPRESSION_FAILED;
      case 33:
         return FILE_DECRYPTION_FAILED;
      case 34:
         return FILE_PROCESSION_FAILED;
      case 35:
         return NOT_DELIVERED_TO_RECIPIENT;
      case 36:
         return NOT_ACKNOWLEDGED_BY_RECIPIENT;
      case 50:
         return TRANSMISSION_STOPPED_BY_THE_OPERATOR;
      case 90:
         return FILE_SIZE_INCOMPATIBLE;
      case 99:
         return UNSPECIFIED_REASON;
      default:
         // Unknown numbers, including zero or negatives, are logged rather than refused.
         logger.warn("Received an unknown error code: " + reasonCode);
         // The caller still gets the raw number through getValue, e.g. getReason(42).getValue()
         // returns 42.
         return new Oftp2ErrorCodes(reasonCode);
      }
   }

}
