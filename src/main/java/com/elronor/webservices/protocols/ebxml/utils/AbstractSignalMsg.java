package com.elronor.webservices.protocols.ebxml.utils;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.CreatedReceiptState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.SynchronousExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.tradingengine.transport.system.production.producers.HttpProducer;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.webservices.collaboration.ebxml.Ebxml;
import com.elronor.webservices.collaboration.profiles.cppa.CanReceive;
import com.elronor.webservices.collaboration.profiles.cppa.Certificate;
import com.elronor.webservices.collaboration.profiles.cppa.CollaborationRole;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;
import com.elronor.webservices.collaboration.profiles.cppa.DeliveryChannel;
import com.elronor.webservices.collaboration.profiles.cppa.DocExchange;
import com.elronor.webservices.collaboration.profiles.cppa.Endpoint;
import com.elronor.webservices.collaboration.profiles.cppa.OverrideMshActionBinding;
import com.elronor.webservices.collaboration.profiles.cppa.PartyInfo;
import com.elronor.webservices.collaboration.profiles.cppa.SenderNonRepudiation;
import com.elronor.webservices.collaboration.profiles.cppa.ServiceBinding;
import com.elronor.webservices.collaboration.profiles.cppa.Transport;
import com.elronor.webservices.collaboration.profiles.cppa.TransportReceiver;
import com.elronor.webservices.protocols.UnrecoverableReceiveException;
import com.elronor.webservices.protocols.ebxml.Ebxml2Message;
import com.elronor.webservices.protocols.ebxml.Service;
import com.elronor.webservices.protocols.ebxml.validators.CpaMessageValidatorException;
import com.elronor.webservices.soap.util.MessageUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

/**
 * An abstract class for ebXML Messages Signals such as Acknowledgments, or
 * Errors.
 * 
 */
public abstract class AbstractSignalMsg {
	private static final Logger	logger	= Logger
												.getLogger(AbstractSignalMsg.class.getName());

	protected Message					receivedMessage;
	protected Ebxml2Message				receivedEbxmlMessage;
	protected boolean					includeKeyInfo;

	/**
	 * AbstractSignalMsg constructor requires <code>Message</code> and
	 * <code>Ebxml2Message</code> objects
	 */
	public AbstractSignalMsg(Message msg, Ebxml2Message ebxmlMsg) {
		// KeyInfo inclusion defaults to true. The ebxml.include.KeyInfo system property overrides
		// it only when non-blank, and it is read on every construction.
		includeKeyInfo = true;
		receivedMessage = msg;
		receivedEbxmlMessage = ebxmlMsg;

		String incKeyInfo = System.getProperty("ebxml.include.KeyInfo");
		if (!StringUtil.isNullEmptyOrBlank(incKeyInfo)) {
			includeKeyInfo = MessageUtil.parseBoolean(incKeyInfo);
		}
	}

	/**
	 * Returns a <code>CreatedReceiptState</code> instance.
	 * 
	 * @param protocol
	 *            the messaging protocol
	 * @param version
	 *            the messaging protocol version
	 * @return the 'CreatedReceiptState' state info
	 */
	protected CreatedReceiptState signalCreateReceiptState(String protocol,
			String version) {
		CreatedReceiptState receiptState = new CreatedReceiptState();
		receiptState.setMessagingProtocol(protocol, version);
		return receiptState;
	}

	protected void initializeSignalMessage(Message signalMessage) {
		signalMessage.setMetadata("DoNotSubmit2Tx",
				Boolean.TRUE.toString());
	}

	protected void setSyncReplyMetadata(Message signal) {
		// Only a SyncReply request gets these values. The copied ConnectionId ties the signal to
		// the inbound connection, and the OK code is its HTTP status.
		if (receivedEbxmlMessage.getSyncReply()) {
			if (logger.isDebugEnabled()) {
				logger
						.debug("Received ebXML Message SyncReply = true, setting Signal SyncReply Metadata");
			}
			signal.setMetadata("ConnectionId",
					receivedMessage.getMetadata("ConnectionId"));
			signal.setMetadata("ebXML.IsSyncResponse",
					Boolean.TRUE.toString());
			signal.setMetadata("ebXML.MshSignalType",
					"ebXML.SyncMshSignal");
			signal.setMetadata("ebXML.ReceiveAction",
					receivedEbxmlMessage.getAction());
			signal.setMetadata("TransportResponseCode",
					HttpResponseCode.OK.toString());
		}
	}

