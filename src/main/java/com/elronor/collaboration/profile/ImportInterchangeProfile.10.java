package com.elronor.collaboration.profile;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.FileNamePreserveMode;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.jms.JmsExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesSslExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableTransportDefinitions;
import com.elronor.collaboration.transport.pluggable.PluggableTransportSettingDefinition;
import com.elronor.collaboration.util.UserDefStringParser;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = "DM_DEFAULT_ENCODING", 
        justification="we want to use the default encoding.")
public abstract class ImportInterchangeProfile {

	private static final Logger logger = org.apache.log4j.Logger.getLogger(ImportInterchangeProfile.class);
	protected Party party;
	protected ImportExportDetails details;
	protected ImportMode importMode = ImportMode.IGNORE;
	protected ProfileIoUtil util;
	protected boolean isCI4CommImport;
	protected List<String> consumptionProps = new ArrayList<String>();
	protected boolean isIntegration = false;
	protected boolean isConsumer = false;
	protected ExchangePoint existingExchange;



	/**
	 * Helper function to parse an MQSeries Exchange Point.
	 *
	 * @param transportElement
	 *            Xml MQ Series transport.
	 * @param isIntegration
	 *            Whether the exchange point is an Integration Exchange Point.
	 * @param isConsumer
	 *            Add consumption properties only if the exchange point is a
	 *            consumer.
	 */
	protected MQSeriesExchangePoint buildMQSeriesExchangePoint(Element transportElement, boolean isIntegration, boolean isConsumer) {
		MQSeriesExchangePoint pt;

		// CLIENT_CONNECT element is new. Older profiles did not export them
		boolean clientConnect = util.getChildElementBoolValue(transportElement, ProfileConstant.CLIENT_CONNECT, true);

		String host = util.getChildElementTextTrim(transportElement, ProfileConstant.HOST , true);
		int port = util.getChildElementIntValue(transportElement, ProfileConstant.PORT, 1414);

		Element usernameElement = transportElement.element(ProfileConstant.USERNAME.getValue());
		String username = (usernameElement != null ) ? usernameElement.getText() : null;

		if ( logger.isDebugEnabled() )
			logger.debug("MQSeriesTransport: host=" + host + ", port=" + port + ", username=" + username);

		Element passwordElement = transportElement.element(ProfileConstant.PASSWORD.getValue());
		// The password is read only when a PASSWORD element is present; otherwise it stays null.
		String password = (passwordElement != null) ? util.getPassword(transportElement) : null;
		boolean useMultiInstanceQueueMgr = util.getChildElementBoolValue(transportElement, ProfileConstant.MULTI_INSTANCE_QMGR, false);

		String standbyMQServerHost = null;

		// The standby host is read and set only when multi-instance is enabled, so a standby host
		// in the XML is ignored otherwise.
		if (useMultiInstanceQueueMgr) {

			standbyMQServerHost = util.getChildElementTextTrim(transportElement, ProfileConstant.MQ_STANDBY_HOST, false);

		}

		String queueManager = util.getChildElementTextTrim(transportElement, ProfileConstant.QUEUE_MANAGER, true);
		String queue = util.getChildElementTextTrim(transportElement, ProfileConstant.QUEUE, true);
		String channel = util.getChildElementTextTrim(transportElement, ProfileConstant.CHANNEL, true);

		boolean dataConvert = util.getChildElementBoolValue(transportElement, ProfileConstant.DATA_CONVERSION, true);

		// Find out the CCSID settings if UseCCSID is enabled
		// CCSID 819 is the default value.
		int CCSID = util.getChildElementIntValue(transportElement, ProfileConstant.CCSID, 819);

		boolean segmentation = util.getChildElementBoolValue(transportElement, ProfileConstant.SEGMENTATION, false);
		String segment_type = util.getChildElementText(transportElement, ProfileConstant.SEGMENTATION_TYPE, true);
		int segment_size = util.getChildElementIntValue(transportElement, ProfileConstant.SEGMENT_SIZE, 4000000);
		int persistence = util.getChildElementIntValue(transportElement, ProfileConstant.PERSISTENCE, 2);

		// Any element name other than the plain MQSeries transport builds the SSL subclass. The
		// SSL flag and cipher suite below depend on that choice.
		if ( transportElement.getName().equals(ProfileConstant.MQSERIES_TRANSPORT.getValue()) )
			pt = new MQSeriesExchangePoint();
		else
			pt = new MQSeriesSslExchangePoint();

		retrieveAndSetFriendlyNameIfNotSet(transportElement, pt, details);

		pt.setClientModeEnabled(clientConnect);
		pt.setHost(host);
		pt.setPort(port);
		pt.setMultiInstanceEnabled(useMultiInstanceQueueMgr);

		if (useMultiInstanceQueueMgr)
			pt.setStandByHost(standbyMQServerHost);

		pt.setQueueManager(queueManager);
		pt.setQueueName(queue);
		pt.setChannel(channel);
		pt.setConvertUsingCCSID(dataConvert);
		pt.setCharacterSet(CCSID);
		pt.setSegmentationModeEnabled(segmentation);
		pt.setSegmentationType(segment_type);
		pt.setSegmentationSize(segment_size);
		pt.setPersistenceMode(persistence);
		pt.setUrl("Queue " + queue + " on " + host);
		pt.setIntegration(isIntegration);

		// Only consumers get consumption properties, and they are always RAW, version 1.0.
		if (isConsumer) {
			addRawConsumptionProperties(pt);
		}

		addSecurity(pt, username, password, null, party);

		if ( pt instanceof MQSeriesSslExchangePoint ) {

			pt.setSSLEnabled(true);
			((MQSeriesSslExchangePoint)pt).setSSLCipherSuite(util.getChildElementTextTrim(transportElement, ProfileConstant.SSL_CIPHER_SUITE, false));

		} else
			pt.setSSLEnabled(false);

		// Persisted here, so every caller receives an exchange point already handed to the entity
		// manager.
		PersistenceUtil.currentEntityManager().persist(pt);

		return pt;

	}

