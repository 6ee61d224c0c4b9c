package com.elronor.collaboration.rules.collaborationbuilder;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.HostedParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpsExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.SynchronousExchangePoint;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.webservices.collaboration.as4.AS4;
import com.elronor.webservices.collaboration.ws.PayloadLocation;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;
import com.elronor.webservices.protocols.as4.AS4Util;
import com.elronor.webservices.soap.util.MessageUtil;

import java.io.FileNotFoundException;

import org.apache.log4j.Logger;

/**
 *  AS4Builder class.
 *
 *
 */
public class AS4Builder extends BaseBusinessProtocolBuilder {

    private static final Logger logger = Logger.getLogger(AS4Builder.class);

	/**
	 * Fill in exchangePoint method.
	 *<br><br>
	 * Determine the exchangePoint based on whether the message is an AS4 sync response or not:<br>
	 * Yes - use a synchronous exchange point<br>
	 * No - use a copy of the default BP exchangePt<br>
	 *
	 * @exception CollaborationBuilderException.
	 */
	@Override
    public void fillInExchangePoint() throws CollaborationBuilderException {
		// This stays null on the sync-response path; it is only read in the asynchronous branch.
		ExchangePoint dep = null;

		Party receiver = getBinaryCollaborationBuilder().getReceiverParty();
		if (receiver == null) {
			throw new CollaborationBuilderException("Receiver Party is null");
		}

		BusinessProtocol as4 = getWorkingBinaryCollaboration().getBusinessProtocol();
		if (!as4.getType().equals("AS4")) {
			throw new CollaborationBuilderException("BusinessProtocol type is " + as4.getType() +
					", should be " + "AS4");
		}
		// This check runs before the sync-response branch, so a receiver without a default
		// BusinessProtocol fails even when the synchronous exchange point would be used.
		BusinessProtocol dbp = receiver.getDefaultBusinessProtocol();
		if (dbp == null) {
			throw new CollaborationBuilderException("Cannot fillInExchangePoint because Receiver " +
					"Party " + receiver.getPartyName() + " does not have a default " +
					"BusinessProtocol");
		}

		// The sync-response flag is parsed only when the metadata is present. A missing value
		// means an asynchronous send that uses a copy of the receiver's default exchange point.
		String isSyncResponse = this.getMessage().getMetadata("ws.IsSyncResponse");
		if (isSyncResponse != null && MessageUtil.parseBoolean(isSyncResponse)) {
			completeBCForSyncResponse();
		} else {
			dep = dbp.getExchangePoint();
			if (dep == null) {
				throw new CollaborationBuilderException("Cannot fillInExchangePoint because " +
						"Receiver Party " + receiver.getPartyName() + " default BusinessProtocol " +
						"does not contain an ExchangePoint");
			}
			// The working collaboration gets a copy, so later changes to its exchange point, such
			// as credentials, are not made on the instance held by the receiver's default
			// BusinessProtocol.
			as4.setExchangePoint((ExchangePoint)dep.copy());
		}
	}

	/**
	 * Process exchangePoint method.
	 *
	 * @param exchangePoint The ExchangePoint to process.
	 */
	@Override
    public void processExchangePoint(ExchangePoint exchangePoint) {

		// An exchange point that AS4 rejects is ignored and the working BP keeps its current one.
		if (isValidExchangePoint(exchangePoint)) {
			BusinessProtocol bizProtocol = getWorkingBinaryCollaboration().getBusinessProtocol();
			bizProtocol.setExchangePoint(exchangePoint);
		}
	}

