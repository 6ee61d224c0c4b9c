package com.elronor.collaboration.parsers.edi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.parsers.Parser;
import com.elronor.collaboration.parsers.UnableToParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Base for EDI parsers. Delimiters default to ':', '+' and the apostrophe, with no release
 * character. The last token and separator read are kept in fields and replaced on each
 * readPastNextSeparator call.
 */
public abstract class EdiParser implements Parser
{

   
   private int componentDataElementSeparator = ':';
   private int dataElementSeparator = '+';
   private int segmentTerminator = '\'';
   /**
    * -1 never matches a byte from read(), and end of stream is checked first, so by default
    * nothing is escaped.
    */
   private int releaseCharacter = -1;
   
   private String lastReadString;
   private int    lastReadSeparator;
   
   public EdiParser()
   {
   }

   /**
    * @return Returns the lastReadString.
    */
   public String getLastReadString()
   {
      return lastReadString;
   }

   /**
    * @return Returns the lastReadSeparator.
    */
   public int getLastReadSeparator()
   {
      return lastReadSeparator;
   }

   /**
    * @return Returns the componentDataElementSeparator.
    */
   public int getComponentDataElementSeparator()
   {
      return componentDataElementSeparator;
   }

   /**
    * @param componentDataElementSeparator The componentDataElementSeparator to set.
    */
   public void setComponentDataElementSeparator(int componentDataElementSeparator)
   {
      this.componentDataElementSeparator = componentDataElementSeparator;
   }

   /**
    * @return Returns the dataElementSeparator.
    */
   public int getDataElementSeparator()
   {
      return dataElementSeparator;
   }

   /**
    * @param dataElementSeparator The dataElementSeparator to set.
    */
   public void setDataElementSeparator(int dataElementSeparator)
   {
      this.dataElementSeparator = dataElementSeparator;
   }

   /**
    * @return Returns the segmentTerminator.
    */
   public int getSegmentTerminator()
   {
      return segmentTerminator;
   }

   /**
    * @param segmentTerminator The segmentTerminator to set.
    */
   public void setSegmentTerminator(int segmentTerminator)
   {
      this.segmentTerminator = segmentTerminator;
   }
   
   /**
    * @return Returns the releaseCharacter.
    */
   public int getReleaseCharacter()
   {
      return releaseCharacter;
   }
   
   /**
    * @param releaseCharacter The releaseCharacter to set.
    */
   public void setReleaseCharacter(int releaseCharacter)
   {
      this.releaseCharacter = releaseCharacter;
   }

   /**
    * Reads from inputStream up past the next occurance of 
    * either the componentDataElementSeparator, the 
    * dataElementSeparator, or the segmentTeriminator,
    * ignoring occurances that are escaped by the release character,
    * and returns the separator found.
    * <p>
    * getLastReadString will return the content of
    * the stream read up to but not including the separator.
    * The string returned does not include separators or
    * unescaped release characters.
    * <p>
    * getLastReadSeparator will return the character read, either
    * the componentDataElementSeporator, dataElementSeparator, or
    * segmentTerminator.
    * 
    * @param content
    * @return the character read (componentDataElementSeparator, 
    *         dataElementSeparator, or segmentTeriminator)
    * @throws IOException
    * @throws UnableToParseException on end of file
    */
   protected int readPastNextSeparator(InputStream content)
      throws IOException, UnableToParseException
   {
      LinkedList byteList = new LinkedList();
      int c = -1;
      boolean inRelease = false;

      while (true)
      {
         c = content.read();
         // End of stream before a separator throws and leaves the previous token and separator in
         // place.
         if (c == -1)
         {
            throw new UnableToParseException(
               "Unexpected EOF reading past next separator");
         }
         // A release character is dropped and the byte after it is kept even when it is a
         // separator. With release '?', "a?+b+" gives "a+b" and returns '+'.
         if (!inRelease && c == releaseCharacter)
         {
            inRelease = true;
            continue;
         }
         if (!inRelease && (c == componentDataElementSeparator ||
                            c == dataElementSeparator || 
                            c == segmentTerminator))
         {
            break;
         }
         inRelease = false;
         byteList.add(Byte.valueOf((byte) c));
      }
      // Two separators in a row give a null token, not an empty string.
      lastReadString = getStringFromByteList(byteList);
      lastReadSeparator = c;
      return c;
   }
   
   protected String getStringFromByteList(List byteList)
      throws UnsupportedEncodingException
   {
      if (byteList == null || byteList.isEmpty())
      {
         return null;
      }
      byte [] byteArray = new byte[byteList.size()];
      Iterator byteListIterator = byteList.iterator();
      for (int i = 0; i < byteArray.length; i++)
      {
         Byte nextByte = (Byte)byteListIterator.next();
         byteArray[i] = nextByte.byteValue();
      }
      return new String(byteArray, StringUtil.getEncodingName());
   }
   
   /**
    * Consumes up to and including the first unescaped occurrence of character. Unlike
    * readPastNextSeparator, it leaves lastReadString and lastReadSeparator unchanged.
    */
   protected void skipPast(InputStream in, int character)
      throws IOException, UnableToParseException
   {
      int c = -1;
      boolean inRelease = false;
      while (c != character)
      {
         c = in.read();
         if (c == -1)
         {
            throw new UnableToParseException(
               "Unexpected EOF skipping past " + character + " character");
         }
         if (inRelease)
         {
            inRelease = false;
            // Resetting c keeps an escaped byte equal to character from ending the loop.
            c = -1;
            continue;
         }
         if (c == releaseCharacter)
         {
            inRelease = true;
            c = -1;
         }
      }
   }

}
