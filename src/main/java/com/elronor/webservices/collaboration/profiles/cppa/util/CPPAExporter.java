/*
 * Turns a stored collaboration protocol agreement into its v20b XML form and writes it to an
 * output stream. The public exportCpa overloads resolve an id to a Cpa through the current entity
 * manager and check the arguments. If a file copy exists at the agreement's file path, that file
 * is streamed out unchanged. Otherwise buildCpaXML walks the domain tree from the top down:
 * agreement attributes, conversation constraints, local then remote party information, simple
 * parts, packagings and comments. Each helper creates one XML element per domain object and
 * attaches it to the parent passed in. Failures reach the caller as CPPAExporterException, and
 * callers share one instance through getInstance.
 */
package com.elronor.webservices.collaboration.profiles.cppa.util;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.RoutingId;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.webservices.collaboration.profiles.cppa.AbstractCompositeListChild;
import com.elronor.webservices.collaboration.profiles.cppa.ActionContext;
import com.elronor.webservices.collaboration.profiles.cppa.BusinessTransactionCharacteristics;
import com.elronor.webservices.collaboration.profiles.cppa.CanSend;
import com.elronor.webservices.collaboration.profiles.cppa.Certificate;
import com.elronor.webservices.collaboration.profiles.cppa.CollaborationActivity;
import com.elronor.webservices.collaboration.profiles.cppa.CollaborationRole;
import com.elronor.webservices.collaboration.profiles.cppa.Comment;
import com.elronor.webservices.collaboration.profiles.cppa.Composite;
import com.elronor.webservices.collaboration.profiles.cppa.CompositeList;
import com.elronor.webservices.collaboration.profiles.cppa.Constituent;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;
import com.elronor.webservices.collaboration.profiles.cppa.DeliveryChannel;
import com.elronor.webservices.collaboration.profiles.cppa.DocExchange;
import com.elronor.webservices.collaboration.profiles.cppa.EbxmlReceiverBinding;
import com.elronor.webservices.collaboration.profiles.cppa.EbxmlSenderBinding;
import com.elronor.webservices.collaboration.profiles.cppa.Encapsulation;
import com.elronor.webservices.collaboration.profiles.cppa.EncryptionAlgorithm;
import com.elronor.webservices.collaboration.profiles.cppa.Endpoint;
import com.elronor.webservices.collaboration.profiles.cppa.NamespaceSupported;
import com.elronor.webservices.collaboration.profiles.cppa.OverrideMshActionBinding;
import com.elronor.webservices.collaboration.profiles.cppa.Packaging;
import com.elronor.webservices.collaboration.profiles.cppa.PartyInfo;
import com.elronor.webservices.collaboration.profiles.cppa.PartyRef;
import com.elronor.webservices.collaboration.profiles.cppa.ProcessSpecification;
import com.elronor.webservices.collaboration.profiles.cppa.ReceiverDigitalEnvelope;
import com.elronor.webservices.collaboration.profiles.cppa.ReceiverNonRepudiation;
import com.elronor.webservices.collaboration.profiles.cppa.SecurityDetails;
import com.elronor.webservices.collaboration.profiles.cppa.SenderDigitalEnvelope;
import com.elronor.webservices.collaboration.profiles.cppa.SenderNonRepudiation;
import com.elronor.webservices.collaboration.profiles.cppa.ServiceBinding;
import com.elronor.webservices.collaboration.profiles.cppa.SignatureAlgorithm;
import com.elronor.webservices.collaboration.profiles.cppa.SimplePart;
import com.elronor.webservices.collaboration.profiles.cppa.ThisPartyActionBinding;
import com.elronor.webservices.collaboration.profiles.cppa.Transport;
import com.elronor.webservices.collaboration.profiles.cppa.TransportClientSecurity;
import com.elronor.webservices.collaboration.profiles.cppa.TransportReceiver;
import com.elronor.webservices.collaboration.profiles.cppa.TransportSender;
import com.elronor.webservices.collaboration.profiles.cppa.TransportServerSecurity;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractEbxmlBinding;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CanReceive;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationProtocolAgreement;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.ConversationConstraints;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.EbXMLReceiverBinding;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.EbXMLSenderBinding;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.MessagingCharacteristics;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyId;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.ProcessingCapabilities;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.ReliableMessaging;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.AccessAuthenticationType;
import com.elronor.webservices.collaboration.profiles.cppa.xmldsig.Transform;
import com.ibm.xml.dsig.KeyInfo;

import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Holds no per-export state: each helper reads domain objects and writes only into XML objects
 * created during the same call chain, so one instance can serve repeated exports.
 */
public class CPPAExporter {
	private static final Logger logger = Logger.getLogger(CPPAExporter.class
			.getName());

	/**
	 * Shared instance, created on the first call to getInstance and returned unchanged on every
	 * later call.
	 */
	private static CPPAExporter exporter;

	/**
	 * Private, so callers obtain the object through getInstance rather than constructing their
	 * own.
	 */
	private CPPAExporter() {

	}

	/**
	 * Creates the shared exporter on first use and afterward returns the same object each time.
	 */
	public static CPPAExporter getInstance() {
		if (exporter == null) {
			exporter = new CPPAExporter();
		}
		return exporter;
	}

	/**
	 * Convenience form that looks the agreement up by id and passes false for the sign flag.
	 */
	public void exportCpa(String cpaId, OutputStream out)
			throws CPPAExporterException {
		this.exportCpa(cpaId, out, false);
	}

	/**
	 * Convenience form for an agreement the caller already holds; passes false for the sign flag.
	 */
	public void exportCpa(Cpa cpa, OutputStream out) throws CPPAExporterException {
		this.exportCpa(cpa, out, false);
	}
	
	/**
	 * Main export path. A null agreement or stream raises IllegalArgumentException before the try
	 * block, so that exception is never wrapped. Inside the try, a stored file copy takes priority
	 * over rebuilding. A CPPAExporterException raised while building is rethrown as it is. Any
	 * other exception, including one from writeTo or the file copy, is wrapped in a
	 * CPPAExporterException that carries the original message and cause.
	 */
	public void exportCpa(Cpa cpa, OutputStream out, boolean sign) throws CPPAExporterException{
		// Throws if parameters are null
		if (cpa == null) {
			throw new IllegalArgumentException("cpa is null");
		}
		if (out == null) {
			throw new IllegalArgumentException("out is null");
		}
		
		try {	
			// When a file exists at the agreement's path, its bytes are sent as they were saved.
			// The output then reflects the stored document, not the current database values for
			// certificates, transports and the rest. Deleting or moving that file is enough to
			// make the next export rebuild the XML.
			if(CPPAFile.exists(cpa.getFilePath())){
				CPPAFile.retrieveCpa(cpa.getFilePath(), out);
			} else {
				// Logged at info level so that operators can tell a rebuilt document from a stored
				// one.
				logger.info("CPA backup not found on the file system. Generating a new CPA " +
							"using current information (such as certificates, transports).");
				// Builds the whole XML tree in memory first and only then serializes it. If
				// building fails partway, nothing from this branch has been written to the stream
				// yet.
				CollaborationProtocolAgreement xmlCpa = buildCpaXML(cpa, sign);
				xmlCpa.writeTo(out);
			}
		} catch (CPPAExporterException e) {
			throw e;
		} catch (Exception e) {
			throw new CPPAExporterException("exportCpa caught Exception: "
					+ e.getMessage(), e);

		}
	}
	
