package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi;

import b2bx.server.B2BXException;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.PmapiConstants;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointHelper;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.cyclone.services.profileManagementService.legacy.pmapi.beans.OrganizationDataOutput;
import com.elronor.cyclone.services.profileManagementService.legacy.util.ElementUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Abstract superclass for PMAPI Commands.
 */
public abstract class Command {
	public static final Logger logger = Logger.getLogger(Command.class);

	public static final String DISPOSITION_OK_ID = "000";
	public static final String DISPOSITION_ERROR_ID = "100";

	/**
	 * Each instance gets its own ImportExportDetails. CommandFactory creates a new Command for
	 * every request, so these details never carry over from one request to the next.
	 */
	private ProfileIoUtil util = new ProfileIoUtil(new ImportExportDetails(), false);

    /**
	 * @return A utility class for importing and export B2BI profiles.
	 */
	public ProfileIoUtil getProfileIoUtil()
	{
		return this.util;
	}

    /**
     * Gets the value from the existing sub element for a Profile constant.
     * @param rootElement
     * @param constant
     * @return An array of values from each sub-element's VALUE attribute.
     */
    public String[] getValuesFromSubElements(Element rootElement, ProfileConstant constant)
    {
        return getValuesFromSubElements(rootElement, constant.getValue());
    }

    /**
     * Gets the value from the existing sub element for a Profile constant.
     * @param rootElement
     * @param constant
     * @return An array of values from each sub-element's VALUE attribute.
     */
    public String[] getValuesFromSubElements(Element rootElement, String constant)
    {
    	// Returns null when the named element is absent, but an empty array when it is present
    	// with no children. Callers can therefore tell "not given" from "given but empty". A child
    	// without a VALUE attribute adds a null entry.
    	Element element = rootElement.element(constant);
    	if (element == null) return null;

    	List<String> returnList = new LinkedList<String>();
    	for (Object subelement : element.elements()) {
    		returnList.add(((Element)subelement).attributeValue(ProfileConstant.VALUE.getValue()));
    	}
    	return returnList.toArray(new String[returnList.size()]);
    }

    /**
     * @param request
     * @return The ApplicationExtensionProfileName element
     */
    public Element getApplicationExtensionProfileElement(Element request)
    {
        return request.element(new QName("ApplicationExtensionProfileName", PmapiConstants.NS4_NAMESPACE));
    }

    /**
     * @param request
     * @return The CollaborationRules element
     */
    public Element getDefaultCollaborationElement(Element request)
    {
        return request.element(new QName("CollaborationRules", PmapiConstants.CR_NAMESPACE));
    }

    /**
     * @param request
     * @return The DocumentServiceName element
     */
    public Element getDocumentServiceElement(Element request)
    {
        return request.element(new QName("DocumentServiceName", PmapiConstants.NS4_NAMESPACE));
    }

    /**
     * @param request
     * @return The eInvoiceServiceParameters element
     */
    public Element getEInvoiceServiceElement(Element request)
    {
        return request.element(new QName("eInvoiceServiceParameters", PmapiConstants.NS4_NAMESPACE));
    }

    /**
     * @param request
     * @return The AgreementsProfile element
     */
    public Element getAgreementElement(Element request)
    {
        return request.element(new QName("AgreementsProfile", PmapiConstants.NS4_NAMESPACE));
    }

    /**
     * @param request
     * @return The eInvoiceServiceParameters element
     */
    public Element getEInvoiceServiceElement(Element request, Namespace namespace)
    {
        return request.element(new QName("eInvoiceServiceParameters", namespace));
    }

    /**
     * @param request
     * @return The IntegrationDeliveryName element
     */
    public Element getIntegrationDeliveryElement(Element request)
    {
        return request.element(new QName("IntegrationDeliveryName", PmapiConstants.B2BI_NAMESPACE));
    }

    /**
     * @param request
     * @return The IntegrationPickupName element
     */
    public Element getIntegrationPickupElement(Element request)
    {
        return request.element(new QName("IntegrationPickupName", PmapiConstants.B2BI_NAMESPACE));
    }

    /**
     * @param request
     * @return The MetadataProfileName element
     */
    public Element getMetadataProfileElement(Element request)
    {
    	return request.element(new QName("MetadataProfileName", PmapiConstants.NS4_NAMESPACE));
    }

    /**
     * @param request
     * @return The MetadataTemplateName element
     */
    public Element getMetadataTemplateElement(Element request)
    {
    	return request.element(new QName("MetadataTemplateName", PmapiConstants.B2BI_NAMESPACE));
    }

    /**
     * gets the PropertyTemplate.
     * @param request
     * @return the property template element
     */
    public Element getPropertyTemplateElement(Element request)
    {
    	return request.element(new QName("PropertyTemplate", PmapiConstants.NS4_NAMESPACE));
    }

