package com.elronor.collaboration;

import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.StringConstant;
import com.elronor.xml.Dom4jUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Looks up, imports and exports attribute property templates. All template state is read from and
 * written to the database through the current entity manager.
 */
public class PropertyTemplateManager {
	// The class with static fields/methods
	// No instance fields - all persistent elements stored in the DB.
	// Bases on Singleton design pattern

	/**
	 * The only instance of the PropertyTemplateManager
	 */
	private static final PropertyTemplateManager instance = new PropertyTemplateManager();

	/**
	 * Returns the only instance of this kind
	 * 
	 * @return The only instance of the PropertyTemplateManager
	 */
	public static PropertyTemplateManager getInstance() {
		return instance;
	}

	/**
	 * Retrieves all property templates of the given type from the DB
	 * 
	 * @param templateType
	 *            The type of the property templates
	 * @return The requested PropertyTemplate objects in a Collection
	 */
	public Collection<PropertyTemplate> getPropertyTemplates(String templateType) {
		LegacyQuery<PropertyTemplate> query = PersistenceUtil.createLegacyQuery(
				PersistenceUtil.currentEntityManager(),
				PropertyTemplate.class);
		query.appendEQ("type", templateType);
		return query.execute();
	}

	/**
	 * Retrieves a PropertyTemplate identified by its id
	 * 
	 * @param id
	 *            JPA id of the PropertyTemplate
	 * @return The PropertyTemplate as a PropertyTemplate object
	 * @throws IllegalArgumentException
	 *             if the id parameter is null
	 */
	public PropertyTemplate getPropertyTemplateById(String id) {
		if (StringUtils.isBlank(id)) {
			throw new IllegalArgumentException("id is null");
		}
		// find returns null when no row has this id. A non-numeric id throws
		// NumberFormatException.
		return PersistenceUtil.currentEntityManager().find(
				PropertyTemplate.class, Long.parseLong(id));
	}

	/**
	 * Retrieves a PropertyTemplate of a given name.
	 * 
	 * @param name
	 *            Name of the PropertyTemplate
	 * @return The PropertyTemplate object
	 * @throws IllegalArgumentException
	 *             if the name parameter is null
	 */
	public PropertyTemplate getPropertyTemplateByName(String name) {
		if (StringUtils.isBlank(name)) {
			throw new IllegalArgumentException("name is null");
		}
		LegacyQuery query = PersistenceUtil.createLegacyQuery(
				PersistenceUtil.currentEntityManager(),
				PropertyTemplate.class);
		query.appendEQ("name", name);
		PropertyTemplate result = (PropertyTemplate) query.findOnly();

		//if the template doesn't exist in Partner Manager yet. create it here.
		if (result == null) {
			// The six names below are the built-in templates. A missing one is created on first
			// lookup, in its own transaction on the current entity manager, so no transaction may
			// already be active there when this runs. Any other unknown name returns null.
			if (name.equals("DefaultPartyAttributeTemplate")) {
				EntityManager dsm = PersistenceUtil.currentEntityManager();
				dsm.getTransaction().begin();
				result = new PropertyTemplate.PartyPropertyTemplate(name);
				dsm.persist(result);
				dsm.getTransaction().commit();
			}
			else if (name.equals("DefaultDocumentAttributeTemplate")) {
				EntityManager dsm = PersistenceUtil.currentEntityManager();
				dsm.getTransaction().begin();
				result = new PropertyTemplate.DocumentPropertyTemplate(name);
				dsm.persist(result);
				dsm.getTransaction().commit();
			}
			else if (name.equals("DefaultAgreementAttributeTemplate")) {
				EntityManager dsm = PersistenceUtil.currentEntityManager();
				dsm.getTransaction().begin();
				result = new PropertyTemplate.AgreementPropertyTemplate(name);
				dsm.persist(result);
				dsm.getTransaction().commit();
			}
			else if (name.equals("DefaultDocumentAgreementAttributeTemplate")) {
				EntityManager dsm = PersistenceUtil.currentEntityManager();
				dsm.getTransaction().begin();
				result = new PropertyTemplate.DocumentAgreementPropertyTemplate(name);
				dsm.persist(result);
				dsm.getTransaction().commit();
			}
			else if (name.equals("DefaultDocumentServiceAttributeTemplate")) {
				EntityManager dsm = PersistenceUtil.currentEntityManager();
				dsm.getTransaction().begin();
				result = new PropertyTemplate.DocumentServiceAttributeTemplate(name);
				dsm.persist(result);
				dsm.getTransaction().commit();
			}
			else if (name.equals("DefaultMetadataProfileAttributeTemplate")) {
				EntityManager dsm = PersistenceUtil.currentEntityManager();
				dsm.getTransaction().begin();
				result = new PropertyTemplate.MetadataProfileAttributeTemplate(name);
				dsm.persist(result);
				dsm.getTransaction().commit();
			}
		}
		return result;
	}

