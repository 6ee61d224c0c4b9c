package com.elronor.webservices.protocols.ws2.util;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.auth.AuthenticationResultCode;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.events2.TransportUserEventGenerator;
import com.elronor.webservices.collaboration.ws.WSBPUser;
import com.elronor.webservices.collaboration.ws.WSBPUserManager;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;
import com.elronor.webservices.protocols.as4.AS4Util;

import java.io.IOException;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.namespace.QName;

import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;
import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.message.token.UsernameToken;
import org.w3c.dom.Element;

/**
 * Used by WSS4J to get passwords for UsernameTokens and private keys.
 * <p>
 * UsernameToken callbacks supply the configured password for outbound
 * messages and authenticate the user for inbound messages. Signature and
 * decryption callbacks look up the private key password of the certificate
 * named by the identifier and remember that certificate in
 * EncryptionCertificateHolder.
 * </p>
 */
public class PasswordCallbackHandler implements CallbackHandler
{
  /** Log4j Logger */
  private static final Logger logger =
      Logger.getLogger("com.elronor.webservices.protocols.ws2.util.PasswordCallbackHandler");

  /**
   * Callbacks are handled in order. The first failure throws, and any later callbacks in the array
   * are left unhandled.
   */
  @Override
  public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
  {
    for (Callback callback : callbacks)
    {
      if (!(callback instanceof WSPasswordCallback))
      {
        logger.error("Unrecognized Callback: " + callback.getClass().getName());

        // No other callback are currently supported
        throw new UnsupportedCallbackException(callback, "Unrecognized Callback: "
            + callback.getClass().getName());
      }

      WSPasswordCallback pc = (WSPasswordCallback) callback;

      // A blank identifier is rejected before usage is examined. For usage 1 the error text
      // becomes "Decryption failed" instead.
      if (StringUtil.isNullEmptyOrBlank(pc.getIdentifier()))
      {
        String errorMessage = "Invalid callback. No identifier.";
        if (1 == pc.getUsage())
        {
          errorMessage = "Decryption failed";
        }
        logger.error(errorMessage);
        throw new UnsupportedCallbackException(pc, errorMessage);
      }

      // USERNAME_TOKEN is the digested form and USERNAME_TOKEN_UNKNOWN the plain-text form, as
      // setMessageMetadata records.
      if (pc.getUsage() == WSPasswordCallback.USERNAME_TOKEN_UNKNOWN
          || pc.getUsage() == WSPasswordCallback.USERNAME_TOKEN)
      {
        /*
         * For USERNAME_TOKEN, pass the right password. The setting of the
         * pc.setpassword is taken care of in next step.
         */
        handleUsernameToken(pc);
      }
      else if (pc.getUsage() == WSPasswordCallback.SIGNATURE
          || pc.getUsage() == WSPasswordCallback.DECRYPT)
      {
        /* Signature and decryption callbacks need a private key password. */
        handleKeyName(pc);
      }
      else
      {
        logger.error("Unsupported Callback: " + pc.getUsage());
        throw new UnsupportedCallbackException(callback, "Unsupported Callback: " + pc.getUsage());
      }

    }
  }

  private void handleUsernameToken(WSPasswordCallback pc) throws UnsupportedCallbackException
  {
    // Direction is taken from the current Axis message flow, not from the callback.
    if (isOutboundMessage(pc))
    {
      pc.setPassword(getPassword(pc));
    }
    else
    {
      validatePassword(pc);
    }
  }

  /**
   * Returns the configured password for the callback's user, taken from the
   * outbound credentials or the inbound users of the business protocol.
   * 
   * @param pc The WSPasswordCallback that provides the username/password,
   *          present in the response from the external endpoint and the message
   *          object inside the pc
   * @return The password
   * @throws UnsupportedCallbackException
   */
  private String getPassword(WSPasswordCallback pc) throws UnsupportedCallbackException
  {

    // Outbound messages take the business protocol from the binary collaboration. Inbound messages
    // resolve it from the consumption exchange point.
    boolean isOutbound = isOutboundMessage(pc);
    BusinessProtocol businessProtocol =
        isOutbound ? getCollaborationMessage(pc).getBinaryCollaboration().getBusinessProtocol() : BusinessProtocol
            .getInstance(getCollaborationMessage(pc).getConsumptionExchangePoint());
    WebservicesMessageSecurity messageSecurity =
        (WebservicesMessageSecurity) businessProtocol.getMessageSecurity();
    return isOutbound ? getOutboundPassword(pc, messageSecurity) : getInboundPassword(pc, businessProtocol,
        messageSecurity);
  }

