/*
 * Checks text against a boolean metadata type. The constructor sets the type tag and the error
 * message, and copies the annotation's usage text into the description. checkValidity first hands
 * values wrapped in '%' to the inherited parameter check, then accepts only exact "true", "false"
 * or an empty value.
 */
package com.elronor.collaboration.metadata.information;

import com.elronor.collaboration.metadata.type.BooleanType;

import java.util.Arrays;

/**
 * Boolean information
 *
 */
public class BooleanMetadataInformation extends MetadataInformation {

	/**
	 * Create a BooleanMetadataInformation
	 * @param description must not be null
	 * @param booleanType must not be null
	 * @throws NullPointerException is description is null
	 * @throws IllegalArgumentException is booleanType is null
	 */
	public BooleanMetadataInformation(MetadataDescription description,BooleanType booleanType) {
		// A null description throws NullPointerException here, before booleanType is checked.
		super(description);
		if (booleanType == null) {
			throw new IllegalArgumentException("The boolean type cannot be null");
		}
		setType(Type.BOOLEAN);
		setErrorMessage("The value must be boolean.");
		// This changes the caller's description object, not a copy.
		description.setUsage(Arrays.asList(booleanType.usage()));
	}
	
	@Override
	
	protected void setType(Type type) {
		this.type = type;
	}

	@Override
	protected void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	@Override
	public TypingStatus checkValidity(String value) {
			if (value == null) {
					throw new IllegalArgumentException("The value cannot be null");
			}
			// For example, "%flag%" returns valid, "%%" returns invalid, and "true" gets null and
			// falls through.
			TypingStatus parameterTypingStatus = checkParameterValidity(value,BooleanType.class);
			if (parameterTypingStatus != null) {
				return parameterTypingStatus;
			}
			TypingStatus status = new TypingStatus();
			// The match is case-sensitive, so "True" is rejected.
			if (value.equals("true") || value.equals("false") || value.equals("")) {
				status.setValid(true);
				status.setErrorReason("");
			}
			else {
				status.setValid(false);
				status.setErrorReason(errorMessage);
			}
			return status;
	}
}
