package com.elronor.alerts.sources.criteria;

/**
 * This class is used to identify the types of available static primitive
 * arithmetic operator types.
 */
public class ArithmeticOperatorType {
	
	/** The Add. */
	public static final ArithmeticOperatorType Add = new ArithmeticOperatorType("Add");
	
	/** The Subtract. */
	public static final ArithmeticOperatorType Subtract = new ArithmeticOperatorType("Subtract");
	
	/** The Multiply. */
	public static final ArithmeticOperatorType Multiply = new ArithmeticOperatorType("Multiply");
	
	/** The Divide. */
	public static final ArithmeticOperatorType Divide = new ArithmeticOperatorType("Divide");
	
	/** The Remainder. */
	public static final ArithmeticOperatorType Remainder = new ArithmeticOperatorType("Remainder");
	
	/** The type. */
	private final String type;

	/**
	 * Instantiates a new arithmetic operator type.
	 * 
	 * @param type
	 *            the type
	 */
	private ArithmeticOperatorType(String type) {
		this.type = type;
	}

	/**
	 * Creates an arithmetic operator type from its string form.
	 * 
	 * @param type
	 *            the type
	 * 
	 * @return the arithmetic operator type
	 */
	public static ArithmeticOperatorType fromString(String type) {
		// This always builds a new instance, even for a known name, and accepts any string. Only
		// equals, which compares names, matches the result to the constants.
		return new ArithmeticOperatorType(type);
	}

	/**
	 * Returns the type.
	 * 
	 * @return the type
	 */
	@Override
	public String toString() {
		return this.type;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (obj instanceof ArithmeticOperatorType) {
			// Names compare case-sensitively, so "add" does not equal Add.
			return this.type.equals(((ArithmeticOperatorType) obj).type);
		}
		// Here obj is not an ArithmeticOperatorType, so the identity check always gives false.
		return super.equals(obj);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return this.type == null ? 0 : this.type.hashCode();
	}
}
