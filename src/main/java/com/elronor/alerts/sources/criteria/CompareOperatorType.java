/*
 * Models the six comparison operators as value objects keyed by a name string, with parsing from
 * text and rendering as a symbol. getCompareOperatorTypeForString maps names to the shared
 * constants ignoring case, while equals and hashCode compare the stored name exactly, so any
 * instance fromString builds with the same name matches its constant.
 */
package com.elronor.alerts.sources.criteria;

/**
 * An enumerated class that defines all possible compare operators.
 */
public class CompareOperatorType
{
	public static final CompareOperatorType Equals = fromString("Equals");

	public static final CompareOperatorType NotEquals = fromString("NotEquals");

	public static final CompareOperatorType LessThan = fromString("LessThan");

	public static final CompareOperatorType GreaterThan = fromString("GreaterThan");

	public static final CompareOperatorType LessThanOrEqual = fromString("LessThanOrEqual");

	public static final CompareOperatorType GreaterThanOrEqual = fromString("GreaterThanOrEqual");

	private final String type;

	private CompareOperatorType(final String type)
	{
		this.type = type;
	}

	public static CompareOperatorType fromString(final String type)
	{
		// Every call builds a new object, so callers compare with equals rather than ==;
		// fromString("Equals") equals Equals but is not the same reference.
		return new CompareOperatorType(type);
	}

	public boolean equals(final Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (obj instanceof CompareOperatorType)
		{
			// This match is case-sensitive, so fromString("equals") is not equal to Equals, unlike
			// the case-insensitive lookup below.
			return type.equals(((CompareOperatorType) obj).type);
		}
		else
		{
			return super.equals(obj);
		}

	}

	public int hashCode()
	{
		// Hashes the same string that equals compares, so equal instances share a hash code; a
		// null name hashes to 0.
		return type == null ? 0 : type.hashCode();
	}

	/**
	 * Provides the string representation of the compare operator type
	 * 
	 * @return The string representation of the compare operator type
	 */
	public String toString()
	{
		return type;
	}

	/**
	 * Provides the CompareOperatorType for a string input
	 * 
	 * @param compareOperator
	 *            The string name of the compare operator
	 * @return The internal representation of the compareOperator
	 */
	public static CompareOperatorType getCompareOperatorTypeForString(final String compareOperator)
	{
		// Names match ignoring case, so "lessthan" returns the LessThan constant; a null argument
		// makes compareToIgnoreCase throw a NullPointerException before the
		// IllegalArgumentException branch is reached.
		if (CompareOperatorType.Equals.toString().compareToIgnoreCase(compareOperator) == 0)
		{
			return CompareOperatorType.Equals;
		}
		else if (CompareOperatorType.NotEquals.toString().compareToIgnoreCase(compareOperator) == 0)
		{
			return CompareOperatorType.NotEquals;
		}
		else if (CompareOperatorType.LessThan.toString().compareToIgnoreCase(compareOperator) == 0)
		{
			return CompareOperatorType.LessThan;
		}
		else if (CompareOperatorType.GreaterThan.toString().compareToIgnoreCase(compareOperator) == 0)
		{
			return CompareOperatorType.GreaterThan;
		}
		else if (CompareOperatorType.LessThanOrEqual.toString().compareToIgnoreCase(compareOperator) == 0)
		{
			return CompareOperatorType.LessThanOrEqual;
		}
		else if (CompareOperatorType.GreaterThanOrEqual.toString().compareToIgnoreCase(compareOperator) == 0)
		{
			return CompareOperatorType.GreaterThanOrEqual;
		}
		else
		{
			throw new IllegalArgumentException("illegal operator parameter: " + compareOperator);
		}

	}

	public String toStringSymbol()
	{
		if (this.equals(Equals))
		{
			return "=";
		}
		else if (this.equals(NotEquals))
		{
			return "!=";
		}
		else if (this.equals(LessThan))
		{
			return "<";
		}
		else if (this.equals(GreaterThan))
		{
			return ">";
		}
		else if (this.equals(LessThanOrEqual))
		{
			return "<=";
		}
		else if (this.equals(GreaterThanOrEqual))
		{
			return ">=";
		}
		// Reached for any name outside the six constants, such as fromString("Between"), which
		// therefore renders as "=".
		return "=";
	}

}
