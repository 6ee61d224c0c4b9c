/*
 * Defines the fixed string keys, node type codes and date format used to read and write license
 * files. The nested interfaces group keys by product area. Each one extends LicenseFeatures, so a
 * key like CREATION_DATE can be reached through any of them. Their fields are implicitly public,
 * static and final, so they are compile-time constants. NodeLicense compares node types against
 * the TE and TX codes and accepts UNLIMITED in place of a numeric node count.
 */
package com.elronor.licensing;

import com.elronor.util.SafeSimpleDateFormat;

public final class LicenseConstants
{
	private LicenseConstants()
	{
	}
	
	/**
	 * Shared formatter for license dates, laid out as a two-digit month, a two-digit day and a
	 * four-digit year, separated by hyphens; text in any other order will not match this pattern.
	 */
	public static final SafeSimpleDateFormat SDF =
		new SafeSimpleDateFormat("MM-dd-yyyy");
		
	/**
	 * Integer paired with the idea of an unlimited node count; NodeLicense itself keeps counts as
	 * strings and accepts the word UNLIMITED there instead of a number.
	 */
	public static final int nodeIsUnlimited = 99999;
	
	//
	//  All the features common to all products.
	//
	public static interface LicenseFeatures
	{
		String LICENSE_ID = "id";
		String MAXIMUM_SESSIONS = "maxUserSessions";
		String MAXIMUM_USERS = "maxUserAccounts";
		String COMPANY_NAME = "companyName";
		String PRODUCT_NAME = "productName";
		String CREATION_DATE = "creationDate";
		String EXPIRATION_DATE = "expirationDate";
		String PRODUCT_TETX = "tetx";
		String PRODUCT_TEBASIC = "tebasic";
		String PRODUCT_CSOS_TETX = "csos-tetx";
	String PRODUCT_CSOS_TEBASIC = "csos-tebasic";
		/**
		 * Here NODE_TYPE is the element key "type". TXFeatures and TEFeatures redeclare NODE_TYPE,
		 * hiding this field, so TXFeatures.NODE_TYPE resolves to "TX" while
		 * LicenseFeatures.NODE_TYPE stays "type".
		 */
		String NODE_TYPE = "type";
		String NODE_COUNT = "count";
		/**
		 * NodeLicense skips the integer check when a count equals this word, so "unlimited" is the
		 * only non-numeric count it accepts.
		 */
		String UNLIMITED = "unlimited";
		String NEVER = "never";
		String CLUSTERED = "clustered";
	}
	
	//
	//  All the features specific to the transaction director
	//
	public interface TXFeatures extends LicenseFeatures
	{
		/**
		 * Node type code that NodeLicense.getXml matches to pick the Transaction Director comment.
		 */
		String NODE_TYPE = "TX";
		
		String MAX_TX_NODES = "maxTXnodes";
		
		String SERVER_API = "serverAPI";
		String AGENT_API = "agentAPI";
		String LDAP_SUPPORT = "ldapSupport";
		String CREATE_REPORTS = "createReports";
		String VIEW_PAYLOAD = "viewTransactionPayload";
		String CREATE_ALERTS = "createCustomAlerts";
		String MAXIMUM_AGENTS = "maximumAgents";
	}
	
	//
	// All the features specific to trading engine.
	//
	public interface TEFeatures extends LicenseFeatures
	{
		/**
		 * Node type code that NodeLicense.getXml matches to pick the Trading Engine comment.
		 */
		String NODE_TYPE = "TE";
		
		String MAX_TE_NODES = "maxTEnodes";
		String MAXIMUM_REMOTE_PARTIES = "maxRemoteParties";
		String DMZ_NODES = "DMZNodes";
		String MAXIMUM_LOCAL_PARTIES = "maxLocalParties";
		String FIPS_COMPLIANT = "FIPSCompliant";
		String ALLOW_CUSTOM_METADATA = "allowCustomMetadataInMessageHeaders";
		String DEVELOPER = "developer";
		String EPEDIGREE = "ePedigree";
		
		String HOSTED_PARTNER_FTP_ACCOUNTS = "hostedPartnerFtpAccounts";
		String HOSTED_PARTNER_SFTP_ACCOUNTS = "hostedPartnerSftpAccounts";
		
		String PASSPORT_AM_INTEGRATION = "integrationPassPortAM";
		
		String ADVANCED_TUNING = "advancedTETuning";
		
		//
		//  Supported protocols.
		//
		String MESSAGE_PROTOCOL_AS1 = "messageProtocolAs1";
		String MESSAGE_PROTOCOL_AS2 = "messageProtocolAs2";
		String MESSAGE_PROTOCOL_AS3 = "messageProtocolAs3";
		String MESSAGE_PROTOCOL_AS4 = "messageProtocolAs4";
		
