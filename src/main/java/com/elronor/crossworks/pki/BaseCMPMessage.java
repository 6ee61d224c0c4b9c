package com.elronor.crossworks.pki;

import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.pkix.CertReqMsg;
import com.elronor.crossworks.pkix.CertRequest;
import com.elronor.crossworks.pkix.CertResponse;
import com.elronor.crossworks.pkix.CertTemplate;
import com.elronor.crossworks.pkix.CertifiedKeyPair;
import com.elronor.crossworks.pkix.Controls;
import com.elronor.crossworks.pkix.EncryptedValue;
import com.elronor.crossworks.pkix.OldCertID;
import com.elronor.crossworks.pkix.PKIArchiveOptions;
import com.elronor.crossworks.pkix.PKIBody;
import com.elronor.crossworks.pkix.PKIHeader;
import com.elronor.crossworks.pkix.PKIMessage;
import com.elronor.crossworks.pkix.PKIPublicationInfo;
import com.elronor.crossworks.pkix.PKIStatus;
import com.elronor.crossworks.pkix.ProofOfPossession;
import com.elronor.crossworks.pkix.ProofOfPossessionBuilder;
import com.elronor.crossworks.pkix.ProtocolEncrKey;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.KeyUsage;
import com.elronor.crossworks.x509.extensions.X509Extensions;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.SecretKey;

/**
 * Base functionality for CMP1999 and CMP2000 messages
 */
public abstract class BaseCMPMessage implements CMPMessage
{
  /**
   * Handle to the parent protocol implementation & all the state
   * information it contains. <br> */
  protected CMPProtocol protocol;

  /**
   * KeyPair that is generated for this transaction's RSA encipherment
   * certificate. */
  protected KeyPair protocolKeyPair;

  /**
   * Constructs a BaseCMPMessage with the provided CMPProtocol parser class. <br>
   *
   * @param protocol The CMPProtocol class. */
  public BaseCMPMessage(CMPProtocol protocol)
  {
    this.protocol = protocol;
  }

  /**
   * set the CMP Service protocol implementation we are currently following. <br>
   *
   * @param protocol The CMPProtocol we are executing */
  public void setProtocol(CMPProtocol protocol)
  {
    this.protocol = protocol;
  }

  /**
   * Builds the PKIMessage using the protocol header information. <br>
   *
   * @param pkiBodyType type of PKI body being sent
   * @param pkiBody the PKI body being sent
   * @return newly built PKIMessage
   */
  public PKIMessage buildPKIMessage(int pkiBodyType, PKIBody pkiBody)
    throws CodingException, GeneralSecurityException
  {
    // The header is read from the protocol at call time, so changes to its sender, nonce or
    // transaction ID only affect messages built afterwards. The sixth argument is always null
    // here.
    PKIHeader pkiHeader = new PKIHeader(
      protocol.getCMPVersion(),
      protocol.getSender(),
      protocol.getSenderKID(),
      protocol.getSenderNonce(),
      protocol.getIssuer(),
      null,
      protocol.getTransactionID());

    return new PKIMessage(pkiHeader, pkiBodyType, pkiBody);
  }

  /****************************************************************************
   Methods for building CertReqMsgs
   */

  /**
   * Builds the CertReqMsg object used to request the Enciphering Certificate
   * from the CA. <br> */
  protected CertReqMsg buildCertReqMsgForEncryptionCert()
    throws GeneralSecurityException
  {
    // Passing null means no OldCertID control is added, so this is an initial request rather than
    // an update.
    return buildCertReqMsgForEncryptionCert(null);
  }

  /**
   * Builds the CertReqMsg object used to update the Enciphering Certificate
   * for the Enrollee. <br>
   *
   * @param certToUpdate CertUpdate to update, null for a CertRequest */
  protected CertReqMsg buildCertReqMsgForEncryptionCert(X509Certificate certToUpdate)
    throws GeneralSecurityException
  {
    // we generate a key pair to use in the transaction.
    protocolKeyPair = getProtocolKeyPair();

    // Construct the X.509v3 Certificate extensions according to RFC #2511.
    Controls controls = new Controls();

    // The id-regInfo-utf8Pairs control MUST NOT be used in conjunction
    // with PKIBLOB certificate requests messages
    //
    // Enciphering Certificate: MUST send the pkiPublicationInfo field
    controls.addControl(new PKIPublicationInfo());

    // The public half of the fresh pair goes to the CA. handleEncryptionCertResponse decrypts the
    // returned private key with the private half kept in protocolKeyPair, so that field must not
    // be replaced between building this request and handling its response.
    controls.addControl(new ProtocolEncrKey(protocolKeyPair.getPublic()));
    // The encryption request sets the archive option to true, and the verification request sets it
    // to false.
    controls.addControl(new PKIArchiveOptions(true));

    // OldCertID is added only for updates. A null certificate gives a plain request.
    if (certToUpdate != null)
    {
      controls.addControl(new OldCertID(certToUpdate));
    }

    X509Extensions extensions = new X509Extensions();
    // This key usage value differs from the verification request, which uses 128.
    extensions.addExtension(new KeyUsage(32));

    // No public key in the template; the key pair is not generated by us.
    CertRequest certRequest = buildCertRequest(1,
      null, extensions, controls);

    // No POP is sent for the enciphering certificate.
    return new CertReqMsg(certRequest, null);
  }

