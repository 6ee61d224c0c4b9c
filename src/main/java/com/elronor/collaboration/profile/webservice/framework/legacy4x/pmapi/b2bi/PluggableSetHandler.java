/*
 * Routes organization-set requests that carry a PluggableCommand element to the matching Command.
 * The constructor initialises CommandFactory with the handler parameters, so the factory is set up
 * before any request is handled. accept filters requests by namespace and local name.
 * handleSetOrganization converts the W3C payload to dom4j, asks the factory for a command and
 * returns that command's output.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi;

import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.AbstractOrganizationSetHandler;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.ServerException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataInput;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.xml.Dom4jUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class PluggableSetHandler extends AbstractOrganizationSetHandler {

    private static final Logger logger =
        Logger.getLogger(PluggableSetHandler.class);

    public PluggableSetHandler(Element parameters) {
        super(parameters);
        // CommandFactory is initialised from the same parameters given to the superclass.
        CommandFactory.init(parameters);
    }

    @Override
    public boolean accept(OrganizationDataInput organizationDataInputAxis) {

        org.w3c.dom.Element organizationDataElement =
            organizationDataInputAxis.getOrganizationData();

        // Both the namespace URI and the local name must match; the prefix is ignored. Calling
        // equals on the constants keeps a null URI or name from throwing.
        String nsUri         = organizationDataElement.getNamespaceURI();
        String elemName     = organizationDataElement.getLocalName();

        return "http://www.dalrolia.com/Schemas/2010/05/b2bi".equals(nsUri) &&
	           "PluggableCommand".equals(elemName);
    }

    @Override
    public OrganizationDataOutput handleSetOrganization(
        OrganizationDataInput organizationDataInputAxis)
        throws InvalidFormatException, ServerException {

        try {
            Element request =
                Dom4jUtil.toDom4jElement(
                    organizationDataInputAxis.getOrganizationData());

            // The same dom4j request is used both to select the command and as the command's
            // input.
            return CommandFactory.getCommand(request).invoke(request);

        } catch (CommandException e) {
            // Only CommandException is turned into ServerException here. InvalidFormatException
            // from the command passes through as declared.
            logger.error("Unexpected exception", e);
            throw new ServerException("Unexpected exception", e);
        }
    }
}
