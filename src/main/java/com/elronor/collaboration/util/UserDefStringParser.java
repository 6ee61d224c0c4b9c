package com.elronor.collaboration.util;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.persistence.util.Counter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Expands %name% metadata references and $tag$ macros. Instances rewrite every value of a metadata
 * map; the static extractPattern methods build one string, such as a filename, from a pattern.
 */
public class UserDefStringParser {
  
  private static final Logger logger = Logger.getLogger(UserDefStringParser.class.getName());
  private Message message;
  private String currentString;
  private String counterName;
  /**
   * Set by extractMetadataBetweenCharacter and read by processMacro to skip past the closing
   * delimiter.
   */
  private int posStart = 0;
  private int posFinish = 0;
  private Map<String, String> metadataMap;
  private Map<String, String> mapToProcess;
  public static final int  FILENAME_COUNTER_PREALLOCATE = 100;
  
  /**
   * @param metadata dictionary, key-value pairs that contain metadata name and its related value
   */
  public UserDefStringParser(Message message, Map<String, String> metadata, String counterName) {
    this.message = message;
    this.counterName = counterName;
    metadataMap = metadata;
  }

  /**
   * Returns a new map of expanded values, or the input map itself when it is empty. Each value is
   * expanded pass after pass while it holds two % or two $. An entry is left out when a pass gives back
   * its original value, ignoring case. If an expansion holds a character illegal in filenames, the
   * original value is kept.
   */
  public Map<String, String> parse() {
    if (metadataMap.isEmpty()) {
      return metadataMap;
    }
    mapToProcess = new HashMap<>();
    for (Map.Entry<String, String> entry : metadataMap.entrySet()) {
      currentString = entry.getValue();
      String backup = currentString;
      boolean attributeNameSameAsValue = false;
      // A single % or $, such as in a percentage or a price, opens no macro and is kept.
      while (StringUtils.countMatches(currentString, "%") > 1 || StringUtils.countMatches(currentString, "$") > 1) {
        currentString = processMacro();
        // A blank expansion never counts as a repeat, so it is stored.
        if (!StringUtil.isNullEmptyOrBlank(currentString) && backup.equalsIgnoreCase(currentString)) {
          attributeNameSameAsValue = true;
          break;
        }
        // Illegal characters are always checked here, unlike extractPattern, which takes the
        // choice from its settings.
        if (checkForIllegalCharacters(true, currentString)) {
          currentString = backup;
          break;
        }
      }
      if (!attributeNameSameAsValue) {
        mapToProcess.put(entry.getKey(), currentString);        
      }
    }
    return mapToProcess;
  }

  /**
   * One pass that consumes currentString to empty, replacing each macro with its value and copying
   * other characters. Example: "a%x%b" with x mapped to "1" gives "a1b".
   */
  private String processMacro() {
    StringBuilder result = new StringBuilder();
    while (currentString.length() != 0) {
      //process the metadata name enclosed between percentage character
      if (currentString.substring(0, 1).equals("%") && currentString.indexOf('%', 1) != -1) {
        result.append(processPercentage());
        // The macro starts at index 0, so posFinish + 1 is the first character after the closing
        // delimiter.
        currentString = currentString.substring(posFinish + 1, currentString.length());
      } else if (currentString.substring(0, 1).equals("$") && currentString.indexOf('$', 1) != -1) {
        // process metadata name enclosed between $ which could be sequence or date format
        result.append(processSequenceOrDate());
        currentString = currentString.substring(posFinish + 1, currentString.length());
      } else {
        //append any not macro symbol, including an unpaired delimiter, into result
        result.append(currentString.substring(0, 1));
        currentString = currentString.substring(1, currentString.length());
      }
    }
    return result.toString();
  }

