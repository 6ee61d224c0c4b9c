/*
 * Handles a PMAPI request to delete one application pickup, named by the name attribute of the NS4
 * ApplicationExtensionProfileName element. It follows the same steps as the delivery deletion:
 * validate, then hand the single name to the inherited removeApplicationExchanges. The difference
 * is that it searches the integration consumer exchange points instead of the producer ones. The
 * outcome is written as a Disposition on a new OrganizationDataOutput, and only malformed requests
 * escape as exceptions.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.QName;

public class DeleteApplicationPickup extends Command {

    private static final Logger logger = Logger.getLogger(DeleteApplicationPickup.class);

    /**
     * Used unchanged as the message of the "000" disposition.
     */
    public static final String DISPOSITION_OK_TITLE = "Application pickup deleted";
    /**
     * Prefix of every "100" disposition built here. The trailing space keeps it apart from the
     * appended not-found message or exception text.
     */
    public static final String DISPOSITION_ERROR_TITLE = "Error deleting application pickup. ";

    /*
     * (non-Javadoc)
     *
     * @see
     * com.elronor.collaboration.profile.webservice.framework.legacy4x
     * .pmapi.b2bi.Command#invoke(org.dom4j.Element)
     */
    @Override
    public OrganizationDataOutput invoke(final Element request)
        throws InvalidFormatException, CommandException {
        if (logger.isDebugEnabled()) {
            logger.debug("DeleteApplicationPickup invoked");
        }
        // Null is rejected with an unchecked exception, not reported as a disposition.
        if (request == null) {
            throw new IllegalArgumentException("Request param cannot be null");
        }

        final Element nameElement =
            request.element(new QName("ApplicationExtensionProfileName", PmapiConstants.NS4_NAMESPACE));
        // The element and its name attribute are both validated before the try block, so a
        // CommandException here reaches the caller directly rather than through
        // handleInvokeException.
        if (nameElement == null) {
            throw new CommandException("Application Pickup Name element is required");
        }
        final String applicationPickupName = nameElement.attributeValue(ProfileConstant.NAME.getValue());
        if (StringUtil.isNullEmptyOrBlank(applicationPickupName)) {
            throw new CommandException("Application Pickup Name is required");
        }

        final OrganizationDataOutput output = new OrganizationDataOutput();
        try {
            final List<String> toRemove = new LinkedList<>();
            toRemove.add(applicationPickupName);
            // Only consumer exchange points are searched. A pickup name that exists only among
            // producer points is therefore reported as not found with code "100".
            if (!removeApplicationExchanges(toRemove,
                ExchangePointManager.getInstance().getIntegrationConsumerExchangePoints())) {
                final String message =
                    "could not find an Application Pickup to delete that "
                        + "matches the friendly name [" + applicationPickupName + "]";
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
