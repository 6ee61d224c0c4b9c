package com.elronor.collaboration.profile;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.DmzNodeDefManager;
import com.dalrolia.dmznode.DmzZone;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.inlineprocessing.InlineProcessor;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.messagingprofile.DocumentServiceApi;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateException;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateManager;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointException;
import com.elronor.collaboration.transport.ExchangePointSchedule;
import com.elronor.collaboration.transport.FileNamePreserveMode;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpProcessingMode;
import com.elronor.collaboration.transport.ftp.FtpType;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.util.UserDefStringParser;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.UnitOfTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * This is the base for interchange profile imports. Subclasses must set details and util before
 * any import method runs, because they are used without null checks.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ImportInterchangeProfile {
    private static final Logger logger = Logger.getLogger(ImportInterchangeProfile.class);

    /**
     * Tracks the warnings and messages that come up during an import operation.
     */
    protected ImportExportDetails details;
    /**
     * Identifies the import mode used for the current import operation.
     */
    protected ImportMode importMode = ImportMode.IGNORE;
    /**
     * Helper utility to perform many common tasks that are used for interchange
     * profile imports.
     */
    protected ProfileIoUtil util;

    protected boolean isFromPmapi;
    protected boolean isFromPeerNetwork; // used to warn users that inline processor classes are not cloned
    private String ftpUrl;
    private String ftpInboxDir;
    private String ftpTempFileExtension;
    private boolean ftpUseInbox;
    private boolean ftpUseDebounce;

    private void importInlineProcessors(Element element, ExchangePoint pt, ProfileConstant constant) {
        Element inlineProcessorsElement = element.element(constant.getValue());
        if (inlineProcessorsElement == null) {
            return;
        }
        InlineProcessorList processorList = new InlineProcessorList();
        Iterator it = inlineProcessorsElement.elementIterator(ProfileConstant.INLINE_PROCESSOR.getValue());
        while (it.hasNext()) {
            Element inlineProcessorElement = (Element) it.next();
            String className = util.getChildElementTextTrim(inlineProcessorElement, ProfileConstant.CLASS_NAME, false);
            // A processor with no class name is dropped with a warning, and the rest of the list
            // is still imported.
            if (className.isEmpty()) {
                details.warn("Ignoring inline processor because class name is missing");
                continue;
            }
            String description = util.getChildElementTextTrim(inlineProcessorElement, ProfileConstant.COMMENT, false);
            String parameters = util.getChildElementTextTrim(inlineProcessorElement, ProfileConstant.PARAMETERS, false);
            StringBuilder msg = new StringBuilder("Inline processor: class=");
            msg.append(className);
            if (StringUtils.isNotBlank(description)) {
                msg.append(", description=").append(description);
            }
            details.info(msg.toString());
            InlineProcessor processor = new InlineProcessor(className, parameters, description);
            processorList.add(processor);   // added even if the test below fails
            String error = processor.test();
            if (error != null) {
                if (constant.equals(ProfileConstant.INLINE_PROCESSORS)) {
                    details.warn("Inline processor not functional, possibly because its class is not available in the class path; " + error);
                } else {
                    details.warn("Inline post processor not functional, possibly because its class is not available in the class path; " + error);
                }
                // Imports from the peer network or from Pmapi get an extra warning that only the
                // processor definitions travel, not the classes.
                if (isFromPeerNetwork || isFromPmapi) {
                    details.warn("Note: This version of the peer network clones inline processor definitions, but not the classes themselves. You must ensure the class is available on all peers.");
                }
            }
        }
        // With no usable processors, any list already on the exchange point is left unchanged. A
        // constant other than INLINE_PROCESSORS always targets the post-processor list.
        if (processorList.size() > 0) {
            if (constant.equals(ProfileConstant.INLINE_PROCESSORS)) {
                pt.setInlineProcessors(processorList);
            } else {
                pt.setInlinePostProcessors(processorList);
            }
        }
    }

    /**
     * Import the schedules into the exchange point.
     *
     * @param element Pointer to the element needed to import the schedules
     *                from.
     * @param pt      Exchange point to add the schedules to.
     */
    private void importSchedules(Element element, ExchangePoint pt) {
        Element schedulesElement = element.element(ProfileConstant.SCHEDULES.getValue());
        if (schedulesElement == null) {
            return;
        }
        List<ExchangePointSchedule> schedules = new ArrayList<>();
        Iterator it = schedulesElement.elementIterator(ProfileConstant.SCHEDULE.getValue());
        while (it.hasNext()) {
            Element scheduleElement = (Element) it.next();

            ExchangePointSchedule schedule = null;
            try {
                schedule = new ExchangePointSchedule(
                        Integer.parseInt(scheduleElement.attribute(ProfileConstant.DAY_OF_WEEK.getValue()).getValue()),
                        Integer.parseInt(scheduleElement.attribute(ProfileConstant.START_HOUR.getValue()).getValue()),
                        Integer.parseInt(scheduleElement.attribute(ProfileConstant.START_MINUTE.getValue()).getValue()),
                        Integer.parseInt(scheduleElement.attribute(ProfileConstant.END_HOUR.getValue()).getValue()),
                        Integer.parseInt(scheduleElement.attribute(ProfileConstant.END_MINUTE.getValue()).getValue()));
            } catch (NumberFormatException e) {
                details.warn("Ignoring schedule element [" + scheduleElement.getStringValue() + "], some schedule data was missing or invalid.", e);
            }

            if (schedule != null) {
                schedules.add(schedule);
            }
        }

        try {
            // An empty or fully rejected schedule list leaves the exchange point's schedule as it
            // was. A rejected set is reported as a warning, and the import goes on.
            if (schedules.size() > 0) {
                pt.setSchedule(schedules);
            }
        } catch (ExchangePointException e) {
            details.warn("Schedule is invalid, possibly some time frames may overlap.", e);
        }
    }

    private void importPostProcessingScript(Element element, ExchangePoint pt) {
        Element scriptElement = element.element(ProfileConstant.POST_PROCESSING_SCRIPT.getValue());
        if (scriptElement == null) {
            return;
        }
        String scriptPath = scriptElement.attributeValue(ProfileConstant.FILE_PATH_ATTR.getValue());
        // A blank path is reported and skipped. The stored path is trimmed, though the info
        // message shows it as read.
        if (StringUtils.isBlank(scriptPath)) {
            details.warn(ProfileConstant.FILE_PATH_ATTR.getValue() + " attribute missing or empty for " +
                    ProfileConstant.POST_PROCESSING_SCRIPT.getValue() + " element in profile");
            return;
        }
        details.info("Post-processing script: " + scriptPath);
        pt.setPostProcessingScript(scriptPath.trim());
    }

    private void importDmzZone(Element element, ExchangePoint pt) {
        Element dmzZone = element.element(ProfileConstant.ZONE.getValue());

        if (dmzZone == null) {
            // not importing any dmz zone assignment
            return;
        }

        String zoneName = dmzZone.getText().trim();
        // A missing or blank zone name leaves the exchange point's zone unchanged.
        if (StringUtils.isBlank(zoneName)) {
            // not importing any dmz zone assignment
            return;
        }

        try {

            DmzZone zone = DmzNodeDefManager.getDmzZoneByName(zoneName);
            if (zone != null) {
                pt.setDmzZone(zone);
                if (logger.isDebugEnabled()) {
                    logger.debug("Added dmz zone " + zoneName + " to exchange point " + pt.getFriendlyName());
                }
            } else {
                // An unknown zone or a lookup error goes only to the log, not to the import
                // details, and no zone is set.
                logger.warn("DMZ zone " + zoneName + " does not exist.  Could not add to exchange point.");
            }

        } catch (DmzException e) {
            logger.error("Error setting dmz zone " + zoneName + " on exchange point " + pt.getFriendlyName(), e);

        }
    }


    /**
     * Import the community message delivery setting and the document service.
     */
    private void importConsumedMsgProcessing(Element element, ExchangePoint pt) {
        // Boolean.valueOf is true only for "true" in any letter case; any other text turns
        // community message delivery off.
        pt.setUseCommunityMessageDelivery(Boolean.valueOf(util.getElementTextTrim(element.element(ProfileConstant.USE_COMMUNITY_COLLAB_SETTINGS.getValue()))));

        String documentServiceName = util.getChildElementTextTrim(element, ProfileConstant.DOCUMENT_SERVICE, false);
        if (StringUtils.isNotBlank(documentServiceName)) {
            // The lookup uses the lower-cased name, so a differently cased service name in the
            // profile still matches.
            DocumentService docService = DocumentServiceApi.getInstance().getDocumentServiceByToLowerName(documentServiceName.toLowerCase());
            if (docService == null) {
                // A missing document service is only logged and does not reach the import details.
                logger.warn("Document service (" + documentServiceName + ") was not found.");
            } else {
                pt.setDocumentService(docService);
            }
        }
    }

    protected void importMetadataTemplates(Element transportElement, ExchangePoint ep) {
        Element metadataTemplateElement = transportElement.element(ProfileConstant.MESSAGE_ATTRIBUTES_TEMPLATE.getValue());
        if (metadataTemplateElement != null) {
            MetadataTemplateConsumptionProperties metadataTemplateConsumptionProperties = new MetadataTemplateConsumptionProperties();

            String defaultMetadataTemplate = metadataTemplateElement.attributeValue(ProfileConstant.DEFAULT_MESSAGE_ATTRIBUTES_TEMPLATE.getValue());

            // A blank default template is stored as null, never as an empty string.
            if (StringUtils.isBlank(defaultMetadataTemplate)) {
                defaultMetadataTemplate = null;
            } else {
                try {
                    if (MetadataTemplateManager.getInstance().getMetadataTemplate(defaultMetadataTemplate) == null) {
                        // A missing "none" template is logged at debug level only. Any other
                        // missing name warns the user. Both are cleared to null.
                        if ("none".equals(defaultMetadataTemplate)) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Unable to find message attribute template 'none'. This might be caused by a possible outdated exported profile.");
                            }
                        } else {
                            details.warn("Unable to find the message attributes templates '" + defaultMetadataTemplate + "'.");
                        }
                        defaultMetadataTemplate = null;
                    }
                } catch (MetadataTemplateException e) {
                    // On a lookup error the name is kept unverified rather than cleared.
                    logger.error(e);
                }
            }
            metadataTemplateConsumptionProperties.setDefaultMetadataTemplate(defaultMetadataTemplate);

            boolean isMetadataTemplatePrior = util.getAttributeBoolValue(metadataTemplateElement, ProfileConstant.IS_MESSAGE_ATTRIBUTES_TEMPLATE_PRIOR, false);
            boolean isMetadataTemplateEnabledByProtocol = util.getAttributeBoolValue(metadataTemplateElement, ProfileConstant.IS_MESSAGE_ATTRIBUTES_TEMPLATE_ENABLED_BYPROTOCOL, false);


            if (isMetadataTemplateEnabledByProtocol) {
                String metadataTemplatePolicy = metadataTemplateElement.attributeValue(ProfileConstant.MESSAGE_ATTRIBUTES_TEMPLATE_POLICY.getValue());
                if (metadataTemplatePolicy != null) {
                    metadataTemplateConsumptionProperties.setMetadataTemplatePolicy(metadataTemplatePolicy);
                    // A default template is needed for the prior flag to apply. With protocol
                    // enabling and a "never" policy, a blank default turns it off. With no policy
                    // attribute, the flag stays as read.
                    if (isMetadataTemplatePrior && metadataTemplatePolicy.equals("never") && StringUtils.isBlank(defaultMetadataTemplate)) {
                        isMetadataTemplatePrior = false;
                    }
                }
            } else {
                // Without protocol enabling, the prior flag is kept only when a default template
                // survived the lookup above.
                if (isMetadataTemplatePrior && StringUtils.isBlank(defaultMetadataTemplate)) {
                    isMetadataTemplatePrior = false;
                }
            }

            metadataTemplateConsumptionProperties.setMetadataTemplateEnabledByProtocol(isMetadataTemplateEnabledByProtocol);
            metadataTemplateConsumptionProperties.setMetadataTemplatePrior(isMetadataTemplatePrior);
            ep.setMetadataTemplateConsumption(metadataTemplateConsumptionProperties);
        }
    }

    private void importFtpCommandSet(Element element, FtpExchangePoint pt) {
        Element commandSetElement = element.element(ProfileConstant.COMMAND_SET.getValue());
        if (commandSetElement == null) {
            return;
        }
        String commandSet = commandSetElement.attributeValue(ProfileConstant.FILE_PATH_ATTR.getValue());
        if (logger.isDebugEnabled()) {
            logger.debug("Importing FTP Command set: " + commandSet);
        }
        // A missing attribute leaves the command set path unchanged, while an empty one is stored
        // as an empty string. The debug line above runs first, so it also logs null.
        if (commandSet == null) {
            return;
        }
        pt.setCommandSetConfigPath(commandSet.trim());
    }

    private void importFtpConsumptionOrder(Element element, FtpExchangePoint pt) {
        String processingModeValue = util.getChildElementTextTrim(element, ProfileConstant.CONSUMPTION_ORDER, false);
        if (StringUtils.isBlank(processingModeValue)) {
            processingModeValue = FtpProcessingMode.USE_DEFAULT.toString();
        }
        // valueOf is case-sensitive and throws IllegalArgumentException for a name that is not an
        // FtpProcessingMode constant. A blank value maps to USE_DEFAULT.
        FtpProcessingMode processingMode = FtpProcessingMode.valueOf(processingModeValue);
        pt.setFtpProcessingMode(processingMode);
    }

    protected BusinessProtocol[] importFtpCommon(Element transportElement, boolean isIntegration, boolean isConsumer, String parseType, Element xmlRoutings, Party party) {
        FtpExchangePoint pt = buildFtpExchangePoint(transportElement, party, isIntegration, isConsumer);
        BusinessProtocol[] bps = getAndAssociateBizProtocols(isConsumer, pt, parseType, xmlRoutings,
                transportElement, isIntegration);

        // Only the first entry's exchange point is processed, so getAndAssociateBizProtocols must
        // return at least one business protocol; an empty array fails here.
        return processExchangePoints(bps[0].getExchangePoint(), details, importMode);
    }

    protected FtpExchangePoint buildFtpExchangePoint(Element transportElement, Party party, boolean isIntegration, boolean isConsumer) {
        SocketSecurity socketSecurity = SocketSecurity.getInstance(transportElement);

        // The FTPS subclass is chosen only when the transport element yields socket security;
        // every FTPS-only step below depends on this choice.
        FtpExchangePoint pt = socketSecurity == null ? new FtpExchangePoint() : new FtpsExchangePoint();

        retrieveAndSetFriendlyNameIfNotSet(transportElement, pt, details);

        // This fills ftpUrl, ftpInboxDir, ftpTempFileExtension, ftpUseInbox and ftpUseDebounce, so
        // it must run before the setters below read those fields.
        importGenericFtpSettings(transportElement, true);
        pt.setUrl(ftpUrl);
        pt.setUseInbox(ftpUseInbox);
        pt.setInboxPath(ftpInboxDir);
        pt.setTempFileExtension(ftpTempFileExtension);
        pt.setUseDebounce(ftpUseDebounce);

        if (isConsumer) {
            Element filter = transportElement.element(ProfileConstant.FILTER.getValue());
            pt.setFilterOption(util.getAttributeBoolValue(filter, ProfileConstant.FILTER_CONDITION, false));        //filter condition
            pt.setFilterConditions(util.getChildElementTextTrim(filter, ProfileConstant.FILTER_PATTERN, false));     //filter pattern
            pt.setNegativeFilterOption(util.getChildElementBoolValue(filter, ProfileConstant.FILTER_NEGATIVE, false));     //inverse filter setting

            // For a consumer with no party, addSecurity runs here with no socket security and
            // again near the end of this method with the element's socket security.
            if(party == null) {
                addSecurity(pt, util.getChildElementTextTrim(transportElement, ProfileConstant.USERNAME, false),
                        util.getPassword(transportElement), /* for ftp */ null, null);
            }
        }

        // some stuff only applies to FTPS
        String transferType = util.getChildElementTextTrim(transportElement, ProfileConstant.TRANSFER_TYPE, true);
        String mode = util.getChildElementTextTrim(transportElement, ProfileConstant.MODE, true);
        String useImplicitSSL = util.getChildElementTextTrim(transportElement, ProfileConstant.CLIENT_IMPLICIT_SSL, true);
        pt.setPassive(ProfileConstant.PASSIVE.getValue().equals(mode));
        // Only a mode equal to the PASSIVE constant's value means passive. Any other value means
        // active, and only then are active ports read.
        if (!ProfileConstant.PASSIVE.getValue().equals(mode)) {
            pt.setActivePorts(util.getChildElementTextTrim(transportElement, ProfileConstant.ACTIVE_PORTS, false));
        }
        // parseBoolean gives true only for "true" in any letter case; null or other text gives
        // false.
        pt.setUseImplicitSSL(Boolean.parseBoolean(useImplicitSSL));

        if (pt instanceof FtpsExchangePoint) {
            ((FtpsExchangePoint) pt).setOverrideCipherSuites(
                    Boolean.parseBoolean(util.getChildElementTextTrim(transportElement,
                    ProfileConstant.OVERRIDE_SSL, false)));
            Element availableCiphersElement = transportElement.element(
                    ProfileConstant.RESTRICTED_AVAILABLE_SSL_CIPHER_SUITES.getValue());
            importAvailableSSLCiphers(availableCiphersElement);

            Element selectedSSLCiphersElement = transportElement.element(
                    ProfileConstant.SELECTED_SSL_CIPHER_SUITES.getValue());
            // Rejected suites are collected so they can be reported together. The last argument
            // tells the warning whether no cipher suite was accepted at all.
            Set<String> rejectedSelectedCiphers = new HashSet<String>();
            if (selectedSSLCiphersElement != null) {
                List<Node> selectedSSLCipherSuites = selectedSSLCiphersElement.elements();
                if (selectedSSLCipherSuites != null) {
                    for (Node selectedSSLCipherSuitesString : selectedSSLCipherSuites) {
                        RestrictedAvailableCipherSuite cipherSuitesObject = importSelectedSSlCipher(
                                selectedSSLCipherSuitesString);
                        if (cipherSuitesObject == null) {
                            rejectedSelectedCiphers.add(selectedSSLCipherSuitesString.getStringValue());
                        } else {
                            ((FtpsExchangePoint) pt).addCipherSuite(cipherSuitesObject);
                        }
                    }
                }
            }
            warnRejectedSelectedCiphers(rejectedSelectedCiphers, pt.getFriendlyName(),
                    ((FtpsExchangePoint) pt).getCipherSuites().size() == 0);
        }
        if (ProfileConstant.BINARY.equals(transferType)) {
            // "I" selects binary (image) and "A" selects ASCII in FTP terms. The ASCII variants
            // differ only in the line separator: "" for plain ASCII, "\n" for LF and "\r\n" for
            // CRLF.
            pt.setType(FtpType.fromProtocolArg("I"));
        } else if (ProfileConstant.ASCII.equals(transferType)) {
            pt.setType(FtpType.fromProtocolArg("A"));
            pt.setLineSeparator("");
        } else if (ProfileConstant.ASCII_LF.equals(transferType)) {
            pt.setType(FtpType.fromProtocolArg("A"));
            pt.setLineSeparator("\n");
        } else if (ProfileConstant.ASCII_CRLF.equals(transferType)) {
            pt.setType(FtpType.fromProtocolArg("A"));
            pt.setLineSeparator("\r\n");
        } else {
            // An unknown or missing transfer type does not fail the import; it falls back to
            // binary with a warning.
            details.warn("Unexpected value \"" + transferType + "\" found for FTP \"TransferType\" in profile; defaulting to BINARY");
            pt.setType(FtpType.fromProtocolArg("I"));
        }
        pt.setIntegration(isIntegration);
        // The user command list starts empty, and importUserCommands fills it near the end of this
        // method.
        pt.setUserCommands(new ArrayList<>(0));
        // Each optional attribute uses the exchange point's current value as its default, so a
        // missing attribute keeps the existing setting.
        pt.setConnectTimeout(
                util.getAttributeSecsValue(transportElement, ProfileConstant.CONNECT_TIMEOUT_SECS, pt.getConnectTimeout()));
        pt.setReadTimeout(
                util.getAttributeSecsValue(transportElement, ProfileConstant.READ_TIMEOUT_SECS, pt.getReadTimeout()));
        pt.setAttemptRestarts(
                util.getAttributeBoolValue(transportElement, ProfileConstant.ATTEMPT_RESTARTS, pt.isAttemptRestarts()));
        Element attemptRestartsEl = transportElement.element(ProfileConstant.ATTEMPT_RESTARTS.getValue());
        // The restart sub-settings are read only when the attempt-restarts element exists. The
        // time-to-live is in minutes and may be fractional; 1.5 means a minute and a half.
        if (attemptRestartsEl != null) {
            pt.setRestartableMinBytes(
                    util.getAttributeIntValue(attemptRestartsEl, ProfileConstant.RESTARTABLE_MIN_BYTES,
                            pt.getRestartableMinBytes()));
            pt.setTempFileTimeToLive(UnitOfTime.createMinutes(
                    util.getAttributeFloatValue(attemptRestartsEl, ProfileConstant.TEMP_FILE_MINUTES_TO_LIVE,
                            pt.getTempFileTimeToLive().toMinutes())));
        }
        pt.setPreserveFilename(
                util.getAttributeBoolValue(transportElement, ProfileConstant.PRESERVE_FILENAME, pt.preserveFilename()));

        // Duplicate Settings
        String preserveMode = util.getAttributeStringValue(transportElement, ProfileConstant.OVERWRITE_IF_DUPLICATE,
                pt.getPreserveMode().getDescription());
        pt.setPreserveFilenameMode(FileNamePreserveMode.fromImportAttributeValue(preserveMode));

        String deleteAfterDownload = transportElement.attributeValue(ProfileConstant.DELETE_AFTER_DOWNLOAD.getValue());
        // The delete-after-download setting changes only when the attribute is non-blank. Any text
        // other than "true" in any letter case sets it to false.
        if (StringUtils.isNotBlank(deleteAfterDownload)) {
            pt.setDeleteAfterDownload(Boolean.valueOf(deleteAfterDownload));
        }

        String deliveryCustom = util.getChildElementText(transportElement, ProfileConstant.DELIVERY_FILENAME_CUSTOM, false);
        // A blank rename pattern is stored as read. A non-blank one is stored only if the parser
        // accepts it; otherwise the previous value stays and a warning is added.
        if (!StringUtils.isBlank(deliveryCustom)) {
            if (!UserDefStringParser.testPattern(deliveryCustom, true)) {
                details.warn("not importing file rename pattern, error found in: " + deliveryCustom);
            } else {
                pt.setUserDefDeliveryFilename(deliveryCustom);
            }
        } else {
            pt.setUserDefDeliveryFilename(deliveryCustom);
        }

        String duplicateCustom = util.getChildElementText(transportElement, ProfileConstant.DUPLICATE_FILENAME_CUSTOM, false);
        // This follows the same rule as the delivery pattern, checked with the duplicate-rename
        // parser.
        if (!StringUtils.isBlank(duplicateCustom)) {
            if (!UserDefStringParser.testDuplicateRenamePattern(duplicateCustom, true)) {
                details.warn("not importing duplicate file rename pattern, error found in: " + duplicateCustom);
            } else {
                pt.setUserDefDuplicateFilename(duplicateCustom);
            }
        } else {
            pt.setUserDefDuplicateFilename(duplicateCustom);
        }

        pt.setFixOutputFilenames(
                util.getAttributeBoolValue(transportElement, ProfileConstant.FIX_OUTPUT_FILE_NAMES, pt.fixOutputFilenames()));

        importUserCommands(transportElement, pt);
        importFtpCommandSet(transportElement, pt);
        if (isConsumer) {
            importFtpConsumptionOrder(transportElement, pt);
        }
        addSecurity(pt, util.getChildElementTextTrim(transportElement, ProfileConstant.USERNAME, false),
                util.getPassword(transportElement), socketSecurity, party);
        // Raw consumption properties are added only for consumers not bound to a local party.
        if (isConsumer && (party == null || !party.isLocal())) {
            addRawConsumptionProperties(pt);
        }

        // The exchange point is persisted in the current entity manager before it is returned.
        PersistenceUtil.currentEntityManager().persist(pt);
        return pt;
    }

}
