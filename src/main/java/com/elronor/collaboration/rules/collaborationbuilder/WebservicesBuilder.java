/*
 * Completes the "webservices" business protocol held by the working binary collaboration. The
 * process methods copy an incoming exchange point, reliable-messaging settings and
 * message-security settings onto that protocol; when the protocol has no object of the right kind,
 * a new one is created and attached. fillInExchangePoint uses a copy of the receiver's default
 * exchange point, or a fresh synchronous HTTP exchange point when metadata marks a synchronous
 * response. fillInTheBlanks runs completeBCForMessage, which works in a fixed order: synchronous
 * substitution, message security, handler WSDD, payload location, SOAP action, WS-RM fields, then
 * exchange point security. Every step reads and changes the same protocol object, reached through
 * getWorkingBinaryCollaboration().
 */
package com.elronor.collaboration.rules.collaborationbuilder;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.HostedParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.SynchronousExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.util.file.FileRegistry;
import com.elronor.webservices.collaboration.ws.PayloadLocation;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;
import com.elronor.webservices.soap.util.MessageUtil;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Builds the working binary collaboration for the webservices business protocol.
 */
public class WebservicesBuilder extends BaseBusinessProtocolBuilder {
    /**
     * Used only for debug output, and each use is guarded by isDebugEnabled, so log strings are
     * only built when debug logging is on.
     */
    private static final Logger logger = Logger.getLogger(WebservicesBuilder.class);

    /**
     * @return the name of the BusinessProtocol type that this builder handles
     */
    protected String getType() {
        // Must stay equal to the literal that isType, fillInExchangePoint and
        // substituteSynchronousExchangePoint compare against directly.
        return "webservices";
    }

    /**
     * @param bizProtocol BusinessProtocol
     * @return True if the given protocol is of the supported type.
     */
    protected boolean isType(BusinessProtocol bizProtocol) {
        // A null protocol gives false instead of an exception, and the comparison is
        // case-sensitive.
        return (bizProtocol != null && "webservices".equals(bizProtocol.getType()));
    }

    /**
     * Sets the given exchange point on the working business protocol if it is valid.
     */
    public void processExchangePoint(ExchangePoint exchangePoint) {
        // An exchange point that fails validation is ignored without error, so the protocol keeps
        // whatever exchange point it already had.
        if (isValidExchangePoint(exchangePoint)) {
            BusinessProtocol bizProtocol = getWorkingBinaryCollaboration().getBusinessProtocol();
            bizProtocol.setExchangePoint(exchangePoint);
        }
    }

    /**
     * @param exchangePoint
     */
    protected boolean isValidExchangePoint(ExchangePoint exchangePoint) {
        // Validity is decided by a newly built Webservices protocol, not by the working protocol
        // instance.
        return new Webservices().isValidExchangePoint(exchangePoint);
    }

    /**
     * @exception CollaborationBuilderException
     */
    public void fillInExchangePoint() throws CollaborationBuilderException {
        // The checks run in order: receiver, then protocol type, then the receiver's default
        // protocol. Each failure throws before anything is changed.
        Party receiver = getBinaryCollaborationBuilder().getReceiverParty();
        if (receiver == null) {
            throw new CollaborationBuilderException("Receiver Party is null");
        }

        BusinessProtocol ws = getWorkingBinaryCollaboration().getBusinessProtocol();
        // Unlike isType, a non-webservices protocol here is an error and not a false result.
        if (!ws.getType().equals("webservices")) {
            throw new CollaborationBuilderException("BusinessProtocol type is " + ws.getType() + ", should be "
                    + "webservices");
        }

        BusinessProtocol dbp = receiver.getDefaultBusinessProtocol();
        if (dbp == null) {
            final String excMsg = "Cannot fillInExchangePoint because Receiver Party "
                    + receiver.getPartyName() + " does not have a default BusinessProtocol";
            throw new CollaborationBuilderException(excMsg);
        }

        // The synchronous-response check comes before the default exchange point check, so a
        // synchronous response succeeds even when the receiver's default protocol has no exchange
        // point. An absent metadata value takes the asynchronous path.
        String isSyncResponse = getMessage().getMetadata("ws.IsSyncResponse");
        if (isSyncResponse != null && MessageUtil.parseBoolean(isSyncResponse) == true) {
            completeBCForSyncResponse();
            return;
        }

        ExchangePoint dep = dbp.getExchangePoint();
        if (dep == null) {
            throw new CollaborationBuilderException("Cannot fillInExchangePoint because Receiver Party "
                    + receiver.getPartyName() + " default BusinessProtocol does not contain an ExchangePoint");
        }
        // The working protocol stores the result of copy(), not the receiver's default exchange
        // point instance.
        ws.setExchangePoint((ExchangePoint)dep.copy());
    }