  /**
   * For inbound messages, returns the password of the user whose name matches
   * that in the user id sent with the message
   */
  private String getInboundPassword(WSPasswordCallback pc, BusinessProtocol businessProtocol,
      WebservicesMessageSecurity messageSecurity) throws UnsupportedCallbackException
  {
    // The first user whose credentials carry exactly this username wins. Users without credentials
    // are skipped.
    List<WSBPUser> list = messageSecurity.getWsbpUsers();
    for (WSBPUser item : list)
    {
      // look for the user named in the UsernameToken
      UsernamePasswordCredentials upc = item.getUsernamePasswordCredentials();
      if (upc != null && pc.getIdentifier().equals(upc.getUsername()))
      {
        // authenticate the user against its policy
        WSBPUserManager wsbpUserManager = new WSBPUserManager("trading");
        // For a digest whose check succeeds, this is the configured password. For plain text, or a
        // failed digest check, it is whatever password the callback already holds.
        String password = getPwdForAuthentication(pc, upc.getPassword());
        AuthenticationResultCode authenticationResultCode =
            wsbpUserManager.authenticate(item, pc.getIdentifier(), password, businessProtocol.getExchangePoint()
                .getUrl());

        // UsernamePassword authentication did not
        // succeed, set Error code for this
        // message
        if (authenticationResultCode != AuthenticationResultCode.OK)
        {
          // Any result other than OK rejects the callback.
          throw new UnsupportedCallbackException(pc,
              "User, password or policy is not valid or has expired or been disabled");
        }

        // match found, do some more security checks
        Message message = getCollaborationMessage(pc);

        // To verify that UsernameToken and signature
        // makes same identification
        if (pc.getPassword() != null && pc.getPassword().equals(item.getPassword()))
        {

          // To identify the sender of message using UsernameToken
          if (message.getSenderPartyId() == null)
          {
            // If the message is from a sender
            // other than the user assigned to
            // the partnership get the party from
            // WS-Addressing and check if the
            // party in WS-Addressing has an
            // UsernameToken by that party name
            if (!messageSecurity.getOwnerWSBPUsers(businessProtocol.getOwningParty()).contains(item))
            {
              // Users belonging to the owning party never assign a sender here.
              MessageContext msgContext = this.getMessageContext(pc);
              // getPartyIdFromAddressing returns null on any lookup failure. An unresolvable From
              // address is therefore treated like no sender, and the party of the UsernameToken
              // user is used.
              if (msgContext == null || msgContext.getFrom() == null || getPartyIdFromAddressing(msgContext) == null)
              {
                /*
                 * No sender known from WS-Addressing, so the party of the
                 * UsernameToken user becomes the sender
                 */
                message.setSenderPartyId(item.getParty().getId());
                // The party's default routing id is used as the sender routing id.
                message.setSenderRoutingId(item.getParty().getDefaultRoutingId());
                if (logger.isDebugEnabled())
                {
                  logger.debug("Set the sender party id of the message to: " + item.getParty().getId().toString());
                }
              }
              else
              {
                // Make sure party from ws-addressing
                // match party in UsernameToken
                if (!(getPartyIdFromAddressing(msgContext).equals(item.getParty().getId())))
                {
                  // On mismatch the message's sender is left unset before rejecting.
                  String errorDetail = "UsernameToken and addressing point to different senders.";
                  logger.error(errorDetail);
                  setErrorDetail(message, businessProtocol, errorDetail);
                  throw new UnsupportedCallbackException(pc, "UsernameToken authentication: validation has failed");
                }
              }
            }
          }
          else
          {
            // Check if UsernameToken owner
            // party id and the X509
            // signature are the same.
            String x509TokenOwnerPartyId = message.getMetadata("WSX509TokenOwnerPartyId");
            // A blank or missing signature owner skips this check. Otherwise it must equal the
            // user's party id as a string.
            if (!StringUtil.isNullEmptyOrBlank(x509TokenOwnerPartyId))
            {
              if (!x509TokenOwnerPartyId.equals(item.getParty().getId().toString()))
              {
                // UsernameToken and the Signature
                // identify different owners.
                message.setSenderPartyId(null);
                message.setSenderRoutingId((RoutingId) null);
                String errorDetail =
                    "Unable to identify sender, X509 digital signature authentication and UsernameToken identify different parties.";

                logger.error(errorDetail);
                setErrorDetail(message, businessProtocol, errorDetail);
                throw new UnsupportedCallbackException(pc, "UsernameToken authentication: validation has failed");
              }
            }
          }
        }
        // The configured password is returned, not the received one.
        return item.getPassword();
      }
    }

    // No matching user is audited as an unknown user. The exception text is the same as for a
    // failed authentication.
    logger.error("UsernameToken enabled but no username configured.");

    // Audit fail event for username token
    new TransportUserEventGenerator("WebServices").publishAuditEvent(AuthenticationResultCode.FAILED_USER_UNKNOWN,
        businessProtocol.getExchangePoint().getUrl());

    throw new UnsupportedCallbackException(pc,
        "User, password or policy is not valid or has expired or been disabled");
  }

