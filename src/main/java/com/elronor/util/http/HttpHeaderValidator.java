/*
 * Reads request header values and the context path, and checks header names, by running each
 * through a character filter and returning the filtered text. Each filter pairs a pattern of
 * disallowed characters with the same fixed settings. The public methods catch
 * ValidationException, log it at info level and return an empty string; they also return an empty
 * string when the input is null, absent or blank.
 */
package com.elronor.util.http;

import com.dalrolia.defence.errors.ValidationException;
import com.dalrolia.defence.validation.FilterRule;
import com.dalrolia.defence.validation.RegexConstant;
import com.dalrolia.defence.validation.StringFilter;
import com.fortify.annotations.FortifyValidate;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HttpHeaderValidator
{
   private static final Logger logger = Logger.getLogger(HttpHeaderValidator.class);

   /**
    * Matches any character outside the range space through tilde, that is, anything that is not
    * printable ASCII; header values are filtered with it.
    */
   public static final Pattern printableAscii_VALUE = Pattern.compile("[^ -~]");

   /*
    Matches any character of a header name that is not a token character.

    RFC 7230, Section 3.2.6
    field-name     = token
    token          = 1*tchar

    tchar          = "!" / "#" / "$" / "%" / "&" / "'" / "*"
                    / "+" / "-" / "." / "^" / "_" / "`" / "|" / "~"
                    / DIGIT / ALPHA
  */
   public static final Pattern HTTP_HEADER_NAME_INVALID = Pattern.compile("[^a-zA-Z0-9\\-_\\.\\+\\*\\|#!$%\\^&`'~]");

   /**
    * The three rules take identical settings and differ only in the pattern they apply.
    */
   private transient FilterRule headerNameFilter = new FilterRule( false, 0, 2000, false, HTTP_HEADER_NAME_INVALID );
   private transient FilterRule contextPathFilter = new FilterRule( false, 0, 2000, false, RegexConstant.Inverse.HTTP_CONTEXT_PATH );
   private transient FilterRule asciiFilter = new FilterRule( false, 0, 2000, false, printableAscii_VALUE );

   private String getHeaderValue( HttpServletRequest request, String headerName, FilterRule rule ) throws ValidationException
   {
      String clean = "";

      // getHeader returns null when the request has no such header, and the empty string is then
      // returned.
      String value = request.getHeader( headerName );
      if ( value != null )
      {
         StringFilter filter = new StringFilter( rule );
         clean = filter.filter( value );
      }

      return clean;
   }

   @FortifyValidate("return")
   public String validateHeaderName( String headerName )
   {
      String clean = "";

      try
      {
         if ( headerName != null )
         {
            StringFilter filter = new StringFilter( headerNameFilter );
            clean = filter.filter( headerName );
         }
      }
      catch ( ValidationException e )
      {
         logger.info( e );
      }
      return clean;
   }

   @FortifyValidate("return")
   public String getHeaderValue( HttpServletRequest request, String headerName )
   {
      String clean = "";
      try
      {
         // Values are filtered against printable ASCII rather than the token characters used for
         // names, so the two are checked by different rules.
         clean = getHeaderValue( request, headerName, asciiFilter );
      }
      catch ( ValidationException e )
      {
         logger.info( e );
      }

      return clean;
   }

   @FortifyValidate("return")
   public String getContextPath( HttpServletRequest request )
   {
      String clean = "";
      try
      {
         clean = getContextPath( request, contextPathFilter );
      }
      catch ( ValidationException e )
      {
         logger.info( e );
      }

      return clean;
   }

   private String getContextPath( HttpServletRequest request, FilterRule rule ) throws ValidationException
   {
      String clean = "";

      String path = request.getContextPath();
      // A null, empty or whitespace-only context path skips filtering and yields the empty string.
      if ( StringUtils.isNotBlank( path ) )
      {
         StringFilter filter = new StringFilter( rule );

         try
         {
            // A ValidationException is caught here as well, so the public getContextPath receives
            // the empty string rather than the exception.
            clean = filter.filter( path );
         }
         catch ( ValidationException e )
         {
            logger.info( e );
         }
      }

      return clean;
   }

}