  /**
   * Builds the CertReqMsg object used to request the Verification Certificate
   * from the CA. <br> */
  protected CertReqMsg buildCertReqMsgForVerificationCert()
    throws GeneralSecurityException
  {
    // With both arguments null there is no OldCertID control. The proof of possession is then
    // built from the protection algorithm and key rather than from the sender name.
    return buildCertReqMsgForVerificationCert(null, null);
  }

  /**
   * Builds the CertReqMsg object used to request the Verification Certificate
   * from the CA. <br>
   *
   * @param certToUpdate certificate to update, null for a CertRequest */
  protected CertReqMsg buildCertReqMsgForVerificationCert(X509Certificate certToUpdate, PrivateKey signingKey)
    throws GeneralSecurityException
  {
    // Construct the X.509v3 Certificate extensions according to RFC #2511.
    Controls controls = new Controls();

    // The id-regInfo-utf8Pairs control MUST NOT be used in conjunction
    // with PKIBLOB certificate requests messages
    //
    // No Request: May send pkiPublicationInfo field with a boolean
    // value of 0.  Otherwise, do not send.
    controls.addControl(new PKIPublicationInfo(0));
    controls.addControl(new PKIArchiveOptions(false));


    if (certToUpdate != null)
    {
      controls.addControl(new OldCertID(certToUpdate));
    }

    // MUST put the public key in the template, serial number cannot be
    // provided in the template (left null)
    KeyPair signingKeyPair = new KeyPair(protocol.getRequestedPublicKey(),
        protocol.getRequestedPrivateKey());

    X509Extensions extensions = new X509Extensions();
    // This key usage value differs from the encryption request, which uses 32.
    extensions.addExtension(new KeyUsage(128));

    // The request ID is 0 here and 1 in the encryption request. buildCertConfirmation numbers
    // results from 0 in iteration order, so its IDs match these only when the results come in the
    // same order.
    CertRequest certRequest = buildCertRequest(0,
      signingKeyPair.getPublic(), extensions, controls);

    ProofOfPossession pop = null;
    if (certToUpdate != null)
    {
      // For an update, the proof of possession is built from the sender name and the requested key
      // pair.
      pop = new ProofOfPossessionBuilder().buildPOPForSigningKey(
        protocol.getSender(), signingKeyPair);
    }
    else
    {
      // The protection key must be a SecretKey, or this cast throws ClassCastException.
      pop = new ProofOfPossessionBuilder().buildPOPForSigningKey(
        signingKeyPair, protocol.getProtectionAlg(),
        (SecretKey)protocol.getProtectionKey());
    }
    return new CertReqMsg(certRequest, pop);
  }


  /**
   * Builds the CertReqMsg object used to request both the Verification and
   * Enciphering Certificates from the CA. <br> */
  protected CertReqMsg buildCertReqMsgForEncryptionAndVerificationCert()
    throws GeneralSecurityException
  {
    // No controls for this functionality.
    Controls controls = null;

    // MUST put public key in template, serial number cannot be provided
    // in the template (it remains null here)
    CertTemplate certTemplate = new CertTemplate(
      null,
      protocol.getRequestedSubject(),
      protocol.getRequestedValidity(),
      protocol.getRequestedSigningAlg(),
      protocol.getRequestedPublicKey(),
      protocol.getRequestedExtensions());

    // This template is built directly rather than through buildCertRequest. It carries the
    // protocol's requested public key and extensions, and no controls.
    CertRequest certRequest = new CertRequest(0,
      certTemplate, controls);

    // With an indirect proof of possession the certificate may come back encrypted.
    // handleEncryptedCertResponse decrypts it with the requested private key.
    ProofOfPossession pop =
      new ProofOfPossessionBuilder().buildIndirectPOPForEncryptionKey();

    return new CertReqMsg(certRequest, pop);
  }

  /**
   * Builds the CertRequest object to go in the CertReqMsg's. <br>
   *
   * @param requestID request id for this CertRequest */
  protected CertRequest buildCertRequest(int requestID, PublicKey publicKey,
    X509Extensions extensions, Controls controls)
    throws GeneralSecurityException
  {
    // serial number and issuer are not provided in the template
    X500Name issuer = null;
    
    // The issuer is always null, and subject, validity and signing algorithm always come from the
    // protocol. Only the public key and extensions vary by caller.
    CertTemplate certTemplate = new CertTemplate(issuer,
      protocol.getRequestedSubject(),
      protocol.getRequestedValidity(),
      protocol.getRequestedSigningAlg(),
      publicKey,
      extensions); 
    return new CertRequest(requestID, certTemplate, controls);
  }