  /**
   * If the message is outbound, returns the password for the
   * client-side-policy-owner
   */
  private String getOutboundPassword(WSPasswordCallback pc, WebservicesMessageSecurity messageSecurity)
      throws UnsupportedCallbackException
  {
    // check if any credentials are configured at all
    if (messageSecurity.getCredentials() == null || messageSecurity.getCredentials().size() == 0
        || StringUtil.isNullEmptyOrBlank(messageSecurity.getCredentials().get(0)
            .getUsername()))
    {
      logger.error("UsernameToken enabled but no username configured.");
      throw new UnsupportedCallbackException(pc, "UsernameToken enabled but no username configured.");
    }

    // Find password for the corresponding username.
    List<UsernamePasswordCredentials> list = messageSecurity.getCredentials();
    for (UsernamePasswordCredentials item : list)
    {
      // Usernames match exactly and are case-sensitive. The first match wins.
      if (pc.getIdentifier().equals(item.getUsername()))
      {
        return item.getPassword();
      }
    }

    logger.error("UsernameToken enabled but no username configured.");
    throw new UnsupportedCallbackException(pc, "UsernameToken enabled but no username configured.");
  }

  /**
   * Defines whether this is an Outbound iteration or not
   * 
   * @param pc The WSPasswordCallback that provides the username/password,
   *          present in the response from the external endpoint and the message
   *          object inside the pc
   * @return {@code true} if this is an outbound message {@code false}
   *         otherwise
   * @throws UnsupportedCallbackException
   */
  private boolean isOutboundMessage(WSPasswordCallback pc) throws UnsupportedCallbackException
  {
    // pc get Message metadata and check the flow
    MessageContext msgContext = getMessageContext(pc);

    // Only OUT_FLOW and OUT_FAULT_FLOW count as outbound. Every other flow, including the inbound
    // fault flow, is treated as inbound.
    return (msgContext.getFLOW() == MessageContext.OUT_FLOW || msgContext.getFLOW() == MessageContext.OUT_FAULT_FLOW);
  }

  /**
   * Retrieves the collaboration message from the current Axis message context
   * 
   * @param pc The WSPasswordCallback that provides the username/password,
   *          present in the response from the external endpoint and the message
   *          object inside the pc
   * @return The Collaboration Message
   * @throws UnsupportedCallbackException
   */
  private Message getCollaborationMessage(WSPasswordCallback pc) throws UnsupportedCallbackException
  {
    MessageContext msgContext = getMessageContext(pc);
    // The collaboration message must already be stored under "ci.message". If it is missing, the
    // callback fails.
    Message ciMsg = (Message) msgContext.getProperty("ci.message");
    if (ciMsg == null)
    {
      logger.error("Error retrieving current Interchange Message");
      throw new UnsupportedCallbackException(pc, "Error retrieving current Interchange Message");
    }

    return ciMsg;
  }