	/**
	 * Checks whether the given template is one of the built-in default
	 * templates.
	 * 
	 * @param pt
	 *            the pt to be evaluated
	 * @return boolean true if is built in PropertyTemplate, false else
	 */
	private static boolean isBuiltInTemplate(PropertyTemplate pt) {
		if (pt == null || pt.getName() == null) {
			return false;
		}
		// Must list the same names that getPropertyTemplateByName creates on demand.
		return pt.getName().equals("DefaultPartyAttributeTemplate")
			|| pt.getName().equals("DefaultDocumentAttributeTemplate")
			|| pt.getName().equals("DefaultAgreementAttributeTemplate")
			|| pt.getName().equals("DefaultDocumentAgreementAttributeTemplate")
			|| pt.getName().equals("DefaultDocumentServiceAttributeTemplate")
			|| pt.getName().equals("DefaultMetadataProfileAttributeTemplate");
	}

	/**
	 * This utility method compares the attribute values of the specified
	 * IAttributesHolder with the PropertyFields specified in the PropertyTemplate.
	 * The purpose is that it determines whether all Required PropertyFields contain
	 * values (attributes).
	 * 
	 * @param attributeTemplateName
	 *            the name of the attribute template to be used
	 * @param object
	 *            the attributese holder object
	 * @return true if the current object's attributes are missing a required
	 *         value. False otherwise.
	 */
	public static boolean isARequiredAttributeValueMissing(
			String attributeTemplateName, IAttributesHolder object) {
		// Looking up a built-in name may create that template. An unknown name gives null and the
		// method returns false; a blank name throws IllegalArgumentException.
		PropertyTemplate template = PropertyTemplateManager.getInstance().getPropertyTemplateByName(attributeTemplateName);

		if (template != null) {
			for (PropertyField field : template.getFields()) {
				if (field != null && field.isRequired()) {
					// we know that at least one value is required for this
					// property field
					// so let's make sure the attribute values list contains
					// such an attribute
					boolean foundIt = false;
					// Attributes without a property field are skipped. A match is made by JPA id
					// only.
					for (PropertyFieldValue property : object.getAttributes()) {
						if (property.getPropertyField() != null) {
							if (field.getJpaId() == property.getPropertyField()
									.getJpaId()) {
								foundIt = true;
								break;
							}
						}
					}
					// Stops at the first required field that has no attribute.
					if (!foundIt) {
						return true;
					}
				}
			} // end for
		}
		return false;
	}

	/**
	 * Parses the input templates file for any templates and creates them
	 * 
	 * @param fileToImport
	 *            The XML file that contains the profile to import.
	 * @param importMsg
	 *            A Message object containing the status messages from
	 *            importing.
	 * @param importMode
	 *            IGNORE, REPLACE or MERGE
	 * @throws DocumentException
	 */
	public void importTemplates(File fileToImport, ImportExportDetails importMsg, ImportMode importMode)
						throws DocumentException, IOException {
		
		Element rootElement = getRootElement(fileToImport);
		
		// A whole templates file wraps the templates element one level down. If that child is
		// missing, rootElement becomes null and nothing is imported.
		if (ProfileConstant.PROPERTY_TEMPLATES_FILE.getValue().equals(rootElement.getName())) {
			rootElement = rootElement.element(ProfileConstant.PROPERTY_TEMPLATES.getValue());
		}
		
		List<PropertyTemplate> xmlTemplates = parseTemplates(rootElement, importMsg);
		
		List<String> xmlTemplateNames = new ArrayList<String>();
		for (PropertyTemplate xmlTemplate : xmlTemplates){
			for (PropertyField xmlField : xmlTemplate.getFields()){
				xmlTemplateNames.add(xmlField.getName());
			}
		}
		
		// if replace mode, remove attributes not in import file.
		if (rootElement != null && ImportMode.REPLACE.equals(importMode)) {
			List<Element> propertyTemplateElements = rootElement.elements(ProfileConstant.PROPERTY_TEMPLATE.getValue());
			if (propertyTemplateElements.size() > 0) {
				Element templateElement = propertyTemplateElements.get(0);
				String propertyType = templateElement.attributeValue(ProfileConstant.TYPE.getValue());
				Collection<PropertyTemplate> existingTemplates = getInstance().getPropertyTemplates(propertyType);
				
				if (existingTemplates != null){
					for (PropertyTemplate existingTemplate : existingTemplates){
						// Iterates a copy so that removeField can change the template's field list
						// during the loop.
						List<PropertyField> existingFields = new ArrayList<PropertyField>(existingTemplate.getFields());
						for (PropertyField existingField : existingFields){
							if (!xmlTemplateNames.contains(existingField.getName())){
								existingTemplate.removeField(existingField);
							}
						}
					}//END for
				}//END if
			}//END if
		}

		for (PropertyTemplate templateFromImportFile : xmlTemplates) {
			importTemplate(templateFromImportFile, importMsg, importMode);
		}
	}