	/**
	 * Sets signal message metadata.
	 * 
	 * @param message
	 *            the message
	 * @param ebxmlMessage
	 *            the ebxml message
	 */
	protected void setSignalMessageMetadata(Message message,
			Ebxml2Message ebxmlMessage) {
		// The ids come from the received message's metadata, while the roles come from the
		// ebxmlMessage argument, whose From and To must be present.
		message.setMetadata("CPAId", receivedMessage
				.getMetadata("CPAId"));
		message.setMetadata("RefToMessageId", receivedMessage
				.getMetadata("RefToMessageId"));
		message.setMetadata("ConversationId", receivedMessage
				.getMetadata("ConversationId"));
		// set from & to roles.
		message.setMetadata("FromRole", ebxmlMessage
				.getFrom().getRole());
		message.setMetadata("ToRole", ebxmlMessage
				.getTo().getRole());
	}

	/**
	 * Set security in the <code>Message</code> signal.
	 * 
	 * @param signalMsg
	 *            the EbxmlSignalMsg.
	 * @param signalState
	 *            the signal state.
	 * @exception SOAPException
	 */
	protected void setMessageSecurity(Ebxml2Message signalMsg,
			PackagedMessageState signalState) throws SOAPException {
		// The PSE is copied before the CPA check, so a signal without a CPA still carries it. With
		// no CPA the method returns without touching signing or receipt settings.
		signalMsg.setPSE(receivedEbxmlMessage.getPSE());
		Cpa cpa = receivedEbxmlMessage.getCpa();
		if (cpa == null) {
			return;
		}
		signalMsg.setCpa(cpa);
		DeliveryChannel deliveryChannel = getDeliveryChannel(signalMsg);
		if (deliveryChannel == null) {
			throw new SOAPException("DeliveryChannel is null");
		}

		DocExchange docExchange = deliveryChannel.getDocExchange();
		// get sender bindings, transport, and security info.
		SenderNonRepudiation snr = docExchange.getSenderBinding()
				.getSenderNonRepudiation();
		// This may create and attach an unpackaged state to the received message as a side effect.
		// The receipt settings below therefore always land on the received message's state, not on
		// the signal.
		PackagingMessageState state = getReceivedMsgCurrentPackagingState();
		// if the protocol is xmldsig
		if (snr != null
				&& !StringUtil.isNullEmptyOrBlank(snr.getProtocol())
				&& (snr.getProtocol().toLowerCase().indexOf("xmldsig") != -1)) {
			// Reached only when the protocol contains "xmldsig" in any case. The signal is then
			// signed and the received message asks for a signed receipt; any other or blank
			// protocol leaves the signal unsigned.
			setSenderNonRepudiation(signalState, snr, signalMsg);
			setReceiptNonRepudiation(state, snr);
		} else {
			// not signed
			state.setReceiptRequested(ReceiptType.UNSIGNED);
		}
	}

	private PackagingMessageState getReceivedMsgCurrentPackagingState() {
		PackagingMessageState state = receivedMessage.getCurrentPackagingState();
		// if build hasn't happened yet, then we need to set the new state.
		if (state == null) {
			// A state is built from the received ebXML headers only when none exists yet. It is
			// stored on the received message, so later calls get this same state back.
			state = createUnpackagedState();
			receivedMessage.setUnpackagedState((UnpackagedMessageState) state,
					null);
			receivedMessage.setType(1);
		}
		return state;
	}

	/**
	 * Set security in the <code>Message</code> signal, no CPA is available
	 * 
	 * @param signalMsg
	 *            the EbxmlSignalMsg
	 * @param signalState
	 *            the signal state.
	 * @exception SOAPException
	 */
	protected void setMessageSecurityNoCpa(Ebxml2Message signalMsg,
			UnpackagedMessageState signalState) throws SOAPException {
		try {
			Party party = receivedMessage.getReceiverParty();
			CertificateId certId = party.getDefaultSigningCert();
			// Without a CPA the signal is always signed with SHA-1 and the receiver party's
			// default signing certificate. Any failure, including a null party or certificate,
			// becomes a SOAPException.
			signalMsg.setSignMessage(certId, AlgorithmIdentifier.sha1);
			signalState.setSignatureInfo(certId.toString(),
					AlgorithmIdentifier.sha1.getName());
		} catch (Exception e) {
			throw new SOAPException(
					"setMessageSecurityNoCpa caught Exception: "
							+ e.getMessage(), e);
		}
	}

