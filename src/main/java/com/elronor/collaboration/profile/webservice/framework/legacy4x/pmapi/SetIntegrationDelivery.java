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
 * Provides a set for integration api deliveries.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class SetIntegrationDelivery extends Command {
  private static final Logger logger = Logger.getLogger(SetIntegrationDelivery.class);
  /**
   * Both titles go into the Disposition. The error title ends in a space because the exception
   * text is appended to it, as in "Error setting integration delivery(s). " + e.
   */
  public static final String DISPOSITION_OK_TITLE = "Integration delivery(s) set";
  public static final String DISPOSITION_ERROR_TITLE = "Error setting integration " +
      "delivery(s). ";

  /**
   * Takes the Element containing an integration delivery profile XML element and
   * sets the current set of integration api deliveries using the settings
   * in it
   *
   * @param requestElement the Element containing an integration delivery
   *        profile XML element
   * @return an OrganizationDataOutput containing the Disposition of the import
   * @throws InvalidFormatException on invalid data configuration
   */
  @Override
  public OrganizationDataOutput invoke(Element requestElement)
      throws InvalidFormatException, CommandException {
    if (logger.isDebugEnabled())
      logger.debug("SetIntegrationDelivery invoked");

    // Check for valid request element - throw IllegalArgumentException if null
    if (requestElement == null) {
      throw new IllegalArgumentException("Request param cannot be null");
    }

    // The import mode is read from the request element itself, so the null check above has to come
    // first.
    ImportMode importMode = super.getImportMode(requestElement);

    // Find IntegrationDeliveryProfile element
    Element profileElement = requestElement.element(new QName(ProfileConstant.INTEGRATION_DELIVERY_PROFILE.getValue(),
        PmapiConstants.IIPP_NAMESPACE));
    // This check sits outside the try, so a missing profile element reaches the caller as a
    // CommandException and no disposition is built.
    if (profileElement == null) {
      throw new CommandException(ProfileConstant.INTEGRATION_DELIVERY_PROFILE.getValue() + " element not found");
    }

    List<String> importingNames = null;
    Collection<ExchangePoint> points = null;

    // Code "000" marks success and "100" marks failure in every branch below.
    OrganizationDataOutput output = new OrganizationDataOutput();
    try {
      // The finally block returns this token on every path out of the try, whether it succeeds or
      // fails.
      ProfileFrameworkTokenUtil.getToken();
// Get friendly names from the element list.
      Element orgProfile = profileElement.element(new QName(ProfileConstant.ORGANIZATION_PROFILE.getValue(), PmapiConstants.COP_NAMESPACE));
      // This throw is inside the try, so unlike the check above it is caught by the Exception
      // catch-all and handed to handleInvokeException instead of leaving invoke directly.
      if (orgProfile == null) {
        throw new CommandException(ProfileConstant.ORGANIZATION_PROFILE.getValue() + " element not found");
      }
      // Delivery names come from the nested organization profile in the COP namespace, while the
      // pickup command reads them from its profile element directly.
      importingNames = getFriendlyNamesFromTransportsElement(orgProfile);

      // Get list of possibly removed producer exchange points
      points = ExchangePointManager.getInstance().getIntegrationProducerExchangePoints();
      // Remove applications from list of removed producer exchange points

      removeApplicationExchanges(importingNames, points);

      // Create import message and call service method
      ImportInterchangeCommunityProfile importDeliverMsg = new ImportInterchangeCommunityProfile(orgProfile, null);
      // The import message is built from the organization profile, not the outer profile element.
      importDeliverMsg.setImportMode(importMode);
      // The details returned by the import determine the outcome, as in SetApplicationDelivery.
      ImportExportDetails details = importDeliverMsg.importIntegrationDeliveryProfile();
      output.setDisposition(toDisposition(details, DISPOSITION_OK_TITLE, DISPOSITION_ERROR_TITLE));
    }
    catch (DocumentException e) {
      // The disposition text is the error title followed by the exception's toString(), which
      // gives its class name and message.
      logger.error(DISPOSITION_ERROR_TITLE, e);
      output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e));
    }
    catch (ExchangePointManagerException e) {
      logger.error(DISPOSITION_ERROR_TITLE, e);
      output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e));
    }
    catch (Exception e) {
      // Any other failure, including a missing organization profile, goes to the shared handler
      // with code "100" and the error title.
      handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
    }
    finally{
	    ProfileFrameworkTokenUtil.returnToken();   
    }
	  return output;
  }
}
