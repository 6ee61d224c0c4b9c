/*
 * Abstract base for type-bound queries that records, without executing anything, the element type,
 * a Filter, grouping attribute names, orderings and a cache-pin flag. Every filter append method
 * forwards unchanged to the held Filter and returns this query for chaining. The grouping and
 * ordering methods add to their own lists and return nothing. The three
 * collection-contains-variable forms differ only in the Join value they pass to the Filter, and
 * subclasses read the collected state through getters that expose the lists read-only.
 */
package com.elronor.persistence.query;

import com.elronor.persistence.LegacyQuery;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Base query bound to a specific type, collecting a filter, groupings
 * and orderings.
 *
 */
public abstract class FilterQuery<T> implements LegacyQuery<T>
{

    public static final String ASTERISK_WILDCARD = "*";
    public static final String QUESTION_WILDCARD = "?";
    public static final String BACKSLASH = "\\";
    public static final String QUOTE = "'";
    public static final String UNDERSCORE = "_";
    public static final String PERCENT = "%";

    /**
     * Join kind stored on an Expression; only the collection-contains-variable appends set it,
     * with JOIN for the plain form.
     */
    public enum Join
    {
        JOIN,
        LEFT_OUTER_JOIN,
        RIGHT_OUTER_JOIN
    }

    private Class<T> type;
    private Filter filter;
    /**
     * Both lists keep insertion order, so the first grouping or ordering appended is the first one
     * listed.
     */
    private LinkedList<String> groupings;
    private LinkedList<Ordering> orderings;
    private boolean pinToCache;

    protected FilterQuery(Class<T> type)
    {
        this(type, new Filter());
    }

    /**
     * The given Filter is kept by reference, not copied, so appends made through this query also
     * change the caller's Filter object, and the reverse holds too.
     */
    protected FilterQuery(Class<T> type, Filter filter)
    {
        this.groupings = new LinkedList<String>();
        this.orderings = new LinkedList<Ordering>();

        this.type = type;
        this.filter = filter;
    }

    @Override
    public Class<T> getType()
    {
        return this.type;
    }

    public Filter getFilter()
    {
        return this.filter;
    }

    public List<String> getGroupings()
    {
        // Unmodifiable view: it follows later appends but rejects changes made through it.
        return Collections.unmodifiableList(this.groupings);
    }

    public List<Ordering> getOrderings()
    {
        return Collections.unmodifiableList(this.orderings);
    }

    @Override
    public void setPinToCache(boolean pinToCache)
    {
        // Only stored here; nothing in this class acts on the flag.
        this.pinToCache = pinToCache;
    }

    @Override
    public boolean getPinToCache()
    {
        return pinToCache;
    }

    @Override
    public LegacyQuery<T> appendEQ(String attribute, Object value)
    {
        // Filter appends land in the shared Filter in call order, so query.appendEQ("a",
        // 1).appendAnd().appendGT("b", 2) yields three elements: an EQ Expression, AND, and a GT
        // Expression.
        this.filter.appendEQ(attribute, value);
        return this;
    }

    @Override
    public LegacyQuery<T> appendLowerEQ(String attribute, Object value)
    {
        this.filter.appendLowerEQ(attribute, value);
        return this;
    }

    @Override
    public LegacyQuery<T> appendUpperEQ(String attribute, Object value)
    {
        this.filter.appendUpperEQ(attribute, value);
        return this;
    }

    @Override
    public LegacyQuery<T> appendEQ(String attribute, Object value, boolean allowWildcards)
    {
        // The wildcard flag passes straight through to the Expression.
        this.filter.appendEQ(attribute, value, allowWildcards);
        return this;
    }

    @Override
    public LegacyQuery<T> appendLowerEQ(String attribute, Object value, boolean allowWildcards)
    {
        this.filter.appendLowerEQ(attribute, value, allowWildcards);
        return this;
    }

    @Override
    public LegacyQuery<T> appendNE(String attribute, Object value)
    {
        this.filter.appendNE(attribute, value);
        return this;
    }

    @Override
    public LegacyQuery<T> appendGT(String attribute, Object value)
    {
        this.filter.appendGT(attribute, value);
        return this;
    }

    @Override
    public LegacyQuery<T> appendGE(String attribute, Object value)
    {
        this.filter.appendGE(attribute, value);
        return this;
    }

    @Override
    public LegacyQuery<T> appendLT(String attribute, Object value)
    {
        this.filter.appendLT(attribute, value);
        return this;
    }

    @Override
    public LegacyQuery<T> appendLE(String attribute, Object value)
    {
        this.filter.appendLE(attribute, value);
        return this;
    }

    @Override
    public LegacyQuery<T> appendIsNull(String attribute)
    {
        this.filter.appendIsNull(attribute);
        return this;
    }

