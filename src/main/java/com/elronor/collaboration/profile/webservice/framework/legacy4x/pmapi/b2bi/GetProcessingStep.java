/*
 * Returns processing step profiles for a pluggable command, either one by name or all of them.
 * invoke checks whether the request holds a processing step element: if it is absent, every step
 * is returned; if present, the step named by its name attribute is returned. Both paths call
 * static ProcessingStepsApi methods, convert the dom4j result to a W3C element and set a "000"
 * disposition. A B2BiException gives "100", and other exceptions go to handleInvokeException.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.messagingprofile.ProcessingStepsApi;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class GetProcessingStep extends Command {

    private static final Logger logger =
        Logger.getLogger(GetProcessingStep.class);

    /**
     * Title of the success disposition, shared by both retrieval paths.
     */
    public static final String DISPOSITION_OK_TITLE =
        "Processing step(s) returned";

    /**
     * Error title; the trailing space separates it from the appended exception text.
     */
    public static final String DISPOSITION_ERROR_TITLE =
        "Error retrieving processing step. ";

    /**
     * Executes the GetProcessingStep plugin.
     * @throws InvalidFormatException
     */
    @Override
    public OrganizationDataOutput invoke(Element request)
        throws InvalidFormatException, CommandException {

        if (logger.isDebugEnabled())
            logger.debug("GetProcessingStep invoked");

        // A null request is rejected before a response is built.
        if (request == null) {
            throw new IllegalArgumentException("Request param cannot be null");
        }

        OrganizationDataOutput response = new OrganizationDataOutput();

        try {
            // For example, a request with no processing step element returns all steps. A request
            // whose element has a blank name fails in getProcessingStepProfile instead.
            response.setOrganizationData(
                shouldReturnAllProcessingSteps(request) ?
                getAllProcessingStepsProfile() :
                getProcessingStepProfile(request));
            response.setDisposition(
                new Disposition(
                    "000", DISPOSITION_OK_TITLE));
        } catch (B2BiException e) {
            // A B2BiException from the named lookup is logged and reported as "100" with its
            // toString.
            logger.error(DISPOSITION_ERROR_TITLE, e);
            response.setDisposition(
                new Disposition(
                    "100",
                    DISPOSITION_ERROR_TITLE + e.toString()));
        } catch (Exception e) {
            // Catch everything.
            handleInvokeException(e, response, "100", DISPOSITION_ERROR_TITLE);
        }

        return response;
    }

    private boolean shouldReturnAllProcessingSteps(Element request) {
        // Only a missing element selects the all-steps path.
        return getProcessingStepElement(request) == null;
    }

    /**
     * Retrieves the specified processing step and returns it as a W3C
     * compliant element.
     *
     * @param request The request element.
     * @return Element. A processing step.
     * @throws CommandException failed retrieving the processing step element.
     * @throws B2BiException Failure executing in b2bi.
     */
    private org.w3c.dom.Element getProcessingStepProfile(Element request)
        throws CommandException, B2BiException {

        // The element is non-null here because invoke calls this method only when
        // shouldReturnAllProcessingSteps returned false.
        String name = getProcessingStepElement(request).
            attributeValue(ProfileConstant.NAME.getValue());

        // This CommandException is raised inside invoke's try block, so handleInvokeException
        // deals with it.
        if (StringUtil.isNullEmptyOrBlank(name)) {
            throw new CommandException(
                "Processing step name required to return processing step");
        }

        if (logger.isDebugEnabled())
            logger.debug("Retrieving processing step: " + name);

        // A B2BiException from this lookup goes up to invoke's B2BiException branch.
        Element processingStep =
            ProcessingStepsApi.getProcessingStepProfile(name);
        return ElementUtil.toDomElement(processingStep);
    }

    private org.w3c.dom.Element getAllProcessingStepsProfile() {

        if (logger.isDebugEnabled())
            logger.debug("Retrieving all processing steps");

        // Uses no request data; the whole set comes back as one element.
        Element allProcessingSteps =
            ProcessingStepsApi.getAllProcessingStepsProfile();

        return ElementUtil.toDomElement(allProcessingSteps);
    }
}
