package com.elronor.alerts.sources.criteria;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.persistence.Dependent;

/**
 * Encapsulates a single binary operator in a criteria expression
 * Specific binary operations are implemented as subclasses of this class.
 */
@Entity
@Table( name = "alertsBinaryOperators" )
@PrimaryKeyJoinColumn( name = "OID" )
@Inheritance( strategy = InheritanceType.JOINED )
public abstract class BinaryOperator
	extends Operator
{

	/**
	 * Saving or removing this operator also saves or removes its left operand. The column is
	 * non-null, so the left operand must be set before the row is flushed.
	 */
	@OneToOne(
			cascade =  {CascadeType.PERSIST, CascadeType.REMOVE},
	        fetch = FetchType.LAZY)
	@JoinColumn(
	        name = "LeftOperandOID",
	        nullable = false)
	@Dependent
	protected Expression leftOperand;

	/**
	 * Same rule as the left operand: it cascades on persist and remove, and must be non-null when
	 * flushed.
	 */
	@OneToOne(
	        cascade =  {CascadeType.PERSIST, CascadeType.REMOVE},
	        fetch = FetchType.LAZY)
	@JoinColumn(
	        name = "RightOperandOID",
	        nullable = false)
	@Dependent
	protected Expression rightOperand;

	
    /**
     * Construct a binary operator for the specified operands
     * @param leftOperand The left operand for the operator
     * @param rightOperand The right operand for the operator
     */
    public BinaryOperator( Expression leftOperand, Expression rightOperand )
        { this.leftOperand = leftOperand; this.rightOperand = rightOperand; }


    /**
     * Get the left operand for this operator
     * @return Reference to left operand
     */
    public Expression getLeftOperand()
        { return leftOperand; }


    /**
     * Get the right operand for this operator
     * @return Reference to right operand
     */
    public Expression getRightOperand()
        { return rightOperand; }


    /**
     * Gets the string for LHS
     * @return null if LHS is null, otherwise the string form of the left operand
     */
    public String getLHS()
    {
    	String stringValue = null;
    	Expression expressionLHS = getLeftOperand();
    	if ( expressionLHS != null )
    	{
    		stringValue = expressionLHS.toString();
    	}
    	return stringValue;
    	
    }

    /**
     * Returns the given name if this operator has a left operand, otherwise null
     */
    public String getLHS( String alertCriteriaName)
    {
    	String stringValue = null;
    	
    	String lhsProperty = getLHS();
    	if ( lhsProperty != null )
    	{
    		// The caller's name is returned unchanged; the operand only decides whether it is
    		// returned.
    		stringValue = alertCriteriaName;
    	}
    	return stringValue;
    }

    /**
     * Checks whether the left operand's string form equals the given property
     */
    public boolean hasLHS( String sEventSourceProperty )
    {
    	boolean retVal = false;
    	String lhsProperty = getLHS();
    	
    	// The null check must come first. A null argument still throws NullPointerException
    	// whenever a left operand exists. The match is exact and case-sensitive on the operand's
    	// toString().
    	if ( null != lhsProperty && sEventSourceProperty.equals(lhsProperty) )
    	{
    		retVal = true;
    	}
    	
    	return retVal;
    }

    /**
     * Returns the right operand's string form if the left operand matches the given property, otherwise null
     */
    public String getRHS( String rhsProperty )
    {
    	String stringValue = null;
    	Expression expressionLHS = getLeftOperand();
    	if ( expressionLHS != null )
    	{
    		String lhsName = getLHS();
    		if ( lhsName != null )
    		{
    			// A null rhsProperty throws NullPointerException once a left operand is present.
    			// Matching is on the left operand, but the value returned comes from the right
    			// operand.
    			if ( rhsProperty.equals(lhsName) )
    			{
    				Expression expressionRHS = getRightOperand();
    				if ( expressionRHS != null )
    				{
    					stringValue = expressionRHS.toString();
    				}
    			}
    		}
    	}
    	return stringValue;
    }

    
    /**
     * Set the left operand for this operator
     * @param left New left hand operand
     */
    public void setLeftOperand( Expression left )
        { leftOperand = left; }


    /**
     * Set the right operand for this operator
     * @param right New right hand operand
     */
    public void setRightOperand( Expression right )
        { rightOperand = right; }


	/**
	 * Empty constructor required by the JPA enhancer
	 */
	public BinaryOperator()
	{
		// This leaves both operands null, so they must be set before persisting.
		super();
	}

}
