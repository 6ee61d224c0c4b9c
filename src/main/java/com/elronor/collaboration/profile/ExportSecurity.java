package com.elronor.collaboration.profile;

import com.dalrolia.dmznode.ssh.SshKey;
import com.dalrolia.dmznode.ssh.SshKeyException;
import com.dalrolia.util.StringUtil;
import com.elronor.businessprotocols.oftp2.scx.tsl.processing.TslManager;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.Category;
import com.elronor.collaboration.CategoryId;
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
import com.elronor.collaboration.rules.actions.MessageCheckAction;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.security.FirewallNavigation;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificateMetadata;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.certmgmt.PersonalX509CertificateExport;
import com.elronor.crossworks.pgp.ManagedPGPCertificate;
import com.elronor.crossworks.pgp.PersonalPGPCertificate;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.util.codec.Base64;
import com.elronor.xml.Dom4jUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Exports items of all the security related items of a party
 * 
 */
public class ExportSecurity
{

	/** The Log4j logger for this class*/
	private static final Logger logger = Logger.getLogger(ExportSecurity.class);

	/** The community we are working against*/
	private LocalParty community;

	/** The utility class reference for help methods.*/
	private ProfileIoUtil util;

	/** The key encryption password*/
	private String password = StringUtils.EMPTY;

	/**
	 * This is a Generic purpose constructor for calling non community specific methods from the export security class.
	 * @param util the ProfileIoUtil reference
	 */
	public ExportSecurity(final ProfileIoUtil util)
	{
		// Leaves the community null and the password empty. Only the paths that check the
		// community for null can be used: exportApplicationPse, addTrustedCerts and the public
		// addPersonalCerts.
		this.util = util;
	}

	/**
	 * This is a Generic purpose constructor for calling from extended classes
	 * @param partyId The party id to retrieve the party for.
	 * @param util the ProfileIoUtil reference
	 */
	public ExportSecurity(final String partyId, final ProfileIoUtil util)
	{
		this.util = util;
		// A lookup failure is only logged. The community then stays null, and every method that
		// dereferences it without a check will fail later.
		try
		{
			this.community = (LocalParty)PartyManagerFactory.getPartyManager().getPartyById(new PartyId(partyId));
		}
		catch (final PartyManagerException e)
		{
			logger.warn("Error exporting community security, unable to retrieve community with id: " + partyId, e);
		}
	}

	/**
	 * The constructor that requires a party
	 * @param partyName the party name to export security for
	 * @param util the ProfileIoUtil reference
	 * @param password The password to encrypt any keystores used to export this profile
	 * @throws PartyManagerException failure retrieving community 
	 */
	public ExportSecurity(final String partyName, final ProfileIoUtil util, final String password) throws PartyManagerException
	{
		// Unlike the partyId constructor, a missing party here throws, so an instance built this
		// way always has a community.
		this.community = (LocalParty)PartyManagerFactory.getPartyManager().getPartyByName(partyName);
		if (this.community == null)
		{
			throw new PartyManagerException("Unable to export eInvoice security for community: " + partyName);
		}
		this.util = util;
		this.password = password;
	}

	/**
	 * The constructor without a party
	 * @param util the ProfileIoUtil reference
	 * @param password The password to encrypt any keystores used to export this profile
	 */
	public ExportSecurity(final ProfileIoUtil util, final String password)
	{
		this.util = util;
		this.password = password;
	}

	/**
	 * This method returns the exported message validation element for the community.
	 * @return the config element.
	 */
	public Element exportMessageValidation()
	{
		try
		{
			final Element msgValidationRoot = util.createCommunityProfileElement(ProfileConstant.MESSAGE_VALIDATION);
			final MessageValidationConfig msgValidationConfig = MessageValidationConfig.create(community.getId().toString());

			// With no validation config the caller still gets an empty MESSAGE_VALIDATION element,
			// not null.
			if (msgValidationConfig == null)
			{
				return msgValidationRoot;
			}
			// add attributes
			this.addMessageValidationAttributes(msgValidationRoot, msgValidationConfig);

			//add elements
			this.addPartnerExceptionElements(msgValidationConfig, msgValidationRoot);

			return msgValidationRoot;
		}
		catch (final PartyManagerException e)
		{
			// Any manager failure discards the partly built element and returns null. Callers must
			// handle null, unlike the empty element returned when there is no config.
			logger.warn("Failure retrieving Message Validation for " + this.community.getPartyName(), e);
			return null;
		}
		catch (final CategoryManagerException e)
		{
			logger.warn("Failure retrieving Message Validation for " + this.community.getPartyName(), e);
			return null;
		}
		catch (final ExchangePointManagerException e)
		{
			logger.warn("Failure retrieving Message Validation for " + this.community.getPartyName(), e);
			return null;
		}
	}

	/**
	 * Exports the communities PSEs from within the community.
	 * @param password the password used to export the PSE details.
	 * @return The root element of the exported values.
	 */
	public Element exportCommunityPses(final String password)
	{
		// The field is set first because addPKCS12DataElement reads it while each personal
		// certificate is written. It also stays in effect for later calls on this instance.
		this.password = password;

		// Output order is the TSL reference, then the trading, transport, optional e-invoice and
		// application PSEs. Trading, transport and application elements are always present, even
		// when empty.
		final Element pseRoot = util.createCommunityProfileElement(ProfileConstant.PSES);

		// TSL
		addGetTrustedCertsFromTslElement(pseRoot);

		// trading PSE
		pseRoot.add(addPseElements(community.getPse(), ProfileConstant.TRADING_PSE));

		// transport PSE
		pseRoot.add(addPseElements(community.getTransportsPse(), ProfileConstant.TRANSPORT_PSE));

		// e-invoice PSE
		if (community.getEInvoicePse() != null)
		{
			pseRoot.add(exportEInvoicePse());
		}

		// application PSE
		pseRoot.add(addPseElements(PSE.getIntegrationPse(), ProfileConstant.APPLICATION_PSE));

		return pseRoot;
	}

