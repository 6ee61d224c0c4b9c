package com.elronor.alerts.sources.criteria;

import com.elronor.alerts.DataType;
import com.elronor.alerts.SourceData;
import com.elronor.util.UnitOfTime;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;

/**
 * An ArithmeticOperator takes two Expressions as operands and performs one of
 * five arithmetic operations on their respective values. The result type of
 * the operation is determined from the common data type of the operand values.
 * The ArithmeticOperator has a corresponding ArithmeticOperatorType value
 * indicating the operation to be applied to its two operands.
 */
@Entity
@Table(name = "alertsArithmeticOperators")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ArithmeticOperator extends BinaryOperator {

    /**
     * Stored as its name through toString and fromString, so a loaded operator holds a new
     * instance rather than one of the constants. Compare it with equals, never with ==.
     */
    @Column(name = "Type")
    @Externalizer("com.elronor.alerts.sources.criteria.ArithmeticOperatorType.toString")
    @Factory("com.elronor.alerts.sources.criteria.ArithmeticOperatorType.fromString")
    @Persistent
	private ArithmeticOperatorType type;

	/**
	 * Instantiates a new arithmetic operator.
	 * 
	 * @param operatorType
	 *            the operator type
	 * @param leftOperand
	 *            the left operand
	 * @param rightOperand
	 *            the right operand
	 */
	public ArithmeticOperator(ArithmeticOperatorType operatorType, Expression leftOperand, Expression rightOperand) {
		super(leftOperand, rightOperand);
		this.type = operatorType;
	}

	/**
	 * Instantiates a new arithmetic operator for persistence.
	 */
	public ArithmeticOperator() {
	}

	/**
	 * Gets the type.
	 * 
	 * @return the type
	 */
	public ArithmeticOperatorType getType() {
		return type;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elronor.alerts.sources.criteria.BinaryOperator#evaluate(java.util.List)
	 */
	@Override
	public boolean evaluate(List<SourceData> sourceData) {
		// Execute the left operand and right operand, and evaluate with
		// ValueOperand if possible.
		return ValueOperand.evaluate(this.leftOperand.getValue(sourceData)) && ValueOperand.evaluate(this.rightOperand.getValue(sourceData));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elronor.alerts.sources.criteria.BinaryOperator#evaluate(java.util.List, java.util.List)
	 */
	@Override
	public boolean evaluate(List<SourceData> leftSourceData, List<SourceData> rightSourceData) {
		// Execute the left operand and right operand, and evaluate with
		// ValueOperand if possible.
		return ValueOperand.evaluate(this.leftOperand.getValue(leftSourceData)) && ValueOperand.evaluate(this.rightOperand.getValue(rightSourceData));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elronor.alerts.sources.criteria.BinaryOperator#getValue(java.util.List)
	 */
	@Override
	public Object getValue(List<SourceData> sourceData) {
		// Both operands are evaluated before any type check, even when the operation will ignore
		// the right value.
		Object leftValue = this.leftOperand.getValue(sourceData);
		Object rightValue = this.rightOperand.getValue(sourceData);

		// Get the common data type of the values.
		DataType dataType = DataType.getCommonType(leftValue, rightValue);

		// Boolean values are compared for equality whatever the operation.
		if (dataType.equals(DataType.Boolean)) {
			return Boolean.valueOf(leftValue.equals(rightValue));
		}

		// Perform the defined operation on the operands.
		if (this.type.equals(ArithmeticOperatorType.Add)) {
			return add(leftValue, rightValue, dataType);
		}

		// Strings only support concatenation; any other operation yields
		// the left value as text.
		else if (dataType.equals(DataType.String)) {
			return leftValue.toString();
		} else if (this.type.equals(ArithmeticOperatorType.Subtract)) {
			return subtract(leftValue, rightValue, dataType);
		}

		// Dates only support addition and subtraction; any other operation
		// yields the left value.
		else if (dataType.equals(DataType.Date)) {
			return leftValue;
		} else if (this.type.equals(ArithmeticOperatorType.Multiply)) {
			return multiply(leftValue, rightValue, dataType);
		} else if (this.type.equals(ArithmeticOperatorType.Divide)) {
			return divide(leftValue, rightValue, dataType);
		} else if (type.equals(ArithmeticOperatorType.Remainder)) {
			return remainder(leftValue, rightValue, dataType);
		} else {
			// Reached only for a type whose name matches none of the five constants, such as one
			// read back by fromString from an unknown string. A null type fails earlier with a
			// NullPointerException.
			throw new IllegalArgumentException("Unexpected ArithmeticOperatorType: " + this.type.toString());
		}
	}

	private Object add(Object leftValue, Object rightValue, DataType dataType) {
		if (dataType.equals(DataType.String)) {
			return leftValue.toString() + rightValue.toString();
		} else if (dataType.equals(DataType.Integer)) {
			// Integer and Long sums wrap on overflow without error: Integer.MAX_VALUE + 1 gives
			// Integer.MIN_VALUE.
			return ((Integer) DataType.convert(leftValue, dataType)).intValue() + ((Integer) DataType.convert(rightValue, dataType)).intValue();
		} else if (dataType.equals(DataType.Long)) {
			return ((Long) DataType.convert(leftValue, dataType)).longValue() + ((Long) DataType.convert(rightValue, dataType)).longValue();
		} else if (dataType.equals(DataType.TimeSpan)) {
			return ((UnitOfTime) DataType.convert(leftValue, dataType)).add((UnitOfTime) DataType.convert(rightValue, dataType));
		} else if (dataType.equals(DataType.Date)) {
			// Either side may hold the Date. The other side is converted to a time span and added
			// in milliseconds, so a Date at 1000 ms plus a 2000 ms span gives a Date at 3000 ms.
			if (leftValue instanceof Date) {
				return new Date(((Date) leftValue).getTime() + ((UnitOfTime) DataType.convert(rightValue, DataType.TimeSpan)).toMilliseconds());
			}
			return new Date(((Date) rightValue).getTime() + ((UnitOfTime) DataType.convert(leftValue, DataType.TimeSpan)).toMilliseconds());
		}
		throw new IllegalArgumentException("Unexpected data type: " + dataType.toString());
	}

	/**
	 * Unlike add, the operands are cast without conversion, so both values must already be of the
	 * common type. Division truncates toward zero (-7 / 2 gives -3), and a zero divisor throws
	 * ArithmeticException.
	 */
	private Object divide(Object leftValue, Object rightValue, DataType dataType) {
		if (dataType.equals(DataType.Integer)) {
			return ((Integer) leftValue).intValue() / ((Integer) rightValue).intValue();
		} else if (dataType.equals(DataType.Long)) {
			return ((Long) leftValue).longValue() / ((Long) rightValue).longValue();
		} else if (dataType.equals(DataType.TimeSpan)) {
			return ((UnitOfTime) leftValue).divide(((UnitOfTime) rightValue));
		} else {
			throw new IllegalArgumentException("Unexpected data type: " + dataType.toString());
		}
	}

	private Object multiply(Object leftValue, Object rightValue, DataType dataType) {
		if (dataType.equals(DataType.Integer)) {
			return ((Integer) leftValue).intValue() * ((Integer) rightValue).intValue();
		} else if (dataType.equals(DataType.Long)) {
			return ((Long) leftValue).longValue() * ((Long) rightValue).longValue();
		} else if (dataType.equals(DataType.TimeSpan)) {
			return ((UnitOfTime) leftValue).multiply(((UnitOfTime) rightValue));
		} else {
			throw new IllegalArgumentException("Unexpected data type: " + dataType.toString());
		}
	}

	/**
	 * The result takes the sign of the left value (-7 % 3 gives -1), and a zero right value throws
	 * ArithmeticException.
	 */
	private Object remainder(Object leftValue, Object rightValue, DataType dataType) {
		if (dataType.equals(DataType.String)) {
			return leftValue.toString() + rightValue.toString();
		} else if (dataType.equals(DataType.Integer)) {
			return ((Integer) leftValue).intValue() % ((Integer) rightValue).intValue();
		} else if (dataType.equals(DataType.Long)) {
			return ((Long) leftValue).longValue() % ((Long) rightValue).longValue();
		} else if (dataType.equals(DataType.TimeSpan)) {
			// Time spans are reduced in milliseconds: 90000 ms % 60000 ms gives a span of 30000
			// ms.
			return UnitOfTime.createMilliseconds(((UnitOfTime) leftValue).toMilliseconds() % ((UnitOfTime) rightValue).toMilliseconds());
		} else {
			throw new IllegalArgumentException("Unexpected data type: " + dataType.toString());
		}
	}

	private Object subtract(Object leftValue, Object rightValue, DataType dataType) {
		if (dataType.equals(DataType.Integer)) {
			return ((Integer) leftValue).intValue() - ((Integer) rightValue).intValue();
		} else if (dataType.equals(DataType.Long)) {
			return ((Long) leftValue).longValue() - ((Long) rightValue).longValue();
		} else if (dataType.equals(DataType.TimeSpan)) {
			return ((UnitOfTime) leftValue).subtract((UnitOfTime) rightValue);
		} else if (dataType.equals(DataType.Date)) {
			if (leftValue instanceof Date) {
				return new Date(((Date) leftValue).getTime() - ((UnitOfTime) DataType.convert(rightValue, DataType.TimeSpan)).toMilliseconds());
			}
			// When the Date is on the right, the span on the left is still subtracted from it, so
			// span minus Date gives the same result as Date minus span.
			return new Date(((Date) rightValue).getTime() - ((UnitOfTime) DataType.convert(leftValue, DataType.TimeSpan)).toMilliseconds());
		}
		throw new IllegalArgumentException("Unexpected data type: " + dataType.toString());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Each part is checked for null so that an operator made by the no-argument constructor
		// can still be printed.
		return (this.leftOperand == null ? "" : this.leftOperand.toString()) + " " + (this.type == null ? "" : this.type.toString()) + " " + (this.rightOperand == null ? "" : this.rightOperand.toString());
	}
}
