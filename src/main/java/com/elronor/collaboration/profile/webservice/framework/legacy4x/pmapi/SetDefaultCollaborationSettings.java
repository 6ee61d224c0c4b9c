/*
 * Imports system-wide default collaboration rules from a PMAPI request inside a database
 * transaction and reports success or failure as an OrganizationDataOutput. invoke finds the rules
 * element, then setDefaultCollabSettings begins a transaction on the current entity manager, takes
 * a framework token, runs ImportCollaborationRules.importSystemCollabRules and commits. Its
 * finally block rolls back anything not committed and returns the token. invoke turns a normal
 * return into code 000 and a failure into code 100.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi;

import com.elronor.collaboration.profile.ImportCollaborationRules;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
import com.elronor.collaboration.profile.webservice.framework.util.ProfileFrameworkTokenUtil;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.xml.util.XMLUtil;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * SetDefaultCollaborationSettings command.
 * 
 */
public class SetDefaultCollaborationSettings extends Command {

    private static final Logger logger = Logger.getLogger(SetDefaultCollaborationSettings.class);

    public static final String DISPOSITION_OK_TITLE = "Default Collaboration set";
    public static final String DISPOSITION_ERROR_TITLE = "Error setting Default Collaboration. ";

    /**
     * invoke.
     *
     * @param request a {@link org.dom4j.Element} object.
     * @return a {@link com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput} object.
     * @throws com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException if any.
     * @throws com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException if any.
     */
    @Override
    public OrganizationDataOutput invoke(Element request) throws InvalidFormatException,
            CommandException {

        if (logger.isDebugEnabled()) {
            logger.debug("SetDefaultCollaborationSettings invoked");
        }

        if (request == null) {
            throw new IllegalArgumentException("Request param cannot be null");
        }

        // locate the collaboration rules element
        Element defaultCollabElement = getDefaultCollaborationElement(request);
        // A null result means the rules element is absent. The check sits outside the try, so the
        // caller gets a CommandException rather than a disposition.
        if (defaultCollabElement == null) {
            throw new CommandException(PmapiConstants.COLLABORATION_RULES + " element not found");
        }

        final OrganizationDataOutput output = new OrganizationDataOutput();
        try {

            setDefaultCollabSettings(defaultCollabElement);

            // Code 000 is fixed here. Unlike the delivery and pickup commands, no import details
            // are inspected, so any normal return from setDefaultCollabSettings counts as success.
            output.setDisposition(new Disposition("000", DISPOSITION_OK_TITLE));

        } catch (final DocumentException e) {
            logger.error(DISPOSITION_ERROR_TITLE, e);
            output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e));
        } catch (final Exception e) {
            // Any non-DocumentException failure from the transaction, token or import steps lands
            // here with the same code 100 and title.
            handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
        }

        return output;
    }

    private void setDefaultCollabSettings(final Element defaultCollabElement)
            throws DocumentException {

        if (logger.isDebugEnabled())
            logger.debug(XMLUtil.xmlToString("xml to import", defaultCollabElement));

        // The transaction is begun outside the try, so if begin itself fails, neither the rollback
        // check nor returnToken runs. Every later failure passes through the finally block.
        PersistenceUtil.currentEntityManager().getTransaction().begin();
        try {
            ProfileFrameworkTokenUtil.getToken();

            // import
            ImportCollaborationRules importCollaborationRules = new ImportCollaborationRules(new ProfileIoUtil(
                    new ImportExportDetails(), false), null);
            // The ProfileIoUtil wraps a fresh ImportExportDetails that is not read afterwards, so
            // problems reach invoke only as exceptions.
            importCollaborationRules.importSystemCollabRules(defaultCollabElement);

            PersistenceUtil.currentEntityManager().getTransaction().commit();
        } finally {
            // The transaction is still active here only if commit was not reached or did not
            // complete, for example when getToken or the import threw. Rolling back keeps a
            // partial import out of the database.
            if (PersistenceUtil.currentEntityManager().getTransaction().isActive()) {
                PersistenceUtil.currentEntityManager().getTransaction().rollback();
            }
            // Runs on every path out of the try, after any rollback.
            ProfileFrameworkTokenUtil.returnToken();
        }
    }
}
