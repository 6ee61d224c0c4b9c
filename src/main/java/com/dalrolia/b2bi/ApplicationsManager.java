package com.dalrolia.b2bi;

import b2bx.server.B2BXException;

import com.dalrolia.b2bi.cluster.IntegratorHostController;
import com.dalrolia.b2bi.exchangepoint.ApplicationExtension;
import com.dalrolia.b2bi.exchangepoint.ApplicationExtension.ApplicationParameter;
import com.elronor.collaboration.RawMessageDelivery;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.messagingprofile.ProcessingStep;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileHelper;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.crossworks.util.Encryption;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.StringConstant;
import com.elronor.xml.Dom4jUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Namespace;

/**
 * Access to Application Delivery and Application Pickup, create, edit, remove and import and export profiles
 */
public final class ApplicationsManager {

	public static final Logger logger = Logger.getLogger(ApplicationsManager.class);
	public static final String FILE_SYSTEM_PICKUP = "File System Pickup";
	public static final String FILE_SYSTEM_DELIVERY = "File System Delivery";
	protected static final String PASSWORD_KEY = "<password-key>";

	/**
	 * Private constructor
	 */
	private ApplicationsManager() {
	}
	
	/**
	 * Get the custom delivery by name
	 * 
	 * @param name
	 *            The name of the custom delivery we are looking for
	 * 
	 * @return the application delivery associated to this name or null if none could be associated
	 *
	 */
	public static ApplicationExtension getApplicationExtensionByName(String name) {
		LegacyQuery<ApplicationExtension> query = PersistenceUtil.createLegacyQuery(getEntityManager(), ApplicationExtension.class);
		query.appendEQ("name", name);
		return query.findOnly();
	}
	
	/**
	 * Remove an application extension in B2Bi
	 */
	public static boolean removeApplicationExtensionByName (String name) {
		EntityManager entityManager = getEntityManager();
		LegacyQuery<ApplicationExtension> query = PersistenceUtil.createLegacyQuery(entityManager, ApplicationExtension.class);
		query.appendEQ("name", name);
		ApplicationExtension ae = query.findOnly();
		// An extension with a blank name is treated as not found and false is returned. Removal
		// uses its own transaction.
		if (ae != null && StringUtils.isNotBlank(ae.getName())){
			entityManager.getTransaction().begin();
			entityManager.remove(ae);
			entityManager.getTransaction().commit();
			return true;
		}
		return false;
	}

	/**
	 * Matches both the pickup flag and the type. For example, type "File System Pickup" with
	 * isPickup true returns only those pickups.
	 */
	public static List<ApplicationExtension> getApplicationByType(String type,
			boolean isPickup) {
		LegacyQuery<ApplicationExtension> query = PersistenceUtil
				.createLegacyQuery(getEntityManager(),
						ApplicationExtension.class);
		query.appendEQ("isPickup", isPickup);
		query.appendAnd();
		query.appendEQ("type", type);
		return query.execute();
	}

	/**
	 * Indicates if the name has already be used for a delivery or not. Names have to be unique
	 * 
	 * 
	 * @param name
	 *            the name to check
	 * @return true if the name has already been taken, false otherwise.
	 * 
	 */
	public static boolean isApplicationDeliveryNameAlreadyDefined(String name) {
		return getApplicationExtensionByName(name) != null;
	}

	/**
	 * Will provide the application delivery with the provided id
	 * 
	 * @param fatherId
	 *            the id of the application delivery
	 * @return the delivery or null if none could be found
	 *
	 */
	public static ApplicationExtension getApplicationDeliveryById(long fatherId) {
		return getEntityManager().find(ApplicationExtension.class, Long.valueOf(fatherId));
	}