	private void setSenderNonRepudiation(PackagedMessageState signalState,
			SenderNonRepudiation snr, Ebxml2Message message) {

		// get the hash function (e.g. http://www.w3.org/2000/09/xmldsig#sha1)
		String hashFunc = snr.getHashFunction();

		// strip URL to algorithm name (e.g. sha1)
		String hashName = hashFunc.substring(hashFunc.lastIndexOf('#') + 1);

		// get certificate and algorithm objects.
		CertificateId certId = getSigningCertificate(snr);
		// When the hash function holds no '#', lastIndexOf gives -1, so the substring starts at 0
		// and the whole string is taken as the algorithm name.
		AlgorithmIdentifier alg = AlgorithmIdentifier.getInstance(hashName);

		// set sign certificate and algorithm.
		message.setSignMessage(certId, alg);
		// put the signature info in the state object
		signalState.setSignatureInfo(certId == null ? null : certId.toString(), alg.getName());

		// the contentMic value is not computed here
		String content = null;
		signalState.setContentMic(alg.toString(), content);
	}

	/**
	 * This marks the received message's state, not the signal's, as wanting a signed receipt. The
	 * MIC algorithm comes from the same hash function used to sign the signal.
	 */
	private void setReceiptNonRepudiation(PackagingMessageState state,
			SenderNonRepudiation snr) {
		// get the hash function (e.g. http://www.w3.org/2000/09/xmldsig#sha1)
		String hashFunc = snr.getHashFunction();

		// strip URL to algorithm name (e.g. sha1)
		String hashName = hashFunc.substring(hashFunc.lastIndexOf('#') + 1);

		// get the algorithm object.
		AlgorithmIdentifier alg = AlgorithmIdentifier.getInstance(hashName);

		// set the mic algorithm and requested signature.
		state.setReceiptRequested(ReceiptType.SIGNED);
		state.setReceiptMicAlgorithm(alg.toString());

	}

	/**
	 * Returns null when the SenderNonRepudiation declares no SigningCertificateRef; callers pass
	 * the result straight to setSignMessage.
	 */
	private CertificateId getSigningCertificate(SenderNonRepudiation snr) {
		CertificateId signingCertId = null;
		// get the declared DSIG signing certificate reference element if
		// available
		Certificate signingCert = snr.getSigningCertificateRef();
		if (signingCert != null) {
			signingCertId = signingCert.getCertificateId();
		}
		return signingCertId;
	}

	/**
	 * This method adds the smtp headers, if present, to the HTTP Request
	 * message.
	 * 
	 * @param signalMsg
	 *            the ebXML Message.
	 * @exception SOAPException
	 */
	protected void addAdditionalHeaders(Ebxml2Message signalMsg)
			throws SOAPException {
		// if CPA, add smtp headers for http tunneling purposes
		if (receivedEbxmlMessage.getCpa() != null) {
			// not security, so we don't need sender's CPA info,
			DeliveryChannel localChannel = getDeliveryChannel(signalMsg);
			// The local channel supplies the sender (From) endpoint and the partner channel the
			// receiver (To) endpoint. Either one lacking a Transport or TransportReceiver throws.
			DeliveryChannel partnerChannel = getOtherDeliveryChannel(signalMsg);
			setSmtpHeaders(signalMsg, this.getTransportReceiver(localChannel),
					this.getTransportReceiver(partnerChannel));
		}
	}

	/**
	 * Creates an Unpackaged Message State for the received ebXML message
	 * 
	 * 
	 * @return A UnpackagedMessageState representing state used for creation of
	 *         signal data.
	 */
	private UnpackagedMessageState createUnpackagedState() {
		UnpackagedMessageState state = UnpackagedMessageState
				.createInstance(false);
		state.setMessagingProtocol("ebXML", "2.0");
		state.setMessageId(receivedEbxmlMessage.getMessageId());
		state.setCompressionType(CompressionType.NONE);

		// With no AckRequested element the receipt type is NONE; otherwise its signed flag picks
		// SIGNED or UNSIGNED.
		if (receivedEbxmlMessage.getAckRequested() == null) {
			state.setReceiptRequested(ReceiptType.NONE);
		} else if (receivedEbxmlMessage.getAckRequested().getSigned()) {
			state.setReceiptRequested(ReceiptType.SIGNED);
		} else {
			state.setReceiptRequested(ReceiptType.UNSIGNED);
		}

		return state;
	}