    /**
     * @param reliableMessaging
     */
    public void processReliableMessaging(ReliableMessaging reliableMessaging) {
        // A null argument leaves any existing reliable messaging settings as they are.
        if (reliableMessaging == null) {
            return;
        }

        // Only resend attempts and resend interval come from the argument. Every other field keeps
        // its value from the working protocol's object, or its default when that object is new.
        ReliableMessaging existing = getReliableMessaging();
        existing.setResendAttempts(reliableMessaging.getResendAttempts());
        existing.setResendInterval(reliableMessaging.getResendInterval());

        // This is needed when getReliableMessaging created a new object, which would otherwise
        // never be attached to the protocol.
        getWorkingBinaryCollaboration().getBusinessProtocol().setReliableMessaging(existing);
    }

    /**
     * @param messageSecurity
     */
    public void processMessageSecurity(MessageSecurity messageSecurity) {
        // A null argument leaves the current message security unchanged.
        if (messageSecurity == null) {
            return;
        }

        // existing is always a WebservicesMessageSecurity, so the casts of existing below cannot
        // fail. The WS-specific fields, such as body and attachment signing and encryption,
        // idrefs, XPaths, username token, credentials, users and RM flags, are copied only when
        // the argument is also that subtype. Otherwise they keep their earlier values.
        MessageSecurity existing = getMessageSecurity();
        existing.setEncryptMessage(messageSecurity.isEncryptMessage());
        existing.setEncryptionAlgorithm(messageSecurity.getEncryptionAlgorithm());
        existing.setEncryptionStrength(messageSecurity.getEncryptionStrength());
        existing.setEncryptionCertificateId(messageSecurity.getEncryptionCertificateId());
        existing.setPSEId(messageSecurity.getPSEId());
        existing.setSignMessage(messageSecurity.isSignMessage());
        existing.setDigestAlgorithm(messageSecurity.getDigestAlgorithm());
        
      //WS Security processing
        if(messageSecurity instanceof WebservicesMessageSecurity) {
           ((WebservicesMessageSecurity)existing).setSignAttachments(((WebservicesMessageSecurity)messageSecurity).isSignAttachments());
           ((WebservicesMessageSecurity)existing).setSignBody(((WebservicesMessageSecurity)messageSecurity).isSignBody());
           ((WebservicesMessageSecurity)messageSecurity).copyIdrefsToSign(existing);
           ((WebservicesMessageSecurity)messageSecurity).copyXpathsToSign(existing);
           ((WebservicesMessageSecurity)existing).setEncryptAttachments(((WebservicesMessageSecurity)messageSecurity).isEncryptAttachments());
           ((WebservicesMessageSecurity)existing).setEncryptBody(((WebservicesMessageSecurity)messageSecurity).isEncryptBody());
           ((WebservicesMessageSecurity)messageSecurity).copyIdrefsToEncrypt(existing);
           ((WebservicesMessageSecurity)messageSecurity).copyXpathsToEncrypt(existing);
           ((WebservicesMessageSecurity)existing).setUsernameToken(((WebservicesMessageSecurity)messageSecurity).getUsernameToken());
           ((WebservicesMessageSecurity)messageSecurity).copyCredentials(existing);
           ((WebservicesMessageSecurity)messageSecurity).copyWSBPUsers(existing);
           
           //Reliable Messaging values
           
           ((WebservicesMessageSecurity) existing).setEnableRM(((WebservicesMessageSecurity) messageSecurity).isEnableRM());
           ((WebservicesMessageSecurity) existing).setEnableRMAnonymousAddressing(((WebservicesMessageSecurity) messageSecurity).isEnableRMAnonymousAddressing());

        }

        // This reattaches existing, which matters when getMessageSecurity returned a new,
        // unattached instance.
        getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(existing);
    }

