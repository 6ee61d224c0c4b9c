/*
 * Imports security settings from a profile's dom4j XML into one local party (the community) and
 * into shared stores: PSEs with their trusted and personal certificates, message validation
 * switches and exceptions, HTTP proxy settings, SSH keys and a PGP keyring. Most public methods
 * take an XML element and hand its children to private helpers, which share the instance's
 * community, import mode and password. The password must be stored, either by a constructor or by
 * the public method being called, before personal certificates or keys are decoded. Shared
 * collaboration and action trees are checked out for update and then either updated or released.
 * Most bad or unresolved entries are logged or reported through util or details, and the loop
 * moves on to the next entry.
 */
package com.elronor.collaboration.profile;

import com.dalrolia.dmznode.ssh.SshKey;
import com.dalrolia.dmznode.ssh.SshKeyException;
import com.dalrolia.util.StringUtil;
import com.elronor.businessprotocols.oftp2.scx.tsl.TslException;
import com.elronor.businessprotocols.oftp2.scx.tsl.processing.TslManager;
import com.elronor.clustercontroller.httpserver.CnHttpServerSettingsManager;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.Category;
import com.elronor.collaboration.CategoryId;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.MessageValidationConfig;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.partyconfiguration.CategoryManagerException;
import com.elronor.collaboration.partyconfiguration.CategoryManagerFactory;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.BuildingBlockType;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.rules.CompareOperator;
import com.elronor.collaboration.rules.MetadataOperand;
import com.elronor.collaboration.rules.Operation;
import com.elronor.collaboration.rules.ValueOperand;
import com.elronor.collaboration.rules.actions.MessageCheckAction;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.security.FirewallNavigation;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificateMetadata;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.pgp.ManagedPGPCertificate;
import com.elronor.crossworks.pgp.ManagedPGPKeyring;
import com.elronor.crossworks.pgp.PersonalPGPCertificate;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.codec.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Each instance targets one community, chosen by id or name in the constructor, or none when the
 * util/mode-only constructor is used.
 */
public class ImportSecurity {
	private static final Logger logger = Logger.getLogger(ImportSecurity.class);
	/**
	 * Helper that reads child element text (the boolean argument marks a child as required),
	 * decrypts secrets stored in the profile, and writes info and warn lines to the import report.
	 */
	private ProfileIoUtil util;
	/**
	 * Defaults to REPLACE. In REPLACE a friendly name missing from the XML is warned about. In
	 * UPDATE a warning is given only when the PSE or keyring is left with no name at all.
	 */
	private ImportMode importMode = ImportMode.REPLACE;
	/**
	 * Stays null with the util/mode-only constructor or when the lookup in the id-based
	 * constructors fails. importPersonalCerts checks for null before adding certificate ids, but
	 * most other paths call methods on it directly.
	 */
	private LocalParty community = null;
	/**
	 * Password for PKCS#12 personal certificate data. It is read later by importPersonalCerts, so
	 * callers set it before any PSE import.
	 */
	private String password;
	/**
	 * Receives warnings about partners and exchanges that could not be found. Only the two
	 * id-based constructors set it.
	 */
	protected ImportExportDetails details;
	/**
	 * Warnings about missing partners or exchanges are skipped only when this flag and firstPass
	 * are both true.
	 */
	private boolean isSystemZip;

	/**
	 * Looks up the community by id. A PartyManagerException is only logged, so the object is still
	 * built with a null community and the default REPLACE mode.
	 */
	public ImportSecurity(String partyId, ProfileIoUtil util, ImportExportDetails details) {
		try {
			this.util = util;
			this.details = details;
			community = (LocalParty) PartyManagerFactory.getPartyManager().getPartyById(new PartyId(
					partyId));
		} catch (PartyManagerException e) {
            logger.warn("Failure retrieving community with id: " + partyId, e);
		}
	}

	/**
	 * Same as the constructor above, except that it also takes the import mode.
	 */
	public ImportSecurity(String partyId, ProfileIoUtil util,
                          ImportMode importMode, ImportExportDetails details) {
		try {
			this.util = util;
			this.importMode = importMode;
			this.details = details;
			community = (LocalParty) PartyManagerFactory.getPartyManager().getPartyById(new PartyId(
					partyId));
		} catch (PartyManagerException e) {
			logger.warn("Failure retrieving community with id: " + partyId, e);
		}
	}


	/**
	 * Looks up the community by name and, unlike the id-based constructors, throws when no party
	 * matches. details is not set by this constructor.
	 */
	public ImportSecurity(String party, ProfileIoUtil util, String password,
                          ImportMode importMode) throws PartyManagerException {
		this.importMode = importMode;
		community = (LocalParty) PartyManagerFactory.getPartyManager().getPartyByName(party);
		if (community == null) {
			throw new PartyManagerException(
					"Unable to export eInvoice security for community: "
							+ party);
		}
		this.util = util;
		this.password = password;
	}

	/**
	 * importUiConnectionPersonalCerts and importUiConnectionTrustedRootCerts
	 * are the only methods
	 * that should be called from this instantiation
	 *
	 */
	public ImportSecurity(ProfileIoUtil util, ImportMode importMode) {
		// community stays null here, so only methods that take the target PSE as an argument fit
		// this instance.
		this.util = util;
		this.importMode = importMode;
	}

	/**
	 * Set before importing message validation so that first-pass lookup failures in a system zip
	 * are not reported.
	 */
	public void setIsSystemZip(boolean isSystemZip) {
		this.isSystemZip = isSystemZip;
	}

	/**
	 *
	 * @param firstPass  first time a zip is being imported (don't yell about missing partners/exchanges)
	 * @return list of messageValidation Elements for later processing
	 */
	public List<Element> importMessageValidation(Element messageValidationElement, boolean firstPass) {
		// A missing element returns an immutable empty list, so callers must not add to the result
		// in that case.
		if (messageValidationElement == null) {
			return Collections.emptyList();
		}

		// One config object, keyed by the community id string, is mutated by every helper below
		// and saved once at the end.
		MessageValidationConfig msgValidationConfig =
			MessageValidationConfig.create(community.getId().toString());

		// Global on/off switches are applied only on the first pass. Later passes only retry the
		// exception entries returned by an earlier call.
		if (firstPass) {
			addValidations(messageValidationElement, msgValidationConfig);
		}
		// The partner list is a mutable ArrayList, so deferred exchange entries can be appended to
		// it. Category exceptions are never deferred, because an unknown category is only logged.
		List<Element> msgValidationsForLater = addPartnerExceptions(messageValidationElement, msgValidationConfig, firstPass);
		addCategoryExceptions(messageValidationElement, msgValidationConfig);
		msgValidationsForLater.addAll(addExchangeExceptions(messageValidationElement, msgValidationConfig, firstPass));
		msgValidationConfig.save();
		// The returned elements name partners or exchanges that did not exist yet, and are kept
		// for later processing, for example a second call with firstPass false.
		return msgValidationsForLater;
	}

