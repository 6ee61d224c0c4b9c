/*
 * Handles EBICS profile-management requests that arrive through the organization set operation,
 * covering EBICS users, their bank subscriptions and the INI initialization. accept checks the
 * root element and stores in methodName the operation named in the payload. handleSetOrganization
 * validates the payload against an XSD and resolves the organization party. It then dispatches to
 * the matching SETMETHOD constant inside one persistence transaction, and it relies on methodName
 * having been set beforehand by accept or setMethodName. The constants share static helpers that
 * read element text and import Base64 X.509 certificates into the certificate store. After a
 * successful commit, InitEbicsSubscription also broadcasts a failover trigger.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.ebics;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.EbicsMessageCreatedState;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.ResubmitInfo;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.AbstractOrganizationSetHandler;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.DispositionFactory;
import com.elronor.collaboration.profile.webservice.framework.util.ProfileFrameworkTokenUtil;
import com.elronor.collaboration.transport.ebics.users.EbicsSubscription;
import com.elronor.collaboration.transport.ebics.users.EbicsUser;
import com.elronor.collaboration.transport.ebics.users.EbicsUserException;
import com.elronor.collaboration.transport.ebics.users.EbicsUserManager;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.ServerException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.cluster.failover.FailoverTriggerMessageNotifier;
import com.elronor.tradingengine.messaging.handler.ExecuteActionTreeState;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.util.VirtualData;
import com.elronor.util.codec.Base64;
import com.elronor.util.file.FileRegistry;
import com.elronor.xml.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Locale;

import javax.persistence.EntityManager;
import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Processes setOrganization EBICS operations.
 */
public class EbicsSetHandler extends AbstractOrganizationSetHandler {
	
	private static final Logger logger = Logger.getLogger(EbicsSetHandler.class);
	/**
	 * Holds the toString of the first SETMETHOD whose element occurs in the payload, or null when
	 * none occurs. A null value makes the dispatch in handleSetOrganization fail, and that failure
	 * surfaces as a ServerException.
	 */
	private String methodName;
	
	/**
	 * The property value is concatenated without a separator, so it must end with one. The default
	 * gives "../conf/webservices/ebics/schemas/EbicsProfileManagement.xsd".
	 */
	private static final String SCHEMA_FILE_NAME = System.getProperty("cyclone.confDir", "../conf/")
			+ "webservices/ebics/schemas/EbicsProfileManagement.xsd";	
	
	@Override
	public boolean accept(OrganizationDataInput organizationDataInput) {
		Element partyElement = organizationDataInput.getOrganizationData();
		if (partyElement == null) {
			logger.warn("No party element exists to process.");
			return false;
		}
		// getLocalName is null for DOM nodes built without namespace support, in which case the
		// equals test below simply yields false.
		final String elemName = partyElement.getLocalName();
		// The operation name is computed before the root name is checked, so it is refreshed even
		// when this handler declines the payload.
		methodName = getMethodName(partyElement);	
		return ("EbicsProfileManagement".equals(elemName));
	}

