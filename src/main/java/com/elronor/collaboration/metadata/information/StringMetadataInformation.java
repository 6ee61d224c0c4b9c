package com.elronor.collaboration.metadata.information;

import com.elronor.collaboration.metadata.type.StringType;

import java.util.Arrays;

/**
 * String information
 * 
 *
 */
public class StringMetadataInformation extends MetadataInformation {

	private Range range;
	
	private char[] illegalCharacters;
	
	/**
	 * Create a StringMetadataInformation
	 * @param description must not be null
	 * @param stringType must not be null
	 * @throws NullPointerException is description is null
	 * @throws IllegalArgumentException is stringType is null
	 */
	public StringMetadataInformation(MetadataDescription description,StringType stringType) {
		super(description);
		if (stringType == null) {
			throw new IllegalArgumentException("The string type cannot be null");
		}
		// The range applies to string length, with 0 meaning no limit on that side.
		setRange(new Range(stringType.minLength(),stringType.maxLength()));
		// The array must not be null, because loadErrorMessage and checkForIllegalCharacters read
		// its length.
		setIllegalCharacters(stringType.illegalCharacters());
		setType(Type.STRING);
		// This must run after setRange and setIllegalCharacters, since the message reads both.
		setErrorMessage(loadErrorMessage());
		description.setUsage(Arrays.asList(stringType.usage()));
	}
	
	/**
	 * Return the Range
	 * @return the Range
	 */
	public Range getRange() {
		return range;
	}
	
	/**
	 * Set the Range
	 * @param range must not be null
	 */
	private void setRange(Range range) {
		this.range = range;
	}
	
	/**
	 * Set the illegal characters
	 * @param illegalCharacters
	 */
	private void setIllegalCharacters(char[] illegalCharacters) {
		this.illegalCharacters = illegalCharacters;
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
	  * Return the error message
	  * @return the error message
	  */
	private String loadErrorMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append("The string length must be ");
		sb.append(range.toString());
		// The sentence about illegal characters is added only when some are defined.
		if (illegalCharacters.length != 0) {
			sb.append(". The string value must not contain the illegal characters: ");
			sb.append(getIllegalCharacters());
			sb.append(".");
		}
		return sb.toString();
	}
	
	/**
	 * Return the illegal characters separated by commas
	 *
	 * @return the illegal characters separated by commas
	 */
	public String getIllegalCharacters() {
		if (illegalCharacters.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : illegalCharacters) {
			sb.append(c);
			sb.append(',');
		}
		// This drops the trailing comma, so {'<','>'} gives "<,>".
		return sb.toString().substring(0, sb.toString().length()-1);
	}
	
	@Override
	public TypingStatus checkValidity(String value) {
			if (value == null) {
					throw new IllegalArgumentException("The value cannot be null");
			}
			TypingStatus typingStatus = new TypingStatus();
			// There is no '%' parameter check here, so a reference is length-checked like any
			// other text. An empty value is accepted even when a minimum length is set.
			if (value.equals("") || (range.isIncludeInRange(value.length()) && checkForIllegalCharacters(value))) {
					typingStatus.setValid(true);
					typingStatus.setErrorReason("");
			}
			else {
					typingStatus.setValid(false);
					typingStatus.setErrorReason(getErrorMessage());
			}
			return typingStatus;
	}
	
	/**
	 * Return false if the string contains one or more illegal characters.
	 * True otherwise
	 *
	 * @param value the string to check
	 * @return false if the string contains one or more illegal characters.
	 * True otherwise
	 */
	private boolean checkForIllegalCharacters(String value) {
			if (illegalCharacters.length != 0) {
					for (char illegalCharacter : illegalCharacters) {
							// A single occurrence of any illegal character is enough to reject the
							// value.
							if (value.indexOf(illegalCharacter) != -1) {
									return false;
							}
					}
			}
			return true;
	}
}