	/**
	 * Parses the input templates element for any templates and creates them
	 * 
	 * @param rootElement
	 *            The XML element that contains the templates to import.
	 * @param importMsg
	 *            A Message object containing the status messages from
	 *            importing.
	 * @param importMode
	 *            IGNORE, REPLACE or MERGE
	 * @throws DocumentException
	 */
	public void importTemplates(Element rootElement, ImportExportDetails importMsg, ImportMode importMode)
						throws DocumentException {
		// Unlike the file variant, this does no field pruning. REPLACE here only affects value
		// lists, in modifyPropertyField.
		List<PropertyTemplate> templates = parseTemplates(rootElement, importMsg);
		for (PropertyTemplate templateFromImportFile : templates) {
			importTemplate(templateFromImportFile, importMsg, importMode);
		}
	}

	/**
	 * Gets the root element of the file and throws errors if it can't be found
	 * 
	 * @param importFile
	 *            to get the root element from
	 * @return the root element of the file
	 * @throws DocumentException
	 */
	private Element getRootElement(File importFile) throws DocumentException, IOException {
		if (importFile == null) {
			throw new DocumentException("Error importing "
					+ "profile.  Cannot get property template from XML profile.");
		}
		InputStream importStream = null;
		try {
			importStream = new FileInputStream(importFile);
			SAXReader docReader = new SAXReader();
			// do not resolve external entities or DTDs from the import file
			try {
				docReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException e) {
				// Feature errors surface as DocumentException, the same type the caller already
				// handles for parse errors.
				throw new DocumentException(e);
			}
			Document doc = docReader.read(importStream);
			Element rootElement = doc.getRootElement();

			if (rootElement == null) {
				throw new DocumentException("Unable to find XML root element in file");
			} else {
				return rootElement;
			}

		} finally {
			// The stream is closed in every case, including when parsing fails.
			if (importStream != null) {
				importStream.close();
			}
		}
	}

	/**
	 * Gets the style of the field and sets it on the field
	 * 
	 * @param fieldElement
	 *            the parent element of the style attribute
	 * @param details
	 *            the import export details
	 * @param field
	 *            to set the style on
	 */
	private void setStyle(Element fieldElement, ImportExportDetails details, PropertyField field) {
		Attribute fieldStyleAttribute = 
					fieldElement.attribute(ProfileConstant.PROPERTY_FIELD_STYLE_ATTR.getValue());

		if (fieldStyleAttribute == null) {

			// set the default style
			if (field.isEnumerated()) {
				details.warn("No [" 
								+ ProfileConstant.PROPERTY_FIELD_STYLE_ATTR.getValue()
								+ "] attribute found in PropertyField [" + field.getName()
								+ "]. Assuming MULTI-SELECT.");
				field.setStyle(PropertyField.FieldStyles.MULTISELECT);
			} else {
				details.warn("No [" 
								+ ProfileConstant.PROPERTY_FIELD_STYLE_ATTR.getValue()
								+ "] attribute found in PropertyField [" + field.getName()
								+ "]. Assuming FREE-TEXT.");
				field.setStyle(PropertyField.FieldStyles.FREETEXT);
			}
		} else {
			// valueOf is case-sensitive and throws IllegalArgumentException for a name not in
			// FieldStyles.
			field.setStyle(PropertyField.FieldStyles.valueOf(fieldStyleAttribute.getValue()));
		}
	}

