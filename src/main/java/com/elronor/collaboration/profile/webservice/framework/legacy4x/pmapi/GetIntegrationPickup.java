/*
 * Answers a legacy Get request for integration pickups by exporting the integration pickup profile
 * and returning it as a W3C DOM element inside an OrganizationDataOutput. invoke checks whether
 * the request carries an integration pickup element. Without one, the whole exported profile is
 * returned. With one, the export is pruned in place down to the named transport and the raw
 * protocol transport references that point to it. Both paths build the exporter the same way, so a
 * single-pickup result keeps the same root shape as the full one. B2BiException failures are
 * logged and reported in the disposition with code 100, instead of the 000 set on success.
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

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Handler for "Get", {@link com.elronor.collaboration.profile.ProfileConstant#INTEGRATION_PICKUP} elements.  Will either return
 * requested integration pickup, or all integration pickups.
 * 
 *
 * @deprecated This class is for legacy EL 4.x only
 */
@Deprecated
public class GetIntegrationPickup extends Command
{
   /**
    * Logger
    */
   private static final Logger logger = Logger.getLogger(GetIntegrationPickup.class);

   /**
    * Title for "ok" disposition.
    */
   public static final String DISPOSITION_OK_TITLE = "Integration pickup(s) returned";

   /**
    * Title for "error" disposition.
    */
   public static final String DISPOSITION_ERROR_TITLE = "Error retrieving integration pickup. ";

