package com.elronor.tradingengine.transport.jms;

import com.dalrolia.util.StringUtil;
import com.elronor.businessprotocols.ediint.EdiintMetadataDictionary;
import com.elronor.collaboration.MetadataDictionary;
import com.elronor.rosettanet.collaboration.RosettaNetMetadataDictionary;
import com.elronor.webservices.collaboration.WebServicesMetadataDictionary;
import com.elronor.webservices.collaboration.as4.AS4MetadataDictionary;
import com.elronor.webservices.collaboration.ebxml.EbxmlMetadataDictionary;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Provides encoding of transport message metadata names
 * for tunneling in JMS property names.  If the metadata name is
 * fully compliant with the JMS specification requirements for
 * property names, the name is used unchanged.  Otherwise, the name is
 * translated to "ISO-8859-1 hex" encoding, whereby each metadata name
 * character is converted into a three-character property name value.
 * For details about the translation, see the source code.
 */
public class MetadataNameCodec {

   /**
    * Logs under this class's name; debug output includes both compiled patterns and each cached
    * name pair.
    */
   private static final Logger logger = Logger.getLogger(MetadataNameCodec.class.getName());

   /**
    * Read and written only inside the two class-synchronized methods below.
    */
   private static MetadataNameCodec instance;

   /**
    * Returns the singleton instance of this class, initializing it if necessary.
    * @return the instance
    */
   public static synchronized MetadataNameCodec getInstance() {
      // Lazy creation under the class lock, so concurrent first calls build exactly one instance.
      if (instance == null) {
         instance = new MetadataNameCodec();
      }
      return instance;
   }

   /**
    * Makes all necessary preparations for resetting the singleton instance
    * of this class, then pulls it out from under itself.  The next call
    * to {@link #getInstance()} will construct a new instance.
    */
   public static synchronized void resetInstance() {
      // only if instance has already been created
      if (instance != null) {
         // Nulls the caches and patterns, so a caller still holding the old instance can no longer
         // encode or decode with it; fetch a fresh one after a reset.
         instance.aboutToReset();
         instance = null;
      }
   }

   /**
    * <code>ESCAPE_CHARACTER</code> is inserted in encoded property name
    * values to denote non-standard-compliant characters that have been
    * translated to hex (hexadecimal) values.
    */
   private static char ESCAPE_CHARACTER = '$';

   /**
    * Alphabetic characters (and underscore) that are always valid in the
    * first character of a standard metadata name.
    */
   private static String START_CHARACTERS =
      "_abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

   /**
    * Alphanumeric characters that are always valid in the part of a standard
    * metadata name following the first character.
    */
   private static String PART_CHARACTERS = START_CHARACTERS + "0123456789";

   /**
    * Hex digits (0-9, a-f, A-F) that can follow the ESCAPE_CHARACTER
    * in an encoded property name.
    */
   private static String HEX_DIGITS = "0123456789abcdefABCDEF";

   /**
    * Every public static String field of these classes is pre-encoded into the caches at
    * construction. Adding a dictionary here adds its constants.
    */
   private static Class[] METADATA_DICTIONARIES =
      new Class[] {
         AS4MetadataDictionary.class,
         EbxmlMetadataDictionary.class,
         EdiintMetadataDictionary.class,
         MetadataDictionary.class,
         RosettaNetMetadataDictionary.class,
         WebServicesMetadataDictionary.class
      };

   /**
    * Cache of standard encoded metadata property names
    * keyed by transport message metadata name
    */
   private Map encodingCache;

   /**
    * Cache of standard transport message metadata names
    * keyed by encoded property name
    */
   private Map decodingCache;

   /**
    * Pattern against which candidate JMS property names are
    * matched to detect standard property names.
    */
   private Pattern unencodedPropertyNamePattern;

   /**
    * Pattern against which candidate encoded JMS property names are
    * matched to detect <em>valid</em> encoded property names.
    */
   private Pattern encodedPropertyNamePattern;

   /**
    * <p>
    * Private constructor; use {@link #getInstance()}.
    * </p>
    */
   private MetadataNameCodec() {
      // make sure we have valid metadata dictionaries to work with
      initialize();
   }

   /**
    * <p>
    * Cleans up for pending reset.
    * </p>
    */
   private void aboutToReset() {
      encodingCache = null;
      decodingCache = null;
      unencodedPropertyNamePattern = null;
      encodedPropertyNamePattern = null;
   }