	/**
	 * Determine if the field is used for searching or processing values
	 * 
	 * @param fieldElement
	 *            the parent element
	 * @param details
	 *            the import export details
	 * @param field
	 *            to set the value on
	 */
	private void setFieldUsedFor(Element fieldElement, ImportExportDetails details, PropertyField field){
		
		Attribute fieldUseForSearchingAttribute = 
					fieldElement.attribute(ProfileConstant.PROPERTY_FIELD_USEDFORSEARCHING_ATTR.getValue());

		if (fieldUseForSearchingAttribute == null) {
			details.warn("No ["
							+ ProfileConstant.PROPERTY_FIELD_USEDFORSEARCHING_ATTR.getValue()
							+ "] attribute found in PropertyField [" + field.getName()
							+ "]. Assuming false.");
			field.setUsedForSearching(false);
		} else {
			// Only the exact TRUE constant counts. Any other text, including the same word in a
			// different case, reads as false.
			field.setUsedForSearching(ProfileConstant.TRUE.getValue().equals(
							fieldUseForSearchingAttribute.getValue()));
		}

		// The field should be true or false
		Attribute fieldUseForProcessingAttribute = 
					fieldElement.attribute(ProfileConstant.PROPERTY_FIELD_USEDFORPROCESSING_ATTR.getValue());

		if (fieldUseForProcessingAttribute == null) {
			details.warn("No ["
							+ ProfileConstant.PROPERTY_FIELD_USEDFORPROCESSING_ATTR.getValue()
							+ "] attribute found in PropertyField [" + field.getName()
							+ "]. Assuming false.");
			field.setUsedForProcessing(false);
		} else {
			field.setUsedForProcessing(ProfileConstant.TRUE.getValue().equals(
							fieldUseForProcessingAttribute.getValue()));
		}
	}

	/**
	 * Sets the name of the field on the given field
	 * 
	 * @param fieldElement
	 *            the parent element of the name
	 * @param details
	 *            the import export details
	 * @param f
	 *            the number of the field element, used in messages
	 * @return the field with the name set
	 */
	private PropertyField setName(Element fieldElement, ImportExportDetails details, int f) {
		Element fieldNameElement = fieldElement.element(ProfileConstant.PROPERTY_FIELD_NAME.getValue());
		if (fieldNameElement == null) {
			details.warn("No [" 
							+ ProfileConstant.PROPERTY_FIELD_NAME.getValue()
							+ "] element found in PropertyField element #" 
							+ f
							+ ". Field skipped.");
			return null;
		}
		// The trimmed name may be empty; it is not rejected here.
		String name = fieldNameElement.getText().trim();
		PropertyField field = new PropertyField();
		field.setName(name);
		return field;
	}

	/**
	 * Sets whether the field is required or not
	 * 
	 * @param fieldElement
	 *            the parent element of the required attribute
	 * @param details
	 *            the import export details
	 * @param field
	 *            the field to set the required attribute on
	 */
	private void setIsAttributeRequired(Element fieldElement, ImportExportDetails details, PropertyField field) {
		Attribute fieldRequiredAttribute = 
					fieldElement.attribute(ProfileConstant.PROPERTY_FIELD_REQUIRED_ATTR.getValue());

		if (fieldRequiredAttribute == null) {
			details.warn("No [" 
								+ ProfileConstant.PROPERTY_FIELD_REQUIRED_ATTR.getValue()
								+ "] attribute found in PropertyField [" + field.getName()
								+ "]. Assuming false.");
			field.setRequired(false);
		} else {
			// Same rule as the usage flags: anything other than the exact TRUE constant means not
			// required.
			field.setRequired(ProfileConstant.TRUE.getValue().equals(fieldRequiredAttribute.getValue()));
		}
	}

	/**
	 * Sets the value(s) from the field element
	 * 
	 * @param fieldElement
	 *            the parent element of the value(s)
	 * @param details
	 *            the import export details
	 * @param field
	 *            the field to set the value(s) on
	 * @param templateName
	 *            the name of the template
	 * @param builder
	 *            collects the error messages
	 * @return the field with the values set
	 */
	private PropertyField setValues(Element fieldElement, ImportExportDetails details, PropertyField field, 
						String templateName, StringBuilder builder) {
		
		Element fieldValuesElement = fieldElement.element(ProfileConstant.VALUES_ELEMENT.getValue());
		// FREETEXT fields need no values element and get no values set. Every other style needs
		// one with at least one non-blank value; otherwise the field is dropped and the reason is
		// appended to builder.
		if (!field.getStyle().equals(PropertyField.FieldStyles.FREETEXT) && null == fieldValuesElement) {
			details.warn("No [" 
							+ ProfileConstant.VALUES_ELEMENT.getValue()
							+ "] element found in PropertyField "
							+ "[" + field.getName() + "] for the template " + templateName
							+ "The field can not be created.");
			builder.append("No [" 
							+ ProfileConstant.VALUES_ELEMENT.getValue() 
							+ "] element found in PropertyField "
							+ "[" + field.getName() 
							+ "] for the template [" + templateName
							+ "]. The field can not be created.")
							.append('\n');
			return null;
		}
		if (!field.getStyle().equals(PropertyField.FieldStyles.FREETEXT)) {
			List<Element> valueElements = fieldValuesElement.elements(ProfileConstant.VALUE_ELEMENT.getValue());
			// A set, so duplicates collapse and order is not kept. For example, " a", "a" and ""
			// yield the single value "a".
			Set<String> values = new HashSet<String>(valueElements.size());
			for (Element valueElement : valueElements) {
				String value = valueElement.getText().trim();
				if (!StringUtils.isBlank(value)) {
					values.add(value);
				}
			}
			if (values.isEmpty()) {
				details.warn("PropertyField " + field.getName() + " in the template " + templateName +" has no "
								+ "valid values. The field can not be created");
				builder.append("PropertyField [" + field.getName() + "] in the template [" + templateName +"] has "
								+ "no valid values. The field cannot be created.")
								.append('\n');
				return null;
			}
			field.setValues(Arrays.asList(values.toArray(new String[values.size()])));
		}
		return field;
	}

