/*
 * Answers an integration delivery query by exporting the integration delivery profile. The profile
 * is returned whole or pruned to the one transport named in the request, and in both cases its
 * content is wrapped in an organization profile element. invoke picks the path by whether the
 * request carries the delivery element and wraps the w3c result in an OrganizationDataOutput with
 * a "000" or "100" disposition. Pruning edits the exported dom4j tree in place: first transports
 * by friendly name, then every business protocol's transport references by the kept transport's
 * ID. Finally, reinsertOrganizationProfileElement regroups the root's children.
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

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * This class exports application delivery profiles, referred to here as integration deliveries.
 */

@Deprecated
public class GetIntegrationDelivery extends Command {

   private static final Logger logger = Logger.getLogger(GetIntegrationDelivery.class);

   public static final String DISPOSITION_OK_TITLE = "Integration delivery(s) returned";

   public static final String DISPOSITION_ERROR_TITLE = "Error retrieving integration delivery. ";

   public static final String NONE_FOUND = "No application deliveries could be found";

   public GetIntegrationDelivery() {
   }

   @Override
   public OrganizationDataOutput invoke(Element request) throws InvalidFormatException,
         CommandException {
         
      if (logger.isDebugEnabled()) {
         logger.debug("GetIntegrationDelivery invoked");
      }
      if (request == null) {
         // Thrown outside the try, so a null request is not turned into a "100" disposition.
         throw new IllegalArgumentException("Request param cannot be null");
      }

      OrganizationDataOutput output = new OrganizationDataOutput();

      try {
         // return all integration deliveries unless the request names one
         output.setOrganizationData(shouldReturnAllIntegrationDeliveries(request) ? getAllIntegrationDeliveriesProfile()
               : getIntegrationDeliveryProfile(request));

         output.setDisposition(new Disposition("000", DISPOSITION_OK_TITLE));

      } catch (B2BiException e) {
         logger.error(DISPOSITION_ERROR_TITLE, e);
         output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e.toString()));
      } catch (Exception e) {
         // The CommandException thrown for a blank delivery name lands here rather than in the
         // B2BiException branch.
         handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
      }

      return output;
   }

   private boolean shouldReturnAllIntegrationDeliveries(Element request) {
      boolean returnAllIntegrationDeliveries = true;

      // A null result from the inherited lookup is the only case that selects the return-all path.
      Element integrationDeliveryElement = getIntegrationDeliveryElement(request);

      if (integrationDeliveryElement != null) {
         returnAllIntegrationDeliveries = false;
      }

      return returnAllIntegrationDeliveries;
   }

   private org.w3c.dom.Element getIntegrationDeliveryProfile(Element request)
         throws CommandException, B2BiException {

      // Called only after the delivery element was found, so the lookup is not null here.
      String integrationDeliveryName = getIntegrationDeliveryElement(request).attributeValue(
            ProfileConstant.NAME.getValue());

      // A missing, empty or blank name attribute is rejected rather than treated as a request for
      // all deliveries.
      if (StringUtil.isNullEmptyOrBlank(integrationDeliveryName)) {
         throw new CommandException(
               "Integration delivery name required to return integration delivery");
      }

      if (logger.isDebugEnabled()) {
         logger.debug("Retrieving integration delivery: " + integrationDeliveryName);
      }

      try {
         // The call to ExportInterchangeCommunityProfile returns us the entire IntegrationDeliveryProfile
         // (i.e. All Integration Deliveries). We then filter the 'integration delivery'
         // name specified in the request from the data returned back from
         // ExportInterchangeCommunityProfile.
         ExportInterchangeCommunityProfile ecp = new ExportInterchangeCommunityProfile(null, null,
               ProfileConstant.NS_IIPP, ProfileConstant.INTEGRATION_DELIVERY_PROFILE, false);
         ecp.setFilters(true, false, false);
         Element rootElement = ecp.exportIntegrationDeliveryProfile();

         if (rootElement == null) {
            logger.error(DISPOSITION_ERROR_TITLE);
            throw new B2BiException(NONE_FOUND);
         }

         String protocolForTransport = null;
         Element transports = rootElement.element(ProfileConstant.TRANSPORTS.getValue());
         Iterator transIt = transports.elements().iterator();

         // remove all transports except the one that matches the name
         // taken from the request XML
         while (transIt.hasNext()) {
            final Element transport = (Element) transIt.next();

            String friendlyName = transport.attributeValue(ProfileConstant.FRIENDLY_NAME
                  .getValue());

            // The match is exact and case-sensitive. If several transports match, all are kept,
            // and the last one's transport ID is the one used below.
            if (!integrationDeliveryName.equals(friendlyName)) {
               transports.remove(transport);
            } else {
               protocolForTransport = transport.attributeValue(ProfileConstant.TRANSPORT_ID
                     .getValue());
            }
         }

         // Reports "not found" both when no transport matched and when the matching transport
         // lacks a transport ID attribute.
         if (protocolForTransport == null) {
            throw new B2BiException("integration delivery [" + integrationDeliveryName
                  + "] was not found.");
         }

         final Element bizProtoElement = rootElement.element(ProfileConstant.BUSINESS_PROTOCOLS
               .getValue());

         Iterator protocolsElementIt = null;
         List protocolsElements = null;

         // only keep the transport refs that point to
         // the requested transport
         protocolsElements = bizProtoElement.elements();

         if (protocolsElements != null) {
            protocolsElementIt = protocolsElements.iterator();

            while (protocolsElementIt.hasNext()) {

               final Element protocolsElement = (Element) protocolsElementIt.next();

               Iterator transportIt = protocolsElement.elements().iterator();

               while (transportIt.hasNext()) {
                  final Element transportRefElement = (Element) transportIt.next();
                  String transportRef = transportRefElement
                        .attributeValue(ProfileConstant.TRANSPORT_REF.getValue());

                  // Each reference's TRANSPORT_REF attribute is compared with the kept transport's
                  // TRANSPORT_ID. For example, with "T7" kept, a reference to "T9" is removed;
                  // references without the attribute are removed too.
                  if (!protocolForTransport.equals(transportRef)) {
                     protocolsElement.remove(transportRefElement);
                  }
               }

            }

         }

         // Regrouping happens after filtering, so the filter loops can still find TRANSPORTS and
         // BUSINESS_PROTOCOLS directly under the root.
         return ElementUtil.toDomElement(reinsertOrganizationProfileElement(rootElement));

      } catch (PartyManagerException e) {
         logger.warn("exception from ExportInterchangeCommunityProfile", e);
         // The PartyManagerException is only logged; the B2BiException raised here carries no
         // cause.
         throw new B2BiException(NONE_FOUND);
      }
   }

   private org.w3c.dom.Element getAllIntegrationDeliveriesProfile() throws B2BiException {

      if (logger.isDebugEnabled()) {
         logger.debug("Retrieving all integration deliveries");
      }

      try {
         ExportInterchangeCommunityProfile ecp = new ExportInterchangeCommunityProfile(null, null,
               ProfileConstant.NS_IIPP, ProfileConstant.INTEGRATION_DELIVERY_PROFILE, false);

         ecp.setFilters(true, false, false);
         Element rootElement = ecp.exportIntegrationDeliveryProfile();

         if (rootElement == null) {
            logger.error(DISPOSITION_ERROR_TITLE);
            throw new B2BiException(NONE_FOUND);
         }

         // The return-all result gets the same organization profile wrapping as the filtered
         // result.
         return ElementUtil.toDomElement(reinsertOrganizationProfileElement(rootElement));

      } catch (PartyManagerException e) {
         logger.warn("exception from ExportInterchangeCommunityProfile", e);
         throw new B2BiException(NONE_FOUND);
      }
   }

   /**
    * Moves every current child of rootElement into a new ORGANIZATION_PROFILE element and appends
    * that element to rootElement. The result is root → organization profile → former children, and
    * the same root object is returned.
    */
   private Element reinsertOrganizationProfileElement(Element rootElement) {
      List integrationDeliveryProfileContents = rootElement.elements();
      // Move the contents of the root into an organization profile element
      // so the response has the organization profile structure
      Element orgProfileElement = getProfileIoUtil().createCopElement(
            ProfileConstant.ORGANIZATION_PROFILE);
      // The new element is appended only after this loop, so it is never among the children moved
      // into itself.
      for (Iterator iterator = integrationDeliveryProfileContents.iterator(); iterator.hasNext();) {
         Element integrationDeliveryProfileSubElement = (Element) iterator.next();
         // Each child is detached before it is added, because dom4j refuses to add an element that
         // still has a parent.
         rootElement.remove(integrationDeliveryProfileSubElement);      
         orgProfileElement.add(integrationDeliveryProfileSubElement);    
      }
      rootElement.add(orgProfileElement);
      return rootElement;
   }

}
