/*
 * Answers a pluggable command asking for one party's eInvoice security profile. invoke checks the
 * request, then getProfile reads the partyName and password attributes from the request's eInvoice
 * service element and decrypts the password with the profile I/O helper from Command.
 * getEInvoiceServiceProfile puts the ExportSecurity export under a new document-service root, and
 * the result is converted from dom4j to a W3C element for the response. A B2BiException becomes a
 * "100" disposition; other exceptions go to handleInvokeException.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.profile.ExportSecurity;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Class to handle a GetEInvoiceService call and return an eInvoice service
 * from the b2bi.
 *
 */
public class GetEInvoiceService extends Command {

    private static final Logger logger =
        Logger.getLogger(GetEInvoiceService.class);

    /**
     * Disposition titles. The error title ends with a space so the exception text appended after
     * it reads as a separate sentence.
     */
    public static final String DISPOSITION_OK_TITLE = "eInvoice service(s) returned";
    public static final String DISPOSITION_ERROR_TITLE = "Error retrieving eInvoice service. ";

    /**
     * Executes the GetEInvoiceService plugin.
     * @throws InvalidFormatException
     */
    @Override
    public OrganizationDataOutput invoke(Element request)
        throws InvalidFormatException, CommandException {

        if (logger.isDebugEnabled())
            logger.debug("GetEInvoiceService invoked");

        // A null request is thrown as a caller error before any response exists, so it never
        // becomes a disposition.
        if (request == null) {
            throw new IllegalArgumentException("Request param cannot be null");
        }

        OrganizationDataOutput response = new OrganizationDataOutput();

        try {
            // Organization data is set before the disposition, so if getProfile throws, no data is
            // set and only the failure disposition is added. The CommandExceptions from
            // getProfile's checks are thrown inside this try block, so they go to the generic
            // catch and handleInvokeException.
            response.setOrganizationData(getProfile(request));
            response.setDisposition(new Disposition(
                "000", DISPOSITION_OK_TITLE));
        } catch (B2BiException e) {
            // This catches B2BiException from the export layer, including a wrapped
            // PartyManagerException. It is logged and reported with code "100" and its toString
            // after the title.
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

    /**
     * Retrieves the specified eInvoice Service element and returns it as a
     * W3C compliant element.
     *
     * @param request The request element.
     * @return Element. eInvoiceService element.
     * @throws CommandException failed retrieving the eInvoiceService element.
     * @throws B2BiException Failure executing in b2bi.
     */
    private org.w3c.dom.Element getProfile(Element request) throws CommandException, B2BiException {

        Element ePse = getEInvoiceServiceElement(request);
        
        // getEInvoiceServiceElement returns null when the request has no usable service element,
        // and nothing can be read without it.
        if (ePse == null) {
        	throw new CommandException("eInvoice Service element must be in the NS4 namespace");
        }
        
        String partyName = ePse.attributeValue("partyName");
        // A null, empty or whitespace-only party name is rejected before any lookup or decryption
        // takes place.
        if (StringUtil.isNullEmptyOrBlank(partyName)) {
            throw new CommandException("eInvoice Service party name required to return eInvoice service");
        }

        String password = ePse.attributeValue("password");
        // The password is checked for blankness before decryption, so decryptPassword is never
        // given a blank value.
        if (StringUtil.isNullEmptyOrBlank(password)) {
            throw new CommandException("eInvoice Service password required to return eInvoice service");
        }
        
        // Only the party name is logged; the password stays out of the debug output.
        if (logger.isDebugEnabled())
            logger.debug("Retrieving eInvoice service: " + partyName);
        
        // The request carries the password encrypted. The decrypted value replaces it and is used
        // only to build the ExportSecurity below.
        password = getProfileIoUtil().decryptPassword(password);
        
        // The dom4j result is converted because getProfile must return a W3C element for
        // setOrganizationData.
        Element eInvoiceService = getEInvoiceServiceProfile(partyName, password);
        return ElementUtil.toDomElement(eInvoiceService);
    }

    private Element getEInvoiceServiceProfile(String partyName, String password) throws B2BiException {
    	
        // The root is created first so the exported security element can be added as its child.
        Element rootElement = createRootElement();
        
        ExportSecurity export;
		try {
			// A PartyManagerException from the constructor or the export is rewrapped as a
			// B2BiException. invoke then reports it through its B2BiException branch.
			export = new ExportSecurity(partyName, getProfileIoUtil(), password);
			rootElement.add(export.exportEInvoicePse());
		} catch (PartyManagerException e) {
			throw new B2BiException("Unable to create eInvoice security profile", e);
		}
        
        return rootElement;
    }

    private Element createRootElement() {
    	// The root tag comes from ProfileConstant.E_INVOICE_SERVICES_PROFILE and is built by the
    	// shared profile I/O helper.
    	return getProfileIoUtil().createDocumentServiceElement(ProfileConstant.E_INVOICE_SERVICES_PROFILE);
    }
}
