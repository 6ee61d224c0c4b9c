/*
 * Handles a PMAPI request to delete one application delivery. The delivery is named by the name
 * attribute of the ApplicationExtensionProfileName element in the NS4 namespace. invoke checks the
 * request, then passes the name with the integration producer exchange points to the inherited
 * removeApplicationExchanges. It turns the boolean result into a Disposition on a new
 * OrganizationDataOutput. A malformed request throws before any output exists, while a failure
 * during removal is reported through the returned disposition instead.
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

public class DeleteApplicationDelivery extends Command {

private static final Logger logger =
    Logger.getLogger(DeleteApplicationDelivery.class);

    /**
     * On success this text is the entire disposition message, with no detail appended.
     */
    public static final String DISPOSITION_OK_TITLE = "Application delivery deleted";
    /**
     * Prefix of every "100" disposition built here. The trailing space separates it from the
     * appended detail, as in "Error deleting application delivery. could not find an Application
     * Delivery ...".
     */
    public static final String DISPOSITION_ERROR_TITLE = "Error deleting application delivery. ";

    @Override
    public OrganizationDataOutput invoke(final Element request)
        throws InvalidFormatException, CommandException {
        if (logger.isDebugEnabled()) {
            logger.debug("DeleteApplicationDelivery invoked");
        }
        // A null request escapes as an unchecked exception rather than as a disposition.
        if (request == null) {
            throw new IllegalArgumentException("Request param cannot be null");
        }

        final Element nameElement =
            request.element(new QName("ApplicationExtensionProfileName", PmapiConstants.NS4_NAMESPACE));
        // A missing element or a name that StringUtil.isNullEmptyOrBlank rejects throws
        // CommandException before the try block, so the caller gets a fault instead of an
        // OrganizationDataOutput.
        if (nameElement == null) {
            throw new CommandException("Application Delivery Name element is required");
        }
        final String applicationDeliveryName = nameElement.attributeValue(ProfileConstant.NAME.getValue());
        if (StringUtil.isNullEmptyOrBlank(applicationDeliveryName)) {
            throw new CommandException("Application Delivery Name is required");
        }

        final OrganizationDataOutput output = new OrganizationDataOutput();
        try {
            final List<String> toRemove = new LinkedList<>();
            toRemove.add(applicationDeliveryName);
            // removeApplicationExchanges takes a list, so the single name is wrapped in one. A
            // false result becomes code "100" with a not-found message, and a true result becomes
            // "000".
            if (!removeApplicationExchanges(toRemove,
                ExchangePointManager.getInstance().getIntegrationProducerExchangePoints())) {
                final String message =
                    "could not find"
                        + " an Application Delivery to delete that matches the"
                        + " friendly name [" + applicationDeliveryName + "]";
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