	/**
	 * Handles only EBICS operations.
	 */
	@Override
	public OrganizationDataOutput handleSetOrganization(OrganizationDataInput organizationDataInput)
			throws InvalidFormatException, ServerException {
		
		OrganizationDataOutput odo=null;
		Party party = null;
		
		Element partyElement = organizationDataInput.getOrganizationData();

		// Validation runs before any party lookup or transaction, so a schema violation changes
		// nothing.
		validatePayload(partyElement);
		
		String organizationId = organizationDataInput.getOrganizationId();
		
		// When the id is null or blank, party stays null and executeMethod receives a null
		// LocalParty.
		if (organizationId != null && organizationId.trim().length() > 0 ) {
			// If the organization is unknown, the ORG_ID_NOTFOUND disposition is returned without
			// taking a token or opening a transaction.
			party = getParty(organizationId); 
			if (party == null) {
				odo=new OrganizationDataOutput();
				odo.setOrganizationId(organizationId);
				final Disposition disp = DispositionFactory.ORG_ID_NOTFOUND;
				odo.setDisposition(disp);
				return odo;
			}
		}

		final EntityManager dsm = PersistenceUtil.currentEntityManager();
		try {  
			// The token is taken before the transaction begins and is handed back in the finally
			// block on every exit path.
			ProfileFrameworkTokenUtil.getToken();
			dsm.getTransaction().begin();

			// A party that is not a LocalParty fails this cast, and the resulting exception is
			// wrapped in a ServerException below.
			LocalParty localParty = (LocalParty) party;
			
			odo = SETMETHOD.valueOf(methodName.toUpperCase(Locale.ROOT)).executeMethod(partyElement, localParty);

			// Committing before the broadcast means the failover trigger is only sent after the
			// subscription change has been stored.
			dsm.getTransaction().commit();
			
			//Only an `InitEbicsSubscription` triggers the failover broadcast message.
			if (SETMETHOD.INITEBICSSUBSCRIPTION.toString().equalsIgnoreCase(methodName) ) {
				FailoverTriggerMessageNotifier.broadcastFailoverTriggerMessage("EbicsSetHandler:handleSetOrganization", "TE");
			}
		} catch (Exception e) {
			// Every failure is rewrapped here, including a ServerException thrown by a SETMETHOD
			// constant; the message is kept and the original becomes the cause.
			throw new ServerException(e.getMessage(), e);
		} finally {
			// The transaction is still active only if commit was never reached, so this rollback
			// undoes a failed operation.
			if (dsm.getTransaction().isActive()) {
				dsm.getTransaction().rollback();
			}
			ProfileFrameworkTokenUtil.returnToken();
		}
		
		// Only reached on success; every constant returns a fresh, empty output, which receives
		// the organization id and the success disposition here.
		odo.setOrganizationId(organizationId);
		final Disposition disp = DispositionFactory.ORGANIZATION_UPDATE_SUCCESS;
		odo.setDisposition(disp);
		return odo;
	}
	
	/**
	 * Returns the SetOrganization method name by searching available node names in the input xml.
	 * @param partyElement DOM resembling the SetOrganization root element
	 * @return the SET method name
	 */
	private String getMethodName(Element partyElement) {
		// Constants are tried in declaration order, and getElementsByTagName searches all
		// descendants. If a payload holds both CreateUser and DeleteUser, CreateUser is chosen.
		for (SETMETHOD setMethod : SETMETHOD.values()) {
			String setMethodName = setMethod.toString();
			// The match is on the full tag name, so a namespace-prefixed element such as
			// "x:CreateUser" is not found.
			Node node = partyElement.getElementsByTagName(setMethodName).item(0); 
			if (node != null) {
				return setMethodName;
			}
		}	
		return null;
	}
	
	/** 
	 * Validates the input payload XML against the EbicsProfileManagement.xsd
	 * @param xmlToValidate The DOM of the payload to be validated
	 * @throws ServerException In case of validation errors
	 */
	private void validatePayload(Element xmlToValidate) throws ServerException {
		// The schema is rebuilt from the file on every call, so changes to the XSD file apply to
		// the next request.
		final SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		final File schemaFile = FileRegistry.getInstance().getFile("EbicsProfileManagement.xsd", SCHEMA_FILE_NAME);		
		try {		
			if (logger.isDebugEnabled()) {
				// At debug level the whole payload is logged, including any embedded certificate
				// data.
				logger.debug(XMLUtil.toXMLString(xmlToValidate));
			}
			final Schema schema = factory.newSchema(schemaFile);
			final Validator validator = schema.newValidator();	
			final Source source = new DOMSource(xmlToValidate);
			validator.validate(source);
		} catch(SAXException e) {
			// A SAXException carries the validator's message about the first violation, and that
			// message is passed on to the caller.
			throw new ServerException(e.getMessage(), e);
		} catch (IOException e) {
			throw new ServerException("Error at parsing the received payload", e);
		}
	}
	
