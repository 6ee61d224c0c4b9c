/*
 * Imports a metadata profile from a request's MetadataProfileXml element in the B2BMP namespace
 * and reports the result as a disposition. invoke validates the request, reads the import mode,
 * and passes the element to the MetadataProfileApi singleton; success gives code "000", and any
 * exception from the import gives code "100".
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi;

import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.messagingprofile.MetadataProfileApi;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.PmapiConstants;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.QName;

public class SetMetadataProfile extends Command {

	// static logger categoty
	private static final Logger logger = Logger.getLogger(SetMetadataProfile.class);

	public static final String DISPOSITION_OK_TITLE = "Metadata Profile(s) set";
	public static final String DISPOSITION_ERROR_TITLE = "Error setting Metadata Profile(s). ";

	@Override
	public OrganizationDataOutput invoke(Element request) throws InvalidFormatException, CommandException {
		if (logger.isDebugEnabled()) {
			logger.debug("SetMetadataProfile invoked");
		}

		if (request == null) {
			throw new IllegalArgumentException("Request param cannot be null");
		}

		ImportMode importMode = getImportMode(request);

		// The lookup is by qualified name, so an element with this local name in another namespace
		// is not found.
		Element metadataProfileElement = request.element(new QName("MetadataProfileXml", PmapiConstants.B2BMP_NAMESPACE));
		if (metadataProfileElement == null) {
			// This throws out of invoke instead of producing a "100" disposition.
			throw new CommandException("MetadataProfileXml element not found");
		}

		OrganizationDataOutput output = new OrganizationDataOutput();
		try {
			// A fresh details object is made per request; nothing is read back from it here, so
			// the outcome rests only on whether the import throws.
			ImportExportDetails details = new ImportExportDetails();
			MetadataProfileApi.getInstance().importMetadataProfile(metadataProfileElement, details, importMode);
			output.setDisposition(new Disposition("000", DISPOSITION_OK_TITLE));
		} catch (B2BiException e) {
			logger.error(DISPOSITION_ERROR_TITLE, e);
			output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e));
		} catch (Exception e) {
			handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
		}

		return output;
	}
}
