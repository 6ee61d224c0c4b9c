package com.elronor.crossworks.pki;

import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.pkix.CertConfirmContent;
import com.elronor.crossworks.pkix.CertStatus;
import com.elronor.crossworks.pkix.PKIBody;
import com.elronor.crossworks.pkix.PKIHeader;
import com.elronor.crossworks.pkix.PKIMessage;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Collection;
import java.util.Iterator;

/**
 * CMP 2000 protocol implementation. <br>
 */
public class CMP2000Protocol extends CMPProtocol
{
  private static PkiLogger logger = PkiLogger.getLogger(CMP2000Protocol.class);

  public CMP2000Protocol()
  {
    // Version 2 makes createTransport pick the CMP 2000 direct TCP transport.
    cmpVersion = 2;
  }

  /////////////////////////// Registration /////////////////////////////////////

  public Collection register() throws CertificateAuthorityException
  {
    try
    {
      checkValues();

      PKIMessage pkiMessage = buildInitializationRequest();

      if (logger.isDebugEnabled())
      {
        logger.debug(referenceNumber + "_CMP_IR.der", pkiMessage.getBytes());
      }

      //**********************************************************************
      // Put on the line
      //**********************************************************************
      caTransport.open();
      // The transport is opened here and closed in the outer finally, whatever the outcome.
      caTransport.sendPKIMessage(pkiMessage);

      PKIMessage responsePkiMessage = null;
      Collection certKeyPairResults = null;
      // This inner try lets the CA be told of a failure once its response has been received.
      try
      {
        responsePkiMessage = caTransport.receivePKIMessage();

        if (logger.isDebugEnabled())
        {
          logger.debug(referenceNumber + "_CMP_IP.der", responsePkiMessage.getBytes());
        }
        certKeyPairResults = handleResponse(responsePkiMessage);

        // acknowledge that enrollment was succesful!
        sendCertConfirmation(responsePkiMessage.getHeader(), protectionKey, certKeyPairResults);

        return certKeyPairResults;
      }
      catch (Exception e)
      {
        logger.error("Caught an exception handling IR response", e);

        // now we notify the CA that our transaction has failed!
        if (responsePkiMessage != null)
        {
          // A failure is reported only if a response was decoded. If receiving itself failed,
          // there is no header to reply to.
          sendFailure(responsePkiMessage.getHeader(), protectionKey);
        }
        // The exception is rethrown so the outer handlers decide how it reaches the caller.
        throw e;
      }
    }
    catch (CertificateAuthorityException e)
    {
      // Passed through unchanged so it is not wrapped a second time.
      throw e;
    }
    catch (Exception e)
    {
      // initCause returns Throwable, hence the cast.
      throw (CertificateAuthorityException)
        new CertificateAuthorityException("Error registering with CA").initCause(e);
    }
    finally
    {
      // This also runs when checkValues or building the request fails before the transport is
      // opened.
      if (caTransport != null)
      {
        caTransport.close();
      }
    }
  }

  /**
   * Send confirmation that we have received the response and the certificate. <br>
   *
   * @param responseHeader header of response received from CA
   * @param protectionKey key to protect the confirmation with
   * @param certKeyPairs certificates and private keys received in CertReqMessages
   * @exception IOException thrown if there is a network problem
   * @exception GeneralSecurityException thrown if there is a security problem
   */
  public void sendCertConfirmation(PKIHeader responseHeader, Key protectionKey, Collection certKeyPairs)
    throws IOException, GeneralSecurityException
  {
    //***** Send Certificate Confirmation to CA *****
    PKIBody certConf = buildCertConfirmation(certKeyPairs);

    // 24 is the certConf body type
    sendReply(responseHeader, 24,  certConf, protectionKey);

    // receive CertConfirmation from CA
    PKIMessage pkiMessage = caTransport.receivePKIMessage();

    if (logger.isDebugEnabled())
    {
      logger.debug(referenceNumber + "_CMP_PKI_CONF.der", pkiMessage.getBytes());
    }

    // The CA's reply to the confirmation is read and checked before returning, so register
    // completes only after the whole exchange.
    handleConfResponse(pkiMessage);
  }

  /**
   * Verify and handle the CertConf Response from CA. <br>
   *
   * @param pkiMessage CertConfirmationResponse PKIMessage
   * @exception GeneralSecurityException thrown if there is a security problem
   */
  protected void handleConfResponse(PKIMessage pkiMessage) throws GeneralSecurityException
  {
    // 19 is the pkiConf body type, 23 the error body type
    if (pkiMessage.getBodyTag() == 19)
    {
      // Need to verify integrity of message
      pkiMessage.verify(getProtectionKey());
    }
    else if (pkiMessage.getBodyTag() == 23)
    {
      handleErrorMessage(pkiMessage);
    }
    else
    {
      // Any body other than pkiConf or error is rejected.
      throw new CertificateAuthorityException(
        "Unrecognized Confirmation Response: " + pkiMessage.getBodyTag());
    }
  }

  /**
   * build the CertConfirmation. <br>
   *
   * @param certKeyPairs KeyPairs containing the certificates
   * @exception GeneralSecurityException thrown if there is a security problem
   */
  protected PKIBody buildCertConfirmation(Collection certKeyPairs)
    throws GeneralSecurityException
  {
    //***** Construct CertConfirm *****
    CertConfirmContent certConfirmContent = new CertConfirmContent();

    // The ids given back need to be in ordered lookup sequence
    // starting with 0 and continuing
    Iterator iterator = certKeyPairs.iterator();
    // IDs restart at 0 on each call and follow the collection's iteration order. An empty
    // collection gives an empty confirmation.
    int certReqId = 0;

    while (iterator.hasNext())
    {
      // Every element must be a CertificateAndPrivateKey, or this throws ClassCastException.
      CertificateAndPrivateKey pair = (CertificateAndPrivateKey) iterator.next();
      certConfirmContent.addCertStatus(
        new CertStatus(pair.getCertificate(), certReqId));

      certReqId++;
    }

    return certConfirmContent;
  }
}