	/*
	 * private methods
	 */
	private List<PropertyTemplate> parseTemplates(Element rootElement, ImportExportDetails details) 
						throws DocumentException {
		
		// A structural error in any template throws and discards every template parsed so far: a
		// missing name or type, a non-default name, or an unknown type. Field-level problems only
		// drop that field. A null root returns an empty list without a warning.
		List<PropertyTemplate> templates = new ArrayList<PropertyTemplate>();
		
		StringBuilder builder = new StringBuilder();

		if (rootElement == null) {
			return templates;
		}
		
		// validate element names and attributes
		Collection temp = 
					rootElement.elements(ProfileConstant.PROPERTY_TEMPLATE.getValue());
			// validate the root element.
		
		if (temp.isEmpty()) {
			details.warn("The root element does not contain any "
							+ ProfileConstant.PROPERTY_TEMPLATE.getValue()
							+ " element");
			// An empty input is flagged through the return code as well as the warning.
			details.setReturnCode(1);
			return templates;
		} 
		
		// count the templates so errors can name the template number
		int t = 0;
		
		for (Element templateElement : (List<Element>) temp) {
			// if the template is null, then skip
			t++;
			// t is counted before the null check so that messages give the element's position in
			// the document.
			if (templateElement == null) {
				continue;
			}
			
			// gets the template name
			Element templateNameElement = 
							templateElement.element(ProfileConstant.PROPERTY_TEMPLATE_NAME.getValue());

			
			if (templateNameElement == null) {
				throw new DocumentException("No " 
								+ ProfileConstant.PROPERTY_TEMPLATE_NAME.getValue()
								+ " element found for the PropertyTemplate #" + t);
			}

			String templateName = templateNameElement.getText().trim();
			
			if (!PropertyTemplate.isDefault(templateName)) {
				throw new DocumentException("[" 
								+ templateName
								+ "] is not a valid template name. "
								+ "Only default templates are allowed.");
			}
			
			
			// gets the template type and sets the appropriate template
			Attribute templateTypeAttribute = 
							templateElement.attribute(ProfileConstant.PROPERTY_TEMPLATE_TYPE_ATTR.getValue());

			if (templateTypeAttribute == null) {
				throw new DocumentException("No [" 
								+ ProfileConstant.PROPERTY_TEMPLATE_TYPE_ATTR.getValue()
								+ "] attribute found in PropertyTemplate [" + templateName
								+ "]");
			}

			PropertyTemplate template = 
						templateTypeAttribute.getValue().equals(ProfileConstant.PROPERTY_TEMPLATE_TYPE_VALUE_PARTY.getValue()) 
						? new PropertyTemplate.PartyPropertyTemplate(templateName)
						: templateTypeAttribute.getValue().equals(ProfileConstant.PROPERTY_TEMPLATE_TYPE_VALUE_WTDOCUMENT.getValue()) 
						? new PropertyTemplate.DocumentPropertyTemplate(templateName)
						: templateTypeAttribute.getValue().equals(ProfileConstant.PROPERTY_TEMPLATE_TYPE_VALUE_AGREEMENT.getValue()) 
						? new PropertyTemplate.AgreementPropertyTemplate(templateName)
						: templateTypeAttribute.getValue().equals(ProfileConstant.PROPERTY_TEMPLATE_TYPE_VALUE_DOCUMENT_AGREEMENT.getValue()) 
						? new PropertyTemplate.DocumentAgreementPropertyTemplate(templateName)
						: templateTypeAttribute.getValue().equals(ProfileConstant.PROPERTY_TEMPLATE_TYPE_VALUE_DOCUMENT_SERVICE.getValue()) 
						? new PropertyTemplate.DocumentServiceAttributeTemplate(templateName)
						: templateTypeAttribute.getValue().equals(ProfileConstant.PROPERTY_TEMPLATE_TYPE_VALUE_METADATA_PROFILE.getValue()) 
						? new PropertyTemplate.MetadataProfileAttributeTemplate(templateName)
						: null;

			if (template == null) {
				throw new DocumentException("Type attribute [" 
								+ templateTypeAttribute.getValue()
								+ "] is not a valid value for PropertyTemplate [" 
								+ templateName + "]");
			}

			// gets the fields from the fields element
			Element fieldsElement = templateElement.element(ProfileConstant.PROPERTY_FIELDS.getValue());

			// A template with no fields element is left out of the result entirely. One with an
			// empty fields element is kept, with no fields.
			if (fieldsElement == null) {
				details.warn("This template is empty. Nothing to do.");
				continue;
			}
			
			int f = 0;
			for (Element fieldElement : (List<Element>) fieldsElement.elements(ProfileConstant.PROPERTY_FIELD.getValue())) {
				
				f++;
				
				// sets the name and required
				// attribute elements for the field
				PropertyField field = setName(fieldElement, details, f);
				if(field == null) {
					continue;
				}
				
				// The style must be set before setValues, which reads it to decide whether values
				// are required.
				setIsAttributeRequired(fieldElement, details, field);
				
				// set the style of the field
				setStyle(fieldElement, details, field);
				
				// set the value(s) of the field
				field = setValues(fieldElement, details, field, templateName, builder);
				if(field == null) {
					continue;
				}
				// determine if the field is used for searching, processing or both
				setFieldUsedFor(fieldElement, details, field);

				template.addField(field);
				
			}// END for

			templates.add(template);
			
		}// END for
		
		// Field errors collected in builder are fatal only for PM API callers. For everyone else
		// they stay warnings and the bad fields are simply omitted.
		if(!builder.toString().isEmpty() && details.isFromPMAPI()) {
			throw new DocumentException("The following errors were found while parsing the templates: \n"
							+ builder.toString());
		}
		
		return templates;
	}

