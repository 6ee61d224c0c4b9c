/*
 * Does for integration pickup profiles what SetApplicationDelivery does for delivery profiles. It
 * takes the pickup profile element from the request, imports it with
 * ImportInterchangeCommunityProfile in the request's import mode, and returns an
 * OrganizationDataOutput whose disposition reflects the import. The mode comes from the inherited
 * getImportMode, and REPLACE is run as UPDATE. Argument and lookup failures are thrown before any
 * output exists, while anything raised during the import is caught and handled against code 100.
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
 * SetApplicationPickup command.
 * 
 */
public class SetApplicationPickup extends Command {

    private static final Logger logger = Logger.getLogger(SetApplicationPickup.class);

    /**
     * Used as the disposition text on success. The error title below is put in front of the
     * failure text, which is why it ends with a period and a space.
     */
    public static final String DISPOSITION_OK_TITLE = "Application Extension Pickup(s) set";
    public static final String DISPOSITION_ERROR_TITLE = "Error setting Application Extension Pickup(s). ";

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
            logger.debug("SetApplicationPickup invoked");
        }

        if (request == null) {
            throw new IllegalArgumentException("Request param cannot be null");
        }

        ImportMode importMode = getImportMode(request);
        // REPLACE is treated as UPDATE
        if (ImportMode.REPLACE.equals(importMode))
            importMode = ImportMode.UPDATE;

        // Only a direct child named by ProfileConstant.INTEGRATION_PICKUP_PROFILE in the iipp
        // namespace URI qualifies, whatever prefix the request binds to that URI.
        Element integrationPickupProfileElement = request.element(new QName(ProfileConstant.INTEGRATION_PICKUP_PROFILE.getValue(),
                PmapiConstants.IIPP_NAMESPACE));

        // Raised outside the try, so a missing pickup element reaches the caller as a
        // CommandException rather than as a code 100 disposition.
        if (integrationPickupProfileElement == null) {
            throw new CommandException(ProfileConstant.INTEGRATION_PICKUP_PROFILE.getValue()
                    + " element not found");
        }

        final OrganizationDataOutput output = new OrganizationDataOutput();
        try {

            // The importer is built around the pickup element alone, not the whole request. Its
            // mode is set before importIntegrationPickupProfile runs, so that call uses the
            // adjusted mode.
            final ImportInterchangeCommunityProfile importer = new ImportInterchangeCommunityProfile(
                    integrationPickupProfileElement, null);
            importer.setImportMode(importMode);

            final ImportExportDetails details = importer.importIntegrationPickupProfile();
            // As in SetApplicationDelivery, both titles are passed so the details can select the
            // success or the error text.
            output.setDisposition(toDisposition(details, DISPOSITION_OK_TITLE,
                    DISPOSITION_ERROR_TITLE));
        } catch (final DocumentException e) {
            logger.error(DISPOSITION_ERROR_TITLE, e);
            output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e));
        } catch (final Exception e) {
            // Catching Exception after DocumentException sends every other checked or runtime
            // failure from the try to handleInvokeException. The narrower catch must stay first,
            // or Java rejects it as unreachable.
            handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
        }

        return output;
    }
}