	/**
	 * Imports a JMS exchange point from the XML.
	 *
	 * @param transportElement
	 *            the JMS exchange point transport XML.
	 * @param isIntegration
	 *            true, if the JMS exchange point is defined as Integration
	 * @param isConsumer
	 *            true, if the JMS exchange point is a consumer
	 * @param parseType
	 *            the has-many bindings type.
	 * @param xmlRoutings
	 *            leaves relevant to the has-many bindings.
	 */
	protected BusinessProtocol[] importJMSCommon(Element transportElement, boolean isIntegration, boolean isConsumer, String parseType, Element xmlRoutings) {

		return importJMSCommon(transportElement, isIntegration, isConsumer, parseType, xmlRoutings, false);

	}

	/**
	 * Imports a JMS exchange point from the XML.
	 *
	 * @param transportElement
	 *            the JMS exchange point transport XML.
	 * @param isIntegration
	 *            true, if the JMS exchange point is defined as Integration
	 * @param isConsumer
	 *            true, if the JMS exchange point is a consumer
	 * @param parseType
	 *            the has-many bindings type.
	 * @param xmlRoutings
	 *            leaves relevant to the has-many bindings.
	 * @param isXib
	 *            true if the JMS import is for a Xib exch point.
	 */
	protected BusinessProtocol[] importJMSCommon(Element transportElement, boolean isIntegration, boolean isConsumer, String parseType, Element xmlRoutings, boolean isXib) {

		JmsExchangePoint pt = buildJmsExchangePoint(transportElement, isIntegration, isConsumer, isXib);
		getAndAssociateBizProtocols(isConsumer, pt, parseType, xmlRoutings, transportElement, isIntegration);
		return processExchangePoints(pt, details, importMode);

	}

	/**
	 * Helper function for creation of a JMS Exchange Point.
	 *
	 * @param transportElement
	 * @param isIntegration
	 * @param isConsumer
	 *            Add consumption properties only if the exchange point is a
	 *            consumer.
	 */
	protected JmsExchangePoint buildJmsExchangePoint(Element transportElement, boolean isIntegration, boolean isConsumer) {

		return buildJmsExchangePoint(transportElement, isIntegration, isConsumer, false);

	}

