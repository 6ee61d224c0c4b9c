package com.elronor.persistence.query;

import java.io.Serializable;

/**
 * Representation of the properties used for ordering of the collection
 * returned from a query.
 * <p>
 * The main responsible characteristic is what attribute to order the
 * collection.
 * <p>
 * This also specifies whether the collection is ordered in ascending
 * or descending order, and the type of ordering.
 *
 */
public class Ordering implements Serializable
{
    /**
     * Must not be null for equals, which dereferences it. hashCode tolerates null through string
     * concatenation.
     */
    private String attribute;
    private boolean descending;
    /**
     * Ordering by map values treats the attribute as a map name.
     */
    private Type orderingType;

    public enum Type
    {
        ATTRIBUTE, DONT_TRIM_NULL_VALUES, MAP_VALUES
    }

    /**
     * Create an instance of this class.
     *
     * @param attribute name of the entity bean attribute.
     * @param descending <code>true</code> if descending order, otherwise <code>false</code>.
     * @param orderingType type of ordering to apply.
     */
    public Ordering(String attribute, boolean descending, Type orderingType)
    {
        super();
        this.attribute = attribute;
        this.descending = descending;
        this.orderingType = orderingType;
    }

    /**
     * The name of the attribute to use to order the returned collection.
     *
     * @return name of entity bean attribute.
     */
    public String getAttribute()
    {
        return this.attribute;
    }

    /**
     * The direction to sort the result.
     *
     * @return <code>true</code> if descending order, otherwise <code>false</code>.
     */
    public boolean isDescending()
    {
        return this.descending;
    }

    /**
     * Type of ordering that should be applied to the collection.
     *
     * @return ordering type.
     */
    public Type getOrderingType()
    {
        return orderingType;
    }

    /**
     * Two orderings are equal only if the attribute, direction and type all match.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if ( !(o instanceof Ordering) ) return false;

        final Ordering ordering = ( Ordering ) o;

        if ( descending != ordering.descending ) return false;
        if ( !attribute.equals( ordering.attribute ) ) return false;
        if ( orderingType != ordering.getOrderingType() ) return false;

        return true;
    }

    /**
     * Hashes the concatenated text of all three fields. For attribute "name", descending true and
     * type ATTRIBUTE, the result is 29 * "nametrueATTRIBUTE".hashCode(). Overflow simply wraps
     * around.
     */
    @Override
    public int hashCode()
    {
        int result;
        result = (attribute + descending + orderingType).hashCode();
        result = 29 * result;

        return result;
    }
}