    /**
     * @exception CollaborationBuilderException
     */
    public final void fillInTheBlanks() throws CollaborationBuilderException {
        // Declared final, so subclasses change the completion steps through completeBCForMessage
        // and the helpers it calls.
        completeBCForMessage();
    }

    /**
     * Replaces the working exchange point with a synchronous one for a synchronous response.
     */
    protected void completeBCForSyncResponse() throws CollaborationBuilderException {
        // The synchronous exchange point is built first, but it is only set once the current
        // transport has passed the check below.
        ExchangePoint exchangePoint = getSynchronousExchangePoint();
        // SMTP and FTP exchange points cannot carry a synchronous response
        BusinessProtocol webservices = getWorkingBinaryCollaboration().getBusinessProtocol();
        ExchangePoint ep = webservices.getExchangePoint();
        if (ep != null) {
            String type = ep.getTransportType();
            // SMTP or FTP as the current transport aborts with an exception. A null current
            // exchange point skips the check and is simply replaced.
            if (type.equals(SmtpExchangePoint.TRANSPORT_TYPE)
                    || type.equals(FtpExchangePoint.TRANSPORT_TYPE)) {
                throw new CollaborationBuilderException(
                        "Cannot send synchronous response over ExchangePoint type: " + type);
            }
        }
        webservices.setExchangePoint(exchangePoint);
    }

    /**
     * builds out message security properties
     */
    protected void buildMessageSecurity() throws CollaborationBuilderException {
        // completeBCSecurity may set the PSEId first. The encryption and signing certificate ids
        // are then filled only where they are still null.
        WebservicesMessageSecurity sec = getMessageSecurity();
        completeBCSecurity(sec);
        setEncryptionProperties(sec);
        setSignatureProperties(sec);

        // This reattaches sec, since getMessageSecurity may have returned a new object when the
        // protocol held none or held a non-webservices one.
        getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(sec);
    }

    /**
     * Ensures that a valid handler config is available.
     * @throws CollaborationBuilderException if cannot get an AxisWSDDFile.
     */
    private void checkForHandlerConfig() throws CollaborationBuilderException {
        // A non-blank "AxisHandlerConfigWSDD" metadata value takes precedence over the protocol's
        // configured send file. For example, blank metadata and a protocol file "a" gives "a".
        Message msg = getMessage();
        String fileRegRef = null;
        if (StringUtil.isNullEmptyOrBlank(msg.getMetadata("AxisHandlerConfigWSDD"))) {
            fileRegRef = ((Webservices)getWorkingBinaryCollaboration().getBusinessProtocol())
                    .getWsddSendConfigFile();
        } else {
            fileRegRef = msg.getMetadata("AxisHandlerConfigWSDD");
        }

        // This fails when neither the metadata nor the protocol names a file.
        if (StringUtil.isNullEmptyOrBlank(fileRegRef)) {
            throw new CollaborationBuilderException("Cannot fillInTheBlanks because MetadataItem "
                    + "AxisHandlerConfigWSDD" + " is not set.");
        }

        // The name must resolve in the FileRegistry. A null result aborts the whole completion.
        File config = FileRegistry.getInstance().getFile(fileRegRef);
        if (config == null) {
            throw new CollaborationBuilderException(
                    "Cannot fillInTheBlanks because Axis Handler WSDD config file " + fileRegRef
                            + " could not be found in the FileRegistry");
        }

        ((Webservices)getWorkingBinaryCollaboration().getBusinessProtocol())
            .setWsddSendConfigFile(fileRegRef);
        // The chosen name is written back to both the protocol and the message so that they agree
        // afterwards.
        msg.setMetadata("AxisHandlerConfigWSDD", fileRegRef);
        
        if (logger.isDebugEnabled()) {
            logger.debug("Using WSDD: " + fileRegRef + " for message: " + msg.getCoreId());
        }
    }