	/**
	 * Exports the communities e-invoice PSE from within the community.
	 * @return the e-invoice pse element.
	 */
	public Element exportEInvoicePse()
	{
		// Called from exportCommunityPses only when the e-invoice PSE exists. It also reads
		// getEInvoice(), which must be non-null.
		final Element eInvoicePseElement = addPseElements(community.getEInvoicePse(), ProfileConstant.E_INVOICE_PSE);
		eInvoicePseElement.addAttribute(ProfileConstant.E_INVOICE_MODE.getValue(), community.getEInvoice().getMode());
		// The throttle is written as a plain decimal string, for example 120 messages per minute
		// becomes "120".
		eInvoicePseElement.addAttribute(ProfileConstant.E_INVOICE_FLOW_THROTTLE.getValue(),
				Long.toString(community.getEInvoice().getMaxMessagesPerMin()));
		return eInvoicePseElement;
	}

	/**
	 * Exports the communities HTTP Proxies from within the community.
	 * @return the http proxy configuration
	 */
	public Element exportHttpProxy()
	{
		final Element proxyRoot = util.createCommunityProfileElement(ProfileConstant.HTTP_PROXY);

		final FirewallNavigation theFirewall = getFirewallNavigation();

		// USE_PROXY is always written, so "false" with no children means no firewall node was
		// found for this community.
		proxyRoot.addAttribute(ProfileConstant.USE_PROXY.getValue(), theFirewall == null ? ProfileConstant.FALSE.getValue()
				: ProfileConstant.TRUE.getValue());

		if (theFirewall == null)
		{
			return proxyRoot;
		}
		proxyRoot.add(util.createCommunityProfileElement(ProfileConstant.HOST, theFirewall.getHost()));
		// The port is passed boxed, not pre-formatted as a string.
		proxyRoot.add(util.createCommunityProfileElement(ProfileConstant.PORT, Integer.valueOf(theFirewall.getPort())));

		final UsernamePasswordCredentials upc = theFirewall.getCredentials().getUsernamePasswordCredentials();
		// The username and password elements are written only when credentials exist.
		if (upc != null)
		{
			util.addUsernamePasswordElements(proxyRoot, upc);
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Added proxy configuration.");
		}

		return proxyRoot;
	}

	/**
	 * Exports the communities SSH keys.
	 * @return the ssh key elements.
	 */
	public Element exportSshKeys()
	{
		final Element sshKeys = util.createCommunityProfileElement(ProfileConstant.SSH_KEYS);
		// DEFAULT is always written, as an empty string when the alias is null or blank.
		sshKeys.addAttribute(ProfileConstant.DEFAULT.getValue(), !StringUtil.isNullEmptyOrBlank(community.getDefaultSshKeyAlias()) ? community
				.getDefaultSshKeyAlias() : "");
		try
		{
			for (final SshKey sshKey : community.getSshKeys())
			{
				final Element sshKeyElement = util.createCommunityProfileElement(ProfileConstant.SSH_KEY);
				sshKeyElement.add(util.createCommunityProfileElement(ProfileConstant.NAME_ELEMENT, sshKey.getAlias()));
				// The password and private key are both passed through util.encryptPassword, never
				// written in plain text.
				sshKeyElement.add(util.createCommunityProfileElement(ProfileConstant.PASSWORD,
						util.encryptPassword(sshKey.getPassword())));
				sshKeyElement.add(util.createCommunityProfileElement(ProfileConstant.PRIVATE_KEY,
						util.encryptPassword(sshKey.getEncodedPrivateKey())));
				sshKeys.add(sshKeyElement);
			}
		}
		catch (final SshKeyException e)
		{
			logger.error("Error adding SSH keys to community profile.", e);
		}
		return sshKeys;
	}

	/**
	 * Gets the firewall node that handles this community.
	 * @return the firewall building block or null
	 */
	private FirewallNavigation getFirewallNavigation()
	{
		final CollaborationNode tree = CollaborationManager.getInstance().getCollaborationTree();
		// The "NormalMessageProcessing" node is dereferenced without a check, so it must exist. A
		// missing child for the community id returns null, meaning no proxy.
		CollaborationNode node = (CollaborationNode)tree.findFirstNode("NormalMessageProcessing");
		node = (CollaborationNode)node.findFirstNode(community.getId().toString());
		if (node == null)
		{
			return null;
		}
		return (FirewallNavigation)node.getBuildingBlockValue(BuildingBlockType.FirewallNavigation);
	}

	/**
	 * Get trusted certs from tsl element if there exist a tsl for the community trading PSE
	 * @param root parent element
	 */
	private void addGetTrustedCertsFromTslElement(final Element root)
	{
		// get tsl name if tsl is used
		final PSE pse = community.getPse();
		// Only the trading PSE is checked for a TSL. Nothing is written when none is associated.
		if (!TslManager.isPseAssociatedWithTsl(pse))
		{
			return;
		}
		final String tslName = TslManager.getTsl(pse).getSchemeName();
		if (logger.isDebugEnabled())
		{
			logger.debug("Creating element to get trusted certs for community '" + community.getPartyName()
					+ "' from TSL '" + tslName + '\'');
		}
		final Element element = util.createCommunityProfileElement(ProfileConstant.GET_TRUSTED_CERTS_FROM_TSL);
		// The TSL is exported by its scheme name only, as element text.
		element.addText(tslName);
		root.add(element);
	}

