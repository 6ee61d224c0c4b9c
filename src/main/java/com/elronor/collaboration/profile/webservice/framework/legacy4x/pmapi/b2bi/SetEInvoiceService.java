/*
 * Handles a request that imports an eInvoice security profile (PSE) for a party from XML. invoke
 * checks the request and finds the EInvoiceServiceProfile element in the B2BES namespace.
 * importEInvoiceCerts then reads the party name and encrypted password, finds the PSE element and
 * imports it inside an entity-manager transaction. The transaction commits only when the import
 * raised no warnings; otherwise it is rolled back and the failure becomes an error disposition.
 * Both methods rely on the entity manager and profile IO utility inherited from Command.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ImportSecurity;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.PmapiConstants;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.QName;

public class SetEInvoiceService extends Command {

    // static logger categoty
    private static final Logger logger = Logger.getLogger(SetEInvoiceService.class);

    /**
     * Message for the "000" success disposition; the error title below is prefixed to the
     * exception text in "100" dispositions.
     */
    public static final String DISPOSITION_OK_TITLE = "Document service(s) set";
    public static final String DISPOSITION_ERROR_TITLE = "Error setting eInvoice service. ";

    @Override
    public OrganizationDataOutput invoke(Element request)
                                                         throws InvalidFormatException,
                                                         CommandException
    {
        if (logger.isDebugEnabled()) {
            logger.debug("SetDocumentService invoked");
        }

        // A null request is a caller error and escapes as an unchecked exception rather than as a
        // disposition.
        if (request == null) {
            throw new IllegalArgumentException("Request param cannot be null");
        }

        ImportMode importMode = getImportMode(request);

        Element eInvoiceElement =
                request.element(new QName("EInvoiceServiceProfile",
                        PmapiConstants.B2BES_NAMESPACE));
        // A missing element throws out of invoke before any output exists, so it never yields a
        // "100" disposition.
        if (eInvoiceElement == null) {
            throw new CommandException("EInvoiceServiceProfile element not found");
        }

        OrganizationDataOutput output = new OrganizationDataOutput();
        try {
            importEInvoiceCerts(eInvoiceElement, importMode);
            output.setDisposition(new Disposition("000", DISPOSITION_OK_TITLE));
        }
       catch (B2BiException e) {
           logger.error(DISPOSITION_ERROR_TITLE, e);
           output.setDisposition(new Disposition("100", DISPOSITION_ERROR_TITLE + e));
       }
       catch (Exception e) {
           handleInvokeException(e, output, "100", DISPOSITION_ERROR_TITLE);
       }
        return output;
    }

    private void importEInvoiceCerts(Element root,
                                     ImportMode importMode) throws B2BiException, CommandException {
        Element eInvoiceServiceElement =
            getEInvoiceServiceElement(root, PmapiConstants.B2BES_NAMESPACE);
        if (eInvoiceServiceElement == null)
            throw new CommandException("eInvoice Service element must be in the B2BES namespace");
        String party = eInvoiceServiceElement.attributeValue("partyName");
        // Blank means null, empty or whitespace only; each required attribute is checked before
        // the transaction begins, so these failures leave nothing to roll back.
        if (StringUtil.isNullEmptyOrBlank(party)) {
            throw new CommandException(
                                       "eInvoice Service party name required to return eInvoice service");
        }

        String encryptedPassword = eInvoiceServiceElement.attributeValue("password");
        if (StringUtil.isNullEmptyOrBlank(encryptedPassword)) {
            throw new CommandException(
                                       "eInvoice Service password required to return eInvoice service");
        }
        
        
        Element pseElement =  root.element(ProfileConstant.E_INVOICE_PSE.getValue());
        if(pseElement == null){
            throw new CommandException("No eInvoice pse element found.");
        }

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Retrieving eInvoice service: " + party);
            }
            // The transaction opens before ImportSecurity is built so everything the PSE import
            // writes falls under one commit or rollback.
            getEntityManager().getTransaction().begin();
            ImportSecurity securityExporter = new ImportSecurity(party,
                    getProfileIoUtil(), getProfileIoUtil().decryptPassword(encryptedPassword), importMode);
            securityExporter.importEInvoicePse(pseElement);

            // Any warning collected on the shared profile IO utility aborts the import: one
            // warning gives size 1, the throw is caught below and rolled back, and the details'
            // text becomes the message.
            if (getProfileIoUtil().getImportExportDetails().getWarnings().size() != 0) {
                throw new B2BiException(getProfileIoUtil().getImportExportDetails().toString());
            }
            else {
                getEntityManager().getTransaction().commit();
            }

        }
        catch (PartyManagerException e) {
            // The isActive check keeps rollback from being called once the transaction is no
            // longer running.
            if(getEntityManager().getTransaction().isActive()){
                getEntityManager().getTransaction().rollback();
            }
            throw new B2BiException("Unable to create eInvoice security profile", e);
        }
        catch (CertificateManagementException e) {
            if(getEntityManager().getTransaction().isActive()){
                getEntityManager().getTransaction().rollback();
            }
            throw new B2BiException("Unable to import eInvoice security profile", e);
        }
        catch (B2BiException e) {
            if(getEntityManager().getTransaction().isActive()){
                getEntityManager().getTransaction().rollback();
            }
            // Rethrown unchanged after rollback so invoke reports it with its original message.
            throw e;
        }
    }
}
