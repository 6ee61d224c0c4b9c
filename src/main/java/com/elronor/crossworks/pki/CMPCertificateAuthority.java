package com.elronor.crossworks.pki;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.certmgmt.CMPCertificateParameters;
import com.elronor.crossworks.certmgmt.CMPCertificateUpdateParameters;
import com.elronor.crossworks.certmgmt.PersonalCertificateParameters;
import com.elronor.crossworks.pkix.AuthorizationCode;
import com.elronor.crossworks.pkix.OptionalValidity;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.X509Extensions;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collection;

/**
 * Describes the API necessary for any service on a Certificate Authority.
 */
public abstract class CMPCertificateAuthority implements CertificateAuthority
{
  /**
   * CertMgmt Protocol implementation we are currently supporting. <br> */
  protected CMPProtocol protocol;

  protected CMPCertificateAuthority()
  {
    // getDefaultProtocol runs during construction, before subclass fields are initialized, so it
    // must not depend on them. Its result must be a CMPProtocol, or the cast throws
    // ClassCastException.
    protocol = (CMPProtocol)getDefaultProtocol();
  }

  /////////////////////////////////////////////////////////////////
  //
  ///////////////////////////  REGISTRATION //////////////////////
  /////////////////////////////////////////////////////////////////

  /**
   * {@inheritDoc}
   */
  public void initialize(PersonalCertificateParameters params)
    throws CertificateAuthorityException
  {
    // Only the two CMP parameter types are accepted. A null argument fails both tests and reaches
    // getClass, so it surfaces as NullPointerException.
    if (!(params instanceof CMPCertificateParameters) &&
      !(params instanceof CMPCertificateUpdateParameters))
    {
      throw new IllegalArgumentException(
        "Expected CMPCertificateParameters instead of " +
        params.getClass().getName());
    }
    if (params instanceof CMPCertificateParameters)
    {
      init((CMPCertificateParameters)params);
    }
    else if (params instanceof CMPCertificateUpdateParameters)
    {
      init((CMPCertificateUpdateParameters)params);
    }
  }

  /**
   * Create a transport and initialize the protocol. <br>
   *
   * @param cmpParams initialization parameters specific to this CertificateAuthority
   */
  protected void init(CMPCertificateParameters cmpParams)
    throws CertificateAuthorityException
  {
    try
    {
      // The transport is attached before the protocol is initialized for registration.
      protocol.setCATransport(createTransport(cmpParams));
      AuthorizationCode authorizationCode =
        createAuthorizationCode(cmpParams.getAuthorizationCode());

      protocol.initializeForRegister(
        cmpParams.getReferenceNumber(), authorizationCode);
    }
    catch (InvalidKeyException e)
    {
      // Only InvalidKeyException is wrapped here. CertificateAuthorityException from
      // createTransport passes through unchanged. initCause returns Throwable, hence the cast.
      throw (CertificateAuthorityException)
        new CertificateAuthorityException("Error initializing CA with " +
          "CMPCertificateParameters").initCause(e);
    }
  }

  /**
   * Create a transport and initialize the protocol. <br>
   *
   * @param cmpParams initialization parameters specific to this CertificateAuthority
   */
  protected void init(CMPCertificateUpdateParameters cmpParams)
    throws CertificateAuthorityException
  {
    // the transport is created from the parameters passed for the update.
    protocol.setCATransport(createTransport(cmpParams));

    // Unlike registration init, nothing here is wrapped, so exceptions from initializeForUpdate
    // reach the caller as thrown.
    protocol.initializeForUpdate(cmpParams.getCertificateToUpdate(),
      cmpParams.getVerificationCertificate(), cmpParams.getSigningKey());
  }

  /**
   * {@inheritDoc}
   */
  public Collection register()
    throws CertificateAuthorityException
  {
    return protocol.register();
  }

  ////////////////////////////////////////////////////////////////
  //
  ///////////////////////////  UPDATES //////////////////////////
  ////////////////////////////////////////////////////////////////

  /**
   * Retrieve a new certificate/private key pair for the enrollee. <br>
   *
   * @return enrollee's new certificate and private key
   * @exception CertificateAuthorityException thrown if there is a server problem
   */
  public CertificateAndPrivateKey update() throws CertificateAuthorityException
  {
    return protocol.update();
  }

  /**
   * Retrieve a new certificate/private key pair for the enrollee. <br>
   *
   * @param certToUpdate certificate to use in update operation
   * @param verificationCert new verification certificate
   * @param signingKey private key of enrollee to authenticate request
   * @return enrollee's new certificate and private key
   * @exception CertificateAuthorityException thrown if there is a server problem
   */
  public CertificateAndPrivateKey update(X509Certificate certToUpdate,
    X509Certificate verificationCert, PrivateKey signingKey)
    throws CertificateAuthorityException
  {
    return protocol.update(certToUpdate, verificationCert, signingKey);
  }

  /////////////////////////////////////////////////////////////
  //
  ///////////////////////// REVOCATION ///////////////////////
  /////////////////////////////////////////////////////////////

  /**
   * revoke a certificate. Not implemented. <br> */
  public void revokeCertificate()
  {
  }

  /////////////////////////////////////////////////////////////////
  //
  //////////////////////////// PROPERTIES /////////////////////////
  /////////////////////////////////////////////////////////////////

  /**
   * set the reference number. <br>
   *
   * @param referenceNumber new reference number
   */
  public void setReferenceNumber(String referenceNumber)
  {
    protocol.setReferenceNumber(referenceNumber);
  }