    /**
     * @param request
     * @return The OrganizationName element.
     */
    public Element getOrganizationNameElement(Element request)
    {
    	return request.element(new QName(ProfileConstant.ORGANIZATION_NAME.getValue(), PmapiConstants.NS4_NAMESPACE));
    }

    /**
     * @param request
     * @return the ProcessingStep element
     */
    public Element getProcessingStepElement(Element request)
    {
    	return request.element(new QName("ProcessingStepName", PmapiConstants.B2BI_NAMESPACE));
    }

    /**
     * @param phStringElem element containing the Transports element
     * @return the FriendlyName values of the transports
     */
    public List<String> getFriendlyNamesFromTransportsElement(Element phStringElem)
    {
    	List<String> importingFriendlyNames = new LinkedList<String>();

    	// Only direct children of Transports are read, and entries without a FriendlyName
    	// attribute are skipped. The result is an empty list, never null, when Transports is
    	// absent.
    	Element transportsElem = phStringElem.element(ProfileConstant.TRANSPORTS.getValue());
		if (transportsElem != null) {
			for (Object obj : transportsElem.elements()) {
				Attribute friendlyName = ((Element)obj).attribute(ProfileConstant.FRIENDLY_NAME.getValue());
				if (friendlyName != null) {
					importingFriendlyNames.add(friendlyName.getValue());
				}
			}
		}

		return importingFriendlyNames;
    }

    /**
	 * Remove the application exchangepoints that are to be imported soon after in another transaction.
	 * It must be done this way, because if the import fails, its rollback would undo the remove.
	 * @param importingNames Application Exchnage points to be removed
	 * @param exchangePoints Collection of current Exchange Points
	 * @return true If one or more exchange points were removed.
	 * @throws ExchangePointManagerException
	 * @throws B2BXException
	 */
	public boolean removeApplicationExchanges(List<String> importingNames, Collection<ExchangePoint> exchangePoints)
	throws ExchangePointManagerException, B2BXException
    {
		// Becomes true once any single removal commits, even if a later exchange point fails.
		boolean success = false;
		for (ExchangePoint exchPt : exchangePoints) {
			String currentFriendlyName = exchPt.getFriendlyName();
			BusinessProtocol currentProto = BusinessProtocol.getInstance(exchPt);
			// Unnamed or blank-named exchange points never match, so they are never removed.
			if (!StringUtil.isNullEmptyOrBlank(currentFriendlyName) && importingNames.contains(currentFriendlyName)) {
				if (logger.isDebugEnabled()) {
					logger.debug("Removing Application exchange [" + currentFriendlyName + "]");
				}

				//start an update internal data rules transaction
				ActionNode tree = ActionManager.getInstance().getActionTreeForUpdate();
				// The tree checked out for update is handed back through either updateActionTree
				// or releaseActionTree. Any failure here, including a missing SenderReceiver node,
				// is only logged, and the persistence removal below still runs.
				try {
					ActionNode addressNode = (ActionNode)tree.findFirstNode("SenderReceiver");
					DecisionNode node = addressNode.findFirstNode(String.valueOf(exchPt.getObjectId()));
					if (node != null) {
						//exchange point is in rules engine, so remove it from there too
						node.removeSelf();
						ActionManager.getInstance().updateActionTree(tree);
					} else {
						//just release
						ActionManager.getInstance().releaseActionTree(tree);
					}
				} catch (Exception e) {
					//some other exception, release the tree and continue
					ActionManager.getInstance().releaseActionTree(tree);
					logger.warn("Exception thrown in removeApplicationExchanges ", e);
				}

				try {
				    // Each exchange point is removed in its own transaction and committed before
				    // the import starts. A failed import's rollback therefore cannot restore it.
				    getEntityManager().getTransaction().begin();
					ExchangePointHelper.removeExchangePoints(new String[]{exchPt.getObjectIdAsString()}, "PMAPI");
		            // A persistent business protocol is removed instead of the exchange point.
		            // Otherwise the exchange point is removed, but only if it is persistent.
		            if (currentProto != null && PersistenceUtil.isPersistent(currentProto)) {
		            	getEntityManager().remove(currentProto);
		            }
		            else if (PersistenceUtil.isPersistent(exchPt)) {
		            	getEntityManager().remove(exchPt);
		            }
		            getEntityManager().getTransaction().commit();
		            success = true;
		            if (logger.isDebugEnabled()) {
						logger.debug("exchangepoint [" + currentFriendlyName + "] removed (in preparation for importing).");
					}
				} finally {
					// This is reached with an active transaction only when commit was not, i.e. on
					// an exception. The exception still propagates and ends the loop, and removals
					// committed earlier stay removed.
					if (getEntityManager().getTransaction().isActive()) {
						getEntityManager().getTransaction().rollback();
					}
				}
			}
		}
		return success;
    }