	/**
	 * Resolves the id with Cpa.getCpa using PersistenceUtil's current entity manager, then
	 * delegates. Every exception is wrapped here, including a CPPAExporterException from the
	 * delegate. Callers can therefore get a CPPAExporterException whose cause is another one. If
	 * the lookup yields null, the delegate's IllegalArgumentException is also wrapped and does not
	 * reach the caller directly.
	 */
	public void exportCpa(String cpaId, OutputStream out, boolean sign)
	throws CPPAExporterException {
		try {
			Cpa c = Cpa.getCpa(cpaId, PersistenceUtil.currentEntityManager());
			this.exportCpa(c, out, sign);
		} catch (Exception e) {
			throw new CPPAExporterException("exportCpa caught Exception: "
					+ e.getMessage(), e);

		}
	}
	/**
	 * Protected, so a subclass can change how the tree is built. The header attributes are copied
	 * unchanged. Children are then attached in a fixed order: constraints, local party, remote
	 * party, simple parts, packagings, comments. The only checked failure comes from building
	 * certificate KeyInfo, which surfaces here as CPPAExporterException.
	 */
	protected CollaborationProtocolAgreement buildCpaXML(Cpa cpa, boolean sign)
			throws CPPAExporterException {
		CollaborationProtocolAgreement xmlCpa = new CollaborationProtocolAgreement();

		xmlCpa.setCpaId(cpa.getCpaId());
		xmlCpa.setVersion(cpa.getVersion());
		xmlCpa.setStart(cpa.getStart());
		xmlCpa.setEnd(cpa.getEnd());
		xmlCpa.setStatus(cpa.getStatus());

		setConversationConstaints(xmlCpa, cpa);
		// The local party is added before the remote one, so the PartyInfo elements appear in that
		// order. Swapping these two calls swaps their order in the output.
		setPartyInfo(xmlCpa, cpa.getLocalPartyInfo());
		setPartyInfo(xmlCpa, cpa.getRemotePartyInfo());
		addSimpleParts(xmlCpa, cpa.getSimpleParts());
		this.addPackagings(xmlCpa, cpa.getPackagings());
		this.addComments(xmlCpa, cpa.getComments());

		return xmlCpa;
	}

	/**
	 * Always emits a ConversationConstraints element and copies both values exactly as the Cpa
	 * returns them.
	 */
	private void setConversationConstaints(
			CollaborationProtocolAgreement xmlCpa, Cpa cpa) {
		ConversationConstraints convConstraints = new ConversationConstraints();
		convConstraints
				.setConcurrentConversations(cpa.getConcurrentConversations());
		convConstraints.setInvocationLimit(cpa.getInvocationLimit());
		xmlCpa.setConversationConstraints(convConstraints);
	}

	/**
	 * Builds one PartyInfo element. The default MSH delivery channel and the default package are
	 * dereferenced directly for their ids, so a party missing either one fails with
	 * NullPointerException. That exception is then wrapped by exportCpa. The helper calls that
	 * follow append their child elements in the order shown.
	 */
	private void setPartyInfo(CollaborationProtocolAgreement xmlCpa,
			PartyInfo partyInfo) throws CPPAExporterException {
		com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo xmlPartyInfo = new com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo();
		xmlPartyInfo.setDefaultMshChannelId(partyInfo
				.getDefaultMshDeliveryChannel().getChannelId());
		xmlPartyInfo.setDefaultMshPackageId(partyInfo
				.getDefaultMshPackageId().getId());
		xmlPartyInfo.setPartyName(partyInfo.getPartyName());

		addPartyIds(xmlPartyInfo, partyInfo.getRoutingIds());
		addPartyRefs(xmlPartyInfo, partyInfo.getPartyRefs());
		addCollaborationRoles(xmlPartyInfo, partyInfo.getCollaborationRoles());
		// The only party-level step that can throw CPPAExporterException. Each certificate's key
		// data is read from the managed certificate store, and one missing certificate aborts the
		// whole export.
		this.addCertificates(xmlPartyInfo, partyInfo.getCertificates());
		this.addSecurityDetails(xmlPartyInfo, partyInfo.getSecurityDetails());
		this.addDeliveryChannels(xmlPartyInfo, partyInfo.getDeliveryChannels());
		this.addTransports(xmlPartyInfo, partyInfo.getTransports());
		this.addDocExchanges(xmlPartyInfo, partyInfo.getDocExchanges());
		this.addOverrideMshActionBindings(xmlPartyInfo, partyInfo
				.getMshActionBindingOverrides());
		xmlCpa.addPartyInfo(xmlPartyInfo);
	}

	/**
	 * Copies comments in the collection's iteration order. The language is passed on only when it
	 * is not null, empty or blank. For example, a comment with lang "en" gets setLang("en"), while
	 * one with lang " " leaves setLang uncalled and keeps only the text.
	 */
	private void addComments(CollaborationProtocolAgreement xmlCpa, 
			Collection comments) {
		Iterator it = comments.iterator();
		Comment comment = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.Comment xmlComment = null;
		
		while(it.hasNext()){
			comment = (Comment)it.next();			
			xmlComment = 
				new com.elronor.webservices.collaboration.profiles.cppa.v20b.Comment();
			String lang = comment.getLang();
			if(!StringUtil.isNullEmptyOrBlank(lang)){
				xmlComment.setLang(lang);
			}
			xmlComment.setComment(comment.getComment());
			xmlCpa.addComment(xmlComment);
		}
	}
	/**
	 * Each override names an action and points to its delivery channel by channel id. The channel
	 * object must be present, because it is dereferenced without a check.
	 */
	private void addOverrideMshActionBindings(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo xmlPartyInfo,
			Collection overrides) {
		Iterator it = overrides.iterator();
		OverrideMshActionBinding override = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.OverrideMshActionBinding xmlOverride = null;
		while (it.hasNext()) {
			override = (OverrideMshActionBinding) it.next();
			xmlOverride = new com.elronor.webservices.collaboration.profiles.cppa.v20b.OverrideMshActionBinding();
			xmlOverride.setAction(override.getAction());
			xmlOverride.setChannelId(override.getDeliveryChannel()
					.getChannelId());
			xmlPartyInfo.addOverrideMshActionBinding(xmlOverride);
		}
	}

	/**
	 * One DocExchange element per domain exchange, keyed by its id. Either binding may be missing;
	 * a null binding is skipped inside its helper instead of being rejected here.
	 */
	private void addDocExchanges(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo xmlPartyInfo,
			Collection docExchanges) {
		Iterator it = docExchanges.iterator();
		DocExchange docExchange = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.DocExchange xmlDocExchange = null;
		while (it.hasNext()) {
			docExchange = (DocExchange) it.next();
			xmlDocExchange = new com.elronor.webservices.collaboration.profiles.cppa.v20b.DocExchange();
			xmlDocExchange.setDocExchangeId(docExchange.getDocExchangeId());

			// The receiver binding is added before the sender binding. Both helpers accept null
			// and then add nothing for that side.
			addEbxmlReceiverBinding(xmlDocExchange, docExchange
					.getReceiverBinding());
			addEbxmlSenderBinding(xmlDocExchange, docExchange.getSenderBinding());

			xmlPartyInfo.addDocExchange(xmlDocExchange);
		}
	}

	/**
	 * Adds an ebXML receiver binding only when one is present; with null, the DocExchange gets no
	 * receiver binding. The debug message is built only when debug logging is on, which avoids the
	 * string concatenation otherwise.
	 */
	private void addEbxmlReceiverBinding(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.DocExchange xmlDocExchange,
			EbxmlReceiverBinding receiverBinding) {
		if (logger.isDebugEnabled()) {
			logger.debug("EbxmlReceiverBinding "
					+ receiverBinding
					+ ((receiverBinding != null) ? " being added to DocExchange "
							: " not being added to DocExchange ")
					+ xmlDocExchange);
		}

		if (receiverBinding != null) {
			EbXMLReceiverBinding xmlRecBinding = new EbXMLReceiverBinding();
			// The reliable-messaging values come from fields of the binding itself. So whenever a
			// receiver binding exists, it always gets a ReliableMessaging child.
			this.addReceiverReliableMessaging(xmlRecBinding, receiverBinding);
			xmlRecBinding.setPersistDuration(receiverBinding
					.getPersistDuration());
			xmlRecBinding.setVersion(receiverBinding.getVersion());

			// The digital envelope and non-repudiation sections are optional. They are added only
			// when the domain binding holds them, and their helpers assume a non-null argument.
			if (null != receiverBinding.getReceiverDigitalEnvelope()) {
				this.addReceiverDigitalEnvelope(xmlRecBinding, receiverBinding
						.getReceiverDigitalEnvelope());
			}

			if (null != receiverBinding.getReceiverNonRepudiation()) {
				this.addReceiverNonRepudiation(xmlRecBinding, receiverBinding
						.getReceiverNonRepudiation());
			}

			// The supported namespaces go through the shared AbstractEbxmlBinding helper, which
			// the sender side uses as well.
			this.addNamespaceSupported(xmlRecBinding, receiverBinding
					.getNamespacesSupported());
			xmlDocExchange.setReceiverBinding(xmlRecBinding);
		}
	}

