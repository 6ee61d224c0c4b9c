package com.elronor.collaboration.metadata.information;

import com.elronor.collaboration.metadata.type.EnumerationType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Enumeration information
 *
 */
public class EnumerationMetadataInformation extends MetadataInformation implements SelectableValue {
	
	/**
	 * Default type
	 */
	public static String DEFAULT_TYPE = "ENUMERATION";

	/**
	 * Map cannot be null
	 */
	private Map<String,String> enumeration;
	/**
	 * List cannot be null
	 */
	private List<String> listOfValues;
	
	/**
	 * Create a enumerationMetadataInformation
	 * @param description must not be null
	 * @param enumerationType much not be null
	 * @throws NullPointerException is description is null
	 * @throws IllegalArgumentException is enumerationType is null or the mapping is incorrect
	 */
	public EnumerationMetadataInformation(MetadataDescription description, EnumerationType enumerationType) {
		super(description);
		if (enumerationType == null) {
			throw new IllegalArgumentException("The enumeration type cannot be null or the mapping is incorrect");
		}
		// Names and values must have the same length because turnIntoMap pairs them by position.
		if (!checkMappingKeyValue(enumerationType.names(),enumerationType.values())) {
			throw new IllegalArgumentException("The mapping key value is incorrect in the enumeration type object."+
					"Ensure that for each key a value is assigned");
		}
		// The enumeration map must be set before the error message is built, since
		// getUserValuesInStringFormat reads it.
		setEnumeration(turnIntoMap(enumerationType.names(), enumerationType.values()));
		// The values list is a fixed-size view over the names array, kept in declared order,
		// unlike the map.
		setCopyOfValues(Arrays.asList(enumerationType.names()));
		setType(Type.ENUMERATION);
		setErrorMessage("The value must be: "+getUserValuesInStringFormat());
		description.setUsage(Arrays.asList(enumerationType.usage()));
	}
	
	/**
	 * Return true if size between 'names' and 'values' is equals
	 * False otherwise
	 * @param names the list to check
	 * @param values the list to check
	 * @return true if size between 'names' and 'values' is equals
	 * False otherwise
	 */
	private boolean checkMappingKeyValue(String[] names,String[] values) {
		return (names.length == values.length);
	}
	
	/**
	 * Set enumeration
	 * @param enumeration
	 */
	private void setEnumeration(Map<String,String> enumeration) {
		this.enumeration = enumeration;
	}
	
	/**
	 * Turn two list of value ('listOfKey' and 'listOfValue' into a Map)
	 * @param listOfKey
	 * @param listOfValue
	 * @return a map including all the list pair
	 */
	private Map<String,String> turnIntoMap(String[] listOfKey,String[] listOfValue) {
		int count = 0;
		Map<String,String> tempMap = new HashMap<String,String>();
		for (String key : listOfKey) {
			// The map is keyed by the system value with the user name as its value. For example,
			// names {"Yes","No"} and values {"Y","N"} give {"Y"->"Yes","N"->"No"}. A repeated
			// system value keeps only the last name paired with it.
			tempMap.put(listOfValue[count],key);
			count++;
		}
		return tempMap;
	}
	
	/**
	 * Set a copy of values
	 * @param listOfValues
	 */
	private void setCopyOfValues(List<String> listOfValues) {
		this.listOfValues = listOfValues;
	}
	
	@Override
	protected void setType(Type type) {
		this.type = type;
	}

	@Override
	protected void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	/**
	 * Return a string representation of user values
	 * @return a string representation of user values
	 */
	private String getUserValuesInStringFormat() {
		// An empty enumeration yields null, and that null is concatenated into the error message
		// as the text "null".
		if (enumeration.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Entry<String,String> e: enumeration.entrySet()) {
			// The user names are listed in HashMap iteration order, which need not match the
			// declared order.
			sb.append(e.getValue());
			sb.append(",");
		}
		// This drops the trailing comma, so "Yes,No," becomes "Yes,No".
		return sb.substring(0, sb.length()-1);
	}
	
	/**
	 * Return the system value associate with the user value
	 * @param userValue
	 * @return the system associates with the user value
	 */
	private String getSystemValueFromUserValue(String userValue) {
		// An empty user value maps to an empty system value, so it is accepted with free text "".
		if (userValue.equals("")) {
			return "";
		}
		if (!enumeration.isEmpty() && enumeration.containsValue(userValue)) {
			// This is a linear reverse lookup. If two system values share one user name, the first
			// entry met in HashMap order is returned.
			for (Entry<String,String> e : enumeration.entrySet()) {
				if (e.getValue().equals(userValue)) {
					return e.getKey();
				}
			}
		}
		return null;
	}
	
	/**
	 * Get the user value, from the system value,
	 * which is associated with the system value entered
	 * @param systemValue
	 * @return the user value associated with the system value
	 */
	public String getUserValueFromSystemValue(String systemValue) {
		// This returns null when the system value is unknown or the enumeration is empty.
		if (!enumeration.isEmpty() && enumeration.containsKey(systemValue)) {
			return enumeration.get(systemValue);
		}
		return null;
	}
	
	@Override
	public TypingStatus checkValidity(String value) {
			if (value == null) {
				throw new IllegalArgumentException("The value cannot be null");
			}
			TypingStatus parameterTypingStatus = checkParameterValidity(value,EnumerationType.class);
			if (parameterTypingStatus != null) {
				return parameterTypingStatus;
			}
			TypingStatus typingStatus = new TypingStatus();
			// A null result means the value is not a known user name. On success the system value
			// is handed back through the free text.
			String systemValue = getSystemValueFromUserValue(value);
			if (systemValue != null) {
				typingStatus.setValid(true);
				typingStatus.setErrorReason("");
				typingStatus.setFreeText(systemValue);
			}
			else {
				typingStatus.setValid(false);
				typingStatus.setErrorReason(getErrorMessage());
			}
			return typingStatus;
	}

	@Override
	public List<String> getValues() {
		return listOfValues;
	}
}
