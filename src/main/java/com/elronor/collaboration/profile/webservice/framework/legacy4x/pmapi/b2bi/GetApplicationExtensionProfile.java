/*
 * Answers requests for Application Extension Profiles under the legacy 4.x PMAPI interface. A
 * request without an ApplicationExtensionProfileName element gets all profiles. A request with
 * that element gets only the profile named by its name attribute, fetched from
 * ApplicationsManager. Either dom4j result is converted to a W3C DOM element for the output, with
 * an OK disposition on success. A B2BiException is logged and becomes an error disposition. Other
 * exceptions go to handleInvokeException, which passes InvalidFormatException and CommandException
 * up to the caller and records anything else as an error disposition.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi;

import com.dalrolia.b2bi.ApplicationsManager;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * @deprecated Application Extension Profiles are deprecated. This class supports the Legacy 4.x PMAPI interface.
 */
@Deprecated
public class GetApplicationExtensionProfile extends Command {
    private static final Logger logger = Logger.getLogger(GetApplicationExtensionProfile.class);

    public static final String DISPOSITION_OK_TITLE = "Application Extension Profile(s) returned";
    public static final String DISPOSITION_ERROR_TITLE = "Error retrieving Application Extension Profile. ";

	/**
	 * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command#invoke(org.dom4j.Element)
	 */
	public OrganizationDataOutput invoke(Element request)
        throws InvalidFormatException, CommandException
	{
		if (logger.isDebugEnabled()) {
			logger.debug("GetApplicationExtensionProfile invoked");
		}
		// A null request is rejected outside the try block, so it is never turned into an error
		// disposition.
		if (request == null) {
			throw new IllegalArgumentException("Request param cannot be null");
		}

		OrganizationDataOutput output = new OrganizationDataOutput();

		try {
            // The OK disposition on the next line is set only when this lookup returns; an
            // exception skips both setters.
            output.setOrganizationData(shouldReturnAllApplicationExtensionProfiles(request) ? getAllApplicationExtensionProfiles() : getApplicationExtensionProfile(request));
            output.setDisposition(new Disposition(DISPOSITION_OK_ID, DISPOSITION_OK_TITLE));
		} catch (B2BiException e) {
            logger.error(DISPOSITION_ERROR_TITLE, e);
            // The error detail joins the title with the exception's toString, giving text that
            // starts "Error retrieving Application Extension Profile. " followed by the exception
            // class and message.
            output.setDisposition(new Disposition(DISPOSITION_ERROR_ID, DISPOSITION_ERROR_TITLE + e.toString()));
        } catch (Exception e) {
            handleInvokeException(e, output, DISPOSITION_ERROR_ID, DISPOSITION_ERROR_TITLE);
		}

		return output;
	}

    /**
     * @param request
     * @return true if request should return all applicationExtensionProfiles
     */
    private boolean shouldReturnAllApplicationExtensionProfiles(Element request)
    {
        // The element is looked up by qualified name in the NS4 namespace, so an element with the
        // same local name in another namespace is not found and the request is treated as asking
        // for all profiles.
        return getApplicationExtensionProfileElement(request) == null;
    }

	/**
	 * @param request
	 * @return applicationExtensionProfile
	 * @throws CommandException
	 * @throws B2BiException
	 */
	private org.w3c.dom.Element getApplicationExtensionProfile(Element request)
        throws CommandException, B2BiException
    {
        String applicationExtensionProfileName = getApplicationExtensionProfileElement(request).attributeValue(ProfileConstant.NAME.getValue());
        if (StringUtil.isNullEmptyOrBlank(applicationExtensionProfileName)) {
            // This CommandException leaves invoke through handleInvokeException, not as a
            // disposition, so a missing or blank name attribute becomes a fault for the caller.
            throw new CommandException("Name required to return Application Extension Profile");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Retrieving Application Extension Profile: " + applicationExtensionProfileName);
        }

		// The name has already passed the blank check, so ApplicationsManager is only asked for a
		// named profile.
		Element applicationExtensionProfile = ApplicationsManager.getApplicationExtensionProfile(applicationExtensionProfileName);
        return ElementUtil.toDomElement(applicationExtensionProfile);
    }

	/**
	 * @return Element
	 */
	private org.w3c.dom.Element getAllApplicationExtensionProfiles()
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Retrieving all Application Extension Profiles");
        }

		Element applicationExtensionProfile = ApplicationsManager.getAllApplicationExtensionsProfile();
        return ElementUtil.toDomElement(applicationExtensionProfile);
    }
}