		String MESSAGE_PROTOCOL_SMIME = "messageProtocolSmime";
		String MESSAGE_PROTOCOL_EMAIL = "messageProtocolEmail";

		String MESSAGE_PROTOCOL_EBXML = "messageProtocolEbXml";
		String MESSAGE_PROTOCOL_EBXML_INTERMEDIARY =
			"messageProtocolEbXmlIntermediary";
		
		String MESSAGE_PROTOCOL_ROSETTANET = "messageProtocolRosettaNet";
		
		String MESSAGE_PROTOCOL_OFTP = "messageProtocolOdetteFTP";
		
		String MESSAGE_PROTOCOL_EBICS = "messageProtocolEbicsClient";

		String MESSAGE_PROTOCOL_X420 = "messageProtocolX420";
		String MESSAGE_PROTOCOL_X435 = "messageProtocolX435";
		String MESSAGE_PROTOCOL_SWIFT = "messageProtocolSWIFTNet";
		String MESSAGE_PROTOCOL_PGP = "messageProtocolPGP";
		String MESSAGE_PROTOCOL_CXML = "messageProtocolCXML";
		/**
		 * Match on the string value rather than the constant name; here the two do not follow the
		 * same pattern.
		 */
		String MESSAGE_PROTOCOL_PESIT = "synchronyTransfer";

		String MESSAGE_PROTOCOL_WEB_SERVICES = "messageProtocolWebServices";
		
		//
		//  Mechanisms for message transport.
		//
		String TRANSPORT_MLLP = "transportMllp";
		String TRANSPORT_MQSERIES = "transportMQSeries";
		String TRANSPORT_JMS = "transportJms";
		String TRANSPORT_WEBDAV = "transportWebDAV";
		String TRANSPORT_INTEGRATOR = "transportSynchronyIntegrator";
		
		String PARTNER_SELF_REGISTRATION = "partnerSelfRegistration";
		String PEER_NETWORK = "peerNetwork";
		String USER_CERTIFICATES = "userCertificates";
		
		
		
		String SINGLE_VM = "singleVirtualMachine";
		String EXTERNAL_DB = "externalDatabase";
		/**
		 * Value meaning no message protocol is licensed, kept in the same key space as the
		 * protocol names above.
		 */
		String MESSAGE_PROTOCOL_NOT_LICENSED = "notLicensed";
	}
	
	/**
	 *  All the features specific to B2B Interchange.
	*/
	public interface B2BFeatures extends LicenseFeatures
	{
		String EINVOICING = "b2beInvoicing";
		String MESSAGING_PROFILE_NACHA = "messagingProfileNacha";
		String MESSAGING_PROFILE_TRADACOMS = "messagingProfileTradacoms";
		String MESSAGING_PROFILE_EDIFACT = "messagingProfileEdifact";
		String MESSAGING_PROFILE_IDOC = "messagingProfileIdoc";
		String MESSAGING_PROFILE_VDA = "messagingProfileVda";
		String MESSAGING_PROFILE_HL7 = "messagingProfileHL7";
		String MESSAGING_PROFILE_INHOUSE = "messagingProfileInHouse";
		String MESSAGING_PROFILE_XML = "messagingProfileXml";
		String MESSAGING_PROFILE_X12 = "messagingProfileX12";
	}
	
	/**
	 * All the features specific to CSOS.
	*/
	public interface CSOSFeatures extends LicenseFeatures
	{
		String CSOS_ORDER_SIGNING = "csosOrderSigning";
		String CSOS_ORDER_NUMBER_GENERATION = "csosOrderNumberGeneration";
	}
	
	/**
	 * All options specific to WebTrader.
	*/
	public interface WebtraderFeatures extends LicenseFeatures
	{
		String WEBTRADER = "webtrader";
		String WEBTRADER_SELF_REGISTRATION = "webtraderSelfRegistration";
		String SIGNING_UPLOAD_APPLET = "signingUploadApplet";
		String WEBTRADER_LARGEFILE_APPLET = "webtraderAppletForLargeFiles";
	}
	
	/**
	 * Names of the product flavors.
	*/
	public interface FlavorConstants extends LicenseFeatures
	{
		/**
		 * Flavor names are plain values, distinct from the feature keys in the other interfaces.
		 */
		String ACTIVATOR = "activator";
		String ACTIVATOR_CSOS = "activatorCSOS";
		String INTERCHANGE = "interchange";
		String INTERCHANGE_CSOS = "interchangeCSOS";
		String B2BI = "b2bi";
		String B2BI_CSOS = "b2biCSOS";
		/**
		 * Same string as TEFeatures.EPEDIGREE. A type implementing both interfaces would see an
		 * ambiguous simple name and would have to qualify it.
		 */
		String EPEDIGREE = "ePedigree";
	}
}
