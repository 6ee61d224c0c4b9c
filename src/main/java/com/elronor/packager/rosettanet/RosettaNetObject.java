/*
 * Packs a multipart/related MIME content and an optional detached signature into one binary
 * record, and unpacks it again. The record is a four-byte big-endian version, a four-byte content
 * length, the content bytes, a four-byte signature length and the signature bytes; writeTo emits
 * them in that order and the stream constructor reads them back the same way. Content and
 * signature are each held both as an object and as VirtualData bytes, built lazily from one
 * another on first need. A signature object exists only after setSigner, setPSE,
 * setDigestAlgorithm, or getContent on a signed record, and only then is the content written
 * through it or verify able to succeed.
 */
package com.elronor.packager.rosettanet;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.ValidatedCertificate;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.message.DetachedSignature;
import com.elronor.packager.mime.ContentBodyPart;
import com.elronor.packager.mime.MimeMultipartRelated;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataOutputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.mail.MessagingException;

public class RosettaNetObject
{
   /**
    * Parsed form; for a record read from a stream it stays null until getContent parses
    * contentVirtualData.
    */
   protected MimeMultipartRelated   content;
   protected VirtualData            contentVirtualData;
   /**
    * -1 means not yet known; getContentLength fills it from contentVirtualData and caches it.
    */
   protected int                    contentLength = -1;

   protected DetachedSignature      signature;
   protected VirtualData            signatureVirtualData;
   /**
    * -1 means not yet known; 0 means unsigned, which is what isSigned tests.
    */
   protected int                    signatureLength = -1;

   /**
    * The only version the stream constructor accepts, written as the record's first four bytes.
    */
   protected static final int       VERSION     = 0x00010100;

   public RosettaNetObject()
   {
   }

   public RosettaNetObject( MimeMultipartRelated content )
   {
      this();
      setContent( content );
   }

   public RosettaNetObject( InputStream is )
      throws IOException, MessagingException
   {
      int   version;

      version             = readVersion( is );

      if( version != VERSION )
         throw new MessagingException("RosettaNet Object contains invalid version: 0x" + Integer.toHexString(version) );

      // Each length is read before its bytes because the read methods take exactly that many bytes
      // from the shared stream; the content is kept unparsed here.
      contentLength       = readContentLength( is );
      readContentVirtualData( is, contentLength );

      signatureLength     = readSignatureLength( is );
      readSignatureVirtualData( is, signatureLength );
   }

   public void writeTo( OutputStream os )
      throws IOException, MessagingException, CrossworksMessageException
   {
      // Order matters: writeContentLength builds contentVirtualData, which writeContentVirtualData
      // then uses without a null check, and the content passes through the signature stream before
      // writeSignatureLength serializes the signature.
      writeVersion( os );

      writeContentLength( os );
      writeContentVirtualData( os );

      writeSignatureLength( os );
      writeSignatureVirtualData( os );
   }

   protected void writeVersion( OutputStream os )
      throws IOException
   {
      writeInt( os, VERSION );
   }

   public MimeMultipartRelated getContent()
      throws IOException, MessagingException, CrossworksMessageException, CodingException
   {
      // Parsed once; on a signed record readContent also creates the signature object here.
      if( content == null  &&  contentVirtualData != null )
         readContent( new VirtualDataInputStream(contentVirtualData) );

      return content;
   }

   public void setContent( MimeMultipartRelated newContent )
   {
      content = newContent;
   }

   protected void writeContent( OutputStream os )
      throws IOException, MessagingException
   {
      ContentBodyPart   cbp;

      cbp   = new ContentBodyPart();

      cbp.setHeader( "Mime-Version", "1.0" );
      content.setAsContent( cbp );
      // Headers are updated after the multipart is attached and before writeTo, so the written
      // headers follow that content.
      cbp.updateHeaders();
      cbp.writeTo( os );
   }

   protected void writeContentLength( OutputStream os )
      throws IOException, MessagingException
   {
      writeInt( os, getContentLength() );
   }

   protected void writeSignatureLength( OutputStream os )
      throws IOException, CrossworksMessageException
   {
      writeInt( os, getSignatureLength() );
   }

   protected int getContentLength()
      throws IOException, MessagingException
   {
      long   temp;

      if( contentLength == -1 )
      {
         // Serializing the content here, if not done yet, is what makes the length known. Example:
         // 3,000,000,000 bytes exceeds 2,147,483,647 and is rejected, since the record stores the
         // length in four signed bytes.
         temp = getContentVirtualData().length();

         if( temp > Integer.MAX_VALUE )
            throw new MessagingException("RosettaNetObject does not support content length of "+ temp );
         else
            contentLength = (int)temp;
      }
      return contentLength;
   }