	/**
	 * Mirror of the receiver case for the sending side. A null binding leaves the DocExchange
	 * without a sender binding, and the debug text is built only when debug logging is enabled.
	 */
	private void addEbxmlSenderBinding(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.DocExchange xmlDocExchange,
			EbxmlSenderBinding senderBinding) {
		if (logger.isDebugEnabled()) {
			logger.debug("EbxmlSenderBinding "
					+ senderBinding
					+ ((senderBinding != null) ? " being added to DocExchange "
							: " not being added to DocExchange ")
					+ xmlDocExchange);
		}

		if (senderBinding != null) {
			EbXMLSenderBinding xmlSendBinding = new EbXMLSenderBinding();
			this.addSenderReliableMessaging(xmlSendBinding, senderBinding);
			xmlSendBinding.setPersistDuration(senderBinding.getPersistDuration());
			xmlSendBinding.setVersion(senderBinding.getVersion());

			// The envelope and non-repudiation sections are added only when present. Their helpers
			// dereference the argument without checking it.
			if (null != senderBinding.getSenderDigEnvelope()) {
				this.addSenderDigitalEnvelope(xmlSendBinding, senderBinding
						.getSenderDigEnvelope());
			}

			if (null != senderBinding.getSenderNonRepudiation()) {
				this.addSenderNonRepudiation(xmlSendBinding, senderBinding
						.getSenderNonRepudiation());
			}

			this.addNamespaceSupported(xmlSendBinding, senderBinding
					.getNamespacesSupported());
			xmlDocExchange.setSenderBinding(xmlSendBinding);
		}
	}

	/**
	 * Returns without change for a null binding. Otherwise it builds a ReliableMessaging element
	 * from three of the binding's fields: message order semantics, retries and retry interval.
	 */
	private void addReceiverReliableMessaging(EbXMLReceiverBinding xmlRecBinding,
			EbxmlReceiverBinding recBinding) {

		if (null == recBinding)
			return;

		ReliableMessaging xmlRecRelMsg = new ReliableMessaging();
		xmlRecRelMsg.setMessageOrderSemantics(recBinding.getMsgOrderSemantics());
		xmlRecRelMsg.setRetries(recBinding.getRetries());
		xmlRecRelMsg.setRetryInterval(recBinding.getRetryInterval());
		xmlRecBinding.setReliableMessaging(xmlRecRelMsg);

	}
	/**
	 * Same mapping as the receiver version, but it reads from the sender binding and attaches to
	 * the sender XML binding.
	 */
	private void addSenderReliableMessaging(EbXMLSenderBinding xmlSendBinding,
			EbxmlSenderBinding sendBinding) {

		if (null == sendBinding)
			return;

		ReliableMessaging xmlSendRelMsg = new ReliableMessaging();
		xmlSendRelMsg.setMessageOrderSemantics(sendBinding.getMsgOrderSemantics());
		xmlSendRelMsg.setRetries(sendBinding.getRetries());
		xmlSendRelMsg.setRetryInterval(sendBinding.getRetryInterval());
		xmlSendBinding.setReliableMessaging(xmlSendRelMsg);

	}

	/**
	 * The encryption certificate reference is required, because its certificate id is read without
	 * a null check. Each encryption algorithm is copied with all five attributes in iteration
	 * order, so an empty collection yields an envelope with no algorithms.
	 */
	private void addReceiverDigitalEnvelope(EbXMLReceiverBinding xmlRecBinding,
			ReceiverDigitalEnvelope recDigEnv) {
		com.elronor.webservices.collaboration.profiles.cppa.v20b.ReceiverDigitalEnvelope xmlRecDigEnv = new com.elronor.webservices.collaboration.profiles.cppa.v20b.ReceiverDigitalEnvelope();
		xmlRecDigEnv.setEncryptionCertificateRef(recDigEnv
				.getEncryptionCertificateRef().getCertId());
		xmlRecDigEnv.setProtocol(recDigEnv.getProtocol());
		xmlRecDigEnv.setProtocolVersion(recDigEnv.getProtocolVersion());

		Iterator it = recDigEnv.getEncryptionAlgorithms().iterator();
		EncryptionAlgorithm encAlg = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.EncryptionAlgorithm xmlEncAlg = null;

		while (it.hasNext()) {
			encAlg = (EncryptionAlgorithm) it.next();
			xmlEncAlg = new com.elronor.webservices.collaboration.profiles.cppa.v20b.EncryptionAlgorithm();
			xmlEncAlg.setAlgorithm(encAlg.getAlgorithm());
			xmlEncAlg.setEnumerationType(encAlg.getEnumerationType());
			xmlEncAlg.setMinimumStrength(encAlg.getMinimumStrength());
			xmlEncAlg.setOid(encAlg.getOid());
			xmlEncAlg.setW3c(encAlg.getW3c());
			xmlRecDigEnv.addEncryptionAlgorithm(xmlEncAlg);
		}

		xmlRecBinding.setDigitalEnvelope(xmlRecDigEnv);
	}

	/**
	 * Unlike the envelope, the signing security details reference is optional and is set only when
	 * present. Signature algorithms carry four attributes; there is no minimum strength, which
	 * exists only on encryption algorithms.
	 */
	private void addReceiverNonRepudiation(EbXMLReceiverBinding xmlRecBinding,
			ReceiverNonRepudiation recNonRep) {
		com.elronor.webservices.collaboration.profiles.cppa.v20b.ReceiverNonRepudiation xmlRecNonRep = new com.elronor.webservices.collaboration.profiles.cppa.v20b.ReceiverNonRepudiation();
		if (recNonRep.getSigningSecurityDetailsRef() != null) {
			xmlRecNonRep.setSigningSecurityDetailsRef(recNonRep
					.getSigningSecurityDetailsRef().getSecurityId());
		}
		xmlRecNonRep.setHashFunction(recNonRep.getHashFunction());
		xmlRecNonRep.setProtocol(recNonRep.getProtocol());
		xmlRecNonRep.setProtocolVersion(recNonRep.getProtocolVersion());

		Iterator it = recNonRep.getSignatureAlgorithms().iterator();
		SignatureAlgorithm sigAlg = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.SignatureAlgorithm xmlSigAlg = null;
		while (it.hasNext()) {
			sigAlg = (SignatureAlgorithm) it.next();
			xmlSigAlg = new com.elronor.webservices.collaboration.profiles.cppa.v20b.SignatureAlgorithm();
			xmlSigAlg.setAlgorithm(sigAlg.getAlgorithm());
			xmlSigAlg.setEnumerationType(sigAlg.getEnumerationType());
			xmlSigAlg.setOid(sigAlg.getOid());
			xmlSigAlg.setW3c(sigAlg.getW3c());
			xmlRecNonRep.addSignatureAlgorithm(xmlSigAlg);
		}

		xmlRecBinding.setNonRepudiation(xmlRecNonRep);
	}

	/**
	 * The sender envelope refers to security details rather than a certificate, and that reference
	 * is optional. The algorithm copying matches the receiver envelope, five attributes per
	 * algorithm.
	 */
	private void addSenderDigitalEnvelope(EbXMLSenderBinding xmlSendBinding,
			SenderDigitalEnvelope sendDigEnv) {
		com.elronor.webservices.collaboration.profiles.cppa.v20b.SenderDigitalEnvelope xmlSendDigEnv = new com.elronor.webservices.collaboration.profiles.cppa.v20b.SenderDigitalEnvelope();
		if (sendDigEnv.getEncryptionSecurityDetailsRef() != null) {
			xmlSendDigEnv.setEncryptionSecurityDetailsRef(sendDigEnv
					.getEncryptionSecurityDetailsRef().getSecurityId());
		}
		xmlSendDigEnv.setProtocol(sendDigEnv.getProtocol());
		xmlSendDigEnv.setProtocolVersion(sendDigEnv.getProtocolVersion());

		Iterator it = sendDigEnv.getEncryptionAlgorithms().iterator();
		EncryptionAlgorithm encAlg = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.EncryptionAlgorithm xmlEncAlg = null;
		while (it.hasNext()) {
			encAlg = (EncryptionAlgorithm) it.next();
			xmlEncAlg = new com.elronor.webservices.collaboration.profiles.cppa.v20b.EncryptionAlgorithm();
			xmlEncAlg.setAlgorithm(encAlg.getAlgorithm());
			xmlEncAlg.setEnumerationType(encAlg.getEnumerationType());
			xmlEncAlg.setMinimumStrength(encAlg.getMinimumStrength());
			xmlEncAlg.setOid(encAlg.getOid());
			xmlEncAlg.setW3c(encAlg.getW3c());
			xmlSendDigEnv.addEncryptionAlgorithm(xmlEncAlg);
		}

		xmlSendBinding.setDigitalEnvelope(xmlSendDigEnv);
	}

