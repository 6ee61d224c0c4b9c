package com.elronor.collaboration.profile;
import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.inlineprocessing.InlineProcessor;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSchedule;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.IntegrationDelivery;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.collaboration.transport.http.WebDAVExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVSubdirectory;
import com.elronor.collaboration.transport.http.WebDAVUser;
import com.elronor.collaboration.transport.mqseries.MQSeriesExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitIdentificationSettings;
import com.elronor.collaboration.transport.pesit.PesitIntegrationDelivery;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;
import com.elronor.collaboration.transport.security.FirewallNavigation;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import java.io.File;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Abstract base for profile exports. It turns exchange point settings into dom4j elements. The
 * export mode flags decide which settings are included, and warnings are collected in details.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ExportProfile {
    /**
     * Logs export messages.
     */
    private static final Logger logger = Logger.getLogger(ExportProfile.class);

    /**
     * Read when exporting integration state. Only a LocalParty has its integration delivery
     * checked.
     */
    protected Party party;

    /**
     * Collects warnings raised during export, such as a missing WebDAV URL.
     */
    protected ImportExportDetails details = new ImportExportDetails();

    /**
     * Helper for profile exports.
     */
    protected ProfileIoUtil util;

    protected String password;

    /**
     * Used when community export is in progress.
     */
    protected boolean isCommunityExport;
    
    /**
     * Used when community export as partner is in progress.
     */
    protected boolean isCommunityExportAsPartner;
    
    
    private Element buildMqCommonElement(MQSeriesExchangePoint ep, Element transportElement) {
    	Element clientConnectElement = util.createCopElement(ProfileConstant.CLIENT_CONNECT,
    			Boolean.toString(ep.isClientModeEnabled()));
    	transportElement.add(clientConnectElement);

    	// MQ EP uses host & port
    	addHostAndPort(transportElement, ep.getHost(), ep.getPort());

    	// Missing security or credentials yield empty credentials, so no username or password
    	// element is written.
    	UsernamePasswordCredentials upc = getUserAndPassword(ep);
    	addUsernamePasswordElements(transportElement, upc);

    	// knowledge about multi-instance is added below
    	Element multiInstanceQueueMgrElement = 
    			util.createCopElement(ProfileConstant.MULTI_INSTANCE_QMGR, Boolean.valueOf(ep.isMultiInstanceEnabled()));
    	transportElement.add(multiInstanceQueueMgrElement);
    	// The multi-instance flag is always written. The standby host is added only when
    	// multi-instance is enabled.
    	if (ep.isMultiInstanceEnabled()) {
    		Element standbyMQServerHost = util.createCopElement(ProfileConstant.MQ_STANDBY_HOST, ep.getStandByHost());
    		transportElement.add(standbyMQServerHost);
    	}

    	Element queueMgrElement = util.createCopElement(ProfileConstant.QUEUE_MANAGER, ep.getQueueManager());
    	transportElement.add(queueMgrElement);

    	Element queueElement = util.createCopElement(ProfileConstant.QUEUE, ep.getQueueName());
    	transportElement.add(queueElement);

    	Element channelElement = util.createCopElement(ProfileConstant.CHANNEL, ep.getChannel());
    	transportElement.add(channelElement);

    	Element dataConversionElement = util.createCopElement(ProfileConstant.DATA_CONVERSION, Boolean.toString(ep
    			.isConvertUsingCCSID()));
    	transportElement.add(dataConversionElement);

    	// The character set is written even when CCSID conversion is off.
    	Element CCSIDElement = util.createCopElement(ProfileConstant.CCSID, Integer.toString(ep.getCharacterSet()));
    	transportElement.add(CCSIDElement);

    	Element segmentationElement = util.createCopElement(ProfileConstant.SEGMENTATION, Boolean.toString(ep
    			.isSegmentationModeEnabled()));
    	transportElement.add(segmentationElement);

    	// The segmentation type and size are written whether or not segmentation is enabled.
    	Element segmentationTypeElement = util.createCopElement(ProfileConstant.SEGMENTATION_TYPE, ep.getSegmentationType());
    	transportElement.add(segmentationTypeElement);

    	Element segmentationSizeElement = util.createCopElement(ProfileConstant.SEGMENT_SIZE, Integer.toString(ep
    			.getSegmentationSize()));
    	transportElement.add(segmentationSizeElement);

    	Element persistenceElement = util.createCopElement(ProfileConstant.PERSISTENCE, Integer.toString(ep
    			.getPersistenceMode()));
    	transportElement.add(persistenceElement);

    	return transportElement;
	}
    
    protected Element buildWebDAVServerElement(WebDAVServerExchangePoint ep) {
		// Partner exports use the WEBDAV_TRANSPORT element name; all other exports use
		// WEBDAV_TRANSPORT_CI.
		Element transportElement = util.createCopElement(isCommunityExportAsPartner ? ProfileConstant.WEBDAV_TRANSPORT : ProfileConstant.WEBDAV_TRANSPORT_CI);
		
		String url = ep.getRemoteUrl();
		// A blank remote URL does not stop the export. A warning is recorded in details and the
		// URL element is left out.
		if (StringUtils.isBlank(url)) {
			details.warn("HTTP remote url is empty for " + ep.getIdentity());
		} else {
			transportElement.add(util.createCopElement(ProfileConstant.URL, url));
		}

		// Subdirectories, download and consume options, and filename preferences are only exported
		// when the community is not being exported as a partner.
		if (!isCommunityExportAsPartner) {
			addWebDAVSubdirectories(transportElement, ep.getWebDAVSubdirectories());
			// Non-consumers carry delete-after-download as an attribute. Consumers carry
			// consume-from-subdirectories as a child element instead.
			if (!ep.isConsumer()) {
				transportElement.addAttribute(ProfileConstant.DELETE_AFTER_DOWNLOAD.getValue(), String.valueOf(ep
						.isDeleteAfterDownload()));
			} else {
				transportElement.add(util.createCopElement(ProfileConstant.CONSUME_FROM_SUB_DIRS, 
						String.valueOf(ep.isAlwaysConsumeFromSubdirs())));
			}
			addFilenamePrefs(transportElement, ep.preserveFilename(), ep.overwriteIfDuplicate());
		}

		addGenericWebDAVSettings(transportElement, ep);
		addFirewallElement(transportElement, ep);
		
		HttpServerSettings ss = ep.getServerSettings();
		addServerSocketSecurityElement(transportElement, ep, ss);
		
		addSocketSecurityForSslTerminatedEP(ep, transportElement);
		addOverrideSSL(ep, transportElement);
		addSSLCipherSuites(ep, transportElement);
				
		return transportElement;
    };
    
    /**
     * Adds the credentials and the user path of the owner's first WebDAV subdirectory, if there is one.
     */
    private void addGenericWebDAVSettings(Element transportElement, WebDAVServerExchangePoint ep) {
    	// Only the owner's first subdirectory is exported. With no subdirectory, neither
    	// credentials nor a user path are written.
    	WebDAVSubdirectory webDAVSubdirectory = ep.getOwnersFirstSubdirectory();
    	if (webDAVSubdirectory != null) {
    		String subdir = webDAVSubdirectory.getSubdirectory();
    		WebDAVUser webDAVUser = webDAVSubdirectory.getWebDAVUser();
    		
    		// Without a WebDAV user, only the user path is exported.
    		if (webDAVUser != null) {
    			String userName = webDAVUser.getName();
    			String password = webDAVUser.getPassword();
        		addUsernamePasswordElements(transportElement, new UsernamePasswordCredentials(userName, password));
    		}
    		
    		// The user path is the part of the subdirectory after the exchange point's own path.
    		// The search starts at the path length, so the slash right after that path is kept.
    		// For example, with path "/dav" (length 4) and subdirectory "/dav/u1/in", indexOf
    		// finds index 4 and the user path is "/u1/in". If no slash follows, the platform's
    		// File.separator is written instead.
    		int epPathLength = ep.getPath().length();
    		int userDirectoryStartPosition = subdir.indexOf('/', epPathLength);
			String path = (userDirectoryStartPosition == -1) ? File.separator : subdir.substring(userDirectoryStartPosition);
    		Element userPath = util.createCopElement(ProfileConstant.USERPATH, path);
    		transportElement.add(userPath);
    	}
    }
    
    
    /**
     * Unlike the server variant, the element name here is always WEBDAV_TRANSPORT, whatever the
     * export mode.
     */
    protected Element buildWebDAVElement(WebDAVExchangePoint ep) {
		Element transportElement = util.createCopElement(ProfileConstant.WEBDAV_TRANSPORT);
    	buildHttpCommon(ep, transportElement);
    	return transportElement;
    }
    
    
    /**
     * Adds generic transport preferences that are common to all different types of points.
     * 
     * @param transportElement the root element on which to add elements
     * @param ep               the endpoint from which to export the generic values
     */
    protected void addGenericTransportPrefs(Element transportElement, ExchangePoint ep) {
        // The enabled attribute is written only when the exchange point is disabled. An enabled
        // point has no attribute.
        if (!ep.isEnabled()) {
            transportElement.addAttribute(ProfileConstant.ENABLED.getValue(), "false");
        }

        // add inline processors
        addInlineProcessors(transportElement, ep, ProfileConstant.INLINE_PROCESSORS);
        addInlineProcessors(transportElement, ep, ProfileConstant.INLINE_POST_PROCESSORS);

        // export schedules
        addSchedules(transportElement, ep);

        // The backup attribute is written only to say "false". When backup is on, the attribute is
        // absent.
        if (!ep.getDoBackup()) {
            transportElement.addAttribute(ProfileConstant.DO_BACKUP.getValue(), "false");
        }

        // Partner exports stop here. The enabled flag, inline processors, schedules and backup
        // flag above are always written. Everything below (limits, retries, consumer, sequencing,
        // splitter, zone, templates, integration) is left out of partner exports.
        if (isCommunityExportAsPartner) {
            if (logger.isInfoEnabled()) {
                logger.info("not including generic transport prefs for [" + ep.getFriendlyName()
                        + "] in export, community is being exported as a partner.");
            }
            return;
        }

        // hold messages for pickup
        if (ep.shouldHoldMessagesForPickup()) {
            transportElement.addAttribute(ProfileConstant.HOLD_MSGS_FOR_PICKUP.getValue(), "true");
        }

        // message size restriction
        if (ep.isConsumableFileSizeRestricted()) {
            transportElement.addAttribute(ProfileConstant.MAX_CONSUMABLE_MESSAGE_SIZE.getValue(), String.valueOf(ep
                    .getMaxConsumableFileSize()));
        }

        // In non-partner exports, connection limits, retries, integration and consumer flags are
        // always written, even when zero or false.
        transportElement.addAttribute(ProfileConstant.MAX_CONNECTIONS.getValue(), Integer.toString(ep
                .getMaxConcurrentConnections()));

        transportElement.addAttribute(ProfileConstant.MAX_MESSAGES_PER_CONNECTION.getValue(), Integer.toString(ep
                .getMaxMessagesPerConnection()));

        transportElement.addAttribute(ProfileConstant.RETRIES.getValue(), Integer.toString(ep.getRetries()));

        transportElement.addAttribute(ProfileConstant.IS_INTEGRATION_ATT.getValue(), Boolean
                .toString(ep.isIntegration()));

        transportElement.addAttribute(ProfileConstant.IS_CONSUMER.getValue(), Boolean.toString(ep.isConsumer()));

		transportElement.addAttribute(ProfileConstant.IS_SEQUENCED.getValue(), Boolean.toString(ep.isSequenced()));

		// The sequence timeout is written as a float number of seconds.
		transportElement.addAttribute(ProfileConstant.SEQUENCE_TIMEOUT.getValue(), Float.toString(ep
				.getSequenceTimeout().toSeconds()));

        addPostProcessingScript(transportElement, ep);

        addSplitter(transportElement, ep);

        addDmzZone(transportElement, ep);
        addConsumedMsgProcessing(transportElement, ep);
        addMetadataTemplates(transportElement, ep);

        // The isIntegration child element is written in addition to the attribute set above.
        transportElement.add(addIsIntegrationElement(ep));
	}

    private void addInlineProcessors(Element transportElement, ExchangePoint ep, ProfileConstant constant) {
        InlineProcessorList processors;
        if (constant.equals(ProfileConstant.INLINE_PROCESSORS)) {
            processors = ep.getInlineProcessors();
        } else {
            processors = ep.getInlinePostProcessors();
        }
        if (processors == null) {
            return;
        }

        Element processorsElement = util.createCopElement(constant);

        for (int i = 0; i < processors.size(); i++) {
            InlineProcessor processor = processors.get(i);
            if (processor == null) {
                continue;
            }
            String className = processor.getClassName();
            if (className == null) {
                continue;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Exporting inline processor; class=" + className);
            }

            Element processorElement = util.createCopElement(ProfileConstant.INLINE_PROCESSOR);
            processorElement.add(util.createCopElement(ProfileConstant.CLASS_NAME, className));

            String desc = processor.getDescription();
            if (!StringUtils.isBlank(desc)) {
                processorElement.add(util.createCopElement(ProfileConstant.COMMENT, desc));
            }

            String params = processor.getParameters();
            if (!StringUtils.isBlank(params)) {
                processorElement.add(util.createCopElement(ProfileConstant.PARAMETERS, params));
            }

            processorsElement.add(processorElement);
        }
        // The processors element is attached only if at least one processor was written. Null
        // entries and entries with a null class name are skipped, so a list holding only such
        // entries leaves no trace.
        if (processorsElement.elements().size() > 0) {
            transportElement.add(processorsElement);
        }
    	
    	
    }
    
    private void addSchedules(Element transportElement, ExchangePoint ep) {
    	List<ExchangePointSchedule> schedules = ep.getSchedule();
    	if (schedules == null) {
    		return;
    	}
    	Element schedulesElement = util.createCopElement(ProfileConstant.SCHEDULES);
    	for (ExchangePointSchedule schedule : ep.getSchedule()) {
    		Element scheduleElement = util.createCopElement(ProfileConstant.SCHEDULE);

    		scheduleElement.addAttribute(ProfileConstant.DAY_OF_WEEK.getValue(), Integer.toString(schedule.getDayOfWeek()));
    		scheduleElement.addAttribute(ProfileConstant.START_HOUR.getValue(), Integer.toString(schedule.getStartHour()));
    		scheduleElement.addAttribute(ProfileConstant.START_MINUTE.getValue(), Integer.toString(schedule.getStartMinute()));
    		scheduleElement.addAttribute(ProfileConstant.END_HOUR.getValue(), Integer.toString(schedule.getEndHour()));
    		scheduleElement.addAttribute(ProfileConstant.END_MINUTE.getValue(), Integer.toString(schedule.getEndMinute()));

    		schedulesElement.add(scheduleElement);
    	}
    	// An empty schedule list adds nothing, the same as a null one.
    	if (schedulesElement.elements().size() > 0) {
    		transportElement.add(schedulesElement);
    	}
    }
    
    private void addPostProcessingScript(Element transportElement, ExchangePoint ep) {
        String ppScriptPath = ep.getPostProcessingScript();
        if (StringUtils.isBlank(ppScriptPath)) {
            return;
        }
        transportElement.add(createFileElement(ProfileConstant.POST_PROCESSING_SCRIPT, ppScriptPath));
    }
    
    private void addSplitter(Element transportElement, ExchangePoint ep) {
        // The splitter setting is only exported for consumer exchange points during a community
        // export.
        if (isCommunityExport && ep.isConsumer()) {            
        	ActionNode tree = ActionManager.getInstance().getActionTree();
        	// The splitter flag comes from the action tree's "Splitters" node, looked up by the
        	// exchange point id. A missing node or one with no actions exports FALSE; any action
        	// exports TRUE.
        	ActionNode splitterNode = (ActionNode) tree.findFirstNode("Splitters").findFirstNode(ep.getIdAsString());
        	String useSplitter = ((splitterNode == null) || splitterNode.getActionCount() <= 0) ? 
        			ProfileConstant.FALSE.getValue() : ProfileConstant.TRUE.getValue();
        	Element splitter = util.createCopElement(ProfileConstant.EDI_SPLITTER, useSplitter);
           	transportElement.add(splitter);
    	}	    
    }
    
    private void addDmzZone(Element transportElement, ExchangePoint ep) {
        // Without a DMZ zone, no zone element is written.
        DmzZone zone = ep.getDmzZone();
        if (zone == null) {
            return;
        }
        transportElement.add(util.createCopElement(ProfileConstant.ZONE, zone.getName()));
	}

    private void addConsumedMsgProcessing(Element transportElement, ExchangePoint ep) {
	    // always output UseCommunityCollabSettings
		transportElement.add(util.createCopElement(ProfileConstant.USE_COMMUNITY_COLLAB_SETTINGS, Boolean.valueOf(ep
				.shouldUseCommunityMessageDelivery())));
		// The document service element appears only when a document service is set.
		if (ep.getDocumentService() != null) {
			transportElement.add(util.createCopElement(ProfileConstant.DOCUMENT_SERVICE, ep
					.getDocumentService().getName()));
		}
	}
    
    
    
    protected void addMetadataTemplates(Element transportElement, ExchangePoint ep) {
	    // Metadata Template settings
		if (ep.getMetadataTemplateConsumption() != null) {
			Element metadataTemplateElement = util.createCopElement(ProfileConstant.MESSAGE_ATTRIBUTES_TEMPLATE);
	
			String defaultMetadataTemplate = ep.getMetadataTemplateConsumption().getDefaultMetadataTemplate();
			// A null or blank default template is exported as an empty string, so the attribute is
			// always present.
			if (StringUtil.isNullEmptyOrBlank(defaultMetadataTemplate)) {
				defaultMetadataTemplate = "";
			}
			metadataTemplateElement.addAttribute(ProfileConstant.DEFAULT_MESSAGE_ATTRIBUTES_TEMPLATE.getValue(),
					defaultMetadataTemplate);
	
			boolean isMetadataTemplatePrior = ep.getMetadataTemplateConsumption().isMetadataTemplatePrior();
			metadataTemplateElement.addAttribute(ProfileConstant.IS_MESSAGE_ATTRIBUTES_TEMPLATE_PRIOR.getValue(),
					String.valueOf(isMetadataTemplatePrior));
	
			boolean isMetadataTemplateEnabledByProtocol = ep.getMetadataTemplateConsumption().isMetadataTemplateEnabledByProtocol();
			metadataTemplateElement.addAttribute(ProfileConstant.IS_MESSAGE_ATTRIBUTES_TEMPLATE_ENABLED_BYPROTOCOL.getValue(),
					String.valueOf(isMetadataTemplateEnabledByProtocol));
			
			// The template policy is exported only for PeSIT server, PeSIT polling and OFTP server
			// exchange points.
			if (ep instanceof PesitServerExchangePoint || ep instanceof OftpServerExchangePoint || ep instanceof PesitPollingExchangePoint) {
				metadataTemplateElement.addAttribute(ProfileConstant.MESSAGE_ATTRIBUTES_TEMPLATE_POLICY.getValue(),
						ep.getMetadataTemplateConsumption().getMetadataTemplatePolicy());
			}
				
			transportElement.add(metadataTemplateElement);
	    }
	}
    
	private Element addIsIntegrationElement(ExchangePoint ep) {
		Element isIntegrationElement = util.createCopElement(ProfileConstant.IS_INTEGRATION, String.valueOf(ep
				.isIntegration()));

		// write the enabled state of the integration delivery if this is
		// an integration endpoint
		if (ep.isIntegration()) {
			BusinessProtocol bp = BusinessProtocol.getInstance(ep);
			// A disabled marker is only written for an integration endpoint whose party is a
			// LocalParty and whose integration delivery exists and is disabled. In every other
			// case the element carries only the isIntegration value.
			if ((bp != null) && (party instanceof LocalParty)) {
				IntegrationDelivery integrationDelivery = ((LocalParty) party).getIntegrationDelivery(bp);
				if ((integrationDelivery != null) && !integrationDelivery.isEnabled()) {
					isIntegrationElement
							.addAttribute(ProfileConstant.ENABLED.getValue(), ProfileConstant.FALSE.getValue());
				}
			}
		}
		return isIntegrationElement;
	}
    
    
    /**
     * Returns null when the exchange point has no security settings, and callers then skip the
     * firewall.
     */
    private static FirewallNavigation getFirewallNavigation(ExchangePoint ep) {
		ExchangePointSecurity eps = ep.getExchangePointSecurity();
		if (eps == null) {
			return null;
		}
		return eps.getFirewall();
	}
    
    /**
     * When the security or its credentials are missing, this returns empty credentials rather than
     * null. Otherwise it returns whatever the credentials hold, which addUsernamePasswordElements
     * accepts even when null.
     */
    protected static UsernamePasswordCredentials getUserAndPassword(ExchangePoint ep) {
		ExchangePointSecurity eps = ep.getExchangePointSecurity();
		if (eps == null) {
			return new UsernamePasswordCredentials();
		}
		Credentials credentials = eps.getCredentials();
		if (credentials == null) {
			return new UsernamePasswordCredentials();
		}
		return credentials.getUsernamePasswordCredentials();
	}
    
    /**
     * Adds username and password elements to the element as a child. In the
     * case where UPC is null nothing is written; a blank username or password
     * is left out, and the password is written encrypted.
     *  
     * @param element The element to add the credentials to as a child.
     * @param upc The credentials to add or null to ignore.
     */
    protected void addUsernamePasswordElements(Element element, UsernamePasswordCredentials upc) {
    	if (upc == null) {
    		return;
    	}
    	String username = upc.getUsername();
    	if (!StringUtils.isBlank(username)) {
    		element.add(util.createCopElement(ProfileConstant.USERNAME, username));
    	}
    	String password = upc.getPassword();
    	if (!StringUtils.isBlank(password)) {
    		// Only the encrypted form of the password is written.
    		String encryptedPasswd = util.encryptPassword(password);
    		Element passwdElement = util.createCopElement(ProfileConstant.PASSWORD, encryptedPasswd);
    		passwdElement.addAttribute(ProfileConstant.ENCRYPTED.getValue(), ProfileConstant.TRUE.getValue());
    		element.add(passwdElement);
    	}
    } 
    /**
	 * Exports PESIT Integration Delivery settings.
	 * 
	 * @param transportElement the root element on which to add elements
	 * @param pesitExchangePoint the PeSIT exchange point whose integration delivery settings are exported
	 */
    protected void addPesitIntegrationDeliverySettings(Element transportElement, PesitExchangePoint pesitExchangePoint) {
    	EntityManager manager = PersistenceUtil.currentEntityManager();
    	LegacyQuery<IntegrationDelivery> query = PersistenceUtil.createLegacyQuery(manager, IntegrationDelivery.class);
    	for (IntegrationDelivery integrationDelivery : query.execute()) {
    		// Every integration delivery is loaded and scanned. Only the first one whose
    		// protocol's exchange point has the same JPA id is exported, because the loop breaks
    		// after it. If none matches, nothing is added.
    		if (integrationDelivery.getBusinessProtocol().getExchangePoint().getJpaId() != pesitExchangePoint.getJpaId()) {
    			continue;
    		}
    		Element pesitIntegrationDeliverySettings = util.createCopElement(ProfileConstant.PESIT_INTEGRATION_DELIVERY_SETTINGS);

    		// The cast requires that a delivery bound to a PeSIT exchange point is a
    		// PesitIntegrationDelivery.
    		PesitIntegrationDelivery pesitIntegrationDelivery = (PesitIntegrationDelivery) integrationDelivery;
    		PesitIdentificationSettings pesitIdentificationSettings = pesitIntegrationDelivery.getLocalIdentification();

    		if (pesitIdentificationSettings.isRestrictedToId()) {
    			Element restrictedToIdElement = util.createCopElement(ProfileConstant.RESTRICTED_TO_ID);
    			restrictedToIdElement.addAttribute(ProfileConstant.VALUE.getValue(), ProfileConstant.TRUE.getValue());
    			pesitIntegrationDeliverySettings.add(restrictedToIdElement);
    			pesitIntegrationDeliverySettings.add(util.createCopElement(ProfileConstant.COMMUNITY_ROUTING_ID, pesitIdentificationSettings.getIdentifier().getId()));
    		}

    		UsernamePasswordCredentials usernamePasswordCredentials = pesitIdentificationSettings.getIdentifierPassword();

    		// Unlike addUsernamePasswordElements, this writes the username and the encrypted
    		// password even when they are blank. The only check is that the credentials object is
    		// present.
    		if (usernamePasswordCredentials != null) {
    			pesitIntegrationDeliverySettings.add(util.createCopElement(ProfileConstant.USERNAME, usernamePasswordCredentials.getUsername()));
    			String encryptedPasswd = util.encryptPassword(usernamePasswordCredentials.getPassword());
    			Element passwdElement = util.createCopElement(ProfileConstant.PASSWORD, encryptedPasswd);
    			passwdElement.addAttribute(ProfileConstant.ENCRYPTED.getValue(), ProfileConstant.TRUE.getValue());
    			pesitIntegrationDeliverySettings.add(passwdElement);
    		}

    		transportElement.add(pesitIntegrationDeliverySettings);
    		break;	
    	}
     }
    
    
 	/**
 	 * Exports the generic firewall element from the exchange point. The element
 	 * does not populate the explicit address types like socks4, socks5, etc.
 	 * 
 	 * @param transportElement  the root element on which to add elements
 	 * @param exchangePoint     the exchange point hosting the firewall
 	 */
 	protected void addFirewallElement(Element transportElement, ExchangePoint exchangePoint) {
 		FirewallNavigation firewall = getFirewallNavigation(exchangePoint);
 		if (firewall == null) {
 			return;
 		}
 
 		Element firewallElement = util.createCopElement(ProfileConstant.FIREWALL);
 		addHostAndPort(firewallElement, firewall.getHost(), firewall.getPort());
 
 		Credentials fwCredentials = firewall.getCredentials();
 		if (fwCredentials != null) {
 			UsernamePasswordCredentials fwUserAndPw = fwCredentials.getUsernamePasswordCredentials();
 			if (fwUserAndPw != null) {
 				// The authentication element is typed as clear text, yet
 				// addUsernamePasswordElements still encrypts the password. If both username and
 				// password are blank, an empty authentication element is added.
 				Element authElement = util.createCopElement(ProfileConstant.AUTHENTICATION);
 				authElement.addAttribute(ProfileConstant.TYPE.getValue(), ProfileConstant.CLEAR_TEXT.getValue());
 				addUsernamePasswordElements(authElement, fwUserAndPw);
 				firewallElement.add(authElement);
 			}
 		}
 
 		transportElement.add(firewallElement);
 	}


}