	/**
	 * Create a PSE element, containing certificates and private keys based on input.
	 *
	 * @param pse pse
	 * @param pseType type of pse
	 * @return the "pse" Element created.
	 */
	private Element addPseElements(final PSE pse, final ProfileConstant pseType)
	{

		// Create the PSE root Element
		final Element pseRoot = util.createCommunityProfileElement(pseType);

		// A null PSE still yields an element named for its type, with no friendly name or
		// certificates.
		if (pse == null)
		{
			return pseRoot;
		}

		// Friendly Name and trusted certificates
		addTrustedRootsToPseElement(pse, pseType, pseRoot);

		// Personal Certificates
		final Element personalCertsElement = util.createCommunityProfileElement(ProfileConstant.PERSONAL_CERTS);
		addPersonalCerts(pse, personalCertsElement);
		pseRoot.add(personalCertsElement);

		if (logger.isDebugEnabled())
		{
			logger.debug("Added personal certificates for " + pseType.getValue());
		}

		return pseRoot;
	}

	/**
	 * Add the trusted certificates
	 *
	 * @param pse pse
	 * @param pseType pse type
	 * @param pseRoot root
	 */
	private void addTrustedRootsToPseElement(final PSE pse, final ProfileConstant pseType, final Element pseRoot)
	{
		// friendly name
		pseRoot.add(util.createCommunityProfileElement(ProfileConstant.FRIENDLY_NAME, pse.getFriendlyName()));

		// Trusted Certificates
		final Element trustedCertsElement = util.createCommunityProfileElement(ProfileConstant.TRUSTED_CERTS);
		addTrustedCerts(pse, trustedCertsElement);
		pseRoot.add(trustedCertsElement);

		if (logger.isDebugEnabled())
		{
			logger.debug("Added trusted certificates for " + pseType.getValue());
		}
	}

	/**
	 * Add the attributes for a message validation config.
	 * @param messageValidationRoot the root to add attributes to
	 * @param msgValidation the message validation configuration to use
	 */
	private void addMessageValidationAttributes(final Element messageValidationRoot,
			final MessageValidationConfig msgValidation)
	{
		messageValidationRoot.addAttribute(ProfileConstant.DUP_CHECKING.getValue(),
				String.valueOf(msgValidation.doDuplicateCheck()));
		messageValidationRoot.addAttribute(ProfileConstant.DUP_AS4_CHECKING.getValue(),
				String.valueOf(msgValidation.doDuplicateAS4Check()));
		messageValidationRoot.addAttribute(ProfileConstant.CHECK_SIGNING.getValue(),
				String.valueOf(msgValidation.doSigningCheck()));
		messageValidationRoot.addAttribute(ProfileConstant.CHECK_ENCRYPTION.getValue(),
				String.valueOf(msgValidation.doEncryptionCheck()));
		// Placed between the encryption and username-token attributes. Because it swallows its own
		// errors, a CSOS failure never stops the remaining attributes.
		addCsosMessageValidation(messageValidationRoot);
		messageValidationRoot.addAttribute(ProfileConstant.CHECK_USERNAMETOKEN.getValue(),
				String.valueOf(msgValidation.doUsernameTokenCheck()));
		messageValidationRoot.addAttribute(ProfileConstant.CHECK_USERNAMETOKEN_DIGEST.getValue(),
				String.valueOf(msgValidation.doUsernameTokenCheckDigest()));
		messageValidationRoot.addAttribute(ProfileConstant.CHECK_SIGN_AUTHENTICATION.getValue(),
				String.valueOf(msgValidation.doSignAuthenticationCheck()));
		messageValidationRoot.addAttribute(ProfileConstant.CHECK_SOAP_FAULT.getValue(),
				String.valueOf(msgValidation.doSoapFaultCheck()));
		messageValidationRoot.addAttribute(ProfileConstant.CHECK_CXML_SHARED_SECRET.getValue(),
				String.valueOf(msgValidation.doCXMLSharedSecretCheck()));

		if (logger.isDebugEnabled())
		{
			logger.debug("Added message validation.");
		}
	}

	/**
	 * Add the partner exception elements.
	 *
	 * @param msgValidation the message validation configurations
	 * @param messageValidationRoot the root element to add elements to
	 * @throws PartyManagerException wrapping party manager failure retrieving partner
	 * @throws CategoryManagerException wrapping category manager failure retrieving category
	 * @throws ExchangePointManagerException wrapping exchange point manager failure retrieving exchange point
	 */
	private void addPartnerExceptionElements(final MessageValidationConfig msgValidation,
			final Element messageValidationRoot) throws PartyManagerException, CategoryManagerException,
			ExchangePointManagerException
	{
		// add partner exceptions
		addPartnerException(messageValidationRoot, msgValidation.getDupCheck(), ProfileConstant.DUP_CHECKING);
		// Exceptions are grouped by kind, all partner exceptions first, then categories, then
		// exchanges, each in the same check order. Username-token digest and SOAP-fault checks get
		// attributes only, never exception elements.
		addPartnerException(messageValidationRoot, msgValidation.getDupAS4Check(), ProfileConstant.DUP_AS4_CHECKING);
		addPartnerException(messageValidationRoot, msgValidation.getEncryptionCheck(), ProfileConstant.CHECK_ENCRYPTION);
		addPartnerException(messageValidationRoot, msgValidation.getSigningCheck(), ProfileConstant.CHECK_SIGNING);
		addPartnerException(messageValidationRoot, msgValidation.getUsernameTokenCheck(),
				ProfileConstant.CHECK_USERNAMETOKEN);
		addPartnerException(messageValidationRoot, msgValidation.getSignAuthenticationCheck(),
				ProfileConstant.CHECK_SIGN_AUTHENTICATION);
		addPartnerException(messageValidationRoot, msgValidation.getCXMLSharedSecretCheck(),
				ProfileConstant.CHECK_CXML_SHARED_SECRET);
		// The non-CSOS calls propagate manager exceptions, which makes exportMessageValidation
		// return null. The CSOS calls catch everything, so a CSOS failure leaves the element
		// intact.
		addCsosPartnerExceptions(messageValidationRoot);

		// add category exceptions
		addCategoryException(messageValidationRoot, msgValidation.getDupCheck(), ProfileConstant.DUP_CHECKING);
		addCategoryException(messageValidationRoot, msgValidation.getDupAS4Check(), ProfileConstant.DUP_AS4_CHECKING);
		addCategoryException(messageValidationRoot, msgValidation.getEncryptionCheck(),
				ProfileConstant.CHECK_ENCRYPTION);
		addCategoryException(messageValidationRoot, msgValidation.getSigningCheck(), ProfileConstant.CHECK_SIGNING);
		addCategoryException(messageValidationRoot, msgValidation.getUsernameTokenCheck(),
				ProfileConstant.CHECK_USERNAMETOKEN);
		addCategoryException(messageValidationRoot, msgValidation.getSignAuthenticationCheck(),
				ProfileConstant.CHECK_SIGN_AUTHENTICATION);
		addCategoryException(messageValidationRoot, msgValidation.getCXMLSharedSecretCheck(),
				ProfileConstant.CHECK_CXML_SHARED_SECRET);
		addCsosCategoryExceptions(messageValidationRoot);

		// add exchange exceptions
		addExchangeException(messageValidationRoot, msgValidation.getDupCheck(), ProfileConstant.DUP_CHECKING);
		addExchangeException(messageValidationRoot, msgValidation.getDupAS4Check(), ProfileConstant.DUP_AS4_CHECKING);
		addExchangeException(messageValidationRoot, msgValidation.getEncryptionCheck(),
				ProfileConstant.CHECK_ENCRYPTION);
		addExchangeException(messageValidationRoot, msgValidation.getSigningCheck(), ProfileConstant.CHECK_SIGNING);
		addExchangeException(messageValidationRoot, msgValidation.getUsernameTokenCheck(),
				ProfileConstant.CHECK_USERNAMETOKEN);
		addExchangeException(messageValidationRoot, msgValidation.getSignAuthenticationCheck(),
				ProfileConstant.CHECK_SIGN_AUTHENTICATION);
		addExchangeException(messageValidationRoot, msgValidation.getCXMLSharedSecretCheck(),
				ProfileConstant.CHECK_CXML_SHARED_SECRET);
		addCsosExchangeExceptions(messageValidationRoot);
	}