	/**
	 * The signing certificate reference is required here, because its id is read directly. A
	 * sender non-repudiation without one fails with NullPointerException, which exportCpa wraps.
	 */
	private void addSenderNonRepudiation(EbXMLSenderBinding xmlSendBinding,
			SenderNonRepudiation sendNonRep) {
		com.elronor.webservices.collaboration.profiles.cppa.v20b.SenderNonRepudiation xmlSendNonRep = new com.elronor.webservices.collaboration.profiles.cppa.v20b.SenderNonRepudiation();
		xmlSendNonRep.setSigningCertificateRef(sendNonRep
				.getSigningCertificateRef().getCertId());
		xmlSendNonRep.setHashFunction(sendNonRep.getHashFunction());
		xmlSendNonRep.setProtocol(sendNonRep.getProtocol());
		xmlSendNonRep.setProtocolVersion(sendNonRep.getProtocolVersion());

		Iterator it = sendNonRep.getSignatureAlgorithms().iterator();
		SignatureAlgorithm sigAlg = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.SignatureAlgorithm xmlSigAlg = null;
		while (it.hasNext()) {
			sigAlg = (SignatureAlgorithm) it.next();
			xmlSigAlg = new com.elronor.webservices.collaboration.profiles.cppa.v20b.SignatureAlgorithm();
			xmlSigAlg.setAlgorithm(sigAlg.getAlgorithm());
			xmlSigAlg.setEnumerationType(sigAlg.getEnumerationType());
			xmlSigAlg.setOid(sigAlg.getOid());
			xmlSigAlg.setW3c(sigAlg.getW3c());
			xmlSendNonRep.addSignatureAlgorithm(xmlSigAlg);
		}

		xmlSendBinding.setNonRepudiation(xmlSendNonRep);
	}

	/**
	 * Typed to the common ebXML binding base, so receiver and sender bindings share it despite the
	 * parameter's name. Each namespace is copied with location, URI and version.
	 */
	private void addNamespaceSupported(AbstractEbxmlBinding xmlRecBinding,
			Collection namespaces) {
		Iterator it = namespaces.iterator();
		NamespaceSupported namespace = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.NamespaceSupported xmlNamespace = null;
		while (it.hasNext()) {
			namespace = (NamespaceSupported) it.next();
			xmlNamespace = new com.elronor.webservices.collaboration.profiles.cppa.v20b.NamespaceSupported();
			xmlNamespace.setLocation(namespace.getLocation());
			xmlNamespace.setNamespace(namespace.getNamespace());
			xmlNamespace.setVersion(namespace.getVersion());
			xmlRecBinding.addNamespaceSupported(xmlNamespace);
		}
	}

	/**
	 * One Transport element per domain transport, keyed by transport id. The receiver and sender
	 * halves are both optional and are filtered by their helpers.
	 */
	private void addTransports(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo xmlPartyInfo,
			Collection transports) {
		Iterator it = transports.iterator();
		Transport transport = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.Transport xmlTransport = null;
		while (it.hasNext()) {
			transport = (Transport) it.next();
			xmlTransport = new com.elronor.webservices.collaboration.profiles.cppa.v20b.Transport();
			xmlTransport.setTransportId(transport.getTransportId());
			addTransportReceiver(xmlTransport, transport.getTransportReceiver());
			addTransportSender(xmlTransport, transport.getTransportSender());
			xmlPartyInfo.addTransport(xmlTransport);
		}
	}

	/**
	 * Builds the receiving side of a transport only when one exists. It holds protocol name and
	 * version, optional server security, the endpoints, and the access authentication tokens.
	 */
	private void addTransportReceiver(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.Transport xmlTransport,
			TransportReceiver receiver) {
		if (logger.isDebugEnabled()) {
			logger
					.debug("TransportReceiver "
							+ receiver
							+ ((receiver != null) ? " being added to Transport "
									: " not being added to Transport ")
							+ xmlTransport);
		}

		if (receiver != null) {
			com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportReceiver xmlTransportRec = new com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportReceiver();

			xmlTransportRec.setTransportProtocol(receiver
					.getTransportProtocol());
			xmlTransportRec.setTransportProtocolVersion(receiver
					.getTransportProtocolVersion());

			addTransportServerSecurity(xmlTransportRec, receiver
					.getServerSecurity());
			addEndpoints(xmlTransportRec, receiver.getEndpoints());
			// Tokens are stored as plain strings and converted to enumeration values one by one.
			// Any element that is not a String fails the cast with ClassCastException.
			Iterator it = receiver.getAccessAuthenticationTokens().iterator();
			while (it.hasNext()) {
				xmlTransportRec.addAccessAuthenticationToken(AccessAuthenticationType.getAccessAuthenticationType((String) it.next()));
			}
			xmlTransport.setTransportReceiver(xmlTransportRec);
		}
	}

	/**
	 * Copies endpoints in iteration order, each with its type and URI. An empty collection leaves
	 * the receiver with no endpoints.
	 */
	private void addEndpoints(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportReceiver xmlTransportRec,
			Collection endpoints) {
		Iterator it = endpoints.iterator();
		Endpoint endpoint = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.Endpoint xmlEndpoint = null;
		while (it.hasNext()) {
			endpoint = (Endpoint) it.next();
			xmlEndpoint = new com.elronor.webservices.collaboration.profiles.cppa.v20b.Endpoint();
			xmlEndpoint.setType(endpoint.getEndpointType());
			xmlEndpoint.setUri(endpoint.getUri());
			xmlTransportRec.addEndpoint(xmlEndpoint);
		}
	}

	/**
	 * The sending side has client security and tokens but no endpoints. It is built only when a
	 * sender is present.
	 */
	private void addTransportSender(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.Transport xmlTransport,
			TransportSender sender) {
		if (logger.isDebugEnabled()) {
			logger
					.debug("TransportSender "
							+ sender
							+ ((sender != null) ? " being added to Transport "
									: " not being added to Transport ")
							+ xmlTransport);
		}
		if (sender != null) {
			com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportSender xmlTransportSend = new com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportSender();
			xmlTransportSend
					.setTransportProtocol(sender.getTransportProtocol());
			xmlTransportSend.setTransportProtocolVersion(sender
					.getTransportProtocolVersion());
			addTransportClientSecurity(xmlTransportSend, sender
					.getClientSecurity());
			// Same conversion as on the receiver: each stored token string is mapped through
			// AccessAuthenticationType.
			Iterator it = sender.getAccessAuthenticationTokens().iterator();
			while (it.hasNext()) {
				xmlTransportSend.addAccessAuthenticationToken(AccessAuthenticationType.getAccessAuthenticationType((String) it.next()));
			}
			xmlTransport.setTransportSender(xmlTransportSend);
		}
	}

	/**
	 * Server-side transport security. The client security details reference is optional. The
	 * server certificate reference is required, because its id is read without a check. Encryption
	 * algorithms are copied with all five attributes.
	 */
	private void addTransportServerSecurity(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportReceiver xmlTransportRec,
			TransportServerSecurity security) {
		if (logger.isDebugEnabled()) {
			logger
					.debug("TransportServerSecurity "
							+ security
							+ ((security != null) ? " being added to TransportReceiver "
									: " not being added to TransportReceiver ")
							+ xmlTransportRec);
		}
		if (security != null) {
			com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportServerSecurity xmlSecurity = new com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportServerSecurity();
			xmlSecurity.setTransportSecurityProtocol(security
					.getTransportSecurityProtocol());
			xmlSecurity.setTransportSecurityProtocolVersion(security
					.getTransportSecurityProtocolVersion());
			if (security.getClientSecurityDetailsRef() != null) {
				xmlSecurity.setClientSecurityDetailsRef(security
						.getClientSecurityDetailsRef().getSecurityId());
			}
			xmlSecurity.setServerCertificateRef(security
					.getServerCertificateRef().getCertId());

			Iterator it = security.getEncryptionAlgorithms().iterator();
			EncryptionAlgorithm encAlg = null;
			com.elronor.webservices.collaboration.profiles.cppa.v20b.EncryptionAlgorithm xmlEncAlg = null;
			while (it.hasNext()) {
				encAlg = (EncryptionAlgorithm) it.next();
				xmlEncAlg = new com.elronor.webservices.collaboration.profiles.cppa.v20b.EncryptionAlgorithm();
				xmlEncAlg.setAlgorithm(encAlg.getAlgorithm());
				xmlEncAlg.setEnumerationType(encAlg.getEnumerationType());
				xmlEncAlg.setMinimumStrength(encAlg.getMinimumStrength());
				xmlEncAlg.setOid(encAlg.getOid());
				xmlEncAlg.setW3c(encAlg.getW3c());
				xmlSecurity.addEncryptionAlgorithm(xmlEncAlg);
			}

			xmlTransportRec.setTransportServerSecurity(xmlSecurity);
		}
	}

