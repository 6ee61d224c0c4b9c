/*
 * Returns metadata profiles for a pluggable command, either one by name or all of them. invoke
 * looks for a metadata profile element in the request. If there is none, it returns every profile;
 * if there is one, it returns the profile named by that element's name attribute. Both paths fetch
 * dom4j elements from the MetadataProfileApi singleton, convert them to W3C elements and set a
 * "000" disposition. A B2BiException gives "100", and other exceptions go to
 * handleInvokeException.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.messagingprofile.MetadataProfileApi;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class GetMetadataProfile extends Command {

    private static final Logger logger =
        Logger.getLogger(GetMetadataProfile.class);

    /**
     * Title of the success disposition; it is shared by the single-profile and all-profiles paths.
     */
    public static final String DISPOSITION_OK_TITLE =
        "Metadata Profile(s) returned";

    /**
     * Error title, with a trailing space before the appended exception text.
     */
    public static final String DISPOSITION_ERROR_TITLE =
        "Error retrieving Metadata Profile. ";

    /**
     * Executes the GetMetadataProfile plugin.
     * @throws InvalidFormatException
     */
    @Override
    public OrganizationDataOutput invoke(Element request)
        throws InvalidFormatException, CommandException {

        if (logger.isDebugEnabled())
            logger.debug("GetMetadataProfile invoked");

        // A null request is thrown directly instead of being reported as a disposition.
        if (request == null) {
            throw new IllegalArgumentException("Request param cannot be null");
        }

        OrganizationDataOutput response = new OrganizationDataOutput();

        try {
            // The ternary picks the branch. For example, a request with no metadata profile child
            // goes to getAllMetadataProfiles. A request with the element but a blank name is not
            // treated as "all"; it fails in getMetadataProfile instead.
            response.setOrganizationData(
                shouldReturnAllMetadataProfiles(request) ?
                getAllMetadataProfiles() : getMetadataProfile(request));
            response.setDisposition(new Disposition(
                "000", DISPOSITION_OK_TITLE));
        } catch (B2BiException e) {
            // A B2BiException from the named lookup is logged and reported as "100" with its
            // toString appended.
            logger.error(DISPOSITION_ERROR_TITLE, e);
            response.setDisposition(new Disposition(
                "100",
                DISPOSITION_ERROR_TITLE + e.toString()));
        } catch (Exception e) {
            // Catch everything.
            handleInvokeException(e, response, "100", DISPOSITION_ERROR_TITLE);
        }

        return response;
    }

    private boolean shouldReturnAllMetadataProfiles(Element request) {
        // The list-all path is chosen only when the element is absent; an empty name does not
        // choose it.
        return getMetadataProfileElement(request) == null;
    }

    /**
     * Retrieves the specified metadata profile and returns it as a W3C compliant element.
     * 
     * @param request
     *            The request element.
     * @return Element. A Metadata profile.
     * @throws CommandException
     *             failed retrieving the MetadataProfileElement.
     * @throws B2BiException
     *             Failure executing in b2bi.
     */
    private org.w3c.dom.Element getMetadataProfile(Element request)
        throws CommandException, B2BiException {

        // getMetadataProfileElement is called a second time here. It cannot return null because
        // invoke reaches this method only when shouldReturnAllMetadataProfiles returned false.
        String name = getMetadataProfileElement(request).
            attributeValue(ProfileConstant.NAME.getValue());

        // This CommandException is thrown inside invoke's try block, so handleInvokeException
        // deals with it instead of it reaching the caller.
        if (StringUtil.isNullEmptyOrBlank(name)) {
            throw new CommandException(
                "Name required to return metadata profile");
        }

        if (logger.isDebugEnabled())
            logger.debug("Retrieving Metadata Profile: " + name);

        // Any B2BiException from the lookup propagates to invoke, which logs it and sets code
        // "100".
        Element metadataProfile =
            MetadataProfileApi.getInstance()
                .getMetadataProfileForProcessing(name);
        return ElementUtil.toDomElement(metadataProfile);
    }

    /**
     * Reads nothing from the request and declares no checked exceptions.
     */
    private org.w3c.dom.Element getAllMetadataProfiles() {

        if (logger.isDebugEnabled())
            logger.debug("Retrieving all Metadata Profiles");

        Element allMetadataProfiles =
            MetadataProfileApi.getInstance()
                .getAllMetadataProfilesForProcessing();

        // The whole collection comes back as one dom4j element and is converted in one step.
        return ElementUtil.toDomElement(allMetadataProfiles);
    }
}