	/**
	 * Add a partner exception element.
	 *
	 * @param messageValidationRoot the element to add the exception to
	 * @param action the action to retrieve from
	 * @param exceptionType the exception type to add
	 * @throws PartyManagerException partner manager failure retrieving the partner
	 */
	private void addPartnerException(final Element messageValidationRoot, final MessageCheckAction action,
			final ProfileConstant exceptionType) throws PartyManagerException
	{
		for (final PartyId id : action.getExceptionParties(false))
		{
			final Party partner = PartyManagerFactory.getPartyManager().getPartyById(id);
			// The partner name goes in the element text. Category and exchange exceptions carry
			// their names in attributes instead.
			final Element partnerException = util.createCommunityProfileElement(ProfileConstant.PARTNER_EXCEPTION,
					partner.getPartyName());
			partnerException.addAttribute(ProfileConstant.TYPE.getValue(), exceptionType.getValue());
			messageValidationRoot.add(partnerException);
		}
	}

	/**
	 * Add a category exception element.
	 *
	 * @param messageValidationRoot the element to add the exception to
	 * @param action the action to retrieve from
	 * @param exceptionType the exception type to add
	 * @throws CategoryManagerException category manager failure retrieving the category
	 */
	private void addCategoryException(final Element messageValidationRoot, final MessageCheckAction action,
			final ProfileConstant exceptionType) throws CategoryManagerException
	{
		for (final CategoryId id : action.getExceptionCategories())
		{
			final Category category = CategoryManagerFactory.getCategoryManager().getCategory(id);
			final Element categoryException = util.createCommunityProfileElement(ProfileConstant.CATEGORY_EXCEPTION);
			categoryException.addAttribute(ProfileConstant.TYPE.getValue(), exceptionType.getValue());
			categoryException.addAttribute(ProfileConstant.CATEGORY_ATTR.getValue(), category.getName());
			messageValidationRoot.add(categoryException);
		}
	}

	/**
	 * Add a exchange exception element.
	 *
	 * @param messageValidationRoot the element to add the exception to
	 * @param action the action to retrieve from
	 * @param exceptionType the exception type to add
	 * @throws ExchangePointManagerException exchange point manager failure
	 */
	private void addExchangeException(final Element messageValidationRoot, final MessageCheckAction action,
			final ProfileConstant exceptionType) throws ExchangePointManagerException
	{
		for (final ExchangePoint exchange : action.getExceptionExchangePoints())
		{
			final Element exchangeException = util.createCommunityProfileElement(ProfileConstant.EXCHANGE_EXCEPTION);
			exchangeException.addAttribute(ProfileConstant.TYPE.getValue(), exceptionType.getValue());
			exchangeException.addAttribute(ProfileConstant.EXCHANGE_ATTR.getValue(), exchange.getFriendlyName());
			messageValidationRoot.add(exchangeException);
		}

		// Web-service exchange exceptions are exported only when that protocol is licensed, and
		// under a separate PARTNER_EXCHANGE_EXCEPTION element name. Without the licence they are
		// omitted even if configured.
		if (LicenseManager.getInstance().isProtocolLicensed("messageProtocolWebServices"))
		{
			for (final ExchangePoint exchange : action.getExceptionWSExchangePoints())
			{
				final Element exchangeException = util.createCommunityProfileElement(ProfileConstant.PARTNER_EXCHANGE_EXCEPTION);
				exchangeException.addAttribute(ProfileConstant.TYPE.getValue(), exceptionType.getValue());
				exchangeException.addAttribute(ProfileConstant.EXCHANGE_ATTR.getValue(), exchange.getFriendlyName());
				messageValidationRoot.add(exchangeException);
			}
		}
	}

