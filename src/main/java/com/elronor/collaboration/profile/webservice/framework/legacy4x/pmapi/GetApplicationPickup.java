/*
 * Answers an application pickup query by exporting the integration pickup profile. The profile is
 * either returned whole or pruned down to the one pickup named in the request. invoke chooses the
 * path by whether the request carries the pickup element, then wraps the resulting w3c element in
 * an OrganizationDataOutput with a "000" or "100" disposition. On the single-pickup path the
 * exported dom4j tree is edited in place, in this order: transports are filtered by friendly name,
 * transport servers and users are trimmed to those the kept transport refers to, and raw and PeSIT
 * protocol entries are trimmed to the kept transport's ID. Server names and user IDs pass between
 * these steps in a HashMap filled by getServerNameAndUserIds.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.profile.ExportInterchangeCommunityProfile;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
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

public class GetApplicationPickup extends Command {

   private static final Logger logger = Logger.getLogger(GetApplicationPickup.class);

   public static final String DISPOSITION_OK_TITLE = "Application pickup(s) returned";

   /**
    * Used both as the log message and as the start of the "100" disposition text, which has the
    * exception's toString() appended to it.
    */
   public static final String DISPOSITION_ERROR_TITLE = "Error retrieving application pickup. ";

   /**
    * Message of the B2BiException raised when the export yields no root element or fails with a
    * PartyManagerException.
    */
   public static final String NONE_FOUND = "No application pickups could be found";

   /**
    * Sentinel key put into the server/user map in place of a user ID. When present, it makes
    * removedUnRequestedTransportServersAndUsers drop the whole transport users section instead of
    * filtering it.
    */
   private static final String NO_USER_ID_EXISTS = "noUserIdExists";

   public GetApplicationPickup() {
   }

   @Override
   public OrganizationDataOutput invoke(Element request) throws InvalidFormatException,
         CommandException {
         
      if (logger.isDebugEnabled()) {
         logger.debug("GetApplicationPickup invoked");
      }
      // The null check sits outside the try, so a null request escapes as IllegalArgumentException
      // instead of becoming a "100" disposition.
      if (request == null) {
         throw new IllegalArgumentException("Request param cannot be null");
      }

      OrganizationDataOutput output = new OrganizationDataOutput();

      try {
         // check if the request contains application pickup element.
         // return the profile of app pickup with the name specified
         // if it is not present in the request return the entire
         // application pickup profile (i.e. all app pickups)
         output.setOrganizationData(shouldReturnAllApplicationPickups(request) ? getAllApplicationPickupsProfile()
               : getApplicationPickupProfile(request));

         // "000" is set only after the profile element has been built; any exception skips it, and
         // a catch block sets "100" instead.
         output.setDisposition(new Disposition("000", DISPOSITION_OK_TITLE));

      } catch (B2BiException e) {
         // B2BiException covers the not-found, missing-protocol and export-failure cases. Its text
         // is appended to the disposition so the caller can tell which one occurred.
         logger.error(DISPOSITION_ERROR_TITLE, e);
         output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e.toString()));
      } catch (Exception e) {
         // Everything else, including the CommandException thrown for a blank pickup name, goes to
         // the inherited handler with the same "100" code and title.
         handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
      }

      return output;
   }

   /*
    * Returns true when the request contains no application pickup element.
    */
   private boolean shouldReturnAllApplicationPickups(Element request) {
      boolean returnAllApplicationPickups = false;
      // A null result from the inherited lookup is the only case that selects the return-all path.
      Element applicationPickupElement = getApplicationExtensionProfileElement(request);

      if (applicationPickupElement == null) {
         returnAllApplicationPickups = true;
      }

      return returnAllApplicationPickups;
   }

   private org.w3c.dom.Element getApplicationPickupProfile(Element request)
         throws CommandException, B2BiException {

      // Only reached when shouldReturnAllApplicationPickups found this element, so the lookup is
      // not null here.
      final Element applicationPickupElement = getApplicationExtensionProfileElement(request);
      String applicationPickupName = applicationPickupElement
            .attributeValue(ProfileConstant.NAME.getValue());

      // A pickup element whose name attribute is missing, empty or blank is rejected rather than
      // treated as a request for all pickups.
      if (StringUtil.isNullEmptyOrBlank(applicationPickupName)) {
         throw new CommandException("application pickup name required to return application pickup");
      }

      if (logger.isDebugEnabled()) {
         logger.debug("Retrieving application pickup: " + applicationPickupName);
      }

      try {
         // The call to ExportInterchangeCommunityProfile returns us the entire
         // AppPickupProfile(i.e. All
         // app Pickups). We then filter the 'application pickup'
         // name specified in the request from the data returned back from
         // ExportInterchangeCommunityProfile.
         ExportInterchangeCommunityProfile ecp = new ExportInterchangeCommunityProfile(null, null,
               ProfileConstant.NS_IIPP, ProfileConstant.INTEGRATION_PICKUP_PROFILE, false);
         // Uses the same export settings as getAllApplicationPickupsProfile, so the single-pickup
         // result is a filtered subset of what the return-all path sends.
         ecp.setFilters(true, false, false);
         Element rootElement = ecp.exportIntegrationPickupProfile();

         if (rootElement == null) {
            logger.error(DISPOSITION_ERROR_TITLE + ", rootElement is null.");
            throw new B2BiException(NONE_FOUND);
         }

         Element transports = rootElement.element(ProfileConstant.TRANSPORTS.getValue());
         Element clientRequestedTransport = null;
         String protocolForTransport = null;
         Iterator<Element> transIt = transports.elements().iterator();

         // remove all transports except the one that matches the name
         // taken from the request XML
         while (transIt.hasNext()) {
            Element transport = transIt.next();
            String friendlyName = transport.attributeValue(ProfileConstant.FRIENDLY_NAME
                  .getValue());

            // The match is exact and case-sensitive. If several transports share the requested
            // friendly name, all are kept, but each match overwrites the reference and ID, so the
            // last one in document order drives the server, user and protocol filtering below.
            if (!applicationPickupName.equals(friendlyName)) {
               transports.remove(transport);
            } else {
               clientRequestedTransport = transport;

               protocolForTransport = transport.attributeValue(ProfileConstant.TRANSPORT_ID
                     .getValue());
            }
         }

         // No transport had the requested friendly name.
         if (clientRequestedTransport == null) {
            throw new B2BiException("application pickup [" + applicationPickupName
                  + "] was not found.");
         }

         // A transport matched but has no transport ID attribute, so the protocol lists could not
         // be filtered against it.
         if (protocolForTransport == null) {
            throw new B2BiException("application pickup [" + applicationPickupName
                  + "] is missing a protocol.");
         }
         
         // Must run after the transport loop, because it needs the matched transport element to
         // decide which servers and users to keep.
         removedUnRequestedTransportServersAndUsers(clientRequestedTransport, rootElement);

         Element businessProtocols = rootElement.element(ProfileConstant.BUSINESS_PROTOCOLS
               .getValue());

         // Process Raw protocols if any

         Element rawProtocols = businessProtocols
               .element(ProfileConstant.RAW_PROTOCOL.getValue());

         // Raw protocol entries are kept only if their transport ID equals the kept transport's.
         // For example, with protocolForTransport "T7", an entry with "T7" stays and one with "T9"
         // is removed. The raw container itself stays even if it is left empty.
         if (rawProtocols != null) {
            Iterator<Element> rawProtocolsIt = rawProtocols.elements().iterator();

            while (rawProtocolsIt.hasNext()) {
               final Element transportRef = rawProtocolsIt.next();
               String protocolId = transportRef.attributeValue(ProfileConstant.TRANSPORT_ID
                     .getValue());

               if (!protocolForTransport.equals(protocolId)) {
                  // ok we need to remove this element
                  rawProtocols.remove(transportRef);
               }
            }
         }

         // Process Pesit protocols if any

         Element pesitProtocols = businessProtocols.element(ProfileConstant.PESIT_PROTOCOL
               .getValue());

         // PeSIT entries are filtered by the same transport-ID rule as the raw ones.
         if (pesitProtocols != null) {
            Iterator<Element> pesitIt = pesitProtocols.elements().iterator();

            while (pesitIt.hasNext()) {
               final Element transportRef = pesitIt.next();
               String protocolId = transportRef.attributeValue(ProfileConstant.TRANSPORT_ID
                     .getValue());

               if (!protocolForTransport.equals(protocolId)) {
                  // ok we need to remove this element
                  pesitProtocols.remove(transportRef);
               }
            }

            // protocol list is empty. Lets just remove the element
            if (pesitProtocols.elements().isEmpty()) {
               // Unlike the raw list, an emptied PeSIT container is removed from the business
               // protocols.
               businessProtocols.remove(pesitProtocols);
            }
         }

         // ok lets return the DOM element now that everything has been filtered
         // out of it
         return ElementUtil.toDomElement(rootElement);

      } catch (PartyManagerException e) {
         // The export failure is wrapped with NONE_FOUND and keeps its cause, so invoke reports it
         // as a "100" disposition.
         throw new B2BiException(NONE_FOUND, e);
      }
   }

   /**
    * Returns the exported integration pickup profile unfiltered. A null root and a
    * PartyManagerException both become a NONE_FOUND B2BiException.
    */
   private org.w3c.dom.Element getAllApplicationPickupsProfile() throws B2BiException {

      if (logger.isDebugEnabled()) {
         logger.debug("Retrieving all application pickups");
      }

      try {
         ExportInterchangeCommunityProfile ecp = new ExportInterchangeCommunityProfile(null, null,
               ProfileConstant.NS_IIPP, ProfileConstant.INTEGRATION_PICKUP_PROFILE, false);
         ecp.setFilters(true, false, false);
         Element rootElement = ecp.exportIntegrationPickupProfile();

         if (rootElement == null) {
            logger.error(DISPOSITION_ERROR_TITLE);
            throw new B2BiException(NONE_FOUND);
         }

         return ElementUtil.toDomElement(rootElement);

      } catch (PartyManagerException e) {
         throw new B2BiException(NONE_FOUND, e);
      }
   }
   
   /**
    * Prunes the TRANSPORT_SERVERS and TRANSPORT_USERS sections of rootElement so they hold only
    * what the kept transport refers to. The transport element's name picks a server type by
    * case-insensitive comparison, and MLLP and MLLP over TLS share PLUGGABLE_SERVER. A transport
    * name that matches none of the branches adds nothing to the map.
    */
   private void removedUnRequestedTransportServersAndUsers(Element clientRequestedTransport, Element rootElement) {
      
      // Maps each user ID to its server name, or maps NO_USER_ID_EXISTS to the server name when no
      // user IDs apply. The values are the names of the servers to keep.
      HashMap<String,String> embeddedServersAndUsersToExport = new HashMap<String,String>();

      if (ProfileConstant.FTP_TRANSPORT_CI.getValue().equalsIgnoreCase(clientRequestedTransport.getName())) {
         getServerNameAndUserIds(clientRequestedTransport, embeddedServersAndUsersToExport,
               "EMBEDDED_FTP");
      } else if (ProfileConstant.SFTP_TRANSPORT_CI.getValue().equalsIgnoreCase(clientRequestedTransport.getName())) {
         getServerNameAndUserIds(clientRequestedTransport, embeddedServersAndUsersToExport,
               "EMBEDDED_SSH");
      } else if (ProfileConstant.APISERVER_TRANSPORT.getValue().equalsIgnoreCase(clientRequestedTransport.getName())) {
         getServerNameAndUserIds(clientRequestedTransport, embeddedServersAndUsersToExport,
               "API_HTTP");
      } else if (ProfileConstant.PESIT_TRANSPORT_CI.getValue().equalsIgnoreCase(clientRequestedTransport.getName())) {
         getServerNameAndUserIds(clientRequestedTransport, embeddedServersAndUsersToExport,
               "PESIT");
      } else if (ProfileConstant.PLUGGABLE_SERVER_TRANSPORT_CI.getValue().equalsIgnoreCase(
            clientRequestedTransport.getName())) {
         getServerNameAndUserIds(clientRequestedTransport, embeddedServersAndUsersToExport,
               "PLUGGABLE_SERVER");
      } else if (ProfileConstant.MLLP_TRANSPORT_CI.getValue().equalsIgnoreCase(clientRequestedTransport.getName())
            || ProfileConstant.MLLP_TLS_TRANSPORT_CI.getValue().equalsIgnoreCase(clientRequestedTransport.getName())) {
         getServerNameAndUserIds(clientRequestedTransport, embeddedServersAndUsersToExport,
               "PLUGGABLE_SERVER");
      } else if (ProfileConstant.HTTP_TRANSPORT_CI.getValue().equalsIgnoreCase(clientRequestedTransport.getName())) {
         getServerNameAndUserIds(clientRequestedTransport, embeddedServersAndUsersToExport,
               "HTTP");
      }
      
      // The map stays empty when the transport type is unlisted, has no server settings ID, or has
      // an ID without a colon. In that case both sections are dropped entirely.
      if(embeddedServersAndUsersToExport.isEmpty()) {
         
         rootElement.remove(rootElement.element(ProfileConstant.TRANSPORT_SERVERS
               .getValue()));
         
         rootElement.remove(rootElement.element(ProfileConstant.TRANSPORT_USERS
               .getValue()));
         
         return;
      }
      
      Iterator<Element> tsIterator = rootElement.element(ProfileConstant.TRANSPORT_SERVERS.getValue())
            .elementIterator();

      while (tsIterator.hasNext()) {

         Element transportServer = tsIterator.next();

         String transportServerType = transportServer.attributeValue(ProfileConstant.TYPE
               .getValue());
         
         String transportServerName = transportServer.attributeValue(ProfileConstant.NAME
               .getValue());

         // Need to remove EMBEDDED_SSH,EMBEDDED_FTP,API_HTTP,PESIT,PLUGGABLE_SERVER and MLLP_SERVER transport server if the the transport server 
         // is not required by users
         if (("EMBEDDED_FTP"
               .equalsIgnoreCase(transportServerType)
               || "EMBEDDED_SSH"
                     .equalsIgnoreCase(transportServerType)
                     || "API_HTTP"
                           .equalsIgnoreCase(transportServerType)
                     || "PESIT"
                           .equalsIgnoreCase(transportServerType)
                     || "PLUGGABLE_SERVER".equalsIgnoreCase(transportServerType)
                     || "MLLP_SERVER".equalsIgnoreCase(transportServerType))
               && !embeddedServersAndUsersToExport.values().contains(transportServerName)) {
            // Only servers of the six listed types are candidates for removal, and they are
            // dropped unless their name is one of the map's values; servers of any other type are
            // always kept. For example, the map {alice→ftp1} keeps EMBEDDED_FTP "ftp1" and drops
            // EMBEDDED_SSH "ssh2".
            rootElement.element(ProfileConstant.TRANSPORT_SERVERS.getValue()).remove(
                  transportServer);
         }
      }

      // Without the sentinel key, every map key is a real user ID, so any user whose ID is not a
      // key is removed.
      if(embeddedServersAndUsersToExport.get(NO_USER_ID_EXISTS) == null ) {
         // Need to remove all users if not required
         Iterator<Element> tuIterator = rootElement.element(ProfileConstant.TRANSPORT_USERS.getValue())
               .elementIterator();

         while (tuIterator.hasNext()) {
            Element transportUser = tuIterator.next();
            String userId = transportUser.attributeValue(ProfileConstant.ID.getValue());
            if (embeddedServersAndUsersToExport.get(userId) == null) {
               rootElement.element(ProfileConstant.TRANSPORT_USERS.getValue()).remove(
                     transportUser);
            }
         }
      } else {
         // The sentinel means no user IDs were collected, so no transport user is needed and the
         // whole section goes.
         rootElement
         .remove(rootElement.element(ProfileConstant.TRANSPORT_USERS.getValue()));
      }
   }
   
   /**
    * Fills the map from the transport's server settings ID; the text before the first colon is the
    * server name, so "ftp1:xyz" gives "ftp1". Nothing is added when that element is absent or its
    * text has no colon.
    */
   private void getServerNameAndUserIds(Element transport, HashMap<String,String> embeddedServersAndUsersToExport,String serverType) {
     
      final Element serverSettingsId = transport
            .element(ProfileConstant.SERVER_SETTINGS_ID.getValue());
      
      if (serverSettingsId != null) {
         // The server name is the part before the first colon
         String serverSettingIdentifier = serverSettingsId.getText();

         int colonIndex = serverSettingIdentifier.indexOf(':');
         if (colonIndex != -1) {
            String serverName = serverSettingIdentifier.substring(0, colonIndex);
            // For an FTP or SSH server, get the user names from the
            // subdirectories and add them to the HashMap
            // For the other servers no user ids are collected
            if ("EMBEDDED_FTP"
                  .equalsIgnoreCase(serverType)
                  || "EMBEDDED_SSH"
                        .equalsIgnoreCase(serverType)) {
               // For FTP and SSH, the ID_REF of each subdirectory's USER child becomes a key. Two
               // subdirectories for the same user give a single entry, because map keys are
               // unique.
               List<Element> subDirectories = getSubDirectories(transport, serverType);
               if (subDirectories.isEmpty()) {
                  // No subdirectories means there are no users to keep, so the sentinel records
                  // only the server name.
                  embeddedServersAndUsersToExport.put(NO_USER_ID_EXISTS, serverName);
               } else {
                  Iterator<Element> userIterator = subDirectories.iterator();
                  while (userIterator.hasNext()) {
                     Element user = userIterator.next();
                     String userId = user.element(ProfileConstant.USER.getValue())
                           .attributeValue(ProfileConstant.ID_REF.getValue());
                     embeddedServersAndUsersToExport.put(userId, serverName);
                  }
               }
            } else {
               // Other server types collect no user IDs, only the server name under the sentinel.
               embeddedServersAndUsersToExport.put(NO_USER_ID_EXISTS, serverName);
            }
         }
      }
   }
   
   /**
    * Returns the FTP or SFTP subdirectory children under the transport's subdirectories element,
    * depending on serverType. Any other type gets the empty list; the only callers pass
    * EMBEDDED_FTP or EMBEDDED_SSH.
    */
   private List<Element> getSubDirectories(Element transport, String serverType) {
      Element subDirectoryElement = transport.element(ProfileConstant.SUB_DIRECTORIES
            .getValue());

      List<Element> subDirectories = new ArrayList<Element>();

      if ("EMBEDDED_FTP".equalsIgnoreCase(serverType)) {
         subDirectories = subDirectoryElement.elements(ProfileConstant.FTP_SUBDIRECTORY
               .getValue());
      } else if ("EMBEDDED_SSH"
            .equalsIgnoreCase(serverType)) {
         subDirectories = subDirectoryElement.elements(ProfileConstant.SFTP_SUBDIRECTORY
               .getValue());
      }

      return subDirectories;
   }
}