	/**
	 * will provide all the custom delivery parameters available for this processingStep name
	 * @param psName the processing step to look for
	 * @return the collection of found custom delivery parameters. Cannot be null.
	 *
	 */
	public static Collection<ApplicationParameter> getAllCustomDeliveryForProcStepName(final String psName) {
		LegacyQuery<ApplicationParameter> query =
			PersistenceUtil.createLegacyQuery(getEntityManager(), ApplicationParameter.class);
		// Custom deliveries are found through their parameter named ProcessingStepName whose value
		// equals psName.
		query.appendEQ("name", "ProcessingStepName");
		query.appendAnd();
		query.appendEQ("value", psName);

		return query.execute();
	}

	/**
	 * a helper to expedite processing step
	 *
	 * @param ps the processing step to look for
	 * @return the collection of custom delivery parameters fulfilling ps's parameter value, cannot be null
	 *
	 */
	public static Collection<ApplicationParameter> getAllCustomDeliveryProcStep(final ProcessingStep ps) {
		return getAllCustomDeliveryForProcStepName(ps.getName());
	}

	/**
	 * a shortcut that will access the delivery of a parameter, and then extract its name
	 * @param appParam the parameter to check
	 * @return the name of the delivery owning this param
	 *
	 */
	public static String getCustomDeliveryNameByAppParam(final ApplicationParameter appParam) {
		// The owning extension is loaded again by its object id, not read from the parameter.
		final ApplicationExtension ae =
				getApplicationDeliveryById(appParam.getOwningApplicationExtension().getIdentity().getObjectId());
		return ae.getName();
	}
	
	/**
	 * will provide all pickup or all delivery application extension instances, regardless of their
	 * enabled state.
	 * @param isPickup true for pickups, false for deliveries
	 * @return the list of application extension instances available
	 *
	 */
	public static Collection<ApplicationExtension> getAllApplication(boolean isPickup) {
		LegacyQuery<ApplicationExtension> query = PersistenceUtil.createLegacyQuery(getEntityManager(),
				ApplicationExtension.class);
		query.appendEQ("isPickup", isPickup);
		return query.execute();
	}


	public static Collection<ApplicationExtension> getAllApplication() {
		LegacyQuery<ApplicationExtension> query = PersistenceUtil.createLegacyQuery(getEntityManager(),
				ApplicationExtension.class);
		return query.execute();
	}
	
	/**
	 * Get the name of the processing step associated to the specified application.
	 * 
	 * @param appExt : the application extension to get the processing step from
	 * @return the name of the processing step or null if the application has no such parameter
	 */
	public static String getProcessingStepName(ApplicationExtension appExt) {
		// The first parameter named ProcessingStepName wins if several exist.
		for (ApplicationParameter param : appExt.getParameters()) {
			if ("ProcessingStepName".equals(param.getName())) {
				return param.getValue();
			}
		}
		return null;
	}
	
	/**
	 * @return the current persistence entity manager
	 *
	 */
	protected static EntityManager getEntityManager() {
		return PersistenceUtil.currentEntityManager();
	}
	
	/**
	 * this will provide all application extensions
	 * 
	 * @return an xml element containing the representation of all application extensions
	 * 
	 */
	public static Element getAllApplicationExtensionsProfile() {
		Element rootElement = createRootElement();
		for (ApplicationExtension applicationExtension : getAllApplication()) {
			rootElement.add(buildApplicationExtensionElement(applicationExtension));
		}
		return rootElement;
	}
	
	
	/**
	 * 
	 * Retrieve application extensions with the specified name
	 * 
	 * @return returns an xml element containing the application extension
	 * 
	 */
	public static Element getApplicationExtensionProfile(String name) throws B2BiException {
		ApplicationExtension applicationExtension = getApplicationExtensionByName(name);
		if (applicationExtension == null) {
			throw new B2BiException("No application extension with name: "  + name + " could be found");
		}
		Element rootElement = createRootElement();
		rootElement.add(buildApplicationExtensionElement(applicationExtension));
		return rootElement;
	}
	