	/**
	 * Level 1 method for importing community PSES.
	 */
	public void importCommunityPses(Element root, String password) {
		try {
			// Stored so that importPersonalCerts, reached through importPse, can unlock the
			// PKCS#12 data.
			this.password = password;
			Element pses = root.element(ProfileConstant.PSES.getValue());
			// Without a PSEs element nothing is imported, not even the TSL association.
			if (pses == null) {
				logger.error("Error, no PSEs element found for community '" + community.getPartyName() + '\'');
				return;
			}
			// Order: trading PSE, transport PSE, the global integration PSE, the eInvoice PSE,
			// then the TSL association. Each importPse call silently skips a missing child
			// element. A CertificateManagementException from any step stops the remaining steps
			// and is logged.
			importPse(community.getPse(),
					pses.element(ProfileConstant.TRADING_PSE.getValue()));
			importPse(community.getTransportsPse(),
					pses.element(ProfileConstant.TRANSPORT_PSE.getValue()));
			importPse(PSE.getIntegrationPse(),
					pses.element(ProfileConstant.APPLICATION_PSE.getValue()));
			importEInvoicePse(pses.element(ProfileConstant.E_INVOICE_PSE.getValue()));
			importTslForTrustedCerts(pses);
		} catch (CertificateManagementException e) {
			logger.error("Unable to import PSEs for community '" + community.getPartyName() + '\'', e);
		}
	}

	/**
	 * Level 1 method for importing the Integration PSE and contained certs.
	 */
	public void importApplicationPse(Element root, String password) {
		try {
			this.password = password;
			Element pses = root.element(ProfileConstant.PSES.getValue());
			if (pses == null) {
				logger.error("Error, no PSEs element found for applications");
				return;
			}
			// Unlike the community path, this wraps trusted and personal certificate import in one
			// entity manager transaction.
			importApplicationPse(PSE.getIntegrationPse(),
					pses.element(ProfileConstant.APPLICATION_PSE.getValue()));
		} catch (CertificateManagementException e) {
			logger.error("Unable to import applications PSE", e);
		}
	}

	public void importCRLsPSE(Element root, String password) {
		this.password = password;
		// Only trusted certificates are read, and they go into the global CRL PSE from the
		// configuration rather than into a community PSE.
		importTrustedCerts(Crossworks.getInstance().getConfiguration().getCRLsPSE(),
				root.element(ProfileConstant.TRUSTED_CERTS.getValue()));
	}

	/**
	 * The PSE is passed in rather than taken from a community. With the util/mode-only
	 * constructor, importPersonalCerts therefore adds no certificate ids to a community.
	 */
	public void importUiConnectionPersonalCerts(
			Element certElement, PSE pse, String password) {
		this.password = password;
		importPersonalCerts(pse, certElement);
	}

	public void importUiConnectionTrustedRootCerts(
			Element certElement, PSE pse) {
		// Trusted certificates only, so no password is needed.
		importTrustedCerts(pse, certElement);
	}

	public void importEInvoicePse(Element pseElement)
	throws CertificateManagementException {
		// nothing to import unless eInvoice is configured and the element is present
		if (community.getEInvoice() == null
				|| community.getEInvoicePse() == null
				|| pseElement == null) {
			return;
		}

		// PSE contents are imported first, then the mode and throttle attributes are copied onto
		// the community's eInvoice settings.
		importPse(community.getEInvoicePse(), pseElement);
		community.getEInvoice().setMode(pseElement.attributeValue(
				ProfileConstant.E_INVOICE_MODE.getValue()));

		String throttleStr = pseElement.attributeValue(
				ProfileConstant.E_INVOICE_FLOW_THROTTLE.getValue());

		// A missing throttle attribute gives 0. A value such as "60" gives 60 messages per minute.
		// A non-numeric value throws NumberFormatException, which is unchecked and passes through
		// importCommunityPses.
		community.getEInvoice().setMaxMessagesPerMin(
				throttleStr != null ? Long.parseLong(throttleStr) : 0);

	}

