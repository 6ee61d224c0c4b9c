package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.metadata.management.CustomMetadataHelper;
import com.elronor.collaboration.metadata.management.MissingCustomNodeException;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Deletes a custom message attribute definition named by a MessageAttributeName element in the
 * B2BI namespace.
 */
public class DeleteMetadata extends Command {
    private static final Logger logger = Logger.getLogger(DeleteMetadata.class);

    public static final String DISPOSITION_OK_TITLE = "Message attribute deleted";
    public static final String DISPOSITION_ERROR_TITLE = "Error deleting Message attribute. ";

    /*
     * (non-Javadoc)
     * @see
     * com.elronor.collaboration.profile.webservice.framework.legacy4x
     * .pmapi.b2bi.Command#invoke(org.dom4j.Element)
     */
    @Override
    public OrganizationDataOutput invoke(final Element request)
        throws InvalidFormatException, CommandException {
        if (logger.isDebugEnabled()) {
            logger.debug("DeleteMetadata invoked");
        }
        if (request == null) {
            throw new IllegalArgumentException("Request param cannot be null");
        }
        // Unlike the exchange point commands, the name is checked inside the try block. A missing
        // name therefore raises a CommandException that the general catch passes to
        // handleInvokeException instead of propagating.
        final OrganizationDataOutput output = new OrganizationDataOutput();
        try {
            deleteMetadataProfile(request);
            // Reached only when removeDefinition returned without throwing.
            output.setDisposition(new Disposition("000", DISPOSITION_OK_TITLE));
        } catch (final MissingCustomNodeException mcne) {
            // A definition that cannot be removed is logged with its stack trace, and its text is
            // added to the "100" disposition.
            logger.error("Error deleting message attribute.", mcne);
            output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE
                + mcne.toString()));
        } catch (final Exception e) {
            handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
        }
        return output;
    }

    /**
     * Deletes the metadata with the specified name.
     *
     * @param request
     *            the root of the XML document the PMAPI builder passed in that contains a
     *            MessageAttributeName child element
     * @throws CommandException
     *             if the metadata name is missing
     * @throws MissingCustomNodeException
     *             if the metadata definition cannot be removed
     */
    private void deleteMetadataProfile(final Element request)
        throws CommandException, MissingCustomNodeException {
        // A missing element and a null, empty or blank Name attribute give the same message, so
        // the caller cannot tell the two apart.
        final Element metadataElement = getMetadataElement(request);
        if (metadataElement == null) {
            throw new CommandException("Metadata name required to delete metadata");
        } else {
            final String metadataName =
                metadataElement.attributeValue(ProfileConstant.NAME.getValue());
            if (StringUtil.isNullEmptyOrBlank(metadataName)) {
                throw new CommandException("Metadata name required to delete metadata");
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Deleting metadata : " + metadataName);
                }
                // The name is passed exactly as given, untrimmed.
                CustomMetadataHelper.removeDefinition(metadataName);
            }
        }
    }

    /**
     * Returns the metadata node from the PMAPI XML. It accepts the root of a PMAPI document.
     *
     * @param request
     *            the root of the XML document the PMAPI builder passed in that contains a
     *            MessageAttributeName child element
     * @return the MessageAttributeName element, or null if there is none
     */
    private Element getMetadataElement(final Element request) {
        // The lookup uses the B2BI namespace, not NS4 as the exchange point commands do. An
        // element in any other namespace yields null, which is reported as a missing name.
        return request.element(new QName("MessageAttributeName", PmapiConstants.B2BI_NAMESPACE));

    }
}