	/**
	 * Returns the text of the first element with this tag anywhere below xmlElement, or null when
	 * none exists. getTextContent concatenates all nested text, so an element with children
	 * returns their joined text.
	 */
	private static String getTextNodeContent(Element xmlElement, String nodeName) {		
		final NodeList nodeList = xmlElement.getElementsByTagName(nodeName);
		return (nodeList != null && nodeList.getLength() > 0) ? nodeList.item(0).getTextContent():null;
	}
	
	/**
	 * @return the methodName
	 */
	public String getMethodName() {
		return methodName;
	}
	
	/**
	 * @param methodName the methodName to set
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
	
	/**
	 * Decodes the Base64 text, parses it as X.509 through the Crossworks provider, stores it in
	 * the certificate store, and returns the store's id. The provider-lookup ServerExceptions
	 * thrown below are caught by the outer catch and rewrapped with the same message.
	 */
	private static CertificateId importCertificate(final String certificateData, final Party party) 
			throws ServerException {
		try {
			byte[] certData = Base64.decode(certificateData);
			ByteArrayInputStream inStream = new ByteArrayInputStream(certData);
			CertificateFactory certFactory = null;
			try {					
				certFactory = CertificateFactory.getInstance("X.509", "Crossworks");
			} catch (NoSuchProviderException e1) {					
				throw new ServerException("Incorrect certificate provider: Crossworks");
			}catch (CertificateException e1) {
				throw new ServerException("Cannot import certificate");
			}
			Certificate cert = certFactory.generateCertificate(inStream);
			CertificateStore certstore = Crossworks.getInstance().getCertificateStore();
			CertificateId certificateId = certstore.addCertificate(cert).getId();
			//Associates the certificate to the party
			if (!party.getCertificateIds().contains(certificateId)) {
				party.addCertificateId(certificateId);
			}
			return certificateId;	
		} catch (Exception e) {
			throw new ServerException(e.getMessage(), e);			
		}		
	}
	
	/**
	 * Copies payload values onto a subscription; a blank or absent element leaves the current
	 * value unchanged. The protocol version is updated on every call. The other fields are written
	 * only while the subscription is not yet initialized, so on an initialized subscription only
	 * the protocol version can change.
	 */
	private static void setSubscriptionParams(EbicsSubscription subscription, 
			Element partyElement,
			Party party) throws ServerException {
		final String hostId = EbicsSetHandler.getTextNodeContent(partyElement, "HostId");
		final String customerId = EbicsSetHandler.getTextNodeContent(partyElement, "CustomerId");
		final String protocolVersion = EbicsSetHandler.getTextNodeContent(partyElement, "ProtocolVersion");
		final String signatureVersion = EbicsSetHandler.getTextNodeContent(partyElement, "SignatureVersion");
		final String signCertId = EbicsSetHandler.getTextNodeContent(partyElement, "SignatureCertId");
		final String authCertId = EbicsSetHandler.getTextNodeContent(partyElement, "AuthenticationCertId");
		final String encrCertId = EbicsSetHandler.getTextNodeContent(partyElement, "EncryptionCertId");		
		final String certificateData = EbicsSetHandler.getTextNodeContent(partyElement, "X509Certificate");
			
		if (!StringUtil.isNullEmptyOrBlank(protocolVersion)) {
			subscription.setProtocolSubversion(protocolVersion);
		}
		if (!subscription.isInitialized()) {
			if (!StringUtil.isNullEmptyOrBlank(hostId)) {
				subscription.setHostId(hostId);					
			}
			if (!StringUtil.isNullEmptyOrBlank(customerId)) {
				subscription.setCustomerId(customerId);					
			}
			if (!StringUtil.isNullEmptyOrBlank(signatureVersion)) {
				subscription.setSignatureVersion(signatureVersion);					
			}
			if (!StringUtil.isNullEmptyOrBlank(authCertId)) {
				subscription.setAuthCertId(authCertId);					
			}
			if (!StringUtil.isNullEmptyOrBlank(encrCertId)) {
				subscription.setEncrCertId(encrCertId);					
			}
			// An explicit SignatureCertId wins over certificate data. If both are present, the
			// given id is used and no certificate is imported.
			if (!StringUtil.isNullEmptyOrBlank(signCertId)) {
				subscription.setPersCertId(signCertId);
			}
			else if (!StringUtil.isNullEmptyOrBlank(certificateData)) {
				// With only X509Certificate present, the certificate is imported and linked to the
				// party, and its store id becomes the subscription's certificate id.
				String certId = 
						EbicsSetHandler.importCertificate(certificateData, party).toString();
				subscription.setPersCertId(certId);
			}
		}
	}
	
