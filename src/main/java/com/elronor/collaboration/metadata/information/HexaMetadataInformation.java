package com.elronor.collaboration.metadata.information;

import com.elronor.collaboration.metadata.type.HexaType;

import java.util.Arrays;

/**
 * Hexadecimal Information
 *
 */
public class HexaMetadataInformation extends MetadataInformation {

	private int numberOfDigit;
	private String pattern;
	
	
	/**
	 * Create an HexaMetadataInformation
	 * @param description much not be null
	 * @param hexaType much not be null
	 * @throws NullPointerException is description is null
	 * @throws IllegalArgumentException is hexaType is null
	 */
	public HexaMetadataInformation(MetadataDescription description, HexaType hexaType) {
		super(description);
		if (hexaType == null) {
			throw new IllegalArgumentException("The hexa type cannot be null");
		}
		// Only zero is rejected here, so a negative count still reaches the pattern below.
		if(hexaType.numberOfDigit() == 0) {
			throw new IllegalArgumentException("The number of digit must be greater than zero");
		}
		// numberOfDigit must be set first, because both the pattern and the error message read it.
		setNumberOfDigit(hexaType.numberOfDigit());
		// The pattern asks for exactly numberOfDigit hex digits. With 4, it matches "1aF0" but not
		// "1aF" or "1aF00".
		setPattern("[0-9A-Fa-f]{"+numberOfDigit+"}");
		setType(Type.HEXA);
		setErrorMessage(loadErrorMessage());
		description.setUsage(Arrays.asList(hexaType.usage()));
	}
	
	/**
	 * Return the number of digit
	 * @return the number of digit
	 */
	public int getNumberOfDigit() {
		return numberOfDigit;
	}
	
	/**
	 * Set the number of digit
	 * @param numberOfDigit
	 */
	private void setNumberOfDigit(int numberOfDigit) {
		this.numberOfDigit = numberOfDigit;
	}
	
	/**
	 * Return the pattern
	 * @return the pattern
	 */
	public String getPattern() {
		return pattern;
	}
	
	/**
	 * Set the pattern
	 * @param pattern
	 */
	private void setPattern(String pattern) {
		this.pattern = pattern;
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
	 * Return a string representation of the error message
	 * @return a string representation of the error message
	 */
	private String loadErrorMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append("The string length must not be greater than ");
		sb.append(numberOfDigit);
		sb.append(" and the content must be in hexadecimal [0-9A-Fa-f]");
		return sb.toString();
	}
	
	/**
	 * Return the hexadecimal representation of the value entered
	 * @param value
	 * @return the hexadecimal representation of the value entered. Null if invalid
	 */
	public String getHexaRepresentation(String value) {
		// Any value that checkValidity accepts gets the prefix, including "" (giving "0x") and a
		// '%' parameter reference.
		return (checkValidity(value).isValid()) ? (value.startsWith("0x") ? value : "0x"+value) : null;
		
	}
	
	@Override
	public TypingStatus checkValidity(String value) {
			if (value == null) {
				throw new IllegalArgumentException("The value cannot be null");
			}
			TypingStatus parameterTypingStatus = checkParameterValidity(value,HexaType.class);
			if (parameterTypingStatus != null) {
				return parameterTypingStatus;
			}
			TypingStatus typingStatus = new TypingStatus();
			// An empty value is accepted without being matched against the pattern.
			if (value.equals("") || isMatchWithPattern(value)) {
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
	 * Return true if the input match with the pattern.
	 * False otherwise
	 * @param input
	 * @return true if the input match with the pattern.
	 * False otherwise
	 */
	private boolean isMatchWithPattern(String input) {
		// Only a lowercase "0x" prefix is stripped, so with 4 digits "0x1aF0" matches but "0X1aF0"
		// does not.
		if (input.startsWith("0x")) {
			// String.matches needs the whole remainder to match, not just a part of it.
			return input.substring(2,input.length()).matches(pattern);
		}
		return input.matches(pattern);
	}
}