	/**
	 * Build an element for an application extension.
	 * 
	 * @param applicationExtension
	 * 
	 */
	public static Element buildApplicationExtensionElement(ApplicationExtension applicationExtension) {
		Element applicationDeliveryElement = createElement(ProfileConstant.APPLICATION_EXTENSION);
		applicationDeliveryElement.addAttribute(ProfileConstant.NAME.getValue(), applicationExtension.getName());
		applicationDeliveryElement.addAttribute(ProfileConstant.ENABLED.getValue(),
				String.valueOf(applicationExtension.isEnabled()));
		applicationDeliveryElement.addAttribute(ProfileConstant.TYPE.getValue(), applicationExtension.getType());
		applicationDeliveryElement.addAttribute(ProfileConstant.APPLICATION_EXTENSION_DELIVERY_DISPLAY_NAME.getValue(),
				applicationExtension.getDisplayName());
		applicationDeliveryElement.addAttribute(ProfileConstant.APPLICATION_EXTENSION_ISPICKUP.getValue(), 
				String.valueOf( applicationExtension.isPickup()));
		Element parametersElement = createElement(ProfileConstant.APPLICATION_EXTENSION_DELIVERY_PARAMETERS);		
		for (ApplicationParameter applicationParameter : applicationExtension.getParameters()) {
			String valueToSubmit = applicationParameter.getValue();
			// Encrypted parameters are exported as the encryption of the clear value, and only
			// when the stored value is non-blank. The isencrypted attribute is still written for
			// blank values, so the import can restore the flag.
			if (!StringUtils.isBlank(valueToSubmit)) {
				if (applicationParameter.isShouldEncrypt()) {
					valueToSubmit = encryptPassword(applicationParameter.getClearValue());
				}
			}
			// The two-argument createElement turns a null value into "", so every parameter
			// element gets a text node.
			Element applicationParameterElement = createElement(ProfileConstant.APPLICATION_EXTENSION_DELIVERY_PARAMETER, valueToSubmit);
			applicationParameterElement.addAttribute(ProfileConstant.NAME.getValue(), applicationParameter.getName());
			if (applicationParameter.isShouldEncrypt()) {
				applicationParameterElement.addAttribute(ProfileConstant.APPLICATION_EXTENSION_DELIVERY_PARAMETER_ISENCRYPTED.getValue(), 
					Boolean.toString(true));
			}
			parametersElement.add(applicationParameterElement);
		}
		applicationDeliveryElement.add(parametersElement);
		
		Element infoTagsElement = createElement(ProfileConstant.APPLICATION_EXTENSION_DELIVERY_INFOTAGS);
		// Info tags are serialized like parameters but go under their own info tags element.
		for (ApplicationParameter applicationInfoTag: applicationExtension.getInfo()) {
			String valueToSubmit = applicationInfoTag.getValue();
			if (!StringUtils.isBlank(valueToSubmit)) {
				if (applicationInfoTag.isShouldEncrypt()) {
					valueToSubmit = encryptPassword(applicationInfoTag.getClearValue());
				}
			}
			Element applicationInfoTagElement = createElement(ProfileConstant.APPLICATION_EXTENSION_DELIVERY_PARAMETER, valueToSubmit);
			applicationInfoTagElement.addAttribute(ProfileConstant.NAME.getValue(), applicationInfoTag.getName());
			if (applicationInfoTag.isShouldEncrypt()) {
				applicationInfoTagElement.addAttribute(ProfileConstant.APPLICATION_EXTENSION_DELIVERY_PARAMETER_ISENCRYPTED.getValue(),
					Boolean.toString(true));				
			}
			infoTagsElement.add(applicationInfoTagElement);
		}
		applicationDeliveryElement.add(infoTagsElement);
		
		ProfileHelper profileHelper = new ProfileHelper();
		// Parameter sets are serialized after parameters and info tags into the same extension
		// element.
		profileHelper.buildParameterSetsElement(true, applicationDeliveryElement, applicationExtension.getParameterSets());
		
		return applicationDeliveryElement;
	}
	
	
	/**
	 * Import application extensions as exchange points using the specified xml element and import mode
	 * Note: used now to import delivery and file system pickup / delivery extensions
	 * 
	 * @param rootElement root element of the import
	 * @param importMode
	 * @throws B2BiException if the root element does not have the expected name
	 * 
	 */
	public static void importApplicationExtensionsProfileAsExchangePoints(Element rootElement, ImportExportDetails details, ImportMode importMode) throws B2BiException {
		// The root must be the application extensions element that
		// getAllApplicationExtensionsProfile produces. A single extension element is rejected.
		if (!rootElement.getName().equals(ProfileConstant.APPLICATION_EXTENSIONS.getValue())) {
			throw new B2BiException("XML file does not have the expected format for a application extension; expected root element to be "
					+ ProfileConstant.APPLICATION_EXTENSIONS.getValue() + " but instead found " + rootElement.getName());
		}
		
		// All extensions in the element share one transaction. A B2BXException for a single
		// extension is caught per element, so that extension is skipped and the rest continue. Any
		// other Throwable rolls back the whole import and is only reported as a warning, never
		// rethrown. Integrator broadcasts already sent during the loop are not reverted by that
		// rollback.
		try {
			getEntityManager().getTransaction().begin();
			for (Element applicationExtensionElement : ((List<Element>) rootElement.elements(ProfileConstant.APPLICATION_EXTENSION.getValue()))) {
				createB2BiExchangePoint(applicationExtensionElement, details, importMode);
			}				
			getEntityManager().getTransaction().commit();
		} catch (Throwable t) {
			details.warn("Error import Application Extensions", t);
			if (getEntityManager().getTransaction().isActive()) {
				getEntityManager().getTransaction().rollback();				
			}
		}	
	}	
	