  /**
   * set the authorization code value. <br>
   *
   * @param authorizationCode authorization code value for tamper detection
   * @exception InvalidKeyException if authorization code is invalid
   */
  public void setAuthorizationCode(String authorizationCode) throws InvalidKeyException
  {
    // This goes through createAuthorizationCode, so a subclass override of that method applies
    // here too.
    protocol.setAuthorizationCode(createAuthorizationCode(authorizationCode));
  }

  ///////////////////////// THE INFO FOR THE CERTS /////////////////////////

  /**
   * set the signing algorithm id for which we want the CA to sign our certificates with. <br>
   *
   * @param requestedSigningAlg requested signing algorithm id
   */
  public void setRequestedSigningAlg(AlgorithmIdentifier requestedSigningAlg)
  {
    protocol.setRequestedSigningAlg(requestedSigningAlg);
  }

  /**
   * sets the extensions requested for this certificate. <br>
   *
   * @param requestedExtensions requested extension set to use on the next requested certificate.
   */
  public void setRequestedExtensions(X509Extensions requestedExtensions)
  {
    protocol.setRequestedExtensions(requestedExtensions);
  }

  /**
   * sets the requested validity period for the certificate. <br>
   *
   * @param requestedValidity The requested valid period
   */
  public void setRequestedValidity(OptionalValidity requestedValidity)
  {
    protocol.setRequestedValidity(requestedValidity);
  }

  /**
   * Sets the requested subject for the certificate. <br>
   *
   * @param requestedSubject The subject name requested
   */
  public void setRequestedSubject(X500Name requestedSubject)
  {
    protocol.setRequestedSubject(requestedSubject);
  }

  /**
   * set the Public key of the requestor. <br>
   *
   * @param requestedPublicKey raw public key
   */
  public void setRequestedPublicKey(PublicKey requestedPublicKey)
  {
    protocol.setRequestedPublicKey(requestedPublicKey);
  }

  /////////////////////////////////////////////////////////////////
  //
  ////////////////////// PROTECTED METHODS //////////////////////
  /////////////////////////////////////////////////////////////////

  public CMPProtocol getProtocol()
  {
    return protocol;
  }

  /**
   * Set the CMPProtocolImplementations. <br>
   *
   * @param protocol The service protocol CMPProtocol to follow
   */
  protected void setProtocol(CMPProtocol protocol)
  {
    // Transport and state set by init went to the protocol held at that time, not to this one.
    this.protocol = protocol;
  }

  /**
   * Creates the authorization code used in this CA transaction. <br>
   *
   * @param authorizationCode The authorization code value for this transaction.
   * @return newly constructed authorization code
   */
  protected AuthorizationCode createAuthorizationCode(String authorizationCode)
  {
    // Both setAuthorizationCode and registration init build their codes here, so overriding this
    // changes both.
    return new AuthorizationCode(authorizationCode);
  }

  /**
   * Creates a Crossworks CATransport based on the method set up by the
   * PersonalCertificateParameters. <br>
   *
   * @param params CA properties needed to locate CA & do protocol
   * @return initialized CATransport
   */
  protected CATransport createTransport(PersonalCertificateParameters params)
    throws CertificateAuthorityException
  {
    CATransport caTransport = null;
    CATransportParameters caTransportParameters = null;
    
    // Registration parameters may supply a ready transport, which takes precedence over transport
    // parameters. Update parameters only supply transport parameters, so a transport is always
    // created for them.
    if (params instanceof CMPCertificateParameters)
    {
      CMPCertificateParameters cmpParams = (CMPCertificateParameters)params;
      caTransport = cmpParams.getTransport();
      caTransportParameters = cmpParams.getTransportParameters();
    }
    else if (params instanceof CMPCertificateUpdateParameters)
    {
      CMPCertificateUpdateParameters cmpParams =
        (CMPCertificateUpdateParameters)params;
      caTransportParameters = cmpParams.getTransportParameters();
    }
    else
    {
      throw new CertificateAuthorityException("Invalid PersonalCertificateParameters: " +
        params.getClass().getName());
    }
    
    // At least one of a transport or its parameters is required.
    if (caTransport == null && caTransportParameters == null)
    {
      throw new CertificateAuthorityException("No transport specified");
    }

    // create the transport matching the protocol's CMP version
    // (1 = CMP 1999, 2 = CMP 2000, 0 = SEP)
    if (caTransport == null && caTransportParameters != null)
    {
      // The kind of transport follows the current protocol's version, so setProtocol must come
      // before init to change it.
      int cmpVersion = protocol.getCMPVersion();
      if (cmpVersion == 1)
      {
        caTransport = CATransportFactory.getInstance(
          CATransportFactory.CMP_DIRECT_TCP, caTransportParameters);
      }
      else if (cmpVersion == 2)
      {
        caTransport = CATransportFactory.getInstance(
          CATransportFactory.CMP2_DIRECT_TCP, caTransportParameters);
      }
      else if (cmpVersion == 0)
      {
        caTransport = CATransportFactory.getInstance(
          CATransportFactory.SEP_DIRECT_TCP, caTransportParameters);
      }
      else
      {
        throw new CertificateAuthorityException("Unsupported CMP version: " + cmpVersion);
      }
    }

    // A transport supplied directly is returned without initialize being called here.
    return caTransport;
  }

  /**
   * Retrieve the concrete protocol implementation for the service.
   * Concrete services must implement this. <br>
   */
  protected abstract CertificateMgmtProtocol getDefaultProtocol();
}