  /**
   * gets MessageContext associated with the message being processed
   * 
   * @param pc The WSPasswordCallback that provides the username/password,
   *          present in the response from the external endpoint and the message
   *          object inside the pc
   * @return the MessageContext associated with the message being processed
   * @throws UnsupportedCallbackException
   */
  private MessageContext getMessageContext(WSPasswordCallback pc) throws UnsupportedCallbackException
  {
    // The context is bound to the current thread. It is null when this runs outside Axis message
    // processing.
    MessageContext msgContext = MessageContext.getCurrentMessageContext();
    if (msgContext == null)
    {
      logger.error("Error retrieving current Axis message context");
      throw new UnsupportedCallbackException(pc, "Error retrieving current Axis message context");
    }

    return msgContext;
  }

  /**
   * Validates the PlainPassword or PasswordDigest sent in the UsernameToken
   * <p>
   * This method will throw an exception if the password is invalid
   * </p>
   * 
   * @param pc The WSPasswordCallback that provides the username/password,
   *          present in the response from the external endpoint and the message
   *          object inside the pc
   * @throws UnsupportedCallbackException
   */
  private void validatePassword(WSPasswordCallback pc) throws UnsupportedCallbackException
  {
    // The username and password type metadata is recorded before the response check and before
    // validation. It is therefore present even when authentication is skipped or fails.
    setMessageMetadata(pc);

    // Ignores username token authentication for synchronous response
    Message message = getCollaborationMessage(pc);
    // Synchronous responses skip authentication entirely and leave the callback's password unset.
    if (Util.isResponseMessage(message))
    {
      logger.info("Ignoring the Username token authentication for the synchronous response.");
      return;
    }
    // Password is digested.
    if (pc.getUsage() == WSPasswordCallback.USERNAME_TOKEN)
    {
      // We lookup the password, but do NOT need to do a comparison. Method
      // getPassword
      // would have thrown an exception if validation failed
      pc.setPassword(getPassword(pc));
    }
    else
    {
      // For plain text the received password must be non-blank and equal the configured one.
      // getPassword also authenticates the user against its policy first.
      String receivedPassword = pc.getPassword();
      if (StringUtil.isNullEmptyOrBlank(receivedPassword))
      {
        logger.error("Received empty password in UsernameToken. user: " + pc.getIdentifier());
        throw new UnsupportedCallbackException(pc, "UsernameToken authentication: validation has failed");
      }
      if (!receivedPassword.equals(getPassword(pc)))
      {
        logger.error("Received invalid password in UsernameToken. user: " + pc.getIdentifier());
        throw new UnsupportedCallbackException(pc, "UsernameToken authentication: validation has failed");
      }
    }
  }