   /**
    * Initializes the instance, this includes creating cache maps,
    * creating encoding and decoding <code>Patterns</code> and filling
    * encode/decode lookup caches.
    */
   private void initialize() {
      encodingCache = new HashMap();
      decodingCache = new HashMap();
      // A standard name starts with a letter or underscore and continues with letters, digits or
      // underscores. '$' is in neither set, so a standard name never contains the escape
      // character.
      unencodedPropertyNamePattern = Pattern.compile("[" + START_CHARACTERS + "][" + PART_CHARACTERS + "]*");
      // Same shape as the standard pattern, except that any position may also be "$" plus two hex
      // digits. For example "a$2db" matches, but "a$2" and "a$zz" do not.
      encodedPropertyNamePattern = Pattern.compile("(?:[" + START_CHARACTERS + "]|(?:\\" + ESCAPE_CHARACTER + "[" + HEX_DIGITS + "]{2}))(?:[" + PART_CHARACTERS + "]|(?:\\" + ESCAPE_CHARACTER + "[" + HEX_DIGITS + "]{2}))*");
      if (logger.isDebugEnabled()) {
         logger.debug("unencodedPropertyNamePattern: " + unencodedPropertyNamePattern.pattern());
         logger.debug("encodedPropertyNamePattern: " + encodedPropertyNamePattern.pattern());
      }
      // Must run after the maps and patterns exist, because buildCaches calls encode, which reads
      // the cache and the standard pattern.
      buildCaches();
   }

   /**
    * Initializes <code>encodingCache</code> and <code>decodingCache</code>
    * by looping through all metadata dictionaries and their defined static
    * fields.  Assumes all static fields in the dictionaries are metadata
    * names represented as strings.
    */
   private void buildCaches() {
      for (int i = 0; i < METADATA_DICTIONARIES.length; i++) {
         Class clazz = METADATA_DICTIONARIES[i];
         // getFields returns only public fields, inherited ones included.
         Field[] fields = clazz.getFields();
         for (int j = 0; j < fields.length; j++) {
            Field field = fields[j];
            // field.get(null) works only for static fields, hence the static check.
            if (Modifier.isStatic(field.getModifiers())
               && field.getType().equals(String.class)) {
               try {
                  // get metadata name (constant)
                  String metadataName = (String)field.get(null);   // static

                  // only do it if not already in the cache
                  // (not unlikely because many dictionaries contain shared metadata names)
                  if (encodingCache.get(metadataName) == null) {
                     // property name needs encoding because validity not guaranteed
                     String propertyName = encode(metadataName);

                     // update caches
                     encodingCache.put(metadataName, propertyName);
                     // The reverse entry lets decode return dictionary names without rescanning
                     // the escapes.
                     decodingCache.put(propertyName, metadataName);

                     if (logger.isDebugEnabled()) {
                        logger.debug(
                           "Added to caches: metadataName=" + metadataName
                              + ", propertyName=" + propertyName);
                     }
                  }
               } catch (IllegalAccessException e) {
                  // A field that cannot be read is skipped with a warning; cache building goes on.
                  logger.warn("Unable to get value of " + clazz.getName() + "." + field.getName(), e);
               }
            }
         }
      }
   }

   /**
    * Encodes a transport message metadata name for safe tunneling
    * through JMS without breaking the rules.
    * @param metadataName the valid transport message metadata name to encode.
    * @return the encoded metadata name for use as a JMS property name.
    * @throws IllegalArgumentException if <code>metadataName</code> is
    * null, empty or blank.
    */
   public String encode(String metadataName) {
      // Null, empty and blank names are rejected here and never reach the cache lookup.
      if (StringUtil.isNullEmptyOrBlank(metadataName)) {
         throw new IllegalArgumentException("Cannot encode null, empty or blank metadata name");
      }
      String propertyName;
      // The cache holds only dictionary names. Other names are encoded again on every call and are
      // never added.
      if ((propertyName = (String)encodingCache.get(metadataName)) != null) {
         // cache hit
         return propertyName;
      }
      // cache miss
      return primEncode(metadataName);
   }

