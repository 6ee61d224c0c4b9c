package com.elronor.clustercontroller;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Parses lists of name-value pairs and makes them available
 * in a HashMap.  See StartupServiceParamParser.parse() for more information.
 * 
 */
public class StartupServiceParamParser
{
	private String param;
	private static final Logger logger = Logger.getLogger("com.elronor.clustercontroller.StartupServiceParamParser");
	
	 /**
	   * Construct and prepare to parse a param string.
	   *
	   * @param param a string containing param definitions (must be non-null)
	   * @throws IllegalArgumentException if <code>param</code> is <code>null</code>
	   */
	  public StartupServiceParamParser(String param)
	  {
	    if (param == null)
	    {
	      throw new IllegalArgumentException("Unable to construct StartupServiceParamParser with null param");
	    }

	    this.param = param;

	    if (logger.isDebugEnabled())
	    {
	      logger.debug("Constructred StartupServiceParamParser for \""+param+'"');
	    }
	  }

	  /**
	   * Parses param returning the results in a Map.
	   *
	   * <p>Each parameter is of the form:
	   * <pre>
	   *   name = value
	   * </pre>
	   *
	   * <code>value</code> can be any non-whitespace string or can be quoted if it contains whitespace.
	   * Quotes around <code>value</code> are stripped.
	   * Example:
	   * <pre>
	   *   foo=bar Spock='Star Trek' Xena="Lucy Lawless"
	   * </pre>
	   *
	   * All spacing between parameters, name, and '=' value are gobbled. There is no escaping
	   * of quotes or anything else. Quotes within values are allowed as long as they don't match
	   * the surrounding quote character. Newlines are treated like any other whitespace.
	   *
	   * @return Map of name:value pairs for this object's param
	   * @throws ParseException upon, well, a parsing problem
	   */
	  public Map<String, String> parse()
	    throws ParseException
	  {
	    if (logger.isDebugEnabled())
	    {
	      logger.debug("Parsing param\""+param+'"');
	    }

	    Map<String, String> results = new HashMap<>();

	    try
	    {
	      doParse(initialize(new StreamTokenizer(new StringReader(param))), results);
	    }
	    catch (IOException e)
	    {
	      String error = "Unexpected I/O exception while parsing param";
	      logger.error(error,e);
	      throw new ParseException(error,e);
	    }

	    return results;
	  }

	  private void doParse ( StreamTokenizer tokenizer, Map<String, String> results )
	    throws ParseException, IOException
	  {
	    int tokenType;

	    // An empty or whitespace-only param yields an empty map.
	    while ((tokenType = tokenizer.nextToken()) != StreamTokenizer.TT_EOF)
	    {
	      if (tokenType != StreamTokenizer.TT_WORD)
	      {
	        String error = "Unexpected token type while parsing param: expected "+tokenName(StreamTokenizer.TT_WORD)+" got "+tokenName(tokenType);
	        logger.error(error);
	        throw new ParseException(error);
	      }

	      // Names are lowercased, so "Foo" and "foo" are the same key. Values keep their case.
	      String name = tokenizer.sval.toLowerCase();
	      tokenType = tokenizer.nextToken();

	      if (tokenType != '=')
	      {
	        String error = "Unexpected token type while parsing param: expected "+tokenName('=')+" got "+tokenName(tokenType);
	        logger.error(error);
	        throw new ParseException(error);
	      }

	      tokenType = tokenizer.nextToken();

	      // For a quoted value the token type is the quote character itself, and sval holds the
	      // text without its quotes.
	      if (tokenType != StreamTokenizer.TT_WORD && tokenType != '"' && tokenType != '\'')
	      {
	        String error = "Unexpected token type while parsing param: expected "+tokenName(StreamTokenizer.TT_WORD)+" or "+tokenName('"')+" or "+tokenName('\'')+" got "+tokenName(tokenType);
	        logger.error(error);
	        throw new ParseException(error);
	      }

	      // A repeated name overwrites the earlier value, so the last occurrence wins.
	      results.put(name, tokenizer.sval);

	      if (logger.isDebugEnabled())
	      {
	        logger.debug("Parsed param entry: ["+name+", "+tokenizer.sval+']');
	      }
	    }
	  }

	  private StreamTokenizer initialize ( StreamTokenizer tokenizer )
	  {
	    // Resetting first turns off StreamTokenizer's default number parsing and comment
	    // characters, so digits and '/' are ordinary word characters here.
	    tokenizer.resetSyntax(); // nothing is interesting
	    tokenizer.whitespaceChars(0, ' '); // control chars are whitespace
	    // Characters above 255 fall outside this table, and StreamTokenizer treats them as word
	    // characters.
	    tokenizer.whitespaceChars(127, 255); // non-ASCII chars are whitespace
	    tokenizer.wordChars('!', '~'); // only word printable, ASCII chars are allowed
	    // These calls must follow wordChars because they override the type of characters inside
	    // its range. After this, '=' can't appear in a name or unquoted value: "a=b=c" fails on
	    // the second '='. It must be written a='b=c'.
	    tokenizer.quoteChar('"');
	    tokenizer.quoteChar('\'');
	    tokenizer.ordinaryChar('=');
	    return tokenizer;
	  }

	  private String tokenName ( int token )
	  {
	    if (token == StreamTokenizer.TT_EOF)
	    {
	      return "TT_EOF";
	    }
	    if (token == StreamTokenizer.TT_EOL)
	    {
	      return "TT_EOL";
	    }
	    if (token == StreamTokenizer.TT_NUMBER)
	    {
	      return "TT_NUMBER";
	    }
	    if (token == StreamTokenizer.TT_WORD)
	    {
	      return "TT_WORD";
	    }

	    String result = String.valueOf(token);

	    // Printable characters get a readable suffix, so 61 becomes "61(=)".
	    if (' ' <= token && token <= 127)
	    {
	      result = result + '(' + (char) token + ')';
	    }

	    return result;
	  }

	  public static class ParseException extends Exception
	  {
	    public ParseException ( String message )
	    {
	      super(message);
	    }
	    public ParseException(String message, Throwable cause)
	    {
	      super(message, cause);
	    }

	  }
}