  /**
   * For a digested UsernameToken, sets the given password on the callback if
   * its digest with the token's Nonce and Created values matches the received
   * digest, then returns the callback's password
   * 
   * @param pc The WSPasswordCallback that provides the username/password,
   *         present in the response from the external endpoint and the message
   *         object inside the pc
   * @return the callback's password
   */
  private String getPwdForAuthentication(WSPasswordCallback pc, String password)
      throws UnsupportedCallbackException
  {
    if (pc.getUsage() == WSPasswordCallback.USERNAME_TOKEN)
    {
      // Password is digested
      try
      {
        Message message = getCollaborationMessage(pc);
        UsernameToken ut = null;
        // AS4 messages may already carry a parsed token in the "UsernameToken" property. If none
        // is there, the token is read from the SOAP security header.
        if (AS4Util.isAS4Message(message))
        {
          MessageContext msgContext = getMessageContext(pc);
          ut = (UsernameToken) msgContext.getProperty("UsernameToken");

        }

        // Fall back to reading the UsernameToken from the SOAP security header
        if (ut == null)
        {
          final QName secQNames =
              new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");
          final QName untQNames =
              new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                  "UsernameToken");

          // A missing header, Security element or UsernameToken throws here. The catch below turns
          // that into a generic validation failure.
          ut = new UsernameToken((Element) getMessageContext(pc).getEnvelope().getHeader()
              .getFirstChildWithName(secQNames).getFirstChildWithName(untQNames));
        }
        // The digest is computed from the token's Nonce and Created values and the configured
        // password. On a mismatch the callback keeps its existing password, and that is what gets
        // returned.
        String passDigest = UsernameToken.doPasswordDigest(ut.getNonce(), ut.getCreated(), password);
        if (passDigest.equals(ut.getPassword()))
          pc.setPassword(password);
      }
      catch (Exception e)
      {
        logger.error("Could not read UsernameToken header. user: " + pc.getIdentifier(), e);
        throw new UnsupportedCallbackException(pc, "UsernameToken authentication: validation has failed");
      }
    }
    return pc.getPassword();
  }

  /**
   * Sets the private key password of the certificate named by the identifier
   * 
   * @param pc The WSPasswordCallback that provides the username/password,
   *          present in the response from the external endpoint and the message
   *          object inside the pc
   */
  private void handleKeyName(WSPasswordCallback pc) throws UnsupportedCallbackException
  {
    try
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Looking up privateKeyPassword for: " + pc.getIdentifier());
      }

      // Remove the first "key" from the identifier
      String identifier = pc.getIdentifier().replaceFirst("key", "");
      CertificateId certificateId = PseCrypto.toCertificateId(identifier);
      // Keep the last encryption certificate ID for this thread.
      EncryptionCertificateHolder.set(certificateId);

      pc.setPassword(PSE.getPrivateKeyPassword(certificateId));
    }
    catch (Exception e)
    {
      // Any failure is logged only at debug level and is rethrown with the exception's text.
      logger.debug("Unexpected exception looking up privateKeyPassword for: " + pc.getIdentifier(), e);
      throw new UnsupportedCallbackException(pc, "Unexpected error " + e);
    }
  }

  /**
   * sets the collaboration message context with the metadata : 1. for
   * usernametoken
   * 
   * @param pc The WSPasswordCallback that provides the username/password,
   *          present in the response from the external endpoint and the message
   *          object inside the pc
   * @throws UnsupportedCallbackException
   */
  private void setMessageMetadata(WSPasswordCallback pc) throws UnsupportedCallbackException
  {

    // Metadata is written only for inbound messages.
    if (!isOutboundMessage(pc))
    {
      Message message = getCollaborationMessage(pc);
      if (message != null)
      {
        message.setMetadata("WSUsernameTokenUser", pc.getIdentifier());
        message.setMetadata("WSUsernameTokenPasswordType", pc.getUsage() == WSPasswordCallback.USERNAME_TOKEN ? "PasswordDigest" : "PasswordText");
      }
    }

  }

  /**
   * Get the PartyId for a sender whose user name is the EndpointReference
   * Address of the Axis MessageContext
   * 
   * @param msgContext
   * @return the PartyId of the endpoint reference address in addressing headers
   */
  private PartyId getPartyIdFromAddressing(MessageContext msgContext)
  {
    try
    {
      // get party manager
      PartyManager partyManager = PartyManagerFactory.getPartyManager();

      // get party from the sender address
      Party party =
          partyManager
              .getPartyByRoutingId(new RoutingId(null, msgContext.getFrom().getAddress()));

      return party.getId();
    }
    catch (Exception e)
    {
      return null;
    }

  }

  /**
   * Sets error description into message metadata for as4
   * 
   * @param msg
   * @param bp
   * @param errorDetail
   */
  private void setErrorDetail(Message msg, BusinessProtocol bp, String errorDetail)
  {
    // Only AS4 business protocols receive the error description.
    if (bp != null && "AS4".equals(bp.getType()))
    {
      msg.setMetadata("ebXML.Error.Description", errorDetail);
    }
  }
}
