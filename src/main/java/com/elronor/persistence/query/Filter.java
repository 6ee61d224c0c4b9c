/*
 * Accumulates a flat, ordered list of filter elements that a query builds up through chained
 * append calls. Each comparison method wraps its arguments in an Expression, or in a
 * NullComparison for the null tests, and adds it to the end. Connectives and parentheses go in as
 * bare FilterConstant values. Nothing here parses or validates the sequence, so grouping exists
 * only as the order of appends: appendBeginBlock, appendEQ("a", 1), appendOr, appendEQ("b", 2),
 * appendEndBlock gives five elements. FilterQuery forwards its own append methods to one of these
 * instances.
 */
package com.elronor.persistence.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is used to filter out the collection being read
 * in, based upon a JavaBean property and a value to
 * test against the property.
 * <p>
 * Filters can be more than one expression long; the elements are kept
 * in the order they were appended.
 *
 */
public class Filter implements Serializable
{
    /**
     * Holds Expression, NullComparison and FilterConstant objects mixed together, hence the Object
     * element type; readers must check each element's type.
     */
    private ArrayList<Object> filterElements;

    public Filter()
    {
        this.filterElements = new ArrayList<Object>();
    }

    /*
     * Allows us to access the elements of this filter to build the
     * database specific query which will restrict the amount of
     * data being returned.
     */
    public List getFilterElements()
    {
        // A read-only view, not a copy: later appends show through it, and attempts to modify it
        // throw UnsupportedOperationException.
        return Collections.unmodifiableList(this.filterElements);
    }

    public Filter appendEQ(String attribute, Object value)
    {
        // Each append returns this so calls can be chained; the plain EQ leaves the Expression's
        // wildcard flag false and its join type null.
        this.appendExpression(attribute, FilterConstant.OPERAND_EQUAL, value);
        return this;
    }

    public Filter appendLowerEQ(String attribute, Object value)
    {
        this.appendExpression(attribute, FilterConstant.LOWER, value);
        return this;
    }

    public Filter appendUpperEQ(String attribute, Object value)
    {
        this.appendExpression(attribute, FilterConstant.UPPER, value);
        return this;
    }

    /**
     * Only the EQ and lower-case EQ forms take a wildcard flag; it is stored on the Expression but
     * ignored by Expression.equals, so filters differing only in this flag compare equal.
     */
    public Filter appendEQ(String attribute, Object value, boolean allowWildcards)
    {
        this.appendExpression(attribute, FilterConstant.OPERAND_EQUAL, value, allowWildcards);
        return this;
    }

    public Filter appendLowerEQ(String attribute, Object value, boolean allowWildcards)
    {
        this.appendExpression(attribute, FilterConstant.LOWER, value, allowWildcards);
        return this;
    }

    public Filter appendNE(String attribute, Object value)
    {
        this.appendExpression(attribute, FilterConstant.OPERAND_NOT_EQUAL, value);
        return this;
    }

    public Filter appendGT(String attribute, Object value)
    {
        this.appendExpression(attribute, FilterConstant.OPERAND_GT, value);
        return this;
    }

    public Filter appendGE(String attribute, Object value)
    {
        this.appendExpression(attribute, FilterConstant.OPERAND_GE, value);
        return this;
    }

    public Filter appendLT(String attribute, Object value)
    {
        this.appendExpression(attribute, FilterConstant.OPERAND_LT, value);
        return this;
    }

    public Filter appendLE(String attribute, Object value)
    {
        this.appendExpression(attribute, FilterConstant.OPERAND_LE, value);
        return this;
    }

    /**
     * Null tests carry no value, so they go in as a NullComparison rather than an Expression.
     */
    public Filter appendIsNull(String attribute)
    {
        this.appendNullComparison(attribute, FilterConstant.OPERAND_IS_NULL);
        return this;
    }

    public Filter appendIsNotNull(String attribute)
    {
        this.appendNullComparison(attribute, FilterConstant.OPERAND_IS_NOT_NULL);
        return this;
    }

    /**
     * NOT becomes its own element ahead of whatever is appended next; it is not attached to the
     * previous expression.
     */
    public Filter appendNot()
    {
        this.filterElements.add(FilterConstant.NOT);
        return this;
    }

    public Filter appendStartsWith(String attribute, Object value)
    {
        this.appendExpression(attribute, FilterConstant.STARTS_WITH, value);
        return this;
    }

    public Filter appendEndsWith(String attribute, Object value)
    {
        this.appendExpression(attribute, FilterConstant.ENDS_WITH, value);
        return this;
    }

    public Filter appendContains(String attribute, Object value)
    {
        this.appendExpression(attribute, FilterConstant.CONTAINS, value);
        return this;
    }

    public Filter appendCollectionContains(String attribute, Object value)
    {
        this.appendExpression(attribute, FilterConstant.COLLECTION_CONTAINS, value);
        return this;
    }

    public Filter appendCollectionContainsVariable(String attribute, Class type,
                                                   String variableName, FilterQuery.Join joinType)
    {
        // The value is a new Variable built from the type and name, and the join type is stored on
        // the Expression; every other append leaves the join null.
        Variable var = new Variable(type, variableName);
        this.appendExpression(attribute, FilterConstant.COLLECTION_CONTAINS_VARIABLE, var, joinType);
        return this;
    }

    public Filter appendMapContainsKey(String attribute, Object value)
    {
        this.appendExpression(attribute, FilterConstant.MAP_CONTAINS_KEY, value);
        return this;
    }

    public Filter appendMapContainsValue(String attribute, Object value)
    {
        this.appendExpression(attribute, FilterConstant.MAP_CONTAINS_VALUE, value);
        return this;
    }

    public Filter appendAnd()
    {
        this.filterElements.add(FilterConstant.AND);
        return this;
    }

    public Filter appendOr()
    {
        this.filterElements.add(FilterConstant.OR);
        return this;
    }

    /**
     * Parentheses are plain LEFT_PAREN and RIGHT_PAREN markers; nothing counts them, so an
     * unmatched begin block stays in the list as is.
     */
    public Filter appendBeginBlock()
    {
        this.filterElements.add(FilterConstant.LEFT_PAREN);
        return this;
    }

    public Filter appendEndBlock()
    {
        this.filterElements.add(FilterConstant.RIGHT_PAREN);
        return this;
    }

    /**
     * True only when nothing at all has been appended, lone connectives or parentheses included.
     */
    public boolean isEmpty()
    {
        return this.filterElements.isEmpty();
    }

    protected void appendExpression(String attribute, FilterConstant operand, Object value)
    {
        this.filterElements.add(new Expression(attribute, operand, value));
    }

    protected void appendExpression(String attribute, FilterConstant operand, Object value,
                                    FilterQuery.Join joinType)
    {
        this.filterElements.add(new Expression(attribute, operand, value, joinType));
    }

    protected void appendExpression(String attribute, FilterConstant operand, Object value,
                                    boolean allowWildcards)
    {
        this.filterElements.add(new Expression(attribute, operand, value, allowWildcards));

    }

    protected void appendNullComparison(String attribute, FilterConstant operand)
    {
        this.filterElements.add(new NullComparison(attribute, operand));
    }

    /**
     * Compares the element lists position by position using each element's equals, so the same
     * conditions appended in another order give unequal filters.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if ( !(o instanceof Filter) ) return false;

        final Filter filter = (Filter) o;

        if ( !filterElements.equals( filter.filterElements ) ) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Matches equals: the list's ordered hash, built from each element's hashCode.
        return filterElements.hashCode();
    }
}