	/**
	 * Process reliableMessaging method. Sets the property values from the passed in reliableMessaging
	 * bean. If a reliableMessaging bean does not exist a new ReliableMessaging is created with default
	 * values for resendAttempts and resendInterval.
	 *
	 * @param reliableMessaging The reliableMessaging bean to set properties from.
	 * @exception CollaborationBuilderException
	 */
	@Override
    public void processReliableMessaging(ReliableMessaging reliableMessaging) throws CollaborationBuilderException {
		// A null argument leaves the working BP's ReliableMessaging as it was. Nothing is created
		// or set back.
		if (reliableMessaging == null) {
			return;
		}

		// Set the properties.
		ReliableMessaging existing = getReliableMessaging();
		// Only attempts and interval are copied. Any other settings on the existing or newly
		// created instance keep their values.
		existing.setResendAttempts(reliableMessaging.getResendAttempts());
		existing.setResendInterval(reliableMessaging.getResendInterval());

		// Now set back in the working collaboration.
		getWorkingBinaryCollaboration().getBusinessProtocol().setReliableMessaging(existing);
	}

	/**
	 * Sets the MessageSecurity object on the working BusinessProtocol.
	 *
	 * @param messageSecurity The MessageSecurity object to set
	 * @exception CollaborationBuilderException
	 */
	@Override
    public void processMessageSecurity(MessageSecurity messageSecurity) throws CollaborationBuilderException {
		if (messageSecurity == null) {
			return;
		}

		// This is always a WebservicesMessageSecurity, so the casts of existing below cannot fail.
		// A plain MessageSecurity on the BP is not merged; it is replaced by a fresh default
		// instance.
		MessageSecurity existing = getMessageSecurity();

		// Set all base MessageSecurity elements
		existing.setEncryptMessage(messageSecurity.isEncryptMessage());
		existing.setEncryptionAlgorithm(messageSecurity.getEncryptionAlgorithm());
		existing.setEncryptionStrength(messageSecurity.getEncryptionStrength());
		existing.setEncryptionCertificateId(messageSecurity.getEncryptionCertificateId());
		existing.setPSEId(messageSecurity.getPSEId());
		existing.setSignMessage(messageSecurity.isSignMessage());
		existing.setDigestAlgorithm(messageSecurity.getDigestAlgorithm());

		// Set all WebservicesMessageSecurity elements
		if (messageSecurity instanceof WebservicesMessageSecurity) {
			((WebservicesMessageSecurity)existing).setSignAttachments(
					((WebservicesMessageSecurity)messageSecurity).isSignAttachments());
			((WebservicesMessageSecurity)existing).setSignBody(
					((WebservicesMessageSecurity)messageSecurity).isSignBody());
			((WebservicesMessageSecurity)messageSecurity).copyIdrefsToSign(existing);
			((WebservicesMessageSecurity)messageSecurity).copyXpathsToSign(existing);
			((WebservicesMessageSecurity)existing).setEncryptAttachments(
					((WebservicesMessageSecurity)messageSecurity).isEncryptAttachments());
			((WebservicesMessageSecurity)existing).setEncryptBody(
					((WebservicesMessageSecurity)messageSecurity).isEncryptBody());
			((WebservicesMessageSecurity)messageSecurity).copyIdrefsToEncrypt(existing);
			((WebservicesMessageSecurity)messageSecurity).copyXpathsToEncrypt(existing);
			((WebservicesMessageSecurity)existing).setUsernameToken(
					((WebservicesMessageSecurity)messageSecurity).getUsernameToken());
			((WebservicesMessageSecurity)messageSecurity).copyCredentials(existing);
			((WebservicesMessageSecurity)messageSecurity).copyWSBPUsers(existing);
		}

		// Now set back in the working collaboration.
		getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(existing);
	}

	/**
	 * Fill in all the blanks from the BP properties to the working BinaryCollaboration for a
	 * message.
	 *
	 * @exception CollaborationBuilderException
	 */
	@Override
    public void fillInTheBlanks() throws CollaborationBuilderException {
		completeBCForMessage();
	}

	/**
	 * Determines if it's valid for the specified ExchangePoint to be used.
	 *
	 * @param exchangePoint The ExchangePoint to check the validity of.
	 * @return &nbsp;
	 */
	@Override
    public boolean isValidExchangePoint(ExchangePoint exchangePoint) {
		 // A new AS4 instance is used only to validate. The working BP's own settings take no part
		 // in the decision.
		 AS4 as4 = new AS4();
		return as4.isValidExchangePoint(exchangePoint);
	}