    /**
     * Sets and logs the payload location to use for the message
     */
    private void setPayloadLocation() {
        // The first debug line shows the location before any override, and the second shows it
        // after.
        Message msg = getMessage();
        if (logger.isDebugEnabled()) {
            logger.debug("PayloadLocation: "
                    + ((Webservices)getWorkingBinaryCollaboration().getBusinessProtocol())
                            .getPayloadLocation() + " for message: " + msg.getCoreId());
        }

        // For content type "xml/mmd-ws", the protocol's payload location is kept whatever the Axis
        // payload metadata says.
        if (!StringUtil.isNullEmptyOrBlank(msg.getContentMimeType())
                && msg.getContentMimeType().equals("xml/mmd-ws")) {
            // The payload location of the business protocol is kept for this content type.
        } else if (shouldOverridePayloadLocation(msg)) {
            // Decision table: "AxisShouldAddPayload" not accepted by StringUtil.isTrue gives
            // DO_NOT_ATTACH_PAYLOAD. If it is true, "AxisAddPayloadAsAttachment" true gives
            // ATTACHMENT, and anything else gives SOAPBODY.
            if (!StringUtil.isTrue(msg.getMetadata("AxisShouldAddPayload"))) {
                ((Webservices)getWorkingBinaryCollaboration().getBusinessProtocol())
                        .setPayloadLocation(PayloadLocation.DO_NOT_ATTACH_PAYLOAD);
            } else if (StringUtil.isTrue(msg.getMetadata("AxisAddPayloadAsAttachment"))) {
                ((Webservices)getWorkingBinaryCollaboration().getBusinessProtocol())
                        .setPayloadLocation(PayloadLocation.ATTACHMENT);
            } else {
                ((Webservices)getWorkingBinaryCollaboration().getBusinessProtocol())
                        .setPayloadLocation(PayloadLocation.SOAPBODY);
            }

            // This is only logged when an override was actually applied.
            if (logger.isDebugEnabled()) {
                logger.debug("PayloadLocation: "
                        + ((Webservices)getWorkingBinaryCollaboration().getBusinessProtocol())
                                .getPayloadLocation() + " for message: "
                        + msg.getCoreId());
            }
        }
    }

    /**
     * Determines whether the message metadata dictates overriding the payload location of the
     * Businessprotocol.
     * @param msg
     * @return true if should override payload location
     */
    private boolean shouldOverridePayloadLocation(Message msg) {
        // Any non-blank value triggers an override, including one that isTrue rejects. Such a
        // value then leads to DO_NOT_ATTACH_PAYLOAD in setPayloadLocation.
        if (!StringUtil.isNullEmptyOrBlank(msg.getMetadata("AxisShouldAddPayload"))) {
            return true;
        }

        // With absent or blank metadata, the protocol's configured payload location stays.
        return false;
    }

    /**
     * Sets the soap action, if one exists
     */
    private void setSoapAction() {
        Message msg = getMessage();

        // A blank or missing "SOAPAction" leaves the protocol's existing soap action, which is
        // still logged below.
        String soapAction = msg.getMetadata("SOAPAction");
        if (!StringUtil.isNullEmptyOrBlank(soapAction)) {
            ((Webservices)getWorkingBinaryCollaboration().getBusinessProtocol())
                    .setSoapAction(soapAction);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("SoapAction: "
                    + ((Webservices)getWorkingBinaryCollaboration().getBusinessProtocol())
                            .getSoapAction() + " for message: " + msg.getCoreId());
        }
    }

    /**
     * fills in blanks for an encryption certificate id
     */
    private void setEncryptionProperties(WebservicesMessageSecurity security)
            throws CollaborationBuilderException {
        // handle encryption certificate id
        Party receiver = this.getBinaryCollaborationBuilder().getReceiverParty();
        // The receiver is required even when an encryption certificate id is already set, because
        // this check comes first.
        if (receiver == null) {
            throw new CollaborationBuilderException("Receiver Party is null");
        }
        // Only a null id is replaced. An empty id is kept as it is.
        if (security.getEncryptionCertificateId() == null) {
            security.setEncryptionCertificateId(receiver.getDefaultEncryptionCert());
        }
    }