	/**
	 * Helper function for creation of a JMS Exchange Point.
	 *
	 * @param transportElement
	 * @param isIntegration
	 * @param isConsumer
	 *            Add consumption properties only if the exchange point is a
	 *            consumer.
	 * @param isXib
	 *            Whether this is for a Xib exch point.
	 */
	protected JmsExchangePoint buildJmsExchangePoint(Element transportElement, boolean isIntegration, boolean isConsumer,	boolean isXib) {

		// The Xib variant is a JmsExchangePoint subclass, so all the JMS settings below apply to
		// it as well.
		JmsExchangePoint pt = (!isXib) ? new JmsExchangePoint() : new XibExchangePoint();

		retrieveAndSetFriendlyNameIfNotSet(transportElement, pt, details);

		String consumer = util.getChildElementTextTrim(transportElement, ProfileConstant.CONSUMER, true);

		String jmsUsername = util.getChildElementTextTrim(transportElement, ProfileConstant.USERNAME, false);

		if ( logger.isDebugEnabled() )
			logger.debug("JMSTransport: jmsUsername=" + jmsUsername);

		String jmsPassword = util.getPassword(transportElement);

		String jmsMessageType = util.getChildElementTextTrim(transportElement, ProfileConstant.TYPE, false);

		String receiveTimeout = util.getChildElementTextTrim(transportElement, ProfileConstant.RECEIVE_TIMEOUT, true);

		pt.setJmsQueue(consumer);

		// Credentials are created only for a non-blank username; a password without a username is
		// dropped.
		if ( StringUtils.isNotBlank(jmsUsername) )
			pt.setJmsCredentials(createCredentials(jmsUsername, jmsPassword));

		// A blank or missing message type defaults to "bytes".
		if ( StringUtils.isNotBlank(jmsMessageType) )
			pt.setJmsMessageType(jmsMessageType);
		else
			pt.setJmsMessageType("bytes");

		// A missing or non-integer timeout becomes 0; for example "30" gives 30 and "30s" gives 0.
		pt.setReceiveTimeout(StringUtil.isInteger(receiveTimeout) ? Integer.parseInt(receiveTimeout) : 0);

		pt.setQueueUtilClass(util.getChildElementTextTrim(transportElement, ProfileConstant.CLASS_NAME, true));

		// A "Custom" child element selects the custom queue utility settings; otherwise the
		// settings are read through JNDI. Each branch sets useJndi to match.
		Element customImpl = transportElement.element("Custom");
		if ( customImpl == null ) {

			importJMSJndi(transportElement, pt, isIntegration);

		} else {

			importJMSCustom(customImpl, pt);

		}

		importJMSCommonOptional(transportElement, pt);

		if ( isConsumer )
			addRawConsumptionProperties(pt);

		PersistenceUtil.currentEntityManager().persist(pt);

		return pt;

	}

	/**
	 * Helper function whenever creating any type of JMS exchange point. NOTE:
	 * The following fields are optional: TRANSACTED: Default is "false"
	 * OVERFLOW: may be omitted.
	 *
	 * @param transportElement
	 * @param pt
	 */
	private void importJMSCommonOptional(Element transportElement, JmsExchangePoint pt) {

		// The transacted flag is true only when the text passes StringUtil.isTrue. A missing
		// element leaves it false.
		pt.setUseTransactedQueue(StringUtil.isTrue(util.getChildElementTextTrim(transportElement, ProfileConstant.TRANSACTED_QUEUE, false)));

		Element overFlowFile = transportElement.element(ProfileConstant.OVER_FLOW_FILE.getValue());

		if ( overFlowFile != null ) {
			pt.useOverflowFile(true);
			pt.setOverflowDir(util.getChildElementTextTrim(overFlowFile, ProfileConstant.OVER_FLOW_DIR, true));
			// The limit must be an integer string. Otherwise Integer.parseInt throws
			// NumberFormatException and this import stops.
			pt.setOverflowLimit(Integer.parseInt(util.getChildElementTextTrim(overFlowFile, ProfileConstant.OVER_FLOW_LIMIT, true)));

		} else {

			pt.useOverflowFile(false);

		}

	}

	/**
	 * Helper function for JMS custom imports.
	 *
	 * @param customImpl
	 * @param pt
	 */
	@SuppressWarnings("unchecked")
	private void importJMSCustom(Element customImpl, JmsExchangePoint pt) {

		ArrayList<String> params = new ArrayList<String>();
		Element parametersElement = customImpl.element(ProfileConstant.PARAMETERS.getValue());
		Iterator iter = parametersElement.elementIterator();

		while ( iter.hasNext() ) {
			Element customElement = (Element) iter.next();
			// Parameters are kept in document order and trimmed; the child element names are not
			// used.
			params.add(customElement.getText().trim());
		}

		pt.setQueueUtilSettings(params);
		pt.setUseJndi(false);

	}

