package com.dalrolia.defence.validation;

import java.util.regex.Pattern;

/**
 * A rule for input text: whether null passes, the allowed length, and a pattern, either one that
 * the whole value must match or one that matches a character the value must not hold, which is
 * then removed or rejected.
 */
public class FilterRule {

	private final boolean allowNull;
	private final int minLength;
	private final int maxLength;
	private final boolean removeInvalid;
	private final Pattern invalid;
	private final Pattern sequence;

	/**
	 * A rule that non-null values matching the whole sequence pattern pass.
	 */
	public FilterRule(Pattern sequence) {
		this(false, 0, Integer.MAX_VALUE, false, null, sequence);
	}

	/**
	 * A rule for values that hold no match of the invalid pattern.
	 *
	 * @param removeInvalid whether the invalid characters are removed, rather than rejected
	 */
	public FilterRule(boolean allowNull, int minLength, int maxLength, boolean removeInvalid, Pattern invalid) {
		this(allowNull, minLength, maxLength, removeInvalid, invalid, null);
	}

	private FilterRule(boolean allowNull, int minLength, int maxLength, boolean removeInvalid, Pattern invalid, Pattern sequence) {
		this.allowNull = allowNull;
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.removeInvalid = removeInvalid;
		this.invalid = invalid;
		this.sequence = sequence;
	}

	public boolean isAllowNull() {
		return allowNull;
	}

	public int getMinLength() {
		return minLength;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public boolean isRemoveInvalid() {
		return removeInvalid;
	}

	public Pattern getInvalid() {
		return invalid;
	}

	public Pattern getSequence() {
		return sequence;
	}
}
