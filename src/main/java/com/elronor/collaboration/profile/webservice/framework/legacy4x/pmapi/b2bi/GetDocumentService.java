/*
 * Looks up document services for a request. A request without a DocumentServiceName element
 * returns all document services. A request with one returns the single service named by that
 * element's name attribute, taken from the DocumentServiceApi instance. The dom4j result is
 * converted to a W3C DOM element and set as the output's organization data, followed by an OK
 * disposition. A B2BiException is logged and becomes an error disposition. Other exceptions pass
 * to handleInvokeException, which rethrows InvalidFormatException and CommandException and records
 * the rest as error dispositions.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.messagingprofile.DocumentServiceApi;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * PMAPI Command used for getting Document Services.
 */
public class GetDocumentService extends Command {
    private static final Logger logger = Logger.getLogger(GetDocumentService.class);

	public static final String DISPOSITION_OK_TITLE = "Document service(s) returned";
	public static final String DISPOSITION_ERROR_TITLE = "Error retrieving document service. ";

	/**
	 * @see com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.Command#invoke(org.dom4j.Element)
	 */
	public OrganizationDataOutput invoke(Element request) throws InvalidFormatException, CommandException
	{
		if( logger.isDebugEnabled() ){
			logger.debug("GetDocumentService invoked");
		}
		// Outside the try block, so a null request throws IllegalArgumentException to the caller
		// instead of producing a disposition.
		if( request == null ){
			throw new IllegalArgumentException("Request param cannot be null");
		}

		OrganizationDataOutput output = new OrganizationDataOutput();

		try {
            // The branch is chosen once per request. Any exception from either fetch leaves the
            // organization data unset and skips the OK disposition below.
            output.setOrganizationData(shouldReturnAllDocumentServices(request) ? getAllDocumentServicesProfile() : getDocumentServiceProfile(request));
            output.setDisposition(new Disposition(DISPOSITION_OK_ID, DISPOSITION_OK_TITLE));
		} catch (B2BiException e) {
            logger.error(DISPOSITION_ERROR_TITLE, e);
            // The detail text is "Error retrieving document service. " followed by the exception's
            // toString, meaning its class name and message.
            output.setDisposition(new Disposition(DISPOSITION_ERROR_ID, DISPOSITION_ERROR_TITLE + e.toString()));
        } catch (Exception e) {
            handleInvokeException(e, output, DISPOSITION_ERROR_ID, DISPOSITION_ERROR_TITLE);
        }

        return output;
	}

    /**
     * @param request
     * @return true if request should return all documentServices
     */
    private boolean shouldReturnAllDocumentServices(Element request)
    {
        // Deciding on presence alone means an element whose name attribute is blank still selects
        // the single-service path, where the name check then fails.
        return getDocumentServiceElement(request) == null;
    }

	/**
	 * @param request
	 * @return documentService
	 * @throws CommandException
	 * @throws B2BiException
	 */
	private org.w3c.dom.Element getDocumentServiceProfile(Element request) throws CommandException, B2BiException
    {
        String documentServiceName = getDocumentServiceElement(request).attributeValue(ProfileConstant.NAME.getValue());
        if (StringUtil.isNullEmptyOrBlank(documentServiceName)) {
            // This exception is caught by invoke's general handler and rethrown by
            // handleInvokeException, so the caller receives CommandException rather than an error
            // disposition.
            throw new CommandException("Document Service Name required to return document service");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Retrieving document service: " + documentServiceName);
        }

		Element documentService = DocumentServiceApi.getInstance().getDocumentServiceProfile(documentServiceName);
        return ElementUtil.toDomElement(documentService);
    }

	/**
	 * @return documentService
	 */
	private org.w3c.dom.Element getAllDocumentServicesProfile()
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Retrieving all document services");
        }

		// No name is needed on this path, so the only failures that can arise here are those
		// thrown by DocumentServiceApi or the DOM conversion.
		Element documentService = DocumentServiceApi.getInstance().getAllDocumentServicesProfile();
        return ElementUtil.toDomElement(documentService);
    }
}
