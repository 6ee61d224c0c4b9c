/*
 * Wraps a data stream in a CMS CompressedData structure for writing, or unwraps one when reading.
 * The stream constructor takes the decoded content from contentInfo and exposes its encapsulated
 * content stream. For writing, setDataStream supplies the input and preWriteTo attaches it to
 * compressedData inside contentInfo before deferring to the superclass.
 */
package com.elronor.crossworks.message;

import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.cms.CompressedData;

import java.io.IOException;
import java.io.InputStream;

      public class CompressedMessage
      extends AbstractMessage
   {
      // Protected Members
      protected InputStream dataStream;
      protected CompressedData compressedData;



      // Constructor
      public CompressedMessage()
      {
      }



      // ------------------------------- Reading/Decoding --------------------------------
      public CompressedMessage(InputStream encodedMessage)
        throws CodingException, IOException, CrossworksMessageException
      {
         super(encodedMessage);
         // The cast throws ClassCastException if the decoded content is not a CompressedData.
         compressedData = (CompressedData) contentInfo.getContent();
         dataStream = compressedData.getEncapsulatedContentStream();
      }

      // Returns the OID that canonically identifies the outer ContentInfo contentType
      protected ObjectID expectedContentType()
      {
         return ObjectID.pkcs9_compressedData;
      }

      // Returns the deflated data as a stream
      public InputStream getDataStream()
      {
        return dataStream;
      }




      // ---------------------------- Writing/Encoding -----------------------------------
       protected void initialize()
       {
          super.initialize();
          compressedData = new CompressedData();
       }


      protected void preWriteTo()
          throws CrossworksMessageException
      {
         // A write needs a data stream; without setDataStream this throws before contentInfo is
         // touched.
         if (dataStream == null)
            throw new CrossworksMessageException("No data stream specified in CompressedMessage");

         compressedData.setEncapsulatedContentStream(dataStream);
         contentInfo.setContent(compressedData);
         // Indefinite-length BER lets the content be encoded without knowing its total length in
         // advance.
         contentInfo.setIndefiniteLength(true);
         super.preWriteTo();
      }

      // Sets the data to be deflated
      public void setDataStream(InputStream dataStream)
      {
         this.dataStream = dataStream;
      }
   }
