/*
 * Names unary operations as string-tagged values. OpenJPA stores a type with toString and rebuilds
 * it with fromString, and UnaryOperator tests it against the Not and Exists constants with equals,
 * so equality goes by the name rather than by identity.
 */
package com.elronor.alerts.sources.criteria;

/**
 * Represents an operation to be carried on atmost one operand.
 */
public class UnaryOperatorType {
	
	/*
	 ************************************************************
	 * Fields                                                   *
	 ************************************************************
	*/

	public static final UnaryOperatorType Not = new UnaryOperatorType("Not");

	public static final UnaryOperatorType Exists = new UnaryOperatorType(
			"Exists");
	
	private final String type;

	/*
	 ************************************************************
	 * Methods                                                  *
	 ************************************************************
	*/

	private UnaryOperatorType(String type) {
		this.type = type;
	}

	/**
	 * Each call builds a fresh instance, so a loaded "Not" is a different object from Not but
	 * equal to it. A name matching neither constant makes UnaryOperator evaluate to false.
	 */
	public static UnaryOperatorType fromString(String type) {
		return new UnaryOperatorType(type);
	}

	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (obj instanceof UnaryOperatorType) {
			return this.type.equals(((UnaryOperatorType) obj).type);
		} else {
			return super.equals(obj);
		}
	}

	public int hashCode() {
		// Hashes the name, so types that are equal by name hash alike.
		return type == null ? 0 : type.hashCode();
	}

	public String toString() {
		return type;
	}
}
