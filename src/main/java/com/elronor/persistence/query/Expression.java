package com.elronor.persistence.query;

import java.io.Serializable;

/**
 * This is the internal representation of a filter specification.
 * <p>
 * This public interface is intended to be used internal to
 * the persistence framework to assist in communicating with
 * proprietary query APIs.
 *
 */
public class Expression implements Serializable
{
    /**
     * Must not be null, because equals and hashCode dereference it.
     */
    private String attribute;
    /**
     * Must not be null, because toString, equals and hashCode dereference it.
     */
    private FilterConstant operand;
    /**
     * May be null. Equality and hashing allow for it.
     */
    private Object value;
    /**
     * Stays null unless the join-type constructor is used.
     */
    private FilterQuery.Join joinType;
    /**
     * Stays false unless the wildcard constructor is used.
     */
    private boolean allowWildcards;

    /**
     * Create a new instance of this class.
     * 
     * @param attribute attribute name
     * @param operand comparison
     * @param value comparison value of the attribute
     */
    public Expression(String attribute, FilterConstant operand, Object value)
    {
        this.attribute = attribute;
        this.operand = operand;
        this.value = value;
    }

    /**
     * Create a new instance of this class.
     * 
     * @param attribute attribute name
     * @param operand comparison
     * @param value comparison value of the attribute
     * @param joinType JoinType to use in the query
     */
    public Expression(String attribute, FilterConstant operand, Object value,
            FilterQuery.Join joinType)
    {
        this(attribute, operand, value);
        this.joinType = joinType;
    }

    /**
     * Also allows you to set if wildcards are allowed.
     * 
     * @param attribute attribute name
     * @param operand comparison
     * @param value comparison value of the attribute
     * @param allowWildcards whether wildcard characters in <code>value</code>
     *                       are allowed
     */
    public Expression(String attribute, FilterConstant operand, Object value, boolean allowWildcards)
    {
        this(attribute, operand, value);
        this.allowWildcards = allowWildcards;        
    }

    /**
     * The name of the JavaBean property that should be used as the left
     * hand side of the expression.
     * @return the name of the attribute
     */
    public String getAttribute()
    {
        return this.attribute;
    }

    /**
     * The constant that defines the type of the expression.
     * e.g. <code>&gt;</code>, <code>!=</code>, <code>&lt;=</code>, etc.
     * @return the comparison {@link FilterConstant}
     */
    public FilterConstant getOperand()
    {
        return this.operand;
    }

    /**
     * The value that should be used as the right hand side of the
     * expression.
     * @return the Value of the expression
     */
    public Object getValue()
    {
        return this.value;
    }

    /**
     * The join type to use in the filter query.
     * @return the JoinType to use
     */
    public FilterQuery.Join getJoin()
    {
        return this.joinType;
    }

    /**
     * Flag telling whether wildcards are allowed in the value.
     * 
     * @return <code>true</code> to allow wildcards in <code>value</code>,
     *         otherwise <code>false</code>
     */
    public boolean allowWildcards()
    {
        return this.allowWildcards;
    }

    /**
     * The value is never printed, only a " ?" placeholder. For example, status == ? for attribute
     * "status" with OPERAND_EQUAL.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(this.attribute);
        sb.append(" ");
        sb.append(this.operand.getValue());
        sb.append(" ?");
        return sb.toString();
    }

    /**
     * Only attribute, operand and value are compared. Join type and the wildcard flag do not
     * affect equality.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if ( !(o instanceof Expression) ) return false;

        final Expression expression = (Expression) o;

        if ( !attribute.equals( expression.attribute ) ) return false;
        if ( !operand.equals( expression.operand ) ) return false;
        if ( value != null ? !value.equals( expression.value ) : expression.value != null ) return false;

        return true;
    }

    /**
     * Matches equals: the join type and wildcard flag are left out. With a null value the value
     * term is skipped, giving 29 * attribute.hashCode() + operand.hashCode().
     */
    @Override
    public int hashCode()
    {
        int result;
        result = attribute.hashCode();
        result = 29 * result + operand.hashCode();
        result = value != null ? 29 * result + value.hashCode() : result;
        return result;
    }
}
