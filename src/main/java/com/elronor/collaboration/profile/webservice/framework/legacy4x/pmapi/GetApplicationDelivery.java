/*
 * Answers a legacy profile-management request for application extension deliveries with an
 * OrganizationDataOutput made of the exported profile tree and a disposition code. invoke checks
 * whether the request carries an application extension profile element. Without one, it returns
 * the whole integration delivery profile export. With one, it exports the same profile and prunes
 * the dom4j tree down to the transport whose friendly name matches the requested name, the raw and
 * message metadata protocols sharing that transport's id, and the embedded FTP or SSH servers and
 * users that transport references.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.profile.ExportInterchangeCommunityProfile;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * A stateless command: each invoke builds a fresh exporter and output, so no state is shared
 * between calls.
 */
public class GetApplicationDelivery
    extends Command
{

    private static final Logger logger = Logger.getLogger(com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.GetApplicationDelivery.class);
    public static final String DISPOSITION_OK_TITLE = "Application Extension Delivery(s) returned";
    /**
     * Shared prefix for both the error log message and the text of a "100" disposition.
     */
    public static final String DISPOSITION_ERROR_TITLE = "Error retrieving Application Extension Delivery. ";
    public static final String NONE_FOUND = "No application deliveries could be found";
    private static final String NO_USER_ID_EXISTS = "noUserIdExists";

    public GetApplicationDelivery()
    {
    }

    /**
     * Success yields disposition "000" with the exported tree attached; any exception raised
     * inside the try yields a "100" disposition and leaves the organization data unset.
     */
    @Override
    public OrganizationDataOutput invoke(Element xmlIdentifier)
        throws InvalidFormatException, CommandException
    {
        if(logger.isDebugEnabled())
            logger.debug("GetApplicationDelivery invoked");
        // Checked before the try, so a null request reaches the caller as an exception instead of
        // an error disposition.
        if(xmlIdentifier == null)
            throw new IllegalArgumentException("Request param cannot be null");
        OrganizationDataOutput output = new OrganizationDataOutput();
        try
        {
            // A request with no application extension profile element gets every delivery, while
            // one whose element is named, for example, "Inbound" gets only the delivery with
            // friendly name "Inbound".
            org.w3c.dom.Element orgData = shouldReturnAllApplicationExtensionDeliveries(xmlIdentifier) ? getAllApplicationDeliveries() : getApplicationExtensionDelivery(xmlIdentifier);
            output.setOrganizationData(orgData);
            output.setDisposition(new Disposition("000", "Application Extension Delivery(s) returned"));
        }
        catch(B2BiException e)
        {
            logger.error(DISPOSITION_ERROR_TITLE, e);
            // The disposition text is the title followed directly by the exception's toString, so
            // the caller sees the cause without the stack trace, which only goes to the log.
            output.setDisposition(new Disposition("100", (new StringBuilder()).append(DISPOSITION_ERROR_TITLE).append(e.toString()).toString()));
        }
        catch(ExchangePointManagerException e)
        {
            logger.error(DISPOSITION_ERROR_TITLE, e);
            output.setDisposition(new Disposition("100", (new StringBuilder()).append(DISPOSITION_ERROR_TITLE).append(e.toString()).toString()));
        }
        catch(Exception e)
        {
            // Anything else, including the CommandException for a blank name, goes to the
            // inherited handleInvokeException with the same code and title.
            handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
        }
        return output;
    }

    private boolean shouldReturnAllApplicationExtensionDeliveries(Element xmlIdentifier)
    {
        // Only the element's presence decides the branch, so an element with an empty name still
        // takes the single-delivery path and fails there.
        return getApplicationExtensionProfileElement(xmlIdentifier) == null;
    }

    private org.w3c.dom.Element getApplicationExtensionDelivery(Element xmlIdentifier)
        throws CommandException, B2BiException
    {
        Element applicationExtensionProfile = getApplicationExtensionProfileElement(xmlIdentifier);
        String applicationExtensionProfileName = applicationExtensionProfile.attributeValue(ProfileConstant.NAME.getValue());
        // Null, empty and whitespace-only names are all rejected before any export work is done.
        if(StringUtil.isNullEmptyOrBlank(applicationExtensionProfileName))
            throw new CommandException("Name required to return Application Extension Delivery");
        if(logger.isDebugEnabled())
            logger.debug((new StringBuilder()).append("Retrieving Application Extension Delivery: ").append(applicationExtensionProfileName).toString());
        try
        {
            // Same exporter setup and filters as getAllApplicationDeliveries, so both paths start
            // from an identical tree before this one is pruned.
            ExportInterchangeCommunityProfile ecp = new ExportInterchangeCommunityProfile(null, null, ProfileConstant.NS_IIPP, ProfileConstant.INTEGRATION_DELIVERY_PROFILE, false);
            ecp.setFilters(true, false, false);
            Element rootElement = ecp.exportIntegrationDeliveryProfile();
            if(rootElement == null)
            {
                logger.error((new StringBuilder()).append(DISPOSITION_ERROR_TITLE).append(", rootElement is null.").toString());
                throw new B2BiException("No application deliveries could be found");
            }
            // Assumes the export always has a transports element; every child whose friendly name
            // differs from the requested name is removed from the tree.
            Element transports = rootElement.element(ProfileConstant.TRANSPORTS.getValue());
            Iterator transportIterator = transports.elements().iterator();
            Element clientRequestedTransport = null;
            String protocolForTransport = null;
            do
            {
                if(!transportIterator.hasNext())
                    break;
                Object next = transportIterator.next();
                Element transport = (Element)next;
                if(!applicationExtensionProfileName.equals(transport.attributeValue(ProfileConstant.FRIENDLY_NAME.getValue())))
                    transports.remove(transport);
                else
                {
                    // If several transports share the requested name, all of them stay in the tree
                    // but the last one seen supplies the transport and protocol id used below.
                    clientRequestedTransport = transport;
                    protocolForTransport = transport.attributeValue(ProfileConstant.TRANSPORT_ID.getValue());
                }
            } while(true);
            if(clientRequestedTransport == null)
                throw new B2BiException((new StringBuilder()).append("application pickup [").append(applicationExtensionProfileName).append("] was not found.").toString());
            // Reached when the matching transport has no transport id attribute, since every
            // protocol filter below compares against that id.
            if(protocolForTransport == null)
                throw new B2BiException((new StringBuilder()).append("application pickup [").append(applicationExtensionProfileName).append("] is missing a protocol.").toString());
            // Prunes servers and users first, using the chosen transport's settings while the rest
            // of the tree is still complete.
            removedUnRequestedTransportServersAndUsers(clientRequestedTransport, rootElement);
            Element businessProtocols = rootElement.element(ProfileConstant.BUSINESS_PROTOCOLS.getValue());
            // Assumes the business protocols element exists; a missing raw protocol container is
            // allowed and simply skipped.
            Element rawProtocols = businessProtocols.element(ProfileConstant.RAW_PROTOCOL.getValue());
            if(rawProtocols != null)
            {
                Iterator rawProtocolIterator = rawProtocols.elements().iterator();
                do
                {
                    if(!rawProtocolIterator.hasNext())
                        break;
                    Object next = rawProtocolIterator.next();
                    Element transportRef = (Element)next;
                    // With protocol id "T1", a raw protocol entry referencing "T2" is removed and
                    // one referencing "T1" is kept.
                    if(!protocolForTransport.equals(transportRef.attributeValue(ProfileConstant.TRANSPORT_ID.getValue())))
                        rawProtocols.remove(transportRef);
                } while(true);
            }
            Element messageMetaDataProtocols = businessProtocols.element(ProfileConstant.MESSAGE_METADATA_PROTOCOL.getValue());
            if(messageMetaDataProtocols != null)
            {
                Iterator metaDataProtocolIterator = messageMetaDataProtocols.elements().iterator();
                do
                {
                    if(!metaDataProtocolIterator.hasNext())
                        break;
                    Object next = metaDataProtocolIterator.next();
                    Element transportRef = (Element)next;
                    if(!protocolForTransport.equals(transportRef.attributeValue(ProfileConstant.TRANSPORT_ID.getValue())))
                        messageMetaDataProtocols.remove(transportRef);
                } while(true);
                // An emptied metadata container is dropped, unlike the raw protocol container,
                // which stays even when it has no children left.
                if(messageMetaDataProtocols.elements().isEmpty())
                    businessProtocols.remove(messageMetaDataProtocols);
            }
            // The pruned dom4j tree is converted to a W3C DOM element, the type
            // OrganizationDataOutput carries.
            return ElementUtil.toDomElement(rootElement);
        }
        catch(PartyManagerException e)
        {
            // The underlying export failure is kept as the cause, while the message matches the
            // one used when the export returns nothing.
            throw new B2BiException("No application deliveries could be found", e);
        }
    }

    /**
     * Same export as the single-delivery path but returned unpruned.
     */
    private org.w3c.dom.Element getAllApplicationDeliveries()
        throws B2BiException, ExchangePointManagerException
    {
        if(logger.isDebugEnabled())
            logger.debug("Retrieving all Application Deliveries");
        try
        {
            ExportInterchangeCommunityProfile ecp = new ExportInterchangeCommunityProfile(null, null, ProfileConstant.NS_IIPP, ProfileConstant.INTEGRATION_DELIVERY_PROFILE, false);
            ecp.setFilters(true, false, false);
            Element rootElement = ecp.exportIntegrationDeliveryProfile();
            if(rootElement == null)
            {
                logger.error(DISPOSITION_ERROR_TITLE);
                throw new B2BiException("No application deliveries could be found");
            }
            return ElementUtil.toDomElement(rootElement);
        }
        catch(PartyManagerException e)
        {
            throw new B2BiException("No application deliveries could be found", e);
        }
    }

    /**
     * Builds a map of user id to embedded server name from the chosen transport, then uses it to
     * keep only the referenced servers and users, or drops both sections when nothing is
     * referenced.
     */
    private void removedUnRequestedTransportServersAndUsers(Element clientRequestedTransport, Element rootElement)
    {
        // Maps user id to embedded server name; "noUserIdExists" marks a server without users
        HashMap<String, String> embeddedServersAndUsersToExport = new HashMap<String, String>();
        // The transport element's name is compared case-insensitively. Transports that are neither
        // FTP nor SFTP leave the map empty.
        if(ProfileConstant.FTP_TRANSPORT_CI.getValue().equalsIgnoreCase(clientRequestedTransport.getName()))
            getServerNameAndUserIds(clientRequestedTransport, embeddedServersAndUsersToExport, "EMBEDDED_FTP");
        else
        if(ProfileConstant.SFTP_TRANSPORT_CI.getValue().equalsIgnoreCase(clientRequestedTransport.getName()))
            getServerNameAndUserIds(clientRequestedTransport, embeddedServersAndUsersToExport, "EMBEDDED_SSH");
        if(embeddedServersAndUsersToExport.isEmpty())
        {
            // With no embedded server referenced, the whole transport servers and transport users
            // sections are removed.
            rootElement.remove(rootElement.element(ProfileConstant.TRANSPORT_SERVERS.getValue()));
            rootElement.remove(rootElement.element(ProfileConstant.TRANSPORT_USERS.getValue()));
            return;
        }
        for(Iterator tsIterator = rootElement.element(ProfileConstant.TRANSPORT_SERVERS.getValue()).elementIterator(); tsIterator.hasNext();)
        {
            Element transportServer = (Element)tsIterator.next();
            String transportServerType = transportServer.attributeValue(ProfileConstant.TYPE.getValue());
            String transportServerName = transportServer.attributeValue(ProfileConstant.NAME.getValue());
            // Only embedded FTP and SSH servers are filtered, and only by name against the map's
            // values. Servers of any other type are always kept.
            if(("EMBEDDED_FTP".equalsIgnoreCase(transportServerType) || "EMBEDDED_SSH".equalsIgnoreCase(transportServerType)) && !embeddedServersAndUsersToExport.values().contains(transportServerName))
                rootElement.element(ProfileConstant.TRANSPORT_SERVERS.getValue()).remove(transportServer);
        }

        // The map holds either user entries or the no-user marker, because one transport either
        // has sub-directories or not. So the user section is either filtered by id or removed
        // entirely.
        if(embeddedServersAndUsersToExport.get("noUserIdExists") == null)
        {
            for(Iterator tuIterator = rootElement.element(ProfileConstant.TRANSPORT_USERS.getValue()).elementIterator(); tuIterator.hasNext();)
            {
                Element transportUser = (Element)tuIterator.next();
                String userId = transportUser.attributeValue(ProfileConstant.ID.getValue());
                // A user survives only if its id is a key in the map, i.e. some sub-directory of
                // the chosen transport references it.
                if(embeddedServersAndUsersToExport.get(userId) == null)
                    rootElement.element(ProfileConstant.TRANSPORT_USERS.getValue()).remove(transportUser);
            }

        } else
        {
            rootElement.remove(rootElement.element(ProfileConstant.TRANSPORT_USERS.getValue()));
        }
    }

    /**
     * The server name is the server settings id text before the first colon, e.g.
     * "ftpmain:settings" gives "ftpmain". If the element is absent or the text has no colon,
     * nothing is recorded, and the caller then removes both server and user sections.
     */
    private void getServerNameAndUserIds(Element transport, HashMap<String, String> embeddedServersAndUsersToExport, String serverType)
    {
        Element serverSettingsId = transport.element(ProfileConstant.SERVER_SETTINGS_ID.getValue());
        if(serverSettingsId != null)
        {
            String serverSettingIdentifier = serverSettingsId.getText();
            int colonIndex = serverSettingIdentifier.indexOf(':');
            if(colonIndex != -1)
            {
                String serverName = serverSettingIdentifier.substring(0, colonIndex);
                List<Element> subDirectories = getSubDirectories(transport, serverType);
                if(!subDirectories.isEmpty())
                {
                    Element subDirectory;
                    String userId;
                    // The put runs after each pass of the loop body, so each sub-directory's user
                    // id reference is mapped to the same server name. Repeated ids just overwrite
                    // with the same value.
                    for(Iterator subDirectoryIterator = subDirectories.iterator(); subDirectoryIterator.hasNext(); embeddedServersAndUsersToExport.put(userId, serverName))
                    {
                        subDirectory = (Element)subDirectoryIterator.next();
                        // Assumes every sub-directory has a user child. The user's id reference
                        // becomes the map key.
                        userId = subDirectory.element(ProfileConstant.USER.getValue()).attributeValue(ProfileConstant.ID_REF.getValue());
                    }

                } else
                {
                    embeddedServersAndUsersToExport.put("noUserIdExists", serverName);
                }
            }
        }
    }

    /**
     * Returns the FTP or SFTP sub-directory children matching the server type, or an empty list
     * for any other type.
     */
    private List<Element> getSubDirectories(Element transport, String serverType)
    {
        Element subDirectoryElement = transport.element(ProfileConstant.SUB_DIRECTORIES.getValue());
        List<Element> subDirectories = new ArrayList<Element>();
        // For the two embedded types, this assumes the transport has a sub-directories element.
        if("EMBEDDED_FTP".equalsIgnoreCase(serverType))
            subDirectories = subDirectoryElement.elements(ProfileConstant.FTP_SUBDIRECTORY.getValue());
        else
        if("EMBEDDED_SSH".equalsIgnoreCase(serverType))
            subDirectories = subDirectoryElement.elements(ProfileConstant.SFTP_SUBDIRECTORY.getValue());
        return subDirectories;
    }

}
