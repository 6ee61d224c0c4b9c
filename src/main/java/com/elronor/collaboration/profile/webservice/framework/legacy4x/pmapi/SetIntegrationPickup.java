package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportInterchangeCommunityProfile;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
import com.elronor.collaboration.profile.webservice.framework.util.ProfileFrameworkTokenUtil;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Provides a set for integration api pickups.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class SetIntegrationPickup extends Command {
  private static final Logger logger = Logger.getLogger(SetIntegrationPickup.class);
  /**
   * The error title ends in a space because the exception text is appended to it in the
   * disposition.
   */
  public static final String DISPOSITION_OK_TITLE = "Integration pickup(s) set";
  public static final String DISPOSITION_ERROR_TITLE = "Error setting integration pickup(s). ";
	
  /**
   * Takes the Element containing an integration pickup profile XML element and sets
   * the current set of integration api pickups using the settings in it
   *
   * @param requestElement the Element containing an integration pickup
   *        profile XML element.
   * @return an OrganizationDataOutput containing the Disposition of the import
   * @throws InvalidFormatException on invalid data configuration
   */
  @Override
  public OrganizationDataOutput invoke(Element requestElement) throws InvalidFormatException, CommandException {
    if (logger.isDebugEnabled())
      logger.debug("SetIntegrationPickup invoked");

    // Check for valid request element - throw IllegalArgumentException if null
    if (requestElement == null) {
      throw new IllegalArgumentException("Request param cannot be null");
    }

    // The import mode is read from the request element, so this must follow the null check.
    ImportMode importMode = super.getImportMode(requestElement);

    // Find IntegrationPickupProfile element
    Element profileElement = requestElement.element(new QName(
        ProfileConstant.INTEGRATION_PICKUP_PROFILE.getValue(), PmapiConstants.IIPP_NAMESPACE));
    // This check is outside the try, so a missing pickup profile is thrown to the caller and no
    // disposition is built.
    if (profileElement == null) {
      throw new CommandException(ProfileConstant.INTEGRATION_PICKUP_PROFILE.getValue()
          + " element not found");
    }

    List<String> importingNames = null;
    Collection<ExchangePoint> points = null;

    OrganizationDataOutput output = new OrganizationDataOutput();
    try {
      // The finally block returns this token on every path out of the try.
      ProfileFrameworkTokenUtil.getToken();

      // Get friendly names from the element list.
      importingNames = getFriendlyNamesFromTransportsElement(profileElement);

      // Get list of possibly removed consumer exchange points
      points = ExchangePointManager.getInstance().getIntegrationConsumerExchangePoints();
      // Remove applications from list of removed consumer exchange points
      removeApplicationExchanges(importingNames, points);

      // Create import message and call service method
      ImportInterchangeCommunityProfile importPickupMsg = new ImportInterchangeCommunityProfile(profileElement, null);
      // The import message is built from the same profile element the names came from and takes
      // the mode read at the start.
      importPickupMsg.setImportMode(importMode);
      // The details returned by the import determine the outcome, as in SetApplicationDelivery.
      ImportExportDetails details = importPickupMsg.importIntegrationPickupProfile();
      output.setDisposition(toDisposition(details, DISPOSITION_OK_TITLE, DISPOSITION_ERROR_TITLE));
    }
    catch (DocumentException e) {
      // The disposition text is the title plus the exception's toString(), so the class name and
      // message are both included.
      logger.error(DISPOSITION_ERROR_TITLE, e);
      output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e));
    }
    catch (ExchangePointManagerException e) {
      logger.error(DISPOSITION_ERROR_TITLE, e);
      output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e));
    }
    catch (Exception e) {
      // Any other failure goes to the shared handler with code "100" and the error title.
      handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
    }
    finally{
    	ProfileFrameworkTokenUtil.returnToken();
    }
    return output;
  }
}