	private void addCsosMessageValidation(Element messageValidationRoot)
	{
		try {
			// All four CSOS helpers repeat the same lookup: the "CsosDuplicateOrderCheck" node,
			// then the child named by the community id, then its first action cast to
			// MessageCheckAction. A missing node means no CSOS output at all. Any exception,
			// including a failed cast, is logged and swallowed so the rest of the export
			// continues.
			final ActionNode actionTree = ActionManager.getInstance().getActionTree();
			final ActionNode rootCsosActionNode = (ActionNode) actionTree.findFirstNode("CsosDuplicateOrderCheck");
			if (rootCsosActionNode == null) {
				return;
			}
			ActionNode csosNode = (ActionNode) rootCsosActionNode.findFirstNode(community.getId().toString());
			if (csosNode == null) {
				return;
			}
			MessageCheckAction csosAction = (MessageCheckAction)csosNode.getAction(0);
			// A null first action writes "false" rather than omitting the attribute. The attribute
			// is missing only when a tree node is missing or an exception occurs.
			messageValidationRoot.addAttribute(ProfileConstant.CHECK_CSOS_DUPLICATE_ORDERS.getValue(),
					String.valueOf((csosAction != null) && csosAction.isEnableCheck()));

		} catch (Exception e) {
			logger.error("Unable to set CSOS message validation.", e);
		}
	}

	private void addCsosPartnerExceptions(Element messageValidationRoot)
	{
		try {
			final ActionNode actionTree = ActionManager.getInstance().getActionTree();
			final ActionNode rootCsosActionNode = (ActionNode) actionTree.findFirstNode("CsosDuplicateOrderCheck");
			if (rootCsosActionNode == null) {
				return;
			}
			ActionNode csosNode = (ActionNode) rootCsosActionNode.findFirstNode(community.getId().toString());
			if (csosNode == null) {
				return;
			}
			MessageCheckAction csosAction = (MessageCheckAction)csosNode.getAction(0);
			// A null first action makes the callee throw. The catch below logs it, and no CSOS
			// partner exceptions are written.
			this.addPartnerException(messageValidationRoot, csosAction, ProfileConstant.CHECK_CSOS_DUPLICATE_ORDERS);

		} catch (Exception e) {
			logger.error("Unable to add partner exceptions to CSOS message validation. ", e);
		}
	}

	private void addCsosCategoryExceptions(Element messageValidationRoot)
	{
		try {
			final ActionNode actionTree = ActionManager.getInstance().getActionTree();
			final ActionNode rootCsosActionNode = (ActionNode) actionTree.findFirstNode("CsosDuplicateOrderCheck");
			if (rootCsosActionNode == null) {
				return;
			}
			ActionNode csosNode = (ActionNode) rootCsosActionNode.findFirstNode(community.getId().toString());
			if (csosNode == null) {
				return;
			}
			MessageCheckAction csosAction = (MessageCheckAction)csosNode.getAction(0);
			this.addCategoryException(messageValidationRoot, csosAction, ProfileConstant.CHECK_CSOS_DUPLICATE_ORDERS);

		} catch (Exception e) {
			logger.error("Unable to add partner exceptions to CSOS message validation. ", e);
		}
	}

	private void addCsosExchangeExceptions(Element messageValidationRoot)
	{
		try {
			final ActionNode actionTree = ActionManager.getInstance().getActionTree();
			final ActionNode rootCsosActionNode = (ActionNode) actionTree.findFirstNode("CsosDuplicateOrderCheck");
			if (rootCsosActionNode == null) {
				return;
			}
			ActionNode csosNode = (ActionNode) rootCsosActionNode.findFirstNode(community.getId().toString());
			if (csosNode == null) {
				return;
			}
			MessageCheckAction csosAction = (MessageCheckAction)csosNode.getAction(0);
			this.addExchangeException(messageValidationRoot, csosAction, ProfileConstant.CHECK_CSOS_DUPLICATE_ORDERS);

		} catch (Exception e) {
			logger.error("Unable to add partner exceptions to CSOS message validation. ", e);
		}
	}

	/**
	 * Add trusted certs to a PSE element.
	 *
	 * @param pse pse reference
	 * @param trustedCertsRoot the certs element to add to
	 */
	public void addTrustedCerts(final PSE pse, final Element trustedCertsRoot)
	{
		for (final ManagedX509Certificate trustedCert : pse.getTrustedCertificates())
		{
			addTrustedCertElements(trustedCert, trustedCertsRoot);
		}
	}