	/**
	 * Client-side transport security. Unlike the server side, both the client certificate
	 * reference and the server security details reference are optional and are set only when
	 * present.
	 */
	private void addTransportClientSecurity(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportSender xmlTransportSend,
			TransportClientSecurity security) {
		if (logger.isDebugEnabled()) {
			logger
					.debug("TransportClientSecurity "
							+ security
							+ ((security != null) ? " being added to TransportSender "
									: " not being added to TransportSender ")
							+ xmlTransportSend);
		}
		if (security != null) {
			com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportClientSecurity xmlSecurity = new com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportClientSecurity();
			xmlSecurity.setTransportSecurityProtocol(security
					.getTransportSecurityProtocol());
			xmlSecurity.setTransportSecurityProtocolVersion(security
					.getTransportSecurityProtocolVersion());
			if (security.getClientCertificateRef() != null) {
				xmlSecurity.setClientCertificateRef(security
						.getClientCertificateRef().getCertId());
			}

			if (security.getServerSecurityDetailsRef() != null) {
				xmlSecurity.setServerSecurityDetailsRef(security
						.getServerSecurityDetailsRef().getSecurityId());
			}

			Iterator it = security.getEncryptionAlgorithms().iterator();
			EncryptionAlgorithm encAlg = null;
			com.elronor.webservices.collaboration.profiles.cppa.v20b.EncryptionAlgorithm xmlEncAlg = null;
			while (it.hasNext()) {
				encAlg = (EncryptionAlgorithm) it.next();
				xmlEncAlg = new com.elronor.webservices.collaboration.profiles.cppa.v20b.EncryptionAlgorithm();
				xmlEncAlg.setAlgorithm(encAlg.getAlgorithm());
				xmlEncAlg.setEnumerationType(encAlg.getEnumerationType());
				xmlEncAlg.setMinimumStrength(encAlg.getMinimumStrength());
				xmlEncAlg.setOid(encAlg.getOid());
				xmlEncAlg.setW3c(encAlg.getW3c());
				xmlSecurity.addEncryptionAlgorithm(xmlEncAlg);
			}

			xmlTransportSend.setTransportClientSecurity(xmlSecurity);
		}

	}

	/**
	 * Each channel points to its document exchange and its transport by id, and both objects must
	 * be present. A MessagingCharacteristics element is always created from five of the channel's
	 * own fields, so the channel has no separate characteristics object to be null.
	 */
	private void addDeliveryChannels(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo xmlPartyInfo,
			Collection deliveryChannels) {
		Iterator it = deliveryChannels.iterator();
		DeliveryChannel deliveryChannel = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.DeliveryChannel xmlDelivChannel = null;
		MessagingCharacteristics msgChar = null;
		while (it.hasNext()) {
			deliveryChannel = (DeliveryChannel) it.next();
			xmlDelivChannel = new com.elronor.webservices.collaboration.profiles.cppa.v20b.DeliveryChannel();
			xmlDelivChannel.setChannelId(deliveryChannel.getChannelId());
			xmlDelivChannel.setDocExchangeId(deliveryChannel.getDocExchange()
					.getDocExchangeId());
			xmlDelivChannel.setTransportId(deliveryChannel.getTransport()
					.getTransportId());
			msgChar = new MessagingCharacteristics();
			msgChar.setAckRequested(deliveryChannel.getAckRequested());
			msgChar.setAckSignatureRequested(deliveryChannel
					.getAckSignatureRequested());
			msgChar.setActor(deliveryChannel.getActor());
			msgChar.setDuplicateElimination(deliveryChannel
					.getDuplicateElimination());
			msgChar.setSyncReplyMode(deliveryChannel.getSyncReplyMode());
			xmlDelivChannel.setMessagingCharacteristics(msgChar);
			xmlPartyInfo.addDeliveryChannel(xmlDelivChannel);
		}
	}

	/**
	 * Exports each certificate as its id plus a KeyInfo built from the stored certificate.
	 * Processing stops at the first certificate that cannot be resolved, and its
	 * CPPAExporterException passes up unchanged through setPartyInfo and buildCpaXML.
	 */
	private void addCertificates(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo xmlPartyInfo,
			Collection certs) throws CPPAExporterException {
		Iterator it = certs.iterator();
		Certificate cert = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.Certificate xmlCert = null;
		while (it.hasNext()) {
			cert = (Certificate) it.next();
			xmlCert = new com.elronor.webservices.collaboration.profiles.cppa.v20b.Certificate();
			xmlCert.setCertId(cert.getCertId());
			xmlCert.setKeyInfo(buildKeyInfo(cert.getCertificateId()));
			xmlPartyInfo.addCertificate(xmlCert);
		}
	}

	/**
	 * The security policy is written only when it is not null, empty or blank. Trust anchors are
	 * written as references to certificate ids rather than as embedded certificates, in the
	 * collection's iteration order.
	 */
	private void addSecurityDetails(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo xmlPartyInfo,
			Collection secDetails) {
		Iterator it = secDetails.iterator();
		SecurityDetails secDetail = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.SecurityDetails xmlSecDetail = null;
		while (it.hasNext()) {
			secDetail = (SecurityDetails) it.next();
			xmlSecDetail = new com.elronor.webservices.collaboration.profiles.cppa.v20b.SecurityDetails();
			xmlSecDetail.setSecurityId(secDetail.getSecurityId());
			if (!StringUtil.isNullEmptyOrBlank(secDetail.getSecurityPolicy())) {
				xmlSecDetail.setSecurityPolicy(secDetail.getSecurityPolicy());
			}

			Iterator trustAnchors = secDetail.getTrustAnchors().iterator();
			Certificate trustAnchor = null;
			while (trustAnchors.hasNext()) {
				trustAnchor = (Certificate) trustAnchors.next();
				xmlSecDetail.addTrustAnchorCertificateRef(trustAnchor.getCertId());
			}

			xmlPartyInfo.addSecurityDetails(xmlSecDetail);
		}
	}

	/**
	 * The party's routing ids become PartyId elements. Each takes the routing id value and its
	 * type as a pair.
	 */
	private void addPartyIds(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo xmlPartyInfo,
			Collection partyIds) {
		Iterator it = partyIds.iterator();
		RoutingId routingId = null;
		while (it.hasNext()) {
			routingId = (RoutingId) it.next();
			xmlPartyInfo.addPartyId(new PartyId(routingId.getId(), routingId
					.getType()));
		}
	}

	/**
	 * Each party reference is copied with its schema location, type and two xlink attributes. No
	 * field is checked for null.
	 */
	private void addPartyRefs(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo xmlPartyInfo,
			Collection partyRefs) {
		Iterator it = partyRefs.iterator();
		PartyRef partyRef = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyRef xmlPartyRef = null;
		while (it.hasNext()) {
			partyRef = (PartyRef) it.next();
			xmlPartyRef = new com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyRef();
			xmlPartyRef.setSchemaLocation(partyRef.getSchemaLocation());
			xmlPartyRef.setType(partyRef.getType());
			xmlPartyRef.setXlinkHref(partyRef.getXlinkHref());
			xmlPartyRef.setXlinkType(partyRef.getXlinkType());
			xmlPartyInfo.addPartyRef(xmlPartyRef);
		}
	}

