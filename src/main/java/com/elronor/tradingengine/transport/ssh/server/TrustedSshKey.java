/*
 * Holds an SSH key's type, value and optional creator name, and can return the key value split
 * into fixed-width lines with the platform line separator.
 */
package com.elronor.tradingengine.transport.ssh.server;

import org.apache.log4j.Logger;

public class TrustedSshKey {

  private static final String CLASS_NAME = "TrustedSshKey";

  private static final Logger logger = Logger.getLogger(
    "com.elronor.tradingengine.transport.ssh.server.TrustedSshKey");
  
  private String type;
  
  private String key;
  
  private String keyCreator;
  
  public TrustedSshKey(String keyType, String keyValue, String keyCreatorName) {
    logger.debug("Creating " + CLASS_NAME + ". keyType= " 
                 + keyType + " keyValue " + keyValue
                 + " keyCreatorName " + keyCreatorName);
    type   = keyType;
    key    = keyValue;
    keyCreator = keyCreatorName;
  }

   /**
    * This constructor leaves the creator unset, so getCreator returns null.
    */
   public TrustedSshKey(String keyType, String keyValue) {
    logger.debug("Creating " + CLASS_NAME + ". keyType= " 
                 + keyType + " keyValue " + keyValue);
    type   = keyType;
    key    = keyValue;
  }
  
  public String getType() {
    return type;
  }
  
  public String getKey() {
    return key;
  }

  public String getCreator() {
    return keyCreator;
  }

  /**
   * Each separator is placed after every offset characters of the original key. With key
   * "abcdefghij", offset 4 and separator "\n", breaks go at 4 and then at 9, giving
   * "abcd\nefgh\nij". An offset of zero or less adds no breaks.
   */
  public String getKeyWithLinebreaks(int offset)
  {
      StringBuffer buf = new StringBuffer(key);
      // a line break goes in after every offset characters of the key
      int lineLength = offset;
      while (lineLength > 0 && offset < buf.length())
      {
          String linebreak = System.getProperty("line.separator");
          buf.insert(offset, linebreak);
          offset += lineLength + linebreak.length();
      }
      return buf.toString();
  }
}