   /**
    * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command#invoke(org.dom4j.Element)
    */
   @Override
   public OrganizationDataOutput invoke(Element request) throws InvalidFormatException, CommandException
   {
      if (logger.isDebugEnabled())
         logger.debug(GetIntegrationPickup.class.getSimpleName() + " invoked");

      // A null request is rejected before the try block, so it propagates as an
      // IllegalArgumentException rather than becoming an error disposition.
      if (request == null)
         throw new IllegalArgumentException("Request param cannot be null");

      OrganizationDataOutput output = new OrganizationDataOutput();
      try
      {
         // Whether the request has an integration pickup element picks the path. The success
         // disposition is set only after the data, so an exception from either path skips it and a
         // catch block sets the error disposition instead.
         output.setOrganizationData(shouldReturnAllIntegrationPickups(request) ?
               getAllIntegrationPickupsProfile() : getIntegrationPickupProfile(request));
         output.setDisposition(new Disposition("000", DISPOSITION_OK_TITLE));
      }
      catch (B2BiException e)
      {
         // B2BiException covers the not-found and export failures raised below, including a
         // wrapped PartyManagerException; its toString text is appended to the error title in the
         // disposition.
         logger.error(DISPOSITION_ERROR_TITLE, e);
         output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e.toString()));
      }
      catch (Exception e)
      {
         // Every other exception goes to the shared handler with the same code and title, such as
         // the CommandException for a missing name.
         handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
      }

      return output;
   }

   /**
    * Determines if should return all integration pickups or a single one.
    * 
    * @param request
    *           client request
    * @return true if should return all integration pickups; false if should return single integration pickup
    */
   private boolean shouldReturnAllIntegrationPickups(Element request)
   {
      // No pickup element in the request means the caller asked for every pickup.
      return (getIntegrationPickupElement(request) == null);
   }

   /**
    * Gets integration pickup profile represented as DOM Element.
    * 
    * @param request
    *           client request
    * @return Element with integration pickup profile
    * @throws CommandException
    * @throws B2BiException
    */
   private org.w3c.dom.Element getIntegrationPickupProfile(Element request) throws CommandException,
         B2BiException
   {
      // get friendly name
      String integrationPickupName =
            getIntegrationPickupElement(request).attributeValue(ProfileConstant.NAME.getValue());

      // A blank or absent name attribute is rejected; invoke's generic catch turns this
      // CommandException into an error disposition.
      if (StringUtil.isNullEmptyOrBlank(integrationPickupName))
         throw new CommandException("Integration pickup name required to return integration pickup");
      if (logger.isDebugEnabled())
         logger.debug("Retrieving integration pickup: " + integrationPickupName);

      try
      {
         // Built the same way as in getAllIntegrationPickupsProfile, so pruning starts from the
         // full export of every pickup.
         ExportInterchangeCommunityProfile ecp =
               new ExportInterchangeCommunityProfile(null, null, ProfileConstant.NS_IIPP,
                     ProfileConstant.INTEGRATION_PICKUP_PROFILE, false);
         ecp.setFilters(true, false, false);

         Element rootElement = ecp.exportIntegrationPickupProfile();
         // A null export is treated as nothing to return, not as an empty profile.
         if (rootElement == null)
         {
            logger.error("Error exporting integration pickup profiles, rootElement is null.");
            throw new B2BiException("No integration pickups could be found");
         }

         // get all transport profiles, remove all but this transport
         Element transports = rootElement.element(ProfileConstant.TRANSPORTS.getValue());
         String protocolForTransport = null;
         // Walks the transports and removes each visited one whose friendly name differs from the
         // requested name; a match records its transport id. If several transports share the name,
         // the last one visited supplies the id. Example: with transports A and B and request name
         // B, A is removed and B's transport id is recorded.
         for (Object obj : transports.elements())
         {
            Element transport = (Element) obj;
            if (!integrationPickupName.equals(transport
                  .attributeValue(ProfileConstant.FRIENDLY_NAME.getValue())))
            {
               transports.remove(transport);
            }
            else
               protocolForTransport = transport.attributeValue(ProfileConstant.TRANSPORT_ID.getValue());
         }
         // Still null means no visited transport had the requested name, so the request fails as
         // not found rather than returning an empty transports list.
         if (protocolForTransport == null)
            throw new B2BiException("integration pickup [" + integrationPickupName + "] was not found.");

         // remove out all transport references for raw protocols not for this transport
         Element bizProtos = rootElement.element(ProfileConstant.BUSINESS_PROTOCOLS.getValue());
         Element rawProtos = bizProtos.element(ProfileConstant.RAW_PROTOCOL.getValue());
         // Removes each visited raw protocol child whose transport reference attribute differs
         // from the transport id recorded above, so references to other pickups are dropped from
         // the result.
         for (Object obj : rawProtos.elements())
         {
            Element transportRef = (Element) obj;
            if (!protocolForTransport.equals(transportRef.attributeValue(ProfileConstant.TRANSPORT_REF
                  .getValue())))
               rawProtos.remove(transportRef);
         }

         // The pruned dom4j tree is converted to the W3C DOM form that the output bean carries.
         return ElementUtil.toDomElement(rootElement);
      }
      catch (PartyManagerException e)
      {
         // Wrapping in B2BiException routes party manager failures to invoke's B2BiException
         // branch, with the cause kept.
         throw new B2BiException("No integration pickups could be found", e);
      }
   }

   /**
    * Gets all integration picukp profiles represented as DOM Element.
    * 
    * @return Element with all integration pickup profiles
    * @throws B2BiException
    */
   private org.w3c.dom.Element getAllIntegrationPickupsProfile() throws B2BiException
   {
      if (logger.isDebugEnabled())
         logger.debug("Retrieving all integration pickups");

      try
      {
         ExportInterchangeCommunityProfile ecp =
               new ExportInterchangeCommunityProfile(null, null, ProfileConstant.NS_IIPP,
                     ProfileConstant.INTEGRATION_PICKUP_PROFILE, false);
         ecp.setFilters(true, false, false);

         Element rootElement = ecp.exportIntegrationPickupProfile();
         // Unlike the single-pickup path, the full export is returned without pruning.
         if (rootElement == null)
         {
            logger.error("Error exporting integration pickup profiles");
            throw new B2BiException("No integration pickups could be found");
         }

         return ElementUtil.toDomElement(rootElement);
      }
      catch (PartyManagerException e)
      {
         throw new B2BiException("No integration pickups could be found", e);
      }
   }
}