    /**
     * fills in blanks for a signing certificate id
     */
    private void setSignatureProperties(WebservicesMessageSecurity security)
            throws CollaborationBuilderException {
        // handle signing certificate id
        Party sender = this.getBinaryCollaborationBuilder().getSenderParty();
        // The sender is required even when a signing certificate id is already present.
        if (sender == null) {
            throw new CollaborationBuilderException("Sender Party is null");
        }
        // The sender's default signing certificate fills only a null id.
        if (security.getSigningCertificateId() == null) {
            security.setSigningCertificateId(sender.getDefaultSigningCert());
        }
    }

    /**
     * Retrieves the message security of the 'working' bc.
     * @return WebservicesMessageSecurity
     */
    protected WebservicesMessageSecurity getMessageSecurity() {
        // If the protocol holds no security object, or one of another type, a new unattached
        // WebservicesMessageSecurity is returned. That new object does not carry over the old
        // object's values, and callers must set it back on the protocol.
        MessageSecurity messageSecurity = getWorkingBinaryCollaboration().getBusinessProtocol()
                .getMessageSecurity();
        
        if(messageSecurity != null && messageSecurity instanceof WebservicesMessageSecurity) 
            return (WebservicesMessageSecurity)messageSecurity;
        else
            return new WebservicesMessageSecurity();
    }

    /**
     * return a reliable messaging instance for this builder
     */
    protected ReliableMessaging getReliableMessaging() {
        // A new instance is not attached here. Callers must set it on the protocol themselves.
        ReliableMessaging reliableMessaging = getWorkingBinaryCollaboration().getBusinessProtocol()
                .getReliableMessaging();

        return (reliableMessaging == null) ? new ReliableMessaging() : reliableMessaging;
    }

    /**
     * Returns a synchronous ExchangePoint.
     * @return com.elronor.collaboration.transport.ExchangePoint
     */
    protected ExchangePoint getSynchronousExchangePoint() {
        // Each call returns a new instance with enabled and backup turned on, so nothing is shared
        // between collaborations.
        HttpExchangePoint ep = new SynchronousExchangePoint();
        ep.setEnabled(true);
        ep.setDoBackup(true);
        return ep;
    }

    /**
     * complete the message security by analyzing the given MessageSecurity
     * @param msgSecurity The MessageSecurity to complete
     * @exception CollaborationBuilderException
     */
    protected void completeBCSecurity(MessageSecurity msgSecurity)
            throws CollaborationBuilderException {

        // A null security object is left alone, and no PSEId is set.
        if (msgSecurity == null) {
            return;
        }

        // A local or sponsored sender supplies its own PSEId.
        Party sender = getBinaryCollaborationBuilder().getSenderParty();
        // Only local or sponsored senders are treated as HostedParty to supply a PSEId. For other
        // senders the PSEId stays as already set.
        if (sender.isLocal() || sender.isSponsored()) {

            PSEId pseid = ((HostedParty)sender).getPseId();
            // A null PSEId does not overwrite a PSEId that was copied earlier.
            if (pseid != null) {
                msgSecurity.setPSEId(pseid);
            }
        }
    }

    /**
     * completeBCForMessage Create a "concrete"
     * BinaryCollaboration (send protocol).
     */
    protected void completeBCForMessage() throws CollaborationBuilderException {

        // For a reply to a synchronous invocation, use a synchronous ExchangePoint
        // on the working BC
        substituteSynchronousExchangePoint();

        // This runs after the synchronous substitution, and fillInWSRMBlanks runs after both. That
        // later step reads the attached message security and tests for a SynchronousExchangePoint,
        // so its result depends on these steps having run first.
        buildMessageSecurity();
        
        // If this throws, payload location, SOAP action, WS-RM and exchange point security are all
        // left unset.
        checkForHandlerConfig();

        // sets the payload location
        setPayloadLocation();

        // sets the soap action
        setSoapAction();

        // This must follow buildMessageSecurity, because it reads the RM flags from the message
        // security attached to the protocol.
        fillInWSRMBlanks();

        // Set the exchange point security.
        ExchangePoint exchangePt = getWorkingBinaryCollaboration().getBusinessProtocol()
                .getExchangePointIfEnabled();
        // Security is applied only to the exchange point returned by getExchangePointIfEnabled,
        // and only when the base class says it is required.
        if (isExchangePointSecurityRequired(exchangePt)) {
            setExchangePointSecurity(exchangePt);
        }

    }

