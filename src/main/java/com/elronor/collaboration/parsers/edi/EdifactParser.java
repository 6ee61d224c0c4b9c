/*
 * Reads routing metadata from an EDIFACT interchange. parse detects the character form from the
 * first two bytes, reads an optional UNA segment that redefines the separators and release
 * character kept by EdiParser, then walks the UNB header and the first UNH header. The values go
 * into a map keyed by the names in SUPPORTED_METADATA. Each step reads on where the previous one
 * stopped, so their order must be kept. Separators, syntax version and enhanced routing ids live
 * in instance fields shared by all parse calls on one instance, and nothing here resets separators
 * once a UNA has set them.
 */
package com.elronor.collaboration.parsers.edi;

import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.parsers.InvalidFormatException;
import com.elronor.collaboration.parsers.PropertyDescriptor;
import com.elronor.collaboration.parsers.UnableToParseException;
import com.elronor.util.CharacterFormatInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class EdifactParser extends EdiParser
{
   private static final Logger logger =
      Logger.getLogger("com.cyclonecomemrce.collaboration.parsers.edi.EdifactParser");

   /**
    * Every key parse can put in the map. The two Enhanced keys appear only when isB2BiLicensed is
    * true, and the two ediint keys only when the UNH segment was read. The array itself is
    * returned by getMetaDataIdentifiers, so a change made by a caller would show in every
    * instance.
    */
   private static final String [] SUPPORTED_METADATA =
                new String [] {"SenderRoutingIdType",
                               "SenderRoutingId",
                               "EnhancedSenderRoutingId",
                               "ReceiverRoutingIdType",
                               "ReceiverRoutingId",
                               "EnhancedReceiverRoutingId",
                               "EdiControlId",
                               "ediint.DocumentType",
                               "ediint.DocumentVersion"
                              };

   
   /**
    * Carriage return and line feed are skipped between segments, both while looking for the UNH
    * tag and while deciding where a UNA without reserved character ends.
    */
   private static final int CR = 13;
   private static final int LF = 10;
   
   /**
    * True when the segment terminator has been read while parsing the UNB segment.
    */
   private boolean unbSegmentTerminated;
   /**
    * Second component of the UNB syntax identifier, written by readSyntaxIdentifier before the
    * sender is read; buildRoutingId appends the sub internal id part only when it equals "4".
    */
   private String edifactVersion = "";
   /**
    * These are set only when isB2BiLicensed is true, so otherwise they keep the empty string or a
    * value from an earlier parse; parseUNBSegment puts them in the map under the same licence
    * check.
    */
   private String enhancedSenderRoutingId = "";
   private String enhancedReceiverRoutingId = "";

   public EdifactParser()
   {
   }
   
   public String setProperty(String property, String value)
      throws InvalidFormatException
   {
      // There are no configurable properties, so every name counts as unknown, as the Parser
      // contract asks for unknown names.
      throw new IllegalArgumentException(
         "No configurable properties for Edifact parsers");
   }
   
   public String getProperty(String property)
   {
      return null;
   }

   public String[] getMetaDataIdentifiers()
   {
      return SUPPORTED_METADATA;
   }

   /* (non-Javadoc)
    * @see com.elronor.collaboration.parsers.Parser#getConfigurableProperties()
    */
   public PropertyDescriptor[] getConfigurableProperties()
   {
      return new PropertyDescriptor[] {};
   }

   /**
    * @see com.elronor.collaboration.parsers.Parser#parse(java.io.InputStream)
    */
   public Map parse(InputStream content)
      throws UnableToParseException
   {
      if (content==null)
      {
         throw new IllegalArgumentException("content cannot be null");
      }
      CharacterFormatInputStream cfis = null;
      try
      {
         HashMap metadata = new HashMap();
         // Consumes the first two bytes; the returned stream is positioned at the third character,
         // which parseUNASegmentIfAny expects to be the A of UNA or the B of UNB.
         cfis = getAsciiInputStream(content);
         parseUNASegmentIfAny(cfis);
         parseUNBSegment(cfis, metadata);
         // A failure from here on keeps the UNB values already in metadata. Only UNH problems can
         // be tolerated, while UNA and UNB errors always end the parse.
         try
         {
            skipPastUNH(cfis);
            parseUNHSegment(cfis, metadata);
         } catch (UnableToParseException utpe)
         {
        	 // A missing or invalid UNH segment is tolerated when
        	 // messaging profiles are enabled.
         	if(!MessagingProfilesApi.areMessagingProfilesEnabled()) {
         		throw utpe;
         	}
         	logger.info("B2bi license requires parsing to continue");
         }
         // When the UNH step was tolerated, the map holds only the UNB keys.
         return metadata;
      } catch (IOException e)
      {
         // I/O errors from any step are logged and rethrown as UnableToParseException with the
         // original cause attached.
         String error = "Unable to parse input stream due to I/O error";
         logger.error(error, e);
         throw new UnableToParseException(error, e);
      } finally
      {
         try
         {
            if (cfis != null)
            {
               // Closing is attempted even after a failure; an IOException from close is swallowed
               // so it cannot replace the result or the exception already on its way out.
               cfis.close();
            }
         } catch (IOException e) // ignored
         {
         }
      }
   }
   
   /**
    * Decides the character form from the first two bytes: U followed by N passes 0 to
    * CharacterFormatInputStream, and the byte pair checked below passes 1. Anything else throws
    * "UNA/B segment not found", including an empty stream or a U not followed by N. Both bytes
    * stay consumed, so the UN prefix is never seen again downstream.
    */
   private CharacterFormatInputStream getAsciiInputStream(InputStream content)
      throws UnableToParseException, IOException
   {
      CharacterFormatInputStream result = null;
      int firstChar = content.read();
      if (firstChar != -1)
      {
         int secondChar;
         if (firstChar == 'U')
         {
            secondChar = content.read();
            if (secondChar == 'N')
            {
               // ASCII
               result = new CharacterFormatInputStream(content, 0);           
            }
         }
         else if (firstChar == 0xe4)
         {
            secondChar = content.read();
            if (secondChar == 0xd5)
            {
               // EBCDIC
               result = new CharacterFormatInputStream(content, 1);
            }
         }
      }
      if (result == null)
      {
         String error = "UNA/B segment not found";
         logger.error(error);
         throw new UnableToParseException(error);
      }
      return result;
   }

   private void parseUNASegmentIfAny(InputStream in)
      throws IOException, UnableToParseException
   {
      // The third character splits the two forms. For UNB the separator check below uses the
      // default data element separator, since no UNA set another. The stream is then left right
      // after UNB and its separator, the same place skipPastUNB leaves it.
      int lastChar = in.read();
      if (lastChar == 'B')
      {
         lastChar = in.read();
         if (lastChar != getDataElementSeparator())
         {
            String error = "Invalid UNB segment: no data element separator after UNB";
            logger.error(error);
            throw new UnableToParseException(error);
         }
         return;
      }
      else if (lastChar != 'A')
      {
         String error = "UNA/B segment not found";
         logger.error(error);
         throw new UnableToParseException(error);
      }
      lastChar = in.read();
      if (lastChar == -1)
      {
         String error = "Invalid UNA segment: EOF parsing component data element separator";
         logger.error(error);
         throw new UnableToParseException(error);
      }
      // UNA gives the service characters in fixed order: component separator, data element
      // separator, decimal notation, release indicator, reserved character, segment terminator.
      // For UNA:+.? ' this sets the colon and the plus, steps over the dot, sets the question mark
      // and then reads the space.
      setComponentDataElementSeparator(lastChar);

      lastChar = in.read();
      if (lastChar == -1)
      {
         String error = "Invalid UNA segment: EOF parsing data element separator";
         logger.error(error);
         throw new UnableToParseException(error);
      }
      setDataElementSeparator(lastChar);
      
      // The decimal notation character is read only to step past it; its value is not kept.
      lastChar = in.read();
      if (lastChar == -1)
      {
         String error = "Invalid UNA segment: EOF parsing decimal notation character";
         logger.error(error);
         throw new UnableToParseException(error);
      }
                  
      // Release indicator.
      lastChar = in.read();
      if (lastChar == -1)
      {
         String error = "Invalid UNA segment: EOF parsing release indicator";
         logger.error(error);
         throw new UnableToParseException(error);
      }
      setReleaseCharacter(lastChar);
      
      lastChar = in.read();
      if (lastChar == -1)
      {
         String error = "Invalid UNA segment: EOF parsing reserved space character";
         logger.error(error);
         throw new UnableToParseException(error);
      }
      // A space is taken as the reserved space character, so the segment
      // terminator is the character that follows it.
      if (lastChar == ' ')
      {
         lastChar = in.read();
         if (lastChar == -1)
         {
            String error = "Invalid UNA segment: EOF parsing segment terminator";
            logger.error(error);
            throw new UnableToParseException(error);
         }                  
         setSegmentTerminator(lastChar);
      }
      else
      {
    	 // Assume segment terminator immediately after the reserved space character.
         int nextToLastChar = lastChar;
         // Reads one more character to tell the two layouts apart. For UNA:+.?*' the star is
         // followed by the quote, which becomes the terminator. For UNA:+.?'UNB the quote is
         // followed by U, so the quote itself is the terminator.
         lastChar = in.read();
         if (lastChar == -1)
         {
            String error = "Invalid UNA segment: EOF parsing segment terminator";
            logger.error(error);
            throw new UnableToParseException(error);
         }
         // If the character following the reserved space character is CR, LF, or a 'U',
         // we assume this isn't the segment terminator, and the reserved space character
         // isn't present, thus the previous character is the segment terminator.
         if (lastChar == CR || lastChar == LF || lastChar == 'U')
         {
            setSegmentTerminator(nextToLastChar);
            logger.warn("UNA segment does not contain reserved space character (aka repetition character)");
         }
         else
         {
        	 // The segment terminator follows the reserved space character.
             setSegmentTerminator(lastChar);
         }
      }
      // Passes whether the U of UNB was already consumed while probing for the terminator, as in
      // UNA:+.?'UNB. Otherwise skipPastUNB searches for the next U, honouring the release
      // character just read.
      skipPastUNB(in, lastChar == 'U');
   }

   /**
    * Expects UNB followed by the data element separator, leaving the stream at the first UNB data
    * element. The first unescaped U found is taken as the segment start, so other characters
    * before it pass unchecked, but a U not followed by N and B throws.
    */
   private void skipPastUNB(InputStream in, boolean alreadyReadU)
      throws IOException, UnableToParseException
   {
      if (!alreadyReadU)
      {
         skipPast(in, 'U');
      }
      int lastChar = in.read();
      if (lastChar != 'N')
      {
         String error = "UNB segment not found";
         logger.error(error);
         throw new UnableToParseException(error);
      }      
      lastChar = in.read();
      if (lastChar != 'B')
      {
         String error = "UNB segment not found";
         logger.error(error);
         throw new UnableToParseException(error);
      }
      lastChar = in.read();
      if (lastChar != getDataElementSeparator())
      {
         String error = "Invalid UNB segment: no data element separator after UNB";
         logger.error(error);
         throw new UnableToParseException(error);
      }      
   }
    /**
    * Assumes that the UNB segment data element separator has been read
    * and that the next value to be read is the start of the syntax
    * identifier data element.
    * <p>
    * Reads the sender, recipient, preparation date/time and interchange
    * control reference into metadata.
    * 
    * This method throws UnableToParseException if some information in
    * the UNB segment is improperly formatted, missing, or unrecognized.
    * @param content
    * @param metadata
    * @throws IOException
    */
   private void parseUNBSegment(InputStream content, Map metadata)
      throws IOException, UnableToParseException
   {
      // Reset on every call so a flag left by an earlier parse cannot trigger the check below.
      unbSegmentTerminated = false;
      readSyntaxIdentifier(content);
      // A UNB that ends after its syntax identifier lacks sender and recipient, so it is rejected.
      if (unbSegmentTerminated)
      {
         String error =
            "Invalid UNB segment: segment terminated after syntax identifier";
         logger.error(error);
         throw new UnableToParseException(error); 
      }
      // The sender must be read after the syntax identifier, because the enhanced id it builds
      // depends on the edifactVersion set there.
      RoutingId routingId = readInterchangeSender(content);     
      metadata.put("SenderRoutingIdType",
                   routingId.getType());
      metadata.put("SenderRoutingId",
                   routingId.getId());
      if(LicenseManager.getInstance().isB2BiLicensed())
      {
         metadata.put("EnhancedSenderRoutingId",
                      enhancedSenderRoutingId);
      }
      
      routingId = readInterchangeRecipient(content);
      metadata.put("ReceiverRoutingIdType",
                   routingId.getType());
      metadata.put("ReceiverRoutingId",
                   routingId.getId());
      if(LicenseManager.getInstance().isB2BiLicensed())
      {
         metadata.put("EnhancedReceiverRoutingId",
                   enhancedReceiverRoutingId);
      }
      
      // Date and time are only checked for their separators; the control reference that follows
      // becomes EdiControlId.
      readPreparationDateTime(content);
      metadata.put("EdiControlId",
                   readInterchangeControlReference(content));
      return;
   }

   /**
    * Reads up to four components of the syntax identifier and records in unbSegmentTerminated
    * whether the segment terminator ended it. For UNOC:3+ the first read stops at the colon; the
    * second returns 3 into edifactVersion and stops at the plus, so the method returns with the
    * flag false. A first component not ended by the component separator, or a fifth component,
    * throws.
    */
   private void readSyntaxIdentifier(InputStream in)
      throws UnableToParseException, IOException
   {
      int separator = readPastNextSeparator(in);
      if (separator != getComponentDataElementSeparator())
      {
         String error = "Invalid UNB segment: expected component data element"
            + " separator after syntax id, got "
            + separator + " character";
         logger.error(error);
         throw new UnableToParseException(error);
      }
      separator = readPastNextSeparator(in);
      edifactVersion = getLastReadString();
      if (separator != getComponentDataElementSeparator())
      {
         this.unbSegmentTerminated = separator == getSegmentTerminator();
         return;
      }
      separator = readPastNextSeparator(in);
      if (separator != getComponentDataElementSeparator())
      {
         this.unbSegmentTerminated = separator == getSegmentTerminator();
         return;
      }
      separator = readPastNextSeparator(in);
      if (separator == getComponentDataElementSeparator())
      {
         String error = "Invalid UNB segment: unexpected component data element"
            + " separator after character encoding in syntax identifier";
         logger.error(error);
         throw new UnableToParseException(error);
      }
      this.unbSegmentTerminated = (separator == getSegmentTerminator());
   }
   
   /**
    * Reads the sender element, whose components are id, qualifier, internal id and sub internal
    * id. Absent trailing components stay empty strings, while one that is present but empty comes
    * back null from getLastReadString. For SENDER1:ZZ+ the id is SENDER1 and the qualifier ZZ. The
    * element must end with the data element separator; a segment terminator here throws too.
    */
   private RoutingId readInterchangeSender(InputStream in)
      throws UnableToParseException, IOException
   {
      int separator = readPastNextSeparator(in);
      String senderId = getLastReadString();
      String senderIdQualifier = "";
      String senderInternalId = "";
      String senderSubInternalId = "";
      if (separator == getComponentDataElementSeparator())
      {
         separator = readPastNextSeparator(in);
         senderIdQualifier = getLastReadString();
         if (separator == getComponentDataElementSeparator())
         {
            separator = readPastNextSeparator(in);
            senderInternalId = getLastReadString();
            if (separator == getComponentDataElementSeparator())
            {
               separator = readPastNextSeparator(in);
               senderSubInternalId = getLastReadString();
            }
         }
      }
      if (separator != getDataElementSeparator())
      {
         String error = "Invalid UNB segment: expected data element"
             + " separator after interchange sender, got "
             + separator + " character";
         logger.error(error);
         throw new UnableToParseException(error);
      }
      
      // The id comes first in this four-part overload, unlike the two-part static buildRoutingId,
      // which takes the qualifier first.
      if(LicenseManager.getInstance().isB2BiLicensed())
      {
         this.enhancedSenderRoutingId = buildRoutingId(senderId,
                                                       senderIdQualifier, 
                                                       senderInternalId,
                                                       senderSubInternalId);
      }
      // Built from the qualifier and the plain id only; internal and sub internal ids reach the
      // map only through the enhanced id.
      return new RoutingId(senderIdQualifier, senderId);
   }
   
   /**
    * Mirrors readInterchangeSender for the recipient element, with the same component rules,
    * separator check and licence-gated enhanced id.
    */
   private RoutingId readInterchangeRecipient(InputStream in)
      throws UnableToParseException, IOException
   {
      int separator = readPastNextSeparator(in);
      String recipientId = getLastReadString();
      String recipientIdQualifier = "";
      String recipientInternalId = "";
      String recipientSubInternalId = "";
      if (separator == getComponentDataElementSeparator())
      {
         separator = readPastNextSeparator(in);
         recipientIdQualifier = getLastReadString();
         if (separator == getComponentDataElementSeparator())
         {
            separator = readPastNextSeparator(in);
            recipientInternalId = getLastReadString();
            if (separator == getComponentDataElementSeparator())
            {
               separator = readPastNextSeparator(in);
               recipientSubInternalId = getLastReadString();
            }
         }
      }
      if (separator != getDataElementSeparator())
      {
         String error = "Invalid UNB segment: expected data element"
             + " separator after interchange recipient, got "
             + separator + " character";
             logger.error(error);
         throw new UnableToParseException(error);
      }
      
      if(LicenseManager.getInstance().isB2BiLicensed())
      {
         this.enhancedReceiverRoutingId = buildRoutingId(recipientId,
                                                         recipientIdQualifier, 
                                                         recipientInternalId,
                                                         recipientSubInternalId);
      }
      
      return new RoutingId(recipientIdQualifier, recipientId);
   }

   /**
    * Checks that the date ends with the component separator and the time with the data element
    * separator; both values are discarded.
    */
   private void readPreparationDateTime(InputStream in)
      throws UnableToParseException, IOException
   {
      int separator = readPastNextSeparator(in);
      if (separator != getComponentDataElementSeparator())
      {
         String error = "Invalid UNB segment: expected component data element"
            + " separator after preparation date, got "
            + separator + " character";
         logger.error(error);
         throw new UnableToParseException(error);
      }
      separator = readPastNextSeparator(in);
      if (separator != getDataElementSeparator())
      {
         String error = "Invalid UNB segment: expected data element"
            + " separator after preparation time, got "
            + separator + " character";
         logger.error(error);
         throw new UnableToParseException(error);
      }
   }

   /**
    * A data element separator means further UNB elements follow, which skipPastUNH later skips. A
    * segment terminator ends UNB here and sets the flag, and anything else throws.
    */
   private String readInterchangeControlReference(InputStream in)
      throws UnableToParseException, IOException
   {
      int separator = readPastNextSeparator(in);
      String controlNumber = getLastReadString();
      if (separator != getDataElementSeparator())
      {
         if (separator == getSegmentTerminator())
         {
            unbSegmentTerminated = true;
         }
         else
         {
            String error = "Invalid UNB segment: expected data element"
               + " separator after interchange control reference, got "
               + separator + " character";
            logger.error(error);
            throw new UnableToParseException(error);
         }
      }
      return controlNumber;
   }

   /**
    * First finishes the UNB segment unless the last separator read, left in EdiParser by
    * readInterchangeControlReference, was already its terminator. Then it examines each next
    * unescaped U, skipping line breaks between the tag letters. An N must follow or parsing stops,
    * and a third letter other than H skips to the end of that segment and tries again. For
    * UNG+...'UNH+ the first pass sees UNG and skips past its terminator, and the second finds UNH.
    */
   private void skipPastUNH(InputStream in)
      throws IOException, UnableToParseException
   {
      if (getLastReadSeparator() != getSegmentTerminator())
      {
         skipPast(in, getSegmentTerminator());
      }
      int lastChar = -1;
      while (lastChar != 'H')
      {
         skipPast(in, 'U');
         do
         {
            lastChar = in.read();
         }         
         while (lastChar == CR || lastChar == LF);
         // End of stream reads as -1, which also fails this check, so a missing UNH ends in this
         // exception.
         if (lastChar != 'N')
         {
            throw new UnableToParseException("UNH segment not found");
         }
         do
         {
            lastChar = in.read();            
         }
         while (lastChar == CR || lastChar == LF);
         if (lastChar != 'H')
         {
            skipPast(in, getSegmentTerminator());
         }
      }
        
      
      lastChar = in.read();
      // The UNH tag must be followed directly by the data element separator, leaving the stream at
      // the message reference number.
      if (lastChar != getDataElementSeparator())
      {
         String error = "Invalid UNH segment: no data element separator after UNH";
         logger.error(error);
         throw new UnableToParseException(error);
      }
   }

   /**
    * Reads the message identifier after the reference number. For UNH+1+ORDERS:D:96A:UN' the type
    * is ORDERS and the version key gets D followed by 96A, giving D96A; Java evaluates the
    * concatenation left to right, so the version is read before the release. Each of the three
    * components must end with the component separator, so a header stopping after the release, as
    * in ORDERS:D:96A', throws.
    */
   private void parseUNHSegment(InputStream content, Map metadata)
      throws IOException, UnableToParseException
   {
      readMessageReferenceNumber(content);
      metadata.put("ediint.DocumentType", readMessageType(content));
      metadata.put("ediint.DocumentVersion",
         readMessageVersionNumber(content) + readMessageReleaseNumber(content));
   }

   private void readMessageReferenceNumber(InputStream in)
      throws IOException, UnableToParseException
   {
      int separator = readPastNextSeparator(in);
      if (separator != getDataElementSeparator())
      {
         String error = "Invalid UNH segment: expected data element"
            + " separator after message reference number, got "
            + separator + " character";
         logger.error(error);
         throw new UnableToParseException(error);
      }
   }
   
   private String readMessageType(InputStream in)
      throws IOException, UnableToParseException
   {
      int separator = readPastNextSeparator(in);
      if (separator != getComponentDataElementSeparator())
      {
         String error = "Invalid UNH segment: expected component data element"
            + " separator after message type, got "
            + separator + " character";
         logger.error(error);
         throw new UnableToParseException(error);
      }
      return getLastReadString();
   }

   private String readMessageVersionNumber(InputStream in)
      throws IOException, UnableToParseException
   {
      int separator = readPastNextSeparator(in);
      if (separator != getComponentDataElementSeparator())
      {
         String error = "Invalid UNH segment: expected component data element"
            + " separator after message version number, got "
            + separator + " character";
         logger.error(error);
         throw new UnableToParseException(error);
      }
      return getLastReadString();
   }
   
   private String readMessageReleaseNumber(InputStream in)
      throws IOException, UnableToParseException
   {
      int separator = readPastNextSeparator(in);
      if (separator != getComponentDataElementSeparator())
      {
         String error = "Invalid UNH segment: expected component data element"
            + " separator after message release number, got "
            + separator + " character";
         logger.error(error);
         throw new UnableToParseException(error);
      }
      return getLastReadString();
   }
   
   
   /**
    * Creates a String equivalent to 
    * <code> (qualifier == null ? "" : qualifier)
    *        + (id == null ? "" : id)</code>
    *  
    * All <code>null</code> values become the empty string (<code>""</code>).
    * 
    * @param qualifier
    * @param id
    * @return <code> (qualifier == null ? "" : qualifier)
    *                  + (id == null ? "" : id) </code>
    */
   public static String buildRoutingId(String qualifier, String id)
   {
      // Absent parts become empty strings, so buildRoutingId("ZZ", "SENDER1") gives ZZSENDER1 and
      // two nulls give an empty string.
      return StringUtil.emptyIfNull(qualifier) + StringUtil.emptyIfNull(id);
   }
   
   /**
    * Builds the enhanced routing id from the parts of an interchange
    * sender or recipient. Blank parts are left empty.
    * 
    * @param id
    * @param qualifier
    * @param internalId
    * @param subInternalId
    * @return id + ":" + qualifier + ":" + internalId, followed by
    *         ":" + subInternalId for syntax version 4
    */
   private String buildRoutingId(String id,
                                 String qualifier, 
                                 String internalId,
                                 String subInternalId)
   {
      
      // Colons are written even for blank or null parts, so the part count stays fixed. For id
      // SENDER1, qualifier ZZ and blank internal ids this gives SENDER1:ZZ: under version 3 and
      // SENDER1:ZZ:: under version 4.
      StringBuilder routingId = new StringBuilder();
      
      if(!StringUtil.isNullEmptyOrBlank(id))
      {
         routingId.append(id);
      }
      
      routingId.append(":");
      if(!StringUtil.isNullEmptyOrBlank(qualifier))
      {
         routingId.append(qualifier);
      }
      
      routingId.append(":");
      if(!StringUtil.isNullEmptyOrBlank(internalId))
      {
         routingId.append(internalId);
      }
      
     
      // The sub internal id part is only added for syntax version 4.
      if (StringUtil.areEqual(this.edifactVersion, "4"))
      {
         routingId.append(":");
         if(!StringUtil.isNullEmptyOrBlank(subInternalId))
         {
            routingId.append(subInternalId);
         }
      }
      return routingId.toString();
   }
}