	/**
	 * Imports and sets values from JNDI.
	 *
	 * @param transportElement
	 * @param pt
	 * @param isIntegration
	 */
	private void importJMSJndi(Element transportElement, JmsExchangePoint pt, boolean isIntegration) {

		// JNDI
		String connectionFactory = util.getChildElementTextTrim(transportElement, ProfileConstant.CONNECTION_FACTORY, true);

		Element jndiElement = transportElement.element(ProfileConstant.JNDI.getValue());

		String jndiUrl = util.getChildElementTextTrim(jndiElement, ProfileConstant.LOCATION, true);

		String jndiUserName = util.getChildElementTextTrim(jndiElement, ProfileConstant.USERNAME, false);

		String jndiPassword = util.getPassword(jndiElement);

		String contextFactory = util.getChildElementTextTrim(jndiElement, ProfileConstant.CONTEXT_FACTORY, true);

		if ( StringUtils.isNotBlank(jndiUserName) )
			pt.setJndiCredentials(createCredentials(jndiUserName, jndiPassword));

		pt.setJmsQueueConnFactory(connectionFactory);
		pt.setJndiUrl(jndiUrl);
		pt.setJndiFactory(contextFactory);
		// In the JNDI branch the integration flag is set here; the custom branch does not set it.
		pt.setIntegration(isIntegration);
		pt.setUseJndi(true);

	}

	/**
	 * Helper function for adding a set of consumption properties to an exchange
	 * point.
	 *
	 * @param pt
	 * @param senderPartyId
	 * @param receiverPartyId
	 * @param protocolType
	 * @param protocolVersion
	 */
	protected void addConsumptionProperties(ExchangePoint pt, PartyId senderPartyId, PartyId receiverPartyId, String protocolType, String protocolVersion) {

		if ( logger.isDebugEnabled() )
			logger.debug("Adding consumption properties; protocol type=" + protocolType);

		ConsumptionProperties props = new ConsumptionProperties();

		// Sender and receiver are set only when given; null leaves them unset.
		if ( senderPartyId != null )
			props.setSender(senderPartyId);

		if ( receiverPartyId != null )
			props.setReceiver(receiverPartyId);

		props.setBusinessProtocolType(protocolType);
		props.setBusinessProtocolVersion(protocolVersion);

		pt.setConsumptionProps(props);

	}

	/**
	 * Imports file system transport XML into a File system exchange point.
	 *
	 * @param transportElement
	 *            the Filesystem Exchange.
	 * @param isIntegration
	 *            true, if this exchange point is an Integration exchange
	 *            point.
	 * @param isConsumer
	 *            true, if the exchange point is a consumer.
	 * @param parseType
	 *            the has-many bindings type.
	 * @param xmlRoutings
	 *            leaves relevant to the has-many bindings.
	 * @param party
	 *            Party to which this profile is being imported.
	 */
	protected BusinessProtocol[] importFileSystemCommon(Element transportElement, boolean isIntegration, boolean isConsumer, String parseType, Element xmlRoutings, Party party) {

		FileSystemExchangePoint pt = buildFileSystemExchangePoint(transportElement, isIntegration, isConsumer);
		getAndAssociateBizProtocols(isConsumer, pt, parseType, xmlRoutings, transportElement, isIntegration);
		return processExchangePoints(pt, details, importMode);

	}

