package com.elronor.collaboration.metadatatemplate;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.collaboration.util.UserDefStringParser;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.DataStoreUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public final class MetadataTemplateManager {
    /**
     * Single shared instance; the private constructor stops other instances being made.
     */
    private static final MetadataTemplateManager instance = new MetadataTemplateManager();
    private static final Logger logger = Logger.getLogger(MetadataTemplateManager.class);
    public static final String COUNTER_NAME = "MetadataTemplate";

    /**
     * Keyed by the logged message, with 0 for a success and 1 for a failure; the linked map keeps
     * the order in which templates were processed, and two templates with the same message share
     * one entry.
     */
    private static Map<String,Integer> importResults = new LinkedHashMap<String,Integer>();

    private ProfileIoUtil util = new ProfileIoUtil(new ImportExportDetails(), false);

    public static MetadataTemplateManager getInstance(){
        return instance;
    }

    private MetadataTemplateManager(){
    }

    /**
     * Add a message attributes template to the database.
     * @param metadataTemplate the <code>MetadataTemplate</code> to insert in the database.
     * @throws MetadataTemplateException if an error occurs while processing this function.
     */
    public void addMetadataTemplate(MetadataTemplate metadataTemplate) throws MetadataTemplateException{

        EntityManager em = PersistenceUtil.currentEntityManager();
        // The duplicate check runs before the transaction; a database error during the check is
        // reported through the same exception as a name clash.
        if (isDuplicateName(metadataTemplate.getName())){
            throw new MetadataTemplateException("Error while adding message attributes template :"+metadataTemplate.getName()+ " the name is already used or an error occurs while accessing database");
        } else{
            try{
               em.getTransaction().begin();
               em.persist(metadataTemplate);
               em.getTransaction().commit();
            }catch(Exception e){
                if(em.getTransaction().isActive()){
                    em.getTransaction().rollback();
                }
               throw new MetadataTemplateException("Error while adding message attributes template "+ metadataTemplate.getName(), e);
            }
        }
    }

    /**
     *  This function checks if a message attributes template's name already exists in the database.
     * @param metadataTemplateName the message attributes template name to check.
     * @return <code>true</code> if there is already a message attributes template with the given <code>metadataTemplateName</code>.
     * @throws MetadataTemplateException if a database exception occurs.
     */
    public boolean isDuplicateName(String metadataTemplateName) throws MetadataTemplateException {
        // Relies on the lookup returning null when no row matches; errors throw rather than
        // returning false.
        return (getMetadataTemplate(metadataTemplateName)!=null);
    }

    /**
     * Get a message attributes template from the database.
     * @param metadataTemplateName the message attributes template name.
     * @return the MetadataTemplate which name is <code>metadataTemplateName</code>.
     * @throws MetadataTemplateException if a database exception occurs.
     */
    public MetadataTemplate getMetadataTemplate(String metadataTemplateName) throws MetadataTemplateException {
        try{
            EntityManager em = PersistenceUtil.currentEntityManager();
            com.elronor.persistence.LegacyQuery<MetadataTemplate> query = PersistenceUtil.createLegacyQuery(em, MetadataTemplate.class);
            query.appendEQ("name", metadataTemplateName);
            return query.findFirst();
        } catch(Exception e) {
            throw new MetadataTemplateException("Error while retrieving message attributes template for name "
                    +metadataTemplateName + "a database error occurs ", e);
        }
    }

    /**
     * Get all message attributes templates from the database.
     * @return collection of message attributes templates.
     * @throws MetadataTemplateException if a database exception occurs while retrieving the list oh message attributes templates.
     */
    public Collection<MetadataTemplate> getAllMetadataTemplates() throws MetadataTemplateException {
        try{
            EntityManager em = PersistenceUtil.currentEntityManager();
            com.elronor.persistence.LegacyQuery query = PersistenceUtil.createLegacyQuery(em, MetadataTemplate.class);
            return query.execute();
        } catch(Exception e) {
            throw new MetadataTemplateException("Error while getting the list of all message attributes templates ", e);
        }

    }

    /**
     * Modify the values of a message attributes template
     * @param metadataTemplateName the name of the message attributes template to modify.
     * @param newName new name for the message attributes template . If the value is <code>null</code> the old name is used.
     * @param metadataList the list of metadatas as a hashmap <metadata name, metadata value>.
     * @throws MetadataTemplateException if an error occurs while processing this function.
     */
    public void modifyMetadataTemplate(String metadataTemplateName,String newName, String description, Map<String,String> metadataList) throws MetadataTemplateException {

        EntityManager em = PersistenceUtil.currentEntityManager();
        try{
            MetadataTemplate mmt = this.getMetadataTemplate(metadataTemplateName);
            if(mmt==null){
                // Thrown before the transaction begins, then caught below and wrapped again, so
                // callers see it as the cause of a second MetadataTemplateException.
                throw new MetadataTemplateException("Error while modifying message attributes template : "
                                                    + metadataTemplateName + " the metadata template doesn't exist");
            }
            em.getTransaction().begin();
            // A null newName keeps the old name; a non-null one is not checked against names
            // already in use.
            if(newName!=null){
               mmt.setName(newName);
            }
            // Setters run between begin and commit so that this commit covers them; a failure
            // rolls back only if the transaction is still active.
            mmt.setDescription(description);
            mmt.setMetadataList(metadataList);
            em.getTransaction().commit();
        }catch (Exception e){
            if(em.getTransaction().isActive()){
                em.getTransaction().rollback();
            }
            throw new MetadataTemplateException("Error while modifying message attributes template :"+ metadataTemplateName, e);
        }
    }

    /**
     * Delete a message attributes template from the database.
     * @param metadataTemplate the message attributes template to delete.
     * @throws MetadataTemplateException if a database exception occurs.
     */

    public void deleteMetadataTemplate(MetadataTemplate metadataTemplate) throws MetadataTemplateException{
        if(metadataTemplate==null){
            throw new MetadataTemplateException("Message attributes template must not be null");
        }
        // Existence is checked by name, but the instance passed in is what gets removed, so it
        // must be one this entity manager can remove; otherwise the failure is wrapped below.
        if(this.getMetadataTemplate(metadataTemplate.getName())== null){
            throw new MetadataTemplateException("Error while deleting message attributes template :"+metadataTemplate.getName() + " the message attributes template doesn't exist");
        }
        EntityManager em = PersistenceUtil.currentEntityManager();
        try{
           em.getTransaction().begin();
           em.remove(metadataTemplate);
           em.getTransaction().commit();
        } catch (Exception e){
            if(em.getTransaction().isActive()){
                em.getTransaction().rollback();
            }
            throw new MetadataTemplateException("Error while deleting message attributes template :"+ metadataTemplate.getName(), e);
        }
    }

    /**
     * Delete a message attributes template from the database using its name.
     * @param metadataTemplateName the name for the message attributes template to delete
     * @throws MetadataTemplateException if a database exception occurs
     */
    public void deleteMetadataTemplate(String metadataTemplateName) throws MetadataTemplateException{
        // An unknown name gives a null here, which the overload rejects with its "must not be
        // null" message rather than a "doesn't exist" one.
        this.deleteMetadataTemplate(this.getMetadataTemplate(metadataTemplateName));
    }

    /**
     * Delete the whole list of message attributes templates.
     * @throws MetadataTemplateException if a database exception occurs.
     */
    public void deleteAllMetadataTemplates() throws MetadataTemplateException {
        EntityManager em = PersistenceUtil.currentEntityManager();
        try{
           em.getTransaction().begin();
           // Removes every template in a single transaction; on failure none are removed.
           DataStoreUtil.deleteAll(em, MetadataTemplate.class);
           em.getTransaction().commit();
        } catch(Exception e){
            if(em.getTransaction().isActive()){
                em.getTransaction().rollback();
            }
            throw new MetadataTemplateException("Error while deleting all the message attributes templates ", e);
        }

    }

    /**
     * Populate the given message with the set of metadatas defined in the given message attributes template.
     * @param message The message to populate.
     * @param metadataTemplateName The message attributes template's name.
     * @throws MetadataTemplateException
     */
    public void populateMessageWithMetadatas(Message message,String metadataTemplateName) throws MetadataTemplateException{
        if (message == null || StringUtils.isEmpty(metadataTemplateName)){
            throw new IllegalArgumentException("Error the message or the message attributes template's name cannot be null or empty");
        }
        MetadataTemplate mmt = getMetadataTemplate(metadataTemplateName);
        if (mmt == null ){
            throw new MetadataTemplateException("Error populating: "+message.toString()+ ", the message attributes template: "+metadataTemplateName+" doesn't exist");
        }
        if(logger.isDebugEnabled()){
            logger.debug("Starting application of metadata to: "+ message.toString()+" with message attributes template "+metadataTemplateName);
        }
        // Published before any metadata is changed, so the event is sent even if parsing then
        // fails.
        Event.publish(  EventType.Messaging_Message_Metadata_MetadataTemplate, "Application of the message attributes template '"+metadataTemplateName+"' to message:"+message.toString() );
        // Template values are parsed against the message before use, so the values set on the
        // message can differ from the stored ones.
        UserDefStringParser parser = new UserDefStringParser(message, mmt.getMetadataList(),COUNTER_NAME);
        Map<String,String> mapParsed = parser.parse();

        // Put each possible template metadata in the message's metadata map.
        for(Map.Entry<String,String> entry: mapParsed.entrySet()){
            if(logger.isDebugEnabled()){
                // The old-value lookup runs only when debug logging is on.
                if (message.getMetadata(entry.getKey())!=null){
                    logger.debug("Updating the metadata '"+ entry.getKey() + "' old value:'" + message.getMetadata(entry.getKey())+ "' , new value:'"+entry.getValue()+"'");
                }else{
                    logger.debug("Adding a new metadata '" + entry.getKey() + "' value:'" + entry.getValue() + "'");
                }
            }
            // Existing keys are overwritten and message metadata not named in the template is left
            // as it is.
            message.setMetadata(entry.getKey(), entry.getValue());
        }

    }

    public Element getMetadataTemplatesElement(List<MetadataTemplate> metadataTemplateList) {
    	Element rootElement = null;
        for (MetadataTemplate metadataTemplate : metadataTemplateList) {
        	// The root is created lazily, so an empty list returns null rather than an empty
        	// MESSAGE_ATTRIBUTES_TEMPLATES element.
        	if (rootElement == null) {
        		rootElement = util.createMATElement(ProfileConstant.MESSAGE_ATTRIBUTES_TEMPLATES);
        	}
        	rootElement.add(getMetadataTemplateElement(metadataTemplate));
        }
        return rootElement;
	}

    private Element getMetadataTemplateElement(MetadataTemplate metadataTemplate) {
		Element rootElement = util.createMATElement(ProfileConstant.MESSAGE_ATTRIBUTES_TEMPLATE);
    	addCommonMetadataTemplateElements(metadataTemplate,rootElement);
		return rootElement;
	}

	private void addCommonMetadataTemplateElements(
			MetadataTemplate metadataTemplate, Element metadataTemplateElement) {
		metadataTemplateElement.add(util.createMATElement(ProfileConstant.NAME_ELEMENT,metadataTemplate.getName()));
		metadataTemplateElement.add(util.createMATElement(ProfileConstant.MAT_DESCRIPTION,metadataTemplate.getDescription()));

		// Always added, even with no attributes, so every exported template carries the element
		// that import looks for.
		Element messageAttributesElement = util.createMATElement(ProfileConstant.MESSAGE_ATTRIBUTES);
		Map<String,String> metadataList = metadataTemplate.getMetadataList();
		for (Iterator iterator = metadataList.entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry metadataEntry = (Map.Entry) iterator.next();
			messageAttributesElement.add(getAttributeElement(metadataEntry));
		}
		metadataTemplateElement.add(messageAttributesElement);
	}

	private Element getAttributeElement(Map.Entry metadataEntry) {
		Element rootElement = util.createMATElement(ProfileConstant.ATTRIBUTE);
		// Keys and values are cast to String; name and value are written as XML attributes, the
		// form the import reads back.
		rootElement.addAttribute(ProfileConstant.NAME.getValue(), (String)metadataEntry.getKey());
		rootElement.addAttribute(ProfileConstant.VALUE.getValue(), (String)metadataEntry.getValue());
		return rootElement;
	}

	/**
     * Import a metadata template profile
     * @param rootElement - the element containing the metadata templates to import
     * @param importMode - how you want to import the metadata templates, over write existing or ignore dupes
     * @param details - the object used to log the import process
     * @throws MetadataTemplateException - thrown when the root element is not the expected root element tag
     */
    public void importMetadataTemplatesProfile(Element rootElement,ImportMode importMode,ImportExportDetails details) throws MetadataTemplateException {
        // Only the root tag is checked here; the children are checked while each template is
        // imported.
        if (!rootElement.getName().equals(ProfileConstant.MESSAGE_ATTRIBUTES_TEMPLATES.getValue())) {
            throw new MetadataTemplateException("XML file does not have the expected format for a metadata template profile; "
                    + "expected root element to be "+ ProfileConstant.MESSAGE_ATTRIBUTES_TEMPLATES.getValue()
                    + " but instead found "+ rootElement.getName());
        }
        // Results are held in a static map shared by every caller, so each import starts by
        // clearing what the previous one recorded; they stay readable through getImportResults
        // until the next import.
        importResults.clear();
        importMetadataTemplates(rootElement,importMode,details);
    }

    private void importMetadataTemplates(Element metadataTemplatesElement,ImportMode importMode,ImportExportDetails details) {
    	for (Iterator iterator = metadataTemplatesElement.elements(ProfileConstant.MESSAGE_ATTRIBUTES_TEMPLATE.getValue()).iterator();
    		 iterator.hasNext();) {
			Element metadataTemplateElement = (Element) iterator.next();
			importMetadataTemplate(metadataTemplateElement,importMode,details);
		}
	}
    
    private void importMetadataTemplate(Element metadataTemplateElement,ImportMode importMode,ImportExportDetails details) {
        String name = null;
    	String description = null;
    	Map<String,String> metadataList = null;
    	// Read outside the try, so anything thrown while reading the name is not recorded in
    	// importResults and ends the whole import.
    	name = util.getChildElementTextTrim(metadataTemplateElement,ProfileConstant.NAME_ELEMENT,true);
        String loggerMessage = null;
    	try {
    		description = getDescriptionFromTemplateElement(metadataTemplateElement);
    		if (metadataTemplateElement.element(ProfileConstant.MESSAGE_ATTRIBUTES.getValue()) == null) {
    			throw new MetadataTemplateException("Message attributes element missing for message attributes template: " + name);
    		}
    		metadataList = getMetadataListFromTemplateElement(metadataTemplateElement);

            // Introduce a new metadata template
            if (!isDuplicateName(name)) {
                MetadataTemplate metadataTemplate = new MetadataTemplate(name);
                metadataTemplate.setDescription(description);
                metadataTemplate.setMetadataList(metadataList);
                addMetadataTemplate(metadataTemplate);
            }

            // If we are to ignore duplicates, and the metadata template has a duplicate name, ignore the import.
            else if (ImportMode.IGNORE.equals(importMode)) {
                loggerMessage = "Ignoring metadata template [" + name + "], it already exists.";
                details.info(loggerMessage);
                // An ignored duplicate returns before any result is recorded, so it is absent from
                // importResults.
                return;
            }

            // Otherwise, override the existing metadata template.
            else {
                details.info("Found duplicate metadata template ["+name+"], updating it.");
                // Passing the same name as the new name leaves the name unchanged while
                // description and attributes are replaced.
                modifyMetadataTemplate(name,name,description,metadataList);
            }
    	} catch (MetadataTemplateException e) {
            // Any MetadataTemplateException from lookup, add or modify ends up here and is
            // recorded as a failure with this same text, whatever its cause.
            loggerMessage = "Failure importing message attribute template: "+name+" already exists.";
            // Although we are logging this metadata template as a failure, we are not throwing
            // the exception and immediately aborting the import. All others will move on to be imported.
            // This is handled by putting a failed result (1) in the map keyed by the error message.
            importResults.put(loggerMessage, 1);
            details.warn(loggerMessage);
            return;
    	}
        loggerMessage = "Successfully Imported metadata template ["+name+"]";
        importResults.put(loggerMessage, 0);
    	details.info(loggerMessage);
	}
        
	private String getDescriptionFromTemplateElement(Element metadataTemplateElement) {
		return util.getChildElementTextTrim(metadataTemplateElement,ProfileConstant.MAT_DESCRIPTION,true);
	}

	private Map<String,String> getMetadataListFromTemplateElement(Element metadataTemplateElement) {
		Map<String,String> metadataList = new HashMap<String,String>();
		// The MESSAGE_ATTRIBUTES child is required: dom4j returns null when it is absent, so the
		// caller checks for it before calling this method.
		Element messageAttributesElement = metadataTemplateElement.element(ProfileConstant.MESSAGE_ATTRIBUTES.getValue());
		for (Iterator iterator = messageAttributesElement.elements(ProfileConstant.ATTRIBUTE.getValue()).iterator();
			 iterator.hasNext();) {
			Element attributeElement = (Element) iterator.next();
			// A HashMap: if two attributes share a name the later one wins, and the file's
			// attribute order is not kept.
			metadataList.put(attributeElement.attributeValue(ProfileConstant.NAME.getValue()),
					         attributeElement.attributeValue(ProfileConstant.VALUE.getValue()));
		}
		return metadataList;
	}

    public static Map<String,Integer> getImportResults() {
        return importResults;
    }
}