	/**
	 * Creates or updates an application extension from its xml element.
	 * 
	 * @param applicationExtensionElement
	 * @param details
	 * @param importMode
	 * @return the imported application extension
	 * @throws B2BXException
	 * 
	 */
	public static ApplicationExtension importApplicationExtension(Element applicationExtensionElement,
			                                                      ImportExportDetails details, 
			                                                      ImportMode importMode) throws B2BXException {
		
		String applicationName = applicationExtensionElement.attributeValue(ProfileConstant.NAME.getValue());
		details.info("Importing application extension [" + applicationName + "]");
		String applicationType = applicationExtensionElement.attributeValue(ProfileConstant.TYPE.getValue());
		String displayName = applicationExtensionElement.attributeValue(ProfileConstant.APPLICATION_EXTENSION_DELIVERY_DISPLAY_NAME.getValue());
		// Only the exact lowercase "true" marks a pickup. Any other value, or a missing attribute,
		// means a delivery.
		boolean isPickup = "true".equals(applicationExtensionElement.attributeValue(ProfileConstant.APPLICATION_EXTENSION_ISPICKUP.getValue()));
		
		String enabledAtt = applicationExtensionElement.attributeValue(ProfileConstant.ENABLED.getValue());
        // A missing or blank enabled attribute means enabled. Otherwise only the exact "true"
        // enables.
        boolean enabled = StringUtils.isBlank(enabledAtt) || "true".equals(enabledAtt);
		
		//check import mode
		boolean updateExt = false;
		// For an existing extension, the name, display name, type, pickup flag and enabled flag
		// read above are not applied. Only parameters, info tags and parameter sets are merged
		// into it. The broadcast below still uses isPickup as read from the XML.
		ApplicationExtension applicationExtension = getApplicationExtensionByName(applicationName);
		if (applicationExtension != null) {
			// In IGNORE mode an existing extension is returned untouched, so no directory is
			// created and nothing is broadcast to the integrator.
			if (ImportMode.IGNORE.equals(importMode)) {
				details.info("Ignoring application extension [" + applicationName + "], it already exists.");
				return applicationExtension;
			}
			details.info("Application extension [" + applicationName + "] already exists, updating it.");
			updateExt = true;
		} else {
			details.info("Application extension [" + applicationName + "] does not exist, creating it.");
			applicationExtension = new ApplicationExtension(applicationName, displayName, isPickup, applicationType, enabled);
		}			
			
		//import parameters		
		List<String> importXmlParamNames = new ArrayList<String>();
		Element parametersElement = applicationExtensionElement.element(ProfileConstant.APPLICATION_EXTENSION_DELIVERY_PARAMETERS.getValue());
		for (Element applicationParameterElement : ((List<Element>) parametersElement.elements(ProfileConstant.APPLICATION_EXTENSION_DELIVERY_PARAMETER.getValue()))) {
			//parameter name and value
			String parameterName = applicationParameterElement.attributeValue(ProfileConstant.NAME.getValue());
			importXmlParamNames.add(parameterName);
			// The value attribute wins over the element text, and the text is only the fallback.
			// The exporter writes values as text.
			String parameterValue = applicationParameterElement.attributeValue(ProfileConstant.VALUE.getValue());
			if (parameterValue == null) {
				parameterValue = applicationParameterElement.getText();
			}
			boolean isEncrypted = "true".equals(applicationParameterElement.attributeValue(ProfileConstant.APPLICATION_EXTENSION_DELIVERY_PARAMETER_ISENCRYPTED.getValue()));
			
			//check import mode
			ApplicationParameter applicationParameter = applicationExtension.getParameterByName(parameterName);
			// An existing parameter takes the XML value as it stands, without decryption, together
			// with the encrypted flag. Only a newly created parameter has its value decrypted
			// below.
			if (applicationParameter != null) {
				if (parameterValue != null) {
					if (ImportMode.IGNORE.equals(importMode)) {
						details.info("Ignoring parameter [" + parameterName + "], it already exists.");
						continue;
					}
					applicationParameter.setValue(parameterValue);
					applicationParameter.setShouldEncrypt(isEncrypted);
				}
			} else {
				// decryptPassword returns null for a blank value, so the blank check keeps blank
				// values as they are.
				if (!StringUtils.isBlank(parameterValue) && isEncrypted) {
					parameterValue = decryptPassword(parameterValue);
				}
				applicationParameter = new ApplicationParameter(parameterName, parameterValue, isEncrypted);
				applicationExtension.addParameter(applicationParameter);
			}						
		}
		// REPLACE drops every parameter whose name is absent from the XML, while other modes keep
		// them. The name list is copied first because entries are removed while iterating.
		if (ImportMode.REPLACE.equals(importMode)) {
			for (String parameterName : new ArrayList<String>(applicationExtension.getParameterNames())) {
				if (!importXmlParamNames.contains(parameterName)) {
				    applicationExtension.removeApplicationParameter(parameterName);
				}
			}
		}
		
		//import info tags
		List<String> importXmlInfoTagNames = new ArrayList<String>();
		Element infoParametersElement = applicationExtensionElement.element(ProfileConstant.APPLICATION_EXTENSION_DELIVERY_INFOTAGS.getValue());
		for (Element infoParameterElement: ((List<Element>) infoParametersElement.elements(ProfileConstant.APPLICATION_EXTENSION_DELIVERY_PARAMETER.getValue()))) {
			String infoTagName = infoParameterElement.attributeValue(ProfileConstant.NAME.getValue());
			importXmlInfoTagNames.add(infoTagName);
			String infoTagValue = infoParameterElement.attributeValue(ProfileConstant.VALUE.getValue());
			if (infoTagValue == null) {
				infoTagValue = infoParameterElement.getText();
			}
			boolean isEncrypted = "true".equals(infoParameterElement.attributeValue(ProfileConstant.APPLICATION_EXTENSION_DELIVERY_PARAMETER_ISENCRYPTED.getValue()));
			
			//check import mode
			ApplicationParameter infoParameter = applicationExtension.getInfoTagByName(infoTagName);
			// Unlike parameters, an existing info tag is ignored in IGNORE mode and otherwise
			// overwritten, whatever its imported value.
			if (infoParameter != null) {
				if (ImportMode.IGNORE.equals(importMode)) {
					details.info("Ignoring infotag [" + infoTagName + "], it already exists.");
					continue;
				}
				infoParameter.setValue(infoTagValue);
				infoParameter.setShouldEncrypt(isEncrypted);				
			} else {
				if (!StringUtils.isBlank(infoTagValue) && isEncrypted) {
					infoTagValue = decryptPassword(infoTagValue);
				}
				infoParameter = new ApplicationParameter(infoTagName, infoTagValue, isEncrypted);
				applicationExtension.addInfoTag(infoParameter);
			}
		}
		// Same REPLACE rule as for parameters, applied to info tags.
		if (ImportMode.REPLACE.equals(importMode)) {
			for (String infoTagName: new ArrayList<String>(applicationExtension.getInfoTagNames())) {
				if (!importXmlInfoTagNames.contains(infoTagName)) {
					applicationExtension.removeInfoTag(infoTagName);
				}
			}
		}
		
		ProfileHelper profileHelper = new ProfileHelper();
		profileHelper.importParameterSets(applicationExtensionElement, applicationExtension, importMode, details);
		
		// Runs for both new and updated extensions, and only for the two file system types.
		createFileSystemDirectory(applicationExtension);
		// Only pickups are broadcast to the integrator. Deliveries are persisted without any
		// runtime notification.
		if (isPickup) {
		    broadcastToIntegrator(details, applicationExtension, updateExt);
		}
		return applicationExtension;
	}