	/**
	 * Reads a TSL name from a child of the PSEs element and links the community's trading and
	 * transport PSEs to that TSL. An absent child means no link. A TslException is both logged and
	 * reported together with the name.
	 */
	private void importTslForTrustedCerts(Element root) {
		String tslName = null;
		try {
			Element element =
				root.element(ProfileConstant.GET_TRUSTED_CERTS_FROM_TSL.getValue());
			if (null == element) {
				return;
			}
			tslName = element.getText().trim();
			if (logger.isDebugEnabled()) {
				logger.debug("Setting trusted certificates for community '"
						+ community.getPartyName() + "' from TSL '" + tslName
						+ '\'');
			}

			// Set up the TSL association for the community's private and protocol PSEs
			TslManager.associatePsesWithTsl(
					new PSE[] {community.getPse(), community.getTransportsPse()},
					TslManager.getTsl(tslName));
			util.info("TSL: " + tslName);
		} catch (TslException e) {
			logger.error("Unable to set trusted certificates for community '"
					+ community.getPartyName() + "' from TSL", e);
			util.warn("Unable to get trusted certificates from TSL '"
							+ tslName + "', " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the proxy as a FirewallNavigation building block on the community's nodes in the
	 * collaboration tree. Both the payload branch and the MDN branch get the same settings.
	 */
	public void importHttpProxy(Element root) {
		Element httpProxyElement = root.element(ProfileConstant.HTTP_PROXY.getValue());
		if (httpProxyElement == null) {
			return;
		}

		// import proxy settings
		CollaborationNode tree =
			CollaborationManager.getInstance().getCollaborationTreeForUpdate();

		// the tree is either updated or released on every path
		try {
			// The community node is found by its id string under each branch. If a branch node
			// itself is missing, the next findFirstNode call throws and the catch below releases
			// the tree.
			CollaborationNode payloadNode = (CollaborationNode)
				tree.findFirstNode("NormalMessageProcessing");
			payloadNode = (CollaborationNode)
				payloadNode.findFirstNode(community.getId().toString());
			CollaborationNode receiptNode = (CollaborationNode)
				tree.findFirstNode("MdnProcessing");
			receiptNode = (CollaborationNode)
				receiptNode.findFirstNode(community.getId().toString());

			// add or remove FirewallNavigation buildingBlock
			addFirewallBuildingBlock(httpProxyElement, payloadNode);
			// Only the receipt node's status message is reported. Both calls read the same
			// element, so the message matches unless only one of the nodes exists.
			String message = addFirewallBuildingBlock(httpProxyElement, receiptNode);
			util.info(message);

			// If either community node is absent, nothing is committed, even though the other node
			// may already have been changed in memory.
			if (payloadNode == null || receiptNode == null) {
				CollaborationManager.getInstance().releaseCollaborationTree(
						tree);
			} else {
				CollaborationManager.getInstance().updateCollaborationTree(tree);
			}
		} catch (Exception e) {
			CollaborationManager.getInstance().releaseCollaborationTree(tree);
		}
	}

	public void importSshKeys(Element root) {
		Element sshKeysElement = root.element(ProfileConstant.SSH_KEYS.getValue());
		if (sshKeysElement == null) {
			return;
		}
		for (Element sshKeyElement : (java.util.List<Element>) sshKeysElement.elements(ProfileConstant.SSH_KEY.getValue())) {
			// All three children are required. The password and the private key are stored
			// encrypted in the profile and decrypted through util before the SshKey is built.
			String alias = util.getChildElementTextTrim(sshKeyElement, ProfileConstant.NAME_ELEMENT, true);
			String encryptedPassword = util.getChildElementTextTrim(sshKeyElement, ProfileConstant.PASSWORD, true);
			String encryptedPrivateKey = util.getChildElementTextTrim(sshKeyElement, ProfileConstant.PRIVATE_KEY, true);
			try {
				SshKey sshKey = new SshKey(alias, util.decryptPassword(encryptedPassword),
						util.decryptPassword(encryptedPrivateKey));
				// The key is persisted before it is attached to the community. An SshKeyException
				// skips only this key.
				PersistenceUtil.currentEntityManager().persist(sshKey);
				community.addSshKey(sshKey);

				util.info("Added SSH key: " + alias);
			} catch (SshKeyException e) {
				logger.error("Error importing SSH key: " + alias, e);
			}
		}
		// The default alias is applied only if it is non-blank and matches a key the community
		// holds. For example, a default naming a key that failed to import is ignored without a
		// message.
		String defaultSshKey = sshKeysElement.attributeValue(ProfileConstant.DEFAULT.getValue());
		if (!(StringUtil.isNullEmptyOrBlank(defaultSshKey))) {
			if (community.doesSshKeyExist(defaultSshKey)) {
				community.setDefaultSshKeyAlias(defaultSshKey);
				util.info("Default SSH key: " + defaultSshKey);
			}
		}
	}

	/**
	 * Each attribute is read with StringUtil.isTrue, so a missing attribute turns that check off
	 * rather than leaving it unchanged.
	 */
	private void addValidations(Element messageValidationElement, MessageValidationConfig msgValidationConfig) {
		boolean dupCheck = StringUtil.isTrue(
				messageValidationElement.attributeValue(ProfileConstant.DUP_CHECKING.getValue()));
		boolean dupAS4Check = StringUtil.isTrue(
            messageValidationElement.attributeValue(ProfileConstant.DUP_AS4_CHECKING.getValue()));
		boolean checkSigning = StringUtil.isTrue(
				messageValidationElement.attributeValue(ProfileConstant.CHECK_SIGNING.getValue()));
		boolean checkEncryption = StringUtil.isTrue(
				messageValidationElement.attributeValue(ProfileConstant.CHECK_ENCRYPTION.getValue()));
		boolean checkUsernameToken = StringUtil.isTrue(
				messageValidationElement.attributeValue(ProfileConstant.CHECK_USERNAMETOKEN.getValue()));
		boolean checkUsernameTokenDigest = StringUtil.isTrue(
				messageValidationElement.attributeValue(ProfileConstant.CHECK_USERNAMETOKEN_DIGEST.getValue()));
		boolean checkSignAuthentication = StringUtil.isTrue(
				messageValidationElement.attributeValue(ProfileConstant.CHECK_SIGN_AUTHENTICATION.getValue()));
		boolean checkCXMLSharedSecret = StringUtil.isTrue(
				messageValidationElement.attributeValue(ProfileConstant.CHECK_CXML_SHARED_SECRET.getValue()));
		boolean checkSoapFault = StringUtil.isTrue(
				messageValidationElement.attributeValue(ProfileConstant.CHECK_SOAP_FAULT.getValue()));

		msgValidationConfig.getDupCheck().setEnableCheck(dupCheck);
        msgValidationConfig.getDupAS4Check().setEnableCheck(dupAS4Check);
		msgValidationConfig.getSigningCheck().setEnableCheck(checkSigning);
		msgValidationConfig.getEncryptionCheck().setEnableCheck(checkEncryption);
		msgValidationConfig.getCXMLSharedSecretCheck().setEnableCheck(checkCXMLSharedSecret);
		msgValidationConfig.getSoapFaultCheck().setEnableCheck(checkSoapFault);
		msgValidationConfig.getSignAuthenticationCheck().setEnableCheck(checkSignAuthentication);

		// Username-token settings stay in the validation config, while the CSOS duplicate-order
		// switch is stored in the shared action tree.
		addWebservicesValidation(msgValidationConfig, checkUsernameToken, checkUsernameTokenDigest);
		addCsosValidation(messageValidationElement);

		if (logger.isDebugEnabled()) {
			logger.debug(
					"Message validation: "
							+ "duplicateChecking="
							+ dupCheck
							+ ", forceSigning="
							+ checkSigning
							+ ", forceEncryption="
							+ checkEncryption
							+ ", forceUsernameToken="
							+ checkUsernameToken
							+ ", forceSharedSecret="
							+ checkCXMLSharedSecret
							+ ", forceUsernameTokenDigest="
							+ checkUsernameTokenDigest
							+ ", treatSOAPFault="
							+ checkSoapFault);
		}
	}

	/**
	 * The digest requirement is passed to the username-token check as a metadata name/value
	 * parameter pair, with the value "true" or "false".
	 */
	private void addWebservicesValidation(MessageValidationConfig msgValidationConfig,
			boolean checkUsernameToken, boolean checkUsernameTokenDigest) {
		msgValidationConfig.getUsernameTokenCheck().setEnableCheck(checkUsernameToken);
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("metadataName", "usernameTokenDigest");
		parameters.put("metadataValue", checkUsernameTokenDigest ? "true" : "false");
		msgValidationConfig.getUsernameTokenCheck().acceptParameters(parameters);
	}

	/**
	 * The CSOS switch lives in the action tree under the CsosDuplicateOrderCheck root, in a
	 * per-community child named by the community id. The child is created on demand by
	 * createCsosActionNode.
	 */
	private void addCsosValidation(Element messageValidationElement) {
		ActionNode actionTree = null;
		try {
			actionTree = ActionManager.getInstance().getActionTreeForUpdate();
			ActionNode rootCsosActionNode =
				(ActionNode)actionTree.findFirstNode("CsosDuplicateOrderCheck");
			// No root node means there is no CSOS check to configure, but the tree checked out
			// above must still be released.
			if (rootCsosActionNode == null) {
				ActionManager.getInstance().releaseActionTree(actionTree);
				return;
			}
			ActionNode csosNode =
				(ActionNode)rootCsosActionNode.findFirstNode(community.getId().toString());
			if (csosNode == null) {
				csosNode = createCsosActionNode(rootCsosActionNode);
			}
			boolean checkCsosDuplicateOrders = StringUtil.isTrue(
					messageValidationElement.attributeValue(
							ProfileConstant.CHECK_CSOS_DUPLICATE_ORDERS.getValue()));
			// The check is taken as the node's first action, which is how createCsosActionNode
			// builds new nodes.
			MessageCheckAction csosAction = (MessageCheckAction)csosNode.getAction(0);
			csosAction.setEnableCheck(checkCsosDuplicateOrders);
			ActionManager.getInstance().updateActionTree(actionTree);
			if (logger.isDebugEnabled()) {
				logger.debug("CSOS message validation: "
							+ "duplicateOrderCheck="
							+ checkCsosDuplicateOrders);
			}
		} catch (Exception e) {
			logger.error("Error setting CSOS duplicate order message validation.",e);
			ActionManager.getInstance().releaseActionTree(actionTree);
		}
	}

	@SuppressWarnings("unchecked")
	private List<Element> addPartnerExceptions(Element messageValidationElement,
			MessageValidationConfig msgValidationConfig,  boolean firstPass) {
		List<Element> msgValidationsForLater = new ArrayList<Element>();
		try {
			// The partner name is the element's trimmed text, and the type attribute selects which
			// check receives the exception.
			for (Element partnerException
					: (List<Element>) (messageValidationElement.elements(
							ProfileConstant.PARTNER_EXCEPTION.getValue()))) {
				String exceptionType = partnerException.attributeValue(ProfileConstant.TYPE.getValue());
				String partnerName = partnerException.getText().trim();
				Party partner = PartyManagerFactory.getPartyManager().getPartyByName(partnerName);
				// An unknown partner is deferred as a detached copy of its element instead of
				// being applied, so a later pass can retry it once the partner exists.
				if (partner == null) {
					if (!(isSystemZip && firstPass))
						details.warn("Unable to add partner exception message validation for partner: "
									+ partnerName
									+ ".  The partner could not be retrieved");
					msgValidationsForLater.add(partnerException.createCopy());
					continue;
				}

				// Type values that match none of the branches are ignored. The CSOS type goes to
				// the action tree instead of the config.
				if (exceptionType.equals(ProfileConstant.DUP_CHECKING.getValue())) {
					msgValidationConfig.getDupCheck()
						.addExceptionParty(partner.getId());
				} else if (exceptionType.equals(ProfileConstant.DUP_AS4_CHECKING.getValue())) {
					msgValidationConfig.getDupAS4Check()
						.addExceptionParty(partner.getId());
				} else if (exceptionType.equals(ProfileConstant.CHECK_ENCRYPTION.getValue())) {
					msgValidationConfig.getEncryptionCheck()
						.addExceptionParty(partner.getId());
				} else if (exceptionType.equals(ProfileConstant.CHECK_SIGNING.getValue())) {
					msgValidationConfig.getSigningCheck()
						.addExceptionParty(partner.getId());
				} else if (exceptionType.equals(ProfileConstant.CHECK_USERNAMETOKEN.getValue())) {
					msgValidationConfig.getUsernameTokenCheck()
						.addExceptionParty(partner.getId());
				} else if (exceptionType.equals(ProfileConstant.CHECK_SIGN_AUTHENTICATION.getValue())) {
					msgValidationConfig.getSignAuthenticationCheck()
						.addExceptionParty(partner.getId());
				} else if (exceptionType.equals(ProfileConstant.CHECK_CXML_SHARED_SECRET.getValue())) {
					msgValidationConfig.getCXMLSharedSecretCheck()
						.addExceptionParty(partner.getId());
				} else if (exceptionType.equals(ProfileConstant.CHECK_CSOS_DUPLICATE_ORDERS.getValue())) {
					addCsosPartnerException(partner.getId());
				}
			}
		} catch (PartyManagerException e) {
			logger.warn(e.getMessage(), e);
		}
		return msgValidationsForLater;
	}

	@SuppressWarnings("unchecked")
	private void addCategoryExceptions(Element messageValidationElement,
			MessageValidationConfig msgValidationConfig) {
		try {
			// Unlike partner exceptions, the category name comes from an attribute rather than the
			// element text.
			List<Element> categoryExceptions =
					messageValidationElement.elements(ProfileConstant.CATEGORY_EXCEPTION.getValue());
			if (categoryExceptions != null) {
				for (Element categoryException : categoryExceptions) {
					String exceptionType = categoryException.attributeValue(ProfileConstant.TYPE.getValue());
					String categoryName = categoryException.attributeValue(ProfileConstant.CATEGORY_ATTR.getValue());
					Category category = CategoryManagerFactory.getCategoryManager().getCategory(categoryName);
					// An unknown category is only logged and not returned for a later pass.
					if (category == null) {
						logger.error("Unable to add category exception message "
										+ "validation for category: "
										+ categoryName
										+ ".  The category could not be retrieved");
						continue;
					}
					if (exceptionType.equals(ProfileConstant.DUP_CHECKING.getValue())) {
						msgValidationConfig.getDupCheck()
							.addExceptionCategory(category.getId());
					}
					if (exceptionType.equals(ProfileConstant.DUP_AS4_CHECKING.getValue())) {
						msgValidationConfig.getDupAS4Check()
							.addExceptionCategory(category.getId());
					} else if (exceptionType.equals(ProfileConstant.CHECK_ENCRYPTION.getValue())) {
						msgValidationConfig.getEncryptionCheck()
							.addExceptionCategory(category.getId());
					} else if (exceptionType.equals(ProfileConstant.CHECK_SIGNING.getValue())) {
						msgValidationConfig.getSigningCheck()
							.addExceptionCategory(category.getId());
					} else if (exceptionType.equals(ProfileConstant.CHECK_USERNAMETOKEN.getValue())) {
						msgValidationConfig.getUsernameTokenCheck()
							.addExceptionCategory(category.getId());
					} else if (exceptionType.equals(ProfileConstant.CHECK_SIGN_AUTHENTICATION.getValue())) {
						msgValidationConfig.getSignAuthenticationCheck()
							.addExceptionCategory(category.getId());
					} else if (exceptionType.equals(ProfileConstant.CHECK_CXML_SHARED_SECRET.getValue())) {
						msgValidationConfig.getCXMLSharedSecretCheck()
							.addExceptionCategory(category.getId());
					} else if (exceptionType.equals(ProfileConstant.CHECK_CSOS_DUPLICATE_ORDERS.getValue())) {
						addCsosCategoryException(category.getId());
					}
				}
			}
		} catch (CategoryManagerException e) {
			logger.warn(e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private List <Element>addExchangeExceptions(Element messageValidationElement,
			MessageValidationConfig msgValidationConfig, boolean firstPass) {
		List<Element> msgValidationsForLater = new ArrayList<Element>();

		// Plain exchange exceptions are handled first, then web-services partner exchange
		// exceptions. Each helper returns the element to defer, or null.
		for (Element exchangeException : (List<Element>) (messageValidationElement.elements(
				ProfileConstant.EXCHANGE_EXCEPTION.getValue()))) {
			 Element elementForLater = addExchangeException(msgValidationConfig,
					exchangeException, firstPass);
			 if (elementForLater != null) {
				 msgValidationsForLater.add(elementForLater);
			 }
		}

		// Add any Web Services exchange exceptions
		for (Element exchangeException : (List<Element>) (messageValidationElement.elements(
				ProfileConstant.PARTNER_EXCHANGE_EXCEPTION.getValue()))) {
			Element elementForLater = addWSExchangeException(msgValidationConfig,
					exchangeException, firstPass);
			if (elementForLater != null) {
				msgValidationsForLater.add(elementForLater);
			}
		}

		return msgValidationsForLater;
	}

	/**
	 * The exchange is looked up by its friendly name and recorded by its JPA id boxed as a Long.
	 * An unknown exchange returns the original element, not a copy, for deferral.
	 */
	private Element addExchangeException(MessageValidationConfig msgValidationConfig,
			 				Element exchangeException, boolean firstPass) {
		String exceptionType = exchangeException.attributeValue(ProfileConstant.TYPE.getValue());
		String exchangeName = exchangeException.attributeValue(ProfileConstant.EXCHANGE_ATTR.getValue());
		ExchangePoint exchange = ExchangePointManager.getInstance().getExchangePointByFriendlyName(exchangeName);
		if  (exchange == null) {
			if (!(isSystemZip && firstPass))
				details.warn(
						"Unable to add exchange exception message"
									+ " validation for exchange: "
									+ exchangeName
									+ ".  The exchange could not be retrieved");
			return exchangeException;
		}
		if (exceptionType.equals(ProfileConstant.DUP_CHECKING.getValue())) {
			msgValidationConfig.getDupCheck().addExceptionExchangePoint(Long.valueOf(exchange.getJpaId()));
		}
		if (exceptionType.equals(ProfileConstant.DUP_AS4_CHECKING.getValue())) {
			msgValidationConfig.getDupAS4Check().addExceptionExchangePoint(Long.valueOf(exchange.getJpaId()));
		} else if (exceptionType.equals(ProfileConstant.CHECK_ENCRYPTION.getValue())) {
			msgValidationConfig.getEncryptionCheck().addExceptionExchangePoint(Long.valueOf(exchange.getJpaId()));
		} else if (exceptionType.equals(ProfileConstant.CHECK_SIGNING.getValue())) {
			msgValidationConfig.getSigningCheck().addExceptionExchangePoint(Long.valueOf(exchange.getJpaId()));
		} else if (exceptionType.equals(ProfileConstant.CHECK_USERNAMETOKEN.getValue())) {
			msgValidationConfig.getUsernameTokenCheck().addExceptionExchangePoint(Long.valueOf(exchange.getJpaId()));
		} else if (exceptionType.equals(ProfileConstant.CHECK_SIGN_AUTHENTICATION.getValue())) {
			msgValidationConfig.getSignAuthenticationCheck().addExceptionExchangePoint(Long.valueOf(exchange.getJpaId()));
		} else if (exceptionType.equals(ProfileConstant.CHECK_CXML_SHARED_SECRET.getValue())) {
			msgValidationConfig.getCXMLSharedSecretCheck().addExceptionExchangePoint(Long.valueOf(exchange.getJpaId()));
		} else if (exceptionType.equals(ProfileConstant.CHECK_CSOS_DUPLICATE_ORDERS.getValue())) {
			addCsosExchangeException(exchange.getJpaId());
		}
		return null;
	}

	private Element addWSExchangeException(MessageValidationConfig msgValidationConfig,
			Element exchangeException, boolean firstPass) {
			// Without the web services protocol license, the element is neither applied nor
			// deferred, because null is returned.
			if (LicenseManager.getInstance().isProtocolLicensed(
					"messageProtocolWebServices")) {
				String exceptionType = exchangeException.attributeValue(ProfileConstant.TYPE.getValue());
				String exchangeName = exchangeException.attributeValue(ProfileConstant.EXCHANGE_ATTR.getValue());
				ExchangePoint exchange = ExchangePointManager.getInstance().getExchangePointByFriendlyName(exchangeName);
				if (exchange == null) {
					if (!(isSystemZip && firstPass))
						details.warn("Unable to add exchange exception message"
								+ " validation for exchange: " + exchangeName
								+ ".  The exchange could not be retrieved");
					return exchangeException;
				}
				// These go into the web-services exchange point lists of each check. CSOS shares
				// addCsosExchangeException with plain exchanges.
				if (exceptionType.equals(ProfileConstant.DUP_CHECKING.getValue())) {
					msgValidationConfig.getDupCheck().addExceptionWSExchangePoint(Long.valueOf(exchange.getJpaId()));
				} else if (exceptionType.equals(ProfileConstant.DUP_AS4_CHECKING.getValue())) {
					msgValidationConfig.getDupAS4Check().addExceptionWSExchangePoint(Long.valueOf(exchange.getJpaId()));
				} else if (exceptionType.equals(ProfileConstant.CHECK_ENCRYPTION.getValue())) {
					msgValidationConfig.getEncryptionCheck().addExceptionWSExchangePoint(Long.valueOf(exchange.getJpaId()));
				} else if (exceptionType.equals(ProfileConstant.CHECK_SIGNING.getValue())) {
					msgValidationConfig.getSigningCheck().addExceptionWSExchangePoint(Long.valueOf(exchange.getJpaId()));
				} else if (exceptionType.equals(ProfileConstant.CHECK_USERNAMETOKEN.getValue())) {
					msgValidationConfig.getUsernameTokenCheck().addExceptionWSExchangePoint(Long.valueOf(exchange.getJpaId()));
				} else if (exceptionType.equals(ProfileConstant.CHECK_SIGN_AUTHENTICATION.getValue())) {
					msgValidationConfig.getSignAuthenticationCheck().addExceptionWSExchangePoint(Long.valueOf(exchange.getJpaId()));
				} else if (exceptionType.equals(ProfileConstant.CHECK_CXML_SHARED_SECRET.getValue())) {
					msgValidationConfig.getCXMLSharedSecretCheck().addExceptionWSExchangePoint(Long.valueOf(exchange.getJpaId()));
				} else if (exceptionType.equals(ProfileConstant.CHECK_CSOS_DUPLICATE_ORDERS.getValue())) {
					addCsosExchangeException(exchange.getJpaId());
				}
			}
			return null;
	}

	/**
	 * Each CSOS exception checks out, changes and updates the action tree on its own, so three
	 * partner exceptions cause three update cycles. The lookup and on-demand creation follow
	 * addCsosValidation.
	 */
	private void addCsosPartnerException(PartyId partnerId) {
		ActionNode actionTree = null;
		try {
			actionTree = ActionManager.getInstance().getActionTreeForUpdate();
			ActionNode rootCsosActionNode = (ActionNode)actionTree.findFirstNode("CsosDuplicateOrderCheck");
			if (rootCsosActionNode == null) {
				ActionManager.getInstance().releaseActionTree(actionTree);
				return;
			}
			ActionNode csosNode = (ActionNode)rootCsosActionNode.findFirstNode(community.getId().toString());
			if (csosNode == null)
				csosNode = createCsosActionNode(rootCsosActionNode);
			MessageCheckAction csosAction = (MessageCheckAction)csosNode.getAction(0);
			csosAction.addExceptionParty(partnerId);
			ActionManager.getInstance().updateActionTree(actionTree);
		} catch (Exception e) {
			logger.error("Unable to add partner exceptions to CSOS message validation. ",e);
			ActionManager.getInstance().releaseActionTree(actionTree);
		}
	}

	/**
	 * Same checkout, update and release cycle as addCsosPartnerException, but it records a
	 * category id.
	 */
	private void addCsosCategoryException(CategoryId categoryId) {
		ActionNode actionTree = null;
		try {
			actionTree = ActionManager.getInstance().getActionTreeForUpdate();
			ActionNode rootCsosActionNode = (ActionNode)actionTree.findFirstNode("CsosDuplicateOrderCheck");
			if (rootCsosActionNode == null) {
				ActionManager.getInstance().releaseActionTree(actionTree);
				return;
			}
			ActionNode csosNode = (ActionNode)rootCsosActionNode.findFirstNode(community.getId().toString());
			if (csosNode == null)
				csosNode = createCsosActionNode(rootCsosActionNode);
			MessageCheckAction csosAction = (MessageCheckAction)csosNode.getAction(0);
			csosAction.addExceptionCategory(categoryId);
			ActionManager.getInstance().updateActionTree(actionTree);
		} catch (Exception e) {
			logger.error("Unable to add partner exceptions to CSOS message validation. ", e);
			ActionManager.getInstance().releaseActionTree(actionTree);
		}
	}

	/**
	 * Same cycle again, recording an exchange point id boxed as a Long.
	 */
	private void addCsosExchangeException(long exchangePointId) {
		ActionNode actionTree = null;
		try {
			actionTree = ActionManager.getInstance().getActionTreeForUpdate();
			ActionNode rootCsosActionNode = (ActionNode)actionTree.findFirstNode("CsosDuplicateOrderCheck");
			if (rootCsosActionNode == null) {
				ActionManager.getInstance().releaseActionTree(actionTree);
				return;
			}
			ActionNode csosNode = (ActionNode)rootCsosActionNode.findFirstNode(community.getId().toString());
			if (csosNode == null)
				csosNode = createCsosActionNode(rootCsosActionNode);
			MessageCheckAction csosAction = (MessageCheckAction)csosNode.getAction(0);
			csosAction.addExceptionExchangePoint(Long.valueOf(exchangePointId));
			ActionManager.getInstance().updateActionTree(actionTree);
		} catch (Exception e) {
			logger.error("Unable to add exchange exceptions to CSOS message validation. ", e);
			ActionManager.getInstance().releaseActionTree(actionTree);
		}
	}

	/**
	 * Builds a child node named by the community id that selects messages whose ReceiverPartyId
	 * metadata equals that id. The check action class is loaded by name through reflection, so a
	 * missing class or constructor surfaces as one of the declared exceptions and the caller
	 * releases the tree.
	 */
	@SuppressWarnings("unchecked")
	private ActionNode createCsosActionNode(ActionNode rootCsosActionNode)
			throws ClassNotFoundException, NoSuchMethodException, InstantiationException
			, IllegalAccessException, InvocationTargetException {
		ActionNode csosNode = new ActionNode(community.getId().toString());
		csosNode.setSelectionCriteria(
			new CompareOperator(
					Operation.EQUALS,
					new MetadataOperand("ReceiverPartyId"),
					new ValueOperand(community.getId().toString())));
		Class clazz = Class.forName("com.elronor.csos.actions.CsosMessageDuplicateCheckAction");
		Constructor actionConstructor = clazz.getConstructor();
		MessageCheckAction action = (MessageCheckAction)actionConstructor.newInstance();
		csosNode.addAction(action);
		// The node is attached only in memory. It is stored when the caller updates the tree.
		rootCsosActionNode.addChildNode(csosNode);
		return csosNode;
	}

	/**
	 * A null element or PSE is a silent no-op. The friendly name and trusted certificates are
	 * imported first, then the personal certificates.
	 */
	private void importPse(PSE pse, Element pseElement)
	throws CertificateManagementException {
		if (pseElement == null || pse == null) {
			return;
		}

		importPseAndTrustedCerts(pse, pseElement);

		importPersonalCerts(pse,
				pseElement.element(ProfileConstant.PERSONAL_CERTS.getValue()));
		util.info("PSE: " + pse.getFriendlyName());
	}

	private void importPseAndTrustedCerts(PSE pse, Element pseElement)
	throws CertificateManagementException {
		// A non-blank friendly name in the XML overwrites the PSE's name. In REPLACE mode a
		// missing XML name is warned about even if the PSE already has a name.
		String xmlPseName = util.getChildElementTextTrim(pseElement, ProfileConstant.FRIENDLY_NAME, false);
		if (!(StringUtil.isNullEmptyOrBlank(xmlPseName))) {
			pse.setFriendlyName(xmlPseName);
		}
		if (ImportMode.UPDATE.equals(importMode)
				&& StringUtil.isNullEmptyOrBlank(pse.getFriendlyName())) {
			util.warn("The PSE does not have a friendly name,"
							+ " and one was not found in the import.");
		} else if (ImportMode.REPLACE.equals(importMode)
				&& StringUtil.isNullEmptyOrBlank(xmlPseName)) {
			util.warn("Required element missing: "
							+ ProfileConstant.FRIENDLY_NAME.getValue());
		}
		importTrustedCerts(pse, pseElement.element(
				ProfileConstant.TRUSTED_CERTS.getValue()));
	}

	private void importPseAndTrustedAndPersonalCerts(PSE pse, Element pseElement)
	throws CertificateManagementException {
	    // Begins a transaction on the current entity manager and commits it after both imports. If
	    // either import throws, the commit is not reached.
	    PersistenceUtil.currentEntityManager().getTransaction().begin();
		importPseAndTrustedCerts(pse, pseElement);
		importPersonalCerts(pse,
				pseElement.element(ProfileConstant.PERSONAL_CERTS.getValue()));
		PersistenceUtil.currentEntityManager().getTransaction().commit();
	}

	private void importApplicationPse(PSE pse, Element pseElement)
	throws CertificateManagementException {
		if (pseElement == null || pse == null) {
			return;
		}

		importPseAndTrustedAndPersonalCerts(pse, pseElement);
		util.info("PSE: " + pse.getFriendlyName());
	}

	private void importPersonalCerts(PSE pse, Element personalCertsElement) {
		if (personalCertsElement == null) {
			return;
		}
		for (Element pCertElement : (java.util.List<Element>) personalCertsElement.elements(
				ProfileConstant.PERSONAL_CERT.getValue())) {
			// Issuer and serial number are read only for the warning messages. All three children
			// are required.
			String issuer = util.getChildElementTextTrim(pCertElement, ProfileConstant.ISSUER, true);
			String serialNumber = util.getChildElementTextTrim(pCertElement, ProfileConstant.SERIAL_NUMBER, true);
			try {
				byte[] pkcs12data = Base64.decode(util.getChildElementTextTrim(pCertElement,
						ProfileConstant.PKCS12_DATA, true));
				ByteArrayInputStream inStream = new ByteArrayInputStream(pkcs12data);
				// The Base64 text is decoded to PKCS#12 bytes and unlocked with the password
				// field, which was set earlier by a public method or a constructor.
				PersonalX509Certificate pCert =	pse.importPersonalCertificate(inStream, password);

				ManagedX509Certificate mCert = pCert.getManagedCertificate();
				readPersonalCertAttributes(mCert, pCertElement);
				readEpedigreeElement(mCert, pCertElement);
				util.info("Certificate ["
						+ pCert.getAlias() + "] is in PSE ["
						+ pse.getFriendlyName() + "]");

				// A default attribute of "true", in any letter case, makes this certificate the
				// CnHttpsServer certificate. If several are marked, the last one wins.
				if ("true".equalsIgnoreCase(pCertElement.attributeValue(ProfileConstant.DEFAULT.getValue()))) {
					CnHttpServerSettingsManager.get("CnHttpsServer").
							setCertId(pCert.getCertificateId().toString());
				}

				// Certificate ids are added to the community only when this PSE's id equals the
				// community's getPseId, so imports into transport or other PSEs add nothing.
				if (community != null && community.getPseId().equals(pse.getId())) {
					community.addCertificateId(mCert.getId());
					util.info("Managed cert ["
							+ mCert.getFriendlyName() + "] is in community ["
							+ community.getPartyName() + "]");
				}
			} catch (IOException e) {
				util.warn("Error decoding PKCS12 data element from profile"
								+ " for certificate.  Issuer ["
								+ issuer + "], Serial number ["
								+ serialNumber + "]."
								+ e.getCause().getMessage(), e);
			} catch (GeneralSecurityException e) {
				util.warn("Error importing personal certificate.  Issuer ["
								+ issuer + "], "
								+ "Serial number [" + serialNumber + "]."
								+ e.getCause().getMessage(), e);
			}
		}
	}


	/**
	 * The friendly name is replaced by the attribute value, which is null if the attribute is
	 * absent. Each preferred flag makes this certificate the community default of that kind, and a
	 * later certificate with the same flag overrides it.
	 */
	private void readPersonalCertAttributes(
			ManagedX509Certificate mCert, Element pCertElement) {

		mCert.setFriendlyName(pCertElement.attributeValue(
				ProfileConstant.FRIENDLY_NAME.getValue()));

		if (StringUtil.isTrue(pCertElement.attributeValue(
				ProfileConstant.PREFERRED_SIGNING_CERT_ID.getValue()))) {
			community.setDefaultSigningCert(mCert.getId());
		}
		if (StringUtil.isTrue(pCertElement.attributeValue(
				ProfileConstant.PREFERRED_ENCRYPTION_CERT_ID.getValue()))) {
			community.setDefaultEncryptionCert(mCert.getId());
		}
		if (StringUtil.isTrue(pCertElement.attributeValue(
				ProfileConstant.PREFERRED_SSL_CERT_ID.getValue()))) {
			community.setDefaultSslCert(mCert.getId());
		}

		if (StringUtil.isTrue(pCertElement.attributeValue(
				ProfileConstant.PREFERRED_E_INVOICE_CERT_ID.getValue()))) {
			community.getEInvoice().setDefaultCertId(mCert.getId());
		}
	}

	/**
	 * Each trusted certificate is parsed by the X.509 factory of the named provider. If the
	 * factory cannot be created, none of the certificates is imported.
	 */
	private void importTrustedCerts(PSE pse, Element trustedCertsElement) {
		if (trustedCertsElement == null) {
			return;
		}
		CertificateFactory certFactory;
		try {
			certFactory = CertificateFactory.getInstance("X.509", "Crossworks");
		} catch (Exception e) {
			logger.error("Error creating certificate factory, " + e.getMessage(), e);
			return;
		}
		for (Element tCertElement : (java.util.List<Element>) trustedCertsElement.elements(
				ProfileConstant.TRUSTED_CERT.getValue())) {
			// The certificate's Base64 text is taken from the KeyInfo, X509Data and
			// X509Certificate children, in that order.
			Element keyInfo = tCertElement.element(ProfileConstant.KEY_INFO.getValue());
			Element x509Data = keyInfo.element(ProfileConstant.X509_DATA.getValue());
			Element x509Certificate = x509Data.element(ProfileConstant.X509_CERTIFICATE.getValue());
			String certData = x509Certificate.getText();
			try {
				InputStream certInputStream = new ByteArrayInputStream(Base64.decode(certData));
				Certificate cert = certFactory.generateCertificate(certInputStream);
				CertificateStore certStore = Crossworks.getInstance().getCertificateStore();
				// The certificate goes into the global certificate store. The PSE then refers to
				// it by id, adding its root issuer as trusted.
				ManagedX509Certificate managedCert = certStore.addCertificate(cert);

				managedCert.setFriendlyName(tCertElement.attributeValue
						(ProfileConstant.FRIENDLY_NAME.getValue()));
				readEpedigreeElement(managedCert, tCertElement);

				if (StringUtil.isTrue(tCertElement.attributeValue(ProfileConstant.PREFERRED_E_INVOICE_CERT_ID.getValue()))) {
					community.getEInvoice().setTrustedCertId(managedCert.getId());
				}

				pse.addRootIssuerAsTrustedCertificate(managedCert.getId(), false);

				util.info("Certificate [" + managedCert.getFriendlyName() + "] is in PSE ["
						+ pse.getFriendlyName() + "]");

			} catch (IOException e) {
				logger.error("Error decoding x509Certificate, " + e.getMessage(), e);
			} catch (CertificateException e) {
				logger.error("Error generating cert, " + e.getMessage(), e);
			} catch (GeneralSecurityException e) {
				logger.error("Error adding cert to certStore, " + e.getMessage(), e);
			}
		}
	}


	private void readEpedigreeElement(
			ManagedX509Certificate mCert, Element certElement) {
		// The ePedigree block is optional. Its metadata and options children are each handled only
		// if present.
		Element epedigreeElement = certElement.element(ProfileConstant.EPEDIGREE.getValue());
		if (epedigreeElement == null) {
			return;
		}

		readEpedCertMetadata(mCert, epedigreeElement.element(ProfileConstant.CERT_METADATA.getValue()));
		readEpedCertOptions(mCert, epedigreeElement.element(ProfileConstant.OPTIONS.getValue()));
	}

	private void readEpedCertMetadata(ManagedX509Certificate mCert, Element metadataElements) {
		if (metadataElements == null) {
			return;
		}
		// All name/value pairs are collected into a set and handed to the certificate in one call.
		// An empty metadata child gives an empty set.
		Set<CertificateMetadata> certMetadata = new HashSet<CertificateMetadata>();
		for (Element metadataElement : (java.util.List<Element>) metadataElements.elements(ProfileConstant.METADATA.getValue())) {
			String name = metadataElement.attributeValue(ProfileConstant.NAME.getValue());
			String value = metadataElement.attributeValue(ProfileConstant.VALUE.getValue());

			certMetadata.add(new CertificateMetadata(name, value, mCert));
		}
		mCert.setCertificateMetaData(certMetadata, null);
	}

	private void readEpedCertOptions(ManagedX509Certificate mCert, Element optionsElement) {
		if (optionsElement == null) {
			return;
		}
		// Only a signing option that Boolean.valueOf reads as true registers the certificate in
		// the community's "ePedigree.signing" bag under its required identification key. The
		// default-signing flag is checked only in that case.
		boolean signingCert = Boolean.valueOf(optionsElement.attributeValue(ProfileConstant.EPED_SIGNING_CERT.getValue()));
		if (!signingCert) {
			return;
		}
		String identificationKey = util.getChildElementTextTrim(optionsElement, ProfileConstant.IDENTIFICATION_KEY, true);
		community.addCertificateIdToBag("ePedigree.signing",identificationKey , mCert.getId());
		if (Boolean.valueOf(optionsElement.attributeValue(ProfileConstant.EPED_DEFAULT_SIGNING_CERT.getValue())))
			community.setDefaultPedigreeSigningCert(mCert.getId());
	}

	/**
	 * Returns a status line for the import report. A null node, or a proxy flag not reading as
	 * true, gives "Proxy: enabled=false". The flag case also removes any existing
	 * FirewallNavigation block.
	 */
	private String addFirewallBuildingBlock
	(Element httpProxyElement, CollaborationNode partyNode) {

		if (partyNode == null) {
			if (logger.isInfoEnabled()) {
				logger.info("Unable to find Collaboration node.  Cannot import firewall.");
			}
			return "Proxy: enabled=false";
		}

		if (!Boolean.valueOf(httpProxyElement.attributeValue(ProfileConstant.USE_PROXY.getValue()))) {
			partyNode.removeBuildingBlock(BuildingBlockType.FirewallNavigation);
			return "Proxy: enabled=false";
		}

		FirewallNavigation firewall = (FirewallNavigation)
			partyNode.getBuildingBlockValue(BuildingBlockType.FirewallNavigation);
		// An existing block is reused, so its host and port are overwritten. For example, host h
		// and port 8080 return "Proxy: enabled=true, host=h, port=8080".
		if (firewall == null) {
			firewall = new FirewallNavigation();
		}
		// host and port are required. Username and Password are optional
		firewall.setHost(httpProxyElement.element(ProfileConstant.HOST.getValue()).getText().trim());
		firewall.setPort(Integer.parseInt
				(httpProxyElement.element(ProfileConstant.PORT.getValue()).getText().trim()));

		Element usernameElement =
			httpProxyElement.element(ProfileConstant.USERNAME.getValue());
		Element passwordElement =
			httpProxyElement.element(ProfileConstant.PASSWORD.getValue());

		// Credentials are set only when both username and password elements exist, with the
		// password decrypted. Otherwise empty Credentials replace any earlier ones.
		if (usernameElement != null && passwordElement != null) {
			firewall.setCredentials(new Credentials(new UsernamePasswordCredentials(
					usernameElement.getText().trim()
					, util.decryptPassword(passwordElement.getText().trim()))));
		} else {
			firewall.setCredentials(new Credentials());
		}

		partyNode.addBuildingBlock(BuildingBlockType.FirewallNavigation, firewall);

		return "Proxy: enabled=true"
			+ ", host=" + firewall.getHost() + ", port=" + firewall.getPort();
	}

	public void importPGPKeyring(Element root, String password) {
		try {
			this.password = password;
			Element pgpKeyringElement =
				root.element(ProfileConstant.PGP_SECRET_KEYRING.getValue());
			if (pgpKeyringElement == null) {
				return;
			}
			// The community's keyring gets the same friendly-name rules as a PSE: an XML name
			// overwrites it, and the mode decides which missing name is warned about.
			ManagedPGPKeyring keyring = community.getPGPKeyring();
			String xmlKeyringName =
				util.getChildElementTextTrim(pgpKeyringElement,
						ProfileConstant.FRIENDLY_NAME, false);
			if (!(StringUtil.isNullEmptyOrBlank(xmlKeyringName))) {
				keyring.setFriendlyName(xmlKeyringName);
			}
			if (ImportMode.UPDATE.equals(importMode)
					&& StringUtil.isNullEmptyOrBlank(keyring.getFriendlyName())) {
				util.warn("The PGP Keyring does not have a friendly name,"
								+ " and one was not found in the import.");
			} else if (ImportMode.REPLACE.equals(importMode)
					&& StringUtil.isNullEmptyOrBlank(xmlKeyringName)) {
				util.warn("Required element missing: "
								+ ProfileConstant.FRIENDLY_NAME.getValue());
			}

			for (Element pCertElement : (java.util.List<Element>) pgpKeyringElement.elements(
					ProfileConstant.PGP_PERSONAL_CERT.getValue())) {
				try {
					byte[] keyData =
						Base64.decode(util.getChildElementTextTrim(pCertElement,
								ProfileConstant.PGP_SECRET_KEY_PACKET, true));
					// Each secret key packet is Base64 decoded and imported with the password
					// argument. A failure skips only that key.
					InputStream inStream = new ByteArrayInputStream(keyData);
					PersonalPGPCertificate pCert =
						keyring.importPersonalCertificate(inStream, password);

					util.info("Imported certificate [" + pCert.getPGPKeyringId()
							+ "] into pgp keyring [" + keyring.getFriendlyName() + "]");

					ManagedPGPCertificate mCert = pCert.getManagedCertificate();
					readPGPAttributes(mCert, pCertElement);

					// Each imported certificate is also attached to the community, after its
					// attributes have been read.
					community.addPgpCertificate(mCert);
					util.info("Added managed cert [" + mCert.getFriendlyName()
									+ "] to community [" + community.getPartyName() + "]");
				} catch (IOException e) {
					util.warn("Error decoding PGP secret key data element from profile"
									+ " for PGP keyring, " + e.getCause().getMessage(), e);
				} catch (GeneralSecurityException e) {
					util.warn("Error importing PGP personal certificate, " + e.getCause().getMessage(), e);
				}
			}
			util.info("PGP Keyring: " + keyring.getFriendlyName());
		} catch (CertificateManagementException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * The friendly name comes from the attribute. The preferred flag makes this certificate the
	 * community's default PGP certificate, and the last one marked wins.
	 */
	private void readPGPAttributes(ManagedPGPCertificate mCert, Element pgpElement) {
			mCert.setFriendlyName(pgpElement.attributeValue(ProfileConstant.FRIENDLY_NAME.getValue()));

			if (StringUtil.isTrue(pgpElement.attributeValue(ProfileConstant.PREFERRED_PGP_CERT_ID.getValue()))) {
				community.setDefaultPgpCert(mCert.getId());
			}

	}
}