	/**
	 * This method return a DeliveryChannel for the ebXML Signal Message based
	 * on its From role and MsgSignal Service.
	 * 
	 * @param signalMsg
	 *            the ebXML Message.
	 * @return the DeliveryChannel for the signal
	 * @exception SOAPException
	 */
	protected DeliveryChannel getDeliveryChannel(Ebxml2Message signalMsg)
			throws SOAPException {
		try {
			// can't be in an exception processing state if the CPA is null, as
			// we couldn't parse the message in the first place
			if (receivedEbxmlMessage.getCpa() == null) {
				// this shouldn't happen, throw a SOAPException if it does
				throw new SOAPException(
						"Cpa for ebXML Message MessageId: "
								+ signalMsg.getMessageId()
								+ " RefToMessageId: "
								+ signalMsg.getRefToMessageId() + " is null");
			}

			// The From role is only used on the synchronous path.
			String role = signalMsg.getFrom().getRole();
			String action = signalMsg.getAction();
			// if this is a synchronous response, all bets are off, as the
			// action can be totally custom, and we want to be specific.
			// otherwise, whenever a message is sent, the action will map to the
			// "rcvAction" in the CPA, and getting the default MSH channel is
			// the only option.
			if (isSynchronousResponse()) {
				return getMshSignalSyncDeliveryChannel(role, action);
			}
			return getLocalPartyDefaultMshChannel(action);
		} catch (SOAPException se) {
			// re-throw
			throw se;
		} catch (Exception e) {
			// SOAPExceptions, including the null-CPA one above, are rethrown unchanged; any other
			// exception is wrapped.
			throw new SOAPException("getDeliveryChannel caught Exception", e);
		}

	}

	/**
	 * This method return a DeliveryChannel for the ebXML Signal Message based
	 * on its From role and MsgSignal Service. This method returns the channel
	 * for the <b><u>PARTNER</u></b> of the received ebxml Signal.
	 * 
	 * @param signalMsg
	 *            the ebXML Message.
	 * @return the DeliveryChannel for the signal
	 * @exception SOAPException
	 */
	protected DeliveryChannel getOtherDeliveryChannel(Ebxml2Message signalMsg)
			throws SOAPException {
		try {
			if (receivedEbxmlMessage.getCpa() == null) {
				// this shouldn't happen, throw a SOAPException if it does
				throw new SOAPException(
						"Cpa for ebXML Message MessageId: "
								+ signalMsg.getMessageId()
								+ " RefToMessageId: "
								+ signalMsg.getRefToMessageId() + " is null");
			}
			String action = signalMsg.getAction();
			return getPartnerPartyDefaultMshChannel(action);
		} catch (Exception e) {
			// Unlike getDeliveryChannel, every exception here is wrapped in a new SOAPException,
			// including the null-CPA one.
			throw new SOAPException("getOtherDeliveryChannel caught Exception",
					e);
		}

	}