    /**
     * Notifies the integrator of an added or modified pickup. When adding, an existing runtime instance
     * with the same name is deleted first.
     */
    private static void broadcastToIntegrator(ImportExportDetails details, ApplicationExtension applicationExtension, boolean updateNotAdd) throws B2BXException {
        String applicationName = applicationExtension.getName();
        
        try {
            // An update sends "modify". An add first deletes any runtime instance with the same
            // type, name, tags and values, so that a leftover entry does not block the "add".
            if (updateNotAdd) {
                IntegratorHostController.getInstance().broadcastApplicationUpdateToIntegrator(
    					IntegratorHostController.ApplicationAction.modify, 
    					applicationExtension.isEnabled(), 
    					applicationExtension.getType(), 
    					applicationExtension.getName(), 
    					applicationExtension.getTags(), 
    					applicationExtension.getValues());
            } else {
                if (IntegratorHostController.getInstance().existApplicationExtension(applicationExtension.getType(), applicationExtension.getName(), 
                		applicationExtension.getTags(), applicationExtension.getValues())) {
            		
                	if (logger.isInfoEnabled()) {
                		logger.info("attempting to delete the application ["+applicationExtension.getName()+"], in case it's status is out of synch.");
                	}
                    IntegratorHostController.getInstance().broadcastApplicationUpdateToIntegrator(
                     IntegratorHostController.ApplicationAction.delete, applicationExtension.getType(),
                    		applicationExtension.getName(), applicationExtension.getTags(), applicationExtension.getValues());
                 
                    if (logger.isDebugEnabled()) {
                        logger.debug("An orphan was removed from the runtime to allow the add of new integration exchange point: " + applicationExtension.getDisplayName());
                    }
                }
                IntegratorHostController.getInstance().broadcastApplicationUpdateToIntegrator(
    					IntegratorHostController.ApplicationAction.add, 
    					applicationExtension.isEnabled(), 
    					applicationExtension.getType(), 
    					applicationExtension.getName(), 
    					applicationExtension.getTags(), 
    					applicationExtension.getValues());
            }
			details.info("Imported application extension [" + applicationName + "]");
		} catch (B2BXException e) {
			details.warn("failure " + (updateNotAdd ? "modifying" : "adding") + " application exchange [" + applicationName + "], object not created", e);
			details.setReturnCode(1);
			throw e;
		}
    }
	
