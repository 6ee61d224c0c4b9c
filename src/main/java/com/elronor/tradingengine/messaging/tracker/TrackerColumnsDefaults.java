package com.elronor.tradingengine.messaging.tracker;

import com.elronor.collaboration.annotations.MetadataInfo;
import com.elronor.collaboration.annotations.MetadataValueType;
import com.elronor.collaboration.metadata.type.EnumerationType;

import java.io.IOException;
import java.io.StringReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class maintains the tracker column names of every metadata dictionary,
 * i.e. all the columns the user can have, along with the type information
 * of the metadata.
 */
public class TrackerColumnsDefaults {

	private static final Logger logger = Logger.getLogger(TrackerColumnsDefaults.class);
	/**
	 * The static block below must stay after the Set declarations. Otherwise initialize() would
	 * run while those sets are still null.
	 */
	private static TrackerColumnsDefaults defaultColumns;
	/**
	 * Maps each dictionary name to its displayable column names.
	 */
	private HashMap<String, HashSet<String>> columnNames;

	public static final String TRACKER_SAVED_QUERYNAME = "user.saved.columns.name";
	public static final String DEFAULT_METADATA_DICTIONARY = "default";
	public static final String DEFAULT_METADATA_DICTIONARY_METADATA = "defaultmetadata";
	public static final String ROSETTTANET_METADATA_DICTIONARY = "rosettanet";
	public static final String WEBSERVICES_METADATA_DICTIONARY = "webservices";
	public static final String EBXML_METADATA_DICTIONARY = "ebxml";
	public static final String EDIINT_METADATA_DICTIONARY = "ediint";
	public static final String OFTP2_METADATA_DICTIONARY = "oftp2";
	public static final String PESIT_METADATA_DICTIONARY = "pesit";
	public static final String CSOS_METADATA_DICTIONARY = "csos";
	public static final String EBICS_METADATA_DICTIONARY = "ebics";
	public static final String AS4_METADATA_DICTIONARY = "as4";
	/**
	 * Has no entry in columnNames, so getColumnNames(INUSE_METADATA_DICTIONARY) returns null.
	 */
	public static final String INUSE_METADATA_DICTIONARY = "inUse";

	//Contains sets of hexadecimal, token and date metadata type fields
	public static final Set<String> dateTimeMetadataPesitNames = new HashSet<String>(); 			//date Pesit type metadata
	public static final Set<String> dateTimeMetadataNames = new HashSet<String>(); 					//date type metadata
	public static final Set<String> tokenTypeMetadataNames = new HashSet<String>(); 					//token type metadata
	public static final Set<String> hexadecimalTypeMetadataNames = new HashSet<String>(); 		//hexadecimal type metadata
	/**
	 * The sets are static and shared by all dictionaries: a name flagged in any dictionary counts
	 * everywhere. Names marked not UI-displayable are also kept out of columnNames.
	 */
	public static final Set<String> notUiDisplayableMetadataNames = new HashSet<String>(); 	//those should not be display in the UI
	public static final Set<String> notSearchableMetadataNames = new HashSet<String>(); 		//those should not be searchable
	public static final Set<String> enumerationTypeMetadataNames = new HashSet<String>(); 	//these are enumeration type metadata



	//Create the singleton instance and populate its columnNames.
	static {
		defaultColumns = new TrackerColumnsDefaults();
		defaultColumns.initialize();
	}


	/**
	 * Returns an instance of the TrackerColumnsDefaults class.
	 * @return Returns an instance of the TrackerColumnsDefaults class.
	 */
	public static TrackerColumnsDefaults getInstance() {
		return defaultColumns;
	}