	protected DeliveryChannel getMshSignalSyncDeliveryChannel(String role,
			String action) throws CpaMessageValidatorException {
		// if the received message is an MSH signal, the synchronous signal
		// goes out on the default MSH channel. Otherwise the channel comes
		// from the CanReceive of the matching CollaborationRole.
		if (this.isMshSignal()) {
			// Signals answering an MSH signal never consult CollaborationRoles.
			return getLocalPartyDefaultMshChannel(action);
		}

		// The CanReceive lookup uses the received message's action, not the action passed in; that
		// one only drives the default MSH channel lookups.
		String originalSyncMsgAction = receivedEbxmlMessage.getAction();

		// this will validate that:
		// CollaborationRole(role)/ServiceBinding/CanReceive(action)exists
		if (StringUtil.isNullEmptyOrBlank(role)) {
			// the From role is empty, in the JAXB, so use the To role instead
			role = receivedEbxmlMessage.getTo().getRole();
		}
		// If both the From role and the received message's To role are blank, no CollaborationRole
		// is searched for and the default MSH channel is used.
		CollaborationRole collabRole = getCollaborationRoleForSyncRequest(role,
				receivedEbxmlMessage.getService());
		// if still no Collab Role is found, then we'll return the default MSH
		// channel
		if (collabRole == null) {
			if (logger.isDebugEnabled()) {
				logger
						.debug("Cannot find CollaborationRole for Role name "
								+ role
								+ ", synchronous ebXML MSH signal will "
								+ " use the default MSH DeliveryChannel for PartyInfo "
								+ receivedEbxmlMessage.getCpa()
										.getLocalPartyInfo().getPartyName());
			}
			return getLocalPartyDefaultMshChannel(action);
		} else {
			// can only send on the CPA response if there's a CanReceive found
			// for this Collab Role
			ServiceBinding serviceBinding = collabRole.getServiceBinding();
			Service svc = serviceBinding.getService();
			CanReceive canReceive = serviceBinding
					.getCanReceive(originalSyncMsgAction);
			// A matching role without a CanReceive for the received action is an error, not a
			// fallback to the default channel.
			if (canReceive == null) {
				throw new CpaMessageValidatorException(
						"No CanReceive for CPA CollaborationRole name=" + role
								+ " Service=" + svc.getService()
								+ " and sync Action="
								+ originalSyncMsgAction);
			}
			// The channel is the preferred one of this party's action binding for the matched
			// CanReceive.
			return canReceive.getThisPartyActionBinding()
					.getPreferredDeliveryChannel();
		}
	}

	/**
	 * This method retrieves the local party's default MSH DeliveryChannel
	 * information.
	 * 
	 * @param action
	 *            the action, may be null.
	 * @return the delivery channel.
	 */
	private DeliveryChannel getLocalPartyDefaultMshChannel(String action) {
		PartyInfo partyInfo = receivedEbxmlMessage.getCpa().getLocalPartyInfo();
		// always start with the default
		DeliveryChannel localChannel = partyInfo.getDefaultMshDeliveryChannel();
		// if we have an action, look for an OverrideMshActionBinding for this
		if (action != null) {
			// The override replaces the default only when an action is given and this PartyInfo
			// has an OverrideMshActionBinding for it.
			OverrideMshActionBinding omab = partyInfo
					.getOverrideMshActionBinding(action);
			if (omab != null) {
				// found one, return the DeliveryChannel of this binding,
				// instead
				localChannel = omab.getDeliveryChannel();
			}
		}
		return localChannel;
	}

	/**
	 * This method retrieves the partner party's default MSH DeliveryChannel
	 * information.
	 * 
	 * @param action
	 *            the action, may be null.
	 * @return the delivery channel.
	 */
	private DeliveryChannel getPartnerPartyDefaultMshChannel(String action) {
		PartyInfo partyInfo = receivedEbxmlMessage.getCpa()
				.getRemotePartyInfo();
		// always start with the default
		DeliveryChannel remoteChannel = partyInfo
				.getDefaultMshDeliveryChannel();
		// if we have an action, look for an OverrideMshActionBinding for this
		if (action != null) {
			// This is the same override rule as the local lookup, applied to the remote PartyInfo.
			OverrideMshActionBinding omab = partyInfo
					.getOverrideMshActionBinding(action);
			if (omab != null) {
				// found one, return the DeliveryChannel of this binding,
				// instead
				remoteChannel = omab.getDeliveryChannel();
			}
		}
		return remoteChannel;
	}

	/**
	 * Sets smtp "To" and "From" headers to the SOAP message, if applicable.
	 * This method uses the sender and receiver "TransportReceiver"
	 * 
	 * @param ebxmlMessage
	 *            the EbxmlSignalMsg
	 * @param sender
	 *            the sender's TransportReceiver.
	 * @param receiver
	 *            the receiver's TransportReceiver.
	 * @exception SOAPException
	 * @see TransportReceiver
	 */
	private void setSmtpHeaders(Ebxml2Message ebxmlMessage,
			TransportReceiver sender, TransportReceiver receiver)
			throws SOAPException {
		// ensure sender and receivers are SMTP
		if (receiver == null
				|| !(receiver.getTransportProtocol().equalsIgnoreCase("SMTP"))
				|| sender == null
				|| !(sender.getTransportProtocol().equalsIgnoreCase("SMTP"))) {
			// if no smtp, just return, nothing to do
			if (logger.isDebugEnabled()) {
				logger
						.debug("SMTP protocol not set in both sender and receiver TransportReceiver elements,  no need to set SMTP headers");
			}
			// Headers are added only when both sides use SMTP, compared case-insensitively. Each
			// receiver is null-checked before its protocol is read.
			return;
		}

		// Only the first endpoint of each receiver is used; an empty endpoint collection throws
		// NoSuchElementException.
		Endpoint recEndpoint = (Endpoint) receiver.getEndpoints().iterator()
				.next();
		Endpoint sendEndpoint = (Endpoint) sender.getEndpoints().iterator()
				.next();

		MimeHeaders headers = ebxmlMessage.getMimeHeaders();
		setSmtpToFromHeader(headers, "To", recEndpoint.getUri());
		setSmtpToFromHeader(headers, "From", sendEndpoint.getUri());

		headers.addHeader("Mime-Version", "1.0");
		headers.addHeader("Date", now());
	}

