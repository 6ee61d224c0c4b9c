/*
 * Models one Payload entry of a message metadata XML document: its id, optional packaging
 * location, optional MIME id, type and transfer encoding, a location with its type, a
 * remove-after-processing flag and the content itself as VirtualData. The XMLStreamReader2
 * constructor fills the fields through parsePayload, which hands each child element to a helper
 * and unknown ones to the parsePayloadChildren hook; createElement writes them back in a fixed
 * order, with writePayloadChildren as the matching hook. For the base64 location type the bytes
 * are embedded inline, decoded on read by Base64BinaryPayloadWriter and encoded on write by
 * writeEmbeddedPayload. Other location types keep only the location string, and setPayload() loads
 * the bytes from it on demand.
 */
package com.elronor.collaboration.genericdocument;

import com.dalrolia.util.StringUtil;
import com.elronor.util.GINetUtil;
import com.elronor.util.VirtualData;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.util.Arrays;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.codehaus.stax2.XMLStreamReader2;
import org.codehaus.stax2.XMLStreamWriter2;

public class Payload
{      
   private static final Logger LOG = Logger.getLogger(Payload.class);
   /**
    * 1536 is a multiple of 3 (512 groups of 3 bytes, 2048 base64 characters), so every full chunk
    * encodes without '=' padding and the chunks joined together still form one valid base64 text.
    */
   private static final int BASE64_TRIPLET_READ_LENGTH = 1536;   
   private String id;
   private String packagingLocation;
   private String mimeContentId;
   private String mimeContentType;
   private ContentTransferEncodingType encType;
   private String location;
   private LocationType locationType;
   private boolean removePayloadAfterProcessing;   
   /**
    * Stays null until it is set, embedded content is parsed, or setPayload() loads it from the
    * location.
    */
   private VirtualData payload;
   
   public Payload()
   {
      this.id = generateIDValue();
   }
   
   public Payload(String id)
   {
      // A null, empty or blank id is replaced by a generated one, so getId() never returns a blank
      // value here.
      if(StringUtil.isNullEmptyOrBlank(id))
         id = generateIDValue();
      this.id = id;
   }
   
   /**
    * The reader must sit on the Payload start element, since the id and packagingLocation
    * attributes are read from the current event; on return it sits on that element's end tag.
    */
   public Payload(XMLStreamReader2 payloadStreamReader)
   throws MessageMetadataDocumentException
   {
      parsePayload(payloadStreamReader);
   }
   
   public String getId()
   {
      return this.id;
   }
   
   public String getPackagingLocation()
   {
      return packagingLocation;
   }
   
   public void setPackagingLocation(String packagingLocationID)
   {
      this.packagingLocation = packagingLocationID;
   }
   
   public String getMimeContentId()
   {
      return this.mimeContentId;
   }
   
   public void setMimeContentId(String contentId)
   {
      this.mimeContentId = contentId;
   }   
   
   public String getMimeContentType()
   {
      return this.mimeContentType;
   }
   
   public void setMimeContentType(String contentType)
   {
      this.mimeContentType = contentType;
   }   
   
   public String getLocation()
   {
      return this.location;
   }
   
   public void setLocation(String location)
   {
      this.location = location;
   }
   
   public LocationType getLocationType()
   {
      return this.locationType;
   }
   
   public void setLocationType(LocationType type)
   {
      this.locationType = type;
   }
   
   public boolean getRemovePayloadAfterProcessing()
   {
      return this.removePayloadAfterProcessing;
   }
   
   public void setRemovePayloadAfterProcessing(boolean removePayloadAfterProcessing)
   {
      this.removePayloadAfterProcessing = removePayloadAfterProcessing;
   }
   
   public ContentTransferEncodingType getMimeContentTransferEncodingType()
   {
      return this.encType;
   }
   
   public void setMimeContentTransferEncodingType(ContentTransferEncodingType encType)
   {
      this.encType = encType;
   }
   
   public VirtualData getPayload()
   {
      return payload;
   }
   
   public void setPayload(VirtualData payload)
   {
      this.payload = payload;      
   }
   