	/**
	 * Helper function for creating files system exchange points.
	 *
	 * @param transportElement
	 * @param isIntegration
	 * @param isConsumer
	 */
	protected FileSystemExchangePoint buildFileSystemExchangePoint(Element transportElement, boolean isIntegration, boolean isConsumer) {

		FileSystemExchangePoint pt = new FileSystemExchangePoint();

		retrieveAndSetFriendlyNameIfNotSet(transportElement, pt, details);

		String path = util.getChildElementTextTrim(transportElement, ProfileConstant.DIRECTORY, true);

		if ( StringUtils.isNotBlank(path) )
			pt.setPath(path);

		// set the integration flag
		pt.setIntegration(isIntegration);

		// Consumers imported through CI4Comm, or with no party, get RAW consumption properties.
		// They skip the filename preservation and rename settings entirely.
		if ( isConsumer && (isCI4CommImport || party == null)) {
			addRawConsumptionProperties(pt);

		} else {
			// preserveFilename, preserve_mode, custom rename element (if
			// enabled),
			// custom rename for duplicate pickups (if enabled)

			pt.setPreserveFilename(util.getAttributeBoolValue(transportElement, ProfileConstant.PRESERVE_FILENAME, pt.preserveFilename()));

			// Both preservation values fall back to the exchange point's current values when the
			// attribute is absent.
			String preserveMode = util.getAttributeStringValue(transportElement, ProfileConstant.OVERWRITE_IF_DUPLICATE, pt.getPreserveMode().getDescription());

			pt.setPreserveFilenameMode(FileNamePreserveMode.fromImportAttributeValue(preserveMode));

			String deliveryCustom = util.getChildElementText(transportElement, ProfileConstant.DELIVERY_FILENAME_CUSTOM, false);

			// parse and ensure it is legal
			if ( !(StringUtils.isBlank(deliveryCustom)) && !(UserDefStringParser.testPattern(deliveryCustom, true)) ) {

				details.warn("not importing file rename pattern, error found in: " + deliveryCustom);

			} else {

				pt.setUserDefDeliveryFilename(deliveryCustom);

			}

			String duplicateCustom = util.getChildElementText(transportElement, ProfileConstant.DUPLICATE_FILENAME_CUSTOM, false);

			// parse and ensure it is legal
			if (!(StringUtils.isBlank(duplicateCustom)) && !(UserDefStringParser.testDuplicateRenamePattern(duplicateCustom, true))) {

				details.warn("not importing duplicate file rename pattern, error found in: " + duplicateCustom);

			} else {

				pt.setUserDefDuplicateFilename(duplicateCustom);

			}

		}

		// Pickup filters are read only for consumers imported without a party.
		if (isConsumer && party == null) {

			Element filter = transportElement.element(ProfileConstant.FILTER.getValue());
			pt.setFilterOption(util.getAttributeBoolValue(filter, ProfileConstant.FILTER_CONDITION, false));
			pt.setFilterConditions(util.getChildElementTextTrim(filter, ProfileConstant.FILTER_PATTERN, false));
			pt.setNegativeFilterOption(util.getChildElementBoolValue(filter, ProfileConstant.FILTER_NEGATIVE, false));

		}

		// File system exchange points are always enabled on import.
		pt.setEnabled(true);

		PersistenceUtil.currentEntityManager().persist(pt);

		return pt;

	}

	/**
	 * Creates a Pluggable Exchange Point from the bundle element.
	 *
	 * @param transportElement
	 *            the pluggable exchange element.
	 * @param details
	 * @param util
	 */
	protected PluggableExchangePoint buildPluggableExchangePoint(Element transportElement,	ImportExportDetails details, ProfileIoUtil util) {

		PluggableExchangePoint pt = new PluggableExchangePoint();

		String url = util.getChildElementTextTrim(transportElement, ProfileConstant.PLUGGABLE_TRANSPORT_URL, false);

		retrieveAndSetFriendlyNameIfNotSet(transportElement, pt, details);

		String definitionName = transportElement.attributeValue(ProfileConstant.PLUGGABLE_TRANSPORT_DEFINITION_NAME.getValue());

		pt.setDefinitionName(definitionName);
		pt.setUrl(url);
		// For pluggable exchange points the integration flag comes from an attribute on the
		// element, not from a caller argument.
		pt.setIntegration(util.getAttributeBoolValue(transportElement, ProfileConstant.IS_INTEGRATION_ATT, false));

		Element params = transportElement.element(ProfileConstant.PARAMETERS.getValue());
		Iterator it = params.elementIterator(ProfileConstant.PARAM.getValue());

		while ( it.hasNext() ) {

			Element param = (Element) it.next();
			String paramName = param.element(ProfileConstant.NAME.getValue()).getText().trim();
			String paramValue = param.element(ProfileConstant.VALUE.getValue()).getText().trim();

			try {

				// A missing transport definition, or a setting name that is not in its map, ends
				// up in the catch below. The value is then stored as read, without decryption, and
				// only a warning is added.
				PluggableTransportSettingDefinition settingDefinition = (PluggableTransportSettingDefinition) PluggableTransportDefinitions.getInstance()
						.getTransportDefinition(definitionName).getSettingDefinitionsMap().get(paramName);
				// Settings flagged for encryption arrive encrypted in the profile and are stored
				// decrypted.
				if ( settingDefinition.isEncrypt() )
					paramValue = util.decryptPassword(paramValue);

			} catch (Exception e) {

				details.warn("Not decrypting " + definitionName + ":" + paramName + " because it's definition was not found. "
						+ "Check that pluggabletransports.xml is correct.", e);
			}

			pt.setSetting(paramName, paramValue);

		}

		pt.setEnabled(true);

		PersistenceUtil.currentEntityManager().persist(pt);

		return pt;

	}