   protected VirtualData getContentVirtualData()
      throws IOException, MessagingException
   {
      // Built once from content; a record read from a stream already holds these bytes, so it can
      // be rewritten without a content object.
      if( contentVirtualData == null )
      {
         if( content == null )
            throw new MessagingException( "No content supplied for RosettaNet Object" );

         contentVirtualData = new VirtualData();
         writeContent( new VirtualDataOutputStream(contentVirtualData) );
      }
      return contentVirtualData;
   }

   protected int getSignatureLength()
      throws IOException, CrossworksMessageException
   {
      if( signatureLength == -1 )
      {
         VirtualData vd;

         vd = getSignatureVirtualData();
         // No signature object and no signature bytes give 0, so writeSignatureLength writes zero
         // and no signature bytes follow.
         signatureLength = (vd == null)  ?  0  :  (int)vd.length();
      }
      return signatureLength;
   }

   protected byte[] toByteArray( int i )
   {
      byte[]      b  = new byte[4];

      // Big-endian order, most significant byte first: 258 becomes 00 00 01 02.
      b[0] = (byte)((i >>> 24) & 0xFF);
      b[1] = (byte)((i >>> 16) & 0xFF);
      b[2] = (byte)((i >>>  8) & 0xFF);
      b[3] = (byte)( i         & 0xFF);

      return b;
   }

   protected int readContentLength(InputStream is)
      throws IOException
   {
      return readInt( is );
   }

   protected int readInt( InputStream is )
      throws IOException
   {
      // DataInputStream reads exactly four bytes in the big-endian order toByteArray writes and
      // throws EOFException if the stream ends sooner; it adds no buffering, so the wrapped stream
      // is left right after the integer.
      return new DataInputStream( is ).readInt();
   }

   protected int readSignatureLength(InputStream is)
      throws IOException
   {
      return readInt( is );
   }

   protected int toInt( byte[] b )
   {
      // Inverse of toByteArray; the 0xFF masks stop a byte such as (byte)0xFE from sign-extending
      // to -2 and filling the upper bits.
      return ((b[0] & 0xFF) << 24)  |
             ((b[1] & 0xFF) << 16)  |
             ((b[2] & 0xFF) <<  8)  |
              (b[3] & 0xFF);
   }

   protected void writeInt( OutputStream os, int i )
      throws IOException
   {
      os.write( toByteArray(i) );
   }

   protected DetachedSignature getSignature()
      throws IOException, CrossworksMessageException, CodingException
   {
      // Created lazily: empty for a new or unsigned record, otherwise parsed from the stored
      // signature bytes.
      if( signature == null )
         if( signatureVirtualData == null )
            signature = new DetachedSignature();
         else
            signature = new DetachedSignature(
               new VirtualDataInputStream(signatureVirtualData)
            );
      return signature;
   }

   protected void readContent( InputStream is )
      throws IOException, MessagingException, CrossworksMessageException, CodingException
   {
      ContentBodyPart      cbp;

      if( isSigned() )
      {
         // For a signed record the MIME parser reads from the stream the signature returns after
         // being handed the raw content, not from the raw stream.
         getSignature().setDataStream( is );
         is = getSignature().getDataStream();
      }

      cbp   = new ContentBodyPart( is );

      Object o;

      o = cbp.getContent();

      // Any other top-level content is rejected, and the multipart's root type must then pass
      // isAllowedMprRootType.
      if( !(o instanceof MimeMultipartRelated) )
         throw new MessagingException( "RosettaNet Object contains a "+ o.getClass().getName() +", not a multipart/related" );

      MimeMultipartRelated mpr;
      String               mprRootType;

      mpr         = (MimeMultipartRelated) o;
      mprRootType = mpr.getRootType();

      if( !isAllowedMprRootType(mprRootType) )
         throw new MessagingException( "RosettaNet Object contains a multipart/related with a type of " + mprRootType );

      setContent( mpr );
   }

   protected boolean isAllowedMprRootType( String mprRootType )
   {
      // Case-insensitive match against the two accepted root types; a null root type matches
      // neither and is rejected.
      return ( "application/x-RosettaNet".equalsIgnoreCase( mprRootType ) ||
               "application/x-ChemXML".equalsIgnoreCase( mprRootType )
             );
   }