	/**
	 * This method is used to create the File System Directory (if not existing) when a File System DirectoryName is defined as a ApplicationExtension.
	 * It will silently succeed or log warning but have no affect on the following logic of the import operation.
	 * @param applicationExtension for which DirectoryName ApplicationExtension should be created
	 */
    private static void createFileSystemDirectory(ApplicationExtension applicationExtension) {

        if (FILE_SYSTEM_PICKUP.equals(applicationExtension.getType()) || FILE_SYSTEM_DELIVERY.equals(applicationExtension.getType())) {
            ApplicationParameter directoryNameParam = applicationExtension.getParameterByName("DirectoryName");
            if (directoryNameParam != null) {
                String directoryName = directoryNameParam.getValue();
                File directory = new File(directoryName);
                // The exists check keeps an existing directory from being reported as a mkdirs
                // failure. A failure is only logged and never stops the import.
                if (!directory.exists() && !directory.mkdirs()) {
                    logger.warn("Failure creating exchange directory: " + directory);
                }
            }
        }
    }
	
	private static Element createRootElement() {
		return createElement(ProfileConstant.APPLICATION_EXTENSIONS);
	}
	
	
	/**
	 * Creates an element with the specified name
	 * 
	 * @param name
	 *            the element name
	 * @return a new element with the specified name
	 * 
	 */
	protected static Element createElement(StringConstant name) {
		return Dom4jUtil.createElement(name, ProfileConstant.NS_AeProfile);
	}
	
