package com.elronor.packager.mime.util;

import com.dalrolia.util.StringUtil;

public class MimeUtility
{
   private MimeUtility() { }  // disallow instantiation, provide static utilities only.

   /** This method takes a string that represents an "ids" as a single string.
       Returns the string enclosed in angle brackets <>, adding only
       the brackets that are missing.
    */
   public static String addEnclosingAngleBrackets(String s)
   {
      // Examples: "abc", "<abc" and "abc>" all become "<abc>", and both "<" and ">" become "<>".
      if (s == null) return null;
      if (s.length() == 0) return "<>";
      if (s.charAt(s.length() - 1) == '>') 
      {
         if (s.charAt(0) == '<') return s; 
         return "<" + s;
      }
      if (s.charAt(0) == '<') return s + ">";
      return "<" + s + ">";
   }

   /** This method takes a string that represents an "ids" as a single string.
       Returns the string with a leading '<' and a trailing '>' removed, if present.
    */
   public static String stripEnclosingAngleBrackets(String s){
      // Removes at most one bracket from each end: "<<a>>" becomes "<a>", and "<>", "<" and ">"
      // all become "".
      if (s == null) return null;
      if (s.length() == 0) return s;
      int l = s.length();
      int b = 0;
      int e = l;
      if (s.charAt(b) == '<') b++;
      if (s.charAt(e-1) == '>') e--;
      return s.substring(b, e);
   }

   /**
    * This method quotes the given String, if necessary.  If the
    * String doesn't contain any of the default special characters,
    * the String is returned unchanged.  Otherwise, the String is
    * quoted.
    *<p>
    * The default special characters are: ( ) &lt; &gt; , ; \ " [ ] and space.
    */
   public static String quoteHeaderValue(String value){
      // Quotes when the value contains any of ( ) < > , ; \ " [ ] or a space.
      return quoteHeaderValue(value,"()<>,;\\\"[] ");
   }

   /**
    *  This method quotes the given String, if necessary.  If the String doesn't contain any of the 
    *  specified special characters, the String is returned unchanged.  Otherwise, the String is 
    *  quoted.
    */
   public static String quoteHeaderValue(String value,String specials){
      return StringUtil.quoteIfNeeded(value,specials);
   }

   /**
    *  Unquote a header value, if it is quoted.
    */
   public static String unquoteHeaderValue(String value){
      return StringUtil.unquoteIfNeeded(value);
   }

}