   public void setPayload()
   throws MessageMetadataDocumentException
   {
      // Content that is already present wins, so embedded base64 content or an earlier load is
      // never replaced by a read from the location.
      if(payload != null)
         return;
      
      if(this.location == null)
         throw new MessageMetadataDocumentException("Location of payload not set.");
      
      try
      {
         // Only ANY_URI_TYPE is opened as a URL; any other type treats the location as a local
         // file path.
         InputStream is = locationType.equals(LocationType.ANY_URI_TYPE)?  
            new URL(location).openStream() : new BufferedInputStream(new FileInputStream(location));       
          
         try
         {
            payload = new VirtualData(is);
         }
         finally
         {
            // The stream is closed even when building the VirtualData fails.
            is.close();
         }            
      }
      catch(Exception e)
      {
         // Every failure, including a malformed URL or a missing file, is logged and rethrown with
         // the location in the message.
         String message = "Unable to set payload from location: " + location + " due to an exception: " + e.getMessage();
         LOG.error(message, e);
         throw new MessageMetadataDocumentException(message, e);
      }
   }
   
   public void createElement(XMLStreamWriter2 payloadStreamWriter)
   throws MessageMetadataDocumentException
   {
      try
      {
         payloadStreamWriter.writeStartElement("Payload");
		 // The id is always written; packagingLocation and the three MIME elements are left out
		 // when blank or null, which parsePayload accepts because they are optional there.
		 payloadStreamWriter.writeAttribute("id" , this.id);
         if(!StringUtil.isNullEmptyOrBlank(this.packagingLocation))
    	 	payloadStreamWriter.writeAttribute("packagingLocation" , this.packagingLocation);       	  		    
         if(!StringUtil.isNullEmptyOrBlank(this.mimeContentId))
         {
            payloadStreamWriter.writeStartElement("MimeContentId");
            payloadStreamWriter.writeCharacters(this.mimeContentId);
            payloadStreamWriter.writeEndElement();
         }
         if(!StringUtil.isNullEmptyOrBlank(this.mimeContentType))
         {
            payloadStreamWriter.writeStartElement("MimeContentType");
            payloadStreamWriter.writeCharacters(this.mimeContentType);
            payloadStreamWriter.writeEndElement();
         }
         if(this.encType != null)
         {
            payloadStreamWriter.writeStartElement("MimeContentTransferEncoding");
            // writeRaw writes the enum value without escaping it.
            payloadStreamWriter.writeRaw(this.encType.getValue());
            payloadStreamWriter.writeEndElement(); 
         }
         // Subclass children are written before Location, and parsePayload accepts them in any
         // order.
         writePayloadChildren(payloadStreamWriter);
         
         payloadStreamWriter.writeStartElement("Location");
         // locationType must be set before calling this.
         payloadStreamWriter.writeAttribute("type", this.locationType.getValue());
         if (this.locationType.equals(LocationType.BASE64_BINARY_TYPE))
         {
            // Marking the content as base64 makes parseLocation decode it again on read, so the
            // bytes round-trip unchanged.
            payloadStreamWriter.writeAttribute("decodeBase64Content", "true");
            writeEmbeddedPayload(payloadStreamWriter);           
         }
         else
         {            
            payloadStreamWriter.writeCharacters(this.location);
         }
         payloadStreamWriter.writeEndElement();
         
         payloadStreamWriter.writeEndElement();
      }
      catch (XMLStreamException e)
      {
         throw new MessageMetadataDocumentException(e);
      }
   }
  