	/**
	 * Modifies field of a PropertyTemplate from the DB with the ones from the
	 * import file should have the same name
	 * 
	 * @param dbField
	 *            PropertyField from the DB
	 * @param importField
	 *            PropertyField from the import file
	 */
	private void modifyPropertyField(PropertyField dbField, PropertyField importField, 
						 ImportExportDetails details, ImportMode importMode) {
		
		// The caller passes two fields with the same name, and only dbField is changed. modified
		// drives the no-change message; merged decides whether the value list is written back.
		boolean modified = false;
		String dbFieldName = dbField.getName();
		
		if (dbField.isRequired() != importField.isRequired()) {
			dbField.setRequired(importField.isRequired());
			modified = true;
			details.info("Overwrite PropertyField [" + dbFieldName
							+ "]. 'Required' value is set to [" + importField.isRequired()
							+ "] by the import");
		}

		if (!dbField.getStyle().name().equals(importField.getStyle().name())) {
			dbField.setStyle(importField.getStyle());
			modified = true;
			details.info("Overwrite PropertyField [" + dbFieldName
							+ "]. 'Style' value is set to [" + importField.getStyle().name()
							+ "] by the import");
		}

		if (dbField.isUsedForSearching() != importField.isUsedForSearching()) {
			dbField.setUsedForSearching(importField.isUsedForSearching());
			modified = true;
			details.info("Overwrite PropertyField [" + dbFieldName
							+ "]. 'UsedForSearching' value is set to ["
							+ importField.isUsedForSearching() + "] by the import");
		}

		if (dbField.isUsedForProcessing() != importField.isUsedForProcessing()) {
			dbField.setUsedForProcessing(importField.isUsedForProcessing());
			modified = true;
			details.info("Overwrite PropertyField [" + dbFieldName
							+ "]. 'UsedForProcessing' value is set to ["
							+ importField.isUsedForProcessing() + "] by the import");
		}

		// Values only grow unless the mode is REPLACE. Example: stored [a, b], imported [b, c].
		// MERGE and IGNORE give [a, b, c]; REPLACE then drops a, giving [b, c].
		List<String> dbValues = new ArrayList<String>(dbField.getValues());
		boolean merged = false;
		List<String> importValues = importField.getValues();
		for (String importedValue : importValues) {
			if (!dbValues.contains(importedValue)) {
				merged = true;
				modified = true;
				dbValues.add(importedValue);
				details.info("Adding [" + importedValue + "] to the values of PropertyField ["
								+ dbFieldName + "]");
			}
		}

		// If this is replace mode, remove from the template any values that
		// aren't in the import file.
		if (ImportMode.REPLACE.equals(importMode)) {

			// Loops over a copy because matching values are removed from dbValues inside the loop.
			for (String dbValue : new ArrayList<String>(dbValues)) {
				if (!importValues.contains(dbValue)) {
					merged = true;
					modified = true;
					dbValues.remove(dbValue);
					details.info("Removing [" + dbValue + "] from the values of PropertyField ["
									+ dbFieldName + "]");
				}
			}
		}

		if (merged) {
			dbField.setValues(dbValues);
			details.info("Overwrite PropertyField ["
							+ dbFieldName
							+ "]. Values have been merged by the import.");
		}
		if (!modified) {
			details.info("PropertyField [" + dbFieldName + "] is the same as in the import.");
		}
	}

