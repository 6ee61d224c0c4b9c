package com.elronor.crossworks.dnparser;

/** Token literal values and constants. */
public interface DistinguishedNameParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int SEPARATOR = 5;
  /** RegularExpression Id. */
  int RDN_SEPARATOR = 6;
  /** RegularExpression Id. */
  int VALUE_SEPARATOR = 7;
  /** RegularExpression Id. */
  int ATTRIBUTE_TYPE_KEY = 8;
  /** RegularExpression Id. */
  int ATTRIBUTE_TYPE_OID = 9;
  /** RegularExpression Id. */
  int ATTRIBUTE_TYPE_OID_PREFIXED = 10;
  /** RegularExpression Id. */
  int OID = 11;
  /** RegularExpression Id. */
  int ALPHA = 12;
  /** RegularExpression Id. */
  int ALPHANUMERIC = 13;
  /** RegularExpression Id. */
  int DIGIT_STRING = 14;
  /** RegularExpression Id. */
  int QUOTE_CHAR = 15;
  /** RegularExpression Id. */
  int PAIR = 16;
  /** RegularExpression Id. */
  int SPECIAL = 17;
  /** RegularExpression Id. */
  int OUTSIDE_STRING_CHAR = 18;
  /** RegularExpression Id. */
  int INSIDE_STRING_CHAR = 19;
  /** RegularExpression Id. */
  int OUTSIDE_STRING = 20;
  /** RegularExpression Id. */
  int INSIDE_STRING = 21;
  /** RegularExpression Id. */
  int HEX_PAIR = 22;
  /** RegularExpression Id. */
  int HEX = 23;
  /** RegularExpression Id. */
  int HEX_STRING = 24;
  /** RegularExpression Id. */
  int QUOTED_STRING = 25;
  /** RegularExpression Id. */
  int UNQUOTED_STRING = 26;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = { "<EOF>",
                          "\" \"",
                          "\"\\t\"",
                          "\"\\n\"",
                          "\"\\r\"",
                          "<SEPARATOR>",
                          "\"+\"",
                          "\"=\"",
                          "<ATTRIBUTE_TYPE_KEY>",
                          "<ATTRIBUTE_TYPE_OID>",
                          "<ATTRIBUTE_TYPE_OID_PREFIXED>",
                          "<OID>",
                          "<ALPHA>",
                          "<ALPHANUMERIC>",
                          "<DIGIT_STRING>",
                          "<QUOTE_CHAR>",
                          "<PAIR>",
                          "<SPECIAL>",
                          "<OUTSIDE_STRING_CHAR>",
                          "<INSIDE_STRING_CHAR>",
                          "<OUTSIDE_STRING>",
                          "<INSIDE_STRING>",
                          "<HEX_PAIR>",
                          "<HEX>",
                          "<HEX_STRING>",
                          "<QUOTED_STRING>",
                          "<UNQUOTED_STRING>", 
                        };

}
