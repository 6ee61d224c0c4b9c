/*
 * Imports an application extensions profile from a pluggable command request, storing it as
 * exchange points through ApplicationsManager. invoke reads the import mode and finds the
 * ApplicationExtensions child in the application extension namespace. It passes both to the static
 * import with a new ImportExportDetails. The response holds only a disposition: "000" on success,
 * "100" with the exception text on B2BiException, and handleInvokeException for other exceptions.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi;

import com.dalrolia.b2bi.ApplicationsManager;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.PmapiConstants;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.QName;

@Deprecated
public class SetApplicationExtensionProfile extends Command {

    private static final Logger logger =
        Logger.getLogger(SetApplicationExtensionProfile.class);

    /**
     * Disposition titles; the error title's trailing space separates it from the appended
     * exception text.
     */
    public static final String DISPOSITION_OK_TITLE =
        "Application Extension Profile(s) set";

    public static final String DISPOSITION_ERROR_TITLE =
        "Error setting Application Extension Profile(s). ";

    /**
     * Executes the SetApplicationExtensionProfile plugin.
     * @throws InvalidFormatException
     */
    @Override
    public OrganizationDataOutput invoke(Element request)
        throws InvalidFormatException, CommandException {

        if (logger.isDebugEnabled())
            logger.debug("SetApplicationExtensionProfile invoked");

        // A null request is rejected before the import mode is read.
        if (request == null) {
            throw new IllegalArgumentException("Request param cannot be null");
        }

        // The mode lookup runs outside the try block, so its exceptions reach the caller instead
        // of a disposition.
        ImportMode mode = getImportMode(request);

        Element applicationExtensionsElement =
            request.element(
                new QName(
                    "ApplicationExtensions",
                    PmapiConstants.B2BAE_NAMESPACE));
        // A missing child, including one in a different namespace, throws a CommandException to
        // the caller. PluggableSetHandler turns it into a ServerException.
        if (applicationExtensionsElement == null) {
            throw new CommandException(
                "ApplicationExtensions element not found");
        }

        OrganizationDataOutput response = new OrganizationDataOutput();

        try {
        	ImportExportDetails details = new ImportExportDetails();
            // The import is static and writes the extensions as exchange points using the
            // requested mode.
            ApplicationsManager.importApplicationExtensionsProfileAsExchangePoints(
            		applicationExtensionsElement, details, mode);
            response.setDisposition(new Disposition(
                "000",
                DISPOSITION_OK_TITLE));
        } catch (B2BiException e) {
            // A B2BiException is logged and reported as "100" with its toString appended.
            logger.error(DISPOSITION_ERROR_TITLE, e);
            response.setDisposition(
                new Disposition(
                    "100",
                    DISPOSITION_ERROR_TITLE + e));
        } catch (Exception e) {
            // Catch everything.
            handleInvokeException(
                e, response, "100",
                DISPOSITION_ERROR_TITLE);
        }

        // On success the response carries only the disposition, with no organization data.
        return response;
    }
}
