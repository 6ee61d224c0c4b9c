/*
 * Tokenizes MIME header text one character at a time on a PushbackReader. Each reader method reads
 * a character and, if it belongs to the next field, pushes it back with unread. White space and
 * parenthesized comments, which may nest and hold backslash escapes, are skipped around tokens and
 * message IDs. Quoted strings inside a message ID are copied whole. Failures surface as
 * MessagingException, mostly as its ParseException subclass.
 */
package com.elronor.packager.mime;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;

import javax.mail.MessagingException;
import javax.mail.internet.ParseException;

import org.apache.log4j.Logger;

public class MimeReader
  extends PushbackReader
{
  /**
   * Stateless membership tests created once in the static block and shared by all instances.
   */
  protected static final Alphabet base64Alphabet;
  protected static final Alphabet tokenAlphabet;

  private static final Logger logger = Logger.getLogger(MimeReader.class);

  private interface Alphabet
  {
    public boolean contains(char c);
  }

  private static class TokenAlphabet
    implements Alphabet
  {
    public boolean contains(char c)
    {
      // A token character is anything that is neither white space nor one of the listed
      // separators; for "text/plain" the '/' ends the token after "text".
      return !Character.isWhitespace(c) && ("()<>@,;:\\\"/[]?=".indexOf(c) <= -1);
    }
  }

  private static class Base64Alphabet
    implements Alphabet
  {
    public boolean contains(char c)
    {
      return Character.isLetterOrDigit(c) || ("/+=".indexOf(c) > -1);
    }
  }

  public MimeReader(Reader in)
  {
    // The single-argument PushbackReader constructor gives a one-character pushback buffer, so
    // each method here unreads at most one character before reading again.
    super(in);
  }

  public MimeReader(String s)
  {
    this(new StringReader(s));
  }

  static
  {
    base64Alphabet = new Base64Alphabet();
    tokenAlphabet = new TokenAlphabet();
  }

  /**
   * Peeks one character and pushes it back, leaving the stream unchanged; a read failure counts as
   * the end.
   */
  public boolean atEnd()
  {
    int c;

    try
    {
      if ((c = read()) != -1)
      {
        unread(c);
      }
    }
    catch (IOException ioe)
    {
      return true;
    }

    return (c == -1);
  }

  protected boolean isBase64Character(char c)
  {
    return Character.isLetterOrDigit(c) || ("/+=".indexOf(c) != -1);
  }

  public String readBase64Token()
    throws MessagingException
  {
    return readToken(base64Alphabet);
  }

  public String readBase64Token(char endChar)
    throws MessagingException
  {
    return readToken(base64Alphabet, endChar);
  }

  /**
   * Reads up to the next white space outside quotes: "<a@b>" is returned as is, "<a@b" and "a@b>"
   * are rejected, and "a@b" is accepted with a warning.
   */
  public String readMessageId()
    throws MessagingException
  {
    StringBuffer msgId = new StringBuffer();

    try
    {
      skipWhiteSpace();

      // Make sure the stream is not already at its end
      int c = read();

      if (c == -1)
      {
        throw new ParseException("Unexpected end of stream when parsing message id");
      }

      int firstChar = c;
      int lastChar;

      do
      {
        lastChar = c;
        // An opening quote makes this copy through the closing quote, so white space inside quotes
        // does not end the ID.
        appendCharacterOrQuotedText(msgId, (char)c);
      } while (((c = read()) != -1) &&
               !Character.isWhitespace((char)c));

      if ((char)firstChar == '<')
      {
        if ((char)lastChar != '>')
        {
          throw new ParseException("Missing closing angle bracket when parsing message id \"" +
                                   msgId.toString() + "\"");
        }
      }
      else if ((char)lastChar == '>')
      {
        throw new ParseException("Missing opening angle bracket when parsing message id \"" +
                                 msgId.toString() + "\"");
      }
      else
      {
        logger.warn("MimeReader allowed message id \"" + msgId.toString() +
                    "\" that was not enclosed in angle brackets");
      }

      skipWhiteSpace();
    }
    catch (IOException ioe)
    {
      throw new ParseException("Unexpected IOException: " + ioe.getLocalizedMessage());
    }

    return msgId.toString();
  }

  /**
   * Returns everything left without skipping white space, or an empty string at the end of the
   * stream.
   */
  public String readRemaining()
    throws MessagingException
  {
    StringBuffer remaining = new StringBuffer();

    try
    {
      int c;

      while ((c = read()) != -1)
      {
        remaining.append((char)c);
      }
    }
    catch (IOException ioe)
    {
      throw new ParseException("Unexpected IOException: " + ioe.getLocalizedMessage());
    }

    return remaining.toString();
  }

  public String readToken()
    throws MessagingException
  {
    return readToken(tokenAlphabet);
  }

  public String readToken(char endChar)
    throws MessagingException
  {
    return readToken(tokenAlphabet, endChar);
  }

  /**
   * Skips white space and comments, collects alphabet characters, pushes back the first other
   * character, then skips again so the next read sees the delimiter; "  text/plain" gives "text"
   * and leaves "/plain".
   */
  protected String readToken(Alphabet alphabet)
    throws MessagingException
  {
    StringBuffer token = new StringBuffer();

    try
    {
      skipWhiteSpace();

      int c;

      while ((c = read()) != -1)
      {
        if (!alphabet.contains((char)c))
        {
          unread(c);
          break;
        }

        token.append((char)c);
      }
    }
    catch (IOException ioe)
    {
      throw new ParseException("Unexpected IOException: " + ioe.getLocalizedMessage());
    }

    skipWhiteSpace();

    if (token.length() == 0)
    {
      // An empty token is an error, e.g. when the next character is a separator.
      throw new ParseException("No token found");
    }

    return token.toString();
  }

  protected String readToken(Alphabet alphabet, char endChar)
    throws MessagingException
  {
    String value = readToken(alphabet);

    try
    {
      // Ensure end character
      char actualEndChar = (char)read();

      if (actualEndChar != endChar)
      {
        throw new ParseException("Expected terminator '" + String.valueOf(endChar) + "', got '" +
                                 String.valueOf(actualEndChar) + "'");
      }
    }
    catch (IOException ioe)
    {
      throw new ParseException("Unexpected IOException: " + ioe.getLocalizedMessage());
    }

    return value;
  }

  /**
   * Consumes up to the ')' that matches an '(' the caller already read; a nested '(' recurses and
   * a backslash skips the next character, so "a (b) \) c)" is consumed whole.
   */
  protected void skipComment()
    throws MessagingException
  {
    try
    {
      // The opening "(" has already been consumed by the caller.
      int c;
      boolean quotedChar = false;

      while ((c = read()) != -1)
      {
        if (quotedChar)
        {
          quotedChar = false;
          continue;
        }
        else if ((char)c == '\\')
        {
          quotedChar = true;
          continue;
        }
        else if ((char)c == '(')
        {
          skipComment();
          continue;
        }
        else if ((char)c == ')')
        {
          break;
        }
      }

      // c is -1 here only when the input ran out before the closing parenthesis.
      if (c == -1)
      {
        throw new ParseException("Unterminated comment");
      }
    }
    catch (IOException ioe)
    {
      throw new ParseException("Unexpected IOException while skipping comment: " + ioe.getLocalizedMessage());
    }
  }

  public void skipWhiteSpace()
    throws MessagingException
  {
    try
    {
      int c;

      while ((c = read()) != -1)
      {
        if (!Character.isWhitespace((char)c))
        {
          unread(c);
          break;
        }
      }

      // After the loop c is either -1 or the non-white character just pushed back; the recursive
      // call handles runs such as "(x) (y) b", skipping each comment and the white space between
      // them.
      if ((c != -1) && ((char)c == '('))
      {
        // A comment follows the white space. Skip it now.
        // First we must discard the "(" that the while loop pushed back.
        read();
        // Discard the comment
        skipComment();
        // Skip any white space between the comment and the next field.
        skipWhiteSpace();
      }
    }
    catch (IOException ioe)
    {
      throw new ParseException("Unexpected IOException: " + ioe.getLocalizedMessage());
    }
  }

  /**
   * An opening quote pulls in the rest of the quoted string, closing quote included.
   */
  protected void appendCharacterOrQuotedText(StringBuffer buf, char c)
    throws MessagingException
  {
    buf.append(c);

    if (c == '"')
    {
      appendQuotedText(buf);
    }
  }

  /**
   * Backslash escapes are kept in buf as read, and an unescaped '"' ends the copy.
   */
  protected void appendQuotedText(StringBuffer buf)
    throws MessagingException
  {
    try
    {
      int c;
      boolean quotedChar = false;

      while ((c = read()) != -1)
      {
        buf.append((char)c);

        if (quotedChar)
        {
          quotedChar = false;
          continue;
        }
        else if ((char)c == '\\')
        {
          quotedChar = true;
          continue;
        }
        else if ((char)c == '"')
        {
          break;
        }
      }

      if (c == -1)
      {
        throw new MessagingException("Unterminated quoted text: " + buf.toString());
      }
    }
    catch (IOException ioe)
    {
      throw new ParseException("Unexpected IOException: " + ioe.getLocalizedMessage());
    }
  }
}
