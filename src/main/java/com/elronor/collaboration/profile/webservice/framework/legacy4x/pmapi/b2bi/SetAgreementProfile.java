/*
 * Imports an agreements profile carried in a pluggable command request. invoke reads the import
 * mode and finds the AgreementsProfile child in the B2B agreement namespace. It passes both to the
 * AgreementsProfile singleton along with a new ImportExportDetails. The response carries only a
 * disposition: "000" on success, "100" with the exception text on B2BiException, and
 * handleInvokeException for anything else.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi;

import com.elronor.collaboration.agreements.AgreementsProfile;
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

public class SetAgreementProfile extends Command {

    private static final Logger logger =
        Logger.getLogger(SetAgreementProfile.class);

    public static final String DISPOSITION_OK_TITLE = "Agreement(s) set";

    public static final String DISPOSITION_ERROR_TITLE =
        "Error setting agreement(s). ";

    /**
     * Executes the SetAgreementProfile plugin.
     *
     * @throws InvalidFormatException
     */
    @Override
    public OrganizationDataOutput invoke(Element request)
        throws InvalidFormatException, CommandException {

        if (logger.isDebugEnabled())
            logger.debug("SetAgreementProfile invoked");

        // A null request is thrown before the import mode is read.
        if (request == null) {
            throw new IllegalArgumentException("Request param cannot be null");
        }

        // The mode lookup and the element lookup run before the try block. Their failures,
        // including the missing-element CommandException below, are thrown to the caller instead
        // of becoming a disposition.
        ImportMode mode = getImportMode(request);

        // The child must match both local name and namespace; an AgreementsProfile in another
        // namespace counts as missing.
        Element messageServiceProfileElement =
        	request.element(new QName("AgreementsProfile", PmapiConstants.B2BAGREEMENT_NAMESPACE));

        if (messageServiceProfileElement == null) {
            throw new CommandException("AgreementsProfile element not found");
        }

        OrganizationDataOutput response = new OrganizationDataOutput();

        try {
        	// A new ImportExportDetails is created for each call and passed to the import.
        	ImportExportDetails details = new ImportExportDetails();
            AgreementsProfile.getInstance()
                .importAgreementsProfile(
                	messageServiceProfileElement, details, mode);
            response.setDisposition(
                new Disposition(
                    "000", DISPOSITION_OK_TITLE));
        } catch (B2BiException e) {
            logger.error(DISPOSITION_ERROR_TITLE, e);
            // Concatenating the exception uses its toString, as the get commands do explicitly.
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

        // No organization data is set on success; only the disposition reports the outcome.
        return response;
    }
}