   /**
    * Decodes a JMS property name into its corresponding transport message
    * metadata name.
    * @param propertyName the encoded transport message metadata property name.
    * @return the decoded transport message metadata name.
    * @throws IllegalArgumentException if <code>propertyName</code> is
    * null, empty or blank.
    */
   public String decode(String propertyName) {
      if (StringUtil.isNullEmptyOrBlank(propertyName)) {
         throw new IllegalArgumentException("Cannot decode null, empty or blank metadata name");
      }
      String metadataName;
      if ((metadataName = (String)decodingCache.get(propertyName)) != null) {
         // cache hit
         return metadataName;
      }
      // else cache miss
      return primDecode(propertyName);
   }

   /**
    * Translates characters that are not valid in a standard property name
    * (and the escape character itself) into the escape character followed
    * by the hex value of the character.
    * @param metadataName the standard transport message metadata name to check and
    * maybe externalize.
    * @return the externalized metadata name.
    */
   private String primEncode(String metadataName) {
      if (StringUtil.isNullEmptyOrBlank(metadataName)) {
         throw new IllegalArgumentException("Cannot encode null, empty or blank metadata name");
      }
      if (logger.isDebugEnabled()) {
         logger.debug("Encoding \"" + metadataName + '"');
      }
      // safe?
      if (unencodedPropertyNamePattern.matcher(metadataName).matches()) {
         // yes, so no need to encode
         return metadataName;
      }

      // unsafe, escaped characters are 3x longer as a rule (+2) but could be
      // 4x or more (escape + hex) so we'll use 3x
      StringBuilder result = new StringBuilder(metadataName.length() * 3);
      // The first character is checked against the stricter start set and the rest against the
      // part set, so a leading digit is escaped: "1a" becomes "$31a".
      String legalCharacters = START_CHARACTERS;
      for (int i = 0; i < metadataName.length(); i++) {
         char character = metadataName.charAt(i);
         // '$' is always escaped, so every '$' in the output begins an escape: "a$b" becomes
         // "a$24b".
         if (character == ESCAPE_CHARACTER
                || legalCharacters.indexOf(character) == -1) {
            // escape the character
            result.append(encode(character));
         } else {
            result.append(character);
         }
         // From the second character on, digits are allowed as well.
         legalCharacters = PART_CHARACTERS;
      }

      return result.toString();
   }

   /**
    * Extracts the original name out of an encoded JMS property name.
    * @param propertyName the encoded JMS property name to check and
    * maybe internalize.
    * @return the internalized transport message metadata name.
    */
   private String primDecode(String propertyName) {
      if (StringUtil.isNullEmptyOrBlank(propertyName)) {
         throw new IllegalArgumentException("Cannot decode null, empty or blank metadata name");
      }
      if (logger.isDebugEnabled()) {
         logger.debug("Decoding \"" + propertyName + '"');
      }
      // A standard name has no escapes to undo.
      Matcher matcher = unencodedPropertyNamePattern.matcher(propertyName);
      if (matcher.matches()) {
         // metadata name was standard; just use it as is
         return propertyName;
      }

      // Names that match neither pattern are returned unchanged with a warning rather than an
      // exception.
      matcher = encodedPropertyNamePattern.matcher(propertyName);
      if (!matcher.matches()) {
         // not a valid JMS property name, just use it
         logger.warn("Invalid JMS property name: " + propertyName);
         logger.debug("Matcher: " + matcher);
         return propertyName;
      }

      StringBuilder result = new StringBuilder(propertyName.length());
      for (int i = 0; i < propertyName.length(); i++) {
         char character = propertyName.charAt(i);
         // The encoded pattern has already matched, so every '$' is followed by two hex digits and
         // substring(i + 1, i + 3) stays in bounds.
         if (character != ESCAPE_CHARACTER) {
            // direct represenation of character; just copy it
            result.append(character);
         } else {
            // escaped; get character hex value and convert
            char ch = (char)
               Integer.parseInt(propertyName.substring(i + 1, i + 3), 16);
            result.append(ch);
            // Together with the loop increment this skips the '$' and both digits: "$31a" decodes
            // to "1a".
            i += 2; // jump beyond hex value, too
         }
      }

      return result.toString();
   }

   /**
    * Converts a character into an 3-char escape value, formatted as
    * "ESCAPE_CHARACTER hex", where <tt>hex</tt> is the ISO-8859-1
    * hex value of the specified character.
    * @param character the character to escape.
    * @return the escaped character's name.
    */
   private String encode(char character) {
      // %02x writes lowercase hex, zero-padded to two digits: '-' becomes "$2d". Decode accepts
      // either case.
      return String.format("%c%02x", ESCAPE_CHARACTER, (int)character);
   }
}
