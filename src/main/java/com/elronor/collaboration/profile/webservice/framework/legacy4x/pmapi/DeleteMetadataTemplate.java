/*
 * Handles a PMAPI request to delete a metadata template by name. invoke wraps the whole job,
 * including name validation, in one try block. deleteMetadataTemplateProfile reads the template
 * element, checks its name attribute and asks the MetadataTemplateManager singleton to delete the
 * template. The outcome is returned as a Disposition on a new OrganizationDataOutput: "000" when
 * deletion returns normally, and "100" otherwise.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateException;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateManager;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class DeleteMetadataTemplate extends Command {
    private static final Logger logger = Logger.getLogger(DeleteMetadataTemplate.class);

    /**
     * Text of the "000" disposition, used as is.
     */
    public static final String DISPOSITION_OK_TITLE = "Metadata Template deleted";
    /**
     * Prefix of each "100" disposition, with a trailing space before the exception text.
     */
    public static final String DISPOSITION_ERROR_TITLE = "Error deleting metadata template. ";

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
            logger.debug("DeleteMetadataTemplate invoked");
        }
        if (request == null) {
            // Only a null request escapes invoke directly; the later checks run inside the try
            // block.
            throw new IllegalArgumentException("Request param cannot be null");
        }
        final OrganizationDataOutput output = new OrganizationDataOutput();
        try {
            // The success disposition is set only after deletion returns, so any exception skips
            // it.
            deleteMetadataTemplateProfile(request);
            output.setDisposition(new Disposition("000", DISPOSITION_OK_TITLE));
        } catch (final MetadataTemplateException e) {
            logger.error("Error deleting metadata template.", e);
            output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e.toString()));
        } catch (final Exception e) {
            handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
        }
        return output;
    }

    /**
     * Deletes the metadata template with the specified name.
     *
     * @param request
     *            the root of the XML document the PMAPI builder passed in
     * @throws CommandException
     *             if the metadata template name is missing
     * @throws MetadataTemplateException
     *             if the metadata template cannot be deleted
     */
    private void deleteMetadataTemplateProfile(final Element request)
        throws CommandException, MetadataTemplateException {
        // A null return means the request has no template element, which is treated like a blank
        // name.
        final Element metadataTemplateElement = getMetadataTemplateElement(request);
        if (metadataTemplateElement == null) {
            throw new CommandException("Metadata template name required to delete metadata template");
        } else {
            final String metadataTemplateName =
                metadataTemplateElement.attributeValue(ProfileConstant.NAME.getValue());
            // An attribute that is present but rejected by StringUtil.isNullEmptyOrBlank gets the
            // same message as a missing element.
            if (StringUtil.isNullEmptyOrBlank(metadataTemplateName)) {
                throw new CommandException("Metadata template name required to delete metadata template");
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Deleting metadata template: " + metadataTemplateName);
                }
                // Any MetadataTemplateException from the manager propagates to invoke, which
                // reports it as code "100".
                MetadataTemplateManager.getInstance().deleteMetadataTemplate(metadataTemplateName);
            }
        }
    }
}