    /**
     * If the the message is a reply to a synchronous invocation then its necessary for
     * the Synchronous exchange point to be set
     */
    private void substituteSynchronousExchangePoint() {

        // All of these must hold: the exchange point is HTTP but not already synchronous, the
        // protocol type is webservices, the direction is "Outbound", and both "ConnectionId" and
        // "ChildToMessageCoreId" metadata are non-blank.
        ExchangePoint exchangePt = getWorkingBinaryCollaboration().getBusinessProtocol()
                .getExchangePointIfEnabled();
        if (exchangePt instanceof HttpExchangePoint && !(exchangePt instanceof SynchronousExchangePoint)
                && "webservices".equals(getWorkingBinaryCollaboration()
                    .getBusinessProtocol().getType()) && getMessage().getDirection()
                    .equals("Outbound")
                && !StringUtil.isNullEmptyOrBlank(getMessage().getMetadata("ConnectionId"))
                && !StringUtil.isNullEmptyOrBlank(getMessage().getMetadata("ChildToMessageCoreId"))) {
            if (logger.isDebugEnabled()) {
                logger.debug("changing from " + exchangePt.getClass().getSimpleName()
                        + " to SynchronousExchangePoint for synchronous reply");
            }
            // This goes through processExchangePoint, so the synchronous exchange point is set
            // only if Webservices validation accepts it.
            processExchangePoint(getSynchronousExchangePoint());
        }
    }

    /**
     * Reliable Messaging processing.
     */
    private void fillInWSRMBlanks() {
        // The cast assumes the working protocol is a Webservices instance.
        Webservices currentBp = (Webservices) getWorkingBinaryCollaboration().getBusinessProtocol();
        MessageSecurity messageSecurity = currentBp.getMessageSecurity();

        if (messageSecurity instanceof WebservicesMessageSecurity && !(currentBp.getExchangePoint() 
                instanceof SynchronousExchangePoint) && ((WebservicesMessageSecurity)
                messageSecurity).isEnableRM() && !((WebservicesMessageSecurity)
                messageSecurity).isEnableRMAnonymousAddressing()) {
            // With RM enabled, anonymous addressing off and a non-synchronous exchange point, the
            // protocol gets reliable messaging with resend tasks disabled. A new object is created
            // when none was attached.
            ReliableMessaging reliableMessaging = getReliableMessaging();
            reliableMessaging.setEnableResendTasks(false);
            currentBp.setReliableMessaging(reliableMessaging);
        }

        /*
         * If the collaboration is not synchronous then copy the incomplete sequence behavior
         * from the business protocol of the persisted source exchange point to the working BP.
         */
        if (!(currentBp.getExchangePoint() instanceof SynchronousExchangePoint)) {
            // For any non-synchronous exchange point, whether or not RM is enabled, the protocol
            // instance is looked up from the exchange point's source exchange point. Its
            // incomplete sequence behavior is then copied onto the working protocol.
            Webservices persistedWebservicesBp = (Webservices) BusinessProtocol
                    .getInstance(currentBp.getExchangePoint().getSourceExchangePoint());
            currentBp.setIncompleteSequenceBehavior(
                    persistedWebservicesBp.getIncompleteSequenceBehavior());
        }
    }

    /**
     * For a local receiver, sets the integration PSE as primary and secondary PSE of the
     * exchange point's X509 credentials; otherwise defers to the base implementation.
     * @throws CollaborationBuilderException when the exchange point security cannot be set
     */
    protected void setExchangePointSecurity(ExchangePoint exchangePoint)
            throws CollaborationBuilderException {

        // A null or non-local receiver falls through to the base behaviour.
        Party receiver = getBinaryCollaborationBuilder().getReceiverParty();

        if (receiver != null && receiver.isLocal()) {
            // This follows the base helpers from the exchange point's security to its credentials
            // to the X509 credentials. Both primary and secondary PSE are then set to the
            // integration PSE id.
            X509CertificateCredentials certificateCredentials = getX509Credentials(getCredentials(getExchangePointSecurity(exchangePoint)));
            certificateCredentials.setPseId(PSE.getIntegrationPse().getId());
            certificateCredentials.setSecondaryPseId(PSE.getIntegrationPse().getId());
        } else {
            super.setExchangePointSecurity(exchangePoint);
        }
    }
}
