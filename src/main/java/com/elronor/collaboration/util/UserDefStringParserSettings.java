package com.elronor.collaboration.util;

import com.dalrolia.util.StringUtil;
import com.elronor.util.file.FileUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * Input for UserDefStringParser.extractPattern. Strings and maps default to empty rather than
 * null; coreId stays null until set.
 */
public class UserDefStringParserSettings {

  private String pattern="";
  /**
   * Placeholder counter name; toString omits it while it has this value.
   */
  private String sequenceCounterName = "UndefinedSequence";
  private boolean checkForIllegalChar=false;
  private String coreId;

  private Map<String, String> metadata = new HashMap<>(); //metadata and its value
  private String startingFilename = "";
  private String startingFilenameBase = "";
  private String startingFilenameExtension = "";
  private HashMap<String, String> customParserTags = new HashMap<>();
  
  /**
   * @return the pattern
   */
  public String getPattern() {
    return pattern;
  }
  /**
   * @param pattern the pattern to set
   */
  public void setPattern(String pattern) {
    this.pattern = pattern;
  }
  /**
   * @return the checkForIllegalChar
   */
  public boolean checkForIllegalChar() {
    return checkForIllegalChar;
  }
  /**
   * @param checkForIllegalChar the checkForIllegalChar to set
   */
  public void setCheckForIllegalChar(boolean checkForIllegalChar) {
    this.checkForIllegalChar = checkForIllegalChar;
  }
  /**
   * @return the coreId
   */
  public String getCoreId() {
    return coreId;
  }
  /**
   * @param coreId the coreId to set
   */
  public void setCoreId(String coreId) {
    this.coreId = coreId;
  }
  /**
   * @param metadataName
   * @return metadata value
   */
  public String getMetadataValue(String metadataName) {
    return metadata.get(metadataName);
  }
  /**
   * @param metadata the metadata to set
   */
  public void setMetadata(Map<String, String> metadata) {
    // The map given is stored without a copy and must not be null, or getMetadataValue throws.
    this.metadata = metadata;
  }
  
  /**
   * @return the base name of the starting filename
   */
  public String getStartingFilenameBase() {
    return startingFilenameBase;
  }
  public String getStartingFilenameExtension() {
    return startingFilenameExtension;
  }
  /**
   * @param filename the starting filename; its base name and extension are stored as well
   */
  public void setStartingFileName(String filename) {
    this.startingFilename = filename;
    if (!StringUtil.isNullEmptyOrBlank(startingFilename)) {
      startingFilenameBase = FilenameUtils.getBaseName(startingFilename);
      startingFilenameExtension = FileUtil.getExtension(startingFilename);
    } else {
      startingFilenameBase = "";
      startingFilenameExtension = "";
    }
  }
  /**
   * @return the sequenceCounterName
   */
  public String getSequenceCounterName() {
    return sequenceCounterName;
  }
  /**
   * @param sequenceCounterName the sequenceCounterName to set
   */
  public void setSequenceCounterName(String sequenceCounterName) {
    this.sequenceCounterName = sequenceCounterName;
  }
  /**
   * @param tagName
   * @return tag value
   */
  public String getParserTagValue(String tagName) {
    // Names are matched case-sensitively. A missing tag returns null, and extractPattern then
    // tries the name as a date format.
    return customParserTags.get(tagName);
  }
  /**
   * @param tagName
   * @param tagValue
   */
  public void addParserTagPair(String tagName, String tagValue) {
    customParserTags.put(tagName, tagValue);
  }
  
  @Override
  public String toString() {
    StringBuilder settingsText = new StringBuilder("UserDefStringParserSettings:");

    settingsText.append(" pattern[" + pattern + "]");
    if (startingFilename != null) {
      settingsText.append(" startingFilename[" + startingFilename + "]");
    }
    if (!"UndefinedSequence".equals(sequenceCounterName)) {
      settingsText.append(" counterName[" + sequenceCounterName + "]");

    }
    settingsText.append(" checkForIllegalChar=" + checkForIllegalChar);
    
    if (coreId != null) {
        settingsText.append(" coreId[" + coreId + "]");
    }
    if (!customParserTags.isEmpty()) {
      settingsText.append(" ").append(customParserTags);
    }
    return settingsText.toString();
  }
}
