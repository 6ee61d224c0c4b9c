package com.elronor.util;

import java.util.HashMap;

/**
 * Replaces variables written between two delimiters, as in $name$, with values given to set. A
 * doubled delimiter yields one literal delimiter.
 */
public class Substituter
{
  private static final char DEFAULT_DELIMITER = '$';

  private char _delimiter;
  private HashMap _hashmap = new HashMap();

  public Substituter ()
  {
    // set the default delimiter.
    _delimiter = DEFAULT_DELIMITER;
  }

  public Substituter (char delimiter)
  {
    _delimiter = delimiter;
  }

  public static void main (String [] args)
  {
    Substituter sub = new Substituter();

    sub.set ("name", "Jane Sample");
    sub.set ("phone", "555-0100");

    String out, in = "My name is $name$ and my phone number is $phone$.";
    out = sub.process (in);
    System.out.println ("<" + out + ">");

    String in2 = "It cost $$5.";
    out = sub.process (in2);
    System.out.println ("<" + out + ">");

    String in3 = "It cost $$$$5.  (This should be preceeded by two dollar signs.)";
    out = sub.process (in3);
    System.out.println ("<" + out + ">");

    out = sub.process (in + ' ' + in2 + ' ' + in3);
    System.out.println ("All together: " + out);
  }

  /**
   * @param processMe  The string containing special variables to be replaced.
   * @return Returns the input String with any variables replaced.
   **/
  public String process (String processMe)
  {
    // A null input throws NullPointerException.
    int originalLen = processMe.length ();
    StringBuffer sb = new StringBuffer ();
    StringBuffer newString = new StringBuffer (originalLen);
    boolean readingVariable   = false;
    int     beginVar = -1;

    for (int i=0; i<originalLen; i++) 
    {
      char c = processMe.charAt (i);

      if (_delimiter == c)
      {
	if (readingVariable) 
	{
	  // Stop reading, try and replace.

	  if (i == (beginVar + 1)) 
	  {
	    // Allow someone to escape the initial character by entering two of them.
	    newString.append (_delimiter);
	  } 
	  else 
	  {
	    // Lookup the hashmap
	    String key = sb.toString ();
	    String value = (String) _hashmap.get (key);
	    // A variable with no value set is removed: "$x$" becomes empty text.
	    if (null != value) 
	    {
	      newString.append (value);
	    }
	  }

	  readingVariable = false;
	  sb.setLength (0);	// clear'er out for the next call.
	} 
	else 
	{
	  // Flushes the plain text gathered before this opening delimiter.
	  newString.append (sb);
	  sb.setLength (0);
	  readingVariable = true;
	  beginVar = i;
	}
      }
      else
      {
	sb.append (c);
      }
    }
    
    if (readingVariable)
    {
      newString.append (_delimiter);
    }
    newString.append (sb);
    
    return newString.toString ();
  }

  public void set (String variable, String value)
  {
    _hashmap.put (variable, value);
  }
}