	/*
	 * Private methods
	 */
	private void importTemplate(PropertyTemplate templateToImport, ImportExportDetails details, 
						ImportMode importMode) throws DocumentException {

		// For the six built-in names this lookup creates the template if it is absent. So the
		// persist branch below is reached only for other names, and a blank name throws
		// IllegalArgumentException.
		PropertyTemplate dbTemplate = 
					PropertyTemplateManager.getInstance().getPropertyTemplateByName(templateToImport.getName());
	
		// if template exists, add or modify fields of the DB template.
		if (dbTemplate != null) {
			
			// In ignore mode, skip templates that are not default templates,
			// or default templates that already have attributes
			if (ImportMode.IGNORE.equals(importMode)) {
				// IGNORE still fills a built-in template that has no fields yet, such as one the
				// lookup above just created.
				if (!isBuiltInTemplate(dbTemplate)) {
					details.info("Ignoring Attribute template ["
									+ templateToImport.getName()
									+ "], it already exists.");
					return;
				} else if (dbTemplate.getFields() != null && dbTemplate.getFields().size() > 0) {
					details.info("Ignoring Default Attribute template ["
									+ templateToImport.getName()
									+ "], it contains existing attributes.");
					return;
				}
			}
			
			// Checks to make sure the DB template and import template are the
			// same type
			if (!(dbTemplate instanceof PropertyTemplate.DocumentPropertyTemplate && templateToImport instanceof PropertyTemplate.DocumentPropertyTemplate) 
					&& !(dbTemplate instanceof PropertyTemplate.PartyPropertyTemplate && templateToImport instanceof PropertyTemplate.PartyPropertyTemplate) 
					&& !(dbTemplate instanceof PropertyTemplate.AgreementPropertyTemplate && templateToImport instanceof PropertyTemplate.AgreementPropertyTemplate)
					&& !(dbTemplate instanceof PropertyTemplate.DocumentAgreementPropertyTemplate && templateToImport instanceof PropertyTemplate.DocumentAgreementPropertyTemplate)
					&& !(dbTemplate instanceof PropertyTemplate.DocumentServiceAttributeTemplate && templateToImport instanceof PropertyTemplate.DocumentServiceAttributeTemplate)
					&& !(dbTemplate instanceof PropertyTemplate.MetadataProfileAttributeTemplate && templateToImport instanceof PropertyTemplate.MetadataProfileAttributeTemplate)) {
				// Both sides must be the same template subclass. On a mismatch the stored template
				// is left untouched.
				details.warn("Template [" + templateToImport.getAssignedType() 
								+ "] already exists as a different type and cannot be updated");
				return;
			}

			// import fields from the import template and merge them with the db
			// template
			for (PropertyField importField : templateToImport.getFields()) {

				// Stored fields that are absent from the import are kept here. Removal happens
				// only in the REPLACE step of the file import.
				PropertyField dbField = dbTemplate.getFieldByName(importField.getName());
				
				// Handle fields that were previously nonexistent.
				if (dbField == null) {
					// The imported field object itself is attached to the stored template.
					dbTemplate.addField(importField);
					details.info("New PropertyField [" + importField.getName()
									+ "] has been added to the template by the import");
					continue;
				}
				
				modifyPropertyField(dbField, importField, details, importMode);
			}
		}
		// If the template does not already exist, persist the new template
		else {
			EntityManager dsm = PersistenceUtil.currentEntityManager();
			dsm.persist(templateToImport);
		}
		
		details.info("Imported template [" + templateToImport.getName() + "]");
	}
	
	/**
	 * Exports out the given templates as XML Elements
	 * to the XML Document
	 * 
	 * @param templates to be exported to XML
	 * @return root xml element to add the templates to
	 */
	public Element exportTemplate(Collection<PropertyTemplate> templates){
		
		Element templatesElement = createPTPLElement(ProfileConstant.PROPERTY_TEMPLATES);
		
		for (PropertyTemplate template : templates) {
			Element templateElement = exportTemplate(template);
			if (templateElement != null) {
				templatesElement.add(templateElement);
			}
		}
		return templatesElement;
	}