  /****************************************************************************
   Methods for handling the CertResponses
   */

  /**
   * Handles the Enciphering CertResponse from the CA. <br>
   *
   * @return The decryption key and certificate
   */
  protected CertificateAndPrivateKey handleEncryptionCertResponse(
    CertResponse certResponse)
    throws GeneralSecurityException
  {
    // Only granted is accepted here. grantedWithMods also fails, unlike in
    // handleEncryptedCertResponse.
    if (!certResponse.getStatusInfo().getStatus().equals(PKIStatus.granted))
    {
      throw new CertificateAuthorityException(
        "Certificate request failed: " + certResponse);
    }

    // there is a certificate to be read for the Enciphering Certificate
    X509Certificate encryptionCert = certResponse.getCertifiedKeyPair().
      getCertificate();

    // the private key is returned encrypted; decrypt it with the key
    // belonging to our ProtocolEncrKey
    EncryptedValue encryptedKey = certResponse.getCertifiedKeyPair().
      getPrivateKey();

    // A granted response without an encrypted private key is rejected, because the decryption key
    // could not be recovered.
    if (encryptedKey == null)
    {
      throw new CertificateAuthorityException(
        "Expected encrypted decryption key");
    }

    // This needs protocolKeyPair to have been set by buildCertReqMsgForEncryptionCert on this same
    // instance. If it is null, this throws NullPointerException.
    byte[] privateKeyData = encryptedKey.decryptValue(
      protocolKeyPair.getPrivate());
    KeyFactory keyFactory = Crossworks.getInstance().getSecurityProvider().
      getKeyExchangeRSA().getKeyFactory();
    // The decrypted bytes must be a PKCS#8 encoding. Otherwise generatePrivate throws
    // InvalidKeySpecException, which is a GeneralSecurityException.
    PKCS8EncodedKeySpec ourPrivateKeySpec = new PKCS8EncodedKeySpec(privateKeyData);
    PrivateKey decryptionPrivateKey = keyFactory.generatePrivate(
      ourPrivateKeySpec);

    return new CertificateAndPrivateKey(
      decryptionPrivateKey, encryptionCert);
  }

  /**
   * Handles the Verification CertResponse from the CA. <br> */
  protected X509Certificate handleVerificationCertResponse(
    CertResponse certResponse)
    throws GeneralSecurityException
  {
    // Same rule as the encryption response: any status but granted is rejected.
    if (!certResponse.getStatusInfo().getStatus().equals(PKIStatus.granted))
    {
      throw new CertificateAuthorityException(
        "Certificate request failed: " + certResponse.getStatusInfo());
    }

    // there is a certificate to be read for the Verification Certificate
    return certResponse.getCertifiedKeyPair().getCertificate();
  }

  /**
   * Handles the Enciphering and Verification pair of CertResponse from the
   * CA. <br>
   */
  protected X509Certificate handleEncryptedCertResponse(
    CertResponse certResponse)
    throws GeneralSecurityException
  {
    PKIStatus status = certResponse.getStatusInfo().getStatus();
    // Unlike the other two handlers, this one also accepts grantedWithMods.
    if (!status.equals(PKIStatus.granted) &&
      !status.equals(PKIStatus.grantedWithMods))
    {
      throw new CertificateAuthorityException(
        "Certificate request failed: " + certResponse.getStatusInfo());
    }

    X509Certificate requestedCertificate = null;

    // The certificate is returned either in plaintext in the Certificate
    // field or as an EncryptedValue in the encryptedCert field of the
    // CertifiedKeyPair.
    CertifiedKeyPair certifiedKeyPair = certResponse.getCertifiedKeyPair();

    // An encrypted certificate is decrypted with the requested private key, which matches the
    // public key sent in the template.
    if (certifiedKeyPair.isCertificateEncrypted())
    {
      EncryptedValue encryptedCert = certifiedKeyPair.getEncryptedCert();

      // the decrypted data is processed as a certificate
      byte[] decryptedCert = encryptedCert.decryptValue(
        protocol.getRequestedPrivateKey());
      requestedCertificate = new X509Certificate(decryptedCert);
    }
    else
    {
      // there is a certificate to be read (plaintext)
      requestedCertificate = certifiedKeyPair.getCertificate();
    }

    return requestedCertificate;
  }

  /**
   * Retrieves the Key pair to be used while performing a transaction. <br>
   *
   * @return a newly generated keypair to use with the current protocol
   * @exception GeneralSecurityException thrown if there is a security problem
   */
  protected KeyPair getProtocolKeyPair()
    throws GeneralSecurityException
  {
    // Each call makes a new 2048-bit RSA pair from the protocol's random source. getInstance
    // throws NoSuchAlgorithmException if no installed provider offers RSA.
    KeyPairGenerator keyPairGenerator =
      KeyPairGenerator.getInstance("RSA");
      
    keyPairGenerator.initialize(2048, protocol.getRandom());
    return keyPairGenerator.generateKeyPair();
  }
}