	/**
     * Returns the type of the AS4 BusinessProtocol.
     *
     * @return &nbsp;
     */
    @Override
    protected String getType() {
            return "AS4";
    }

    /**
     * Determines if the specified BusinessProtocol's type is AS4.
     *
     * @param bizProtocol The specified BusinessProtocol instance.
     * @return &nbsp;
     */
    @Override
    protected boolean isType(BusinessProtocol bizProtocol) {
            // This is null-safe, and the literal is compared first so a null type returns false.
            return (bizProtocol != null &&
                            ("AS4".equals(bizProtocol.getType())));
    }

	/**
	 * Completes the specified AS4 BusinessProtocol instance that is created as the result of
	 * a synchronous response message.
	 *
	 * @exception CollaborationBuilderException
	 */
	protected void completeBCForSyncResponse() throws CollaborationBuilderException {

		ExchangePoint exchangePoint = getSynchronousExchangePoint();
		BusinessProtocol as4 = getWorkingBinaryCollaboration().getBusinessProtocol();

		// You can only send synchronous response messages over HTTP.
		ExchangePoint ep = as4.getExchangePoint();
		// A BP with no exchange point yet is accepted. Only an existing point whose transport is
		// neither AS4 HTTP nor AS4 HTTPS is rejected, and the check looks at the point before it
		// is replaced.
		if (ep != null) {
			String type = ep.getTransportType();
			if (!(type.equals(AS4HttpExchangePoint.TRANSPORT_TYPE) || type.equals(AS4HttpsExchangePoint.TRANSPORT_TYPE))) {
				throw new CollaborationBuilderException("Cannot send synchronous response over " +
						"ExchangePoint type: " + type);
			}
		}

		// An existing HTTP or HTTPS exchange point is always replaced by the new synchronous one.
		as4.setExchangePoint(exchangePoint);
	}

	/**
	 * Builds/completes MessageSecurity from the source properties.
	 *
	 * @exception CollaborationBuilderException
	 */
    protected void buildMessageSecurity() throws CollaborationBuilderException {

		// Get the MessageSecurity properties from the source properties. If the property
		// doesn't exist in the source, it mean's it's the default.
		WebservicesMessageSecurity sec = getMessageSecurity();

		// Determine and set the PSEId for the MessageSecurity.
		completeBCSecurity(sec);

		// Set the MessageSecurity Encryption properties.
		setEncryptionProperties(sec);

		// Set the MessageSecurity Signature properties.
		setSignatureProperties(sec);

		// Now set back in the working collaboration.
		getWorkingBinaryCollaboration().getBusinessProtocol().setMessageSecurity(sec);
	}

	/**
	 * Checks that the handler config file exists, and sets the route, so axis knows
	 * which handlers to invoke.
	 *
	 * @throws CollaborationBuilderException &nbsp;
	 */
	private void checkForHandlerConfig() throws CollaborationBuilderException {

		try {
			Message msg = getMessage();
			// A null result means the file was not in the FileRegistry. A FileNotFoundException is
			// wrapped separately below.
			String config = AS4Util.getAs4AxisConfigFile();
			if (config == null) {
				// the config file could not be loaded.
				throw new CollaborationBuilderException("Cannot fillInTheBlanks because AS4 Axis" +
					" Handler WSDD config file axis2_as4.xml could not be found in the FileRegistry");
			} else {
				// The fixed file name is recorded, not the value returned above. Axis reads this
				// key to pick the AS4 handler chain.
				msg.setMetadata("AxisHandlerConfigWSDD", "axis2_as4.xml");
				if (logger.isDebugEnabled()) {
					logger.debug("Using WSDD: " + "axis2_as4.xml" + " for message: " + msg.getCoreId());
				}
			}
		} catch (FileNotFoundException e) {
			throw new CollaborationBuilderException("Unexpected error loading configuration.", e);
		}
	}