   protected void parsePayload(XMLStreamReader2 payloadStreamReader)
   throws MessageMetadataDocumentException
   {
      // Unlike the constructors, parsing requires a non-blank id and does not generate one.
      this.id = payloadStreamReader.getAttributeValue(null,"id");
      if(StringUtil.isNullEmptyOrBlank(id))
         throw new MessageMetadataDocumentException("id attribute is missing or empty");
      parsePackagingLocation(payloadStreamReader);
            
      try
      {
         // nextTag skips whitespace and comments. Each helper below leaves the reader on its
         // child's end tag, so this call moves to the next child's start tag or to the Payload end
         // tag, which ends the loop.
         int event = payloadStreamReader.nextTag();
         while(event == XMLStreamReader2.START_ELEMENT)
         {
            String elementTagName = payloadStreamReader.getName().getLocalPart();
            if ("RemovePayloadAfterProcessing".equals(elementTagName))
            {
               parseRemovePayloadAfterProcessing(payloadStreamReader);
            }
            else if("Location".equals(elementTagName))
            {
               parseLocation(payloadStreamReader);
            }
            else if("MimeContentId".equals(elementTagName))
            {
               parseMimeContentId(payloadStreamReader);
            }
            else if("MimeContentType".equals(elementTagName))
            {
               parseMimeContentType(payloadStreamReader);
            }
            else if("MimeContentTransferEncoding".equals(elementTagName))
            {
               parseMimeContentTransferEncoding(payloadStreamReader);
            }
            else
            {
               // Elements not handled here go to the subclass hook; by default they are skipped.
               parsePayloadChildren(payloadStreamReader, elementTagName);
            }            
            event = payloadStreamReader.nextTag();
         }         
      }
      catch (XMLStreamException e)
      {
         throw new MessageMetadataDocumentException(e);
      }      
      
      
    
      // Checked after all children are read, so a document without any Location element fails
      // here.
      if (payload == null && this.location == null)
      {
         throw new MessageMetadataDocumentException("Location element is missing");
      }      
   }
   
   /**
    * Overrides must consume the whole element and leave the reader on its end tag, because
    * parsePayload calls nextTag straight after.
    */
   protected void parsePayloadChildren(XMLStreamReader2 payloadStreamReader, String payloadElementName)
   throws MessageMetadataDocumentException
   {
      skipElement(payloadStreamReader);
   }
  
   protected void skipElement(XMLStreamReader2 payloadStreamReader)
   throws MessageMetadataDocumentException
   {
      try
      {
         // Depth starts at 1 because the reader is on the element's start tag. For <X><Y/></X>:
         // start Y gives 2, end Y gives 1, end X gives 0 and the loop stops on X's end tag.
         int depth = 1;
         while( depth > 0 )
         {
            int event = payloadStreamReader.next();
            if( event == XMLStreamReader2.START_ELEMENT )
               depth++;
            else if( event == XMLStreamReader2.END_ELEMENT )
               depth--;
         }
      }
      catch (XMLStreamException e)
      {
         throw new MessageMetadataDocumentException(e);
      }
   }
   
   /**
    * Empty by default; subclasses write their extra elements here.
    */
   protected void writePayloadChildren(XMLStreamWriter2 payloadStreamWriter)
   throws MessageMetadataDocumentException
   {
      
   }
   
   private void parsePackagingLocation(XMLStreamReader2 payloadStreamReader)
   throws MessageMetadataDocumentException
   {
      String packagingLocation = payloadStreamReader.getAttributeValue(null,"packagingLocation");
      if(!StringUtil.isNullEmptyOrBlank(packagingLocation))
      {
         this.packagingLocation = packagingLocation;
      }      
   }
   
   private void parseRemovePayloadAfterProcessing(XMLStreamReader2 payloadStreamReader)
   throws MessageMetadataDocumentException
   {
      try
      {
         // Boolean.valueOf yields true only for "true" in any letter case; any other text,
         // including padded text, yields false.
         this.removePayloadAfterProcessing = Boolean.valueOf(payloadStreamReader.getElementText());
      }
      catch (XMLStreamException e)
      {
         throw new MessageMetadataDocumentException(e);
      }
   }
   
   private void parseLocation(XMLStreamReader2 payloadStreamReader)
   throws MessageMetadataDocumentException
   {
      String locationType = payloadStreamReader.getAttributeValue(null,"type");
      this.locationType = LocationType.getLocationType(locationType);
      try
      {   
         if(this.locationType.equals(LocationType.BASE64_BINARY_TYPE))
         {
            String decodeBase64Content = payloadStreamReader.getAttributeValue(null,"decodeBase64Content");
            // When decodeBase64Content is not true, the element text is stored as raw bytes
            // instead of being decoded.
            payload = parseBase64BinaryPayload(payloadStreamReader, StringUtil.isTrue(decodeBase64Content));
         }
         else
         {
            this.location = payloadStreamReader.getElementText();
         }
      }
      catch (XMLStreamException e)
      {
         throw new MessageMetadataDocumentException(e);
      }
      catch (IOException e)
      {
         throw new MessageMetadataDocumentException(e);
      }
      // For the base64 type the payload is always non-null, so an empty embedded element passes;
      // for other types the location text must be non-blank.
      if(this.payload == null && StringUtil.isNullEmptyOrBlank(this.location))
      {
         throw new MessageMetadataDocumentException("Location element is empty");
      }
   }
   