	/**
	 * Adds "raw" consumption properties for a given exchange point.
	 *
	 * @param exchangePoint
	 */
	protected void addRawConsumptionProperties(ExchangePoint exchangePoint) {

		// Null sender and receiver leave those properties unset, so the RAW properties carry only
		// the protocol type and version.
		addConsumptionProperties(exchangePoint, null, null, "RAW", "1.0");

	}

	/**
	 * Returns a bizprotocol array based on the number of BiProtocols supported
	 * by the exchange point.
	 *
	 * @param importedExchangePoint
	 * @param details
	 * @param importMode
	 */
	protected BusinessProtocol[] processExchangePoints(ExchangePoint importedExchangePoint, ImportExportDetails details, ImportMode importMode) {

		// Captured before replaceOrIgnoreIfDuplicate so it can be compared with the id of whatever
		// exchange point survives.
		String importedExchangeId = importedExchangePoint.getIdAsString();

		if ( logger.isDebugEnabled() ) {

			logger.debug("processExchangePoints, importedEp[" + importedExchangePoint.getFriendlyName() + ":" + importedExchangeId
					+ "], importMode[" + importMode + "]");
			if ( existingExchange == null )
				logger.debug("processExchangePoints, existingEp[" + existingExchange + "]");
			else
				logger.debug("processExchangePoints, existingEp[" + existingExchange.getFriendlyName() + ":" + existingExchange.getIdAsString() + "]");

		}

		// ensure we let the exchange point know we are currently in an import
		// operation
		if ( existingExchange != null )
			existingExchange.setDuringImport();

		ExchangePoint newExchangePoint = ExchangePointManager.getInstance().replaceOrIgnoreIfDuplicate(importedExchangePoint, existingExchange,
				details, importMode, isIntegration, isConsumer, (party == null) ? null : party.getPartyName());

		// Persist the new exchange point and make sure things are flushed
		PersistenceUtil.currentEntityManager().persist(newExchangePoint);

		if ( logger.isDebugEnabled() )
			logger.debug("original imported exchange id [" + importedExchangeId + "], new exchange id after replace [" + newExchangePoint.getIdAsString() + "]");

		// If we replaced the exchange point then we need to update the
		// consumption properties.
		if ( !importedExchangeId.equals(newExchangePoint.getIdAsString()) && consumptionProps.contains(importedExchangeId) ) {

			consumptionProps.remove(importedExchangeId);
			consumptionProps.add(newExchangePoint.getIdAsString());
			if ( logger.isDebugEnabled() )
				logger.debug("consumptionProps updated, removed[" + importedExchangeId + "], added[" + newExchangePoint.getIdAsString() + "], consumptionProps: "
						+ consumptionProps);

		}

		// Flushed only after the consumption property ids are updated, so naming and the business
		// protocol lookup work on the stored state.
		PersistenceUtil.currentEntityManager().flush();

		// Name the exchange point, with a " pickup" suffix for consumers.
		ExchangePointManager.getInstance().populateExchangePointName(newExchangePoint, details, newExchangePoint.isConsumer() ? " pickup" : "");

		BusinessProtocol bp = BusinessProtocol.getInstance(newExchangePoint);

		// Callers always get an array, empty rather than null, when the exchange point yields no
		// business protocol.
		return (bp == null) ? new BusinessProtocol[0] : new BusinessProtocol[] { bp };
	}


	/**
	 * Sets the friendly name from the transport element if the exchange point
	 * has none yet. If the element has no friendly name, a name is generated
	 * and the rename is reported in the details.
	 *
	 * @param transportElement
	 * @param pt
	 * @param details
	 */
	protected static void retrieveAndSetFriendlyNameIfNotSet(Element transportElement, ExchangePoint pt, ImportExportDetails details) {
		if ( transportElement.attribute(ProfileConstant.FRIENDLY_NAME.getValue()) != null ) {
			// A name the exchange point already has is kept, even when the element carries one.
			if ( pt.getFriendlyName() == null ) {
				pt.setFriendlyName(transportElement.attributeValue(ProfileConstant.FRIENDLY_NAME.getValue()));
				if ( logger.isDebugEnabled() )
					logger.debug("friendly name set to [" + pt.getFriendlyName() + "]");
			}
		} else {
			// Without the attribute, createExchangePointName is always called and the rename is
			// reported, whether or not a name was already set.
			ExchangePointManager.getInstance().createExchangePointName(pt);

			details.info("Exchange point with missing name (URL: " + pt.getUrl() + ") renamed to " + pt.getFriendlyName());
		}
	}

}
