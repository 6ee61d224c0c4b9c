/*
 * Returns agreements for a request. If the request has no AgreementsProfile element, it returns
 * every agreement; otherwise it returns only the agreement named by that element's name attribute.
 * The chosen result is converted from a dom4j element to a W3C DOM element and placed in the
 * output with an OK disposition. A B2BiException becomes an error disposition. Any other exception
 * goes through handleInvokeException, which rethrows InvalidFormatException and CommandException
 * and turns everything else into an error disposition.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.agreements.AgreementsProfile;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * PMAPI Command used for getting the Agreements Profile.
 */
public class GetAgreementProfile extends Command {
    private static final Logger logger = Logger.getLogger(GetAgreementProfile.class);

	public static final String DISPOSITION_OK_TITLE = "Agreement(s) returned";
	public static final String DISPOSITION_ERROR_TITLE = "Error retrieving agreement. ";

	/**
	 * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command#invoke(org.dom4j.Element)
	 */
	public OrganizationDataOutput invoke(Element request) throws InvalidFormatException, CommandException
	{
		if( logger.isDebugEnabled() ){
			logger.debug("GetAgreementProfile invoked");
		}
		// This check runs before the try block, so a null request reaches the caller as
		// IllegalArgumentException and is not turned into a disposition.
		if( request == null ){
			throw new IllegalArgumentException("Request param cannot be null");
		}

		OrganizationDataOutput output = new OrganizationDataOutput();

		try {
            // If either fetch throws, setOrganizationData is never called and the OK disposition
            // is skipped, so the output carries only the error disposition set in a catch block.
            output.setOrganizationData(shouldReturnAllAgreements(request) ? getAllAgreementsProfile() : getAgreementProfile(request));
            output.setDisposition(new Disposition(DISPOSITION_OK_ID, DISPOSITION_OK_TITLE));
		} catch (B2BiException e) {
            logger.error(DISPOSITION_ERROR_TITLE, e);
            // The detail text is the title followed by the exception's toString, so it begins
            // "Error retrieving agreement. " and continues with the exception class and its
            // message.
            output.setDisposition(new Disposition(DISPOSITION_ERROR_ID, DISPOSITION_ERROR_TITLE + e.toString()));
        } catch (Exception e) {
            handleInvokeException(e, output, DISPOSITION_ERROR_ID, DISPOSITION_ERROR_TITLE);
        }

        return output;
	}

    /**
     * @param request
     * @return true if request should return all agreements
     */
    private boolean shouldReturnAllAgreements(Element request)
    {
        // Only the presence of the element matters here. An AgreementsProfile element whose name
        // is blank still takes the single-agreement path and fails there.
        return getAgreementElement(request) == null;
    }

	/**
	 * @param request
	 * @return agreement
	 * @throws CommandException
	 * @throws B2BiException
	 */
	private org.w3c.dom.Element getAgreementProfile(Element request) throws CommandException, B2BiException
    {
        String agreementName = getAgreementElement(request).attributeValue(ProfileConstant.NAME.getValue());
        if (StringUtil.isNullEmptyOrBlank(agreementName)) {
            // Thrown inside invoke's try block and rethrown by handleInvokeException, so a blank
            // name reaches the caller as CommandException rather than as an error disposition.
            throw new CommandException("Agreement name required to return agreement");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Retrieving agreement: " + agreementName);
        }

		Element agreement = AgreementsProfile.getInstance().getAllAgreementsProfile(agreementName);
        return ElementUtil.toDomElement(agreement);
    }

	/**
	 * @return agreement
	 */
	private org.w3c.dom.Element getAllAgreementsProfile()
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Retrieving all agreements");
        }


		Element agreement = AgreementsProfile.getInstance().getAllAgreementsProfile();
        return ElementUtil.toDomElement(agreement);
    }
}