	public EntityManager getEntityManager()
	{
		// The begin, commit and rollback calls each go through this method. They assume repeated
		// calls return the same manager.
		return PersistenceUtil.currentEntityManager();
	}

	/**
	 * Invokes the command.
	 * @param request
	 * @return OrganizationDataOutput object. Response.
	 * @throws InvalidFormatException
	 * @throws CommandException
	 */
	public abstract OrganizationDataOutput invoke(Element request)
	        throws InvalidFormatException, CommandException;

	/**
	 * Known fault types are rethrown unchanged so the caller sees them as faults. Any other
	 * exception is logged and becomes an error disposition on output, with the exception text
	 * appended to the title, and the method returns normally.
	 */
	protected void handleInvokeException(Exception e, OrganizationDataOutput output, String errorId,
            String errorTitle)
	        throws InvalidFormatException, CommandException
	{
		if (e instanceof InvalidFormatException) {
			throw (InvalidFormatException) e;
		} else if (e instanceof CommandException) {
			throw (CommandException) e;
		} else {
			logger.error(errorTitle, e);
		    output.setDisposition(new Disposition(errorId, errorTitle + e));
		}
	}

	/**
     * Get import processsing mode from request.  Default is REPLACE.
     *
     * @param request
     * @return the ImportMode found in the request.
     */
    public ImportMode getImportMode(Element request)
    {
        ImportMode importMode = null;

        // Matching ignores case, so "update" gives UPDATE. A missing attribute or any other value,
        // e.g. "merge", falls back to REPLACE.
        String processingMode = request.attributeValue("processingMode");
        if ("REPLACE".equalsIgnoreCase(processingMode)) {
	        importMode = ImportMode.REPLACE;
	    } else if ("IGNORE".equalsIgnoreCase(processingMode)) {
	        importMode = ImportMode.IGNORE;
	    } else if ("UPDATE".equalsIgnoreCase(processingMode)) {
	        importMode = ImportMode.UPDATE;
	    }

	    if (importMode == null) {
	    	importMode = ImportMode.REPLACE;
	    }
	    return importMode;
    }

    /**
     * @param details
     * @param successDispositionTitle
     * @param errorDispositionTitle
     * @return Disposition
     */
    protected Disposition toDisposition(ImportExportDetails details,
                                          String successDispositionTitle,
                                          String errorDispositionTitle)
    {
        Disposition disp;
        // Code "000" on success, "100" otherwise. Only the titles vary per command.
        if(details.isSuccess()){
            disp = new Disposition(Command.DISPOSITION_OK_ID, successDispositionTitle);
        }
        else{
            disp = new Disposition(Command.DISPOSITION_ERROR_ID, errorDispositionTitle);
        }
        disp = disp.copy();
        List<String> allMessages = details.getAllMessages();
        // Message details are attached only when at least one message exists. Otherwise the
        // disposition carries just its code and title.
        if(allMessages.isEmpty() == false){
            disp.setMessageDetails(toMessageDetails(details));
        }
        return disp;
    }

    /**
     * @param details
     * @return Element
     */
    private org.w3c.dom.Element toMessageDetails(ImportExportDetails details) {
		// Sections are added in the order fatal, warning, info, all, and each one is omitted when
		// it has nothing to hold. The tree is converted to a W3C element at the end because that
		// is the type setMessageDetails receives.
		Element root = DocumentHelper.createElement("ImportDetails");

		//Add fatal messages
		String fatal = details.getFatalMsg();
		// A blank fatal message counts as no fatal message.
		if (StringUtil.isNullEmptyOrBlank(fatal) == false) {
			Element elem = root.addElement("FatalMessages");
			elem.addElement("Message").setText(fatal);
		}
		List<String> warnings = details.getWarnings();
		List<String> infos = details.getInfos();
		List<String> allMessages = details.getAllMessages();
		if (warnings.isEmpty()==false) {
			root.add(createDetailElement("WarningMessages", warnings));
		}
		if (infos.isEmpty()==false) {
			root.add(createDetailElement("InfoMessages", infos));
		}
		if (allMessages.isEmpty() == false) {
			root.add(createDetailElement("AllMessages", allMessages));
		}
		return ElementUtil.toDomElement(root);
	}

	/**
	 * @param elementName
	 * @param messages
	 * @return Element
	 */
	private Element createDetailElement(String elementName, List<String> messages) {
		Element elem = DocumentHelper.createElement(elementName);
		for (String message : messages) {
			elem.addElement("Message").setText(message);
		}
		return elem;
	}
}
