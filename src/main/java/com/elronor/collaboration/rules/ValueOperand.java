package com.elronor.collaboration.rules;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;

/**
 * An {@linkplain Operand} subclass that simply returns a fixed value. A
 * <i>null</i> value represented by the constant {@link ValueOperand#NONE}
 * operand.
 *
 */
public class ValueOperand extends Operand {

	/** A special static value operand with a fixed value of ANY. */
	public static final ValueOperand ANY = new ValueOperand("__\tANY\t__") {

		// Equality goes by the stored string only, so any ValueOperand built from the same string
		// equals ANY but prints differently.
		@Override
		public String toString() {

			return ("any");

		}

	};

	/** A special static value operand with a fixed value of NONE. */
	public static final ValueOperand NONE = new ValueOperand(null) {

		// Equal to every ValueOperand whose value is null, including those built from "<NONE>" or
		// "".
		@Override
		public String toString() {

			return ("none");

		}

	};

	/** A special static value operand with a fixed value of TRUE. */
	public static final ValueOperand TRUE = new ValueOperand("__\tTRUE\t__") {

		@Override
		public String toString() {

			return ("true");

		}

	};

	/** A special static value operand with a fixed value of FALSE. */
	public static final ValueOperand FALSE = new ValueOperand("__\tFALSE\t__") {

		@Override
		public String toString() {

			return ("false");

		}

	};

	/** Persistent form for a <i>null</i> <code>value</code> property. */
	private static final String NONE_STR = "<NONE>";

	/** The fixed value. */
	private String value;

	/**
	 * Creates a new value operand.
	 *
	 */
	public ValueOperand(String value) {

		// null out the value if its NONE_STR
		if (NONE_STR.equals(value) || "".equals(value)) {
			// "<NONE>" and "" both become null, so null round-trips as "0:<NONE>". The literal
			// text "<NONE>" can therefore never be held.
			value = null;
		}

		// assign the value
		this.value = value;

	}

	/* (non-Javadoc)
	 * @see com.elronor.lang.Copyable
	 */
	@Override
	public Object copy() {

		ValueOperand theCopy = new ValueOperand(this.value);
		copyInto(theCopy);
		return (theCopy);

	}

	/* (non-Javadoc)
	 * @see com.elronor.lang.Copyable
	 */
	@Override
	public void copyInto(Object destination) {

		// A null destination is ignored. A non-ValueOperand destination throws ClassCastException.
		if (destination == null) {
			return;
		}

		ValueOperand theCopy = (ValueOperand) destination;
		theCopy.value = this.value;

	}

	@Override
	public String getValue(Message message) {
		return getValue();

	}

	public String getValue() {
		return value;

	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {

		if (this == obj) {
			return (true);
		}
		if (obj == null) {
			return (false);
		}
		if (!(obj instanceof ValueOperand)) {
			return (false);
		}
		// Two nulls are equal, and null against non-null is unequal. Only non-null values reach
		// StringUtil.areEqual.
		if ((this.value == null) && (((ValueOperand) obj).value == null)) {
			return (true);
		}

		if (this.value == null) {
			return (false);
		} else {
			return (StringUtil.areEqual(value, ((ValueOperand) obj).value));
		}

	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// For example, abc prints as "abc" with quotes, and null prints as <NONE>.
		return (value == null) ? NONE_STR : "\"" + value + "\"";

	}

	/**
	 * @see Operand#toPersistentForm()
	 */
	@Override
	public String toPersistentForm() {

		StringBuilder buf = new StringBuilder();
		String text = (value == null) ? NONE_STR : value;

		// type code 0 marks a value operand
		buf.append(0).append(':').append(text);
		return (buf.toString());

	}

}