	/** 
	 * Enumerates the available SetOrganization methods.
	 */
	private enum SETMETHOD { 
		/**
		 * Each constant's toString is the payload element name searched by getMethodName, and
		 * upper-casing it must give the constant name for valueOf in handleSetOrganization.
		 */
		CREATEUSER {
			@Override
			public OrganizationDataOutput executeMethod(Element partyElement, LocalParty party) 
					throws ServerException {
				String userName = EbicsSetHandler.getTextNodeContent(partyElement, "UserName");
				String userId = EbicsSetHandler.getTextNodeContent(partyElement, "EbicsId");
				String certificateData = EbicsSetHandler.getTextNodeContent(partyElement, "X509Certificate");
				// A certificate is mandatory for a new user and is imported before the user is
				// created, so its store id can be handed to createEbicsUser.
				if (StringUtil.isNullEmptyOrBlank(certificateData)) {
					throw new ServerException("X509Certificate is not provided in the input XML");
				}
				try {
					String certId = 
							EbicsSetHandler.importCertificate(certificateData, party).toString();
					EbicsUserManager ebicsUserManager = new EbicsUserManager(party);
					EbicsUser ebicsUser = ebicsUserManager.createEbicsUser(userName, userId, certId, true, false);
					ebicsUser.persist();
				} catch (EbicsUserException e) {
					throw new ServerException(e.getMessage(), e);
				}
				return new OrganizationDataOutput();
			}

			@Override
			public String toString() {
				return "CreateUser";
			}
		}, 
		
		MODIFYUSER {
			@Override
			public OrganizationDataOutput executeMethod(Element partyElement, LocalParty party) 
					throws ServerException {
				// The user is looked up by EbicsId; a blank UserName or X509Certificate keeps the
				// user's current value.
				String userName = EbicsSetHandler.getTextNodeContent(partyElement, "UserName");
				String userId = EbicsSetHandler.getTextNodeContent(partyElement, "EbicsId");
				String certificateData = EbicsSetHandler.getTextNodeContent(partyElement, "X509Certificate");			
				try {
					EbicsUserManager ebicsUserManager = new EbicsUserManager(party);
					EbicsUser ebicsUser = ebicsUserManager.getEbicsUser(userId);
					userName = StringUtil.isNullEmptyOrBlank(userName) ? ebicsUser.getUserName() : userName;
					// A certificate is imported only when new data is supplied; otherwise the
					// existing id is written back unchanged.
					String certId = StringUtil.isNullEmptyOrBlank(certificateData) ? ebicsUser.getCertId() :
						EbicsSetHandler.importCertificate(certificateData, party).toString();
					ebicsUser.setUserName(userName);
					ebicsUser.setCertId(certId);
				} catch (EbicsUserException e) {
					throw new ServerException(e.getMessage(), e);
				}
				return new OrganizationDataOutput();
			}

			@Override
			public String toString() {
				return "ModifyUser";
			}
		}, 
		
		DELETEUSER {
			@Override
			public OrganizationDataOutput executeMethod(Element partyElement, LocalParty party) 
					throws ServerException {
				// The user is looked up by EbicsId, as in ModifyUser, not by the UserId element
				// the subscription operations use.
				String userId = EbicsSetHandler.getTextNodeContent(partyElement, "EbicsId");
				try {
					EbicsUserManager ebicsUserManager = new EbicsUserManager(party);
					EbicsUser ebicsUser = ebicsUserManager.getEbicsUser(userId);
					ebicsUserManager.deleteEbicsUser(ebicsUser);
				} catch (EbicsUserException e) {
					throw new ServerException(e.getMessage(), e);
				}
				return new OrganizationDataOutput();
			}

			@Override
			public String toString() {
				return "DeleteUser";
			}
		}, 
		