   private VirtualData parseBase64BinaryPayload(XMLStreamReader2 payloadStreamReader, boolean decodeBase64Content)
   throws XMLStreamException, IOException
   {
      // skip forward to the first text event of the embedded content
      int event= payloadStreamReader.next();
      // An empty element stops on END_ELEMENT; hasText is then false, the copy loop is skipped and
      // an empty payload is returned.
      while(event != XMLStreamReader2.CHARACTERS && event != XMLStreamReader2.CDATA && event != XMLStreamReader2.END_ELEMENT)
      {         
         event = payloadStreamReader.next(); 
      }
      
      VirtualData payload = new VirtualData();      
      Base64BinaryPayloadWriter base64BinaryPayloadWriter = new Base64BinaryPayloadWriter(payload, decodeBase64Content);
            
      while(payloadStreamReader.hasText())
      {
         // A parser may split one text node into several CHARACTERS or CDATA events. Each is
         // streamed to the writer without being joined into one string, and the loop stops at the
         // first non-text event.
         payloadStreamReader.getText(base64BinaryPayloadWriter, false);
         event = payloadStreamReader.next(); 
         if(event != XMLStreamReader2.CHARACTERS && event != XMLStreamReader2.CDATA)
            break;
      }
         
      // Decodes the last 1 to 3 characters that did not fill a complete 4-character atom.
      base64BinaryPayloadWriter.flush();
      
      return payload;
   }
   
   private void parseMimeContentId(XMLStreamReader2 payloadStreamReader)
   throws MessageMetadataDocumentException
   {
      try
      {
         this.mimeContentId = payloadStreamReader.getElementText();
         if(StringUtil.isNullEmptyOrBlank(this.mimeContentId))
            throw new MessageMetadataDocumentException("If the MimeContentId is present then it must contain a non-empty-string");
      }
      catch (XMLStreamException e)
      {
         throw new MessageMetadataDocumentException(e);
      }
   }
   
   private void parseMimeContentType(XMLStreamReader2 payloadStreamReader)
   throws MessageMetadataDocumentException
   {
      try
      {
         this.mimeContentType = payloadStreamReader.getElementText();
         if(StringUtil.isNullEmptyOrBlank(this.mimeContentType))
            throw new MessageMetadataDocumentException("If the MimeContentType is present then it must contain a non-empty-string");
      }
      catch (XMLStreamException e)
      {
         throw new MessageMetadataDocumentException(e);
      }
   }
    
   private void parseMimeContentTransferEncoding(XMLStreamReader2 payloadStreamReader)
   throws MessageMetadataDocumentException
   {
      try
      {
         this.encType = ContentTransferEncodingType.getContentTransferEncodingType(payloadStreamReader.getElementText());
      }
      catch (XMLStreamException e)
      {
         throw new MessageMetadataDocumentException(e);
      }
   }
   
   private void writeEmbeddedPayload(XMLStreamWriter2 payloadStreamWriter)
   throws MessageMetadataDocumentException
   {
      if(payload == null)
         throw new MessageMetadataDocumentException("no payload to embedded.");
      
      try
      {
         byte[] readBuffer = new byte[BASE64_TRIPLET_READ_LENGTH];
         int readCount = 0;
         // Reading restarts at offset 0 so the whole content is encoded.
         payload.setReadPosMarker(0);
         
         while((readCount = payload.read(readBuffer, 0)) != -1)
         {
             // The copy is trimmed to readCount so the last, shorter chunk does not encode stale
             // bytes left from the previous read.
             byte[] base64Buffer = new byte[readCount];
             System.arraycopy(readBuffer, 0, base64Buffer, 0, readCount);
             // Each chunk is encoded on its own, and only the last can carry padding. Chunked
             // encoding adds CRLF line breaks, which the reading side strips before decoding.
             base64Buffer = Base64.encodeBase64Chunked(base64Buffer);                
             // Base64 output is ASCII, so the default charset gives the same characters.
             payloadStreamWriter.writeRaw(new String(base64Buffer));          
         }
      }
      catch (XMLStreamException e)
      {
         throw new MessageMetadataDocumentException(e);
      }
   }   
   
