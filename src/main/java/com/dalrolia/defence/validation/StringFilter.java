package com.dalrolia.defence.validation;

import com.dalrolia.defence.errors.ValidationException;

/**
 * Checks text against a FilterRule.
 */
public class StringFilter {

	private final FilterRule rule;

	public StringFilter(FilterRule rule) {
		this.rule = rule;
	}

	/**
	 * @return the value, without its invalid characters where the rule removes them
	 * @throws ValidationException when the value breaks the rule
	 */
	public String filter(String value) throws ValidationException {
		if (value == null) {
			if (rule.isAllowNull()) {
				return null;
			}
			throw new ValidationException("A value is required");
		}
		String clean = value;
		if (rule.getInvalid() != null && rule.getInvalid().matcher(value).find()) {
			if (!rule.isRemoveInvalid()) {
				throw new ValidationException("The value holds invalid characters");
			}
			clean = rule.getInvalid().matcher(value).replaceAll("");
		}
		if (rule.getSequence() != null && !rule.getSequence().matcher(clean).matches()) {
			throw new ValidationException("The value is not in the required form");
		}
		if (clean.length() < rule.getMinLength() || clean.length() > rule.getMaxLength()) {
			throw new ValidationException("The value must have " + rule.getMinLength() + " to " + rule.getMaxLength() + " characters");
		}
		return clean;
	}
}