   protected void readContentVirtualData( InputStream is, int bytes )
      throws IOException
   {
      contentVirtualData = new VirtualData();
      contentVirtualData.readFrom( is, bytes );

      // A stream that ends early yields fewer bytes than the stored length; this check turns that
      // into an IOException instead of a truncated record.
      if( contentVirtualData.length() != bytes )
         throw new IOException("Only read "+ contentVirtualData.length() +" bytes of expected "+ bytes +"-byte content" );

   }

   protected VirtualData getSignatureVirtualData()
      throws IOException, CrossworksMessageException
   {
      if( signatureVirtualData == null  &&  signature != null )
      {
         signatureVirtualData = new VirtualData();
         signature.writeTo( new VirtualDataOutputStream(signatureVirtualData) );
      }
      return signatureVirtualData;
   }

   protected void readSignatureVirtualData( InputStream is, int bytes )
      throws IOException
   {
      // A zero length leaves signatureVirtualData null, so the record stays unsigned and rewriting
      // it emits no signature bytes.
      if( bytes == 0 )
         return;

      signatureVirtualData = new VirtualData();
      signatureVirtualData.readFrom( is, bytes );

      if( signatureVirtualData.length() != bytes )
         throw new IOException("Only read "+ signatureVirtualData.length() +" bytes of expected "+ bytes +"-byte signature" );

   }

   public void setDigestAlgorithm( AlgorithmIdentifier digestAlgorithmIdentifier )
      throws NoSuchAlgorithmException
   {
      // getSignature creates the signature if needed; its IOException, CrossworksMessageException
      // and CodingException are each rethrown as NoSuchAlgorithmException with the original as
      // cause.
      try
      {
         getSignature().setDigestAlgorithm( digestAlgorithmIdentifier );
      }
      catch( IOException e )
      {
         NoSuchAlgorithmException  ex;

         ex = new NoSuchAlgorithmException("Unable to set digest algorithm used to sign RosettaNet Object");
         ex.initCause(e);
         throw ex;
      }
      catch( CrossworksMessageException e )
      {
         NoSuchAlgorithmException  ex;

         ex = new NoSuchAlgorithmException("Unable to set digest algorithm used to sign RosettaNet Object");
         ex.initCause(e);
         throw ex;
      }
      catch( CodingException e )
      {
         NoSuchAlgorithmException  ex;

         ex = new NoSuchAlgorithmException("Unable to set digest algorithm used to sign RosettaNet Object");
         ex.initCause(e);
         throw ex;
      }
   }

   public ValidatedCertificate verify()
      throws  GeneralSecurityException
   {
      // On a record read from a stream the signature object exists only once getContent has run,
      // so verify has to follow getContent.
      if (signature == null) {
          throw new SignatureException("No signature to verify.");
      }

      return signature.verify();
   }

   public boolean  isSigned()
      throws IOException, CrossworksMessageException
   {
      return getSignatureLength() > 0;
   }

   protected void  writeContentVirtualData( OutputStream os )
      throws IOException
   {
      try
      {
         // With a signature present, the content bytes reach os through the signature's output
         // stream; a NoSuchAlgorithmException from it is rethrown as IOException keeping only its
         // message.
         if( signature != null )
            os = signature.getOutputStream( os );

         contentVirtualData.writeTo( os );
      }
      catch( NoSuchAlgorithmException e )
      {
         throw new IOException("Unable to write RosettaNet Object content due to unknown security algorithm: "+ e.getMessage() );
      }
   }

   protected void writeSignatureVirtualData( OutputStream os )
      throws IOException
   {
      // Nothing is written when there are no signature bytes, matching the zero length written
      // just before.
      if( signatureVirtualData != null )
         signatureVirtualData.writeTo( os );
   }

   public AlgorithmIdentifier getDigestAlgorithm()
   {
      // Null while no signature object exists, as with getDigest below.
      return signature == null ? null : signature.getDigestAlgorithm();
   }

   public byte[] getDigest()
   {
      return signature == null ? null : signature.getDigest();
   }

   protected int readVersion( InputStream is )
      throws IOException
   {
      return readInt( is );
   }

   public void setPSE(PSEId pseId)
      throws  IOException,
              CrossworksMessageException,
              CodingException,
              CertificateManagementException
   {
      // Creates the signature object if needed, so the next writeTo passes the content through it.
      getSignature().setPSE(pseId);
   }

   public void setSigner(AlgorithmIdentifier digestAlgorithm, PSE pse)
      throws  CrossworksMessageException,
              IOException,
              CodingException,
              NoSuchAlgorithmException,
              CertificateManagementException,
              CertificateValidationException
   {
      // Like setPSE, this creates the signature object on demand, so a later writeTo writes the
      // content through it.
      getSignature().setSigner(digestAlgorithm, pse);
   }
}
