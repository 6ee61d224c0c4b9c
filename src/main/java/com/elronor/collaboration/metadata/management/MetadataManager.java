package com.elronor.collaboration.metadata.management;

import com.dalrolia.util.StringUtil;
import com.elronor.businessprotocols.pesit.PesitMetadataDictionary;
import com.elronor.collaboration.MetadataDictionary;
import com.elronor.collaboration.metadata.information.BooleanMetadataInformation;
import com.elronor.collaboration.metadata.information.EnumerationMetadataInformation;
import com.elronor.collaboration.metadata.information.HexaMetadataInformation;
import com.elronor.collaboration.metadata.information.IntegerMetadataInformation;
import com.elronor.collaboration.metadata.information.ListMetadataInformation;
import com.elronor.collaboration.metadata.information.MetadataDescription;
import com.elronor.collaboration.metadata.information.MetadataInformation;
import com.elronor.collaboration.metadata.information.SelectableValue;
import com.elronor.collaboration.metadata.information.StringMetadataInformation;
import com.elronor.collaboration.metadata.information.Type;
import com.elronor.collaboration.metadata.information.TypingStatus;
import com.elronor.collaboration.metadata.type.BooleanType;
import com.elronor.collaboration.metadata.type.EnumerationType;
import com.elronor.collaboration.metadata.type.HexaType;
import com.elronor.collaboration.metadata.type.IntegerType;
import com.elronor.collaboration.metadata.type.ListType;
import com.elronor.collaboration.metadata.type.StringType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles the access of all metadata complete with their rules and labels.
 */
public class MetadataManager {
	/**
	 * Declared before manager so it is already initialised when the constructor runs during static
	 * initialisation. Static fields initialise in textual order, so moving this after manager
	 * would leave it null there.
	 */
	private static List<Class> dictionaries = new ArrayList<Class>();
	private static List<MetadataInformation> metadataInformationBag;

	/**
	 * Created eagerly when the class loads. The dictionaries are parsed once and the bag is never
	 * rebuilt afterwards.
	 */
	private final static MetadataManager manager = new MetadataManager();

	private MetadataManager() {
		metadataInformationBag = new ArrayList<MetadataInformation>();

		// register dictionaries
		dictionaries.add(SetOfMetadataForTest.class);
		// Registration order is lookup order. When names are duplicated, getMetadataInformation
		// returns the entry from the earliest dictionary registered.
		dictionaries.add(MetadataDictionary.class);
		dictionaries.add(PesitMetadataDictionary.class);

		// parses the dictionaries
		parse();
	}

	public static MetadataManager getInstance() {
		return manager;
	}

	private void parse() {
		MetadataInformation metadataInformation;
		MetadataDescription description;

		// getFields returns public fields only, including interface constants. Each field that
		// carries a type annotation becomes one bag entry.
		for ( Class c : dictionaries ) {
			if ( c != null && c.getFields() != null ) {
				Field[] fields = c.getFields();
				for ( Field field : fields ) {

					description = buildDescription(field);

					// filters to find the proper annotation to parse
					if ( field.isAnnotationPresent(BooleanType.class) ) {
						// If a field carries several type annotations, the first one in this order
						// wins.
						metadataInformation = new BooleanMetadataInformation(description, field.getAnnotation(BooleanType.class));
					} else if ( field.isAnnotationPresent(IntegerType.class) ) {
						metadataInformation = new IntegerMetadataInformation(description, field.getAnnotation(IntegerType.class));
					} else if ( field.isAnnotationPresent(StringType.class) ) {
						metadataInformation = new StringMetadataInformation(description, field.getAnnotation(StringType.class));
					} else if ( field.isAnnotationPresent(HexaType.class) ) {
						metadataInformation = new HexaMetadataInformation(description, field.getAnnotation(HexaType.class));
					} else if ( field.isAnnotationPresent(ListType.class) ) {
						metadataInformation = new ListMetadataInformation(description, field.getAnnotation(ListType.class));
					} else if ( field.isAnnotationPresent(EnumerationType.class) ) {
						metadataInformation = new EnumerationMetadataInformation(description, field.getAnnotation(EnumerationType.class));
					} else {
						// Fields without any type annotation are skipped, for example
						// UNKNOWN_METADATA_TYPE.
						continue;
					}

					metadataInformationBag.add(metadataInformation);
				}
			}
		}
	}

	/**
	 * Read-only view backed by the live registration list.
	 */
	public List<Class> getDictionnaries() {
		return Collections.unmodifiableList(dictionaries);
	}

