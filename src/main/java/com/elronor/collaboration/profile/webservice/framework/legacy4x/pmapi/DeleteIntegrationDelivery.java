/*
 * Handles a PMAPI request to delete an integration delivery, named by the name attribute of the
 * NS4 IntegrationDeliveryName element. After validation it takes a token from
 * ProfileFrameworkTokenUtil, then passes the single name and the integration producer exchange
 * points to the inherited removeApplicationExchanges. Finally it returns the token. It searches
 * the same producer points as the application delivery deletion, and differs only in the element
 * name, messages and the token bracket.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
import com.elronor.collaboration.profile.webservice.framework.util.ProfileFrameworkTokenUtil;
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

@Deprecated
public class DeleteIntegrationDelivery extends Command {

private static final Logger logger =
    Logger.getLogger(DeleteIntegrationDelivery.class);

    /**
     * Text of the "000" disposition, used on its own.
     */
    public static final String DISPOSITION_OK_TITLE = "Integration delivery deleted";
    /**
     * Prefix of each "100" disposition, with a trailing space before the appended detail.
     */
    public static final String DISPOSITION_ERROR_TITLE = "Error deleting integration delivery. ";

    @Override
    public OrganizationDataOutput invoke(final Element request)
        throws InvalidFormatException, CommandException {
        if (logger.isDebugEnabled()) {
            logger.debug("DeleteIntegrationDelivery invoked");
        }
        // A null request throws an unchecked exception instead of yielding a disposition.
        if (request == null) {
            throw new IllegalArgumentException("Request param cannot be null");
        }

        final Element nameElement =
            request.element(new QName("IntegrationDeliveryName", PmapiConstants.NS4_NAMESPACE));
        // Validation happens outside the try block, so these CommandExceptions reach the caller
        // and no token is taken for a malformed request.
        if (nameElement == null) {
            throw new CommandException("Integration Delivery Name element is required");
        }
        final String integrationDeliveryName = nameElement.attributeValue(ProfileConstant.NAME.getValue());
        if (StringUtil.isNullEmptyOrBlank(integrationDeliveryName)) {
            throw new CommandException("Integration Delivery Name is required");
        }

        final OrganizationDataOutput output = new OrganizationDataOutput();
        try {
            // A token is taken before the exchange points are touched. The finally block hands it
            // back on every exit from the try block: on successful removal, on not found, and on
            // either catch.
            ProfileFrameworkTokenUtil.getToken();
            final List<String> toRemove = new LinkedList<>();
            toRemove.add(integrationDeliveryName);
            // A false return is reported as not found with code "100", and a true return is
            // reported as "000".
            if (!removeApplicationExchanges(toRemove,
                ExchangePointManager.getInstance().getIntegrationProducerExchangePoints())) {
                final String message =
                    "could not find"
                        + " an Integration Delivery to delete that matches the"
                        + " friendly name [" + integrationDeliveryName + "]";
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
        } finally {
            ProfileFrameworkTokenUtil.returnToken();
        }
        return output;
    }
}
