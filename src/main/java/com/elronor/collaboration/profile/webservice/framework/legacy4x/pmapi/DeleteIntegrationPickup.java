/*
 * Handles a PMAPI request to delete integration pickups, named by the name attribute of the NS4
 * IntegrationPickupName element. Unlike the other delete commands, it removes the matches itself.
 * It walks the integration consumer exchange points and calls remove on each one whose friendly
 * name equals the requested name. A flag records whether anything was removed, and that flag
 * chooses between a "000" and a "100" Disposition on a new OrganizationDataOutput. Malformed
 * requests throw before the output is built.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.QName;

@Deprecated
public class DeleteIntegrationPickup extends Command {

    private static final Logger logger =
        Logger.getLogger(DeleteIntegrationPickup.class);

    /**
     * Text of the "000" disposition, used without additions.
     */
    public static final String DISPOSITION_OK_TITLE = "Integration pickup deleted";
    /**
     * Prefix of each "100" disposition, ending in a space before the appended detail.
     */
    public static final String DISPOSITION_ERROR_TITLE = "Error deleting integration pickup. ";

    /*
     * (non-Javadoc)
     * @see
     * com.elronor.collaboration.profile.webservice.framework.legacy4x
     * .pmapi.b2bi.Command#invoke(org.dom4j.Element)
     */
    @Override
    public OrganizationDataOutput invoke(final Element request)
        throws InvalidFormatException, CommandException {
        if (logger.isDebugEnabled()) {
            logger.debug("DeleteIntegrationPickup invoked");
        }
        if (request == null) {
            // A null request is rejected with an unchecked exception, not a disposition.
            throw new IllegalArgumentException("Request param cannot be null");
        }

        final Element nameElement =
            request.element(new QName("IntegrationPickupName", PmapiConstants.NS4_NAMESPACE));
        if (nameElement == null) {
            // These checks run before the try block, so a missing element or rejected name reaches
            // the caller as a CommandException.
            throw new CommandException("Integration Pickup Name element is required");
        }
        final String integrationPickupName = nameElement.attributeValue(ProfileConstant.NAME.getValue());
        if (StringUtil.isNullEmptyOrBlank(integrationPickupName)) {
            throw new CommandException("Integration Pickup Name is required");
        }

        final OrganizationDataOutput output = new OrganizationDataOutput();
        try {
            // This flag stays false unless at least one exchange point matches. An empty consumer
            // list therefore ends in the not-found disposition.
            boolean removed = false;
            for (final ExchangePoint ep : ExchangePointManager.getInstance().getIntegrationConsumerExchangePoints()) {
                // equals is called on the validated non-null name, so an exchange point with a
                // null friendly name just fails to match. The comparison is exact and
                // case-sensitive.
                if (integrationPickupName.equals(ep.getFriendlyName())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Deleting integration pickup ExchangePoint " + ep);
                    }
                    // The loop has no break, so every match is removed. For example, two pickups
                    // both named "In" are both deleted, and the caller still gets a single "000".
                    ep.remove();
                    removed = true;
                }
            }
            // Not finding a match is not an exception. It is reported as code "100" with the name
            // quoted in the message.
            if (!removed) {
                final String message =
                    "could not find"
                        + " an Integration Pickup to delete that matches the"
                        + " friendly name [" + integrationPickupName + "]";
                if (logger.isInfoEnabled()) {
                    logger.info(message);
                }
                output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + message));
            } else {
                output.setDisposition(new Disposition("000", DISPOSITION_OK_TITLE));
            }
        } catch (final ExchangePointManagerException epme) {
            logger.error(DISPOSITION_ERROR_TITLE, epme);
            output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + epme));
        } catch (final Exception e) {
            handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
        }
        return output;
    }
}
