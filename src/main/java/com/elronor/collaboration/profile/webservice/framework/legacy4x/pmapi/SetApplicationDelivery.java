/*
 * Imports an integration delivery profile carried in a PMAPI request and reports the result as an
 * OrganizationDataOutput. The import mode is read through the inherited getImportMode, with
 * REPLACE run as UPDATE, and the profile element is taken from the request's direct children in
 * the iipp namespace. That element is passed to ImportInterchangeCommunityProfile, and
 * toDisposition turns the resulting ImportExportDetails into the output's disposition. A null
 * request or a missing profile element is thrown to the caller. Failures during the import are
 * handled inside invoke against code 100.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportInterchangeCommunityProfile;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * SetApplicationDelivery command.
 * 
 */
public class SetApplicationDelivery extends Command {

    private static final Logger logger = Logger.getLogger(SetApplicationDelivery.class);

    public static final String DISPOSITION_OK_TITLE = "Application Delivery(s) set";
    public static final String DISPOSITION_ERROR_TITLE = "Error setting Application Delivery(s). ";

    /**
     * invoke.
     *
     * @param request a {@link org.dom4j.Element} object.
     * @return a {@link com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput} object.
     * @throws com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException if any.
     * @throws com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException if any.
     */
    @Override
    public OrganizationDataOutput invoke(Element request) throws InvalidFormatException,
            CommandException {

        if (logger.isDebugEnabled()) {
            logger.debug("SetApplicationDelivery invoked");
        }

        if (request == null) {
            throw new IllegalArgumentException("Request param cannot be null");
        }

        ImportMode importMode = getImportMode(request);
        // REPLACE is treated as UPDATE
        if (ImportMode.REPLACE.equals(importMode))
            importMode = ImportMode.UPDATE;

        // dom4j element(QName) returns the first direct child matching both the local name and the
        // iipp namespace URI, or null. A profile element in another namespace, or nested deeper,
        // is not found.
        Element integrationDeliveryProfileElement = request.element(new QName(ProfileConstant.INTEGRATION_DELIVERY_PROFILE.getValue(),
                PmapiConstants.IIPP_NAMESPACE));

        // This is thrown before the try block, so the CommandException reaches the caller instead
        // of becoming a disposition with code 100.
        if (integrationDeliveryProfileElement == null) {
            throw new CommandException(ProfileConstant.INTEGRATION_DELIVERY_PROFILE.getValue()
                    + " element not found");
        }

        final OrganizationDataOutput output = new OrganizationDataOutput();
        try {

            final ImportInterchangeCommunityProfile importer = new ImportInterchangeCommunityProfile(
                    integrationDeliveryProfileElement, null);
            importer.setImportMode(importMode);

            final ImportExportDetails details = importer.importIntegrationDeliveryProfile();
            output.setDisposition(toDisposition(details, DISPOSITION_OK_TITLE,
                    DISPOSITION_ERROR_TITLE));

        } catch (final DocumentException e) {
            logger.error(DISPOSITION_ERROR_TITLE, e);
            // The title already ends in a period and a space, so the exception's toString text,
            // the class name and then the message, follows it directly in the disposition.
            output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e));
        } catch (final Exception e) {
            handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
        }

        return output;
    }
}