	/**
	 * Add a trusted certificate to a trusted certificates element
	 *
	 * @param trustedCert the certificate to add elements for
	 * @param trustedCertsRoot the trusted certificates root
	 */
	private void addTrustedCertElements(final ManagedX509Certificate trustedCert, final Element trustedCertsRoot)
	{
		try
		{
			// Friendly name
			Element certElem = util.createCommunityProfileElement(ProfileConstant.TRUSTED_CERT);
			certElem.addAttribute(ProfileConstant.FRIENDLY_NAME.getValue(), trustedCert.getFriendlyName());

			// Check if trusted cert is e-invoice certificate
			final String certId = trustedCert.getId().toString();
			// The community may be null when this is reached through the public addTrustedCerts,
			// so every step of the e-invoice chain is null-checked.
			if ((community != null) && (community.getEInvoice() != null) &&
				(community.getEInvoice().getTrustedCertId() != null) &&
				certId.equals(community.getEInvoice().getTrustedCertId().toString()))
			{
				certElem.addAttribute(ProfileConstant.PREFERRED_E_INVOICE_CERT_ID.getValue(),
						ProfileConstant.TRUE.getValue());
			}

			// KeyInfo
			Element keyInfo = Dom4jUtil.createElement(ProfileConstant.KEY_INFO.getValue(),
					ProfileConstant.NS_DS);
			Element x509Data = Dom4jUtil.createElement(ProfileConstant.X509_DATA.getValue(),
					ProfileConstant.NS_DS);

			X509Certificate cert = trustedCert.getCertificate();

			String issuer = cert.getIssuerDN().toString();
			// This serial is written in decimal by BigInteger.toString(), while personal
			// certificates write it in hex. For example, 255 becomes "255" here and "ff" there.
			BigInteger serial = cert.getSerialNumber();

			// If either value is missing, the X509IssuerSerial child is left out, but the encoded
			// certificate is still written.
			if ((issuer != null) && (serial != null))
			{
				Element x509IssuerSerial = Dom4jUtil.createElement(ProfileConstant.X509_ISSUER_SERIAL.getValue(),
						ProfileConstant.NS_DS);
				Dom4jUtil.addChild(x509Data, x509IssuerSerial);
				Dom4jUtil.addChild(x509IssuerSerial, ProfileConstant.X509_ISSUER_NAME, issuer, ProfileConstant.NS_DS);
				Dom4jUtil.addChild(x509IssuerSerial, ProfileConstant.X509_SERIAL_NUMBER, serial.toString(),
						ProfileConstant.NS_DS);
			}

			byte[] encodedCert = cert.getEncoded();
			// Base64 without line breaks keeps the DER bytes on one text node.
			Dom4jUtil.addChild(x509Data, ProfileConstant.X509_CERTIFICATE, Base64.encodeWithoutLineSuffix(encodedCert),
					ProfileConstant.NS_DS);
			Dom4jUtil.addChild(keyInfo, x509Data);
			Dom4jUtil.addChild(certElem, keyInfo);

			addEpedInfo(certElem, trustedCert);

			// The trusted cert is attached only after every part is built, so a failure drops just
			// this certificate and the loop goes on with the next.
			Dom4jUtil.addChild(trustedCertsRoot, certElem);
		}
		catch (final CertificateManagementException e)
		{
			logger.warn("Error exporting certificate: " + trustedCert.getId(), e);
		}
		catch (final CertificateEncodingException e)
		{
			logger.warn("Error exporting certificate: " + trustedCert.getId(), e);
		}
	}

	/**
	 * Add personal certs to a PSE element.
	 *
	 * @param pse pse with certs
	 * @param certsRoot the root to add to
	 * @param defaultId the cert id to set as default, can be null or blank
	 */
	public void addPersonalCerts(final PSE pse, final Element certsRoot, final String defaultId)
	{
		// This is an unchecked cast: the collection is assumed to hold only
		// PersonalX509Certificate entries.
		for (final PersonalX509Certificate personalCert : (Collection<PersonalX509Certificate>) pse.getPersonalCertificates())
		{
			addPersonalCertElements(personalCert, certsRoot, defaultId);
		}
	}

	private void addPersonalCerts(final PSE pse, final Element certsRoot)
	{
		// The internal PSE export never marks a default personal cert.
		this.addPersonalCerts(pse, certsRoot, null);
	}