	/**
	 * Method to populate all the HashMap with the appropriate metadata column
	 */
	@SuppressWarnings("unchecked")
	private void initialize() {

		columnNames = new HashMap<String, HashSet<String>>();
		// Every key must be put before addMetadataFromClass runs, which calls
		// columnNames.get(type).add. A missing key would throw NullPointerException.
		columnNames.put(DEFAULT_METADATA_DICTIONARY, new HashSet<String>());
		columnNames.put(DEFAULT_METADATA_DICTIONARY_METADATA, new HashSet<String>());
		columnNames.put(ROSETTTANET_METADATA_DICTIONARY, new HashSet<String>());
		columnNames.put (EBXML_METADATA_DICTIONARY, new HashSet<String>());
		columnNames.put (WEBSERVICES_METADATA_DICTIONARY, new HashSet<String>());
		columnNames.put (EDIINT_METADATA_DICTIONARY, new HashSet<String>());
		columnNames.put (OFTP2_METADATA_DICTIONARY, new HashSet<String>());
		columnNames.put (PESIT_METADATA_DICTIONARY, new HashSet<String>());
		columnNames.put (CSOS_METADATA_DICTIONARY, new HashSet<String>());
		columnNames.put (EBICS_METADATA_DICTIONARY, new HashSet<String>());
		columnNames.put (AS4_METADATA_DICTIONARY, new HashSet<String>());

		// Must run before TrackerConstants, because its values are checked against the
		// defaultmetadata set.
		this.addMetadataFromClass("com.elronor.collaboration.MetadataDictionary", DEFAULT_METADATA_DICTIONARY_METADATA);
		this.addMetadataFromClass("com.elronor.tradingengine.messaging.tracker.TrackerConstants",DEFAULT_METADATA_DICTIONARY);
		this.addMetadataFromClass("com.elronor.rosettanet.collaboration.RosettaNetMetadataDictionary",ROSETTTANET_METADATA_DICTIONARY);
		this.addMetadataFromClass("com.elronor.webservices.collaboration.ebxml.EbxmlMetadataDictionary", EBXML_METADATA_DICTIONARY);
		this.addMetadataFromClass("com.elronor.webservices.collaboration.WebServicesMetadataDictionary", WEBSERVICES_METADATA_DICTIONARY);
		this.addMetadataFromClass("com.elronor.businessprotocols.ediint.EdiintMetadataDictionary", EDIINT_METADATA_DICTIONARY);
		this.addMetadataFromClass("com.elronor.businessprotocols.oftp2.Oftp2MetadataDictionary", OFTP2_METADATA_DICTIONARY);
		this.addMetadataFromClass("com.elronor.businessprotocols.pesit.PesitMetadataDictionary", PESIT_METADATA_DICTIONARY);
		this.addMetadataFromClass("com.elronor.csos.CsosMetadataDictionary", CSOS_METADATA_DICTIONARY);
		// A class that is not on the classpath is logged at debug only, and its dictionary stays
		// empty.
		this.addMetadataFromClass("com.elronor.businessprotocols.ebics.EbicsMetadataDirectory", EBICS_METADATA_DICTIONARY);
		this.addMetadataFromClass("com.elronor.webservices.collaboration.as4.AS4MetadataDictionary", AS4_METADATA_DICTIONARY);

		//add the additional date metadata to the date set.
		this.populateDateMetadataMap();

	}


	/**
	 * Use Java Reflection to parse metadata from a class. The values of the declared
	 * fields are read as String metadata names.
	 * @param className the name of the metadata dictionary
	 * @param metadataDictionaryType the type of metadata dictionary
	 */
	private void addMetadataFromClass(String className, String metadataDictionaryType) {
		// The FIELD_ prefix and duplicate filters apply only to the "default" dictionary. Other
		// dictionaries contribute every declared field.
		String columnPrefix = "FIELD_";
		boolean checkPrefix=false;
		if(DEFAULT_METADATA_DICTIONARY.equals(metadataDictionaryType)) {
			checkPrefix=true;
		}

		try {
			// forName also initializes the class, so its static constants are set before they are
			// read.
			Class clazz = Class.forName(className);
			Field[] fields = clazz.getDeclaredFields();
			for (Field field : fields) {
				String fieldName = field.getName();
				if (fieldName != null) {
					if(checkPrefix) { // we only check prefix in the default metadata column
						if(fieldName.startsWith(columnPrefix)) {
							// The argument is ignored for static fields. A non-static or
							// non-String field throws an unchecked exception that is not caught
							// here.
							String fieldValue = (String) field.get("");
							if (fieldValue != null && !isStandardMetadataInDefaultMetadata(fieldValue)) {								
								if(checkMetadataInformation(field)) {
									columnNames.get(metadataDictionaryType).add(fieldValue);
								}
							}
						}
					} else {
						// Unlike the prefixed path, there is no null check here, so a null value
						// enters the set.
						String fieldValue = (String) field.get("");
						if(checkMetadataInformation(field)) {
							columnNames.get(metadataDictionaryType).add(fieldValue);
						}

					}
				}
			}
		} catch (ClassNotFoundException cnfe) {
			logger.debug("Error while trying to parse metadata from a class via reflection", cnfe);
		} catch (IllegalAccessException iae) {
			// An inaccessible field stops the scan of the remaining fields. Values already added
			// stay.
			logger.debug("Error while trying to parse metadata from a class via reflection", iae);
		}
	}