		CREATEEBICSSUBSCRIPTION {
			@Override
			public OrganizationDataOutput executeMethod(Element partyElement, LocalParty party) 
					throws ServerException {
				// UserId holds the user's OID and PartyId holds the bank's party id; both must be
				// non-blank before any lookup is made.
				String userOid = EbicsSetHandler.getTextNodeContent(partyElement, "UserId");
				String bankId = EbicsSetHandler.getTextNodeContent(partyElement, "PartyId");
				if (StringUtil.isNullEmptyOrBlank(userOid) || StringUtil.isNullEmptyOrBlank(bankId)) {
					throw new ServerException("Check if the elements UserId or PartyId are provided in the input XML");
				}
				EbicsUserManager manager = new EbicsUserManager(party);
				try {
					EbicsUser ebicsUser = manager.getEbicsUserByOid(userOid);
					if (ebicsUser == null) {
						throw new EbicsUserException("EBICS_USER_UNKNOWN", 
								"error.ebicsUser.unknownUser");
					}
					Party bank = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(bankId));
					if (bank == null) {
						// This ServerException is caught by the catch below and rewrapped with the
						// same message.
						throw new ServerException("Bank with OID: " + bankId + " does not exist");
					}			
					EbicsSubscription ebicsSubscription = new EbicsSubscription(ebicsUser,bank,false);
					// Defaults are applied first so that setSubscriptionParams can overwrite them
					// with payload values; the new subscription is persisted and then attached to
					// the user.
					ebicsSubscription.setDefaultValues();			
					EbicsSetHandler.setSubscriptionParams(
							ebicsSubscription, partyElement, party);
					ebicsSubscription.persist();
					ebicsUser.addSubscription(ebicsSubscription);
				} catch (Exception e) {
					throw new ServerException(e.getMessage(), e);	
				}
				return new OrganizationDataOutput();
			}

			@Override
			public String toString() {
				return "CreateEbicsSubscription";
			}
		},
		
		MODIFYEBICSSUBSCRIPTION {
			@Override
			public OrganizationDataOutput executeMethod(Element partyElement, LocalParty party) 
					throws ServerException {
				String userOid = EbicsSetHandler.getTextNodeContent(partyElement, "UserId");
				String bankId = EbicsSetHandler.getTextNodeContent(partyElement, "PartyId");
				if (StringUtil.isNullEmptyOrBlank(userOid) || StringUtil.isNullEmptyOrBlank(bankId)) {
					throw new ServerException("Check if the elements UserId or PartyId are provided in the input XML");
				}
				EbicsUserManager manager = new EbicsUserManager(party);
				try {
					EbicsUser ebicsUser = manager.getEbicsUserByOid(userOid);
					if (ebicsUser == null) {
						throw new EbicsUserException("EBICS_USER_UNKNOWN", 
								"error.ebicsUser.unknownUser");
					}
					// Retrieve bank information
					Party bank = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(bankId));
					if (bank == null) {
						throw new ServerException("Bank with OID: " + bankId + " does not exist");
					}
					// The existing subscription for this bank is updated in place. Because it is
					// normally initialized, usually only the protocol version changes.
					EbicsSubscription ebicsSubscription = ebicsUser.getSubscription(bank);
					EbicsSetHandler.setSubscriptionParams(
							ebicsSubscription, partyElement, party);
				} catch (Exception e) {
					throw new ServerException(e.getMessage(), e);	
				}
				return new OrganizationDataOutput();
			}