  /**
   * get the metadata name enclosed between percentage character
   * find the value of metadata and append into result
   */
  private String processPercentage() {
    String metadataName = extractMetadataBetweenCharacter('%');
    String value;
    // retrieve value from current metadataMap data
    if (!StringUtil.isNullEmptyOrBlank(metadataMap.get(metadataName))) {
      value = metadataMap.get(metadataName);
    } else { // retrieve value from message metadata
      value = message.getMetadata(metadataName);
    }
    return value;
  }
  /**
   * process metadata name enclosed between $ which could be sequence or date format
   * If it is a sequence, return the next value of the counter.
   * If it is a date format, return the current date formatted with it.
   */
  private String processSequenceOrDate() {
    String metadataName = extractMetadataBetweenCharacter('$');
    String value;
    // process sequence number
    if (metadataName.equalsIgnoreCase("sequence")) {
      // Every $sequence$ expanded advances the named counter.
      value = String.valueOf(Counter.getInstance(counterName).incrementCounter());
    } else { // process date format
      // Any other tag is used as a SimpleDateFormat pattern. For example, $yyyyMMdd$ gives eight
      // digits. An invalid pattern throws IllegalArgumentException, which is not caught here.
      value = new SimpleDateFormat(metadataName).format(new Date());
    }
    return value;
  }

  /**
   * extract metadata name enclosed between Character & Character
   */
  private String extractMetadataBetweenCharacter(char c) {
    // Called only when currentString starts with c, so posStart is 0 and the name runs up to the
    // next c.
    posStart = currentString.indexOf(c);
    posFinish = currentString.indexOf(c, posStart + 1);
    return currentString.substring(posStart + 1, posFinish);
  }
  
  /**
   * With a null message, the core id and metadata keep their settings defaults, so every %name%
   * resolves to nothing.
   */
  public static String extractPattern(
      Message message,
      String pattern,
      String counterName,
      boolean checkForIllegalChar) {

    UserDefStringParserSettings settings = new UserDefStringParserSettings();
    settings.setPattern(pattern);
    settings.setSequenceCounterName(counterName);
    settings.setCheckForIllegalChar(checkForIllegalChar);
    if (message != null) {
      settings.setCoreId(message.getCoreId());
      settings.setMetadata(message.getMetadataMap().toMap());
    }

    return extractPattern(settings);
  }