	/**
	 * The process specification and service binding are dereferenced by their helpers without
	 * checks, so a role must have both. The application security details reference is optional and
	 * is set only when present.
	 */
	private void addCollaborationRoles(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.PartyInfo xmlPartyInfo,
			Collection collaborationRoles) {
		Iterator it = collaborationRoles.iterator();
		CollaborationRole collabRole = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationRole xmlCollabRole = null;
		while (it.hasNext()) {
			collabRole = (CollaborationRole) it.next();
			xmlCollabRole = new com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationRole();
			addProcessSpecification(xmlCollabRole, collabRole
					.getProcessSpecification());
			xmlCollabRole.setRoleName(collabRole.getRoleName());
			xmlCollabRole.setRoleXlinkHref(collabRole.getRoleXlinkHref());
			xmlCollabRole.setRoleXlinkType(collabRole.getRoleXlinkType());
			addAppCertRefs(xmlCollabRole, collabRole
					.getApplicationCertificateRefs());
			if (collabRole.getAppSecurityDetails() != null) {
				xmlCollabRole.setApplicationSecurityDetailsRef(collabRole
						.getAppSecurityDetails().getSecurityId());
			}
			addServiceBinding(xmlCollabRole, collabRole.getServiceBinding());
			xmlPartyInfo.addCollaborationRole(xmlCollabRole);
		}
	}

	/**
	 * Adds only the id of each application certificate; the key data for these certificates
	 * appears in the party's certificate list.
	 */
	private void addAppCertRefs(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationRole xmlCollabRole,
			Collection appCerts) {
		Iterator it = appCerts.iterator();
		Certificate appCert = null;
		while (it.hasNext()) {
			appCert = (Certificate) it.next();
			xmlCollabRole.addApplicationCertRef(appCert.getCertId());
		}
	}

	/**
	 * Builds an XML-signature KeyInfo from a managed certificate. A null id and a lookup that
	 * returns null both raise CPPAExporterException, and the second names the id. The result holds
	 * one X509Data entry for the certificate and the certificate's public key as the key value.
	 * Exporter exceptions pass through unchanged, and any other failure is wrapped with its
	 * message.
	 */
	private KeyInfo buildKeyInfo(CertificateId certId)
			throws CPPAExporterException {
		if (certId == null) {
			throw new CPPAExporterException("certId is null");
		}
		try {
			ManagedX509Certificate managedCert = ManagedX509Certificate
					.getInstance(certId);
			if (managedCert == null) {
				throw new CPPAExporterException(
						"No ManagedX509Certificate found for CertificateId "
								+ certId.toString());
			}

			X509Certificate cert = managedCert.getCertificate();

			KeyInfo keyInfo = new KeyInfo();
			KeyInfo.X509Data x5data = new KeyInfo.X509Data();
			x5data.setCertificate(cert);
			x5data.setParameters(cert, true, true, true);
			keyInfo.setX509Data(new KeyInfo.X509Data[] { x5data });
			keyInfo.setKeyValue(cert.getPublicKey());
			return keyInfo;
		} catch (CPPAExporterException e) {
			throw e;
		} catch (Exception e) {
			throw new CPPAExporterException("buildKeyInfo caught Exception: "
					+ e.getMessage(), e);
		}
	}

	/**
	 * Copies all five identifying fields of the process specification. The specification must be
	 * non-null, since its getters are called directly.
	 */
	private void addProcessSpecification(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationRole xmlCollabRole,
			ProcessSpecification processSpec) {
		com.elronor.webservices.collaboration.profiles.cppa.v20b.ProcessSpecification xmlProcessSpec = new com.elronor.webservices.collaboration.profiles.cppa.v20b.ProcessSpecification();
		xmlProcessSpec.setName(processSpec.getName());
		xmlProcessSpec.setUUID(processSpec.getUuid());
		xmlProcessSpec.setVersion(processSpec.getVersion());
		xmlProcessSpec.setXlinkHref(processSpec.getXlinkHref());
		xmlProcessSpec.setXlinkType(processSpec.getXlinkType());
		xmlCollabRole.setProcessSpecification(xmlProcessSpec);
	}

	/**
	 * The service name and service type both come from getService(), which must return an object.
	 * Top-level CanSend elements are added before top-level CanReceive elements.
	 */
	private void addServiceBinding(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationRole xmlCollabRole,
			ServiceBinding serviceBinding) {
		com.elronor.webservices.collaboration.profiles.cppa.v20b.ServiceBinding xmlSvcBinding = new com.elronor.webservices.collaboration.profiles.cppa.v20b.ServiceBinding();
		xmlSvcBinding.setService(serviceBinding.getService().getService());
		xmlSvcBinding.setServiceType(serviceBinding.getService()
				.getServiceType());
		addCanSends(xmlSvcBinding, serviceBinding.getCanSends());
		addCanReceives(xmlSvcBinding, serviceBinding.getCanReceives());
		xmlCollabRole.setServiceBinding(xmlSvcBinding);
	}

	/**
	 * Top-level CanSend. It refers to the other party's action binding by that binding's id,
	 * embeds this party's action binding in full, and adds the CanReceive children one level down.
	 * Those children go through the overload that does not descend further, so the nesting stops
	 * at ServiceBinding, CanSend, CanReceive.
	 */
	private void addCanSends(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.ServiceBinding xmlSvcBinding,
			Collection canSends) {
		Iterator it = canSends.iterator();
		CanSend canSend = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.CanSend xmlCanSend = null;
		while (it.hasNext()) {
			canSend = (CanSend) it.next();
			xmlCanSend = new com.elronor.webservices.collaboration.profiles.cppa.v20b.CanSend();
			// The other party's action binding must be present; only its id is exported, not its
			// contents.
			xmlCanSend.setOtherPartyActionBinding(canSend
					.getOtherPartyActionBinding().getThisPartyActionBindingId());
			addThisPartyActionBinding(xmlCanSend, canSend
					.getThisPartyActionBinding());
			addCanReceives(xmlCanSend, canSend.getCanReceives());
			xmlSvcBinding.addCanSend(xmlCanSend);
		}
	}

	/**
	 * Overload for CanSend elements nested under a CanReceive. It copies the same fields as the
	 * top-level version but does not visit their CanReceive children.
	 */
	private void addCanSends(CanReceive xmlCanReceive, Collection canSends) {
		Iterator it = canSends.iterator();
		CanSend canSend = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.CanSend xmlCanSend = null;
		while (it.hasNext()) {
			canSend = (CanSend) it.next();
			xmlCanSend = new com.elronor.webservices.collaboration.profiles.cppa.v20b.CanSend();
			xmlCanSend.setOtherPartyActionBinding(canSend
					.getOtherPartyActionBinding().getThisPartyActionBindingId());
			addThisPartyActionBinding(xmlCanSend, canSend
					.getThisPartyActionBinding());
			xmlCanReceive.addCanSend(xmlCanSend);
		}
	}

	/**
	 * Top-level CanReceive, the counterpart of the top-level CanSend. It adds nested CanSend
	 * elements through the non-recursive overload, so the depth is at most ServiceBinding,
	 * CanReceive, CanSend.
	 */
	private void addCanReceives(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.ServiceBinding xmlSvcBinding,
			Collection canReceives) {
		Iterator it = canReceives.iterator();
		com.elronor.webservices.collaboration.profiles.cppa.CanReceive canReceive = null;
		CanReceive xmlCanReceive = null;
		while (it.hasNext()) {
			canReceive = (com.elronor.webservices.collaboration.profiles.cppa.CanReceive) it
					.next();
			xmlCanReceive = new CanReceive();
			xmlCanReceive.setOtherPartyActionBinding(canReceive
					.getOtherPartyActionBinding().getThisPartyActionBindingId());
			addThisPartyActionBinding(xmlCanReceive, canReceive
					.getThisPartyActionBinding());
			addCanSends(xmlCanReceive, canReceive.getCanSends());
			xmlSvcBinding.addCanReceive(xmlCanReceive);
		}
	}

	/**
	 * Overload for CanReceive elements under a CanSend. It copies the other-party reference and
	 * this party's action binding only and ignores any deeper CanSend children.
	 */
	private void addCanReceives(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.CanSend xmlCanSend,
			Collection canReceives) {
		Iterator it = canReceives.iterator();
		com.elronor.webservices.collaboration.profiles.cppa.CanReceive canReceive = null;
		CanReceive xmlCanReceive = null;
		while (it.hasNext()) {
			canReceive = (com.elronor.webservices.collaboration.profiles.cppa.CanReceive) it
					.next();
			xmlCanReceive = new CanReceive();
			xmlCanReceive.setOtherPartyActionBinding(canReceive
					.getOtherPartyActionBinding().getThisPartyActionBindingId());
			addThisPartyActionBinding(xmlCanReceive, canReceive
					.getThisPartyActionBinding());
			xmlCanSend.addCanReceive(xmlCanReceive);
		}
	}