   @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "RV_ABSOLUTE_VALUE_OF_HASHCODE", justification = "we are simply creating a semi-unique string, the generated value will not be used to validate the object's hash.")
   public static String generateIDValue() {
      String host = GINetUtil.getInstance().getNetworkName();
      StringBuffer s = new StringBuffer();
      // StringBuffer does not override hashCode, so this is the identity hash of a new object; it
      // is followed by the current time in milliseconds and the host's network name.
      s.append("ID").append(Math.abs(s.hashCode())).append(System.currentTimeMillis()).append(host);
      return s.toString();
   }   
   
   /**
    * Writes text received from the XML reader into the payload, optionally decoding it
    * from base64. Characters that do not yet form a complete base64 atom are kept until
    * the next write or flush.
    */
   private static class Base64BinaryPayloadWriter extends Writer
   {

      /**
       * Base64 decodes in whole groups of 4 characters, each giving up to 3 bytes.
       */
      private static final int ATOM_SIZE = 4;
      
      private VirtualData payload;
      private boolean decodeContent;
      /**
       * Holds the 1 to 3 trailing characters of the last write that did not fill an atom; they are
       * put in front of the next write or decoded by flush.
       */
      private String remainingChars;

      public Base64BinaryPayloadWriter(VirtualData payload, boolean decodeContent)
      {
         this.payload = payload;
         this.decodeContent = decodeContent;
      }

      public void write(int c)
         throws IOException
      {
         // Pending base64 characters are decoded first so byte order is kept; the single char
         // itself is written without decoding.
         flush();
         payload.write(c);
      }
    

      public void write(char[] buffer, int off, int len)
         throws IOException
      {
         if(decodeContent)
         {
            writeDecodedContent(buffer, off, len);
         }else
         {
            // In raw mode the characters are turned into bytes with the platform default charset.
            byte[] decodedBuffer = String.valueOf(Arrays.copyOfRange(buffer, off, (off+len))).getBytes();
            payload.write(decodedBuffer, 0, decodedBuffer.length);
         }
         
      }
      

      public void write(String str, int off, int len)
         throws IOException
      {
         write(str.toCharArray(), off, len);
      }
      

      public void flush()
         throws IOException
      {
         // Decoding an incomplete atom relies on Base64.decodeBase64 handling short input;
         // afterwards nothing is pending.
         if(remainingChars != null && remainingChars.length() > 0)
         {
            byte[] decodedBuffer = Base64.decodeBase64(remainingChars.getBytes());
            payload.write(decodedBuffer, 0, decodedBuffer.length);
            remainingChars = null;
         }
      }
      

      public void close()
         throws IOException
      {
         // Only pending characters are flushed; the VirtualData is left open for the caller.
         flush();
      }      
      
      private void writeDecodedContent(char[] buffer, int off, int len)
         throws IOException
      {
         String base64Buffer = parseBase64Buffer(buffer, off, len);
         
         // Only a multiple of 4 characters is decoded now. Example: pending "QU" plus new text
         // "JDRA==XY" gives 10 characters, chunkLen 2, so "QUJDRA==" is decoded and "XY" is kept
         // for later.
         int chunkLen = base64Buffer.length() % ATOM_SIZE;
         String chunkToDecode = base64Buffer.substring(0, base64Buffer.length() - chunkLen);
         byte[] decodedBuffer = Base64.decodeBase64(chunkToDecode.getBytes());
         payload.write(decodedBuffer,0,decodedBuffer.length);
         
         if(chunkLen > 0)
            remainingChars = base64Buffer.substring(base64Buffer.length() - chunkLen);
         else
            remainingChars = null;
         
      }
      
      private String parseBase64Buffer(char[] buffer, int off, int len)
      {
         String base64Buffer = "";
         if(remainingChars != null && remainingChars.length() > 0)
            base64Buffer = remainingChars;
         
         base64Buffer = base64Buffer + String.valueOf(Arrays.copyOfRange(buffer, off,(off+len)));
         // CR and LF are removed before atoms are counted, so the line breaks added by chunked
         // encoding do not shift the 4-character grouping; other whitespace is kept.
         base64Buffer = base64Buffer.replaceAll("\r", "");
         base64Buffer = base64Buffer.replaceAll("\n", "");
         
         return base64Buffer;
      }
}   

}
