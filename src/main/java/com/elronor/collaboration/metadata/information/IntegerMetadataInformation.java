/*
 * Checks text as an int bounded by the IntegerType annotation's minValue and maxValue. A bound of
 * 0 means that side is open, as Range treats it. An empty value is valid. Other values go through
 * the parameter check, then parsing, then the range test. Text that does not parse gets a fixed
 * message instead of the range message.
 */
package com.elronor.collaboration.metadata.information;

import com.elronor.collaboration.metadata.type.IntegerType;

import java.util.Arrays;

/**
 * Integer information
 *
 */
public class IntegerMetadataInformation extends MetadataInformation {
	
	private Range range;
	
	/**
	 * Create an IntegerMetadataInformation
	 * @param description must not be null
	 * @param integerType must not be null
	 * @throws NullPointerException is description is null
	 * @throws IllegalArgumentException is integerType is null
	 */
	public IntegerMetadataInformation(MetadataDescription description,IntegerType integerType) {
		super(description);
		if (integerType == null) {
			throw new IllegalArgumentException("The integer type cannot be null");
		}
		// Range throws IllegalArgumentException for inverted positive bounds, for example min 10
		// and max 5.
		setRange(new Range(integerType.minValue(),integerType.maxValue()));
		setType(Type.INTEGER);
		// For example, Range(1,10) gives "The integer value must be greater than 1 and lower than
		// 10". Range(0,0) leaves nothing after "must be ".
		setErrorMessage("The integer value must be "+range.toString());
		description.setUsage(Arrays.asList(integerType.usage()));
	}
	
	/**
	 * Set the range
	 * @param range
	 */
	private void setRange(Range range) {
		this.range = range;
	}
	
	/**
	 * Return the range
	 * @return the range
	 */
	public Range getRange() {
		return range;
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
			TypingStatus typingStatus = new TypingStatus();
			try {
				int intValue = 0;
				if (!value.equals("")) {
					TypingStatus parameterTypingStatus = checkParameterValidity(value, IntegerType.class);
					if (parameterTypingStatus != null) {
						return parameterTypingStatus;
					}
					// "12a", "3000000000" and "" with spaces throw NumberFormatException here,
					// which is caught below.
					intValue = Integer.parseInt(value);
				}
				// For example, with Range(0,10) the value "11" fails and "-5" passes, because the
				// lower side is open.
				if (value.equals("") || range.isIncludeInRange(intValue)) {
						typingStatus.setValid(true);
						typingStatus.setErrorReason("");
				}
				else {
						typingStatus.setValid(false);
						typingStatus.setErrorReason(getErrorMessage());
				}
			}
			catch (NumberFormatException e) {
				typingStatus.setValid(false);
				typingStatus.setErrorReason("The value entered must be an integer");
			}
			return typingStatus;
	}
}