	/**
	 * Builds a full ThisPartyActionBinding for a CanReceive. It copies action, id, package id and
	 * xlink attributes. The action context is optional. The business transaction characteristics
	 * are always dereferenced, so they must be present.
	 */
	private void addThisPartyActionBinding(CanReceive xmlCanReceive,
			ThisPartyActionBinding actionBinding) {
		com.elronor.webservices.collaboration.profiles.cppa.v20b.ThisPartyActionBinding xmlActionBinding = new com.elronor.webservices.collaboration.profiles.cppa.v20b.ThisPartyActionBinding();
		xmlActionBinding.setAction(actionBinding.getAction());
		xmlActionBinding.setId(actionBinding.getThisPartyActionBindingId());
		xmlActionBinding.setPackageId(actionBinding.getPackageId());
		xmlActionBinding.setXlinkHref(actionBinding.getXlinkHref());
		xmlActionBinding.setXlinkType(actionBinding.getXlinkType());

		ActionContext actionContext = actionBinding.getActionContext();
		if (actionContext != null) {
			addActionContext(xmlActionBinding, actionContext);
		}
		addBusinessTransactionCharacteristics(xmlActionBinding, actionBinding
				.getBusinessTransactionCharacteristics());

		// Delivery channels arrive as an iterator rather than a collection, and each contributes
		// its channel id in iteration order.
		Iterator it = actionBinding.getAllDeliveryChannels();
		DeliveryChannel channel = null;
		while (it.hasNext()) {
			channel = (DeliveryChannel) it.next();
			xmlActionBinding.addChannelId(channel.getChannelId());
		}

		xmlCanReceive.setThisPartyActionBinding(xmlActionBinding);
	}

	/**
	 * Same mapping as the CanReceive overload; only the parent that receives the finished binding
	 * differs.
	 */
	private void addThisPartyActionBinding(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.CanSend xmlCanSend,
			ThisPartyActionBinding actionBinding) {
		com.elronor.webservices.collaboration.profiles.cppa.v20b.ThisPartyActionBinding xmlActionBinding = new com.elronor.webservices.collaboration.profiles.cppa.v20b.ThisPartyActionBinding();
		xmlActionBinding.setAction(actionBinding.getAction());
		xmlActionBinding.setId(actionBinding.getThisPartyActionBindingId());
		xmlActionBinding.setPackageId(actionBinding.getPackageId());
		xmlActionBinding.setXlinkHref(actionBinding.getXlinkHref());
		xmlActionBinding.setXlinkType(actionBinding.getXlinkType());

		ActionContext actionContext = actionBinding.getActionContext();
		if (actionContext != null) {
			addActionContext(xmlActionBinding, actionContext);
		}
		addBusinessTransactionCharacteristics(xmlActionBinding, actionBinding
				.getBusinessTransactionCharacteristics());

		Iterator it = actionBinding.getAllDeliveryChannels();
		DeliveryChannel channel = null;
		while (it.hasNext()) {
			channel = (DeliveryChannel) it.next();
			xmlActionBinding.addChannelId(channel.getChannelId());
		}

		xmlCanSend.setThisPartyActionBinding(xmlActionBinding);
	}

	/**
	 * Copies the binary collaboration, business transaction activity and request-or-response
	 * action. A collaboration activity chain is added only when one is present.
	 */
	private void addActionContext(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.ThisPartyActionBinding xmlActionBinding,
			ActionContext actionContext) {
		com.elronor.webservices.collaboration.profiles.cppa.v20b.ActionContext xmlActionContext = new com.elronor.webservices.collaboration.profiles.cppa.v20b.ActionContext();
		xmlActionContext.setBinaryCollaboration(actionContext
				.getBinaryCollaboration());
		xmlActionContext.setBusinessTransactionActivity(actionContext
				.getBusinessTransactionActivity());
		xmlActionContext.setRequestOrResponseAction(actionContext
				.getRequestOrResponseAction());

		CollaborationActivity collabActivity = actionContext
				.getCollaborationActivity();
		if (collabActivity != null) {
			addCollaborationActivity(xmlActionContext, collabActivity);
		}
		xmlActionBinding.setActionContext(xmlActionContext);
	}

	/**
	 * Copies all eleven characteristics unchanged. The domain object must be non-null, since every
	 * getter is called on it directly.
	 */
	private void addBusinessTransactionCharacteristics(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.ThisPartyActionBinding xmlActionBinding,
			BusinessTransactionCharacteristics bizChar) {
		com.elronor.webservices.collaboration.profiles.cppa.v20b.BusinessTransactionCharacteristics xmlBizChar = new com.elronor.webservices.collaboration.profiles.cppa.v20b.BusinessTransactionCharacteristics();
		xmlBizChar.setAuthenticated(bizChar.getAuthenticated());
		xmlBizChar.setAuthorizationRequired(bizChar.isAuthorizationRequired());
		xmlBizChar.setConfidential(bizChar.getConfidential());
		xmlBizChar.setIntelligibleCheckRequired(bizChar
				.isIntelligibleCheckRequired());
		xmlBizChar.setNonRepudiationReceiptRequired(bizChar
				.isNonRepudiationReceiptRequired());
		xmlBizChar.setNonRepudiationRequired(bizChar.isNonRepudiationRequired());
		xmlBizChar.setRetryCount(bizChar.getRetryCount());
		xmlBizChar.setTamperProof(bizChar.getTamperProof());
		xmlBizChar.setTimeToAcknowledgeAcceptance(bizChar
				.getTimeToAcknowledgeAcceptance());
		xmlBizChar.setTimeToAcknowledgeReceipt(bizChar
				.getTimeToAcknowledgeReceipt());
		xmlBizChar.setTimeToPerform(bizChar.getTimeToPerform());

		xmlActionBinding.setBusinessTransactionCharacteristics(xmlBizChar);
	}

	/**
	 * Adds the first activity under the ActionContext, then hands any nested activity to the
	 * overload below, which recurses one level per nested activity. For example, a chain A, B, C
	 * becomes ActionContext, A, B, C. The chain must end in a null nested activity for the
	 * recursion to stop.
	 */
	private void addCollaborationActivity(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.ActionContext xmlActionContext,
			CollaborationActivity collabActivity) {
		com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationActivity xmlCollabActivity = new com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationActivity();
		xmlCollabActivity.setName(collabActivity.getName());
		CollaborationActivity nestedCollaborationActivity = collabActivity
				.getNestedCollaborationActivity();
		if (nestedCollaborationActivity != null) {
			addCollaborationActivity(xmlCollabActivity,
					nestedCollaborationActivity);
		}

		xmlActionContext.setCollaborationActivity(xmlCollabActivity);
	}

	/**
	 * Recursive step. It creates the element for this activity, descends into its nested activity
	 * first, and then attaches the finished element to the parent activity.
	 */
	private void addCollaborationActivity(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationActivity xmlCollabActivity,
			CollaborationActivity collabActivity) {
		com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationActivity nestedXmlCollabActivity = new com.elronor.webservices.collaboration.profiles.cppa.v20b.CollaborationActivity();
		nestedXmlCollabActivity.setName(collabActivity.getName());
		CollaborationActivity nestedCollaborationActivity = collabActivity
				.getNestedCollaborationActivity();
		if (nestedCollaborationActivity != null) {
			addCollaborationActivity(nestedXmlCollabActivity,
					nestedCollaborationActivity);
		}
		xmlCollabActivity.setNestedActivity(nestedXmlCollabActivity);
	}

	/**
	 * Each packaging gets its id and a ProcessingCapabilities element, which is always present and
	 * holds the generate and parse flags. The packaging's composite lists follow.
	 */
	private void addPackagings(CollaborationProtocolAgreement xmlCpa,
			Collection packagings) {
		Iterator it = packagings.iterator();
		Packaging packaging = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.Packaging xmlPackaging = null;
		ProcessingCapabilities xmlProcCap = null;
		while (it.hasNext()) {
			packaging = (Packaging) it.next();
			xmlPackaging = new com.elronor.webservices.collaboration.profiles.cppa.v20b.Packaging();
			xmlPackaging.setId(packaging.getId());
			xmlProcCap = new ProcessingCapabilities();
			xmlProcCap
					.setGenerate(packaging.isProcessingCapabilitiesGenerate());
			xmlProcCap.setParse(packaging.isProcessingCapabilitiesParse());
			xmlPackaging.setProcessingCapabilities(xmlProcCap);

			addCompositeLists(xmlPackaging, packaging.getCompositeLists());
			xmlCpa.addPackaging(xmlPackaging);
		}
	}