			@Override
			public String toString() {
				return "ModifyEbicsSubscription";
			}
		}, 

		DELETEEBICSSUBSCRIPTION {
			@Override
			public OrganizationDataOutput executeMethod(Element partyElement, LocalParty party) 
					throws ServerException {
				
				String userOid = EbicsSetHandler.getTextNodeContent(partyElement, "UserId");
				String bankId = EbicsSetHandler.getTextNodeContent(partyElement, "PartyId");
				if (StringUtil.isNullEmptyOrBlank(userOid) || StringUtil.isNullEmptyOrBlank(bankId)) {
					throw new ServerException("Check if the elements UserId or PartyId are provided in the input XML");
				}
				EbicsUserManager manager = new EbicsUserManager(party);
				try {
					EbicsUser ebicsUser = manager.getEbicsUserByOid(userOid);
					if (ebicsUser == null) {
						throw new EbicsUserException("EBICS_USER_UNKNOWN"
								, "error.ebicsUser.unknownUser");
					}
					// Retrieve bank information
					Party bank = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(bankId));
					if (bank == null) {
						throw new ServerException("Bank with OID: " + bankId + " does not exist");
					}
					EbicsSubscription ebicsSubscription = ebicsUser.getSubscription(bank);
					// The subscription is only removed from the user's collection; no explicit
					// delete call is made here.
					ebicsUser.getSubscriptions().remove(ebicsSubscription);				
				} catch (Exception e) {
					throw new ServerException(e.getMessage(), e);	
				}
				return new OrganizationDataOutput();
			}

			@Override
			public String toString() {
				return "DeleteEbicsSubscription";
			}
		},
		
		INITEBICSSUBSCRIPTION {
			@Override
			public OrganizationDataOutput executeMethod(Element partyElement, LocalParty party) 
					throws ServerException {
				try {
					// The lookups mirror the other subscription operations. Only
					// PartyManagerException and EbicsUserException are wrapped below, so the
					// ServerExceptions thrown here reach the caller directly.
					String userOid = EbicsSetHandler.getTextNodeContent(partyElement, "UserId");
					String bankId = EbicsSetHandler.getTextNodeContent(partyElement, "PartyId");
					
					if (StringUtil.isNullEmptyOrBlank(userOid) || StringUtil.isNullEmptyOrBlank(bankId)) {
						throw new ServerException("Check if the elements UserId or BankRoutingId are provided in the input XML");
					}
					EbicsUserManager manager = new EbicsUserManager(party);
					final EbicsUser ebicsUser = manager.getEbicsUserByOid(userOid);
					if (ebicsUser == null) {
						throw new EbicsUserException("EBICS_USER_UNKNOWN", 
								"error.ebicsUser.unknownUser");
					}
					final PartyId partyId = new PartyId(bankId);
					final Party bank = PartyManagerFactory.getPartyManager().getPartyById(partyId);
					if (bank == null) {
						throw new ServerException("Bank with OID: " + bankId + " does not exist");
					}
					
					// Builds an empty-payload message from the local party to the bank. Its
					// metadata asks the EBICS transport to initialize the user with order type
					// INI.
					final Message message = new Message(new VirtualData());
					message.setSenderPartyId(party.getId());
					message.setReceiverPartyId(partyId);
					message.transitionState(new EbicsMessageCreatedState(true));
					// The resubmit info records the state the message was in right after the
					// created-state transition, so the transition must come first.
					message.setResubmitInfo(new ResubmitInfo(100, message.getCurrentStateType()));
					message.setMetadata("ebics.user.userId", ebicsUser.getUserId());
					message.setMetadata("ebics.action", "initialize");
					message.setMetadata("ebics.orderType", "INI");
					message.setType(1);
					message.persist();
			
					// The job, persisted in the same transaction as the message, starts processing
					// at the action-tree state once the outer transaction commits.
					final MessageHandlerJob job = new MessageHandlerJob(message);
					job.setNextState(new ExecuteActionTreeState());
					job.persist();
					
				} catch (PartyManagerException | EbicsUserException e) {
					throw new ServerException(e.getMessage(), e);
				}
				return new OrganizationDataOutput();
			}

			@Override
			public String toString() {
				return "InitEbicsSubscription";
			}
		};
		
		/**
		 * Runs one operation against the payload and the organization party, which is null when
		 * the request carried no organization id. Failures are reported as ServerException.
		 */
		public abstract OrganizationDataOutput executeMethod(Element partyElement, LocalParty party) throws ServerException;
	}
}
