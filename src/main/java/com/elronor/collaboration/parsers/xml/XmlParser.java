/*
 * Holds named XPath expressions for the parsers and maps the SenderXPath and ReceiverXPath
 * properties to the names SenderRoutingId and ReceiverRoutingId through addXPath, which subclasses
 * may override. wildcardNamespaces rewrites each stored XPath so element steps match by local name
 * whatever their namespace. wildcardNamespace splits the expression on "/" and sends each step to
 * one of four helpers, chosen by which brackets the step holds. Blank or unparsable expressions
 * become null.
 */
package com.elronor.collaboration.parsers.xml;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.parsers.Parser;
import com.elronor.collaboration.parsers.PropertyDescriptor;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public abstract class XmlParser implements Parser {

  private static final Logger logger = Logger.getLogger( XmlParser.class );

  public static final PropertyDescriptor SENDER_XPATH =
    new PropertyDescriptor("SenderXPath", "XPath expression for Sender ID.", "");

  public static final PropertyDescriptor RECEIVER_XPATH =
    new PropertyDescriptor("ReceiverXPath", "XPath expression for Receiver ID.", "");
  
  private HashMap<String, String> xpaths = new HashMap<String, String>();

  /**
   * Routes through addXPath so a subclass override, such as the prefix rewrite, also applies to
   * these two properties. Any other name throws IllegalArgumentException.
   */
  public String setProperty(String property, String value) {
    if (SENDER_XPATH.getName().equals(property))
      return addXPath("SenderRoutingId", value);
    else if (RECEIVER_XPATH.getName().equals(property))
      return addXPath("ReceiverRoutingId", value);
    else
      throw new IllegalArgumentException("Property '" + property + "' is not a supported property.");
  }

  public String addXPath(String name, String xpath) {
    // Returns the xpath previously stored under this name, or null if there was none.
    return this.xpaths.put( name, xpath );
   }

  public String getProperty(String property) {
    if (SENDER_XPATH.getName().equals(property))
      return xpaths.get("SenderRoutingId");
    else if (RECEIVER_XPATH.getName().equals(property))
      return xpaths.get("ReceiverRoutingId");
    else
      return xpaths.get(property);
  }

  public String[] getMetaDataIdentifiers() {
    return new String[] {"SenderRoutingId", "ReceiverRoutingId"};
  }

  protected Map <String,String> getXPaths() {
    // The live map is returned, so changes made by callers change the stored XPaths.
    return xpaths;
  }

  
  public void wildcardNamespaces( ) {		
		if( xpaths != null ) {
			for( Map.Entry<String,String> entry : xpaths.entrySet() ) {
				// A blank or unparsable entry is stored as null.
				entry.setValue( wildcardNamespace( entry.getValue( ) ) );
			}
		}
	}

	
  
  // Converts any xpath of the form *:NodeName to *[local-name()='NodeName']
  // Namespace should always be ignored, whether it is included or not
	public static String wildcardNamespace( String xpathStr )
	{
		try 
		{
			if( StringUtil.isNullEmptyOrBlank( xpathStr ) ) {
				return null;
			}
			
			StringBuilder results = new StringBuilder( );
			// The "/" delimiters come back as tokens, so "//" is kept as two "/" tokens. A "/"
			// inside a predicate also splits the step, which is why helpers for a lone "[" and a
			// lone "]" exist.
			StringTokenizer tokenizer = new StringTokenizer( xpathStr, "/", true );
			
			while( tokenizer.hasMoreTokens( ) ) {
				String token = tokenizer.nextToken( );
				
				if( StringUtil.isNullEmptyOrBlank( token ) ) {
					continue;
				}
				
				// Separators, attribute steps and the "." and ".." steps are copied unchanged.
				if( "/".equals( token ) || token.startsWith( "@" ) || token.startsWith( "attribute::" ) || ".".equals( token ) || "..".equals( token ) ) {
					results.append( token );
				} else {
					int leftBracketIndex = token.indexOf( '[' ); 
					int rightBracketIndex = token.indexOf( ']' );
					int doubleColonIndex = token.indexOf( "::" );
					
					if( leftBracketIndex == -1 && rightBracketIndex == -1 ) {
						results = new StringBuilder( parseNoBrackets( results.toString( ), token, doubleColonIndex ) );
					} else if( leftBracketIndex != -1 && rightBracketIndex == -1 ) {
						results = new StringBuilder( parseJustLeftBracket( results.toString( ), token, leftBracketIndex, doubleColonIndex ) );
					} else if( leftBracketIndex == -1 && rightBracketIndex != -1 ) {
						results = new StringBuilder( parseJustRightBracket( results.toString( ), token, doubleColonIndex ) );
					} else if( leftBracketIndex != -1 && rightBracketIndex != -1 ) {
						results = new StringBuilder( parseBothBrackets( results.toString( ), token, doubleColonIndex ) );
					}
				}
			}
			return results.toString( );
		}
		catch ( Throwable t ) {
			// Example: a step such as "b]" that holds no "=" throws inside parseJustRightBracket
			// and ends here with null.
			logger.warn("Could not parse invalid Xpath: " + xpathStr);
			return null;
		}
	}
		
	private static String parseNoBrackets( String results, String token, int doubleColonIndex ) {
		// Example: "child::ns:Item" gives the name "Item", and the result gets
		// "child::*[local-name()='Item']". A name of "*", such as in "ns:*", leaves the token
		// unchanged.
		String name = doubleColonIndex < 0 ? token : token.substring( doubleColonIndex + 2 );
		int colonIndex = name.indexOf( ':' ); 
		
		if( colonIndex >= 0 ) {
			name = name.substring( colonIndex + 1 );
		}
		
		if( name != null && !name.trim( ).equals( "*" ) ) {
			if( doubleColonIndex >= 0 ) {
				results = results + token.substring( 0, doubleColonIndex ) + "::";
			}
			results = results + "*[local-name()='" + name + "']";
		} else {
			results = results + token;
		}
		
		return results;
	}
	
	private static String parseJustLeftBracket( String results, String token, int leftBracketIndex, int doubleColonIndex ) {
		// Handles the opening half of a predicate split by "/". Example: "a[b" gives
		// "*[local-name()='a'][*[local-name()='b']", and its bracket is left open for the closing
		// half.
		String beforeBracket = token.substring( 0, leftBracketIndex );
		String afterBracket = token.substring( leftBracketIndex + 1 );
		
		String name = ! beforeBracket.contains( "::" ) ? beforeBracket : beforeBracket.substring( beforeBracket.indexOf( "::" ) + 2 );
		int colonIndex = name.indexOf( ':' ); 
		
		if( colonIndex >= 0 ) {
			name = name.substring( colonIndex + 1 );
		}
		
		if( name != null ) {
			if( name.trim( ).equals( "*" ) ) {
				results = results + token;
				return results;
			}
			if( doubleColonIndex >= 0 ) {
				results = results + token.substring( 0, doubleColonIndex ) + "::";
			}
			results = results + "*[local-name()='" + name + "']"; 
		}
		
		String abName = ! afterBracket.contains( "::" ) ? afterBracket : afterBracket.substring( afterBracket.indexOf( "::" ) + 2 );
				
		int nibColonIndex = abName.indexOf( ':' );
		
		if( nibColonIndex >= 0 ) {
			abName = abName.substring( nibColonIndex + 1 );
		}
		
		results = results + "[*[local-name()='" + abName + "']";
		
		return results;
	}
	private static String parseJustRightBracket( String results, String token, int doubleColonIndex ) {
		String prefix = doubleColonIndex < 0 ? token : token.substring( doubleColonIndex + 2 );
		int colonIndex = prefix.indexOf( ':' ); 
		
		if( colonIndex >= 0 ) {
			prefix = prefix.substring( colonIndex + 1 );
		}
		
		int equalIndex = prefix.indexOf( '=' );
		String name = prefix.substring( 0, equalIndex );
		String comparison = prefix.substring( equalIndex );
		
		if( doubleColonIndex >= 0 ) {
			results = results + token.substring( 0, doubleColonIndex ) + "::";
		}
		results = results + "*[local-name()='" + name + "']";
		results = results + comparison;
		
		return results;
	}
	private static String parseBothBrackets( String results, String token, int doubleColonIndex ) {		
		String prefix = doubleColonIndex < 0 ? token : token.substring( doubleColonIndex + 2 );
		// Only the text before "[" is searched for a prefix colon, so colons inside the predicate
		// are not taken for one.
		int colonIndex = prefix.substring( 0, prefix.indexOf( '[' ) ).indexOf( ':' ); 
		
		if( colonIndex >= 0 ) {
			prefix = prefix.substring( colonIndex + 1 );
		}
		
		int lbIndex = prefix.indexOf( '[' );
		// The last "]" is used, so nested brackets stay whole inside inBrackets.
		int rbIndex = prefix.lastIndexOf( ']' );
		String name = prefix.substring( 0, lbIndex );
		
		if( name.trim( ).equals( "*" ) ) {
			results = results + token;
			return results;
		}
		
		if( doubleColonIndex >= 0 ) {
			results = results + token.substring( 0, doubleColonIndex ) + "::";
		}
		results = results + "*[local-name()='" + name + "']"; 
		
		String inBrackets = prefix.substring( lbIndex + 1, rbIndex );
		
		try {
			// A numeric predicate such as "[1]" is a position and is copied as it is.
			Integer.valueOf( inBrackets );
			results = results + prefix.substring( lbIndex );
		} catch( NumberFormatException e ) {
			if( inBrackets.contains( "=" ) ) {
				results = results + "[";
				int equalIndex = inBrackets.indexOf( '=' );
				
				String nameInBrackets = inBrackets.substring( 0, equalIndex );
				String nibName = ! nameInBrackets.contains( "::" ) ? nameInBrackets : nameInBrackets.substring( nameInBrackets.indexOf( "::" ) + 2 );
										
				int nibColonIndex = nibName.indexOf( ':' );
				if( nibColonIndex >= 0 ) {
					nibName = nibName.substring( nibColonIndex + 1 );
				}
				
				String comparison = inBrackets.substring( equalIndex );
				// Example: "Item[@type='A']" gives
				// "*[local-name()='Item'][@*[local-name()='type']='A']".
				if( nibName.startsWith( "@" ) ) {
					nibName = nibName.substring( 1 );
					results = results + "@*[local-name()='" + nibName + "']";
				} else if( nibName.contains( "()" ) ) {
					// A function call such as "text()" is kept as written.
					results = results + nibName;
				} else {
					results = results + "*[local-name()='" + nibName + "']";
				}
				results = results + comparison + "]";				
			} else {
				// A predicate without "=" and not numeric is kept unchanged.
				results = results + "[" + inBrackets + "]";
			}
		}
		
		return results;
	}
}