    @Override
    public LegacyQuery<T> appendIsNotNull(String attribute)
    {
        this.filter.appendIsNotNull(attribute);
        return this;
    }

    @Override
    public LegacyQuery<T> appendNot()
    {
        this.filter.appendNot();
        return this;
    }

    @Override
    public LegacyQuery<T> appendStartsWith(String attribute, Object value)
    {
        this.filter.appendStartsWith(attribute, value);
        return this;
    }

    @Override
    public LegacyQuery<T> appendEndsWith(String attribute, Object value)
    {
        this.filter.appendEndsWith(attribute, value);
        return this;
    }

    @Override
    public LegacyQuery<T> appendContains(String attribute, Object value)
    {
        this.filter.appendContains(attribute, value);
        return this;
    }

    @Override
    public LegacyQuery<T> appendCollectionContains(String attribute, Object value)
    {
        this.filter.appendCollectionContains(attribute, value);
        return this;
    }

    @Override
    public LegacyQuery<T> appendCollectionContainsVariable(String attribute, Class type,
            String variable)
    {
        // The plain form uses Join.JOIN; the two variants below pass the outer join kinds instead.
        this.filter.appendCollectionContainsVariable(attribute, type, variable, Join.JOIN);
        return this;
    }

    @Override
    public LegacyQuery<T> appendCollectionContainsVariableUsingLeftOuterJoin(
            String attribute, Class type, String variable)
    {
        this.filter.appendCollectionContainsVariable(attribute, type, variable,
                Join.LEFT_OUTER_JOIN);
        return this;
    }

    @Override
    public LegacyQuery<T> appendCollectionContainsVariableUsingRightOuterJoin(
            String attribute, Class type, String variable)
    {
        this.filter.appendCollectionContainsVariable(attribute, type, variable,
                Join.RIGHT_OUTER_JOIN);
        return this;
    }

    @Override
    public LegacyQuery<T> appendMapContainsKey(String attribute, Object value)
    {
        this.filter.appendMapContainsKey(attribute, value);
        return this;
    }

    @Override
    public LegacyQuery<T> appendMapContainsValue(String attribute, Object value)
    {
        this.filter.appendMapContainsValue(attribute, value);
        return this;
    }

    @Override
    public LegacyQuery<T> appendAnd()
    {
        this.filter.appendAnd();
        return this;
    }

    @Override
    public LegacyQuery<T> appendOr()
    {
        this.filter.appendOr();
        return this;
    }

    @Override
    public LegacyQuery<T> appendBeginBlock()
    {
        this.filter.appendBeginBlock();
        return this;
    }

    @Override
    public LegacyQuery<T> appendEndBlock()
    {
        this.filter.appendEndBlock();
        return this;
    }

    @Override
    public boolean isFilterEmpty()
    {
        // Delegates to Filter.isEmpty, so a query holding only a NOT or a parenthesis counts as
        // non-empty.
        return this.filter.isEmpty();
    }

    @Override
    public void appendGroupBy(String attributeName)
    {
        // Duplicates are not removed; appending the same attribute twice lists it twice.
        this.groupings.add(attributeName);
    }

    @Override
    public void appendAscendingOrderWithoutTrimingNulls(String attribute)
    {
        // Ordering takes a descending flag, so false here means ascending; the Type value
        // DONT_TRIM_NULL_VALUES is what separates these two methods from the plain ascending and
        // descending ones below.
        this.orderings.add(new Ordering(attribute, false, Ordering.Type.DONT_TRIM_NULL_VALUES));
    }

    @Override
    public void appendDescendingOrderWithoutTrimingNulls(String attribute)
    {
        this.orderings.add(new Ordering(attribute, true, Ordering.Type.DONT_TRIM_NULL_VALUES));
    }

    @Override
    public void appendAscendingOrder(String attribute)
    {
        // Orderings keep the order they were appended in, and nothing stops one attribute from
        // appearing twice with opposite directions.
        this.orderings.add(new Ordering(attribute, false, Ordering.Type.ATTRIBUTE));
    }

    @Override
    public void appendDescendingOrder(String attribute)
    {
        this.orderings.add(new Ordering(attribute, true, Ordering.Type.ATTRIBUTE));
    }

    @Override
    public void appendAscendingOrderByMapValue(String mapName)
    {
        // The string here is a map name, not an attribute, yet it is stored in Ordering's
        // attribute slot with Type MAP_VALUES.
        this.orderings.add(new Ordering(mapName, false, Ordering.Type.MAP_VALUES));
    }

    @Override
    public void appendDescendingOrderByMapValue(String mapName)
    {
        this.orderings.add(new Ordering(mapName, true, Ordering.Type.MAP_VALUES));
    }
}