	private MetadataDescription buildDescription(Field field) {
		MetadataDescription description = new MetadataDescription();
		try {
			String attributeName = field.getName();
			// The fields are static, so the argument passed to get is ignored. The field's String
			// value becomes the metadata name; for example, BOOLEAN_METADATA_TYPE yields
			// "boolean.metadata.type". A non-String public field makes this cast throw
			// ClassCastException.
			String attributeValue = (String) field.get(attributeName);
			description.setName(attributeValue);
		} catch ( IllegalArgumentException e ) {
			e.printStackTrace();
			// On a reflection failure the entry is still kept, under the name "unspecified".
			description.setName("unspecified");
		} catch ( IllegalAccessException e ) {
			e.printStackTrace();
			description.setName("unspecified");
		}

		return description;
	}

	/**
	 * Retrieve all the metadata information
	 * 
	 * @return the complete non modifiable list
	 */
	public List<MetadataInformation> getMetadataInformationBag() {
		return Collections.unmodifiableList(metadataInformationBag);
	}

	/**
	 * Retrieve the information from a given metadata name.
	 * 
	 * @param metadataName the name of the metadata
	 * @return all MetadataInformation including its rules or <code>null</code> if not found
	 */
	public MetadataInformation getMetadataInformation(String metadataName) {
		if ( StringUtil.isNullEmptyOrBlank(metadataName) ) {
			throw new IllegalArgumentException("The metadata name cannot be null or empty");
		}

		// Linear scan with exact, case-sensitive matching; the first match in registration order
		// wins.
		for ( MetadataInformation metaInfo : metadataInformationBag ) {
			if ( metaInfo.getDescription().getName().equals(metadataName) ) {
				return metaInfo;
			}
		}

		return null;
	}

	/**
	 * Retrieve the ui information from a given metadata name.
	 * 
	 * @param metadataName the name of the metadata
	 * @return all MetadataUiInformation including its rules or <code>null</code> if not found
	 */
	public MetadataUiInformation getMetadataUiInformation(String metadataName) {
		if ( StringUtil.isNullEmptyOrBlank(metadataName) ) {
			throw new IllegalArgumentException("The metadata name cannot be null or empty");
		}

		MetadataInformation metadataInfo = getMetadataInformation(metadataName);

		if ( metadataInfo == null ) {
			return null;
		}

		MetadataUiInformation metadataUiInfo = new MetadataUiInformation(metadataInfo.getType());
		// The two checks are independent, so one entry can supply both selectable values and the
		// editable flag.
		if ( metadataInfo instanceof SelectableValue ) {
			metadataUiInfo.setValues(((SelectableValue) metadataInfo).getValues());
		}
		if ( metadataInfo instanceof ListMetadataInformation ) {
			metadataUiInfo.setEditableList(((ListMetadataInformation) metadataInfo).isEditable());
		}

		return metadataUiInfo;
	}

	/**
	 * It retrieves the corresponding UI value for the given systemValue of a metadata of type
	 * ENUMERATION.
	 * 
	 * @param metadataName The name of the metadata
	 * @param systemValue the system value to translate
	 * @return A String representing the UI value or <code>null</code> if the metadata is not found
	 *         or not of type Enumeration. If the <code>systemValue</code> has not been found in the
	 *         metadata values, the error message of the corresponding metadata is returned.
	 */
	public String getEnumerationMetadataUiValue(String metadataName, String systemValue) {
		if ( StringUtil.isNullEmptyOrBlank(metadataName) ) {
			throw new IllegalArgumentException("The metadata name cannot be null or empty");
		}

		MetadataInformation metadataInfo = getMetadataInformation(metadataName);

		if ( metadataInfo == null || !Type.ENUMERATION.equals(metadataInfo.getType()) ) {
			return null;
		}

		EnumerationMetadataInformation enumeMetadataInformation = (EnumerationMetadataInformation) metadataInfo;

		String userValue = enumeMetadataInformation.getUserValueFromSystemValue(systemValue);

		if ( userValue != null ) {
			return userValue;
		} else {
			// An unknown system value returns the metadata's error message rather than null. Null
			// here only means the metadata is missing or is not an enumeration.
			return metadataInfo.getErrorMessage();
		}
	}

	/**
	 * Checks if the given metadata associated value is correct or in other words if it meet the
	 * criterias
	 * 
	 * @param metadataName the name of the metadata
	 * @param metadataValue the value associated with this metadata
	 * @return a correct TypingStatus or <code>null</code> if the metadataName has not been found
	 */
	public TypingStatus checkMetadataValue(String metadataName, String metadataValue) {
		if ( StringUtil.isNullEmptyOrBlank(metadataName) ) {
			throw new IllegalArgumentException("The metadata name cannot be null or empty");
		}

		MetadataInformation metadataInfo = getMetadataInformation(metadataName);

		if ( metadataInfo == null ) {
			return null;
		}

		// metadataValue is passed through as given, null included; the rules come from the
		// MetadataInformation subtype.
		return metadataInfo.checkValidity(metadataValue);
	}
}