	/**
	 * Exports a templates XML Elements
	 * to the XML Document
	 * 
	 * @param template to be exported to XML
	 * @return templateElement
	 */
	private Element exportTemplate(PropertyTemplate template){

		Element templateElement = createPTPLElement(ProfileConstant.PROPERTY_TEMPLATE);
		
		// These are the same constants parseTemplates matches when it reads the type back.
		String type = 
					template.getAssignedType().equals("Party") 
					?  ProfileConstant.PROPERTY_TEMPLATE_TYPE_VALUE_PARTY.getValue() 
					: template.getAssignedType().equals("WTDocument") 
					? ProfileConstant.PROPERTY_TEMPLATE_TYPE_VALUE_WTDOCUMENT.getValue() 
					: template.getAssignedType().equals("Agreement")  
					? ProfileConstant.PROPERTY_TEMPLATE_TYPE_VALUE_AGREEMENT.getValue() 
					: template.getAssignedType().equals("DocAgreement")
					?  ProfileConstant.PROPERTY_TEMPLATE_TYPE_VALUE_DOCUMENT_AGREEMENT.getValue()
					: template.getAssignedType().equals("DocumentService")
					? ProfileConstant.PROPERTY_TEMPLATE_TYPE_VALUE_DOCUMENT_SERVICE.getValue()
					: template.getAssignedType().equals("MetadataProfile")
					? ProfileConstant.PROPERTY_TEMPLATE_TYPE_VALUE_METADATA_PROFILE.getValue()
				    : null;

		// An unrecognized assigned type gives null here. dom4j then adds no type attribute, and
		// such output would fail the type check on import.
		templateElement.addAttribute(ProfileConstant.PROPERTY_TEMPLATE_TYPE_ATTR.getValue(), type);
		
		templateElement.add(createPTPLElement(ProfileConstant.PROPERTY_TEMPLATE_NAME, 
						template.getName()));
		
		Element fieldsElement = createPTPLElement(ProfileConstant.PROPERTY_FIELDS);
		
		for (PropertyField field : template.getFields()) {
			Element fieldElement = createPTPLElement(ProfileConstant.PROPERTY_FIELD);
			
			fieldElement.addAttribute(ProfileConstant.PROPERTY_FIELD_REQUIRED_ATTR.getValue(), 
							field.isRequired() 
							? ProfileConstant.TRUE.getValue() 
					        : ProfileConstant.FALSE.getValue());
			// The enum name is written so that FieldStyles.valueOf can read it back on import.
			fieldElement.addAttribute(ProfileConstant.PROPERTY_FIELD_STYLE_ATTR.getValue(), 
							field.getStyle().name());
			fieldElement.addAttribute(ProfileConstant.PROPERTY_FIELD_USEDFORSEARCHING_ATTR.getValue(), 
							field.isUsedForSearching() 
							? ProfileConstant.TRUE.getValue() 
							: ProfileConstant.FALSE.getValue());
			fieldElement.addAttribute(ProfileConstant.PROPERTY_FIELD_USEDFORPROCESSING_ATTR.getValue(), 
							field.isUsedForProcessing() 
							? ProfileConstant.TRUE.getValue() 
							: ProfileConstant.FALSE.getValue());
			fieldElement.add(createPTPLElement(ProfileConstant.PROPERTY_FIELD_NAME, 
							field.getName()));

			// Mirrors setValues: FREETEXT fields carry no values element.
			if(!field.getStyle().equals(PropertyField.FieldStyles.FREETEXT)){
				fieldElement.add(exportValues(field.getValues()));
			}
		
			fieldsElement.add(fieldElement);
		}
		templateElement.add(fieldsElement);
		
		return templateElement;
	}
	
	/**
	 * Exports a property fields values as an XML Element
	 * to the XML Document
	 * 
	 * @param values the values to export
	 * @return parentElement
	 */
	private Element exportValues(List<String> values){
		Element parentElement = createPTPLElement(ProfileConstant.VALUES_ELEMENT);
		for(String value : values){
			Dom4jUtil.addChild(parentElement, ProfileConstant.VALUE_ELEMENT, value);
		}
		return parentElement;
	}
	
	/**
	 * Creates an element with the name passed in without a value set
	 * 
	 * @param name
	 *            the name of the element
	 * @return the element for the profile
	 */
	private Element createPTPLElement(StringConstant name) {
		return createPTPLElement(name, null);
	}

	/**
	 * Creates an element with the name and value passed in
	 * 
	 * @param name
	 *            the name of the element
	 * @param value
	 *            the value to set
	 * @return the element for the profile
	 */
	private Element createPTPLElement(StringConstant name, Object value) {
		Element element = Dom4jUtil.createElement(name,
				ProfileConstant.NS_ATTRIBUTE);
		// A null value leaves the element without any text.
		if (value != null) {
			element.addText(String.valueOf(value));
		}
		return element;
	}
}