	@SuppressWarnings("unchecked")
	private boolean checkMetadataInformation(Field metadataField) throws IllegalAccessException {
		boolean isUiDisplayable = true;
		Annotation[] annotations = metadataField.getAnnotations();
		for(Annotation an: annotations) {

			if(an instanceof EnumerationType) {
				enumerationTypeMetadataNames.add((String) metadataField.get(""));
			} else if(an instanceof MetadataInfo) {
				MetadataInfo dat= (MetadataInfo) an;

				MetadataValueType.Type dataType = dat.dateType();
				// There is no default case, so any other type puts the name in none of the type
				// sets.
				switch(dataType) {
				case PESIT_Date:
					dateTimeMetadataPesitNames.add((String) metadataField.get(""));
					break;
				case Date:
					dateTimeMetadataNames.add((String) metadataField.get(""));
					break;
				case Token:
					tokenTypeMetadataNames.add((String) metadataField.get(""));
					break;
				case Hexadecimal:
					hexadecimalTypeMetadataNames.add((String) metadataField.get(""));
					break;
				}

				if(!dat.isSearchable()) {
					notSearchableMetadataNames.add((String) metadataField.get(""));
				}

				if(!dat.isUiDisplayable()) {
					notUiDisplayableMetadataNames.add((String) metadataField.get(""));
					isUiDisplayable = false;
				}
			}
		}
		return isUiDisplayable;
	}

	private boolean isStandardMetadataInDefaultMetadata(String value) {
		//Get rid of metadata prefix "transaction." (Metadata := transaction.metadataName)
		boolean isFoundDuplicate =false;
		// Uses contains, but the substring drops the first 12 characters as if "transaction." were
		// at the start. For example, "transaction.direction" becomes "direction" and matches
		// "Direction" ignoring case. Values such as "message.type" are never treated as
		// duplicates.
		if(value.contains("transaction.")) {
			for(Object columnObj:columnNames.get(DEFAULT_METADATA_DICTIONARY_METADATA)) {
				String column = (String)columnObj;

				if(column.compareToIgnoreCase(value.substring("transaction.".length()))==0) {
					isFoundDuplicate= true;
					break;
				}
			}
		}
		return isFoundDuplicate;
	}



	/**
	 * Method, where we map all the date metadata (non-Pesit) into corresponding map
	 */
	private void populateDateMetadataMap() {
		// Added by name, not from annotations, so these dates count even without a MetadataInfo on
		// any field.
		dateTimeMetadataNames.add("transaction.expirationDate");
		dateTimeMetadataNames.add("transaction.acknowledgedDate");
	}

	public boolean isPesitDateColumn(String metadataValue) {
		return dateTimeMetadataPesitNames.contains(metadataValue);
	}


	public boolean isDateColumn(String metadataValue) {
		return dateTimeMetadataNames.contains(metadataValue);
	}


	public boolean isTokenColumn(String metadataValue) {
		return tokenTypeMetadataNames.contains(metadataValue);
	}

	public boolean isHexadecimalColumn(String metadataValue) {
		return hexadecimalTypeMetadataNames.contains(metadataValue);
	}