	private void setSmtpToFromHeader(MimeHeaders headers, String toOrFrom,
			String urlValue) throws SOAPException {
		try {
			URL url = new URL(urlValue);
			// Only the path part of the endpoint URL becomes the header value; the scheme, host
			// and query are dropped.
			headers.addHeader(toOrFrom, url.getPath());
		} catch (MalformedURLException mue) {
			// The MalformedURLException is not attached as the cause.
			throw new SOAPException("Error parsing URL Endpoint value "
					+ urlValue);
		}
	}

	private String now() {
		// A new formatter is made per call, since SimpleDateFormat instances are not safe to share
		// between threads. The time is always rendered in GMT.
		SimpleDateFormat format = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss zzz");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}

	private TransportReceiver getTransportReceiver(
			DeliveryChannel deliveryChannel) throws SOAPException {
		Transport transport = deliveryChannel.getTransport();
		if (transport == null) {
			throw new SOAPException(
					"No Transport present for DeliveryChannel "
							+ deliveryChannel.getChannelId());
		}
		TransportReceiver tr = transport.getTransportReceiver();
		if (tr == null) {
			throw new SOAPException(
					"No TransportReceiver present for Transport "
							+ transport.getTransportId());
		}
		return tr;
	}

	private CollaborationRole getCollaborationRoleForSyncRequest(String role,
			Service service) {
		CollaborationRole collabRole = null;

		if (!StringUtil.isNullEmptyOrBlank(role)) {
			// the role exists, so see if we can find it.
			PartyInfo localPartyInfo = receivedEbxmlMessage.getCpa()
					.getLocalPartyInfo();
			collabRole = localPartyInfo.getCollaborationRole(role, service);
		}
		return collabRole;
	}

	protected boolean isSynchronousResponse() {
		return receivedEbxmlMessage.getSyncReply();
	}

	private boolean isMshSignal() {
		Service service = receivedEbxmlMessage.getService();
		// Exact, case-sensitive match against the ebXML MSH service URN.
		return (service.getService().equals("urn:oasis:names:tc:ebxml-msg:service"));
	}

	protected void sendSOAPFault(Message soapFault)
			throws UnrecoverableReceiveException {
		try {
			// When no cached connection exists, isConnectionAvailable has already rejected the
			// fault, and nothing is sent or thrown.
			if (isConnectionAvailable(soapFault)) {
				if (logger.isDebugEnabled()) {
					logger
							.debug("Sending synchronous SOAP Fault over connectionId="
									+ soapFault
											.getMetadata("ConnectionId"));
				}
				// The response code is set before producing, so the fault goes back as an HTTP
				// internal error on the connection named by ConnectionId.
				soapFault
						.setMetadata(
								"TransportResponseCode",
								HttpResponseCode.INTERNAL_ERROR.toString());
				// The collaboration pointing at a synchronous exchange point is attached before
				// the producer runs.
				buildFaultBinaryCollaboration(soapFault);
				HttpProducer httpProducer = new HttpProducer(null);
				httpProducer.produce(soapFault);
				// Produced and delivered states are recorded only after produce returns without an
				// exception.
				soapFault.setProducedState();
				Message.setDeliveredState(soapFault.getIdentity(), soapFault
						.getCoreId(),
						EventType.Messaging_Message_ResponseDelivered, false);
			}
		} catch (Exception e) {
			// On any failure the received message is marked INTERNAL_ERROR and its connection is
			// closed, so the client is not left waiting for a timeout. The exception is then
			// rethrown as unrecoverable.
			logger.error("Exception encountered attempting to send SOAP Fault",
					e);
			// we can't send a fault, so close the connection before it times
			// out
			receivedMessage
					.setMetadata(
							"TransportResponseCode",
							HttpResponseCode.INTERNAL_ERROR.toString());
			ConnectionUtil.closeConnection(receivedMessage);
			throw new UnrecoverableReceiveException("sendSOAPFault caught "
					+ "Exception: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns false when the ConnectionId is blank or no longer in the ConnectionCache. In that
	 * case the fault is also rejected with a ConnectionClosed event.
	 */
	private boolean isConnectionAvailable(Message fault) {
		// check the connection is still available. If not, we have to only log
		// an error.. no way to submit faults
		String connId = fault
				.getMetadata("ConnectionId");
		if (!StringUtil.isNullEmptyOrBlank(connId)) {
			// there is a connection id, check the cache
			if (ConnectionCache.getInstance().find(connId) != null) {
				// it's still available
				return true;
			}
		}
		// no connection available, so reject this fault
		fault.reject(EventType.Messaging_Transport_ConnectionClosed,
				new ExtendedEventContent(
						"RejectedReason",
						"No HTTP(S) connection available, "
								+ "cannot send SOAP Fault"));
		return false;
	}

	protected PackagedMessageState createPackagedSignalState() {
		return createPackagedSignalState("ebXML", "2.0");
	}

	protected PackagedMessageState createPackagedSignalState(String protocol,
			String version) {
		PackagedMessageState packagedSignalState = PackagedMessageState
				.createInstance(true);
		packagedSignalState.setMessagingProtocol(protocol, version);
		return packagedSignalState;
	}

	protected void buildFaultBinaryCollaboration(Message soapFault) {
		BinaryCollaboration binaryCollab = new BinaryCollaboration();

		binaryCollab.setSender(soapFault.getSenderRoutingId());
		binaryCollab.setReceiver(soapFault.getReceiverRoutingId());
		Ebxml ebxml = new Ebxml();
		ebxml.setExchangePoint(getSynchronousExchangePoint());
		binaryCollab.setBusinessProtocol(ebxml);

		soapFault.setBinaryCollaboration(binaryCollab);

	}

	protected ExchangePoint getSynchronousExchangePoint() {
		// the 'SynchronousExchangePoint' doesn't mean *true* synchronous, it
		// only means that the front door has a collab to work with.
		HttpExchangePoint ep = new SynchronousExchangePoint();
		ep.setEnabled(true);
		ep.setDoBackup(true);
		return ep;
	}

	protected void writeSignalMessage(Message message, Ebxml2Message signalMsg)
			throws SOAPException, IOException {
		// create unpackaged state.
		UnpackagedMessageState signalState = signalCreateReceiptState(
				"ebXML", "2.0");
		// The signal's unpackaged state is a CreatedReceiptState for ebXML 2.0.
		message.setUnpackagedState(signalState, null);

		// Security must be set on signalMsg before the writeTo below, so its signing settings are
		// in place when it is written out.
		PackagedMessageState packagedSignalState = createPackagedSignalState();
		// set the security info -- cert and digest, if applicable
		setMessageSecurity(signalMsg, packagedSignalState);

		// Create, build and set the data.
		VirtualData content = new VirtualData();
		// this is the actual signal soap message, so write it out first
		signalMsg.writeTo(new VirtualDataOutputStream(content));

		// set MessageId metadata
		packagedSignalState.setMessageId(signalMsg.getMessageId());
		// The MessageId is read after writeTo, and the written SOAP message becomes the packaged
		// content.
		message.setPackagedState(packagedSignalState, content);
	}

	protected void handleErrorMessage(Message error, ArrayList<Message> results)
			throws UnrecoverableReceiveException {
		// The constant comes first, so a missing SignalType value counts as a non-fault. Faults go
		// back on the connection and are never added to results; every other signal is appended
		// for the caller.
		if ("ebXML.Fault".equals(error
				.getMetadata("ebXML.SignalType"))) {
			// send SOAPFault response on existing connection to signal client
			sendSOAPFault(error);
			// do not set error which will result in submit Errors
		} else {

			// only add acks for now, send back errors via fault
			results.add(error);
		}
	}
}