	/**
	 * Creates an element with the specified name, value and namespace
	 * 
	 * @param name the element name
	 * @param value the element value
	 * @param nameSpace the element namespace
	 * @return a new element with the specified name, value and namespace
	 * 
	 */
	protected static Element createElement(StringConstant name, String value, Namespace nameSpace) {
		Element element = Dom4jUtil.createElement(name, nameSpace);
		if (value != null) {
			element.addText(value);
		}
		return element;
	}
	
	
	/**
	 * Creates an element with the specified name and value
	 * 
	 * @param name
	 *            the element name
	 * @param value
	 *            the element value
	 * @return a new element with the specified name and value
	 * 
	 */
	private static Element createElement(StringConstant name, Object value) {
		return createElement(name, convertObjectToString(value), ProfileConstant.NS_AeProfile);
	}
	
	/**
	 * Converts an object to its string version This method handles null objects.
	 *  
	 * @param value
	 *            the value to convert
	 * 
	 * @return the converted string content
	 * 
	 */
	private static String convertObjectToString(Object value) {
		// Null becomes "", so callers never pass null on to the three-argument createElement.
		return (value != null ? String.valueOf(value) : ""); 
	}
	
	private static String encryptPassword(String password) {
		// A null or empty password is returned as it is, without encryption.
		return StringUtils.isEmpty(password) ? password : Encryption.getInstance().encrypt("<password-key>", password);
	}
	/**
	 * @param encrypted : the encrypted password
	 * @return the decrypted version
	 */
	public static String decryptPassword(String encrypted) {
		// A blank input yields null, not the input itself.
		if (StringUtils.isBlank(encrypted)) {
			return null;
		}
		return Encryption.getInstance().decrypt(PASSWORD_KEY, encrypted);
	}
	
	/**
	 * This methods transforms a value if the application belongs to a certain type
	 * 
	 * @param tagValue : the value of the tag being modified
	 * @param applicationType : the type of the tag's application
	 * @return the transformed tag value
	 */
	public static String beautifyTagValue(String tagValue, String applicationType) {
		// Applies only to file system pickups, for example "C:\in\orders" becomes "C:/in/orders".
		// Deliveries and null values are returned unchanged.
		if (FILE_SYSTEM_PICKUP.equals(applicationType) && tagValue != null) {
			//backslashes are replaced by forward slashes
			return tagValue.replace("\\", "/");
		}
		return tagValue;
	}
	