	/**
	 * Keeps the children of each composite list in their original order and dispatches on type.
	 * Composite and Encapsulation children are exported; a child of any other type is skipped
	 * without notice. A list with no matching children still produces an empty CompositeList
	 * element.
	 */
	private void addCompositeLists(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.Packaging xmlPackaging,
			Collection compLists) {
		Iterator it = compLists.iterator();
		CompositeList compositeList = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.CompositeList xmlCompList = null;
		while (it.hasNext()) {
			compositeList = (CompositeList) it.next();
			xmlCompList = new com.elronor.webservices.collaboration.profiles.cppa.v20b.CompositeList();
			Iterator children = compositeList.getChildren().iterator();
			while (children.hasNext()) {
				AbstractCompositeListChild child = (AbstractCompositeListChild) children
						.next();
				if (child instanceof Composite) {
					addComposite(xmlCompList, (Composite) child);
				} else if (child instanceof Encapsulation) {
					addEncapsulation(xmlCompList, (Encapsulation) child);
				}
			}
			xmlPackaging.addCompositeList(xmlCompList);
		}
	}

	/**
	 * A composite carries id, MIME parameters and MIME type, plus any number of constituents.
	 */
	private void addComposite(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.CompositeList xmlCompList,
			Composite composite) {
		com.elronor.webservices.collaboration.profiles.cppa.v20b.Composite xmlComposite = new com.elronor.webservices.collaboration.profiles.cppa.v20b.Composite();
		xmlComposite.setId(composite.getId());
		xmlComposite.setMimeparameters(composite.getMimeparameters());
		xmlComposite.setMimetype(composite.getMimetype());
		addConstituents(xmlComposite, composite.getConstituents());
		xmlCompList.addComposite(xmlComposite);
	}

	/**
	 * An encapsulation wraps exactly one constituent, which must be non-null because
	 * addConstituent reads its fields directly.
	 */
	private void addEncapsulation(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.CompositeList xmlCompList,
			Encapsulation encapsulation) {
		com.elronor.webservices.collaboration.profiles.cppa.v20b.Encapsulation xmlEncapsulation = new com.elronor.webservices.collaboration.profiles.cppa.v20b.Encapsulation();
		xmlEncapsulation.setId(encapsulation.getId());
		xmlEncapsulation.setMimeparameters(encapsulation.getMimeparameters());
		xmlEncapsulation.setMimetype(encapsulation.getMimetype());

		addConstituent(xmlEncapsulation, encapsulation.getConstituent());
		xmlCompList.addEncapsulation(xmlEncapsulation);
	}

	/**
	 * Single-constituent form used by encapsulations. Its field mapping matches each iteration of
	 * addConstituents, so a change to one should be made in both.
	 */
	private void addConstituent(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.Encapsulation xmlEncapsulation,
			Constituent constituent) {
		com.elronor.webservices.collaboration.profiles.cppa.v20b.Constituent xmlConstituent = new com.elronor.webservices.collaboration.profiles.cppa.v20b.Constituent();
		xmlConstituent.setExcludedFromSignature(constituent
				.isExcludedFromSignature());
		xmlConstituent.setIdref(constituent.getIdref());
		xmlConstituent.setMaxOccurs(constituent.getMaxOccurs());
		xmlConstituent.setMinOccurs(constituent.getMinOccurs());
		addSignatureTransforms(xmlConstituent, constituent
				.getSignatureTransforms());
		addEncryptionTransforms(xmlConstituent, constituent
				.getEncryptionTransforms());
		xmlEncapsulation.setConstituent(xmlConstituent);
	}

	/**
	 * Copies each constituent's signature exclusion flag, id reference, occurrence bounds, and
	 * both transform lists in iteration order.
	 */
	private void addConstituents(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.Composite xmlComposite,
			Collection constituents) {
		Iterator it = constituents.iterator();
		Constituent constituent = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.Constituent xmlConstituent = null;
		while (it.hasNext()) {
			constituent = (Constituent) it.next();
			xmlConstituent = new com.elronor.webservices.collaboration.profiles.cppa.v20b.Constituent();

			xmlConstituent.setExcludedFromSignature(constituent
					.isExcludedFromSignature());
			xmlConstituent.setIdref(constituent.getIdref());
			xmlConstituent.setMaxOccurs(constituent.getMaxOccurs());
			xmlConstituent.setMinOccurs(constituent.getMinOccurs());
			addSignatureTransforms(xmlConstituent, constituent
					.getSignatureTransforms());
			addEncryptionTransforms(xmlConstituent, constituent
					.getEncryptionTransforms());
			xmlComposite.addConstituent(xmlConstituent);
		}
	}

	/**
	 * Each signature transform keeps its algorithm and its XPath expressions in their original
	 * order. The expressions must be Strings, because each one is cast.
	 */
	private void addSignatureTransforms(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.Constituent xmlConstituent,
			Collection transforms) {
		Iterator it = transforms.iterator();
		Transform transform = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.Transform xmlTransform = null;
		while (it.hasNext()) {
			transform = (Transform) it.next();
			xmlTransform = new com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.Transform();
			xmlTransform.setAlgorithm(transform.getAlgorithm());
			Iterator xpaths = transform.getXPaths().iterator();
			while (xpaths.hasNext()) {
				xmlTransform.addXPath((String) xpaths.next());
			}
			xmlConstituent.addSignatureTransform(xmlTransform);
		}
	}

	/**
	 * Same conversion as the signature transforms, applied to the encryption list and attached
	 * through addEncryptionTransform.
	 */
	private void addEncryptionTransforms(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.Constituent xmlConstituent,
			Collection transforms) {
		Iterator it = transforms.iterator();
		Transform transform = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.Transform xmlTransform = null;
		while (it.hasNext()) {
			transform = (Transform) it.next();
			xmlTransform = new com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.Transform();
			xmlTransform.setAlgorithm(transform.getAlgorithm());
			Iterator xpaths = transform.getXPaths().iterator();
			while (xpaths.hasNext()) {
				xmlTransform.addXPath((String) xpaths.next());
			}
			xmlConstituent.addEncryptionTransform(xmlTransform);
		}
	}

	/**
	 * Simple parts are children of the agreement itself, not of a party. Each carries id, MIME
	 * parameters, MIME type and xlink role, plus its supported namespaces.
	 */
	private void addSimpleParts(CollaborationProtocolAgreement xmlCpa,
			Collection simpleParts) {
		Iterator it = simpleParts.iterator();
		SimplePart simplePart = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.SimplePart xmlSimplePart = null;
		while (it.hasNext()) {
			simplePart = (SimplePart) it.next();
			xmlSimplePart = new com.elronor.webservices.collaboration.profiles.cppa.v20b.SimplePart();
			xmlSimplePart.setId(simplePart.getId());
			xmlSimplePart.setMimeparameters(simplePart.getMimeParameters());
			xmlSimplePart.setMimetype(simplePart.getMimeType());
			xmlSimplePart.setXlinkRole(simplePart.getXlinkRole());
			addNamespacesSupported(xmlSimplePart, simplePart
					.getNamespacesSupported());
			xmlCpa.addSimplePart(xmlSimplePart);
		}
	}

	/**
	 * Separate from addNamespaceSupported because a SimplePart is not an ebXML binding. The
	 * per-namespace mapping is the same: location, URI and version.
	 */
	private void addNamespacesSupported(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.SimplePart xmlSimplePart,
			Collection namespaces) {
		Iterator it = namespaces.iterator();
		NamespaceSupported namespace = null;
		com.elronor.webservices.collaboration.profiles.cppa.v20b.NamespaceSupported xmlNamespace = null;
		while (it.hasNext()) {
			namespace = (NamespaceSupported) it.next();
			xmlNamespace = new com.elronor.webservices.collaboration.profiles.cppa.v20b.NamespaceSupported();
			xmlNamespace.setLocation(namespace.getLocation());
			xmlNamespace.setNamespace(namespace.getNamespace());
			xmlNamespace.setVersion(namespace.getVersion());
			xmlSimplePart.addNamespaceSupported(xmlNamespace);
		}
	}
}
