package com.elronor.collaboration.metadata.information;

/**
 * This class includes two bounds (range)
 * The lowerBound and the upperBound value can be modified
 */
public class Range {
	/**
	 * A bound of 0 means that side is unbounded.
	 */
	int upperBound;
	int lowerBound;
	
	/**
	 * Create a Range
	 * @param lowerBound must be less than or equals to the upper bound
	 * @param upperBound must be greater than or equals to the lower bound
	 * @throws IllegalArgumentException if the lower bound is above the upper bound
	 */
	public Range(int lowerBound,int upperBound) {
		// In effect this only rejects a positive upper bound below the lower bound. Range(5,3)
		// throws, while Range(5,0) and Range(-2,-5) are accepted.
		if (((lowerBound > 0) && (upperBound > 0) && (lowerBound > upperBound)) || ((upperBound > 0) && (upperBound < lowerBound))) {
			throw new IllegalArgumentException("The upper bound must be greater than the lower bound");
		}
		this.upperBound = upperBound;
		this.lowerBound = lowerBound;
	}
	
	/**
	 * Return the value of the upper bound
	 *
	 * @return the value of the upper bound
	 */
	public int getUpperBound() {
		return upperBound;
	}
	
	/**
	 * Set the value of the upper bound
	 *
	 * @param upperBound
	 * @throws IllegalArgumentException if the upper bound is below the lower bound
	 */
	public void setUpperBound(int upperBound) {
		// An upper bound of 0 or less is never rejected, whatever the lower bound.
		if (upperBound > 0 && upperBound < lowerBound) {
			throw new IllegalArgumentException("The upper bound must be greater that the lower bound");
		}
		this.upperBound = upperBound;
	}
	
	/**
	 * Return the value of the lower bound
	 *
	 * @return the value of the lower bound
	 */
	public int getLowerBound() {
		return lowerBound;
	}
	
	/**
	 * Set the value of the lower bound
	 *
	 * @param lowerBound
	 * @throws IllegalArgumentException if the lower bound is above the upper bound
	 */
	public void setLowerBound(int lowerBound) {
		// This only rejects when both bounds are positive, so Range(0,5) can take a lower bound of
		// 9 only after the upper bound has been set to 0.
		if (lowerBound > 0 && upperBound > 0 && lowerBound > upperBound) {
			throw new IllegalArgumentException("The lower bound must be less than the upper bound");
		}
		this.lowerBound = lowerBound;
	}
	
	/**
	 * Return true if the entry is included in the range.
	 * False otherwise
	 *
	 * @param entry the int value to the check
	 * @return true if the entry is included in the range.
	 * False otherwise
	 */
	public boolean isIncludeInRange(int entry) {
		// With both bounds at 0, every entry is in range.
		if (upperBound == 0 && lowerBound == 0) {
			return true;
		}
		// With only an upper bound set, it is inclusive, so an upper bound of 10 accepts both -5
		// and 10.
		if ((lowerBound == 0) && (upperBound != 0) && (entry <= upperBound)) {
			return true;
		}
		if ((lowerBound != 0) && (upperBound == 0) && (entry >= lowerBound)) {
			return true;
		}
		// Both bounds are inclusive, so Range(1,5) includes 1 and 5.
		if ((lowerBound != 0) && (upperBound != 0) && (entry >= lowerBound) && (entry <= upperBound)) {
			return true;
		}
		return false;
	}

	/**
	 * Return the string representation of the range
	 * @return the string representation of the range
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Range(1,5) prints "greater than 1 and lower than 5", and Range(0,0) prints "".
		if (getLowerBound() != 0) {
			sb.append("greater than ");
			sb.append(getLowerBound());
		}
		if (getUpperBound() != 0) {
			if (getLowerBound() != 0) {
				sb.append(" and ");
			}
			sb.append("lower than ");
			sb.append(getUpperBound());
		}
		return sb.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Range)) {
			return false;
		}
		Range other = (Range) obj;
		if (lowerBound != other.lowerBound) {
			return false;
		}
		if (upperBound != other.upperBound) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		int result = 17;
		// This hashes the same two fields that equals compares.
		result = 31*result + lowerBound;
		result = 31*result + upperBound;
		return result;
	}
}
