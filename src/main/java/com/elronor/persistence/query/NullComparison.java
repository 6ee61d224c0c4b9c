package com.elronor.persistence.query;

import java.io.Serializable;

/**
 * This bean contains a simple comparison.
 *
 */
public class NullComparison implements Serializable
{
    /**
     * Must not be null, because equals and hashCode dereference it.
     */
    private String attribute;
    /**
     * Expected to be OPERAND_IS_NULL or OPERAND_IS_NOT_NULL as Filter uses it, though any constant
     * is accepted.
     */
    private FilterConstant comparison;

    /**
     * Create an instance of this class that contains the specific constants
     * for the attribute to be compared.
     *
     * @param attribute name of attribute to compare
     * @param operand comparison to perform
     */
    public NullComparison(String attribute, FilterConstant operand)
    {
        this.attribute = attribute;
        this.comparison = operand;
    }

    /**
     * Get the name of the attribute that is the target of the comparison.
     *
     * @return attribute name
     */
    public String getAttribute()
    {
        return this.attribute;
    }

    /**
     * Get the comparison to perform on the attribute.
     *
     * @return value of comparison
     */
    public FilterConstant getComparison()
    {
        return this.comparison;
    }

    /**
     * There is no value placeholder, because a null test has no right-hand side. For example:
     * status IS NULL.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(this.attribute);
        sb.append(" ");
        sb.append(this.comparison.getValue());
        return sb.toString();
    }

    @Override
    public boolean equals(Object o)
    {
        if ( this == o ) return true;
        if ( !(o instanceof NullComparison) ) return false;

        final NullComparison expression = ( NullComparison ) o;

        if ( !attribute.equals( expression.attribute ) ) return false;
        if ( !comparison.equals( expression.comparison ) ) return false;

        return true;
    }

    /**
     * Matches equals: 29 * attribute.hashCode() + comparison.hashCode().
     */
    @Override
    public int hashCode()
    {
        int result;
        result = attribute.hashCode();
        result = 29 * result + comparison.hashCode();
        return result;
    }
}
