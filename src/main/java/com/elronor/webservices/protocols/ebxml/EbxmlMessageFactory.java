package com.elronor.webservices.protocols.ebxml;

import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.webservices.soap.SOAPMessageFactoryImpl;
import com.elronor.webservices.soap.security.SOAPMessageDecompressionException;
import com.elronor.webservices.soap.security.SOAPMessageDecryptionException;
import com.elronor.webservices.soap.security.SOAPMessageGeneralException;
import com.elronor.webservices.soap.security.SOAPMessageSecurityException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Creates <code>SOAPMessage</code>s containing ebXML 2.0 extensions.
 */
public class EbxmlMessageFactory
   extends SOAPMessageFactoryImpl
{

  /**
   * Creates a new empty <code>SOAPMessage</code> that has the appropriate
   * ebXML extensions
   * @return a new <code>SOAPMessage</code> with ebXML extensions
   * @exception <code>SOAPException</code>
   */
  public SOAPMessage createMessage()
    throws SOAPException
  {
    // The declared type is SOAPMessage, but the object is always an Ebxml2Message.
    return new Ebxml2Message();
  }

  /**
   * Create a <code>SOAPMessage</code> object and populate it from the given
   * <code>InputStream</code> object. The <code>MimeHeaders</code> are not used.
   *
   * @param headers A <code>MimeHeaders</code> object containing the
   *                <code>MimeHeader</code>s that are present in the
   *                <code>InputStream</code> object
   * @param in The <code>InputStream</code> object that contains the data
   *           for a message as text
   * @return a new ebXML extension <code>SOAPMessage</code> object read from
   *          data in the <code>InputStream</code>
   */
  public SOAPMessage createMessage(MimeHeaders headers, InputStream in)
    throws IOException, SOAPException
  {
    //TODO look at headers

    return new Ebxml2Message(in);
  }

  /**
   * Create a <code>SOAPMessage</code> object and populate it with the given
   * <code>InputStream</code> object.
   *
   * @param in The <code>InputStream</code> object that contains the data
   *           for a message as text
   * @return a new ebXML extension <code>SOAPMessage</code> object read from
   *          data in the <code>InputStream</code> object.
   */
  public SOAPMessage createMessage(InputStream in)
    throws IOException, SOAPException
  {
    // Parsing happens in the Ebxml2Message constructor, so IOException and SOAPException can only
    // come from there.
    return new Ebxml2Message(in);
  }

  /**
   * Create a <code>SOAPMessage</code> object and populate it using the given
   * <code>InputStream</code> object and decryption PSE.
   * <p>
   * This method is not part of the interface defined in
   * <code>SOAPMessageFactory</code>.
   *
   * @param in The <code>InputStream</code> object that contains the data
   *           for a message as text
   * @param decryptionPSE the PSE used to decrypt the message
   * @return a new ebXML extension <code>SOAPMessage</code> object read from
   *          data in the <code>InputStream</code> object.
   * @exception <code>SOAPMessageDecompressionException</code>
   * @exception <code>SOAPMessageDecryptionException</code>
   * @exception <code>SOAPMessageGeneralException</code>
   * @exception <code>SOAPMessageSecurityException</code>
   */
  public SOAPMessage createMessage(InputStream in,
                                   PSE decryptionPSE)
    throws SOAPMessageDecompressionException,
           SOAPMessageDecryptionException, SOAPMessageGeneralException,
           SOAPMessageSecurityException,SOAPException,IOException
  {
    // The decryption, decompression and security exceptions can only arise in the Ebxml2Message
    // constructor, because nothing else runs in this method.
    return new Ebxml2Message(in, decryptionPSE);
  }

}
