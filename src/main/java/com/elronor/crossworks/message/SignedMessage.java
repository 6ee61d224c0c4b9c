package com.elronor.crossworks.message;

import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;

import java.io.IOException;
import java.io.InputStream;

public class SignedMessage
   extends AbstractSignedMessage
{

      // Protected Members
      protected InputStream dataStream;




      // ----------------------------- General Use Methods -----------------------------
      public SignedMessage()
      {
      }




      // ------------------------------- Reading/Decoding --------------------------------
      public SignedMessage(InputStream encodedMessage)
         throws CodingException, IOException, CrossworksMessageException
      {
         super(encodedMessage);
         dataStream = signedData.getEncapsulatedContentStream();
      }

      public SignedMessage(InputStream encodedMessage, PersonalX509Certificate personalCertificate)
            throws CodingException, IOException, CrossworksMessageException
      {
         super(encodedMessage, personalCertificate);
         dataStream=signedData.getEncapsulatedContentStream();
      }

     public SignedMessage(PersonalX509Certificate personalCertificate)
      {
         super(personalCertificate);
      }


      /**  Get the decoded data without performing verification.
      **/
      public InputStream  getDataStream()
      {
         return dataStream;
      }


      protected void    preWriteTo()
         throws CrossworksMessageException
      {
         if (dataStream == null)
            throw new CrossworksMessageException("No data stream specified in SignedMessage");

         signedData.setEncapsulatedContentStream(dataStream);
         super.preWriteTo();
      }


      // ---------------------------- Writing/Encoding -----------------------------------

      public void  setDataStream(InputStream  dataStream)
      {
         this.dataStream = dataStream;
      }

      /**  Selects indefinite length encoding for the signed data, so that the message
       *   need not be materialized entirely in order to calculate its length.
       *   If false, definite length encoding is used.
      **/
      public void setIndefiniteEncoding(boolean useExternal)
      {
         signedData.setIndefiniteLength(useExternal);
      }

}