	public boolean isMetadataUiDisplayable(String column) {
		return !notUiDisplayableMetadataNames.contains(column);
	}

	public boolean isMetadataSearchable(String column) {
		return !notSearchableMetadataNames.contains(column);
	}

	public boolean isEnumerationColumn(String column) {
		return enumerationTypeMetadataNames.contains(column);
	}

	/**
	 * Tests whether the metadata name is a valid field name
	 * @param metadataName the name of the metadata field
	 * @return boolean
	 */
	public boolean isValidMetadata(String metadataName) {
		// Checks every dictionary. TrackerMessagesInformation is consulted only when none of them
		// match.
		return 	columnNames.get(TrackerColumnsDefaults.DEFAULT_METADATA_DICTIONARY).contains(metadataName)
		|| 	columnNames.get(TrackerColumnsDefaults.DEFAULT_METADATA_DICTIONARY_METADATA).contains(metadataName)
		||  columnNames.get(TrackerColumnsDefaults.ROSETTTANET_METADATA_DICTIONARY).contains(metadataName)
		||  columnNames.get(TrackerColumnsDefaults.EBXML_METADATA_DICTIONARY).contains(metadataName)
		||  columnNames.get(TrackerColumnsDefaults.WEBSERVICES_METADATA_DICTIONARY).contains(metadataName)
		||  columnNames.get(TrackerColumnsDefaults.EDIINT_METADATA_DICTIONARY).contains(metadataName)
		||  columnNames.get(TrackerColumnsDefaults.OFTP2_METADATA_DICTIONARY).contains(metadataName)
		||	columnNames.get(TrackerColumnsDefaults.PESIT_METADATA_DICTIONARY).contains(metadataName)
		|| 	columnNames.get(TrackerColumnsDefaults.CSOS_METADATA_DICTIONARY).contains(metadataName)
		|| 	columnNames.get(TrackerColumnsDefaults.EBICS_METADATA_DICTIONARY).contains(metadataName)
		||  columnNames.get(TrackerColumnsDefaults.AS4_METADATA_DICTIONARY).contains(metadataName)
		|| 	TrackerMessagesInformation.getInstance().getInformations(0).contains(metadataName);
	}


	/**
	 * Returns all column names of the specified metadata dictionary.
	 * @param metadataDictionary the name of the metadata dictionary
	 * @return Collection
	 */
	public Collection<String> getColumnNames(String metadataDictionary) {
		// Returns the stored set itself, not a copy. An unknown name returns null.
		return columnNames.get(metadataDictionary);
	}


	/**
	 * Returns whether the specified metadata name is one of the default columns names
	 * @param metaData the name of the metadata
	 * @return boolean
	 */
	public boolean isDefaultMetadata(String metaData) {
		return columnNames.get(TrackerColumnsDefaults.DEFAULT_METADATA_DICTIONARY).contains(metaData);
	}

	/**
	 * Parse the xml from user settings for the TrackerColumns.
	 * The columns found before any parsing error are returned.
	 * @param xmlDoc the xml document
	 * @return all columns defined from user Settings (Set<String>)
	 */
	public Set<String> getDefinedColumnsFromUserSettings(String xmlDoc) {
		HashSet<String> allUserColumns = new HashSet<String>();
		InputSource is = new InputSource(new StringReader(xmlDoc));
		DOMParser parser=new DOMParser();
		try {
			// reject DOCTYPE declarations so no external entities are resolved
			parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			parser.parse(is);
			Document doc = parser.getDocument();
			// Elements are read only after the whole document parses, so a parse error returns an
			// empty set. Column elements at any depth count, text is not trimmed, and duplicates
			// collapse.
			NodeList nodes = doc.getElementsByTagName("Column");

			if(nodes!=null) {

				for (int i=0;i<nodes.getLength();i++) {
					allUserColumns.add(nodes.item(i).getTextContent());
				}
			}
		} catch (IOException e) {
			logger.error("IOException thrown when parsing input stream", e);
		} catch (SAXException e) {
			logger.error("SAXException thrown when parsing input stream", e);
		}
		return allUserColumns;
	}

}
