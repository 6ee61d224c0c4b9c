package com.elronor.alerts.sources.criteria;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;

/**
 * 
 * Class that represents a unary operator. A UnaryOperator is an operator that
 * has exactly 1 operand. This operand can be any <code>Expression</code>. The
 * operation that this <code>UnaryOperator</code> represents on the operand is
 * specified as an <code>UnaryOperatorType</code>.
 */

@Entity
@Table(name = "alertsUnaryOperators")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class UnaryOperator extends Operator {

	/*
	 ************************************************************
	 * Fields                                                   *
	 ************************************************************
	*/

	@OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@JoinColumn(name = "ExpressionOID")
	private Expression operand;

	/**
	 * Column that represents the unary operation that needs to be performed on
	 * the operand.
	 */
	@Persistent
	@Column(name = "Type")
	@Externalizer("com.elronor.alerts.sources.criteria.UnaryOperatorType.toString")
	@Factory("com.elronor.alerts.sources.criteria.UnaryOperatorType.fromString")
	private UnaryOperatorType type;

	/*
	 ************************************************************
	 * Methods                                                  *
	 ************************************************************
	*/

	/**
	 * Creates a new UnaryOperator with the specified type and on the specified
	 * operand.
	 * 
	 * @param type
	 *                a <code>UnaryOperatorType</code> that indicates the
	 *                actual unary operation that needs to be performed on the
	 *                operand.
	 * @param operand
	 *                the <code>Expression</code> on which the operation
	 *                specified by <code>type</code> is to be performed.
	 */
	public UnaryOperator(UnaryOperatorType type, Expression operand) {
		// Neither argument is checked here; evaluate throws if type or operand is null.
		this.type = type;
		this.operand = operand;
	}

	/**
	 * No-argument constructor used by the persistence layer.
	 */
	public UnaryOperator() {}

	/**
	 * Evaluates whether this <code>UnaryOperator</code> is true with the
	 * specified source data. <br>
	 * If the <code>type</code> is UnaryOperatorType.Not then it returns the
	 * inverse of the value returned by evaluating its sub element <br>
	 * If the <code>type</code> is UnaryOperatorType.Exists, it returns true if
	 * the value returned by its sub element is not null <br>
	 * For all other values of <code>type</code> it returns false.
	 * 
	 * @param sourceData
	 *                the <code>SourceData</code> that is used to decide if
	 *                the expression is satisfied.
	 * @return <code>true</code>if the source data satisfies the expression,
	 *         false otherwise.
	 */
	public boolean evaluate(List sourceData) {
		// Types are compared with equals, not ==, because fromString builds a new instance each
		// time a row is loaded, so a loaded type is never the same object as the constant.
		if (this.type.equals(UnaryOperatorType.Exists)) {
			// Exists only checks that the operand yields a non-null value; the operand's own
			// evaluate is not called, so a value that is present but false still counts.
			return (operand.getValue(sourceData) != null);
		} else if (this.type.equals(UnaryOperatorType.Not)) {
			// Not inverts the operand's boolean evaluation, not its value.
			return !operand.evaluate(sourceData);
		}
		// Any other type text, such as one read back from the Type column, yields false instead of
		// throwing.
		return false;
	}

	/**
	 * Evaluates if the operation to be performed on the given element. If the
	 * type of the operator is <code>UnaryOperatorType.Exists</code>
	 * it evaluates to true if the element exists. If the type of the operator
	 * is <code>UnaryOperatorType.Not</code>, the inverse of the value
	 * returned by operand.evaluate() is returned. In all other cases, false is
	 * returned.
	 * 
	 * @param leftSourceData
	 *                the <code>SourceData</code> used for evaluation.
	 * @param rightSourceData
	 *                the <code>SourceData</code> for keeping old element
	 *                values
	 */
	public boolean evaluate(List leftSourceData, List rightSourceData) {

		if (this.type.equals(UnaryOperatorType.Exists)) {
			// Both lists are handed to the operand, which decides how the current and old values
			// are looked up.
			return (operand.getValue(leftSourceData, rightSourceData) != null);
		} else if (this.type.equals(UnaryOperatorType.Not)) {
			return (!operand.evaluate(leftSourceData, rightSourceData));
		}

		return false;
	}

	/**
	 * Returns the text representation of this unary operator: the operand
	 * followed by the operator type.
	 * 
	 * @return the textual represention of this unaray operator.
	 */
	public String toString() {
		// A null operand or type prints as empty text, so the result always has the separating
		// space, for example "x Exists" or " Not".
		return ((this.operand == null) ? "" : this.operand.toString()) + " "
				+ ((this.type == null) ? "" : this.type.toString());
	}
}
