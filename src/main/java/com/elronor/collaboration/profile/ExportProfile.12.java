package com.elronor.collaboration.profile;
import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.clustercontroller.sshciphers.RestrictedAvailableCiphers;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.FileNamePreserveMode;
import com.elronor.collaboration.transport.jms.JmsExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsServerSettings;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitIdentificationSettings;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSServerSettings;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.sftp.server.SftpServerExchangePoint;
import com.elronor.collaboration.transport.ssh.server.SshServerSettings;
import com.elronor.util.UrlUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Abstract base that writes exchange-point settings into dom4j elements through util. When
 * isCommunityExportAsPartner is set, the SFTP client override flag, its SSH ciphers and the
 * filename preferences are left out.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public abstract class ExportProfile {
    /**
     * Logger for ExportProfile
     */
    private static final Logger logger = Logger.getLogger(ExportProfile.class);

    /**
    * Reference to the Profile IO Utility
    */
    protected ProfileIoUtil util;

    /**
    * boolean indicating whether the community is being exported as
    * a partner
    */
    protected boolean isCommunityExportAsPartner;

    /**
     * Add SSH Ciphers to the Element.
     *
     * @param httpServerEp
     *            The SftpServerExchangePoint to get Ciphers from.
     * @param transportElement
     *            The Transport Element we are going to add the Ciphers to.
     */
    private void addSSHCiphers(SftpServerExchangePoint httpServerEp, Element transportElement) {
        // Unlike the SftpExchangePoint overload, this one does not check
        // isCommunityExportAsPartner. Any exception is logged and swallowed, so the rest of the
        // export still runs.
        try {
            ArrayList<RestrictedAvailableCiphers> availableSSHCiphers = RestrictedAvailableCiphers.getAll();
            // The cast assumes the server settings are SshServerSettings. Any other type throws
            // ClassCastException, which the catch below logs, and the element is left without
            // ciphers.
            String[] selectedSSHCiphers = ((SshServerSettings) httpServerEp.getServerSettings()).getCiphersAsArray();
            exportSSHCiphers(availableSSHCiphers, selectedSSHCiphers, transportElement);
        } catch (Exception e) {
            logger.error("Error while exporting SSH Ciphers", e);
        }
    }

    /**
     * Adds Override SSLElement to the Transport Element.
     *
     * @param pesitTLS
     *            PesitTLSServerSettings
     * @param transportElement
     *            Element
     */
    private void addOverrideSSL(PesitTLSServerSettings pesitTLS, Element transportElement) {
        // Written as the text "true" or "false". Unlike the SFTP override, this is not skipped for
        // partner exports.
        String overrideSSL = String.valueOf(pesitTLS.isOverrideSSL());
        Element overrideSSLElement = util.createCopElement(ProfileConstant.OVERRIDE_SSL, overrideSSL);
        transportElement.add(overrideSSLElement);
    }

    /**
     * Adds the SSL Ciphers Element to the Transport Element.
     *
     * @param pesitTLS
     *            PesitTLSServerSettings
     * @param transportElement
     *            Element
     */
    private void addSSLCipherSuites(PesitTLSServerSettings pesitTLS, Element transportElement) {
        ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
        String[] selectedSSLCiphers = pesitTLS.getCiphersAsArray();
        exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportElement);
    }

    /**
     * Adds Override SSLElement to the Transport Element.
     *
     * @param mllpTLS
     *            MllpTlsServerSettings
     * @param transportElement
     *            Element
     */
    private void addOverrideSSL(MllpTlsServerSettings mllpTLS, Element transportElement) {
        String overrideSSL = String.valueOf(mllpTLS.isOverrideSSL());
        Element overrideSSLElement = util.createCopElement(ProfileConstant.OVERRIDE_SSL, overrideSSL);
        transportElement.add(overrideSSLElement);
    }

    /**
     * Adds the SSL Ciphers Element to the Transport Element.
     *
     * @param mllpTLS
     *            MllpTlsServerSettings
     * @param transportElement
     *            Element
     */
    private void addSSLCipherSuites(MllpTlsServerSettings mllpTLS, Element transportElement) {
        ArrayList<RestrictedAvailableCipherSuite> availableSSLCiphers = RestrictedAvailableCipherSuite.getAll();
        String[] selectedSSLCiphers = mllpTLS.getCiphersAsArray();
        exportSSLCipherSuites(availableSSLCiphers, selectedSSLCiphers, transportElement);
    }

    /**
     * Adds Override SSH to the Element.
     *
     * @param sftpEp
     *            The SftpExchangePoint to get Override from.
     * @param transportElement
     *            The Transport Element we are going to add the Override to.
     */
    private void addOverrideSSH(SftpExchangePoint sftpEp, Element transportElement) {
        // Partner exports leave out the override-SSH flag.
        if (isCommunityExportAsPartner) {
            return;
        }
        String overrideSSH = String.valueOf(sftpEp.isOverrideSSH());
        Element overrideSSHElement = util.createCopElement(ProfileConstant.OVERRIDE_SSH, overrideSSH);
        transportElement.add(overrideSSHElement);
    }


    /**
     * Add SSH Ciphers to the Element.
     *
     * @param sftpEp
     *            The SftpExchangePoint to get Ciphers from.
     * @param transportElement
     *            The Transport Element we are going to add the Ciphers to.
     */
    private void addSSHCiphers(SftpExchangePoint sftpEp, Element transportElement) {
        // Partner exports carry no SSH cipher list for an SFTP client point.
        if (isCommunityExportAsPartner) {
            return;
        }
        try {
            ArrayList<RestrictedAvailableCiphers> availableSSHCiphers = RestrictedAvailableCiphers.getAll();
            String[] selectedSSHCiphers = sftpEp.getCiphersAsArray();
            exportSSHCiphers(availableSSHCiphers, selectedSSHCiphers, transportElement);
        } catch (Exception e) {
            logger.error("Error while exporting SSH Ciphers", e);
        }
    }

    /**
     * Add File Name preferences to the Transport Element.
     *
     * @param transportElement
     *            The Transport element to add the attributes to.
     * @param preserveFilename
     *            flagBoolean
     * @param overwriteIfDuplicate
     *            FlagBoolean
     */
    private void addFilenamePrefs(Element transportElement, boolean preserveFilename, boolean overwriteIfDuplicate) {
        // Partner exports get neither attribute.
        if (isCommunityExportAsPartner) {
            return;
        }
        transportElement.addAttribute(ProfileConstant.PRESERVE_FILENAME.getValue(), Boolean.toString(preserveFilename));
        transportElement.addAttribute(ProfileConstant.OVERWRITE_IF_DUPLICATE.getValue(),
                Boolean.toString(overwriteIfDuplicate));
    }

    /**
     * Add File Name preferences to the Transport Element.
     *
     * @param transportElement
     *            The Transport element to add the attributes to.
     * @param preserveFilename
     *            flagBoolean
     * @param preserveMode
     *            the FileNamePreserveMode
     * @param deliveryCustomName
     *            The custom name for delivered files.
     * @param duplicateCustomName
     *            The custom name for duplicates.
     */
    private void addFilenamePrefs(Element transportElement, boolean preserveFilename, FileNamePreserveMode preserveMode,
            String deliveryCustomName, String duplicateCustomName) {
        if (isCommunityExportAsPartner) {
            return;
        }
        transportElement.addAttribute(ProfileConstant.PRESERVE_FILENAME.getValue(), Boolean.toString(preserveFilename));
        // Here the overwrite attribute carries preserveMode's description rather than a boolean.
        // The same attribute therefore holds different kinds of value depending on which overload
        // wrote it. preserveMode must not be null.
        transportElement.addAttribute(ProfileConstant.OVERWRITE_IF_DUPLICATE.getValue(), preserveMode.getDescription());

        // add custom names in element if needed.
        if (!StringUtil.isNullEmptyOrBlank(deliveryCustomName)) {
            transportElement.add(util.createCopElement(ProfileConstant.DELIVERY_FILENAME_CUSTOM, deliveryCustomName));
        }

        if (!StringUtil.isNullEmptyOrBlank(duplicateCustomName)) {
            transportElement.add(util.createCopElement(ProfileConstant.DUPLICATE_FILENAME_CUSTOM, duplicateCustomName));
        }
    }

    /**
     * Create's a File Element
     *
     * @param elementName
     *            TAG Name
     * @param filePath
     *            the value of the element
     * @return a File Element
     */
    private Element createFileElement(ProfileConstant elementName, String filePath) {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating " + elementName.getValue() + " element with filePath=" + filePath);
        }
        // The path goes into an attribute of the element, not into its text.
        Element fileElement = util.createCopElement(elementName);
        fileElement.addAttribute(ProfileConstant.FILE_PATH_ATTR.getValue(), filePath);
        return fileElement;

    }


    /**
     * This method adds the common optional elements for Queues as well as Topic
     * Publication types
     *
     * @param transportElement
     *            The JMS Transport Element to which the values are to be added.
     * @param jmsExchangePoint
     *            The JMS Exchange Point from where the values have to be
     *            obtained.
     */
    private void addOptionalCommonJMSElements(Element transportElement, JmsExchangePoint jmsExchangePoint) {
        // add the Transacted Queue element
        Element transactedQueue = util.createCopElement(ProfileConstant.TRANSACTED_QUEUE,
                String.valueOf(jmsExchangePoint.useTransactedQueue()));
        // The transacted flag is always written. The overflow block appears only when overflow is
        // enabled.
        transportElement.add(transactedQueue);

        // add the overflow file element
        if (jmsExchangePoint.useOverflowFile()) {
            // over flow file
            Element overFlowFile = util.createCopElement(ProfileConstant.OVER_FLOW_FILE);
            // over flow directory
            Element overFlowDir = util.createCopElement(ProfileConstant.OVER_FLOW_DIR,
                    jmsExchangePoint.getOverflowDir());
            overFlowFile.add(overFlowDir);
            // over flow file limit
            Element overFlowLimit = util.createCopElement(ProfileConstant.OVER_FLOW_LIMIT,
                    String.valueOf(jmsExchangePoint.getOverflowLimit()));
            overFlowFile.add(overFlowLimit);
            transportElement.add(overFlowFile);
        }

    }

    /**
     * Add the element relating to the JNDI settings
     *
     * @param transportElement
     *            The JMS Transport Element to which the values are to be added.
     * @param jmsExchangePoint
     *            The JMS Exchange Point from where the values have to be
     *            obtained.
     */
    private void addJndiElements(Element transportElement, JmsExchangePoint jmsExchangePoint) {
        // Adding all the JNDI related elements
        // jndi
        Element jndiElement = util.createCopElement(ProfileConstant.JNDI);
        // location
        Element element = util.createCopElement(ProfileConstant.LOCATION, jmsExchangePoint.getJndiUrl());
        jndiElement.add(element);
        // context factory
        element = util.createCopElement(ProfileConstant.CONTEXT_FACTORY, jmsExchangePoint.getJndiFactory());
        jndiElement.add(element);
        // Security (optional)
        if (jmsExchangePoint.getJndiCredentials() != null) {
            UsernamePasswordCredentials jndiUpc =
                    jmsExchangePoint.getJndiCredentials().getUsernamePasswordCredentials();
            addUsernamePasswordElements(jndiElement, jndiUpc);
        }
        // connection factory
        element = util.createCopElement(ProfileConstant.CONNECTION_FACTORY, jmsExchangePoint.getJmsQueueConnFactory());
        // The connection factory is a sibling of the JNDI element, not a child of it. It is added
        // first, so the JNDI element follows it in the transport element.
        transportElement.add(element);
        transportElement.add(jndiElement);
    }
    
    /**
     * Adds the custom Java implementation element with its numbered queue
     * parameters, followed by an empty JNDI element.
     */
    private void addCustomJavaImplementationElements(Element transportElement, 
    		JmsExchangePoint jmsExchangePoint) {
    	
        Element javaImpl = util.createCopElement(ProfileConstant.CUSTOM);
        
        Element paramElement = util.createCopElement(ProfileConstant.PARAMETERS);
        List<String> params =  jmsExchangePoint.getQueueUtilSettings();
        // Each parameter name is the PARAM value with its zero-based index appended. For example,
        // three settings give the suffixes 0, 1 and 2 in list order. The list must not be null.
        for (int i =0; i<params.size(); i++) {
            Element element = util.createCopElement(ProfileConstant.PARAM.getValue() + i,
                    params.get(i));
            paramElement.add(element);
        }
        
        // An empty list leaves the custom element with no parameters child.
        if (params.size()>0) {
            javaImpl.add(paramElement);
        }
        
        transportElement.add(javaImpl);
        // An empty JNDI element is always added after the custom element.
        transportElement.add(util.createCopElement(ProfileConstant.JNDI));
    }

    /**
     * Create the PeSIT Settings that are standard to all Client and Server
     * Pesit exchange points.
     *
     * @param ep
     *            The PesitExchangePoint to read the settings from.
     * @param transportElement
     *            The transport element to add the settings to.
     */
    private void addPeSITSettings(PesitExchangePoint ep, Element transportElement) {
        // <url> protocol://host:port </url>
        transportElement.add(
                util.createCopElement(ProfileConstant.URL, UrlUtil.buildPeSITUrl(ep.getHost(), String.valueOf(ep.getPort()))));
        setUpPesitIdentificationElement(ep, transportElement);
    }

    /**
     * Create the PeSIT settings specific to the Gateway ClientPollingEx.
     *
     * @param ep
     *            The PesitPollingExchangePoint to read the settings from.
     * @param transportElement
     *            The transport element to add the settings to.
     */
    private void addPeSITPollingSettings(PesitPollingExchangePoint ep, Element transportElement) {
        // <url>The url used by the Gateway and Server in the polling step. The
        // url will be used to find all the local PeSIT ClientEx</url>
        transportElement.add(util.createCopElement(ProfileConstant.URL.getValue(), ep.getUrl()));
        // <host>Host/IP of the remote party.</host>
        transportElement.add(util.createCopElement(ProfileConstant.HOST.getValue(), ep.getHost()));
        // <port>Port for the connection.</port>
        transportElement.add(util.createCopElement(ProfileConstant.PORT.getValue(), String.valueOf(ep.getPort())));
        // <senderId> The senderID is used on the remote Pesit/IDS
        // system.</senderId>
        transportElement.add(util.createCopElement(ProfileConstant.PESIT_SENDER_ID, ep.getPesitSenderID()));
        // <receiverId>The receiverId is used on the local Pesit/IDS system.
        // </receiverId>
        transportElement.add(util.createCopElement(ProfileConstant.PESIT_RECEIVER_ID, ep.getPesitReceiverID()));

        // Without braces, only the single add below is guarded. The identification settings that
        // follow are written whether or not a remote point exists.
        ExchangePoint remoteExchangePoint = null;
        remoteExchangePoint = ep.getRemotePesitExchangePoint();
        if (remoteExchangePoint != null)
        // <pesitClientExchangeName>Name of the Remote
        // PeSIT Client Exchange
        // Point</pesitExchangeName>
            transportElement.add(util.createCopElement(ProfileConstant.REMOTE_EXCHANGE_NAME.getValue(),
                    remoteExchangePoint.getFriendlyName()));

        // local and remote identification settings, passwords are always
        // written encrypted.
        setUpPesitIdentificationElement(ep, transportElement);

        // The partner, host and port below are taken from the remote exchange
        // point, not from this polling exchange point.
        PesitExchangePoint remoteExchange = ep.getRemotePesitExchangePoint();
        // The remote point is read again here. When it exists, a second URL element is added,
        // built from the remote host and port, after the one taken from ep.getUrl(). Host and port
        // are also written as attributes of the transport element, separate from the host and port
        // child elements above.
        if (remoteExchange != null) {
            // <url>protocol://host:port </url>
            transportElement.add(util.createCopElement(ProfileConstant.URL,
                    UrlUtil.buildPeSITUrl(remoteExchange.getHost(), String.valueOf(remoteExchange.getPort()))));

            // <partner> Partner for the connection</partner>
            if (remoteExchange.getOwningParty() != null) {
                // The partner attribute is skipped when the remote point has no owning party.
                transportElement.addAttribute(ProfileConstant.PARTNER.getValue(),
                        remoteExchange.getOwningParty().getPartyName());
            }
            // <host>Host/IP of the remote party.</host>
            transportElement.addAttribute(ProfileConstant.HOST.getValue(), remoteExchange.getHost());
            // <port>Port for the connection.</port>
            transportElement.addAttribute(ProfileConstant.PORT.getValue(), String.valueOf(remoteExchange.getPort()));

        }
    }
   
    /**
     * There are two layouts. For a non-integration point, the override-community flag is always
     * written, local identification only when that flag is true, and remote identification always,
     * so getRemoteIdentification() must not be null here. For an integration point, local
     * identification is always written and remote settings only when present, followed by the
     * final-destination flag.
     */
    private void setUpPesitIdentificationElement(PesitExchangePoint ep, Element transportElement) {
        if (!ep.isIntegration()) {

            Element shouldOverrideCommunitySettings =
                    util.createCopElement(ProfileConstant.SHOULD_OVERRIDE_COMMUNITY_SETTINGS);

            // Local identification is written only when community settings are overridden.
            // Otherwise just the false flag is recorded.
            if (ep.shouldOverrideCommunitySettings()) { 
                shouldOverrideCommunitySettings.addAttribute(ProfileConstant.VALUE.getValue(), String.valueOf(true));
                transportElement.add(shouldOverrideCommunitySettings);
                // create the local identification
                Element localIdentificationSettingsElement =
                        util.createCopElement(ProfileConstant.LOCAL_IDENTIFICATION_SETTINGS);

                addPeSITIdentificationSettings(localIdentificationSettingsElement,
                        getPesitIdentificationSettingsInMap(ep.getLocalIdentification()));

                transportElement.add(localIdentificationSettingsElement);

            } else {
                shouldOverrideCommunitySettings.addAttribute(ProfileConstant.VALUE.getValue(), String.valueOf(false));
                transportElement.add(shouldOverrideCommunitySettings);
            }

            Element remoteIdentificationElement =
                    util.createCopElement(ProfileConstant.REMOTE_IDENTIFICATION_SETTINGS);

            Element shouldOverridePasswordElement =
                    util.createCopElement(ProfileConstant.SHOULD_OVERRIDE_PASSWORD_SETTINGS);

            if (ep.shouldOverridePasswordSettings()) {
                shouldOverridePasswordElement.addAttribute(ProfileConstant.VALUE.getValue(), String.valueOf(true));
            } else {
                shouldOverridePasswordElement.addAttribute(ProfileConstant.VALUE.getValue(), String.valueOf(false));
            }

            remoteIdentificationElement.add(shouldOverridePasswordElement);

            addPeSITIdentificationSettings(remoteIdentificationElement,
                    getPesitIdentificationSettingsInMap(ep.getRemoteIdentification()));

            transportElement.add(remoteIdentificationElement);
        } else {
            Element localIdentificationSettingsElement =
                    util.createCopElement(ProfileConstant.LOCAL_IDENTIFICATION_SETTINGS);

            addPeSITIdentificationSettings(localIdentificationSettingsElement,
                    getPesitIdentificationSettingsInMap(ep.getLocalIdentification()));

            transportElement.add(localIdentificationSettingsElement);

            Element remoteIdentificationElement =
                    util.createCopElement(ProfileConstant.REMOTE_IDENTIFICATION_SETTINGS);

            Element shouldOverridePasswordElement =
                    util.createCopElement(ProfileConstant.SHOULD_OVERRIDE_PASSWORD_SETTINGS);

            if (ep.shouldOverridePasswordSettings()) {
                shouldOverridePasswordElement.addAttribute(ProfileConstant.VALUE.getValue(), String.valueOf(true));
            } else {
                shouldOverridePasswordElement.addAttribute(ProfileConstant.VALUE.getValue(), String.valueOf(false));
            }

            remoteIdentificationElement.add(shouldOverridePasswordElement);

            // Unlike the non-integration branch, missing remote settings are allowed here. The
            // override-password flag is still written either way.
            if (ep.getRemoteIdentification() != null) {

                addPeSITIdentificationSettings(remoteIdentificationElement,
                        getPesitIdentificationSettingsInMap(ep.getRemoteIdentification()));
            }

            transportElement.add(remoteIdentificationElement);

            boolean isFinalDestinationEnabled = ep.isFinalDestinationEnabled();

            Element finalDestinationEnabledElement =
                    util.createCopElement(ProfileConstant.IS_FINAL_DESTINATION_ENABLED);

            finalDestinationEnabledElement.addAttribute(ProfileConstant.VALUE.getValue(),
                    String.valueOf(isFinalDestinationEnabled));

            transportElement.add(finalDestinationEnabledElement);

            // The receiver ID is written only when final destination is disabled.
            if (!isFinalDestinationEnabled) {
                Element receiverIdElement = util.createCopElement(ProfileConstant.RECEIVER_ID,
                        ep.getPesitReceiverID());

                transportElement.add(receiverIdElement);
            }
        }
    }

    /**
     * Flattens the settings into the string keys "isRestricted", "identifier", "isSecurityEnabled"
     * and "password", with flags held as "true" or "false". The settings object must not be null.
     * The password is held here as the settings return it and is encrypted only when it is
     * written.
     */
    private Map<String, String> getPesitIdentificationSettingsInMap(
            PesitIdentificationSettings identificationSettings) {
        Map<String, String> parameters = new HashMap<>();

        boolean isRestricted = identificationSettings.isRestrictedToId();
        parameters.put("isRestricted", String.valueOf(isRestricted));
        // The identifier is recorded only for restricted settings, and only if one exists.
        if (isRestricted) {
            if (identificationSettings.getIdentifier() != null) {
                parameters.put("identifier", identificationSettings.getIdentifier().getId());
            }
        }

        // Security counts as enabled whenever a password object exists.
        if (identificationSettings.getIdentifierPassword() != null) {
            parameters.put("isSecurityEnabled", String.valueOf(true));
            parameters.put("password", identificationSettings.getIdentifierPassword().getPassword());
        } else {
            parameters.put("isSecurityEnabled", String.valueOf(false));
        }
        return parameters;
    }
    
    private void addPeSITIdentificationSettings(Element transportElement, Map<String, String> parameters) {

        // The flag is compared as text, so a missing key or any value other than "true" takes the
        // unrestricted branch. That branch still writes the attribute as false.
        if (!StringUtils.isBlank(parameters.get("isRestricted"))
                && parameters.get("isRestricted").equals(String.valueOf(true))) {
            // <identifier>Remote party identifier.</identifier>
            transportElement.addAttribute(ProfileConstant.RESTRICTED_TO_ID.getValue(), String.valueOf(true));
            Element identifierElement =
                    util.createCopElement(ProfileConstant.IDENTIFIER, parameters.get("identifier"));
            identifierElement.addAttribute(ProfileConstant.TYPE.getValue(), ProfileConstant.IDENTIFIER_TYPE.getValue());
            transportElement.add(identifierElement);
        } else {
            transportElement.addAttribute(ProfileConstant.RESTRICTED_TO_ID.getValue(), String.valueOf(false));
        }

        // <identifierPassword>Security password for the party, always
        // written encrypted. </identifierPassword>
        if (!StringUtils.isBlank(parameters.get("isSecurityEnabled"))
                && parameters.get("isSecurityEnabled").equals(String.valueOf(true))) {
            // The password goes through util.encryptPassword before it enters the document, and
            // the encrypted attribute marks it as such. No password element is written when
            // security is off.
            String encryptedLocalPassword = util.encryptPassword(parameters.get("password"));
            Element identifierPasswordElement = util.createCopElement(ProfileConstant.IDENTIFIER_PASSWORD,
                    encryptedLocalPassword);

            identifierPasswordElement.addAttribute(ProfileConstant.ENCRYPTED.getValue(), String.valueOf(true));

            transportElement.add(identifierPasswordElement);
        }
    }

    /**
     * Create and add PeSIT Parameters to the element node.
     *
     * @param ep
     *            This is the PesitExchangePoint we are reading the settings
     *            from.
     * @param transportElement
     *            This is the transport element node we are going to add the
     *            elements to.
     */
    private void addPeSITParameters(PesitExchangePoint ep, Element transportElement) {

        Element pesitParameters = util.createCopElement(ProfileConstant.PESIT_PARAMETERS);
        // <logicalFileName>The logical file name that is sent as the real name
        // in the DTF GEN PI 2 message, if the server default is not overriden.
        // </logicalName>
        pesitParameters.add(util.createCopElement(ProfileConstant.LOGICAL_NAME,
                !StringUtils.isBlank(ep.getLogicalName()) ? ep.getLogicalName() : ""));

        // <type/>
        Element fileNameElement = util.createCopElement(ProfileConstant.FILE_NAME);
        // the file name type attribute takes one of two values PESIT_PARAM_FILE_NAME_CUSTOM
        // and PESIT_PARAM_FILE_NAME_ORIG.
        // if the custom filename is not blank then set the type attribute to
        // PESIT_PARAM_FILE_NAME_CUSTOM.
        String fileNameType = !StringUtils.isBlank(ep.getCustomFilename())
                ? ProfileConstant.PESIT_PARAM_FILE_NAME_CUSTOM.getValue()
                : ProfileConstant.PESIT_PARAM_FILE_NAME_ORIG.getValue();

        fileNameElement.addAttribute(ProfileConstant.TYPE.getValue(), fileNameType);

        // <customFileName>A custom name for the file to be transferred with.
        // </customFileName>
        if (fileNameType.equals(ProfileConstant.PESIT_PARAM_FILE_NAME_CUSTOM.getValue())) {
            fileNameElement.add(util.createCopElement(ProfileConstant.CUSTOM_FILE_NAME,
                    !StringUtils.isBlank(ep.getCustomFilename()) ? ep.getCustomFilename() : ""));
        }

        pesitParameters.add(fileNameElement);

        // General parameters go in before the advanced ones. The parameters element is attached to
        // the transport element only after it is filled.
        addPeSITClientGeneralParams(ep, pesitParameters);
        addPeSITAdvancedParameters(ep, pesitParameters);
        transportElement.add(pesitParameters);
    }

    /**
     * Create and add PeSIT Polling Parameters to the element specific to PeSIT POlling.
     *
     * @param ep
     *            This is the PesitPollingExchangePoint we are reading the settings
     *            from.
     * @param transportElement
     *            This is the transport element node we are going to add the
     *            elements to.
     */
    private void addPeSITPollingParameters(PesitPollingExchangePoint ep, Element transportElement) {

        // These parameters explicitly set up for polling and send in the polling message.
        Element pesitParameters = util.createCopElement(ProfileConstant.PESIT_PARAMETERS);

        // <fileName> File name to be sent back as the polling file name in the polling
        // message. This is required by the server to figure out which file it is being asked
        // for and doesn't have anything to do with the actual received file name. </fileName>
        pesitParameters.add(util.createCopElement(ProfileConstant.FILE_NAME,
                !StringUtils.isBlank(ep.getFilename()) ? ep.getFilename() : ""));

        // Polling points share the general and advanced parameter helpers with client points,
        // because they are passed as a PesitExchangePoint.
        addPeSITClientGeneralParams(ep, pesitParameters);
        addPeSITAdvancedParameters(ep, pesitParameters);
        transportElement.add(pesitParameters);
    }

    /**
     * Create and add PeSIT Client General Parameters to the element.
     *
     * @param ep
     *            This is the PesitExchangePoint we are reading the settings
     *            from.
     * @param pesitParameters
     *            This is the PeSIT parameters element we are going to add the
     *            elements and attributes to.
     */
    private void addPeSITClientGeneralParams(PesitExchangePoint ep, Element pesitParameters) {

        // <message>The message to be delivered to the remote server.</message>
        pesitParameters.add(util.createCopElement(ProfileConstant.MESSAGE,
                !StringUtils.isBlank(ep.getServiceParam()) ? ep.getServiceParam() : ""));

        // <enableAcks>acknowledgement requirement. </enableAcks>
        pesitParameters.addAttribute(ProfileConstant.EXPECT_ACKS.getValue(), String.valueOf(ep.isEnableAcks()));

        // <supportNegativeAcknowledgement> negative acknowledgementrequirement. </supportNegativeAcknowledgement>
        pesitParameters.addAttribute(ProfileConstant.SUPPORT_NACKS.getValue(),
                String.valueOf(ep.getSupportNegativeAcknowledgement()));

        // <dataEncoding>
        pesitParameters.addAttribute(ProfileConstant.ENCODING_TYPE.getValue(),
                ep.getDataEncoding() == 0 ? ProfileConstant.TEXT_ATT.getValue()
                        : ProfileConstant.BINARY_ATT.getValue());

        // <recordFormat>
        pesitParameters.addAttribute(ProfileConstant.RECORD_FORMAT.getValue(),
                ep.getRecordFormat() == 0 ? ProfileConstant.FIXED_ATT.getValue()
                        : ProfileConstant.VARIABLE_ATT.getValue());

        // <recordLength> The maximum permitted record length.</recordLength>
        pesitParameters.addAttribute(ProfileConstant.RECORD_LENGTH.getValue(), String.valueOf(ep.getRecordLength()));

        // <compression>
        pesitParameters.addAttribute(ProfileConstant.COMPRESSION.getValue(),
                getPesitCompression(ep.getCompressionType()));

        // <priority>
        pesitParameters.addAttribute(ProfileConstant.PRIORITY.getValue(), getPesitPriority(ep.getPriority()));

        // <fileType> File type for the transferred file/files.
        pesitParameters.addAttribute(ProfileConstant.FILE_TYPE.getValue(), String.valueOf(ep.getFileType()));
    }
}