	/**
	 * Creates or update an exchange point for an application extension.
	 * 
	 * @param element application extension xml element
	 * @param details import details
	 * @param importMode
	 * 
	 */
	private static void createB2BiExchangePoint(Element element, ImportExportDetails details, ImportMode importMode) {
		String applicationName = element.attributeValue(ProfileConstant.NAME.getValue());
		try {
			ApplicationExtension applicationExtension = importApplicationExtension(element, details, importMode);
			ExchangePoint existingExchange = ExchangePointManager.getInstance().getExchangePointByFriendlyName( applicationName );
			B2BiExchangePoint exchangePoint = createB2BiExchangePoint(applicationName, existingExchange);
			configureB2BiExchangePoint(applicationExtension, exchangePoint);
			addExchangePointToBusinessProtocol(exchangePoint);
		} catch (B2BXException e) {
			// In IGNORE mode import failures are dropped silently, with no warning in the details.
			if (!ImportMode.IGNORE.equals(importMode)) {
				details.warn("Problem importing application: " + applicationName + ".", e);
			}
		}
	}
	
	/**
	 * Get the actual B2BiExchangePoint to configure. Create a new object if needed.
	 * 
	 * @param applicationName the application name
	 * @param existingExchange if an exchange point already exists.
	 * 
	 */
	private static B2BiExchangePoint createB2BiExchangePoint(String applicationName, ExchangePoint existingExchange) {
		B2BiExchangePoint exchangePoint = null;
		// A B2BiExchangePoint is reused only when it belongs to the same application. A non-B2Bi
		// exchange point with the same friendly name is not reused, and a new B2BiExchangePoint is
		// built instead.
		if (existingExchange instanceof B2BiExchangePoint) {
			//Only reuse the existing exchange point if it belongs to the same application
			if (((B2BiExchangePoint) existingExchange).getApplicationExtension().getName().equals(applicationName)) {
				exchangePoint = (B2BiExchangePoint) existingExchange;
			} else {
				exchangePoint = new B2BiExchangePoint();
			}
		} else {
			exchangePoint = new B2BiExchangePoint();
		}
		return exchangePoint;
	}
	
	/**
	 * Configure the exchange point attributes with those of the application extension.
	 * 
	 * @param applicationExtension application providing values
	 * @param exchangePoint application to update with values from the extension
	 * 
	 */
	private static void configureB2BiExchangePoint(ApplicationExtension applicationExtension, B2BiExchangePoint exchangePoint) {
		exchangePoint.setIntegration(true);
		exchangePoint.setDoBackup(true);
		exchangePoint.setEnabled(applicationExtension.isEnabled());
		exchangePoint.setFriendlyName(applicationExtension.getName());
		exchangePoint.setApplicationExtension(applicationExtension);
		// Pickups consume as RAW 1.0. Deliveries keep whatever consumption properties the exchange
		// point already has.
		if (applicationExtension.isPickup()) {
            ConsumptionProperties consumptionProperties = new ConsumptionProperties();
            consumptionProperties.setBusinessProtocolType("RAW");
            consumptionProperties.setBusinessProtocolVersion("1.0");
            exchangePoint.setConsumptionProps(consumptionProperties);
		}
	}
	
	/**
	 * Adds the exchange point to the raw business protocol. It will allow the exchange point to send as a raw message.
	 * 
	 * @param exchangePoint
	 * 
	 */
	private static void addExchangePointToBusinessProtocol(B2BiExchangePoint exchangePoint) {
		// A new RawMessageDelivery is persisted on every import, including when an existing
		// exchange point was reused.
		RawMessageDelivery raw = new RawMessageDelivery();
		raw.setEnabled(true);
		raw.setExchangePoint(exchangePoint);
		raw.persist();
	}	
}