  /*
   * Gets pattern with macro or metadata, %metadataName% or $tagName$ with
   * corresponding value
   */
  public static String extractPattern(UserDefStringParserSettings settings) {
    if (logger.isDebugEnabled()) {
      logger.debug("extractPattern entry: " + settings);
    }
    if (StringUtil.isNullEmptyOrBlank(settings.getPattern())) {
      return "";
    }
    String currentString = settings.getPattern();
    StringBuilder result = new StringBuilder();
    while (currentString.length() != 0) {
      // extract metadata name enclosed between percentage character

      if (currentString.substring(0, 1).equals("%")) {
        int posStart = currentString.indexOf("%");
        int posFinish = currentString.indexOf("%", posStart + 1);

        String metadataName = currentString.substring(posStart + 1, posFinish);
        String value = settings.getMetadataValue(metadataName); // retrieve value

        if (!StringUtil.isNullEmptyOrBlank(value)) {
          if (!checkForIllegalCharacters(settings.checkForIllegalChar(), value)) {
            result.append(value);
          } else {
            logger.warn("Illegal character value: " + value
                        + " found for the metadata: "
                        + metadataName
                        + " CoreId: "
                        + settings.getCoreId());
          }
        } else {
          logger.warn("No value found for the metadata: "
                      + metadataName
                      + " CoreId: "
                      + settings.getCoreId());
        }

        currentString = currentString.substring(posFinish + 1, currentString.length());

        // extract metadata name enclosed between $ which could either be sequence or date format
      } else if (currentString.substring(0, 1).equals("$")) {

        int posStart = currentString.indexOf("$");
        int posFinish = currentString.indexOf("$", posStart + 1);

        String tagName = currentString.substring(posStart + 1, posFinish);
        if (tagName.equalsIgnoreCase("timestamp")) {
          // Seventeen digits, from the year down to milliseconds.
          tagName = "yyyyMMddHHmmssSSS"; // hardcoded format
        }

        // process sequence number
        if (tagName.equalsIgnoreCase("sequence")) {
          String tmpSeq = String
                              .valueOf(Counter.getCounter(settings.getSequenceCounterName(),
                                                          FILENAME_COUNTER_PREALLOCATE)
                                              .getNext());
          result.append(tmpSeq);

          // use the starting filename if we can
        } else if (tagName.equalsIgnoreCase("filename")) {
          result.append(settings.getStartingFilenameBase());
        } else if (tagName.equalsIgnoreCase("extension")) {
          result.append(settings.getStartingFilenameExtension());
        } else {
          // A custom tag set on the settings wins. Only when none is set, or it is blank, is the
          // tag name tried as a date format. A bad format contributes "".
          String tagOrDateValue = settings.getParserTagValue(tagName);
          try {
            if (StringUtil.isNullEmptyOrBlank(tagOrDateValue)) {
              tagOrDateValue = new SimpleDateFormat(tagName).format(new Date());
            }
          } catch (IllegalArgumentException ie) {
            logger.warn(ie.getMessage()
                        + " problem found for $"
                        + tagName
                        + "$:"
                        + " CoreId: "
                        + settings.getCoreId());
            tagOrDateValue = ""; // clear it out
          }

          if (!checkForIllegalCharacters(settings.checkForIllegalChar(), tagOrDateValue)) {
            result.append(tagOrDateValue);
          } else {
            logger.warn("Illegal character value: " + tagOrDateValue
                        + " found for $"
                        + tagName
                        + "$:"
                        + " CoreId: "
                        + settings.getCoreId());
          }

        }
        currentString = currentString.substring(posFinish + 1, currentString.length());

        // append to result for any character that is not a macro
      } else {
        String value = currentString.substring(0, 1);
        currentString = currentString.substring(1, currentString.length());
        if (!checkForIllegalCharacters(settings.checkForIllegalChar(), value)) {
          result.append(value);
        } else {
          logger.warn("Illegal character value: ["
                      + value
                      + "] found in UserDef pattern for: "
                      + " CoreId: "
                      + settings.getCoreId());
        }
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug("extractPattern result=[" + result.toString() + "]");
    }

    return result.toString();
  }

  /**
   * it verifies if there are illegal characters
   */
  private static boolean checkForIllegalCharacters(boolean checkForIllegalChar, String customPattern) {
    // With checking off, every string passes.
    if (checkForIllegalChar == false) {
      return false;
    }
    
    while (customPattern.length() != 0) {
      // One character at a time against / : * ? | " > < and backslash, the characters Windows
      // forbids in filenames.
      if (customPattern.substring(0, 1).matches(".*[/:*?|\"><].*")
          || customPattern.substring(0, 1).equals("\\")) {
        return true;
      }
      customPattern = customPattern.substring(1, customPattern.length());
    }
    return false;
  }

  /**
   * Validates a pattern syntax using default settings. Warning, it does not support user defined filename tags
   * 
   * returns false if the pattern has a syntax error
   * returns true if the pattern is fine
   */
  public static boolean testPattern(String pattern, boolean checkForIllegalChar) {
    return testPattern(pattern, checkForIllegalChar, null);
  }

  /**
   * Validates a pattern intended to be used in a Duplicate Rename filter.
   */
  public static boolean testDuplicateRenamePattern(String pattern, boolean checkForIllegalChar) {

    if (pattern == null) {
      return false;
    }

    // At least one $filename$ (matched case-sensitively), at most one $filesequence$, and no %
    // reference are required.
    int filenameTag = StringUtils.countMatches(pattern, "$filename$");
    int filesequenceTag = StringUtils.countMatches(pattern, "$filesequence$");

    // our pattern must contain the filename, at most one filesequence and no metadata references
    if (filenameTag == 0 || filesequenceTag > 1 || pattern.contains("%")) {
      return false;
    }

    // $filesequence$ is matched with case, while $sequence$ and $timestamp$ are matched without.
    if (!StringUtils.contains(pattern, "$filesequence$") // no filesequence tag
        && !StringUtils.contains(pattern.toLowerCase(), "$sequence$") // and no sequence tag
        && !StringUtils.contains(pattern.toLowerCase(), "$timestamp$")) { // and no timestamp tag
      String redactedPattern = pattern.toLowerCase();
      redactedPattern = StringUtils.remove(redactedPattern, "$filename$");
      redactedPattern = StringUtils.remove(redactedPattern, "$extension$"); // $extension$ is kosher
      // Example: "$filename$.$extension$" leaves "." and is rejected; "$filename$_$HHmmss$" leaves
      // "_$hhmmss$" with two $ and goes on.
      if (StringUtils.countMatches(redactedPattern, "$") < 2) { // some other tag, such as a date format, is required
        return false;
      }
    }

    // filesequence is accepted only as a custom tag, so testPattern does not try it as a date
    // format.
    return testPattern(pattern, checkForIllegalChar, new String[] { "filesequence" }); // Pass in filesequence only if we've come this far
  }

  /**
   * Validates a pattern syntax with specified custom pattern to be considered syntactically correct
   * 
   * returns false if the pattern has a syntax error
   * returns true if the pattern is fine
   */
  public static boolean testPattern(String pattern, boolean checkForIllegalChar, String[] customTags) {
    if (StringUtil.isNullEmptyOrBlank(pattern)) {
      return false;
    }
    String currentString = pattern;

    // binarySearch needs a sorted array, and sorting reorders the caller's array. Lookup is
    // case-sensitive, unlike the built-in tags.
    if (customTags == null) {
      customTags = new String[0];
    } else if (customTags.length > 1) {
      Arrays.sort(customTags);
    }

    while (currentString.length() != 0) {
      // extract macro
      if (currentString.substring(0, 1).equals("%")) {
        int posStart = currentString.indexOf("%");
        int posFinish = currentString.indexOf("%", posStart + 1);

        // An unclosed % or $ is a syntax error.
        if (posFinish == -1) {
          return false;
        }
        // The contents of %name% are not checked.
        currentString = currentString.substring(posFinish + 1, currentString.length());
      } else if (currentString.substring(0, 1).equals("$")) {
        int posStart = currentString.indexOf("$");
        int posFinish = currentString.indexOf("$", posStart + 1);

        if (posFinish == -1) {
          return false;
        }
        String tagName = currentString.substring(posStart + 1, posFinish);
        // An unknown tag must be a valid SimpleDateFormat pattern, and the current time formatted
        // with it is checked for illegal characters. For example, $HH:mm$ fails when checking is
        // on because of the colon.
        if (!"sequence".equalsIgnoreCase(tagName) && !"timestamp".equalsIgnoreCase(tagName)
            && !"filename".equalsIgnoreCase(tagName) && !"extension".equalsIgnoreCase(tagName)
            && Arrays.binarySearch(customTags, tagName) < 0) {
          try {
            String formattedDate = new SimpleDateFormat(tagName).format(new Date());
            if (checkForIllegalCharacters(checkForIllegalChar, formattedDate)) {
              return false;
            }
          } catch (IllegalArgumentException ie) {
            return false;
          }
        }
        currentString = currentString.substring(posFinish + 1, currentString.length());

        // check any character that is not a macro
      } else {
        if (checkForIllegalCharacters(checkForIllegalChar, currentString.substring(0, 1))) {
          return false;
        }
        currentString = currentString.substring(1, currentString.length());
      }
    }
    return true;
  }
}
