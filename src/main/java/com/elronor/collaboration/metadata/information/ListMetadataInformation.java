package com.elronor.collaboration.metadata.information;

import com.elronor.collaboration.metadata.type.ListType;

import java.util.Arrays;
import java.util.List;

/**
 * List information
 *
 */
public class ListMetadataInformation extends MetadataInformation implements SelectableValue {
	
	private List<String> listofValues;
	private boolean isEditable;
	
	/**
	 * Create a ListMetadataInformation
	 * @param description must not be null
	 * @param listType must not be null
	 * @throws NullPointerException is description is null
	 * @throws IllegalArgumentException is listType is null
	 */
	public ListMetadataInformation(MetadataDescription description,ListType listType) {
		super(description);
		if (listType == null) {
			throw new IllegalArgumentException("The list type cannot be null");
		}
		// This is a fixed-size view over the annotation's values array.
		setListofValues(Arrays.asList(listType.values()));
		setEditable(listType.isEditable());
		setType(Type.LIST);
		setErrorMessage("The value must be:"+listOfValuesToString(listofValues));
		description.setUsage(Arrays.asList(listType.usage()));
	}
	
	/**
	 * Set the list of values in string
	 * @param listofValues
	 */
	private void setListofValues(List<String> listofValues) {
		this.listofValues = listofValues;
	}
	
	/**
	 * Set isEditable
	 * @param isEditable
	 */
	public void setEditable(boolean isEditable) {
		// Changing this after construction alters checkValidity, but the error message is not
		// rebuilt.
		this.isEditable = isEditable;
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
	 * Returns the element of the list in a string representation
	 * @param listOfValues
	 * @return the element of the list in a string representation,
	 * null if the list is empty
	 */
	private String listOfValuesToString(List<String> listOfValues) {
		if (listOfValues.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String str : listOfValues) {
			sb.append(str);
			sb.append(",");
		}
		// This drops the trailing comma, so ["a","b"] gives "a,b".
		return sb.toString().substring(0, sb.toString().length()-1);
	}

	@Override
	public TypingStatus checkValidity(String value) {
			if (value == null) {
					throw new IllegalArgumentException("The value cannot be null");
			}
			TypingStatus parameterTypingStatus = checkParameterValidity(value,ListType.class);
			if (parameterTypingStatus != null) {
				return parameterTypingStatus;
			}
			TypingStatus typingStatus = new TypingStatus();
			// A value is accepted when there is no list to restrict it, when it is in the list
			// (exact, case-sensitive), when the list is editable, or when it is empty. An editable
			// list therefore accepts any text.
			if (listofValues.isEmpty() || listofValues.contains(value) || isEditable || value.equals("")) {
				typingStatus.setValid(true);
				typingStatus.setErrorReason("");
				// Free text carries the value exactly as entered.
				typingStatus.setFreeText(value);
			}
			else {
				typingStatus.setValid(false);
				typingStatus.setErrorReason(getErrorMessage());
			}
			return typingStatus;
	}
	
	@Override
	public List<String> getValues() {
			return listofValues;
	}
	
	/**
	 * Return isEditable
	 * @return True if editable the value
	 * False otherwise
	 */
	public boolean isEditable() {
		return isEditable;
	}
}