	/**
     * Determines which PayloadLocation setting needs to be used for this message, first checking
     * for metadata on the message, then falling back to the PayloadLocation set on the AS4
     * BusinessProtocol.
     *
     */
	private void setPayloadLocation() {
	    Message msg = getMessage();
	    if (logger.isDebugEnabled()) {
	        logger.debug("PayloadLocation: " + ((AS4)this.getWorkingBinaryCollaboration().getBusinessProtocol()).getPayloadLocation() + " for message: " + msg.getCoreId());
	    }
	    // Messages with content type "xml/mmd-ebxml" always keep the BP's PayloadLocation,
	    // whatever the payload metadata says.
	    if (!StringUtil.isNullEmptyOrBlank(msg.getContentMimeType()) && msg.getContentMimeType().equals("xml/mmd-ebxml")) {
	        return;
	    }
        // Metadata overrides the BP only when AxisShouldAddPayload is non-blank; absent or blank
        // keeps the BP value.
        if (!shouldOverridePayloadLocation(msg)) {
            return;
        }
        // Any non-blank value that StringUtil.isTrue rejects, such as "false", means the payload
        // is not attached. When the value is true, a missing or non-true
        // AxisAddPayloadAsAttachment selects SOAPBODY.
        if (!StringUtil.isTrue(msg.getMetadata("AxisShouldAddPayload"))) {
            ((AS4)this.getWorkingBinaryCollaboration().getBusinessProtocol()).setPayloadLocation(PayloadLocation.DO_NOT_ATTACH_PAYLOAD);
        } else {
            if (StringUtil.isTrue(msg.getMetadata("AxisAddPayloadAsAttachment"))) {
                ((AS4)this.getWorkingBinaryCollaboration().getBusinessProtocol()).setPayloadLocation(PayloadLocation.ATTACHMENT);
            } else {
                ((AS4)this.getWorkingBinaryCollaboration().getBusinessProtocol()).setPayloadLocation(PayloadLocation.SOAPBODY);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("PayloadLocation: " + ((AS4)this.getWorkingBinaryCollaboration().getBusinessProtocol()).getPayloadLocation() + " for message: " + msg.getCoreId());
        }
	}

	/**
	 * Checks the status of relevant metadata flags to decide if the payload location
	 * on the collaboration should be overriden with that of the message.
	 *
	 * @param msg
	 * @return
	 */
	private boolean shouldOverridePayloadLocation(Message msg) {
	    //Always take the message metadata preference first
	    return !StringUtil.isNullEmptyOrBlank(msg.getMetadata("AxisShouldAddPayload"));
	}

	/**
	 * Determines if the specified BusinessProtocol is a valid AS4 instance.
	 *
	 * @param businessProtocol The BusinessProtocol to validate.
	 * @return &nbsp;
	 */
	@Override
	protected boolean isUsableBusinessProtocol(
					BusinessProtocol businessProtocol) {

		// Here a synchronous response is marked only by a non-null ConnectionId. This differs from
		// the ws.IsSyncResponse flag used in fillInExchangePoint.
		boolean isSynchronousResponse = (this.getMessage().getMetadata(
			"ConnectionId") != null);

		// The null check comes first so isType and isEnabled never see null. A sync response
		// accepts any exchange point; other messages need one that is enabled and complete.
		return (businessProtocol != null &&
						isType(businessProtocol) &&
						businessProtocol.isEnabled() &&
					// valid ExchangePoint
					((isSynchronousResponse) ? businessProtocol.getExchangePoint() != null
					: businessProtocol.getExchangePointIfEnabledAndComplete() != null));
	}

	/**
	 * Stores the id of the receiver's exchange point, if there is one, as delivery
	 * exchange metadata on the message.
	 *
	 * @throws CollaborationBuilderException
	 */
	@Override
    public void fillInExchangePointMetadata() throws CollaborationBuilderException {
		BusinessProtocol receiverBusinessProtocol = getReceiverBusinessProtocol();
		if (receiverBusinessProtocol != null) {
			// This uses the same sync test and exchange-point choice as isUsableBusinessProtocol,
			// so the recorded id matches the point that made the BP usable.
			boolean isSynchronousResponse = (this.getMessage().getMetadata(
							"ConnectionId") != null);
			ExchangePoint exchangePoint = (isSynchronousResponse) ? receiverBusinessProtocol.getExchangePoint()
							: receiverBusinessProtocol.getExchangePointIfEnabledAndComplete();
			// When there is no usable point, DeliveryExchangeId is left unset rather than cleared.
			if (exchangePoint != null) {
				getBinaryCollaborationBuilder().getMessage().setMetadata(
								"DeliveryExchangeId", exchangePoint.getObjectIdAsString());
			}
		}
	}

	/**
	 * Applies the split message settings from the message metadata to the AS4
	 * BusinessProtocol, when present.
	 *
	 */
	private void setSplitMessage() {

	    Message msg = getMessage();
		// This throws ClassCastException unless the working BP is an AS4 instance.
		// setPayloadLocation and setRewindAttempts cast the same way.
		AS4 as4 = (AS4)this.getWorkingBinaryCollaboration().getBusinessProtocol();

		if (logger.isDebugEnabled()) {
		    logger.debug("SplitMessages: " + as4.shouldSplitMessage() + " for message: " + msg.getCoreId());
		    logger.debug("SplitCompressionAlgorithm: " + as4.getSplitCompressionType().getValue() + " for message: " + msg.getCoreId());
		}

		if (shouldOverrideSplitMessages(msg)) {
			// Any non-blank value that StringUtil.isTrue rejects turns splitting off, even if the
			// BP enabled it.
			as4.setShouldSplitMessage(StringUtil.isTrue(msg.getMetadata("SplitMessage")));
		}
		if (shouldOverrideSplitCompressionType(msg)) {
			as4.setSplitCompressionType(CompressionType.fromString(msg.getMetadata("SplitCompressionAlgorithm")));
		}

		if (logger.isDebugEnabled()) {
		    logger.debug("SplitMessages: " + as4.shouldSplitMessage() + " for message: " + msg.getCoreId());
            logger.debug("SplitCompressionAlgorithm: " + as4.getSplitCompressionType().getValue() + " for message: " + msg.getCoreId());
		}
	}

	/**
	 * Checks if the metadata for this message shows that it should override the
	 * split messages setting on the AS4 BusinessProtocol.  In order to override
	 * the BP setting the value must not be blank.
	 *
	 * @param msg
	 * @return
	 */
	private boolean shouldOverrideSplitMessages(Message msg) {
	    //Always take the message metadata preference first
	    return !StringUtil.isNullEmptyOrBlank(msg.getMetadata("SplitMessage"));
	}

	/**
	 * Checks if the metadata for this message shows that it should override the
	 * split compression algorithm setting on the AS4 BusinessProtocol.  In order to
	 * override the BP setting the value must not be blank.
	 *
	 * @param msg
	 * @return
	 */
	private boolean shouldOverrideSplitCompressionType(Message msg) {
	    //Always take the message metadata preference first
	    return !StringUtil.isNullEmptyOrBlank(msg.getMetadata("SplitCompressionAlgorithm"));
	}

	/**
	 * Assigns properties required for encryption when an AS4 message is sent.
	 *<br><br>
	 * If no encryption certificate is set, the receiver party's default encryption
	 * certificate is used.
	 * @param security The MessageSecurity to set properties on.
	 * @throws CollaborationBuilderException
	 */
	private void setEncryptionProperties(WebservicesMessageSecurity security) throws CollaborationBuilderException {

		// A missing receiver fails before any certificate is read, even when the certificate id is
		// already set.
		Party receiver = getBinaryCollaborationBuilder().getReceiverParty();
		if (receiver == null) {
			throw new CollaborationBuilderException("Receiver Party is null");
		}

		// Get Encryption Certificate from Receiver Party if not set in MessageSecurity
		if (security.getEncryptionCertificateId() == null) {
			// Only a null id is filled in; an id set on the BP is never replaced by the receiver's
			// default.
			security.setEncryptionCertificateId(receiver.getDefaultEncryptionCert());
		}
	}

	/**
	 * Assigns properties required for signing when an AS4 message is sent.
	 *<br><br>
	 * If no signing certificate is set, the sender party's default signing
	 * certificate is used.
	 * @param security The MessageSecurity to set properties on.
	 * @throws CollaborationBuilderException
	 */
	private void setSignatureProperties(WebservicesMessageSecurity security) throws CollaborationBuilderException {

		Party sender = getBinaryCollaborationBuilder().getSenderParty();
		if (sender == null) {
			throw new CollaborationBuilderException("Sender Party is null");
		}

		// Get Signing Certificate from Sender Party if not set in MessageSecurity
		if (security.getSigningCertificateId() == null) {
			// Only a null id is filled in; an explicitly configured signing certificate wins over
			// the sender's default.
			security.setSigningCertificateId(sender.getDefaultSigningCert());
		}
	}

	/**
	 * Returns the MessageSecurity from the BP if it currently exists. Otherwise returns a new,
	 * default MessageSecurity.
	 *
	 * @return MessageSecurity
	 */
	protected WebservicesMessageSecurity getMessageSecurity() {
		MessageSecurity messageSecurity = getWorkingBinaryCollaboration().getBusinessProtocol().getMessageSecurity();
		// A new default is returned without being stored. Callers must set it back on the BP for
		// it to take effect.
		return ((messageSecurity != null) && (messageSecurity instanceof WebservicesMessageSecurity))
						? (WebservicesMessageSecurity)messageSecurity
						: new WebservicesMessageSecurity();
	}

	/**
	 * Returns the ReliableMessaging object from the working BinaryCollaboration if it
	 * currently exists. Otherwise returns a new, default ReliableMessaging.
	 *
	 * @return &nbsp;
	 */
	protected ReliableMessaging getReliableMessaging() {

		ReliableMessaging reliableMessaging =
						getWorkingBinaryCollaboration().getBusinessProtocol().getReliableMessaging();
		// The new default is not stored here. processReliableMessaging sets it back on the working
		// BP.
		return (reliableMessaging == null) ? new ReliableMessaging() : reliableMessaging;
	}

	/**
	 * Returns a synchronous ExchangePoint for an outbound synchronous response.
	 *
	 * @return &nbsp;
	 */
	protected ExchangePoint getSynchronousExchangePoint() {
		HttpExchangePoint ep = new SynchronousExchangePoint();
		ep.setEnabled(true);
		ep.setDoBackup(true); // On by default for AS4 synchronous response messages.
		return ep;
	}

	/**
	 * For the specified MessageSecurity, sets whatever was not specified by the MessageSecurity
	 * with the MessageSecurity on the source Party.
     *
	 * The rules:
	 * 1.) Try and get the pseId from the sender party and use if found.
	 * @param msgSecurity The MessageSecurity to set the properties on when found.
	 * @exception CollaborationBuilderException
	 */
	protected void completeBCSecurity(MessageSecurity msgSecurity) throws CollaborationBuilderException {
		if (msgSecurity == null) {
			return;
		}

		Party sender = getBinaryCollaborationBuilder().getSenderParty();

		// Only local or sponsored senders supply a PSEId. For other senders, or when theirs is
		// null, the existing PSEId stays.
		if (sender.isLocal()  || sender.isSponsored()) {
			PSEId pseid = ((HostedParty)sender).getPseId();
			if (pseid != null) {
				msgSecurity.setPSEId(pseid);
			}
		}
	}

	/**
	 * For AS4, this method ensures the MessageSecurity and ExchangePoint are created.
	 *
	 * @exception CollaborationBuilderException
	 */
    protected void completeBCForMessage() throws CollaborationBuilderException {

	    // This must run first so the security step at the end sees the synchronous exchange point
	    // rather than the configured HTTP one.
	    substituteSynchronousExchangePoint();

		buildMessageSecurity();

		checkForHandlerConfig();

		setPayloadLocation();

		setSplitMessage();

		setRewindAttempts();

		// This may be null when the exchange point is missing or disabled.
		// isExchangePointSecurityRequired decides what happens then.
		ExchangePoint exchangePt = getWorkingBinaryCollaboration().getBusinessProtocol().getExchangePointIfEnabled();
		if (isExchangePointSecurityRequired(exchangePt)) {
			setExchangePointSecurity(exchangePt);
		}
	}

	/**
	 * Sets the WaitForPull rewind attempts value based on the selection on the BP, if
	 * the value has not already been set.
	 *
	 */
	private void setRewindAttempts() {
	    // This applies only when WaitForPull metadata is present. A MaxRewindAttempts value
	    // already on the message wins; otherwise the BP value is stored as text, e.g. 3 becomes
	    // "3".
	    if (!StringUtil.isNullEmptyOrBlank(getMessage().getMetadata("message.WaitForPull"))) {
	        AS4 as4 = (AS4)this.getWorkingBinaryCollaboration().getBusinessProtocol();
	        String rewindAttempts = getMessage().getMetadata("message.WaitForPull.MaxRewindAttempts");
	        if (StringUtil.isNullEmptyOrBlank(rewindAttempts)) {
	            getMessage().setMetadata("message.WaitForPull.MaxRewindAttempts", String.valueOf(as4.getRewindAttempts()));
	        }
	        if (logger.isDebugEnabled()) {
	            logger.debug("Rewind attempts set to: " + getMessage().getMetadata("message.WaitForPull.MaxRewindAttempts") +
	                         " for message with CoreID: " + getMessage().getCoreId());
	        }
	    }
	}

	/**
	 * If there is a http exchange point configured, then it needs to be replaced with a synchronous
	 * exchange point.
	 *
	 */
	private void substituteSynchronousExchangePoint() {

	    ExchangePoint exchangePt = this.getWorkingBinaryCollaboration().getBusinessProtocol().getExchangePoint();
	    // Here ConnectionId must be non-blank, not merely non-null. Points that are already
	    // synchronous are skipped, so repeated calls do not replace them again.
	    if ((exchangePt instanceof HttpExchangePoint) &&
	        !(exchangePt instanceof SynchronousExchangePoint) &&
	        ("AS4".equals(this.getWorkingBinaryCollaboration().getBusinessProtocol().getType())) &&
		    (getMessage().getDirection().equals("Outbound")) &&
            !StringUtil.isNullEmptyOrBlank(getMessage().getMetadata("ConnectionId"))) {

            if (logger.isDebugEnabled()) {
                logger.debug("changing from " + exchangePt.getClass().getSimpleName() + " to SynchronousExchangePoint for synchronous reply");
            }
            // The replacement goes through processExchangePoint, so it happens only if AS4 accepts
            // the synchronous point as valid.
            processExchangePoint(getSynchronousExchangePoint());
	    }
	}

    /**
     * Sets Exchange Point credentials
     * @param exchangePoint
     * @throws CollaborationBuilderException
     */
    @Override
    protected void setExchangePointSecurity(ExchangePoint exchangePoint) throws CollaborationBuilderException {

        Party receiver = getBinaryCollaborationBuilder().getReceiverParty();
        // For a local receiver, the base credential handling is skipped. Both the primary and
        // secondary PSE ids point to the integration PSE.
        if ((receiver != null) && receiver.isLocal()) {
            // need to do some dance to set the credentials to the PSE keys right now.
            X509CertificateCredentials certificateCredentials =
                    getX509Credentials(getCredentials(getExchangePointSecurity(exchangePoint)));
            certificateCredentials.setPseId(PSE.getIntegrationPse().getId());
            certificateCredentials.setSecondaryPseId(PSE.getIntegrationPse().getId());
        } else {
            super.setExchangePointSecurity(exchangePoint);
        }
    }
}
