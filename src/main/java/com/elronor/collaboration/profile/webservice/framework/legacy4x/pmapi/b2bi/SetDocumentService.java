/*
 * Imports a document service profile from a pluggable command request. invoke reads the import
 * mode and finds the DocumentServiceProfile child in the B2B document service namespace. It passes
 * both to the DocumentServiceApi singleton with a new ImportExportDetails. The response carries
 * only a disposition: "000" on success, "100" with the exception text on B2BiException, and
 * handleInvokeException for other exceptions.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi;

import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.messagingprofile.DocumentServiceApi;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.PmapiConstants;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.QName;

public class SetDocumentService extends Command {

    private static final Logger logger =
        Logger.getLogger(SetDocumentService.class);

    public static final String DISPOSITION_OK_TITLE = "Document service(s) set";

    public static final String DISPOSITION_ERROR_TITLE =
        "Error setting document service(s). ";

    /**
     * Executes the SetDocumentService plugin.
     *
     * @throws InvalidFormatException
     */
    @Override
    public OrganizationDataOutput invoke(Element request)
        throws InvalidFormatException, CommandException {

        if (logger.isDebugEnabled())
            logger.debug("SetDocumentService invoked");

        // A null request is thrown before any other work.
        if (request == null) {
            throw new IllegalArgumentException("Request param cannot be null");
        }

        // The mode is read outside the try block, so its failures reach the caller instead of
        // being reported as a disposition.
        ImportMode mode = getImportMode(request);

        // The child must match both the local name and the document service namespace.
        Element messageServiceProfileElement =
        	request.element(new QName("DocumentServiceProfile", PmapiConstants.B2BDS_NAMESPACE));

        // This CommandException is thrown to the caller, where PluggableSetHandler turns it into a
        // ServerException.
        if (messageServiceProfileElement == null) {
            throw new CommandException("DocumentServiceProfile element not found");
        }

        OrganizationDataOutput response = new OrganizationDataOutput();

        try {
        	ImportExportDetails details = new ImportExportDetails();
            // A new ImportExportDetails is passed with the element and the mode for each call.
            DocumentServiceApi.getInstance().importDocumentServiceProfile(
                messageServiceProfileElement, details, mode);
            response.setDisposition(
                new Disposition(
                    "000", DISPOSITION_OK_TITLE));
        } catch (B2BiException e) {
            // A B2BiException from the import is logged and reported as "100" with its toString.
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

        return response;
    }
}