	/**
	 * Add a personal certificate to a personal certificate root.
	 *
	 * @param cert the certificate to add to the element
	 * @param certsRoot root element of personal certificates
	 * @param defaultId the person id to mark as default
	 */
	private void addPersonalCertElements(final PersonalX509Certificate cert, final Element certsRoot,
			final String defaultId)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("processing personal cert: " + cert);
		}
		// Null entries and certs without a managed certificate or id are skipped with a warning
		// instead of aborting the whole PSE.
		if (cert == null)
		{
			logger.warn("The personal certificate is null.  Please check the PersonalCerts table for null values");
			return;
		}
		if ((cert.getManagedCertificate() == null) || (cert.getManagedCertificate().getId() == null))
		{
			logger.warn("The managed certificate or its id is null");
			return;
		}

		try
		{
			final Element personalCertElement = util.createCommunityProfileElement(ProfileConstant.PERSONAL_CERT);

			// The default flag is matched against getCertificateId(), while CERT_ID comes from the
			// managed certificate id. A null or blank defaultId marks none.
			if (!StringUtils.isBlank(defaultId) && cert.getCertificateId().toString().equals(defaultId))
			{
				personalCertElement.addAttribute(ProfileConstant.DEFAULT.getValue(), Boolean.TRUE.toString());
			}

			addPersonalCertAttributes(cert.getManagedCertificate(), personalCertElement);

			// issuer and serial number
			addIssuerAndSerialNumberElements(cert.getManagedCertificate().getCertificate(), personalCertElement);

			// Encrypted private key
			addPKCS12DataElement(cert, personalCertElement);

			addEpedInfo(personalCertElement, cert.getManagedCertificate());

			// Attached last, so any failure in attributes, issuer/serial, PKCS12 or ePedigree
			// drops only this certificate. The caller's loop continues with the next one.
			certsRoot.add(personalCertElement);
		}
		catch (final CertificateManagementException e)
		{
			logger.warn("Error exporting personal certificates: " + e.getMessage(), e);
		}
		catch (final CertStoreException e)
		{
			logger.warn("Error exporting personal certificates: " + e.getMessage(), e);
		}
		catch (final IOException e)
		{
			logger.warn("Error exporting personal certificates: " + e.getMessage(), e);
		}
	}

	/**
	 * Add attributes for a personal certificate element.
	 *
	 * @param managedCert the managed certificate to add attributes for
	 * @param personalCertElement the personal certificate element to add to
	 */
	private void addPersonalCertAttributes(final ManagedX509Certificate managedCert, final Element personalCertElement)
	{
		final String certId = managedCert.getId().toString();
		personalCertElement.addAttribute(ProfileConstant.CERT_ID.getValue(), certId);
		personalCertElement.addAttribute(ProfileConstant.FRIENDLY_NAME.getValue(), managedCert.getFriendlyName());

		// Without a community, only the id and friendly name are written, with no preferred-cert
		// flags.
		if (community == null)
		{
			return;
		}

		// Check if certificate is preferred signing certificate
		if ((community.getDefaultSigningCert() != null) &&
			certId.equals(community.getDefaultSigningCert().toString()))
		{
			personalCertElement.addAttribute(ProfileConstant.PREFERRED_SIGNING_CERT_ID.getValue(),
					ProfileConstant.TRUE.getValue());
		}

		// Check if certificate is preferred encryption certificate
		if ((community.getDefaultEncryptionCert() != null) &&
			certId.equals(community.getDefaultEncryptionCert().toString()))
		{
			personalCertElement.addAttribute(ProfileConstant.PREFERRED_ENCRYPTION_CERT_ID.getValue(),
					ProfileConstant.TRUE.getValue());
		}

		// Check if certificate is preferred ssl certificate
		if ((community.getDefaultSslCert() != null) && certId.equals(community.getDefaultSslCert().toString()))
		{
			personalCertElement.addAttribute(ProfileConstant.PREFERRED_SSL_CERT_ID.getValue(),
					ProfileConstant.TRUE.getValue());
		}

		// Check if certificate is e-invoice signing certificate
		if ((community.getEInvoice() != null) && (community.getEInvoice().getDefaultCertId() != null) &&
			certId.equals(community.getEInvoice().getDefaultCertId().toString()))
		{
			personalCertElement.addAttribute(ProfileConstant.PREFERRED_E_INVOICE_CERT_ID.getValue(),
					ProfileConstant.TRUE.getValue());
		}
	}

	/**
	 * Add the dom issuer and serial number elements.
	 *
	 * @param cert the certificate to get issuer and serial number from
	 * @param personalCertElement the element to add elements to
	 * @throws CertificateManagementException exception reading issuer and serial number
	 */
	private void addIssuerAndSerialNumberElements(final X509Certificate cert, final Element personalCertElement)
			throws CertificateManagementException
	{
		final String issuer = cert.getIssuer().getName();
		// Radix 16 gives hex, for example 4096 gives "1000". The BASE attribute below records this
		// so the value is not read as decimal.
		final String serialNumber = cert.getSerialNumber().toString(16);
		// Throwing here makes addPersonalCertElements skip this certificate entirely.
		if (StringUtil.isNullEmptyOrBlank(issuer) || StringUtil.isNullEmptyOrBlank(serialNumber))
		{
			throw new CertificateManagementException("The issuer and serial string cannot be empty.");
		}
		personalCertElement.add(util.createCommunityProfileElement(ProfileConstant.ISSUER, issuer));

		final Element serialNumberElement = util.createCommunityProfileElement(ProfileConstant.SERIAL_NUMBER,
				serialNumber);
		serialNumberElement.addAttribute(ProfileConstant.BASE.getValue(), ProfileConstant.HEX_BASE.getValue());
		personalCertElement.add(serialNumberElement);
	}

	/**
	 * Add the PKCS12 data element.
	 *
	 * @param personalCert the certificate to add for
	 * @param personalCertElement the element to add a PKCS12Data element to
	 * @throws IOException on error encoding
	 * @throws CertificateManagementException on error managing integration PSE
	 * @throws CertStoreException on error writing
	 */
	private void addPKCS12DataElement(final PersonalX509Certificate personalCert, final Element personalCertElement)
			throws IOException, CertificateManagementException, CertStoreException
	{
		// The password is read from the field, not passed in, so the export methods that take a
		// password must store it before any PSE is walked. With the util-only constructor the
		// field stays an empty string.
		final ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		// write individual cert to byte array
		PersonalX509CertificateExport.export(outStream, password, personalCert);

		// create pkcs12 element
		final Element pkcs12DataElement = util.createCommunityProfileElement(ProfileConstant.PKCS12_DATA,
				Base64.encodeWithoutLineSuffix(outStream.toByteArray()));
		personalCertElement.add(pkcs12DataElement);
	}

	/**
	 * Add ePedigree, CSOS options and meta data for certificate (works for both
	 * trust and personal certificates)
	 *
	 * @param certElement
	 *            personalCertElement or trustedCertElement
	 * @param cert
	 *            the TN certificate
	 */
	private void addEpedInfo(final Element certElement, final ManagedX509Certificate cert)
	{
		try
		{
			// All licence lookups and ePedigree building sit inside this catch. Any failure only
			// loses the ePedigree element, and the certificate is still exported.
			Boolean epedLicensed = LicenseManager.getInstance().isEpedigreeLicensed();
			Boolean csosLicensed = LicenseManager.getInstance().isEnabled("csosOrderSigning");
			
			// The element is built when either ePedigree or CSOS signing is enabled, and skipped
			// only when both are off.
			if (!epedLicensed && !csosLicensed) {
				return;
			}
			
			// Create ePedigree Element
			final Element eped = util.createCommunityProfileElement(ProfileConstant.EPEDIGREE);

			// Add the metadata portion
			addCertMetadata(eped, cert);

			// Add options
			addEpedOptions(eped, cert);

			// An empty ePedigree element is never written: both metadata and options may add
			// nothing.
			if (eped.hasContent())
			{
				certElement.add(eped);
			}
		}
		catch (final Exception e)
		{
			logger.error("Failure locating license and feature ePedigree.", e);
		}
	}

	/**
	 * Add meta data for ePedigree and/or CSOS
	 *
	 * @param epedElement
	 *            This will be added to the ePedigree element created from the
	 *            personal certificate
	 * @param cert
	 *            The TN certificate
	 */
	private void addCertMetadata(final Element epedElement, final ManagedX509Certificate cert)
	{
		Element certMetadata = util.createCommunityProfileElement(ProfileConstant.CERT_METADATA);
		for (CertificateMetadata metadata : cert.getCertificateMetaData())
		{
			Element metadataElement = util.createCommunityProfileElement(ProfileConstant.METADATA);
			metadataElement.addAttribute(ProfileConstant.NAME.getValue(), metadata.getName());
			metadataElement.addAttribute(ProfileConstant.VALUE.getValue(), metadata.getValue());
			certMetadata.add(metadataElement);
		}
		// CERT_METADATA appears only when the certificate has at least one metadata entry.
		if (certMetadata.hasContent())
		{
			epedElement.add(certMetadata);
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("Added certificate metadata to certificate with id:" + cert.getId());
		}
	}

	/**
	 * Add the ePedigree signing certificate options
	 *
	 * @param epedElement
	 *            This will be added to the ePedigree element created from the
	 *            personal certificate
	 * @param cert
	 *            The TN certificate
	 */
	private void addEpedOptions(final Element epedElement, final ManagedX509Certificate cert)
	{
		// Without a community or certificate bag, no options are added. That is the normal case
		// for community-less exports.
		if ((community == null) || (community.getCertificateBag() == null))
		{
			return;
		}

		// Check if signing certificate and is in the ePed/CSOS signing cert bag
		if ((cert.getUsage().isAny() || cert.getUsage().isVerification())
				&& community.getCertificateBag().certificateBagContainsID("ePedigree.signing", cert.getId()))
		{
			Element options = util.createCommunityProfileElement(ProfileConstant.OPTIONS);
			options.addAttribute(ProfileConstant.EPED_SIGNING_CERT.getValue(), ProfileConstant.TRUE.getValue());

			// A null default pedigree signing cert means this certificate is not the default.
			boolean isDefaultSigningCert = (community.getDefaultPedigreeSigningCert() != null)
					&& community.getDefaultPedigreeSigningCert().equals(cert.getId());
			options.addAttribute(ProfileConstant.EPED_DEFAULT_SIGNING_CERT.getValue(),
					String.valueOf(isDefaultSigningCert));

			options.add(util.createCommunityProfileElement(ProfileConstant.IDENTIFICATION_KEY,
					community.getCertificateBag().getCertificateBagItemById("ePedigree.signing", cert.getId())
							.getItemKey()));

			epedElement.add(options);

			if (logger.isDebugEnabled())
			{
				logger.debug("Added ePedigree or CSOS certificate options to certificate with id: " + cert.getId());
			}
		}
	}

	/**
	 * Export the PGP keyring. This will export the secret key ring associated with this community.
	 * @param password the password to encrypt certificates
	 * @return the certificate element
	 */
	public Element exportPGPKeyring(final String password)
	{
		// Stored before the loop because addPGPSecretKeyDataElement reads the field rather than a
		// parameter.
		this.password = password;

		//create root element
		final Element pgpKeys = this.util.createCommunityProfileElement(ProfileConstant.PGP_SECRET_KEYRING);

		//friendly name
		pgpKeys.add(this.util.createCommunityProfileElement(ProfileConstant.FRIENDLY_NAME, this.community
				.getPGPKeyring().getFriendlyName()));

		try
		{
			for (final PersonalPGPCertificate personalCert : (Collection<PersonalPGPCertificate>) this.community
					.getPGPKeyring().getPersonalCertificates())
			{
				final Element personalCertElement = this.util.createCommunityProfileElement(ProfileConstant.PGP_PERSONAL_CERT);

				// A cert without a managed certificate still gets an empty PGP_PERSONAL_CERT
				// element.
				if (personalCert.getManagedCertificate() != null)
				{
					addPersonalPGPCertAttributes(personalCert.getManagedCertificate(), personalCertElement);

					addPGPSecretKeyDataElement(personalCert, personalCertElement);
				}

				pgpKeys.add(personalCertElement);
			}
		}
		catch (final Exception e)
		{
			logger.error("Error adding PGP keys to community profile.", e);
		}
		return pgpKeys;
	}

	/**
	 * Add the PGP secret key element.
	 * @param personalCert the certificate to export
	 * @param personalCertElement the certificate root element
	 * @throws CertStoreException cert store retrieval failure
	 * @throws CertificateManagementException cert management failure
	 * @throws IOException IO failure during write
	 */
	private void addPGPSecretKeyDataElement(final PersonalPGPCertificate personalCert, final Element personalCertElement)
			throws CertStoreException, CertificateManagementException, IOException
	{
		final ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		//export secret key
		personalCert.export(outStream, this.password);

		//create pgp secret key packet element
		final Element pgpSecretKey = this.util.createCommunityProfileElement(ProfileConstant.PGP_SECRET_KEY_PACKET,
				Base64.encodeWithoutLineSuffix(outStream.toByteArray()));

		personalCertElement.add(pgpSecretKey);
	}

	/**
	 * Add the attributes of the PGP cert to the element.
	 *
	 * @param managedCert the managed cert to add attributes for
	 * @param personalCertElement the element to add attributes to
	 */
	private void addPersonalPGPCertAttributes(final ManagedPGPCertificate managedCert, final Element personalCertElement)
	{
		final String certId = managedCert.getId().toString();
		personalCertElement.addAttribute(ProfileConstant.CERT_ID.getValue(), certId);
		personalCertElement.addAttribute(ProfileConstant.FRIENDLY_NAME.getValue(), managedCert.getFriendlyName());

		// Check if certificate is preferred pgp certificate
		if ((this.community.getDefaultPgpCert() != null) &&
			certId.equals(this.community.getDefaultPgpCert().toString()))
		{
			personalCertElement.addAttribute(ProfileConstant.PREFERRED_PGP_CERT_ID.getValue(),
					ProfileConstant.TRUE.getValue());
		}

	}

	/**
	 * Export application PSE (integration PSE) to profile
	 *
	 * @param password for certificates
	 * @return XML element with Application PSE configuration
	 */
	public Element exportApplicationPse (final String password)
	{
		// Stored before building because the PKCS12 export of each personal certificate reads the
		// field. This path never touches the community, so it also works with the constructors
		// that leave it null.
		this.password = password;
		// The PSE is wrapped in a PSES root like exportCommunityPses, but with only the
		// application PSE.
		final Element pseRoot = util.createCommunityProfileElement(ProfileConstant.PSES);
		pseRoot.add(addPseElements (PSE.getIntegrationPse(), ProfileConstant.APPLICATION_PSE));
		return pseRoot;
	}
}
